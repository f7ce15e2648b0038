/*
 * Stores string key-value pairs as rows of the HASH_MAP table, reached through one shared
 * instance. The instance is created by init, which also creates the table. get selects the value
 * column where the key matches, remove deletes by key, and put chooses between an insert and an
 * update based on what get returns.
 */
package com.obtaren.msms.persistent_database.utils;

import com.obtaren.msms.persistent_database.infra.APersistentDBUtils;
import com.obtaren.msms.persistent_database.infra.APersistentDatabase;
import com.obtaren.msms.persistent_database.transactions.APersistentDBAction;
import com.obtaren.msms.persistent_database.transactions.PersistentDBDelete;
import com.obtaren.msms.persistent_database.transactions.PersistentDBInsert;
import com.obtaren.msms.persistent_database.transactions.PersistentDBUpdate;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PersistentHashMap {

	
	private final static Logger log = Logger.getLogger(PersistentHashMap.class);
	
	
	private static PersistentHashMap instance = null;
	public static PersistentHashMap instance() {
		return instance;
	}
	
	/**
	 * Replaces any earlier instance; instance() returns null until this has been called.
	 */
	public static void init(APersistentDatabase database) {
		instance = new PersistentHashMap(database);
	}
	

	private APersistentDBUtils dbUtils = null;


	private PersistentHashMap(APersistentDatabase database) {

		this.dbUtils = database.getDBUtils();
		// A failure here is only logged and the instance is still built.
		try {
			dbUtils.createTableIfNotExists(DBTableHashMap.instance());
		} catch (SQLException e) {
			log.error("Failed to create Persistent HashMap", e);
		}
	}

	public String get(String key) throws SQLException {


		Map<String, Object> condMap = createSingleObjectMap(DBTableHashMap.KEY, key);

		List<Map<String,Object>> res = dbUtils.fetchFromTable(DBTableHashMap.instance(), Arrays.asList(DBTableHashMap.VALUE), condMap);

		// No row means the key is absent. Since the key is the primary key, at most one row is
		// expected, so only the first is read.
		if (res.isEmpty())
			return null;
		else
			return (String)res.get(0).get(DBTableHashMap.VALUE);
	}

	public synchronized void remove(String key) throws SQLException {
		Map<String, Object> condMap = createSingleObjectMap(DBTableHashMap.KEY, key);
		PersistentDBDelete deleteAction = new PersistentDBDelete(DBTableHashMap.instance(), condMap);
		dbUtils.executeDBAction(deleteAction);
	}
	
	

	/**
	 * Synchronized with remove so this read-then-write pair does not interleave with another put
	 * or remove; get alone is unsynchronized.
	 */
	public synchronized void put(String key, String value) throws SQLException {

		String currentVal = get(key);

		Map<String, Object> valuesMap = createSingleObjectMap(DBTableHashMap.VALUE, value);

		APersistentDBAction action = null;
		if (currentVal == null) {
			// An insert must carry the key column, while an update uses the key only as its
			// condition.
			valuesMap.put(DBTableHashMap.KEY, key);
			action = new PersistentDBInsert(DBTableHashMap.instance(), valuesMap);
		} else {
			Map<String, Object> condMap = createSingleObjectMap(DBTableHashMap.KEY, key);
			action = new PersistentDBUpdate(DBTableHashMap.instance(), valuesMap,condMap);
		}
		
		dbUtils.executeDBAction(action);
	}


	private Map<String, Object> createSingleObjectMap(String key, String value) {

		Map<String, Object> res = new HashMap<String, Object>();
		res.put(key, value);
		return res;
	}

}
