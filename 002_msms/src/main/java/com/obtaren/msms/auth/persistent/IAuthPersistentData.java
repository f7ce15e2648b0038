/*
 * Callback through which a user record reports that its state changed and must be written.
 */
package com.obtaren.msms.auth.persistent;

public interface IAuthPersistentData {
	void dumpIsNeeded();
}
