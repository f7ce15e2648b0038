/*
 * Scheduled per-user task asking AuthenticationCenter to remove the user if not recently accessed;
 * it returns true while the user is kept and false once removed or after cleanup cancels it.
 */
package com.obtaren.msms.auth;

import com.obtaren.msms.auth.AuthenticationCenter.UserKey;
import com.obtaren.msms.engine.tasks.Task;

import java.util.concurrent.atomic.AtomicInteger;

public class UserTask extends Task {
	private UserKey id;
	private boolean isCanceled = false;
	private String taskId;
	private static AtomicInteger taskSeqId = new AtomicInteger(1);
	
	public UserTask(UserKey id) {
		super(String.format("{UserTask - %s}", id.toString()));
		this.id = id;
		taskId = "UserTask:"+id.toString()+":" + taskSeqId.incrementAndGet();
	}
	
	public String getTaskId(){
		return taskId;
	}
	
	@Override
	protected boolean doRun() {
		
		if (isCanceled)	{
			return false;
		}
		
		return (!AuthenticationCenter.instance().removeUserIfNotAccessed(this.id));
	}
	
	@Override
	public void cleanup() {
		this.isCanceled = true;
	}
}
