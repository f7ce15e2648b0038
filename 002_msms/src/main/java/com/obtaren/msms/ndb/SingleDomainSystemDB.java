/*
 * Keeps each object in up to three places: the base store holding everything, a global-domain
 * store when DomainInfo marks the object global, and one SimpleSystemDB per domain uid it lists.
 * Reads choose which stores to consult from the caller's privileges. Null privileges, a system
 * with no domain stores and no global objects, or a user allowed to see all objects all read the
 * base store. Otherwise a global admin gets the global store, and every user gets each of their
 * domains' stores, merged by object id. All sub-stores share the DBObjectModifier created in the
 * constructor, and deletes run across every store.
 */
package com.obtaren.msms.ndb;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.FilterAttribute;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SingleDomainSystemDB extends BaseSystemDB {

	//  hash per domain-uid 
	protected ConcurrentHashMap<String, BaseSystemDB> domainObjects = new ConcurrentHashMap<String, BaseSystemDB>();

	// objects in the global domain
	protected BaseSystemDB globalDomainObjects;
	

	private static Logger log = Logger.getLogger(SingleDomainSystemDB.class);

	public SingleDomainSystemDB(DbObjectTypeEnum objectType, String systemName) {
		super(objectType, systemName);
		dbObjectModifier = new DBObjectModifier();
		globalDomainObjects = new SimpleSystemDB (objectType, systemName, dbObjectModifier);
	}

	@Override
	public IDBObject getObject(UserOnSystemPrivileges userPrivileges, String objectId)
	{
		// user is not authenticated 
		if (userPrivileges == null) {
			return super.getObject(userPrivileges, objectId);
		}
		// No domain stores and an empty global store mean no object was ever added with domain
		// information, so the unfiltered base store is the correct view.
		if ( domainObjects.size()== 0 && globalDomainObjects.getNumberOfObjects(null, null) == 0)
		{
			/* no single domain , it is STANDARD system */
			return super.getObject(userPrivileges, objectId);
		}
		if (userCanSeeAllObjects(userPrivileges)) {
			return super.getObject(userPrivileges, objectId);
		}
		IDBObject response = null;
		// Lookup order: global store first for global admins, then the user's domains in the order
		// returned. The first hit wins, and null is returned when no consulted store has the id.
		if (userPrivileges.isGlobalAdmin())
		{
			response = globalDomainObjects.getObject(userPrivileges, objectId);
			if (response != null)
				return response;
		}
		for (String domainId : userPrivileges.getDomains()) {
			BaseSystemDB dbObjects = domainObjects.get(domainId);
			// A domain the user belongs to but that has no objects here yet simply contributes
			// nothing.
			if (dbObjects == null) {
				continue;
			}

			response = dbObjects.getObject(userPrivileges, objectId);
			if (response != null) {
				break;
			}
		}
		return response;
	}

	@Override
	public Map<String, Map<String, String>> getAllObjects(UserOnSystemPrivileges userPrivileges)
	{
		// user is not authenticated 
		if (userPrivileges == null) {
			return super.getAllObjects(userPrivileges);
		}
		if ( domainObjects.size()== 0 && globalDomainObjects.getNumberOfObjects(null, null) == 0			)
		{
			/* no single domain , it is STANDARD system */
			return super.getAllObjects(userPrivileges);
		}
		if (userCanSeeAllObjects(userPrivileges)) {
			return super.getAllObjects(userPrivileges);
		}
		
		// Merging by object id means an object filed in several of the user's domains appears
		// once. For example, with x in domains A and B and y only in B, a user in A and B gets {x,
		// y}.
		Map<String, Map<String, String>> response = new HashMap<String, Map<String, String>>();

		if (userPrivileges.isGlobalAdmin())
		{
			/* also, add user's global domain objects */
			response.putAll(globalDomainObjects.getAllObjects(userPrivileges));
		}
		for (String domainId : userPrivileges.getDomains()) {
			BaseSystemDB dbObjects = domainObjects.get(domainId);
			if (dbObjects == null) {
				continue;
			}

			response.putAll(dbObjects.getAllObjects(userPrivileges));			
		}
		return response;
	}

	
	@Override
	public int getNumberOfObjects(UserOnSystemPrivileges userPrivileges, FilterAttribute filter)
	{
		// user is not authenticated 
		if (userPrivileges == null) {
			// Sub-stores are queried with null privileges. Selection happens here, by choosing
			// which stores to combine.
			return super.getNumberOfObjects(null, filter);
		}
		if ( domainObjects.size()== 0 && globalDomainObjects.getNumberOfObjects(null, null) == 0)
		{
			/* no single domain , it is STANDARD system */
			return super.getNumberOfObjects(null, filter);
		}
		if (userCanSeeAllObjects(userPrivileges)) {
			return super.getNumberOfObjects(null, filter);
		}
		// Keyed by object id, so an object found in several stores is counted once.
		BaseSystemDB visibleObjects = new SimpleSystemDB(objectType, systemName, dbObjectModifier);
		
		if (userPrivileges.isGlobalAdmin())
		{
			// Copies the stores' raw maps directly instead of calling getAllObjects, so the
			// temporary store holds the visible objects. Its own count then applies the filter.
			// For example, a global admin with global {a, b} and domain D {b, c} gets a count of 3
			// with no filter.
			visibleObjects.allObjects.putAll(globalDomainObjects.allObjects);
		}

		for (String domainId : userPrivileges.getDomains()) {
			BaseSystemDB dbObjects = domainObjects.get(domainId);
			if (dbObjects == null) {
				continue;
			}
			visibleObjects.allObjects.putAll(dbObjects.allObjects);
		}
		return visibleObjects.getNumberOfObjects(null, filter);
	}
	
	
	@Override
	public Map<String, IDBObject> getAllObjectsAsRaw(UserOnSystemPrivileges userPrivileges)
	{
		// user is not authenticated 
		if (userPrivileges == null) {
			return super.getAllObjectsAsRaw(userPrivileges);
		}
		if ( domainObjects.size()== 0 && globalDomainObjects.getNumberOfObjects(null, null) == 0)
		{
			/* no single domain , it is STANDARD system */
			return super.getAllObjectsAsRaw(userPrivileges);
		}
		if (userCanSeeAllObjects(userPrivileges)) {
			return super.getAllObjectsAsRaw(userPrivileges);
		}

		Map<String, IDBObject> response = new HashMap<String, IDBObject>();
		
		if (userPrivileges.isGlobalAdmin())
		{
			/* also, add user's global domain objects */
			response.putAll(globalDomainObjects.getAllObjectsAsRaw(userPrivileges));
		}

		for (String domainId : userPrivileges.getDomains()) {
			BaseSystemDB dbObjects = domainObjects.get(domainId);
			if (dbObjects == null) {
				continue;
			}
			response.putAll(dbObjects.getAllObjectsAsRaw(userPrivileges));
		}
		return response;
	}

	@Override
	public boolean deleteObject(String objectId) {
		// Every store is attempted even after one reports false. The result is true only if all of
		// them returned true.
		boolean result = true;
		if (super.deleteObject(objectId) == false)
			result = false;
		if (globalDomainObjects.deleteObject(objectId) == false)
			result = false;

		for (Map.Entry<String, BaseSystemDB> entry : domainObjects.entrySet()) {
			if (entry.getValue().deleteObject(objectId) == false)
				result = false;
		}
		return result;
	}

	@Override
	public void addObject(DomainInfo domainInfo, String objectId, Map<String, String> objectData) {
		// Wraps the attribute map in a DBObject that carries its domain info, then files that
		// single instance in every relevant store.
		DBObject dbObject = new DBObject(objectData, objectId, objectType, domainInfo);
		this.addObject(domainInfo, dbObject);
	}

	protected void addObject(DomainInfo domainInfo, DBObject dbObject) {

		// The base store always receives the object, even with null domainInfo, so unfiltered
		// reads see it.
		super.addObject(dbObject.getObjectId(), dbObject);
		if (domainInfo == null)
			return;
		if (domainInfo.IsInGlobalDomain()) {
			globalDomainObjects.addObject(dbObject.getObjectId(), dbObject);
		}
		for (String domainId : domainInfo.getDomainUids()) {
			
			BaseSystemDB dbObjects = domainObjects.get(domainId);
			if (dbObjects == null) {
				dbObjects = new SimpleSystemDB(objectType,systemName,dbObjectModifier);
				// If another thread created this domain's store between the get and the
				// putIfAbsent, its store is used instead, so the object is not placed in a store
				// that was never registered.
				BaseSystemDB oldDbObjects = domainObjects.putIfAbsent(domainId, dbObjects);
				if (oldDbObjects != null) {
					dbObjects = oldDbObjects;
				}
			}
			dbObjects.addObject(dbObject.getObjectId(), dbObject);
		}
	
	}

	/**
	 * Superusers and global admins flagged to see domains bypass domain selection, and subclasses
	 * widen this further. Callers must pass non-null privileges, which every call site here checks
	 * first.
	 */
	protected boolean userCanSeeAllObjects(UserOnSystemPrivileges userPrivileges)
	{
		return userPrivileges.isSuperUser() || userPrivileges.isGlobalAdminSeesDomains();
	}

}
