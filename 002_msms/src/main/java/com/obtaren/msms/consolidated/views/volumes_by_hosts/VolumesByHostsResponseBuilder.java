/*
 * Builds the volumes-by-hosts consolidated view by adding objects to the response, each with the
 * weight and level of a descriptor. buildResponse first walks system objects that have hosts
 * without a cluster, treating each one as a cluster-level parent for its orphan hosts. It then
 * walks the shared clusters, adding the volumes mapped directly to each cluster and then its
 * hosts. handleHosts adds each host and, when the host is expanded, that host's volumes. Parent
 * counters come from each group's total and filtered counts, and "has more" rows cover children
 * the filter hid.
 */
package com.obtaren.msms.consolidated.views.volumes_by_hosts;

import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedProcessedRequest;
import com.obtaren.msms.consolidated.ObjectDescriptor;
import com.obtaren.msms.consolidated.OrganizedObjects;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.MoreConsolidatedObject;
import com.obtaren.msms.consolidated.infras.ObjectsRelations;
import com.obtaren.msms.consolidated.infras.ObjectsRelations.ObjectsRelationInfo;
import com.obtaren.msms.consolidated.infras.classifier.AGroupOfObjects;
import com.obtaren.msms.consolidated.responses.AConsolidatedResponseBuilder;

import java.util.Collection;

public class VolumesByHostsResponseBuilder extends AConsolidatedResponseBuilder {

	/**
	 * Reused from VolumesByHostsViewProcessor, so rows built here get the same weights and levels
	 * the processor uses.
	 */
	public static final ObjectDescriptor clusterObjectDescriptor = VolumesByHostsViewProcessor.clusterObjectDescriptor;
	
	public static final ObjectDescriptor hostObjectDescriptor = VolumesByHostsViewProcessor.hostObjectDescriptor;
	
	public static final ObjectDescriptor volumeMappedToHostObjectDescriptor = VolumesByHostsViewProcessor.volumeMappedToHostObjectDescriptor;

	public static final ObjectDescriptor volumeMappedToClusterObjectDescriptor = VolumesByHostsViewProcessor.volumeMappedToClusterObjectDescriptor;
	
	/**
	 * Descriptor for the cluster's "more children" row; both numeric arguments are 1.
	 */
	public static ObjectDescriptor clusterHasMoreChildrenObjectDescriptor = new ObjectDescriptor(CONSOLIDATED_OBJECT_TYPE.HAS_MORE_CHILDREN, 1, 1);
	
	
	public VolumesByHostsResponseBuilder(OrganizedObjects allSystemsOrganizedObjects, ConsolidatedProcessedRequest processedRequest, AConsolidatedResponse response) {
		
		super(allSystemsOrganizedObjects, processedRequest, response);
		
	}
	
	@Override
	public void buildResponse() {
		
		// These relation infos supply the parent attribute name and the orphan value used to look
		// up classified groups below.
		ObjectsRelationInfo hostsAndClusters = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.HOST, CONSOLIDATED_OBJECT_TYPE.CLUSTER);
		ObjectsRelationInfo volumesAndClusters = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, CONSOLIDATED_OBJECT_TYPE.CLUSTER);
		
		// Add hosts that don't have cluster parent
		Collection<ConsolidatedObject> hostsWithoutClusterServer = allSystemsOrganizedObjects.getSharedObjects(CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER);
		
		for (ConsolidatedObject sysObj : hostsWithoutClusterServer){
			
			// The system object is added at cluster weight and level, so it sits at the same depth
			// as a real cluster.
			response.addObjectToView(sysObj, clusterObjectDescriptor.getWeight(),clusterObjectDescriptor.getLevel());
			
			// Passing the orphan value selects this system's hosts that have no cluster parent.
			AGroupOfObjects groupOfHosts = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(sysObj.getSystemId(),hostsAndClusters,hostsAndClusters.getOrphanValue()); 
			if (groupOfHosts != null){
				// fill up the counters
				setObjectCounters(sysObj,groupOfHosts);
				
				// Unlike the cluster branch, these hosts are added without checking whether the
				// system object is expanded.
				handleHosts(groupOfHosts, sysObj.getObjectId(), sysObj.getSystemId());
				
				// The base-class helper is called only when the group actually holds objects.
				if (groupOfHosts.getObjects() != null){
					handleAddingHasMoreObject(hostObjectDescriptor, sysObj.getType(), sysObj.getObjectId(), sysObj.getSystemId(), groupOfHosts);
				}
			}
		}
		
		// Add clusters
		Collection<ConsolidatedObject> clusters = allSystemsOrganizedObjects.getSharedObjects(CONSOLIDATED_OBJECT_TYPE.CLUSTER);
		
		for (ConsolidatedObject cluster : clusters) {
			
			response.addObjectToView(cluster, clusterObjectDescriptor.getWeight(), clusterObjectDescriptor.getLevel());
			
			// get volumes if exists
			AGroupOfObjects groupOfVolumes = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(cluster.getSystemId(), volumesAndClusters, cluster.getFieldValue(volumesAndClusters.getParentAttrName())); 
			
			// The counters are increased, not set, so a cluster's counts add up across its volume
			// group and its host group. For example, 3 volumes and 4 hosts that pass the filter
			// give 7.
			if (groupOfVolumes != null){
				// fill up the counters
				cluster.increaseNumberChildsPassedFilter(groupOfVolumes.getNumberOfObjectsPassedFilter());
				cluster.increaseTotalNumberChilds(groupOfVolumes.getTotalNumberOfObjects());

				if (processedRequest.isExpanded(cluster)){
					
					Collection<ConsolidatedObject> volumesCollection = groupOfVolumes.getObjects();
					if (volumesCollection != null){
						for (ConsolidatedObject volume : volumesCollection) {
							// PARENT_PRIMARY_KEY ties each volume row to the cluster row that owns
							// it.
							volume.setAdditionalFieldValue("PARENT_PRIMARY_KEY", cluster.getObjectId());
			
							response.addObjectToView(volume,volumeMappedToClusterObjectDescriptor.getWeight(),volumeMappedToClusterObjectDescriptor.getLevel());
						}
					}
				}
			}
			
			// get hosts if exists
			AGroupOfObjects groupOfHosts = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(cluster.getSystemId(),hostsAndClusters, cluster.getFieldValue(hostsAndClusters.getParentAttrName())); 
			
			if (groupOfHosts != null){
				// fill up the counters
				cluster.increaseNumberChildsPassedFilter(groupOfHosts.getNumberOfObjectsPassedFilter());
				cluster.increaseTotalNumberChilds(groupOfHosts.getTotalNumberOfObjects());
				
				// Hosts are listed only under an expanded cluster, but their counts were already
				// added to the cluster above.
				if (processedRequest.isExpanded(cluster)){
					handleHosts(groupOfHosts, cluster.getObjectId(), cluster.getSystemId());
				}
			}
			
			// moreToShow is the number of filtered-out children across both groups. For example,
			// volumes with a total of 10 and 6 passed, plus hosts with a total of 5 and 5 passed,
			// give 4, so one row saying 4 more is added.
			if (processedRequest.isExpanded(cluster) && processedRequest.getShowMoreObject()){
				
				// Handle with hasMore
				int moreToShow = 0;
				if (groupOfVolumes != null){
					moreToShow += groupOfVolumes.getTotalNumberOfObjects() - groupOfVolumes.getNumberOfObjectsPassedFilter();
				}
				if (groupOfHosts != null){
					moreToShow += groupOfHosts.getTotalNumberOfObjects() - groupOfHosts.getNumberOfObjectsPassedFilter();
				}
				if (moreToShow > 0){
					MoreConsolidatedObject moreObject = new MoreConsolidatedObject(CONSOLIDATED_OBJECT_TYPE.CLUSTER, cluster.getObjectId(), cluster.getSystemId(), moreToShow);
					response.addObjectToView(moreObject, clusterHasMoreChildrenObjectDescriptor.getWeight(), clusterHasMoreChildrenObjectDescriptor.getLevel());
				}
			}
		}
	}		
	
	/**
	 * Adds every host in the group under parentPrimaryKey, which is a cluster id or a system
	 * object id. For each host it also looks up the volumes mapped to that host.
	 */
	private void handleHosts(AGroupOfObjects hosts, String parentPrimaryKey, String systemId) {
		// add to view
		Collection<ConsolidatedObject> hostsCollection = hosts.getObjects();
		if (hostsCollection != null){
			for (ConsolidatedObject host : hostsCollection) {
				host.setAdditionalFieldValue("PARENT_PRIMARY_KEY", parentPrimaryKey);
				response.addObjectToView(host,hostObjectDescriptor.getWeight(),hostObjectDescriptor.getLevel());
				// Add host childs
				ObjectsRelationInfo volumeToHost = ObjectsRelations.instance().getObjectsRelationInfo(CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, CONSOLIDATED_OBJECT_TYPE.HOST);
				// The lookup key is the host's value of the attribute that the volume-to-host
				// relation names as its parent.
				AGroupOfObjects volumes = allSystemsOrganizedObjects.getClassifiedGroupOfObjects(host.getSystemId(),volumeToHost, host.getFieldValue(volumeToHost.getParentAttrName()));
				if (volumes != null){
										
					// Set rather than increase, so a host's counters reflect only this one volume
					// group.
					host.setTotalNumberChilds(volumes.getTotalNumberOfObjects());
					host.setNumberChildsPassedFilter(volumes.getNumberOfObjectsPassedFilter());

					// Volumes are added only for an expanded host, yet the host's counters above
					// are filled either way.
					if (processedRequest.isExpanded(host)){
						
						Collection<ConsolidatedObject> volumesCollection = volumes.getObjects();
						if (volumesCollection != null){
							for (ConsolidatedObject volume : volumesCollection){
								volume.setAdditionalFieldValue("PARENT_PRIMARY_KEY", host.getObjectId());
								response.addObjectToView(volume,volumeMappedToHostObjectDescriptor.getWeight(),volumeMappedToHostObjectDescriptor.getLevel());
							}
						}
						
						// Uses the systemId passed in by the caller, not host.getSystemId(), and
						// runs even when the host has no volume objects.
						handleAddingHasMoreObject(volumeMappedToHostObjectDescriptor, host.getType(), host.getObjectId(), systemId, volumes);
						
					} // expanded
				}
			}
		}
	
	}
}
