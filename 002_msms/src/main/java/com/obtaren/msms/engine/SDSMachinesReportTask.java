/*
 * Periodically sends informational custom events that list the unique ids of all SDS systems under
 * this MSMS uid. Each run checks whether the configured interval has passed since the last event
 * time stored in the configuration. It then packs the ids into descriptions of under 500
 * characters. Each description is sent through an SDS system first and through any system as a
 * fallback. The new time is saved only when every description was sent, so a partial failure is
 * retried on the next run.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.engine.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SDSMachinesReportTask extends Task {

	private static final Logger log = Logger.getLogger(SDSMachinesReportTask.class);

	/**
	 * Default 604800 seconds is seven days; the value is read once when the class loads.
	 */
	private static final long EVENT_INTERVAL_SEC = MSMSConf.getConf().getPropertyAsLong("sds_machines_report_event_interval_sec", 604800L);
	private static final String LAST_EVENT_TIME_PROPERTY = "last_sds_machines_report_event_time";
	private static final String EVENT_SEVERITY = "informational";

	/**
	 * Read once per instance and embedded in the prefix of every description.
	 */
	private final String msmsUid = MSMSConf.getConf().getProperty("msms_uid");
	private MsmsMonitor msmsMonitor;

	public SDSMachinesReportTask(MsmsMonitor msmsMonitor) {
		super("{SDSMachinesReportTask}");
		this.msmsMonitor = msmsMonitor;
	}

	@Override
	protected boolean doRun() {
		if (isTimeForEvent()) {
			if (sendSDSMachinesReportEvents(getSDSMachinesReportEventDescriptions(), EVENT_SEVERITY)) {
				setLastEventTimeProperty();
			}
		}
		// Always reports success; failed sends are retried on a later run because the last event
		// time stays unchanged.
		return true;
	}

	private boolean isTimeForEvent() {
		long currentTimeSec = getUnixTime();
		long lastEventTimeSec = MSMSConf.getConf().getPropertyAsLong(LAST_EVENT_TIME_PROPERTY, -1L);
		// A stored -1 means no event was ever sent, so the first run sends. Example: last 1000,
		// now 605800 gives a difference of 604800, which meets the default interval.
		return lastEventTimeSec == -1L || (currentTimeSec - lastEventTimeSec) >= EVENT_INTERVAL_SEC;
	}

	private List<String> getSDSMachinesReportEventDescriptions() {
		final String eventDescriptionPrefix = "\"SDS report:hsm uid=" + msmsUid + ", sys=";
		final String eventDescriptionSuffix = "\"";
		final String machineUniqueIdDelimiter = ";";

		List<String> eventDescriptions = new ArrayList<>();
		String eventDescription = null;

		for (String systemId : msmsMonitor.getMachines()) {
			SystemState system = msmsMonitor.getSystem(systemId);
			// Only SDS systems contribute ids; other systems can still carry the events in the
			// fallback pass.
			if (system.isSDS()) {
				// Start a new event when the description would reach the maximal size
				if ((eventDescription != null) && ((eventDescription.length()
						+ system.getSDSMachineUniqueId().length()
						+ machineUniqueIdDelimiter.length()) >= 500)) {
					// Closes the current chunk before it reaches 500 characters by dropping the
					// trailing ";" and appending the closing quote. Example: at 480 characters,
					// adding a 16-character id plus ";" gives 497 and stays, while a 19-character
					// id gives 500 and starts a new chunk.
					eventDescriptions.add(
							eventDescription.substring(0, eventDescription.length() - machineUniqueIdDelimiter.length()) + eventDescriptionSuffix);
					eventDescription = null;
				}
				if (eventDescription == null) {
					eventDescription = eventDescriptionPrefix;
				}
				eventDescription += system.getSDSMachineUniqueId() + machineUniqueIdDelimiter;
			}
		}

		// Flushes the last open chunk. With no SDS systems the list is empty, sending succeeds
		// trivially, and the time is still saved.
		if (eventDescription != null) {
			eventDescriptions.add(
					eventDescription.substring(0, eventDescription.length() - machineUniqueIdDelimiter.length()) + eventDescriptionSuffix);
		}

		return eventDescriptions;
	}

	private boolean sendSDSMachinesReportEvents(List<String> eventDescriptions, String severity) {
		// Each description maps to whether it has been sent yet. HashMap iteration means the
		// chunks are not sent in build order.
		Map<String, Boolean> eventDescriptionsMap = new HashMap<>();

		for (String eventDescription : eventDescriptions) {
			eventDescriptionsMap.put(eventDescription, false);
		}

		for (Map.Entry<String, Boolean> eventDescriptionEntry : eventDescriptionsMap.entrySet()) {
			for (String systemId : msmsMonitor.getMachines()) {
				if (msmsMonitor.getSystem(systemId).isSDS()) {
					// Up to three retries per system; the break ensures each description is sent
					// through only one system.
					if (msmsMonitor.sendCustomEventToSystemWithRetries(systemId, eventDescriptionEntry.getKey(), severity, true, 3)) {
						log.info("SDS report event: " + eventDescriptionEntry.getKey() + "sent via system: " + systemId);
						eventDescriptionEntry.setValue(true);
						break;
					}
				}
			}
		}

		// Fall back to any system for the events not sent via an SDS system
		for (Map.Entry<String, Boolean> eventDescriptionEntry : eventDescriptionsMap.entrySet()) {
			if (!eventDescriptionEntry.getValue()) {
				for (String systemId : msmsMonitor.getMachines()) {
					if (msmsMonitor.sendCustomEventToSystemWithRetries(systemId, eventDescriptionEntry.getKey(), severity, true, 3)) {
						log.info("SDS report event: " + eventDescriptionEntry.getKey() + "sent via system: " + systemId);
						eventDescriptionEntry.setValue(true);
						break;
					}
				}
			}
		}

		// A single unsent description makes the whole run count as failed.
		for (Map.Entry<String, Boolean> eventDescriptionEntry : eventDescriptionsMap.entrySet()) {
			if (!eventDescriptionEntry.getValue()) {
				return false;
			}
		}

		return true;
	}

	private long getUnixTime() {
		return System.currentTimeMillis() / 1000L;
	}

	private boolean setLastEventTimeProperty() {
		String currentTime = "" + getUnixTime();
		// The file save is checked first; if it fails, the in-memory property is left unchanged,
		// so isTimeForEvent keeps firing on later runs.
		if (!MSMSConf.saveCustomizedConf(LAST_EVENT_TIME_PROPERTY, currentTime)) {
			log.error("Failed to save MSMS configuration");
			return false;
		}
		return MSMSConf.getConf().setProperty(LAST_EVENT_TIME_PROPERTY, currentTime);
	}

}
