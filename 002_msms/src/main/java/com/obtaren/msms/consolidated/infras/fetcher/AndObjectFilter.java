/*
 * Combines several filters so that an object passes only when each of them passes.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.IMappedFields;

import java.util.ArrayList;
import java.util.Collection;

public class AndObjectFilter implements IObjectFilter {
	
	private Collection<IObjectFilter> filters = null;


	public AndObjectFilter(Collection<IObjectFilter> filters){
		this.filters = filters;
	}

	public AndObjectFilter(IObjectFilter filter1, IObjectFilter filter2){
		this.filters =  new ArrayList<IObjectFilter>();
		filters.add(filter1);
		filters.add(filter2);
	}

	public AndObjectFilter(){
		this.filters =  new ArrayList<IObjectFilter>();
	}

	@Override
	public boolean isPassedFilter(IMappedFields object) {
		// Stops at the first failing filter; with no filters the object passes.
		for ( IObjectFilter filter : filters) {
			if (!filter.isPassedFilter(object)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * When the collection constructor was used, this adds to that same collection, so the caller's
	 * collection changes too.
	 */
	public void addFilter(IObjectFilter filter) {
		filters.add(filter);
	}

}
