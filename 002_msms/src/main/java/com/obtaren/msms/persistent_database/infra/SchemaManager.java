/*
 * Keeps the database schema in line with the db_version of the running build, storing the applied
 * version in PersistentHashMap under SCHEMA_VERSION. Tables are created in the enum's create order
 * and dropped in the reverse order.
 */
package com.obtaren.msms.persistent_database.infra;

import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;
import com.obtaren.msms.persistent_database.utils.PersistentHashMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class SchemaManager {
	private static final Logger log = Logger.getLogger(SchemaManager.class);
	private static final String SCHEMA_VERSION = "SCHEMA_VERSION";
	private static final String SCHEMA_VERSION_BACKUP = "SCHEMA_VERSION_BACKUP";
	private APersistentDBUtils dbUtils = null;

	public SchemaManager(APersistentDBUtils dbUtils){
		this.dbUtils = dbUtils;
	}

	/**
	 * When the stored version equals db_version, only missing tables are created and indexes are
	 * skipped. Otherwise the old version moves to SCHEMA_VERSION_BACKUP, missing tables are
	 * created, and every table with indexes, existing ones included, gets createTableIndexes. An
	 * index failure is logged and the loop continues; a table-creation failure propagates.
	 */
	public void createOrUpdateSchema() throws SQLException {
		log.info("Schema create/update start");
		PersistentHashMap hashMap = PersistentHashMap.instance();
		String dbVersion = PersistentDBHelper.instance().getDbVersion();
		String currentSchemaVersion = hashMap.get(SCHEMA_VERSION);
		boolean schemaAlreadyUpdated = false;
		boolean indexesFailed = false;
		if (currentSchemaVersion != null && currentSchemaVersion.equals(dbVersion)) {
			log.info("Schema already created/updated");
			schemaAlreadyUpdated = true;
		}
		// we now delete the old schema version and set it to be old
		if (!schemaAlreadyUpdated && currentSchemaVersion != null) {
			hashMap.put(SCHEMA_VERSION_BACKUP, currentSchemaVersion); // backup version
			hashMap.remove(SCHEMA_VERSION);
		}
		List<PersistentDbObjectTypeEnum> tableTypes = PersistentDbObjectTypeEnum.getTablesInCreateOrder();
		for (PersistentDbObjectTypeEnum tableType : tableTypes) {
			APersistentDBTable table = tableType.getTable();
			if (!dbUtils.isTableExist(table.getTableName())) {
				log.info("Creating table: " + table);
				dbUtils.createTable(table);
			} 
			if(!schemaAlreadyUpdated && !table.getIndexes().isEmpty()) {
				log.info("Creating indexes on table: " + table);
				try {
					dbUtils.createTableIndexes(table);
				}catch(SQLException e) {
					log.error("Failed to create indexes on table " + table, e);
					indexesFailed = true;
				}
			}
		}
		// Written only after every table has been handled, and not when an index failed, so the
		// next run redoes the index step.
		if (!schemaAlreadyUpdated && !indexesFailed) {
			hashMap.put(SCHEMA_VERSION, dbVersion);
			hashMap.remove(SCHEMA_VERSION_BACKUP);
		}
		log.info("Schema create/update done");
	}

	/**
	 * Both version keys are removed before any drop, so a later createOrUpdateSchema treats the
	 * schema as not yet at any version even if a drop fails partway.
	 */
	public void dropSchema() throws SQLException {
		PersistentHashMap hashMap = PersistentHashMap.instance();
		hashMap.remove(SCHEMA_VERSION);
		hashMap.remove(SCHEMA_VERSION_BACKUP);
		List<PersistentDbObjectTypeEnum> tablesInCreateOrder = PersistentDbObjectTypeEnum.getTablesInCreateOrder();
		List<PersistentDbObjectTypeEnum> allTablesInDeleteOrder = new ArrayList<>(tablesInCreateOrder);
		Collections.reverse(allTablesInDeleteOrder);
		for (PersistentDbObjectTypeEnum tableType : allTablesInDeleteOrder) {
			dbUtils.dropTableIfExists(tableType.getTable().getTableName());
		}
	}
}
