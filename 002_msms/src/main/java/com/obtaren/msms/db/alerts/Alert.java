/*
 * Holds one raised alert and converts it to and from a flat string map. In that map the parameter
 * map is packed into one string, with "~=~" between name and value and "~,~" between pairs.
 * AlertMeta.getAlert creates instances from metadata, and the map constructor rebuilds one from a
 * map like the one toFlatMap returns. isIdentical compares two alerts using the parameter
 * extractors of the AlertMeta registered for the alert code. getKey and getPartialKey derive
 * lookup keys through AlertsUtils.
 */
package com.obtaren.msms.db.alerts;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Alert {
	static final Logger log = Logger.getLogger(Alert.class);

	/**
	 * Keys of the flat map written by toFlatMap and read back by the map constructor.
	 */
	public static final String TIMESTAMP = "timestamp";
	public static final String DESCRIPTION = "description";
	public static final String ID = "id";
	public static final String SEVERITY = "severity";
	public static final String PARAMETERS = "parameters";
	public static final String CODE = "code";
	public static final String TYPE = "type";
	public static final String COMPONENT_ID = "componentId";
	public static final String SYSTEM_ID = "systemId";

	/**
	 * Both separators are three characters long, and parametersMapToFlatString depends on that
	 * when it trims the trailing pair separator.
	 */
	public static final String PARAMETERS_SEPARATOR = "~,~";
	public static final String VALUE_PARAMETER_SEPERATOR = "~=~";

	private String id = "";
	private String systemId;
	private String componentId;
	private AlertsMetaData.AlertType type;
	private String code;
	private Map<String, String> parameters;
	private AlertsMetaData.AlertSeverity severity;
	private String description;
	private long timestamp = -1;
	private String parentObjectId;

	/**
	 * Extra entries that toFlatMap copies in last, so they override a standard key of the same
	 * name; the map constructor leaves this null.
	 */
	private Map<String, String> alertData;

	/**
	 * Result of isIdentical: full when every extractor parameter matches, partial when only
	 * parameters flagged as not affecting the alert time differ, not otherwise.
	 */
	public enum AlertIdenticalType {
		full, partial, not;
	}

	public Alert(String systemId, String componentId, String id, Map<String, String> alertData,
			AlertsMetaData.AlertType type, String code, Map<String, String> parameters,
			AlertsMetaData.AlertSeverity severity, String description, String relatedObjectId, long timestamp) {
		this.systemId = systemId;
		this.componentId = componentId;
		this.id = id;
		this.type = type;
		this.code = code;
		this.parameters = parameters;
		this.severity = severity;
		this.description = description;
		this.timestamp = timestamp;
		this.parentObjectId = relatedObjectId;
		this.alertData = alertData;
		log.debug("Created Alert: " + this.toString());
	}

	/**
	 * Same as the full constructor, but stamped with the current time in milliseconds.
	 */
	public Alert(String systemId, String componentId, String id, Map<String, String> alertData,
			AlertsMetaData.AlertType type, String code, Map<String, String> parameters,
			AlertsMetaData.AlertSeverity severity, String description, String relatedObjectId) {
		this(systemId, componentId, id, alertData, type, code, parameters, severity, description, relatedObjectId,
				System.currentTimeMillis());
	}

	/**
	 * The parameters and timestamp entries must be present, because the first is split and the
	 * second is parsed as a long. The alertData field is not restored.
	 */
	public Alert(Map<String, String> alert) {
		this.systemId = alert.get(SYSTEM_ID);
		this.componentId = alert.get(COMPONENT_ID);
		this.type = AlertsMetaData.AlertType.getTypeByName(alert.get(TYPE));
		this.code = alert.get(CODE);
		Map<String, String> parameters = new HashMap<String, String>();
		// A pair written with an empty value, such as "b~=~", splits into just ["b"] because split
		// drops trailing empty strings. It is therefore stored with a null value, which mirrors
		// how null values are written out.
		for (String param : alert.get(PARAMETERS).split(PARAMETERS_SEPARATOR)) {
			if (!param.trim().isEmpty()) {
				String[] parameterParts = param.split(VALUE_PARAMETER_SEPERATOR);
				if (parameterParts.length != 2) {
					parameters.put(parameterParts[0], null);
				} else {
					parameters.put(parameterParts[0], parameterParts[1]);
				}
			}
		}
		this.parameters = parameters;
		this.severity = AlertsMetaData.AlertSeverity.getSeverityByName(alert.get(SEVERITY));
		this.description = alert.get(DESCRIPTION);
		this.id = alert.get(ID);
		this.timestamp = Long.parseLong(alert.get(TIMESTAMP));
		// Read under a literal key that matches the one toFlatMap writes.
		this.parentObjectId = alert.get("parentObjectId");
	}

	public Map<String, String> toFlatMap() {
		Map<String, String> alert = new HashMap<String, String>();
		alert.put(SYSTEM_ID, systemId);
		alert.put(COMPONENT_ID, componentId);
		alert.put(ID, id);
		alert.put(TYPE, type.name());
		alert.put(CODE, code);
		alert.put(PARAMETERS, parametersMapToFlatString(parameters));
		alert.put(SEVERITY, severity.name());
		alert.put(DESCRIPTION, description);
		alert.put(TIMESTAMP, Long.toString(timestamp));
		// parentObjectType is written only when the alert type names a related object type, and
		// parentObjectId only when set.
		if (type.getRelatedObjectType() != null) {
			alert.put("parentObjectType", type.getRelatedObjectType());
		}
		if (parentObjectId != null) {
			alert.put("parentObjectId", parentObjectId);
		}
		if (alertData != null) {
			alert.putAll(alertData);
		}
		return alert;
	}

	/**
	 * Example: {a=1, b=null} builds "a~=~1~,~b~=~~,~" and is trimmed to "a~=~1~,~b~=~". Pair order
	 * follows the map's iteration order, and an empty map gives "".
	 */
	public static String parametersMapToFlatString(Map<String, String> parameters) {
		StringBuffer parametersStr = new StringBuffer();
		if (parameters.size() > 0) {
			for (String key : parameters.keySet()) {
				parametersStr.append(key).append(VALUE_PARAMETER_SEPERATOR).append(
						parameters.get(key) != null ? parameters.get(key) : "").append(PARAMETERS_SEPARATOR);
			}
			// Removes the trailing "~,~" left after the last pair; the two separators have the
			// same length.
			parametersStr.replace(parametersStr.length() - VALUE_PARAMETER_SEPERATOR.length(), parametersStr.length(),
					"");
		}
		return parametersStr.toString();
	}

	public String getKey() {
		return getPartialKey() + code;
	}

	/**
	 * Combines id, component id, the poolName and otherSystem parameters, the code and the type
	 * name; getKey appends the code once more.
	 */
	public String getPartialKey() {
		return AlertsUtils.getKey(id, componentId, parameters.get(AlertsConstants.POOL_NAME), code, parameters
				.get(AlertsConstants.OTHER_SYSTEM), type.name());
	}

	/**
	 * A null argument or a null code, severity or system id gives not. Otherwise code, severity
	 * and system id must all be equal before any parameters are compared.
	 */
	public AlertIdenticalType isIdentical(Alert otherAlert) {
		if ((otherAlert == null) || (code == null) || (severity == null) || (systemId == null)) {
			return AlertIdenticalType.not;
		}
		if (!(code.equals(otherAlert.code)) || !(severity.equals(otherAlert.severity))
				|| !(systemId.equals(otherAlert.systemId))) {
			return AlertIdenticalType.not;
		}
		AlertMeta meta = AlertsMetaData.getInstance().getAlertMeta(code);
		AlertIdenticalType returnValue = AlertIdenticalType.full;
		// Only parameters named by the metadata's extractors are compared; any other parameter is
		// ignored.
		for (String name : meta.getParametersExtractors().keySet()) {
			String value = parameters.get(name);
			// Null-safe equality: two nulls match, and a null against a value does not.
			if (value == null ? otherAlert.parameters.get(name) != null : !value.equals(otherAlert.parameters.get(name))) {
				// A difference in an ordinary parameter ends the comparison at once; a difference
				// in a timestamp-neutral one only downgrades the result to partial.
				if (!meta.getParametersExtractors().get(name).isNotEffectingTimestamp()) {
					return AlertIdenticalType.not;
				} else {
					returnValue = AlertIdenticalType.partial;
				}
			}
		}
		return returnValue;

	}

	/**
	 * Compares the positions of the severities in their enum declaration; a null argument gives
	 * false.
	 */
	public boolean lessSevereThan(Alert otherAlert) {
		if (otherAlert != null) {
			return this.severity.ordinal() < otherAlert.severity.ordinal();
		}
		return false;
	}

	@Override
	public String toString() {
		return "System=" + systemId + ", type=" + type + ", code=" + code + ", parameters=" + parameters
				+ ", severity=" + severity + ", description=" + description + ", timestamp=" + timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getSystemId() {
		return systemId;
	}

	public String getCode() {
		return code;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
