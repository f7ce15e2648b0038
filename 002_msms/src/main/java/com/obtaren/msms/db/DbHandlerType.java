/*
 * Kinds of database handler; every kind except DEFAULT is flagged as multi-tenant through its
 * constructor argument.
 */
package com.obtaren.msms.db;

public enum DbHandlerType {
	DEFAULT(false),
	SINGLE_DOMAIN(true),
	MULTI_DOMAIN(true),
	MULTI_TENANT_SECURITY_ADMIN(true);
	
	private boolean isMultiTenant = false;

	private DbHandlerType(boolean isMultiTenant){
		this.isMultiTenant = isMultiTenant;
	}
	
	public boolean isMultiTenant(){
		return isMultiTenant;
	}
}
