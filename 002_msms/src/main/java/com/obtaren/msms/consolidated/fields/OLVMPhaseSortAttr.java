/*
 * Gives OLVM rows a sort key: rows that are not active get 0, and active rows get 1 for a
 * migration phase, 2 for a proxy-ready phase and 3 for any other phase. Keys are stored lowercased
 * and the phase is lowercased before lookup, so matching ignores case.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;

import java.util.HashMap;
import java.util.Map;

public class OLVMPhaseSortAttr implements ComputedSortAttModifier.IComputedSortAtt {

	private static final Map<String,Integer> phaseValueToSortValue = new HashMap<>();
	
	static{
		phaseValueToSortValue.put("OLVM_PHASE_MIGRATION".toLowerCase(),   1);
		phaseValueToSortValue.put("migration".toLowerCase(),			  1);
		phaseValueToSortValue.put("OLVM_PHASE_PROXY_READY".toLowerCase(), 2);
		phaseValueToSortValue.put("ready".toLowerCase(),				  2);
		
	}
                                                         

	@Override
	public String computeValue(ConsolidatedObject object) {
		boolean isActive = "yes".equals(object.getFieldValue("active") );
		Integer sortVal = 0; //not active sort row
		if(isActive){
			String phase = object.getFieldValue("phase");
			// An active row with no phase field keeps 0, the same as an inactive row.
			if(phase != null){
				sortVal=phaseValueToSortValue.get(phase.toLowerCase());
				if(sortVal==null)
					sortVal=3; //empty and error rows
			}
		}			
		return sortVal.toString();
	}

}
