/*
 * Reuses HardwareDiskFetcher's logic for SSDs by overriding three hooks: the component id key, the
 * key for the object in the map, and the database object type, which is always SSD.
 */
package com.obtaren.msms.consolidated.views.hardware;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.db.DbObjectTypeEnum;

public class HardwareSSDFetcher extends HardwareDiskFetcher {
	
	public HardwareSSDFetcher(CommonTypes.CONSOLIDATED_OBJECT_TYPE i_objectType, DbObjectTypeEnum i_dbObjectType) {
		super(i_objectType, i_dbObjectType);
	}	
	
	
	@Override
	protected String getComponentIdKey()
	{
		return "component_id";
	}
	
	@Override
	protected String getObjectAsMapKey()
	{
		return "msms_module_compoent_id";
	}
	
	@Override
	protected DbObjectTypeEnum getDbObjectType()
	{
		return DbObjectTypeEnum.SSD;
	}
}
