/*
 * Stores each object of a users' preferences reply in the data under its name value rather than
 * its id, using the default key builder and a multi-object parser. Two objects with the same name
 * leave only the later one in the data.
 */
package com.obtaren.core.communication;

import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.Map;

/**
 * Reads the push notification preferences of the users (gui_data_list, or metadata_list on
 * older systems). Each preference is one object of the reply, named by its "name" value (the
 * user it belongs to); an object without a name keeps its id.
 */
public class PushNotificationPreferencesSAXResponseHandler extends SAXResponseHandler {

	static final String NAME_KEY = "name";

	public PushNotificationPreferencesSAXResponseHandler(SystemResponseData data, boolean isCompress) {
		super(null, data, false, isCompress);
		init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, null, null);
	}

	@Override
	public void addObject(String objectId, Map<String, String> objectValues) {
		String name = objectValues.get(NAME_KEY);
		// The name is used when present; otherwise the key is the id that DefaultKeyBuilder gave,
		// which is "0" for an element without an id attribute.
		super.addObject(name != null ? name : objectId, objectValues);
	}
}
