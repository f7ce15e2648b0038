/*
 * Holds the singleton embedded Derby database. The instance loads the embedded driver when it is
 * built, opens JDBC connections to a database whose name comes from the MSMS configuration, and
 * hands out the Derby query generator and DB utilities.
 */
package com.obtaren.msms.persistent_database.derby;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.persistent_database.infra.APersistentDBUtils;
import com.obtaren.msms.persistent_database.infra.APersistentDatabase;
import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Derby database
 */
public class DerbyDatabase extends APersistentDatabase {

	private static final Logger log = Logger.getLogger(DerbyDatabase.class);

	public static final String DERBY_DB_NAME = "derby_db_name";

	/**
	 * Static fields initialize in textual order, so this must stay above JDBC_URL; without the
	 * property the name is MSMS_DB.
	 */
	protected static String dbName = MSMSConf.getConf().getProperty(DERBY_DB_NAME, "MSMS_DB");

	public static final String JDBC_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	/**
	 * With the default name this is jdbc:derby:MSMS_DB;create=true, and create=true makes Derby
	 * create the database on first connect.
	 */
	public static final String JDBC_URL = "jdbc:derby:" + dbName + ";create=true";

	private static DerbyDatabase instance = new DerbyDatabase();

	public static DerbyDatabase instance() {
		return instance;
	}

	private AQueriesGenerator queriesGenerator = DerbyDBQueriesGenerator.instance();
	/**
	 * This database is passed in as the connection pool that the utilities draw from.
	 */
	private APersistentDBUtils dbHelper = new DerbyDBUtils(this);

	@Override
	public AQueriesGenerator getQueriesGenerator() {
		return queriesGenerator;
	}

	@Override
	public APersistentDBUtils getDBUtils() {
		return dbHelper;
	}

	@Override
	protected void initDriver() {
		try {
			Class.forName(JDBC_DRIVER);
		} catch (ClassNotFoundException e) {
			// A failure is only logged, so construction goes on and the error surfaces when a
			// connection is first requested.
			log.error("Failed to init Derby DB driver. ", e);
		}
	}

	@Override
	protected Connection createJdbcConnection() throws SQLException {
		Connection con = null;
		con = DriverManager.getConnection(JDBC_URL);
		return con;
	}

	private DerbyDatabase() {
		initDriver();
	}
}
