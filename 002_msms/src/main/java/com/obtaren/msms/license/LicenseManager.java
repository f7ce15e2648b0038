/*
 * Tracks licensed storage capacity against the hard capacity each storage system uses, and builds
 * summaries, change histories and monthly reports from both. License rows are created, updated and
 * deleted through performDbOperation, and each such call re-evaluates the over-capacity alert
 * afterwards. Usage samples are stored in the usage-history table and combined with a live sample
 * taken from each current system, then sorted by date. The sorted samples are walked per system to
 * find additions, removals and capacity changes. Reports are limited to a window of months that
 * ends with the current month, and a single LicensingSummaryData is filled by both the license
 * pass and the usage pass.
 */
package com.obtaren.msms.license;

import com.obtaren.core.common.Constants;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableLicenseUsageHistory;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableLicenses;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.persistent_database.dbOperations.DbOperation;
import com.obtaren.msms.persistent_database.dbOperations.DbOperationExecuter;
import com.obtaren.msms.persistent_database.dbOperations.DbOperationsTypes;
import com.obtaren.msms.persistent_database.dbOperations.LicenseOperation;
import com.obtaren.msms.persistent_database.infra.APersistentDBUtils;
import com.obtaren.msms.persistent_database.queries.conditions.DateOlderThanQueryCondition;
import com.obtaren.msms.persistent_database.transactions.APersistentDBAction;
import com.obtaren.msms.persistent_database.transactions.PersistentDBDelete;
import com.obtaren.msms.persistent_database.transactions.PersistentDBInsert;
import com.obtaren.msms.persistent_database.transactions.PersistentDBUpdate;
import com.obtaren.msms.trendanalysis.capacityplanning.sampler.SingleSampleContainer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LicenseManager implements DbOperationExecuter, ILicenseManager{
	private static final Logger log = Logger.getLogger(LicenseManager.class);
	
	/**
	 * Length of the report window in months; range checks, month buckets and cleanup cutoffs are
	 * all derived from it.
	 */
	private static int LICENSES_REPORT_HISTORY_IN_MONTHS = 12;
	/**
	 * Read from configuration once, at class load, with a default of 14; a gap between two samples
	 * of one system that is longer than this many days is reported as a removal followed by a
	 * re-addition.
	 */
	private static final long MISSING_SYSTEM_SAMPLE_GRACE_TIME_IN_DAYS =  MSMSConf.getConf().getPropertyAsInt("missing_system_sample_grace_time_in_days", 14);

	/**
	 * Singleton, set by init and null until then, so instance() must not be relied on before init
	 * runs.
	 */
	private static LicenseManager instance = null;
	private APersistentDBUtils dbUtils = null;
	private MsmsMonitor msmsMonitor;
	/**
	 * Configuration flag, false by default, that makes init delete older usage rows and seed fixed
	 * sample rows.
	 */
	private static final boolean addSamplesForTesting = MSMSConf.getConf().getPropertyAsBoolean("addSamplesForTesting", false);
	/**
	 * Fixed system ids used only by the seeding methods; the text before the first colon becomes
	 * the stored system name.
	 */
	private static final String MT_GEN3P_01 = "XIV MTGenP-01:MT99001:2810:999";
	private static final String MT_GEN3P_02 = "XIV MT99002:MT99002:2810:999";
	private static final String MT_GEN3P_03 = "MTGenP-03:MT99003:2810:999";
	private static final String MT_GEN3P_04 = "XIV MT99004:MT99004:2810:999";

	/**
	 * Creates the singleton; when the seeding flag is set it first deletes usage rows whose "date"
	 * is older than a cutoff computed from the first day of the current month, then inserts the
	 * seed rows.
	 */
	public static void init(MsmsMonitor msmsMonitor){
		instance  = new LicenseManager(msmsMonitor);

		if(addSamplesForTesting){
			Date firstDateOfCurrentMonth = Util.getFirstDayOfMonth(new Date(System.currentTimeMillis()));
			Date lastDateToLeave = Util.subtructMonths(firstDateOfCurrentMonth, -LICENSES_REPORT_HISTORY_IN_MONTHS + 1);
	
			DateOlderThanQueryCondition olderThanCondition = new DateOlderThanQueryCondition("date", lastDateToLeave);
	
			PersistentDBDelete deleteAction = new PersistentDBDelete(DBTableLicenseUsageHistory.instance(), olderThanCondition, false);
	
			instance.executeAction(deleteAction);
	
			instance.addCapacity_FOR_TESTING();
		}
	}
	

	public static LicenseManager instance(){
		return instance;
	}

	/**
	 * The database helpers are taken from the monitor's persistent database once and reused for
	 * every query and action.
	 */
	private LicenseManager(MsmsMonitor msmsMonitor){
		dbUtils = msmsMonitor.getPersistentDatabase().getDBUtils();
		this.msmsMonitor = msmsMonitor;
	}

	/**
	 * Stores one usage sample stamped with the current time for the sampled system; it returns
	 * early when the system is known but does not support licensing.
	 */
	public void addCapacityUsageData(SingleSampleContainer sampledData) {
		Date currentDateAndTime = new Date(System.currentTimeMillis());

		SystemState system = msmsMonitor.getSystem(sampledData.getSystemId());
		if((system != null) && (!system.isLicensingSupported()))
			return;
		
		Map<String, Object> capacityHistory = createCapacityHistoryRecord(system,currentDateAndTime);
		// A null hard capacity means the system summary could not be read, so no row is written.
		if(capacityHistory.get("hard_capacity") != null){
			APersistentDBAction action = new PersistentDBInsert(DBTableLicenseUsageHistory.instance(), capacityHistory);
			executeAction(action);
		}
	}
	
	/**
	 * Both passes share one timestamp and one summary object: getLicenses adds the capacity of
	 * licenses active now, and getCapacityChangesHistory adds each current system's last used
	 * capacity. Returns null if either query fails.
	 */
	public LicensingData getLiceningData() {
		LicensingData res = null;
		try {
			res = new LicensingData();
			Date currentDateAndTime = new Date(System.currentTimeMillis());
			LicensingSummaryData licensingSummary = new LicensingSummaryData();
			res.setLicensesDataList(getLicenses(licensingSummary,currentDateAndTime));
			res.setCapacityChangesDataList(getCapacityChangesHistory(licensingSummary,currentDateAndTime));
			res.setSummaryData(licensingSummary);
		} catch (SQLException e) {
			log.error("Failed to get licensing data.", e);
			return null;
		}
		return res;
	}
	
	@Override
	public LicensingReportData getLiceningReportData() {
		LicensingReportData res = null;
		try {
			res = new LicensingReportData();
			Date currentDateAndTime = new Date(System.currentTimeMillis());
			LicensingSummaryData licensingSummary = new LicensingSummaryData();
			res.setLicenses(getLicenses(licensingSummary,currentDateAndTime));
			List<CapacityChangeData> capacityChangesHistory = getCapacityChangesHistory(licensingSummary,currentDateAndTime);
			res.setGroupedCapacityChangesHistory(groupCapacityChanges(capacityChangesHistory,currentDateAndTime));
			res.setLicensesSummaryHistory(getLicensesHistory(currentDateAndTime));
			res.setSummaryData(licensingSummary);
		} catch (SQLException e) {
			log.error("Failed to get licensing data for report.", e);
			return null;
		}
		return res;
	}
	
	/**
	 * Raises the alert when the summary's free value is negative, meaning the used capacity
	 * computed from the samples has gone past what the active licenses allow.
	 */
	public void updateLicensingAlert(){
		LicensingData licensingData = getLiceningData();
		LicensingSummaryData summary = licensingData.getSummaryData();
		boolean isCapacityExceeded = summary.getFree() < 0;
		try {
			msmsMonitor.updateLicensingAlert(isCapacityExceeded);
		} catch (DbException e) {
			log.error("Failed to update licensing alert.", e);
		}
	}
	
	/**
	 * Deletes usage rows whose "date" is older than Util.subtructMonths applied with
	 * LICENSES_REPORT_HISTORY_IN_MONTHS + 1 to the first day of the current month.
	 */
	public void removeOldData() {
		Date firstDateOfCurrentMonth = Util.getFirstDayOfMonth(new Date(System.currentTimeMillis()));
		Date lastDateToLeave = Util.subtructMonths(firstDateOfCurrentMonth, LICENSES_REPORT_HISTORY_IN_MONTHS + 1);

		DateOlderThanQueryCondition olderThanCondition = new DateOlderThanQueryCondition("date", lastDateToLeave);
		
		PersistentDBDelete deleteAction = new PersistentDBDelete(DBTableLicenseUsageHistory.instance(), olderThanCondition, false);
		
		executeAction(deleteAction);
	}
	
	@Override
	public MishmashMapResponse performDbOperation(DbOperation<?> operation) {
		LicenseOperation licenseOperation = (LicenseOperation)operation;
		DbOperationsTypes.LicenseOperationType operationType = licenseOperation.getOperationType();
		switch(operationType){
		case CREATE_LICENSE:
			createLicense(licenseOperation);
			break;
		case REMOVE_LICENSE:
			removeLicense(licenseOperation);
			break;
		case UPDATE_LICENSE:
			updateLicense(licenseOperation);
			break;
		default:
			break;
		}
		// Runs after every create, update or delete so that a license change is reflected in the
		// alert at once.
		updateLicensingAlert();
		return null;
	}
	
	/**
	 * Returns every stored license, sorted by License's natural order. The summary is optional;
	 * when it is given, only licenses that are active at currentDateAndTime add capacity to it.
	 */
	public List<License> getLicenses(LicensingSummaryData licensingSummary, Date currentDateAndTime) throws SQLException {
		List<License> res = new ArrayList<License>();

		List<Map<String, Object>> licenses = dbUtils.fetchFromTable("LICENSES", null);

		for (Map<String, Object> licenseAsMap : licenses) {
			License license = createLicense(licenseAsMap);
			res.add(license);
			if(licensingSummary != null)
				addToSummaryIfValid(license,licensingSummary,currentDateAndTime);
		}

		Collections.sort(res);
		return res;
	}
	
	/**
	 * Replays the date-sorted samples one system at a time and turns them into change records,
	 * keeping per-system state in the four maps below. For example, with a 14-day grace time,
	 * samples of 100 and then 150 six days apart give MODULES_ADD +50. Samples of 100 and then 80
	 * give MODULES_REMOVE -20. Samples of 100 and then 100 twenty days apart give SYSTEM_REMOVE
	 * -100, dated the day after the first sample, and SYSTEM_ADD 100. Changes outside the report
	 * window are dropped, but they still update the per-system state.
	 */
	private List<CapacityChangeData> getCapacityChangesHistory(LicensingSummaryData summary,Date currentDateAndTime) throws SQLException {
		List<CapacityChangeData> res = new ArrayList<CapacityChangeData>();
		List<Map<String, Object>> usageHistory = getCurrentUsedCapacities(currentDateAndTime);

		Map<String, String> systemNameBySystemId = new HashMap<String, String>();
		Map<String, Integer> lastCapacityValue = new HashMap<String, Integer>();
		Map<String, Date> lastSampleDates = new HashMap<String, Date>();
		Map<String, Date> lastCapacityChangeDates = new HashMap<String, Date>();
		
		for (Map<String, Object> usageHistoryRecord : usageHistory) {
			String currentSystemId = (String)usageHistoryRecord.get("system"); //system id
			String currentSystemName = (String)usageHistoryRecord.get("system_name"); //system name
			// The name is recorded even for rows without a capacity, so a later removal record can
			// still show it.
			systemNameBySystemId.put(currentSystemId, currentSystemName);
			Integer currentSample = ((Integer)usageHistoryRecord.get("hard_capacity")); //hard capacity
			// Samples without a capacity are skipped completely, so they neither advance the
			// last-sample date nor trigger change detection.
			if(currentSample == null)
				continue;
			Integer lastSystemSample = lastCapacityValue.get(currentSystemId);
			Date currentSampleDate = ((Date)usageHistoryRecord.get("date")); //date

			if(lastSystemSample == null){
				//System was added in this sample, add it to list of capacity changes
				addCapacityChangeDataIfNotTooOld(new CapacityChangeData(currentSampleDate, null, currentSystemId, currentSystemName,
						Constants.CapacityChangeReason.SYSTEM_ADD, currentSample),currentDateAndTime,res);
				lastCapacityChangeDates.put(currentSystemId, currentSampleDate);
			}
			else{
				Date lastSampleDate = lastSampleDates.get(currentSystemId);
				// Gap test against the grace time; in this case the date of the previous change
				// for the re-added system is the synthetic removal date, not the earlier sample.
				if(Util.daysBetween(lastSampleDate, currentSampleDate) > MISSING_SYSTEM_SAMPLE_GRACE_TIME_IN_DAYS){
					//We assume that system removed after last sampling and added again after first sample
					Date systemRemovalDate = Util.nextDay(lastSampleDate);
					addCapacityChangeDataIfNotTooOld(new CapacityChangeData(systemRemovalDate, lastSampleDate, currentSystemId, currentSystemName,
							Constants.CapacityChangeReason.SYSTEM_REMOVE, -lastSystemSample),currentDateAndTime,res);
					addCapacityChangeDataIfNotTooOld(new CapacityChangeData(currentSampleDate, systemRemovalDate, currentSystemId, currentSystemName,
							Constants.CapacityChangeReason.SYSTEM_ADD, currentSample),currentDateAndTime,res);
					lastCapacityChangeDates.put(currentSystemId, currentSampleDate);
				} else{
					// Not first sample
					if(!lastSystemSample.equals(currentSample)){
						//Capacity changed, create capacity changes item
						Integer capacityChange = currentSample - lastSystemSample;
						Constants.CapacityChangeReason description = capacityChange > 0 ? Constants.CapacityChangeReason.MODULES_ADD : Constants.CapacityChangeReason.MODULES_REMOVE;
						// Each change record carries the date of that system's previous change,
						// which starts at its first sample or its last re-addition.
						Date lastCapacityChangeDate = lastCapacityChangeDates.get(currentSystemId);
						addCapacityChangeDataIfNotTooOld(new CapacityChangeData(currentSampleDate, lastCapacityChangeDate, currentSystemId, currentSystemName, description, capacityChange),currentDateAndTime,res);
						lastCapacityChangeDates.put(currentSystemId, currentSampleDate);
					}
				}
			}

			// Updated for every sample that has a capacity, so the next comparison is always
			// against the immediately preceding sample.
			lastCapacityValue.put(currentSystemId, currentSample);
			lastSampleDates.put(currentSystemId,currentSampleDate);
		}

		// Systems still monitored add their latest capacity to the summary. Because a live sample
		// stamped "now" is appended for each of them, this is normally the current value.
		List<String> machines = msmsMonitor.getMachines();

		//last step (remove systems)
		for (Map.Entry<String, Integer> lastSample : lastCapacityValue.entrySet()) {
			if(machines.contains(lastSample.getKey())){
				summary.addSystemHardUsed(lastSample.getValue());
				continue;
			}
			//System removed before the last sampling, add capacity change item
			String systemId = lastSample.getKey();
			String systemName = systemNameBySystemId.get(systemId);
			Date lastSampleDate = lastSampleDates.get(systemId);
			Date systemRemovalDate = Util.nextDay(lastSampleDate);
			addCapacityChangeDataIfNotTooOld(new CapacityChangeData(systemRemovalDate, lastSampleDate, systemId, systemName,
					Constants.CapacityChangeReason.SYSTEM_REMOVE, -lastSample.getValue()),currentDateAndTime,res);
		}
		Collections.sort(res);
		return res;
	}
	
	/**
	 * Keeps a change only if its date lies strictly inside the report window, as isInRange defines
	 * it.
	 */
	private void addCapacityChangeDataIfNotTooOld(CapacityChangeData capacityChangeData,Date currentDateAndTime,List<CapacityChangeData> res){
		if(isInRange(capacityChangeData.getChangeDate(),currentDateAndTime)){
			res.add(capacityChangeData);
		}
	}

	/**
	 * Stored history plus one live sample per monitored system that supports licensing, sorted
	 * ascending by date. The sort matters because the change walk compares each sample with the
	 * one before it.
	 */
	private List<Map<String,Object>> getCurrentUsedCapacities(Date currentDateAndTime) throws SQLException {
		List<Map<String, Object>> usageHistory = dbUtils.fetchFromTable("LICENSE_USAGE_HISTORY", null);
		List<String> machines = msmsMonitor.getMachines();
		
		for (String systemId : machines) {
			SystemState system = msmsMonitor.getSystem(systemId);
			if(system != null && system.isLicensingSupported()){
				Map<String, Object> capacityHistoryRecord = createCapacityHistoryRecord(system,currentDateAndTime);
				if(capacityHistoryRecord.get("hard_capacity") != null){
					usageHistory.add(capacityHistoryRecord);
				}
			}
		}
		
		sortBySampleDate(usageHistory);
		return usageHistory;
	}
	
	/**
	 * Builds a row in the usage-history column layout; "hard_capacity" is null when the system
	 * summary cannot be read, and callers check for that before using the row.
	 */
	private Map<String,Object> createCapacityHistoryRecord(SystemState system,Date currentDateAndTime){
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("system",system.getMachineId());
		res.put("system_name",system.getMachineName());
		Integer usedHardCapacity = getSystemUsedHardCapacity(system.getMachineId());
		res.put("hard_capacity",usedHardCapacity);
		res.put("date",currentDateAndTime);
		return res;		
	}


	/**
	 * Creates one empty bucket per month, from the earliest window month through the current
	 * month, in ascending order. Each change is then placed by its first-of-month date. A change
	 * is added only when that date equals a bucket key exactly; any other change is left out.
	 */
	private List<GroupedCapacityChangesData> groupCapacityChanges(List<CapacityChangeData> capacityChanges,Date currentDateAndTime){
		List<GroupedCapacityChangesData> res = new ArrayList<GroupedCapacityChangesData>();
		Map<Date, GroupedCapacityChangesData> capacityDataPerMonth = new HashMap<Date, GroupedCapacityChangesData>();
		Date firstDayOfCurrentMonth = Util.getFirstDayOfMonth(currentDateAndTime);
		Date firstDayOfEarliestMonth = getEarliestRangeDate(currentDateAndTime);
		
		// init empty data
		for(Date firstDayOfMonth = firstDayOfEarliestMonth ; !firstDayOfMonth.after(firstDayOfCurrentMonth) ; firstDayOfMonth = Util.nextMonth(firstDayOfMonth)){
			GroupedCapacityChangesData groupedCapacityData = new GroupedCapacityChangesData(firstDayOfMonth);
			res.add(groupedCapacityData);
			capacityDataPerMonth.put(firstDayOfMonth,groupedCapacityData);
		}

		for(CapacityChangeData capacityChange : capacityChanges){
			Date capacityChangeMonth = Util.getFirstDayOfMonth(capacityChange.getChangeDate());
			GroupedCapacityChangesData currentMonthGroupedChanges = capacityDataPerMonth.get(capacityChangeMonth);
			if(currentMonthGroupedChanges != null)
				currentMonthGroupedChanges.addCapacityChange(capacityChange);
		}
		return res;
	}
	
	/**
	 * For each month in the window, sums the capacity of licenses that overlap the month and the
	 * peak capacity of each system that month. The License objects are rebuilt from the fetched
	 * rows on every month pass.
	 */
	private List<LicensingSummaryData> getLicensesHistory(Date currentDateAndTime) throws SQLException{
		List<Map<String, Object>> licenses = dbUtils.fetchFromTable("LICENSES", null);
		Date firstDateOfCurrentMonth = Util.getFirstDayOfMonth(currentDateAndTime);
		Date firstDateOfEarliestMonth = getEarliestRangeDate(currentDateAndTime);
		List<LicensingSummaryData> licensingDatas= new ArrayList<LicensingSummaryData>();
		Map<Date, Map<String, Long>> systemCapacitiesHistory = getCapacityPerSystem(currentDateAndTime);
		for(Date firstDayOfMonth = firstDateOfEarliestMonth ; !firstDayOfMonth.after(firstDateOfCurrentMonth) ; firstDayOfMonth = Util.nextMonth(firstDayOfMonth)){
			LicensingSummaryData licensingSummaryData = new LicensingSummaryData(firstDayOfMonth);
			licensingDatas.add(licensingSummaryData);
			for (Map<String, Object> licenseAsMap : licenses) {
				License license = createLicense(licenseAsMap);
				if(isLicenseMatchesMonth(firstDayOfMonth,license,currentDateAndTime))
					licensingSummaryData.addLicenseCapacity(license);
			}
			Map<String,Long> systemsCapacities = systemCapacitiesHistory.get(firstDayOfMonth);
			if(systemsCapacities != null){
				for(Long systemCapacity : systemsCapacities.values()){
					licensingSummaryData.addSystemHardUsed(systemCapacity);
				}
			}
		}
		return licensingDatas;
	}
	
	/**
	 * Maps the first day of a month to system id and that system's highest sampled capacity in the
	 * month; for example, samples of 100, 250 and 200 in one month give 250.
	 */
	private Map<Date, Map<String,Long>> getCapacityPerSystem(Date currentDateAndTime) throws SQLException {
		Map<Date,Map<String,Long>> res = new HashMap<Date,Map<String,Long>>();
		
		List<Map<String, Object>> usageHistory = getCurrentUsedCapacities(currentDateAndTime);
		
		for(Map<String, Object> usage : usageHistory){
			String systemId = (String)usage.get("system");
			// Unboxes the stored Integer into a long, so every row reaching this point is expected
			// to carry a capacity.
			long capacity = (Integer)usage.get("hard_capacity");
			Date samplingDate = (Date)usage.get("date");
			Date firstDayOfSamplingMonth = Util.getFirstDayOfMonth(samplingDate);
			Map<String,Long> capacityPerSystem = res.get(firstDayOfSamplingMonth);
			if(capacityPerSystem == null){
				capacityPerSystem = new HashMap<String, Long>();
				res.put(firstDayOfSamplingMonth, capacityPerSystem);
			}
			Long maxSystemCapacityInTheMonth = capacityPerSystem.get(systemId);
			if(maxSystemCapacityInTheMonth == null || maxSystemCapacityInTheMonth.longValue() < capacity){
				capacityPerSystem.put(systemId,capacity);
			}
		}
		
		return res;
	}

	/**
	 * Inserts a new license row; the expiration column is set only for leased types, per
	 * hasExpirationDate.
	 */
	private void createLicense(LicenseOperation licenseOperation) {
		Map<String, Object> licenseFieldsValues = new HashMap<String,Object>();

		licenseFieldsValues.put("type", licenseOperation.getType().name());
		licenseFieldsValues.put("description", licenseOperation.getDescription());
		licenseFieldsValues.put("start", licenseOperation.getStartDate());
		if(hasExpirationDate(licenseOperation))
			licenseFieldsValues.put("expiration",licenseOperation.getExpirationDate());
		licenseFieldsValues.put("capacity", licenseOperation.getCapacity());

		APersistentDBAction action = new PersistentDBInsert(DBTableLicenses.instance(), licenseFieldsValues);

		executeAction(action);
	}
	
	/**
	 * Rewrites the license whose id matches, with the same field rules as creation.
	 */
	private void updateLicense(LicenseOperation licenseOperation) {

		Map<String, Object> conditionValues = new HashMap<String,Object>();
		
		conditionValues.put("id",licenseOperation.getId());
		
		Map<String, Object> licenseFieldsValues = new HashMap<String,Object>();

		licenseFieldsValues.put("type", licenseOperation.getType().name());
		licenseFieldsValues.put("description", licenseOperation.getDescription());
		licenseFieldsValues.put("start", licenseOperation.getStartDate());
		if(hasExpirationDate(licenseOperation))
			licenseFieldsValues.put("expiration",licenseOperation.getExpirationDate());
		licenseFieldsValues.put("capacity", licenseOperation.getCapacity());

		APersistentDBAction action = new PersistentDBUpdate(DBTableLicenses.instance(), licenseFieldsValues, conditionValues);

		executeAction(action);
	}


	private void removeLicense(LicenseOperation licenseOperation) {
		Map<String, Object> conditionValues = new HashMap<String,Object>();
		
		conditionValues.put("id",licenseOperation.getId());
		APersistentDBAction action = new PersistentDBDelete(DBTableLicenses.instance(), conditionValues);

		executeAction(action);
	}

	/**
	 * A license counts for a month when it starts before the first day of the next month and
	 * either has no expiration or expires after the month's first day. For example, a license
	 * starting on the 20th of the month counts for that month, while one that expires exactly on
	 * the month's first day does not.
	 */
	private boolean isLicenseMatchesMonth(Date firstDayOfMonth,License license,Date currentDateAndTime){
		Date firstDateOfNextMonth = Util.nextMonth(firstDayOfMonth);
		
		Date startDate = license.getStartDate();
		Date expirationDate = (license.getExpirationDate() != null) ? license.getExpirationDate() : null;
		return startDate.before(firstDateOfNextMonth) && (expirationDate == null || expirationDate.after(firstDayOfMonth));
	}

	/**
	 * Converts a fetched license row; id and capacity are expected as Long, and expiration may be
	 * null.
	 */
	private License createLicense(Map<String, Object> licenseAsMap){
		License res = new License((Long)licenseAsMap.get("id"),(String)licenseAsMap.get("type"), (String)licenseAsMap.get("description"), (Date)licenseAsMap.get("start"), (Date)licenseAsMap.get("expiration"), (Long)licenseAsMap.get("capacity"));
		return res;
	}


	/**
	 * Reads the system's summary objects and parses the first non-null system_hard_capacity_GiB
	 * value. It returns null when the read fails or no object carries the field; a non-numeric
	 * value makes Integer.parseInt throw NumberFormatException.
	 */
	private Integer getSystemUsedHardCapacity(String systemId) {
		Collection<IDBObject> systemsSummaryTableRaw;
		try {
			systemsSummaryTableRaw = msmsMonitor.readRawObjects(UserContext.getContext(null), systemId, DbObjectTypeEnum.SYSTEMS_SUMMARY);
		} catch (DbException e) {
			log.error("Failed to get system used hard capacity: " + systemId,e);
			return null;
		}
		for (IDBObject systemData : systemsSummaryTableRaw){
			String systemHardCapacityString = systemData.getFieldValue("system_hard_capacity_GiB");
			if(systemHardCapacityString != null)
				return Integer.parseInt(systemHardCapacityString);
		}
		log.error("Failed to get system used hard capacity: " + systemId);
		return null;
	}

	/**
	 * Both comparisons are strict, so a license whose start equals currentDateAndTime exactly is
	 * not counted, and neither is one whose expiration equals it.
	 */
	private void addToSummaryIfValid(License license, LicensingSummaryData summary,Date currentDateAndTime) {
		Date start = license.getStartDate();
		Date expiration = license.getExpirationDate();
		if(currentDateAndTime.after(start) && (expiration == null || currentDateAndTime.before(expiration))){
			summary.addLicenseCapacity(license);
		}
	}

	/**
	 * The lower bound is exclusive, so a change dated exactly at the window's first instant falls
	 * outside the window. The upper bound is the first day of next month, so anything in the
	 * current month is included.
	 */
	private boolean isInRange(Date sampleDate,Date currentDateAndTime){
		Date firstDateOfNextMonth = getLastRangeDate(currentDateAndTime);
		Date firstDateOfEarliestMonth = getEarliestRangeDate(currentDateAndTime);
		return sampleDate.after(firstDateOfEarliestMonth) && sampleDate.before(firstDateOfNextMonth);
	}

	/**
	 * First day of the earliest window month: LICENSES_REPORT_HISTORY_IN_MONTHS - 1, i.e. 11, is
	 * passed to Util.subtructMonths together with the first day of the current month.
	 */
	private Date getEarliestRangeDate(Date currentDateAndTime){
		Date firstDateOfCurrentMonth = Util.getFirstDayOfMonth(currentDateAndTime);
		return Util.subtructMonths(firstDateOfCurrentMonth, LICENSES_REPORT_HISTORY_IN_MONTHS - 1);
	}

	private Date getLastRangeDate(Date currentDateAndTime){
		return Util.nextMonth(Util.getFirstDayOfMonth(currentDateAndTime));
	}
	
	/**
	 * Ascending by "date"; Collections.sort is stable, so rows with equal dates keep their fetched
	 * order, with live samples after stored rows of the same instant.
	 */
	private void sortBySampleDate(List<Map<String, Object>> usageHistory) {
		Comparator<Map<String, Object>> comperator = new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				Date date1 = (Date)o1.get("date");
				Date date2 = (Date)o2.get("date");
				return date1.compareTo(date2);
			}
		};
		Collections.sort(usageHistory, comperator);
	}

	/**
	 * SQL failures are only logged, so callers never learn whether an insert, update or delete
	 * took effect.
	 */
	private void executeAction(APersistentDBAction action) {
		try {
			dbUtils.executeDBAction(action);
		} catch (SQLException e) {
			log.error("SQL error while execution db operation", e);
		}
	}
	/**
	 * Only the two leased license types store an expiration date.
	 */
	private boolean hasExpirationDate(LicenseOperation licenseOperation) {
		Constants.LicenseType type = licenseOperation.getType();
		return Constants.LicenseType.LEASED_FIXED.equals(type) || Constants.LicenseType.LEASED_PER_USE.equals(type);
	}
	
	/**
	 * Builds a local-time midnight date by clearing the calendar first; the month is decremented
	 * because Calendar months count from zero. The system id must contain a colon, since the name
	 * is cut at the first one.
	 */
	private void addCapacityHistoryRecord_FOR_TESTING(String systemId, int capacity,int day, int month, int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.MONTH, month-1);
		calendar.set(Calendar.YEAR, year);
		Date date = calendar.getTime();
		String systemName = systemId.substring(0, systemId.indexOf(":"));
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("system", systemId);
		values.put("system_name", systemName);
		values.put("hard_capacity", capacity);
		values.put("date", date);
		APersistentDBAction action = new PersistentDBInsert(DBTableLicenseUsageHistory.instance(), values);
		executeAction(action);
	}

	/**
	 * Inserts fixed usage rows for a few systems, with several rows sharing a date, so the change
	 * walk and the monthly maximum logic have data to process.
	 */
	private void addCapacity_FOR_TESTING() {
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_03, 1, 2, 1, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_04,2, 3, 1, 2014);
		addCapacityHistoryRecord_FOR_TESTING("mtgenp-01:1:1",3, 4, 1, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_03, 200, 2, 3, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_03, 300, 3, 4, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_03, 400, 4, 3, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_04, 1000, 2, 4, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_04, 3000, 3, 4, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_04, 4000, 4, 4, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_03, 200, 2, 4, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_03, 100, 4, 4, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_04, 1000, 2, 4, 2014);
		addCapacityHistoryRecord_FOR_TESTING(MT_GEN3P_04, 2000, 4, 4, 2014);
		addCapacityHistoryRecord_FOR_TESTING("mtgenp-01:1:1", 10, 2, 4, 2014);
	}
}
