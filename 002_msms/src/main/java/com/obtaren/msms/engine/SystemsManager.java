/*
 * Keeps the registry of monitored systems in four maps (thread to id, id to thread, serial to id,
 * SDS unique id to id), and public and protected methods that touch them hold the object's lock.
 * addSystem builds a SystemThread whose credentials and settings come from the MsmsMonitor, then
 * indexes it in every map. remove and updateMachineMaps keep the maps in step when a system leaves
 * or its machine id changes. waitForSystemUpdate blocks on a latch registered with each named
 * thread, optionally forcing an update first.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.MsmsExceededMonitoredSystemsLimitException;
import com.obtaren.core.MsmsException;
import com.obtaren.core.common.util.EnvGlobals;
import com.obtaren.core.state.ISystemStateChangeListener;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemConfigurationState;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.SystemThread;
import com.obtaren.core.state.XIVSystems;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.engine.multitenancy.UserContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Handles the monitored systems, e.g. add/remove/updates and modified maps. */
public class SystemsManager extends com.obtaren.core.state.SystemsManager
{

	/**
	 * Supplies credentials, forced updates, id-change notifications and the systems summary update
	 * to this manager and to every thread it creates.
	 */
	MsmsMonitor msmsMonitor = null;

	public SystemsManager(MsmsMonitor msmsMonitor) {
		this.msmsMonitor = msmsMonitor;
	}

	/** All machines we monitor. */
	protected Map<SystemThread, String> idsBySystem = new HashMap<SystemThread, String>();

	/**
	 * Primary id index read by size, iterator and lookups; it must hold the same threads as
	 * idsBySystem.
	 */
	protected Map<String, SystemThread> systemsById = new HashMap<String, SystemThread>();

	protected Map<String, String> systemsIdBySerial = new HashMap<String, String>();

	/** uids of the monitored sds systems. map uid-&gt;id */
	protected Map<String, String> sdsSystemsIdByUniqueId = new HashMap<String, String>();




	/** @return the number of monitored systems
	 * This is checked against the monitored systems limit when adding a system.
	 */
	public synchronized int size()
	{
		// Counts systemsById while getSystemsAmount counts idsBySystem; the two agree only while
		// add, remove and updateMachineMaps keep the maps in step.
		return systemsById.size();
	}

	@Override
	public synchronized Iterator<SystemThread> iterator()
	{
		// Returns an iterator over a copy, so callers iterate outside the lock and later adds or
		// removes cannot cause a ConcurrentModificationException.
		return new ArrayList<SystemThread>(systemsById.values()).iterator();
	}

	public synchronized SystemThread getSystemThread(String machineId)
	{
		return systemsById.get(machineId);
	}

	public synchronized SystemState remove(SystemThread st)
	{
		idsBySystem.remove(st);

		Iterator<Map.Entry<String, SystemThread>> i =
			systemsById.entrySet().iterator();

		// Matches entries by identity and keeps scanning after a hit, so every id key pointing at
		// this thread is dropped, whatever id it is currently stored under.
		while (i.hasNext()) {
			Map.Entry<String, SystemThread> entry = i.next();

			if (entry.getValue() == st) {
				AuthenticationCenter.instance().removeSystem(entry.getKey());
				i.remove();
				String serial = st.getSysConfig().getMachineSerial();
				systemsIdBySerial.remove(serial);

				SystemState systemState = st.getSystem(); // old stored system
				if (systemState.isSDS()) {
					sdsSystemsIdByUniqueId.remove(systemState
												  .getSDSMachineUniqueId());
				}
			}
		}

		// Returns the thread's state even when the thread was not registered and nothing was
		// removed.
		return st.getSystem();
	}

	public void waitForSystemUpdate(boolean forceUpdate, String ... systemIds) throws InterruptedException {
		// One count per requested id; unknown ids count down at once so they never hold up the
		// wait.
		CountDownLatch latch  = new CountDownLatch(systemIds.length);
		// Stays true when no found system is running, including an empty id list or all-unknown
		// ids; e.g. with no ids nothing is awaited and "All systems are suspended" is logged.
		boolean allSuspended = true;
		for (String sysId : systemIds) {
			SystemThread sysThread = getSystemThread(sysId);
			if (sysThread == null) {
				SystemsManager.log.error("Failed to get machine ["+sysId+"] - verify it appears in xiv-systems.xml");
				latch.countDown();
				continue;
			}
			if (!sysThread.getSystem().isSuspended()) {
				allSuspended = false;
			}
			sysThread.addWaiter(latch);
			if (forceUpdate) {
				msmsMonitor.forceSystemUpdate(sysThread.systemState);
			}
		}
		long time = System.currentTimeMillis();
		boolean countDownFinished = false;
		if (!allSuspended) {
			// Waits at most two poll intervals; true only if every registered thread counted the
			// latch down in time.
			countDownFinished = latch.await(MsmsMonitor.POLL_INTERVAL*2L, TimeUnit.MILLISECONDS);
		}
		long duration = System.currentTimeMillis() - time;
		if (!countDownFinished) {
			if (allSuspended) {
				log.warn("All systems are suspended");
			}
			else {
				log.error("Not all systems were updated, systems: "+Arrays.toString(systemIds));
			}
		}
		log.info(String.format("waiting for systems to update took %d ms", duration));
		if (duration > MsmsMonitor.POLL_INTERVAL*2L) {
			log.warn("waiting for systems to update is taking too long! systems: "+Arrays.toString(systemIds));
		}
	}

	/** Returns ids of all the systems minus excluded one */
	public synchronized List<String> getSystemsIds(String except)
	{
		// Built from idsBySystem values; List.remove(Object) drops only the first entry equal to
		// except.
		List<String> list = new ArrayList<String>(idsBySystem.values());
		if (except != null) {
			list.remove(except);
		}

		return list;
	}

	@Override
	public synchronized SystemState getSystem(String systemId)
	{
		SystemThread systemThread = systemsById.get(systemId);

		return (systemThread == null) ? null : systemThread.getSystem();
	}


	public synchronized String getSystemIdBySerial(String serial)
	{
		return systemsIdBySerial.get(serial);
	}


	public synchronized String getSDSSystemIdByUniqueId(
		String sdsSystemUniqueId)
	{
		return sdsSystemsIdByUniqueId.get(sdsSystemUniqueId);
	}

	public void setSystemFile(String systemFile)
	{
		EnvGlobals.setSystemFile(systemFile);
	}

	public String getSystemFile()
	{
		return EnvGlobals.getSystemFile();
	}

	public synchronized SystemThread addSystem(SystemConfigurationState oneSystem, ISystemStateChangeListener l) throws MsmsException
	{
		// Returns null instead of a thread, so callers must handle a null result.
		if (oneSystem.getMachineName().startsWith("~~~")) {
			// systems whose name starts with ~~~ are not monitored
			return null;
		}

		// Limit is checked before anything is built; with a limit of N, adding while N systems are
		// registered throws.
		if (size() >= MsmsExceededMonitoredSystemsLimitException.MAX_MONITORED_SYSTEMS_ALLOWED) {
			MsmsExceededMonitoredSystemsLimitException e = new MsmsExceededMonitoredSystemsLimitException(oneSystem.getMachineIPs());
			SystemsManager.log.error(e.getMessage());
			throw e;
		}

		if (SystemsManager.log.isDebugEnabled()) {
			SystemsManager.log.debug("Going to initialize system " +
				oneSystem.getMachineName());
		}
		// The thread is constructed before the duplicate check, so a duplicate id still creates a
		// thread that is then dropped when the exception is thrown.
		SystemThread systemThread = generateSystemThread(oneSystem);

		String id = oneSystem.getMachineId();
		if (isSystemExists(oneSystem)) {
			throw new MsmsException("System |" + id + "| already monitored", "");
		}

		systemsById.put(id, systemThread);
		idsBySystem.put(systemThread, oneSystem.getMachineId());

		String serial = oneSystem.getMachineSerial();
		// A second system with the same serial overwrites the earlier serial-to-id mapping.
		systemsIdBySerial.put(serial, id);

		SystemState systemState = systemThread.getSystem(); // original state
		if (systemState.isSDS()) {
			sdsSystemsIdByUniqueId.put(systemState.getSDSMachineUniqueId(), id);
		}
		// The listener is optional; a null listener leaves the state without an added listener.
		if (l != null) {
			systemThread.systemState.addStateChangeListener(l);
		}

		return systemThread;
	}

	private boolean isSystemExists(SystemConfigurationState system)
	{
		return systemsById.containsKey(system.getMachineId());
	}

	protected SystemThread generateSystemThread(SystemConfigurationState oneSystem)
	{
		// Anonymous subclass whose username, password, access code, SSL flag and manager all come
		// from msmsMonitor, while the death, refresh and interval hooks do nothing.
		return new SystemThread(oneSystem, "system-" + oneSystem.getMachineName()) {

			protected String getUserPassword()
			{
				return msmsMonitor.getPassword();
			}

			protected void doStuffDuringStateUpdateInterval(long interval) {
				// noop
			}

			protected void handleSystemDeath() {
				// noop
			}

			protected void refreshSystemStatus() {
				// noop
			}

			protected String getUsername() {
				return msmsMonitor.getUsername();
			}

			protected com.obtaren.core.state.SystemsManager getSystemsManager() {
				return msmsMonitor.getManagerInstance();
			}

			protected boolean _shouldFailWithSslError() {
				return msmsMonitor._shouldFailWithSslError();
			}

			protected String getAccessCode() {
				return msmsMonitor.getAccessCode();
			}
		};
	}

	/**
	 * Re-keys a registered thread after its state reports a new machine id. Example: thread stored
	 * as "A" whose state now says "B": systemsById loses "A" and gains "B", idsBySystem maps the
	 * thread to "B", and previousId becomes "A", so remove("A") still finds it.
	 */
	protected synchronized SystemThread updateMachineMaps(SystemState systemState,
	List<String> monitoredIpsByExistSystemThread)
	{
		SystemThread st = getSystemThread(systemState);
		if (st != null) {
			String id = idsBySystem.get(st);
			systemsById.remove(id);
			systemsById.put(systemState.getMachineId(), st);

			idsBySystem.put(st, systemState.getMachineId());
			systemsIdBySerial.put(systemState.getMachineSerial(),
				systemState.getMachineId());

			if (systemState.isSDS()) {
				sdsSystemsIdByUniqueId.put(
					systemState.getSDSMachineUniqueId(),
					systemState.getMachineId());
			}
			// Passed the old id so the bean registered under it can be updated.
			SystemMonitoringTask.updateJmxBean(systemState, id, msmsMonitor);

			updateOldMachineIdInSysSummary(systemState, id);
			updateIdChangedOnAuthData(systemState.getAuthenticatorId(), systemState.getMachineId(), id);
			st.setPreviousId(id);
			msmsMonitor.onSystemIdChange(id, systemState.getMachineId());

			return st;
		}
		else {
			// Unchecked exception when the state belongs to no registered thread.
			throw new RuntimeException("Can't update non-managed system: " +
				systemState.getMachineName());
		}
	}


	protected void updateIdChangedOnAuthData(String authenticatorId, String newId, String id) 
	{
		// no-op
	}

	private void updateOldMachineIdInSysSummary(SystemState systemState,
	String id)
	{
		// Acts only when the id really changed; a DbException is logged and not propagated, so the
		// map update still completes.
		if (!systemState.getMachineId().equals(id)) {
		   try {
		   		msmsMonitor.updateMachineId(UserContext.getContext(null), systemState, id);
			}
			catch (DbException e) {
				SystemsManager.log.error("Failed to update old machine id in systems summary", e);
			}
		}
	}

	public void updateAuthenticatorId(SystemState state, String oldAuthenticatorId)
	{
		// no-op
	}

	public synchronized int getSystemsAmount()
	{
		return idsBySystem.size();
	}

	public synchronized Collection<SystemThread> getSystemThread(String systemId, SystemState ignoreSystem) 
	{
		SystemThread st = systemsById.get(systemId);
		if (st == null) {
			return Collections.emptySet();	
		}
		else {
			// The ignored state is compared by identity, so an equal but distinct state object
			// does not exclude the thread.
			return (st.systemState == ignoreSystem) ? Collections.emptySet() : 
				Collections.singleton(st);
		}
	}

	private synchronized SystemThread getSystemThread(SystemState system) 
	{
		// Linear scan matching the state object by identity, not by id.
		for (SystemThread st : idsBySystem.keySet()) {
			if (st.systemState == system) {
				return st;
			}
		}
		return null;
	}

	public synchronized SystemState remove(String name) 
	{
		SystemThread st = getSystemThread(name);
		if (st == null) {
			// try by previous id
			for (SystemThread sysThread : idsBySystem.keySet()) {
				if (sysThread.getPreviousId() != null && sysThread.getPreviousId().equals(name)) {
					st = sysThread; break;
				}
			}

			if (st == null) {
				return null;
			}
		}

		return remove(st);
	}

	protected IUserCredentialsProvider getCred()
	{
		return msmsMonitor;
	}

	public XIVSystems getSysConfs() {
		return msmsMonitor.getXIVSystems();
	}

	public synchronized void handleNotAuthorized(SystemState state, boolean shallUpdateOtherSystems) {
		// no-op	
	}

	public void setContainerChanged() {
		// no-op	
	}

	/**
	 * Always reports zero shared systems.
	 */
	public int getNumberSystemsSharedByAuthenticator(String authenticatorId) {
		// no-op
		return 0;
	}
}
