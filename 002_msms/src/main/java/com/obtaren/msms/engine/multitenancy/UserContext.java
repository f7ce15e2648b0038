/*
 * Identifies the user a request runs for, with equality and hash based only on the user name.
 * getContext hands out an anonymous context for a null or empty name, one cached super-user
 * context for the robot user, and a fresh context for anyone else.
 */
package com.obtaren.msms.engine.multitenancy;

import com.obtaren.msms.authentication.MsAdminAuthentication;

import java.io.Serializable;

public class UserContext implements Serializable{

	private static final long serialVersionUID = 1L;

	private String userName = null;
	private boolean isSuperUser = false;

	/**
	 * Created on the first robot-user request and returned to every later one.
	 */
	private static UserContext superUser = null;

	public static UserContext getContext(String userName){
		if(userName == null || userName.isEmpty()) {
			// The anonymous context has a null name and is not a super user.
			return new UserContext(false);
		}
		if(isRobotUser(userName)){
			if(superUser == null){
				superUser = new UserContext(userName);
				superUser.isSuperUser = true;
			}
			return superUser;
		}
		return new UserContext(userName);
	}

	public static UserContext getContext(){
		return getContext(null);
	}
	public String getUserName(){
		return userName;
	}
	public boolean isSuperUser(){
		return isSuperUser;
	}

	private UserContext(String userName){
		this.userName = userName;
	}
	private UserContext(boolean isSuperUser){
		this.isSuperUser = isSuperUser;
	}

	private static boolean isRobotUser(String userName){
		return userName.equals(MsAdminAuthentication.getInstance().getRoboCredentials().getUsername());
	}

	/**
	 * A context with no name, such as the anonymous one, is never the robot user.
	 */
	public static boolean isRobotUser(UserContext userContext){
		return userContext.getUserName() != null && isRobotUser(userContext.getUserName());
	}
	@Override
	public String toString() {
		return String.format("[UserContext - User=%s]",userName);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((userName == null) ? 0 : userName.hashCode());
		return result;
	}

	/**
	 * Ignores isSuperUser, so two contexts with the same name are equal whatever their flag.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserContext other = (UserContext) obj;
		if (userName == null) {
			if (other.userName != null)
				return false;
		} else if (!userName.equals(other.userName))
			return false;
		return true;
	}
}
