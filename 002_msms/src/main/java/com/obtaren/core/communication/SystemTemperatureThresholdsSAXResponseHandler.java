/*
 * Stores each conf value of the reply in the data like any conf_get reply, and also collects it
 * into a map from the last part of its path to its integer value. Values that are not integers are
 * logged and left out of the map, but they stay in the data.
 */
package com.obtaren.core.communication;

import com.obtaren.msms.Tracer;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the reply of "conf_get path=cluster_hw_config.system_temperature_data": each value is one
 * threshold, named by the last part of its path (e.g. "warning_temp_threshold").
 */
public class SystemTemperatureThresholdsSAXResponseHandler extends SAXResponseHandler {

	private Map<String, Integer> thresholds = new HashMap<String, Integer>();

	public SystemTemperatureThresholdsSAXResponseHandler(SystemResponseData data, boolean isCompress) {
		super(new ConfKeyBuilder(), data, false, isCompress);
		init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, CONF_ELEMENT, null);
	}

	@Override
	public void addObject(String objectId, Map<String, String> objectValues) {
		super.addObject(objectId, objectValues);
		String path = objectValues.get(SystemResponseData.CONF_PATH_KEY);
		String value = objectValues.get(SystemResponseData.CONF_VALUE_KEY);
		if (path == null || value == null) {
			return;
		}
		try {
			// For example, path "cluster_hw_config.system_temperature_data.warning_temp_threshold"
			// with value " 55" gives warning_temp_threshold → 55. The trim lets surrounding spaces
			// pass, and a name seen twice keeps the later value.
			thresholds.put(path.substring(path.lastIndexOf('.') + 1), Integer.valueOf(value.trim()));
		} catch (NumberFormatException e) {
			Tracer.error(SystemTemperatureThresholdsSAXResponseHandler.class).add("Bad threshold.").add(path, value).flush();
		}
	}

	/**
	 * Returns the live map, which fills as the reply is parsed.
	 */
	public Map<String, Integer> getThreshold() {
		return thresholds;
	}
}
