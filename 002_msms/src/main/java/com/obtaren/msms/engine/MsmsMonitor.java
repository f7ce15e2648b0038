/*
 * Keeps a set of managed storage systems under periodic polling and mirrors their objects into a
 * DB layer and a search engine. The constructor wires the systems manager, DB utilities, search
 * engine and task scheduler. initMonitor then clears stale rows, restores saved systems, schedules
 * one polling task per system and starts the shared recurring tasks. Object data travels from an
 * admin command (getSystemData, performCommand, doPassThrough) into the DB, and later changes
 * arrive through the listener built by getChangesListener. Removing a system stops its task, waits
 * until its state is marked removed and only then wipes its DB, search, domain and change data.
 * JMX and RMI entry points, identifier lookups and one-off commands such as temperature reads and
 * custom events sit on top of the same systems manager and DB.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsIncompatibleVersionException;
import com.obtaren.core.Retry;
import com.obtaren.core.changes.ChangesManager;
import com.obtaren.core.changes.SystemsChanges;
import com.obtaren.core.common.CompressionConf;
import com.obtaren.core.common.Constants;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.AddSystem;
import com.obtaren.core.common.util.CompressionUtils;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.communication.AdministratorCmd;
import com.obtaren.core.communication.ConfiguredMaxObjectsSAXResponseHandler;
import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.communication.SystemTemperatureThresholdsSAXResponseHandler;
import com.obtaren.core.communication.TemperatureSAXResponseHandler;
import com.obtaren.core.communication.socket.SocketSessionCmds;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.IMonitor;
import com.obtaren.core.state.ISystemStateChangeListener;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.MonitoringState;
import com.obtaren.core.state.SystemConfigurationState;
import com.obtaren.core.state.SystemConnections;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.SystemStateMXBean;
import com.obtaren.core.state.SystemThread;
import com.obtaren.core.state.VersionRange;
import com.obtaren.core.state.XIVSystems;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.MsmsOperationForbiddenForUser;
import com.obtaren.msms.ParsingUtils;
import com.obtaren.msms.ResponseHandler;
import com.obtaren.msms.Tracer;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.cscg_and_cssg.SnapGroupsChangesManager;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DBUtilsFactory;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.db.TargetsToSystemsMapping;
import com.obtaren.msms.db.ThreeWayMirroringManager;
import com.obtaren.msms.db.actions.UnclearedEventsActions;
import com.obtaren.msms.engine.multitenancy.IObjectsDomainManager;
import com.obtaren.msms.engine.multitenancy.IUserPrivilegesManager;
import com.obtaren.msms.engine.multitenancy.ObjectsDomainManager;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.msms.engine.multitenancy.UserPrivilegesManager;
import com.obtaren.msms.engine.tasks.Task;
import com.obtaren.msms.engine.tasks.TaskScheduler;
import com.obtaren.msms.flatclient.SAXFlatClient;
import com.obtaren.msms.ilmt.ILMTMonitoringTask;
import com.obtaren.msms.interfaces.ISystemsMonitoringNotificationListener;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.persistency.PersistentManager;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.persistent_database.infra.APersistentDatabase;
import com.obtaren.msms.trendanalysis.capacityplanning.management.CapacityDataManagerCSV;
import com.obtaren.msms.trendanalysis.capacityplanning.sampler.CapacitySamplerTask;
import com.obtaren.statistics.StatisticsManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.jdom.Document;

/**
 * Concrete subclasses supply getUsername, getPassword and getAccessCode, as the two main methods
 * do inline. Several public methods here are hooks that do nothing or return false, null or an
 * empty list, so a subclass decides whether persistence, capacity data and credential waiting
 * exist. The poll interval, instance counter and persistent-id flag are static and shared by every
 * monitor in the JVM.
 */
@SuppressWarnings("unchecked")
public abstract class MsmsMonitor implements MsmsMonitorMXBean, IRemoteMonitor, IMonitor, IUserCredentialsProvider {

	/**
	 * These names are scheduler keys for the shared recurring tasks. stopMonitor stops the
	 * connectivity and statistics tasks by the same names.
	 */
	private static final String CONNECTIVITY_MONITORING = "connectivityMonitoring";
	private static final String CALL_HOME 				= "CallHome";
	private static final String SDS_MACHINES_REPORT 	= "SDSMachinesReport";
	private static final String STATISTICS_DUMP_TASK 	= "statisticsDumpTask";
	private static final String TARGETS_MONITORING 		= "targetsMonitoring";
	/**
	 * getCommandResponse checks these response codes. OPERATION_FORBIDDEN is matched as a prefix,
	 * so any longer code that starts with it also counts as forbidden. UNRECOGNIZED_COMMAND is
	 * compared whole, ignoring case.
	 */
	private static final String OPERATION_FORBIDDEN 	= "OPERATION_FORBIDDEN";
	private static final String UNRECOGNIZED_COMMAND 	= "UNRECOGNIZED_COMMAND";

	
	/**
	 * getMonitorBeanString swaps the _counter_ placeholder for the instance serial. Serial 0 gives
	 * MsmsMonitorAgent0:type=MsmsMonitor, so each monitor in one JVM gets its own JMX name.
	 */
	public static final String MSMS_MONITOR_AGENT_TYPE_MSMS_MONITOR = "MsmsMonitorAgent[_counter_]:type=MsmsMonitor";

	
	/**
	 * Every DB read and write in this class goes through this field. It is set in the constructor
	 * and replaced whenever setDb runs.
	 */
	DBUtils db;
	
	
	
	
	
	
	
	
	static final Logger log = Logger.getLogger(MsmsMonitor.class);
	/**
	 * This value is static, so each new monitor overwrites it from monitoringIntervalInMillis and
	 * all instances share it. Per-system tasks run at this interval, or at half of it when
	 * SystemMonitoringTask.isDoubleupChangesGet is set.
	 */
	public static long POLL_INTERVAL;

	private static final String LIST_MANAGED_VOLUMES_ARGUMENT = "managed=yes";
	
	public static final long ADD_SYSTEM_TIMEOUT = 10000; 
	/**
	 * The connectivity and targets tasks both recur at this interval.
	 */
	static final long CONNECTIVITY_UPDATE_INTERVAL = 5000; 
	/**
	 * The configured value is in seconds and is read once at class load. The default of 3600
	 * becomes 3,600,000 ms, one run per hour.
	 */
	static final long CALL_HOME_TASK_INTERVAL_MILLISEC = MSMSConf.getConf().getPropertyAsLong("call_home_task_interval_sec", 3600)*1000;
	static final long SDS_MACHINES_REPORT_TASK_INTERVAL_MILLISEC = MSMSConf.getConf().getPropertyAsLong("sds_machines_report_task_interval_sec", 3600)*1000;
	static final long SEARCH_UPDATE_INTERVAL = 5000; 
	/**
	 * The configured value is in minutes and is read once at class load. The default of 60 gives
	 * 60*60*1000 = 3,600,000 ms, which is both the first delay and the period of the statistics
	 * dump.
	 */
	private static final long statisticsDumpInterval = MSMSConf.getConf().getPropertyAsLong("statistics_dump_interval_minutes", 60)*60*1000; 

	/**
	 * This flag decides whether getSystemPersistentId and getSystemIdByPersistentId use the
	 * machine id or the serial. It is read at class load and re-read only by
	 * reloadMSMSConfForTests.
	 */
	private static boolean useSystemIDAsPersistentID = MSMSConf.getConf().getPropertyAsBoolean("use_system_id_as_persistent_id", false);
	/**
	 * A one-element array lets this object be both the lock and the mutable counter shared by
	 * every monitor. Each monitor takes the next value the first time it registers its MBean.
	 */
	private static int [] msmsInstanceCounter = new int[]{0};
	/**
	 * Stays -1 until registerBean assigns a serial, then never changes, so later unregister and
	 * re-register calls and system bean names all use the same number.
	 */
	private int msmsInstanceSerial; 
	
	
	private XIVSystems xivSystems;

	
	/**
	 * The set is filled and emptied through addSystemsMonitoringListeners and
	 * removeSystemsMonitoringListeners. fireLoadingProgress and onSystemIdChange walk over it.
	 */
	private HashSet<ISystemsMonitoringNotificationListener> systemsMonitoringListeners;
	
	/**
	 * setDb hands both managers to the DB layer. The changes listener's userChanged refreshes the
	 * user privileges, and removeSystem drops them for a removed system.
	 */
	protected IUserPrivilegesManager userPrivilegesManager;
	protected  IObjectsDomainManager objectsDomainManager;
	
	
	
	/**
	 * updateTargetsSummary replaces this mapping only when the DB returns a non-null one, so a
	 * null result leaves the last known mapping in place.
	 */
	TargetsToSystemsMapping targetsMappings;
	
	protected SystemsManager systemsManager;
	/**
	 * doPassThrough sends every admin command in this class through this object.
	 */
	public  SystemUtils systemUtils;		
	
	/**
	 * setSearchEngine assigns this before setDb hands it to the DB layer. Both branches of
	 * setSearchEngine assign it, so it is non-null once construction ends.
	 */
	ISearchEngine searchEngine;
	/**
	 * newTaskScheduler creates this at most once. stopMonitor kills its tasks but keeps the
	 * scheduler, so a later initMonitor reuses it.
	 */
	private TaskScheduler scheduler;
	/**
	 * waitForConnectivitySummary reaches the connectivity task through this field. initMonitor
	 * sets it and stopMonitor clears it, so the wait is only possible between those two calls.
	 */
	private ConnectivityMonitoringTask connectivityTask;
	private TargetsMonitoringTask targetsTask;
	private CallHomeTask callHomeTask;
	private SDSMachinesReportTask sdsMachinesReportTask;
	
	/**
	 * A one-element array serves both as the lock and as the flag that tells
	 * waitForUserCredentials whether systems may proceed. setUserPassword sets it to true and
	 * wakes waiters. stopMonitor resets it from shouldWaitForUserAndPassword.
	 */
	private volatile boolean [] startInitSignal;
	
	/**
	 * The order matters. The search engine must exist before setDb, because setDb passes it to the
	 * DB layer; swapping them would hand the DB a null engine. shouldWaitForUserAndPassword and
	 * createSystemManager are overridable and run here, before any subclass field initializers.
	 */
	public MsmsMonitor() throws IOException {

		

		
		// A value that is not a number leaves the shared POLL_INTERVAL as it was before this
		// constructor ran.
		try {
			POLL_INTERVAL = Long.parseLong(MSMSConf.getConf().getProperty("monitoringIntervalInMillis", "5000"));
		}
		catch (NumberFormatException e) {
			
		}

		msmsInstanceSerial = -1;
		xivSystems = new XIVSystems();
		systemsMonitoringListeners = new HashSet<ISystemsMonitoringNotificationListener>();		
		targetsMappings = new TargetsToSystemsMapping();
		systemsManager = null;
		systemUtils = new SystemUtils(this);

		scheduler = null;
		// When credentials are not awaited the flag starts true, so waitForUserCredentials returns
		// at once for every system.
		startInitSignal = new boolean [] {!shouldWaitForUserAndPassword()};
		
		objectsDomainManager = new ObjectsDomainManager();
		userPrivilegesManager = new UserPrivilegesManager();
				
		createSystemManager();
		db = DBUtilsFactory.createDBUtils();
		newTaskScheduler();
		// This static switch is global to the JVM. With isUseJDOMToParseXMLs returning false here,
		// admin responses are parsed by SAX.
		AdministratorCmd.isSAXImplementation = ! isUseJDOMToParseXMLs();
		setSearchEngine();
		setDb( db);
	}
	/**
	 * searchEnabled defaults to true. When it is off, a SearchEngineDisabled object takes the
	 * engine's place, so callers never have to test for a missing engine.
	 */
	protected void setSearchEngine() {
		boolean searchEnabled = Boolean.parseBoolean(MSMSConf.getConf().getProperty("searchEnabled", "true"));
		
		log.info("search enabled: " + searchEnabled);
		if (searchEnabled)
			searchEngine = new SearchEngine(this );
		else
			searchEngine = new SearchEngineDisabled();
	}
	
	/**
	 * Only listeners that report monitoring the old id are told about the change. A
	 * RemoteException from one listener is logged and the loop goes on to the rest.
	 */
	protected void onSystemIdChange(String oldId, String newId) {
    	for (ISystemsMonitoringNotificationListener listener: systemsMonitoringListeners) {
    		try {
    		if (listener.isMachineMonitored(oldId))
    			listener.systemIdChanged(oldId, newId);
    		} catch (RemoteException e) {
    			log.error("Failed to notify listener on system id change from " + oldId + " to " + newId, e);
    		}    		
    	}
	}
	
	
	/**
	 * Creates a scheduler only when there is none, so the call from initMonitor after the
	 * constructor keeps the existing scheduler and its tasks.
	 */
	private synchronized void newTaskScheduler() {
		if (scheduler == null)
			scheduler = new TaskScheduler();
	}
	public SystemsManager getManagerInstance() {
		return systemsManager;
	}

	/**
	 * Protected so a subclass can install another SystemsManager. The constructor calls it before
	 * the DB and scheduler exist.
	 */
	protected void  createSystemManager() {
		systemsManager = new SystemsManager(this);
	}

	/**
	 * Links the DB back to this monitor and hands it the search engine and both managers. In SAX
	 * mode it also becomes the key builder, metadata and converter of the static ChangesManager.
	 * Both ChangesManager and SystemsChanges are static, so the last DB passed in serves the whole
	 * JVM.
	 */
	public void setDb(DBUtils db) {
		this.db = db;
		db.setMonitor(this);
		db.setSearchEngine(searchEngine);
		db.setUsersPrivilegesManager(userPrivilegesManager);
		db.setObjectsDomainManager(objectsDomainManager);
		
		if (! isUseJDOMToParseXMLs()) {
			ChangesManager.setSAXBaseKeyBuilder(db);
			ChangesManager.setDBMetadata(db);
			ChangesManager.setDBConverter(db);
			
			
		}
		SystemsChanges.setObjectClassifier(db);
	}

	/**
	 * Clears the static three-way mirroring state before attaching the DB and starting monitoring,
	 * so data from an earlier run is not carried into this one.
	 */
	public void init(DBUtils db) {
		log.info("Set monitor");
		ThreeWayMirroringManager.cleanUp();
		setDb(db);
		initMonitor();
	}

	/**
	 * The serial is assigned and registration runs under the counter lock. If the name is already
	 * taken, the existing bean is unregistered and TryAgain asks Retry, built with 2, for another
	 * attempt. Any other exception becomes FailedException and ends the attempts. Failures and
	 * interrupts are only logged, so monitoring starts even without the MBean.
	 */
	private void registerBean() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();

		synchronized (msmsInstanceCounter) {
			if (msmsInstanceSerial < 0)
				msmsInstanceSerial = msmsInstanceCounter[0]++;
			try {
				Retry<Void> retry = new Retry<Void>(2) {
					@Override
					public Void call() throws Exception {
						ObjectName tBeanName = null;
						try {
							tBeanName = getMonitorBeanName();
							server.registerMBean(MsmsMonitor.this, tBeanName);
						}
						catch (InstanceAlreadyExistsException iaee) {
							log.info("monitor mbean is already registered. re-registering.");
							try {
								server.unregisterMBean(tBeanName);
							}
							catch (MBeanRegistrationException e) {
								log.warn("failed unregistering MsmsMonitor bean", e);
							} catch (InstanceNotFoundException e) {
								log.warn("failed unregistering MsmsMonitor bean", e);
							}
							// TryAgain carries the original exception so the second attempt can
							// register under the name just freed.
							throw new TryAgain(iaee);
						}
						catch (Exception e) {
							throw new FailedException(e);
						}
						return null;
					}
				};
				retry.doIt();
			} catch (Retry.FailedException e) {
				log.warn("failed registering MBean for MsmsMonitor", e);
			} catch (InterruptedException e) {
				log.warn("interrupted while registering JMX bean for the monitor");
			}

		}
	}
	private ObjectName getMonitorBeanName() throws MalformedObjectNameException {
		return new ObjectName(getMonitorBeanString());
	}
	/**
	 * replaceFirst is applied to a fixed template. With serial 3 the result is
	 * MsmsMonitorAgent3:type=MsmsMonitor.
	 */
	private String getMonitorBeanString() {
		return MSMS_MONITOR_AGENT_TYPE_MSMS_MONITOR.replaceFirst("_counter_", Integer.toString(msmsInstanceSerial));
	}
	/**
	 * The name is read under the counter lock because registerBean sets the serial there. Any
	 * failure, including a bean that was never registered, is only logged.
	 */
	private void unregisterBean() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		
		ObjectName tBeanName = null;
		
		try {
			synchronized(msmsInstanceCounter) {
				
				tBeanName = getMonitorBeanName();
			}
			server.unregisterMBean(tBeanName);
		} catch (Exception e) {
			log.warn("failed unregistering jmx bean", e);
		}
	}
	
	

	/**
	 * A subclass that returns true makes systems block in waitForUserCredentials until
	 * setUserPassword is called.
	 */
	protected boolean shouldWaitForUserAndPassword() {
		return false;
	}
	
	
	/**
	 * Returning false selects the SAX path in getSystemData and setDb and turns on
	 * AdministratorCmd.isSAXImplementation in the constructor.
	 */
	public boolean isUseJDOMToParseXMLs() {
		return false;
	}

	

	
	
	
	/**
	 * Fetches the full object list of one type and stores it unless the system was marked removed
	 * during the fetch. stopMonitoring sets that mark, so a system being removed gets no new rows.
	 * An unrecoverable network error first goes to the fireUnrecoverableError hook and is then
	 * rethrown as its wrapped MsmsException.
	 */
	public SystemResponseData insertObjects(SystemState systemState, DbObjectTypeEnum dbObjectType)
			throws MsmsException {
		if (log.isDebugEnabled())
			log.debug("reading |" + dbObjectType.getListCommandName(systemState.getSystemVersionEnum()) + "| from |" + systemState.getMachineId() + "|");

		long time = System.currentTimeMillis();
		try {

			SystemResponseData systemData = null;
			systemData = getSystemData(systemState, dbObjectType);
			
			if (! systemState.isRemoved()) {
				insertObjectTableToDb(systemState, systemData, dbObjectType);
				triggerObjectsInserted(systemState, systemData, dbObjectType);
			}
			
			// setInitialChangeIndex reports the index the state keeps. The session and change
			// index are recorded in the DB only when that index equals the one in this response.
			long currentChangeIndex = systemState.setInitialChangeIndex(systemData.getChangeIndex());
			if (systemData.getChangeIndex() == currentChangeIndex) {
			
				db.addChangeData(systemData.getSessionId(), currentChangeIndex, systemState.getMachineId());
			}
			return systemData;
		} catch (UnrecoverableNetworkProblemException unpe) {
			fireUnrecoverableError(unpe);
			throw unpe.getMsmsException();
		} finally {
			if (log.isDebugEnabled())
				log.debug("finished insertion of |" + dbObjectType.getListCommandName(systemState.getSystemVersionEnum()) + "| from |" + systemState.getMachineId() + "| after "
						+ (System.currentTimeMillis() - time) + " ms");
		}
	}
	
	/**
	 * Unlike insertObjects, this first removes the type's existing rows from the DB and search
	 * engine and never records change data. The cleanup runs even for a removed system, but
	 * re-insertion does not.
	 */
	public SystemResponseData updateObjects(SystemState systemState, DbObjectTypeEnum dbObjectType)
		throws MsmsException {
		if (log.isDebugEnabled())
			log.debug("reading |" + dbObjectType.getListCommandName(systemState.getSystemVersionEnum()) + "| from |" + systemState.getMachineId() + "|");

		long time = System.currentTimeMillis();
		try {

			SystemResponseData systemData = null;
			systemData = getSystemData(systemState, dbObjectType);
			// Cleaning before inserting keeps deleted objects from lingering. The search entries
			// are removed here as well, so a later search does not return stale objects.
			cleanObject(systemState.getMachineId(), dbObjectType, true, 
					UserContext.getContext(systemState.getSystemConnection().getUsername()));
			if (! systemState.isRemoved()) {
				insertObjectTableToDb(systemState, systemData, dbObjectType);
				triggerObjectsInserted(systemState, systemData, dbObjectType);
			}
			
			systemState.setInitialChangeIndex( systemData.getChangeIndex());
			return systemData;
		} catch (UnrecoverableNetworkProblemException unpe) {
			fireUnrecoverableError(unpe);
			throw unpe.getMsmsException();
		} finally {
			if (log.isDebugEnabled())
				log.debug("finished insertion of |" + dbObjectType.getListCommandName(systemState.getSystemVersionEnum()) + "| from |" + systemState.getMachineId() + "| after "
						+ (System.currentTimeMillis() - time) + " ms");
		}
	}
	
	public void cleanObject(String machineId, DbObjectTypeEnum dbObjectType, UserContext userContext) {
		cleanObject(machineId, dbObjectType, false, userContext);
	}
	
	/**
	 * cleanFromSearch also removes the type from the search engine; the three-argument overload
	 * passes false. Errors are logged and not thrown, so a caller such as gotChanges goes on after
	 * a failed cleanup.
	 */
	public void cleanObject(String machineId, DbObjectTypeEnum dbObjectType, boolean cleanFromSearch, UserContext userContext) {
		try {
			db.cleanDB(machineId, dbObjectType);
			if (cleanFromSearch)  
				searchEngine.removeType(machineId, dbObjectType, userContext);
			
		} catch (Exception e) {
			log.error(String.format("Failed to clean objects - machine=%s,objectType=%s", machineId, dbObjectType), e);
		}
	}

	/**
	 * This hook and updateAuthenticatorId do nothing here. Subclasses may react to authorization
	 * failures and authenticator changes.
	 */
	public void systemNotAuthorized(SystemState state, String reason, boolean isDuringStartup, boolean shallUpdateOtherSystems) {
		
	}
	public void updateAuthenticatorId(SystemState state, String oldAuthenticatorId) {
	}
	/**
	 * On the JDOM path no handler is passed, and the response document is parsed afterwards in
	 * getCommandResponse. On the SAX path the object type's parser fills a fresh
	 * SystemResponseData while the response streams in. The recorded duration covers the whole
	 * round trip, including parsing.
	 */
	private SystemResponseData getSystemData(SystemState systemState, DbObjectTypeEnum dbObjectType) throws MsmsException, UnrecoverableNetworkProblemException {
		SystemResponseData systemData;
		long currentTime = System.currentTimeMillis();
		if (isUseJDOMToParseXMLs()) {
			systemData = performCommand(
					systemState,
					dbObjectType, false, null);
		}
		else {			
			systemData = new SystemResponseData(true);
			// Compression is decided per system. The same flag goes to both the parser and the
			// command, and compressed responses have their status handled by CompressionUtils
			// after the call.
			boolean isCompress = systemState.isCompressEnabled();
			SAXResponseHandler h = dbObjectType.getParser(db, systemState, systemData, isCompress);
			systemData = performCommand(
					systemState,
					dbObjectType, isCompress, h);
			if (isCompress)
				CompressionUtils.handleCompressStatus(systemState,systemData);
		}
		systemData.setDuration(System.currentTimeMillis() - currentTime);
		return systemData;
	}
	
	/**
	 * Sends a list command to an address that is not under management. Each call opens a new
	 * socket session through SystemConnections. markSuccessfulCommand is empty because no
	 * SystemState exists to record the connection on. No handler is given, so the reply is parsed
	 * as a JDOM document.
	 */
	public SystemResponseData performCommand(String address, int port, DbObjectTypeEnum dbObjectType, IUserAuthData userAuthData) throws MsmsException,  UnrecoverableNetworkProblemException {
		AdminCommand commandParams = new AdminCommand() {

			@Override
			public void markSuccessfulCommand(SocketSessionCmds sock) {
			}

			@Override
			public SocketSessionCmds getSocket() throws MsmsException {
				return SystemConnections.newSocketSessionCmds(getManagerInstance(), address, port, false, "unmanaged", userAuthData, null);
			}
		};
		
		commandParams.machineName = address;
		
		return getCommandResponse(dbObjectType, commandParams, false, null);
	}

	/**
	 * The command holds only the machine id and version. ManagedMachineAdminCommand looks up the
	 * system's current connection when the socket is needed, not when the command is built.
	 */
	private SystemResponseData performCommand(
			SystemState systemState,
			DbObjectTypeEnum dbObjectType, boolean isCompress, SAXResponseHandler handler) throws MsmsException, UnrecoverableNetworkProblemException {

		AdminCommand commandParams = new ManagedMachineAdminCommand();
		commandParams.machineName = systemState.getMachineId();
		commandParams.version = systemState.getSystemVersionEnum();
		
		
		
		return getCommandResponse(dbObjectType, commandParams, isCompress, handler);
	}
	
	/**
	 * With a handler, the handler's own data object is returned, already filled during parsing.
	 * Without one, a new object is filled from the returned Document. A null status code is
	 * treated as empty text, so the string checks below are always safe to run.
	 */
	private SystemResponseData getCommandResponse(DbObjectTypeEnum dbObjectType, AdminCommand commandParams, boolean isCompress, SAXResponseHandler handler)
			throws MsmsException, UnrecoverableNetworkProblemException {
		SystemResponseData systemData = null;
		if (handler != null) {
			systemData = handler.getData();
		}
		else
			systemData = new SystemResponseData(false);
		long time = System.currentTimeMillis();
		Object responseDoc = null;
		String code = null;
		try {
			responseDoc = performCommand(dbObjectType, commandParams, isCompress,  handler);
			
			if (handler == null)
				systemData.setGeneralSystemData((Document) responseDoc);

			code = systemData.getCode();
			if (code == null)
				code = "";

			
			
			// An unrecognized command is fatal unless SystemState.ignoreUnrecognizedCommands is
			// set. In that case it is only logged, the forbidden check still runs and the data is
			// returned.
			if (code.equalsIgnoreCase(UNRECOGNIZED_COMMAND)) {
				if (! SystemState.ignoreUnrecognizedCommands())
					throw new MsmsIncompatibleVersionException(dbObjectType.getListCommandName() + " is not a valid command");
				else
					log.error(dbObjectType.getListCommandName() + " is not a valid command");
			}
			// MsmsOperationForbiddenForUser is separate from a loading failure;
			// loadingFailureIndication excludes it, so a forbidden list does not mark the system
			// as failed.
			if (code.startsWith(OPERATION_FORBIDDEN))
				throw new MsmsOperationForbiddenForUser();
		} finally {
			if (log.isDebugEnabled())
				log.debug("finished reading |" + dbObjectType.getListCommandName() + "| from |" + commandParams.machineName + "| after " + (System.currentTimeMillis() - time) + " ms, with code |" + code + "|");
		}
		
		return systemData;
	}
	
    /**
     * The action is the list command for the system's version; on the unmanaged path the version
     * is null. The monitor's own credentials are attached as MSMS parameters. The user and
     * password arguments passed as null are not used by doPassThrough in any case.
     */
    private Object performCommand(DbObjectTypeEnum dbObjectType, AdminCommand commandParams, boolean isCompress, ResponseHandler<ResponseErrors> handler) throws MsmsException, UnrecoverableNetworkProblemException {
    	commandParams.action = dbObjectType.getListCommandName( commandParams.version);
    	commandParams.passThrough = true;

    	commandParams.mapMsmsParams.put("_username" , getUsername());
    	commandParams.mapMsmsParams.put("_user_password" , getPassword());
    	
    	Object responseDoc = null;
    	responseDoc = doPassThrough(commandParams, 
				null, 
				null,
				isCompress, handler);
    	
    	return responseDoc;
    	
    	
    }
	
	/**
	 * Runs follow-up work only for the types listed here. The IPINTERFACE branch calls an empty
	 * method, and every other type falls to default.
	 */
	private void triggerObjectsInserted(SystemState systemState,
			SystemResponseData systemData, DbObjectTypeEnum dbObjectType) {
		switch (dbObjectType) {
			case IPINTERFACE: updateManagerInterfaceInformationFromIntrefaceListOfMachine(systemState,systemData); break;
			case ALERTING_EVENTS: updateAlertingEventsChangeIndex(systemState, systemData); break;
			case LDAP_FULL_CONFIG: AuthenticationCenter.instance().ldapChanged(systemState); break;
			default:  break;
		}
	}
	/**
	 * Event rows are keyed with the machine id followed by the DB key separator. A DbException is
	 * logged as a warning, so the insert that triggered this still succeeds.
	 */
	private void updateAlertingEventsChangeIndex(SystemState systemState,
			SystemResponseData systemData) {
		long changeIndex = systemData.getChangeIndex();
		 try {
			 UnclearedEventsActions.updateAlertingEventsChangeIndex(systemState, systemState.getMachineId() + DBUtils.getKeySeparator(), changeIndex);
		 } catch (DbException e) {
			 log.warn("could not update alerting events change index into system summary: " + e.getMessage());
		 }
	}
	private void updateManagerInterfaceInformationFromIntrefaceListOfMachine(
			SystemState systemState, SystemResponseData systemData) {		
	}
	/**
	 * getEntityKey chooses the key the rows are stored under: the system version for version-keyed
	 * types and the machine id otherwise. readObjects must derive the same key to find them again.
	 */
	private void insertObjectTableToDb(SystemState systemState,  SystemResponseData data, DbObjectTypeEnum objectType) throws MsmsIncompatibleVersionException, DbException {
		if (log.isDebugEnabled())
			log.debug("Insert |" + objectType.getListCommandName(systemState.getSystemVersionEnum()) + "| into table for : " + systemState.getMachineId());

		long time = System.currentTimeMillis();

		if (DbObjectTypeEnum.IPINTERFACE.equals(objectType) && log.isDebugEnabled())
			log.debug("------------- Before inserting new IPINTERFACE ----------------");

		db.insertObjectBaseLineToDB(UserContext.getContext(systemState.getSystemConnection().getUsername()), data, systemState, objectType, systemState.getSystemVersionEnum(), getEntityKey(systemState.getMachineId(), objectType));

		if (DbObjectTypeEnum.IPINTERFACE.equals(objectType) && log.isDebugEnabled())
			log.debug("------------- After inserting new IPINTERFACE ----------------");

		if (log.isDebugEnabled())
			log.debug("Finished inserting |" + objectType.getListCommandName(systemState.getSystemVersionEnum()) + "| into table for : " + systemState.getMachineId() + "  took: "
					+ (System.currentTimeMillis() - time));

	}

	/**
	 * The order of steps matters. Existing systems are removed and start-time tables cleared
	 * before saved systems are read back, so no stale rows survive a restart. The MBean is
	 * registered before any polling starts. After the per-system tasks come the connectivity,
	 * targets, call-home, SDS report, statistics and ILMT tasks.
	 */
	public void  initMonitor() {
		
	
		long time = System.currentTimeMillis();
		// The id itself is discarded here. The call makes sure an msms_uid exists and is saved
		// before any task might need it.
		getMsmsUid();
		newTaskScheduler();
		
		// This goes through removeSystem on the whole systems manager, which waits for each system
		// to be marked removed and wipes its data.
		removeAll();

		cleanDB();
		
		systemsManager.initFromPersistent();
		// stopMonitor ends the save task with the other tasks, so every start begins it again,
		// once the saved systems are read
		PersistentManager.getInstance().initPersistentManager(this);
		
		
		registerBean();
		
		log.info("starting monitoring threads");
		Set<String> waitedAuthIds = new HashSet<String>();
		try {
		

			// For each system that shares its authenticator with other systems, the first one met
			// gets a one-permit semaphore. The first acquire takes the permit at once. The second
			// acquire, after scheduling, blocks until the SystemMonitoringTask that was handed the
			// semaphore releases it. Only that first system is waited for; later systems with the
			// same authenticator id start without waiting.
			for (SystemThread systemThread : getManagerInstance()) {
				SystemState systemState = systemThread.getSystem();
				Semaphore semaphore = null;
				String authId = systemState.getAuthenticatorId();
				

				if (authId != null && (! authId.isEmpty()) && (! waitedAuthIds.contains(authId)) &&
					getManagerInstance().getNumberSystemsSharedByAuthenticator(authId) > 1) {
					waitedAuthIds.add(authId);
					semaphore = new Semaphore(1, false);
					log.info("Will wait for get version of system:" + systemState.getMachineId());
					try {
						semaphore.acquire();
					} catch (InterruptedException e) {
					}
				}

				addSystemMonitoringTask(semaphore, systemThread, systemState);

				
				if (semaphore != null)
					try {
						semaphore.acquire();
					} catch (InterruptedException e) {
					}
				systemState.handleCaseUserNotAuthorized();
			}

			// The shared tasks start only after every per-system task is scheduled, so
			// connectivity and targets summaries cover all restored systems.
			connectivityTask = addConnectivityMinitoringTask();
			targetsTask = addTargetsMinitoringTask();
			callHomeTask = addCallHomeTask();
			sdsMachinesReportTask = addSDSMachinesReportTask();
			addStatisticsDumpTask();
			addILMTMonitorTask();
		}
		finally {
			log.info("init monitor finished after " + (System.currentTimeMillis() - time) + " ms");
		}
	}
	
	
	/**
	 * The connectivity task exists only between initMonitor and stopMonitor.
	 */
	public void waitForConnectivitySummary(long timeout) throws InterruptedException {
		connectivityTask.waitForConnectionsSummary(timeout);
	}
	/**
	 * Every Throwable from the dump is swallowed and the task reports true, so one failed dump
	 * does not stop later ones. The delay and the period are both statisticsDumpInterval, so the
	 * first dump comes one interval after start.
	 */
	private Task addStatisticsDumpTask() {
		Task task = new Task(STATISTICS_DUMP_TASK) {
			@Override
			protected boolean doRun() {	
				try {
					StatisticsManager.getInstance().dumpStatisticsToLog();
				}
				catch (Throwable e) {
				}
				return true;
			}	
		};
		scheduler.addFutureRecurringTask(STATISTICS_DUMP_TASK, task, statisticsDumpInterval, statisticsDumpInterval, false);
		return task;
	}
	/**
	 * The first run waits until the task's sample start hour. After that it recurs at the task's
	 * own interval.
	 */
	private Task addILMTMonitorTask() {
		ILMTMonitoringTask task = new ILMTMonitoringTask(this);
		
		long taskDelay = task.calculateDelayTillSampleStartHourInMillis();
				
		getScheduler().addFutureRecurringTask(task.getName(), task, taskDelay, task.getInterval(), false);
		return task;
	}
	
	/**
	 * Recurs every CONNECTIVITY_UPDATE_INTERVAL (5000 ms) under the CONNECTIVITY_MONITORING key,
	 * the key stopMonitor later stops.
	 */
	private ConnectivityMonitoringTask addConnectivityMinitoringTask() {

		ConnectivityMonitoringTask task = new ConnectivityMonitoringTask(this);
		getScheduler().addRecurringTask(CONNECTIVITY_MONITORING, task, CONNECTIVITY_UPDATE_INTERVAL, false);
		return task;
	}
	
	/**
	 * Shares the 5000 ms interval of the connectivity task but is scheduled under its own key.
	 */
	private TargetsMonitoringTask addTargetsMinitoringTask() {
		TargetsMonitoringTask task = new TargetsMonitoringTask(this);
		getScheduler().addRecurringTask(TARGETS_MONITORING, task, 
				CONNECTIVITY_UPDATE_INTERVAL, false);
		return task;
	}
	/**
	 * Makes the caller wait until the new system's task releases the semaphore. The first acquire
	 * takes the only permit. The second one blocks until the SystemMonitoringTask, the only other
	 * holder, releases it. An interrupt during either wait is thrown to the caller, addSystem.
	 */
	protected String addSingleSystemMonitoringTask(SystemThread systemThread, SystemState systemState) throws InterruptedException {
		
		
        Semaphore semaphore = new Semaphore(1,false);
        long time = System.currentTimeMillis();
        synchronized(semaphore) {
            semaphore.acquire();
            if (log.isDebugEnabled())
            	log.debug("acquiring semaphore #1 took " + (System.currentTimeMillis() - time) + "ms");
            
            addSystemMonitoringTask(semaphore, systemThread, systemState);
            if (log.isDebugEnabled())
            	log.debug("adding monitoring task took " + (System.currentTimeMillis() - time) + "ms");
            
            
            
            // Returns only after the task side releases the permit, so addSystem gives back an id
            // whose monitoring has begun.
            semaphore.acquire();
            if (log.isDebugEnabled())
            	log.debug("acquiring semaphore #2 took " + (System.currentTimeMillis() - time) + "ms");
            
        }
        return systemState.getMachineId();
	}
	
	
	/**
	 * The machine name is put into the log MDC only while the task is being set up and is removed
	 * in finally, even if scheduling throws. The task is keyed by the SystemState object itself,
	 * which is how stopMonitoring and forceSystemUpdate find it again.
	 */
	protected void addSystemMonitoringTask(
			Semaphore semaphore, SystemThread systemThread, SystemState systemState) {
		try {
			Tracer.addToMDC(Tracer.MDC_MACHINE_KEY, systemThread.getSystem().getMachineName());
			systemState.addMonitor(this);
			
			// With the default 5000 ms interval the task recurs every 5000 ms, or every 2500 ms
			// when isDoubleupChangesGet is set.
			getScheduler().addRecurringTask(systemState, 
					new SystemMonitoringTask(this, systemThread, systemState, semaphore), 
					POLL_INTERVAL/ (SystemMonitoringTask.isDoubleupChangesGet ? 2 : 1) , 
					true);
		}
		finally {
			Tracer.removeFromMDC(Tracer.MDC_MACHINE_KEY);
		}
	}

	private CallHomeTask addCallHomeTask() {
		CallHomeTask task = new CallHomeTask(this);
		getScheduler().addRecurringTask(CALL_HOME, task, CALL_HOME_TASK_INTERVAL_MILLISEC, false);
		return task;
	}
	
	private SDSMachinesReportTask addSDSMachinesReportTask() {
		SDSMachinesReportTask task = new SDSMachinesReportTask(this);
		getScheduler().addRecurringTask(SDS_MACHINES_REPORT, task, SDS_MACHINES_REPORT_TASK_INTERVAL_MILLISEC, false);
		return task;
	}
	
	/**
	 * Clears all rows of every type flagged for cleaning at monitoring start. A failure on one
	 * type is logged and the other types are still cleaned.
	 */
	private void cleanDB() {
		for (DbObjectTypeEnum objectType : DbObjectTypeEnum.values()) {
			try {
				if (objectType.shouldCleanAtMachineMonitoringStart())
					db.cleanDB(objectType);
			} catch (Exception e) {
				log.error("Failed to clean " + objectType + ", " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Wipes everything kept for one machine: DB rows of flagged types, search entries, pending
	 * changes, domain data, three-way mirroring data, snap-group changes when that manager exists,
	 * and robot password messages. Run only after the system is marked removed, so no task adds
	 * rows back.
	 */
	void cleanMachineInfo(String machineId) {
		for (DbObjectTypeEnum objectType : DbObjectTypeEnum.values())
			cleanObjects(machineId, objectType);
		
		searchEngine.removeSystem(machineId);

		SystemsChanges.instance().clearSystem(machineId);
		
		objectsDomainManager.cleanDomainInfo(machineId);
		ThreeWayMirroringManager.removeSystemInfo(machineId);	
		// SnapGroupsChangesManager.instance() can be null, and then the snap-group step is
		// skipped.
		if (SnapGroupsChangesManager.instance() != null) 
			SnapGroupsChangesManager.instance().removeSystem(machineId);
		cleanSystemMessages(machineId);
		
	}
	
	private void cleanSystemMessages(String machineId) {
		MsAdminAuthentication.getInstance().handleRobotPwValid(machineId);
		
	}
	/**
	 * Only types flagged for cleaning at monitoring start are removed, so other types keep their
	 * rows for this machine. Errors are logged per type.
	 */
	private void cleanObjects(String machineId, DbObjectTypeEnum  objectType) {
		try {
			if (objectType.shouldCleanAtMachineMonitoringStart()) {
				if (log.isDebugEnabled())
					log.debug("removing " + objectType.getDBName() + " from " + machineId);
				
				if (DbObjectTypeEnum.IPINTERFACE.equals(objectType) && log.isDebugEnabled())
					log.debug("------------- Before removing IPINTERFACE ----------------");

				db.cleanDB(machineId, objectType);

				if (DbObjectTypeEnum.IPINTERFACE.equals(objectType) && log.isDebugEnabled())
					log.debug("------------- After removing IPINTERFACE ----------------");
			}
		} catch (Exception e) {
			log.error("failed to clean DB", e);
		}
	}
	
	public boolean isMonitoringSystem(String id) {
		return getMachines().contains(id);
	}
	/**
	 * i equal to total means loading is done. A non-null error other than forbidden-for-user marks
	 * a loading failure and takes precedence over finishing. For example, i=3 and total=10 store
	 * the status with the loading flag true. i=10, total=10 and no error fire LOADING_FINISHED and
	 * store the flag false. DB errors are only logged.
	 */
	protected void updateLoadingProgress(SystemState systemState, int i, int total, Throwable te) {
		try {
			
			boolean finishedLoading = i == total;
			if (loadingFailureIndication(te))
				systemState.setLoadingFailure(te);
			else if (finishedLoading)
				systemState.changeConnectionState(MonitoringState.Transition.LOADING_FINISHED);
			
			String status = getUserDisplayMessageText(systemState);
			
			db.updateStatus(UserContext.getContext(null), systemState.getMachineId(), status, systemState, !finishedLoading, i, total, te);
			fireLoadingProgress(systemState.getMachineId(), total, i, te);
			if (log.isDebugEnabled())
				log.debug("loading progress of |" + systemState.getMachineId() + "| : " + i + "/" + total + " with status: |" + status + "|");
		} catch (DbException e) {
			log.warn(e);
		}
	}

	/**
	 * A missing error or a forbidden-for-user error is not a failure, so missing rights do not
	 * mark the whole system as failed to load.
	 */
	private boolean loadingFailureIndication(Throwable te) {
		return te != null && ! (te instanceof MsmsOperationForbiddenForUser);
	}
	
	/**
	 * Each call builds a new listener bound to this monitor. addSystem hands it to AddSystem.
	 * LogErr sends its messages to the debug log.
	 */
	protected ISystemStateChangeListener getChangesListener() {

		return new ISystemStateChangeListener() {
			final class LogErr {
				public void println(String s) {
					log.debug(s);
				}
			}

			final LogErr err = new LogErr();

		

			// A null user is only warned about. The robot user is ignored while central
			// authentication is on. For anyone else, the stored privileges are compared with those
			// the system now reports.
			@Override
			public void userChanged(SystemState systemState) {

				String userName = systemState.getUsername();
				
				if (userName == null) {
					log.warn("Logged in user is null!");
					return;
				}				
				
				if  (AuthenticationCenter.instance().isEnabled() &&
					     userName.equals(
					    		 MsAdminAuthentication.getInstance().getRoboCredentials().getUsername())) {
					//do nothing if robo
					return;
				}
				
				UserContext userContext = UserContext.getContext(systemState.getUsername());
				
				UserOnSystemPrivileges currentPrivileges =
						userPrivilegesManager.getUserPrivileges(userContext, systemState.getMachineId());
				// When domains, global-admin status or category differ from the stored privileges,
				// the system is re-initialised so its data matches the new rights. With no stored
				// privileges, as on the first login, no reInit happens. The privileges are then
				// stored in every case.
				if (currentPrivileges != null) {
					if (!systemState.getUserDomains().equals(currentPrivileges.getDomains()) || 
							systemState.hasGlobalDomainAccess() != currentPrivileges.isGlobalAdmin() || 
							!systemState.getUserCategory().equals(currentPrivileges.getUserCategory().toString())) {
						//user domains / power changed
						systemState.reInit();
					}
				}

	        	userPrivilegesManager.setUserPrivileges(
	        			userContext, 
	        			systemState, 
	        			systemState.getUserCategory(),
	        			systemState.hasGlobalDomainAccess(), 
	        			systemState.getUserDomains());
				
				
			}

			@Override
			public void updateLoadingProgress(SystemState systemState, int total, int current, Throwable te) {
				err.println("loading progress: " + current + "/" + total);
				fireLoadingProgress(systemState.getMachineId(), total, current, te);
			}

			// Runs under the systems manager lock. If another SystemState instance is already
			// registered under the same machine id, its monitored IPs move to the new state, its
			// thread's IP list is reset and the old state is marked removed. The maps are then
			// updated with the new state, carrying null IPs when there was nothing to take over.
			@Override
			public void systemStateChanged(SystemState systemState) {
				SystemsManager systemsManager = getManagerInstance();
				List<String> monitoredIpsByExistSystemThread = null;
				synchronized (systemsManager) {
					SystemThread existSystemThread = systemsManager
							.getSystemThread(systemState.getMachineId());
					if (existSystemThread != null) {
						SystemState existingSystemState = existSystemThread
								.getSystem();
						if (existingSystemState != null) {
							if (existingSystemState != systemState) {
								monitoredIpsByExistSystemThread = existSystemThread
										.getMonitoredIps();
								existSystemThread.resetMonitoredIps();
								existingSystemState.remove();
							}
						}
					}
					systemsManager.updateMachineMaps(systemState, monitoredIpsByExistSystemThread);
				}
			}

			@Override
			public void resetStaus(SystemState systemState, String reason) {

				err.println("Msms monitor: reset status: " + reason);

			}

			@Override
			public void refreshedState(SystemState systemState) {
				err.println("refreshed state");
			}

			// Works only on systems still monitored. IOPS rows are always wiped first. updateDB
			// applies the change set and returns the types that need a full reload. Changeless
			// types are added to that set, and each type the system supports is reloaded through
			// updateObjects.
			@Override
			public void gotChanges(SystemState systemState,
					SystemResponseData changesData) throws MsmsException, UnrecoverableNetworkProblemException {
				if (log.isDebugEnabled())
					log.debug("got changes: " + (changesData == null ? 0 : changesData.getChangeObjects().size()));

				if (isMonitoringSystem(systemState.getMachineId())) {
					systemState.setInvalidChangeCategory(changesData.isInvalidChangeUser());
					UserContext userContext = UserContext.getContext(systemState.getSystemConnection().getUsername());
					cleanObject(systemState.getMachineId(), DbObjectTypeEnum.IOPS, userContext);

					
					Set<DbObjectTypeEnum> objectsToReload = db.updateDB( userContext, changesData, systemState );

					objectsToReload = addChangelessObjectsToReload(objectsToReload);
					
					for (DbObjectTypeEnum dbObjectTypeEnum : objectsToReload)
						if (dbObjectTypeEnum.supports(systemState))
							updateObjects(systemState, dbObjectTypeEnum);

				}

			}

			// Stores the current user message as the status with the loading flag false, only for
			// machines still monitored. DB errors are logged.
			@Override
			public void disabled(SystemState systemState, boolean stateChanged, boolean forceResetToAllSystemsFrame) {
				err.println("disabled!");
				try {
					if (isMonitoringSystem(systemState.getMachineId())) {
						db.updateStatus(UserContext.getContext(null), systemState.getMachineId(), getUserDisplayMessageText(systemState), systemState, false);
					}
				} catch (DbException e) {
					log.warn("while updating machine status", e);
				}

			}

			@Override
			public void clientConfigurationChanged(SystemState systemState,
					String machineId, String oldName, String newName) {
				err.println("client configuration changed. was |" + machineId + "| now |" + systemState.getMachineId() + "| and name will change to |" + newName + "|");
			}
		};
	}
	/**
	 * Works on a copy, so the set returned by updateDB is not modified. A null or empty changeless
	 * set from the DB adds nothing.
	 */
	private Set<DbObjectTypeEnum> addChangelessObjectsToReload(
			Set<DbObjectTypeEnum> objectsToReload) {
		Set<DbObjectTypeEnum> result = new HashSet<DbObjectTypeEnum>(objectsToReload);

		Set<DbObjectTypeEnum> changelessObjectTypesToReload = db.getChangelessObjectTypesToReload();
		
		if (changelessObjectTypesToReload != null && ! changelessObjectTypesToReload.isEmpty()) {
			for (DbObjectTypeEnum typeEnum : changelessObjectTypesToReload)
				result.add(typeEnum);
		}
		return result;
	}
	static String getUserDisplayMessageText(SystemState systemState) {
		return systemState.getUserDisplayMessageText();
		
		
	}

	public static boolean isSystemConnected(SystemState systemState) {
		return systemState.isLoaded();
		
	}
	/**
	 * isListenerAuthorized always returns true, so every listener is notified. A RemoteException
	 * from one listener is logged and the loop continues.
	 */
	protected void fireLoadingProgress( final String machineId, final int total, final int current, final Throwable te) {
		for (ISystemsMonitoringNotificationListener listener: systemsMonitoringListeners)
			if (isListenerAuthorized(listener, machineId))
				try {
					listener.systemLoadingProgress(machineId, total, current, te);
				} catch (RemoteException e) {
	            	log.error( "failed to notify listener on system " + machineId + " loading progress", e);
				}

	}
	
	private boolean isListenerAuthorized(
			ISystemsMonitoringNotificationListener listener, String machineId) {
		return true;
	}
	public Collection<IDBObject> readRawObjects(UserContext userContext, String machineName,
								DbObjectTypeEnum dbObjectType) throws DbException {

		return db.readRawObjects(userContext, machineName, dbObjectType);
	}
	public IDBObject readRawObjects(UserContext userContext, String machineName,
									DbObjectTypeEnum dbObjectType, String specificId) throws DbException {

		return db.readRawObjects(userContext, machineName, dbObjectType,  specificId);
	}

	

	/**
	 * A trailing asterisk makes the name a raw key prefix: "sys1*" reads under "sys1" and "*"
	 * reads under the empty key, as getMachinesStatus does. Any other name goes through
	 * getEntityKey. The result keys are then rewritten by manipulateKeys.
	 */
	public Map<String, Map<String, IMsmsParameterValue>> readObjects(UserContext userContext, String machineName,
									DbObjectTypeEnum dbObjectType) throws Exception {


		String entityKey = machineName;

		if (entityKey.endsWith("*")) {
			entityKey = entityKey.replaceAll("\\*$", "");
		}
		else {
			entityKey = getEntityKey(machineName, dbObjectType);
		}

		Map<String, Map<String, IMsmsParameterValue>> response = db.readObjects(userContext, entityKey, dbObjectType );

		response = manipulateKeys( response, dbObjectType,  entityKey, machineName);

		return response;
	}

	public Map<String, Map<String, IMsmsParameterValue>> readObjects( String machineName,
									DbObjectTypeEnum dbObjectType) throws Exception {
		return readObjects(UserContext.getContext(null), machineName, dbObjectType);
	}

	/**
	 * Only version-keyed types are rewritten. A new map is built, and every occurrence of the
	 * entity key in a row key is replaced by the machine name plus the DB key separator, so
	 * callers see machine-based keys. Other types get the DB map unchanged.
	 */
	private Map<String, Map<String, IMsmsParameterValue>> manipulateKeys(Map<String, Map<String, IMsmsParameterValue>> response, DbObjectTypeEnum dbObjectType, String entityKey, String machineName ) {
		Map<String, Map<String, IMsmsParameterValue>> newResponse = response;

		if (dbObjectType.isKeyedByVersion()) {
			newResponse = new HashMap<String, Map<String, IMsmsParameterValue>>();

			for(Map.Entry<String,  Map<String, IMsmsParameterValue>> entry : response.entrySet()) {
				newResponse.put(entry.getKey().replace(entityKey, machineName + DBUtils.getKeySeparator() ), entry.getValue());
			}
		}
		return newResponse;
	}
	/**
	 * For version-keyed types with a non-empty id, rows are stored under the system's version
	 * string, and an unknown system gives the empty key. Every other case uses the machine id as
	 * is.
	 */
	private String getEntityKey(String machineId, DbObjectTypeEnum dbObjectType) {
		
		if (dbObjectType.isKeyedByVersion() && ! machineId.isEmpty()){
			
			SystemState st = systemsManager.getSystem(machineId);
			if (st != null)
				return st.getSystemVersion();
			else 
				return "";
		} else {
			return machineId;
		}
	}
	public Map<String, IMsmsParameterValue> readObjectById(UserContext userContext, String machineName,
				   DbObjectTypeEnum dbObjectType, String objectId) throws Exception {


		return db.readObjectById(userContext, machineName, dbObjectType, objectId);
	}
	public Map<String, String> readSystemParameters(String machineName) {
		return db.getSystemParams(machineName);
		
	}
	
	/**
	 * Holds the parameters of one admin command for SystemUtils.doPassThrough. Each subclass
	 * decides how the socket is obtained and what a success updates.
	 */
	public abstract class AdminCommand {
		public String machineName;
		public String objectId = null;
		public String action = null;
		public Map<String, String> mapSystemParams = new HashMap<String, String>();
		public Map<String, String> mapMsmsParams = new HashMap<String, String>();
		public boolean passThrough = false;
		public VersionRange.VersionEnum version = null;
		public String requestDescription;
		
		
		public abstract void markSuccessfulCommand(SocketSessionCmds sock);

		public abstract SocketSessionCmds getSocket() throws MsmsException;
		
	}
	/**
	 * Looks up the system by machineName on every call, so a system removed between building and
	 * sending the command is detected.
	 */
	public class ManagedMachineAdminCommand extends AdminCommand {

		@Override
		public void markSuccessfulCommand(SocketSessionCmds sock) {
			SystemState machine = getSystem(machineName);

			if (machine != null)
				machine.setLastSuccessfulConnection(sock);
			else
				log.warn("machine |" + machineName + "| is no longer monitored!");
		}

		@Override
		public SocketSessionCmds getSocket() throws MsmsException {
			SystemState st = getSystem(machineName);

			
			// A system that is no longer managed gets an MsmsException with the short reason Not
			// managed instead of a socket.
			if (st == null)
				throw new MsmsException ("system [" + machineName + "] is not managed by MSMS - check if it appears in xiv-systems.xml", "Not managed");

			SocketSessionCmds socketSessionCmds = st.getSystemConnection();
			return socketSessionCmds;
		}

		public SystemState getSystemState() {
			return getSystem(machineName);
		}
	}

	/**
	 * The user and password arguments are not used. Only the command, the compression flag and the
	 * handler reach SystemUtils.
	 */
	public Object doPassThrough( AdminCommand commandParams, 
			String user, String password, boolean isCompress, ResponseHandler<ResponseErrors> responseHandler) throws MsmsException {
		
		return systemUtils.doPassThrough(commandParams, isCompress, responseHandler);
	}
	

	/**
	 * The null argument asks the systems manager for its ids; isMonitoringSystem searches this
	 * list linearly.
	 */
	public List<String> getMachines() {
		return getManagerInstance().getSystemsIds(null);
	}

	
	/**
	 * A development entry point that shows the minimum a subclass must supply: username, password
	 * and access code. It then calls init with a new DB.
	 */
	public static void main_(String[] args) throws Exception {
		MsmsMonitor monitor = new MsmsMonitor() {
			@Override
			public String getUsername() {
				return "xiv_development";
			}
			@Override
			public String getPassword() {
				return "#####";
			}
			@Override
			public String getAccessCode() {
				return "#####";
			}
		};
		monitor.init(DBUtilsFactory.createDBUtils());
	}
	public String addSystem( String... address) throws InterruptedException, MsmsException {
		return addSystem(null, address);
	}
	/**
	 * address[0] is used for the log context, so at least one address is required. All addresses
	 * go to AddSystem together as one system's connection points, and the call blocks until the
	 * new system's monitoring task has released its semaphore.
	 */
	public String addSystem( Waiter waiter, String... address) throws InterruptedException, MsmsException {

		long time = System.currentTimeMillis();
		String id = null;
		try {
			Tracer.addToMDC(Tracer.MDC_MACHINE_KEY, address[0]);
			SystemThread st = AddSystem.addSystem(  address, getChangesListener(), getManagerInstance() );

			if (log.isDebugEnabled())
				log.debug("adding machine |" + address + "| thread took " + (System.currentTimeMillis() - time) + "ms");
			// The waiter is released once the system thread exists, before the blocking wait for
			// the monitoring task.
			if (waiter != null)
				waiter.done();

			addSingleSystemMonitoringTask(st, st.getSystem());


			if (log.isDebugEnabled())
				log.debug("adding machine |" + address + "| tasks took " + (System.currentTimeMillis() - time) + "ms");

			id =  st.getSysConfig().getMachineId();
			return id;
		}
		finally {
			// Calling done in finally also releases the waiter when AddSystem or the task wait
			// throws.
			if (waiter != null)
				waiter.done();
			
			log.info("adding machine |" + id + "| adress: |" + address + "| took " + (System.currentTimeMillis() - time) + "ms");
			Tracer.removeFromMDC(Tracer.MDC_MACHINE_KEY);
		}
	}

	/**
	 * Copies only the keys listed in Constants.CHANGES_DATA_KEYS. A key missing from the system
	 * parameters is left out and does not appear with a null value.
	 */
	public Map<String, String> getChangeData(String machineName) {
		Map<String, String> systemParameters = readSystemParameters(machineName);
		Map<String, String> changesData = new HashMap<String, String>();
		
		for (String changeKey : Constants.CHANGES_DATA_KEYS)
			if (systemParameters.containsKey(changeKey))
				changesData.put(changeKey, systemParameters.get(changeKey));
		
		return changesData;
	}
	/**
	 * The systems manager is iterable over its SystemThreads, so this removes and wipes every
	 * monitored system and waits for each one.
	 */
	public void removeAll() {

		removeSystem(getManagerInstance());
		
	}
	

	/**
	 * Drops the thread from the manager and stops its monitoring, but does not wipe its data.
	 * removeSystem over all systems does that after waiting.
	 */
	protected SystemState removeSystem(SystemThread st) {
		getManagerInstance().remove(st);
		SystemState sys = st.getSystem();
		stopMonitoring(sys);

		
		return sys;
	}
	/**
	 * Polls every 500 ms under the state's lock until the removed flag is set. stopMonitoring and
	 * notifyFinished both set it. On interrupt the wait ends early, but the data is still wiped.
	 */
	public void waitForTasksToCompleteAndRemoveInfo(SystemState sys) {
		try {
			synchronized (sys) {
				log.warn("Waiting for machine " + sys.getMachineId() + " to clean info");
				
				while (! sys.isRemoved())
					sys.wait(500);
				log.warn("Machine " + sys.getMachineId() + " finished to clean info");
			}
		} catch (InterruptedException e) {
			log.warn("interrupted while waiting for tasks of |" + sys.getMachineId() + "| to be removed");
		}
				
		removeSystemInfo(sys);
	}
	
	private void removeSystemInfo(SystemState st) {
		cleanMachineInfo(st.getMachineId());
		
	}
	/**
	 * The removed flag is set first, so an insertObjects already under way skips its DB writes.
	 * Then the system's bean and scheduled task are removed, its saved configuration deleted and
	 * this monitor detached from the state.
	 */
	protected void stopMonitoring(SystemState st) {
		st.setRemoved(true);
		SystemMonitoringTask.removeBean(this, st);
		getScheduler().stopTask(st);
		getManagerInstance().getSysConfs().deleteSystem(st.getMachineId());
		st.removeMonitor(this);
	}
	/**
	 * Returns false when the id is not managed. Otherwise monitoring is stopped, the method waits
	 * and wipes the data, and the user privileges on that system are dropped last.
	 */
	public boolean removeSystem(String machineId) {
		SystemState sys = getManagerInstance().remove(machineId);

		if (sys == null)
			return false;
		
		stopMonitoring(sys);
		
		
		
		
		
		waitForTasksToCompleteAndRemoveInfo(sys);

		
		userPrivilegesManager.removeSystem(sys.getMachineId());
		return true;
	}
	/**
	 * Takes a snapshot under the systems manager lock, wrapping each id in a SystemStateImpl. The
	 * array size and its contents come from the same locked key set.
	 */
	@Override
	public SystemStateMXBean [] getManagedMachines() {
		SystemStateMXBean [] result;
		synchronized (getManagerInstance()) {
			result = new SystemStateMXBean [getManagerInstance().systemsById.keySet().size()];
			int i = 0;
			for (String s : getManagerInstance().systemsById.keySet()) {
				result[i] = new SystemStateImpl(s, this);
				++i;
			}
		}
		return result;
	}
	public String[] getNames() {
		return getManagerInstance().systemsById.keySet().toArray(new String [0]);
	}
	/**
	 * Addresses and ports are comma lists paired by index, with ports reused cyclically. "a,b,c"
	 * with "7778" gives a:7778, b:7778, c:7778; "a,b" with "1,2" gives a:1, b:2. All pairs become
	 * one system added through a single addSystem call.
	 */
	@Override
	public void addMachine(String address, String port) throws Exception {
		log.info("user action: addMachines [" + address + ":" + port + "]");
		String [] addresses = address.split(",");
		String [] ports     = port.split(",");
		String [] connections = new String [addresses.length];
		for (int i = 0; i < connections.length; ++i)
			connections[i] = addresses[i].trim() + ":" + ports[i % ports.length].trim();
		addSystem( connections) ;
	}
	@Override
	public void removeMachine(String machineName) {
		log.info("user action: removeMachine [" + machineName + "]");
		
		removeSystem(machineName);
	}
	
	/**
	 * The states are collected before the removal tasks run, because the tasks take the threads
	 * out of the manager. Each system's removal runs as a non-recurring scheduler task. This
	 * thread then waits for every state in turn and wipes its data.
	 */
	public void removeSystem(final Iterable<SystemThread> systems) {
		final List< SystemState > list = new LinkedList< SystemState >();
		for (final SystemThread st : systems ) {
			list.add(st.getSystem());
			getScheduler().addNonRecurringTask(new Task(String.format("{RemoveTask - %s", st.getSystem().getMachineId())) {
					
				@Override
				protected boolean doRun() {
					removeSystem(st);
					return false;
				}
			}, false);
		}
		
		for (SystemState sys : list) {
			waitForTasksToCompleteAndRemoveInfo(sys);
		}
	}
	public XIVSystems getXIVSystems() {
		return xivSystems;
	}
	public TaskScheduler getScheduler()  {
		return scheduler;
	}
	public void initVersion(SystemState systemState) throws DbException {
		db.updateMachineVersionAndUserInfo( UserContext.getContext(null), systemState);
	}
	public void updateConnectionSummary() throws DbException {
		db.getConnectionsSummary( UserContext.getContext(null));
	}

	/**
	 * A null summary from the DB keeps the previous mapping. The returned mapping is the one in
	 * use after the call.
	 */
	public TargetsToSystemsMapping updateTargetsSummary() throws DbException {
		TargetsToSystemsMapping newTargetsMappings = db.getTargetsSummary( UserContext.getContext(null));
		if (newTargetsMappings != null)
			targetsMappings = newTargetsMappings;
		return targetsMappings;
	}


	public void updateLicensingAlert(boolean isCapacityExceeded) throws DbException {
	}

	/**
	 * Marks every system as needing re-authentication, then sets the start flag and wakes every
	 * thread blocked in waitForUserCredentials.
	 */
	public void setUserPassword(String user, String password) {
		for (SystemThread system : getManagerInstance())
			system.setNeedForReauthentication();
		
		synchronized (startInitSignal) {
			startInitSignal [0] = true;
			startInitSignal.notifyAll();
		}
	}
	/**
	 * Shutdown order: unregister the MBean, stop connectivity and statistics tasks by name, stop
	 * the search engine, clear pending changes and kill the remaining tasks. Systems stay in the
	 * systems manager, and initMonitor removes them on the next start.
	 */
	public void stopMonitor(){

		unregisterBean();
		log.info("Stopping monitor");
		getScheduler().stopTask(CONNECTIVITY_MONITORING);
		connectivityTask = null;
		getScheduler().stopTask(STATISTICS_DUMP_TASK);
		searchEngine.stop();
		
		
		SystemsChanges.instance().clearAll();
		
		try {
			getScheduler().killAllTasks();
		} catch (InterruptedException e) {
			log.warn("interrupted while waiting for monitor to stop");
		}
		
		// Resetting the flag means that, when credentials are required, systems restored by the
		// next initMonitor wait again for setUserPassword.
		synchronized (startInitSignal) {
			startInitSignal [0] = ! shouldWaitForUserAndPassword();
		}
	
	}

	/**
	 * The span from the earliest loading start to the latest loading end across all machines.
	 * Starts 1000 and 1500 with ends 4000 and 3000 give 4000 - 1000 = 3000. With no machines the
	 * result is 0 - Long.MAX_VALUE.
	 */
	@Override
	public long getMachineLoadingInterval() {
		SystemStateMXBean[] machines = getManagedMachines();
		long min = Long.MAX_VALUE;
		long max = 0;
		for (SystemStateMXBean s : machines) {
			
			if (min > s.getLoadingStartTime())
				min = s.getLoadingStartTime();
			
			if (max < s.getLoadingEndTime())
				max = s.getLoadingEndTime();
		}
				
		return max - min;
	}
	/**
	 * Each comma-separated item becomes its own system, added one after another. Each addSystem
	 * call blocks until that system's task releases its semaphore.
	 */
	@Override
	public void addMachines(String addresses) throws Exception {
		log.info("user action: addMachines [" + addresses + "]");
		String [] machines = addresses.split(",");
		
		for (String machine : machines)
			addSystem(machine.trim());
	}
	@Override
	public void removeAllMachines() {
		log.info("user action: removeAllMachines");
		removeAll();
	}
	@Override
	public void resetSSLContext() {
		SocketSessionCmds.resetSSLContext();
	}

	@Override
	public boolean isCompressEnabled() {
		return CompressionConf.instance().isGlobalCompressionEnabled();
	}

	@Override
	public void setCompressionStatus(boolean isEnabled) {
		CompressionConf.instance().changeGlobalCompressionStatus(isEnabled);
		log.info("Change compression to all systems. is-compression-enabled:" + isEnabled);
	}
	
	public static String prettifyMap(Map map) {
		return prettifyMap(map.toString());
	}
	
	/**
	 * Puts a line break after every ", " and around each brace, then indents three spaces per open
	 * brace. "{a=1, b={c=2}}" prints "{", then "a=1," and "b=" at one level, "{" at one level,
	 * "c=2" at two levels, and the closing braces at one level and at none. Square brackets do not
	 * indent.
	 */
	public static String prettifyMap(String map) {
		String [] lines = map.replaceAll(", ",",\n").replaceAll("([{}])","\n$1\n").split("\n");
		int indent = 0;
		StringBuilder sb = new StringBuilder();
		for (int i =0; i < lines.length; ++i) {
			if (lines[i].indexOf('}') > -1)
				--indent;
			for (int k = 0; k < indent; ++k)
				sb.append("   ");
			sb.append(lines[i]).append('\n');
			
			if (lines[i].indexOf('{') > -1)
				++indent;
		}
		
		return sb.toString();
		
	}
	/**
	 * Prints a fixed sample map string through prettifyMap.
	 */
	public static void main__(String[] args) {
		String map = "{XIV 6001942:6001942:2810:A14~101955={creator_category=(MsmsStringValue:) 'none', lun=(MsmsCollectionValue:) '[{volume_id=(MsmsStringValue:) '101954', id=(MsmsStringValue:) '0'}]', id=(MsmsStringValue:) '101955', creator=(MsmsStringValue:) ''}, XIV 6001942:6001942:2810:A14~101958={creator_category=(MsmsStringValue:) 'none', lun=(MsmsCollectionValue:) '[{volume_id=(MsmsStringValue:) '101957', id=(MsmsStringValue:) '0'}]', id=(MsmsStringValue:) '101958', creator=(MsmsStringValue:) ''}, XIV 6001942:6001942:2810:A14~101961={creator_category=(MsmsStringValue:) 'none', lun=(MsmsCollectionValue:) '[{volume_id=(MsmsStringValue:) '101960', id=(MsmsStringValue:) '0'}]', id=(MsmsStringValue:) '101961', creator=(MsmsStringValue:) ''}, XIV 6001942:6001942:2810:A14~101964={creator_category=(MsmsStringValue:) 'none', lun=(MsmsCollectionValue:) '[{volume_id=(MsmsStringValue:) '101963', id=(MsmsStringValue:) '0'}]', id=(MsmsStringValue:) '101964', creator=(MsmsStringValue:) ''}, XIV 6001942:6001942:2810:A14~101967={creator_category=(MsmsStringValue:) 'none', lun=(MsmsCollectionValue:) '[{volume_id=(MsmsStringValue:) '101966', id=(MsmsStringValue:) '0'}]', id=(MsmsStringValue:) '101967', creator=(MsmsStringValue:) ''}, XIV 6001942:6001942:2810:A14~101970={creator_category=(MsmsStringValue:) 'none', lun=(MsmsCollectionValue:) '[{volume_id=(MsmsStringValue:) '101969', id=(MsmsStringValue:) '0'}]', id=(MsmsStringValue:) '101970', creator=(MsmsStringValue:) ''}, XIV 6001942:6001942:2810:A14~101984={creator_category=(MsmsStringValue:) 'xiv_development', lun=(MsmsCollectionValue:) '[{volume_id=(MsmsStringValue:) '101981', id=(MsmsStringValue:) '4'}, {volume_id=(MsmsStringValue:) '101980', id=(MsmsStringValue:) '1'}]', id=(MsmsStringValue:) '101984', creator=(MsmsStringValue:) 'xiv_development'}, XIV 6001942:6001942:2810:A14~101985={creator_category=(MsmsStringValue:) 'xiv_development', id=(MsmsStringValue:) '101985', creator=(MsmsStringValue:) 'xiv_development'}, XIV 6001942:6001942:2810:A14~101986={creator_category=(MsmsStringValue:) 'xiv_development', lun=(MsmsCollectionValue:) '[{volume_id=(MsmsStringValue:) '101980', id=(MsmsStringValue:) '1'}]', id=(MsmsStringValue:) '101986', creator=(MsmsStringValue:) 'xiv_development'}}";
		System.out.println(prettifyMap(map));
	}
	
	
	/**
	 * Builds a monitor with inline credentials, attaches a DB, starts monitoring and exports the
	 * monitor over RMI. The remote object uses an anonymous port, and the registry on port 1199
	 * binds it as MsmsMonitor. Any exception is logged, not rethrown.
	 */
	public static void main(String[] args) {
		try {
			
			PrintStream err = System.err;
			
			System.err.println("start...");
			MsmsMonitor monitor = new MsmsMonitor() {
					@Override
					public String getUsername() {
						return "admin";
					}
					@Override
					public String getPassword() {
						return "#####";
					}
					@Override
					public String getAccessCode() {
						return "#####";
					}
				};
			// Restores the error stream saved before construction, undoing any redirection made
			// while the monitor was built.
			System.setErr(err);
			System.err.println("msms created");
			monitor.setDb(DBUtilsFactory.createDBUtils());
			System.err.println("Attached db");
			
			monitor.initMonitor();
			System.err.println("msms inititalized");

			IRemoteMonitor stub = (IRemoteMonitor) UnicastRemoteObject.exportObject(monitor, 0);
			Registry registry = LocateRegistry.createRegistry(1199);
			registry.rebind("MsmsMonitor", stub);
		}
		catch (Exception e) {
			log.error("Msms Monitor exception", e);
		}
	}
	/**
	 * Writes the DB's serialized form to the given path, replacing any existing file.
	 */
	@Override
	public void dumpDbIntoFile(String path) throws IOException {
		OutputStream fout = new FileOutputStream(path);
		
		
		db.serialize(fout);
		fout.close();
	}
	@Override
	public void dumpStatistics() {
		StatisticsManager.getInstance().dumpStatisticsToLog();
	}
	
	/**
	 * Returns the id of the first configured system whose IP list holds exactly this string, or
	 * null. No name resolution takes place here.
	 */
	public String getMachineIdBySysConfigAddress( String address) {

		for (SystemConfigurationState sysConf : systemsManager.getSysConfs())
			for (String ip : sysConf.getMachineIPs())
				if (address.equals(ip))
					return sysConf.getMachineId();

		return null;
	}
	
	
	/**
	 * The exact address is tried first, then the addresses the systems are monitored at, then its
	 * resolved host address, which may need a DNS lookup. A name that does not resolve gives null.
	 */
	public String getMachineIdByMnagementAddress( String address) {
		
		// The address-to-machine-id map is read from the DB on every call, so newly added systems
		// are found without caching.
		Map<String, String> map = db.getMachineKeysAndIpAdresses( UserContext.getContext(null));
		if (log.isDebugEnabled()) 
			log.debug("machines keys ips map: " + map.toString());
		String machineId = map.get(address);
		if (machineId != null)
			return machineId;
		machineId = getMachineIdBySysConfigAddress(address);
		if (machineId != null)
			return machineId;
		
		try {
			// The resolved host address string is looked up in the same map, so a host name
			// matches the numeric address stored for a system.
			machineId = map.get(InetAddress.getByName(address).getHostAddress());
			if (machineId == null)
				return null;
			return machineId;
		} catch (UnknownHostException uhe) {
			log.error("Failed to get machine id", uhe);
			return null;
		}
	}
	@Override
	public String getConnectionSummary() {
		try { 
			return db.getConnectionsSummary( UserContext.getContext(null));
		} catch (DbException e) {
			log.error("failed getting connection summary", e);
			return e.getStackTrace().toString();
		}
	}
	/**
	 * Counterpart of the wait in waitForTasksToCompleteAndRemoveInfo. The flag is set and the
	 * waiters woken under the state's own lock.
	 */
	public void notifyFinished(SystemState systemState) {
		synchronized (systemState) {
			systemState.setRemoved(true);
			systemState.notifyAll();
		}
	}
	/**
	 * Lists interfaces on an unmanaged address and keeps those of type Management. They are
	 * ordered by the integer in the third colon-separated field of their module value, so a module
	 * of x:y:2 sorts before x:y:4. Two interfaces with the same number keep only the later one.
	 */
	public String[] getManagementIpsFromUnmanagedMachine(String address, int port, IUserAuthData userAuthData) throws MsmsException {
		
		try {
		
			SystemResponseData resp = performCommand(address, port, DbObjectTypeEnum.IPINTERFACE, userAuthData);
			
			Map<String,Map<String,String>> map = db.createObjectsMap(resp, DbObjectTypeEnum.IPINTERFACE, null);
			if (log.isDebugEnabled())
				log.debug(prettifyMap(map));
			SortedMap<Integer, String> ips = new TreeMap<Integer, String>();
			
			for (String key: map.keySet())
			{
				Map<String,String> iface = map.get(key);
				// The module value must have at least three colon-separated parts with an integer
				// third part, or parsing throws.
				if ("Management".equals(iface.get("type")))
					ips.put(Integer.parseInt(iface.get("module").split(":")[2]), iface.get("address"));
			}
			
			if (log.isDebugEnabled())
				log.debug("ips: " + ips);
			return ips.values().toArray(new String[0]);
		} catch (UnrecoverableNetworkProblemException unpe) {
			fireUnrecoverableError(unpe);
			throw unpe.getMsmsException();
		}
	}
	public boolean keepTryingOnIncompatible() {
		return false;
	}
	/**
	 * Acts only on a known system whose configured name differs from the new one. Under the
	 * system's lock it suspends and, if that worked, resumes, so the state passes through SUSPEND
	 * and RESUME. An already suspended system is left as it is.
	 */
	public void changeSystemName(String machineId, String newName) {
		SystemState system = getSystem(machineId);
		if (system != null && system.getSysConfig() != null  && 
			! system.getSysConfig().getMachineName().equals(newName)) {
			synchronized (system) {
				if (suspendMachine(machineId))
					resumeMachine(machineId);
			}
		}
	}
	public SystemState getSystem(String machineId) {
		return getManagerInstance().getSystem(machineId);
	}
	
	
	public String getSystemIdBySerial(String serial) {
		return getManagerInstance().getSystemIdBySerial(serial);
	}
	
	
	public String getSDSSystemIdByUniqueId(String sdsSystemUniqueId) {
		return getManagerInstance().getSDSSystemIdByUniqueId(sdsSystemUniqueId);
	}
	
	
	public String getSystemSerial(String machineId) {
		SystemState systemState = getSystem(machineId);
		return systemState != null ? systemState.getMachineSerial() : null;
	}
	
	public boolean isSDS(String machineId) {
		SystemState systemState = getSystem(machineId);
		return systemState != null ? systemState.isSDS() : false;
	}
	
	public String getSDSSystemUniqueId(String machineId) {
		SystemState systemState = getSystem(machineId);
		return systemState != null ? systemState.getSDSMachineUniqueId() : null;
	}
	
	/**
	 * SDS systems are identified by their unique id. For all others the flag chooses the machine
	 * id or the serial. An unknown machine is not SDS and gets its machine id or a null serial.
	 */
	public String getSystemPersistentId(String machineId) {
		if (isSDS(machineId))
			return getSDSSystemUniqueId(machineId);
		if (useSystemIDAsPersistentID)			
			return machineId;
		else
			return getSystemSerial(machineId);
	}
	
	/**
	 * The SDS lookup is tried first and is accepted only if the found system really is SDS. Then
	 * the flag decides: with machine ids, an id with no known system gives null; otherwise the
	 * value is looked up as a serial.
	 */
	public String getSystemIdByPersistentId(String persistentId) {
		
		String sdsSystemId = getSDSSystemIdByUniqueId(persistentId);
		if (sdsSystemId != null && isSDS(sdsSystemId))
			return sdsSystemId;
		
		if (useSystemIDAsPersistentID) {
			if (getSystem(persistentId) == null)
				return null;
			else
				return persistentId;
		}
		else
			return getSystemIdBySerial(persistentId);
	}
	
	
	/**
	 * Passes true and the names to waitForSystemUpdate, blocking until those systems report
	 * updates.
	 */
	public void waitForChangesGet(String ... systemNames ) throws InterruptedException {
		getManagerInstance().waitForSystemUpdate(true, systemNames);
	}
	@Override
	public String getAllMsmsSystemsAsString() {
		StringBuilder sb = new StringBuilder();
		for (SystemStateMXBean st : getManagedMachines()) {
			if (sb.length() > 0)
				sb.append(", ");
			
			sb.append(st.getManagerAddress());
		}
		return sb.toString();
	}
	/**
	 * Waits at most once, for the notifyAll from setUserPassword, and does not check the flag
	 * again afterwards. An interrupt is logged and the system continues.
	 */
	public void waitForUserCredentials(String id) {
		synchronized (startInitSignal) {
			boolean shouldWait = ! (startInitSignal[0] == true);
			if (shouldWait) {
				System.err.println("system |" + id + "| is pausing for user credentials");
				try {
					startInitSignal.wait();
				} catch (InterruptedException e) {
					log.warn("interrupted while waiting for user credentials");
				}
				log.info("system |" + id + "| continues");
			}
			
		}
	}
	/**
	 * Appends a quoted name key to the monitor bean name. quote escapes special characters, so any
	 * id works: serial 0 with id sys1 gives MsmsMonitorAgent0:type=MsmsMonitor,name="sys1".
	 */
	ObjectName getSystemBeanName(String sysId) throws MalformedObjectNameException {
		return new ObjectName(getMonitorBeanString() + (",name=" + ObjectName.quote(sysId)));
	}

	
	public boolean _shouldFailWithSslError() {
		return false;
	}
	protected void fireUnrecoverableError(UnrecoverableNetworkProblemException unpe) {
		
		
	}
	public SearchResults search(Collection<String> machineNames,
											Collection<DbObjectTypeEnum> objectTypes,
											String searchString, int maxResults, 
											ISearchEngine.SearchSchemeEnum scheme, ISearchEngine.OrderingScheme order, UserContext userContext) {
		return search(machineNames, objectTypes, searchString, null, maxResults, scheme, order, userContext);
	}
	
	/**
	 * The overload without filters passes null filters. All search overloads go to the search
	 * engine with the caller's user context.
	 */
	public SearchResults search(Collection<String> machineNames,
									Collection<DbObjectTypeEnum> objectTypes,
									String searchString, Map<DbObjectTypeEnum, FilterAttribute> searchFilters,
									int maxResults, 
									ISearchEngine.SearchSchemeEnum scheme, ISearchEngine.OrderingScheme order, UserContext userContext) {
		return searchEngine.search(machineNames, objectTypes, searchString, searchFilters, maxResults, scheme, order, userContext);

	}
	public SearchResults search(List<SearchAttributes> searchAttributesList,
										int maxResults, ISearchEngine.SearchSchemeEnum scheme, ISearchEngine.OrderingScheme order, UserContext userContext) {
		return searchEngine.search(searchAttributesList, maxResults, scheme, order, userContext);
	}
	public long getSearchUpdateInterval() {
		return SEARCH_UPDATE_INTERVAL;
	}
	
	public void addSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) {
		systemsMonitoringListeners.add(listener);
	}
	
	public void removeSystemsMonitoringListeners(ISystemsMonitoringNotificationListener listener) {
		systemsMonitoringListeners.remove(listener);
	}
	
	/**
	 * Reads every summary row through the "*" prefix and keeps those whose object type is
	 * machine_status. is_connected counts as true only for the text true, ignoring case. An error
	 * is logged and the entries collected so far are returned.
	 */
	public Map<String, Boolean> getMachinesStatus() {
		Map<String, Boolean> machinesStatus = new HashMap<String, Boolean>();
		try {
			Map<String, Map<String, IMsmsParameterValue>> mapObjects = readObjects("*", DbObjectTypeEnum.SYSTEMS_SUMMARY);
			for (String key : mapObjects.keySet()) {
				if ("machine_status".equals(ParsingUtils.getObjectTypeFromObjectName(key))) {
					String machine = ParsingUtils.getSystemNameFromNestedObjectKey(key);
					boolean isConnected = Boolean.parseBoolean((String) mapObjects.get(key).get("is_connected").getValue());
					machinesStatus.put(machine, isConnected);
				}
			}
		} catch (Exception e) {
			log.error("performCall failed", e);
		}
		return machinesStatus;
	}
	
	/**
	 * Returns -1 when the machine is unknown, not rebuilding or distributing, has no
	 * machine_status row, has an empty percent or the read fails. Otherwise it returns the percent
	 * of the first machine_status row found.
	 */
	public int getMachineRebuildProgress(String machineId) {
		SystemState system = systemsManager.getSystem(machineId);
		if (system == null)
			return -1;
		
		if (!system.isRebuildingOrDistributing())
			return -1;
		
		try {
			Map<String, Map<String, IMsmsParameterValue>> machineSummary = readObjects(machineId, DbObjectTypeEnum.SYSTEMS_SUMMARY);
			for (String key : machineSummary.keySet()) {
				if ("machine_status".equals(ParsingUtils.getObjectTypeFromObjectName(key))) {
					String value = machineSummary.get(key).get("rebuild done percent").getValue().toString();
					// An empty value becomes -1. Non-numeric text throws, is caught below and also
					// gives -1.
					value = value.length() == 0 ? "-1" : value;
					return Integer.parseInt(value);
				}
			}
		} catch (Exception e) {
			log.error("Failed to get rebuild progress for machine " + machineId, e);
			return -1;
		}
		return -1;
	}
	
	/**
	 * Uses the same interval formula as addSystemMonitoringTask, so the task is rescheduled at its
	 * usual rate.
	 */
	public void forceSystemUpdate(SystemState systemState) {
		getScheduler().rescheduleReccuringTask(systemState, POLL_INTERVAL/ (SystemMonitoringTask.isDoubleupChangesGet ? 2 : 1));
	}
	
	/**
	 * Acts only on a known system that is neither authorized nor suspended. It clears the
	 * authentication data, sets a reloading delay of 1500 and sends a RESET transition.
	 */
	public void reauthMachine( String machineId) {
		SystemState sys = getManagerInstance().getSystem(machineId);
		if (sys == null || (sys.isUserAuthorized()) || sys.isSuspended())
			return;
		log.info("Re-auth machine. machineId:" + machineId);
		sys.resetAuthData();
		sys.setReloadingDelay(1500);
		sys.changeConnectionState(MonitoringState.Transition.RESET);
	}
	/**
	 * Returns false for an unknown or already suspended system. Otherwise it sends SUSPEND, clears
	 * the invalid change category, authentication data and certificate error, and flags the
	 * systems container as changed.
	 */
	public boolean suspendMachine(String machineId) {
		
		SystemState sys = getManagerInstance().getSystem(machineId);
		if (sys == null || sys.getState().equals(MonitoringState.State.SUSPENDED)) return false;
		sys.changeConnectionState(MonitoringState.Transition.SUSPEND);
		sys.setInvalidChangeCategory(false);
		sys.resetAuthData();
		sys.resetCertificateError();
		getManagerInstance().setContainerChanged();
		return true;
	}

	//returns true if the machine was suspended
	public boolean resumeMachine(String machineId) {
		SystemState sys = getManagerInstance().getSystem(machineId);
		if (sys == null || (! sys.getState().equals(MonitoringState.State.SUSPENDED))) return false;
		sys.changeConnectionState(MonitoringState.Transition.RESUME);
		getManagerInstance().setContainerChanged();
		return true;
	}
	
	public DBUtils getDB() {
		return this.db;
	}
	
	
	/**
	 * Returns null when the type has no conf-get fetch command, the command throws or the response
	 * is not OK. Otherwise it returns the parsed objects.
	 */
	private Map<String, Map<String, String>> fetchTemperatureFromSystem(SystemState systemState, DbObjectTypeEnum objectType) throws MsmsException {
		if (log.isDebugEnabled())
			log.debug(String.format("Updating temperature - [machineId=%s, type=%s]", systemState.getMachineId(), objectType.getDBName()));
		
		// TODO: return with proper code for not supported object
		String command = objectType.getConfGetFetchCommand();
		if (command == null) {
			log.error("Cannot fetch temperature - unsupported object(" + objectType + ")");
			return null;
		}
		SystemResponseData responseData = new SystemResponseData(true);
		boolean isCompressEnabled = systemState.isCompressEnabled();
		TemperatureSAXResponseHandler handler = new TemperatureSAXResponseHandler(
				responseData, isCompressEnabled);

		Object responseObject = null;
		try {
			responseObject = systemState.getSystemConnection().runAdminCommandH(command, isCompressEnabled , handler);
		} catch (Exception e) {
			log.error("Failed to fetch temperature from the system", e);
		}
		if (responseObject != null && responseObject.toString().equals("OK")) 
			return responseData.getResponseAsObjects();
		return null;
	}
	
	/**
	 * Disks are read and stored before modules, and each DB update fails on its own, so a failed
	 * disk update does not stop the module update.
	 */
	public void updateTemperature(SystemState systemState) throws MsmsException {
		Map<String, Map<String, String>> temperatures = fetchTemperatureFromSystem(systemState, DbObjectTypeEnum.DISK);
		try {
			db.updateDbObjects(null, systemState.getMachineId(), DbObjectTypeEnum.DISK, temperatures);
		} catch (DbException e) {
			log.error("Failed to update DB with disk temperatures", e);
		}
		
		temperatures = fetchTemperatureFromSystem(systemState, DbObjectTypeEnum.MODULE);
		try {
			db.updateDbObjects(null, systemState.getMachineId(), DbObjectTypeEnum.MODULE, temperatures);
		} catch (DbException e) {
			log.error("Failed to update DB with module temperatures", e);
		}
	}
	
	/**
	 * Runs one conf-get per path. Results without a key are skipped, and a later path with the
	 * same key overwrites an earlier one. All values go to the system definitions table in one
	 * update.
	 */
	public void updateConfiguredMaxObjects(SystemState systemState, String[] pathes) {
		Map<String, String> maxObjects = new HashMap<String, String>();
		for (String path: pathes) {
			//TODO use CONF_REFRESH_COMMAND
			SystemResponseData.SingleValueResult result = fetchConfiguredMaxObjects(systemState, SystemMonitoringTask.CONF_GET_COMMAND + path);
			if (result != null && result.getKey() != null)
				maxObjects.put(result.getKey(), result.getValue());
		}
		
		try {
			db.updateSystemDefsTable(systemState.getMachineId(), maxObjects, true);
		} catch (DbException e) {
			log.error("Failed to update DB with configured max performance class", e);
		}
	}
	
	private SystemResponseData.SingleValueResult fetchConfiguredMaxObjects(SystemState systemState, String command) {
		if (log.isDebugEnabled())
			log.debug(String.format("Updating configured max value - [machineId=%s, command=%s]", systemState.getMachineId(), command));
		
		SystemResponseData responseData = new SystemResponseData(true);
		boolean isCompressEnabled = systemState.isCompressEnabled();
		ConfiguredMaxObjectsSAXResponseHandler handler = new ConfiguredMaxObjectsSAXResponseHandler(responseData, isCompressEnabled);
		
		Object responseObject = null;
		try {
			responseObject = systemState.getSystemConnection().runAdminCommandH(command, isCompressEnabled , handler);
		} catch (Exception e) {
			log.error("Failed to fetch configured max perforance classes from the system", e);
		}
		if (responseObject != null && responseObject.toString().equals("OK")) 
			return responseData.getSingleValueResult();
		return null;
	}
	
	public void updateTemperatureThresholds(SystemState systemState) {
		if(!DbObjectTypeEnum.SYSTEM_TEMPERATURE.supports(systemState))
			return;
		Map<String, Integer> temperatureThresholds = fetchTemperatureThresholds(systemState);
		systemState.setTemperatureThresholds(temperatureThresholds);
	}
	
	/**
	 * Reads one fixed configuration path. null comes back when the command throws or the reply is
	 * not OK.
	 */
	private Map<String, Integer> fetchTemperatureThresholds(SystemState systemState) {
		String path = "cluster_hw_config.system_temperature_data";
		String command = SystemMonitoringTask.CONF_GET_COMMAND + path;
		if (log.isDebugEnabled())
			log.debug(String.format("fetching temperature thresholds - [machineId=%s, command=%s]", systemState.getMachineId(), command));
		
		SystemResponseData responseData = new SystemResponseData(true);
		boolean isCompressEnabled = systemState.isCompressEnabled();
		SystemTemperatureThresholdsSAXResponseHandler handler = new SystemTemperatureThresholdsSAXResponseHandler(responseData, isCompressEnabled);
		
		Object responseObject = null;
		try {
			responseObject = systemState.getSystemConnection().runAdminCommandH(command, isCompressEnabled , handler);
		} catch (Exception e) {
			log.error("Failed to fetch temperature thresholds", e);
		}
		if (responseObject != null && responseObject.toString().equals("OK")) {
			Map<String, Integer> thresholds = handler.getThreshold();
			return thresholds;
		}
		return null;
	}
	
	/**
	 * Lists only managed volumes by adding managed=yes to the volume list command, and parses the
	 * reply with the volume parser. Fetch and DB failures are logged and end the call.
	 */
	public void updateManagedVolumes(SystemState system) {
		String command = DbObjectTypeEnum.VOLUME.getListCommandName() + " " + LIST_MANAGED_VOLUMES_ARGUMENT;
		if (log.isDebugEnabled())
			log.debug("Fetching managed volumes from  system " + system.getMachineId());
		
		SystemResponseData responseData = new SystemResponseData(true);
		boolean isCompressEnabled = system.isCompressEnabled();
		SAXResponseHandler handler = DbObjectTypeEnum.VOLUME.getParser(db, system, responseData, isCompressEnabled);

		Object responseObjects = null;
		try {
			responseObjects = system.getSystemConnection().runAdminCommandH(command, isCompressEnabled , handler);
		} catch (Exception e) {
			log.error("Failed to fetch managed volumes", e);
			return;
		}
		if (responseObjects != null && responseObjects.toString().equals("OK")) {
			// A system that has not finished loading is skipped even after a good response, so
			// partial data is not stored.
			if (!system.isLoaded())
				return;
			
			UserContext userContext = UserContext.getContext(system.getSystemConnection().getUsername());
			try {
				db.updateManagedVolumes(responseData, system, this, userContext);
			} catch (MsmsException e) {
				log.error("Failed to update managed volumes in db. System=" + system.getMachineId(), e);
				return;
			}
			if (log.isDebugEnabled())
				log.debug("Managed volumes on system " + system.getMachineId() + " were updated successfully");
		}
		else
			log.error("Failed to fetch managed volumes. Error: " + responseObjects);
	}


	/**
	 * This getter and getCapacitySamplerTask return null here; a subclass supplies capacity
	 * planning.
	 */
	public CapacityDataManagerCSV getCapacityDataManager() {
		return null;
	}


	public CapacitySamplerTask getCapacitySamplerTask() {
		return null;
	}

	protected void loadDomainsTable(SystemState systemState) throws MsmsException {
		objectsDomainManager.loadDomainsData(systemState);
	}
	
	public void setUserPrivileges(UserContext userContext, 
			SystemState systemState, 
			String userCategory, 
			boolean isGlobalDomainAdmin,
			Collection<String> domainUids) {
		userPrivilegesManager.setUserPrivileges(userContext, systemState, userCategory, isGlobalDomainAdmin, domainUids);
	}
	
	public IUserPrivilegesManager getUserPrivilegesManager() {
		return userPrivilegesManager;
	}
	
	public IObjectsDomainManager getObjectsDomainManager() {
		return objectsDomainManager;
	}


	/**
	 * The persistent-database methods below are empty defaults: null database, empty lists, false
	 * and no-ops.
	 */
	public APersistentDatabase getPersistentDatabase() {
		return null;
	}

	public List<IDBObject> readRawObjects(PersistentDbObjectTypeEnum type) throws SQLException {
		return new ArrayList<IDBObject>();
	}
	
	public List<IDBObject> readRawObjects(String systemID, PersistentDbObjectTypeEnum type) throws SQLException {
		return new ArrayList<IDBObject>();
	}
	
	public void reloadObjectsToCache(PersistentDbObjectTypeEnum type) throws SQLException {
	}

	public boolean isPersistentObjectsChanged(Collection<PersistentDbObjectTypeEnum> persistentObjectTypes, long index) {
		return false;
	}

	public void backupDatabase(String backupDir) throws MsmsException {		
	}


	/**
	 * Re-reads the persistent-id flag that is otherwise fixed at class load.
	 */
	static public void reloadMSMSConfForTests() {
		useSystemIDAsPersistentID = MSMSConf.getConf().getPropertyAsBoolean("use_system_id_as_persistent_id", false);
	}

	public MishmashMapResponse performDbOperation(String reqId, DbOperation<?> operation, IUserAuthData userAuthData) {
		return null;
	}

	public Map<DbObjectTypeEnum, Integer> getAssociationsCounters(String systemId, String domainId, List<DbObjectTypeEnum> types) {
		return objectsDomainManager.getAssociationsCounters(systemId, domainId, types);
	}

	/**
	 * The privileges are moved under the state's own user context, while the DB update uses the
	 * caller's context.
	 */
	protected void updateMachineId(UserContext userContext, SystemState systemState, String oldMachineId) throws DbException {
		UserContext realContext = UserContext.getContext(systemState.getUsername());
		userPrivilegesManager.updateMachineId(realContext, systemState.getMachineId(), oldMachineId);
		db.updateMachineOldId(userContext, systemState, oldMachineId);
	}

	/**
	 * Searches by system name with no result limit, then keeps only exact name matches, so a
	 * result whose name merely resembles the query does not count.
	 */
	private boolean isObjectExistsInSearchEngine(String systemId, DbObjectTypeEnum objectType, String objectName, UserContext userContext) {
		
		SearchResults objects = searchEngine.search(systemId == null ? null : Collections.singleton(systemId),
								 				    objectType == null ? null : Collections.singleton(objectType),
								 				    objectName,
								 				    Integer.MAX_VALUE,
								 				    ISearchEngine.SearchSchemeEnum.SYSTEM_NAME,
								 				    ISearchEngine.OrderingScheme.ASCENDING,
								 				    userContext);
		if (objects != null) {
			for (Map<String, String> object : objects.getResults()) {
				String name = object.get("name");
				if (name != null && name.equals(objectName))
					return true;
			}
		}

		return false;
	}

	/**
	 * Reads the type's raw rows for the system and compares each name field with the one given. A
	 * DB error is logged and reported as not found.
	 */
	private boolean isObjectExistsInDb(String systemId, DbObjectTypeEnum objectType, String objectName, UserContext userContext) {
		try {
			Collection<IDBObject> objects = readRawObjects(userContext, systemId, objectType);
			for (IDBObject object : objects) {
				if (objectName != null && objectName.
						equals(object.getFieldValue("name")))
					return true;
			}
		} catch (DbException e) {
			log.error("Failed to read objects", e);
		}
		return false;
	}

	/**
	 * The robot user's context is used whenever it exists, and the caller's user otherwise.
	 * Searchable types are checked in the search engine, others in the DB.
	 */
	public boolean isObjectExists(String systemId, DbObjectTypeEnum objectType, String objectName, IUserAuthData userAuthData) {
		
		String robotUser = MsAdminAuthentication.getInstance().getRoboCredentials().getUsername();
		UserContext userContext = UserContext.getContext(robotUser != null ? robotUser : userAuthData.getUsername());

		if (searchEngine.isSearchable(objectType))
			return isObjectExistsInSearchEngine(systemId, objectType, objectName, userContext);
		else
			return isObjectExistsInDb(systemId, objectType, objectName, userContext);
	}
	
	public void updateDomainObjectCounters(String systemId, Map<String, IMsmsParameterValue> map, UserContext context) {
		db.updateDomainObjectCounters(systemId, map, context);
	}

	public void updateDomainAggregatedData(String systemId, Map<String, IMsmsParameterValue> map, UserContext context) throws DbException {
		db.updateDomainAggregatedData(systemId, map, context);
	}

	public void updateDomainUnclearedEventsCount(UserContext userContext, String machineName, Map<String, IMsmsParameterValue> map) throws DbException {
		db.updateDomainEventsCount(userContext, machineName, map);
	}

	public boolean hasDomains(String systemId) {
		return db.getNumberOfObjectsInSystem(systemId, DbObjectTypeEnum.DOMAIN,  UserContext.getContext()) > 0;
	}

	/**
	 * Only a global admin on a system that has at least one domain sees the global domain. Missing
	 * privilege data for the user or the system gives false.
	 */
	public boolean isShowGlobalDomain(String systemId, UserContext userContext) {
		Map<String, UserOnSystemPrivileges> userPrivileges = userPrivilegesManager.getUserPrivileges(userContext);
		if (userPrivileges == null)
			return false;
		UserOnSystemPrivileges userOnSystemPrivileges = userPrivileges.get(systemId);
		if (userOnSystemPrivileges == null)
			return false;
		return userOnSystemPrivileges.isGlobalAdmin() && hasDomains(systemId) ;
	}
	public String getTargetIdBySystemId( String srcSystemId, String targetSystemId) {
		return targetsMappings.getTargetIdBySystemId(srcSystemId, targetSystemId);
	}
	
	public String getSystemIdByTargetId( String srcSystemId, String targetId) {
		return targetsMappings.getSystemIdByTargetId(srcSystemId, targetId);
	}

	/**
	 * For systems below version 11.0 a decimal id is turned into hexadecimal, so "255" becomes
	 * "ff" and a negative number gives its two's-complement form. Null, unknown systems, version
	 * 11.0 or higher and non-numeric values are returned unchanged.
	 */
	public String getNumericIDValueAsHexadecimal(String systemId, String value) {
		String res = value;
		if (value == null)
			return value;
		SystemState system = getSystem(systemId);
		if (system == null) {
			if (log.isDebugEnabled())
				log.debug("System not found in monitor: " + systemId);
			return value;
		}
		
		VersionRange.VersionEnum version = system.getSystemVersionEnum();
		if(!version.isHigherOrEquals(VersionRange.VersionEnum.Version_11_0)) {
			try {
				long valueAsDecLong = Long.parseLong(value);
				res = Long.toHexString(valueAsDecLong);
			}
			catch (NumberFormatException e) {
				if (log.isDebugEnabled())
					log.debug("Failed to translate mirror id from deicmal to hexadecimal: " + value);
			}
		}
		return res;
	}

	public boolean sendCustomEventToSystemWithRetries(String systemId, String eventDescription, String eventSeverity, int retries) {
		return sendCustomEventToSystemWithRetries(systemId, eventDescription, eventSeverity, false/*isInternal*/, retries);
	}
	
	/**
	 * Synchronized on the monitor, so only one custom event is sent at a time across all systems.
	 * Status 0 means success. Between attempts the delay doubles: retries=3 tries, then sleeps
	 * 1000 ms, tries, sleeps 2000 ms, tries and returns false. Retries of 0 or 1 allow a single
	 * attempt.
	 */
	public synchronized boolean sendCustomEventToSystemWithRetries(String systemId, String eventDescription, String eventSeverity, boolean internal, int retries) {
		SystemState system = getSystem(systemId);
		String command = "custom_event description=" + eventDescription + " severity=" + eventSeverity;
		if (internal && system.isSDS())
			command += " internal=yes";
		int attempts = 0;
		long sleepTime = 1000;
		SystemResponseData responseData = new SystemResponseData(true);
		boolean isCompressEnabled = system.isCompressEnabled();
		SAXResponseHandler handler = new SAXResponseHandler(null, responseData, false, isCompressEnabled);
		handler.init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, "custom_event", null); 
		
		Object responseObject = null;		
		do {
			try {
				responseObject = system.getSystemConnection().runAdminCommandH(command, isCompressEnabled , handler);
			} catch (Exception e) {
				log.error("Failed to send custom event to system: " + systemId, e);
			}
			
			if(responseObject != null && handler.getData() != null) {
				if(handler.getData().getStatus().equals("0")) {
					return true;
				}
				else {
					log.error("Failed to send custom event to system: " + systemId + ", status=" + handler.getData().getStatusStr());
				}
			}
			
			attempts++;
			if(attempts < retries) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the loop goes on with the next attempt.
					Thread.currentThread().interrupt();
				}
				sleepTime *= 2;
			}
		} while (attempts < retries);
	 
		return false;
	}
	
	/**
	 * A missing or empty msms_uid is replaced by a random UUID. It is saved to the customized
	 * configuration, with a failed save only logged, and set in memory so later calls return the
	 * same value.
	 */
	private String getMsmsUid() {
		String msmsUid = MSMSConf.getConf().getProperty("msms_uid");
		if (msmsUid == null || msmsUid.isEmpty()) {
			UUID uid = UUID.randomUUID();
			msmsUid = uid.toString();
			if(!MSMSConf.saveCustomizedConf("msms_uid", msmsUid))
				log.error("Failed to save MSMS configuration");
			MSMSConf.getConf().setProperty("msms_uid", msmsUid);
		}
		return msmsUid;
	}
}
