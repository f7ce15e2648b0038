/*
 * For performance-class objects the sort value is max_iops multiplied by the interface module
 * count from the superclass. For example, 5000 with 6 modules gives "30000". Any other object type
 * gets "0", and an empty or non-numeric max_iops is logged and counts as 0.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.core.common.util.Util;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;

import org.apache.log4j.Logger;

public class PerfClassIopsSortAttr extends AModulesDependentSortAttr  {

	private static Logger log = Logger.getLogger(PerfClassIopsSortAttr.class);
	
	public PerfClassIopsSortAttr(Collection<IDBObject> modules) {
		super(modules);
	}

	@Override
	public String computeValue(ConsolidatedObject object) {		
		if(object.getType() != CommonTypes.CONSOLIDATED_OBJECT_TYPE.PERF_CLASS )
			return "0"; //SHOULD NOT BE USED ON OTHER TYPES
		int intModules = getInterfaceModulesCount();
		
		String maxIops = object.getFieldValue("max_iops");
		int maxIopsValue = 0;
		if ( !Util.isEmpty(maxIops)) {
			try{
				maxIopsValue = Integer.parseInt(maxIops);
			}
			catch(NumberFormatException e){//just in case
				log.debug("Non-numeric field max_iops value received "+maxIops);
			}
		} 
		return Integer.toString(maxIopsValue * intModules);		
	}

}
