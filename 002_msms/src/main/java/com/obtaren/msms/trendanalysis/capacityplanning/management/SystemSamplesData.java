/*
 * Keeps the rolling sample history of one system: a list of system-level samples, plus a sample
 * list, latest name and latest capacity for each pool and each domain, all keyed by ID. Each
 * append method adds a sample to the end of its list and then drops the oldest entries once the
 * list is longer than a configured cap. A caller that refreshes the set of pools or domains
 * brackets its appends with startPoolsUpdate/endPoolsUpdate (or the domain pair), and the end call
 * deletes every pool or domain that got no append since the start. The plain getters return the
 * live internal collections, while getSoftCopy builds new lists and maps that still hold the same
 * sample objects.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.management;

import com.obtaren.core.common.MSMSConf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class holds information on a system and his all samples of the
 * system/pools/domains
 * 
 * 
 */
public class SystemSamplesData {
	protected static final Logger log = Logger.getLogger(SystemSamplesData.class);
	/**
	 * Each cap is read once, when the class loads, with 365 passed as the default to the property
	 * lookup.
	 */
	protected static final int MAXIMUM_NUMBER_OF_SAMPLES_PER_POOL = MSMSConf.getConf().getPropertyAsInt("maximum_number_of_samples_per_pool", 365);
	protected static final int MAXIMUM_NUMBER_OF_SAMPLES_PER_SYSTEM = MSMSConf.getConf().getPropertyAsInt("maximum_number_of_samples_per_system", 365);
	protected static final int MAXIMUM_NUMBER_OF_SAMPLES_PER_DOMAIN = MSMSConf.getConf().getPropertyAsInt("maximum_number_of_samples_per_domain", 365);

	/**
	 * A LinkedList, so the repeated remove(0) in enforceMaxNumberOfSamples costs constant time per
	 * removal.
	 */
	protected List<Sample> systemSamples;
	protected Map<String, List<PoolSample>> poolsSamples;
	protected Map<String, String> poolIdToName;
	protected Map<String, Integer> poolIdToAvailableHardCapacity;
	/**
	 * IDs of pools that had a sample appended since the last startPoolsUpdate; endPoolsUpdate
	 * keeps only these keys.
	 */
	protected Set<String> updatedPools;
	protected Map<String, List<DomainSample>> domainSamples;
	protected Map<String, String> domainIdToName;
	protected Map<String, Integer> domainIdToTotalHardCapacity;
	protected Set<String> updatedDomains;
	protected String systemId;
	protected String systemName;
	/**
	 * Holds the last value passed to appendSystemSample other than -1, and 0 until such a value
	 * arrives.
	 */
	protected int systemTotalHardCapacity;
	protected int noDomainPoolCount;
	protected int noDomainFreeHardCapacity;
	/**
	 * Timestamp of the latest appended system sample, whatever its order relative to earlier ones;
	 * pool and domain appends leave it unchanged.
	 */
	protected long lastSampleTimestamp;

	/**
	 * Leaves systemId and systemName null.
	 */
	public SystemSamplesData() {
		init();
	}

	public SystemSamplesData(String systemId, String systemName) {
		this.systemId = systemId;
		this.systemName = systemName;
		init();
	}

	/**
	 * Both constructors call this, so every collection is non-null and empty from the start.
	 */
	private void init() {
		systemSamples = new LinkedList<Sample>();
		poolsSamples = new HashMap<String, List<PoolSample>>();
		updatedPools = new HashSet<String>();
		poolIdToName = new HashMap<String, String>();
		poolIdToAvailableHardCapacity = new HashMap<String, Integer>();
		domainSamples = new HashMap<String, List<DomainSample>>();
		updatedDomains = new HashSet<String>();
		domainIdToName = new HashMap<String, String>();
		domainIdToTotalHardCapacity = new HashMap<String, Integer>();
	}

	public void appendSystemSample(long timestamp, int systemHardCapacityAllocated, int systemTotalHardCapacity) {
		appendSystemSample(new Sample(timestamp, systemHardCapacityAllocated), systemTotalHardCapacity);
	}

	/**
	 * A capacity of -1 means "unknown": the sample is still stored, but the previous total is
	 * kept. Trimming runs after the add, so with a cap of 365 and 365 stored, the 366th append
	 * removes the oldest sample.
	 */
	public void appendSystemSample(Sample systemSample, int systemTotalHardCapacity) {
		systemSamples.add(systemSample);
		if (systemTotalHardCapacity != -1) {
			this.systemTotalHardCapacity = systemTotalHardCapacity;
		}
		enforceMaxNumberOfSamples(systemSamples, MAXIMUM_NUMBER_OF_SAMPLES_PER_SYSTEM);
		lastSampleTimestamp = systemSample.getTimestamp();
	}

	/**
	 * The pool's list is created on its first sample, and its name is overwritten on every call. A
	 * capacity of -1 keeps the previously stored value.
	 */
	public void appendPoolSample(String poolId, String poolName, PoolSample poolSample,
			int poolAvailableHardCapacity) {
		List<PoolSample> currentPoolSamples = poolsSamples.get(poolId);
		if (currentPoolSamples == null) {
			currentPoolSamples = new LinkedList<PoolSample>();
			poolsSamples.put(poolId, currentPoolSamples);
		}
		currentPoolSamples.add(poolSample);
		if (poolIdToName == null) {
			poolIdToName = new HashMap<String, String>();
		}
		poolIdToName.put(poolId, poolName);
		if (poolAvailableHardCapacity != -1) {
			poolIdToAvailableHardCapacity.put(poolId, poolAvailableHardCapacity);
		}
		// Recording the ID here is what keeps this pool alive through the next endPoolsUpdate.
		updatedPools.add(poolId);
		enforceMaxNumberOfSamples(currentPoolSamples, MAXIMUM_NUMBER_OF_SAMPLES_PER_POOL);
	}

	/**
	 * Mirrors appendPoolSample for domains: the list is created on the first sample, the name is
	 * overwritten, a capacity of -1 is ignored, and the ID is recorded for endDomainsUpdate.
	 */
	public void appendDomainSample(String domainId, String domainName, DomainSample domainSample,
			int domainTotalHardCapacity) {
		List<DomainSample> currentDomainSamples = domainSamples.get(domainId);
		if (currentDomainSamples == null) {
			currentDomainSamples = new LinkedList<DomainSample>();
			domainSamples.put(domainId, currentDomainSamples);
		}
		currentDomainSamples.add(domainSample);
		if (domainIdToName == null) {
			domainIdToName = new HashMap<String, String>();
		}
		domainIdToName.put(domainId, domainName);
		if (domainTotalHardCapacity != -1) {
			domainIdToTotalHardCapacity.put(domainId, domainTotalHardCapacity);
		}
		updatedDomains.add(domainId);
		enforceMaxNumberOfSamples(currentDomainSamples, MAXIMUM_NUMBER_OF_SAMPLES_PER_DOMAIN);
	}

	/**
	 * Must be called before the current pools are appended; otherwise IDs left from an earlier
	 * pass also survive endPoolsUpdate.
	 */
	public void startPoolsUpdate() {
		updatedPools.clear();
	}

	public void endPoolsUpdate() {
		// retainAll on a keySet removes entries from the backing map, so a pool with no append
		// since startPoolsUpdate loses its samples, name and capacity. If no pool was appended,
		// all pool data is cleared.
		poolsSamples.keySet().retainAll(updatedPools);
		poolIdToName.keySet().retainAll(updatedPools);
		poolIdToAvailableHardCapacity.keySet().retainAll(updatedPools);
	}

	public void startDomainsUpdate() {
		updatedDomains.clear();
	}

	/**
	 * Same pruning for domains, using updatedDomains collected since startDomainsUpdate.
	 */
	public void endDomainsUpdate() {
		domainSamples.keySet().retainAll(updatedDomains);
		domainIdToName.keySet().retainAll(updatedDomains);
		domainIdToTotalHardCapacity.keySet().retainAll(updatedDomains);
	}

	public String getSystemId() {
		return systemId;
	}

	public long getLastSampleTimestamp() {
		return lastSampleTimestamp;
	}

	/**
	 * Samples are kept in append order, so the last element is the newest one appended; returns
	 * null when there are none.
	 */
	public Sample getLastRecentSystemSample() {
		List<Sample> systemSamples = getSystemSamples();
		return systemSamples != null && !systemSamples.isEmpty() ? systemSamples.get(systemSamples.size() - 1) : null;
	}

	/**
	 * Returns null for an unknown domain ID or an empty list.
	 */
	public DomainSample getLastRecentDomainSample(String domainId) {
		List<DomainSample> domainSamples = getDomainSamples(domainId);
		return domainSamples != null && !domainSamples.isEmpty() ? domainSamples.get(domainSamples.size() - 1) : null;
	}

	public PoolSample getLastRecentPoolSample(String poolId) {
		List<PoolSample> poolSamples = getPoolSample(poolId);
		return poolSamples != null && !poolSamples.isEmpty() ? poolSamples.get(poolSamples.size() - 1) : null;

	}

	/**
	 * Removes from the head until the size equals the cap, so the earliest appended go first. For
	 * example, a size of 368 with a cap of 365 gives diff 3 and three removals; a cap of 0 empties
	 * the list.
	 */
	private void enforceMaxNumberOfSamples(List<?> samples, int maxNumberOfSamples) {
		int numberOfSamples = samples.size();
		if(numberOfSamples > maxNumberOfSamples) {
			int diff = numberOfSamples - maxNumberOfSamples;
			for(int i = 0; i < diff; i++) {
				samples.remove(0);
			}
		}
	}

	public List<Sample> getSystemSamples() {
		return systemSamples;
	}

	public Map<String, List<PoolSample>> getPoolsSamples() {
		return poolsSamples;
	}

	public Map<String, List<DomainSample>> getDomainsSamples() {
		return domainSamples;
	}

	/**
	 * Returns null when no pools are stored or the ID is unknown.
	 */
	public List<PoolSample> getPoolSample(String poolId) {
		return poolsSamples != null && !poolsSamples.isEmpty() ? poolsSamples.get(poolId) : null;
	}

	/**
	 * With includeSnapshotReservedSize set, each value is used plus snapshot-reserved capacity,
	 * for example 500 + 100 = 600. Samples whose reserved capacity is below 0 are skipped, so the
	 * result can be shorter than the pool's history. An unknown pool gives an empty list, never
	 * null.
	 */
	public List<Sample> getPoolUsedHardCapacitySampleList(String poolId, boolean includeSnapshotReservedSize) {
		List<Sample> poolUsedHardCapacitySampleList = new ArrayList<Sample>();
		List<PoolSample> poolSamples = getPoolSample(poolId);
		if (poolSamples != null) {
			for (PoolSample poolSample : poolSamples) {
				if (includeSnapshotReservedSize) {
					int snapResCapacity = poolSample.getSnapshotReservedCapacity();
					int usedHardCapacity = poolSample.getUsedHardCapacity();
					if (snapResCapacity > -1) {
						poolUsedHardCapacitySampleList.add(new Sample(poolSample.getTimestamp(), usedHardCapacity
								+ snapResCapacity));
					}
				} else {
					poolUsedHardCapacitySampleList.add(poolSample.getUsedHardCapacityAsSample());
				}
			}
		}
		return poolUsedHardCapacitySampleList;
	}

	/**
	 * One hard-capacity sample per stored pool sample, in stored order; an unknown pool gives an
	 * empty list.
	 */
	public List<Sample> getPoolHardCapacitySampleList(String poolId) {
		List<Sample> poolHardCapacitySampleList = new ArrayList<Sample>();
		List<PoolSample> poolSamples = getPoolSample(poolId);
		if (poolSamples != null) {
			for (PoolSample poolSample : poolSamples) {
				poolHardCapacitySampleList.add(poolSample.getHardCapacityAsSample());
			}
		}
		return poolHardCapacitySampleList;
	}

	/**
	 * Builds a new list, so changes to it do not touch the stored domain samples; an unknown
	 * domain gives an empty list.
	 */
	public List<Sample> getDomainUsedHardCapacitySampleList(String domainId) {
		List<Sample> domainUsedHardCapacitySampleList = new ArrayList<Sample>();
		List<DomainSample> domainSamples = getDomainSamples(domainId);
		if (domainSamples != null) {
			for (DomainSample domainSample : domainSamples) {
				domainUsedHardCapacitySampleList.add(domainSample.getUsedHardCapacityAsSample());
			}
		}
		return domainUsedHardCapacitySampleList;
	}

	/**
	 * Same as the used-capacity list, but reads the allocated hard capacity of each domain sample.
	 */
	public List<Sample> getDomainAllocatedHardCapacitySampleList(String domainId) {
		List<Sample> domainAllocatedHardCapacitySampleList = new ArrayList<Sample>();
		List<DomainSample> domainSamples = getDomainSamples(domainId);
		if (domainSamples != null) {
			for (DomainSample domainSample : domainSamples) {
				domainAllocatedHardCapacitySampleList.add(domainSample.getAllocatedHardCapacityAsSample());
			}
		}
		return domainAllocatedHardCapacitySampleList;
	}

	public String getPoolName(String poolId) {
		return poolIdToName == null ? null : poolIdToName.get(poolId);
	}

	public List<DomainSample> getDomainSamples(String domainId) {
		return domainSamples != null && !domainSamples.isEmpty() ? domainSamples.get(domainId) : null;
	}

	public String getDomainName(String domainId) {
		return domainIdToName == null ? null : domainIdToName.get(domainId);
	}

	public String getSystemName() {
		return systemName;
	}

	public int getSystemTotalHardCapacity() {
		return systemTotalHardCapacity;
	}

	/**
	 * Returns 0 when the domain is unknown or only -1 was ever passed for it.
	 */
	public int getDomainTotalHardCapacity(String domainId) {
		Integer totalHardCapacity = (domainIdToTotalHardCapacity != null && !domainIdToTotalHardCapacity.isEmpty()) ? domainIdToTotalHardCapacity
				.get(domainId) : null;
		return totalHardCapacity != null ? totalHardCapacity : 0;
	}

	/**
	 * Returns 0 when the pool is unknown or only -1 was ever passed for it.
	 */
	public int getPoolAvailableHardCapacity(String poolId) {
		Integer availableHardCapacity = (poolIdToAvailableHardCapacity != null && !poolIdToAvailableHardCapacity.isEmpty()) ? poolIdToAvailableHardCapacity
				.get(poolId) : null;
		return availableHardCapacity != null ? availableHardCapacity : 0;
	}

	/**
	 * Every list, map and set is new, so appends, trimming and update passes on the copy leave
	 * this object unchanged, while the Sample objects themselves are shared. The updated-ID sets
	 * are copied too, so an update pass in progress carries on in the copy.
	 */
	public SystemSamplesData getSoftCopy() {
		SystemSamplesData softCopy = new SystemSamplesData(this.systemId, this.systemName);
		softCopy.systemTotalHardCapacity = this.systemTotalHardCapacity;
		softCopy.lastSampleTimestamp = this.lastSampleTimestamp;
		softCopy.systemSamples.addAll(this.systemSamples);

		softCopy.updatedDomains.addAll(this.updatedDomains);
		softCopy.domainIdToTotalHardCapacity.putAll(this.domainIdToTotalHardCapacity);
		softCopy.domainIdToName.putAll(this.domainIdToName);
		for (Map.Entry<String, List<DomainSample> > domainSampleEntry : this.domainSamples.entrySet()) {
			softCopy.domainSamples.put(domainSampleEntry.getKey(), new LinkedList<DomainSample>(domainSampleEntry.getValue()));
		}

		softCopy.updatedPools.addAll(this.updatedPools);
		softCopy.poolIdToAvailableHardCapacity.putAll(this.poolIdToAvailableHardCapacity);
		softCopy.poolIdToName.putAll(this.poolIdToName);
		for (Map.Entry<String, List<PoolSample> > poolSampleEntry : this.poolsSamples.entrySet()) {
			softCopy.poolsSamples.put(poolSampleEntry.getKey(), new LinkedList<PoolSample>(poolSampleEntry.getValue()));
		}
		return softCopy;
	}
}
