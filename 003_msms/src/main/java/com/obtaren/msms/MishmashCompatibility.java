/*
 * Forwards the compatibility and upgrade operations of the interface to the Mishmash instance
 * given at construction. Arguments and results pass through unchanged, and exceptions propagate as
 * thrown. The API, version and standalone queries take no credentials, while the upgrade and
 * upgrade-log calls take IUserAuthData.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsException;
import com.obtaren.msms.interfaces.ICompatibilityAuth;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.persistency.FileDataChunk;

import java.rmi.RemoteException;
import java.util.Map;

public class MishmashCompatibility implements ICompatibilityAuth {
	
	
	private Mishmash msms;
	public MishmashCompatibility(Mishmash msms) {
		this.msms = msms;
	}
	@Override
	public String getServerAPI() throws RemoteException {
		return this.msms.getServerAPI();
	}
	@Override
	public void putExportedFileContents(String transationId,
			FileDataChunk dataChunk, boolean append)
			throws MsmsRequestLimitReachedException, RemoteException {
		
		// Each chunk is forwarded with its transaction id and append flag, and any request-limit
		// exception comes from Mishmash.
		this.msms.putExportedFileContents(transationId, dataChunk, append);
	}
	@Override
	public Map<UpgradeCode, String> upgradeServer(IUserAuthData userAuthData,
			String upgradeFile) throws RemoteException, MsmsException {
		
		return this.msms.upgradeServer(userAuthData, upgradeFile);
	}
	@Override
	public String getLastUpgradeLogContents(IUserAuthData userAuthData)
			throws RemoteException, MsmsException {
		return this.msms.getLastUpgradeLogContents(userAuthData);
	}
	@Override
	public String getServerVersion() throws RemoteException {
		return this.msms.getServerVersion();
	}
	@Override
	public boolean getServerIsStandaloneApplication()throws RemoteException{
		return this.msms.getServerIsStandaloneApplication();
	}
}
