/*
 * Management operations that the monitor exposes over JMX. They cover listing, adding and removing
 * managed machines, setting user credentials, querying connection state and DB contents, resetting
 * the SSL context, switching compression and dumping statistics.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.state.SystemStateMXBean;

import java.io.IOException;

public interface MsmsMonitorMXBean {

	// JMX methods
	public SystemStateMXBean[] getManagedMachines();

	/**
	 * Both add methods declare Exception, so a JMX client receives any failure raised while the
	 * machine is added.
	 */
	public void addMachine(String managementAddress, String userName) throws Exception;

	public void addMachines(String managementAddresses) throws Exception;

	public void removeMachine(String machineId);

	public void removeAllMachines();

	String[] getNames();

	public void setUserPassword(String userName, String password);

	public long getMachineLoadingInterval();

	public void dumpDbIntoFile(String path) throws IOException;

	public String getMachineIdByMnagementAddress(String address);

	public String getConnectionSummary();

	public String getAllMsmsSystemsAsString();

	public void resetSSLContext();

	public boolean isCompressEnabled();

	public void setCompressionStatus(boolean enableZlibCompression);

	public void dumpStatistics();

}
