/*
 * A database object kept as a string-to-string field map, with an id, an object type and an
 * optional DomainInfo. It writes and reads itself as the id, a field count and then key/value
 * pairs through InOutSerializationHelper. It hands out copies of its fields or converts them into
 * client parameter values. It can also add per-user domain_name and fully_managed fields, based on
 * the user's privileges and the object's domains.
 */
package com.obtaren.msms.ndb;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.msms.db.ClientFormatUtils;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.multitenancy.UserOnSystemPrivileges;
import com.obtaren.serialization.InOutSerializationHelper;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DBObject implements IDBObject {
	private Map<String, String> object = new HashMap<String, String>();
    private static final Logger logger = Logger.getLogger(DBObject.class);
    private DbObjectTypeEnum objectType; 
    private String objectId;
	private DomainInfo domainInfo;

	/**
	 * Leaves the type and domain info null; readExternal fills in only the id and the fields.
	 */
	public DBObject() {
		
	}
    
    public DBObject(Map<String, String> object, String objectId, 
                                      DbObjectTypeEnum objectType) 
    {
    	this.objectType = objectType;
    	this.objectId = objectId;
    	// Keeps the caller's map itself, so addAdditionalFields later writes into that same map.
    	this.object = object;
    }

    public DBObject(Map<String, String> object, String objectId, 
    		                          DbObjectTypeEnum objectType, DomainInfo domainInfo) {
    	this(object, objectId, objectType);
    	this.domainInfo = domainInfo;
	}

	/**
	 * Writes the id, the field count, then each key followed by its value; objectType and
	 * domainInfo are not written.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		InOutSerializationHelper.writeString(objectId, out);
		InOutSerializationHelper.writeInt(object.size(), out);
		
		for(Map.Entry<String, String> c: object.entrySet()) {
			InOutSerializationHelper.writeString(c.getKey(), out);
			InOutSerializationHelper.writeString(c.getValue(), out);
		}
		
	}

	/**
	 * Reads in the order writeExternal wrote; the pairs are added to the existing map, so any
	 * fields already present are merged with them.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		objectId = InOutSerializationHelper.readString(in);
		
		int size = InOutSerializationHelper.readInt(in);
		for(int i = 0; i < size; ++i) {
			// Java evaluates arguments left to right, so the key is read before the value,
			// matching the write order.
			object.put(InOutSerializationHelper.readString(in), InOutSerializationHelper.readString(in));
		}
	}

	/**
	 * Package-private; BaseSystemDB.updateObject uses it to carry the domain info into the
	 * replacement object.
	 */
	DomainInfo getDomainInfo() {
		return domainInfo;
	}

	@Override
	public boolean isEmpty() {
		return object.isEmpty();
	}

	@Override
	public String getObjectId() {
		return objectId;
	}

	@Override
	public String getFieldValue(String field) {
		return object.get(field);
	}

	@Override
	public Map<String, String> getAsMap() {
		// Returns a copy, so callers can change it without touching the stored fields.
		return new HashMap<String, String>(object);
	}
	
    
	@Override
	public Map<String, IMsmsParameterValue> getAsRespons() {
		
        Map<String, IMsmsParameterValue> objectAsParameterValue
                                = new HashMap<String, IMsmsParameterValue>();

        for (Map.Entry<String, String> pair : object.entrySet()) {
            // Fields with null values are logged and skipped; all others are converted by
            // ClientFormatUtils.addValue into the result map.
            if (pair.getValue() == null) {
                logger.error("Column value in DB is null: super column: Object name:"
                            + objectId+", column: " + pair.getKey());
                continue;
            }
            ClientFormatUtils.addValue(pair.getKey(),
                                       pair.getValue(),
                                       objectAsParameterValue);
        }

        return objectAsParameterValue;
	}

	@Override
	public void addAdditionalFields(UserOnSystemPrivileges userPrivileges) {
		String domains = "";
		// domain_name stays empty for DOMAIN objects and for objects without DomainInfo; if
		// resolving throws, the error is logged and the empty value is kept.
		if (!DbObjectTypeEnum.DOMAIN.equals(objectType) && domainInfo != null) {
			try {
				domains = domainInfo.getDomains(userPrivileges);
			} catch (Exception e) {
				logger.error("Failed to retrieve domain names", e);
			}
		}

		//In case there is no privileges object, data is not domain based.
		boolean fullyManaged = true;
		// fully_managed stays true unless the object has domain info and the user is a non-super
		// user. In that case a global admin who sees domains is fully managed; otherwise every
		// object domain must be among the user's domains. For example, object domains {d1} and
		// user domains {d1, d2} pass.
		if ( domainInfo != null && userPrivileges != null && !userPrivileges.isSuperUser() ) {
			fullyManaged = userPrivileges.isGlobalAdminSeesDomains();
			if ( !fullyManaged ) {
				Set<String> objectDomains = new HashSet<String>(domainInfo.getDomainUids());
				fullyManaged = userPrivileges.getDomains().containsAll(objectDomains);
				// Hosts and clusters skip the global-domain check
				if ( !(DbObjectTypeEnum.HOST.equals(objectType) || DbObjectTypeEnum.CLUSTER.equals(objectType))) {
					// Objects in the global domain are fully managed only by a global admin, and vice versa
					fullyManaged = fullyManaged && domainInfo.IsInGlobalDomain() == userPrivileges.isGlobalAdmin();
				}
			}
		}
		
		// User commands may be processed in parallel to object model updates from DB,
		// so both fields are set together under the object's lock.
		synchronized(object) {
			// The stored values are the strings "true" and "false".
			object.put("domain_name", domains);
			object.put("fully_managed", java.lang.Boolean.toString(fullyManaged));
		}
	}
}
