/*
 * Serves the remote administration, systems-management, compatibility and debug interfaces by
 * delegating almost every call to one MsmsMonitor that each instance creates for itself. The
 * constructor builds that monitor and registers an executor service with the process-wide
 * McExecutorPool; the executors send each command back into this object through a PerformCallTask,
 * and init() must then load the database before queries can return data. Calls that cover several
 * systems schedule one PerformCallTask per system on the monitor's scheduler, join them with a
 * CountDownLatch, and turn any task exception into a per-system error response. Protected
 * authorization hooks return null or do nothing, which every caller reads as "no restriction", so
 * a subclass narrows access by overriding them. Static helpers read the version, API level and
 * deployment type from properties files, caching each value once it is read, and main() wires
 * logging, SSL, the RMI server and, optionally, the REST web server.
 */
package com.obtaren.msms;

import com.obtaren.babysitter.IBabysitterKeepAlive;
import com.obtaren.conf.Configuration;
import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsMachineNotMonitoredException;
import com.obtaren.core.changes.SystemsChanges;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.FileUtil;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.common.util.Pair;
import com.obtaren.core.common.util.ScriptUtil;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.state.CertificateErrorHolder;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.core.state.SystemState;
import com.obtaren.jobsManager.McExecutionService;
import com.obtaren.jobsManager.McExecutionSummary;
import com.obtaren.jobsManager.McExecutor;
import com.obtaren.jobsManager.McExecutorPool;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.jobsManager.McResponse;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ConsolidatedViewProcessorFactory;
import com.obtaren.msms.consolidated.ExportedConsolidatedObjectsResult;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.db.DBUtilsFactory;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.db.alerts.Alert;
import com.obtaren.msms.db.alerts.AlertsMetaData;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.SearchAttributes;
import com.obtaren.msms.engine.SearchResults;
import com.obtaren.msms.engine.multitenancy.IObjectsDomainManager;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.engine.tasks.Task;
import com.obtaren.msms.interfaces.IChangesGetRequest;
import com.obtaren.msms.interfaces.ICompatibilityAuth;
import com.obtaren.msms.interfaces.IMsmsAdministrationAuth;
import com.obtaren.msms.interfaces.IMsmsDebugAuth;
import com.obtaren.msms.interfaces.ISystemsManagementAuth;
import com.obtaren.msms.interfaces.ISystemsMonitoringNotificationListener;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.license.LicenseManager;
import com.obtaren.msms.license.LicensingData;
import com.obtaren.msms.persistency.FileDataChunk;
import com.obtaren.msms.persistency.FileIdCreator;
import com.obtaren.msms.persistency.MinimalRecommendedThreshold;
import com.obtaren.msms.persistent_database.ChangeIndexesManager;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.rest.common.WebServerLoader;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;
import com.obtaren.operationsManager.executionProxy.McExecutionProxy;
import com.obtaren.operationsManager.operations.McOperation;
import com.obtaren.smtp.SMTPConfiguration;
import com.obtaren.ssl.CertificateHolder;
import com.obtaren.ssl.KeystoreUtils;
import com.obtaren.ssl.MsmsCertificateAlias;
import com.obtaren.ssl.SSLCertificatesManager;
import com.obtaren.statistics.StatisticsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * Holds the login credentials, the monitor and an in-memory workspace map for each instance. The
 * static fields cache values read from disk, and those caches are shared by every instance in the
 * JVM.
 */
public class Mishmash implements IMsmsAdministrationAuth, ISystemsManagementAuth, ICompatibilityAuth, IBabysitterKeepAlive, IMsmsDebugAuth {

    /**
     * Stays null until custom.properties has been read and has a "type" property. Every failure
     * path returns false without setting it, so the next call reads the file again.
     */
    private static Boolean isStandaloneApplication = null;

    /**
     * Caches the ms_version property after a successful read of the version file. If the file
     * loads but has no such key, this stays null and each call reads the file again.
     */
    private static String ms_version = null;

	/**
	 * Key under which the shared workspace is stored in workspaceMap, so loadWorkspace with this
	 * same key returns the shared data.
	 */
	protected static final String SHARED_WORKSPACE_KEY = "shared";

	/**
	 * The three names below are combined as home/bin/file when a server home is configured, or as
	 * the classpath resource /bin/file when it is not.
	 */
	protected static String MSMS_BIN_DIR = "bin";

	protected static String VERSION_FILE_NAME = "version.properties";

	protected static String CUSTOM_PROPERTIES_FILE_PATH = "custom.properties";

	/**
	 * Cached the same way as ms_version, but from the api_version key of the same version file.
	 */
	private static String api_version = null;

    static final Logger log = Logger.getLogger(Mishmash.class);

    /**
     * Number of timed calls in main_timing. With 100 runs, the sorted sample printout shows 10
     * values, one at every tenth position.
     */
    private static final int   N         = 100;

    /**
     * Created once by createMsmsMonitor in the constructor; nearly every public method reads from
     * it. Subclasses use it directly, which is why it is protected.
     */
    protected MsmsMonitor monitor;

    public static final String   LOGIN_FAILURE_STATUS_CODE       = "LOGIN_FAILURE_USER_FAILED_TO_LOGIN";

    public static final String   FAILED_AUTHENTICATE_STATUS_CODE = "FAILED_TO_AUTH_USER";

    public static final int      FAILED_AUTHENTICATE_STATUS_NUMERIC    = 3;

	/**
	 * Maps workspace keys to their saved strings, kept only in this instance's memory. Saving
	 * again under the same key replaces the earlier value.
	 */
	private Map<String, String> workspaceMap;

	/**
	 * Read from the java.rmi.server.hostname system property when the class loads. It is null when
	 * the property is unset, and main stops only when the property is present but empty.
	 */
	protected static final String localIp = getLocalIp();

    /**
     * Default priority is Thread.MIN_PRIORITY + 3, which is 1 + 3 = 4. initMassConfiguration
     * applies it to the McExecutorPool threads.
     */
    protected int	mcThreadPriority = MSMSConf.getConf().
                        getPropertyAsInt("mc_thread_priority",
                                Thread.MIN_PRIORITY + 3);

    /**
     * Seconds handed to McExecutorPool.setJobGraceTimeAfterComplete; defaults to 20 when the
     * property is absent.
     */
    protected int   mcJobGraceTime = MSMSConf.getConf().
                        getPropertyAsInt("mc_job_grace_time_seconds", 20);

    /**
     * Configured pool size, 50 by default. It is returned by getMcPoolSize, which subclasses may
     * override to choose a different size.
     */
    private static int   MC_POOL_SIZE_DIRECT =
    		MSMSConf.getConf().getPropertyAsInt("mc_pool_size_direct", 50);

	//Enable REST API by default. Do not enable it if 'enableRestAPI' property is set to anything but 'true'.
	private static final boolean ENABLE_REST_API = Boolean.parseBoolean(MSMSConf.getConf().getProperty("enableRestAPI", "true"));


    /**
     * Credentials given to the constructor. The monitor created here reads them at call time, and
     * the default pass-through username and password are also taken from them.
     */
    String username;
    String password;

    /**
     * createMsmsMonitor and getMcPoolSize are overridable and both run inside this constructor,
     * before a subclass's own field initializers have run. Callers must still call init()
     * afterwards to load the database.
     */
    public Mishmash(String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        // The monitor is assigned before the executor service is registered. The service's methods
        // read this field whenever they are invoked, so it must be set by the time any job runs.
        monitor = createMsmsMonitor();
        workspaceMap = new HashMap<String, String>();

        // Registers this object's executor service with the McExecutorPool singleton, so jobs from
        // anywhere in the process can reach this monitor.
        initMassConfiguration();

    }

    /**
     * Assigns the static pool size first, then installs the execution service, then applies the
     * thread priority and the job grace time. Every executor it hands out sends commands through
     * PerformCallTask back into this Mishmash.
     */
    private void initMassConfiguration() {
        McExecutorPool.poolSize  = getMcPoolSize();
        McExecutorPool.getInstance()
          .initExecutionService(new McExecutionService<McExecutor>() {
            @Override
            public McExecutor getExecutor() {
                return new McExecutor() {
                    // Runs the command synchronously on the calling thread by invoking the Task's
                    // run() directly. The list acts as a mutable holder, because the anonymous
                    // Task can only capture effectively final locals.
                    public McResponse execute(String reqId, String systemId,
                            String xcliCommand, Object userAuthData,
                            boolean isLastCommandForJob) {
                        final List<McResponse> response =
                                new LinkedList<McResponse>();

                        new Task("mc-" + xcliCommand) {
                            @Override
                            protected boolean doRun() {
                                Map<String, String> msmsParams =
                                                new HashMap<String, String>();
                                // Every command except the last one of a job carries "_is_query"
                                // set to "true" in the msms parameters. The final command goes out
                                // without that flag.
                                if (!isLastCommandForJob) {
                                    msmsParams.put("_is_query",
                                                            Boolean.toString(true));
                                }

                                PerformCallTask task = null;
                                // The latch argument is null because this task is run inline and
                                // no fan-out waits for it. The pass-through result is what the
                                // executor returns.
                                task = new PerformCallTask(Mishmash.this, null,
                                        reqId, systemId, xcliCommand, null,
                                        msmsParams, (IUserAuthData) userAuthData);
                                task.run();

                                response.add(task.getPassthroughResult());
                                return true;
                            }

                        }.run();

                        return response.get(0);
                    }
                };
            }

            @Override
            public String getSystemVersion(String systemId) throws Exception {
                // The raw property is reduced to a version with
                // SystemState.getVersionFromFullVersion. An id the monitor does not know raises
                // MsmsMachineNotMonitoredException instead of returning null.
                SystemState system = monitor.getSystem(systemId);
                if (system != null) {
                    return SystemState.getVersionFromFullVersion(
                     	system.getSystemProperty(10));
                }
                throw new MsmsMachineNotMonitoredException(
                     new String[]{systemId});
            }

			@Override
			public String getSystemUniqueIdentifier(String systemId) throws Exception {
				// Builds the identifier as the machine serial, then the separator constant, then
				// the machine name. For example, serial S1 and name box give S1, the separator,
				// and box joined together. Unknown ids throw.
				SystemState system = monitor.getSystem(systemId);
                if (system != null) {
					return system.getSysConfig().getMachineSerial() + SYSTEM_UNIQUE_IDENTIFIER_SEPARATOR + system.getMachineName();
				}
                throw new MsmsMachineNotMonitoredException(
                     new String[]{systemId});
            }



            // Searches a single system with an empty search string, no filters and a limit of
            // Integer.MAX_VALUE, ordered ascending by system name and scoped to the caller's user
            // context. A requested type with no matches keeps its empty list.
            @Override
            public Map<String, List<String>> getObjectsNames(Object userContext,
                    String systemId, Collection<String> objectType)
                                throws Exception {
                Set<String> systems = new HashSet<String>();
                systems.add(systemId);
                Set<DbObjectTypeEnum> objectsTypes = new HashSet<DbObjectTypeEnum>();
                Map<String, List<String>> objectsNamesByType =
                 new HashMap<String, List<String>>();
                for (String typeStr : objectType) {
                    objectsTypes.add(DbObjectTypeEnum.getObjectType(typeStr));
                    objectsNamesByType.put(typeStr, new LinkedList<String>());
                }

                SearchResults results =
                        monitor.search(systems, objectsTypes, "", null,
                            Integer.MAX_VALUE, ISearchEngine.SearchSchemeEnum.SYSTEM_NAME,
                            ISearchEngine.OrderingScheme.ASCENDING,
                            UserContext.getContext((
                                    (IUserAuthData) userContext)
                                    .getUsername()));
                // Each result is filed under its "object_type" value, so that value must equal one
                // of the requested type strings; otherwise the map lookup returns null.
                for (Map<String, String> result : results.getResults()) {
                    objectsNamesByType.get(result.get("object_type")).add(
                            result.get("name"));
                }
                return objectsNamesByType;
            }

            @Override
            public String getObjectNameById(Object userContext, String systemId,
                                                String objectType, String specificId) throws Exception {
                // Reads one raw object as the caller's user context, converts it to its response
                // map, and returns the "name" parameter after flattening it with
                // unMishmashResponse.
                IDBObject object = monitor.readRawObjects(UserContext.getContext((
                     (IUserAuthData) userContext)
                     .getUsername()),
                     systemId, DbObjectTypeEnum.getObjectType(objectType), specificId);
                Map<String, IMsmsParameterValue> response = object.getAsRespons();

                IMsmsParameterValue iMsmsParameterValue = response.get("name");
                return (String) unMishmashResponse(iMsmsParameterValue.getValue());
            }

            // For each requested type, reads every raw object of the system that the user context
            // can see, and flattens each parameter into a plain map. The result is grouped under
            // the caller's own type strings.
            @Override
            public Map<String, List<Map<String, Object>>> getObjects(Object userContext,
                                            String systemId,
                                            Collection<String> objectType) throws Exception {
                Map<String, List<Map<String, Object>>> objectsByType =
                                                        new HashMap<String, List<Map<String, Object>>>();
                for (String typeStr : objectType) {
                    objectsByType.put(typeStr,
                                        new LinkedList<Map<String, Object>>());
                    Collection<IDBObject> result = monitor.readRawObjects(
                                    UserContext.getContext((
                                     (IUserAuthData) userContext)
                                     .getUsername()),
                                    systemId, DbObjectTypeEnum.getObjectType(typeStr));
                    for (IDBObject object : result) {
                        Map<String, IMsmsParameterValue> response = object.getAsRespons();
                        Map<String, Object> simpleResponse = new HashMap<String, Object>();
                        for (Map.Entry<String, IMsmsParameterValue> parameter : response.entrySet()) {
                            simpleResponse.put(parameter.getKey(),
                                    unMishmashResponse(parameter.getValue().getValue()));
                        }
                        objectsByType.get(typeStr).add(simpleResponse);
                    }
                }
                return objectsByType;
            }

            @Override
            public List<Map<String, Object>> getPersistentObjects(String tableName, Map<String, Object> condValues)
                                                                            throws Exception {
                // Reads rows straight from the persistent database table; condValues restricts
                // which rows match.
                return monitor.getPersistentDatabase().getDBUtils().fetchFromTable(tableName, condValues);
            }

            @Override
            public String getSystemPersistentId(String machineId) {
                return monitor.getSystemPersistentId(machineId);
            }

            // Turns parameter values into plain Java objects. Strings are returned unchanged; any
            // other value is cast to a list of parameter maps, and each map is rebuilt with its
            // values converted recursively. For example, a value holding two rows becomes a
            // LinkedList of two HashMaps. A value that is neither kind fails with
            // ClassCastException.
            private Object unMishmashResponse(Object object) {
                if (object instanceof String) {
                    return object;
                }
                @SuppressWarnings("unchecked")
                LinkedList<Map<String, Object>> returnList = new LinkedList<Map<String, Object>>();
                for (Map<String, IMsmsParameterValue> response : (List<Map<String, IMsmsParameterValue>>) object) {
                    Map<String, Object> simpleResponse = new HashMap<String, Object>();
                    for (Map.Entry<String, IMsmsParameterValue> parameter : response.entrySet()) {
                        simpleResponse.put(parameter.getKey(),
                                unMishmashResponse(parameter.getValue().getValue()));
                    }
                    returnList.add(simpleResponse);
                }
                return returnList;
            }

            // A system the monitor does not know is reported as not connected, rather than raising
            // an exception.
            @Override
            public boolean isSystemConnected(String systemId) {
                SystemState system = monitor.getSystem(systemId);
                if (system != null) {
                    return MsmsMonitor.isSystemConnected(system);
                }
                return false;
            }

            @Override
            public boolean isSDS(String systemId) {
                SystemState system = monitor.getSystem(systemId);
                if (system != null) {
                    return system.isSDS();
                }
                return false;
            }

            // Scans the identifiers that getAllManagedSystems returns for this user and answers
            // true on the first machine id that matches. A RemoteException while listing counts as
            // not authenticated.
            @Override
            public boolean isUserAuthnticatedOnSystem(String systemId,
                    Object authData) {
                try {
                    for (Iterator iterator =
                                getAllManagedSystems((IUserAuthData) authData).iterator();
                            iterator.hasNext();) {
                        SystemIdentifier ident =
                                (SystemIdentifier) iterator.next();
                        if (ident.getMachineId().equals(systemId)) {
                            return true;
                        }
                    }
                    return false;
                } catch (RemoteException e) {
                    return false;
                }
            }

            // Reads one object by id as the caller's user context and flattens every parameter
            // through unMishmashResponse into a plain map.
            public Map<String, Object> getObjectById(Object userContext,
                                                     String systemId, String objectType,
                                                     String objectId) throws Exception {
                Map<String, Object> simpleResponse = new HashMap<String, Object>();

                Map<String, IMsmsParameterValue> object = monitor.readObjectById(
                        UserContext.getContext((
                                (IUserAuthData) userContext)
                                .getUsername()),
                        systemId, DbObjectTypeEnum.getObjectType(objectType), objectId);
                for (Map.Entry<String, IMsmsParameterValue> parameter : object.entrySet()) {
                    simpleResponse.put(parameter.getKey(),
                            unMishmashResponse(parameter.getValue().getValue()));
                }

                return simpleResponse;
            }

        });
        // Priority and grace time are set after the service is registered, and both are read from
        // this instance's configured fields.
        McExecutorPool.getInstance().setPriority(mcThreadPriority);
        McExecutorPool.getInstance().setJobGraceTimeAfterComplete(mcJobGraceTime);
    }

    /**
     * Override point for the executor pool size. The constructor reads it before any subclass
     * field is initialized, so an override must not depend on instance fields.
     */
    protected int getMcPoolSize() {
        return MC_POOL_SIZE_DIRECT;
    }

    /**
     * The monitor reads username and password from this instance each time it asks, so it sees
     * their current values; its access code is always null.
     */
    protected MsmsMonitor createMsmsMonitor() throws IOException {
        return new MsmsMonitor() {
            @Override
            public String getUsername() {
                return Mishmash.this.username;
            }

            @Override
            public String getPassword() {
                return Mishmash.this.password;
            }

            @Override
            public String getAccessCode() {
                return null;
            }

        };
    }

    /**
     * Must follow construction: it initializes the monitor with database utilities from
     * DBUtilsFactory, then records the server and API versions in StatisticsManager.
     */
    public void init() throws IOException {
        monitor.init(DBUtilsFactory.createDBUtils());
        addMishashDataToStatistics();
    }

    protected final String getUserName() {
        return username;
    }

    protected final String getPassword() {
        return password;
    }

    /**
     * Reads every object of the given type, because the id passed on is null. Whether the call
     * first waits for a fresh system update is decided by getDefaultForceUpdate.
     */
    @Override
    public MishmashMapResponse performCall(String reqId, String systemId, DbObjectTypeEnum objectType,
    		IUserAuthData userAuthData) {
        return performCall(systemId, objectType, null, getDefaultForceUpdate(), userAuthData);
    }

    /**
     * Same as the previous method but reads one object by id; the response then holds a single
     * entry keyed machine~id.
     */
    @Override
    public MishmashMapResponse performCall(String reqId, String systemId, DbObjectTypeEnum objectType,
    		String id, IUserAuthData userAuthData) {
        return performCall(systemId, objectType, id, getDefaultForceUpdate(), userAuthData);
    }

    /**
     * The base class never forces an update. An override that returns true makes each
     * single-system query block in waitForSystemUpdate before it reads.
     */
    protected boolean getDefaultForceUpdate() {
        return false;
    }

    @Override
    public String[] getManagementIps(String address, int port,
        IUserAuthData userAuthData) throws MsmsException {
        return monitor.getManagementIpsFromUnmanagedMachine(address, port,
            userAuthData);
    }

    /**
     * Builds one SystemIdentifier for each monitored machine. When the authorization map is null,
     * as it is in the base class, every machine counts as authorized for the user and its category
     * comes from the system state. Otherwise only the map's keys are authorized, and the category
     * comes from their AuthInfo. Machines removed between getMachines and getSystem are skipped.
     */
    @Override
    public Collection<SystemIdentifier> getAllManagedSystems(
        IUserAuthData userAuthData) throws RemoteException {
        List<String> machines = monitor.getMachines();
        Map<String, AuthenticationCenter.AuthInfo> authorizedMachinesMap =
            getAuthorizedMachines(userAuthData);
        Collection<String> authorizedMachines = null;
        if (authorizedMachinesMap != null) {
            authorizedMachines = authorizedMachinesMap.keySet();
        }

        Collection<SystemIdentifier> systemsIdentifiers =
            new ArrayList<SystemIdentifier>(machines.size());

        for (String machineId : machines) {
            final SystemState system = monitor.getSystem(machineId);
            if (system == null) {
            	continue;
            }
            boolean isConnected = system.isLoaded();
            // When AuthenticationCenter has no instance, the robot password is treated as
            // non-empty. Otherwise it is empty exactly when Util.isEmpty says so for the robot
            // credentials' password.
            boolean isRobotPasswordEmpty =
            (AuthenticationCenter.instance() == null) ? false : Util.isEmpty(MsAdminAuthentication.getInstance().getRoboCredentials().getPassword());
            // Robot auth needs the system to be loaded or user-authorized, and also a non-empty
            // robot password. For example, a loaded system with a set password gives true, and an
            // unloaded, unauthorized system gives false.
            boolean isRobotAuth = (isConnected || system.isUserAuthorized()) && (! isRobotPasswordEmpty);
            boolean isAuthForUser =
                authorizedMachines == null ? true : authorizedMachines.contains(machineId);

            String userCategory = null;
            // Unauthorized machines are still listed, but with a null category and isAuthForUser
            // set to false.
            if (isAuthForUser) {
                userCategory =
                ((authorizedMachines == null) ?
                system.getUserCategory() : authorizedMachinesMap.get(machineId).getCategory());
            }

            // Combines each machine's name, id, IPs, status text, category, flags and rebuild
            // progress from the monitor into one identifier.
            systemsIdentifiers.add(new SystemIdentifier(system.getMachineName(),
                    system.getMachineId(), system.getSysConfig().getMachineIPs(),
                    system.getUserDisplayMessageText(), userCategory, isConnected,
                    isRobotAuth, isAuthForUser, monitor.getMachineRebuildProgress(machineId)));
        }
        return systemsIdentifiers;
    }

    /**
     * Returns the user-facing status text of a monitored system; an unknown id throws
     * MsmsMachineNotMonitoredException.
     */
    @Override
    public String getSystemStatusById(IUserAuthData credentials,
        String systemId) throws MsmsMachineNotMonitoredException {
        SystemState system = monitor.getSystem(systemId);
        if (system != null) {
            return system.getUserDisplayMessageText();
        }
        throw new MsmsMachineNotMonitoredException(new String[]{systemId});
    }

    /**
     * Takes candidate machines from the authorization map's keys, or from the user's monitored
     * machine ids when the map is null. An empty systemIds means "all candidates". For example, if
     * the user monitors A, B and C and asks for B and D, only B appears, because D is not a
     * candidate.
     */
    @Override
    public Map<String, String> getSystemsMonitoringStates(
            Collection<String> systemIds, IUserAuthData userAuthData)
                throws RemoteException {
        Map<String, String> monStates = new HashMap<String, String>(systemIds.size());
        Map<String, AuthenticationCenter.AuthInfo> authorizedMachinesMap =
        getAuthorizedMachines(userAuthData);
        Collection<String> authenticateMachines = null;
        if (authorizedMachinesMap != null) {
            authenticateMachines = authorizedMachinesMap.keySet();
        }

        if (authenticateMachines == null) {
        authenticateMachines = userAuthData.getUserMonitoredMachinesIds();
        }

        for (String systemId : authenticateMachines) {
            // Machines the monitor no longer knows are left out of the result, because
            // addSystemMonitoringState adds nothing for them.
            if (systemIds.isEmpty() || systemIds.contains(systemId)) {
            addSystemMonitoringState(monStates, systemId);
            }
        }

        return monStates;
    }

    /**
     * Override point for per-user machine authorization. Returning null means no restriction, and
     * both getAllManagedSystems and getSystemsMonitoringStates read it that way.
     */
    protected Map<String, AuthenticationCenter.AuthInfo> getAuthorizedMachines(IUserAuthData userAuthData) {
        return null;
    }

    /**
     * Adds the system's status text only when the monitor knows the id, and returns the state, or
     * null if the id is unknown.
     */
    private SystemState addSystemMonitoringState(Map<String, String> monStates,
        String systemId) {
        SystemState system = monitor.getSystem(systemId);
        if (system != null) {
        monStates.put(systemId, system.getUserDisplayMessageText());
        }
        return system;
    }

    @Override
    public boolean removeMachineById(String machineId) {
        return monitor.removeSystem(machineId);
    }

    /**
     * Override point applied only to SYSTEMS_SUMMARY queries. An override is expected to remove
     * entries from the objects map in place, before the response is built.
     */
    protected void filterAccordingToAuthorization(Map<String, Map<String, IMsmsParameterValue>> objects,
        IUserAuthData userAuthData, DbObjectTypeEnum dbObjectType) {
    }

    /**
     * Converts each request's object types to their enum names; null types become an empty list,
     * which is passed on unchanged. The base class never writes to response, but changesGet merges
     * with any entry an override places there, through the previous-response overload.
     */
    protected List<MsmsChangesGetRequest> buildChnagesGetRequestAccordingToAuthorization(
        Collection<IChangesGetRequest> systemsChanges,
        IUserAuthData userAuthData,
        Map<String, MishmashChangesGetResponse> response) {
        List<MsmsChangesGetRequest> changesGetRequest = new LinkedList<MsmsChangesGetRequest>();
        for (IChangesGetRequest systemChange : systemsChanges) {
            Collection<DbObjectTypeEnum> objects =
            systemChange.getTypes();

            List<String> requiredObject = new LinkedList<String>();
            if (objects != null) {
                for (DbObjectTypeEnum dbObject : objects) {
                    requiredObject.add(dbObject.name());
                }
            }
            changesGetRequest.add(new MsmsChangesGetRequest(
                systemChange.getMachineId(),
                requiredObject, systemChange.getChangeIndex(),
                systemChange.isUpToDate(), systemChange.considerOnlyAddRemove()));
        }
        return changesGetRequest;
    }

    /**
     * Collects the machine ids of requests flagged isUpToDate, which are the machines changesGet
     * waits on. Duplicate ids collapse in the set.
     */
    private Set<String> getSystemsToWaitForChangesGet(
        List<MsmsChangesGetRequest> changesRequests) {
        Set<String> systems = new HashSet<String>();
        for (MsmsChangesGetRequest request : changesRequests) {
            if (request.isUpToDate) {
                systems.add(request.machineId);
            }
        }
        return systems;
    }

    /**
     * Tags log output with the machine name, and always removes the tag in finally, even on the
     * early return. Any exception is logged and replaced by a new response carrying
     * CONNECTION_ERROR with numeric status 1.
     */
    private MishmashMapResponse performCall(String machineName, DbObjectTypeEnum objectType,
    		String id, boolean forceUpdate, IUserAuthData userAuthData) {
        Tracer.addToMDC(Tracer.MDC_MACHINE_KEY, machineName);
        MishmashMapResponse msmsResponse = null;
        try {
            msmsResponse = updateAndPerformcall(machineName, objectType, id, forceUpdate, userAuthData);
        } catch (Exception e) {
            log.error("performCall failed", e);
            msmsResponse = new MishmashMapResponse();
            msmsResponse.addStatusContent("CONNECTION_ERROR",
                1,
                "Failed to communicate with the system");
            return msmsResponse;
        }
        finally {
            Tracer.removeFromMDC(Tracer.MDC_MACHINE_KEY);
        }
        return msmsResponse;
    }

	/**
	 * Streams an exported file in chunks: it reads up to maxBytesSize bytes starting at startFrom
	 * and reports how many were read and how many remain. I/O failures are returned as a general
	 * error inside the chunk instead of being thrown.
	 */
	@Override
    public FileDataChunk getExportedFileContents(String reqId, String fileId, int startFrom, int maxBytesSize, boolean deleteWhenEnded,
    		IUserAuthData userAuthData) throws MsmsRequestLimitReachedException, RemoteException{
    	FileDataChunk fileDataChunk = null;

    	String exportedFilesDir = MSMSConf.getExportedFilesDir();
    	fileDataChunk =
    	new FileDataChunk(fileId, startFrom);

    	try {
    		// The user-specific path is tried first. If no file exists there, the path built
    		// without user data is used, which is where exports saved for all users would resolve.
    		String fullPath = FileIdCreator.getFullPath(exportedFilesDir, fileId, userAuthData);
    		File file = new File(fullPath);
    		if (! file.exists()) {
    			fullPath = FileIdCreator.getFullPath(exportedFilesDir, fileId, null);
    		}
    		// reject file ids that point outside the exported files directory
    		if (! new File(fullPath).getCanonicalPath().startsWith(
    				new File(exportedFilesDir + File.separator).getCanonicalPath() + File.separator)) {
    			// The directory prefix ends with a separator so that a sibling directory sharing
    			// the prefix is rejected. For example, with directory /d/exp, the canonical path
    			// /d/exported/f does not start with /d/exp/ and is refused.
    			log.error("Illegal exported file id: " + fileId);
    			fileDataChunk.setGeneralError(new MishmashError("GENERAL_ERROR",
    					1, "Illegal exported file id: " + fileId));
    			return fileDataChunk;
    		}
	    	Pair<byte[], Pair<Integer, Integer>> readBytesFromFile = FileUtil.readBytesFromFile(
	    		fullPath,
	    		startFrom, maxBytesSize);

	    	// The Pair from readBytesFromFile holds the data on the left, and on the right a pair
	    	// of bytes read and bytes left.
	    	fileDataChunk.setData(readBytesFromFile.left);
	    	fileDataChunk.setBytesRead(readBytesFromFile.right.left);
	    	fileDataChunk.setBytesLeft(readBytesFromFile.right.right);

	    	// Deletes the file only on the chunk that leaves zero bytes, so a client that reads to
	    	// the end with deleteWhenEnded set removes the file with its last request.
	    	if (deleteWhenEnded && readBytesFromFile.right.right == 0) {
	    		log.info("Deleting exported file: " + fullPath);
	    		FileUtil.deleteFile(fullPath);
	    	}
    	}
    	catch (IOException e) {
    		log.error(e.getMessage(), e);
    		fileDataChunk.setGeneralError(new MishmashError("GENERAL_ERROR",
        			1, "Caught exception:" + e.getMessage()));
    	}

    	return fileDataChunk;
    }

    /**
     * Runs the consolidated query through getConsolidatedObjects, so the same authorization
     * filtering applies, then writes the objects to an exported file. The client receives the file
     * id without user data; getExportedFileContents later rebuilds the user-specific path from
     * that id.
     */
    @Override
    public MishmashRmiResponse<ExportedConsolidatedObjectsResult>
    	    saveConsolidatedQueryToFile(String reqId, final AConsolidatedRequest request,
    	    		String queryFileName,
    	    		IUserAuthData userAuthData) throws RemoteException {

       	// The stored name combines the query file name, the current time and the caller's user
       	// data, so repeated exports of the same query get distinct names.
       	FileIdCreator fileId = new FileIdCreator(queryFileName);
       	fileId.addCurrentTimeNamePart();
       	fileId.addUserAuthData(userAuthData);

    	ExportedConsolidatedObjectsResult result = null;

    	try {
    		MishmashRmiResponse<AConsolidatedResponse> consolidatedObjects = getConsolidatedObjects(reqId, request, userAuthData);
    		final AConsolidatedResponse innerData = consolidatedObjects.getInnerData();

    		final List<ConsolidatedObject> objetsList = innerData.getConsolidatedObjectsList();

    		result =
    		 new ExportedConsolidatedObjectsResult(fileId.getFileNameWithoutUserData(), innerData.getErrorSystems(),
    				                               innerData.getTotalViewSize());

        	String exportedFilesDir = MSMSConf.getExportedFilesDir();
        	FileUtil.saveObjectsToFile(fileId.getFileName(exportedFilesDir, true), objetsList);
    	}
        catch (Exception e) {
        	log.error("Failed during exporting cosolidated objects to CSV. " +
        			               "Consolidated requyest failed (id: " + reqId + " type: " + request.getType() + ").", e);
        	// If the failure happened before the result existed, a placeholder is built with no
        	// error systems and a total size of 0. In every failure case the file id is cleared,
        	// so the client cannot request a file that was never written.
        	if (result == null) {
        		result = new ExportedConsolidatedObjectsResult(fileId.getFileNameWithoutUserData(), null, 0);
        	}
        	result.setFileId(null);
        	result.setGeneralError(new MishmashError("GENERAL_ERROR",
        			1, "Caught exception:" + e.getMessage()));
        }

    	MishmashRmiResponse<ExportedConsolidatedObjectsResult> mishmashRmiResponse =
    			new MishmashRmiResponse<>();
        mishmashRmiResponse.setInnerData(result);

    	return mishmashRmiResponse;
    }

    /*
     * defines if 'convertRawDataToMishmashMapResponse' shall be called for this
     * objects
     */
    protected void convertRawDataToResponse(AConsolidatedResponse response) {
        // getConsolidatedObjects calls this right after processing, before the error systems and
        // change indexes are added to the response. An override can therefore skip the conversion
        // and keep the raw data.
        response
        .convertRawDataToMishmashMapResponse();
    }

    /**
     * Removes the systems that the authorization hook rejects, records the change indexes, runs
     * the processor chosen for the request type, and then adds the rejected systems to the
     * response as error systems, each with its error.
     */
    @Override
    public MishmashRmiResponse<AConsolidatedResponse>
    	  getConsolidatedObjects(String reqId, final AConsolidatedRequest request, IUserAuthData userAuthData)
    		      throws MsmsRequestLimitReachedException,
    		      RemoteException {
    	// Works on a copy of the request's list, so the rejected systems are removed from the
    	// copy, which is then written back into the request.
    	List<String> systems = new LinkedList<String>(request.getSystems());
        Map<String, MishmashError> notAuthSystems = null;

        if (systems != null && (! request.isNonSystemObjectsOnly())) {
            notAuthSystems = filterOutMachinesAccordingToAuth(systems, userAuthData);

            if (notAuthSystems != null && (! notAuthSystems.isEmpty())) {
                systems.removeAll(notAuthSystems.keySet());
                request.setSystems(systems);
            }
        }

        // Each system's next change index is recorded before processing, so a change made while
        // the view is being built has an index at or above the recorded one and is reported by a
        // later changes-get from it.
        Map<String, Long> systemIndexes = new HashMap<String, Long>();
        if (systems != null && (! request.isNonSystemObjectsOnly())) {
            for (String systemId : systems) {
                // CROSS_SYSTEM is never looked up in the monitor, and rejected systems get no
                // index.
                if (systemId.equals("CROSS_SYSTEM") ||
                		(notAuthSystems != null && notAuthSystems.containsKey(systemId))) {
                    continue;
                }
                SystemState state = monitor.getSystem(systemId);
                long changeIndex = state.getNextChange();
                systemIndexes.put(systemId, changeIndex);
            }
        }

        // The persistent-objects change index is also captured before the view is built, for the
        // same reason as the per-system indexes.
        long persistentObjectsChangeIndex =
                            ChangeIndexesManager.instance().getLastChangeIndex();

        // The processor receives the caller's user context through the request, so the objects it
        // returns are scoped to that user.
        request.setUserContext(UserContext.getContext(userAuthData.getUsername()));
        AConsolidatedViewProcessor processor =
            ConsolidatedViewProcessorFactory.instance().create(request.getType(), monitor);

        AConsolidatedResponse response = processor.process(request);

        convertRawDataToResponse(response);

        if (notAuthSystems != null) {
            for (String notAuthSystem : notAuthSystems.keySet()) {
                response.addErrorSystem(notAuthSystem,
                    notAuthSystems.get(notAuthSystem));
            }
        }
        for (String systemId : systemIndexes.keySet()) {
            long changeIndex = systemIndexes.get(systemId);
            response.setChangeIndex(systemId, changeIndex);
        }

        response.setPersistentObjectIndex(persistentObjectsChangeIndex);

        MishmashRmiResponse<AConsolidatedResponse> mishmashRmiResponse = new MishmashRmiResponse<>();
        mishmashRmiResponse.setInnerData(response);
        return mishmashRmiResponse;
        }

    @Override
    public MishmashMapResponse performDbOperation(String reqId, DbOperation<?> operation, IUserAuthData userAuthData) throws
    	MsmsRequestLimitReachedException, RemoteException {
    	return null;
    }

    /**
     * Override point that returns rejected system ids mapped to their errors. Null or an empty map
     * keeps every requested system.
     */
    protected Map<String, MishmashError> filterOutMachinesAccordingToAuth(Collection<String> systemsIds, IUserAuthData userAuthData) {
        return null;
    }

    /**
     * Returns null for a null or empty request collection. Otherwise it waits for the monitor to
     * finish changes-get on every machine flagged up to date, then asks SystemsChanges for each
     * machine's changes since the requested index, and finally stamps the caller's token on every
     * response.
     */
    @Override
    public <T extends Map<String, MishmashChangesGetResponse> & Serializable>
    	MishmashRmiResponse<T> changesGet(final Collection<IChangesGetRequest> systemsChanges, IUserAuthData userAuthData)
    		throws RemoteException {
        if (systemsChanges != null && (! systemsChanges.isEmpty())) {
            HashMap<String, MishmashChangesGetResponse> response = new HashMap<String, MishmashChangesGetResponse>();
            List<MsmsChangesGetRequest> requests =
            buildChnagesGetRequestAccordingToAuthorization(systemsChanges,
                userAuthData, response);

            Set<String> machinesToWaitForChangesGet =
            getSystemsToWaitForChangesGet(requests);

            if ((machinesToWaitForChangesGet != null) &&
                (! machinesToWaitForChangesGet.isEmpty())) {
                try {
                    log.info("changes-get shall wait for changes-get on the following machines:" +
                    machinesToWaitForChangesGet);
                    // An interruption ends this wait early; the method then goes on to build
                    // responses from whatever changes are already available.
                    monitor.waitForChangesGet(machinesToWaitForChangesGet.toArray(new String[machinesToWaitForChangesGet.size()]));
                } catch (InterruptedException e) {
                }
            }

            for (MsmsChangesGetRequest request : requests) {
                // The first request for a machine creates its response. Later requests for the
                // same machine are merged into it. For example, two requests for M with indexes 5
                // and 9 give one response: created from 5, then extended by 9.
                if (response.get(request.machineId) == null) {
                response.put(request.machineId,
                    SystemsChanges.instance().getSystemChanges(userAuthData.getUsername(),
                    request.machineId, request.changeIndex, request.requiredObjects, request.considerOnlyAddRemove));
                }
                else {
                MishmashChangesGetResponse previousResponse =
                    response.get(request.machineId);
                response.put(request.machineId,
                    SystemsChanges.instance().getSystemChanges(userAuthData.getUsername(),
                        previousResponse,
                        request.machineId, request.changeIndex,
                        request.requiredObjects, request.considerOnlyAddRemove));
                }
            }

            for (MishmashChangesGetResponse msmsResponse : response.values()) {
                msmsResponse.setUserToken(userAuthData.getToken());
            }

            MishmashRmiResponse<T> mishmashRmiResponse = new MishmashRmiResponse<>(response);
            return mishmashRmiResponse;
        }
        return null;
    }

    /**
     * Runs changesGet once per request collection id. A null map gives an empty result. An id
     * whose changesGet throws RemoteException is logged and left out, and an empty collection maps
     * to null.
     */
    @Override
    public <T extends Map<String, MishmashChangesGetResponse> & Serializable>
    	    Map<String, MishmashRmiResponse<T>>  multipleChangesGet(final Map<String,
		    Collection<IChangesGetRequest>> systemsChangesPerReqCollId, IUserAuthData userAuthData)  {
    	Map<String, MishmashRmiResponse<T>> res = new HashMap<String, MishmashRmiResponse<T>>();

    	if (systemsChangesPerReqCollId == null) {
    		return res;
    	}

    	for (String reqCollectionId : systemsChangesPerReqCollId.keySet()) {
    		Collection<IChangesGetRequest> requestsCollection = systemsChangesPerReqCollId.get(reqCollectionId);
			try {
				MishmashRmiResponse<T> responsesCollection = changesGet(requestsCollection, userAuthData);
	    	    res.put(reqCollectionId, responsesCollection);
			} catch (RemoteException e) {
				log.error("Failed to execute request collection (id: " + reqCollectionId + ").", e);
			}
    	}

    	return res;
    }

    @Override
    public boolean isPersistentObjectsChanged(
        Collection<PersistentDbObjectTypeEnum> persistentObjectTypes, long index) {
        return monitor.isPersistentObjectsChanged(persistentObjectTypes, index);
    }

    @Override
    public void backupDatabase(String backupDir) throws MsmsException {
        monitor.backupDatabase(backupDir);
    }

    /**
     * Wraps the per-system, per-type results of getPerformCallForRmi in an RMI response.
     */
    @Override
    public <T extends Serializable &
    Map<String, Map<DbObjectTypeEnum, MishmashMapResponse>>> MishmashRmiResponse<T>
    	  performCall(final Collection<String> systemsIds,
                final Collection<DbObjectTypeEnum> objectsTypes,
                IUserAuthData userAuthData) throws RemoteException {
        HashMap<String, Map<DbObjectTypeEnum, MishmashMapResponse>> result =
            getPerformCallForRmi(systemsIds, objectsTypes, userAuthData);
        MishmashRmiResponse<T> mishmashRmiResponse = new MishmashRmiResponse<>(result);
		return mishmashRmiResponse;
    }

    /**
     * Schedules one non-recurring PerformCallTask per system on the monitor's scheduler, then
     * blocks on a latch sized to the number of systems, which each task receives. If the wait is
     * interrupted, it logs and reads whatever results the tasks hold at that moment.
     */
    protected HashMap<String, Map<DbObjectTypeEnum, MishmashMapResponse>> getPerformCallForRmi(
        final Collection<String> systemsIds,
        final Collection<DbObjectTypeEnum> objectsTypes,
        IUserAuthData userAuthData) {
        HashMap<String, Map<DbObjectTypeEnum, MishmashMapResponse>> result =
            new HashMap<String, Map<DbObjectTypeEnum, MishmashMapResponse>>();
        Map<String, PerformCallTask> tasks =
                new HashMap<String, PerformCallTask>();

        final CountDownLatch latch = new CountDownLatch(systemsIds.size());
        for (String machineName : systemsIds) {
            PerformCallTask task =
                    new PerformCallTask(this, latch, machineName,
                            objectsTypes, userAuthData);
            // With duplicate ids in systemsIds, both tasks are scheduled but only the last one
            // stays in this map, and that is the one whose result is read.
            tasks.put(machineName, task);
            monitor.getScheduler().addNonRecurringTask(task, true);
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("Got interrupted during waiting for all perform calls",
                    e);
        }

        for (String machine : systemsIds) {
            PerformCallTask task = tasks.get(machine);
            // A failed system gets one shared error response under every requested type. For
            // example, two types and the exception message timeout give both types the same
            // response, with GENERAL_ERROR, status 1 and "Caught exception:timeout".
            if (task.getException() != null) {
                Map<DbObjectTypeEnum, MishmashMapResponse> r =
                    new HashMap<DbObjectTypeEnum, MishmashMapResponse>();

                MishmashMapResponse msmsResponse  = new MishmashMapResponse();
                msmsResponse.addStatusContent("GENERAL_ERROR",
                    1,
                    "Caught exception:" + task.getException().getMessage());
                for (DbObjectTypeEnum o : objectsTypes) {
                    r.put(o, msmsResponse);
                }
                result.put(machine, r);
            } else {
                result.put(machine, task.getResult());
            }
        }
        return result;
    }

    /**
     * Fans out one named action to many systems on the scheduler. Each system gets its own entry
     * from sysParams, or null when there is none, while all systems share the same msmsParams. The
     * results are the tasks' pass-through responses.
     */
    @Override
    public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performCall(String reqId,
    		final Collection<String> systemsIds, String actionName,
            Map<String, Map<String, String>> sysParams,
            Map<String, String> msmsParams, IUserAuthData userAuthData)
                throws RemoteException {
        HashMap<String, MishmashMapResponse> result = new HashMap<String, MishmashMapResponse>();
		MishmashRmiResponse<T> mishmashRmiResponse = new MishmashRmiResponse<>(result);

        Map<String, PerformCallTask> tasks =
                new HashMap<String, PerformCallTask>();

        final CountDownLatch latch = new CountDownLatch(systemsIds.size());
        PerformCallTask task;
        for (String machineName : systemsIds) {
            task =
                    new PerformCallTask(this, latch, reqId, machineName,
                    		actionName, sysParams.get(machineName), msmsParams, userAuthData);
            tasks.put(machineName, task);
            monitor.getScheduler().addNonRecurringTask(task, true);
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("Got interrupted during waiting for all perform calls",
                e);
        }

        for (String machine : systemsIds) {
            task = tasks.get(machine);
            // A task that threw is replaced by a GENERAL_ERROR response carrying the exception
            // message; the other systems keep their own results.
            if (task.getException() != null) {
                MishmashMapResponse r = new
                		MishmashMapResponse();
                r.addStatusContent("GENERAL_ERROR",
                             1,
                           "Caught exception:" + task.getException().getMessage());
                result.put(machine, r);
            } else {
                result.put(machine, task.getPassthroughResult());
            }
        }

        return mishmashRmiResponse;
    }

    /**
     * When asked to, waits for a fresh system update first, then runs the filtered read.
     * Exceptions are passed on to the caller.
     */
    private MishmashMapResponse
    	updateAndPerformcall(String machineName, DbObjectTypeEnum objectType,
    			String id,
    			boolean forceUpdate, IUserAuthData userAuthData) throws Exception {

        forceUpdateIfNeeded(machineName, forceUpdate);

        return addFilteredQueryToResults(machineName, objectType, id,
                userAuthData);
    }

    /**
     * Checks authorization unless the query is SYSTEMS_SUMMARY or the machine name is
     * MSMS_SYSTEMS. A non-null answer from isMachineAuthorized is returned as the response without
     * reading anything.
     */
    private MishmashMapResponse
    	addFilteredQueryToResults(String machineName, DbObjectTypeEnum objectType,
    			String id, IUserAuthData userAuthData) throws Exception {
        boolean isSystemSummary =
            (DbObjectTypeEnum.SYSTEMS_SUMMARY == objectType);
        MishmashMapResponse msmsResponse = null;

        if (! (isSystemSummary || "MSMS_SYSTEMS".equals(machineName))) {
            msmsResponse =
                    isMachineAuthorized(userAuthData, machineName);
            if (msmsResponse != null) {
                log.info("The machine is not authorized. id:" +
                machineName);
                return msmsResponse;
            }
        }

        msmsResponse = new MishmashMapResponse();
        UserContext userContext =
                UserContext.getContext(userAuthData.getUsername());

		Map<String, Map<String, IMsmsParameterValue>> mapObjects;
        // Without an id, every object of the type is read. With an id, a single entry is keyed
        // machine~id; for example, machine m1 and id 7 give the key m1~7.
        if (null == id) {
        	mapObjects = monitor.readObjects(userContext, machineName, objectType);
        } else {
        	mapObjects = new HashMap<>();
        	mapObjects.put(machineName + "~" + id, monitor.readObjectById(userContext, machineName, objectType, id));
        }

        // Both summary hooks run only for SYSTEMS_SUMMARY queries, after reading and before the
        // response is built, so what they remove never reaches the client.
        if (isSystemSummary) {
            filterAccordingToAuthorization(mapObjects,
                userAuthData, objectType);
            updateSystemSummaryAccordingToAuth(mapObjects, userAuthData);
        }

        updateResponseWithSysParamsAndAuth(machineName, objectType,
                userAuthData, mapObjects, msmsResponse);

        return msmsResponse;
    }

    /**
     * Override point that adjusts summary objects in place for the user; the base class leaves
     * them unchanged.
     */
    protected void updateSystemSummaryAccordingToAuth(Map<String, Map<String, IMsmsParameterValue>> objects,
        IUserAuthData userAuthData) {
    }

    /**
     * Override point: null means authorized, and anything else is the error response handed
     * straight back to the caller.
     */
    protected MishmashMapResponse isMachineAuthorized(
        IUserAuthData userAuthData, String machineName) {
        return null;
    }

    /**
     * Fills the response with the objects under the type's descriptive name, the system parameters
     * and the caller's token. When the monitor knows the system, it also adds the last change
     * index, which is one below the next change; for example, a next change of 42 is reported as
     * 41.
     */
    private void updateResponseWithSysParamsAndAuth(String machineName,
            DbObjectTypeEnum objectType, IUserAuthData userAuthData,
            Map<String, Map<String, IMsmsParameterValue>> mapObjects,
            MishmashMapResponse msmsResponse) {
        Map<String, String> systemParams =
                monitor.readSystemParameters(machineName);
        msmsResponse.setContent(mapObjects, objectType.getDescriptiveName());
        msmsResponse.put(systemParams);
        // add user token with every get-request
        msmsResponse.put(MishmashMapResponse.USER_TOKEN,
                new MsmsStringValue(userAuthData.getToken()));
        SystemState system = monitor.getSystem(machineName);
        if (system != null) {
            msmsResponse.setLastChangeIndex(Long.toString(
                    system.getNextChange() - 1));
        }
    }

    /**
     * When forceUpdate is true, blocks until the monitor manager reports a completed update for
     * this machine. An interruption is logged and the query then uses the current data.
     */
    private void forceUpdateIfNeeded(String machineName, boolean forceUpdate) {
        if (forceUpdate) {
            try {
                monitor.getManagerInstance().waitForSystemUpdate(false, new String[]{machineName});
            } catch (InterruptedException e) {
                log.error("Failed to update msms", e);
            }
        }
    }

    /**
     * Reads several types from one machine, without forcing an update, and keeps each type's
     * failure separate: a type that throws gets a CONNECTION_ERROR response while the other types
     * keep their data.
     */
    @Override
    public Map<DbObjectTypeEnum, MishmashMapResponse> performCall(String machineName,
            Collection<DbObjectTypeEnum> objectsTypes, IUserAuthData userAuthData) throws RemoteException {
        Tracer.addToMDC(Tracer.MDC_MACHINE_KEY, machineName);
        Map<DbObjectTypeEnum, MishmashMapResponse> result = new HashMap<DbObjectTypeEnum, MishmashMapResponse>();
        for (DbObjectTypeEnum objectType : objectsTypes) {
            MishmashMapResponse msmsResponse = null;
            try {
                msmsResponse = updateAndPerformcall(machineName, objectType, null, false,
                			userAuthData);
            } catch (Exception e) {
                log.error("performCall failed", e);
                msmsResponse = (msmsResponse == null) ? new MishmashMapResponse() : msmsResponse;
                msmsResponse.addStatusContent(
                    "CONNECTION_ERROR",
                    1,
                    "Failed to communicate with the system");
            }
            finally {
                // Runs in finally, so every requested type gets an entry, either the read response
                // or the error response.
                result.put(objectType, msmsResponse);
            }
        }
        Tracer.removeFromMDC(Tracer.MDC_MACHINE_KEY);
        return result;
    }

    /**
     * Returns unconverted IDBObject collections plus the system parameters. A type whose read
     * returns null is left out, and a DbException is passed on to the caller.
     */
    public SystemObjectsResponse performCallRawObjects(String machineName,
            Collection<DbObjectTypeEnum> objectsTypes, IUserAuthData userAuthData) throws RemoteException, DbException {
        Tracer.addToMDC(Tracer.MDC_MACHINE_KEY, machineName);
        SystemObjectsResponse response = new SystemObjectsResponse(machineName);
        response.setSystemParams(monitor.readSystemParameters(machineName));
        for (DbObjectTypeEnum objectType : objectsTypes) {
            Collection<IDBObject> objects = monitor.readRawObjects(UserContext.getContext(userAuthData.getUsername()), machineName, objectType);
            if (objects != null) {
                response.addObjects(objectType, objects);
            }
        }
        Tracer.removeFromMDC(Tracer.MDC_MACHINE_KEY);
        return response;
    }

    /**
     * Sends an action straight to the system through PassThroughCommand. Username and password are
     * filled in only when the caller did not supply them; a caller-supplied map is modified in
     * place, and a null map is replaced with a new one.
     */
    @Override
    public MishmashMapResponse performCall(String reqId,
    		String machineName, String actionName, Map<String, String> sysParams,
            Map<String, String> msmsParams,
            IUserAuthData userAuthData) throws MsmsException {
        Tracer.addToMDC(Tracer.MDC_MACHINE_KEY, machineName);
        MishmashMapResponse msmsResponse = null;
        try {
            if (msmsParams == null) {
                msmsParams = new HashMap<String, String>();
            }
            if (! msmsParams.containsKey("_username")) {
                msmsParams.put("_username", getPassThroughUsername(userAuthData));
            }
            if (! msmsParams.containsKey("_user_password")) {
                msmsParams.put("_user_password", getPassThroughPassword(userAuthData));
            }
            msmsResponse =
                PassThroughCommand.performPassthrough(machineName, actionName,
                    sysParams, msmsParams, monitor);
        }
        finally {
            Tracer.removeFromMDC(Tracer.MDC_MACHINE_KEY);
        }

        return msmsResponse;
    }

	/**
	 * Default credentials for pass-through calls are this instance's own. Overrides can derive
	 * them from the caller's auth data instead.
	 */
	protected String getPassThroughUsername(IUserAuthData userAuthData) {
        return this.getUserName();
    }

    protected String getPassThroughPassword(IUserAuthData userAuthData) {
        return this.getPassword();
    }

    /**
     * Times N successive single-type reads against one fixed machine id. It prints each run, then
     * all the times, then every tenth value after sorting, which gives rough deciles, and finally
     * ends the JVM.
     */
    public static void main_timing(String[] args) throws IOException {
        Mishmash mish = getMonitorForTesting();

        long[] times = new long[N];

        for (int i = 0; i < N; i++) {
            long time = System.currentTimeMillis();

            MishmashMapResponse o = mish.performCall("XIV MN00048d", DbObjectTypeEnum.VOLUME, null, false, null);

            times[i] = (System.currentTimeMillis() - time);
            System.out.println("******************** " + i + " [ " + times[i] + ", " + o.keySet() + " ] **************************");
        }


        for (int i = 0; i < N; i++) {
            System.out.println(times[i]);
        }

        System.out.println("-=-------------------------=-");

        // Sorting in place means that index 0 is the fastest run and index 90 is the
        // ninetieth-percentile run when N is 100.
        Arrays.sort(times);

        for (int i = 0; i < N; i++) {
            if ((i % 10) == 0) {
                System.out.println(times[i]);
            }
        }

        System.exit(0);
    }

    /**
     * Boots the server. The optional first argument is parsed with Boolean.parseBoolean, so only a
     * case-insensitive "true" keeps the default of true, and the result is passed to both
     * initServer and runRmiServer.
     */
    public static void main(String[] args) {

		System.setProperty("readXMLconfig", "false");
		boolean isWithCassandra = true;

		if (args.length > 0) {
			Boolean withCassandra = Boolean.parseBoolean(args[0]);
			isWithCassandra = withCassandra;
		}
		MishmashRmiServer.configureLogger();

		// A null local IP passes this check; the process stops only when the hostname property is
		// present but empty.
		if (localIp != null && localIp.isEmpty()) {
			System.out.println("The msms has no ip - exit.");
			log.fatal("The msms has no ip - exit.");

			return;
		}
		log.info("Use local ip:" + localIp);

		// SSL socket factory setup must succeed before the RMI server is built, otherwise startup
		// stops here.
		if (!MishmashRmiServer.initSSLSocketFactory()) {
			log.fatal("Failed to init ssl-socket factory - exit.");

			return;
		}

		// Defaults retry-if-auth-failed to "true" only when it is not already configured, so an
		// explicit setting always wins.
		if(MSMSConf.getConf().getProperty("retry-if-auth-failed") == null) {
			MSMSConf.getConf().setProperty("retry-if-auth-failed", "true");
		}

		MishmashRmiServer server = new MishmashRmiServer();
		if (!server.initServer(isWithCassandra)) {
			System.out.println("Failed to init server - exit.");
			log.fatal("Failed to init server - exit");

			return;
		}

		// When the REST API is enabled, the web server must have started before the RMI server
		// runs. Any failure or exception here stops startup instead of running RMI alone.
		if (ENABLE_REST_API) {
			try {
				// Initiate rest api
				WebServerLoader webServer = new WebServerLoader(server.getMishmash(), server.getMishmash());
				webServer.start();
				webServer.waitUntilServerStarted();
				if (!webServer.isStarted()) {
					log.fatal("Failed to start web server (RESTful interface)");
					return;
				}
				log.info("Web server started");
			} catch (Exception e) {
				log.fatal("Failed to start web server (RESTful interface)", e);
				return;
			}
		}
		// Run rmi server
		server.runRmiServer(isWithCassandra);
	}

    /**
     * Returns the RMI hostname system property, or null when it is not set.
     */
    private static String getLocalIp() {
        return System.getProperty("java.rmi.server.hostname");
    }

    /**
     * Builds and initializes an instance with fixed credentials for local timing runs.
     */
    public static Mishmash getMonitorForTesting() throws IOException {

        Mishmash mish = new Mishmash("admin", "adminadmin");

        mish.init();

        return mish;
    }

	/**
	 * Resolves a management address to a monitored machine id through the monitor.
	 */
	public String getMachineIdByAddress(IUserAuthData userAuthData,
                                                  String address) {
        return monitor.getMachineIdByMnagementAddress(address);
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public SearchResults search(Collection<String> machineNames,
    				Collection<DbObjectTypeEnum> objectTypes, String searchString,
    				int maxResults, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme order) {
    	// Same search as the overload below, with no per-type filters.
    	return search(machineNames, objectTypes, searchString, null, maxResults, scheme, userAuthData, order);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchResults search(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectTypes, String searchString,
            Map<DbObjectTypeEnum, FilterAttribute> searchFilters,
            int maxResults, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData, ISearchEngine.OrderingScheme order) {
    	// Scopes the search to the caller's user context, built from the username.
    	UserContext userContext = UserContext.getContext(userAuthData.getUsername());
    	return monitor.search(machineNames, objectTypes, searchString, searchFilters, maxResults, scheme, order, userContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchResults search(final List<SearchAttributes> searchAttributesList,
                                int maxResults, ISearchEngine.SearchSchemeEnum scheme, IUserAuthData userAuthData,
                                ISearchEngine.OrderingScheme order) throws MsmsRequestLimitReachedException,
            RemoteException {
        // Runs several search attribute sets in a single monitor search, scoped to the caller's
        // user context.
        UserContext userContext = UserContext.getContext(userAuthData.getUsername());
        return monitor.search(searchAttributesList, maxResults, scheme, order, userContext);
    }

    @Override
    public String getServerVersion() {
        return getMishmashVersion();
    }

    @Override
    public boolean getServerIsStandaloneApplication() {
        return getMishmashIsStandaloneApplication();
    }

    @Override
    public long getServerTime() {
        return System.currentTimeMillis();
    }

    /**
     * Reads the "type" property from custom.properties, on the classpath when no server home is
     * set or from home/bin otherwise, and reports standalone when it equals SA in any case; "sa",
     * for example, gives true. A missing file, a read error or a missing type returns false and is
     * not cached.
     */
    public static boolean getMishmashIsStandaloneApplication() {

        if (isStandaloneApplication != null) {
            return isStandaloneApplication.booleanValue();
        }

        String msmsHome = MSMSConf.getMsmsServerHome();

        String filePath = "";
        Properties custom = new Properties();
        try {
            if (msmsHome == null) {
                filePath = "/" + MSMS_BIN_DIR + "/" + CUSTOM_PROPERTIES_FILE_PATH;
                InputStream stream = Configuration.class
                        .getResourceAsStream(filePath);
                if (stream == null) {
                    log.info(CUSTOM_PROPERTIES_FILE_PATH + " isn't found in " + filePath + ".");
                    return false;
                }
                custom.load(stream);
            } else {
                filePath = msmsHome + "/" + MSMS_BIN_DIR + "/" + CUSTOM_PROPERTIES_FILE_PATH;
                custom.load(new FileInputStream(filePath));
            }
        } catch (FileNotFoundException e) {
            log.error(CUSTOM_PROPERTIES_FILE_PATH + " isn't found in " + filePath + ".");
            return false;
        } catch (IOException e) {
            log.error(CUSTOM_PROPERTIES_FILE_PATH + " cannot be read.");
            return false;
        }

        String type = custom.getProperty("type");
        if (type == null) {
            return false;
        }

        // Only reached once a type value was read, so only this definite answer is cached.
        boolean _isStandalone = (type.toUpperCase().equals("SA")) ? true : false;
        isStandaloneApplication = new Boolean(_isStandalone);

        return isStandaloneApplication;
    }

    /**
     * Reads ms_version from version.properties, using the classpath or the server home in the same
     * way as the standalone check. Read failures return "Version unknown" without caching, so a
     * later call tries again.
     */
    public static String getMishmashVersion() {

        if (ms_version != null) {
            return ms_version;
        }

        String msmsHome = MSMSConf.getMsmsServerHome();

        String filePath = "";
        Properties version = new Properties();

        try {
            if (msmsHome == null) {
                filePath = "/" + MSMS_BIN_DIR + "/" + VERSION_FILE_NAME;
                version.load(Configuration.class
                        .getResourceAsStream(filePath));
            } else {
                filePath = msmsHome + "/" + MSMS_BIN_DIR + "/"
                        + VERSION_FILE_NAME;
                version.load(new FileInputStream(filePath));
            }
        } catch (FileNotFoundException e) {
            log.error(VERSION_FILE_NAME + " isn't found in " + filePath + ".");
            return "Version unknown";
        } catch (IOException e) {
            log.error(VERSION_FILE_NAME + " cannot be read.");
            return "Version unknown";
        }

        ms_version = version.getProperty("ms_version");

        return ms_version;
    }

	/**
	 * Adds the system to the monitor and returns the id the monitor assigned, logging both the
	 * start and the result.
	 */
	@Override
	public String addMachineByAddress(IUserAuthData userAuthData, String... addresses) throws InterruptedException,
			MsmsException {
		log.info("Starting to add machine: " + Arrays.asList(addresses));
		String id = monitor.addSystem(addresses);
		log.info("Finished initial machine adding: " + Arrays.asList(addresses) + ", returned id: " + id);
		return id;
	}

	/**
	 * The monitor-administration operations from here on all throw
	 * MsmsAdministrationNotSupportedException in this class, whatever credentials are given.
	 */
	@Override
	public String addMachineByAddressToMonitor(IUserCredentialsProvider credentials,
	                                           String... address) throws InterruptedException, MsmsException,
            RemoteException {
		throw new MsmsAdministrationNotSupportedException("operation addMachineByAddressToMonitor [" + address.toString() + "] not supported");
	}


	@Override
	public String modifyMachineAddressToMonitor(IUserCredentialsProvider credentials,
			String machineId, String... address) throws InterruptedException,
			MsmsException, RemoteException {
		throw new MsmsAdministrationNotSupportedException("operation modifyMachineAddressToMonitor [" + address.toString() + "] not supported");
	}

	@Override
	public boolean removeMachineByIdFromMonitor(IUserCredentialsProvider credentials,
			String machineId) throws MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException,
            RemoteException {
		throw new MsmsAdministrationNotSupportedException("operation addMachineByAddressToMonitor [" + machineId.toString() + "] not supported");
	}

	/**
	 * True whenever the monitor holds state for the id; hasSystem below performs the same check.
	 */
	@Override
	public boolean isSystemMonitored(String systemId) {
		return (monitor.getSystem(systemId) != null);
	}

	@Override
	public boolean suspendMachineByIdFromMonitor(
			IUserCredentialsProvider credentials,
			String machineId)
			throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {
		throw new MsmsAdministrationNotSupportedException("operation suspendMachineByIdFromMonitor ["
				+ machineId.toString() + "] not supported");
	}

	@Override
	public boolean resumeMachineByIdFromMonitor(
			IUserCredentialsProvider credentials,
			String machineId)
			throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {
		throw new MsmsAdministrationNotSupportedException("operation resumeMachineByIdFromMonitor ["
				+ machineId.toString() + "] not supported");
	}

	@Override
	public boolean suspendAllSystemsFromMonitor(
			IUserCredentialsProvider credentials)
			throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {
		throw new MsmsAdministrationNotSupportedException("operation suspendAllSystemsFromMonitor not supported");
	}

    @Override
    public void reauthNotAuthorizedSystems(IUserCredentialsProvider credentials) throws RemoteException,
            MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
        throw new MsmsAdministrationNotSupportedException("operation suspendAllSystemsFromMonitor not supported");
    }

    @Override
	public boolean resumeAllSystemsFromMonitor(
			IUserCredentialsProvider credentials)
			throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {
		throw new MsmsAdministrationNotSupportedException("operation resumeAllSystemsFromMonitor not supported");
	}

	/**
	 * Stops the monitor; queries made after this depend on what the monitor still holds.
	 */
	@Override
	public void stopMonitorAndClear() {
		monitor.stopMonitor();
    }

    @Override
    public void waitForChangesGet(String... systemNames)
                throws InterruptedException, RemoteException {
        monitor.waitForChangesGet(systemNames);
    }

    @Override
    public void waitForConnectivitySummary(long timeout)
                throws InterruptedException, RemoteException {
        monitor.waitForConnectivitySummary(timeout);
    }

    @Override
    public String getMachineIdByAddress(String address) throws RemoteException {
        return monitor.getMachineIdByMnagementAddress(address);
    }

    @Override
    public void addSystemsMonitoringListeners(
        ISystemsMonitoringNotificationListener listener) {
        monitor.addSystemsMonitoringListeners(listener);
    }

    @Override
    public void removeSystemsMonitoringListeners(
        ISystemsMonitoringNotificationListener listener) {
        monitor.removeSystemsMonitoringListeners(listener);
    }

	@Override
	public void removeAllSystemsFromMonitor(IUserCredentialsProvider userCredentials)
			throws MsmsException, RemoteException {
    	throw new MsmsAdministrationNotSupportedException("operation removeAllSystemsFromMonitor not supported");
	}

	/**
	 * Returns the monitor's status map for every managed machine.
	 */
	@Override
	public Map<String, Boolean> getManagedMachinesStatus() {
		return monitor.getMachinesStatus();
    }

	public boolean hasSystem(String systemId) {
		return monitor.getSystem(systemId) != null;
	}

	public Map<String, String> getChangeData(String systemId) {
		return monitor.getChangeData(systemId);
	}

	@Override
	public List<String> getAllSystems() {
		return monitor.getMachines();
	}

	/**
	 * Always throws MsmsMachineNotMonitoredException for the given id.
	 */
	@Override
	public String[] addSystemById(IUserAuthData userAuthData, String systemId) throws MsmsMachineNotMonitoredException {
		throw new MsmsMachineNotMonitoredException(new String[] {systemId});
	}

	/**
	 * One machine's changes-get request: the object type names to report, the change index to
	 * start from, whether changesGet must first wait for the machine's own changes-get, and
	 * whether only additions and removals count.
	 */
	class MsmsChangesGetRequest {
   	MsmsChangesGetRequest(String machineId,
    		Collection<String> requiredObjects, long changeIndex,
    		boolean isUpToDate) {
    	// The four-argument form sets considerOnlyAddRemove to false.
    	this(machineId, requiredObjects, changeIndex, isUpToDate, false);
   	}

    	MsmsChangesGetRequest(String machineId,
    					Collection<String> requiredObjects, long changeIndex,
    					boolean isUpToDate, boolean considerOnlyAddRemove) {
    			this.machineId = machineId;
    			this.changeIndex = changeIndex;
    			this.requiredObjects = requiredObjects;
    			this.isUpToDate = isUpToDate;
    			this.considerOnlyAddRemove = considerOnlyAddRemove;
    	}

    	String machineId;
    	Collection<String> requiredObjects;
    	long changeIndex;
    	boolean isUpToDate = false;
    	private boolean considerOnlyAddRemove;
    }

    /**
     * Every caller counts as server admin here, so the admin checks in the certificate methods
     * always pass in this class.
     */
    @Override
    public boolean isServerAdmin(IUserCredentialsProvider credentials) throws RemoteException,
            MsmsAUthenticationFailureException {
        return true;
    }

    @Override
    public MsAdminAuthentication.ChangeCredentialsResult setServerAdminCredentials(String oldPw, String newPw) throws RemoteException,
            MsmsAUthenticationFailureException, MsmsAdministrationNotSupportedException {
        throw new MsmsAdministrationNotSupportedException("operation setServerAdminCredentials not supported");
    }

    @Override
    public MsAdminAuthentication.ChangeCredentialsResult setServerRobotCredentials(IUserCredentialsProvider credentials,
                                                             String oldUser, String oldPw,
                                                             String newUser, String newPw)
            throws RemoteException, MsmsAUthenticationFailureException,
                   MsmsAdministrationNotSupportedException {
            throw new MsmsAdministrationNotSupportedException("operation setServerRobotCredentials not supported");
    }

    @Override
    public boolean setServerRobotDomainName(IUserCredentialsProvider credentials,
                                                             String domainName)
            throws RemoteException, MsmsAUthenticationFailureException,
                   MsmsAdministrationNotSupportedException {
            throw new MsmsAdministrationNotSupportedException("operation setServerRobotDomainName not supported");
    }


    @Override
    public RobotUserData getServerRobotUserData(IUserCredentialsProvider credentials) throws RemoteException,
            MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
        throw new MsmsAdministrationNotSupportedException("operation getServerRobotUserData not supported");
    }

    /**
     * Overwrites any earlier value for the key and always reports success; the data lasts only as
     * long as this instance.
     */
    @Override
    public boolean saveWorkspace(String key, String data) throws RemoteException {
        workspaceMap.put(key, data);
        return true;
    }

    @Override
    public String loadWorkspace(String key) throws RemoteException {
        // Returns null for a key that was never saved.
        return workspaceMap.get(key);
    }

    @Override
	public String loadSharedWorkspace() throws RemoteException {
    	return loadWorkspace(SHARED_WORKSPACE_KEY);
    }

    /**
     * Shares its storage slot with saveWorkspace under the shared key, so both names reach the
     * same data.
     */
    @Override
	public boolean saveSharedWorkspace(IUserCredentialsProvider credentials, String data) throws MsmsAUthenticationFailureException, RemoteException {
    	return saveWorkspace(SHARED_WORKSPACE_KEY, data);
    }

    /**
     * Keep-alive probe for IBabysitterKeepAlive; always answers 0.
     */
    @Override
    public int isAlive() throws RemoteException {
        return 0;
    }

    @Override
    public void invalidateAllAuthSessions(IUserCredentialsProvider credentials)
                throws RemoteException, MsmsAUthenticationFailureException {
    	// do nothing in base class
    }

    @Override
    public boolean invalidateUserAuthSessions(IUserCredentialsProvider credentials,
            boolean isForce) throws RemoteException {
        return false;
    }

    /**
     * Long.MAX_VALUE is returned as the time until invalidation is enabled.
     */
    @Override
    public long getTimeTillInvalidateEnabled(IUserCredentialsProvider credentials)
            throws RemoteException {
        return Long.MAX_VALUE;
    }

    @Override
    public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performAddSystemsAccountUser(String reqId,
    		final Collection<String> systemsIds,
            String adminUser, String adminPassword, boolean isQuery, IUserAuthData userAuthData) throws RemoteException, MsmsException {
        throw new MsmsAdministrationNotSupportedException("operation performAddUser not supported");
    }

    @Override
    public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performUpdateSystemsAccountUser(String reqId, final Collection<String> systemsIds,
            String adminUser, String adminPassword, boolean isQuery,
            IUserAuthData userAuthData) throws RemoteException, MsmsException {
        throw new MsmsAdministrationNotSupportedException("operation performUpdateUser not supported");
    }

    @Override
    public <T extends Serializable & Map<String, MishmashMapResponse>> MishmashRmiResponse<T> performDesignateSystemsAccountUser(String reqId, final Collection<String> systemsIds,
            String systemAdminUser, String systemAdminPassword,
            boolean isQuery, IUserAuthData userAuthData)
                throws RemoteException, MsmsException {
        throw new MsmsAdministrationNotSupportedException("operation performDesignateSystemsAccountUser not supported");
    }

    @Override
    public boolean importCapacityData(String filePath, IUserAuthData userAuthData)
            throws RemoteException, MsmsException {
        throw new MsmsAdministrationNotSupportedException("operation performUpdateUser not supported");
    }

    @Override
    public AbstractCapacityDataManager.OpStatus resetCapacityData(boolean allSystems,
                                        String[] systemsList,
                                        IUserAuthData userAuthData) throws RemoteException,
            MsmsException {
        throw new MsmsAdministrationNotSupportedException("operation performUpdateUser not supported");
    }

    /**
     * After the admin check, returns the certificate list held by SSLCertificatesManager.
     */
    @Override
    public List<CertificateHolder> getCertificates(
            IUserCredentialsProvider credentials)
            throws RemoteException, MsmsException {
        if (! isServerAdmin(credentials)) {
            throw new MsmsAUthenticationFailureException(
                MsmsException.EXCEPTION_CODE.CERTIFICATE_GET_NOT_AUTHORIZED,
            "User " + credentials.getUsername() + " not authorized to get certificates.",
            "User not authorized.");
        }

        return SSLCertificatesManager.instance().getCertificates();
    }

    /**
     * Parses the PEM text into certificates and stores each as PRIVATE. A parse failure or an
     * empty result returns false before anything is stored.
     */
    @Override
    public boolean importCertificates(IUserCredentialsProvider credentials,
            String alias, String certificatesPEM)
            throws RemoteException, MsmsException {
        if (! isServerAdmin(credentials)) {
            throw new MsmsAUthenticationFailureException(
                    MsmsException.EXCEPTION_CODE.CERTIFICATE_IMPORT_NOT_AUTHORIZED,
               "User " + credentials.getUsername() + " not authorized to import certificates.",
               "User not authorized.");
        }

        Certificate[] certificates = null;
        try {
            certificates = KeystoreUtils.createCertificateFromPEM(certificatesPEM);
        } catch (Exception e) {
            log.error("Failed to convert PEM to certificate.", e);
            return false;
        }
        if ((certificates == null) ||
            (certificates.length == 0)) {
            log.error("Failed to convert PEM to certificate.");
            return false;
        }

        int i = 0;
        // A null or empty alias is replaced with a random UUID string, so each import gets a
        // distinct base alias.
        if ((alias == null) || (alias.isEmpty())) {
               alias = UUID.randomUUID().toString();
        }
        boolean isAllOk = true;
        // Aliases get a numeric suffix after the first certificate; for example, three
        // certificates with alias ca become ca, ca-1 and ca-2. Because && short-circuits, the
        // certificates after the first failed add are not added at all.
        for (Certificate certificate : certificates) {
            isAllOk = isAllOk &&
            SSLCertificatesManager.instance().addCertificate(MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE,
                alias + (i == 0 ? "" : "-" + i), certificate);
            i++;
        }

        return isAllOk;
    }

    @Override
    public boolean removeCertificate(IUserCredentialsProvider credentials, String alias,
            boolean isGlobal)
                throws RemoteException,
                MsmsException {
        if (! isServerAdmin(credentials)) {
            throw new MsmsAUthenticationFailureException(
                MsmsException.EXCEPTION_CODE.CERTIFICATE_REMOVE_NOT_AUTHORIZED,
                "User " + credentials.getUsername() + " not authorized to remove certificate.",
                "User not authorized.");
        }

        // isGlobal chooses the GLOBAL store, otherwise the PRIVATE one; the alias must match
        // within that store.
        return
        SSLCertificatesManager.instance()
        .removeCertificate((isGlobal ?
            MsmsCertificateAlias.CERTIFICATE_TYPE.GLOBAL : MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE), alias);
    }

    /**
     * Accepts a presented certificate, as TMP when isOnce is set and as PRIVATE otherwise; a blank
     * alias becomes a random UUID.
     */
    @Override
    public boolean acceptCertificate(IUserCredentialsProvider credentials, Certificate certificate,
            String alias, boolean isOnce)
                throws RemoteException, MsmsException {
        if (! isServerAdmin(credentials)) {
            throw new MsmsAUthenticationFailureException(
                MsmsException.EXCEPTION_CODE.CERTIFICATE_ACCEPT_NOT_AUTHORIZED,
                "User " + credentials.getUsername() + " not authorized to accept certificate.",
                "User not authorized.");
        }

        if ((alias == null) || (alias.isEmpty())) {
            alias = UUID.randomUUID().toString();
        }

        return
        SSLCertificatesManager.instance()
        .addCertificate((isOnce ?
            MsmsCertificateAlias.CERTIFICATE_TYPE.TMP : MsmsCertificateAlias.CERTIFICATE_TYPE.PRIVATE),
            alias, certificate);
    }

    /**
     * Checks every system id the monitor manager lists and includes only the systems that
     * currently report a certificate problem.
     */
    @Override
    public Map<String, List<CertificateErrorHolder.CertificateError>> getAllCertificatesProblems(
            IUserCredentialsProvider credentials)
            throws RemoteException, MsmsException {
        Map<String, List<CertificateErrorHolder.CertificateError>> errors =
            new HashMap<String, List<CertificateErrorHolder.CertificateError>>();
        List<String> systemsIds = monitor.getManagerInstance().getSystemsIds(null);
        for (String systemId : systemsIds) {
            List<CertificateErrorHolder.CertificateError> certError =
            getSystemCertificateError(credentials, systemId);
            if (certError != null) {
                errors.put(systemId, certError);
            }
        }

        return errors;
    }

    /**
     * Returns null both for an unknown machine and for a machine without a certificate problem;
     * only a flagged problem produces a list.
     */
    @Override
    public List<CertificateErrorHolder.CertificateError> getSystemCertificateError(
            IUserCredentialsProvider credentials, String machineId)
            throws RemoteException, MsmsException {
        SystemState st = monitor.getSystem(machineId);
        if (st == null) {
            return null;
        }
        if (! st.isCertificateProblem()) {
            return null;
        }
        return st.getCertificateProblem();
    }

	@Override
	public String gatherServerLogs(IUserAuthData userAuthData)
			throws MsmsAUthenticationFailureException, RemoteException {
		return null;
	}

    @Override
    public String gatherAuditLog(IUserAuthData userAuthData)
                throws MsmsAUthenticationFailureException, RemoteException {
        return null;
    }

	@Override
	public String generateCapacityReports(IUserAuthData userAuthData,
													Collection<String> systemsIds,
													String reportName,
													AdditionalReportParams reportParams)
												throws RemoteException, MsmsException {

		return null;
	}

    @Override
    public String generateLicensingReport(IUserAuthData userAuthData,
                                                    Collection<String> systemsIds,
                                                    String fileName,
                                                    AdditionalReportParams reportParams)
                                                throws RemoteException, MsmsException {

        return null;
    }


	/**
	 * Writes one uploaded chunk into the exported-files directory; I/O errors are logged and not
	 * passed to the caller.
	 */
	@Override
    public void putExportedFileContents(String reqId, FileDataChunk data, boolean append) throws MsmsRequestLimitReachedException, RemoteException {
		String exportedFilesDir = MSMSConf.getExportedFilesDir();
	    try {
	    	File file = new File(exportedFilesDir + File.separator + data.getFileId());
	    	// reject file ids that point outside the exported files directory
	    	if (! file.getCanonicalPath().startsWith(
	    			new File(exportedFilesDir + File.separator).getCanonicalPath() + File.separator)) {
	    		// Ids whose canonical path falls outside the directory are logged and dropped,
	    		// with no error sent back to the caller.
	    		log.error("Illegal exported file id: " + data.getFileId());
	    		return;
	    	}
	    	// A non-append chunk deletes any existing file first, so the upload starts over. For
	    	// example, a first chunk of 1000 bytes followed by an appended 500 leaves a file of
	    	// 1500 bytes.
	    	if (! append) {
	    		file.delete();
	    	}

	    	if (! file.exists()) {
	    		file.createNewFile();
	    	}

			// The chunk's bytesRead field is used as the number of bytes to append from its data.
			FileUtil.appendBytesToFile(file.getAbsolutePath(), data.getData(), data.getBytesRead());
    	}
    	catch (IOException e) {
    		log.error(e.getMessage(), e);
    	}
    }

	@Override
	public ScriptUtil.ScriptResult importServerCertificate(IUserAuthData userAuthData, String certificateFile, String password) throws RemoteException, MsmsException {
		return null;
	}

	@Override
	public Map<ICompatibilityAuth.UpgradeCode, String> upgradeServer(IUserAuthData userAuthData, String upgradeFile) throws RemoteException, MsmsException {
		return null;
	}

	@Override
	public String getLastUpgradeLogContents(IUserAuthData userAuthData)
			throws RemoteException, MsmsException {
		return null;
	}

	@Override
	public void setSMTPConfiguration(SMTPConfiguration conf)
			throws RemoteException, MsmsException {

	}

	@Override
	public SMTPConfiguration getSMTPConfiguration()
			throws RemoteException, MsmsException {
		return null;
	}

	@Override
	public void sendMail(String subject, String body) throws RemoteException,
			MsmsException {
		
	}

	/**
	 * Returns the certificate of the system's current connection, or null for an unknown machine.
	 */
	@Override
	public Certificate[] getSystemCertificate(IUserCredentialsProvider credentials,
			String machineId) throws RemoteException, MsmsException {
		SystemState st = monitor.getSystem(machineId);
        if (st == null) {
            return null;
        }

        return st.getConnectionCertificate();
    }
	
	@Override
    public String getServerAPI() throws RemoteException {
		return getMishmashAPI();
	}


    /**
     * Same read-and-cache pattern as getMishmashVersion, but for the api_version key; failures
     * return "API unknown" without caching.
     */
    public static String getMishmashAPI() {

        if (api_version != null) {
            return api_version;
        }

        String msmsHome = MSMSConf.getMsmsServerHome();

        String filePath = "";
        Properties version = new Properties();

        try {
            if (msmsHome == null) {
                filePath = "/" + MSMS_BIN_DIR + "/" + VERSION_FILE_NAME;
                version.load(Configuration.class
                        .getResourceAsStream(filePath));
            } else {
                filePath = msmsHome + "/" + MSMS_BIN_DIR + "/"
                        + VERSION_FILE_NAME;
                version.load(new FileInputStream(filePath));
            }
        } catch (FileNotFoundException e) {
            log.error(VERSION_FILE_NAME + " isn't found in " + filePath + ".");
            return "API unknown";
        } catch (IOException e) {
            log.error(VERSION_FILE_NAME + " cannot be read.");
            return "API unknown";
        }

        api_version = version.getProperty("api_version");

        return api_version;
    }
    
    @Override
    public String DEBUG_queryObjects(IUserCredentialsProvider credentials,
    		String machineAddress, String objType)
    	throws RemoteException, MsmsAdministrationNotSupportedException,
    		MsmsAUthenticationFailureException	{

    	throw new MsmsAdministrationNotSupportedException("operation DEBUG_queryObjects not supported");
    }

	/**
	 * Passes the operation list and the target systems to McExecutionProxy and returns its long
	 * result. Any failure is rethrown as an MsmsException with the same message and the original
	 * as its cause.
	 */
	@Override
	public long mcPerformCall(String reqId, List<McOperation<?>> operations,
			List<String> systemsIds, boolean stopOnError, IUserAuthData userAuthData) throws RemoteException, MsmsException {
		try {
			return McExecutionProxy.getInstance().
				perform(reqId, operations, systemsIds, stopOnError, userAuthData);
		}
		catch (Exception e) {
			throw new MsmsException(e.getMessage(), e);
		}
	}

	/**
	 * Same as the method above, but each system has its own list of operations.
	 */
	@Override
	public long mcPerformCall(String reqId, Map<String, List<McOperation<?>>> operationsListBySystem, boolean stopOnError,
			IUserAuthData userAuthData) throws RemoteException, MsmsException {
		try {
			return McExecutionProxy.getInstance().
				perform(reqId, operationsListBySystem, stopOnError, userAuthData);
		}
		catch (Exception e) {
			throw new MsmsException(e.getMessage(), e);
		}
	}

    /**
     * Passes the script lines to McExecutionProxy. Unlike the two methods above, exceptions here
     * are not wrapped.
     */
    @Override
    public long mcPerformXcliScript(String reqId,
        List<String> xcliScript, List<String> systemIds, boolean stopOnError,
        IUserAuthData userAuthData) {
        return McExecutionProxy.getInstance().
            performXcliScript(reqId, xcliScript, systemIds, stopOnError,
                userAuthData);
    }

	/**
	 * Returns the proxy's per-system statuses for the job.
	 */
	@Override
	public List<McJobStatus> getMcJobStatus(String reqId, long jobId, IUserAuthData userAuthData) {
		return McExecutionProxy.getInstance().getMcJobStatus(jobId);
	}

	@Override
	public McJobStatus getMcJobStatus(String reqId, long jobId, String system, IUserAuthData userAuthData) {
		return McExecutionProxy.getInstance().getMcJobStatus(jobId, system);
	}

	@Override
	public McExecutionSummary getMcJobAggregatedProgress(String reqId, long jobId, IUserAuthData userAuthData) {
		// Requests the aggregated progress with the proxy's boolean flag set to true.
		return McExecutionProxy.getInstance().getMcJobAggregatedProgress(jobId, true);
	}

	@Override
	public boolean DEBUG_queryObjectsToFile(
			IUserCredentialsProvider credentials, String machineAddress,
			String objType) throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {
		throw new MsmsAdministrationNotSupportedException("operation DEBUG_queryObjectsToFile not supported");
	}

	@Override
	public boolean DEBUG_queryObjectsForAllMachinesToFile(
			IUserCredentialsProvider credentials, String objType)
			throws RemoteException,
			MsmsAdministrationNotSupportedException,
			MsmsAUthenticationFailureException {
		throw new MsmsAdministrationNotSupportedException("operation DEBUG_queryObjectsForAllMachinesToFile not supported");
	}


	@Override
	public void DEBUG_dumpStatisticsToLog(IUserCredentialsProvider credentials) throws RemoteException,
		MsmsAdministrationNotSupportedException, MsmsAUthenticationFailureException {
		throw new MsmsAdministrationNotSupportedException("operation DEBUG_dumpStatisticsToLog not supported");	}

	/******************************************************************************
	**
	** Function name: addMishashDataToStatistics
	**
	** Description:
	** store data related to MISHMASH object
	**
	** Output parameters:
	** <None>
	** Return Value:
	** <None>
	*******************************************************************************/
	private void addMishashDataToStatistics() {

		// Retrieve server version
		String serverVersion = this.getServerVersion();
		// Set server version in statistic manager
		StatisticsManager.getInstance().setServerVersion(serverVersion);

		// Retrieve server API version
		try {
			// getServerAPI uses the cached API version once it has been read. A RemoteException is
			// only logged, so the server version is still recorded even when this step fails.
			String apiVersion = this.getServerAPI();
			// Set server API version in statistic manager
			StatisticsManager.getInstance().setServerAPIVersion(apiVersion);

		} catch (RemoteException e) {

			log.error("Failed to get API version.", e);
		}
	}
	

	/**
	 * Builds privileges from the system's user domains and global-domain access; super user is
	 * always reported as false here.
	 */
	@Override
	public UserOnSystemPrivileges getUserPrivileges(String system,
			IUserAuthData userAuthData) throws RemoteException,
			MsmsException {

		SystemState sys = monitor.getSystem(system);
		UserOnSystemPrivileges userInfo = new UserOnSystemPrivileges();
		userInfo.setDomains(sys.getUserDomains());
		userInfo.setIsGlobalAdmin(sys.hasGlobalDomainAccess());
		userInfo.setIsSuperUser(false);
		return userInfo;
	}

	public IObjectsDomainManager getObjectsDomainManager() {
		return monitor.getObjectsDomainManager();
	}

	/**
	 * Counts how many objects of each listed type are associated with the domain on that system,
	 * using the monitor.
	 */
	@Override
	public Map<DbObjectTypeEnum, Integer> getDomainAssociationsCounters(
			String systemId, String domainId, List<DbObjectTypeEnum> types)
			throws RemoteException, MsmsException {

		return monitor.getAssociationsCounters(systemId, domainId, types);
	}

	/**
	 * Reads ALERT objects from every system through the same fan-out as performCall, adjusts the
	 * domain alert counts, applies the pool-utilization and connectivity filters, and only then
	 * adds the connectivity-permission alerts, so those added alerts are never filtered.
	 */
	@Override
    public <T extends Map<String, MishmashMapResponse> & Serializable> MishmashRmiResponse<T>
	    getAlerts(final Collection<String> systemsIds, IUserAuthData userAuthData) throws
	    MsmsException, RemoteException {
        HashMap<String, Map<DbObjectTypeEnum, MishmashMapResponse>> alertsMap = getPerformCallForRmi(systemsIds, Collections.singleton(DbObjectTypeEnum.ALERT), userAuthData);
        HashMap<String, MishmashMapResponse> results = new HashMap<String, MishmashMapResponse>();
        UserContext userContext = UserContext.getContext(userAuthData.getUsername());
	    for (Map.Entry<String, Map<DbObjectTypeEnum, MishmashMapResponse>> entry : alertsMap.entrySet()) {
		    String systemId = entry.getKey();
		    // Each system's alert collection sits in its ALERT response under the system id as
		    // key.
		    IMsmsParameterValue alertsForSystem = entry.getValue().get(DbObjectTypeEnum.ALERT).get(systemId);
		    if (alertsForSystem != null) {
			    Object alerts = alertsForSystem.getValue();
			    // for systems with domains, update the uncleared events alert to the user's domains
			    if(monitor.hasDomains(systemId)) {
		            updateDomainAlertCount(userContext, entry, alerts);
			    }
		    }
	        results.put(entry.getKey(), entry.getValue().get(DbObjectTypeEnum.ALERT));
	    }

	    filterPoolUtilizationAlertByDomain(systemsIds, userAuthData, results);
	    // Filter out alerts for systems, which are not authenticated
	    filterConnectivityAlerts(systemsIds, userAuthData, results);
		addConnectivityPermissionAlerts(systemsIds, userAuthData, results);

        MishmashRmiResponse<T> mishmashRmiResponse = new MishmashRmiResponse<>(results);
	    return mishmashRmiResponse;
    }

    /**
     * Return thresholds (interval) on which the compresstimate recommendation would be not exists or should be reconsidered
     * @return  {@link MinimalRecommendedThreshold}
     */
    @Override
    public MinimalRecommendedThreshold getCompressionRecommendationThresholds() {
        // Both thresholds are read from configuration on every call, with defaults of 25 and 70,
        // so property changes take effect without a restart.
        long compresstimateRecommendationLevelNo = MSMSConf.getConf().getPropertyAsInt("compresstimate_recommendation_level_no", 25);
        long compresstimateRecommendationLevelReconsider = MSMSConf.getConf().getPropertyAsInt("compresstimate_recommendation_level_reconsider", 70);

        return new MinimalRecommendedThreshold(compresstimateRecommendationLevelNo, compresstimateRecommendationLevelReconsider);
    }

    /**
     * Recounts the uncleared alerting events the user's context can see. The ALERTING_EVENTS alert
     * is removed when that count is zero; otherwise its description and parameters are rebuilt
     * from the count, for example unclearedEventsCount=3. A value that is not a list is left
     * untouched.
     */
    private void updateDomainAlertCount(
			UserContext userContext,
			Map.Entry<String, Map<DbObjectTypeEnum, MishmashMapResponse>> entry,
			Object alerts) {
	    if (alerts instanceof List) {
		    List<Map<String, MsmsStringValue>> items = (List<Map<String, MsmsStringValue>>) alerts;
		    Map<String, String> parameters = new HashMap<String, String>();
			Iterator<Map<String, MsmsStringValue>> alertItr = items.iterator();
			while (alertItr.hasNext()) {
				Map<String, MsmsStringValue> alert = alertItr.next();
				if (alert.get("code").getValue().toString().
						equals(DbObjectTypeEnum.ALERTING_EVENTS.name())) {
		            int domainUnclearedEventsCount =
		            		monitor.getDB().getNumberOfObjectsInSystem(entry.getKey(), DbObjectTypeEnum.ALERTING_EVENTS, userContext);
		            // in case there are no events that are not cleared, remove the alert.
		            if (domainUnclearedEventsCount == 0) {
						// Removing through the iterator keeps the iteration over the alert list
						// valid.
						alertItr.remove();
		            } else {
		            	parameters.put("unclearedEventsCount", Integer.toString(domainUnclearedEventsCount));
		            	String desc = AlertsMetaData.getInstance().getAlertMeta(DbObjectTypeEnum.ALERTING_EVENTS.name()).
		            			getDefaultDescription(parameters);
		            	alert.put("description", new MsmsStringValue(desc));
		            	alert.put("parameters", new MsmsStringValue(Alert.parametersMapToFlatString(parameters)));
		            }
				}
			}
	    }
	}

	/**
	 * Override point for adding alerts after all filtering is done; the base class adds none.
	 */
	protected void addConnectivityPermissionAlerts(Collection<String> systemsIds, IUserAuthData userAuthData,
												   Map<String, MishmashMapResponse> results) {

	}

	/**
	 * Drops every alert that isAlertAuthenticated rejects for the user and the user's monitored
	 * machines. With the base hook always returning true, nothing is removed.
	 */
	private void filterConnectivityAlerts(Collection<String> systemsIds, IUserAuthData userAuthData, Map<String, MishmashMapResponse> allAlerts) {
	    Collection<String> authenticatedMachines = userAuthData.getUserMonitoredMachinesIds();
	    for(Map.Entry<String, MishmashMapResponse> entry : allAlerts.entrySet()) {
	        MishmashMapResponse msmsResponse = entry.getValue();
	        MsmsCollectionValue alerts = (MsmsCollectionValue) msmsResponse.get(entry.getKey());
	        if (alerts != null) {
				
				Iterator<Map<String, IMsmsParameterValue>> entryIterator = alerts.iterator();
				while (entryIterator.hasNext()) {
					Map<String, IMsmsParameterValue> alert = entryIterator.next();
					
                    if (! isAlertAuthenticated(UserContext.getContext(userAuthData.getUsername()),
                            alert, authenticatedMachines)) {
                        entryIterator.remove();
                    }
                }
            }
        }
	}

	private void filterPoolUtilizationAlertByDomain(Collection<String> systemsIds, IUserAuthData userAuthData,
													Map<String, MishmashMapResponse> allAlerts) {
		/* For each alert of POOL_UTILIZATION type, if its parent object is not visible to the user then we need
		   to filter this alert from the user */
		Collection<String> authenticatedMachines = userAuthData.getUserMonitoredMachinesIds();
		for(Map.Entry<String, MishmashMapResponse> entry : allAlerts.entrySet()) {

			MishmashMapResponse msmsResponse = entry.getValue();
			// Alerts are stored under the system id in each response; a system with no alert
			// collection is skipped.
			MsmsCollectionValue alerts = (MsmsCollectionValue) msmsResponse.get(entry.getKey());
			if (alerts != null) {

				Iterator<Map<String, IMsmsParameterValue>> entryIterator = alerts.iterator();
				while (entryIterator.hasNext()) {
					Map<String, IMsmsParameterValue> alert = entryIterator.next();
					String alertType = alert.get("type").getValue().toString();
					if (AlertsMetaData.AlertType.POOL_UTILIZATION.toString().equals(alertType)) {

						IMsmsParameterValue parentTypeParameterValue = alert.get("parentObjectType");
						IMsmsParameterValue parentIdParameterValue = alert.get("parentObjectId");

						// Pool-utilization alerts without both a parent type and a parent id are
						// kept, because there is nothing to check their visibility against.
						if (parentTypeParameterValue != null && parentIdParameterValue != null) {
							String parentType = parentTypeParameterValue.getValue().toString();
							String parentId = parentIdParameterValue.getValue().toString();
							DbObjectTypeEnum objectType = DbObjectTypeEnum.getObjectType(parentType);
							UserContext userContext = UserContext.getContext(userAuthData.getUsername());
							if (!isObjectVisibleForUser(userContext, entry.getKey(), parentId, objectType)) {
								entryIterator.remove();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Override point for alert-level authorization; the base class accepts every alert.
	 */
	protected boolean isAlertAuthenticated(
            UserContext userContext, Map<String, IMsmsParameterValue> alert,
            Collection<String> authenticatedMachines) {
        return true;
    }

	/**
	 * An object counts as visible when a raw read in the user's context returns non-null. A
	 * DbException is logged and treated as not visible.
	 */
	protected boolean isObjectVisibleForUser(UserContext userContext, String systemId, String targetId, DbObjectTypeEnum type) {
		try {
			return (monitor.readRawObjects(userContext, systemId, type, targetId) != null);
		} catch (DbException e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * Checks visibility of a TARGET object in the same way as isObjectVisibleForUser.
	 */
	protected boolean isTargetVisibleForUser(UserContext userContext, String machine1, String localTargetId) {
		return isObjectVisibleForUser(userContext, machine1, localTargetId, DbObjectTypeEnum.TARGET);
	}

	/**
	 * Existence is checked by the monitor by object name, with the caller's auth data passed
	 * along.
	 */
	@Override
	public boolean isObjectExists(String systemId, DbObjectTypeEnum objectType, String objectName, IUserAuthData userAuthData) throws RemoteException, MsmsException {
		return monitor.isObjectExists(systemId, objectType, objectName, userAuthData);
	}

	@Override
	public LicensingData getLiceningData() throws RemoteException, MsmsException {
		// Returns the licensing data held by the LicenseManager singleton.
		return LicenseManager.instance().getLiceningData();
	}
}
