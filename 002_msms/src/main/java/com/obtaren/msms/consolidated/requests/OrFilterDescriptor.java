/*
 * Holds a collection of filter descriptors and combines them with OR. getObjectFilter asks each
 * descriptor for its own object filter and wraps the results in one OrObjectFilter. toString,
 * equals and hashCode depend only on the held collection.
 */
package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.OrObjectFilter;

import java.util.ArrayList;
import java.util.Collection;

public class OrFilterDescriptor implements IFilterDescriptor{

	private static final long serialVersionUID = -8308531445600481077L;

	private Collection<IFilterDescriptor> filterDescriptors = null;
	
	public OrFilterDescriptor(){
		
	}
	
	public OrFilterDescriptor(Collection<IFilterDescriptor> filterDescriptors){
		this.filterDescriptors = filterDescriptors;			
	}

	/**
	 * Builds a new list holding exactly the two descriptors, in argument order.
	 */
	public OrFilterDescriptor(IFilterDescriptor filterDesc1, IFilterDescriptor filterDesc2){
		filterDescriptors= new ArrayList<IFilterDescriptor>();
		filterDescriptors.add(filterDesc1);
		filterDescriptors.add(filterDesc2);
	}
	
	@Override
	public IObjectFilter getObjectFilter() {
		Collection<IObjectFilter> filters = new ArrayList<IObjectFilter>();
		// Filters are collected in the collection's iteration order and then passed together to
		// the OrObjectFilter.
		for (IFilterDescriptor filterDescriptor : filterDescriptors){
			filters.add(filterDescriptor.getObjectFilter());
		}
		return new OrObjectFilter(filters);
		
	}
	
	public String toString(){
		StringBuffer str = new StringBuffer();
		str.append("(");
		if (filterDescriptors != null){
			int i= 0;
			for (IFilterDescriptor filterDescriptor : filterDescriptors){
				str.append(filterDescriptor);
				// The separator goes only between elements. For descriptors A, B and C the result
				// is "(A || B || C)", and a null collection gives "()".
				if(i < filterDescriptors.size() -1){
					str.append(" || ");
				}
				i++;
			}
		}
		str.append(")");
		return str.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the collection is hashed, so a null collection gives 31 * 1 + 0 = 31.
		result = prime * result
				+ ((filterDescriptors == null) ? 0 : filterDescriptors.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so a subclass instance never equals an
		// OrFilterDescriptor.
		if (getClass() != obj.getClass())
			return false;
		OrFilterDescriptor other = (OrFilterDescriptor) obj;
		if (filterDescriptors == null) {
			if (other.filterDescriptors != null)
				return false;
		} else if (!filterDescriptors.equals(other.filterDescriptors))
			return false;
		return true;
	}

	

}
