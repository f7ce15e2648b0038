/*
 * Runs one remote call through Mishmash as a task, in one of two modes. In passthrough mode it
 * sends an action with a request id and two parameter maps, keeping the single response in
 * passResult. Otherwise it fetches the given object types for a machine into result. doRun stores
 * any exception instead of throwing it and returns false. cleanup counts down the shared latch, so
 * a caller waiting on it can then read the result, the passthrough result or the exception through
 * the getters.
 */
package com.obtaren.msms;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.tasks.Task;
import com.obtaren.msms.interfaces.IUserAuthData;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class PerformCallTask extends Task {
	protected final Mishmash mishmash;
	CountDownLatch latch;
	boolean isPassthrough = false;
	IUserAuthData userAuthData;

	protected Map<DbObjectTypeEnum, MishmashMapResponse> result; // the collected results
	protected Exception exception = null;

	private String actionName;
	private Map<String, String> sysParams;
	private Map<String, String> msmsParams;
	
	String machineName;
	Collection<DbObjectTypeEnum> objectsTypes;
	
	private	MishmashMapResponse passResult;
	public Exception getException(){
		return exception;
	}
	
	public Map<DbObjectTypeEnum, MishmashMapResponse> getResult()
	{
		return result;
	}
	
	public MishmashMapResponse getPassthroughResult()
	{
		return passResult;
	}
	
	private String reqId;
	
	protected long changeIndex = -1l;
	
	public long getChangeIndex() {
		return changeIndex;
	}

	public PerformCallTask(Mishmash mishmash,
			CountDownLatch latch, String machineName,
			Collection<DbObjectTypeEnum> objectsTypes,
			IUserAuthData userAuthData) {
		// Object-fetch form: request id, action and both parameter maps are null, and
		// isPassthrough is false.
		this(mishmash, latch, null, machineName, null, null, null, objectsTypes, false, userAuthData);
	}

	public PerformCallTask(Mishmash mishmash,
			CountDownLatch latch, String reqId, String machineName, String actionName, 
			Map<String, String> sysParams, Map<String, String> msmsParams, 
			IUserAuthData userAuthData) {
		// Passthrough form: objectsTypes is null and isPassthrough is true.
		this(mishmash, latch, reqId, machineName, actionName, sysParams,msmsParams, null, true, userAuthData);
	}
	
	public PerformCallTask(Mishmash mishmash,
			CountDownLatch latch, String reqId, String machineName, String actionName, 
			Map<String, String> sysParams, Map<String, String> msmsParams, 
			Collection<DbObjectTypeEnum> objectsTypes,
			boolean isPassthrough, 
			IUserAuthData userAuthData) {
		
		// The task name is built from the request, action and machine, so with the object-fetch
		// constructor the request and action appear as "null".
		super(String.format("{PerformCallTask - request:%s, action:%s, machine:%s}", reqId, actionName, machineName));

		this.mishmash = mishmash;
		this.latch = latch;
		this.reqId = reqId;
		this.machineName = machineName;
		this.objectsTypes = objectsTypes;
		this.actionName = actionName;
		this.sysParams = sysParams;
		this.msmsParams = msmsParams;
		this.userAuthData = userAuthData;
		this.isPassthrough = isPassthrough;
	}
	
	/**
	 * Same as the constructor above, except the caller supplies the task name.
	 */
	public PerformCallTask(String name,Mishmash mishmash, CountDownLatch latch,
			String reqId, String machineName, String actionName,
			Map<String, String> sysParams, Map<String, String> msmsParams,
			Collection<DbObjectTypeEnum> objectsTypes, boolean isPassthrough, 
			IUserAuthData userAuthData) {
		super(name);
		this.mishmash = mishmash;
		this.latch = latch;
		this.reqId = reqId;
		this.machineName = machineName;
		this.objectsTypes = objectsTypes;
		this.actionName = actionName;
		this.sysParams = sysParams;
		this.msmsParams = msmsParams;
		this.userAuthData = userAuthData;
		this.isPassthrough = isPassthrough;
	}
	
	
	protected boolean doRun() {
		boolean isSuccess = false;
		try{
			if(isPassthrough){
				// Only the passthrough call is timed, and the elapsed milliseconds are recorded as
				// the last network access duration.
				long currentTime = System.currentTimeMillis();
				passResult = mishmash.performCall(reqId, machineName, actionName,
						sysParams, msmsParams, userAuthData);
				setLastNetworkAccessDuration(System.currentTimeMillis() - currentTime);
			}else{
				result = mishmash.performCall(machineName, objectsTypes, userAuthData);
			}
			// This is reached only when performCall returned without throwing.
			isSuccess = true;
		}catch(Exception e){
			// On failure result and passResult keep their earlier values, which is null for a
			// fresh task, so callers should check getException first.
			exception = e;	
		}
		
		return isSuccess;
	}

	
	public void cleanup() {
		try{
			// This releases one waiter's count on the latch; any exception thrown here is
			// swallowed.
			latch.countDown();
			
		}catch(Exception e){}
	}

}
