/*
 * Links new hardware modules to service alerts. handleNewModule reads every SERVICE record stored
 * under the machine's row and keeps those whose component id maps to the given module. It then
 * runs the inherited alert handling for each match.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Map;

import org.apache.log4j.Logger;

public class ServiceActions extends AlertingObjectActions {
	final static Logger log = Logger.getLogger(ServiceActions.class);
	public ServiceActions(DbObjectTypeEnum objectType) {
		super(objectType);
	}
	
	
	@Override
	public void handleNewModule(String module, String machineId,  DBUtils.IRecordsHandler recordsHandler) {
		// A DbException is logged and not rethrown. One for a single service skips only that
		// service's alerts.
		try {
			log.info("Handle new module on SERVICE. module:" + module);
			// One query fetches all services of the machine, so a failure here skips the whole
			// module.
			Map<String, Map<String, String>> services = recordsHandler.getElements(recordsHandler.createRowKey(machineId), DbObjectTypeEnum.SERVICE.getDBName());
			
			for (Map<String, String> service : services.values()) {
				// Services without a component id cannot be matched to a module and are skipped.
				String serviceId  = service.get("component_id");
				if(serviceId==null){
					log.warn("The component-id is null - skip.");
					continue;
				}
				log.info("handle service:" + serviceId);
				
				String objectId = service.get("id");
				if(objectId==null){
					log.warn("The object-id is null - skip.");
					continue;
				}
				//derive module id to check if the service belongs to the newly added module
				String moduleId = serviceId.replaceFirst(":.*:", ":Module:");
				if(!module.equalsIgnoreCase(moduleId)){
					continue;
				}
				log.info("Handle alerts for service:" + serviceId + " object-id:" + objectId);
				try {
					super.handleAlerts(machineId, service, recordsHandler);
				} catch (DbException e) {
					log.error("Failed to handle alerts for service:" + serviceId + " object-id:" + objectId, e);
				}
			}
		} catch (DbException e) {
			log.error("Failed to handle new module on SERVICE. module:" + module + " machine-id:" + machineId, e);
		} 
	}
}
