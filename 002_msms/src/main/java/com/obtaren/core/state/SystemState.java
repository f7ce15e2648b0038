/*
 * Tracks one monitored storage system: it owns the session to the system, sends its own commands
 * (version, configuration, product data, state, designated user, admin password) through
 * runCommandOrNetworkProblem, and moves the monitoring state by changeConnectionState.
 * fetchVersionFromSystem, fetchSoftwarePIDFromSystem, load and updateUserPermissions read the
 * system, and callers bracket a load with START_LOADING and LOADING_FINISHED. After that,
 * fetchChanges and applyChanges follow the system's changes from lastChangeIndex. Every field is
 * guarded by the state's own monitor, and the failures list by its own lock; listeners and
 * monitors are called after the lock is let go. A refusal of the user is kept as auth data, and a
 * pending otherAuthError makes the next command fail without reaching the system.
 */
package com.obtaren.core.state;

import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsIncompatibleVersionException;
import com.obtaren.core.changes.ChangesManager;
import com.obtaren.core.changes.SystemsChanges;
import com.obtaren.core.cmds.GeneralCommandsSAX;
import com.obtaren.core.common.CompressionConf;
import com.obtaren.core.common.Constants;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.communication.socket.SocketSessionCmds;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.MonitoringState.State;
import com.obtaren.core.state.MonitoringState.Transition;
import com.obtaren.core.state.VersionRange.VersionEnum;
import com.obtaren.msms.flatclient.SAXFlatClient;
import com.obtaren.xml.XMLBuilder;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

/**
 * The monitoring state of one storage system: its connection, version, user and permissions, its
 * loading and whether it is disabled, suspended or removed.
 * <p>
 * The state (MonitoringState.State) moves by changeConnectionState:
 * <ul>
 * <li>RESET, RESET_PW: to INIT, waiting to be initialized again (see isDisabled).</li>
 * <li>START_LOADING: to LOADING; LOADING_PROGRESS keeps a loading system LOADING.</li>
 * <li>LOADING_FINISHED: a LOADING system becomes LOADED; its changes are followed from then.</li>
 * <li>PROBLEM, ERROR, NO_PASSWORD: to that state; the system is disabled and not polled. After a
 * PROBLEM or NO_PASSWORD the system is initialized again once the reloading delay passed; an ERROR
 * stays until the system is reset, suspended and resumed, or re-authorized.</li>
 * <li>SUSPEND: to SUSPENDED, the connection is closed; only RESUME leaves it, to INIT, and the
 * system is initialized again at once.</li>
 * </ul>
 * A suspended system ignores every other transition. A system whose user was refused
 * (isUserAuthorized false) is not loaded until its auth data is reset.
 * <p>
 * Credentials and the systems manager come from the subclass. The state is the lock of its own
 * fields, and monitors wait on it for its removal.
 */
public abstract class SystemState implements IUserCredentialsProvider, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(SystemState.class);

	/** Commands sent to the system by the state itself. */
	static final String VERSION_GET_COMMAND = "version_get";
	static final String CONFIG_GET_COMMAND = "config_get";
	static final String VPD_CONFIG_GET_COMMAND = "vpd_config_get";
	static final String STATE_LIST_COMMAND = "state_list";
	static final String DESIGNATED_USER_GET_COMMAND = "designate_msm_user_get";
	/**
	 * The admin user is named inside the command text itself; updateAdminDefaultPasswordStatus
	 * sends it only to SDS systems.
	 */
	static final String DEFAULT_PASSWORD_CHECK_COMMAND = "user_default_password_check user=admin";

	/**
	 * Reply code of a command the system does not know; fetchSoftwarePIDFromSystem compares it
	 * ignoring case to treat such a system as not SDS.
	 */
	private static final String UNRECOGNIZED_COMMAND = "UNRECOGNIZED_COMMAND";
	/**
	 * isConnectionFailure looks for this code in parentheses at the end of an MsmsException's
	 * text.
	 */
	private static final String CONNECTION_ERROR = "CONNECTION_ERROR";
	/**
	 * Kept as the last state when the system's designated MSM user is not the robot user, both by
	 * validateDesignatedUser and by LOADING_FINISHED.
	 */
	private static final String NO_DESIGNATED_MSM_USER = "NO_DESIGNATED_MSM_USER";

	private static final String SUSPENDED_TEXT = "Suspended";

	/**
	 * addFailure drops the oldest entry beyond this count, so the 21st failure pushes out the
	 * first.
	 */
	private static final int MAX_FAILURES_KEPT = 20;

	/**
	 * Indexes of getSystemProperty.
	 */
	private static final int PROPERTY_SYSTEM_NAME = 0;
	private static final int PROPERTY_MACHINE_SERIAL = 1;
	private static final int PROPERTY_MACHINE_TYPE = 2;
	private static final int PROPERTY_MACHINE_MODEL = 3;
	private static final int PROPERTY_SYSTEM_ID = 4;
	private static final int PROPERTY_SOFTWARE_PID = 5;
	private static final int PROPERTY_SYSTEM_STATE = 6;
	private static final int PROPERTY_TARGET_STATE = 7;
	private static final int PROPERTY_REDUNDANCY_STATUS = 8;
	private static final int PROPERTY_SAFE_MODE = 9;
	private static final int PROPERTY_SYSTEM_VERSION = 10;
	/**
	 * Size of systemProperties, one past the last index.
	 */
	private static final int PROPERTIES_COUNT = 11;

	/**
	 * Reads a setting given in seconds and returns milliseconds: the default 30 of
	 * system_reloading_delay_seconds gives 30000. The constants below are set once, when the class
	 * is loaded, so later changes of the settings are not seen by them.
	 */
	private static long getConfMillis(String secondsProperty, long defaultSeconds) {
		return MSMSConf.getConf().getPropertyAsLong(secondsProperty, defaultSeconds) * 1000;
	}

	/** Wait before a disabled system (PROBLEM, NO_PASSWORD, reset) is initialized again. */
	private static final int DEFAULT_RELOADING_DELAY = (int) getConfMillis("system_reloading_delay_seconds", 30);

	/** Wait before a system whose user was refused authenticates again. */
	private static final long NOT_AUTHORIZED_RETRY_INTERVAL = getConfMillis("reauth_interval_not_authorized_seconds", 600);

	/** How long the data of a system that lost its connection is kept. */
	private static final long DISCONNECTED_GRACE_TIME = getConfMillis("disconnected_system_grace_time_seconds", 300);

	/** How often a loaded system's state (booting, rebuilding, ...) is read. */
	private static final long SYSTEM_STATUS_INTERVAL = getConfMillis("system_status_interval_seconds", 30);

	/** How often an SDS system is asked whether its admin still has the default password. */
	private static final long ADMIN_PASSWORD_CHECK_INTERVAL = getConfMillis("admin_default_password_check_interval_seconds", 3600);

	/**
	 * A command failure the system answered, or a network failure, kept for JMX.
	 */
	public static class CommandFailure implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Milliseconds since the epoch, shown as a java.util.Date by toString.
		 */
		private final long time;
		private final String command;
		private final String reason;

		CommandFailure(long time, String command, String reason) {
			this.time = time;
			this.command = command;
			this.reason = reason;
		}

		@Override
		public String toString() {
			return new java.util.Date(time) + " |" + command + "| " + reason;
		}
	}

	/**
	 * Configured addresses and identity; load writes the identity the system reports back into it.
	 * It is not transient, so it is serialized with the state.
	 */
	private SystemConfigurationState sysConfig;

	/**
	 * Copy-on-write, so the listeners can be iterated outside the lock while others are added;
	 * readObject makes the list anew.
	 */
	private transient List<ISystemStateChangeListener> listeners = new CopyOnWriteArrayList<ISystemStateChangeListener>();
	/**
	 * Told of refusals and authenticator changes; addMonitor keeps out duplicates.
	 */
	private transient List<IMonitor> monitors = new CopyOnWriteArrayList<IMonitor>();
	/**
	 * The one session to the active management address; null until getSystemConnection makes it,
	 * and again after closeConnections.
	 */
	private transient SocketSessionCmds connection = null;
	/**
	 * The last changes handed to applyChanges, or an empty reply after reset.
	 */
	private transient SystemResponseData lastChangesData = new SystemResponseData(true);
	private transient Map<String, Integer> temperatureThresholds = null;
	/**
	 * Filled by handleNetworkFailure on certificate or SSL failures, and dropped by
	 * getCertificateProblem once the trusted certificates have changed.
	 */
	private transient List<CertificateErrorHolder.CertificateError> certificateProblems = new ArrayList<CertificateErrorHolder.CertificateError>();
	/** SocketSessionCmds.getSSLContextResets() when the certificate problems were found */
	private transient int certificateProblemsResets = 0;
	/**
	 * Bounded to MAX_FAILURES_KEPT and guarded by its own lock, not the state's; it is not
	 * transient and is serialized with the state.
	 */
	private final LinkedList<CommandFailure> failures = new LinkedList<CommandFailure>();

	// identity of the system
	private String machineId;
	/**
	 * Name the system reported; getMachineName shows the alternative name instead when one is
	 * configured.
	 */
	private String machineName;
	private String machineSerial;
	/**
	 * Set only for an SDS system; getSDSMachineUniqueId falls back to the serial while it is null.
	 */
	private String sdsMachineUniqueId;
	/**
	 * Values by the PROPERTY_ indexes, filled by load, fetchSoftwarePIDFromSystem,
	 * readSystemStatus and fetchVersionFromSystem; an entry stays null until its command has run.
	 */
	private final String[] systemProperties = new String[PROPERTIES_COUNT];
	private String systemVersionFull = null;
	/**
	 * Version_Unknown until fetchVersionFromSystem runs, and isSupportingVersion answers false for
	 * it.
	 */
	private VersionEnum systemVersionEnum = VersionEnum.Version_Unknown;
	private boolean isSDS = false;

	// monitoring state
	private State state = State.INIT;
	/**
	 * Set only by SUSPEND and cleared only by RESUME; while it is set, changeConnectionState
	 * ignores every other transition.
	 */
	private boolean suspended = false;
	/**
	 * True while the system is not polled; it starts true so a new state waits to be initialized,
	 * and only START_LOADING clears it.
	 */
	private boolean disabled = true;
	/**
	 * When disabled was set; isEnoughTimePassedSinceDisabled measures the reloading delay from it,
	 * and 0 makes the wait over at once.
	 */
	private long disabledTime = 0;
	/**
	 * START_LOADING puts it back to the default; reInit sets it to 0 so the reset system is
	 * reloaded at the next poll.
	 */
	private int reloadingDelay = DEFAULT_RELOADING_DELAY;
	/**
	 * Volatile, so isRemoved can read it without the lock.
	 */
	private volatile boolean removed = false;
	/**
	 * Set by setLoadingFailure; while it is set, LOADING_FINISHED does not make the system LOADED.
	 */
	private boolean failedLoading = false;
	private boolean incompatibleVersion = false;
	/**
	 * Whether the last failure came from the network; getSystemConnectionStatus uses it to tell
	 * "Connection failed" from "Connected with errors".
	 */
	private boolean lastErrorConnectionError = false;
	private boolean lastCommandSucceeded = false;
	/**
	 * The reason or status text that getUserDisplayMessageText shows after "Error: " or "Problem:
	 * "; cleared when a load finishes, unless the designated user check failed.
	 */
	private String s_lastState = "";
	private boolean invalidChangeCategory = false;
	private boolean upnAndDomains = false;
	private boolean roboChanged = false;
	private boolean needToRefreshUponUserDomainChange = false;
	private boolean diskCapacityRecalculationNeeded = false;
	private boolean compressEnabled = true;
	/**
	 * Index into the configured addresses of the one commands go to now; switchActiveManager moves
	 * it round.
	 */
	private int activeManager = 0;
	private String lastSuccessfulConnectionAddress = null;

	// user and permissions
	private boolean userAuthorized = true;
	/**
	 * Why the user was refused; written by encodeAuthData and passed to the monitors.
	 */
	private String notAuthReason = null;
	/**
	 * Makes handleCaseUserNotAuthorized tell the monitors only once per refusal; resetAuthData
	 * clears it.
	 */
	private boolean notAuthReported = false;
	/**
	 * True when the refusal came from setOtherAuthError or setDumpedInfo rather than from the
	 * system; the monitors are then not asked to update other systems.
	 */
	private boolean notAuthFromOther = false;
	private boolean notAuthDuringStartup = false;
	/**
	 * A pending refusal: the next command or permission read fails with it without reaching the
	 * system, and takeOtherAuthError clears it.
	 */
	private String otherAuthError = null;
	private boolean otherAuthErrorFromDump = false;
	/**
	 * When the user was last authenticated or refused; the retry interval of a refused user counts
	 * from it.
	 */
	private long authenticationTime = 0;
	private String userCategory = null;
	private String userGroup = null;
	/**
	 * updateUserPermissions replaces the whole set at once and getUserDomains copies it out, so
	 * readers never see it half filled.
	 */
	private Set<String> userDomains = new TreeSet<String>();
	/**
	 * True unless the system answered global_domain_access with something other than yes.
	 */
	private boolean globalDomainAccess = true;
	private String authenticatorId = null;
	/**
	 * False after validateDesignatedUser found another designated user; LOADING_FINISHED then
	 * keeps NO_DESIGNATED_MSM_USER as the last state.
	 */
	private boolean designatedUserConfigured = true;
	private boolean ldapModeActive = false;
	/**
	 * Null until an SDS system answered the check, and again when its reply had no
	 * default_password value.
	 */
	private Boolean usingAdminDefaultPassword = null;
	/**
	 * Set before the check is sent, so a failed check also waits a full interval.
	 */
	private long lastAdminPasswordCheck = 0;
	private DomainAccessPolicy domainAccessPolicy = null;
	private DomainHostManagementPolicy domainHostManagementPolicy = null;

	// changes and times
	private long lastChangeIndex = -1;
	/**
	 * Change session the system's indexes belong to. The first fetch after a reset adopts it, and
	 * a different one later makes fetchChanges re-initialize.
	 */
	private String sessionId = null;
	private String unclearEventsChangeIndex = null;
	private long timeAdded = 0;
	private long timeInitialized = 0;
	private long loadingStartTime = 0;
	private long loadingEndTime = 0;
	private long lastLoadedTime = 0;
	/**
	 * When the system left LOADED; 0 while it is loaded. isDisconnectedSystemInGraceTime counts
	 * the grace time from it.
	 */
	private long disconnectedTime = 0;
	private long lastUpdateTime = 0;
	/**
	 * The latency the caller passed for the last changes applied.
	 */
	private long updateLatency = 0;
	private long recentUpdateTime = 0;
	/**
	 * When readSystemStatus last succeeded; handleNotWorkingStatus reads again once
	 * SYSTEM_STATUS_INTERVAL has passed.
	 */
	private long lastStatusTime = 0;

	/**
	 * Copies the configured identity, so the state is known by the configured id until load
	 * replaces it; sysConfig may not be null here.
	 */
	public SystemState(SystemConfigurationState sysConfig) {
		this.sysConfig = sysConfig;
		this.machineId = sysConfig.getMachineId();
		this.machineName = sysConfig.getMachineName();
		this.machineSerial = sysConfig.getMachineSerial();
	}

	// ------------------------------------------------------------------ credentials and manager

	public abstract String getUsername();

	public abstract String getPassword();

	public abstract String getAccessCode();

	/**
	 * True when a connection to the system must fail on a certificate that is not trusted.
	 */
	public abstract boolean _shouldFailWithSslError();

	/**
	 * The manager the system's connections belong to.
	 */
	protected abstract SystemsManager getSystemsManager();

	/**
	 * True when a refused user must be authenticated again at once (the credentials changed),
	 * without waiting for the retry interval.
	 */
	protected abstract boolean shouldReAuthenticate();

	// ------------------------------------------------------------------ listeners

	public void addMonitor(IMonitor monitor) {
		// A monitor that was already added is not added again, so it is told only once.
		if (!monitors.contains(monitor)) {
			monitors.add(monitor);
		}
	}

	public void removeMonitor(IMonitor monitor) {
		monitors.remove(monitor);
	}

	public void addStateChangeListener(ISystemStateChangeListener listener) {
		// A listener is likewise kept only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	// ------------------------------------------------------------------ identity

	public SystemConfigurationState getSysConfig() {
		return sysConfig;
	}

	public String getMachineId() {
		return machineId;
	}

	/**
	 * The alternative name when the configuration asks for it, otherwise the name the system
	 * reported (the configured name before it was loaded).
	 */
	public String getMachineName() {
		// An empty alternative name counts as none, so the reported name is shown.
		if (sysConfig != null && sysConfig.isUseAlternativeName()) {
			return sysConfig.getAlternativeNameForSystem();
		}
		return machineName;
	}

	public String getMachineSerial() {
		return machineSerial;
	}

	public boolean isSDS() {
		return isSDS;
	}

	public String getSystemIsSDS() {
		return Boolean.toString(isSDS);
	}

	/**
	 * The unique id of an SDS system; its serial when the system gave none.
	 */
	public String getSDSMachineUniqueId() {
		return sdsMachineUniqueId != null ? sdsMachineUniqueId : machineSerial;
	}

	/**
	 * A value the system reported, by index: 0 name, 1 serial, 2 machine type, 3 model, 4 system
	 * id, 5 software PID, 6 system state, 7 target state, 8 redundancy status, 9 safe mode, 10
	 * full version. Null when not known or out of range.
	 */
	public synchronized String getSystemProperty(int index) {
		// Example: index 11 (PROPERTIES_COUNT) or -1 gives null instead of an exception.
		if (index < 0 || index >= systemProperties.length) {
			return null;
		}
		return systemProperties[index];
	}

	// ------------------------------------------------------------------ version

	/**
	 * The version part of a full version, e.g. "11.5.1.c" of "11.5.1.c-p20150101". Null for null.
	 */
	public static String getVersionFromFullVersion(String fullVersion) {
		if (fullVersion == null) {
			return null;
		}
		// Trimming first keeps a leading blank from cutting everything: " 12.1.0 build 7" gives
		// "12.1.0".
		String version = fullVersion.trim();
		// The text is cut at the first dash, then at the first blank, so "12.1.0-hf2 x" gives
		// "12.1.0"; a text with neither is returned whole.
		int i = version.indexOf('-');
		if (i >= 0) {
			version = version.substring(0, i);
		}
		i = version.indexOf(' ');
		if (i >= 0) {
			version = version.substring(0, i);
		}
		return version;
	}

	/**
	 * Reads the system's version ("version_get", value system_version). A version below the
	 * oldest supported one marks the system incompatible and throws.
	 */
	public void fetchVersionFromSystem() throws MsmsException {
		// Fails like any command of the state: a refused user or a network failure throws before
		// the version is looked at.
		Map<String, String> values = runValuesCommand(VERSION_GET_COMMAND);
		String fullVersion = values.get("system_version");
		// A missing or blank value is not treated as an old version: the state is left as it was
		// and NO_VERSION is thrown.
		if (fullVersion == null || fullVersion.trim().isEmpty()) {
			throw new MsmsException("System " + getMachineId() + " did not report its version", "NO_VERSION");
		}
		// Both the enum and the comparable Version are made from the part before any dash or
		// blank.
		VersionEnum versionEnum = VersionEnum.fromVersion(getVersionFromFullVersion(fullVersion));
		VersionRange.Version version = new VersionRange.Version(getVersionFromFullVersion(fullVersion));
		// An unreadable version (VersionRange.OMEGA) is let through; an older one is not supported.
		boolean supported = version.compareTo(new VersionRange.Version(VersionEnum.Version_10_0.asVersion())) >= 0;
		// The fields are set before the throw, so an unsupported system still shows its version
		// and isIncompatibleVersion is true afterwards.
		synchronized (this) {
			systemVersionFull = fullVersion.trim();
			systemVersionEnum = versionEnum;
			systemProperties[PROPERTY_SYSTEM_VERSION] = systemVersionFull;
			// Cleared again when a later read finds a supported version.
			incompatibleVersion = !supported;
		}
		log.info("system " + getMachineId() + " version: " + fullVersion + " (" + versionEnum + ")");
		if (!supported) {
			throw new MsmsIncompatibleVersionException("Version " + fullVersion + " of system " + getMachineId() + " is not supported");
		}
	}

	/**
	 * The version as "major.minor.fix", "" before it is known.
	 */
	public synchronized String getSystemVersion() {
		return systemVersionFull == null ? "" : getVersionFromFullVersion(systemVersionFull);
	}

	public synchronized String getSystemVersionFull() {
		return systemVersionFull;
	}

	public synchronized VersionEnum getSystemVersionEnum() {
		return systemVersionEnum;
	}

	/**
	 * True when the system's version is known and at least the given one.
	 */
	public synchronized boolean isSupportingVersion(VersionEnum version) {
		// Example: with Version_Unknown, isGen3 is false until the version has been read.
		return systemVersionEnum != VersionEnum.Version_Unknown && systemVersionEnum.isHigherOrEquals(version);
	}

	/**
	 * Version 11.0 and above run on the third hardware generation.
	 */
	public boolean isGen3() {
		return isSupportingVersion(VersionEnum.Version_11_0);
	}

	/**
	 * Only software defined (SDS) systems are licensed by this server.
	 */
	public boolean isLicensingSupported() {
		return isSDS();
	}

	public synchronized boolean isIncompatibleVersion() {
		return incompatibleVersion;
	}

	/**
	 * Reads the system's product data ("vpd_config_get"): a software PID marks a software defined
	 * system, whose unique id is sds_unique_id. A system that does not know the command is not SDS.
	 */
	public void fetchSoftwarePIDFromSystem() throws MsmsException {
		Map<String, String> config;
		try {
			config = runConfigCommand(VPD_CONFIG_GET_COMMAND);
		} catch (CommandException e) {
			// Only an unknown command is tolerated: the system is then taken as not SDS, with no
			// PID and no unique id. Any other failure goes to the caller.
			if (!UNRECOGNIZED_COMMAND.equalsIgnoreCase(e.replyCode)) {
				throw e;
			}
			config = Collections.emptyMap();
		}
		String pid = config.get("software_pid");
		synchronized (this) {
			systemProperties[PROPERTY_SOFTWARE_PID] = pid;
			// A blank PID counts as none, so such a system is not SDS either.
			isSDS = pid != null && !pid.trim().isEmpty();
			sdsMachineUniqueId = isSDS ? config.get("sds_unique_id") : null;
		}
	}

	// ------------------------------------------------------------------ loading

	/**
	 * Reads the system's configuration ("config_get": system_name, machine_serial_number,
	 * machine_type, machine_model, system_id) and sets its identity. The machine id is
	 * "name:serial:type:model"; when it differs from the one the system was known by, the listeners
	 * are told so they find the state under its new id.
	 * 
	 * @return false when the user is not authorized or the configuration could not be read
	 */
	public boolean load() {
		// A refused user's system is not read; the caller gets false, as for a failed read.
		if (!isUserAuthorized()) {
			log.info("not loading configuration of " + getMachineId() + " - user is not authorized");
			return false;
		}
		Map<String, String> config;
		try {
			// The failure's message becomes the last state shown for the system.
			config = runConfigCommand(CONFIG_GET_COMMAND);
		} catch (MsmsException e) {
			log.warn("failed reading configuration of " + getMachineId() + ": " + e.getMessage());
			setS_lastState(e.getMessage());
			return false;
		}
		String name = config.get("system_name");
		String serial = config.get("machine_serial_number");
		String type = config.get("machine_type");
		String model = config.get("machine_model");
		// Type and model may be missing and become empty parts of the id; name and serial may not.
		if (name == null || serial == null) {
			setS_lastState("System configuration is missing its name or serial");
			return false;
		}
		// Example: name "alpha", serial "77", no type and model "B" give "alpha:77::B".
		String newId = name + ":" + serial + ":" + (type == null ? "" : type) + ":" + (model == null ? "" : model);
		String oldId;
		String oldName;
		// The old id and shown name are taken under the same lock as the update, so the listeners
		// get exactly the values that were replaced.
		synchronized (this) {
			oldId = machineId;
			oldName = getMachineName();
			machineId = newId;
			machineName = name;
			machineSerial = serial;
			systemProperties[PROPERTY_SYSTEM_NAME] = name;
			systemProperties[PROPERTY_MACHINE_SERIAL] = serial;
			systemProperties[PROPERTY_MACHINE_TYPE] = type;
			systemProperties[PROPERTY_MACHINE_MODEL] = model;
			systemProperties[PROPERTY_SYSTEM_ID] = config.get("system_id");
			// The configuration follows what the system reports, so it holds the new id and name
			// too.
			if (sysConfig != null) {
				sysConfig.setMachineId(newId);
				sysConfig.setMachineName(name);
				sysConfig.setMachineSerial(serial);
				sysConfig.setMachineModel(model);
			}
		}
		// Only a changed id tells the listeners; each one gets systemStateChanged first, then
		// clientConfigurationChanged with the old id.
		if (!newId.equals(oldId)) {
			log.info("system known as |" + oldId + "| is |" + newId + "|");
			for (ISystemStateChangeListener l : listeners) {
				l.systemStateChanged(this);
				l.clientConfigurationChanged(this, oldId, oldName, getMachineName());
			}
		}
		return true;
	}

	/**
	 * Starts a new load: the change tracking starts over, the recorded loading failure and
	 * failures are dropped and the system's state is read again.
	 */
	public void reset() {
		// Change tracking restarts with no index and no session, so the next fetch asks from
		// change 0 and adopts whatever session the system reports.
		synchronized (this) {
			lastChangeIndex = -1;
			sessionId = null;
			lastChangesData = new SystemResponseData(true);
			failedLoading = false;
			invalidChangeCategory = false;
			needToRefreshUponUserDomainChange = false;
		}
		synchronized (failures) {
			failures.clear();
		}
		// The listeners are told after the lock is let go and before the state is read again.
		for (ISystemStateChangeListener l : listeners) {
			l.resetStaus(this, "reset");
		}
		// A failure reading state_list does not undo the reset; it is only logged.
		try {
			readSystemStatus();
		} catch (MsmsException e) {
			log.warn("failed reading the state of system " + getMachineId() + ": " + e.getMessage());
		}
	}

	/**
	 * Initializes the system again: it is reset and the polling task loads it at its next run. A
	 * system that is being loaded, not loaded yet, or not polled is left as it is.
	 */
	public void reInit() {
		synchronized (this) {
			// Only a LOADED system that is polled and not removed is re-initialized; a loading,
			// waiting, failed, suspended or removed one is left alone.
			if (state != State.LOADED || suspended || removed) {
				return;
			}
			s_lastState = "Re-initializing";
			// With a zero delay, isEnoughTimePassedSinceDisabled is true as soon as the RESET
			// below has run.
			reloadingDelay = 0;
		}
		log.info("re-initializing system " + getMachineId());
		changeConnectionState(Transition.RESET);
	}

	public synchronized boolean isLoaded() {
		return state == State.LOADED && !removed;
	}

	public synchronized boolean isFailedLoading() {
		return failedLoading;
	}

	/**
	 * Records a failure of loading or polling the system. A loaded system stops being polled and
	 * is loaded again after the reloading delay.
	 */
	public void setLoadingFailure(Throwable failure) {
		// A failure without a message gives the text "null" through String.valueOf.
		String reason = failure == null ? "unknown failure" : String.valueOf(failure.getMessage());
		boolean wasLoaded;
		synchronized (this) {
			failedLoading = true;
			s_lastState = reason;
			if (failure instanceof MsmsIncompatibleVersionException) {
				incompatibleVersion = true;
			}
			// Decided by walking the cause chain for network failures.
			lastErrorConnectionError = isConnectionFailure(failure);
			wasLoaded = state == State.LOADED;
		}
		// Kept under the command name "loading" among the failures.
		addFailure("loading", reason);
		// A system not loaded yet just keeps failedLoading, which stops LOADING_FINISHED; only a
		// LOADED one is moved to PROBLEM here.
		if (wasLoaded) {
			moveToDisableState(reason, Transition.PROBLEM);
		}
	}

	public synchronized long getLoadingStartTime() {
		return loadingStartTime;
	}

	public synchronized long getLoadingEndTime() {
		return loadingEndTime;
	}

	/**
	 * Duration of the last load, or of the current one so far.
	 */
	public synchronized long getLoadingInterval() {
		// 0 until a load has started.
		if (loadingStartTime == 0) {
			return 0;
		}
		// START_LOADING sets loadingEndTime to 0, so a running load gives the time so far.
		// Example: started at 1000 and ended at 4000 gives 3000; still running at 2500 gives 1500.
		return (loadingEndTime >= loadingStartTime ? loadingEndTime : System.currentTimeMillis()) - loadingStartTime;
	}

	public synchronized long getTimeAdded() {
		return timeAdded;
	}

	public synchronized void setTimeAdded(long timeAdded) {
		this.timeAdded = timeAdded;
	}

	public synchronized void setTimeInitialized(long timeInitialized) {
		this.timeInitialized = timeInitialized;
	}

	// ------------------------------------------------------------------ the state machine

	public synchronized State getState() {
		return state;
	}

	/**
	 * Makes the transition; see the class comment. The listeners are told when a system stops
	 * being polled or finished loading.
	 */
	public void changeConnectionState(Transition transition) {
		State before;
		State after;
		boolean closeConnection = false;
		synchronized (this) {
			before = state;
			// SUSPEND is let through even while suspended: it then only closes the connection
			// again, and since the state stays SUSPENDED no one is told.
			if (suspended && transition != Transition.RESUME && transition != Transition.SUSPEND) {
				log.debug("system " + machineId + " is suspended - ignoring " + transition);
				return;
			}
			long now = System.currentTimeMillis();
			switch (transition) {
			case RESET:
			case RESET_PW:
				// setNotLoaded runs before state changes, since it checks whether the system was
				// LOADED.
				setNotLoaded(now);
				state = State.INIT;
				// A reset system waits disabled for the reloading delay from now, or not at all
				// after reInit set the delay to 0.
				disabled = true;
				disabledTime = now;
				break;
			case START_LOADING:
				state = State.LOADING;
				// Only this transition clears disabled, so a load must start with it to be able to
				// finish.
				disabled = false;
				failedLoading = false;
				// Restores the default delay after a reInit set it to 0.
				reloadingDelay = DEFAULT_RELOADING_DELAY;
				loadingStartTime = now;
				// 0 marks the load as running for getLoadingInterval.
				loadingEndTime = 0;
				break;
			case LOADING_PROGRESS:
				// Progress only moves INIT to LOADING and leaves disabled set, so LOADING_FINISHED
				// cannot complete a load begun this way.
				if (state == State.INIT) {
					state = State.LOADING;
				}
				break;
			case LOADING_FINISHED:
				// A load that was disabled or failed meanwhile is not taken as finished; the state
				// then stays as it is.
				if (state == State.LOADING && !disabled && !failedLoading) {
					state = State.LOADED;
					loadingEndTime = now;
					lastLoadedTime = now;
					lastUpdateTime = now;
					// The grace time starts again from the next time the system leaves LOADED.
					disconnectedTime = 0;
					lastErrorConnectionError = false;
					// The last state is cleared, unless the designated user check failed earlier.
					s_lastState = designatedUserConfigured ? "" : NO_DESIGNATED_MSM_USER;
				}
				break;
			case PROBLEM:
			case ERROR:
			case NO_PASSWORD:
				setNotLoaded(now);
				state = transition == Transition.PROBLEM ? State.PROBLEM : (transition == Transition.ERROR ? State.ERROR : State.NO_PASSWORD);
				// disabledTime is set only when the system was polled, so repeated failures do not
				// push back the reloading delay. With the default 30 s, a PROBLEM at 0 s and
				// another at 20 s still allow reloading at 30 s.
				if (!disabled) {
					disabled = true;
					disabledTime = now;
				}
				break;
			case SUSPEND:
				setNotLoaded(now);
				state = State.SUSPENDED;
				suspended = true;
				// The connection is closed after the lock is let go.
				closeConnection = true;
				break;
			case RESUME:
				// RESUME of a system that is not suspended changes nothing and tells no one.
				if (!suspended) {
					return;
				}
				suspended = false;
				state = State.INIT;
				disabled = true;
				// initialized at the next poll
				disabledTime = 0;
				break;
			default:
				break;
			}
			after = state;
		}
		if (closeConnection) {
			closeConnections();
		}
		// Here the listeners hear only of reaching LOADED or SUSPENDED; other stops are reported
		// by moveToDisableState.
		if (before != after) {
			log.info("system " + getMachineId() + ": " + before + " -> " + after + " (" + transition + ")");
			if (after == State.LOADED) {
				for (ISystemStateChangeListener l : listeners) {
					l.refreshedState(this);
				}
			} else if (after == State.SUSPENDED) {
				for (ISystemStateChangeListener l : listeners) {
					// stateChanged is always true here, since the state just became SUSPENDED.
					l.disabled(this, true, false);
				}
			}
		}
	}

	/** Called under the lock when the system leaves LOADED. */
	private void setNotLoaded(long now) {
		// Only leaving LOADED starts the disconnected grace time; leaving any other state keeps
		// the old time.
		if (state == State.LOADED) {
			disconnectedTime = now;
		}
	}

	/**
	 * Stops polling the system for the given reason with the given transition (PROBLEM, ERROR,
	 * NO_PASSWORD, RESET or RESET_PW); the listeners are told.
	 */
	public void moveToDisableState(String reason, Transition transition) {
		State before;
		synchronized (this) {
			// before is read here as well as in changeConnectionState, so stateChanged tells
			// whether this call moved the state.
			before = state;
			if (reason != null) {
				// A null reason keeps the last state as it was.
				s_lastState = reason;
			}
		}
		changeConnectionState(transition);
		State after = getState();
		log.info("system " + getMachineId() + " disabled (" + transition + "): " + reason);
		// Every call tells the listeners, even when the state did not move, for example on a
		// second PROBLEM; stateChanged is false then. A suspended system ignores the transition
		// but is still reported.
		for (ISystemStateChangeListener l : listeners) {
			l.disabled(this, before != after, false);
		}
	}

	/**
	 * True while the system is not polled and waits to be initialized again; a system being loaded
	 * or loaded is not disabled.
	 */
	public synchronized boolean isDisabled() {
		return disabled;
	}

	public synchronized boolean isEnoughTimePassedSinceDisabled() {
		// Example: with the default 30000 ms, a system disabled at t is initialized again from
		// t+30 s on; a disabledTime of 0 makes this true at once.
		return System.currentTimeMillis() - disabledTime >= reloadingDelay;
	}

	/**
	 * Sets the wait before the system is initialized again, until its next load starts.
	 */
	public synchronized void setReloadingDelay(int reloadingDelay) {
		this.reloadingDelay = reloadingDelay;
	}

	/**
	 * An ERROR is kept until the system is reset.
	 */
	public synchronized boolean isInPermanentErrorState() {
		return state == State.ERROR;
	}

	public synchronized boolean isSuspended() {
		return suspended;
	}

	/**
	 * Read without the lock, since removed is volatile.
	 */
	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		// Sets only the flag: unlike remove, it neither closes the connection nor wakes waiters.
		this.removed = removed;
	}

	/**
	 * Stops monitoring this state: it is marked removed, its connection is closed and those waiting
	 * for its removal are woken.
	 */
	public void remove() {
		log.info("removing state of system " + getMachineId());
		// The connection is closed first, outside the lock; waiters on the state are then woken
		// with removed already true.
		closeConnections();
		synchronized (this) {
			removed = true;
			notifyAll();
		}
	}

	/**
	 * The data of a system that lost its connection is kept for a grace time, counted from the time
	 * it left LOADED. A system never loaded has no data to keep.
	 */
	public synchronized boolean isDisconnectedSystemInGraceTime() {
		if (lastLoadedTime == 0) {
			return false;
		}
		if (state == State.LOADED) {
			return true;
		}
		// Example with the default 300 s: a system that left LOADED at t is still in grace at
		// t+200 s but not at t+300 s; a disconnectedTime of 0 counts as still in grace.
		return disconnectedTime == 0 || System.currentTimeMillis() - disconnectedTime < DISCONNECTED_GRACE_TIME;
	}

	/**
	 * The system's data came with an invalid change category; it is kept as it is.
	 */
	public synchronized boolean isSystemDataInvalid() {
		return invalidChangeCategory;
	}

	public synchronized boolean isLastErrorConnectionError() {
		return lastErrorConnectionError;
	}

	// ------------------------------------------------------------------ status texts

	/**
	 * The status shown for the system.
	 */
	public synchronized String getUserDisplayMessageText() {
		// Removed is shown whatever the state.
		if (removed) {
			return "Removed";
		}
		switch (state) {
		case SUSPENDED:
			return SUSPENDED_TEXT;
		case NO_PASSWORD:
			return "No password";
		case INIT:
			// A refused user shows as not authorized while the system waits in INIT.
			return userAuthorized ? "Initializing" : "Not authorized";
		case LOADING:
			return "Loading";
		case LOADED:
			// A loaded system shows the redundancy status from the last state_list read.
			String redundancy = systemProperties[PROPERTY_REDUNDANCY_STATUS];
			if ("Rebuilding".equalsIgnoreCase(redundancy)) {
				return "Rebuilding";
			}
			if ("Redistributing".equalsIgnoreCase(redundancy)) {
				return "Redistributing";
			}
			return "Connected";
		case ERROR:
			// An incompatible version hides the error text.
			return incompatibleVersion ? "Incompatible version" : "Error: " + s_lastState;
		case PROBLEM:
		default:
			// Order matters: a refusal is shown before a certificate problem, and both before the
			// reason text. isCertificateProblem may first drop problems whose trusted certificates
			// have changed.
			if (!userAuthorized) {
				return "Not authorized";
			}
			if (isCertificateProblem()) {
				return "Certificate not trusted";
			}
			return "Problem: " + s_lastState;
		}
	}

	public synchronized String getSystemStatus() {
		// Examples: INIT after a reset gives "INIT (not polled)", and PROBLEM gives "PROBLEM (not
		// polled)". SUSPENDED never gets the suffix, nor do a load begun by START_LOADING or a
		// LOADED system.
		return state.name() + (disabled && state != State.SUSPENDED ? " (not polled)" : "");
	}

	public synchronized String getSystemConnectionStatus() {
		// Examples: no session gives "Not connected"; a last command that failed on the network
		// gives "Connection failed"; a last command that got an error reply gives "Connected with
		// errors".
		if (connection == null) {
			return "Not connected";
		}
		if (lastCommandSucceeded) {
			return "Connected";
		}
		return lastErrorConnectionError ? "Connection failed" : "Connected with errors";
	}

	public synchronized String getS_lastState() {
		return s_lastState;
	}

	public synchronized void setS_lastState(String lastState) {
		this.s_lastState = lastState;
	}

	public String getSystemLastState() {
		return getS_lastState();
	}

	/**
	 * Returns the list itself; addFailure and reset change it under the list's own lock.
	 */
	public Collection<CommandFailure> getFailures() {
		return failures;
	}

	private void addFailure(String command, String reason) {
		synchronized (failures) {
			failures.addLast(new CommandFailure(System.currentTimeMillis(), command, reason));
			// Keeps only the newest MAX_FAILURES_KEPT entries.
			while (failures.size() > MAX_FAILURES_KEPT) {
				failures.removeFirst();
			}
		}
	}

	// ------------------------------------------------------------------ system status

	/**
	 * Reads the state of a loaded system again when it was last seen not working (booting,
	 * shutting down, rebuilding or redistributing) or its status interval passed; also starts the
	 * refresh asked for by a change of the user's domains.
	 */
	public void handleNotWorkingStatus() {
		boolean refresh;
		boolean read;
		synchronized (this) {
			refresh = needToRefreshUponUserDomainChange;
			// The refresh request is taken and cleared under the lock, so it is acted on once.
			needToRefreshUponUserDomainChange = false;
			// Example with the default 30 s interval: a LOADED system read 10 s ago is read again
			// only if it was last seen booting, shutting down, rebuilding or redistributing.
			read = state == State.LOADED
					&& (isSystemBootingOrShuttingDown() || isRebuildingOrDistributing()
							|| System.currentTimeMillis() - lastStatusTime >= SYSTEM_STATUS_INTERVAL);
		}
		if (refresh) {
			log.info("user domains changed on " + getMachineId() + " - reloading");
			// reInit acts only on a LOADED system, and the flag was already cleared above.
			reInit();
			return;
		}
		// A refresh skips this call's status read.
		if (read) {
			try {
				readSystemStatus();
			} catch (MsmsException e) {
				log.warn("failed reading the state of system " + getMachineId() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Reads "state_list": system_state, target_state, redundancy_status and safe_mode, each an
	 * object with a category and a value.
	 */
	private void readSystemStatus() throws MsmsException {
		Map<String, String> values = new HashMap<String, String>();
		// Each object is keyed by its category; a later object of the same category replaces the
		// earlier one's value.
		for (Map<String, String> object : runObjectsCommand(STATE_LIST_COMMAND)) {
			if (object.get("category") != null) {
				values.put(object.get("category"), object.get("value"));
			}
		}
		synchronized (this) {
			// Only a successful read moves lastStatusTime, so after a failed read the interval has
			// still passed and the next call tries again.
			lastStatusTime = System.currentTimeMillis();
			// A category missing from the reply sets its property to null, so an old value does
			// not linger.
			systemProperties[PROPERTY_SYSTEM_STATE] = values.get("system_state");
			systemProperties[PROPERTY_TARGET_STATE] = values.get("target_state");
			systemProperties[PROPERTY_REDUNDANCY_STATUS] = values.get("redundancy_status");
			systemProperties[PROPERTY_SAFE_MODE] = values.get("safe_mode");
		}
	}

	public synchronized boolean isSystemBootingOrShuttingDown() {
		String systemState = systemProperties[PROPERTY_SYSTEM_STATE];
		String targetState = systemProperties[PROPERTY_TARGET_STATE];
		// Compared ignoring case. Example: system_state "on" with target_state "shutting_down"
		// gives true.
		return "booting".equalsIgnoreCase(systemState) || "shutting_down".equalsIgnoreCase(systemState)
				|| "shutting_down".equalsIgnoreCase(targetState);
	}

	public synchronized boolean isRebuildingOrDistributing() {
		String redundancy = systemProperties[PROPERTY_REDUNDANCY_STATUS];
		return "Rebuilding".equalsIgnoreCase(redundancy) || "Redistributing".equalsIgnoreCase(redundancy);
	}

	// ------------------------------------------------------------------ user and permissions

	/**
	 * Reads the monitor user's category, group and domains from the system. A user the system
	 * refuses is marked not authorized and is not asked again until its auth data is reset; so is a
	 * system told to fail (setOtherAuthError), without asking it.
	 */
	public void updateUserPermissions() throws MsmsException {
		// takeOtherAuthError consumes a pending refusal and marks the user refused, and the system
		// is not asked; a user already refused is not asked either.
		if (takeOtherAuthError() != null || !isUserAuthorized()) {
			return;
		}
		Map<String, String> result;
		try {
			// Any exception, a network failure included, is recorded under the user list command
			// and wrapped.
			result = GeneralCommandsSAX.authenticateUser(this, getUsername(), getPassword());
		} catch (Exception e) {
			addFailure(GeneralCommandsSAX.USER_LIST_COMMAND, e.getMessage());
			throw new MsmsException("Failed reading the permissions of user " + getUsername() + " on " + getMachineId(), e);
		}
		String error = result.get("error");
		if (error != null) {
			addFailure(GeneralCommandsSAX.USER_LIST_COMMAND, error);
			// Only the codes in Constants.NOT_AUTH_CODES mark a refusal, which returns normally;
			// other errors are thrown.
			if (Constants.NOT_AUTH_CODES.contains(error)) {
				markNotAuthorized(error, false, false);
				return;
			}
			throw new MsmsException("Failed reading the permissions of user " + getUsername() + " on " + getMachineId(), error);
		}
		Set<String> domains = new TreeSet<String>();
		// Every field whose name ends with domain_uid is one domain; the TreeSet drops duplicates
		// and sorts them.
		for (Map.Entry<String, String> entry : result.entrySet()) {
			if (entry.getKey().endsWith("domain_uid") && entry.getValue() != null) {
				domains.add(entry.getValue());
			}
		}
		String category = result.get("category");
		synchronized (this) {
			// Upper-cased with Locale.ROOT, so the result does not depend on the server's locale:
			// " storageadmin " becomes "STORAGEADMIN".
			userCategory = category == null ? null : category.trim().toUpperCase(Locale.ROOT);
			userGroup = result.get("user_group");
			// A missing field means global access; a present one grants it only when it is exactly
			// "yes", so "no" or "YES" gives false.
			globalDomainAccess = !result.containsKey("global_domain_access") || "yes".equals(result.get("global_domain_access"));
			userDomains = domains;
			// A successful read also restarts the retry interval.
			authenticationTime = System.currentTimeMillis();
		}
		// The listeners are told after the lock is let go.
		for (ISystemStateChangeListener l : listeners) {
			l.userChanged(this);
		}
	}

	/**
	 * When the system was told to fail its next authentication (setOtherAuthError, setDumpedInfo),
	 * marks the user not authorized and returns the reason; null otherwise.
	 */
	private String takeOtherAuthError() {
		String failReason;
		boolean fromDump;
		synchronized (this) {
			// The reason is read and cleared together under the lock, so one pending refusal fails
			// only one command.
			failReason = otherAuthError;
			fromDump = otherAuthErrorFromDump;
			otherAuthError = null;
			otherAuthErrorFromDump = false;
		}
		if (failReason != null) {
			// The refusal is marked outside the lock, since it may disable the system and tell the
			// listeners.
			markNotAuthorized(failReason, true, fromDump);
		}
		return failReason;
	}

	/**
	 * A loaded system whose user is refused stops being polled.
	 */
	private void markNotAuthorized(String reason, boolean fromOther, boolean duringStartup) {
		boolean wasLoaded;
		synchronized (this) {
			userAuthorized = false;
			notAuthReason = reason;
			notAuthFromOther = fromOther;
			notAuthDuringStartup = duringStartup;
			s_lastState = reason;
			// The retry interval restarts at the refusal: with the default 600 s, the user is
			// tried again 10 minutes later unless the credentials changed.
			authenticationTime = System.currentTimeMillis();
			wasLoaded = state == State.LOADED;
		}
		log.warn("user " + getUsername() + " is not authorized on " + getMachineId() + ": " + reason);
		// A system that is loading or waiting is not moved here; load refuses to read it while
		// isUserAuthorized is false.
		if (wasLoaded) {
			moveToDisableState(reason, Transition.PROBLEM);
		}
	}

	public synchronized boolean isUserAuthorized() {
		return userAuthorized;
	}

	/**
	 * Makes the next command or authentication of the system fail for the given reason without
	 * asking the system (another system of the same authenticator refused the user, or there is no
	 * password), so a refused password is not tried again on it.
	 */
	public synchronized void setOtherAuthError(String reason) {
		// A null reason is stored as an empty one, because takeOtherAuthError treats only null as
		// nothing pending.
		otherAuthError = reason == null ? "" : reason;
		// Not from the dump, so the refusal it causes is not marked as happening during startup.
		otherAuthErrorFromDump = false;
	}

	/**
	 * Forgets that the user was refused, so the next initialization authenticates again.
	 */
	public synchronized void resetAuthData() {
		// Also drops a pending refusal and the robot-change flag, so the next command reaches the
		// system again.
		userAuthorized = true;
		notAuthReason = null;
		notAuthReported = false;
		notAuthFromOther = false;
		notAuthDuringStartup = false;
		otherAuthError = null;
		otherAuthErrorFromDump = false;
		roboChanged = false;
	}

	/**
	 * Once per refusal of the user, tells the monitors that the user is not authorized.
	 */
	public void handleCaseUserNotAuthorized() {
		String reason;
		boolean duringStartup;
		boolean fromOther;
		synchronized (this) {
			// Nothing is told when the user is authorized, this refusal was already reported, or
			// the state was removed.
			if (userAuthorized || notAuthReported || removed) {
				return;
			}
			// Marked under the lock before the monitors are called, so two callers cannot both
			// report the same refusal.
			notAuthReported = true;
			reason = notAuthReason;
			duringStartup = notAuthDuringStartup;
			fromOther = notAuthFromOther;
		}
		for (IMonitor monitor : monitors) {
			// A refusal passed on from another system is not passed on again:
			// shallUpdateOtherSystems is false then.
			monitor.systemNotAuthorized(this, reason, duringStartup, !fromOther);
		}
	}

	/**
	 * True when a refused user may be authenticated again: the credentials changed or the retry
	 * interval passed since the last authentication.
	 */
	public boolean isEnoughTimePassedSinceAuthentication() {
		// Asked outside the lock, since the subclass decides it.
		if (shouldReAuthenticate()) {
			return true;
		}
		synchronized (this) {
			// Example with the default 600 s: a user refused at t is authenticated again from
			// t+600 s on.
			return System.currentTimeMillis() - authenticationTime >= NOT_AUTHORIZED_RETRY_INTERVAL;
		}
	}

	public synchronized String getUserCategory() {
		return userCategory;
	}

	public synchronized String getUserGroup() {
		return userGroup;
	}

	public synchronized Collection<String> getUserDomains() {
		// A copy, so callers cannot change the state's set.
		return new HashSet<String>(userDomains);
	}

	public synchronized boolean hasDomains() {
		return !userDomains.isEmpty();
	}

	public synchronized boolean hasGlobalDomainAccess() {
		return globalDomainAccess;
	}

	/**
	 * Categories that may not use this server through a system (service and host agents). The
	 * setting access_denied_user_categories lists them, separated by commas.
	 */
	public static boolean isAccessDeniedForCategory(String category) {
		if (category == null) {
			return false;
		}
		// The default list applies when the setting is absent; the setting is read again on every
		// call.
		String denied = MSMSConf.getConf().getProperty("access_denied_user_categories", "technician,xiv_hostprofiler,hsaclient");
		for (String c : denied.split(",")) {
			// Example: " Technician" matches "technician", since both sides are trimmed and
			// compared ignoring case.
			if (c.trim().equalsIgnoreCase(category.trim())) {
				return true;
			}
		}
		return false;
	}

	public synchronized void setNeedToRefreshUponUserDomainChange(boolean need) {
		this.needToRefreshUponUserDomainChange = need;
	}

	public synchronized boolean isRoboChanged() {
		return roboChanged;
	}

	/**
	 * The robot user's password changed: the system authenticates again with it.
	 */
	public synchronized void setRoboChanged() {
		this.roboChanged = true;
	}

	/**
	 * Checks that the system (11.5 and above) has the robot user as its designated MSM user
	 * ("designate_msm_user_get", value name). When it has not, the last state says
	 * NO_DESIGNATED_MSM_USER.
	 */
	public void validateDesignatedUser(String robotUser) {
		String designated;
		try {
			// A failing command counts as no designated user, so the check fails instead of
			// throwing.
			designated = runValuesCommand(DESIGNATED_USER_GET_COMMAND).get("name");
		} catch (MsmsException e) {
			log.warn("failed reading the designated user of " + getMachineId() + ": " + e.getMessage());
			designated = null;
		}
		// An exact, case-sensitive comparison with the robot user's name.
		boolean configured = designated != null && designated.equals(robotUser);
		synchronized (this) {
			designatedUserConfigured = configured;
			// A configured user leaves the last state as it is; LOADING_FINISHED clears it later.
			if (!configured) {
				s_lastState = NO_DESIGNATED_MSM_USER;
			}
		}
		if (!configured) {
			log.warn("system " + getMachineId() + " has no designated MSM user " + robotUser + " (has: " + designated + ")");
		}
	}

	public synchronized boolean isDesignatedUserConfigured() {
		return designatedUserConfigured;
	}

	public synchronized boolean isUpnAndDomains() {
		return upnAndDomains;
	}

	public synchronized void setUpnAndDomains(boolean upnAndDomains) {
		this.upnAndDomains = upnAndDomains;
	}

	public synchronized boolean isLdapModeActive() {
		return ldapModeActive;
	}

	public synchronized void updateLdapMode(boolean active) {
		this.ldapModeActive = active;
	}

	public synchronized String getAuthenticatorId() {
		return authenticatorId;
	}

	/**
	 * Sets the id of the authenticator (LDAP servers) the system's users are checked by; the
	 * monitors are told when it changed.
	 */
	public void updateAuthenticatorId(String newAuthenticatorId) {
		String old;
		synchronized (this) {
			old = authenticatorId;
			// Null-safe equality: the monitors are told only of a real change, with the old id,
			// which may be null.
			if (newAuthenticatorId == null ? old == null : newAuthenticatorId.equals(old)) {
				return;
			}
			authenticatorId = newAuthenticatorId;
		}
		for (IMonitor monitor : monitors) {
			monitor.updateAuthenticatorId(this, old);
		}
	}

	/**
	 * Restores the auth data kept in the persistence file: a reason means the user was refused
	 * then, so the first authentication fails with it without asking the system.
	 */
	public synchronized void setDumpedInfo(String notAuthReason, String authenticatorId) {
		// The authenticator id is always restored; a null reason leaves any pending refusal
		// untouched.
		this.authenticatorId = authenticatorId;
		if (notAuthReason != null) {
			// takeOtherAuthError passes it on as a refusal during startup, so the monitors are
			// told it was known before the first initialization.
			this.otherAuthError = notAuthReason;
			this.otherAuthErrorFromDump = true;
		}
	}

	/**
	 * Writes the auth data kept in the persistence file (element auth-data).
	 */
	public synchronized void encodeAuthData(XMLBuilder xmlBuilder) {
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		names.add("is-auth");
		values.add(Boolean.toString(userAuthorized));
		// A reason is written only for a refused user; an authorized user writes is-auth true
		// alone.
		if (!userAuthorized && notAuthReason != null) {
			names.add("not-auth-reasone");
			values.add(notAuthReason);
		}
		if (authenticatorId != null) {
			names.add("authenticator-id");
			values.add(authenticatorId);
		}
		// All attributes go on one empty auth-data element, in the order they were added.
		xmlBuilder.startAndCloseElement("auth-data", names.toArray(new String[0]), values.toArray(new String[0]));
	}

	/**
	 * Asks an SDS system, at most once an interval, whether its admin user still has the default
	 * password ("user_default_password_check user=admin", value default_password yes or no).
	 */
	public void updateAdminDefaultPasswordStatus() {
		synchronized (this) {
			// A non-SDS system is never asked; an SDS system is asked at most once per interval
			// (3600 s by default).
			if (!isSDS || System.currentTimeMillis() - lastAdminPasswordCheck < ADMIN_PASSWORD_CHECK_INTERVAL) {
				return;
			}
			// Stamped before the command runs, so a failing check is not repeated until the
			// interval has passed either.
			lastAdminPasswordCheck = System.currentTimeMillis();
		}
		try {
			String value = runValuesCommand(DEFAULT_PASSWORD_CHECK_COMMAND).get("default_password");
			synchronized (this) {
				// "yes" in any case gives true and any other value false; a reply without the
				// value makes it unknown again.
				usingAdminDefaultPassword = value == null ? null : Boolean.valueOf("yes".equalsIgnoreCase(value));
			}
		} catch (MsmsException e) {
			log.warn("failed checking the admin password of " + getMachineId() + ": " + e.getMessage());
		}
	}

	/**
	 * Null when not known (not SDS, or not checked yet).
	 */
	public synchronized Boolean getUsingAdminDefaultPassword() {
		return usingAdminDefaultPassword;
	}

	public synchronized DomainAccessPolicy getDomainAccessPolicy() {
		return domainAccessPolicy;
	}

	public synchronized void setDomainAccessPolicy(DomainAccessPolicy domainAccessPolicy) {
		this.domainAccessPolicy = domainAccessPolicy;
	}

	public synchronized DomainHostManagementPolicy getDomainHostManagementPolicy() {
		return domainHostManagementPolicy;
	}

	public synchronized void setDomainHostManagementPolicy(DomainHostManagementPolicy domainHostManagementPolicy) {
		this.domainHostManagementPolicy = domainHostManagementPolicy;
	}

	// ------------------------------------------------------------------ connection

	/**
	 * The session to the system's active management address; made on first use.
	 */
	public SocketSessionCmds getSystemConnection() {
		synchronized (this) {
			if (connection != null) {
				return connection;
			}
		}
		// The session is made outside the lock. If another thread stored one meanwhile, this one
		// is closed and the stored one returned, so only one session is kept. The state passes
		// itself both as the credentials and as the owner.
		SocketSessionCmds newConnection = SystemConnections.newSocketSessionCmds(getSystemsManager(), getManagerHost(), getManagerPort(), true,
				getMachineId(), this, this);
		synchronized (this) {
			if (connection == null) {
				connection = newConnection;
			} else {
				newConnection.close();
			}
			return connection;
		}
	}

	public void closeConnections() {
		SocketSessionCmds old;
		synchronized (this) {
			// Cleared under the lock and closed outside it, so the next command makes a new
			// session.
			old = connection;
			connection = null;
		}
		if (old != null) {
			old.close();
		}
	}

	private synchronized String getManagerHost() {
		// activeManager starts at 0 and switchActiveManager keeps it below the address count,
		// which is at least one.
		return sysConfig.getMachineIP(activeManager);
	}

	private synchronized int getManagerPort() {
		return sysConfig.getListenPort(activeManager);
	}

	/**
	 * The address ("ip:port") the system is reached at now.
	 */
	public synchronized String getManagerAddress() {
		if (sysConfig == null || sysConfig.getMachineIPsCount() == 0) {
			return null;
		}
		// Example: with "hostA" and "hostB:7780" configured and activeManager 1, this gives
		// "hostB:7780"; an IPv6 host is not bracketed here.
		return getManagerHost() + ":" + getManagerPort();
	}

	public synchronized int getNGateways() {
		return sysConfig == null ? 0 : sysConfig.getMachineIPsCount();
	}

	public synchronized int getActiveManager() {
		return activeManager;
	}

	/**
	 * Moves to the system's next management address; the next command connects to it.
	 */
	public void switchActiveManager() {
		synchronized (this) {
			int n = getNGateways();
			// Round robin over the configured addresses: with 3 addresses, index 2 moves to 0;
			// with none, it stays 0.
			activeManager = n == 0 ? 0 : (activeManager + 1) % n;
		}
		log.info("system " + getMachineId() + " is now reached at " + getManagerAddress());
		// The old session is closed, so the next command connects to the new address.
		closeConnections();
	}

	/**
	 * Records that a command succeeded on the given session of this system.
	 */
	public synchronized void setLastSuccessfulConnection(SocketSessionCmds session) {
		lastCommandSucceeded = true;
		if (session != null) {
			// Stored in the form SystemConfigurationState.address gives, so the default port is
			// left out.
			lastSuccessfulConnectionAddress = SystemConfigurationState.address(session.getHost(), session.getPort());
		}
	}

	public synchronized String getLastSuccessfulConnectionAddress() {
		return lastSuccessfulConnectionAddress;
	}

	/**
	 * The certificates the system showed on its current connection, null when not connected.
	 */
	public Certificate[] getConnectionCertificate() {
		SocketSessionCmds current;
		synchronized (this) {
			current = connection;
		}
		// The session is read under the lock and asked outside it.
		return current == null ? null : current.getPeerCertificates();
	}

	public synchronized boolean isCertificateProblem() {
		// Goes through getCertificateProblem, so outdated problems are dropped first.
		return !getCertificateProblem().isEmpty();
	}

	/**
	 * The problems of the certificate the system showed. They are gone once the trusted
	 * certificates changed (SocketSessionCmds.resetSSLContext); the system is then initialized
	 * again at its next poll.
	 */
	public synchronized List<CertificateErrorHolder.CertificateError> getCertificateProblem() {
		// Example: problems were recorded at reset count 2, and reloading the trusted certificates
		// made it 3; the list is then cleared, and disabledTime 0 makes the reloading delay count
		// as passed.
		if (!certificateProblems.isEmpty() && certificateProblemsResets != SocketSessionCmds.getSSLContextResets()) {
			certificateProblems.clear();
			disabledTime = 0;
		}
		// A copy, so callers do not see later changes.
		return new ArrayList<CertificateErrorHolder.CertificateError>(certificateProblems);
	}

	public synchronized void resetCertificateError() {
		certificateProblems.clear();
	}

	/**
	 * Compression is used when it is on for the server and was not turned off for this system.
	 */
	public synchronized boolean isCompressEnabled() {
		// Both must be on, so turning compression off for the server overrides this system's
		// setting.
		return compressEnabled && CompressionConf.instance().isGlobalCompressionEnabled();
	}

	public synchronized void setCompressEnabled(boolean compressEnabled) {
		this.compressEnabled = compressEnabled;
	}

	/**
	 * With the setting ignoreUnrecognizedCommands, a list command the system does not know is only
	 * logged instead of making the system incompatible.
	 */
	public static boolean ignoreUnrecognizedCommands() {
		// Read again on every call; false when the setting is absent.
		return MSMSConf.getConf().getPropertyAsBoolean("ignoreUnrecognizedCommands", false);
	}

	// ------------------------------------------------------------------ changes

	/**
	 * Keeps the lowest change index seen while the system's objects are listed, so that changes
	 * made during the listing are fetched afterwards; -1 (no index) is ignored.
	 * 
	 * @return the index kept
	 */
	public synchronized long setInitialChangeIndex(long changeIndex) {
		// Example: indexes 120, then 115, then 130 keep 115, so fetching later starts at 116.
		if (changeIndex >= 0 && (lastChangeIndex < 0 || changeIndex < lastChangeIndex)) {
			lastChangeIndex = changeIndex;
		}
		return lastChangeIndex;
	}

	/**
	 * The index of the next change to fetch.
	 */
	public synchronized long getNextChange() {
		// With no index yet (-1), fetching starts at 0.
		return lastChangeIndex + 1;
	}

	public synchronized String getSessionID() {
		return sessionId;
	}

	public synchronized SystemResponseData getLastChangesData() {
		return lastChangesData;
	}

	public synchronized boolean isInvalidChangeCategory() {
		return invalidChangeCategory;
	}

	public synchronized void setInvalidChangeCategory(boolean invalidChangeCategory) {
		this.invalidChangeCategory = invalidChangeCategory;
	}

	/**
	 * Fetches the changes from the next change index on (ChangesManager's changes command). When
	 * the reply is of another change session than the one the system was loaded in, its indexes
	 * started over: the system is initialized again and null is returned.
	 */
	SystemResponseData fetchChanges() throws UnrecoverableNetworkProblemException {
		SystemResponseData data = new SystemResponseData(true);
		// The reply is parsed by ChangesManager's handler, compressed when isCompressEnabled says
		// so.
		SAXResponseHandler handler = ChangesManager.newChangesHandler(data, isCompressEnabled());
		try {
			// Unlike the state's other commands, a network failure reaches the caller as
			// UnrecoverableNetworkProblemException.
			runCommandOrNetworkProblem(ChangesManager.getChangesCommand(getNextChange()), handler);
		} catch (CommandException e) {
			// the listeners learn from the reply that the user may not read changes
			if (!data.isInvalidChangeUser()) {
				throw e;
			}
			return data;
		}
		String knownSession;
		synchronized (this) {
			knownSession = sessionId;
			// The first reply after a reset names the session that later replies are checked
			// against.
			if (knownSession == null) {
				sessionId = data.getSessionId();
			}
		}
		// A reply without a session id is accepted as it is.
		if (knownSession != null && data.getSessionId() != null && !knownSession.equals(data.getSessionId())) {
			log.warn("change session of " + getMachineId() + " changed from " + knownSession + " to " + data.getSessionId() + " - reloading");
			// reInit acts only on a LOADED system; either way the caller gets null and has nothing
			// to apply.
			reInit();
			return null;
		}
		return data;
	}

	/**
	 * Hands the fetched changes to the listeners and keeps them for changes-get, then advances the
	 * change index past them.
	 */
	void applyChanges(SystemResponseData changes, long latency) throws UnrecoverableNetworkProblemException {
		synchronized (this) {
			// Stored before the listeners run, so getLastChangesData gives the changes being
			// applied.
			lastChangesData = changes;
		}
		for (ISystemStateChangeListener l : listeners) {
			// A listener's network failure propagates from here: the remaining listeners are not
			// told and the index does not move, so the same changes are fetched again.
			l.gotChanges(this, changes);
		}
		// kept for the clients' changes-get once the listeners have applied them
		if (changes.isSuccess()) {
			SystemsChanges.instance().addSystemChanges(getMachineId(), changes);
		}
		long now = System.currentTimeMillis();
		synchronized (this) {
			// With changes, the last one applied; without, the index the system reports (a reply
			// of a refused user moves nothing).
			long last = changes.isSuccess() ? changes.getChangeIndex() : -1;
			// Example: objects with indexes 41, 45 and 43 after lastChangeIndex 40 give 45, so the
			// next fetch asks from 46; a successful reply without objects that reports 50 gives
			// 50.
			if (!changes.getChangeObjects().isEmpty()) {
				last = -1;
				for (int i = 0; i < changes.getChangeObjects().size(); i++) {
					last = Math.max(last, changes.getChangeObjects().get(i).getChangeIndex());
				}
			}
			// The index never moves back, so an older reply cannot lower it.
			if (last > lastChangeIndex) {
				lastChangeIndex = last;
			}
			updateLatency = latency;
			lastUpdateTime = now;
			recentUpdateTime = now;
		}
	}

	public synchronized long getMillisSinceLastUpdate() {
		// -1 until a load has finished or changes have been applied.
		return lastUpdateTime == 0 ? -1 : System.currentTimeMillis() - lastUpdateTime;
	}

	public synchronized long getUpdateLatency() {
		return updateLatency;
	}

	public synchronized long getRecentUpdateTime() {
		return recentUpdateTime;
	}

	public synchronized void setRecentUpdateTime(long recentUpdateTime) {
		this.recentUpdateTime = recentUpdateTime;
	}

	public synchronized String getUnclearEventsChangeIndex() {
		return unclearEventsChangeIndex;
	}

	public synchronized void setUnclearEventsChangeIndex(String unclearEventsChangeIndex) {
		this.unclearEventsChangeIndex = unclearEventsChangeIndex;
	}

	// ------------------------------------------------------------------ other data

	public synchronized boolean getDiskCapacityRecalculationNeeded() {
		return diskCapacityRecalculationNeeded;
	}

	public synchronized void setDiskCapacityRecalculationNeeded(boolean needed) {
		this.diskCapacityRecalculationNeeded = needed;
	}

	public synchronized Map<String, Integer> getTemperatureThresholds() {
		return temperatureThresholds;
	}

	public synchronized void setTemperatureThresholds(Map<String, Integer> temperatureThresholds) {
		this.temperatureThresholds = temperatureThresholds;
	}

	// ------------------------------------------------------------------ commands

	/**
	 * Runs a command whose reply is values, either as elements with a value
	 * (&lt;system_version value="..."/&gt;) or as the fields of objects, and returns them as name
	 * to value.
	 */
	private Map<String, String> runValuesCommand(String command) throws MsmsException {
		Map<String, String> values = new HashMap<String, String>();
		// The fields of all objects are merged; a field found in two objects keeps the later
		// object's value.
		for (Map<String, String> object : runObjectsCommand(command)) {
			values.putAll(object);
		}
		return values;
	}

	/**
	 * Runs a command whose reply is objects with name and value fields (config_get) and returns
	 * them as name to value.
	 */
	private Map<String, String> runConfigCommand(String command) throws MsmsException {
		Map<String, String> values = new HashMap<String, String>();
		for (Map<String, String> object : runObjectsCommand(command)) {
			// Objects without a name field are skipped; of two objects with the same name, the
			// later value is kept.
			if (object.get("name") != null) {
				values.put(object.get("name"), object.get("value"));
			}
		}
		return values;
	}

	/**
	 * Runs a command whose reply is objects and returns their fields, in reply order.
	 */
	private List<Map<String, String>> runObjectsCommand(String command) throws MsmsException {
		SystemResponseData data = new SystemResponseData(true);
		// Each command gets a fresh handler and key builder, so the sequence numbers of objects
		// without ids start anew for every reply.
		SAXResponseHandler handler = new SAXResponseHandler(new SequenceKeyBuilder(), data, false, isCompressEnabled());
		handler.init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, null, null);
		runCommand(command, handler);
		return new ArrayList<Map<String, String>>(data.getResponseAsObjects().values());
	}

	/**
	 * Keys the objects of a reply by their id, or by their place in the reply when they have none;
	 * the fields of an object are named by their elements.
	 */
	private static class SequenceKeyBuilder implements SAXResponseHandler.IKeyBuilder {
		/**
		 * Counts the objects without ids within one reply.
		 */
		private int sequence = 0;

		public String getKey(String elementName, String idAtt, String valueAtt, int level) {
			// a value given as an element of its own is named by the element
			return level == 0 && valueAtt == null ? "" : elementName;
		}

		public String getKeyForObjectId() {
			return "id";
		}

		public String getObjectId(String elementName, String idAtt, String value) {
			// Example: three objects without id attributes get the ids "#0", "#1" and "#2".
			return idAtt != null ? idAtt : "#" + (sequence++);
		}
	}

	/**
	 * Runs a command as runCommandOrNetworkProblem does; a network failure is thrown as its
	 * MsmsException.
	 */
	private void runCommand(String command, SAXResponseHandler handler) throws MsmsException {
		try {
			runCommandOrNetworkProblem(command, handler);
		} catch (UnrecoverableNetworkProblemException unpe) {
			// Callers see only the MsmsException; handleNetworkFailure has already recorded the
			// failure and closed or switched the session.
			throw unpe.getMsmsException();
		}
	}

	/**
	 * Runs a command on the system's session. A reply with a failure status throws with its code;
	 * a code telling the user was refused also marks the user not authorized. A network failure
	 * closes the session (and moves to the next management address) and is thrown.
	 */
	private void runCommandOrNetworkProblem(String command, SAXResponseHandler handler)
			throws MsmsException, UnrecoverableNetworkProblemException {
		// A pending refusal fails the command before any session is made, with the refusal as the
		// reply code.
		String failReason = takeOtherAuthError();
		if (failReason != null) {
			throw new CommandException("User " + getUsername() + " is not authorized on " + getMachineId() + ": " + failReason, failReason);
		}
		SocketSessionCmds session = getSystemConnection();
		Object result;
		try {
			// The compression choice is read for every command, so a change takes effect at the
			// next one.
			result = session.runAdminCommand(command, true, null, null, false, null, isCompressEnabled(), handler, 0);
		} catch (UnrecoverableNetworkProblemException unpe) {
			handleNetworkFailure(command, unpe, session.getRefusedCertificates());
			throw unpe;
		}
		SystemResponseData data = handler.getData();
		// Success is a result whose text equals ResponseErrors.OK; anything else, including no
		// result, is a failure.
		if (result != null && ResponseErrors.OK.toString().equals(result.toString())) {
			synchronized (this) {
				lastCommandSucceeded = true;
				lastErrorConnectionError = false;
				lastSuccessfulConnectionAddress = SystemConfigurationState.address(session.getHost(), session.getPort());
			}
			return;
		}
		// The code is the reply's own code, else the result's text, else NO_REPLY when there was
		// no result.
		String code = data.getCode() != null ? data.getCode() : (result == null ? "NO_REPLY" : result.toString());
		addFailure(command, code + (data.getStatusStr() != null ? " " + data.getStatusStr() : ""));
		synchronized (this) {
			lastCommandSucceeded = false;
		}
		// A refusal code marks the user refused, and disables a loaded system, before the
		// exception is thrown.
		if (Constants.NOT_AUTH_CODES.contains(code)) {
			markNotAuthorized(code, false, false);
		}
		throw new CommandException("Command |" + command + "| failed on " + getMachineId() + ": "
				+ (data.getStatusStr() != null ? data.getStatusStr() : code), code);
	}

	/**
	 * A command the system answered with a failure; replyCode is the reply's code.
	 */
	private static class CommandException extends MsmsException {
		private static final long serialVersionUID = 1L;

		/**
		 * Lets callers such as fetchSoftwarePIDFromSystem decide by the system's reply code.
		 */
		final String replyCode;

		CommandException(String message, String replyCode) {
			super(message, replyCode);
			this.replyCode = replyCode;
		}
	}

	private void handleNetworkFailure(String command, UnrecoverableNetworkProblemException unpe, Certificate[] refusedCertificates) {
		// The wrapped MsmsException's message is recorded when there is one.
		Throwable cause = unpe.getMsmsException();
		addFailure(command, String.valueOf(cause == null ? unpe.getMessage() : cause.getMessage()));
		synchronized (this) {
			lastCommandSucceeded = false;
			lastErrorConnectionError = true;
			// Certificate problems are stamped with the current SSL context reset count, so
			// getCertificateProblem can drop them once the count changes.
			if (isCertificateFailure(unpe)) {
				certificateProblems.add(new CertificateErrorHolder.CertificateError(String.valueOf(unpe.getMessage()), refusedCertificates));
				certificateProblemsResets = SocketSessionCmds.getSSLContextResets();
			}
		}
		// With several addresses, the next one is used, and switchActiveManager also closes the
		// session; with one address, the session is just closed and the same address is tried
		// again.
		if (getNGateways() > 1) {
			switchActiveManager();
		} else {
			closeConnections();
		}
	}

	private static boolean isConnectionFailure(Throwable failure) {
		// Walks the cause chain; an IOException anywhere in it counts as a connection failure.
		for (Throwable t = failure; t != null; t = t.getCause()) {
			if (t instanceof UnrecoverableNetworkProblemException || t instanceof java.io.IOException) {
				return true;
			}
			// the network failures of a session carry this display message
			if (t instanceof MsmsException && t.toString().endsWith("(" + CONNECTION_ERROR + ")")) {
				return true;
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return false;
	}

	private static boolean isCertificateFailure(Throwable failure) {
		// An SSL or certificate exception anywhere in the cause chain counts.
		for (Throwable t = failure; t != null; t = t.getCause()) {
			if (t instanceof CertificateException || t instanceof SSLException) {
				return true;
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return false;
	}

	/**
	 * The listeners, monitors, connection and configuration stay with the server; a copy read back
	 * starts without them.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		// Transient fields come back null. The lists and the changes holder are made anew and
		// empty, so listeners and monitors must be added again, and the connection stays null
		// until getSystemConnection makes one.
		in.defaultReadObject();
		listeners = new CopyOnWriteArrayList<ISystemStateChangeListener>();
		monitors = new CopyOnWriteArrayList<IMonitor>();
		lastChangesData = new SystemResponseData(true);
		certificateProblems = new ArrayList<CertificateErrorHolder.CertificateError>();
	}

	@Override
	public String toString() {
		// getState takes the state's lock.
		return "SystemState[" + getMachineId() + ", " + getState() + "]";
	}
}
