package com.obtaren.msms.audit;

/**
 * It holds information about one audit event that is written earlier in 
 * audit log file.
 */
public class AuditEvent {
	/**
	 * Event date/time.
	 */
	private final String eventTime;
	
	public String getEventTime() {
		return eventTime;
	}

	/**
	 * Event ID.
	 */
	private final int eventId;

	public int getEventId() {
		return eventId;
	}

	/**
	 * User, that issue an event.
	 */
	private final String user;

	public String getUser() {
		return user;
	}

	/**
	 * Event message.
	 */
	private final String eventMessage;

	public String getEventMessage() {
		return eventMessage;
	}
	
	/**
	 * The time is kept as the raw text from the log line. The user may be the literal "null" when
	 * an event was audited without credentials.
	 */
	public AuditEvent(String eventTime, int eventId, String user, String eventMessage) {
		this.eventTime = eventTime;
		this.eventId = eventId;
		this.user = user;
		this.eventMessage = eventMessage;
	}
}
