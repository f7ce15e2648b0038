/*
 * Describes a filter on one named field: a predicate type, the string to compare against, and the
 * parent object type. getObjectFilter turns these into a filter by asking the PredicatesFactory
 * singleton for a predicate. It then binds that predicate to the field name through
 * ObjectFilterByField. The parent object type appears only in toString, equals and hashCode, not
 * in the filter it builds. equals and hashCode both cover all six instance fields.
 */
package com.obtaren.msms.consolidated.requests;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.fetcher.APredicate;
import com.obtaren.msms.consolidated.infras.fetcher.AbstractObjectFetcher;
import com.obtaren.msms.consolidated.infras.fetcher.IObjectFilter;
import com.obtaren.msms.consolidated.infras.fetcher.ObjectFilterByField;
import com.obtaren.msms.consolidated.infras.fetcher.PredicatesFactory;
import com.obtaren.msms.db.IDBObject;

import java.io.Serializable;

public class ParentBasedFilterDescriptor implements Serializable {

	private static final long serialVersionUID = 3626206420501358778L;
	private CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType = null;
	private String parentFieldName;
	private String filterByString;
	private CommonTypes.PREDICATE_TYPE predicateType;
	private IDBObject objectType;
	private AbstractObjectFetcher.IDBAccess idbAccessor;

	public ParentBasedFilterDescriptor(){
		
	}
	
	/**
	 * Sets four of the six fields. objectType and idbAccessor stay null here, yet they still take
	 * part in equals and hashCode.
	 */
	public ParentBasedFilterDescriptor(CommonTypes.CONSOLIDATED_OBJECT_TYPE parentObjectType, String parentFieldName, String filterByString, CommonTypes.PREDICATE_TYPE predicateType){
		this.parentObjectType = parentObjectType;		
		this.parentFieldName = parentFieldName;
		this.filterByString = filterByString;
		this.predicateType = predicateType;
	}
	
	public IObjectFilter getObjectFilter(){
		// A new predicate and filter are built on every call, so repeated calls return distinct
		// filter objects from the same settings.
		APredicate predicate = PredicatesFactory.instance().create(this.predicateType, this.filterByString);
		// The filter is keyed by parentFieldName alone, and parentObjectType is not passed on.
		IObjectFilter userFilter = new ObjectFilterByField(this.parentFieldName, predicate);
		return userFilter;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("Parent type: ").append(this.parentObjectType);
		sb.append(" Parent field name: ").append(parentFieldName).append(", Filter Value: ").append(filterByString).append(", Predicazte:").append(predicateType);
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the six fields in a fixed order, multiplying by 31 at each step. A null field
		// contributes 0, so an all-null descriptor hashes to 31 to the sixth power.
		result = prime * result
				+ ((filterByString == null) ? 0 : filterByString.hashCode());
		result = prime * result
				+ ((idbAccessor == null) ? 0 : idbAccessor.hashCode());
		result = prime * result
				+ ((objectType == null) ? 0 : objectType.hashCode());
		result = prime * result
				+ ((parentFieldName == null) ? 0 : parentFieldName.hashCode());
		result = prime * result
				+ ((parentObjectType == null) ? 0 : parentObjectType.hashCode());
		result = prime * result
				+ ((predicateType == null) ? 0 : predicateType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ParentBasedFilterDescriptor other = (ParentBasedFilterDescriptor) obj;
		if (filterByString == null) {
			if (other.filterByString != null)
				return false;
		} else if (!filterByString.equals(other.filterByString))
			return false;
		if (idbAccessor == null) {
			if (other.idbAccessor != null)
				return false;
		} else if (!idbAccessor.equals(other.idbAccessor))
			return false;
		if (objectType == null) {
			if (other.objectType != null)
				return false;
		} else if (!objectType.equals(other.objectType))
			return false;
		if (parentFieldName == null) {
			if (other.parentFieldName != null)
				return false;
		} else if (!parentFieldName.equals(other.parentFieldName))
			return false;
		// The enum fields are compared by identity, so two null values count as equal.
		if (parentObjectType != other.parentObjectType)
			return false;
		if (predicateType != other.predicateType)
			return false;
		return true;
	}
	
	

}
