/*
 * Processes the hosts-and-clusters view. For each system, organizeSystemObjects organizes
 * clusters, hosts and ports through three descriptors and turns any exception into an error
 * recorded for that system. createSpecificTypeResponse then wraps the counters for all systems in
 * a response and has TwoFrameResponseBuilder fill it. Cluster and host fetchers are created lazily
 * and cached per system id. The complementary cluster fetcher reads both cached fetchers, so both
 * must exist for the system before it is asked for.
 */
package com.obtaren.msms.consolidated.views.hosts_and_clusters;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher.ISystemTaskParam;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.ClustersFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.HostsFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.NonDomainObjectsFetcher;
import com.obtaren.msms.consolidated.responses.TwoFrameResponseBuilder;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class HostsAndClustersViewProcessor extends AConsolidatedViewProcessor {
	
	private static Logger log = Logger.getLogger(HostsAndClustersViewProcessor.class);

	/**
	 * The root descriptor at level 0 is the only one given a second object type and two frames;
	 * hosts sit at level 1 and ports at level 2, each with one frame.
	 */
	public static ObjectDescriptor clusterObjectDescriptor =
		new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.CLUSTER,
				CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, 2/*numberOfFrames*/, 0 /*level*/);
	
	public static ObjectDescriptor hostObjectDescriptor =
		new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.HOST, 1 /*numberOfFrames*/, 1 /*level*/);
	
	public static ObjectDescriptor portObjectDescriptor =
		new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.PORT, 1 /*numberOfFrames*/, 2 /*level*/);
	
	/**
	 * One fetcher per system id, kept for the life of this processor; concurrent maps allow access
	 * from more than one thread.
	 */
	private Map<String, ClustersFetcher> clustersFetchers = new ConcurrentHashMap<>();
	private Map<String, HostsFetcher> hostsFetchers = new ConcurrentHashMap<>();
	
	/**
	 * Order follows levels 0, 1, 2. The same array is passed to organizeObjects and to the
	 * response builder.
	 */
	protected static ObjectDescriptor[] descriptorsClustersHostsPorts = new ObjectDescriptor[]{
		clusterObjectDescriptor,
		hostObjectDescriptor,
		portObjectDescriptor,
	};
	
	
	public HostsAndClustersViewProcessor(MsmsMonitor monitor) {
		super(monitor);
	}
	
	@Override
	public void organizeSystemObjects(String systemId, ISystemTaskParam param) {
		// Any exception is logged and the system is added as an error with code GENERAL_ERROR and
		// number 1. The call returns normally, so other systems still get organized.
		try{
			//organize clusters, hosts and ports
			organizeObjects(systemId, descriptorsClustersHostsPorts);
			
		}
		catch(Exception e) {
			log.error("Failed to organize system " + systemId + " objects.", e);
			//add error for system
			allSystemsOrganizedObjects.addErrorSystem(systemId, 
					new MishmashError("GENERAL_ERROR", 1, "Caught exception:" + e.getMessage()));
		}
	}

	@Override
	public AConsolidatedResponse createSpecificTypeResponse(int windowOffset, int windowSize) {
		// processedRequest must already be set, since its find filter is read here.
		HostsAndClustersResponse response = new HostsAndClustersResponse(windowOffset, windowSize,
				allSystemsOrganizedObjects.getCounters(), processedRequest.getFindFilter());
		
		TwoFrameResponseBuilder responseBuilder = new TwoFrameResponseBuilder(allSystemsOrganizedObjects, 
				processedRequest, descriptorsClustersHostsPorts, response);
		
		// Fills the response in place; the same object is returned.
		responseBuilder.buildResponse();
		
		return response;
	}

	@Override
	protected CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return CONSOLIDATED_REQUEST_TYPE.HOSTS_AND_CLUSTERS;
	}

	@Override
	protected ObjectDescriptor getRootObjectDescriptor() {
		return clusterObjectDescriptor;
	}
	
	@Override
	protected AbstractObjectFetcher getFetcher(CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception {
		// CLUSTER and HOST reuse the cached fetcher for the system or create and store one. Every
		// other type is delegated to the base class. For example, a second CLUSTER call for "sysA"
		// returns the fetcher made by the first.
		switch (objectType) {
			case CLUSTER: 
				if (!clustersFetchers.containsKey(systemId)) {
					ClustersFetcher clustersFetcher = new ClustersFetcher();
					clustersFetchers.put(systemId, clustersFetcher);
				}
				
				return clustersFetchers.get(systemId);
				
			case HOST:
				if (!hostsFetchers.containsKey(systemId)) {
					HostsFetcher hostsFetcher = new HostsFetcher();
					hostsFetchers.put(systemId, hostsFetcher);
				}
				
				return hostsFetchers.get(systemId);

			default:
				return super.getFetcher(objectType, systemId);			
		}
	}

	@Override
	protected AbstractObjectFetcher getComplementaryFetcher(CONSOLIDATED_OBJECT_TYPE objectType, String systemId) {
		//only for clusters, we need complement fetcher for clusters without hosts
		if (!objectType.equals(CONSOLIDATED_OBJECT_TYPE.CLUSTER)) {
			return null;
		}
		
		// Both map lookups must be non-null, so getFetcher must have run for CLUSTER and HOST for
		// this system first; otherwise get returns null and the call throws NullPointerException.
		// The filtered clusters and the clusters found through hosts are given to the new fetcher,
		// which is built anew on every call.
		return new NonDomainObjectsFetcher(CONSOLIDATED_OBJECT_TYPE.CLUSTER, DbObjectTypeEnum.CLUSTER,
				clustersFetchers.get(systemId).getFilteredClusters(), hostsFetchers.get(systemId).getClustersFromHosts());
	}
}
