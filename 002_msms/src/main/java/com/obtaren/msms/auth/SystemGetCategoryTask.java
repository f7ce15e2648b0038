/*
 * Runs one category lookup for a single system by reusing the inherited authenticateWithSystem,
 * then reports the status, category and group to the ICategoryTaskHandler it was given, unless it
 * was canceled.
 */
package com.obtaren.msms.auth;

import com.obtaren.core.state.SystemsManager;
import com.obtaren.msms.auth.AuthData.AUTH_STATUS;
import com.obtaren.msms.auth.AuthenticationCenter.AuthInfo;
import com.obtaren.msms.auth.AuthenticationCenter.UserKey;

import org.apache.log4j.Logger;

public class SystemGetCategoryTask extends UserAuthenticatorAuthTask {

	private static Logger logger = Logger.getLogger(SystemGetCategoryTask.class);
	private String systemId = null;
	private ICategoryTaskHandler taskHandler = null;

	public SystemGetCategoryTask(ICategoryTaskHandler taskHandler, String systemId, SystemsManager systemManager, String authenticatorId, UserKey userId, String username, String password) {
		super(systemManager, authenticatorId, userId, username, password);
		this.systemId = systemId;
		this.taskHandler = taskHandler;
	}

	@Override
	protected boolean doRun() {
	    if (logger.isDebugEnabled()) logger.debug("Task is running. id:"+taskId);
	    if (canceled) {
	    	if (logger.isDebugEnabled()) logger.debug("Task was canceled - exit.");
	    	return false;
	    }

	    AuthInfo authResult = null;
	    try {
	    	// Get the category from the system.
	    	authResult = authenticateWithSystem(systemId);
	    }
	    finally {
	    	// don't call the handler if this call was canceled.
	    	if (!canceled) {
	    		// Reached when authenticateWithSystem returned null or threw, since this runs in
	    		// finally; reporting FAILED_AUTHENTICATE makes SystemsAuthData.updateCategory
	    		// reschedule the task instead of storing a category.
	    		if (authResult==null) {
	    			authResult = new AuthInfo(AUTH_STATUS.FAILED_AUTHENTICATE, null, null);
	    		}

	    		taskHandler.doneGetCategory(taskId, systemId, authResult.status, authResult.category, authResult.group);
	    	}
	    }

		return true;
	}

	@Override
	public String generateTaskId() {
		// SystemsAuthData.updateCategory compares this id with the system's current task id, so
		// replies from replaced or canceled tasks are ignored.
		return "CategoryTask:"+seqId.incrementAndGet();
	}
}
