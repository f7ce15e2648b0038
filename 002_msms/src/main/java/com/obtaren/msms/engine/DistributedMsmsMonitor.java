/*
 * Extends the base monitor with distributed parts: a systems manager built on a shared-systems
 * handler, a CSV capacity data manager, a persistent database and an in-memory cache. The
 * constructor creates the managers, initializes the authentication center with this monitor, then
 * sets up the persistency singletons. initMonitor starts the systems-list and capacity sampler
 * tasks, updates the schema, loads persistent objects and only then starts licensing monitoring.
 * stopMonitor stops those tasks, keeps managed IPs from being cleared from the DB, clears
 * authentication and then calls the base stop.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.MsmsException;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.authentication.MsAdminAuthentication;
import com.obtaren.msms.cscg_and_cssg.CscgAndCssgManager;
import com.obtaren.msms.cscg_and_cssg.SnapGroupsChangesManager;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.tasks.distributedSystems.DistributedSystemsListTask;
import com.obtaren.msms.engine.tasks.distributedSystems.ISharedSystemsHandler;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.license.LicenseManager;
import com.obtaren.msms.persistent_database.ChangeIndexesManager;
import com.obtaren.msms.persistent_database.PersistentDBBackupParams;
import com.obtaren.msms.persistent_database.PersistentDBCache;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.PersistentObjectAction;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.persistent_database.infra.APersistentDatabase;
import com.obtaren.msms.persistent_database.infra.PersistentDBFactory;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.utils.PersistentHashMap;
import com.obtaren.msms.trendanalysis.capacityplanning.management.CapacityDataManagerCSV;
import com.obtaren.msms.trendanalysis.capacityplanning.sampler.CapacitySamplerTask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DistributedMsmsMonitor extends MsmsMonitor {

	private ISharedSystemsHandler sharedSystemsHandler;
	private DistributedSystemsListTask systemsTask = null;
	private CapacitySamplerTask capacitySamplerTask = null;
	private CapacityDataManagerCSV capacityDataManager;
	/**
	 * Set by a field initializer, so it exists before the constructor calls initPersistency.
	 */
	private APersistentDatabase persistentDatabase = PersistentDBFactory.getDatabase();
	private PersistentDBCache persistentDBCache = new PersistentDBCache();

	public static long SYSTEMS_LIST_TASK_INTERVAL = 5000;
	private static final long LICENSING_ALERTS_UPDATE_INTERVAL = 5000;

	private static final String LICENSING_MONITORING="iicensingMonitoring";
	
	public DistributedMsmsMonitor(ISharedSystemsHandler sharedSystemsHandler) throws IOException {
		super();
			
		createCapacityDataManager(this);
		// The no-argument override below is empty, so the systems manager is created only by this
		// overload.
		createSystemManager(sharedSystemsHandler);
		this.sharedSystemsHandler = sharedSystemsHandler;
		
		// Runs after both managers exist, so the authentication center receives a monitor whose
		// managers are already in place.
		AuthenticationCenter.instance().init(this);
		
		// Init persistency
		initPersistency();
	}
		
	@Override
	public void initMonitor() {
		super.initMonitor();
		// Keeps the returned task so stopMonitor can tell whether it was started.
		systemsTask=DistributedSystemsListTask.startSystemsListTask(this, SYSTEMS_LIST_TASK_INTERVAL);
		// Add a job to the scheduler that will fetch the capacity data from all the systems and store it locally for further analysis
		capacitySamplerTask = createAndStartCapacitySamplerTask();
		
		try {
			// Make sure that the schema applied to the db is the same as the one used by the current application version
			persistentDatabase.getDBUtils().createOrUpdateSchema();
		} catch (SQLException e) {
			// A schema failure is only logged; startup still loads objects and starts licensing
			// monitoring.
			log.error("Failed to create/update DB schema", e);
		}
		
		// Fetch all the stored persistent objects from the DB and store them in memory
		persistentDatabase.getDBUtils().loadAllPersistentObjects();
		// Reads the LICENSES table at once, so it starts after the schema is created.
		addLicensingMinitoringTask();
	}
	
	@Override
	public void stopMonitor() {
		if (systemsTask!=null) {
			// Stopped by the task class's fixed ID rather than through the stored reference.
			super.getScheduler().stopTask(DistributedSystemsListTask.SYSTEMS_LIST_TASK_ID);
			systemsTask = null;
		}
		stopAndClearCapacitySamplerTask();

		((SystemsManagerDistributed) getManagerInstance()).preventClearingManagedIpsFromDb();
		
		AuthenticationCenter.instance().clearAll();

		super.stopMonitor();
	}

	protected void initPersistency() {
		PersistentHashMap.init(getPersistentDatabase());
		// searchEngine comes from the base monitor.
		PersistentObjectAction.init(searchEngine);
		CscgAndCssgManager.init(this);
		SnapGroupsChangesManager.init(this);
		LicenseManager.init(this);
	}

	void createSystemManager(ISharedSystemsHandler sharedSystemsHandler) {
		systemsManager = new SystemsManagerDistributed(this, sharedSystemsHandler);	
	}
	
	private void createCapacityDataManager(DistributedMsmsMonitor distributedMsmsMonitor) {
		capacityDataManager = new CapacityDataManagerCSV(this);
	}

	@Override
	protected void createSystemManager() {
	}

	@SuppressWarnings("CFBugsOpenSrcLib:BC_BAD_CAST_TO_ABSTRACT_COLLECTION")
	public void removeSystem(Waiter waiter, String[] ips) {
		try {
			// Returns null when no system matches the IPs; the finally block still runs on that
			// early return, so the waiter is signalled.
			SystemState sys = ((SystemsManagerDistributed)getManagerInstance()).removeByIPs(ips);
			if (sys==null) {
				return;
			}
			
			// The waiter is signalled before monitoring stops and the system's info is removed, so
			// the caller does not wait for that cleanup.
			if (waiter!=null) {
				waiter.done();
			}
			stopMonitoring(sys);
			waitForTasksToCompleteAndRemoveInfo(sys);
			
		} finally {
			if (waiter!=null) {
				waiter.done();
			}
		}
	}
	
	public ISharedSystemsHandler getSharedSystemsHandler() {
		return sharedSystemsHandler;
	}
	
	@Override
	public void systemNotAuthorized(SystemState state, String reason, final boolean isDuringStartup, boolean shallUpdateOtherSystems) {
		MsAdminAuthentication.getInstance().handleRobotPwInvalid(state.getMachineId(), reason, isDuringStartup);
		
		getManagerInstance().handleNotAuthorized(state, shallUpdateOtherSystems);
		
		// During startup the container is not marked as changed.
		if (!isDuringStartup) {
			getManagerInstance().setContainerChanged();			
		}
	}
	
	@Override
	public void updateAuthenticatorId(SystemState sys, String origAuthenticatorId) {
		getManagerInstance().updateAuthenticatorId(sys, origAuthenticatorId);
	}
	
	private CapacitySamplerTask createAndStartCapacitySamplerTask() {
		CapacitySamplerTask task = new CapacitySamplerTask(this, capacityDataManager);
		// The first run waits until the sample start hour; later runs repeat at the task's own
		// interval.
		long taskDelay = task.calculateDelayTillSampleStartHourInMillis();
		getScheduler().addFutureRecurringTask(task.getId(), task, taskDelay, task.getInterval(), false);
		return task;
	}
	
	private void stopAndClearCapacitySamplerTask() {
		if (capacitySamplerTask!=null) {
			super.getScheduler().stopTask(capacitySamplerTask.getId());
			capacitySamplerTask=null;
		}
	}
	
	@Override
	public CapacityDataManagerCSV getCapacityDataManager() {
		return capacityDataManager;
	}

	@Override
	public CapacitySamplerTask getCapacitySamplerTask() {
		return capacitySamplerTask;
	}

	@Override
	public APersistentDatabase getPersistentDatabase() {
		return persistentDatabase;
	}

	@Override
	public List<IDBObject> readRawObjects(PersistentDbObjectTypeEnum persistentObjectType) throws SQLException {
		List<IDBObject> objects = persistentDatabase.getDBUtils().fetchTableAsIDBObjects(persistentObjectType.getTable());
		return objects;
	}

	@Override
	public List<IDBObject> readRawObjects(String systemID, PersistentDbObjectTypeEnum persistentObjectType) throws SQLException {
		// Objects are filtered by the system's persistent ID, not by the system ID given.
		String systemPersistentID = getSystemPersistentId(systemID);
		if (systemPersistentID == null) {
			if (log.isDebugEnabled()) {
				log.debug("System persistent ID not found " + systemID);
			}
			// An unknown system gives an empty list rather than an error.
			return new ArrayList<>();
		}
		APersistentDBTable table = persistentObjectType.getTable();
		Map<String, Object> condValues = new HashMap<>();
		condValues.put(table.getSystemColumn(), systemPersistentID);
		List<IDBObject> objects = persistentDatabase.getDBUtils().fetchTableAsIDBObjects(table, condValues);
		return objects;
	}

	@Override
	public void reloadObjectsToCache(PersistentDbObjectTypeEnum persistentObjectType) throws SQLException {
		List<IDBObject> objects = persistentDatabase.getDBUtils().fetchTableAsIDBObjects(persistentObjectType.getTable());
		// Replaces the cache entry for this type with the fresh rows.
		persistentDBCache.put(persistentObjectType, objects);
	}
	
	@Override
	public boolean isPersistentObjectsChanged(Collection<PersistentDbObjectTypeEnum> persistentObjectTypes, long index) {
		if (persistentObjectTypes == null) {
			return false;
		}
		for (PersistentDbObjectTypeEnum objectType : persistentObjectTypes) {
			long objectTypeChangeIndex = ChangeIndexesManager.instance().getIndex(objectType);
			if (objectTypeChangeIndex > index) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MishmashMapResponse performDbOperation(String reqId, DbOperation<?> dbOperation, IUserAuthData userAuthData) {
		// The user context must be set before the executer runs the operation, which sees the same
		// object.
		dbOperation.setUserContext(userAuthData);

		final MishmashMapResponse response = dbOperation.getDbOperationExecuter()
				.performDbOperation(dbOperation);
		return response;
	}
	
	@Override
	public void backupDatabase(String backupDir) throws MsmsException {
		PersistentDBBackupParams backupParams = new PersistentDBBackupParams(backupDir);
		try {
			persistentDatabase.getDBUtils().backupDatabase(backupParams);
		} catch (SQLException e) {
			String msg = "Failed to backup database.";
			log.error(msg, e);
			// The SQLException is logged and then rethrown inside an MsmsException with the same
			// message.
			throw new MsmsException(msg, e);
		}
	}
	
	private void addLicensingMinitoringTask(){
		LicensingMonitoringTask task = new LicensingMonitoringTask(this);
		// Added only after the schema update and object load in initMonitor, because the task
		// reads the LICENSES table.
		getScheduler().addRecurringTask(LICENSING_MONITORING, task, LICENSING_ALERTS_UPDATE_INTERVAL, false);
	}

	@Override
	public void updateLicensingAlert(boolean isCapacityExceeded) throws DbException {
		// db comes from the base monitor.
		db.updateLicensingAlert(isCapacityExceeded);
	}
}
