package com.obtaren.msms;

/**
 * Neither callback takes arguments or declares checked exceptions; implementations must handle
 * their own failures.
 */
public interface IResilientSystemsManagementListener {

	/**
	 * Called when access to the remote server failed, hence the connection 
	 * is being re-established. It means that until it's been reported as reconnected,
	 * results for all calls will be restricted. 
	 */
	public void reconnectingToServer();
	
	/**
	 * Called after re-connection attempts to an MSMS server have succeeded, meaning that all 
	 * remote calls may now occur.
	 */
	public void serverReconnected();
}
