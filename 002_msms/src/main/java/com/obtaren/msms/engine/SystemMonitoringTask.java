/*
 * Runs the monitoring life cycle of one system held in a SystemState. init resets the connection
 * state, prepares the connection and waits for credentials, then fetches the version and
 * configuration. It then reloads every DbObjectTypeEnum in order and runs a first periodic update.
 * Each doRun call either stops at the first blocking state (no password, incompatible, suspended,
 * unauthorized, certificate, error, disabled), re-runs init from that state, or performs a
 * periodic update. Slower refreshes are throttled by per-instance timestamps. An optional
 * semaphore is released at most once, on success or failure, so its waiter is not left blocked.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsIncompatibleVersionException;
import com.obtaren.core.Retry;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.MonitoringState;
import com.obtaren.core.state.MonitoringState.Transition;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.SystemThread;
import com.obtaren.core.state.VersionRange.VersionEnum;
import com.obtaren.msms.MsmsOperationForbiddenForUser;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.cscg_and_cssg.CscgAndCssgManager;
import com.obtaren.msms.cscg_and_cssg.SnapGroupsChangesManager;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.engine.tasks.Task;
import com.obtaren.statistics.StatisticsManager;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

class SystemMonitoringTask extends Task {
    /**
     * Used in two places: in init as the auth error text, and in doRun as the not-polling reason
     * sent to statistics.
     */
    private static final String PASSWORD_IS_EMPTY_REASON = "password is empty";

	public static final String LOADING_STRING = "Finished Loading...";

	static final Logger log = Logger.getLogger(SystemMonitoringTask.class);

	/**
	 * Compared against System.currentTimeMillis(); init sets it to the current time, so event
	 * definitions are first refreshed one full interval after init.
	 */
	private long lastEventDefTime = 0; // last time event definitions where
										// updated

	private static long EVENTS_DEF_INTERVAL = MSMSConf.getConf().getPropertyAsLong("eventsDefIntervalInSeconds", 5) * 1000;

	/**
	 * Reset together with lastEventDefTime in init, so the first temperature fetch on systems
	 * below 11.6 also waits a full interval.
	 */
	private long lastTemperatureFetchTime = 0; // last time fetching system's
												// temperature

	private long lastManagedVolumesTaskRun = -1;
	
	/**
	 * Starts at 0, so the first loaded periodic pass on an 11.2+ system fetches the 11.2
	 * configuration paths at once.
	 */
	private long lastConfPathsUpdateTimeV11_2 = 0;

	/**
	 * Same scheme as the 11.2 timestamp, used only for 11.6+ systems.
	 */
	private long lastConfPathsUpdateTimeV11_6 = 0;

	/**
	 * Zero start means system temperature is fetched on the first loaded periodic pass.
	 */
	private long lastSystemTemperatureTime = 0;

	/**
	 * Zero start means thresholds are also fetched on the first loaded periodic pass.
	 */
	private long lastSystemTemperatureThresholdsTime = 0;

	/**
	 * Every interval constant is read once at class load in seconds and multiplied by 1000 to
	 * compare with millisecond timestamps; default 5 becomes 5000 ms.
	 */
	private static long SYSTEM_TEMPERATURE_INTERVAL = MSMSConf.getConf().getPropertyAsLong("sysTemperatureIntervalInSeconds", 5) * 1000;

	/**
	 * Default 5 s, giving 5000 ms between threshold refreshes.
	 */
	private static long SYSTEM_TEMPERATURE_THRESHOLDS_INTERVAL = MSMSConf.getConf().getPropertyAsLong("sysTemperatureThresholdIntervalInSeconds", 5) * 1000;

	/**
	 * Default 60 s (60000 ms); used only for systems below 11.6, which take the updateTemperature
	 * path.
	 */
	private static long TEMPERATURE_FETCH_INTERVAL = MSMSConf.getConf().getPropertyAsLong("temperatureFetchIntervalInSeconds", 60) * 1000;

	/**
	 * One interval governs both configuration path lists, each tracked by its own timestamp.
	 */
	private static long MAX_CONFIGURED_PERF_CLASS_FETCH_INTERVAL = MSMSConf.getConf().getPropertyAsLong("maxConfiguredPerfClassFetchIntervalInSeconds", 60) * 1000;

	/**
	 * When true, a system reporting an invalid change category is moved to disabled with an ERROR
	 * transition during the periodic update.
	 */
	private static boolean STOP_MONITOR_INVALID_CHANGES = MSMSConf.getConf().getPropertyAsBoolean("stopMonitorSystemsWithInvalidChanges", true);

	/**
	 * When false (the default), SDS systems have their admin default password status refreshed on
	 * every full periodic pass.
	 */
	private static boolean IGNORE_ADMIN_DEFAULT_PASSWORD_CHECK = MSMSConf.getConf().getPropertyAsBoolean("ignoreAdminDefaultPassword", false);

	public static String CONF_GET_COMMAND = "conf_get path=";

	/**
	 * Passed to msmsMonitor.updateConfiguredMaxObjects for 11.2+ systems.
	 */
	private static String[] CONF_PATHS_FOR_DEFS_UPDATES_VERSION_11_2 =	{ "storage.internal.mirroring.params.num_of_definable_mirrored_volumes",
																		"storage.conf.max_performance_classes" };
	/**
	 * Passed to msmsMonitor.updateConfiguredMaxObjects for 11.6+ systems only.
	 */
	private static String[] CONF_PATHS_FOR_DEFS_UPDATES_VERSION_11_6 =	{ "storage.internal.volume.params.num_of_definable_compressed_volumes",
																		"storage.internal.volume.params.max_system_compressed_capacity_in_partitions" };

	/**
	 * Default 21600 s is 21,600,000 ms; this interval applies only when the authentication center
	 * is disabled and LDAP mode is active.
	 */
	private static long REAUTH_INTERVAL_FOR_AUTHORIZED = MSMSConf.getConf().getPropertyAsLong("reauth_interval_authorized_seconds_direct_mode", 21600 /*6 hours*/) * 1000;


	/**
	 * Starts at construction time, so the first periodic re-authorization can happen only a full
	 * interval after the task is created.
	 */
	private long lastReauthTime = System.currentTimeMillis();

	final MsmsMonitor msmsMonitor;

	private final SystemThread systemThread;

	/**
	 * Not final because both release sites set it to null after releasing; this caps the releases
	 * from this task at one.
	 */
	private Semaphore semaphore;

	private final SystemState systemState;

	/**
	 * Alternates on each periodic update when isDoubleupChangesGet is set, so the heavy part runs
	 * every other call.
	 */
	private boolean isFullPeriodicExecuted = false;
	
	/**
	 * Any value other than a case-insensitive "true" turns off the alternation, and every periodic
	 * update then does the full pass.
	 */
	public static boolean isDoubleupChangesGet = "true".equalsIgnoreCase(MSMSConf.getConf().getProperty("isDoubleupChangesGet", "true"));

	/**
	 * Set once machine data has been cleaned after the grace time; init clears it so a new cycle
	 * can clean again.
	 */
	private boolean systemDataCleaned = false;
	
	/**
	 * Set once alerts have been removed; init clears it as well.
	 */
	private boolean systemAlertsCleaned = false;	
	
	/**
	 * Default 300 s, so at most one managed-volumes task is scheduled per 300,000 ms.
	 */
	private static long MANAGED_VOLUMES_UPDATE_INTERVAL = MSMSConf.getConf().getPropertyAsLong("managedVolumesUpdateIntervalInSeconds", 300) * 1000; // every 5 minutes

	/**
	 * The semaphore may be null; when it is given, it is released once initial configuration
	 * loading ends or init finishes.
	 */
	public SystemMonitoringTask(MsmsMonitor msmsMonitor, SystemThread systemThread, SystemState systemState, Semaphore semaphore) {
		super(String.format("{SystemMonitoringTask - %s}", systemState.getMachineName()));
		this.msmsMonitor = msmsMonitor;
		this.systemThread = systemThread;
		this.systemState = systemState;
		this.semaphore = semaphore;
	}

	@Override
	protected void init() {
		// Starts true so an early return for a suspended system does not trigger cleanup. It
		// becomes false only after configuration loads and true again after the first periodic
		// update. A failure in between therefore makes the finally block remove partially loaded
		// data.
		boolean isAllDataLoaded = true;
		try {
		    log.info("Init of system. system:" + systemState.getMachineId());
			systemState.setTimeAdded(System.currentTimeMillis());
			// One clock reading feeds both timestamps, deferring event definition and temperature
			// refreshes by a full interval.
			lastTemperatureFetchTime = this.lastEventDefTime = System.currentTimeMillis();
			
			// Returning here still runs the finally block, which releases the semaphore and
			// records the initialization time.
			if (systemState.isSuspended()) {
				log.info("system is suspended - skip init. system:" + systemState.getMachineId());
				return;
			}

			systemState.changeConnectionState(MonitoringState.Transition.RESET);
			systemState.setUpnAndDomains(false);
			
			// Must come before any fetch: it creates the connection and then waits on msmsMonitor
			// for this machine's credentials.
			prepareSystemConnectionAndWaitForStartSignal();
			
			// Runs with the flags from the previous cycle before they are reset. Later blocking
			// states in doRun can then clean once more in this cycle.
			cleanDisconnectedSystemDataIfNeeded();
			systemDataCleaned = false;
			systemAlertsCleaned = false;
			isFullPeriodicExecuted = false;
			boolean configurationLoaded = false;
			long time = 0;
			try {
				long currentTime = System.currentTimeMillis();

				// An empty password only records an auth error here; loading still proceeds, and
				// doRun later disables the system for it.
				if (systemState.getPassword().isEmpty()) {
					systemState.setOtherAuthError(PASSWORD_IS_EMPTY_REASON);
				}
				
				// This call releases the semaphore in its own finally, so the waiter is unblocked
				// once configuration loading ends, whether or not it succeeded.
				configurationLoaded = initialSystemConnectionInitialization();
				addLastNetworkAccessDuration(System.currentTimeMillis() - currentTime);
				// False from systemState.load() becomes an MsmsException, which the catch below
				// turns into a PROBLEM transition.
				if (!configurationLoaded) {
					throw new MsmsException("failed initial fetch of system configuration", systemState.getS_lastState());
				}
				// Removes any previously stored data for this machine before the baseline is
				// reloaded from scratch.
				cleanMachineInfo();
				isAllDataLoaded = false;
				MsAdminAuthentication.getInstance().handleRobotPwValid(systemState.getMachineId());
				msmsMonitor.initVersion(systemState);
				// Loads every object type; it can return early if the system is removed, disabled
				// or no longer monitored.
				loadObjectsForMachine(systemState);
				time = System.currentTimeMillis();
				// isFullPeriodicExecuted was just reset to false, so this first update always
				// takes the full branch.
				performPeriodicUpdate();
				isAllDataLoaded = true;
				updateSystemStatus();

				if (log.isDebugEnabled()) {
					log.debug(systemState.getMachineName() + " got changes, started at " + time + " and lasted " + (System.currentTimeMillis() - time));
				}
				
				// Both managers may be absent (null instance); each is checked before use.
				CscgAndCssgManager cscgAndCssgManager = CscgAndCssgManager.instance();

				if (cscgAndCssgManager != null) {
					long cleanPersistentDBStart = System.currentTimeMillis();
					// Clean persistent DB of objects that no longer exist on the system
					cscgAndCssgManager.deleteNonExistingSystemObjectFromDB(systemState.getMachineId());
					if (log.isDebugEnabled()) {
						log.debug(systemState.getMachineName() + " clean persistent DB started at " +
											cleanPersistentDBStart + " and lasted " + (System.currentTimeMillis() - cleanPersistentDBStart));
					}
				}

				if (SnapGroupsChangesManager.instance() != null) {
					SnapGroupsChangesManager.instance().addSystem(systemState.getMachineId());
				}

			} catch (InterruptedException ie) {
				log.warn("loading of |" + systemState.getMachineId() + "| interrupted.");
				systemState.changeConnectionState(MonitoringState.Transition.ERROR);
			} catch (Exception e) {
				log.warn("loading of |" + systemState.getMachineId() + "| failed", e);
				systemState.changeConnectionState(MonitoringState.Transition.PROBLEM);
			}


		} finally {
			// Runs only when loading failed after isAllDataLoaded became false, so partial
			// baseline data is not left in the database.
			if (!isAllDataLoaded){
			    cleanMachineInfo();
			}
			// Non-null only if initial loading never reached its finally block, for example after
			// the suspended return or a failure while waiting for credentials.
			if (semaphore != null) {
				log.warn("releasing init semaphore for |" + systemState.getMachineName() + "| probably a due to a problem");
				semaphore.release();
				semaphore = null;
				if (log.isDebugEnabled()) {
					log.debug("SystemMonitoringTask after release a permit: " + systemState.getMachineName());
				}
			}
			log.info("THREAD ID: " + Thread.currentThread().getId() + " finished init of "
					+ "|" + systemState.getMachineId() + "|");
			systemState.setTimeInitialized(System.currentTimeMillis());
		}

	}

	/**
	 * Machine data is removed only after the disconnect grace time has passed, while alerts are
	 * removed on the first call with no grace. The flags keep each removal to once per init cycle.
	 */
	private void cleanDisconnectedSystemDataIfNeeded() {
		// check if we need to clean system's data
		if (!systemState.isDisconnectedSystemInGraceTime() && !systemDataCleaned) {
			log.info("Removing disconnected system data after grace time has passed.");
			cleanMachineInfo();
			systemDataCleaned = true;
		}
		
		if (!systemAlertsCleaned) {
			log.info("Removing disconnected system alerts - no grace time");
			cleanSystemAlerts();
			systemAlertsCleaned = true;
		}		
	}
	
	/**
	 * Alerts are removed through msmsMonitor under the context from UserContext.getContext(null),
	 * the same context used for the other database calls here.
	 */
	private void cleanSystemAlerts() {
		msmsMonitor.cleanObject(systemState.getMachineId(), DbObjectTypeEnum.ALERT, UserContext.getContext(null));		
		
	}

	/**
	 * The order matters: the version must be known before the 11.5 check guarding
	 * validateDesignatedUser. Permissions and the status reset precede systemState.load(), whose
	 * result is returned.
	 */
	private boolean initialSystemConnectionInitialization() throws MsmsException, UnrecoverableNetworkProblemException {
		boolean configurationLoaded = false;
		String machineId = systemState.getMachineId();
		try {
			systemState.changeConnectionState(MonitoringState.Transition.START_LOADING);
			systemState.fetchVersionFromSystem();
			systemState.fetchSoftwarePIDFromSystem();
			log.info("finished getting version|" + systemState.getMachineName() + "| took " + (System.currentTimeMillis() - systemState.getTimeAdded())
					+ "ms");
			// The designated-user check runs only when a robot user name exists and the system
			// supports 11.5.
			String robotUser = MsAdminAuthentication.getInstance().getRoboCredentials().getUsername();

			if (robotUser != null && systemState.isSupportingVersion(VersionEnum.Version_11_5)) {
				systemState.validateDesignatedUser(robotUser);
			}
			
			systemState.updateUserPermissions();
			systemState.reset();
			log.info("finished loading status for |" + systemState.getMachineName() + "| took "
					+ (System.currentTimeMillis() - systemState.getTimeAdded()) + "ms");

			configurationLoaded = systemState.load();
			log.info("finished loading config for |" + systemState.getMachineName() + "| took "
					+ (System.currentTimeMillis() - systemState.getTimeAdded()) + "ms");

		} finally {
			// First of the two semaphore release sites; nulling the field stops init's finally
			// from releasing again.
			if (semaphore != null) {
				if (log.isDebugEnabled()) {
					log.debug("SystemMonitoringTask before release a permit: " + systemState.getMachineName());
				}
				log.info("finished adding |" + systemState.getMachineName() + "| took "
						+ (System.currentTimeMillis() - systemState.getTimeAdded()) + "ms");
				semaphore.release();
				semaphore = null;
				if (log.isDebugEnabled()) {
					log.debug("SystemMonitoringTask after release a permit: " + systemState.getMachineName());
				}
			}
			// The machine id read at entry can differ after loading. Example: if it was A and is
			// now B, and loading did not fail, the database rows tied to A are updated to the new
			// state, data for A is cleaned, and statistics move from A to B.
			if (!systemState.getMachineId().equals(machineId) && !systemState.isFailedLoading()) {
				log.info("Detected change of machine Id: was |" + machineId + "| now: |" + systemState.getMachineId() + "|");

				msmsMonitor.db.updateMachineOldId(UserContext.getContext(null), systemState, machineId);
				msmsMonitor.cleanMachineInfo(machineId);
				StatisticsManager.getInstance().changeSystemId(machineId, systemState.getMachineId());
			}
			// The JMX bean is registered only for a system that is not removed and is still
			// monitored; registerBean skips an existing name.
			if (! (systemState.isRemoved())) {
				if (msmsMonitor.isMonitoringSystem(systemState.getMachineId())) {
					registerBean(systemState, msmsMonitor);
				}
			}
		}
		return configurationLoaded;
	}

	/**
	 * The connection is created only to be sure it exists; the time taken counts as network access
	 * duration.
	 */
	private void prepareSystemConnectionAndWaitForStartSignal() {
		long currentTime = System.currentTimeMillis();
		systemState.getSystemConnection(); // creating the connection only to
		// make sure it is actually initialized
		// and available.
		addLastNetworkAccessDuration(System.currentTimeMillis() - currentTime);

		msmsMonitor.waitForUserCredentials(systemState.getMachineId());
	}

	/**
	 * Checks blocking states in a fixed order, and the first match returns without polling. Only a
	 * removed system makes this return false. Any reason set in notPollingReason is recorded by
	 * the finally block as a failed poll with that reason.
	 */
	@Override
	protected boolean doRun() {
		String notPollingReason = null;
        if (systemState.isRemoved()) {
		// don't enter if removed
			return false;
		}
		try {
			try {
				// An empty password clears auth data and disables the system with NO_PASSWORD on
				// every pass until a password is set.
				if (systemState.getPassword().isEmpty()) {
		            notPollingReason = PASSWORD_IS_EMPTY_REASON;
		            systemState.resetAuthData();
		            systemState.moveToDisableState(notPollingReason, Transition.NO_PASSWORD);
					return true;
				}
				
				// An incompatible system is held back unless the monitor says to keep trying or
				// the last error was a connection error.
				if (systemState.isIncompatibleVersion() && !msmsMonitor.keepTryingOnIncompatible() && !systemState.isLastErrorConnectionError()) {
					notPollingReason = "NotCompatible";
					if (log.isDebugEnabled()) {
						log.debug("system " + systemState.getMachineId() + " is in incompatible state, and is being held back");
					}
					return true;
				}

				if (systemState.isSuspended()) {
					if (log.isDebugEnabled()) {
					    log.debug("not polling suspended machine, state: |" + systemState.getMachineId() + "| status: |"
								+ systemState.getSystemConnectionStatus() + "|");
					}
					notPollingReason = "Suspended";
					// Suspended systems still get their disconnected data and alerts cleaned as
					// the grace time expires.
					cleanDisconnectedSystemDataIfNeeded();
					return true;
				}
				// After a robot password change, auth data is reset and init re-runs within this
				// same doRun call.
				if (systemState.isRoboChanged()) {
					log.info("Start to init machine - after robo pw was changed." + systemState.getMachineName());
					systemState.resetAuthData();
					systemState.moveToDisableState("Robot user pw change", MonitoringState.Transition.RESET_PW);
					notPollingReason = "RobotPwdChanged";
					init();
					return true;
				}

				if (!systemState.isUserAuthorized()) {
					if (log.isDebugEnabled()) {
						log.debug("not poling machine, because of login failure: " + systemState.getMachineId());
					}
					notPollingReason = "NotAuth";
					// After enough time since the failed authentication, auth is reset and init
					// retried; until then only data cleaning runs.
					if (systemState.isEnoughTimePassedSinceAuthentication()) {
						systemState.resetAuthData();
						systemState.moveToDisableState("Re-authenticate not authorized user." , MonitoringState.Transition.RESET);
						// move to reset and retry the initialization
						init();

					} else {
						cleanDisconnectedSystemDataIfNeeded();
					}
					return true;
				}
			
				// No notPollingReason is set here, so this case records no failed-poll statistic,
				// although data cleaning still runs.
				if (systemState.isCertificateProblem()) {
					if (log.isDebugEnabled()) {
						log.debug("not polling machine, because the certificates to the system is not trusted.");
					}
					cleanDisconnectedSystemDataIfNeeded();
					return true;
				}

				if (systemState.getState() == MonitoringState.State.ERROR) {
					notPollingReason = "Error";
					if (log.isDebugEnabled()) {
						log.debug("not polling machine, because of error state: |" + systemState.getMachineId() + "| status: |"
								+ systemState.getSystemConnectionStatus() + "|");
					}
					// Data cleaning is skipped while the system data is marked invalid.
					if (!systemState.isSystemDataInvalid()) {
						cleanDisconnectedSystemDataIfNeeded();
					}
					return true;
				}

				if (systemState.isDisabled()) {
					notPollingReason = "Disabled";
					// A disabled system is re-initialized only after enough time has passed since
					// it was disabled; until then each pass just logs.
					if (systemState.isEnoughTimePassedSinceDisabled()) {
						if (log.isDebugEnabled()) {
							log.debug("Start to init machine - after it was disabled." + systemState.getMachineName());
						}
						init();
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Waiting to init machine - due to disable." + systemState.getMachineName());
						}
					}

					return true;
				}
				// Zeroed so the duration added during this periodic update reflects this pass
				// only.
				setLastNetworkAccessDuration(0);
				performPeriodicUpdate();
				// Reached only when performPeriodicUpdate returns normally; the catches below
				// record "Failed" instead.
				StatisticsManager.getInstance().setSuccessPollData(systemState.getMachineId(), System.currentTimeMillis(), "Ok");
				return true;
			} catch (MsmsIncompatibleVersionException e) {
				log.error("failure processing system. not retrying: " + systemState.getMachineId(), e);
				systemState.setS_lastState("Incompatible Version");
				systemState.setLoadingFailure(e);
				StatisticsManager.getInstance().setFailedPollData(systemState.getMachineId(), System.currentTimeMillis(), "Failed");
			} catch (Exception e) {
				log.error("failed getting state of system: " + systemState.getMachineId(), e);
				systemState.setLoadingFailure(e);
				StatisticsManager.getInstance().setFailedPollData(systemState.getMachineId(), System.currentTimeMillis(), "Failed");
			}
		} finally {
			// Runs after every pass, including early returns, so the stored status follows the
			// latest state; a DbException is only logged.
			try {
				updateSystemStatus();
			} catch (DbException e) {
				log.warn("while updating machine status", e);
			}
			systemState.handleCaseUserNotAuthorized();
			if (notPollingReason != null) {
				StatisticsManager.getInstance().setFailedPollData(systemState.getMachineId(), System.currentTimeMillis(), notPollingReason);
			}
		}
		return true;
	}
	
	/**
	 * Writes the status only while the system is still monitored, using the display text built by
	 * MsmsMonitor.getUserDisplayMessageText.
	 */
	private void updateSystemStatus() throws DbException {
		if (msmsMonitor.isMonitoringSystem(systemState.getMachineId())) {
			msmsMonitor.db.updateStatus(UserContext.getContext(null),
										systemState.getMachineId(),
										MsmsMonitor.getUserDisplayMessageText(systemState),
										systemState,
										false);
		}
    }

	/**
	 * perform the periodic updates of the system
	 * 
	 * @throws MsmsException
	 */
	private void performPeriodicUpdate() throws MsmsException {
		try {
			// Re-checked on every call because the system can stop being monitored between passes.
			if (msmsMonitor.isMonitoringSystem(systemState.getMachineId())) { // make sure
				// still being monitored
				long currentTime = System.currentTimeMillis();
				
				systemState.handleNotWorkingStatus();
				
				// Changes are fetched and LDAP mode refreshed only once the configuration is
				// loaded, on every call including skipped full passes.
				if(systemState.isLoaded()) {
				    systemThread.processChangesGetOnce();
				    updateSystemLdapMode(systemState);
				}
				
				if (STOP_MONITOR_INVALID_CHANGES && systemState.isInvalidChangeCategory()) {
				    log.warn("System "+systemState.getMachineId()+" received invalid change category - stop monitoring" );
				    systemState.moveToDisableState("Invalid configuration", Transition.ERROR); 
				}
				 
				// Disables the system and cleans its data; setting systemDataCleaned stops
				// cleanDisconnectedSystemDataIfNeeded from cleaning again this cycle.
				if (systemState.isUpnAndDomains() && !systemState.isDesignatedUserConfigured())  {
				    log.warn("System "+systemState.getMachineId()+" configured for LDAP(UPN) and has domains (UI-264966) - unsuported due to system bug" );
				    systemState.moveToDisableState("Unsupported configuration", Transition.ERROR);
				    cleanMachineInfo();
				    systemDataCleaned = true;
				}				 
							
				addLastNetworkAccessDuration(System.currentTimeMillis() - currentTime);
				
				// With alternation on, the flag flips on each call. Init leaves it true after its
				// full pass, the next doRun skips the full part and resets it, and the one after
				// runs it again.
				if (isDoubleupChangesGet && isFullPeriodicExecuted) {
					isFullPeriodicExecuted = false;
				} else {
					isFullPeriodicExecuted = true;
					//	models 11.6.0 or higher
					boolean post11_6_system = systemState.getSystemVersionEnum().isHigherOrEquals(VersionEnum.Version_11_6);
					//	models 11.4.0 or higher
					boolean post11_4_system = systemState.getSystemVersionEnum().isHigherOrEquals(VersionEnum.Version_11_4);
					//	models 11.2.0 or higher
					boolean post11_2_system = systemState.getSystemVersionEnum().isHigherOrEquals(VersionEnum.Version_11_2);
					boolean isSDS = systemState.isSDS();
					
					// Below 11.4 the redistribution status is refreshed here, only for a loaded
					// system that is not booting or shutting down and is rebuilding or
					// distributing.
					if (!post11_4_system && systemState.isLoaded() && !systemState.isSystemBootingOrShuttingDown()) {
						//	for pre 11.4 systems the redist status is updated here
						if (systemState.isRebuildingOrDistributing()) {
							log.info("Update redist status.");
							updateRedistStatus();
						}
					}
					
					// update only if system is loaded
					if (systemState.isLoaded()) {
						// first update the authentication issues
						
						if (!AuthenticationCenter.instance().isEnabled() && systemState.isLdapModeActive() && (( System.currentTimeMillis() -  lastReauthTime) >  REAUTH_INTERVAL_FOR_AUTHORIZED)) {
							// Periodic re-authorization applies only when the authentication
							// center is off and LDAP mode is active, once per REAUTH interval.
							systemState.updateUserPermissions();
							lastReauthTime = System.currentTimeMillis();
						}					
						
						// get additional configuration parameters 
						if (post11_2_system && (System.currentTimeMillis() - lastConfPathsUpdateTimeV11_2) > MAX_CONFIGURED_PERF_CLASS_FETCH_INTERVAL) {
							// 11.2+ systems refresh the configured maximum object counts once per
							// MAX_CONFIGURED_PERF_CLASS_FETCH_INTERVAL.
							msmsMonitor.updateConfiguredMaxObjects(systemState, CONF_PATHS_FOR_DEFS_UPDATES_VERSION_11_2);
							lastConfPathsUpdateTimeV11_2 = System.currentTimeMillis();
						}
						
						// 	Get event definition again if interval passed (pre 11.4.0 only)
						if (!post11_4_system)
						if ((System.currentTimeMillis() - lastEventDefTime) > EVENTS_DEF_INTERVAL) {
							// The brace-less if above governs this block, so event definitions are
							// refreshed only below 11.4 and only after EVENTS_DEF_INTERVAL.
							updateDbObjectType(DbObjectTypeEnum.EVENT_DEF);
							lastEventDefTime = System.currentTimeMillis();
						}

						// Below 11.4 the STATE objects are fetched on every full pass.
						if (!post11_4_system) {
							// make sure I do get the status
							updateDbObjectType(DbObjectTypeEnum.STATE);
						}

						// get additional configuration for 11.6.0 or higher
						if (post11_6_system) {
							// 11.6+ systems fetch the extra configuration paths instead of calling
							// updateTemperature; lower versions fetch temperature every
							// TEMPERATURE_FETCH_INTERVAL.
							if ((System.currentTimeMillis() - lastConfPathsUpdateTimeV11_6) > MAX_CONFIGURED_PERF_CLASS_FETCH_INTERVAL) {
								msmsMonitor.updateConfiguredMaxObjects(systemState, CONF_PATHS_FOR_DEFS_UPDATES_VERSION_11_6);
								lastConfPathsUpdateTimeV11_6 = System.currentTimeMillis();
							}
						} else {	// if version is lower than 11.6.0, update temperature
			    			// get temperature
							if ((System.currentTimeMillis() - lastTemperatureFetchTime) > TEMPERATURE_FETCH_INTERVAL) {
								msmsMonitor.updateTemperature(systemState);
								lastTemperatureFetchTime = System.currentTimeMillis();
							}
						}	
						
						if (SnapGroupsChangesManager.instance() != null) {
							SnapGroupsChangesManager.instance().afterPeriodicUpdate(systemState.getMachineId());
						}

			            // get System temperature
			    			if ((System.currentTimeMillis() - lastSystemTemperatureTime) > SYSTEM_TEMPERATURE_INTERVAL) {
			    				// System temperature objects are fetched for every loaded version,
			    				// subject to support by the object type.
			    				updateDbObjectType(DbObjectTypeEnum.SYSTEM_TEMPERATURE);
			    				lastSystemTemperatureTime = System.currentTimeMillis();
			    			}

			    			// get System temperature thresholds
			    			if ((System.currentTimeMillis() - lastSystemTemperatureThresholdsTime) > SYSTEM_TEMPERATURE_THRESHOLDS_INTERVAL) {
								msmsMonitor.updateTemperatureThresholds(systemState);
								lastSystemTemperatureThresholdsTime = System.currentTimeMillis();
			    			}
			    			
			    			// Schedules managed-volume monitoring at most once per
			    			// MANAGED_VOLUMES_UPDATE_INTERVAL.
			    			updateManagedVolumes();    			
			    			
			    			// verify admin default password on SDS systems
			    			if (isSDS && !IGNORE_ADMIN_DEFAULT_PASSWORD_CHECK) {
			    				// Runs on every full pass for SDS systems unless the check is
			    				// turned off by configuration.
			    				systemState.updateAdminDefaultPasswordStatus();
			    			}
		   
					}
				}
			}
		} catch (UnrecoverableNetworkProblemException unpe) {
			// An unrecoverable network problem goes to the monitor instead of the caller; other
			// MsmsExceptions propagate to doRun's catches.
			msmsMonitor.fireUnrecoverableError(unpe);
		}
	}
	
	/**
	 * Inserts REDIST_MONITOR objects for a monitored system; an MsmsException from the insert goes
	 * no further than this method.
	 */
	private void updateRedistStatus() throws UnrecoverableNetworkProblemException {
		if(msmsMonitor.isMonitoringSystem(systemState.getMachineId())) {
			try {
				msmsMonitor.insertObjects(systemState, DbObjectTypeEnum.REDIST_MONITOR);
			} catch (MsmsException e) {
			}			
		}
	}    	


	/**
	 * stop monitoring the system and close its connections
	 */
	@Override
	public void cleanup() {
		// The JMX bean is removed first, then connections are closed and the monitor notified, and
		// the state is reset to RESET last.
		unregisterBean(systemState.getMachineId(), msmsMonitor);

		if (log.isDebugEnabled()) {
			log.debug("before closing connections for " + systemState.getManagerAddress());
		}

		systemState.closeConnections();

		if (log.isDebugEnabled()) {
			log.debug("before notifying finishing monitoring of " + systemState.getManagerAddress());
		}

		msmsMonitor.notifyFinished(systemState);

		if (log.isDebugEnabled()) {
			log.debug("after notifying finishing monitoring of " + systemState.getManagerAddress());
		}

		systemState.changeConnectionState(MonitoringState.Transition.RESET);
	}

	/**
	 * The recent update time is zeroed in finally, so it resets even when cleaning throws.
	 * cleaningMessage is built only when debug logging is on, which is the only case that reads
	 * it.
	 */
	public void cleanMachineInfo() {
		long time = System.currentTimeMillis();
		String cleaningMessage = null;
		if (log.isDebugEnabled()) {
			cleaningMessage = "cleaning DB for |" + systemState.getMachineId() + "|";
			log.debug(cleaningMessage);
		}
		try{
			msmsMonitor.cleanMachineInfo(systemState.getMachineId());
		}finally{
			systemState.setRecentUpdateTime(0);
			if (log.isDebugEnabled()) {
				log.debug(cleaningMessage + " took " + (System.currentTimeMillis() - time) + "ms");
			}
		}
	}

	/**
	 * Registers a SystemStateImpl under the monitor's bean name for the machine id unless that
	 * name already exists; any failure is only logged.
	 */
	private static void registerBean(SystemState systemState, MsmsMonitor msmsMonitor) {

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName tBeanName = null;
		try {
			tBeanName = msmsMonitor.getSystemBeanName(systemState.getMachineId());
			if (!mbeanExists(server, tBeanName))
				server.registerMBean(new SystemStateImpl(systemState.getMachineId(), msmsMonitor), tBeanName);

		} catch (Exception e) {
			log.error("Failed to register bean", e);
		}
	}

	private static boolean mbeanExists(MBeanServer server, ObjectName tBeanName)
			throws MBeanRegistrationException, InstanceNotFoundException {
		return server.isRegistered(tBeanName);
	}

	/**
	 * Failures, such as a bean that was never registered, are logged at info level, so
	 * unregistering a missing bean does not disturb callers.
	 */
	private static void unregisterBean(String sysId, MsmsMonitor msmsMonitor) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName tBeanName = null;
		try {
			tBeanName = msmsMonitor.getSystemBeanName(sysId);
			server.unregisterMBean(tBeanName);

		} catch (Exception e) {
			log.info(e);
		}
	}

	/**
	 * iterate over all types and load data for each type (in a serialized
	 * fashion)
	 * 
	 * @param systemState
	 */
	void loadObjectsForMachine(SystemState systemState) throws InterruptedException, MsmsException {
		long time = System.currentTimeMillis();
		// Single-element arrays let the anonymous loading task update counters shared with this
		// method. total counts every enum value, including types later skipped as unsupported.
		final int total[] = new int[] { DbObjectTypeEnum.values().length };
		final int progress[] = new int[] { 0 };
		final Object loadSignal = new Object();
		// Each loading task runs on this thread and calls notify on loadSignal, which requires
		// owning its monitor; holding the lock here makes that inner reentrant synchronized call
		// legal.
		synchronized (loadSignal) {
			    msmsMonitor.updateLoadingProgress(systemState, progress[0], total[0], null);
			    // Domains are loaded before any object type on 11.5+ systems.
			    if(systemState.getSystemVersionEnum().isHigherOrEquals(VersionEnum.Version_11_5)) {
			    	msmsMonitor.loadDomainsTable(systemState);
			    }
			    
				// FIRST types come first, then all others, each group in enum declaration order.
				// For example, A(default), B(FIRST), C(default), D(FIRST) load as B, D, A, C.
				List<DbObjectTypeEnum> firstTypes = new ArrayList<DbObjectTypeEnum>();
				List<DbObjectTypeEnum> defaultTypes = new ArrayList<DbObjectTypeEnum>();

				//	FIRST loading order will have those commands first, in the order of definition (enums), followed by the commands in the DEFAULT loading order
				for (DbObjectTypeEnum objectType: DbObjectTypeEnum.values()){
					switch (objectType.getLoadingOrder()) {
					default:
						defaultTypes.add(objectType);
						break;

					case FIRST:
						firstTypes.add(objectType);
						break;
					}
				}

				List<DbObjectTypeEnum>	dbObjectList = new ArrayList<DbObjectTypeEnum>(firstTypes);
				dbObjectList.addAll(defaultTypes);

				for (DbObjectTypeEnum objectType: dbObjectList) {
					// Checked before each type, so removal, disabling or loss of monitoring stops
					// the load without the final pause or timing log.
					if (!msmsMonitor.isMonitoringSystem(systemState.getMachineId()) || systemState.isDisabled() || systemState.isRemoved()) {
						log.info("stopping initialization of machine |" + systemState.getMachineId() + "|. it was probably removed, or not connecting");
						return;
					}
					if (log.isDebugEnabled()) {
						log.debug("creating task to run locally " + objectType + " " + systemState.getMachineId());
					}

					// not instantiating as a task, but running it locally by
					// current thread
					Task task = getInitialMachineLoadingTask(systemState, total, progress, loadSignal, objectType, System.currentTimeMillis());
					// The task runs synchronously on this thread and its cleanup follows at once,
					// keeping loads strictly one after another.
					task.run();
					task.cleanup();
				}
				try {
					// Math.random() * 100 lies in [0, 100), so the cast plus 50 gives a pause of
					// 50 to 149 ms.
					Thread.sleep((long) (Math.random() * 100) + 50);
				} catch (InterruptedException e) {
					log.error("Failed to load objects - interrupted", e);
				}
			log.info("updating machine baseline took " + (System.currentTimeMillis() - time) + " ms");
		}
	}

	/**
	 * Reads the first entry of the LDAP full configuration; an "active" value of "yes" sets LDAP
	 * mode on and any other value sets it off. A null or empty map leaves the mode unchanged, and
	 * errors are only logged.
	 */
	private void updateSystemLdapMode(SystemState systemState) {
		try {
			Map<String, Map<String, IMsmsParameterValue>> ldapObjects = msmsMonitor.readObjects(systemState.getMachineId(), DbObjectTypeEnum.LDAP_FULL_CONFIG);
			if (ldapObjects != null && !ldapObjects.isEmpty()) {
			    Map<String, IMsmsParameterValue> ldapData = ldapObjects.values().iterator().next();
			    String active = AuthenticationCenter.getAsString(ldapData, "active");
			    systemState.updateLdapMode("yes".equals(active));
			}
		} catch (Exception e) {
			log.error("Failed to update ldap mode for system " + systemState.getMachineId(), e);
		}
	}

	private Task getInitialMachineLoadingTask(final SystemState systemState,
			final int[] total,
			final int[] progress,
			final Object loadSignal,
			final DbObjectTypeEnum objectType,
			final long baseLineStartTime) {
		// Each load is retried through Retry. General failures pause 500 ms then throw TryAgain,
		// and a forbidden operation throws FailedException. Outcomes are mapped to state
		// transitions, and the finally block advances progress.
		return new Task(String.format("{InitialMachineLoadingTask - %s, %s}", systemState.getMachineName(), objectType)) {
			@Override
			protected boolean doRun() {
				long time = System.currentTimeMillis();
				Throwable te = null;
				try {
					try {
						// The retry count comes from the object type with 2 as the given default,
						// and each delay is the base delay adjusted by the type's getRetryDelay.
						new Retry<Void>(objectType.getRetries(2)) {
							@Override
							protected long getDelay(int retry) {
								return objectType.getRetryDelay(super.getDelay(retry));
							}
							@Override
							public Void call() throws Exception {
								try {
									// Skips quietly when the system is gone, disabled or in a
									// permanent error state, ending the retry loop with success.
									if (! msmsMonitor.isMonitoringSystem(systemState.getMachineId()) || systemState.isDisabled() || systemState.isRemoved() || systemState.isInPermanentErrorState()) {
										log.info("skipping initializing " + objectType + " for machine " + systemState + " . It was probably removed.");
										return null;
									}
									// Only types with a list command for this system version that
									// also support the system are inserted; others finish
									// immediately.
									if (objectType.getListCommandName(systemState.getSystemVersionEnum()) != null && objectType.supports(systemState)) {
										try {
											SystemResponseData response = msmsMonitor.insertObjects(systemState, objectType);
											addLastNetworkAccessDuration(response.getDuration());
										} catch (MsmsIncompatibleVersionException mive) {
											//	if this is not experimental command - rethrow exception
											if (!objectType.isExperimental()) {
												throw mive;
											} else {
												//	display a warning, the command is 'supported, but failed' - for tracking that
												log.warn("failed executing command for " + objectType + " even though it should be supported.", mive);
											}
										}
									}
									// Thread.interrupted() also clears the interrupt flag, so
									// later code on this thread does not see it.
									if (Thread.interrupted()) {
										log.info("initialization of " + objectType + " for machine " + systemState + " was interrupted. It was probably removed.");
										return null;
									}
									return null; // if no exception - return
								} catch (MsmsOperationForbiddenForUser ofe) {
									log.warn("user unautohrized for action: |" + objectType.getListCommandName() + "|", ofe);
									throw new Retry.FailedException(ofe);
								} catch (Exception e) {
									// Any other failure waits 500 ms for the connection, then asks
									// Retry for another attempt; an interrupt during the wait ends
									// the attempt as done.
									log.warn("Failed to insert " + objectType.getDBName() + " to DB: " + e.getMessage(), e);
									try {
										log.warn("waiting for connection to go online");
										Thread.sleep(500);
									} catch (InterruptedException ie) {
										return null;
									}
									throw new Retry.TryAgain(e);
								}
							}
						}.doIt();
					} catch (Retry.FailedException e) {
						log.error("Failed to process changes", e);
						// The original exception is taken as the cause's cause and rethrown, so
						// the catches below can select the transition by its type.
						te = e.getCause().getCause();
						throw ((Exception) te);
					} catch (InterruptedException e) {
						log.error("Failed to process changes - interrupted", e);
						te = e;
						// te is kept so the progress report below carries the interrupt.
						systemState.moveToDisableState(te.getMessage(), MonitoringState.Transition.ERROR);
					}
				} catch (MsmsIncompatibleVersionException ive) {
					systemState.moveToDisableState( ive.getMessage(), MonitoringState.Transition.ERROR);
					// do nothing - connection is broken because we lack the
					// proper version.
				} catch (MsmsOperationForbiddenForUser ofe) {
					// A forbidden operation does not disable the system; loading continues with a
					// LOADING_PROGRESS transition.
					systemState.changeConnectionState(MonitoringState.Transition.LOADING_PROGRESS);

				} catch (Exception t) {
					// Any other failure disables the system with PROBLEM and the exception
					// message.
					systemState.moveToDisableState( t.getMessage(), MonitoringState.Transition.PROBLEM);

				} finally {
					if (msmsMonitor.isMonitoringSystem(systemState.getMachineId())) {
						synchronized (progress) {
							try {
								// Reports progress + 1, and the increment sits in finally so the
								// counter advances even if reporting throws; the third type to
								// finish reports 3 of total.
								msmsMonitor.updateLoadingProgress(systemState, progress[0] + 1, total[0], te);
							} finally {
								++progress[0];
							}
						}
					}
					long timeout = System.currentTimeMillis();
					if (log.isDebugEnabled()) {
						log.debug("loaded " + objectType + " / " + systemState.getMachineName() + " started at " + time + " , finished at " + timeout
								+ " , total of " + (timeout - time));
					}
					synchronized (loadSignal) {
						// Wakes any thread waiting on loadSignal; here the loader itself holds the
						// lock on the same thread.
						loadSignal.notify();
					}
				}
				return true;
			}
		};
	}

	/**
	 * Inserts objects of the given type only if the system is still monitored and the type
	 * supports it.
	 */
	private void updateDbObjectType(DbObjectTypeEnum dbObjectType) throws MsmsException, UnrecoverableNetworkProblemException {
		if (msmsMonitor.isMonitoringSystem(systemState.getMachineId())) {
			if (dbObjectType.supports(systemState)) {
				msmsMonitor.insertObjects(systemState, dbObjectType);
			}
		}
	}

	/**
	 * Moves the JMX bean from the old machine id to the current one by unregistering then
	 * registering.
	 */
	public static void updateJmxBean(SystemState systemState, String oldId, MsmsMonitor msmsMonitor) {
		unregisterBean(oldId, msmsMonitor);
		registerBean(systemState, msmsMonitor);
	}


	public static void removeBean(MsmsMonitor msmsMonitor, SystemState st ) {
		unregisterBean(st.getMachineId(), msmsMonitor);
	}
	
	private void updateManagedVolumes() {
		// Applies only to 11.5.1+. The -1 start lets the first call schedule immediately, and the
		// timestamp records scheduling time, not completion.
		if (systemState.getSystemVersionEnum().isHigherOrEquals(VersionEnum.Version_11_5_1)) {
			long currentTime = System.currentTimeMillis();
			if (( currentTime -  lastManagedVolumesTaskRun) >  MANAGED_VOLUMES_UPDATE_INTERVAL) {
				Task manaagedVolumesTask = new ManagedVolumesMonitoringTask(systemState, msmsMonitor);
				msmsMonitor.getScheduler().addNonRecurringTask(manaagedVolumesTask, false);
				this.lastManagedVolumesTaskRun = currentTime;
			}
		}
	}

}
