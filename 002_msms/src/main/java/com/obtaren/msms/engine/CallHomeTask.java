/*
 * Periodically sends an informational custom event describing this server to every monitored
 * machine. On each run, doRun sends when this is the first run or when enough time has passed
 * since the Unix time stored under last_call_home_event_time. It then records the current time
 * both in the saved customized configuration and in the live configuration. The uid, version and
 * type are read once, when the task is built, and version and type come from property files under
 * the server home's bin directory.
 */
package com.obtaren.msms.engine;

import com.obtaren.conf.Configuration;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.engine.tasks.Task;

import org.apache.log4j.Logger;

public class CallHomeTask extends Task {
	private static final Logger log = Logger.getLogger(CallHomeTask.class);
	/**
	 * Interval in seconds; the default 14*24*60*60 is 1,209,600 seconds.
	 */
	private static final long CALL_HOME_EVENT_INTERVAL_SEC = MSMSConf.getConf().getPropertyAsLong(
	        "call_home_event_interval_sec", 14 * 24 * 60 * 60); // default to two weeks
	private static final String LAST_EVENT_TIME_PROPERTY = "last_call_home_event_time";
	private static final String EVENT_SEVERITY = "informational";
	private final String msmsUid = MSMSConf.getConf().getProperty("msms_uid");
	/**
	 * Field initializers run before the constructor body, so both property files are read as soon
	 * as the task is built; with no server home, version and type stay null.
	 */
	private final String msmsVersion = getMsmsVersion();
	private final String msmsType = getMsmsType();
	private MsmsMonitor msmsMonitor;
	/**
	 * Static, so it is shared by every instance of this class: only the first run of any instance
	 * skips the interval check.
	 */
	static boolean firstTime = true;

	public CallHomeTask(MsmsMonitor msmsMonitor) {
		super("{CallHomeTask}");

		this.msmsMonitor = msmsMonitor;
	}

	@Override
	protected boolean doRun() {
		if (isTimeForCallHomeEvent()) {
			sendCallHomeEvent(getCallHomeEventDescription(), EVENT_SEVERITY);
			setLastEventTimeProperty();
		}

		// Returns true whether or not an event was sent.
		return true;
	}

	private boolean isTimeForCallHomeEvent() {
		// Always send on the first run
		if (firstTime) {
			firstTime = false;
			return true;
		}

		// Seconds since the epoch, the same unit that setLastEventTimeProperty stores.
		long currentTimeSec = getUnixTime();

		// Check if we need to send the alert
		long lastEventTimeSec = MSMSConf.getConf().getPropertyAsLong(LAST_EVENT_TIME_PROPERTY, -1l);

		// -1 means the property was never saved, so the event is sent. Example: stored 1,000,000
		// and now 2,209,600 gives a difference of 1,209,600, which meets the default interval, so
		// the event is sent.
		return lastEventTimeSec == -1 || (currentTimeSec - lastEventTimeSec >= CALL_HOME_EVENT_INTERVAL_SEC);
	}

	private void sendCallHomeEvent(String callHomeEventDescription, String severity) {
		// Each machine gets up to 3 send attempts; only successes are logged, and a failure on one
		// machine does not stop the others.
		for (String systemId : msmsMonitor.getMachines()) {
			if (msmsMonitor.sendCustomEventToSystemWithRetries(systemId, callHomeEventDescription, severity, 3)) {
				log.info("Call home event: " + callHomeEventDescription + "sent via system: " + systemId);
			}
		}
	}

	private long getUnixTime() {
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Builds one quoted string such as "HSM Info:uid=...,ver=...,type=...,sys=3" for three
	 * machines; a null field is appended as the text null.
	 */
	private String getCallHomeEventDescription() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\"");
		stringBuilder.append("HSM Info:");
		stringBuilder.append("uid=").append(msmsUid).append(",");
		stringBuilder.append("ver=").append(msmsVersion).append(",");
		stringBuilder.append("type=").append(msmsType).append(",");
		stringBuilder.append("sys=").append(msmsMonitor.getMachines().size());
		stringBuilder.append("\"");

		return stringBuilder.toString();
	}

	private String getMsmsType() {
		String msmsType = null;
		Configuration configuration = new Configuration();
		String serverBinDirectory = getServerBinDirectory();
		if ((serverBinDirectory == null) || serverBinDirectory.isEmpty()) {
			return msmsType;
		}

		// For example, a server home of /opt/x gives /opt/x/bin/custom.properties.
		final String propertiesFile = serverBinDirectory + "/" + "custom.properties";
		configuration.loadPropertiesFromFile(propertiesFile);
		msmsType = configuration.getProperty("type");
		return msmsType;
	}

	private String getMsmsVersion() {
		String msmsVersion = null;
		Configuration configuration = new Configuration();
		String serverBinDirectory = getServerBinDirectory();
		if ((serverBinDirectory == null) || serverBinDirectory.isEmpty()) {
			return msmsVersion;
		}

		final String propertiesFile = serverBinDirectory + "/" + "version.properties";
		configuration.loadPropertiesFromFile(propertiesFile);
		msmsVersion = configuration.getProperty("ms_version");
		return msmsVersion;
	}

	/**
	 * A null or empty home is returned unchanged, so callers see it and skip reading the file.
	 */
	private String getServerBinDirectory() {
		String msmsServerBinDirectory = MSMSConf.getMsmsServerHome();
		if ((msmsServerBinDirectory == null) || msmsServerBinDirectory.isEmpty()) {
			return msmsServerBinDirectory;
		}

		return msmsServerBinDirectory + "/bin";
	}

	private boolean setLastEventTimeProperty() {
		String currentTime = "" + getUnixTime();

		// The file save comes first; if it fails, the in-memory value keeps the old time, so the
		// next interval check still measures from that time.
		if (!MSMSConf.saveCustomizedConf(LAST_EVENT_TIME_PROPERTY, currentTime)) {
			log.error("Failed to save MSMS configuration");
			return false;
		}

		// Updating the live configuration lets isTimeForCallHomeEvent see the new time without
		// reloading; doRun ignores this result.
		return MSMSConf.getConf().setProperty(LAST_EVENT_TIME_PROPERTY, currentTime);
	}
}
