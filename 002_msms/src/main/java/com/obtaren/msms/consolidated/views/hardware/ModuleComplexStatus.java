/*
 * Tallies the statuses of one module's disks, SSDs and services and turns the tally into
 * summaries. addNewStatus is called once per component. It raises one of twelve counters, chosen
 * by component type and one of four statuses, and also keeps the most severe status seen. Once all
 * components have been added, toEncodedString builds a comma-joined text of TYPE-count-status
 * entries, and getStatusForCompenent ranks each type's counters. The static decoders read the
 * three fields of a single entry back. Counters only grow, and nothing resets them.
 */
package com.obtaren.msms.consolidated.views.hardware;

import com.obtaren.core.common.util.Util;
import com.obtaren.msms.db.DbObjectTypeEnum;

public class ModuleComplexStatus {

	/**
	 * One counter per status for each type, raised only by addNewStatus. getWorstStatus only tests
	 * whether a counter is above zero. toEncodedString also writes a counter's value, but only
	 * when it is the type's single nonzero counter.
	 */
	private int disksFailedCount        = 0,
			    disksPhaseInCount       = 0,
			    disksPhaseOutCount      = 0,
			    disksReadyCount         = 0;
	
	private int ssdsFailedCount         = 0,
			    ssdsPhaseInCount        = 0,
			    ssdsPhaseOutCount       = 0,
			    ssdsReadyCount          = 0;

    private int servicesFailedCount     = 0,
		        servicesPhaseInCount    = 0,
		        servicesPhaseOutCount   = 0,
		        servicesReadyCount      = 0;

	/**
	 * Starts at OK and is only ever replaced by the result of getMoreSevereStatus, so it also
	 * reflects statuses and types that have no counter here.
	 */
	private HardwareStatusEnum mostSevereStatusInModuleComponents = HardwareStatusEnum.OK;
	
	// Static values
	private static final int COMPLEX_STATUS_COMP_TYPE_INDEX   = 0;
	private static final int COMPLEX_STATUS_COUNT_INDEX       = 1;
	private static final int COMPLEX_STATUS_COMPS_STATUS_INDEX = 2;
	
	/**
	 * An entry is valid only if splitting it on '-' gives exactly this many pieces: type, count
	 * and status. encodeComplexStatusToString writes them in the order of the three index
	 * constants above.
	 */
	private static final int NUM_OF_ENCODED_VALUES = 3;

	/**
	 * 
	 * Add new component status with increment count value
	 * 
	 * @param objectType
	 * @param statusStr
	 * @return
	 */
	public ModuleComplexStatus addNewStatus(DbObjectTypeEnum objectType, String statusStr) {
		// Only FAILED, PHASE_IN, PHASE_OUT and READY raise a counter. Any other status passes
		// through the switch untouched but still reaches the severity update below.
		HardwareStatusEnum status = HardwareStatusEnum.getStatus(statusStr);
		
		// At most one flag is true. A type other than DISK, SSD or SERVICE matches no branch, so
		// no counter moves for it.
		boolean isDisk = objectType.equals(DbObjectTypeEnum.DISK), 
				isSSD  = objectType.equals(DbObjectTypeEnum.SSD),
				isService  = objectType.equals(DbObjectTypeEnum.SERVICE);
		
		switch(status) {
			case FAILED:
			    if (isDisk) {
				    disksFailedCount++;
				} else if (isSSD) {
					ssdsFailedCount++;
				} else if (isService) {
					servicesFailedCount++;
				}
				break;
			case PHASE_IN:
				if (isDisk) {
				    disksPhaseInCount++;
				} else if (isSSD) {
					ssdsPhaseInCount++;
				} else if (isService) {
					servicesPhaseInCount++;
				}
				break;
			case PHASE_OUT:
				if (isDisk) {
				    disksPhaseOutCount++;
				} else if (isSSD) {
					ssdsPhaseOutCount++;
				} else if (isService) {
					servicesPhaseOutCount++;
				}
				break;		
			case READY:
				if (isDisk) {
					disksReadyCount++;
				} else if (isSSD) {
					ssdsReadyCount++;
				} else if (isService) {
					servicesReadyCount++;
				}
				break;
		}

		// Runs on every call, even when no counter moved, so this value can differ from what
		// getStatusForCompenent reports for any one type.
		mostSevereStatusInModuleComponents = HardwareStatusEnum.getMoreSevereStatus(mostSevereStatusInModuleComponents, status);
          	
		// Returns this so calls can be chained.
		return this;
	}
	
	/**
	 * 
	 * Return encoded value that contains of aggreated statuses
	 * 
	 * @return
	 */
	public String toEncodedString() { 
		 
	    // Each type's block walks its counters in the order failed, phase-in, phase-out, ready.
	    // The first nonzero counter gives TYPE-count-status, and any later nonzero counter
	    // overwrites that entry with a count of 0 and MULTIPLE_ISSUES. For example, 2 failed disks
	    // alone give DISK-2 plus FAILED's text, while 1 failed and 3 ready disks give DISK-0 plus
	    // MULTIPLE_ISSUES's text. A type whose counters are all zero adds nothing, and a module
	    // with no counts at all yields an empty string.
	    boolean wasUpdatedDisk = false, wasUpdatedSSD = false, wasUpdatedService = false;
	    
	    // Initialize values
	    
	    String aggregatedStatusDisk = "", aggregatedStatusSSD = "", aggregatedStatusService = "";
	    
	    // Aggregate SSDs values
	    
	    if (ssdsFailedCount > 0) { 	
	    	aggregatedStatusSSD = encodeComplexStatusToString(DbObjectTypeEnum.SSD, ssdsFailedCount, HardwareStatusEnum.FAILED);
	    	wasUpdatedSSD = true;
		}
	    
	    if (ssdsPhaseInCount > 0) {
	    	if (wasUpdatedSSD) {
		    	// Once an entry exists, a count of 0 marks that the type has more than one status,
		    	// so no single count applies.
		    	aggregatedStatusSSD = encodeComplexStatusToString(DbObjectTypeEnum.SSD, 0, HardwareStatusEnum.MULTIPLE_ISSUES);
	    	} else {
	    		aggregatedStatusSSD = encodeComplexStatusToString(DbObjectTypeEnum.SSD, ssdsPhaseInCount, HardwareStatusEnum.PHASE_IN);
	    		wasUpdatedSSD = true;
	    	}
	    }
	    
	    if (ssdsPhaseOutCount > 0) {
	    	if (wasUpdatedSSD) {
		    	aggregatedStatusSSD = encodeComplexStatusToString(DbObjectTypeEnum.SSD, 0, HardwareStatusEnum.MULTIPLE_ISSUES);
	    	} else {
	    		aggregatedStatusSSD = encodeComplexStatusToString(DbObjectTypeEnum.SSD, ssdsPhaseOutCount, HardwareStatusEnum.PHASE_OUT);
	    		wasUpdatedSSD = true;
	    	}
	    }
	    
	    if (ssdsReadyCount > 0) {
	    	if (wasUpdatedSSD) {
		    	aggregatedStatusSSD = encodeComplexStatusToString(DbObjectTypeEnum.SSD, 0, HardwareStatusEnum.MULTIPLE_ISSUES);
	    	} else {
			    aggregatedStatusSSD = encodeComplexStatusToString(DbObjectTypeEnum.SSD, ssdsReadyCount, HardwareStatusEnum.READY);
			    wasUpdatedSSD = true;
	    	}
	    }
	    
	    // Aggregate DISKs values
	    
	    if (disksFailedCount > 0) {
	    	aggregatedStatusDisk =  encodeComplexStatusToString(DbObjectTypeEnum.DISK, disksFailedCount, HardwareStatusEnum.FAILED);
	    	wasUpdatedDisk = true;
	    }
	    
	    if (disksPhaseInCount > 0) {
		    if (wasUpdatedDisk) {
		    	aggregatedStatusDisk = encodeComplexStatusToString(DbObjectTypeEnum.DISK, 0, HardwareStatusEnum.MULTIPLE_ISSUES);
	    	} else {
			    aggregatedStatusDisk = encodeComplexStatusToString(DbObjectTypeEnum.DISK, disksPhaseInCount, HardwareStatusEnum.PHASE_IN);
			    wasUpdatedDisk = true;
		    }
	    }
	    
	    if (disksPhaseOutCount > 0) {
	    	if (wasUpdatedDisk) {
		    	aggregatedStatusDisk = encodeComplexStatusToString(DbObjectTypeEnum.DISK, 0, HardwareStatusEnum.MULTIPLE_ISSUES);
	    	} else {
			    aggregatedStatusDisk = encodeComplexStatusToString(DbObjectTypeEnum.DISK, disksPhaseOutCount, HardwareStatusEnum.PHASE_OUT);
			    wasUpdatedDisk = true;
	    	}
	    }
	    
	    if (disksReadyCount > 0) {
	    	if (wasUpdatedDisk) {
	    		aggregatedStatusDisk = encodeComplexStatusToString(DbObjectTypeEnum.DISK, 0, HardwareStatusEnum.MULTIPLE_ISSUES);
	    	} else {
			    aggregatedStatusDisk = encodeComplexStatusToString(DbObjectTypeEnum.DISK, disksReadyCount, HardwareStatusEnum.READY);
			    wasUpdatedDisk = true;
	    	}
	    }
	    
	    // Aggregate Services values
	    
if (servicesFailedCount > 0) {
	    	
	    	aggregatedStatusService =  encodeComplexStatusToString(DbObjectTypeEnum.SERVICE, servicesFailedCount, HardwareStatusEnum.FAILED);
	    	wasUpdatedService = true;
	    }
	    
	    if (servicesPhaseInCount > 0) {
		    if (wasUpdatedService) {
		    	aggregatedStatusService = encodeComplexStatusToString(DbObjectTypeEnum.SERVICE, 0, HardwareStatusEnum.MULTIPLE_ISSUES);
	    	} else {
			    aggregatedStatusService = encodeComplexStatusToString(DbObjectTypeEnum.SERVICE, servicesPhaseInCount, HardwareStatusEnum.PHASE_IN);
			    wasUpdatedService = true;
		    }
	    }
	    
	    if (servicesPhaseOutCount > 0) {
	    	if (wasUpdatedService) {
		    	aggregatedStatusService = encodeComplexStatusToString(DbObjectTypeEnum.SERVICE, 0, HardwareStatusEnum.MULTIPLE_ISSUES);
	    	} else {
			    aggregatedStatusService = encodeComplexStatusToString(DbObjectTypeEnum.SERVICE, servicesPhaseOutCount, HardwareStatusEnum.PHASE_OUT);
			    wasUpdatedService = true;
	    	}
	    }
	    
	    if (servicesReadyCount > 0) {
	    	if (wasUpdatedService) {
	    		aggregatedStatusService = encodeComplexStatusToString(DbObjectTypeEnum.SERVICE, 0, HardwareStatusEnum.MULTIPLE_ISSUES);
	    	} else {
			    aggregatedStatusService = encodeComplexStatusToString(DbObjectTypeEnum.SERVICE, servicesReadyCount, HardwareStatusEnum.READY);
			    wasUpdatedService = true;
	    	}
	    }
	    
	    // Combine SSD and DISK and services values
	    
	    StringBuffer aggregatedStatus = new StringBuffer();
	    
	    // Entries are joined in the order disk, SSD, service, whatever order they were built in. A
	    // comma goes only between nonempty entries, so with no SSD counts the result is the disk
	    // entry, a comma, then the service entry.
	    if (!Util.isEmpty(aggregatedStatusDisk)) {
	    	aggregatedStatus.append(aggregatedStatusDisk);
	    }
	    
	    if (!Util.isEmpty(aggregatedStatusSSD)) {
	    	if (aggregatedStatus.length() > 0 ) {
	    		aggregatedStatus.append(",");
	    	}
	    	
	    	aggregatedStatus.append(aggregatedStatusSSD);
	    }
	    
	    if (!Util.isEmpty(aggregatedStatusService)) {
	    	if (aggregatedStatus.length() > 0 ) {
	    		aggregatedStatus.append(",");
	    	}
	    	
	    	aggregatedStatus.append(aggregatedStatusService);
	    }
	    
		return aggregatedStatus.toString();
	}
	
	/**
	 * Return worst status of all components of module with its type.
	 * Default status is OK, if module has no counted components of that type.
	 * 
	 * @param componentType
	 * @return
	 */
	public HardwareStatusEnum getStatusForCompenent(DbObjectTypeEnum componentType) {
		
		switch(componentType) {
			case DISK:
			     return getWorstStatus(disksFailedCount,
			    		               disksPhaseInCount,
			    		               disksPhaseOutCount,
			    		               disksReadyCount);
			case SSD:
				 return getWorstStatus(ssdsFailedCount,
	    		                       ssdsPhaseInCount,
	    		                       ssdsPhaseOutCount,
	    		                       ssdsReadyCount);
			case SERVICE:
				return getWorstStatus(servicesFailedCount,
		                              servicesPhaseInCount,
		                              servicesPhaseOutCount,
		                              servicesReadyCount);
			// Any other type has no counters here, so it reports OK.
			default:
				return HardwareStatusEnum.OK;
		}
		
	}
	
	/**
	 * Returns the first status with a nonzero count, ranking FAILED, then PHASE_OUT, then
	 * PHASE_IN, then READY, and OK when all are zero. For example, 1 phase-in and 4 phase-out
	 * disks give PHASE_OUT. Phase-out is checked before phase-in here, the reverse of the order
	 * toEncodedString walks.
	 */
	private HardwareStatusEnum getWorstStatus(int componentFailedCount,
                                              int componentPhaseInCount, 
                                              int componentPhaseOutCount,
                                              int componentReadyCount) {
		
		if (componentFailedCount > 0) {
			return HardwareStatusEnum.FAILED;
		}
		
		if (componentPhaseOutCount > 0) {
			return HardwareStatusEnum.PHASE_OUT;
		}
		
		if (componentPhaseInCount > 0) {
			return HardwareStatusEnum.PHASE_IN;
		}
		
		if (componentReadyCount > 0) {
			return HardwareStatusEnum.READY;
		}
		
		return HardwareStatusEnum.OK;
		
	}
	
	/**
	 * Return most severe status in module 
	 * 
	 * @return
	 */
	public HardwareStatusEnum getMostSevereStatusInModuleComponents() {
		return mostSevereStatusInModuleComponents;
	}
	 
	
    /**
     * Builds one entry from the enum constant name, the count and the status text, joined by '-'.
     * The decoders below read it back only if none of the three parts itself contains '-'.
     */
    private String encodeComplexStatusToString(DbObjectTypeEnum objectType, int count, HardwareStatusEnum status) { 
		
		final String delimiter = "-";
		
		return objectType.name() + delimiter +
			   count             + delimiter +
			   status.getStatus();
		
	}
	
	public static DbObjectTypeEnum getObjectTypeFromEncodedString(String encodedStatus) {
		// Takes one entry, not the whole comma-joined string. A malformed entry gives null here,
		// which is passed on to DbObjectTypeEnum.getObjectType.
		String objectTypeString = getValueFromEncodedString(encodedStatus, COMPLEX_STATUS_COMP_TYPE_INDEX);
				
		return DbObjectTypeEnum.getObjectType(objectTypeString);
	}
	
	public static Integer getCountFromEncodedString(String encodedStatus) {
		String countString = getValueFromEncodedString(encodedStatus, COMPLEX_STATUS_COUNT_INDEX);
		// -1 marks an entry that did not split into three parts. A middle part that is not a
		// number makes Integer.parseInt throw NumberFormatException.
		if (countString == null) {
			return -1;
		} else {
		    return Integer.parseInt(countString);
		}
	}
	
	public static String getAggregatedStatusFromEncodedString(String encodedStatus) {
		// Gives the status text of one entry, or null for a malformed entry.
		return getValueFromEncodedString(encodedStatus, COMPLEX_STATUS_COMPS_STATUS_INDEX);
	}
	
	private static String getValueFromEncodedString(String encodedStatus, int x) {
		// String.split takes a regular expression and drops trailing empty pieces, so an entry
		// ending in '-' yields fewer than three pieces. A whole string with two entries, such as
		// DISK-2-x,SSD-1-y, yields five. Both cases return null.
		String[] values = encodedStatus.split("-");
		
		if (values.length != NUM_OF_ENCODED_VALUES) {
			return null;
		}
				
		// x must be one of the three index constants, so it always falls within the checked
		// length.
		String objectTypeString = values[x];
				
		return objectTypeString;
	}
	
	
}
