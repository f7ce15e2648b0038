package com.obtaren.msms.engine;

import com.obtaren.msms.db.DbObjectTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * This holds a set of search attributes used by the search engine
 */
public class SearchAttributes implements Serializable {
	
	private Collection<String> machineNames;
	private Collection<DbObjectTypeEnum> objectTypes;
	private String searchString;
	private Map<DbObjectTypeEnum, FilterAttribute> searchFilters;
	

	public SearchAttributes(Collection<String> machineNames, Collection<DbObjectTypeEnum> objectTypes,
			String searchString, Map<DbObjectTypeEnum, FilterAttribute> searchFilters) {
		// The list is copied so that adding CROSS_SYSTEM does not change the caller's collection.
		// Null means no system restriction.
		this.machineNames = machineNames == null ? null : new ArrayList<String>(machineNames);
		this.objectTypes = objectTypes;
		this.searchString = searchString;
		this.searchFilters = searchFilters;

		//Add the CROSS_SYSTEM to list of systems
		if (this.machineNames != null) {
			this.machineNames.add("CROSS_SYSTEM");
		}
	}

	/**
	 * Return true if the specified object attributes pass these search attributes
	 * @param object the object attributes
	 * @return true if the object passes the search
	 */
	public boolean isObjectPassTheSearch(Map<String, String> object) {
		// object_type must be a valid DbObjectTypeEnum constant name, and name and searchString
		// must be non-null. The name test is a case-insensitive substring match. Null filters or
		// types mean no restriction, and CROSS_SYSTEM objects pass any system list.
		FilterAttribute filter = searchFilters==null ? null : searchFilters.get(DbObjectTypeEnum.valueOf(object.get("object_type")));
		String system = object.get("system");
		return (machineNames == null || "CROSS_SYSTEM".equals(system) || machineNames.contains(system)) && 
				(objectTypes==null || objectTypes.contains(DbObjectTypeEnum.valueOf(object.get("object_type")))) && 
				(object.get("name").toLowerCase().contains(searchString.toLowerCase())) && 
				(filter==null || filter.getMethod().match(object.get(filter.getAttName()), filter.getFilter()));
	}


	public Collection<String> getMachineNames() {
		return machineNames;
	}


	public Collection<DbObjectTypeEnum> getObjectTypes() {
		return objectTypes;
	}


	public String getSearchString() {
		return searchString;
	}


	public Map<DbObjectTypeEnum, FilterAttribute> getSearchFilters() {
		return searchFilters;
	}

}
