/*
 * For performance-class objects the sort value is max_bw multiplied by the interface module count
 * taken from the superclass. For example, 200 with 3 modules gives "600". Any other object type
 * gets "0", and an empty or non-numeric max_bw counts as 0.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.core.common.util.Util;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;

import org.apache.log4j.Logger;

public class PerfClassBWSortAttr extends AModulesDependentSortAttr {

	private static Logger log = Logger.getLogger(PerfClassBWSortAttr.class);
	public PerfClassBWSortAttr(Collection<IDBObject> modules) {
		super(modules);
	}

	@Override
	public String computeValue(ConsolidatedObject object) {		
		if(object.getType() != CommonTypes.CONSOLIDATED_OBJECT_TYPE.PERF_CLASS )
			return "0"; //SHOULD NOT BE USED ON OTHER TYPES
		
		int intModules = getInterfaceModulesCount();
		String maxbw = object.getFieldValue("max_bw");
		int maxBWValue = 0;
		if ( !Util.isEmpty(maxbw)) {
			try{
				maxBWValue = Integer.parseInt(maxbw);
			}
			catch(NumberFormatException e){//just in case
				log.debug("Non-numeric field max_bw value received "+maxbw);
			}
		} 
		return Integer.toString(maxBWValue * intModules);		
	}

}
