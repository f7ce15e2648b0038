/*
 * Wires the Derby query generator, errors handler and tables creator into the generic DB
 * utilities, and builds a fetcher from them over the given connection pool. It also backs up the
 * database by calling Derby's backup procedure on a pooled connection, trying again after
 * connection-level failures.
 */
package com.obtaren.msms.persistent_database.derby;

import com.obtaren.msms.persistent_database.PersistentDBBackupParams;
import com.obtaren.msms.persistent_database.infra.APersistentDBErrorsHandler;
import com.obtaren.msms.persistent_database.infra.APersistentDBUtils;
import com.obtaren.msms.persistent_database.infra.APersistentTablesCreator;
import com.obtaren.msms.persistent_database.infra.IPersistentDBConnectionsPool;
import com.obtaren.msms.persistent_database.infra.PersistentDBConnection;
import com.obtaren.msms.persistent_database.infra.PersistentDBFetcher;
import com.obtaren.msms.persistent_database.infra.PersistentDBHelper;
import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Derby implementation of DBUtils
 */
public class DerbyDBUtils extends APersistentDBUtils {
	private static final Logger log = Logger.getLogger(DerbyDBUtils.class);
	private APersistentDBErrorsHandler errorsHandler = new DerbyErrorsHandler();
	/**
	 * Field initializers run after the super constructor, so dbConnectionsPool is already set
	 * here, and errorsHandler is declared above so it is non-null when passed in.
	 */
	private APersistentTablesCreator tablesCreator = new DerbyTablesCreator(dbConnectionsPool, errorsHandler);

	public DerbyDBUtils(IPersistentDBConnectionsPool dbConnectionsPool) {
		super(dbConnectionsPool);
		// Built in the constructor body, after the field initializers have run, so
		// getErrorsHandler returns a non-null handler.
		fetcher = new PersistentDBFetcher(getQueriesBuilder(), dbConnectionsPool, getErrorsHandler());
	}

	@Override
	protected AQueriesGenerator getQueriesBuilder() {
		return DerbyDBQueriesGenerator.instance();
	}

	@Override
	protected APersistentDBErrorsHandler getErrorsHandler() {
		return errorsHandler;
	}

	@Override
	protected APersistentTablesCreator getTablesCreator() {
		return tablesCreator;
	}
	
	@Override
	/**
	 * backup DB
	 */
	public void backupDatabase(PersistentDBBackupParams backupParams) throws SQLException {
		String backupDir = backupParams.getBackupDir();
		// Each pass takes a fresh connection, and a failure goes to the errors handler, which
		// rethrows unless the connection became inactive before the final attempt; in that case
		// the loop tries again.
		for (int i = 1; i <= APersistentDBErrorsHandler.NU8MBER_OF_UPDATE_RETRIES; ++i) {
			PersistentDBConnection con = null;
			PreparedStatement prepStmt = null;
			try {
				con = dbConnectionsPool.getConnection();
				prepStmt = con.prepareStatement(DerbyDBQueriesGenerator.BACKUP_DB_QUERY);
				prepStmt.setString(1, backupDir);
				prepStmt.execute();
				con.commit();
			} catch (SQLException e) {
				log.error("Failed to backup derby database (query: " + DerbyDBQueriesGenerator.BACKUP_DB_QUERY
						+ " folder: " + backupDir + ") " + " attempt=" + i, e);
				boolean isLastAttempt = i == APersistentDBErrorsHandler.NU8MBER_OF_BACKUP_RETRIES;
				getErrorsHandler().handleSQLExecutionException(e, con, isLastAttempt);
				continue;
			} finally {
				PersistentDBHelper.instance().closePrepoaredStatement(prepStmt);
				dbConnectionsPool.releaseConnection(con);
			}

			// Reached only after a successful commit, which ends the retries.
			break;
		}

	}

}
