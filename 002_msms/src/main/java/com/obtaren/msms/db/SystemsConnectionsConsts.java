/*
 * Holds string constants for systems-connections records: the iSCSI protocol label, the database
 * column names for targets, protocol, multipath, mirroring and machine ids, and NO_MACHINE as an
 * empty machine id.
 */
package com.obtaren.msms.db;

public class SystemsConnectionsConsts {
	static final String ISCSI_TYPE = "iSCSI";

	static final String DB_XIV_TARGET = "xiv_target";

	static final String DB_PROTOCOL = "protocol";

	public static final String DB_IS_MIRRORING_POSSIBLE = "is_mirroring_possible";
	
	static final String DB_IS_MULTIPATH = "is_multipath";
	
	public static final String NO_MACHINE = "";
		
	public static final String DB_FIRST_MACHINE_ID = "first_machine_id"; 
	
	public static final String DB_SECOND_MACHINE_ID = "second_machine_id"; 

	public static final String DB_FIRST_TARGET_ID = "first_target_id";

	public static final String DB_SECOND_TARGET_ID = "second_target_id";				
}
