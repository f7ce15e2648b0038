package com.obtaren.msms.persistent_database;

/**
 * Class that aggregates the various parameters for the persistent DB backup operation
 */
public class PersistentDBBackupParams {
	
	/**
	 * Backup directory
	 */
	private String backupDir = null;

	/**
	 * Ctor
	 * 
	 * @param backupDir
	 */
	public PersistentDBBackupParams(String backupDir) {
		
		// Stored as given; a null directory is not rejected here.
		this.backupDir = backupDir;
	}

	/**
	 * @return the backupDir
	 */
	public String getBackupDir() {
		
		return backupDir;
	}

}
