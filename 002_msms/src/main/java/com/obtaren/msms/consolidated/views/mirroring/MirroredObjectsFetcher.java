/*
 * Reads a system's remote-mirror records once, at construction, and sorts them into three lists:
 * mirrored volumes, transparently mirrored volumes (records whose xmirror resolves to a global ID)
 * and mirrored CGs. Each kept record is wrapped in a ConsolidatedObject, passed through the
 * system's volume or CG copy-fields modifier and given the mirrored element's id and creator.
 * While reading, CG ids are mapped to their local and remote mirroring ids, and getObjects later
 * uses that map to tag volumes that belong to a mirrored CG. fetchedObjectType picks which list
 * getObjects returns, so setFetchedObjectType can switch lists without reading the database again.
 */
package com.obtaren.msms.consolidated.views.mirroring;

import com.obtaren.core.common.util.Pair;
import com.obtaren.msms.consolidated.ModifiersHelper;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.FieldConstants;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class fetch mirrored volumes and mirrored CG.
 */
public class MirroredObjectsFetcher extends AbstractObjectFetcher
{
	/**
	 * Selects the list getObjects hands back; it has no effect on what init reads.
	 */
	public static enum FetchedObjectType
	{
		MIRRORED_VOLUME,
		// transparent mirroring
		X_MIRRORED_VOLUME,
		MIRRORED_CG
	};
	
	
	protected static Logger log = Logger.getLogger(MirroredObjectsFetcher.class);
	
	protected FetchedObjectType fetchedObjectType = null;
	
	/**
	 * Consolidated mirrored volumes (regular and transparent mirroring)
	 */
	private List<ConsolidatedObject> mirroredVolumes = new ArrayList<ConsolidatedObject>();
	/**
	 * Volumes whose mirroring record resolves to an xmirror global ID; each carries that ID in its
	 * 'xmirror_gid' field.
	 */
	private List<ConsolidatedObject> x_mirroredVolumes = new ArrayList<ConsolidatedObject>();
	
	private List<ConsolidatedObject> mirroredCGs = new ArrayList<ConsolidatedObject>();
	
	/**
	 * Keyed by a mirrored CG's own 'id' field; left is the CG's mirroring record id and right its
	 * 'remote_mirror_id'. Filled by init and read by getObjects.
	 */
	private Map<String, Pair<String, String>> mirrorIdByCgId = new HashMap<String, Pair<String, String>>();
	
	public MirroredObjectsFetcher(FetchedObjectType fetchedObjectType, 
								  IDBAccess dbAccess, String systemId)
	{
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.MIRROR, DbObjectTypeEnum.REMOTE_MIRROR);
		
		this.fetchedObjectType = fetchedObjectType;
		// All database reading happens here, so the three lists reflect the database as of
		// construction.
		init(dbAccess, systemId);
	}
	
	public void setFetchedObjectType(FetchedObjectType fetchedObjectType)
	{
		this.fetchedObjectType = fetchedObjectType;
	}
	
	/**
	 * Both modifiers and the mirror record list must be obtained before any record is handled; if
	 * either step throws, the error is logged and the lists stay empty, so getObjects returns
	 * nothing. A failure on a single record is logged and the loop moves on to the next one.
	 */
	private void init(IDBAccess dbAccess, String systemId)
	{
		IObjectModifier copyVolumeFieldsModifier = null;
		IObjectModifier copyCGFieldsModifier = null;
		
		try
		{
			copyVolumeFieldsModifier = ModifiersHelper.instance().createMirroringByVolumesModifier(systemId, dbAccess);
			copyCGFieldsModifier = ModifiersHelper.instance().createMirroringByCGsModifier(systemId, dbAccess);
		}
		catch(Exception e)
		{
			log.error("Failed to create copy volume/CG fields modifier.", e);
			return;
		}
		
		Collection<IDBObject> dbMirroringObjects;
		try
		{
			dbMirroringObjects = dbAccess.getObjectsFromDB(systemId, DbObjectTypeEnum.REMOTE_MIRROR);
		}
		catch(Exception e)
		{
			log.error("Failed to create fetch " + DbObjectTypeEnum.REMOTE_MIRROR 
					+ " objects from database.", e); 
			return;
		}
		
		for(IDBObject dbMirroringObject : dbMirroringObjects)
		{
			// isSkipObject in this class returns false, so every mirroring record is examined.
			if(isSkipObject(dbMirroringObject, systemId))
			{
				continue;
			}
			
			String mirroredObjectId = getMirroredObjectId(dbMirroringObject);
			try
			{
				// The mirrored object's id is looked up as a volume first and as a CG only when no
				// volume has it; a record matching neither is logged and dropped.
				IDBObject dbMirroredVolume = dbAccess.getObjectFromDB(systemId, DbObjectTypeEnum.VOLUME, 
																	  mirroredObjectId);
				if(dbMirroredVolume != null) // mirroring object is of a mirrored volume
				{
					// A null global ID, from a missing or '-1' xmirror_uid or an xmirror that
					// cannot be read, makes this a regular mirrored volume.
					String globalMirrorID = getGlobabID(dbMirroringObject, dbAccess, systemId);
					ConsolidatedObject consolidatedMirroredVolume = null;
					if(globalMirrorID == null) 
					{
						consolidatedMirroredVolume = new ConsolidatedObject(dbMirroringObject, 
								systemId, CommonTypes.CONSOLIDATED_OBJECT_TYPE.MIRRORED_VOLUME_SNAPSHOT); 
						mirroredVolumes.add(consolidatedMirroredVolume);
					}
					else // transparent mirroring
					{
						consolidatedMirroredVolume = new ConsolidatedObject(dbMirroringObject, 
								systemId, CommonTypes.CONSOLIDATED_OBJECT_TYPE.X_MIRRORED_VOLUME_SNAPSHOT); 
						consolidatedMirroredVolume.setAdditionalFieldValue("xmirror_gid", globalMirrorID);
						x_mirroredVolumes.add(consolidatedMirroredVolume);
					}
					copyVolumeFieldsModifier.modifyObject(consolidatedMirroredVolume);
					copySharedMirroredObjectFields(consolidatedMirroredVolume, dbMirroredVolume);
					consolidatedMirroredVolume.getFieldValue("cg_id");
					setMirroredCgID(consolidatedMirroredVolume,dbAccess);
				}
				else
				{
					IDBObject dbMirroredCG = dbAccess.getObjectFromDB(systemId, DbObjectTypeEnum.CONSISTENCY_GROUP, 
																	mirroredObjectId);
					if(dbMirroredCG != null) // mirroring object is of a mirrored CG
					{
						ConsolidatedObject consolidatedMirroredCG = new ConsolidatedObject(dbMirroringObject, 
								systemId, CommonTypes.CONSOLIDATED_OBJECT_TYPE.MIRRORED_CG);
						copyCGFieldsModifier.modifyObject(consolidatedMirroredCG);
						copySharedMirroredObjectFields(consolidatedMirroredCG, dbMirroredCG);
						
						consolidatedMirroredCG.setAdditionalFieldValue("IS_MIRORRED", "yes");
						
						mirroredCGs.add(consolidatedMirroredCG);
						
						// Create mapping of CG object id to its mirroring ids
						String cgID = dbMirroredCG.getFieldValue("id");
						String cgMirroringID = dbMirroringObject.getFieldValue("id");
						String remoteCgMirroringID = dbMirroringObject.getFieldValue("remote_mirror_id");
						// The key is the CG record's id, the same value setMirroredCgID writes
						// into a volume's MIRRORED_CG_ID, which is what lets getObjects join
						// volumes to their CG's mirroring ids.
						mirrorIdByCgId.put(cgID, new Pair<String, String>(cgMirroringID, remoteCgMirroringID));
					}
					else // mirrored object is neither a volume nor a CG
					{
						log.warn(DbObjectTypeEnum.REMOTE_MIRROR + " object (id=" + dbMirroringObject + 
								") is neither volume not cluster. None of these two tables have object" +
								" with id " + mirroredObjectId + ".");
					}
				}
			}
			catch(Exception e)
			{
				log.error("Failed while handling mirroring object (id: " + mirroredObjectId + 
						  ", system: " + systemId + ").", e); 
			}
		}
	}
	
	@Override
	public int getObjects(IDBAccess dbAccess, String systemId,
						   IObjectFilter filter, IObjectFilter afterModifyFilter,
						   IObjectModifier modifier,
						   Collection<ConsolidatedObject> returnedObjects)
						   throws Exception
	{
		List<ConsolidatedObject> mirroredObjects = null;
		// The listed objects are the same instances on every call, so repeated calls run the
		// modifier on them again.
		switch(fetchedObjectType)
		{
		case MIRRORED_VOLUME:
			mirroredObjects = mirroredVolumes;
			break;
		case X_MIRRORED_VOLUME:
			mirroredObjects = x_mirroredVolumes;;
			break;
		case MIRRORED_CG:
			mirroredObjects = mirroredCGs;
			break;
		default:
			break;
		}
		
		for(ConsolidatedObject object : mirroredObjects)
		{
			// Handle connections between mirrored volumes and mirrored CG.
			String parentMirroredCgID = object.getFieldValue("MIRRORED_CG_ID");
			// '0' means the volume has no mirrored CG. Example: MIRRORED_CG_ID '7' with map entry
			// 7 -> (m1, m2) sets the two mirroring-id fields to m1 and m2; an id absent from the
			// map sets neither.
			if((parentMirroredCgID != null) && (!parentMirroredCgID.equals("0")))
			{
				Pair<String, String> mirrorIds = mirrorIdByCgId.get(parentMirroredCgID);
				if(mirrorIds != null && mirrorIds.left != null)
				{
					object.setAdditionalFieldValue("MIRRORED_VOLUME_MIRRORED_CG_MIRRORING_ID", 
												   mirrorIds.left);
				}
				if(mirrorIds != null && mirrorIds.right != null)
				{
					object.setAdditionalFieldValue("MIRRORED_VOLUME_MIRRORED_CG_REMOTE_MIRRORING_ID", 
												   mirrorIds.right);
				}

			}
			// handle basic filters and modifiers
			boolean didVolumePassFilter = handleFiltersAndModifier(object, filter, afterModifyFilter, modifier);
			// Every object is added whether or not it passed; callers must read the pass flag
			// rather than rely on the collection's contents. The return value is 0 regardless of
			// how many objects were added.
			object.setPassFilter(didVolumePassFilter);
			returnedObjects.add(object);
		}
		return 0;
	}	
	
	/**
	 * The modifier runs only on objects that pass the first filter, and the second filter is
	 * checked only after the modifier has run; a null filter counts as passed and a null modifier
	 * is skipped.
	 */
	protected boolean handleFiltersAndModifier(ConsolidatedObject object, IObjectFilter filter, 
			  IObjectFilter afterModifyFilter, IObjectModifier modifier)
	{
	boolean passedFilter = true;
	if((filter != null) && (!filter.isPassedFilter(object)))
	{
		passedFilter = false;
	}
	else
	{
		if(modifier != null)
		{
			modifier.modifyObject(object);
		}
		if((afterModifyFilter != null) && (!afterModifyFilter.isPassedFilter(object)))
		{
			passedFilter = false;
		}
	}
	
	return passedFilter;
	}
	
	/**
	 * Takes id and creator from the mirrored volume or CG record, not from the mirroring record
	 * the target wraps.
	 */
	private void copySharedMirroredObjectFields(ConsolidatedObject target, 
			                                    IDBObject src)
	{
		String id = src.getFieldValue("id");
		String creator = src.getFieldValue("creator");
		target.setAdditionalFieldValue("element_id", id);
		target.setAdditionalFieldValue("local_object_creator", creator);
	}
	
	/**
	 * Tries the candidate join fields in array order and returns the first non-null value; if none
	 * is set it logs an error and returns null.
	 */
	protected String getMirroredObjectId(IDBObject mirroringObject)
	{
		String res = null;
		
		for(String fieldName : FieldConstants.REMOTE_MIRROR_MIRRORED_OBJECT_ID_ATTRS_ARRAY)
		{
			res = mirroringObject.getFieldValue(fieldName);
			if(res != null)
			{
				return res;
			}
		}
		log.error(CommonTypes.CONSOLIDATED_OBJECT_TYPE.MIRROR + " object (id=" + mirroringObject.getFieldValue("id") + 
				") does not have mirrored object id join fierld.");
		return res;
	}
	
	/**
	 * Resolves 'xmirror_uid' to the xmirror record's 'xmirror_global_id'. Null or '-1' means no
	 * xmirror; a lookup that throws is logged, and a lookup that finds nothing also yields null.
	 */
	protected String getGlobabID(IDBObject mirroringObject, IDBAccess dbAccess, String systemId)
	{
		String xmirrorId = mirroringObject.getFieldValue("xmirror_uid");
		if(xmirrorId != null && !xmirrorId.equals("-1"))
		{
			IDBObject xMirrorObject = null;
			try
			{
				xMirrorObject = dbAccess.getObjectFromDB(systemId, DbObjectTypeEnum.XMIRROR, xmirrorId);
			}
			catch(Exception e)
			{
				log.error("Failed to create fetch " + DbObjectTypeEnum.XMIRROR 
						+ " objects from database."); 
			}
			if(xMirrorObject == null)
				return null;
			
			String guid = xMirrorObject.getFieldValue("xmirror_global_id");
			return guid;
		}
		return null;
	}
	
	/**
	 * Writes '0' first so the field is set even when cg_id is '0', the CG's 'mirrored' field is
	 * not 'yes' (in any case), or the lookup fails; a missing CG record makes cg.getFieldValue
	 * throw, which the catch logs, leaving '0'.
	 */
	private void setMirroredCgID(ConsolidatedObject consolidatedMirroredVolume,
			                     IDBAccess dbAccess)
	{
		consolidatedMirroredVolume.setAdditionalFieldValue("MIRRORED_CG_ID", "0");
		
		String cgID = consolidatedMirroredVolume.getFieldValue("cg_id");
		if(!cgID.equals("0"))
		{
			try
			{
				String systemId = consolidatedMirroredVolume.getSystemId();
				IDBObject cg = dbAccess.getObjectFromDB(systemId, DbObjectTypeEnum.CONSISTENCY_GROUP, 
						cgID);
				String isMirrored = cg.getFieldValue("mirrored");
				if("yes".equalsIgnoreCase(isMirrored))
				{
					consolidatedMirroredVolume.setAdditionalFieldValue("MIRRORED_CG_ID", cgID);
				}
			}
			catch(Exception e)
			{
				log.error("Failed to create fetch " + DbObjectTypeEnum.CONSISTENCY_GROUP 
						+ " objects from database.", e); 
			}
		}
	}

	@Override
	protected boolean isSkipObject(IDBObject object, String systemID)
	{
		return false;
	}
}
