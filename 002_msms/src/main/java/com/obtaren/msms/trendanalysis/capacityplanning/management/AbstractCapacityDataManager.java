package com.obtaren.msms.trendanalysis.capacityplanning.management;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.interfaces.ISystemsMonitoringNotificationListener;
import com.obtaren.msms.persistency.IPersistentContainer;
import com.obtaren.msms.persistency.IPersistentResource;
import com.obtaren.msms.persistency.PersistentManager;
import com.obtaren.msms.trendanalysis.capacityplanning.sampler.CapacitySamplerTask;
import com.obtaren.msms.trendanalysis.capacityplanning.sampler.SingleSampleContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Keeps per-system capacity sample histories keyed by system id, guarded by one read/write lock
 * and persisted through PersistentManager. Subclasses decide the stored format.
 */
public abstract class AbstractCapacityDataManager implements IPersistentContainer, ISystemsMonitoringNotificationListener {

	private static final long serialVersionUID = -2096447578343875073L;

	protected static final Logger log = Logger.getLogger(AbstractCapacityDataManager.class);
	/**
	 * Read once when the class loads; defaults to 14 days.
	 */
	protected static final int GRACE_NUM_OF_DAYS_BETWEEN_SAMPLES = MSMSConf.getConf().getPropertyAsInt("grace_num_of_days_between_samples", 14);

	private static final String SAMPLES_RESOURCE_NAME = "capacity_samples.dat";

	private static final String CONTAINER_NAME = "Capacity Data Manager Container";
	
	/**
	 * Field initializers run before the constructor body, so init can already set the resource
	 * identifier.
	 */
	protected IPersistentResource persistentResource = PersistentManager.createFormatter(PersistentManager.FormatterEnum.FILE); 

	//used read and write locks when accessing this map
	protected Map<String, SystemSamplesData> data =new HashMap<String, SystemSamplesData> ();
	private MsmsMonitor monitor;

	/**
	 * True after a finished load or a completed dump. False from the start of a dump until
	 * setDumpCompleted runs.
	 */
	private boolean isLastDumpSuccessful = false;

	/**
	 * Indicates whether the data manager is during initialization.
	 * Since data manager is a persistent container, data should not be persisted during init
	 * and it should not be registered to dirty containers.
	 */
	private volatile boolean isDuringInit = false;

	private boolean isDirty = false;

	private boolean isDuringSampleUpdate = false;

	//global lock for write lock and read lock
	private ReadWriteLock globalLock;
	private Lock readLock;
	private Lock writeLock;
	
	/** Constructor registering this container to the persistent manager
	 *  with the default samples file name
	 * 
	 * @param monitor
	 */
	public AbstractCapacityDataManager(MsmsMonitor monitor) {

		this.monitor = monitor;
		init(true, SAMPLES_RESOURCE_NAME);

	}

	/** Constructor
	 * 
	 * @param monitor
	 * @param shouldRegisterForPesistencyManager - should the container register to the persistent manager 
	 * @param samplesResourceName - the samples file name to use
	 */
	public AbstractCapacityDataManager(MsmsMonitor monitor, boolean shouldRegisterForPesistencyManager, String samplesResourceName) {

		this.monitor = monitor;
		init(shouldRegisterForPesistencyManager, samplesResourceName);
	}

	private void init( boolean shouldRegisterForPesistencyManager, String samplesResourceName) {

		// Set first, so setContainerChanged and dumpToPersistent ignore everything the load below
		// does.
		isDuringInit = true;
		globalLock = new ReentrantReadWriteLock();
		readLock = globalLock.readLock();
		writeLock = globalLock.writeLock();
		persistentResource.setPersistentIdentifier(samplesResourceName);
		initializeFromPersistent(); //has locks internally
		// Without this, shouldBackupCurrent would report false until the first completed dump.
		isLastDumpSuccessful = true; //pretend that the previous write succeeded
		
		// Registration comes after loading, so the manager is never handed a half-filled
		// container.
		if (shouldRegisterForPesistencyManager)
			PersistentManager.getInstance().addContainer(this);
		
		monitor.addSystemsMonitoringListeners(this);
		log.info("Finish initializing AbstractCapacityDataManager.");
		// Cleared last. Changes made before this point are never reported as dirty.
		isDuringInit = false;
	}	

	@Override
	public void dumpToPersistent() throws IOException {

		if (isDuringInit)
			return;
		// Stays false unless setDumpCompleted runs afterwards, so a throwing persistSystemsData
		// leaves shouldBackupCurrent returning false.
		isLastDumpSuccessful = false;
		// A read lock is enough because persisting only reads data. Concurrent copies can proceed,
		// while sample additions and resets wait.
		readLock.lock();
		try {
			persistSystemsData();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public void initializeFromPersistent() {

		boolean decodeResourceSucceeded = false;
		long startTimeInMillis = System.currentTimeMillis(); 
		//Try to load from persistent resource
		try{
			log.info("Initliaze capacity sampled data from capacity sampled data persistent file");
			decodeResourceSucceeded = loadSystemsData(false);

			if (!decodeResourceSucceeded) {
				log.warn("Failed to initialize capacity sampled data from file, trying to initialize from backup file");
				decodeResourceSucceeded = loadSystemsData(true);
				if (!decodeResourceSucceeded) {
					log.warn("Failed to decode capacity sampled data backup file");
				}	else {
					log.info("Capacity sampled data was loaded successfully from capacity sampled data backup file");
				}
			} else {
				log.info("Capacity sampled data was loaded successfully from capacity sampled data file");
			}
		} finally {
			long endTimeInMillis = System.currentTimeMillis();
			long totalTimeMillis = endTimeInMillis - startTimeInMillis;
			String totalInitTimeStr = String.format("%d min, %d sec", 
					TimeUnit.MILLISECONDS.toMinutes(totalTimeMillis),
					TimeUnit.MILLISECONDS.toSeconds(totalTimeMillis) -
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalTimeMillis))
					);
			log.info("Capacity sampled data loading took: "+totalInitTimeStr);
		}
	}

	@Override
	public long getNextTimeToDump() {

		// isDirty is set only by setContainerChanged and cleared only by setDumpCompleted and
		// clearData.
		if (isDirty)
			return 0; //should be as soon as possible
		else
			return -1; //don't dump
	}

	@Override
	public boolean isLastDumpSuccessful() {

		return isLastDumpSuccessful;
	}

	@Override
	public IPersistentResource getFormatter() {
		return persistentResource;
	}

	@Override
	public void setDumpCompleted() {
		log.info("Capacity sampled data was saved to disk.");
		isLastDumpSuccessful = true;
		resetContainerChanged();
	}

	@Override
	public String getName() {
		return CONTAINER_NAME;
	}

	@Override
	public boolean shouldBackupCurrent() {

		//backup only when the current persistent file was loaded properly from disk
		return isLastDumpSuccessful();
	}

	/**
	 * The stream is opened outside the lock. A missing file returns false, so the caller can fall
	 * back to the backup. The decode holds the write lock because it fills the shared data map.
	 */
	private boolean loadSystemsData(boolean isBackup) {

		InputStream is;
		try {
			is = getPersistentInputStream(isBackup);
			log.info("Trying to decode capacity sampled data"+(isBackup ? " backup " : " ")+"resource");
		} catch (FileNotFoundException e) {
			log.error("Error: capacity samaples data "+(isBackup ? "backup " : "")+"file was not found.");
			return false;
		}

		writeLock.lock();
		boolean result = false;
		try {
			result = loadSystemDataFromResource(is, data);
		} finally {	
			writeLock.unlock();
		}
		return result;
	}

	/**
	 * Must fill systemsData and return true on success. It runs under the write lock from
	 * loadSystemsData, but with no lock from importSystemsData.
	 */
	protected abstract boolean loadSystemDataFromResource(InputStream is, Map<String, SystemSamplesData> systemsData);

	/**
	 * Called while the read lock is held. Implementations must not call the single-argument add
	 * methods or resetSystemsData: a ReentrantReadWriteLock cannot upgrade a read lock, so the
	 * call would block forever.
	 */
	protected abstract boolean persistSystemsData() throws IOException;

	/**
	 * Overridable source of the persisted stream; isBackup selects the backup copy.
	 */
	protected InputStream getPersistentInputStream(boolean isBackup) throws FileNotFoundException {
		return persistentResource.getContent(isBackup);
	}

	/**
	 * Returns a copy of the capacity samples data.
	 * The samples data is also updated with the most recent sample.
	 * The returned data is a copy, making it safe to do read/writes operations on it.
	 * 
	 * The method uses read locks internally, so it is thread safe,
	 * but concurrent calls to {@link #addNewSystemSample(SingleSampleContainer)},
	 * {@link #addNewPoolsSamples(SingleSampleContainer)},
	 * {@link #addNewDomainSamples(SingleSampleContainer)} are blocked during
	 * the data copy process.
	 * 
	 * @return 
	 * 		A copy of the system samples data with the newest data sample.
	 */
	public Map<String, SystemSamplesData> getCapacitySampledDataCopy() {

		// Each system is copied with getSoftCopy under the read lock. The fresh sample below is
		// added to the copy only, outside the lock, so it never reaches data.
		Map<String, SystemSamplesData> dataCopy = new HashMap<String, SystemSamplesData>();
		readLock.lock();
		try {
			for (Map.Entry<String, SystemSamplesData> systemSampledDataEntry: data.entrySet()) {
				dataCopy.put(systemSampledDataEntry.getKey(), systemSampledDataEntry.getValue().getSoftCopy());
			}
		} finally {
			this.readLock.unlock();	
		}
		getCurrentSampleAndUpdate(dataCopy);
		return dataCopy;
	}

	/**
	 * Returns false, leaving the copy without a current sample, when the monitor has no sampler.
	 */
	private boolean getCurrentSampleAndUpdate(Map<String, SystemSamplesData> dataCopy) {
		CapacitySamplerTask sampler = monitor.getCapacitySamplerTask(); 
		if (sampler == null)
			return false;

		// One timestamp for the whole pass, so the current samples of all systems line up.
		long sampleTimestamp = System.currentTimeMillis();
		List<String> systemsIds = monitor.getMachines();
		for (String systemId: systemsIds) {
			SingleSampleContainer sampleContainer = sampler.sampleSystem(systemId, sampleTimestamp);
			if (sampleContainer == null) continue;
			// The system sample goes first. It may replace the system's entry after a long gap,
			// and the domain and pool samples must land in that replacement.
			addNewSystemSample(sampleContainer, dataCopy);
			addNewDomainSamples(sampleContainer, dataCopy);
			addNewPoolsSamples(sampleContainer, dataCopy);
		}

		return true;
	}

	/**
	 * 
	 * Use the internal state of the provided single sample container, 
	 * and add domains samples with current state stored in 
	 * the sample container to the corresponding domains samples data.
	 * 
	 * The method uses WRITE lock internally, thus it is thread safe.
	 * 
	 * @param sampleContainer - The sample container.
	 * 
	 * @return a flag indicating whether the domains samples were added to data,
	 * <br> {@code true} - samples were added successfully, <br>
	 * {@code false} otherwise.
	 */
	public boolean addNewDomainSamples(SingleSampleContainer sampleContainer) {

		writeLock.lock();
		boolean result;
		try {
			result = addNewDomainSamples(sampleContainer, data);
		} finally {
			writeLock.unlock();
		}
		return result;
	}

	/**
	 * 
	 * Use the internal state of the provided single sample container, 
	 * and add domains samples with current state stored in 
	 * the sample container to the corresponding domains samples data.
	 * 
	 * @param sampleContainer
	 * 
	 * @param systemsData 
	 * 	The data to which the new domains samples should be added.
	 * 
	 * @return a flag indicating whether the domains samples were added to data.
	 */
	public boolean addNewDomainSamples(SingleSampleContainer sampleContainer, Map<String, SystemSamplesData> systemsData) {

		// A system first seen here gets an entry from the no-argument constructor, without id or
		// name.
		String systemId = sampleContainer.getSystemId();

		SystemSamplesData systemSamplesData = systemsData.get(systemId);
		if (systemSamplesData == null) {
			systemSamplesData = new SystemSamplesData();
			systemsData.put(systemId, systemSamplesData);
		}

		// do the domains update within domains update boundary to accept only the domains that
		// were checked in the current sample 
		systemSamplesData.startDomainsUpdate();
		for (Map.Entry<String, DomainSample> sampleEntry : sampleContainer.getDomainSamples().entrySet()) {

			String domainId = sampleEntry.getKey();
			String domainName = sampleContainer.getDomainNames().get(domainId);
			// Missing names become "" and missing capacities -1, so every sampled domain is still
			// appended.
			if (domainName == null)
				domainName = "";
			Integer domainTotalHardCapacity = sampleContainer.getDomainTotalHardCapacity().get(domainId);
			if (domainTotalHardCapacity == null)
				domainTotalHardCapacity = -1;
			systemSamplesData.appendDomainSample(domainId,
					domainName,
					sampleEntry.getValue(), domainTotalHardCapacity);
		}
		systemSamplesData.endDomainsUpdate();
		// Always true.
		return true;
	}

	/**
	 * 
	 * Use the internal state of the provided single sample container, 
	 * and add pools samples with current state stored in 
	 * the sample container to the corresponding pools samples data.
	 * 
	 * The method uses WRITE lock internally, thus it is thread safe.
	 * 
	 * @param sampleContainer - The sample container.
	 * 
	 * @return a flag indicating whether the pools samples were added to data,
	 * <br> {@code true} - samples were added successfully, <br>
	 * {@code false} otherwise.
	 */
	public boolean addNewPoolsSamples(SingleSampleContainer sampleContainer) {

		writeLock.lock();
		boolean result;
		try {
			result = addNewPoolsSamples(sampleContainer, data);
		} finally {
			writeLock.unlock();
		}
		return result;
	}

	/**
	 * 
	 * Use the internal state of the provided single sample container, 
	 * and add pools samples with current state stored in 
	 * the sample container to the corresponding pools samples data.
	 * 
	 * @param sampleContainer
	 * 
	 * @param systemsData 
	 * 	The data to which the new pools samples should be added.
	 * 
	 * @return a flag indicating whether the pools samples were added to data,
	 * <br> {@code true} - samples were added successfully, <br>
	 * {@code false} otherwise.
	 * 
	 */
	public boolean addNewPoolsSamples(SingleSampleContainer sampleContainer, Map<String, SystemSamplesData> systemsData) {

		// Same missing-entry rule as for domains.
		String systemId = sampleContainer.getSystemId();

		SystemSamplesData systemSamplesData = systemsData.get(systemId);
		if (systemSamplesData == null) {
			systemSamplesData = new SystemSamplesData();
			systemsData.put(systemId, systemSamplesData);
		}

		// do the pools update within pools update boundary to accept only the pools that
		// were checked in the current sample 
		systemSamplesData.startPoolsUpdate();
		for (Map.Entry<String, PoolSample> sampleEntry : sampleContainer.getPoolSamples().entrySet()) {

			String poolId = sampleEntry.getKey();
			String poolName = sampleContainer.getPoolsNames().get(poolId);
			// Missing names become "" and missing capacities -1, so every sampled pool is still
			// appended.
			if (poolName == null)
				poolName = "";
			Integer poolAvailableHardCapacity = sampleContainer.getPoolsAvailableHardCapacity().get(poolId);
			if (poolAvailableHardCapacity == null)
				poolAvailableHardCapacity = -1;
			systemSamplesData.appendPoolSample(poolId,
					poolName,
					sampleEntry.getValue(), poolAvailableHardCapacity);
		}
		systemSamplesData.endPoolsUpdate();
		return true;
	}

	/**
	 * 
	 * Use the internal state of the provided single sample container, 
	 * and add a system samples with current state stored in 
	 * the sample container to the corresponding system samples data.
	 * 
	 * The method uses WRITE lock internally, thus it is thread safe.
	 * 
	 * @param sampleContainer - The sample container.
	 * 
	 * @return a flag indicating whether the system sample was added to data,
	 * <br> {@code true} - sample was added successfully, <br>
	 * {@code false} otherwise.
	 */
	public boolean addNewSystemSample(SingleSampleContainer sampleContainer) {

		writeLock.lock();
		boolean result;
		try {
			result = addNewSystemSample(sampleContainer, data);
		} finally {
			writeLock.unlock();
		}
		return result;
	}

	/**
	 * 
	 * Use the internal state of the provided single sample container, 
	 * and add a system samples with current state stored in 
	 * the sample container to the corresponding system samples data.
	 * 
	 * @param sampleContainer
	 * 
	 * @param systemsData 
	 * 	The data to which the new system sample should be added.
	 * 
	 * @return a flag indicating whether the system sample was added to data.
	 * <br> {@code true} - sample was added successfully, <br>
	 * {@code false} otherwise.
	 * 
	 */
	public boolean addNewSystemSample(SingleSampleContainer sampleContainer, Map<String, SystemSamplesData> systemsData) {

		String systemId = sampleContainer.getSystemId();
		String systemName = sampleContainer.getSystemName();

		SystemSamplesData systemSamplesData = systemsData.get(systemId);

		Sample systemSample = new Sample(sampleContainer.getSampleTimestamp(),
				sampleContainer.getSystemHardAllocated());

		if (systemSamplesData == null) {
			systemSamplesData = new SystemSamplesData(systemId, systemName);
			systemsData.put(systemId, systemSamplesData);
		} else {
			// toDays truncates. With the default of 14, a gap of 14 days 23 hours gives 14 and
			// keeps the history; 15 days replaces the whole entry, dropping its domain and pool
			// data too. A sample older than the last one gives a negative gap and is appended.
			long numOfDaysFromLastSample = TimeUnit.MILLISECONDS.toDays(
					systemSample.getTimestamp() - systemSamplesData.getLastSampleTimestamp());
			if (numOfDaysFromLastSample > GRACE_NUM_OF_DAYS_BETWEEN_SAMPLES) {
				systemSamplesData = new SystemSamplesData(systemId, systemName);
				systemsData.put(systemId, systemSamplesData);
			}
		}

		systemSamplesData.appendSystemSample(systemSample, sampleContainer.getSystemHardCapacity());
		return true;
	}

	/**
	 * <b>Notice:</b> <br>
	 * <b>isDuringSampleUpdate</b> is a flag marking the sample data is during modification.<br>
	 * Once the data is modified, some call back methods can be invoked ('setContainerChanged' method).<br>
	 * When the callback method was invoked, and the {@code isDuringSampleUpdate} flag is <i>true</i> (i.e. we are in middle of updating),
	 * then the notification to the callback is ignored.
	 */
	public void startSampleUpdate() {

		// Must be paired with endSampleUpdate; until then setContainerChanged drops every
		// notification.
		isDuringSampleUpdate  = true;
	}

	/**
	 * <b>Notice:</b> <br>
	 * @param shouldCleanupSampleData  shows if only the systems in monitor container should be leaved in systems data list. 
	 * @param containerWasChanged
	 */
	public void endSampleUpdate(boolean shouldCleanupSampleData, boolean containerWasChanged) {

		boolean wasSystemsDataRemoved = false;
		// Cleanup runs while the flag is still set, so its change is reported only once, by the
		// setContainerChanged call below.
		if (shouldCleanupSampleData)
			wasSystemsDataRemoved = cleanupSampleData();

		//Description of isDuringSampleUpdate is shown in the comments of method 'startSampleUpdate'.
		// after the isDuringSampleUpdate = false.  setContianerChanged() method won't ignore the notification.
		isDuringSampleUpdate  = false;
		if (containerWasChanged || wasSystemsDataRemoved)
			setContainerChanged();
	}

	/**
	 * Each constant carries a fixed numeric code, 0 to 5, and a user-facing description.
	 */
	public enum OpStatus {

		OPERATION_FAILED(0, "Operation Failed" ),
		RESET_ALL_DATA_SUCCESS(1, "The capacity data was reset for all systems"),
		RESET_ALL_DATA_ALREADY_EMPTY(2, "The capacity data is already empty for all systems"),
		RESET_SYSTEM_DATA_SUCCESS(3, "The capacity data was successfully reset"),
		RESET_SYSTEM_DATA_NOT_EXIST(4, "No capacity data exists"),
		RESET_SYSTEM_DATA_NOT_MONITORED(5, "Reset capacity data is available for monitored systems only"),
		;

		private int opStatusCode;
		private String opStatusDescription;

		OpStatus(int opStatusCode, String opStatusDescription) {
			this.opStatusCode = opStatusCode;
			this.opStatusDescription = opStatusDescription;
		}

		public int getOpStatusCode() { return this.opStatusCode; }
		public String getOpStatusDescription() { return this.opStatusDescription; }
	}

	/**
	 * Removes the systems data for the provided systemId.
	 * To remove all systems, set <i>resetAllSystems</i> to <code>true</code> and
	 * then the provided systemId is ignored.
	 * 
	 * @param resetAllSystems
	 * @param systemId
	 * @return a OpStatus object to hold the number code and description of the operation.
	 * 
	 */
	public OpStatus resetSystemsData(boolean resetAllSystems, String systemId) {

		boolean wasContainerChanged = false;
		// Only an initial value; every branch below replaces it.
		OpStatus status = OpStatus.OPERATION_FAILED;
		// The flag is raised before locking and cleared after unlocking, so PersistentManager is
		// notified without the write lock held.
		startSampleUpdate();
		log.info("Reset systems data, reset all: "+resetAllSystems+ (resetAllSystems ? "" : ", systemId: "+systemId));

		writeLock.lock();
		try {
			if (resetAllSystems) {
				if (!this.data.isEmpty()) {
					this.data.clear();
					wasContainerChanged = true;
					log.info("All systems capacity data was removed from memory.");
					status = OpStatus.RESET_ALL_DATA_SUCCESS;
				} else {
					log.info("Systems capacity data is already empty.");
					status = OpStatus.RESET_ALL_DATA_ALREADY_EMPTY;
					}
			} else if (systemId != null) {
				SystemSamplesData removedSystemData = this.data.remove(systemId);
				if(removedSystemData != null){
					wasContainerChanged = true;
					log.info("Removing system data from memory for "+systemId+" Succeeded.");
					status = OpStatus.RESET_SYSTEM_DATA_SUCCESS;
				} else {
					wasContainerChanged = false;
					log.info(systemId+" capacity data is already empty.");
					status = OpStatus.RESET_SYSTEM_DATA_NOT_EXIST;
				}	
			} else {
				// Reached only when resetAllSystems is false and systemId is null.
				wasContainerChanged = false;
				log.info("System is not monitored, thus not resetted.");
				status = OpStatus.RESET_SYSTEM_DATA_NOT_MONITORED;
			}

		} finally {
			writeLock.unlock();
		}
		endSampleUpdate(false, wasContainerChanged);
		return status;
	}


	/**
	 * Import systems data from the provided file. 
	 * 
	 * @param importedFilePath 
	 *  The path of the file holding the mapping of systemId to systems samples data.
	 * 
	 * @return a flag indicating whether the import succeeded.
	 * <b>true:</b> The file was imported correctly. <br>
	 * <b>false:</b> The file wasn't imported
	 */
	public boolean importSystemsData(String importedFilePath) {

		InputStream is;
		try {
			is = new FileInputStream(new File(importedFilePath));
		} catch (FileNotFoundException e) {
			log.error("Failed to import system data - the file at "+importedFilePath+" was not found", e);
			return false;
		}

		boolean importWasSuccessful = false;
		Map<String, SystemSamplesData> importedData = new HashMap<String, SystemSamplesData>();
		// Decoded into a separate map without the lock, then trimmed to monitored systems. The
		// merge replaces entries with matching ids and keeps all others.
		importWasSuccessful = loadSystemDataFromResource(is, importedData);
		removeNonMonitoredSystemsFromDataSet(importedData);

		if (importWasSuccessful) {
			startSampleUpdate();
			writeLock.lock();
			try {
				this.data.putAll(importedData);
			} finally {
				writeLock.unlock();
			}
			// Marks the container changed even when filtering left nothing to merge.
			endSampleUpdate(false, true);
		}

		return importWasSuccessful;
	}

	/**
	 * If systems are no longer monitored, remove them from samples data.
	 * Returns whether any systems were removed.
	 */
	protected boolean cleanupSampleData() {
		boolean wasChanged = false;
		// The machine list is fetched before locking. retainAll on the key view removes the
		// matching map entries and returns true if any were removed.
		List<String> machinesIds = monitor.getMachines();
		writeLock.lock();
		try {
			wasChanged = data.keySet().retainAll(machinesIds);
		} finally {
			writeLock.unlock();
		}

		if (wasChanged) {
			log.info("Non monitored systems were removed from capacity data");
		}
		return wasChanged;
	}

	private boolean removeNonMonitoredSystemsFromDataSet(Map<String, SystemSamplesData> systemsData) {
		List<String> machinesIds = monitor.getMachines();
		return systemsData.keySet().retainAll(machinesIds);
	}

	private void setContainerChanged() {
		// Outside init and sample updates, marks the container dirty so getNextTimeToDump returns
		// 0, and notifies PersistentManager.
		if (!isDuringInit && !isDuringSampleUpdate()){
			log.info("Capacity data container has changed");
			isDirty = true;
			PersistentManager.getInstance().containerChanged(this);
		}
	}

	protected boolean dataWasChanged = false;
	
	@Override
	public void systemIdChanged(String oldId, String newId) throws RemoteException {

		// Reset on every call, so it reports only whether this call moved an entry.
		dataWasChanged = false;
		if (oldId == null || newId == null || oldId.equals(newId))
			return;

		boolean wasChanged = false;
		writeLock.lock();
		try {

			SystemSamplesData systemData = data.remove(oldId);
			if (systemData != null) {
				log.info("System ID changed: " + oldId + " --> "
						+ newId + " on capacity samples data in memory.");
				// The entry is re-keyed under newId with its fields updated in place. The name
				// changes only when the monitor knows newId.
				systemData.systemId = newId;
				SystemState systemState = monitor.getSystem(newId);
				if (systemState != null)
					systemData.systemName = systemState.getMachineName();

				data.put(newId, systemData);
				wasChanged = true;
				dataWasChanged = true;
			}
		} finally {
			writeLock.unlock();
			// Runs after the unlock, so the notification happens without the write lock held.
			if (wasChanged) {
				setContainerChanged();
			}
		}

	}

	@Override
	public void systemLoadingProgress(String machineId, int total, int current, Throwable te)
			throws RemoteException {

	}

	@Override
	public boolean isMachineMonitored(String machineId) throws RemoteException {

		// Always true, whatever machineId is.
		return true;
	}
	
	private boolean isDuringSampleUpdate() {
		return isDuringSampleUpdate;
	}
	
	private void resetContainerChanged() {
		isDirty = false;
	}
	
	public MsmsMonitor getMonitor() {
		return monitor;
	}
	
	/**
	 * Resets every flag and empties data. The locks, monitor, registration and resource identifier
	 * stay as they are.
	 */
	protected void clearData() {
		this.isLastDumpSuccessful = false;
		this.isDuringInit = false;
		this.isDirty = false;
		this.isDuringSampleUpdate = false;
		this.dataWasChanged = false;
		this.data.clear();
	}
}
