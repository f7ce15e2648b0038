/*
 * Loads alert definitions once from the alerts.xml classpath resource into a singleton and serves
 * them by alert code or by object type. Construction turns each alert root element into an
 * AlertMeta and files it in both maps. It then runs an inheritance pass that copies severity
 * conditions, parameter extractors and conditions from the alert named as extended, as each
 * alert's flags allow. The nested enums give alert types with their related database object type,
 * severities ordered by declaration, and operators that test a string value against a configured
 * string.
 */
package com.obtaren.msms.db.alerts;

import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.common.xml.XMLParser;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AlertsMetaData {


    public enum AlertType {

        HARDWARE,
        HARDWARE_MODULE,
        HARDWARE_INSIDE_MODULE,
        POOL_UTILIZATION (DbObjectTypeEnum.POOL),
        VOLUME (DbObjectTypeEnum.VOLUME),
        ALERTING_EVENTS,
        SYSTEM_STATUS,
        CONNECTIVITY (DbObjectTypeEnum.TARGET),
        LICENSING,
        SECURITY;

        AlertType(DbObjectTypeEnum parentObjectType){
            this.parentObjectType = parentObjectType;
        }

        AlertType(){
            this(null);
        }
        /**
         * Null for the types declared without an object type, which makes getRelatedObjectType
         * return null for them.
         */
        DbObjectTypeEnum parentObjectType = null;

        /**
         * Matches case-insensitively against the constant name, so "volume" gives VOLUME; unknown
         * or null input gives null.
         */
        public static AlertType getTypeByName(String type) {
            for (AlertType ot : AlertType.values()) {
                if (ot.toString().equalsIgnoreCase(type))
                    return ot;
            }
            return null;
        }

        public String getRelatedObjectType(){
            return (parentObjectType != null)?parentObjectType.getDBName():null;
        }
    }
    public enum AlertSeverity {
        INFO,
        WARNING,
        MINOR,
        MAJOR,
        CRITICAL;

        public static AlertSeverity getSeverityByName(String str) {
            for (AlertSeverity ot : AlertSeverity.values()) {
                if (ot.toString().equalsIgnoreCase(str))
                    return ot;
            }
            return null;
        }

        /**
         * Orders by declaration position, INFO lowest to CRITICAL highest: WARNING.compare(MAJOR)
         * compares 1 with 3 and returns a negative number.
         */
        public int compare(AlertSeverity alertSeverity) {
            return Integer.valueOf(this.ordinal()).compareTo(Integer.valueOf(alertSeverity.ordinal()));
        }
    }
    public enum AlertOperator {
        EQUALS {
            @Override
            public boolean isApplied(String val, String valToApply) {
                return val.equalsIgnoreCase(valToApply);
            }
        },
        NOT_EQUALS {
            @Override
            public boolean isApplied(String val, String valToApply) {
                return !val.equalsIgnoreCase(valToApply);
            }
        },
        IN {
            @Override
            public boolean isApplied(String val, String valToApply) {
                // Splits on bare commas without trimming, so with "a, b" the value "b" does not
                // match the entry " b".
                String[] allValsToApply = valToApply.split(",");
                for (String str : allValsToApply) {
                    if (str.equalsIgnoreCase(val))
                        return true;
                }
                return false;
            }
        },
        NOT_IN {
            @Override
            public boolean isApplied(String val, String valToApply) {
                String[] allValsToApply = valToApply.split(",");
                for (String str : allValsToApply) {
                    if (str.equalsIgnoreCase(val))
                        return false;
                }
                return true;
            }
        },
        LESS{
            @Override
            public boolean isApplied(String val, String valToApply) {
                // Only plain digit strings are compared; "-5" or "3.2" gives false, and digits too
                // large for an int make parseInt throw NumberFormatException.
                if(val.matches("[0-9]+") && valToApply.matches("[0-9]+")){
                    return Integer.parseInt(val) < Integer.parseInt(valToApply);
                }else{
                    return false;
                }
            }
        },
        MORE {
            @Override
            public boolean isApplied(String val, String valToApply) {
                if(val.matches("[0-9]+") && valToApply.matches("[0-9]+")){
                    return Integer.parseInt(val) > Integer.parseInt(valToApply);
                }else{
                    return false;
                }
            }
        },
        CONTAINS {
            @Override
            public boolean isApplied(String val, String valToApply) {
                // case-insensitive match
                return val.toLowerCase().contains(valToApply.toLowerCase());

            }
        };
        public static AlertOperator getOperatorByName(String op) {
            for (AlertOperator ot : AlertOperator.values()) {
                if (ot.toString().equalsIgnoreCase(op))
                    return ot;
            }
            return null;
        }
        /**
         * Fallback for constants that do not override it; every constant above overrides it.
         */
        public boolean isApplied(String val,String valToCompare){
            return false;
        }
    }


    /**
     * Built during class initialization before parser below is assigned, so initMetaData reaches
     * its parser through the lazy null check in getParser.
     */
    private static AlertsMetaData instance = new AlertsMetaData();
    private static XMLParser parser = XMLMachine.getXmlparser();
    public static final String ALERTS_FILE_PATH = "/conf/alerts.xml";

    private Map<String, List<AlertMeta>> alertsByObjectType = new HashMap<>();
    private Map<String, AlertMeta> alertsByAlertCode = new HashMap<>();


    public static AlertsMetaData getInstance() {
        return instance;
    }

    private AlertsMetaData() {
        initMetaData();
    }

    private void initMetaData() {
        Object xmlDocument = getXMLDocument(ALERTS_FILE_PATH);
        List<Object> alertsMeta = getParser().getAllRootElements(xmlDocument, "alert");
        for (Object alertMetaElem : alertsMeta) {
            AlertMeta alertMeta = new AlertMeta(alertMetaElem);
            List<AlertMeta> alertsForObject = null;
            // The first alert of an object type creates its list.
            if (!alertsByObjectType.containsKey(alertMeta.getObjectTypeStr()) || alertsByObjectType.get(alertMeta.getObjectTypeStr()) == null) {
                alertsForObject = new LinkedList<>();
                alertsByObjectType.put(alertMeta.getObjectTypeStr(), alertsForObject);
            }
            alertsByObjectType.get(alertMeta.getObjectTypeStr()).add(alertMeta);
            // A repeated code replaces the earlier entry here, while both stay in their
            // object-type list.
            alertsByAlertCode.put(alertMeta.getCode(), alertMeta);
        }
        applyInheritance();
    }


    /**
     * For each alert naming an extended alert, looks that alert up by code and adds its parts into
     * this one; each part is copied only when the matching inherit flag is set, and the conditions
     * carry the parent's all-required setting.
     */
    private void applyInheritance() {
        for (AlertMeta meta : alertsByAlertCode.values()) {
            String extendedAlert = meta.getExtendedAlert();
            if (extendedAlert != null) {
                if (meta.isSeveritiesInherits()) {
                    meta.addSeverityConditions(alertsByAlertCode.get(extendedAlert).getSeverityConditions());
                }
                if (meta.isParametersInherits()) {
                    meta.addParametersExtractors(alertsByAlertCode.get(extendedAlert).getParametersExtractors());
                }
                if (meta.isConditionInherits()) {
                    meta.addConditions(alertsByAlertCode.get(extendedAlert).getConditions(), alertsByAlertCode.get(extendedAlert).isAllConditionsRequired());
                }
            }
        }
    }

    /**
     * Reads the path as a classpath resource; any failure is printed and null is returned.
     */
    private Object getXMLDocument(String fullPathXML) {
        Object loadedXML = null;
        try {
            loadedXML = getParser().getXMLDoc(AlertsMetaData.class.getResourceAsStream(fullPathXML));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loadedXML;
    }

    public AlertMeta getAlertMeta(String alertCode) {
        return alertsByAlertCode.get(alertCode);
    }

    public List<AlertMeta> getAlertMetasForComponent(String componentType) {
        // Upper-cases the argument first, so only object-type keys stored in upper case are found;
        // an unknown type gives null.
        return alertsByObjectType.get(componentType.toUpperCase());
    }

    public static XMLParser getParser() {
        if (parser == null) {
            parser = XMLMachine.getXmlparser();
        }
        return parser;
    }
}
