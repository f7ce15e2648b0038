package com.obtaren.msms.consolidated.views.mirroring;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends AMirroredObjectsCollectionProcessor to process
 * ConsolidatedObjects that are mirrored CGs.
 * CGs IDs are not global, so for each mirrored CG this class sets extra field
 * called MIRRORED_CG_MERGED_ID that holds a global ID for this mirrored cg.
 * In addition, this class creates a map between the global IDs of remote mirrored
 * CGs and the global IDs of the CGs they were merged with.
 * Before this map is used (via getMergedCGsMap()), all objects should have been
 * processed by processNotMergedObject(), processMergedObject() or
 * processRoleConflict().
 */
public class MirroredCGsCollectionProcessor extends AMirroredObjectsCollectionProcessor
{
	/**
	 * Holds map between the global IDs of the remote mirrored CGs and the
	 * global ID of the local CG they were merged with.
	 */
	private Map<String,String> mergedCGs = new HashMap<String,String>();
	
	private IObjectModifier cgAndThreeWayMirroringSortModifier = new CGAndThreeWayMirroringSortModifier();
	
	/**
	 * Creates a processor of mirrored CGs.
	 * 
	 * @param dbAccessor - in charge of DB access to the given systems.
	 * @param systemsSelectedByGUI - Systems that the user selected to 
	 * 					connect to.
	 */
	public MirroredCGsCollectionProcessor(AbstractObjectFetcher.IDBAccess dbAccessor,
							 Collection<String> systemsSelectedByGUI)
	{
		super(dbAccessor, systemsSelectedByGUI, false);
	}
	/**
	 * @return the mergedCGs
	 */
	public Map<String, String> getMergedCGsMap()
	{
		// Returns the live map, not a copy, so its content is complete only once every CG has been
		// processed.
		return mergedCGs;
	}
	
	@Override
	protected void processNotMergedObject(ConsolidatedObject object)
	{
		String cgGlobalID = getGlobalCgID(object);			
		object.setAdditionalFieldValue("MIRRORED_CG_MERGED_ID", cgGlobalID);
		super.processNotMergedObject(object);
		
		cgAndThreeWayMirroringSortModifier.modifyObject(object);
	}
	
	@Override
	protected void processMergedObject(ConsolidatedObject object,
			ConsolidatedObject remoteObject)
	{
		String cgGlobalID = getGlobalCgID(object);
		String remoteCgGlobalID = getGlobalCgID(remoteObject);
		object.setAdditionalFieldValue("MIRRORED_CG_MERGED_ID", cgGlobalID);
		// Keyed by the remote CG so a volume whose CG lives on the remote system can be redirected
		// to the local CG's ID. A repeated remote key keeps the last value.
		mergedCGs.put(remoteCgGlobalID, cgGlobalID);
		super.processMergedObject(object, remoteObject);

		cgAndThreeWayMirroringSortModifier.modifyObject(object);
	}
	
	@Override
	protected void processRoleConflict(ConsolidatedObject object,
			ConsolidatedObject remoteObject)
	{
		String cgGlobalID = getGlobalCgID(object);	
		object.setAdditionalFieldValue("MIRRORED_CG_MERGED_ID", cgGlobalID);
		super.processRoleConflict(object, remoteObject);

		cgAndThreeWayMirroringSortModifier.modifyObject(object);
	}
	/**
	 * Builds "<local_peer_id>~<system id>", e.g. "12" on system "S1" gives "12~S1".
	 * MirroredVolumesCollectionProcessor builds its lookup keys in the same format, so the two
	 * must stay in step or merged lookups will miss.
	 */
	private String getGlobalCgID(ConsolidatedObject cg)
	{
		String cgID = cg.getFieldValue("local_peer_id");
		String systemID = cg.getSystemId();
		return cgID + "~" + systemID;
	}

}
