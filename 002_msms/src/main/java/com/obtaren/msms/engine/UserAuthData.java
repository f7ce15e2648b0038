/*
 * Keeps one user's credentials, session token, access code and monitored machines, each machine id
 * mapped to host and port entries parsed from address strings. The machine map and token are
 * guarded by this object's lock, which the synchronized mutators, the copy accessor and
 * serialization all take. Callers of the map accessor get new lists, so their changes do not reach
 * the stored map.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.common.util.MachineCommunicationInfo;
import com.obtaren.core.common.util.MachineCommunicationInfo.CommInfo;
import com.obtaren.msms.interfaces.IUserAuthData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds all user related properties
 */
public class UserAuthData implements IUserAuthData {

	/**
	 * Transient, so it is not serialized; readObject reassigns it because field initializers do
	 * not run on deserialization.
	 */
	transient Logger log = Logger.getLogger(UserAuthData.class);
	private static final long serialVersionUID = -2841885570686700639L;
	String username;
	String password;
	String accessCode;		
	String token= null;
	/**
	 * Keyed by machine id; each value holds one entry per address given when the machine was
	 * added.
	 */
	Map<String, List<CommInfo>> localMonitoredMachines = new HashMap<String, List<CommInfo>>();
	
	
	public UserAuthData(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	public void setUsernamePassword(String username, String password){
		//TODO:implement
	}
	
	public synchronized void setToken(String token) {			
		this.token = token;		
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public synchronized String getToken() {
		return token;
	}
	
	/**
	 * Note: This method is very heavy as it copies and sets a new map. Use it only when really needed.
	 */
	public synchronized Map<String, List<CommInfo>> getUserMonitoredMachines() {
		
		// Each list is copied into a new LinkedList, so callers may change the returned map and
		// lists without touching stored state; the CommInfo elements themselves are shared, not
		// copied.
		Map<String, List<CommInfo>> copy = new HashMap<String, List<CommInfo>>();
		
		for (Map.Entry<String, List<CommInfo>> machine : localMonitoredMachines.entrySet()) {
			copy.put(machine.getKey(), new LinkedList<CommInfo>(machine.getValue()));
		}
		
		return copy;
	}
	
	public synchronized void addUserMonitoredMachine(String encryptKey,String machineId, String... addresses)
	{		
		List<CommInfo> newCommInfos = new LinkedList<CommInfo>();		
		
		for (String address : addresses) {			
			// Each address string is split into host and port by MachineCommunicationInfo before
			// being wrapped in a CommInfo.
			newCommInfos.add(new CommInfo(MachineCommunicationInfo.getMachineFromAddress(address), Integer.valueOf(MachineCommunicationInfo.getPortFromAddress(address))));			
		}		
		
		// Replaces any earlier list for this id; with no addresses the machine is still recorded,
		// with an empty list.
		localMonitoredMachines.put(machineId, newCommInfos);		
	}

	public void onSystemIdChanged(String oldId, String newId) {
		// Moves the entry only when both ids are given and the old one is present; an entry
		// already under newId is overwritten.
		if(oldId != null && newId != null && localMonitoredMachines.containsKey(oldId)) {
			List<CommInfo> machineInfo = localMonitoredMachines.remove(oldId);
			// put connection info under the new id
			localMonitoredMachines.put(newId, machineInfo);
			
			log.info("Machine id changed from " + oldId + " to " + newId);
		}
	}

	public synchronized List<CommInfo> removeUserMonitoredMachine(String machineId) {
		List<CommInfo> returnValue = null;
		if(localMonitoredMachines.containsKey(machineId)) {			
			returnValue = localMonitoredMachines.remove(machineId);
		}
		
		return returnValue;
	}
	
	public boolean _shouldFailWithSslError() {
		return false;
	}
	
	@Override
	public synchronized boolean inMachineMonitored(String machineId) {		
		return localMonitoredMachines.containsKey(machineId);
	}

	public synchronized void changeMonitoredMachineId(String oldId, String newId) {
		log.info("Change machine id from " + oldId + " to " + newId);

		// remove returns null for an unknown oldId, so nothing is added then; an entry already
		// under newId is replaced.
		List<CommInfo> machineCommInfo = localMonitoredMachines.remove(oldId);
		if (machineCommInfo != null) {
			localMonitoredMachines.put(newId, machineCommInfo);
		}
	}

	@Override
	public Collection<String> getUserMonitoredMachinesIds() {
		// Builds the full copy first, so the returned ids are a snapshot that later changes to the
		// stored map do not affect.
		return getUserMonitoredMachines().keySet();
	}
	
	@Override
	public String getName() {
		return username;
	}

	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		// Holding the lock while writing keeps the synchronized mutators from changing fields
		// partway through the write.
		synchronized(this)  {
			out.defaultWriteObject();			
		}
	}
	
	private void readObject(java.io.ObjectInputStream in)  throws IOException, ClassNotFoundException {
		synchronized(this) {
			in.defaultReadObject();
			log = Logger.getLogger(UserAuthData.class);
		}
	}
	@Override
	public void setAccessCode(String code) {
		this.accessCode=code;
	}
	
	public String getAccessCode()
	{
		return accessCode;
	}

}
