/*
 * Runs a list of actions as one unit of work with retries: each attempt takes a connection from
 * the pool, executes every action in insertion order on it and commits, returning on the first
 * success. A failure is logged and passed to the errors handler along with whether it was the
 * final attempt, and the connection is released after every attempt.
 */
package com.obtaren.msms.persistent_database.transactions;

import com.obtaren.msms.persistent_database.infra.APersistentDBErrorsHandler;
import com.obtaren.msms.persistent_database.infra.IPersistentDBConnectionsPool;
import com.obtaren.msms.persistent_database.infra.PersistentDBConnection;
import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DBTransactionBatch {

	private static final Logger log = Logger.getLogger(DBTransactionBatch.class);

	private List<APersistentDBAction> dbActions = new ArrayList<APersistentDBAction>();

	/**
	 * Null actions are ignored.
	 */
	public void addDBAction(APersistentDBAction action) {
		if (action != null)
			dbActions.add(action);
	}

	/**
	 * Execute all DB Actions defined in this Batch.
	 */
	public void executeBatch(AQueriesGenerator queriesGeerator, IPersistentDBConnectionsPool connectionsPool, 
			APersistentDBErrorsHandler errorsHandler) throws SQLException
	{
		for (int attempt = 1; attempt <= APersistentDBErrorsHandler.NU8MBER_OF_UPDATE_RETRIES;	attempt++)
		{
			PersistentDBConnection con = null;
			try
			{
				con = connectionsPool.getConnection();

				for (APersistentDBAction action : dbActions) {
					action.execute(queriesGeerator, con);
				}

				//commit changes
				con.commit();
				
				return;
			}
			catch (SQLException e)
			{
				log.error("Failed to execute Transaction Batch attempt=" + attempt, e);

				boolean isLastAttempt = (attempt == APersistentDBErrorsHandler.NU8MBER_OF_UPDATE_RETRIES);

				// If the handler does not throw, the loop moves on to the next attempt; after the
				// last one the method returns without an exception.
				errorsHandler.handleSQLExecutionException(e, con, isLastAttempt);
			}
			finally
			{
				// Runs on success and failure alike; con may still be null if getConnection
				// failed.
				connectionsPool.releaseConnection(con);
			}
		}
	}
}
