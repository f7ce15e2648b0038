/*
 * Takes original and result collections, returns nothing, and exposes passed-filter and total
 * counts.
 */
package com.obtaren.msms.consolidated.infras;

import java.util.Collection;

public interface IObjectsCollectionProcessor {
	public void process(Collection<ConsolidatedObject> original_objects, 
			Collection<ConsolidatedObject> result_objects);

	int getPassedFilterCount();
	int getTotalCount();
	
}
