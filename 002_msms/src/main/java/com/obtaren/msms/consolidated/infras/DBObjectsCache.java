/*
 * Caches collections of database objects in three maps: by system id then database type, by system
 * id then persistent type, and by persistent type alone across systems. A null result from any get
 * means nothing is cached, because every put ignores a null collection. The outer maps are
 * ConcurrentHashMap, and the inner per-system maps are plain HashMap created on first put.
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBObjectsCache {
	/** first key systemUid, second msmsObjectType**/
	protected Map<String, Map<DbObjectTypeEnum, Collection<IDBObject>>> msmsObjectsCacheMap = new ConcurrentHashMap<String, Map<DbObjectTypeEnum, Collection<IDBObject>>>();

	/** first key systemUid, second persistentDbObjectType**/
	protected Map<String, Map<PersistentDbObjectTypeEnum, Collection<IDBObject>>> persistentCacheMap = new ConcurrentHashMap<String, Map<PersistentDbObjectTypeEnum, Collection<IDBObject>>>();

	/** key - persistent type**/
	protected Map<PersistentDbObjectTypeEnum, Collection<IDBObject>> persistentCrossSystemCacheMap = new ConcurrentHashMap<PersistentDbObjectTypeEnum, Collection<IDBObject>>();

	public DBObjectsCache(){
	}

	/**
	 * Returns null when the system or the type has no entry. A null systemId throws, as
	 * ConcurrentHashMap rejects null keys.
	 */
	public Collection<IDBObject> get(DbObjectTypeEnum dbType, String systemId){
		Collection<IDBObject> res = null;
		Map<DbObjectTypeEnum, Collection<IDBObject>> objectTypeCacheForSystem = msmsObjectsCacheMap.get(systemId);
		if (objectTypeCacheForSystem != null){
			res = objectTypeCacheForSystem.get(dbType);
		}
		return res;
	}

	/**
	 * Replaces any collection stored for the same system and type and keeps the caller's
	 * reference. A null collection leaves the existing entry in place.
	 */
	public void put(DbObjectTypeEnum dbType, String systemId, Collection<IDBObject> objects){
		if (objects != null){
			Map<DbObjectTypeEnum, Collection<IDBObject>> objectTypeCacheForSystem = msmsObjectsCacheMap.get(systemId);
			if (objectTypeCacheForSystem == null){
				objectTypeCacheForSystem = new HashMap<DbObjectTypeEnum, Collection<IDBObject>>();
				msmsObjectsCacheMap.put(systemId, objectTypeCacheForSystem);
			}
			objectTypeCacheForSystem.put(dbType, objects);
		}
	}

	public Collection<IDBObject> get(PersistentDbObjectTypeEnum dbType, String systemId){
		Collection<IDBObject> res = null;
		Map<PersistentDbObjectTypeEnum, Collection<IDBObject>> objectTypeCacheForSystem = persistentCacheMap.get(systemId);
		if (objectTypeCacheForSystem != null){
			res = objectTypeCacheForSystem.get(dbType);
		}
		return res;
	}

	/**
	 * Follows the same rules as the database-type put, applied to the persistent per-system map.
	 */
	public void put(PersistentDbObjectTypeEnum dbType, String systemId, Collection<IDBObject> objects){
		if (objects != null){
			Map<PersistentDbObjectTypeEnum, Collection<IDBObject>> objectTypeCacheForSystem = persistentCacheMap.get(systemId);
			if (objectTypeCacheForSystem == null){
				objectTypeCacheForSystem = new HashMap<PersistentDbObjectTypeEnum, Collection<IDBObject>>();
				persistentCacheMap.put(systemId, objectTypeCacheForSystem);
			}
			objectTypeCacheForSystem.put(dbType, objects);
		}
	}

	/**
	 * Not tied to any system.
	 */
	public Collection<IDBObject> get(PersistentDbObjectTypeEnum dbType){
		return persistentCrossSystemCacheMap.get(dbType);
	}

	public void put(PersistentDbObjectTypeEnum dbType, Collection<IDBObject> objects){
		if (objects != null){
			persistentCrossSystemCacheMap.put(dbType, objects);
		}
	}

	/**
	 * Empties only the per-system database-type map; both persistent caches keep their entries.
	 */
	public synchronized void clear(){
		this.msmsObjectsCacheMap.clear();
	}
}
