/*
 * Represents a whole system as a consolidated object with no origin object. It uses the system id
 * as object id, id and name, and reports no origin field values.
 */
package com.obtaren.msms.consolidated.infras;

public class SystemConsolidatedObject extends ConsolidatedObject
{
	public SystemConsolidatedObject()
	{
		
	}
	
	public SystemConsolidatedObject(String systemId, CommonTypes.CONSOLIDATED_OBJECT_TYPE type)
	{
		super(null, systemId, type);
		this.setAdditionalFieldValue("id", systemId);
		this.setAdditionalFieldValue("name", systemId);
	}
	
	@Override
	public String getObjectId()
	{
		return this.getSystemId();
	}
	
	public String getOriginFieldValue(String fieldName)
	{
		return null;
	}
}
