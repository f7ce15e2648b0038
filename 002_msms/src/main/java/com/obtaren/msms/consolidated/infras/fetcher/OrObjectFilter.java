/*
 * Combines filters with logical OR and stops at the first one that passes; with no filters it
 * rejects every object.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.IMappedFields;

import java.util.ArrayList;
import java.util.Collection;

public class OrObjectFilter implements IObjectFilter {

	private Collection<IObjectFilter> filters = null;

	public OrObjectFilter() {
	    this.filters = new ArrayList<IObjectFilter>();
	}
	
	public OrObjectFilter(Collection<IObjectFilter> filters) {
		// Uses the caller's collection directly, so addFilter adds to it and it must support add.
		this.filters = filters;
	}

	public OrObjectFilter(IObjectFilter filter1, IObjectFilter filter2) {
	    this.filters = new ArrayList<IObjectFilter>();
        this.filters.add(filter1);
        this.filters.add(filter2);
    }

    @Override
	public boolean isPassedFilter(IMappedFields object) {
		for (IObjectFilter filter : this.filters) {
			if (filter.isPassedFilter(object)) {
				return true;
			}
		}

		return false;
	}

	public void addFilter(IObjectFilter filter) {
		this.filters.add(filter);
	}
}
