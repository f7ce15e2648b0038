/*
 * Credentials a session logs in with; SystemState implements it and passes itself.
 */
package com.obtaren.core.state;

/**
 * Gives the credentials a session to a system logs in with.
 */
public interface IUserCredentialsProvider {

	String getUsername();

	String getPassword();

	String getAccessCode();
}
