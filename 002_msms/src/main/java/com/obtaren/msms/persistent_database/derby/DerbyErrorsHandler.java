/*
 * Sorts Derby SQL errors for the generic persistence layer. A connection-level failure marks the
 * pooled connection inactive and allows a retry, while any other failure rolls back and rethrows.
 * SQLState codes are matched to recognise indexes or objects that already exist.
 */
package com.obtaren.msms.persistent_database.derby;

import com.obtaren.msms.persistent_database.infra.APersistentDBErrorsHandler;
import com.obtaren.msms.persistent_database.infra.PersistentDBConnection;

import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;

import org.apache.log4j.Logger;

/**
 * derby specific error handler
 */
public class DerbyErrorsHandler extends APersistentDBErrorsHandler {
	private static final Logger log = Logger.getLogger(DerbyErrorsHandler.class);

	// table or view doesnt exists
	public static String TABLE_OR_VIEW_DOES_NOT_EXISTS_ERROR = "42X05";

	public static String INDEX_ALREADY_EXISTS_ERROR = "01504";

	// object (e.g. index) already exists in schema
	public static String OBJECT_ALREADY_EXISTS_ERROR = "X0Y32";

	@Override
	public void handleSQLExecutionException(SQLException e, PersistentDBConnection con, boolean isLastAttempt)
			throws SQLException {
		// Connection-level errors are the only kind that can be retried: before the last attempt
		// the method returns normally, so the caller's loop can go round again.
		boolean isAlive = e instanceof SQLNonTransientConnectionException;
		if (isAlive) {
			Thread.interrupted(); // clear the thread's interrupted status
			log.warn("Conection became disabled. Will retry. ", e);
			con.setNonActive();
			Thread.interrupted(); // clear the thread's interrupted status
			if (isLastAttempt) {
				throw e;
			}
		} else {
			// Other errors are never retried: the transaction is rolled back when a connection
			// exists, and the exception propagates in either case.
			if (con != null) {
				con.rollback();
			} else {
				log.error("Connection shouldn't be null!");
			}
			throw e;
		}

	}

	public boolean isInactiveConnection(SQLException e) {
		boolean res = e instanceof SQLNonTransientConnectionException;
		return res;
	}

	@Override
	public boolean isTableAlreadyExists(SQLException e) {
		boolean res = false;
		if (e instanceof SQLSyntaxErrorException) {
			String errorCode = ((SQLSyntaxErrorException) e).getSQLState();
			res = TABLE_OR_VIEW_DOES_NOT_EXISTS_ERROR.equalsIgnoreCase(errorCode);
		}
		return res;
	}
	
	@Override
	public boolean isIndexAlreadyExists(SQLException e) {
		boolean res = false;
		String errorCode = e.getSQLState();
		// The comparison ignores case, and a null SQLState matches neither code, so the method
		// returns false.
		res = INDEX_ALREADY_EXISTS_ERROR.equalsIgnoreCase(errorCode)
				|| OBJECT_ALREADY_EXISTS_ERROR.equalsIgnoreCase(errorCode);
		return res;
	}

}
