/*
 * Regroups conf values by the object their path names instead of storing each conf element.
 * Nothing goes through super.addObject, so the data holds one map per object id, with its fields
 * gathered from several conf elements.
 */
package com.obtaren.core.communication;

import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the reply of a conf_get of per-object temperatures (path "export.disks.*.temperature"):
 * each value's path is "&lt;prefix&gt;.&lt;object id&gt;.&lt;field&gt;", and the data gets one object per object
 * id holding the field and its value.
 */
public class TemperatureSAXResponseHandler extends SAXResponseHandler {

	public TemperatureSAXResponseHandler(SystemResponseData data, boolean isCompress) {
		super(new ConfKeyBuilder(), data, false, isCompress);
		init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, CONF_ELEMENT, null);
	}

	@Override
	public void addObject(String objectId, Map<String, String> objectValues) {
		String path = objectValues.get(SystemResponseData.CONF_PATH_KEY);
		if (path == null) {
			return;
		}
		// For example, "export.disks.12.temperature" with value "38" gives object "12" with
		// temperature=38, and a second field of disk 12 lands in the same map. A path without a
		// dot splits into one part and is skipped.
		String[] parts = path.split("\\.");
		if (parts.length < 2) {
			return;
		}
		String id = parts[parts.length - 2];
		Map<String, String> values = data.getResponseAsObjects().get(id);
		if (values == null) {
			values = new HashMap<String, String>();
			data.addObject(id, values);
		}
		values.put(parts[parts.length - 1], objectValues.get(SystemResponseData.CONF_VALUE_KEY));
	}
}
