/*
 * Returns volumes joined with the LUN mappings that refer to them. At construction every MAP
 * object of the system is read once into a table from volume id to (LUN id, mapping id, creator)
 * entries. Each mapped volume is then returned once per mapping, with those values as extra
 * fields, and its table entry is removed as it is handled. Volumes without mappings are skipped.
 * When asked to, getObjects afterwards reports the mappings still left in the table, those of
 * volumes that were not returned, as bare occupied-LUN objects.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.ndb.DBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class VolumesWithMappingDataFetcher extends AbstractObjectFetcher {

	private static Logger log = Logger.getLogger(VolumesWithMappingDataFetcher.class); 
	
	/**
	 * Volume id to its mappings, with entries removed by handleIDBObject as volumes are handled;
	 * after getObjects it holds only mappings of volumes that were not handled.
	 */
	private Map<String, List<MappingData>> volumesToMappingData = null;
	
	private class MappingData {
		private String lunId;
		private String mappingId;
		private String creator;
		
		public MappingData(String lunId, String mappingId, String creator) {
			this.lunId = lunId;
			this.mappingId = mappingId;
			this.creator = creator;
		}
	}
	/**
	 * Totals kept across all getObjects calls on this instance: mapped volumes handled, and those
	 * with at least one mapping passing the filters.
	 */
	int mappedVolumesPassedFilter = 0;
	int totalMappedVolumesPassedFilter = 0;
	boolean returnNonPrivilegedVolumesMappings = false;
	
	public VolumesWithMappingDataFetcher(IDBAccess dbAccess, String systemId) {
		this(dbAccess, systemId, false);
	}
	
	public VolumesWithMappingDataFetcher(IDBAccess dbAccess, String systemId, boolean returnNonPrivilegedVolumes) {
		super(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS, DbObjectTypeEnum.VOLUME);
		returnNonPrivilegedVolumesMappings = returnNonPrivilegedVolumes;
		init(dbAccess, systemId);
	}
	
	/**
	 * On a database failure the table is empty, so every volume is skipped and getObjects returns
	 * no volumes.
	 */
	private void init(IDBAccess dbAccess, String systemId) {
		Collection<IDBObject> mappingObjects = null;
		try {
			mappingObjects = dbAccess.getObjectsFromDB(systemId, DbObjectTypeEnum.MAP);
		} catch (Exception e) {
			log.error("Failed to get " + DbObjectTypeEnum.MAP + " objects from database.", e);
			volumesToMappingData = new HashMap<String, List<MappingData>>();
			return;
		}
		
		volumesToMappingData = getVolumesMappingData(mappingObjects);
	}
	
	@Override
	protected boolean isSkipObject(IDBObject object, String systemID) {
		String volumeId = object.getFieldValue("id");
		if (! volumesToMappingData.containsKey(volumeId)) {
			return true;
		}
		
		return false;
	}

	@Override
	protected boolean handleIDBObject(String systemId, IDBObject idbObject, IObjectFilter filter, IObjectFilter afterModifyFilter, IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects) {
		boolean atLeastOneMappingPassedFilter = false;

		ConsolidatedObject consolidatedObject = createConsolidatedObject(idbObject, systemId);
		String volumeId = consolidatedObject.getFieldValue("id");
		List<MappingData> mappingOfVolume = volumesToMappingData.get(volumeId);
		// No mappings: returns the volume as a single object with no mapping fields, through the
		// same filter and modifier steps.
		if (mappingOfVolume == null) {
			atLeastOneMappingPassedFilter = true;
			if (filter != null && ! filter.isPassedFilter(consolidatedObject)) {
				atLeastOneMappingPassedFilter = false;
			}
			if (modifier != null) {
				modifier.modifyObject(consolidatedObject);
			}
			if (atLeastOneMappingPassedFilter && afterModifyFilter != null && ! afterModifyFilter.isPassedFilter(consolidatedObject)) {
				atLeastOneMappingPassedFilter = false;
			}
			consolidatedObject.setPassFilter(atLeastOneMappingPassedFilter);
			returnedObjects.add(consolidatedObject);
		} else {
			atLeastOneMappingPassedFilter = false;
			// One separate object per mapping, each filtered and modified on its own; the volume
			// counts as passed if any one of them passes.
			for (MappingData mapping : mappingOfVolume) {
				boolean volumePassedFilter = true;
				consolidatedObject = createConsolidatedObject(idbObject, systemId);
				consolidatedObject.setAdditionalFieldValue("msms_lun_id" , mapping.lunId);
				consolidatedObject.setAdditionalFieldValue("msms_mapping_id" , mapping.mappingId);
				consolidatedObject.setAdditionalFieldValue("msms_mapping_creator" , mapping.creator);
	
				// The filter sees the mapping fields but runs before the modifier;
				// afterModifyFilter runs after it and only matters if the first filter passed.
				if (filter != null && ! filter.isPassedFilter(consolidatedObject)) {
					volumePassedFilter = false;
				}
				if (modifier != null) {
					modifier.modifyObject(consolidatedObject);
				}
				if (volumePassedFilter && afterModifyFilter != null && ! afterModifyFilter.isPassedFilter(consolidatedObject)) {
					volumePassedFilter = false;
				}
				
				if (volumePassedFilter) {
					atLeastOneMappingPassedFilter = true;
				}
				
				consolidatedObject.setPassFilter(volumePassedFilter);
	
				// Objects that fail are still returned, marked through setPassFilter rather than
				// dropped.
				returnedObjects.add(consolidatedObject);
			}
		}
		
		// Counted once per volume, whatever the number of mappings.
		totalMappedVolumesPassedFilter++;
		
		if (atLeastOneMappingPassedFilter) {
			mappedVolumesPassedFilter++;
		}
		
		// Removing the entry is what leaves only the mappings of volumes that were not handled for
		// the occupied-LUN pass in getObjects.
		volumesToMappingData.remove(volumeId);
		
		return atLeastOneMappingPassedFilter;
	}
	
	/**
	 * Builds the volume-to-mappings table from each map's "lun" collection. Maps with no id or no
	 * LUNs are ignored, as are LUNs missing a volume id or LUN id; a volume in two maps gets two
	 * entries.
	 */
	private Map<String, List<MappingData>> getVolumesMappingData(Collection<IDBObject> mappingObjects) {
		
		Map<String, List<MappingData>> mapping = new HashMap<String, List<MappingData>>();
		for (IDBObject mappingObject : mappingObjects) {
			String creator = mappingObject.getFieldValue("creator");
			Map<String, ? extends IMsmsParameterValue> mappingInTreeFormat = mappingObject.getAsRespons();
			String mappingId = getAsString(mappingInTreeFormat, "id");
			if (mappingId == null) {
				continue;
			}
			IMsmsParameterValue luns = mappingInTreeFormat.get("lun");
			if (luns == null) {
				continue;
			}
			// Assumes the "lun" value is a collection whose items are maps of field values.
			Iterator<Map<String, IMsmsParameterValue>> itrLuns = ((MsmsCollectionValue)luns).iterator();
			while (itrLuns.hasNext()) {
				Map<String, ? extends IMsmsParameterValue> lunAsMap = itrLuns.next();
				String volumeId = getAsString(lunAsMap, "volume_id");
				String lunId = getAsString(lunAsMap, "id");
				if (volumeId != null && lunId != null) {
					List<MappingData> volumeMapping = mapping.get(volumeId);
					if (volumeMapping == null) {
						volumeMapping = new LinkedList<VolumesWithMappingDataFetcher.MappingData>();
						mapping.put(volumeId, volumeMapping);
					}
					volumeMapping.add(new MappingData(lunId, mappingId, creator));
				}
			}
		}
		return mapping;
	}

	/**
	 * Returns null when the field is absent or its value is not a String.
	 */
	private String getAsString(Map<String, ? extends IMsmsParameterValue> map, String field) {
		IMsmsParameterValue value = map.get(field);
		if (value == null) {
			return null;
		}
		try {
			return (String)value.getValue();
		} catch (ClassCastException e) {
			return null;
		}
	}
	
	public int getTotalNumberOfMappedVolumes() {
		return totalMappedVolumesPassedFilter;
	}
	
	public int getNumberOfMappedVolumesPassedFilter() {
		return mappedVolumesPassedFilter;
	}
	
	@Override
	public int getObjects(IDBAccess dbAccess, String systemId, IObjectFilter filter, IObjectFilter afterModifyFilter, IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects) throws Exception {
		
		int numberOfPassedFiltered = super.getObjects(dbAccess, systemId, filter, afterModifyFilter, modifier, returnedObjects);
		// These extra objects carry only the id, LUN id, mapping id and an occupied flag; they
		// skip the filters and modifier, are not marked with setPassFilter, and are not included
		// in the returned count.
		if (returnNonPrivilegedVolumesMappings) {
			// Mappings left here belong to volumes not returned above; report their LUNs as occupied
			for (String volId : volumesToMappingData.keySet()) {
				Collection<MappingData> volMappings = volumesToMappingData.get(volId);
				for (MappingData mapping : volMappings) {
					Map<String, String> object = new HashMap<String, String>();
					object.put("id", volId);
					String objectId = volId;
					// The row holds just the volume id, which also serves as the object id.
					IDBObject dbObject = new DBObject(object, objectId, null);
					ConsolidatedObject consolidatedObject = new ConsolidatedObject(dbObject, systemId, getType());

					consolidatedObject.setAdditionalFieldValue("msms_lun_id" , mapping.lunId);
					consolidatedObject.setAdditionalFieldValue("msms_mapping_id" , mapping.mappingId);
					consolidatedObject.setAdditionalFieldValue("msms_occupied_lun" , "yes");

					returnedObjects.add(consolidatedObject);
				}
			}
			
		}
		// Only the count from the base fetch; the occupied-LUN objects are not included.
		return numberOfPassedFiltered;
	}

}
