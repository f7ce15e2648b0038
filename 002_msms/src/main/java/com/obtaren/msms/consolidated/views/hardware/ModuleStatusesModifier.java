/*
 * Adds aggregated disk, SSD and service status fields to module objects. The constructor loads the
 * DISK, SSD and SERVICE objects of one system once. It maps each component to its module through
 * the component id and feeds the component's status into that module's ModuleComplexStatus.
 * modifyObject then runs per module object, finds the tally by the module's component_id and
 * writes the encoded summary, a sort key and combined statuses as extra fields. Modules without a
 * tally get only the sort field.
 */
package com.obtaren.msms.consolidated.views.hardware;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ModuleStatusesModifier implements IObjectModifier {
	private static Logger log = Logger.getLogger(ModuleStatusesModifier.class);
	
//	Example dimm_id: <serial>:DIMM:0:0:1:26
//	Example disk_id: <serial>:Disk:0:0:1
//	Example module_id: <serial>:Module:0
//	Example ups_id: <serial>:UPS:0:0

	private Map<String, ModuleComplexStatus> modulessStatusMap;

	/**
	 * The whole map is built here, before any modifyObject call. A type whose load fails is
	 * logged, and the counts for the other types stay in place.
	 */
	public ModuleStatusesModifier(String systemId, AbstractObjectFetcher.IDBAccess idbAccessor) {
		this.modulessStatusMap = new HashMap<String, ModuleComplexStatus>();
		
		calculateAggregatedComponentStatus(systemId, idbAccessor, DbObjectTypeEnum.DISK, "component_id");
		calculateAggregatedComponentStatus(systemId, idbAccessor, DbObjectTypeEnum.SSD, "component_id");
		calculateAggregatedComponentStatus(systemId, idbAccessor, DbObjectTypeEnum.SERVICE, "component_id");
	}

	
	

	protected void calculateAggregatedComponentStatus(String systemId, AbstractObjectFetcher.IDBAccess idbAccessor, DbObjectTypeEnum componentObjectType,
			String componentIdAttr) {
		
		// One try covers the whole loop. An exception from the fetch, a null id or a short id
		// therefore stops the rest of this type's components, while those already counted are
		// kept.
		try {
			 
			Collection<IDBObject> components = idbAccessor.getObjectsFromDB(systemId, componentObjectType);
			
			for (IDBObject component : components) {

				String status = component.getFieldValue("status");
				String componentID = component.getFieldValue(componentIdAttr);

				String moduleComponentID = getModuleComponentID(componentID);
				
				// A module's first component creates its tally, and later components add to the
				// same object.
				ModuleComplexStatus moduleStatus = modulessStatusMap.get(moduleComponentID);
				if (moduleStatus == null) {
					moduleStatus = new ModuleComplexStatus();
					modulessStatusMap.put(moduleComponentID, moduleStatus);
				}
				moduleStatus.addNewStatus(componentObjectType, status);
			}
		} catch (Exception e) {
			log.error("Failed getting " + componentObjectType + " objects from database.", e);
		}
		
	}
	
	@Override
	public void modifyObject(ConsolidatedObject object) {
		
		    String moduleComponentID = object.getFieldValue("component_id");
		    String moduleStatusResult = object.getFieldValue("status");
		    
		    // Set first to the raw status so that a module with no tally still has a sort value.
		    // It is overwritten below when a tally exists.
		    object.setAdditionalFieldValue("msms_module_status_for_sort", moduleStatusResult);
		
		    // Get aggregated DISK, SSD and Service statuses of specific module
		    
			ModuleComplexStatus aggragatedModuleStatus = modulessStatusMap.get(moduleComponentID);
			
			if (aggragatedModuleStatus != null) {
				String encodedAggragatedModuleStatus = aggragatedModuleStatus.toEncodedString(); 
				
				object.setAdditionalFieldValue("encoded_status", encodedAggragatedModuleStatus);
				
				int moduleStatusSeverity = HardwareStatusEnum.getStatus(moduleStatusResult).ordinal();
				
				// The sort key is the status's enum ordinal, then '!', then the encoded summary;
				// for example, ordinal 2 and summary E give 2!E. The ordinal follows the
				// declaration order of HardwareStatusEnum.
				String statusForSort =  moduleStatusSeverity + "!" + encodedAggragatedModuleStatus;
				
				object.setAdditionalFieldValue("msms_module_status_for_sort", statusForSort);
				
			    // Combines the module's own status text with the most severe status seen among its
			    // components, using the String form of getMoreSevereStatus. A null result is
			    // written as an empty string.
			    String moduleStatusForIcon = HardwareStatusEnum.getMoreSevereStatus(moduleStatusResult, aggragatedModuleStatus.getMostSevereStatusInModuleComponents().getStatus());
				object.setAdditionalFieldValue("msms_module_combined_status", moduleStatusForIcon == null ? "" : moduleStatusForIcon);
				
				// Each per-type field holds the top-ranked status from that type's counters, or OK
				// when the module had none of that type.
				HardwareStatusEnum disksStatus = aggragatedModuleStatus.getStatusForCompenent(DbObjectTypeEnum.DISK);
				object.setAdditionalFieldValue("msms_module_disks_set_combined_status", disksStatus == null ? "" : disksStatus.getStatus());

				HardwareStatusEnum ssdsStatus = aggragatedModuleStatus.getStatusForCompenent(DbObjectTypeEnum.SSD);
				object.setAdditionalFieldValue("msms_module_ssd_set_combined_status", ssdsStatus == null ? "" : ssdsStatus.getStatus());
				
				HardwareStatusEnum servicesStatus = aggragatedModuleStatus.getStatusForCompenent(DbObjectTypeEnum.SERVICE);
				object.setAdditionalFieldValue("msms_module_services_set_combined_status", servicesStatus == null ? "" : servicesStatus.getStatus());
				
			}
		
	}

	/**
	 * Keeps pieces 0 and 2 of the colon-separated id, so X:Disk:1:0:5 becomes X:Module:1. An id
	 * with fewer than three pieces throws ArrayIndexOutOfBoundsException, which the caller's try
	 * catches.
	 */
	private String getModuleComponentID(String diskOrSSDComponentID) {
		String[] splittedDiskComponentID = diskOrSSDComponentID.split(":");
		String racNum = splittedDiskComponentID[0];
		String moduleNum = splittedDiskComponentID[2];
		
		return racNum + ":Module:" + moduleNum;
	}

}
