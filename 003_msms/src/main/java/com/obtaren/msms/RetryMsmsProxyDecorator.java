/*
 * Wraps the three delegates handed to the constructor (proxy, administration and compatibility) so
 * that each overridden call is retried when its delegate throws RemoteServerBusyException. Every
 * overridden method runs the same loop. It calls the matching delegate with the caller's own
 * arguments and returns its result on success. On a busy failure it logs a warning, sleeps for the
 * configured interval and tries again, and once the attempt budget is spent it logs an error and
 * throws a new RemoteServerBusyException built from serverAddress. Any other exception from a
 * delegate leaves at once, and the attempt count and interval are static values read once at class
 * load and shared by all instances.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.ScriptUtil;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.jobsManager.McExecutionSummary;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.SearchResults;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.interfaces.IChangesGetRequest;
import com.obtaren.msms.interfaces.ICompatibilityAuth;
import com.obtaren.msms.license.LicensingData;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager;
import com.obtaren.operationsManager.operations.McOperation;
import com.obtaren.smtp.SMTPConfiguration;
import com.obtaren.ssl.CertificateHolder;

import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class RetryMsmsProxyDecorator extends MsmsProxyDecorator {

  /**
   * Read once at class initialisation from the "retriesOnBusy" property, default 3. It counts
   * total calls to the delegate, not extra calls after the first, so with 3 the delegate is
   * invoked at most three times. A value of 0 or less means the loop body never runs, so every
   * method throws the busy exception without touching the delegate. A non-numeric value makes
   * Integer.parseInt throw NumberFormatException, which fails class initialisation.
   */
  private static final int NUMBER_OF_RETRIES_ON_BUSY =
      Integer.parseInt(MSMSConf.getConf().getProperty("retriesOnBusy", "3"));

  /**
   * Pause in milliseconds after each busy failure, from "intervalOnBusy", default 1000. The sleep
   * also follows the final failed attempt, so with the defaults a call that is busy every time
   * waits about 3 × 1000 ms = 3 seconds before giving up. A negative value makes Thread.sleep
   * throw IllegalArgumentException, which is not caught here and escapes the calling method.
   */
  private static final int TIME_BETWEEN_RETRIES_ON_BUSY =
      Integer.parseInt(MSMSConf.getConf().getProperty("intervalOnBusy", "1000"));

  /**
   * Logged at warn level after each busy failure, including the one that uses up the last attempt.
   */
  private static final String SERVER_BUSY_RETRY_MSG = "Server busy, retrying...";

  private static final String SERVER_BUSY_MSG = "Server still busy after retry!";

  final static Logger log = Logger.getLogger(RetryMsmsProxyDecorator.class);

  /**
   * Used only to build the RemoteServerBusyException thrown after the attempts run out; it is
   * never passed to a delegate.
   */
  private final String serverAddress;

  /**
   * The delegates go to the superclass; the decoratedProxy, decoratedAdmin and decoratedComp
   * fields used below are not declared here, and each method picks exactly one of them.
   */
  public RetryMsmsProxyDecorator(IResilientSystemsManagement decoratedProxy, IMsmsAdministration decoratedAdmin, ICompatibility decoratedComp, String serverAddress) {
    super(decoratedProxy, decoratedAdmin, decoratedComp);
    this.serverAddress = serverAddress;
  }

  /**
   * Retrying read of one object type on one machine through decoratedProxy. The loop shape here is
   * copied into every method that follows, so a change to the retry policy has to be made in each
   * copy.
   */
  @Override
  public MishmashMapResponse performCall(String machineName,
      DbObjectTypeEnum objectType) throws RemoteServerUnavailableException {
    // Counts busy failures so far. It is local to the call, so concurrent calls on one instance
    // each get their own attempt budget.
    int retry = 0;
    // Trace with the default of 3: attempts run with retry at 0, 1 and 2; after the third busy
    // failure retry becomes 3, the guard fails and control falls through to the error path below.
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        // A successful return leaves the method with the delegate's result unchanged. Exceptions
        // other than RemoteServerBusyException are not caught and reach the caller on their first
        // occurrence, with no retry.
        return decoratedProxy.performCall(machineName, objectType);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          // Blocks the calling thread for the same fixed interval each time; the wait does not
          // grow between attempts.
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          // An interrupt only cuts this wait short: it is logged, the attempt is still counted
          // below, and the loop goes on to the next call.
          log.warn("Interrupted!");
        }
        // Advanced only on a busy failure, and every pass either returns, throws a non-busy
        // exception or reaches this line, so the loop runs at most NUMBER_OF_RETRIES_ON_BUSY
        // times.
        retry++;
      }
    }
    // Reached only after the last allowed attempt ended busy, or straight away when the configured
    // count is 0 or less.
    log.error(SERVER_BUSY_MSG);
    // A new exception carrying serverAddress is thrown; the last busy exception caught from the
    // delegate is dropped, so its details do not reach the caller.
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Same retry wrapper for a single object found by key within a system; whatever key the caller
   * passes, null included, is forwarded as is on each attempt.
   */
  @Override
  public MishmashMapResponse performCall(String systemId,
      DbObjectTypeEnum objectType, String dbOjectKey) throws RemoteServerUnavailableException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.performCall(systemId, objectType, dbOjectKey);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Action call on one machine with two parameter maps. The same map instances go to the delegate
   * on every attempt, so any change the delegate makes to them is visible to the next attempt.
   */
  @Override
  public MishmashMapResponse performCall(String machineName,
      String actionName, Map<String, String> parms, Map<String, String> msmsParms)
      throws MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.performCall(machineName, actionName, parms, msmsParms);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Batch form of the action call: one delegate call covers all machines, so a busy failure
   * resends the whole collection of machine names and the per-machine parameter map.
   */
  @Override
  public Map<String, MishmashMapResponse> performCall(
      Collection<String> machineNames, String actionName, Map<String, Map<String, String>> parms,
      Map<String, String> msmsParms) throws RemoteServerUnavailableException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.performCall(machineNames, actionName, parms, msmsParms);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Several object types for one machine in a single delegate call; the map keyed by type is
   * returned exactly as the delegate built it.
   */
  @Override
  public Map<DbObjectTypeEnum, MishmashMapResponse> performCall(
      String machineName, Collection<DbObjectTypeEnum> objectTypes) throws MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.performCall(machineName, objectTypes);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Machines crossed with object types in one delegate call, resent whole on a busy failure; the
   * nested map comes straight from the delegate.
   */
  @Override
  public Map<String, Map<DbObjectTypeEnum, MishmashMapResponse>> performCall(
      Collection<String> machineNames, Collection<DbObjectTypeEnum> objectTypes)
      throws RemoteServerUnavailableException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.performCall(machineNames, objectTypes);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * The consolidated request is passed through unchanged, and the same request object is reused on
   * each attempt.
   */
  @Override
  public AConsolidatedResponse getConsolidatedObjects(AConsolidatedRequest request)
      throws RemoteServerUnavailableException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.getConsolidatedObjects(request);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Database operation forwarded through decoratedProxy; a busy failure causes the same operation
   * object to be submitted again.
   */
  @Override
  public MishmashMapResponse performDbOperation(DbOperation<?> operation)
      throws RemoteServerUnavailableException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.performDbOperation(operation);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Convenience overload that calls this class's own seven-argument search with null filters
   * instead of the delegate. The retry loop therefore applies once, not twice, and null reaches
   * decoratedProxy as the filter map.
   */
  @Override
  public SearchResults search(Collection<String> systemsIds, Collection<DbObjectTypeEnum> types,
      String text, int maxLinesPerSystem, ISearchEngine.SearchSchemeEnum scheme, ISearchEngine.OrderingScheme orderBy)
      throws RemoteServerUnavailableException {
    return search(systemsIds, types, text, null, maxLinesPerSystem, scheme, orderBy);
  }

  /**
   * Full search; all seven arguments, including maxLinesPerSystem and both schemes, are forwarded
   * as given, with no check on their values here.
   */
  @Override
  public SearchResults search(Collection<String> systemsIds, Collection<DbObjectTypeEnum> types,
      String text, Map<DbObjectTypeEnum, FilterAttribute> filters, int maxLinesPerSystem,
      ISearchEngine.SearchSchemeEnum scheme, ISearchEngine.OrderingScheme orderBy) throws RemoteServerUnavailableException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.search(systemsIds, types, text, filters, maxLinesPerSystem, scheme, orderBy);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * A whole collection of change requests goes to the delegate in one call and is retried as a
   * unit.
   */
  @Override
  public Map<String, MishmashMapResponse> changesGet(
      Collection<IChangesGetRequest> changesRequest)
      throws RemoteServerUnavailableException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.changesGet(changesRequest);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Workspace save. The boolean comes from the delegate, and a busy failure sends the same key and
   * data again.
   */
  @Override
  public boolean saveWorkspace(String key, String data) throws RemoteServerUnavailableException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.saveWorkspace(key, data);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * First method routed to decoratedAdmin rather than decoratedProxy. The user name and password
   * are resent on each attempt, and isQuery is forwarded without being read here.
   */
  @Override
  public Map<String, MishmashMapResponse> performAddSystemsAccountUser(Collection<String> systemsIds, String userName, String password,
      boolean isQuery) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.performAddSystemsAccountUser(systemsIds, userName, password, isQuery);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Update counterpart of the add method above, also through decoratedAdmin, with identical retry
   * handling.
   */
  @Override
  public Map<String, MishmashMapResponse> performUpdateSystemsAccountUser(Collection<String> systemsIds, String userName,
      String password, boolean isQuery) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.performUpdateSystemsAccountUser(systemsIds, userName, password, isQuery);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Capacity-data import by file path through decoratedAdmin. Only busy failures are retried, so a
   * RemoteException or MsmsException from the import reaches the caller on its first occurrence.
   */
  @Override
  public boolean importCapacityData(String filePath) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.importCapacityData(filePath);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * As a varargs parameter, systemAddresses arrives as one array, and that same array is handed to
   * the delegate on each attempt; allSystems is forwarded as given.
   */
  @Override
  public AbstractCapacityDataManager.OpStatus resetCapacityData(boolean allSystems, String... systemAddresses) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.resetCapacityData(allSystems, systemAddresses);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Certificate list read through decoratedAdmin and returned exactly as the delegate gives it.
   */
  @Override
  public List<CertificateHolder> getCertificates() throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.getCertificates();
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Certificate import by alias and text, repeated with identical arguments after each busy
   * failure.
   */
  @Override
  public boolean importCertificates(String alias, String stringCerts) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.importCertificates(alias, stringCerts);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Server certificate import. The ScriptResult from the delegate is returned unchanged, and the
   * password is resent on every attempt.
   */
  @Override
  public ScriptUtil.ScriptResult importServerCertificate(String file, String httpsPassword) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.importServerCertificate(file, httpsPassword);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Certificate removal by alias; the global flag is forwarded as given.
   */
  @Override
  public boolean removeCertificate(String alias, boolean global) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.removeCertificate(alias, global);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Accepting a certificate; the Certificate object, alias and isOnce flag are passed through
   * unchanged on every attempt.
   */
  @Override
  public boolean acceptCertificate(Certificate cert, String alias, boolean isOnce) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.acceptCertificate(cert, alias, isOnce);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Reads the certificate problems, keyed by string, through decoratedAdmin.
   */
  @Override
  public Map<String, List<CertificateErrorHolder.CertificateError>> getAllCertificatesProblems() throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.getAllCertificatesProblems();
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Certificate errors for one system id, read through decoratedAdmin.
   */
  @Override
  public List<CertificateErrorHolder.CertificateError> getSystemCertificateError(String systemId) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.getSystemCertificateError(systemId);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * First of the two methods routed to decoratedComp; the map keyed by UpgradeCode comes back from
   * the delegate unchanged.
   */
  @Override
  public Map<ICompatibilityAuth.UpgradeCode, String> upgradeServer(String path) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedComp.upgradeServer(path);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Also through decoratedComp; returns the log text as the delegate gives it.
   */
  @Override
  public String getLastUpgradeLogContents() throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedComp.getLastUpgradeLogContents();
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * A void method, so success cannot be signalled by returning a value; the explicit return after
   * the delegate call ends the loop instead.
   */
  @Override
  public void setSMTPConfiguration(SMTPConfiguration conf) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        decoratedAdmin.setSMTPConfiguration(conf);
        // Without this return the loop would call setSMTPConfiguration again on every remaining
        // pass. With the default of 3 it would make three successful calls and then still throw
        // the busy exception.
        return;
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Reads the SMTP configuration back through decoratedAdmin.
   */
  @Override
  public SMTPConfiguration getSMTPConfiguration() throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.getSMTPConfiguration();
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Sends mail through decoratedAdmin. Like setSMTPConfiguration, it relies on the explicit return
   * below to stop after success.
   */
  @Override
  public void sendMail(String subject, String body) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        decoratedAdmin.sendMail(subject, body);
        // Ends the method after one successful send; only a busy failure leads to the subject and
        // body being sent again.
        return;
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Returns the certificate array for one system as decoratedAdmin gives it.
   */
  @Override
  public Certificate[] getSystemCertificate(String system) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.getSystemCertificate(system);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Back on decoratedProxy: submits a list of operations for a list of systems, forwarding
   * stopOnError and passing the long result through.
   */
  @Override
  public long mcPerformCall(List<McOperation<?>> operations, List<String> systemsIds, boolean stopOnError) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.mcPerformCall(operations, systemsIds, stopOnError);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * The per-system operation lists travel in a single map, which is resubmitted whole on a busy
   * failure.
   */
  @Override
  public long mcPerformCall(Map<String, List<McOperation<?>>> operationsListBySystem, boolean stopOnError) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.mcPerformCall(operationsListBySystem, stopOnError);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Script lines and system ids are forwarded as lists and resent whole on each attempt.
   */
  @Override
  public long mcPerformXcliScript(List<String> xcliScript, List<String> systemIds, boolean stopOnError) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.mcPerformXcliScript(xcliScript, systemIds, stopOnError);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Status list for a job id, returned as the delegate gives it.
   */
  @Override
  public List<McJobStatus> getMcJobStatus(long jobId) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.getMcJobStatus(jobId);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Status for one job id on one system id.
   */
  @Override
  public McJobStatus getMcJobStatus(long jobId, String systemId) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.getMcJobStatus(jobId, systemId);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Aggregated progress summary for a job id, read through decoratedProxy.
   */
  @Override
  public McExecutionSummary getMcJobAggregatedProgress(long jobId) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.getMcJobAggregatedProgress(jobId);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * User privileges for one system id, read through decoratedProxy.
   */
  @Override
  public UserOnSystemPrivileges getUserPrivileges(String systemId) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.getUserPrivileges(systemId);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Counters per object type for a domain on a system; the dsts list is forwarded unchanged.
   */
  @Override
  public Map<DbObjectTypeEnum, Integer> getDomainAssociationsCounters(String systemId, String domainId,
      List<DbObjectTypeEnum> dsts) throws RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.getDomainAssociationsCounters(systemId, domainId, dsts);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Another decoratedAdmin account method, with the same argument handling as the add and update
   * methods.
   */
  @Override
  public Map<String, MishmashMapResponse> performDesignateSystemsAccountUser(Collection<String> systemsIds, String userName, String password,
      boolean isQuery) throws RemoteServerUnavailableException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedAdmin.performDesignateSystemsAccountUser(systemsIds, userName, password, isQuery);
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }

  /**
   * Last method, through decoratedProxy. It also declares RemoteException, which, like every
   * non-busy failure, is not retried.
   */
  @Override
  public LicensingData getLicensingData() throws RemoteServerUnavailableException, RemoteException, MsmsException {
    int retry = 0;
    while (retry < NUMBER_OF_RETRIES_ON_BUSY) {
      try {
        return decoratedProxy.getLicensingData();
      } catch (RemoteServerBusyException e) {
        if (retry < NUMBER_OF_RETRIES_ON_BUSY) {
          log.warn(SERVER_BUSY_RETRY_MSG);
        }
        try {
          Thread.sleep(TIME_BETWEEN_RETRIES_ON_BUSY);
        } catch (InterruptedException e1) {
          log.warn("Interrupted!");
        }
        retry++;
      }
    }
    log.error(SERVER_BUSY_MSG);
    throw new RemoteServerBusyException(serverAddress);
  }
}
