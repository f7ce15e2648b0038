/*
 * Database-specific hooks that classify a failed statement's SQLException as table or index
 * already existing and decide what follows a failed attempt, plus the shared retry counts used by
 * the retry loops.
 */
package com.obtaren.msms.persistent_database.infra;

import java.sql.SQLException;

public abstract class APersistentDBErrorsHandler {
	
	/**
	 * Public and not final, and read on every loop pass, so changing a count affects later calls.
	 */
	public static Integer NU8MBER_OF_FETCH_RETRIES = 3;
	public static Integer NU8MBER_OF_UPDATE_RETRIES = 3;
	public static Integer NU8MBER_OF_BACKUP_RETRIES = 3;
	
	public abstract boolean isTableAlreadyExists(SQLException e);
	
	public abstract boolean isIndexAlreadyExists(SQLException e);
	
	public abstract void handleSQLExecutionException(SQLException e, 
											PersistentDBConnection con, boolean isLastAttempt) throws SQLException; 

}
