package com.obtaren.msms.persistent_database.dbOperations;

/**
 * Class used to define the DB operation types
 * 
 */
public class DbOperationsTypes {
	
	/**
	 * all operations on CG and SG 
	 */
	public enum CscgOperationType implements DbOperationType{
		/* ---------------------------------------------- CSCG ------------------------------------------*/
		/** User Defined CG creation */	
		CREATE_XCG,

		/** add a CG to a user defined CG */
		ADD_CG_TO_XCG,
		
		/** user removes a CG from a user defined CG */
		REMOVE_CG_FROM_XCG,
		
		/** user deletes a user defined CG */
		DELETE_XCG,

		/** user defined CG was renamed */
		RENAME_XCG,

		/* --------------------------------------------- CSSG ------------------------------------------*/

		/** user defined Snap group creation */
		CREATE_XCG_SNAP_GROUP,
		
		/** user defined snap group overwetten */
		OVERWRITE_XCG_SNAP_GROUP,
		
		/** user defined snap group duplication */
		DUPLICATE_XCG_SNAP_GROUP,
		
		/** CSSG Snapshots deletion */
		DELETE_XCG_SNAP_GROUP,
		
		/** user defined snap group disbanding */
		DISBAND_XCG_SNAP_GROUP,
		
		/** user defined CSSG renaming */
		RENAME_XCG_SNAP_GROUP,
		
		/** change deletion priority of xCG */
		CHANGE_DELETE_PRIORITY,
		
		/** change snapshots in xCG lock status */
		CHANGE_LOCK_STATUS_XCG_SNAP_GROUP,
		
		/**
		 * New constants go above this semicolon. Operations are serialized with their type by
		 * name, so renaming or removing a constant breaks reading stored operations; reordering
		 * does not.
		 */
		;
	}
	
	/**
	 * License Operation Type
	 */
	public enum LicenseOperationType implements DbOperationType {
		
		/** create license */
		CREATE_LICENSE,
		
		/** remove license */
		REMOVE_LICENSE,
		
		/** update license */
		UPDATE_LICENSE,
		
		/**
		 * The name() required by DbOperationType is supplied by Enum.name(), so the returned text
		 * is always the constant's declared name.
		 */
		;
	}
	
}
