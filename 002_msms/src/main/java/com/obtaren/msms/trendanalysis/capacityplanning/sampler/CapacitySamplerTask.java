package com.obtaren.msms.trendanalysis.capacityplanning.sampler;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.state.MonitoringState;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.engine.tasks.Task;
import com.obtaren.msms.license.LicenseManager;
import com.obtaren.msms.trendanalysis.capacityplanning.management.CapacityDataManagerCSV;
import com.obtaren.msms.trendanalysis.capacityplanning.management.DomainSample;
import com.obtaren.msms.trendanalysis.capacityplanning.management.PoolSample;
import com.obtaren.msms.trendanalysis.capacityplanning.utils.CapacityPlanningUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * Capacity Sampler Task encapsulated monitoring capacity and usage data collection logic
 *
 */
public class CapacitySamplerTask extends Task{
	private static final Logger log = Logger.getLogger(CapacitySamplerTask.class);
	public final static String NO_DOMAIN_NAME="no-domain";
	public final static String POOL_NO_DOMAIN_DOMAIN_UID="-1";
	private final static String CAPACITY_SAMPLER_TASK_ID="capcaitySamplerTask";
	private static final String MSG_SUCCESS="Sampling capacity data was completed successfully for all systems, next sample @ ";
	private static final String MSG_FAILURE_RETRY="Sampling capacity data was not completed for all systems, retrying @ ";
	private static final String MSG_FAILURE_GIVE_UP="Sampling capacity data was not completed for all systems - skipping, next sample @ ";
	
	/**
	 * The product is computed in int before widening to long, so the configured minutes must stay
	 * below 35,792 to fit. The default of 1440 minutes gives 86,400,000 ms, which is 24 hours.
	 */
	private final static long DEFAULT_SAMPLE_INTERVAL_MS=(MSMSConf.getConf().getPropertyAsInt("capacity_data_sample_interval_in_minutes",1440)*60*1000);
	/**
	 * The default of 15 minutes gives 900,000 ms.
	 */
	private final static long ON_FAILURE_SAMPLE_INTERVAL_MS=MSMSConf.getConf().getPropertyAsInt("capacity_data_sample_interval_after_error_in_minutes", 15)*60*1000;
	/**
	 * By default this is 43,200,000 ms (12 hours). A retry is only scheduled if it still leaves at
	 * least this much time before the next regular sample.
	 */
	private final static long MIN_INTERVAL_BETWEEN_SAMPLES_MS=DEFAULT_SAMPLE_INTERVAL_MS/2;
	
	private final static int DEFAULT_SAMPLE_HOUR_OF_DAY = 23;
	private final static int DEFAULT_SAMPLE_MINUTE = 0;
	
	private final static int SAMPLE_HOUR_OF_DAY =MSMSConf.getConf().getPropertyAsInt("capacity_data_sample_hour",DEFAULT_SAMPLE_HOUR_OF_DAY);
	private final static int SAMPLE_MINUTE =MSMSConf.getConf().getPropertyAsInt("capacity_data_sample_minute",DEFAULT_SAMPLE_MINUTE);
	
	private int numberOfRetries=0;
	private boolean allSystemsSampledSuccessfully=true;//keeping track if we have failed samples from the previous round
	private boolean previousSampleSucceded=true;//keeping track total success/failure of the previous round
	private MsmsMonitor monitor;
	private CapacityDataManagerCSV cdm;
	/**
	 * Holds the machines whose last attempt returned no data. While the previous round had
	 * failures, only these machines are sampled again. The set is emptied whenever the schedule
	 * returns to the regular interval.
	 */
	private Set<String> failedSystems=new HashSet<String>(); 
	/**
	 * Used only for log output.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.S");
	

	/**
	 * 
	 * @param monitor
	 * @param cdm
	 */
	public CapacitySamplerTask(MsmsMonitor monitor, CapacityDataManagerCSV cdm) {
		super(CAPACITY_SAMPLER_TASK_ID);
		this.cdm=cdm;
		this.monitor = monitor;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean doRun() {
		// This one timestamp is stamped on every system's sample in the round, so all samples of a
		// round share the same time.
		long sampleStartTimestamp=System.currentTimeMillis();
		log.info("Sampling capacity data was started at: "+dateFormatter.format(new Date(sampleStartTimestamp)));
		// updateSystemsData reads the old value of this field to choose which systems to sample.
		// The new value is stored only after it returns, and adjustTaskTiming may still force it
		// back to true.
		allSystemsSampledSuccessfully= updateSystemsData(sampleStartTimestamp);
		long sampleDurationMillis = System.currentTimeMillis()-sampleStartTimestamp;
		adjustTaskTiming(this.allSystemsSampledSuccessfully,sampleDurationMillis);
		// Failures are handled by rescheduling inside adjustTaskTiming, not through this return
		// value.
		return true;
	}
	
	
	
	/**
	 * Picks the next delay and interval from the outcome of this round and the previous one. Each
	 * of the four success/failure combinations has its own branch.
	 */
	private void adjustTaskTiming(boolean currentSampleSucceded, long currentSampleDurationMillis) {
		long delay =0;
		long interval =0;
		boolean shouldReschedule=false;
		String msg=null;

		//SCENARIO 1: 
		//previous sampled succeed, schedule next sample for default intervals(24h)
		if(currentSampleSucceded & previousSampleSucceded )
		{
			numberOfRetries=0;//resetting
			interval=DEFAULT_SAMPLE_INTERVAL_MS;//will be relative to the end time, so no need for shouldReschedule=true;
			msg=MSG_SUCCESS;
			failedSystems.clear();
		}
		//SCENARIO 2:
		//previous sampled failed, scheduled for a quick retry, and this retry failed
		//we need to schedule the next try
		else if(!currentSampleSucceded & !previousSampleSucceded)
		{	
			//SCENARIO 2.1: 
			//given delay increment - take into account how much time we have until next schedule sampling
			long timeDiffFromNextScheduledSample = calculateDelayTillNextSample();
			
			//delaying next sampling for ON_FAILURE_SAMPLE_INTERVAL_MS will bring us too close to the
			//next scheduled task
			if( timeDiffFromNextScheduledSample -ON_FAILURE_SAMPLE_INTERVAL_MS < MIN_INTERVAL_BETWEEN_SAMPLES_MS)
			{
				// After n retries the time left is 86,400,000 - n*900,000 with defaults. At n=47
				// that is 44,100,000, and one more retry still leaves 43,200,000, so it goes
				// ahead. At n=48 the time left is 43,200,000, so the task gives up and waits that
				// long for the regular sample.
				delay= timeDiffFromNextScheduledSample;
				interval=DEFAULT_SAMPLE_INTERVAL_MS;
				shouldReschedule=true;
				msg=MSG_FAILURE_GIVE_UP;
				// These resets make the next round sample every system and be treated as a success
				// following a success.
				allSystemsSampledSuccessfully=true;//will cause to skip sample
				failedSystems.clear();
				previousSampleSucceded=true;
				// Set so that the final assignment stores true into previousSampleSucceded.
				currentSampleSucceded=true;
				numberOfRetries=0;
			}
			else
			{
				//SCENARIO 2.2: we have room for one more retry
				++numberOfRetries;
				interval=ON_FAILURE_SAMPLE_INTERVAL_MS;//will be relative to the end time, so no need for shouldReschedule=true;
				msg=MSG_FAILURE_RETRY;
			}
		}
		//SCENARIO 3:  
		//Current sample succeded, but has failed before
		//Calculate how much time until the next scheduled time, and do this sampling instead
		else if (currentSampleSucceded  & !previousSampleSucceded)
		{
			// Realigns with the original daily slot. For example, after 2 retries the delay is
			// 86,400,000 - 1,800,000 = 84,600,000 ms.
			delay = calculateDelayTillNextSample();
			interval = DEFAULT_SAMPLE_INTERVAL_MS;
			msg=MSG_SUCCESS;
			shouldReschedule=true;
			// The count is reset only after calculateDelayTillNextSample has used it.
			numberOfRetries=0;
			failedSystems.clear();
		}
		//SCENARIO 4: Current sample failed, but previous one succeded
		else if (!currentSampleSucceded  & previousSampleSucceded)
		{
			// The 15-minute interval set here stays in force for scenario 2.2, which does not
			// reschedule.
			delay = ON_FAILURE_SAMPLE_INTERVAL_MS;
			interval = ON_FAILURE_SAMPLE_INTERVAL_MS;
			msg=MSG_FAILURE_RETRY;
			shouldReschedule=true;
			++numberOfRetries;
		}
		
		
		if(shouldReschedule)
		{
			// Target times are measured from the start of the round, but the new delay counts from
			// now, after sampling has finished.
			delay=delay-currentSampleDurationMillis;
			log.warn(String.format("Updating capacity planning data task timing: new delay %d, new interval: %d",delay,interval));
			monitor.getScheduler().rescheduleReccuringTask(CAPACITY_SAMPLER_TASK_ID, interval, delay);
		}
		// Used only for the log. Without a reschedule, the interval already in force applies from
		// now.
		long nextSample=System.currentTimeMillis()+(shouldReschedule?delay:interval);
		log.info(msg+dateFormatter.format(new Date(nextSample)));//next sample
		
		previousSampleSucceded=currentSampleSucceded;//if we have success / fail in a row we don't need to make any modifications.
	}
	
	/**
	 * 
	 * @return- delay till the next sample
	 */
	private long calculateDelayTillNextSample() {
		// This assumes every retry ran one failure interval after the previous one, counted from
		// the regular slot.
		long timeDiffFromNextScheduledSample = DEFAULT_SAMPLE_INTERVAL_MS-numberOfRetries*ON_FAILURE_SAMPLE_INTERVAL_MS;
		return  timeDiffFromNextScheduledSample;
	}

	/**
	 * extracted the collecting of a single sample of capacity planning data from a specified system. This code was extracted into a separate
	 * method to simplify testing of the collection and manipulation of capacity planning data
	 * 
	 * @param machineId- identifier of the system under processing
	 * @param sampleTimestamp - timestamp in ms of the iteration for all systems 
	 * 
	 * @return encapsulated system data or Null on error
	 */
	public synchronized SingleSampleContainer sampleSystem(String machineId, long sampleTimestamp) {
		log.debug("sampleSystem << Entry");
		// A null or empty id returns null, and updateSystemsData records that as a failed system.
		if (machineId!=null && !machineId.isEmpty())
		{
			//SystemSummary table fields
			int systemHardCapacity=0;
			int systemFreeHardCapacity=0;
			//domains table fields
			int domainHardCapacity=0;
			int domainUsedHardCapacity=0;
			int domainFreeHardCapacity=0;
			int domainHardAllocated=0;
			double domainsHardSizeCapacitySummary=0;
			double domainsFreeHardSizeCapacitySummary=0;
			int systemHardAllocated=0;
			//pools table fields
			int poolHardSize=0;
			int poolUsedByVolumes=0;
			int poolAvailableHardCapacity=0;
			int poolSnapshotReserved=0;
			double noDomainPoolsSnapshotReservedSum=0;
			//no domain fields
			int noDomainUsedHardCapacity=0;
			int noDomainHardAllocated=0;
			int noDomainHardCapacity=0;
			
			SingleSampleContainer systemSingleSample = new SingleSampleContainer(machineId);
			Collection<IDBObject> systemsSummaryTableRaw=null;
			SystemState machineState = monitor.getSystem(machineId);
			// Only systems in LOADED state are sampled. Any other state returns null, so the
			// system is retried with the failed ones.
			if ((machineState != null) && (machineState.getState() == MonitoringState.State.LOADED)) {
				String systemName=machineState.getMachineName();
				if (Util.isEmpty(systemName))
				{
					systemName="N/A";
				}
				systemSingleSample.setSystemName(systemName);
				//read the data
				try {
					systemsSummaryTableRaw = monitor.readRawObjects(UserContext.getContext(null), machineId, DbObjectTypeEnum.SYSTEMS_SUMMARY);
				} catch (DbException e) {
					log.error("Failed to sample system: "+machineId,e);
					return null;
				}
				
				//strip system capacity data
				for(IDBObject systemData:systemsSummaryTableRaw){
					String systemHardCapacityString=systemData.getFieldValue("system_hard_capacity");
					if (systemHardCapacityString!=null){
						systemHardCapacity=Integer.parseInt(systemHardCapacityString);
					}
					
					String systemFreeHardCapacityString=systemData.getFieldValue("system_free_hard_capacity");
					if (systemFreeHardCapacityString!=null){
						systemFreeHardCapacity=Integer.parseInt(systemFreeHardCapacityString);
					}
				}
				systemSingleSample.setSystemHardCapacity(systemHardCapacity);
				systemSingleSample.setSampleTimestamp(sampleTimestamp);
				
				
				Map<String,DomainSample> domainSamples=systemSingleSample.getDomainSamples();
				Map<String,String> domainNames=systemSingleSample.getDomainNames();
				Map<String,Integer> domainsTotalHardCapacity=systemSingleSample.getDomainTotalHardCapacity();
				Collection<IDBObject> domainTableRaw=null;
				//read the data
				try {
					domainTableRaw = monitor.readRawObjects(UserContext.getContext(), machineId, DbObjectTypeEnum.DOMAIN);
					
					for(IDBObject domainData:domainTableRaw){
						String domainName=domainData.getFieldValue("name");
						String domainId=domainData.getFieldValue("id");
						
						String domainHardCapacityString=domainData.getFieldValue("hard_capacity");
						if (domainHardCapacityString!=null){
							domainHardCapacity=Integer.parseInt(domainHardCapacityString);
						}
						String domainFreeHardCapacityString=domainData.getFieldValue("free_hard_capacity");
						if (domainFreeHardCapacityString!=null){
							domainFreeHardCapacity=Integer.parseInt(domainFreeHardCapacityString);
						}
						
						String domainUsedHardCapacityString=domainData.getFieldValue("used_hard_capacity");
						if (domainUsedHardCapacityString!=null){
							domainUsedHardCapacity=Integer.parseInt(domainUsedHardCapacityString);
						}
						
						// For example, a hard capacity of 1000 and free capacity of 300 give 700
						// allocated.
						domainHardAllocated=domainHardCapacity-domainFreeHardCapacity;
						List<IDBObject> poolList = getPoolListForDomain(machineId, domainId);
						int aggregatedSnapshotReserved = aggregatePoolsSnapshotReservedSize(poolList, machineId);
						// The snapshot reserve is added to used space only when it is positive.
						// For example, 400 used plus 50 reserved gives 450.
						int domainActualUsedSize = (aggregatedSnapshotReserved > 0 ) ? aggregatedSnapshotReserved + domainUsedHardCapacity : domainUsedHardCapacity;
						
						domainSamples.put(domainId, new DomainSample(sampleTimestamp,domainHardAllocated,domainActualUsedSize,aggregatedSnapshotReserved));
						domainNames.put(domainId,domainName);
						domainsTotalHardCapacity.put(domainId, domainHardCapacity);
						//all the cap/free has to be converted to exact
						domainsHardSizeCapacitySummary+= convertSizeFromRoundGBToExactSize(domainHardCapacity, machineId);
						domainsFreeHardSizeCapacitySummary+=convertSizeFromRoundGBToExactSize(domainFreeHardCapacity, machineId);
					}
					// For example, 10000 capacity, 2000 system free and 1500 summed domain free
					// give 6500 allocated.
					systemHardAllocated = systemHardCapacity-systemFreeHardCapacity-(int) Math.round(domainsFreeHardSizeCapacitySummary);
					systemSingleSample.setSystemHardAllocated(systemHardAllocated);
					
				} catch (DbException e) {
					log.error("Failed to sample system: "+machineId,e);
					return null;
				}
				
				////-------read from pool table-------------
				Map<String,PoolSample> poolSamples=systemSingleSample.getPoolSamples();
				Map<String,String> poolsNames=systemSingleSample.getPoolsNames();
				Map<String,Integer> poolsAvailableHardCapacity=systemSingleSample.getPoolsAvailableHardCapacity();
				Collection<IDBObject> poolsTableRaw=null;
				//read the data
				try {
					poolsTableRaw = monitor.readRawObjects(UserContext.getContext(null), machineId, DbObjectTypeEnum.POOL);
					
					for(IDBObject poolData:poolsTableRaw){
						String poolName=poolData.getFieldValue("name");
						String poolId=poolData.getFieldValue("id");
						String domainId=poolData.getFieldValue("domain_uid");
						
						String usedByVolumesSring=poolData.getFieldValue("used_by_volumes");
						poolUsedByVolumes=Integer.parseInt(usedByVolumesSring);
						
						String poolSnapshotReservedString=poolData.getFieldValue("snapshot_size");
						poolSnapshotReserved=Integer.parseInt(poolSnapshotReservedString);
						
						
						
						String poolHardSizeString=poolData.getFieldValue("hard_size");
						poolHardSize=Integer.parseInt(poolHardSizeString);
						
						// For example, a hard size of 2000 and 300 snapshot reserved give 1700
						// available.
						poolAvailableHardCapacity=poolHardSize-poolSnapshotReserved;
						log.debug(sampleTimestamp+": poolUsedByVolumes="+poolUsedByVolumes+"; poolHardSize="+poolHardSize+"; poolSnapshotReserved="+poolSnapshotReserved+"; poolAvailableHardCapacity="+poolAvailableHardCapacity);
						
						poolSamples.put(poolId, new PoolSample(sampleTimestamp,poolUsedByVolumes,poolHardSize,poolSnapshotReserved));
						poolsNames.put(poolId,poolName);
						poolsAvailableHardCapacity.put(poolId, poolAvailableHardCapacity);
						
						// A pool with no domain uid, or with "-1", counts toward the no-domain
						// bucket.
						if(domainId==null || domainId.equals(POOL_NO_DOMAIN_DOMAIN_UID))
						{
							//need to keep track of snapshot reserved for non domained pools - will be used later
							noDomainPoolsSnapshotReservedSum+=convertSizeFromRoundGBToExactSize(poolSnapshotReserved, machineId);
						}
					}
				} catch (DbException e) {
					log.error("Failed to sample system: "+machineId,e);
					return null;
				}
				
				//for the no domain it's a little bit tricky!
				try {
					// This must run after the pool loop, because it uses
					// noDomainPoolsSnapshotReservedSum.
					domainTableRaw = monitor.readRawObjects(UserContext.getContext(), machineId, DbObjectTypeEnum.GLOBAL_DOMAIN);
					for(IDBObject noDomainData:domainTableRaw){
						String noDomainHardCapacityString=noDomainData.getFieldValue("hard_capacity");
						if (noDomainHardCapacityString!=null){
							noDomainHardCapacity=Integer.parseInt(noDomainHardCapacityString);
						}
						
						String noDomainUsedHardCapacityString=noDomainData.getFieldValue("used_hard_capacity");
						if (noDomainUsedHardCapacityString!=null){
							noDomainUsedHardCapacity=Integer.parseInt(noDomainUsedHardCapacityString);
						}
						
						//no domain allocated = hard capacity - (domain1 hard capacity + domain2 + ..) - (system free capacity)
						noDomainHardAllocated=systemHardCapacity-(int) Math.round(domainsHardSizeCapacitySummary)-systemFreeHardCapacity;
						log.debug("no-domain capacity sizes:\n"+sampleTimestamp+": noDomainUsedHardCapacity="+noDomainUsedHardCapacity+"; "+
						"noDomainHardAllocated="+noDomainHardAllocated+"; noDomainHardCapacity="+noDomainHardCapacity+
						"; noDomainFreeHardCapacity"+systemFreeHardCapacity);
						// Stored under the same "-1" key that marks pools without a domain,
						// alongside the real domain entries.
						domainSamples.put(POOL_NO_DOMAIN_DOMAIN_UID,
								new DomainSample(sampleTimestamp,noDomainHardAllocated,noDomainUsedHardCapacity,(int) Math.round(noDomainPoolsSnapshotReservedSum)));
						
						domainNames.put(POOL_NO_DOMAIN_DOMAIN_UID,NO_DOMAIN_NAME);
						domainsTotalHardCapacity.put(POOL_NO_DOMAIN_DOMAIN_UID, noDomainHardCapacity);
					}
				} catch (DbException e) {
					log.error("Failed to sample system: "+machineId,e);
					return null;
				}
			}
			else
			{
				return null;//system is not ready
			}
			log.debug("sampleSystem >> Exit\n");	
			return systemSingleSample;
		}
		return null;
	}


	/**
	 * Samples every system, or only the previously failed ones if the last round had failures.
	 * Returns false if any system returned no data.
	 */
	private boolean updateSystemsData(long sampleTimestamp)
	{
		boolean sampleResult=true;
		boolean isDirty=false;
		List<String> machinesIds=monitor.getMachines();
		// Always paired with endSampleUpdate below, even when no system was sampled.
		cdm.startSampleUpdate();
		for(String machineId:machinesIds)
		{
			//we only want to skip samples of systems that had been successful
			if (this.allSystemsSampledSuccessfully || failedSystems.contains(machineId)){
			
				SingleSampleContainer sampledData = this.sampleSystem(machineId, sampleTimestamp);
				
				// One failing system does not stop the others. It is only remembered for the
				// retry.
				if(sampledData==null){
					this.failedSystems.add(machineId);
					sampleResult=false;
					continue;
				}
				//go over the samples, place them in data/structures.
				isDirty = true;
				this.cdm.addNewSystemSample(sampledData);
				this.cdm.addNewDomainSamples(sampledData);
				this.cdm.addNewPoolsSamples(sampledData);
				LicenseManager.instance().addCapacityUsageData(sampledData);//for the license warning purpose
				sampledData=null;
				failedSystems.remove(machineId);
			}
			else
			{
				log.debug("Skipping sample of "+machineId+" which was already successful");
			}
		}
		// isDirty stays false when every attempted system failed or was skipped.
		this.cdm.endSampleUpdate(true, isDirty);//if this is an empty sampling, is shouldn't flush and sync.
		//remove old data after updating with new data
		LicenseManager.instance().removeOldData(); 
		
		return sampleResult;
	}


	/**
	 * 
	 * @return the delay time in millis for the next sample
	 */
	public long calculateDelayTillSampleStartHourInMillis() {
    	int nextSampleHourOfDay = getSampleHourOfDay();
		int nextSampleMinute =getSampleMinute();
		GregorianCalendar nextSampleCalendar = new GregorianCalendar();

		//find the closest hour of day when we want to start the task
		nextSampleCalendar.set(GregorianCalendar.HOUR_OF_DAY, nextSampleHourOfDay);
		nextSampleCalendar.set(GregorianCalendar.MINUTE, nextSampleMinute);
		nextSampleCalendar.set(GregorianCalendar.SECOND, 0);

		GregorianCalendar currentTime = new GregorianCalendar();
		//If configured first scheduled time already passed in current day then wait until the next day
		if (nextSampleCalendar.before(currentTime)) {
			log.info("Added a day while calculating delay.");
			nextSampleCalendar.add(GregorianCalendar.DATE, 1);
		}

		long diffInMillis = nextSampleCalendar.getTimeInMillis()-currentTime.getTimeInMillis();
		//format for logs
		String diffStr = String.format("%02dh : %02dm : %02ds", 
			    TimeUnit.MILLISECONDS.toHours(diffInMillis),
			    TimeUnit.MILLISECONDS.toMinutes(diffInMillis) - 
			    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diffInMillis)), 
			    TimeUnit.MILLISECONDS.toSeconds(diffInMillis) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffInMillis))
			);
		log.info("Current Time: " + dateFormatter.format(currentTime.getTimeInMillis()) + ", Sample scheduled for: " + dateFormatter.format(nextSampleCalendar.getTimeInMillis())  + " (in " + diffStr + " from now)");
		return diffInMillis;
	}
    
    
	/**
	 * sanity check of a minute to avoid illegal inputs
	 * @return
	 */
	private int getSampleMinute() {
		// Out-of-range values fall back to minute 0.
		if (SAMPLE_MINUTE>59 || SAMPLE_MINUTE <0)
		{
			return DEFAULT_SAMPLE_MINUTE;
		}
		else
		{
			return SAMPLE_MINUTE;
		}
	}


	/**
	 * sanity check of an hour to avoid illegal inputs
	 * @return
	 */
	private int getSampleHourOfDay() {
		// Out-of-range values fall back to hour 23.
		if (SAMPLE_HOUR_OF_DAY>23 || SAMPLE_HOUR_OF_DAY <0)
		{
			return DEFAULT_SAMPLE_HOUR_OF_DAY;
		}
		else
		{
			return SAMPLE_HOUR_OF_DAY;
		}
	}


	/**
	 * This is the regular interval, not the shorter one used after a failure.
	 */
	public long getInterval() {
		return DEFAULT_SAMPLE_INTERVAL_MS;
	}

	public String getId() {
		return CAPACITY_SAMPLER_TASK_ID;
	}
	
	/**
	 * 
	 * @param machineId
	 * @param domainId
	 * @return
	 */
	protected List<IDBObject> getPoolListForDomain(String machineId, String domainId) {
		return  CapacityPlanningUtils.getPoolListForDomain(machineId, domainId, monitor, null);
	}
	
	/**
	 * 
	 * @param poolList
	 * @param machineId 
	 * @return snapshot reserved for the pool list in the domain
	 */
	protected int aggregatePoolsSnapshotReservedSize(List<IDBObject> poolList, String machineId) {
		return CapacityPlanningUtils.aggregatePoolsSnapshotReservedSize(poolList, monitor.getSystem(machineId));
	}
	/**
	 * convert the size from rounded GB to exact number
	 * @param roundedValue
	 * @param machineId 
	 * @return
	 */
	protected double convertSizeFromRoundGBToExactSize(double roundedValue, String machineId) {
		return CapacityPlanningUtils.convertSizeFromRoundGBToExactSize(roundedValue, monitor.getSystem(machineId));		
	}
}
