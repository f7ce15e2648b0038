/*
 * Parses one alert definition from a metadata element, then evaluates it against a component's
 * attribute map to decide whether an alert is raised. The constructor reads the type, code,
 * description and extends name, then builds severity conditions, parameter extractors and general
 * conditions. getAlert first checks the general conditions in all-of or any-of mode. It then takes
 * the first matching severity condition in ascending priority, fills parameters through the
 * extractors, and builds an Alert. The add* methods and inherit flags let callers merge in entries
 * from the definition named by getExtendedAlert.
 */
package com.obtaren.msms.db.alerts;

import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class AlertMeta {
	static final Logger log = Logger.getLogger(AlertMeta.class);
	private AlertsMetaData.AlertType type;
	private String objectTypeStr;
	private String code;
	private String defaultDescription;
	private String extendedAlert;

	/**
	 * Kept sorted by ascending priority, both after parsing and after addSeverityConditions,
	 * because getAlert stops at the first match.
	 */
	private List<SeverityCondition> severityConditions = new LinkedList<SeverityCondition>();
	private Map<String, ParameterExtractor> parameterExtractors = new HashMap<String, ParameterExtractor>();
	private List<AlertCondition> conditions = new LinkedList<AlertCondition>();
	/**
	 * Each inherit flag is true unless the matching element has inherit="false".
	 */
	private boolean isConditionsInherits = true;
	/**
	 * True means every general condition must hold; false means one is enough.
	 */
	private boolean isAllConditionsRequired;

	private boolean isParametersInherits = true;
	private boolean isSeveritiesInherits = true;

	public AlertMeta(Object alertMetaElement) {
		String type = AlertsMetaData.getParser().getElementSonValueAtt(alertMetaElement, AlertsConstants.Tags.TYPE);
		this.type = AlertsMetaData.AlertType.getTypeByName(type);
		objectTypeStr = AlertsMetaData.getParser().getElementSonValueAtt(alertMetaElement,
				AlertsConstants.Tags.OBJECT_TYPE);
		code = AlertsMetaData.getParser().getElementSonValueAtt(alertMetaElement, AlertsConstants.Tags.CODE);
		defaultDescription = AlertsMetaData.getParser().getElementSonValueAtt(alertMetaElement,
				AlertsConstants.Tags.DESCRIPTION);
		extendedAlert = AlertsMetaData.getParser().getElementSonValueAtt(alertMetaElement, AlertsConstants.Tags.EXTENDS);
		initSeverities(alertMetaElement);
		initParametersData(alertMetaElement);
		initConditions(alertMetaElement);
	}

	public void addParametersExtractors(Map<String, ParameterExtractor> parametersExtractors) {
		this.parameterExtractors.putAll(parametersExtractors);
	}

	public Map<String, ParameterExtractor> getParametersExtractors() {
		return parameterExtractors;
	}

	public void addSeverityConditions(List<SeverityCondition> severityConditions) {
		this.severityConditions.addAll(severityConditions);
		// The list is re-sorted after merging so inherited conditions take their place by
		// priority.
		Collections.sort(this.severityConditions, getSeverityPriorityComparator());
	}

	public List<SeverityCondition> getSeverityConditions() {
		return severityConditions;
	}

	public String getExtendedAlert() {
		return extendedAlert;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Extractors are keyed by name, so a later parameter with the same name replaces an earlier
	 * one.
	 */
	private void initParametersData(Object alertMetaElement) {
		Object parametersElement = AlertsMetaData.getParser().getFirstChildElement(alertMetaElement,
				AlertsConstants.Tags.PARAMETERS);
		Map<String, String> attributes = AlertsMetaData.getParser().getElementAttributes(parametersElement);
		this.isParametersInherits = !attributes.containsKey(AlertsConstants.Tags.INHERIT)
				|| !attributes.get(AlertsConstants.Tags.INHERIT).equals(AlertsConstants.Values.FALSE);
		List<Object> parameters = AlertsMetaData.getParser().getAllSonElements(parametersElement,
				AlertsConstants.Tags.PARAMETER);
		for (Object p : parameters) {
			ParameterExtractor pe = this.new ParameterExtractor(AlertsMetaData.getParser().getElementAttributes(p));
			parameterExtractors.put(pe.getName(), pe);
		}
	}

	/**
	 * With no general_conditions element the meta inherits and uses all-of mode; a type attribute
	 * of "or" switches to any-of mode.
	 */
	private void initConditions(Object alertMetaElement) {
		Object conditionsElement = AlertsMetaData.getParser().getFirstChildElement(alertMetaElement,
				AlertsConstants.Tags.GENERAL_CONDITIONS);
		if (conditionsElement == null) {
			isConditionsInherits = true;
			isAllConditionsRequired = true;
			return;
		}
		Map<String, String> attributes = AlertsMetaData.getParser().getElementAttributes(conditionsElement);
		this.isConditionsInherits = !attributes.containsKey(AlertsConstants.Tags.INHERIT)
				|| !attributes.get(AlertsConstants.Tags.INHERIT).equals(AlertsConstants.Values.FALSE);
		isAllConditionsRequired = !attributes.containsKey(AlertsConstants.Tags.TYPE)
				|| !attributes.get(AlertsConstants.Tags.TYPE).equals(AlertsConstants.Values.OR);
		List<Object> conditions = AlertsMetaData.getParser().getAllSonElements(conditionsElement,
				AlertsConstants.Tags.CONDITION);
		for (Object p : conditions) {
			this.conditions.add(new AlertCondition(p));
		}
	}

	private void initSeverities(Object alertMetaElement) {
		Object severitiesElement = AlertsMetaData.getParser().getFirstChildElement(alertMetaElement,
				AlertsConstants.Tags.SEVERITIES);
		Map<String, String> attributes = AlertsMetaData.getParser().getElementAttributes(severitiesElement);
		this.isSeveritiesInherits = !attributes.containsKey(AlertsConstants.Tags.INHERIT)
				|| !attributes.get(AlertsConstants.Tags.INHERIT).equals(AlertsConstants.Values.FALSE);
		// Fetches the severities element a second time to list its children.
		List<Object> severities = AlertsMetaData.getParser().getAllSonElements(
				AlertsMetaData.getParser().getFirstChildElement(alertMetaElement, AlertsConstants.Tags.SEVERITIES),
				AlertsConstants.Tags.SEVERITY);

		for (Object s : severities) {
			this.severityConditions.add(new SeverityCondition(s));
		}
		Collections.sort(severityConditions, getSeverityPriorityComparator());
	}

	public String getObjectTypeStr() {
		return objectTypeStr;
	}

	public String getDefaultDescription() {
		return defaultDescription;
	}

	/**
	 * Reads one named parameter from a component's attribute map, either whole or as one piece of
	 * a separated value.
	 */
	public class ParameterExtractor {
		String name;
		String field;
		/**
		 * When true, a difference in this parameter makes Alert.isIdentical report partial instead
		 * of not.
		 */
		boolean doesNotEffectAlertTime = false;
		String separator = null;
		int index = -1;

		public ParameterExtractor() {

		}

		public ParameterExtractor(Map<String, String> attributes) {
			this();
			String indexStr = attributes.get(AlertsConstants.Tags.INDEX);
			this.index = indexStr != null ? Integer.parseInt(indexStr) : -1;
			name = attributes.get(AlertsConstants.Tags.NAME);
			field = attributes.get(AlertsConstants.Tags.FIELD);
			String doesNotEffectAlertTimeStr = attributes.get(AlertsConstants.Tags.DOES_NOT_EFFECT_ALERT_TIME);
			doesNotEffectAlertTime = doesNotEffectAlertTimeStr != null ? Boolean.parseBoolean(doesNotEffectAlertTimeStr)
					: false;
			separator = attributes.get(AlertsConstants.Tags.SEPARATOR);
		}

		/**
		 * Splits only when both a separator and an index are set. Example: field value "a:b:c",
		 * separator ":", index 1 gives "b". The separator is used as a regular expression.
		 */
		private String getParameterValue(Map<String, String> hardwareElement) {
			if ((separator != null) && (index >= 0)) {
				return hardwareElement.get(field).split(separator)[index];
			}
			return hardwareElement.get(field);
		}

		public String getName() {
			return name;
		}

		public boolean isNotEffectingTimestamp() {
			return doesNotEffectAlertTime;
		}

	}

	/**
	 * One comparison of a field value against a target value through an operator. With
	 * type="outer" the field is read from another stored object instead of the component itself.
	 */
	private class AlertCondition {
		protected String fieldName;
		protected AlertsMetaData.AlertOperator operator;
		protected String targetValue;
		private boolean isOuterField = false;
		private String outerObjectType = null;
		private String outerObjectIdTemplate = null;
		private String outerObjectIdField = null;

		public AlertCondition() {

		}

		public AlertCondition(Object conditionElement) {
			this();
			Map<String, String> attributes = AlertsMetaData.getParser().getElementAttributes(conditionElement);
			fieldName = attributes.get(AlertsConstants.Tags.FIELD);
			String operatorName = attributes.get(AlertsConstants.Tags.OPERATOR);
			operator = operatorName != null ? AlertsMetaData.AlertOperator.getOperatorByName(operatorName) : null;
			targetValue = attributes.get(AlertsConstants.Tags.TARGET_VALUE);

			if (attributes.containsKey(AlertsConstants.Tags.TYPE)
					&& attributes.get(AlertsConstants.Tags.TYPE).equals(AlertsConstants.Values.OUTER)) {
				isOuterField = true;
				outerObjectType = AlertsMetaData.getParser().getElementSonValueAtt(conditionElement,
						AlertsConstants.Tags.TYPE);
				outerObjectIdField = AlertsMetaData.getParser().getElementSonValueAtt(conditionElement,
						AlertsConstants.Tags.ID_FIELD);
				outerObjectIdTemplate = AlertsMetaData.getParser().getElementSonValueAtt(conditionElement,
						AlertsConstants.Tags.ID_FIELD_VALUE);
			}
		}

		/**
		 * The value is trimmed before the operator sees it; a missing value always fails the
		 * condition.
		 */
		public final boolean isConditionMet(String system, Map<String, String> element,
				DBUtils.IRecordsHandler recordsHandler) {
			String value = getValue(system, element, recordsHandler);
			if (value != null) {
				return operator.isApplied(value.trim(), targetValue);
			}
			return false;
		}

		/**
		 * In the outer case, the id is built by replacing each extracted parameter name in the
		 * template with its value. The result is matched, ignoring case, against the id field of
		 * every object of the outer type. The first object that also carries the field supplies
		 * the value.
		 */
		protected String getValue(String system, Map<String, String> element, DBUtils.IRecordsHandler recordsHandler) {
			if (isOuterField) {
				String id = "";
				try {
					Map<String, Map<String, String>> objects = recordsHandler.getElements(system, outerObjectType);
					id = outerObjectIdTemplate;
					Map<String, String> parameters = extractParameters(element);
					for (String name : parameters.keySet()) {
						// quoteReplacement keeps "$" and "\" in values literal; the parameter name
						// itself is treated as a regular expression.
						id = id.replaceAll(name, Matcher.quoteReplacement(String.valueOf(parameters.get(name))));
					}
					for (Map<String, String> objectAttributes : objects.values()) {
						if (objectAttributes.containsKey(outerObjectIdField)
								&& objectAttributes.get(outerObjectIdField).equalsIgnoreCase(id)
								&& objectAttributes.containsKey(fieldName)) {
							return objectAttributes.get(fieldName);
						}
					}
				} catch (DbException e) {
					log.error("Could not find outer object " + outerObjectType + "=" + id + " system=" + system, e);
					return null;
				}
				return null;
			}
			return element.get(fieldName);
		}

	}

	/**
	 * A condition that, when met, selects a severity. priority orders the conditions, and a lower
	 * number is tried first.
	 */
	private class SeverityCondition extends AlertCondition {
		private static final String OK_COUNT_MODULES_SEPARATOR = ",";
		private static final String COMPONENT_ID_FIELDS_SEPERATOR = ":";
		private static final String OK_COUNT_MODULE_VALUE_SEPERATOR = ":";
		private static final String OK_COUNT_PROERTY_SEPERATOR = ":";
		private int priority;
		private AlertsMetaData.AlertSeverity severity;

		public SeverityCondition(Object conditionElement) {
			super(conditionElement);
			Map<String, String> attributes = AlertsMetaData.getParser().getElementAttributes(conditionElement);
			priority = Integer.parseInt(attributes.get(AlertsConstants.Tags.PRIORITY));
			String severity = attributes.get(AlertsConstants.Tags.VALUE);
			this.severity = AlertsMetaData.AlertSeverity.getSeverityByName(severity);
		}

		@Override
		protected String getValue(String system, Map<String, String> element, DBUtils.IRecordsHandler recordsHandler) {
			// A field named like "OK_COUNT_FOR_MODULE:prop" reads prop from the system summary
			// record. That value is a comma list of "module:count" pairs, and the module is the
			// third ":"-part of component_id. Example: component_id "x:y:3" and summary value
			// "1:5,3:7" give "7".
			if (fieldName.startsWith(AlertsConstants.Tags.OK_COUNT_FOR_MODULE)) {
				// This is special section to get the ok count from the system
				// summary object
				try {
					Map<String, Map<String, String>> systemSummaries = recordsHandler.getElements(system,
							DbObjectTypeEnum.SYSTEMS_SUMMARY.getDBName());
					if (systemSummaries.isEmpty()) {
						return null;
					}
					String columnName = DBUtils.generateRowCompoundName("system_data", "system_data",
							system, DbObjectTypeEnum.SYSTEMS_SUMMARY, recordsHandler);
					Map<String, String> systemSummary = systemSummaries.get(columnName);
					int moduleId = Integer.parseInt(element.get(AlertsConstants.Tags.COMPONENT_ID).split(
							COMPONENT_ID_FIELDS_SEPERATOR)[2]);
					String okComponentsCount = systemSummary.get(fieldName.split(OK_COUNT_PROERTY_SEPERATOR)[1]);
					if (okComponentsCount != null) {
						for (String s : okComponentsCount.split(OK_COUNT_MODULES_SEPARATOR)) {
							if (s.startsWith(moduleId + OK_COUNT_MODULE_VALUE_SEPERATOR)) {
								return s.split(COMPONENT_ID_FIELDS_SEPERATOR)[1];
							}
						}
					}
				} catch (Exception e) {
					log.error("Could not find SYSTEM_SUMMARY for system=" + system, e);
					return null;
				}
			}
			return super.getValue(system, element, recordsHandler);
		}

		public AlertsMetaData.AlertSeverity getSeverity() {
			return severity;
		}

	}

	/**
	 * Orders severity conditions by ascending priority.
	 */
	public static Comparator<SeverityCondition> getSeverityPriorityComparator() {
		return new Comparator<AlertMeta.SeverityCondition>() {

			@Override
			public int compare(SeverityCondition object1, SeverityCondition object2) {
				return Integer.valueOf(object1.priority).compareTo(object2.priority);

			}

		};
	}

	/**
	 * In all-of mode the loop starts at true and stops at the first false condition; in any-of
	 * mode it starts at false and stops at the first true one. An empty condition list always
	 * passes.
	 */
	public Alert getAlert(String system, Map<String, String> componentAttributes,
			DBUtils.IRecordsHandler recordsHandler) {
		boolean generalConditionApply = isAllConditionsRequired;
		for (AlertCondition condition : conditions) {
			boolean coditionApply = condition.isConditionMet(system, componentAttributes, recordsHandler);
			if (isAllConditionsRequired != coditionApply) {
				generalConditionApply = coditionApply;
				break;
			}
			if (!isAllConditionsRequired) {
				generalConditionApply = generalConditionApply || coditionApply;
			}
		}
		generalConditionApply = generalConditionApply || conditions.isEmpty();
		if (!generalConditionApply) {
			return null;
		}
		// The first severity condition met, in priority order, decides the severity; if none is
		// met, no alert is raised.
		for (SeverityCondition condition : severityConditions) {
			if (condition.isConditionMet(system, componentAttributes, recordsHandler)) {
				Map<String, String> parameters = extractParameters(componentAttributes);
				String defaultDescription = getDefaultDescription(parameters);
				return new Alert(system, getComponentId(system, componentAttributes), getId(system, componentAttributes),
						null, type, code, parameters, condition.getSeverity(), defaultDescription, null, System
								.currentTimeMillis());
			}
		}

		return null;
	}

	/**
	 * Falls back to the id attribute when component_id is absent, and to the system name when
	 * AlertsUtils yields null or an empty key.
	 */
	private String getId(String system, Map<String, String> componentAttributes) {
		String id = componentAttributes.get("id");
		String componentId = componentAttributes.get(AlertsConstants.Tags.COMPONENT_ID);
		if (componentId == null) {
			componentId = id;
		}
		id = AlertsUtils.getAlertPartialKeyForObject(id, componentId);
		return ((id != null) && !id.isEmpty()) ? id : system;
	}

	private String getComponentId(String system, Map<String, String> componentAttributes) {
		if (componentAttributes.containsKey(AlertsConstants.Tags.COMPONENT_ID)) {
			return componentAttributes.get(AlertsConstants.Tags.COMPONENT_ID);
		}
		return system;
	}

	/**
	 * Replaces each "{name}" placeholder with the parameter's value; a null value is written as
	 * "null". Example: "Pool {poolName} full" with poolName=p1 gives "Pool p1 full".
	 */
	public String getDefaultDescription(Map<String, String> parameters) {
		String description = getDefaultDescription();
		for (String name : parameters.keySet()) {
			description = description.replaceAll("\\{" + name + "\\}",
					Matcher.quoteReplacement(String.valueOf(parameters.get(name))));
		}
		return description;
	}

	private Map<String, String> extractParameters(Map<String, String> componentAttributes) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String name : parameterExtractors.keySet()) {
			parameters.put(name, parameterExtractors.get(name).getParameterValue(componentAttributes));
		}
		return parameters;
	}

	public boolean isParametersInherits() {
		return isParametersInherits;
	}

	public boolean isSeveritiesInherits() {
		return isSeveritiesInherits;
	}

	public boolean isConditionInherits() {
		return isConditionsInherits;
	}

	public List<AlertCondition> getConditions() {
		return conditions;
	}

	/**
	 * An empty list changes nothing, so the current all-of or any-of mode is kept.
	 */
	public void addConditions(List<AlertCondition> newConditions, boolean isAllConditionsRequired) {
		if (!newConditions.isEmpty()) {
			this.conditions.addAll(newConditions);
			this.isAllConditionsRequired = isAllConditionsRequired;
		}
	}

	public boolean isAllConditionsRequired() {
		return isAllConditionsRequired;
	}
}
