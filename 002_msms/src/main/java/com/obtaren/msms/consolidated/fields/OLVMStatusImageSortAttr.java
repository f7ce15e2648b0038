/*
 * Computes an integer priority for OLVM rows through the calculatePriority hook of
 * AStatusImageSortAttr. The state and mirror_error literals become enum values, and
 * getCouplingStatus chooses the error ordinal only for a real error. Rows that are not active and
 * have no such error return -1. Otherwise the result is factor*ordinal - percentage, with factor
 * 2000 for errors and 120 for sync states.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;

import org.apache.log4j.Logger;

public class OLVMStatusImageSortAttr  extends AStatusImageSortAttr{
	private static Logger log = Logger.getLogger(OLVMStatusImageSortAttr.class);

	@Override
	protected int calculatePriority(ConsolidatedObject object, int percentage) {
		String mirrorSync = object.getFieldValue("state");
		SyncStatusForSort syncStatus = SyncStatusForSort.getEnumFromLiteral(mirrorSync);
		String mirrorError = object.getFieldValue("mirror_error");
		AStatusImageSortAttr.ErrorStatusForSort errorStatus = AStatusImageSortAttr.ErrorStatusForSort.getEnumFromLiteral(mirrorError);
		StatusForSort couplingStatus = getCouplingStatus(syncStatus, errorStatus);
		if(!couplingStatus.isError){
			String isActiveAsString = object.getFieldValue("active");
			boolean isActive = "yes".equals(isActiveAsString);
			if(!isActive)
				return -1;
		}

		int factor = couplingStatus.isError ? 2000: 120;
		//if the coupling status is proxy/proxied, we need only to sort by the status, not taking the progress in account
		if (syncStatus.equals(SyncStatusForSort.PROXIED) || syncStatus.equals(SyncStatusForSort.PROXY))
			percentage = 100;

		// For example, Synchronized (ordinal 1) at 50% gives 120 - 50 = 70. Progress up to 100
		// stays under the 120 step, so it never crosses into the previous ordinal.
		return factor * couplingStatus.ordinal - percentage;
	}
	
	public enum SyncStatusForSort {
		UNKNOWN_STATUS("Unknown"),
		SYNCHRONIZED("Synchronized"),
		CONSISTENT("Consistent"),
		INITALIZING("Initializing"),
		UNSYNCHRONIZED("Unsynchronized"),
		INCONSISTENT("Inconsistent"),
		PROXY("Proxy"),
		PROXIED("Proxied");
		String name;

		@Override
		public String toString() {
			return name;
		}

		SyncStatusForSort(String name) {
			this.name = name;
		}

		/**
		 * Scans in declaration order, and unmatched or null literals give UNKNOWN_STATUS (ordinal
		 * 0).
		 */
		public static SyncStatusForSort getEnumFromLiteral(String syncStatus) {
			for (SyncStatusForSort status : values()) {
				if (status.toString().equals(syncStatus))
					return status;
			}
			return SyncStatusForSort.UNKNOWN_STATUS;
		}
	}
	/**
	 * A null, NO_ERROR or UNKNOWN_ERROR value falls back to the sync status, so only a recognized
	 * error yields isError true.
	 */
	static public StatusForSort getCouplingStatus(SyncStatusForSort syncStatus, AStatusImageSortAttr.ErrorStatusForSort errorStatus) {
		if (errorStatus == null || AStatusImageSortAttr.ErrorStatusForSort.NO_ERROR.equals(errorStatus)||AStatusImageSortAttr.ErrorStatusForSort.UNKNOWN_ERROR.equals(errorStatus))

			return  new StatusForSort(syncStatus);
		else
			return new StatusForSort(errorStatus);
	}

	public static class StatusForSort {
		private int ordinal;
		private boolean isError;

		public StatusForSort(SyncStatusForSort syncStatus){
			this(syncStatus.ordinal(), false);
		}
		public StatusForSort(AStatusImageSortAttr.ErrorStatusForSort errorStatus){
			this(errorStatus.ordinal(), true);
		}
		private StatusForSort(int ordinal, boolean isError){
			this.isError= isError;
			this.ordinal = ordinal;
		}
	}


}
