/*
 * Enum holders for the type parameter of McOperation, one enum per operation family, each with a
 * single value.
 */
package com.obtaren.operationsManager.operations;

/**
 * The types of the mass-configuration operations.
 */
public class OperationsTypes {

	/**
	 * Operations on 3-way mirrors.
	 */
	public enum XMirrorOperationType {
		/** define a 3-way mirror on the master, optionally with the standby mirror */
		CREATE
	}

	/**
	 * Operations on cross-system consistency groups.
	 */
	public enum XcgOperationType {
		/** take a snapshot of every CG of the cross-system CG, as one cross-system snap group */
		CREATE_SNAP_GROUP
	}

	/**
	 * Operations made of one xcli command.
	 */
	public enum CommandOperationType {
		/**
		 * The only type of McCommandOperation, set by its constructor.
		 */
		COMMAND
	}
}
