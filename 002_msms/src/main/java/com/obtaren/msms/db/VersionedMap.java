/*
 * Stores values by key and by version range, each key leading to a TreeMap from VersionRange to
 * value. A single version is stored as the range v..v, and a put without a version uses
 * VersionRange.ALL. A put with an equal range replaces the old value. get scans a key's ranges in
 * TreeMap order and returns the value of the first range that includes the version; if none does,
 * it throws MsmsIncompatibleVersionException. Subclasses can add entries by overriding initMap.
 */
package com.obtaren.msms.db;

import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsIncompatibleVersionException;
import com.obtaren.core.state.VersionRange;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A hierarchical map indexed by two variables: key and Version.
 * It is used to store map data according to a specific version number.
 * The map data resolves the TABLE of "range<V1,V2> of key" To "Type"
 * 
 * 
 */
public class VersionedMap<KeyType, ValueType> {

	private final Map<KeyType,Map<VersionRange,ValueType>> mapping;

	public VersionedMap() {
		this.mapping = new HashMap<KeyType,Map<VersionRange,ValueType>>();
		// initMap runs inside this constructor, after mapping is set but before any subclass field
		// initializers, so an override may rely only on put and mapping.
		initMap();
	}

	protected void initMap() {
		// intentionally empty
	}

	private TreeMap<VersionRange,ValueType> newVersionAndType(VersionRange vr, ValueType value) {
		TreeMap<VersionRange,ValueType> map = 
			new TreeMap<VersionRange,ValueType>();
		
		map.put(vr, value);
		return map;
	}
	
	public void put(VersionRange vr, KeyType key, ValueType objectType) {

		Map<VersionRange,ValueType> map = this.mapping.get(key);

		if (null == map) {
			map = newVersionAndType(vr, objectType);
		}
		
		this.mapping.put(key, addVersionRange(map, objectType, vr));
	}
	
	public void put(VersionRange.Version v, KeyType key, ValueType objectType) {

		Map<VersionRange,ValueType> map = this.mapping.get(key);
		VersionRange vr = new VersionRange(v,v);
		
		if (null == map) {
			map = newVersionAndType(vr, objectType);
		}
		
		this.mapping.put(key, addVersionRange(map, objectType, vr));
	}
	
	
	public void put(KeyType key, ValueType objectType) {
		put(VersionRange.ALL, key, objectType);
	}
	
	private Map<VersionRange,ValueType> addVersionRange(
			Map<VersionRange,ValueType> map,
			ValueType value,
			VersionRange vr) {
		
		map.put(vr,value);
		return map;
	}
	
	public ValueType get(VersionRange.Version v, KeyType key) throws MsmsException {

		// Overlapping ranges resolve to whichever comes first in VersionRange order. A key that
		// was never put makes mapping.get return null, so the loop throws NullPointerException
		// rather than the version exception.
		for (VersionRange vr : mapping.get(key).keySet()) {
			if (vr.includes(v)) {
				return mapping.get(key).get(vr);
			}
		}
		throw new MsmsIncompatibleVersionException(
				"Node not known for version. |" + key +"|, |" + v + "|");
	}
	
	public ValueType get(KeyType key) throws MsmsException {
		// Looks up with VersionRange.OMEGA, so only ranges that include it match.
		return get(VersionRange.OMEGA, key);
	}
}
