/*
 * Builds a per-system tree of clusters, hosts and mapped volumes (VOLUME_SNAPSHOTS), and then a
 * windowed response from it. For each system, organizeSystemObjects first organizes all three
 * levels, then copies the volume-to-host and volume-to-cluster classifications, then runs a
 * cluster-only pass. The overridden hooks below supply that system's fetchers, modifiers, group
 * factories and filters. Fetchers and the optional aggregator are kept in maps keyed by system id,
 * created on first use and removed once the system finishes. getComplementaryFetcher and
 * getSpecificViewModifier read those entries, so they depend on getFetcher and
 * organizeSystemObjects having filled them first.
 */
package com.obtaren.msms.consolidated.views.volumes_by_hosts;

import com.obtaren.msms.MishmashError;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.AConsolidatedViewProcessor;
import com.obtaren.msms.consolidated.ConsolidatedHelperProcedures;
import com.obtaren.msms.consolidated.ModifiersHelper;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects.SystemClassifiedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher.ISystemTaskParam;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.ObjectsRelations.ObjectsRelationInfo;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.infras.classifier.ConditionalGroupFactory;
import com.obtaren.msms.consolidated.infras.classifier.IGroupFactory;
import com.obtaren.msms.consolidated.infras.classifier.SortedGroupOfObjects;
import com.obtaren.msms.consolidated.infras.comparators.ConsolidatedObjectComparator;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.ClustersFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.HostsFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.MultiObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.NonDomainObjectsFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.ObjectInListFilter;
import com.obtaren.msms.consolidated.infras.fetcher.OrObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.VolumesAggregationModifier;
import com.obtaren.msms.consolidated.infras.fetcher.VolumesWithMappingDataFetcher;
import com.obtaren.msms.consolidated.requests.CollapseExpandStatesHandler;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.MsmsMonitor;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class VolumesByHostsViewProcessor extends AConsolidatedViewProcessor {
	
	private static Logger log = Logger.getLogger(VolumesByHostsViewProcessor.class);
	

	/**
	 * Root descriptor, also returned by getRootObjectDescriptor. Its CLUSTER and
	 * SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER pair is the same parent and orphan-holder pair that
	 * getForcePassFilter passes for volumes.
	 */
	public static final ObjectDescriptor clusterObjectDescriptor = 
			new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.CLUSTER, CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, 2, 0);
	
	public static final ObjectDescriptor hostObjectDescriptor =
						new ObjectDescriptor(
								CONSOLIDATED_OBJECT_TYPE.HOST, 1, 1);
	
	/**
	 * Both volume descriptors use type VOLUME_SNAPSHOTS and differ only in their last constructor
	 * argument.
	 */
	public static final ObjectDescriptor volumeMappedToHostObjectDescriptor =
						new ObjectDescriptor(
								CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, 1, 2);

	public static final ObjectDescriptor volumeMappedToClusterObjectDescriptor =
			new ObjectDescriptor(
					CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, 1, 1);

	
	
	/**
	 * Starts true and is overwritten from the request in initProcessor, only when the base
	 * initialization succeeds.
	 */
	private boolean aggregateVolumesDataEnabled = true;
	
	/**
	 * Order of the first organizing pass: clusters, then hosts, then volumes.
	 */
	private static ObjectDescriptor[] descriptorsClustersHostsVolumes = 
		{clusterObjectDescriptor, hostObjectDescriptor, volumeMappedToHostObjectDescriptor}; 
	
	/**
	 * Concurrent maps, keyed by system id, so that entries for several systems can be added and
	 * removed from different threads.
	 */
	Map<String, VolumesAggregationModifier> aggregatorsMap = new ConcurrentHashMap<String, VolumesAggregationModifier>();
	Map<String, VolumesWithMappingDataFetcher> volumesFetchersMap = new ConcurrentHashMap<String, VolumesWithMappingDataFetcher>();
	Map<String, HostsFetcher> hostsFetchersMap = new ConcurrentHashMap<String, HostsFetcher>();
	Map<String, ClustersFetcher> clustersFetchersMap = new ConcurrentHashMap<String, ClustersFetcher>();
	
	
	public VolumesByHostsViewProcessor( MsmsMonitor monitor ) {
		super(monitor);
	}

	@Override
	protected boolean initProcessor(AConsolidatedRequest request) {
		boolean res = super.initProcessor(request);
		if( res ) {
			// The cast assumes this processor only ever receives a VolumesByHostsRequest.
			aggregateVolumesDataEnabled = ((VolumesByHostsRequest)request).isVolumesDataAggregationEnabled();
		}
		return res;
	}



	
	@Override
    public void organizeSystemObjects(final String systemId, ISystemTaskParam param ){
        if( log.isDebugEnabled() ) {
        	log.debug("Organizing system " + systemId + " objects.");
        }
    	
    	try {
			// The aggregator must be in the map before organizeObjects runs, because
			// getSpecificViewModifier looks it up by system id.
			if( aggregateVolumesDataEnabled ) {
				VolumesAggregationModifier aggrigator = new VolumesAggregationModifier();
				aggregatorsMap.put(systemId, aggrigator);
			}
			
	    	if( log.isDebugEnabled() ) {
	    		log.debug("Organizing system " + systemId + " volumes and hosts. Request type: " + getViewProcessorType() + ".");
	    	}  
		    
			organizeObjects(systemId, descriptorsClustersHostsVolumes, true, false);
			
			if( log.isDebugEnabled() ) {
	    		log.debug("Organizing system " + systemId + " volumes and hosts. Request type: " + getViewProcessorType() + " finished.");
	    	}  
			
			ObjectsRelationInfo volumeToHost =
					ObjectsRelations.instance().getObjectsRelationInfo(
							CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, CONSOLIDATED_OBJECT_TYPE.HOST);
			
			ObjectsRelationInfo volumeToCluster =
					ObjectsRelations.instance().getObjectsRelationInfo(
							CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, CONSOLIDATED_OBJECT_TYPE.CLUSTER);
			
			// The cluster-only pass below runs after this copy. The CLUSTER has-children filter
			// reads the volume-to-cluster and host-to-cluster classifications of this system.
			allSystemsOrganizedObjects.copyClassifiedObjects(systemId, volumeToHost, volumeToCluster);
			
			organizeObjects(systemId,  new ObjectDescriptor[]{clusterObjectDescriptor});
			
			// This is the same fetcher instance that getFetcher cached for VOLUME_SNAPSHOTS, so
			// its counts cover everything it fetched for this system.
			VolumesWithMappingDataFetcher mappedVolumesFetcher = volumesFetchersMap.get(systemId);
			
			int totalMappedVolumes = mappedVolumesFetcher.getTotalNumberOfMappedVolumes();
			int mappedVolumesPassedFilter = mappedVolumesFetcher.getNumberOfMappedVolumesPassedFilter();
			
			// Volume counters are added here from the fetcher's totals, because skipUpdateCounters
			// excludes VOLUME_SNAPSHOTS from the normal counter update.
			allSystemsOrganizedObjects.addToTotalObjectsCounters(CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, totalMappedVolumes, mappedVolumesPassedFilter );
			
			// Per-system entries are dropped once counting is done, so a later run for the same
			// system id starts with new fetchers and a new aggregator.
			volumesFetchersMap.remove(systemId);
			hostsFetchersMap.remove(systemId);
			clustersFetchersMap.remove(systemId);
			aggregatorsMap.remove( systemId);
			
		} catch (Exception e) {
			log.error("Failed to organize system " + systemId + " objects.", e);
			allSystemsOrganizedObjects.addErrorSystem(systemId, 
		    		new MishmashError("GENERAL_ERROR", 1, "Caught exception:"+e.getMessage() ) );	
		}	
	}
	
	
	
	
	
	
	@Override
	public AConsolidatedResponse createSpecificTypeResponse(
			int windowOffset, int windowSize) {
		// The response carries the window bounds, the accumulated counters and the request's find
		// filter. The builder then fills it in place from the organized objects.
		VolumesByHostsResponse response = new VolumesByHostsResponse(windowOffset, windowSize, allSystemsOrganizedObjects.getCounters(),
				this.processedRequest.getFindFilter() );
		VolumesByHostsResponseBuilder responseBuilder = 
				new VolumesByHostsResponseBuilder(this.allSystemsOrganizedObjects, this.processedRequest, response);
		responseBuilder.buildResponse();

		return response;
	}
	
	@Override
	protected AbstractObjectFetcher getFetcher( CONSOLIDATED_OBJECT_TYPE objectType, String systemId ) throws Exception {
		// Each supported type gets one fetcher per system, created lazily and reused on later
		// calls. Other types fall back to the base class.
		switch ( objectType ){
			case VOLUME_SNAPSHOTS: 
				if( !volumesFetchersMap.containsKey(systemId)) {
					VolumesWithMappingDataFetcher mappedVolumesFetcher = new VolumesWithMappingDataFetcher( this, systemId);
					volumesFetchersMap.put(systemId, mappedVolumesFetcher);
				}
					
				return volumesFetchersMap.get(systemId);
			case HOST: 
				if( !hostsFetchersMap.containsKey(systemId)){
					HostsFetcher hostsFetcher = new HostsFetcher(); 
					// Host fetchers are created with setModifyNotPassedFilter(true). Cluster
					// fetchers get no such setting.
					hostsFetcher.setModifyNotPassedFilter(true);
					hostsFetchersMap.put( systemId,  hostsFetcher );
				}
				return hostsFetchersMap.get(systemId);
			case CLUSTER: 
				if( !clustersFetchersMap.containsKey(systemId )) {
					ClustersFetcher clustersFetcher = new ClustersFetcher(); 
					clustersFetchersMap.put(systemId,  clustersFetcher );
				}
				return clustersFetchersMap.get(systemId);
			default: return super.getFetcher(objectType, systemId);
		}
		
	}
	
	@Override
	protected AbstractObjectFetcher getComplementaryFetcher( CONSOLIDATED_OBJECT_TYPE objectType, String systemId ) {
		// Only CLUSTER has a complementary fetcher. Every other type gets null.
		if( !objectType.equals(CONSOLIDATED_OBJECT_TYPE.CLUSTER)){
			return null;
		}
		// Reads both the cluster and the host fetcher from the maps, so getFetcher must already
		// have run for CLUSTER and HOST on this system. The fetcher is given the filtered clusters
		// and the clusters referenced by hosts.
		return new NonDomainObjectsFetcher(
				CONSOLIDATED_OBJECT_TYPE.CLUSTER, 
				DbObjectTypeEnum.CLUSTER, 
				clustersFetchersMap.get(systemId).getFilteredClusters(),
				hostsFetchersMap.get(systemId).getClustersFromHosts() );
	}
	
	/**
	 * Volumes get the volume/snapshot modifier plus the aggregator (when aggregation is on). Hosts
	 * and clusters get only the aggregator, and any other type gets no view modifier.
	 */
	@Override
	protected IObjectModifier getSpecificViewModifier( CONSOLIDATED_OBJECT_TYPE objectType, String systemId) throws Exception{
		MultiObjectModifier res = new MultiObjectModifier();
		
		if( objectType == CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS ) {
			res.addModifier(
					ModifiersHelper.instance().createVolumesOrSnapshotModifier( systemId, objectType,  this) );
		}
			
		// Any type outside volumes, hosts and clusters returns null here, before the aggregator
		// step.
		if( ( objectType != CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS )
				&& (objectType != CONSOLIDATED_OBJECT_TYPE.HOST)
				&& ( objectType != CONSOLIDATED_OBJECT_TYPE.CLUSTER) ) {
			return null;
		}
		
		
			
		if( aggregateVolumesDataEnabled ) {
			// One aggregator instance per system is shared by the volume, host and cluster
			// modifiers of that system.
			res.addModifier( aggregatorsMap.get(systemId));
		}
		
		
		return res;
	}
	
	@Override
	protected IGroupFactory getGroupObjectsFactory(CONSOLIDATED_OBJECT_TYPE objectType,
            CONSOLIDATED_OBJECT_TYPE parentObjectType,
            CONSOLIDATED_OBJECT_TYPE orphanHolderType,
            String systemId ) {
		// Only volumes get a custom grouping, driven by collapse/expand state. Other types use the
		// base factory.
		if( objectType == CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS ) {
			return getVolumesObjectsFactory(systemId);
		}
		return super.getGroupObjectsFactory(objectType, parentObjectType, orphanHolderType, systemId);
	}

	private IGroupFactory getVolumesObjectsFactory(String systemId) {
		if( log.isDebugEnabled() ) {
			log.debug("Creating group of objects factory for type " + CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS + "." );
		}
		
		SortedGroupOfObjects.ObjectsCountersFactory countedFactory = 
				new SortedGroupOfObjects.ObjectsCountersFactory();
		
		// When every root is collapsed, volumes are only counted and never sorted into groups.
		boolean allRootObjectsCollapsed = areAllRootObjectsCollapsed(systemId);
		if( allRootObjectsCollapsed ) {
			return countedFactory;
		}
		
		APredicate predicate = null;
		
		CollapseExpandStatesHandler collapseExpandHandler = processedRequest.getCollapseExpandHandler();
		
		boolean hostsExpandedByDefault = collapseExpandHandler.isDefaultStateExpanded( CONSOLIDATED_OBJECT_TYPE.HOST );
		
		
		Set<String> hostCollapseExpandExceptionsPrimaryKeys = 
			collapseExpandHandler.getExceptionObjectsPrimaryKeys( 
					CONSOLIDATED_OBJECT_TYPE.HOST , systemId);
		
		// Converts the primary keys of collapse/expand exception hosts into the values that
		// volumes use to join to their parent host, so the predicate can test volume group keys.
		Set<String> hostExceptionsMappingIDs = consolidatedHelper.primaryKeysToParentJoinFieldValues( 
				hostCollapseExpandExceptionsPrimaryKeys,  
				CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, 
				CONSOLIDATED_OBJECT_TYPE.HOST, systemId, this);
		
		boolean clustersExpandedByDefault = collapseExpandHandler.isDefaultStateExpanded(CONSOLIDATED_OBJECT_TYPE.CLUSTER);
		Set<String> clusterCollapseExpandExceptionsPrimaryKeys = 
				collapseExpandHandler.getExceptionObjectsPrimaryKeys( 
						CONSOLIDATED_OBJECT_TYPE.CLUSTER , systemId);
		
		Set<String> clusterExceptionsMappingIDs = consolidatedHelper.primaryKeysToParentJoinFieldValues( 
				clusterCollapseExpandExceptionsPrimaryKeys,  
				CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, 
				CONSOLIDATED_OBJECT_TYPE.CLUSTER, 
				systemId, 
				this );
		
		// With equal defaults, host and cluster exceptions are merged into one set. Example: both
		// expanded by default and host H1 collapsed gives a set holding H1's join value, and a
		// SetNotContainsPredicate on that set rejects H1's volumes. If both are collapsed by
		// default, a SetContainsPredicate accepts only the exception keys.
		if( hostsExpandedByDefault == clustersExpandedByDefault ) {
			Set<String> exceptions = ConsolidatedHelperProcedures.instance().joinSets(hostExceptionsMappingIDs, clusterExceptionsMappingIDs);
			
			predicate = hostsExpandedByDefault ? 
					new APredicate.SetNotContainsPredicate(exceptions) : 
						new APredicate.SetContainsPredicate( exceptions );
		} else {
			// With different defaults, only the type that is expanded by default contributes a
			// not-contains predicate, and only when its exception key set is non-null. Otherwise
			// the predicate stays null.
			if( hostsExpandedByDefault  ) {
				if( hostCollapseExpandExceptionsPrimaryKeys != null ) {
					predicate = new APredicate.SetNotContainsPredicate(hostExceptionsMappingIDs);
				}
			} else if( clustersExpandedByDefault ) {
				if( clusterCollapseExpandExceptionsPrimaryKeys!= null ) {
					predicate = new APredicate.SetNotContainsPredicate(clusterExceptionsMappingIDs);
				}
			}
		}
		ConsolidatedObjectComparator comperator = processedRequest.getObjectComparator(CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS);
		
		SortedGroupOfObjects.SortedGroupFactory sortedGroupFactory 
			= new SortedGroupOfObjects.SortedGroupFactory(comperator);
		
		// ConditionalGroupFactory receives the predicate together with the sorted and the counting
		// factories. With no predicate, every volume group is built by the sorted factory.
		if( predicate != null ) {
			ConditionalGroupFactory groupFactory = 
					new ConditionalGroupFactory(
							predicate,
							sortedGroupFactory,
							countedFactory);
			if( log.isDebugEnabled() ) {
				log.debug("Creating conditional group of objects factory for type " + 
					CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS + " finiushed." );
			}
			
			return groupFactory;
		} else {
			if( log.isDebugEnabled() ) {
				log.debug("Creating sorted group of objects factory for type " 
						+ CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS + " finiushed." );
			}
			return  sortedGroupFactory;
		}
	}

	@Override
	protected boolean skipUpdateCounters(CONSOLIDATED_OBJECT_TYPE objectType)
			throws Exception {
		// Volume counters are excluded here and added by organizeSystemObjects from the volumes
		// fetcher instead.
		return objectType == CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS;
	}

	@Override
	protected IObjectFilter getObjectTypeSpecificHasChildrenFilter(
			String systemId, CONSOLIDATED_OBJECT_TYPE objectType) throws Exception {
		// A cluster has children when it is a key of a volume-to-cluster classification or of a
		// host-to-cluster classification that passed the filter. Both checks are combined in an OR
		// filter.
		if( objectType == CONSOLIDATED_OBJECT_TYPE.CLUSTER ) {
			OrObjectFilter filter = new OrObjectFilter();

			SystemClassifiedObjects systemObjects =
					allSystemsOrganizedObjects.getClassifiedObjectsOfSystem(systemId);

			// With no classified objects for the system, the OR filter is returned with no
			// sub-filters.
			if ( systemObjects != null ) {
				ObjectsRelationInfo volumeClusterRelation = ObjectsRelations.instance().getObjectsRelationInfo(
						CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS,
						CONSOLIDATED_OBJECT_TYPE.CLUSTER);

				Map<String, AGroupOfObjects> volumesClassification = systemObjects.getClassifications(volumeClusterRelation);
				Set<String> volumesClusters = consolidatedHelper.getClassificationKeysPassedFilter(volumesClassification);

				if (volumesClusters != null) {
					// Matches clusters whose value in the relation's parent attribute appears
					// among the volume classification keys.
					IObjectFilter hasVolumesFilter =
							new ObjectInListFilter(volumesClusters, volumeClusterRelation.getParentAttrName());
					filter.addFilter(hasVolumesFilter);
				}


				ObjectsRelationInfo hostClusterRelation = ObjectsRelations.instance().getObjectsRelationInfo(
						CONSOLIDATED_OBJECT_TYPE.HOST,
						CONSOLIDATED_OBJECT_TYPE.CLUSTER);

				Map<String, AGroupOfObjects> hostsClassification = systemObjects.getClassifications(hostClusterRelation);
				Set<String> hostsClusters = consolidatedHelper.getClassificationKeysPassedFilter(hostsClassification);

				if (hostsClusters != null) {
					IObjectFilter hasHostsFilter =
							new ObjectInListFilter(hostsClusters, hostClusterRelation.getParentAttrName());
					filter.addFilter(hasHostsFilter);
				}
			}
			return filter;
		}
		// Only clusters get a type-specific has-children filter. Other types get null.
		return null;
	}
	
	@Override
	protected IObjectFilter getForcePassFilter(CONSOLIDATED_OBJECT_TYPE objectType,
			CONSOLIDATED_OBJECT_TYPE parentObjectType,
			CONSOLIDATED_OBJECT_TYPE orphanHolderType, String systemId) {
		IObjectFilter parentForceFilter = 
				super.getForcePassFilter(objectType, parentObjectType, orphanHolderType, systemId);	
		if( objectType != CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS ) {
			return parentForceFilter;
		}
		
		// Volumes sit under both hosts and clusters. This second base filter treats CLUSTER as the
		// parent, with SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER as the orphan holder.
		IObjectFilter clusterVolumesForceFilter = 
				super.getForcePassFilter(objectType, CONSOLIDATED_OBJECT_TYPE.CLUSTER, CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER, systemId);
		
		// When one filter is null the other is returned alone. When both are null the result is
		// null. When both are present, a volume passes if either filter passes it.
		if( clusterVolumesForceFilter == null ) {
			return parentForceFilter;
		}
		if( parentForceFilter == null ) {
			return clusterVolumesForceFilter;
		}
		
		return new OrObjectFilter( parentForceFilter, clusterVolumesForceFilter);
	}


	@Override
	protected CONSOLIDATED_REQUEST_TYPE getViewProcessorType() {
		return  CONSOLIDATED_REQUEST_TYPE.VOLUME_BY_HOSTS;
	}

	@Override
	protected ObjectDescriptor getRootObjectDescriptor() {
		return clusterObjectDescriptor;
	}
	
}
