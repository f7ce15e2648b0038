package com.obtaren.msms.engine;

import com.obtaren.msms.db.IDBObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable filter on one attribute, optionally limited to one system. Equality and hashing
 * cover all five fields.
 */
public class FilterAttribute implements Serializable {

	/**
	 * Keep this value unchanged so instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = -945101707814216742L;

	private String attName;
	private String filter;
	private FilterMethod method;
	private String system;
	private boolean isCaseInsensitive;
	/**
	 * Creates a filter
	 * @param attName
	 * @param filter
	 * @param method
	 */
	public FilterAttribute(String attName, String filter, FilterMethod method) {
		init(attName, filter, method, false, null);
	}

	/**
	 * Creates a filter
	 * @param attName
	 * @param filter
	 * @param method
	 * @param system - filters on a specific system ID
	 */
	public FilterAttribute(String attName, String filter, FilterMethod method, String system) {
		init(attName, filter, method, false, system);
	}
	
	/**
	 * Creates a filter
	 * @param attName
	 * @param filter
	 * @param method
	 * @param isCaseInsensitive - indicates if to perform case insensitive filter
	 */
	public FilterAttribute(String attName, String filter, FilterMethod method, boolean isCaseInsensitive) {
		init(attName, filter, method, isCaseInsensitive, null);
	}

	/**
	 * Creates a filter
	 * @param attName
	 * @param filter
	 * @param method
	 * @param isCaseInsensitive - indicates if to perform case insensitive filter
	 * @param system - filters on a specific system ID
	 */
	public FilterAttribute(String attName, String filter, FilterMethod method, boolean isCaseInsensitive, String system) {
		init(attName, filter, method, isCaseInsensitive, system);
	}
	
	/**
	 * Checks if a db object answers the filter
	 * @param o
	 * @return true if and only if the filter matches the object
	 */
	public boolean isPassFilter(IDBObject o) {
		// A missing field reaches the method as null: most methods then return false, but
		// NOT_EQUALS and NOT_IN return true. The case flag used is this filter's own, applied
		// through getMethod.
		return getMethod().match(o.getFieldValue(attName), filter);
	}

	/**
	 * Checks if a map object answers the filter
	 * @param map
	 * @return true if and only if the filter matches the map
	 */
	public boolean isPassFilter(Map<String, String> map) {
		// Follows the same null and case-flag rules as the IDBObject overload.
		return getMethod().match(map.get(attName), filter);
	}
	
	protected void init(String attName, String filter, FilterMethod method, boolean isCaseInsensitive, String system) {
		this.attName = attName;
		this.filter = filter;
		this.method = method;
		this.isCaseInsensitive = isCaseInsensitive;
		this.system = system;
	}
	
	public String getAttName() {
		return attName;
	}

	public String getFilter() {
		return filter;
	}
	
	/**
	 * FilterMethod constants are singletons, so this flag is seen by every holder of the same
	 * constant on this thread until the next call.
	 */
	public FilterMethod getMethod() {
		// Applies this filter's case sensitivity to the shared method instance
		method.setCaseInsensitive(isCaseInsensitive);
		return method;
	}
	
	public String getSystem() {
		return system;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((attName == null) ? 0 : attName.hashCode());
		result = prime * result + ((filter == null) ? 0 : filter.hashCode());
		// 1231 and 1237 match Boolean.hashCode for true and false.
		result = prime * result + (isCaseInsensitive ? 1231 : 1237);
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		result = prime * result + ((system == null) ? 0 : system.hashCode());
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
		FilterAttribute other = (FilterAttribute) obj;
		if (attName == null) {
			if (other.attName != null)
				return false;
		} else if (!attName.equals(other.attName))
			return false;
		if (filter == null) {
			if (other.filter != null)
				return false;
		} else if (!filter.equals(other.filter))
			return false;
		if (isCaseInsensitive != other.isCaseInsensitive)
			return false;
		// Enum constants are singletons, so identity comparison is exact.
		if (method != other.method)
			return false;
		if (system == null) {
			if (other.system != null)
				return false;
		} else if (!system.equals(other.system))
			return false;
		return true;
	}
}
