/*
 * Shared single instance that supplies SAX parsing with DBFormatUtils column keys and reports each
 * object under "id", using its id attribute, or DBUtils.DB_SINGLE_OBJECT_ID "0" when there is
 * none.
 */
package com.obtaren.msms.db;

import com.obtaren.core.communication.SAXResponseHandler;

public class DBKeyBuilder implements SAXResponseHandler.IKeyBuilder {
	private static DBKeyBuilder instance = new DBKeyBuilder();

	public static DBKeyBuilder get() {
		return instance;
	}

	private DBKeyBuilder() {
	}

	public String getKey(String elementName, String idAtt, String valueAtt,
			int level) {
		return DBFormatUtils.getSAXKeyForObject(elementName, idAtt, valueAtt,
				level);
	}

	public String getKeyForObjectId() {
		return "id";
	}

	public String getObjectId(String elementName, String idAtt, String value) {
		if (idAtt != null) {
			return idAtt;
		}
		return DBUtils.DB_SINGLE_OBJECT_ID;

	}

}
