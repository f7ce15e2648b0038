package com.obtaren.msms.persistent_database.dbOperations;

import com.obtaren.msms.MishmashMapResponse;

/**
 * Interface that must be implemented by managing classes in the application level.
 * Implemented by CscgAndCssgManager.
 */
public interface DbOperationExecuter {
    
	/**
	 * This Methods perform a certain DB Operation that suppose to change internal data structure
	 * 
	 * @param 	operation DbOperation to be performed
	 * @return	operation result with result desc
	 */
	MishmashMapResponse performDbOperation(DbOperation<?> operation);
	 
}
