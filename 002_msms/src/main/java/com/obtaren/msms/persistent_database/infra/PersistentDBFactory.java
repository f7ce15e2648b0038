/*
 * Returns the process-wide database chosen by the db_type setting, which is read once at class
 * load with derby as the default. The first call builds the database. An unrecognised type logs an
 * error and returns null, and later calls repeat the lookup because nothing was stored.
 */
package com.obtaren.msms.persistent_database.infra;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.persistent_database.derby.DerbyDatabase;

import org.apache.log4j.Logger;

public class PersistentDBFactory {
	
	private static final Logger log = Logger.getLogger(PersistentDBFactory.class);
	
	public static final String DERBY_DB = "derby";
	public static final String DB_TYPE_PARAM = "db_type";
	
	private static String dbType = MSMSConf.getConf().getProperty(DB_TYPE_PARAM, DERBY_DB);
	private static APersistentDatabase database = null;
	
	public static APersistentDatabase getDatabase() {
		if (database != null) {
			return database;
		}
		switch (dbType) {
		case DERBY_DB:
			database = DerbyDatabase.instance();
			break;
		default:
			log.error("Ilegal Database type specified " + dbType + "(parameter: " + DB_TYPE_PARAM + ")");
		}
		return database;
	}
}
