/*
 * Wraps one database object from one system together with its consolidated type, extra string
 * fields, tree level, child counts, filter and visibility flags, and a per-object ComparatorCache.
 * Field reads merge the database object and the extra fields, with either one taking precedence.
 * writeExternal and readExternal stream this state, and reading ends with convertRawData. That
 * call flattens everything into objectData and nulls the object and the extra fields, so methods
 * that read those must run before conversion.
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.msms.IMappedFields;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.serialization.InOutSerializationHelper;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class ConsolidatedObject implements Comparable<ConsolidatedObject>, IMappedFields{
	private IDBObject object;
	private String systemId;
	private CONSOLIDATED_OBJECT_TYPE type;
	private int numberChildsPassedFilter = 0;
	private int totalNumberChilds = 0;	
	private ComparatorCache comparatorCache = new ComparatorCache();
	/**
	 * Extra fields set by this class are "MSMS_system-id" and "OBJCET_TYPE"; callers add more
	 * through setAdditionalFieldValue.
	 */
	private Map<String, String> additionalFields = new HashMap<String, String>();
	private int level = 0;
	private boolean didPassFilter = true;
	private boolean isVisible = true;
	/**
	 * Stays null until convertRawData runs.
	 */
	private Map<String, IMsmsParameterValue> objectData = null;
	
	public ConsolidatedObject() {
	}
	
	/**
	 * The system id and type are also stored as extra fields so they can be read by name through
	 * getFieldValue. A null type is stored as the string "null".
	 */
	public ConsolidatedObject(IDBObject object, String systemId, CONSOLIDATED_OBJECT_TYPE type){
		this.object = object;
		this.systemId = systemId;
		this.type = type;
		setAdditionalFieldValue("MSMS_system-id", systemId);
		setAdditionalFieldValue("OBJCET_TYPE", type+"");
	}
	
	/**
	 * Keeps the "MSMS_system-id" extra field in step with the field; setSystem does the same.
	 */
	public void setSystemId(String systemId) {
		this.systemId = systemId;
		setAdditionalFieldValue("MSMS_system-id", systemId);
	}
	
	
	@Override
	public int compareTo(ConsolidatedObject o) {
		// Orders by system id, then by the db object's id. VOLUME_SNAPSHOTS entries with equal ids
		// are then ordered by msms_mapping_id; an entry without one sorts first. Needs a
		// non-null object, so not after convertRawData.
		int res = systemId.compareTo(o.systemId);
		if (res == 0){
			res = object.getObjectId().compareTo(o.object.getObjectId());
			if (res ==0 && type== CONSOLIDATED_OBJECT_TYPE.VOLUME_SNAPSHOTS){
				String mapId = getFieldValue("msms_mapping_id");
				String otherMapId = o.getFieldValue("msms_mapping_id");
				if (mapId != null && otherMapId != null){
					res = mapId.compareTo(otherMapId);
				} else if (mapId != otherMapId){
					res = mapId == null ? -1 : 1;
				}				
			}
		}
		return res;
	}
	
	public ComparatorCache getComparatorCache() {
		return comparatorCache;
	}

	public String getSystemId(){return systemId;}
	/**
	 * getObjectId reads the "id" field, while getUniqueId uses the object's own id; both need the
	 * object present.
	 */
	public String getObjectId(){return object.getFieldValue("id");}
	public String getUniqueId(){return object.getObjectId();}
		
	public void setNumberChildsPassedFilter(int numberChildsPassedFilter) {
		this.numberChildsPassedFilter = numberChildsPassedFilter;
	}

	public void increaseNumberChildsPassedFilter(int addedChilds) {
		this.numberChildsPassedFilter += addedChilds;
	}
	
	public int getNumberChildsPassedFilter() {
		return numberChildsPassedFilter;
	}

	public void setTotalNumberChilds(int totalNumberChilds) {
		this.totalNumberChilds = totalNumberChilds;
	}
	
	public void increaseTotalNumberChilds(int addedChilds) {
		this.totalNumberChilds += addedChilds;
	}

	public int getTotalNumberChilds() {
		return totalNumberChilds;
	}

	public void setAdditionalFieldValue(String field, String value){additionalFields.put(field, value);}
	public CONSOLIDATED_OBJECT_TYPE getType() {return type;}
	/**
	 * The database value wins. For example, with "name" "a" in the object and "b" as an extra
	 * field this returns "a", and it returns "b" only when the object lacks the field.
	 */
	@Override
	public String getFieldValue(String field) {
		String value = null;
		if (object != null){
			value = object.getFieldValue(field);
		}
		if (value == null){
			value = additionalFields.get(field);
		}
		return value;
	}
	/**
	 * Uses the reverse precedence, so for the same example this returns "b".
	 */
	public String getOverridenFieldValue(String field) {
		String res = additionalFields.get(field);
		if (res == null){
			res = object != null ? object.getFieldValue(field) : null;
		}
		return res;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getLevel() {
		return level;
	}

	public boolean didPassFilter() {
		return didPassFilter;
	}

	public void setPassFilter(boolean didPassFilter) {
		this.didPassFilter = didPassFilter;
	}
	public boolean isVisible() {
		return isVisible;
	}
	/**
	 * There is no setter back to visible.
	 */
	public void setInvisible() {isVisible = false;}

	/**
	 * The write order must match readExternal. didPassFilter and the comparator cache are not
	 * written, so a read instance keeps their initial values.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		InOutSerializationHelper.writeObject(object, out);
		InOutSerializationHelper.writeObject(additionalFields, out);
		InOutSerializationHelper.writeObject(type, out);
		InOutSerializationHelper.writeString(systemId, out);
		InOutSerializationHelper.writeInt(numberChildsPassedFilter, out);
		InOutSerializationHelper.writeInt(totalNumberChilds, out);
		InOutSerializationHelper.writeInt(level, out);
		InOutSerializationHelper.writeBoolean(isVisible, out);
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		object = (IDBObject) InOutSerializationHelper.readObject(in);
		additionalFields = (Map<String, String>) InOutSerializationHelper.readObject(in);
		type = (CONSOLIDATED_OBJECT_TYPE) InOutSerializationHelper.readObject(in);
		systemId = InOutSerializationHelper.readString(in);
		numberChildsPassedFilter = InOutSerializationHelper.readInt(in);
		totalNumberChilds= InOutSerializationHelper.readInt(in);
		level = InOutSerializationHelper.readInt(in);
		isVisible = InOutSerializationHelper.readBoolean(in);
		
		convertRawData();
	}

	/** converts <code>object</code> and the additional fields into <code>objectData</code> and drops the raw object*/ 
	public void convertRawData() {
		// With no object the map starts empty.
		if(object != null)
			objectData = object.getAsRespons();
		else
			objectData = new HashMap<String, IMsmsParameterValue>();
		object = null;
		// Extra fields are put after the object's data, so they overwrite entries with the same
		// key; each is wrapped as a MsmsStringValue.
		if(additionalFields != null) {
			for(String key : additionalFields.keySet()) {
				IMsmsParameterValue msmsParamValue = new MsmsStringValue(additionalFields.get(key));
				objectData.put(key, msmsParamValue);
			}
			additionalFields = null;
		}
	}

	public IDBObject getIDBObject() {
		return object;
	}
	public Map<String, IMsmsParameterValue> getObjectData(){
		return objectData;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Type: ").append(type);
		// Before conversion objectData is null, and only the type is printed.
		if(objectData != null)	{
			sb.append(", Name: ").append(objectData.get("name"));
		}
		return sb.toString();
	}

	public void setSystem(String systemId2) {
		systemId = systemId2;
		setAdditionalFieldValue("MSMS_system-id", systemId);
	}
}
