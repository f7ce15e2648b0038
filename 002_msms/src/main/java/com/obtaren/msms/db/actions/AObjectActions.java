/*
 * Abstract base for object action handlers that holds the handled object type in a package-visible
 * field and makes handleNewModule do nothing unless it is overridden.
 */
package com.obtaren.msms.db.actions;

import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbObjectTypeEnum;

public abstract class AObjectActions implements IObjectActions {

	DbObjectTypeEnum objectType;

	@Override
	public void handleNewModule(String module, String machineId, DBUtils.IRecordsHandler recordHandler){}

}
