package com.obtaren.msms.trendanalysis.capacityplanning.sampler;

import com.obtaren.msms.trendanalysis.capacityplanning.management.DomainSample;
import com.obtaren.msms.trendanalysis.capacityplanning.management.PoolSample;

import java.util.HashMap;
import java.util.Map;

/**
 * encapsulate the data sampled from a single system in a single round of sampling
 * used to transfer the sampled data, and input data to the algorithm of calculating usage/size data
 *
 */
public class SingleSampleContainer {
	//set of details that are created for a single system
		private String systemId;
		/**
		 * Set to "N/A" by the sampler when the system has no name.
		 */
		private String systemName;//we need it to create an object name
		private int systemHardAllocated;
		private int systemHardCapacity;
		private long sampleTimestamp;
		//domains data per system
		private Map<String,DomainSample> domainSamples;
		private Map<String,String> domainNames;
		private Map<String,Integer> domainTotalHardCapacity;
		
		//data for no domain
		private int noDomainPoolCount=0;
		private int noDomainFreeHardCapacity=0;
		
		//pools data per system
		private Map<String,PoolSample> poolSamples;
		private Map<String,String> poolsNames;
		private Map<String,Integer> poolsAvailableHardCapacity;
		
		

		/**
		 * 
		 * @param systemId
		 */
		public SingleSampleContainer(String systemId) {
			// init runs first, so every map is non-null from construction on.
			super();
			init();
			this.systemId=systemId;
		}

		/**
		 * init data members
		 */
		private void init()
		{
			this.domainSamples= new HashMap<String,DomainSample>();
			this.domainNames= new HashMap<String,String>();
			this.domainTotalHardCapacity=new HashMap<String,Integer>();
			this.poolSamples= new HashMap<String,PoolSample>();
			this.poolsNames=new HashMap<String,String>();
			this.poolsAvailableHardCapacity=new HashMap<String,Integer>();
		}
		
		/**
		 * @return the systemName
		 */
		public String getSystemName() {
			return systemName;
		}

		/**
		 * @param systemName the systemName to set
		 */
		public void setSystemName(String systemName) {
			this.systemName = systemName;
		}

		/**
		 * @return the systemHardAllocated
		 */
		public int getSystemHardAllocated() {
			return systemHardAllocated;
		}

		/**
		 * @param systemHardAllocated the systemHardAllocated to set
		 */
		public void setSystemHardAllocated(int systemHardAllocated) {
			this.systemHardAllocated = systemHardAllocated;
		}

		/**
		 * @return the systemHardCapacity
		 */
		public int getSystemHardCapacity() {
			return systemHardCapacity;
		}
		
		/**
		 * @param systemHardCapacity the systemHardCapacity to set
		 */
		public void setSystemHardCapacity(int systemHardCapacity) {
			this.systemHardCapacity = systemHardCapacity;
		}
		
		/**
		 * @return the poolSamples
		 */
		public Map<String,PoolSample> getPoolSamples() {
			// Returns the live map. The sampler fills it in place through this getter, so it must
			// not return a copy.
			return poolSamples;
		}
		/**
		 * @param poolSamples the poolSamples to set
		 */
		public void setPoolSamples( Map<String,PoolSample> poolSamples) {
			// Replaces the map. References obtained earlier from the getter no longer see later
			// changes.
			this.poolSamples = poolSamples;
		}

		/**
		 * @return the poolsNames
		 */
		public  Map<String,String> getPoolsNames() {
			return poolsNames;
		}

		/**
		 * @param poolsNames the poolsNames to set
		 */
		public void setPoolsNames( Map<String,String> poolsNames) {
			this.poolsNames = poolsNames;
		}

		/**
		 * @return the poolsAvailableHardCapacity
		 */
		public  Map<String,Integer> getPoolsAvailableHardCapacity() {
			return poolsAvailableHardCapacity;
		}

		/**
		 * @param poolsAvailableHardCapacity the poolsAvailableHardCapacity to set
		 */
		public void setPoolsAvailableHardCapacity( Map<String,Integer> poolsAvailableHardCapacity) {
			this.poolsAvailableHardCapacity = poolsAvailableHardCapacity;
		}


		/**
		 * @return the systemId
		 */
		public String getSystemId() {
			return systemId;
		}
		/**
		 * @return the sampleTimestamp
		 */
		public long getSampleTimestamp() {
			return sampleTimestamp;
		}
		/**
		 * @param sampleTimestamp the sampleTimestamp to set
		 */
		public void setSampleTimestamp(long sampleTimestamp) {
			this.sampleTimestamp = sampleTimestamp;
		}
		/**
		 * @return the domainSamples
		 */
		public Map<String,DomainSample> getDomainSamples() {
			return domainSamples;
		}
		/**
		 * @param domainSamples the domainSamples to set
		 */
		public void setDomainSamples(Map<String,DomainSample> domainSamples) {
			this.domainSamples = domainSamples;
		}
		/**
		 * @return the domainNames
		 */
		public Map<String,String> getDomainNames() {
			// There is no setter, so this is always the map created in init, filled in place by
			// the sampler.
			return domainNames;
		}

		/**
		 * @return the total hard capacity per domain
		 */
		public Map<String,Integer> getDomainTotalHardCapacity() {
			// Keyed by domain id. The "-1" key holds the no-domain hard capacity.
			return this.domainTotalHardCapacity;
		}

	
	    
}
