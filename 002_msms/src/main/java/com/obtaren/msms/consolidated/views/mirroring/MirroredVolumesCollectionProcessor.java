/*
 * Processes consolidated mirrored volumes and, after each base-class step, gives the volume a
 * MIRRORED_VOLUME_MERGED_CG_ID naming its CG in the same 'cgId~systemId' form
 * MirroredCGsCollectionProcessor uses, redirected through the merged-CG map when that CG was
 * merged with another. In three-way-mirroring-children mode it also replaces the base skip rules:
 * a volume is kept only when its xmirror global ID belongs to a three-way mirror that includes at
 * least one system selected in the GUI. The system sets of those mirrors are read from the
 * database once, in the constructor.
 */
package com.obtaren.msms.consolidated.views.mirroring;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.db.ThreeWayMirroringManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MirroredVolumesCollectionProcessor extends AMirroredObjectsCollectionProcessor
{
	private static final Logger log = Logger.getLogger(MirroredVolumesCollectionProcessor.class);
	private Map<String,String> mergedCGs = null;
	private boolean isThreeWayMirrorChildren = false;
	private Map<String,Set<String>> threeWaySystemsMap = null;
	public MirroredVolumesCollectionProcessor(AbstractObjectFetcher.IDBAccess dbAccessor, Collection<String> systemsSelectedByGUI, boolean isThreeWayMirroringChildren,
			Map<String,String> mergedCGs)
	{
		super(dbAccessor, systemsSelectedByGUI, true);
		this.isThreeWayMirrorChildren = isThreeWayMirroringChildren;
		// A null map is replaced by an empty one, so no CG ID gets redirected.
		this.mergedCGs = (mergedCGs != null) ? mergedCGs : new HashMap<String,String>();
		if (isThreeWayMirroringChildren){
			// Built only in three-way mode; it is read only by isThreeWayParentSkipped, which is
			// called only in that mode.
			threeWaySystemsMap = get3WaySystemsMap();
		}
	}

	@Override
	protected void processNotMergedObject(ConsolidatedObject object)
	{
		super.processNotMergedObject(object);
		setMergedCgGlobalID(object);
	}

	@Override
	protected void processMergedObject(ConsolidatedObject object, ConsolidatedObject remoteObject)
	{
		super.processMergedObject(object, remoteObject);
		setMergedCgGlobalID(object);
	}

	@Override
	protected void processRoleConflict(ConsolidatedObject object, ConsolidatedObject remoteObject)
	{
		super.processRoleConflict(object, remoteObject);
		setMergedCgGlobalID(object);
	}
	/**
	 * Example: MIRRORED_CG_ID '5' and MERGE_PRIMARY_SYSTEM_ID 'sysA' give '5~sysA'; if mergedCGs
	 * maps that key to '3~sysB', the volume gets '3~sysB'. A '0' CG ID is written as '0'.
	 */
	private void setMergedCgGlobalID(ConsolidatedObject object)
	{
		String cgID = object.getFieldValue("MIRRORED_CG_ID");
		if("0".equals(cgID)){
			object.setAdditionalFieldValue("MIRRORED_VOLUME_MERGED_CG_ID", "0");
			return;
		}
		String systemID = object.getFieldValue("MERGE_PRIMARY_SYSTEM_ID");
		String globalCgID = cgID+"~"+systemID;
		String mergedGlobalCgID = mergedCGs.get(globalCgID);
		if ((mergedGlobalCgID != null)){
			globalCgID = mergedGlobalCgID;
		}
		object.setAdditionalFieldValue("MIRRORED_VOLUME_MERGED_CG_ID", globalCgID);
	}
	
	private Map<String,Set<String>> get3WaySystemsMap(){
		Map<String,Set<String>> res = new HashMap<String,Set<String>>();
		try{
			// Three-way mirrors are read under the 'CROSS_SYSTEM' system ID. A failure is logged
			// and whatever was collected is returned, so volumes of any mirror left out of the map
			// are skipped.
			Collection<IDBObject> threeWayMirrors = dbAccessor.getObjectsFromDB("CROSS_SYSTEM", DbObjectTypeEnum.THREE_WAY_MIRROR);
			for (IDBObject threeWayMirror : threeWayMirrors){
				String id = threeWayMirror.getFieldValue("id");
				Set<String> systems = ThreeWayMirroringManager.getSystems(threeWayMirror);
				res.put(id, systems);
			}
		}
		catch (Exception e){
			log.error("Failed to get bjects of type "+DbObjectTypeEnum.THREE_WAY_MIRROR+" from db",e);
		}
		return res;
	}
	@Override
	protected boolean isSkipNotMergedObject(ConsolidatedObject object){
		if (isThreeWayMirrorChildren){
			return isThreeWayParentSkipped(object);
		}
		return super.isSkipNotMergedObject(object);
	}
	@Override
	protected boolean isSkipMergedObject(ConsolidatedObject object, ConsolidatedObject remoteObject){
		if (isThreeWayMirrorChildren){
			return isThreeWayParentSkipped(object);
		}
		return super.isSkipMergedObject(object, remoteObject);
	}
	
	/**
	 * Skips a volume with no 'xmirror_gid', with a global ID not in the three-way map, or whose
	 * mirror spans none of the selected systems.
	 */
	private boolean isThreeWayParentSkipped(ConsolidatedObject object){
		String globalID = object.getFieldValue("xmirror_gid");
		if (globalID == null){
			return true;
		}
		Set<String> systems = threeWaySystemsMap.get(globalID);
		if (systems == null){
			return true;
		}
		for (String systemID : systems){
			if (systemsSelectedByGUI.contains(systemID)){
				return false;
			}
		}
		return true;
	}
}
