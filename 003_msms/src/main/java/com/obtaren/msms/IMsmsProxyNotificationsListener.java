package com.obtaren.msms;

/**
 * Callback contract for proxy events. Neither method declares checked exceptions, so an
 * implementation cannot throw one back to the notifier and must handle its own failures.
 */
public interface IMsmsProxyNotificationsListener {

	/**
	 * Called whenever a system's id is changed for specific reason (i.e valid one is assigned existing is not valid, etc.)
	 * 
	 * @param oldId Old id assigned to the system.
	 * @param newId New assigned id
	 */
	public void systemIdChanged(String oldId, String newId);
	
	/**
	 * Notifies on a system's loading progress, indicating if it's done or is still loading.
	 * 
	 * In the latter case, if the total number of records to fetch is unknown (Unknown operation), then both stage and totalStages should be equalled to indicate such situation. 
	 * The error's parameter is a value assigned only in the last event and is no inspected for any other state 
	 * @param systemId  Source's system identifier
	 * @param stage Current stage
	 * @param total Total stages
	 * @param error Error, if any. 
	 */
	public void systemLoadingProgress(String systemId, int stage, int total,Throwable error);
}
