/*
 * Supplies the Derby form of the shared query generator: it plugs in the Derby type names and
 * holds the system procedure call that backs up the database.
 */
package com.obtaren.msms.persistent_database.derby;

import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;
import com.obtaren.msms.persistent_database.queries.IDBDataTypes;

/**
 * Derby database queries generator
 */
public class DerbyDBQueriesGenerator extends AQueriesGenerator {

	private static AQueriesGenerator instance = new DerbyDBQueriesGenerator();

	public static AQueriesGenerator instance() {
		return instance;
	}
	
	/**
	 * The single parameter is the target directory, which DerbyDBUtils.backupDatabase binds before
	 * it runs the call.
	 */
	public static final String BACKUP_DB_QUERY = "call syscs_util.syscs_backup_database(?)";
	
	@Override
	public IDBDataTypes getDBDataTypes() {
		return DerbyDBDataTypes.instance();
	}

	private DerbyDBQueriesGenerator(){}

}
