/*
 * Given a database object and creator_md_uid, returns whether to skip it.
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.msms.db.IDBObject;

public interface IObjectSkipCondition {
	public boolean skipObject(IDBObject dbObject, String creator_md_uid);
}
