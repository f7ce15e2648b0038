package com.obtaren.msms.engine.multitenancy;

public enum UserCategory {

	UNDEFINED,
	XIV_DEVELOPMENT,
	XIV_MAINTENANCE,
	STORAGEADMIN,
	TECHNICIAN,
	XIV_HOSTPROFILER,
	HSACLIENT,
	OPSADMIN,
	SECURITYADMIN;

	/**
	 * Input is trimmed and matched case-insensitively, so " storageAdmin " gives STORAGEADMIN.
	 * Unknown names give UNDEFINED.
	 */
	public static UserCategory fromString(String category){
		UserCategory userCategory = UserCategory.UNDEFINED;
		try{
			userCategory =	UserCategory.valueOf(category.trim().toUpperCase());
		} catch(IllegalArgumentException ex){
			//If can't convert the string then leave userCategory as,default - UNDEFINED.
		}
		return userCategory;
	}
}
