/*
 * Builds the query for the mirroring view: which mirrored consistency groups, 3-way mirrorings and
 * their volumes to fetch, and how to filter, find, sort, force-pass and collapse them. Each public
 * setter forwards to the superclass store for one or more consolidated object types. So one call
 * such as setVolumeFilter covers both the CG volume type and the 3-way volume type.
 * getAllUsedDbObjects lists ten DB object types, and getReturnedDbObjects lists a six-entry subset
 * of them.
 */
package com.obtaren.msms.consolidated.views.mirroring;

import static com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE.*;

import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.requests.FalseFilterDescriptor;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.requests.FindDescriptor;
import com.obtaren.msms.consolidated.requests.IFilterDescriptor;
import com.obtaren.msms.consolidated.requests.OrFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MirroringRequest extends AConsolidatedRequest {
	private static final long serialVersionUID = 281097285736715922L;
	/**
	 * Every DB object type the request depends on. The last four (target, target port, FC port, IP
	 * interface) are listed here but left out of RETURNED_DB_OBJECTS.
	 */
	private static DbObjectTypeEnum[] ALL_USED_DB_OBJECTS = {
		DbObjectTypeEnum.REMOTE_MIRROR,
		DbObjectTypeEnum.VOLUME,
		DbObjectTypeEnum.CONSISTENCY_GROUP,
		DbObjectTypeEnum.XMIRROR,		
		DbObjectTypeEnum.DOMAIN_ASSOCIATION,
		DbObjectTypeEnum.DOMAIN_POLICY,
		DbObjectTypeEnum.TARGET,
		DbObjectTypeEnum.TARGET_PORT,
		DbObjectTypeEnum.FC_PORT,
		DbObjectTypeEnum.IPINTERFACE
	};
	
	/**
	 * The first six entries of ALL_USED_DB_OBJECTS, in the same order.
	 */
	private static DbObjectTypeEnum[] RETURNED_DB_OBJECTS = {
		DbObjectTypeEnum.REMOTE_MIRROR,
		DbObjectTypeEnum.VOLUME,
		DbObjectTypeEnum.CONSISTENCY_GROUP,
		DbObjectTypeEnum.XMIRROR,
		DbObjectTypeEnum.DOMAIN_ASSOCIATION,
		DbObjectTypeEnum.DOMAIN_POLICY
	};
	
	/**
	 * One shared instance, installed on the orphan holder type by hideOrphanHolder.
	 */
	private static IFilterDescriptor FALSE_FILTER_DESCRIPTOR = new FalseFilterDescriptor();
	
	public MirroringRequest() {
		super();
	}

	public MirroringRequest(List <String> systems, int windowOffset, int windowSize) {
		super(systems, windowOffset, windowSize);
	}

	@Override
	public CONSOLIDATED_REQUEST_TYPE getType() {
		return CONSOLIDATED_REQUEST_TYPE.MIRRORING;
	}

	/**
	 * Consistency groups and 3-way mirrorings share one combined type, so a single sort list
	 * applies to both kinds of top-level object.
	 */
	public void setCGsAnd3WayMirroringSort(List <SortDescriptor> sortDescriptor) {
		setSortDescriptor(MIRRORED_CG_3_WAY_MIRRORING, sortDescriptor);
	}
	
	/**
	 * Applies the same list to both volume types, so volumes under consistency groups and volumes
	 * under 3-way mirrorings are sorted alike.
	 */
	public void setVolumeSort(List <SortDescriptor> sortDescriptor) {
		setSortDescriptor(MIRRORED_VOLUME_SNAPSHOT, sortDescriptor);
		setSortDescriptor(X_MIRRORED_VOLUME_SNAPSHOT, sortDescriptor);
	}
	
	/**
	 * Sends the one descriptor to the 3-way, CG and both volume types, each with ignoreChildren
	 * false. The orphan holder type is not touched.
	 */
	@Override
	public void setFilterForAllObjects(IFilterDescriptor filterDescriptor){
		set3WayMirrorFilter(filterDescriptor);
		setConsistencyGroupFilter(filterDescriptor);
		setVolumeFilter(filterDescriptor);
	}
	
	public void setConsistencyGroupFilter(IFilterDescriptor filterDescriptor,boolean ignoreChildren){
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG, filterDescriptor,ignoreChildren);
	}
	
	/**
	 * Same as the two-argument form with ignoreChildren false. The 3-way and volume overloads
	 * follow the same pattern.
	 */
	public void setConsistencyGroupFilter(IFilterDescriptor filterDescriptor){
		this.setConsistencyGroupFilter(filterDescriptor,false);
	}
	
	public void set3WayMirrorFilter(IFilterDescriptor filterDescriptor,boolean ignoreChildren){
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING, filterDescriptor,ignoreChildren);
	}
	
	public void set3WayMirrorFilter(IFilterDescriptor filterDescriptor){
		this.set3WayMirrorFilter(filterDescriptor,false);
	}
	
	/**
	 * Both volume types get the same filter and flag, which keeps CG volumes and 3-way volumes
	 * consistent.
	 */
	public void setVolumeFilter(IFilterDescriptor filterDescriptor,boolean ignoreChildren){
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUME_SNAPSHOT, filterDescriptor,ignoreChildren);
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT, filterDescriptor,ignoreChildren);
	}
	
	public void setVolumeFilter(IFilterDescriptor filterDescriptor){
		this.setVolumeFilter(filterDescriptor,false);
	}
	
	/**
	 * Installs FALSE_FILTER_DESCRIPTOR on the orphan holder type with ignoreChildren true. The
	 * response builder checks this type's filter before it adds the orphan holder row and its
	 * volumes.
	 */
	public void hideOrphanHolder(){
		setFilterDescriptor(CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUMES_ORPHAN_HOLDER, FALSE_FILTER_DESCRIPTOR,true);
	}
	
	/**
	 * The keys are passed unchanged as cross-system keys for the 3-way type. The CG variant below
	 * splits its IDs per system instead.
	 */
	public void forcePassFilter3WayMirrorChildren(Set<String> objectPrimaryKeys){
		setForcePassFilterCrossSystemObjects(CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING, objectPrimaryKeys);
	}
	
	/**
	 * Null leaves the request unchanged. Otherwise the global IDs are grouped by system and one
	 * setForcePassFilterObjects call is made per system. An empty set, or one holding only
	 * malformed IDs, makes no call.
	 */
	public void forcePassFilterConsistencyGroupsChildren(Set<String> cgsGlobalIDs){
		Map<String, Set<String>> cgIDsPerSystem = null;
		if (cgsGlobalIDs != null){
			cgIDsPerSystem = cgGlobalIDsToLocalCgIDsPerSystem(cgsGlobalIDs);
			for (String systemID : cgIDsPerSystem.keySet()){
				Set<String> cgIDs = cgIDsPerSystem.get(systemID);
				setForcePassFilterObjects(MIRRORED_CG, systemID, cgIDs);
			}
		}
	}
	
	/**
	 * The key "0" is the MIRRORED_CG_MERGED_ID value that the response builder stores on the
	 * orphan holder.
	 */
	public void forcePassFilterOrphanVolumes(){
		setForcePassFilterCrossSystemObjects(MIRRORED_VOLUMES_ORPHAN_HOLDER, new HashSet<>(Arrays.asList("0")));
	}
	
	/**
	 * Splits each global ID on "~" into a local CG ID and a system ID, e.g. {"12~sysA", "13~sysA",
	 * "7~sysB"} becomes {sysA: {12, 13}, sysB: {7}}. IDs that do not split into exactly two parts
	 * are skipped, such as "12", "12~" (split drops the trailing empty part) or "12~sysA~x".
	 * Duplicates collapse in the per-system set.
	 */
	private Map<String, Set<String>> cgGlobalIDsToLocalCgIDsPerSystem(Collection<String> cgGlobalIDs){
		Map<String, Set<String>> res = new HashMap<>();
		
		for (String cgGlobalID : cgGlobalIDs){
			String[] cgIdAndSystem = cgGlobalID.split("~");
			if (cgIdAndSystem.length == 2){
				String cgID = cgIdAndSystem[0];
				String systemID = cgIdAndSystem[1];
				Set<String> systemCGs = res.get(systemID);
				if (systemCGs == null){
					systemCGs = new HashSet<>();
					res.put(systemID, systemCGs);
				}
				systemCGs.add(cgID);
			}
		}
		
		return res;
	}
	
	public void setConsistencyGroupsCollapseExpandDefault(boolean isExpanded){
		collapseExpandhandler.setDefaultState(MIRRORED_CG, isExpanded);
	}
	
	/**
	 * CG exceptions go through the cross-system handler call. The 3-way variant below instead
	 * passes the system ID "CROSS_SYSTEM" explicitly.
	 */
	public void setConsistencyGroupsCollapseExpandExceptions(Collection<String> exceptions){
		collapseExpandhandler.setCrossSystemExceptionStates(MIRRORED_CG, exceptions);
	}
	
	public void setVolumesOrphanHolderCollapseExpandState(boolean isExpanded){
		collapseExpandhandler.setDefaultState(MIRRORED_VOLUMES_ORPHAN_HOLDER, isExpanded);
	}
	
	public void set3WayMirrorCollapseExpandDefault(boolean isExpanded){
		collapseExpandhandler.setDefaultState(X_3WAY_MIRRORING, isExpanded);
	}
	
	public void set3WayMirrorCollapseExpandExceptions(Collection<String> exceptions){
		collapseExpandhandler.setExceptionStates(X_3WAY_MIRRORING, "CROSS_SYSTEM", exceptions);
	}
	
	@Override
	public void setFind(String value) {
		// Default find: a row matches when either the local or the remote peer name starts with
		// the value, ignoring case.
		IFilterDescriptor localNameFilterDescriptor =
				new FieldFilterDescriptor("MSMS_LOCAL_PEER_NAME", value, CommonTypes.PREDICATE_TYPE.INSENSITIVE_STARTS_WITH_STRING);
		IFilterDescriptor remoteNameFilterDescriptor =
				new FieldFilterDescriptor("MSMS_REMOTE_PEER_NAME", value, CommonTypes.PREDICATE_TYPE.INSENSITIVE_STARTS_WITH_STRING);
		OrFilterDescriptor orFilterDescriptor = new OrFilterDescriptor(localNameFilterDescriptor, remoteNameFilterDescriptor);
		FindDescriptor findDescriptor = new FindDescriptor(orFilterDescriptor);
		
		super.setDefaultFindDescriptor(findDescriptor);
		
		// 3-way mirrorings get their own find descriptor, set after the default. It matches when
		// any of the three systems' local volume names starts with the value.
		List<IFilterDescriptor> threeWayVolumeFilters = new ArrayList<>();
		
		threeWayVolumeFilters.add(new FieldFilterDescriptor("system_1:local_volume_name", value, CommonTypes.PREDICATE_TYPE.INSENSITIVE_STARTS_WITH_STRING));
		threeWayVolumeFilters.add(new FieldFilterDescriptor("system_2:local_volume_name", value, CommonTypes.PREDICATE_TYPE.INSENSITIVE_STARTS_WITH_STRING));
		threeWayVolumeFilters.add(new FieldFilterDescriptor("system_3:local_volume_name", value, CommonTypes.PREDICATE_TYPE.INSENSITIVE_STARTS_WITH_STRING));
		IFilterDescriptor threeWayMirroringFilter = new OrFilterDescriptor(threeWayVolumeFilters);
		
		FindDescriptor threeWayMirroringFindDescriptor = new FindDescriptor(threeWayMirroringFilter);
		super.setFindDescriptor(X_3WAY_MIRRORING, threeWayMirroringFindDescriptor);
		
	}

	@Override
	public DbObjectTypeEnum[] getAllUsedDbObjects() {
		return ALL_USED_DB_OBJECTS;
	}

	@Override
	public DbObjectTypeEnum[] getReturnedDbObjects() {
		return RETURNED_DB_OBJECTS;
	}
	
	@Override
	public MirroringRequest clone(){
		MirroringRequest clone = new MirroringRequest();
		super.cloneParentValues(clone);
		return clone;
	}
}
