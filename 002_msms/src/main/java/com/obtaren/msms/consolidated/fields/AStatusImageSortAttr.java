/*
 * Template for status-based sort keys. computeValue reads the active and sync_progress fields,
 * passes the parsed progress to the subclass's calculatePriority, and returns the resulting
 * integer as a decimal string. ErrorStatusForSort maps error literals to constants whose
 * declaration order subclasses use as a rank.
 */
package com.obtaren.msms.consolidated.fields;

import com.obtaren.core.common.util.Util;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.fetcher.ComputedSortAttModifier;

import org.apache.log4j.Logger;

public abstract class AStatusImageSortAttr implements ComputedSortAttModifier.IComputedSortAtt {

    private static Logger log = Logger
	    .getLogger(AStatusImageSortAttr.class);

    @Override
    public String computeValue(ConsolidatedObject object) {
	String isActiveAsString = object.getFieldValue("active");
	// Without an active field no priority is computed, so calculatePriority only runs for objects
	// that carry one.
	if (isActiveAsString == null) {
	    return null;
	}
	String progressStr = object.getFieldValue("sync_progress");
	int syncProgress = 0;
	if (!Util.isEmpty(progressStr)) {
	    try {
		syncProgress = Integer.parseInt(progressStr);
	    } catch (NumberFormatException e) {
		log.debug("Non-numeric field sync_progress value received "
			+ progressStr);
	    }
	}
	return Integer.toString(calculatePriority(object, syncProgress));
    }

    protected abstract int calculatePriority(ConsolidatedObject object,
	    int syncProgress);

    public enum ErrorStatusForSort {
	NO_ERROR("No_Error"), UNKNOWN_ERROR("Unknown"),
	CONFIG_ERROR("Configuration_Error"), SECONDARY_POOL_EXHAUSTED(
		"Secondary_Pool_Exhausted"), MASTER_POOL_EXHAUSTED(
		"Master_Pool_Exhausted"), NO_THIN_PROV_RESOURCES(
		"No_Thin_Provisioning_Resources");

	String name;

	@Override
	public String toString() {
	    return name;
	}

	ErrorStatusForSort(String name) {
	    this.name = name;
	}

	/**
	 * Matching is exact and case-sensitive; null or any unlisted literal yields UNKNOWN_ERROR.
	 */
	public static ErrorStatusForSort getEnumFromLiteral(String syncStatus) {
	    for (ErrorStatusForSort status : ErrorStatusForSort.values()) {
		if (status.toString().equals(syncStatus)) {
		    return status;
		}
	    }
	    return ErrorStatusForSort.UNKNOWN_ERROR;
	}
    }
}
