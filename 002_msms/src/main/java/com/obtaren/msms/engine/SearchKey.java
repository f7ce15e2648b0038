/*
 * Identity key for a search index entry, read from a SearchChangeObject's system, id, name and
 * object_type properties. equals and both comparison methods look at all four fields without
 * regard to letter case, differing only in whether system or name is compared first. hashCode
 * folds the case of each code point before hashing so keys that differ only in case hash the same.
 */
package com.obtaren.msms.engine;

public class SearchKey {
    public static final String DEFAULT_OBJECT_TYPE_ID = "_na_";

    String machineId;
    String objectUniqueId;
    String searchAttributeValue;
    String objectType;

    // The constructor
    public SearchKey(SearchEngineChangesQueue.SearchChangeObject updateObject) {
        machineId = updateObject.properties.get("system");
        objectUniqueId = updateObject.properties.get("id");
        searchAttributeValue = updateObject.properties.get("name");
        objectType = updateObject.properties.get("object_type");
        // Messages without object_type, such as system removals, get "_na_" so the type comparison
        // has a value.
        if (objectType == null) {
            objectType = DEFAULT_OBJECT_TYPE_ID;
        }
    }

    @Override
    public int hashCode() {
        // Concatenation joins the fields without a separator, so ("s1","7") and ("s","17") hash
        // alike; equals still tells them apart.
        String temp = machineId + objectUniqueId + searchAttributeValue + objectType;
        return foldedHash(temp);
    }

    private static int foldedHash(String s) {
        int h = 0;
        for (int cp : s.codePoints().toArray()) {
            // Folding up then down maps 'V' and 'v' to the same code point, matching how
            // compareToIgnoreCase compares characters.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SearchKey other = (SearchKey) obj;

		// Equal only when system, name, id and type all match ignoring case.
		return compareBySystemNameTo(other) == 0;
	}
	
	/**
	 * Orders by system, then name, then id, then type: ("b","vol1") sorts after ("a","vol9")
	 * because the system decides first.
	 */
	public int compareBySystemNameTo(SearchKey other) {
		int machinesComp = machineId.compareToIgnoreCase(other.machineId);
		if (machinesComp != 0) {
			return machinesComp;
		}
		int namesComp = searchAttributeValue.compareToIgnoreCase(other.searchAttributeValue);
		if (namesComp != 0) {
			return namesComp;
		}
		int idComp = objectUniqueId.compareToIgnoreCase(other.objectUniqueId);
		if (idComp != 0) {
			return idComp;
		}

		return objectType.compareToIgnoreCase(other.objectType);
	}

	/**
	 * Same four fields with name first, so ("b","vol1") now sorts before ("a","vol9").
	 */
	public int compareByNameSystemTo(SearchKey other) {
		int namesComp = searchAttributeValue.compareToIgnoreCase(other.searchAttributeValue);
		if (namesComp != 0) {
			return namesComp;
		}
		int machinesComp = machineId.compareToIgnoreCase(other.machineId);
		if (machinesComp != 0) {
			return machinesComp;
		}
		int idComp = objectUniqueId.compareToIgnoreCase(other.objectUniqueId);
		if (idComp != 0) {
			return idComp;
		}

		return objectType.compareToIgnoreCase(other.objectType);
	}
	
	@Override
	public String toString() {
		// Tilde-separated in the order system, id, name, type.
		return machineId + "~" + objectUniqueId + "~" + searchAttributeValue + "~" + objectType;
	}
}
