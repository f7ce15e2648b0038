package com.obtaren.msms;

import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SystemObjectsResponse {
	private	String machineId; 
	
	private	Map<String, String> systemParams;
	
	/**
	 * Created empty so it is never null, even before any addObjects call.
	 */
	private	Map<DbObjectTypeEnum,Collection<IDBObject>> objects =
		new HashMap<DbObjectTypeEnum,Collection<IDBObject>>();
	
	private	MishmashError errors; //TODO: statuses+errors?
	
	public SystemObjectsResponse(String machineId){
		this.machineId = machineId;
	}

	/**
	 * @return the machineId
	 */
	public String getMachineId() {
		return machineId;
	}

	/**
	 * @param machineId the machineId to set
	 */
	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	/**
	 * @return the systemParams
	 */
	public Map<String, String> getSystemParams() {
		return systemParams;
	}

	/**
	 * @param systemParams the systemParams to set
	 */
	public void setSystemParams(Map<String, String> systemParams) {
		this.systemParams = systemParams;
	}

	/**
	 * @return the objects
	 */
	public Map<DbObjectTypeEnum, Collection<IDBObject>> getObjects() {
		// Returns the internal map itself, so changes made through it change this response.
		return objects;
	}


	/**
	 * @return the errors
	 */
	public MishmashError getErrors() {
		return errors;
	}

	/**
	 * @param errors the errors to set
	 */
	public void setErrors(MishmashError errors) {
		this.errors = errors;
	}
	
	public void addObjects(DbObjectTypeEnum objectType, Collection<IDBObject> objects){
		// A second call for the same type replaces the earlier collection; it does not merge the
		// two.
		this.objects.put(objectType, objects);
	}
	
	public Collection<IDBObject> getObjects(DbObjectTypeEnum objectType){
		// Returns null for a type that was never added.
		return this.objects.get(objectType);
	}
}
