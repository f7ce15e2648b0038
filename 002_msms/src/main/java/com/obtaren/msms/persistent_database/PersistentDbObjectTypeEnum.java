package com.obtaren.msms.persistent_database;

import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSCG_CGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSCGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSSG_SGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableCSSGs;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableLicenseUsageHistory;
import com.obtaren.msms.cscg_and_cssg.database.tables.DBTableLicenses;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.persistent_database.table.APersistentDBTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enumberation for types (tables) of persistent DB objects
 * 
 * <br>Each type has a related table type
 * <br><br>Each type has an indication if it should be visible to the user.
 * <br><br>Object types (tables) are created by the order that is given by list returned from getTablesInCreateOrder()
 *
 */
public enum PersistentDbObjectTypeEnum {
	
	/**
	 * Persistent Cross System Consistency group
	 */
	CS_CONS_GROUP(DBTableCSCGs.instance(), true, DbObjectTypeEnum.CS_CONS_GROUP),
	
	/**
	 * Persistent Cross System Snapshot group
	 */
	CS_SNAP_GROUP(DBTableCSSGs.instance(), true, DbObjectTypeEnum.CS_SNAP_GROUP),
	
	/**
	 * Persistent Cross System Consistency group CG members table 
	 */
	CS_CONS_GROUP_CG(DBTableCSCG_CGs.instance(), false, null),
	
	/**
	 * Persistent Cross System Snapshot group SG members table 
	 */
	CS_SNAP_GROUP_SG(DBTableCSSG_SGs.instance(), false, null),
	
	/**
	 * Persistent DB object for historicals of licenses usage-status data
	 */
	LICENSE_USAGE_HISTORY(DBTableLicenseUsageHistory.instance(), false, null),
	
	/**
	 * Persistent DB object for system licenses data
	 */	
	LICENSES(DBTableLicenses.instance(), true, null);
	

	/**
	 * Ordered list of all objects types
	 */
	private static List<PersistentDbObjectTypeEnum> orderedObjects = Arrays.asList(
																				CS_CONS_GROUP, 
																				CS_SNAP_GROUP, 
																				CS_CONS_GROUP_CG,
																				CS_SNAP_GROUP_SG,
																				LICENSE_USAGE_HISTORY,
																				LICENSES);
	
	/**
	 * Map of object types (tables) by table name
	 */
	private static Map<String, PersistentDbObjectTypeEnum> objectTypeByTableName = new HashMap<String, PersistentDbObjectTypeEnum>();
	
	static {
		// Runs once when the enum class initialises, after all constants exist. If two types share
		// a table name, the later one in declaration order wins.
		for (PersistentDbObjectTypeEnum dbObjectType : EnumSet.allOf(PersistentDbObjectTypeEnum.class)) {
			objectTypeByTableName.put(dbObjectType.getTable().getTableName(), dbObjectType);
		}
	}
	
	/**
	 * Object type related table object
	 */
	private APersistentDBTable table = null;
	
	/**
	 * True if objects of this type should be visible to the user<br>
	 * For example - cscg_cgs objects are not visible 
	 */
	private boolean isVisibleObject = false;
	
	/**
	 * Related type of DB object (for example CSCG)
	 */
	private DbObjectTypeEnum relatedDbObjectType = null;

	/**
	 * Private ctor
	 * 
	 * @param table related table
	 * @param isVisibleObject true if this type of object should be visible to the user
	 * @param relatedDbObjectType related type of DB object as defined in DbObjectType
	 */
	private PersistentDbObjectTypeEnum(APersistentDBTable table, boolean isVisibleObject, DbObjectTypeEnum relatedDbObjectType) {
		
		// The table instance is fetched once when the constant is created and shared by every use
		// of this type.
		this.table = table;
		this.isVisibleObject = isVisibleObject;
		// A null related type means objects of this type are never pushed to the search engine by
		// PersistentObjectAction. This holds for the member tables, license usage history and
		// LICENSES.
		this.relatedDbObjectType = relatedDbObjectType;
	}

	/**
	 * Get related table object
	 * 
	 * @return table object
	 */
	public APersistentDBTable getTable() {
		// Each call registers this type again under its table name, overwriting the same entry the
		// static block made.
		objectTypeByTableName.put(table.getTableName(), this);
		return table;
	}

	/**
	 * True if this type of object should be visible for the user
	 * @return the isVisibleObject
	 */
	public boolean isVisibleObject() {
		
		return isVisibleObject;
	}

	/**
	 * Get related type of DB object as defined in DbObjectType
	 * 
	 * @return the relatedDbObjectType
	 */
	public DbObjectTypeEnum getRelatedDbObjectType() {
		
		return relatedDbObjectType;
	}

	/**
	 * Get persistent DB object type related to given table name
	 * 
	 * @param tableName
	 * @return persistent DB object type
	 */
	public static PersistentDbObjectTypeEnum getType(String tableName) {
		
		// Null for an unknown or null table name.
		return objectTypeByTableName.get(tableName);
	}

	/**
	 * Get list of all objects types in the order they should be created.<br>
	 * (objects required by another need to be created first)
	 * 
	 * @return list of ordered object types
	 */
	public static List<PersistentDbObjectTypeEnum> getTablesInCreateOrder() {
		// The returned list is orderedObjects itself, not a copy.
		List<PersistentDbObjectTypeEnum> allObjects = new ArrayList<PersistentDbObjectTypeEnum>();
		allObjects.addAll(Arrays.asList(values()));
		// Afterwards, allObjects holds only the constants missing from orderedObjects. With the
		// current list it is empty, and the next addAll adds nothing.
		allObjects.removeAll(orderedObjects); // remove all known objects from the original list
		orderedObjects.addAll(allObjects); // position all objects that are not in ordered list at the end of ordered list
		return orderedObjects;
	}

	/**
	 * Find DB object type by type name<br>
	 * If not found - return null
	 * 
	 * @param typeStr type name to find
	 * @return DB object type or null if was not found
	 */
	public static PersistentDbObjectTypeEnum findTypeByDbObjectType(String typeStr) {
		
        // Compares against this enum's own constant names, case-sensitively. A null or unmatched
        // string yields null.
        PersistentDbObjectTypeEnum[] values = values();
        
        for (PersistentDbObjectTypeEnum type : values) {
        	
            if (type.name().equals(typeStr)) {
                return type;
            }
        }
        
        return null;
	}
}
