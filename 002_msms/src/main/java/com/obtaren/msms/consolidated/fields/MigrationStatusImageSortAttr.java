/*
 * Ranks migration couplings for sorting. calculatePriority turns the sync_state and mirror_error
 * fields into enum constants, and getCouplingStatus picks the error if there is a real one and the
 * sync state otherwise. The chosen constant's ordinal is scaled by a factor and reduced by the
 * sync progress, and errors get the larger factor.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;

public class MigrationStatusImageSortAttr extends AStatusImageSortAttr
		 {

	private static final int DEGREE_OF_ERROR = 2000; /* Factor applied to the ordinal of an error status */
	private static final int DEGREE_OF_ACTIVE = 2 * 60; /* Factor applied to the ordinal of a sync status */
	
	@Override
	protected int calculatePriority(ConsolidatedObject object, int syncProgress) {
		
		String mirrorSync = object.getFieldValue("sync_state");
        SyncStatusForSort syncStatus = SyncStatusForSort.getEnumFromLiteral(mirrorSync);
		String mirrorError = object.getFieldValue("mirror_error");
		ErrorStatusForSort errorStatus = ErrorStatusForSort.getEnumFromLiteral(mirrorError);

		StatusForSort couplingStatus = getCouplingStatus(syncStatus, errorStatus);		
		// inactive couplings without an error sort before all others
		if (!couplingStatus.isError) {
        	// Only non-error couplings check the active flag, and it must be exactly "yes"; an
        	// error coupling keeps its error rank whether active or not.
        	String isActiveAsString = object.getFieldValue("active");
            boolean isActive = "yes".equals(isActiveAsString);
    		if (!isActive) {
    			return -1;
    		}
		}

        int factor = (couplingStatus.isError) ? DEGREE_OF_ERROR : DEGREE_OF_ACTIVE;
        
		// Example: an active RPO_LAGGING coupling (ordinal 7) at progress 30 gives 120*7-30 = 810,
		// and CONFIG_ERROR (ordinal 2) at progress 30 gives 2000*2-30 = 3970.
		return factor * couplingStatus.ordinal - syncProgress;
	}
	
	/**
	 * The rank used above is each constant's declaration position, not its severity, so reordering
	 * or inserting constants changes every sort value.
	 */
	public enum SyncStatusForSort {
		UNKNOWN_STATUS("Unknown", -2),
		SYNCHRONIZED("Synchronized", 0),
		CONSISTENT("Consistent", 0),
		RPO_OK("RPO OK", 0),
		INITALIZING("Initializing", -1),
		UNSYNCHRONIZED("Unsynchronized", 2),
		INCONSISTENT("Inconsistent", 2),
		RPO_LAGGING("RPO Lagging", 2),
		CHANGE_TRACKING("Change Tracking", 3),
		CHNAGE_TRACKING("Chnage Tracking", 3); // misspelled variant of the state literal
	
        String name;
        int severity;

        public int getSeverity() {
            return severity;
        }

        @Override
        public String toString() {
            return name;
        }

        SyncStatusForSort(String name, int severity) {
            this.name = name;
            this.severity = severity;
        }

        public static SyncStatusForSort getEnumFromLiteral(String syncStatus) {
            for (SyncStatusForSort status : SyncStatusForSort.values()) {
                if (status.toString().equals(syncStatus)) {
                    return status;
                }
            }
            return SyncStatusForSort.UNKNOWN_STATUS;
        }
    }
	
	
	/**
	 * UNKNOWN_ERROR, which any unmatched error literal also produces, is treated like no error, so
	 * the sync status decides.
	 */
	public static StatusForSort getCouplingStatus(SyncStatusForSort syncStatus, ErrorStatusForSort errorStatus) {
		//errors are worse, use their severity and ignore sync state
		if (errorStatus == null || ErrorStatusForSort.NO_ERROR.equals(errorStatus)||
				ErrorStatusForSort.UNKNOWN_ERROR.equals(errorStatus)) {
			//no errors. use sync status
			return new StatusForSort(syncStatus);			
		} else {
			return new StatusForSort(errorStatus);
		}
	}
	
	   
	/**
	 * Holds the chosen constant's ordinal and whether it came from the error enum; that flag
	 * selects the factor in calculatePriority.
	 */
	public static class StatusForSort {
		private int ordinal;
		private boolean isError;
		
		public StatusForSort(SyncStatusForSort syncStatus) {
			this(syncStatus.ordinal(), false);
		}
		
		public StatusForSort(ErrorStatusForSort errorStatus) {
			this(errorStatus.ordinal(), true);
		}
		
		private StatusForSort(int ordinal, boolean isError) {
			this.isError = isError;
			this.ordinal = ordinal;
		}
	}
}
