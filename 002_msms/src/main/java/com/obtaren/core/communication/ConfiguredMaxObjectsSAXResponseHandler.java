/*
 * Sets up a multi-object parser for the conf elements of a conf_get reply. Each element is stored
 * in the data under its path and value keys, so getSingleValueResult can read the one value back.
 */
package com.obtaren.core.communication;

import com.obtaren.msms.flatclient.SAXFlatClient;

/**
 * Reads the reply of "conf_get path=..." for one configured maximum; the data then gives it as a
 * SingleValueResult.
 */
public class ConfiguredMaxObjectsSAXResponseHandler extends SAXResponseHandler {

	public ConfiguredMaxObjectsSAXResponseHandler(SystemResponseData data, boolean isCompress) {
		super(new ConfKeyBuilder(), data, false, isCompress);
		init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, CONF_ELEMENT, null);
	}
}
