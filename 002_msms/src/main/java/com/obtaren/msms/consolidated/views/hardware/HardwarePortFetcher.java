package com.obtaren.msms.consolidated.views.hardware;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;

/**
 * A Fetcher for the ports. In addition to the standard fetcher behavior, counts the iSCSI ports
 * in total and those that passed the filter.
 */
public class HardwarePortFetcher extends AbstractObjectFetcher {

	
	/**
	 * The number of total iSCSI ports, inner messurement.
	 */
	private int iSCSIPortsTotal;
	/**
	 * Both counters accumulate over every object this instance handles, and nothing here resets
	 * them.
	 */
	public int getiSCSIPortsPassed() {
		return iSCSIPortsPassed;
	}

	public int getiSCSIPortsTotal() {
		return iSCSIPortsTotal;
	}

	/**
	 * The number of iSCSI ports passed the filter, inner messurement.
	 */
	private int iSCSIPortsPassed;


	public HardwarePortFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE objectType,
			DbObjectTypeEnum dbObjectType, HardwareViewProcessor hardwareViewProcessor) {
		super(objectType, dbObjectType);
	}
	

	@Override
	protected boolean handleIDBObject(String systemId, IDBObject idbObject,
			IObjectFilter filter,
			IObjectFilter afterModifyFilter, IObjectModifier modifier, Collection<ConsolidatedObject> returnedObjects) {
		// Counted before filtering, so ports rejected by the filter still add to the total.
		boolean scsiPort = isSCSIPort(idbObject);
		if(scsiPort){
			iSCSIPortsTotal++;
		}
		boolean passed = super.handleIDBObject(systemId, idbObject, filter, afterModifyFilter, modifier, returnedObjects);
		// Passed counts only iSCSI ports for which the parent handling returned true.
		if(passed && scsiPort){
			iSCSIPortsPassed++;
		}
		return passed;
	}

	/**
	 * Exact, case-sensitive match on the role field; a null role is not counted.
	 */
	private boolean isSCSIPort(IDBObject idbObject) {
		return "iSCSI".equals(idbObject.getFieldValue("role"));
	}
	
	
}
