/*
 * Keeps one authentication status with the category, group and system id from the last result, and
 * decides when to authenticate again. Results arrive through authenticated, authenticationFailed
 * or failedToAuthenticate, and each one stamps lastAuthTime. isNeedToAuthenticate and getInterval
 * measure the time elapsed since then against an interval that UserAuthentication defines for each
 * status. failedToAuthTime marks the start of a run of failures, so a known status is kept for a
 * while before FAILED_AUTHENTICATE replaces it.
 */
package com.obtaren.msms.auth;

import com.obtaren.core.common.MSMSConf;

import org.apache.log4j.Logger;

/**
 * Container for data of authentication - status and the data of machine that currently has the data.
 */
class AuthData {

	enum AUTH_STATUS {
		INIT,
		AUTHORIZED,
		NOT_AUTHORIZED,
		FAILED_AUTHENTICATE
	}
	
	
	private AUTH_STATUS status = AUTH_STATUS.INIT;
	
	private long lastAuthTime = 0;
	
	private String category = null;
	
	private String group =  null;
	
	private String usedSystemId =  null;
	
	private static Logger logger = Logger.getLogger(AuthData.class);
	
	/**
	 * Read in seconds and converted to milliseconds once, at class load; the default 3600 becomes
	 * 3,600,000.
	 */
	static long TIME_TILL_CHANGE_FAILED_AUTH_TO_NOT_AUTH = 1000L * MSMSConf.getConf().getPropertyAsLong("time_till_change_failed_auth_to_not_auth_in_seconds", 3600L);
	/**
	 * Zero means no run of failures is in progress; the first failure sets it, and authenticated
	 * or authenticationFailed reset it.
	 */
	private long failedToAuthTime = 0;
	
	
	public AUTH_STATUS getStatus() {
		return status;
	}
	

	public boolean isNeedToAuthenticate() {
		if (lastAuthTime <= 0 || status == AUTH_STATUS.INIT)
			return true;
		if (isDisabledReauthAccordingToState()) // do not need to re-auth
			return false;
	
		// With a 60,000 ms interval and the last result 59,800 ms ago, 200 ms remain, so this
		// returns true, slightly before the interval ends.
		return getInterval() <= 250;
	}

	/**
	 * @return number of millisecond left  till re-authentication.
	 */
	long getInterval() {
		long interval = getIntervalAccordingToState() - (System.currentTimeMillis() - lastAuthTime);
		if (interval <= 0) 
			return 0;
		return interval;
	}

	boolean isDisabledReauthAccordingToState() {
		return ((status == AUTH_STATUS.NOT_AUTHORIZED) && UserAuthentication.REAUTH_INTERVAL_FOR_NOT_AUTHORIZED < 0); 
	}

	long getIntervalAccordingToState() {
		if (lastAuthTime == 0 || status == AUTH_STATUS.INIT)
			return 0;
		// Checked before AUTHORIZED because failedToAuthenticate can leave an earlier status in
		// place during a run of failures, and that state must still use the failure interval.
		if (failedToAuthTime > 0 || status == AUTH_STATUS.FAILED_AUTHENTICATE)
			return UserAuthentication.REAUTH_INTERVAL_FOR_FAILED_TO_AUTH;
		if (status == AUTH_STATUS.AUTHORIZED)
			return UserAuthentication.REAUTH_INTERVAL_FOR_AUTHORIZED;			
		
		return UserAuthentication.REAUTH_INTERVAL_FOR_NOT_AUTHORIZED;
	}
	

	public void authenticationFailed(String usedSystemId) {
		status =  AUTH_STATUS.NOT_AUTHORIZED;
		if (logger.isDebugEnabled())
			logger.debug("Change the status to NOT_AUTHORIZED.");
		
		category = null;
		group = null;
		this.usedSystemId = usedSystemId;
		lastAuthTime = System.currentTimeMillis();
		failedToAuthTime = 0;
		
	}
	
	public void authenticated(String category, String group, String usedSystemId) {
		status =  AUTH_STATUS.AUTHORIZED;
		if (logger.isDebugEnabled())
			logger.debug("Change the status to AUTHORIZED.");
		
		this.category = category;
		this.group = group;
		this.usedSystemId = usedSystemId;
		failedToAuthTime = 0;
		lastAuthTime = System.currentTimeMillis();
	}
	
	public void failedToAuthenticate(String usedSystemId) {

		// A repeated failure while already FAILED_AUTHENTICATE only refreshes lastAuthTime.
		if (status != AUTH_STATUS.FAILED_AUTHENTICATE) {
			if (failedToAuthTime == 0)
				failedToAuthTime = System.currentTimeMillis(); 
			// From a known status, the previous status, category and group are kept until failures
			// have lasted TIME_TILL_CHANGE_FAILED_AUTH_TO_NOT_AUTH.
			if (status == AUTH_STATUS.INIT || isChangeToNotAuthorized()) {
				if (logger.isDebugEnabled())
					logger.debug("Change the status to FAILED_AUTHENTICATE.");
				
				status =  AUTH_STATUS.FAILED_AUTHENTICATE;
				category = null;
				group = null;
				this.usedSystemId = null;
			}
		}
		lastAuthTime = System.currentTimeMillis(); 
		
	}

	
	
	/**
	 * Status is kept, but the zeroed times make isNeedToAuthenticate return true and getInterval
	 * return 0.
	 */
	public void invalidate() {
		lastAuthTime = 0;
		failedToAuthTime = 0;
	}


	public String getCategory() {
		return category;
	}


	public String getGroup() {
		return group;
	}
	
	public String getUsedSystemId() {
		return usedSystemId;
	}
	

	public long getLastAuthTime() {
		return lastAuthTime;
	}


	private boolean isChangeToNotAuthorized() {
		if (failedToAuthTime == 0)
			return false;
		
		return System.currentTimeMillis() - failedToAuthTime >= TIME_TILL_CHANGE_FAILED_AUTH_TO_NOT_AUTH; 
	}


	
}
