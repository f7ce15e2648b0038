package com.obtaren.jobsManager;

/**
 * Runs one xcli command on one system and returns the system's reply.
 */
public interface McExecutor {

	/**
	 * @param reqId request id of the job
	 * @param systemId the system to run the command on
	 * @param xcliCommand the full command line, e.g. "vol_create vol=v1 size=17 pool=p1"
	 * @param userAuthData the credentials of the user that started the job
	 * @param isLastCommandForJob true for the last command the job runs on this system
	 * @return the reply, or null when no reply was received
	 */
	McResponse execute(String reqId, String systemId, String xcliCommand, Object userAuthData,
			boolean isLastCommandForJob);
}
