/*
 * Base of the database layer. It turns system responses into per-object property maps, classifies
 * change contexts into DbObjectTypeEnum values through the static changeTypeObjectTypeMapping, and
 * writes field updates through an IRecordsHandler obtained from newRecordHandler. createObjectsMap
 * is the parsing path: SAX responses arrive already split into objects, while XML responses are
 * walked element by element and flattened by DBFormatUtils. Column names join a machine and an
 * object id with "~", and the filter helpers flatten machine-to-object maps. Collaborators such as
 * the monitor, search engine and privilege and domain managers are injected through setters.
 */
package com.obtaren.msms.db;

import com.obtaren.core.MsmsException;
import com.obtaren.core.MsmsIncompatibleVersionException;
import com.obtaren.core.changes.ChangeObject;
import com.obtaren.core.changes.SystemsChanges;
import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.IDBUtils;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.ParsingUtils;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.ISearchEngine;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.IObjectsDomainManager;
import com.obtaren.msms.engine.multitenancy.IUserPrivilegesManager;
import com.obtaren.msms.engine.multitenancy.UserContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jdom.Element;

public abstract class DBUtils implements SAXResponseHandler.IKeyBuilder, SystemsChanges.IChangeObjectClassifier,
		SAXResponseHandler.IDBMetadata, IDBUtils {

	/**
	 * Stateless and shared by every instance; it passes each object element to
	 * DBFormatUtils.handleElement, which flattens it into tab-separated keys.
	 */
	private static final DBUtils.ElementHandler theElementHandler = new ElementHandler() {

		public void handleElement(Element xmlElement,
				Map<String, String> objectPropertiesMap, String i) {
			DBFormatUtils
					.handleElement(xmlElement, objectPropertiesMap, i);
		}
	};
	/**
	 * Keyed by change context; classify looks up only the part before the first dot, while the
	 * other lookups here use the whole string.
	 */
	static Map<String, DbObjectTypeEnum> changeTypeObjectTypeMapping = new HashMap<String, DbObjectTypeEnum>();
	static Map<DbObjectTypeEnum, String> objectTypeToChangeContext = new HashMap<DbObjectTypeEnum, String>();

	/**
	 * Example: "volume.name" is looked up as "volume", and the matching enum constant's name is
	 * returned, or null when there is no entry.
	 */
	public String classify(String changeContext) {
		DbObjectTypeEnum dbObjectType = changeTypeObjectTypeMapping
				.get(changeContext.replaceFirst("\\..*", ""));
		if (dbObjectType == null) {
			return null;
		}
		return dbObjectType.name();
	}

	public static DbObjectTypeEnum getDbTypeByContext(
			String context) {
		return changeTypeObjectTypeMapping.get(context);
	}

	/**
	 * Receives an inner object id and that object's field map; filter keeps the object when this
	 * returns true.
	 */
	public interface Predicate {
		boolean test(String key, Map<String, String> value);
	}

	/**
	 * Within this class, updateDbObjects calls createRowKey and updateElement, and
	 * generateRowCompoundName calls getRowKeySeparator.
	 */
	public interface IRecordsHandler {

		/**
		 * 
		 * @param tableName
		 *            (objects type)
		 * @param columnName
		 *            (machine name)
		 * @param machine
		 * @param id
		 * @return row of requests systems, request filed (key column name), or
		 *         filed for specific object id.
		 */
		public Map<String, String> getElement(String tableName,
				String columnName, String machine, String id) throws DbException;

		/**
		 * 
		 * @param tableName
		 *            is usually the type of the element
		 * @param rowKey
		 *            if is a compound rowkey containing usually in the first
		 *            first character array the machine and then an id.
		 * @return an list of machines and there rowkey associated data
		 */
		public Map<String, Map<String, String>> getElements(String tableName,
				String rowKey) throws DbException;

		public Map<String, Map<String, Map<String, String>>> getElements(
				String tableName) throws DbException;
		/**
		 * 
		 * @param element
		 *            fields
		 * @param tableName
		 *            (type name)
		 * @param familyName
		 *            (machine name)
		 * @param additionalId
		 */
		public boolean addElement(Map<String, String> element,
				DbObjectTypeEnum tableName, String familyName,
				String additionalId, String rowKey,
				long beforeQueryDate) throws DbException;

		public boolean updateElement(Map<String, String> element,
				String tableName, String columnName, String rowKey)throws DbException;

		public boolean changeElement(final ChangeObject changeObject, final String machineId,
				DbObjectTypeEnum tableName, String rowKey, String qualifierName,
				String id, long queryStartTime) throws DbException;

		public boolean removeElement(final ChangeObject changeObject, final String machineId,
				String type, String rowKey, String familyName,
				String columnName, long queryStartTime) throws DbException;

		public boolean deleteRecord(String type, String rowKey, String familyName,
				long queryStartTime) throws DbException;
		
		public boolean removeElements(String type, String rowKey);

		public Map<String, String> getChangeEntries(ChangeObject changeObject);

		public String getRowKeySeparator();

		public String createRowKey(String machine);

		public int countElements(String type, String rowKey, FilterAttribute filterAttribute)throws DbException;

		public UserContext getUserContext();
	}

	public interface ElementHandler {
		void handleElement(Element xmlElement, Map<String, String> objectPropertiesMap, String keyPrefix);
	}

	/**
	 * Each constant carries a string equal to its own name.
	 */
	public enum ChangeObjectTypeEnum {
		ELEMENT_CHANGED("ELEMENT_CHANGED"),
		ELEMENT_ADDED("ELEMENT_ADDED"),
		ELEMENT_REMOVED("ELEMENT_REMOVED"),
		NODE_CHANGED("NODE_CHANGED"),
		ARRAY_ELEMENT_CHANGED("ARRAY_ELEMENT_CHANGED"),
		UNKNOWN("UNKNOWN");

		private String changeObjectTypeStr;

		ChangeObjectTypeEnum(String changeObjectTypeStr) {
			this.changeObjectTypeStr = changeObjectTypeStr;
		}

		protected String getChangeObjectTypeStr() {
			return changeObjectTypeStr;
		}

		// Unrecognized names map to UNKNOWN
		public static ChangeObjectTypeEnum getChangeType(String changeObjectType) {
			// valueOf throws for an unknown name and for null, and both cases fall back to UNKNOWN
			// here.
			try {
				return valueOf(changeObjectType);
			} catch (Exception e) {
				return UNKNOWN;
			}
		}
	}

	/**
	 * Uses the whole master object type as the key, without the dot stripping that classify
	 * applies.
	 */
	public static DbObjectTypeEnum getChangeObjectType(ChangeObject changeObject) {
		String objectType = changeObject.getMasterObjectType();
		return changeTypeObjectTypeMapping.get(objectType);
	}

	public static DbObjectTypeEnum getChangeObjectType(String context) {
		return changeTypeObjectTypeMapping.get(context);
	}

	/**
	 * Subclasses supply the logger used for the parsing and update warnings below.
	 */
	protected abstract Logger getLog();

	/**
	 * Subclasses may return another handler to change how createObjectsMap flattens each object
	 * element.
	 */
	public DBUtils.ElementHandler getElementHandler() {
		return theElementHandler;
	}


	public abstract Set<DbObjectTypeEnum> updateDB(
			UserContext userContext, SystemResponseData systemResponse,
			SystemState systemState) throws DbException;

	public abstract Set<DbObjectTypeEnum> getChangelessObjectTypesToReload();
	
	public abstract void insertObjectBaseLineToDB(
			UserContext userContext, SystemResponseData systemData,
			SystemState systemState, DbObjectTypeEnum objectType,
			VersionRange.VersionEnum ver, String macId) throws MsmsIncompatibleVersionException,
			DbException;

	public abstract Map<String, IMsmsParameterValue> readObjectById(
			UserContext userContext, String machineId,
			DbObjectTypeEnum objectType, String objectId) throws Exception;

	public abstract Collection<IDBObject> readRawObjects(
			UserContext userContext, String machineId,
			DbObjectTypeEnum objectType) throws DbException;

	public abstract IDBObject readRawObjects(UserContext userContext,
			String machineId, DbObjectTypeEnum objectType, String objectId) throws DbException;

	public abstract Map<String, Map<String, IMsmsParameterValue>> readObjects(
			UserContext userContext, String machineId,
			DbObjectTypeEnum objectType) throws Exception;

	public abstract void cleanDB(DbObjectTypeEnum objectType) throws Exception;

	public abstract void cleanDB(String machineId,
			DbObjectTypeEnum objectType) throws Exception;

	public abstract Map<String, String> getSystemParams(String name);

	/**
	 * Row id for objects with no id attribute, for an empty id in getColumnName, and for the
	 * single defs-table row.
	 */
	public static final String DB_SINGLE_OBJECT_ID = "0";
	/**
	 * Separates the machine and the object id in column names built by getColumnName.
	 */
	protected static final String ROW_KEY_SEPARATOR = "~";

	public static String getKeySeparator() {
		return ROW_KEY_SEPARATOR;
	}

	// TODO: the implementation should be separated to get column name ,row key
	// name, and columnn key name
	public static String getColumnName(final String machine, final String id) {
		// Only one trailing separator is removed before joining. Examples: ("sys1~", "") →
		// "sys1~0" and ("sys1", "42") → "sys1~42". Pattern.quote keeps the separator literal
		// inside the regex.
		return machine.replaceAll(Pattern.quote(getKeySeparator()) + "$",
				"")
				+ getKeySeparator()
				+ (id.isEmpty() ? DB_SINGLE_OBJECT_ID : id);
	}

	public abstract String getConnectionsSummary(
			UserContext userContext) throws DbException;

	public abstract TargetsToSystemsMapping getTargetsSummary(UserContext userContext) throws DbException;

	public abstract void updateManagedVolumes(SystemResponseData systemData, SystemState systemState, MsmsMonitor monitor, UserContext userContext) throws DbException, MsmsException;

	public abstract void updateLicensingAlert(boolean licenseExpiring) throws DbException;

	protected static String generateRowAlertingName(String objectId, String machineName, DbObjectTypeEnum dbObjectType, DBUtils.IRecordsHandler recordsHandler) {
		return generateRowCompoundName("alerting_hardware", objectId, machineName, dbObjectType, recordsHandler);
	}

	/**
	 * Joins machine name, object id and the type's DB name with the handler's row-key separator,
	 * then passes that with type to ParsingUtils.getSystemSummaryEntryName;
	 * generateRowAlertingName fixes type to "alerting_hardware".
	 */
	public static String generateRowCompoundName(String type,
			String objectId, String machineName, DbObjectTypeEnum dbObjectType, DBUtils.IRecordsHandler recordsHandler) {
		return ParsingUtils.getSystemSummaryEntryName(
							machineName + recordsHandler.getRowKeySeparator()
							+ objectId+ recordsHandler.getRowKeySeparator()
							+ dbObjectType.getDBName(), type);
	}

	public abstract void updateStatus(UserContext userContext, String systemId, String status, SystemState systemState, boolean clearIgnore) throws DbException;

	public abstract void updateMachineVersionAndUserInfo(UserContext userContext, SystemState systemstate) throws DbException;

	public abstract void updateMachineOldId(UserContext userContext, SystemState systemState, String newId)  throws DbException;
	
	/**
	 * Returns a map from object id to field map, and DbObjectTypeEnum decides how objects are
	 * found and read for the given version. Any failure on the XML path is rethrown as
	 * MsmsIncompatibleVersionException naming the object type.
	 */
	public Map<String, Map<String, String>> createObjectsMap(
			SystemResponseData xcliResponse, final DbObjectTypeEnum dbObjectType,
			VersionRange.VersionEnum ver) throws MsmsIncompatibleVersionException {

		Map<String, Map<String, String>> objectsMap = xcliResponse
				.getResponseAsObjects();
		// SAX responses are already split into objects, so only the ids are enforced.
		if (xcliResponse.isSAX()) {
			handlePrimaryObjectIds(objectsMap);
			return objectsMap;
		}
		try {
			Element contentElement = xcliResponse.getContentElement();
			if (contentElement == null) {
				getLog().warn("response for |" + dbObjectType.getListCommandName() + "| did not contain content");
				// Returns the response's own object map unchanged, without id handling.
				return objectsMap;
			}
			List<Element> objectsList = dbObjectType
					.getObjectsFromXmlResponse(contentElement, ver);
			
			if (objectsList.size() == 0) {
				// An empty list is logged only for types where zero results are unexpected, and
				// the method still returns normally.
				if (!dbObjectType.isZeroResultsNormal())  {
					getLog().info(
							"did not find any elements tagged with |"
									+ dbObjectType.getDescriptiveName() + "|");
				}
			} else {
				ElementHandler handler = getElementHandler();
				for (Element objectElement : objectsList) {
					// A fresh map per object, so objects never share field maps.
					Map<String, String> objectPropertiesMap = new HashMap<String, String>();

					String id = XMLMachine.getXmlparser()
							.getElementAttributeValue(objectElement,
									"id");
					if (id != null) {
						objectPropertiesMap.put("id",
								id);
						objectsMap.put(id, objectPropertiesMap);
					}else {
						objectsMap.put(DB_SINGLE_OBJECT_ID,
								objectPropertiesMap);
					}
					// The map was already stored above, so values extracted into it here end up in
					// objectsMap.
					dbObjectType.extractValuesFromResponseIntoPropertiesMap(
							objectElement, objectPropertiesMap, handler, ver);
				}
			}
			// Overwrites each object's "id" field with its map key, so an id-less object ends with
			// id "0".
			handlePrimaryObjectIds(objectsMap);
			return objectsMap;
		} catch (Exception e) {
			// Catching Exception also wraps runtime failures raised during extraction.
			throw new MsmsIncompatibleVersionException(
					"failed parsing XCLI response for object " + dbObjectType, e);
		}
	}

	private void handlePrimaryObjectIds(Map<String, Map<String, String>> objectsMap) {
		// Only inner maps are changed, never the outer key set being iterated.
		for (String objectId: objectsMap.keySet()) {
			Map<String, String> objectProperties = objectsMap.get(objectId);
			objectProperties.put("id", objectId);
		}
	}

	/**
	 * Always fails; no serialization is provided at this level.
	 */
	public void serialize(OutputStream out) throws IOException {
		throw new IOException("Serialization not implemented");
	}

	/**
	 * a get method to get information about the overall representation of
	 * plugin machines an the storage systems they representing
	 */
	public abstract Map<String, String> getMachineKeysAndIpAdresses(
			UserContext consumerId);
	/**
	 * a helper method in order to allow for the updating specific fields of
	 * levels of system summary.
	 * 
	 * @param userContext
	 * @param systemId
	 * @param status
	 * @param systemState
	 * @param clearIgnore
	 * @throws DbException
	 */
    public abstract void updateStatus(UserContext userContext, String systemId, String status,
											  SystemState systemState, boolean clearIgnore, int commands, int failed, Throwable e) throws DbException;
    
    /**
     * Null until setMonitor is called.
     */
    protected MsmsMonitor msmsMonitor;
    public void setMonitor(MsmsMonitor msmsMonitor) {
        this.msmsMonitor = msmsMonitor;
    }

	public static Map<String, Map<String, String>> filterByFieldValue(
			Map<String, Map<String, Map<String, String>>> elements,
			final String field, final String value) {
		// A null field accepts every object; otherwise the field must be present and equal to
		// value, so a null value matches nothing.
		return filter(elements, new Predicate(){
			public boolean test(String key, Map<String, String> value2) {
				String v = value2.get(field);
				return field == null || (v!=null && v.equals(value));
			}});
	}

	public static Map<String, Map<String, String>> filter(
			Map<String, Map<String, Map<String, String>>> elements,
			Predicate predicate) {
		// Flattens two levels into one map sorted by inner object id; when two outer entries share
		// an inner id, the one iterated last wins. Example: {m1:{7:a}, m2:{7:b}} returns {7:a} or
		// {7:b}, depending on the outer map's iteration order.
		Map<String, Map<String, String>> results = new TreeMap<String, Map<String,String>>();
		for (String objectId : elements.keySet()) {
			Map<String, Map<String, String>> map = elements.get(objectId);
			for (String oId : map.keySet()) {
				Map<String, String> m = map.get(oId);
				if (predicate.test(oId, m)) {
					results.put(oId, m);
				}
			}
		}
		return results ;
	}
	
	public abstract String getKey(String elementName, String idAtt,
			String valueAtt, int level);

	public abstract String getKeyForObjectId();

	public abstract String getObjectId(String elementName, String idAtt,
			String value);

	/**
	 * Null until setSearchEngine is called; the same holds for the privilege and domain manager
	 * fields below.
	 */
	protected ISearchEngine searchEngine;

	public void setSearchEngine(ISearchEngine searchEngine) {
		this.searchEngine = searchEngine;
	}

	public abstract void addChangeData(String machineId, long timestamp, String data) throws DbException;
	
	/**
	 * Uses the exact change context with no dot stripping; a null or unknown context gives null.
	 */
	public String [] getRequiredFields(String changeContext) {
		if (changeContext == null) {
			return null;
		}
		DbObjectTypeEnum dbObjectType = changeTypeObjectTypeMapping.get(changeContext);
		if (dbObjectType == null) {
			return null;
		}
		return dbObjectType.getRequiredFields();
	}

	/**
	 *@param updatedFields A map of updated fields by object id
	 */
	public void updateDbObjects(UserContext userContext, String systemId, DbObjectTypeEnum dbObjectType,
			Map<String, Map<String, String>> updatedFields)throws DbException{
		// One record handler serves the whole batch. For each id the column is systemId~id and the
		// row key comes from the handler. A false result is only logged, while a DbException stops
		// the loop after earlier updates have already been sent.
		IRecordsHandler newRecordHandler = newRecordHandler(userContext);
		for (String id: updatedFields.keySet()){
			String columnName = DBUtils.getColumnName(systemId, id);
			String rowKey = newRecordHandler.createRowKey(systemId);
			if(!newRecordHandler.updateElement(updatedFields.get(id), dbObjectType.getDBName(), columnName,rowKey)){
				getLog().warn("Failed to update object. id:"+id +" type:"+dbObjectType.getDBName());
			}
		}
	}
	
	public void updateSystemDefsTable(String systemId, Map<String, String> updatedFields, boolean keyToUpperCase)  throws DbException{
		// An empty map writes nothing.
		if (updatedFields.isEmpty() ) {
			return;
		}
		if (keyToUpperCase) {
			// Keys are renamed in the caller's own map, and iterating a copy avoids
			// ConcurrentModificationException; keys that differ only in case collapse into one
			// entry.
			for (String key : new ArrayList<String>( updatedFields.keySet())) {
				String upper = key.toUpperCase();
				String val = updatedFields.remove(key);
				updatedFields.put(upper, val);
			}
		}
		
		Map<String, Map<String,String>> defsTableUpdate = new HashMap<String, Map<String,String>>();
		// Defs data is one object stored under "0" and written with a null user context, so its
		// column name is systemId~0.
		defsTableUpdate.put(DB_SINGLE_OBJECT_ID, updatedFields );
		updateDbObjects(null, systemId, DbObjectTypeEnum.DEFS, defsTableUpdate);
	}

    /**
     * Called once per updateDbObjects call; the user context may be null, as updateSystemDefsTable
     * passes it.
     */
    protected abstract DBUtils.IRecordsHandler newRecordHandler(UserContext userContext);

	/**
	 * Does nothing at this level, like the other domain and counter hooks below.
	 */
	public void processObjectDomainMapping(SystemState systemState, Map<String, String> mapping) {
		
	}

	protected IUserPrivilegesManager userPrivilegesManager;
	public void setUsersPrivilegesManager(
			IUserPrivilegesManager userPrivilegesManager) {
		this.userPrivilegesManager = userPrivilegesManager;
	}

	public void updateDomainObjectCounters(String systemId, Map<String, IMsmsParameterValue>  changeObject,UserContext userContext){
	}

	protected IObjectsDomainManager objectsDomainManager;
	public void setObjectsDomainManager(
			IObjectsDomainManager objectsDomainManager) {
		this.objectsDomainManager = objectsDomainManager;	
	}


	public void updateDomainAggregatedData(String systemId, Map<String, IMsmsParameterValue> changeObject,UserContext userContext) throws DbException {
	}

	public void updateDomainEventsCount(UserContext userContext ,String systemId,
			Map<String, IMsmsParameterValue> changeObject) throws DbException {
		
	}

	/**
	 * Always 0 at this level.
	 */
	public int getNumberOfObjectsInSystem(String systemName,
			DbObjectTypeEnum dbObjectType, UserContext userContext) {
		return 0;
	}


}
