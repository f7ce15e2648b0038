/*
 * Keeps an in-memory index of which domains each storage object belongs to, per system, and
 * answers domain lookups for any object type. The index is domainMappings: machine id, then DB
 * type name, then a compound id built by DBUtils.getColumnName(systemId, objectId), leading to a
 * DomainInfo. loadDomainsData fills it in bulk from the fetcher's association table,
 * addDomainMapping and deleteDomainMapping keep single entries current, and cleanDomainInfo drops
 * a whole system. getObjectDomainInfo reads the index only for top-level types; pool types are
 * answered from the object's own domain_uid, and child types are resolved by walking up to a
 * parent.
 */
package com.obtaren.msms.engine.multitenancy;

import com.obtaren.core.MsmsException;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.db.DBUtils;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.ndb.DomainInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ObjectsDomainManager implements IObjectsDomainManager {

	private static final Logger log = Logger.getLogger(ObjectsDomainManager.class);
	private IObjectsDomainFetcher fetcher;
	/**
	 * Splits the space-separated domains column; consecutive spaces yield empty tokens, which
	 * loadDomainsData skips.
	 */
	private static final Pattern splitter = Pattern.compile(" ");

	/**
	 * One static instance flagged as shared, returned for a child object whose relationship has no
	 * fixed parent type and whose data names no parentObjectType.
	 */
	private static final DomainInfo sharedDomainInfo;
	/**
	 * Filled once in the static block with every enum constant whose isTopLevel() is true; only
	 * these types are answered from the index.
	 */
	private static Set<DbObjectTypeEnum> topLevelObjects = new HashSet<DbObjectTypeEnum>();

	/**
	 * Tells how to reach a child's parent: the parent's type and the attribute in the child's data
	 * that holds the parent id. A null parentType means the type is read from the child's
	 * parentObjectType value at lookup time.
	 */
	private static class ObjectRelationship {
		DbObjectTypeEnum parentType;
		String parentIdAttribute;

		public ObjectRelationship(DbObjectTypeEnum parentType, String parentIdAttribute) {
			this.parentType = parentType;
			this.parentIdAttribute = parentIdAttribute;
		}

		public ObjectRelationship(String parentObjectUid) {
			this(null, parentObjectUid);
		}
	}

	/**
	 * Child types that can be resolved through a parent; a type absent here that is neither
	 * top-level nor pool gets a null domain info.
	 */
	private static Map<DbObjectTypeEnum, ObjectRelationship> objectRelationshipMap = new HashMap<DbObjectTypeEnum, ObjectRelationship>();
	/**
	 * Types whose domain is read straight from their own domain_uid value rather than from the
	 * index.
	 */
	private static Set<DbObjectTypeEnum> poolObjects = new HashSet<DbObjectTypeEnum>();

	static {
		sharedDomainInfo = new DomainInfo();
		sharedDomainInfo.setShared(true);

		for (DbObjectTypeEnum dbObject : DbObjectTypeEnum.values()) {
			if (dbObject.isTopLevel()) {
				topLevelObjects.add(dbObject);
			}
		}

		objectRelationshipMap.put(DbObjectTypeEnum.TARGET_PORT,
				new ObjectRelationship(DbObjectTypeEnum.TARGET, "target"));
		objectRelationshipMap.put(DbObjectTypeEnum.PORT,
				new ObjectRelationship(DbObjectTypeEnum.HOST, "host_id"));

		poolObjects.add(DbObjectTypeEnum.VOLUME);
		poolObjects.add(DbObjectTypeEnum.CONSISTENCY_GROUP);
		poolObjects.add(DbObjectTypeEnum.DATA_MIGRATION);
		poolObjects.add(DbObjectTypeEnum.OLVM);
		poolObjects.add(DbObjectTypeEnum.SNAPSHOT_GROUP);
		poolObjects.add(DbObjectTypeEnum.REMOTE_MIRROR);
		poolObjects.add(DbObjectTypeEnum.XMIRROR);
        poolObjects.add(DbObjectTypeEnum.GROUP_POOL);

	}

	public ObjectsDomainManager(IObjectsDomainFetcher fetcher) {
		this.fetcher = fetcher;
	}

	/**
	 * Without an injected fetcher, getFetcher creates a new ObjectsDomainFetcher on each
	 * loadDomainsData call.
	 */
	public ObjectsDomainManager() {
	}

	protected static class ObjectMapping extends ConcurrentHashMap<String, DomainInfo> {

	}

	/**
	 * Shared by readers and writers; nested ConcurrentHashMaps combined with putIfAbsent let
	 * concurrent writers agree on one inner map per level.
	 */
	protected ConcurrentHashMap<String, ConcurrentHashMap<String, ObjectsDomainManager.ObjectMapping>> domainMappings = new ConcurrentHashMap<String, ConcurrentHashMap<String, ObjectMapping>>();

	@Override
	public void loadDomainsData(SystemState systemState) throws MsmsException {
		log.info(String.format("Loading domains data for system %s...", systemState.getMachineId()));

		IObjectsDomainFetcher fetcher = getFetcher();
		log.info(String.format("Fetching domains association table for system %s", systemState.getMachineId()));
		// Each row carries type, object_uid, global_domain and domains columns.
		Collection<Map<String, String>> mappings = fetcher.fetchDomainsTable(systemState);

		for (Map<String, String> mapping : mappings) {
			DomainInfo domainInfo = new DomainInfo(systemState.getMachineId());
			// Only the exact string yes marks the object as in the global domain.
			domainInfo.setIsInGlobalDomain("yes".equals(mapping.get("global_domain")));

			// Example: domains "d1  d2" splits into d1, an empty token and d2, and only d1 and d2
			// are added; an empty column adds none.
			for (String domainUid : splitter.split(mapping.get("domains"))) {
				if (!"".equals(domainUid)) {
					domainInfo.addDomainUid(domainUid);
				}
			}

			// The raw type column becomes the second-level key, so it must equal the getDBName()
			// value later lookups use; object_uid is wrapped into the compound id by
			// addDomainMapping.
			addDomainMapping(systemState.getMachineId(), mapping.get("type"), mapping.get("object_uid"), domainInfo);
		}

		log.info(String.format("Domains info loaded for system %s", systemState.getMachineId()));
	}

	@Override
	public DomainInfo getObjectDomainInfo(String systemId,DbObjectTypeEnum objectType, String objectKey, Map<String,String> objectData, DBUtils.IRecordsHandler recordsHandler) throws DbException{

		// Writes -1 as domain_uid into the caller's own map before dispatch, so the caller sees
		// the change too.
		if(objectType == DbObjectTypeEnum.THREE_WAY_MIRROR){
			objectData.put("domain_uid", "-1");
		}

		// Top-level membership is checked before pool membership; a type in neither set falls
		// through to parent resolution.
		if(topLevelObjects.contains(objectType)) {
			// objectKey must already be the compound id, since the top-level lookup uses it as is.
			return getTopLevelObjectDomainInfo(systemId, objectType, objectKey);
		} else if(poolObjects.contains(objectType)) {
			return getPoolObjectDomainInfo(objectData,systemId);
		}
		return getChildObjectDomainInfo(systemId, objectType, objectData, recordsHandler);
	}

	private DomainInfo getChildObjectDomainInfo(String systemId, DbObjectTypeEnum objectType,
			Map<String, String> objectData, DBUtils.IRecordsHandler recordsHandler) throws DbException {
		ObjectRelationship relationship = objectRelationshipMap.get(objectType);
		if(relationship == null) return null;

		Map<String, String> parentObjectData = null;
		DbObjectTypeEnum parentType = relationship.parentType;
		if(parentType == null){
			if(objectData.get("parentObjectType") == null) {
				return sharedDomainInfo;
			} else {
				parentType = DbObjectTypeEnum.getObjectType(objectData.get("parentObjectType"));
			}
		}
		if(objectData == null) {
			log.error(String.format("Object data is null! [type=%s]!",objectType));
			return null;
		}
		String parentId = objectData.get(relationship.parentIdAttribute);
		if(parentId == null) return null;

		// A top-level parent is answered from the index by key alone, so the parent record is only
		// fetched for other parent types, whose pool or child resolution needs their data;
		// otherwise parentObjectData stays null.
		if(!topLevelObjects.contains(parentType)){
			parentObjectData = recordsHandler.getElement(systemId, parentType.getDBName(), systemId, parentId);
		}

		// Example: a PORT with host_id h7 on system s1 recurses as a HOST with key
		// getColumnName(s1, h7), the same form addDomainMapping stores.
		String objectCompoundId = DBUtils.getColumnName(systemId, parentId);

		return getObjectDomainInfo(systemId,parentType,objectCompoundId,parentObjectData,recordsHandler);

	}

	/**
	 * Returns null when the object has no domain_uid; an object in the global domain gets a
	 * DomainInfo with the global flag set and no domain uid.
	 */
	private DomainInfo getPoolObjectDomainInfo(Map<String, String> objectData, String systemId) {
			DomainInfo domainInfo = new DomainInfo(systemId);
			String domainUid = objectData.get("domain_uid");
			if(domainUid == null) {
				return null;
			}

			boolean inGlobalDomain = DomainUtils.isPoolObjectInGlobalDomain(objectData);
			domainInfo.setIsInGlobalDomain(inGlobalDomain);
			if(!inGlobalDomain){
				domainInfo.addDomainUid(domainUid);
			}

			return domainInfo;
	}

	/**
	 * Any of the three levels may be missing, and a missing level yields null rather than an empty
	 * DomainInfo.
	 */
	private DomainInfo getTopLevelObjectDomainInfo(String systemId, DbObjectTypeEnum objectType, String objectKey) {
		ConcurrentHashMap<String, ObjectsDomainManager.ObjectMapping> typeMappings = domainMappings.get(systemId);
		if (typeMappings == null) {
			return null;
		}
		ObjectMapping objMapping = typeMappings.get(objectType.getDBName());
		if (objMapping == null) {
			return null;
		}
		return objMapping.get(objectKey);
	}

	@Override
	public boolean cleanDomainInfo(String systemId) {
		// True only if the system had any mappings.
		return domainMappings.remove(systemId) != null;
	}

	@Override
	public void addDomainMapping(SystemState systemState,DbObjectTypeEnum objectType, String objectId, Map<String, String> objectValues) {
		// Systems below Version_11_5 get no entry at all, so lookups for their top-level objects
		// return null.
		if(!systemState.isSupportingVersion(VersionRange.VersionEnum.Version_11_5)){
			return;
		}

		DomainInfo domainInfo = new DomainInfo(systemState.getMachineId());
		switch(objectType){
		// A domain maps to itself: it is flagged global and its own id is its only domain uid.
		case DOMAIN:
			String id = objectValues.get("id");
			domainInfo.setIsInGlobalDomain(true);
			domainInfo.addDomainUid(id);
			break;
		case POOL:
			String domainUid = objectValues.get("domain_uid");
			boolean inGlobalDomain = DomainUtils.isPoolObjectInGlobalDomain(objectValues);
			domainInfo.setIsInGlobalDomain(inGlobalDomain);
			if(!inGlobalDomain){
				domainInfo.addDomainUid(domainUid);
			}
			break;
		case USER:
		case USER_GROUP:
		case DEST:
		case DESTINATION_GROUP:
		case RULE:
		case HOST:
		case CLUSTER:
		case TARGET:
		case ALERTING_EVENTS:
			// The values of all keys starting with domain are added as domain uids.
			domainInfo.setIsInGlobalDomain(DomainUtils.isObjectInGlobalDomain(objectValues));
			addDomains(domainInfo, objectValues);
			break;
		// Other types still get an entry, holding a DomainInfo with no domain uids and the global
		// flag left untouched.
		default:
			break;
		}
		// Replaces any earlier entry for the same object.
		addDomainMapping(systemState.getMachineId(), objectType.getDBName(), objectId, domainInfo);
	}

	/**
	 * Matches by key prefix, so keys such as domain_uid and domains both contribute, each value
	 * added as a single uid without splitting.
	 */
	private void addDomains(DomainInfo domainInfo, Map<String, String> objectValues){
		for(String key: objectValues.keySet()){
			if(key.startsWith("domain")){
				String domainUid = objectValues.get(key);
				domainInfo.addDomainUid(domainUid);
			}
		}
	}

	@Override
	public boolean deleteDomainMapping(String systemId, DbObjectTypeEnum objectType, String objectId) {
		ConcurrentHashMap<String, ObjectMapping> mapElement = domainMappings.get(systemId);
		if (mapElement == null) {
			return false;
		}
		ObjectMapping objMapping = mapElement.get(objectType.getDBName());
		if (objMapping == null) {
			return false;
		}
		// objectId is the plain id; it is wrapped into the compound id the same way
		// addDomainMapping does.
		String objectCompoundId = DBUtils.getColumnName(systemId,objectId);
		return objMapping.remove(objectCompoundId) != null;
	}

	private void addDomainMapping(String systemId, String objectType, String objectId,
			DomainInfo domainInfo) {
		// If another thread installs a map for this system first, putIfAbsent returns it and that
		// one is used, so no entries land in a discarded map.
		ConcurrentHashMap<String, ObjectMapping> mapElement = domainMappings.get(systemId);
		if (mapElement == null) {
			mapElement = new ConcurrentHashMap<String, ObjectMapping>();
			ConcurrentHashMap<String, ObjectsDomainManager.ObjectMapping> oldMapElement = domainMappings.putIfAbsent(
					systemId, mapElement);
			if (oldMapElement != null) {
				mapElement = oldMapElement;
			}
		}

		ObjectMapping objMapping = mapElement.get(objectType);
		if (objMapping == null) {
			objMapping = new ObjectMapping();
			ObjectMapping oldObjectMapping = mapElement.putIfAbsent(objectType, objMapping);
			if (oldObjectMapping != null) {
				objMapping = oldObjectMapping;
			}
		}
		String objectCompoundId = DBUtils.getColumnName(systemId, objectId);
		// put overwrites, so the latest DomainInfo for an object wins.
		objMapping.put(objectCompoundId, domainInfo);
	}

	private IObjectsDomainFetcher getFetcher() {
		if (fetcher != null) {
			return fetcher;
		} else {
			return new ObjectsDomainFetcher();
		}

	}

	@Override
	public boolean isMappingExists(String systemId, DbObjectTypeEnum objectType, String objectId) {
		ConcurrentHashMap<String, ObjectMapping> mapElement = domainMappings.get(systemId);
		if (mapElement == null) {
			return false;
		}

		ObjectMapping objMapping = mapElement.get(objectType.getDBName());
		if (objMapping == null) {
			return false;
		}
		String objectCompoundId = DBUtils.getColumnName(systemId,objectId);
		return objMapping.containsKey(objectCompoundId);

	}

	@Override
	public Map<DbObjectTypeEnum,Integer> getAssociationsCounters(String systemId, String domainId, List<DbObjectTypeEnum> types) {
		Map<DbObjectTypeEnum,Integer> associationsCounters = new HashMap<DbObjectTypeEnum,Integer>();

		for(DbObjectTypeEnum type: types){
			int associations = 0;
			ConcurrentHashMap<String, ObjectMapping> typeMappings = domainMappings.get(systemId);
			ObjectMapping mapping = typeMappings == null ? null : typeMappings.get(type.getDBName());
			if(mapping != null){
				for(String objId: mapping.keySet()){
					if(mapping.get(objId).getDomainUids().contains(domainId)){
						associations++;
					}
				}
			}
			associationsCounters.put(type, associations);
		}
		return associationsCounters;
	}

}
