/*
 * Holds the string names shared by the alert code: keys for values inside alert parameter maps,
 * and the tag, attribute and value names read from alert metadata by AlertMeta. Alert and
 * AlertMeta compare against these names.
 */
package com.obtaren.msms.db.alerts;

public class AlertsConstants {

	public static final String IN_LIST_SEPARATOR = ",";
	public static final String POOL_UID = "poolUid";
	/**
	 * Alert.getPartialKey reads this parameter, and OTHER_SYSTEM, when building alert keys.
	 */
	public static final String POOL_NAME = "poolName";
	public static final String USAGE = "usage";
	public static final String SYSTEM = "system";
	public static final String OTHER_SYSTEM = "otherSystem";
	public static final String CONNECTIVITY_MERGED_SYSTEMS_SEPERATOR = " ~@~ ";

	/**
	 * Attribute values with special meaning: "false" on inherit stops inheritance, "or" on a
	 * general_conditions type means any one condition suffices, and "outer" on a condition type
	 * reads the field from another object.
	 */
	public interface Values {
		public static final String FALSE = "false";
		public static final String OR = "or";
		public static final String OUTER = "outer";
	}

	public interface Tags {
		public static final String PARAMETERS = "parameters";
		public static final String TYPE = "type";
		public static final String OBJECT_TYPE = "object_type";
		public static final String CODE = "code";
		public static final String DESCRIPTION = "description";
		public static final String EXTENDS = "extends";
		public static final String PARAMETER = "parameter";
		public static final String SEVERITIES = "severities";
		public static final String SEVERITY = "severity";
		public static final String ALERT = "alert";
		public static final String INDEX = "index";
		public static final String NAME = "name";
		public static final String FIELD = "field";
		public static final String DOES_NOT_EFFECT_ALERT_TIME = "does_not_effect_alert_time";
		public static final String SEPARATOR = "separator";
		public static final String PRIORITY = "priority";
		public static final String VALUE = "value";
		public static final String OPERATOR = "operator";
		public static final String TARGET_VALUE = "target_value";
		public static final String GENERAL_CONDITIONS = "general_conditions";
		public static final String INHERIT = "inherit";
		public static final String CONDITION = "condition";
		public static final String ID_FIELD_VALUE = "id_field_value";
		public static final String ID_FIELD = "id_field";
		public static final String COMPONENT_ID = "component_id";
		/**
		 * Prefix of a severity condition field name that reads per-module counts from the system
		 * summary record.
		 */
		public static final String OK_COUNT_FOR_MODULE = "OK_COUNT_FOR_MODULE";
	}

}
