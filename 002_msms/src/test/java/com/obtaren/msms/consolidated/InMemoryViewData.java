/*
 * Keeps table rows in memory for the view-processor tests: per-system rows keyed by a
 * "systemId/type" string, cross-system rows keyed by their persistent type, and a map from
 * persistent id to system id. Builder calls return this, so a test fills the data in one chain. A
 * processor's overridden DB methods read it back through objects, object, crossSystemObjects and
 * systemIdByPersistentId. Each row is a DBObject built from name/value pairs, with its "id" field
 * as the object id. Lookups on unknown keys give an empty list rather than null.
 */
package com.obtaren.msms.consolidated;

import com.obtaren.msms.consolidated.infras.MultiSystemsTaskLauncher;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.ndb.DBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test data for the view processors: the rows a processor would read from the in-memory DB, per
 * system and type, and the cross-system (persistent) rows. The processors under test read them
 * through their DB-access methods, which the tests route here.
 */
public class InMemoryViewData {

	/**
	 * The key is systemId + "/" + the type's toString, so add and objects must build it the same
	 * way.
	 */
	private Map<String, List<IDBObject>> rows = new HashMap<>();
	private Map<PersistentDbObjectTypeEnum, List<IDBObject>> crossSystemRows = new HashMap<>();
	private Map<String, String> systemIdByPersistentId = new HashMap<>();

	/** Adds a row; fields are given as name, value pairs and must include "id". */
	public InMemoryViewData add(String systemId, DbObjectTypeEnum type, String... fields) {
		list(rows, systemId + "/" + type).add(row(type, fields));
		return this;
	}

	public InMemoryViewData addCrossSystem(PersistentDbObjectTypeEnum type, String... fields) {
		List<IDBObject> list = crossSystemRows.get(type);
		if (list == null) {
			list = new ArrayList<>();
			crossSystemRows.put(type, list);
		}
		// Cross-system rows get a null DbObjectTypeEnum; they are told apart only by the
		// persistent type they are stored under.
		list.add(row(null, fields));
		return this;
	}

	public InMemoryViewData mapPersistentId(String persistentId, String systemId) {
		systemIdByPersistentId.put(persistentId, systemId);
		return this;
	}

	public Collection<IDBObject> objects(String systemId, DbObjectTypeEnum type) {
		List<IDBObject> list = rows.get(systemId + "/" + type);
		// The empty list returned for a missing key is not stored in the map, so adding to it adds
		// no rows.
		return list == null ? new ArrayList<IDBObject>() : list;
	}

	public IDBObject object(String systemId, DbObjectTypeEnum type, String id) {
		for (IDBObject object : objects(systemId, type)) {
			// A null id never matches, and when ids repeat the first row added wins; the scan is
			// linear over that system's rows of that type.
			if (id != null && id.equals(object.getObjectId())) {
				return object;
			}
		}
		return null;
	}

	public Collection<IDBObject> crossSystemObjects(PersistentDbObjectTypeEnum type) {
		List<IDBObject> list = crossSystemRows.get(type);
		return list == null ? new ArrayList<IDBObject>() : list;
	}

	public String systemIdByPersistentId(String persistentId) {
		return systemIdByPersistentId.get(persistentId);
	}

	/** Organizes the systems one after the other on the calling thread (one task, no scheduler). */
	public static void organizeOnThisThread(Collection<String> systems, MultiSystemsTaskLauncher.ISystemTask task) {
		new MultiSystemsTaskLauncher(systems, task, null, 1, null).execute();
	}

	private static IDBObject row(DbObjectTypeEnum type, String... fields) {
		Map<String, String> map = new HashMap<>();
		// Reads the fields two at a time. For example ("id","11","name","cgA") gives {id=11,
		// name=cgA}. A trailing name with no value is dropped, and a repeated name keeps its last
		// value.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			map.put(fields[i], fields[i + 1]);
		}
		// A row given without an "id" pair gets a null object id and so is never found by
		// object().
		return new DBObject(map, map.get("id"), type);
	}

	private static List<IDBObject> list(Map<String, List<IDBObject>> map, String key) {
		List<IDBObject> list = map.get(key);
		if (list == null) {
			list = new ArrayList<>();
			map.put(key, list);
		}
		return list;
	}
}
