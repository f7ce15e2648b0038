/*
 * Sums volume usage for one parent object and estimates its compression saving. modifyObject
 * resolves the parent id. getAllVolumesInParentById then loads all volumes of the system, keeps
 * those whose parentIdAttribute field matches, and writes the total and compressed usage.
 * calculateParentAggregateSaving walks the compresstimate records and adds the saving for volumes
 * in that set. The steps must run in this order, because the second needs the map built by the
 * first.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CompresstimateAggregationModifier implements IObjectModifier  {
	
private AbstractObjectFetcher.IDBAccess idbAccessor = null;
/**
 * Name of the volume field that holds the parent's id, used to select the parent's volumes.
 */
private String parentIdAttribute;

	public CompresstimateAggregationModifier(AbstractObjectFetcher.IDBAccess idbAccessor, String parentIdAttribute) {
		this.idbAccessor = idbAccessor;
		this.parentIdAttribute = parentIdAttribute;
	}

	private static Logger log =  Logger.getLogger(CompresstimateAggregationModifier.class); 
	@Override
	public void modifyObject(ConsolidatedObject object) {

		String parentId = getParentId(object);
		Map<String,IDBObject>volsumesInParent = getAllVolumesInParentById(object, parentId);
		calculateParentAggregateSaving (object,volsumesInParent);

	}

	private void calculateParentAggregateSaving (ConsolidatedObject object, Map<String,IDBObject>volsumesInParent ){


		// With no volumes in the parent, no saving field is written.
		if (!volsumesInParent.isEmpty())
		{
			Collection<IDBObject> volumesCompresstimate = getObjectsFromDB(object.getSystemId(),DbObjectTypeEnum.VOL_COMPRESSTIMATE);
			// A failed or empty compresstimate load also leaves the saving field unset, while the
			// usage totals are already written.
			if ((volumesCompresstimate != null ) && !(volumesCompresstimate.isEmpty())) {
				double poolAggregatedPotentialSavingMib =0;	
				for (IDBObject volumeCompresstimate: volumesCompresstimate) {
					String volId = (volumeCompresstimate).getFieldValue("vol_uid");
					// Compresstimate records link by vol_uid to the volume's id field, which is
					// the key of the map.
					if (volsumesInParent.containsKey(volId))
					{
						String volUsage = volsumesInParent.get(volId).getFieldValue("used_capacity_MiB");
						String compresstimateRatio = volumeCompresstimate.getFieldValue("ratio");
						try {
							long volumeUsed = Long.parseLong(volUsage);
							int potentialCompressionRatio = Integer.parseInt(compresstimateRatio);
							// The ratio is a percentage of used capacity. For example, 2000 MiB at
							// ratio 25 adds 500 MiB. A non-numeric usage or ratio skips that volume.
							poolAggregatedPotentialSavingMib += (volumeUsed * potentialCompressionRatio) / 100d;
						}
						catch(NumberFormatException e) {
							// Silently ignoring
						}
					}
				}
				// Rounded to a whole MiB, so 500.5 becomes 501.
				object.setAdditionalFieldValue("compresstimate_saving_MiB", Long.toString(Math.round(poolAggregatedPotentialSavingMib)));
			}
		}
	}

	private Map<String, IDBObject> getAllVolumesInParentById(ConsolidatedObject object, String parentId) {
		Map<String,IDBObject> volsumesInParent = new HashMap<>();
		Collection<IDBObject> volumes = getObjectsFromDB(object.getSystemId(),DbObjectTypeEnum.VOLUME);
		double aggregatedUsed= 0;
		double aggregatedCompressedUsed= 0;
		for ( IDBObject volume: volumes) {
			// A volume whose parent field is null never matches, because equals is called on
			// parentId.
			if (parentId.equals( volume.getFieldValue(parentIdAttribute))) {
				volsumesInParent.put(volume.getFieldValue("id"), volume);		

				String volUsage = volume.getFieldValue("used_capacity_MiB");
				// A volume with no usage value still joins the map but adds nothing to the totals.
				if (volUsage != null && !volUsage.isEmpty()) {
					long volumeUsed = Long.parseLong(volUsage);
					aggregatedUsed += volumeUsed;
					// For example, a 1000 MiB volume compressed "yes" and a 500 MiB volume not
					// compressed give totals of 1500 and 1000.
					if( "yes".equals( volume.getFieldValue("compressed") ))
							{
							aggregatedCompressedUsed += volumeUsed;
							}
				}
			}
		}
		object.setAdditionalFieldValue("aggregated_used_capacity_MiB", Long.toString(Math.round(aggregatedUsed)));
		object.setAdditionalFieldValue("aggregated_used_compressed_capacity_MiB", Long.toString(Math.round(aggregatedCompressedUsed)));
		return volsumesInParent;
	}

	private String getParentId(ConsolidatedObject object) {
		String parentId = (object).getFieldValue("id");
		// An id of "0" is looked up as "-1", so volumes whose parent field holds "0" are not
		// matched.
		if (parentId.equals("0")) {
			parentId = "-1";
		}
		return parentId;
	}

	private Collection<IDBObject> getObjectsFromDB(String systemId, DbObjectTypeEnum objectType) {
		Collection<IDBObject> objects = null;

		try {
			objects = idbAccessor.getObjectsFromDB(systemId, objectType);
		} catch (Exception e) {
			 // A failed load is only logged, and null is returned.
			 log.error("Failed getting object " + objectType + " from  database." , e);
		}

		 return objects;

	}
}
