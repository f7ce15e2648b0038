package com.obtaren.msms.persistent_database.dbOperations;

/**
 * Interface that needs to be implemented by any type of operation that we want to make a part of DB operation.
 * 
 * Implemented by {@link DbOperationsTypes.CscgOperationType} and {@link DbOperationsTypes.LicenseOperationType}.
 */
public interface DbOperationType {
	/**
	 * Returns the string that describes the name of the action associated with certain operation
	 * 
	 * @return the string that describes the name of certain action.
	 */
	public String name();

}
