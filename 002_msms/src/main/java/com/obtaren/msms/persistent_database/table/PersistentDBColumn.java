/*
 * Describes one table column: its name, data type, and whether it is nullable, unique and
 * generated. The two shorter constructors chain to the five-argument one, which fills every field.
 */
package com.obtaren.msms.persistent_database.table;

import com.obtaren.msms.persistent_database.queries.DBDataTypeEnum;

public class PersistentDBColumn {
	private DBDataTypeEnum type = null;
	private String name = null;
	private boolean isUnique = false;
	/**
	 * These initial values are always overwritten, since every constructor ends in the
	 * five-argument one.
	 */
	private boolean isNullable = true;
	private boolean isGenerated = false;
	
	public PersistentDBColumn(String name, DBDataTypeEnum type, boolean isNullable, boolean isUnique) {
		// isGenerated is passed as false here.
		this(name, type, isNullable, isUnique, false);
	}
	
	public PersistentDBColumn(String name, DBDataTypeEnum type) {
		// A column given only a name and a type is nullable, not unique and not generated.
		this(name, type, true, false);
	}
	
	public PersistentDBColumn(String name, DBDataTypeEnum type, boolean isNullable, boolean isUnique, boolean isGenerated) {
		this.name = name;
		this.type = type;
		this.isNullable = isNullable;
		this.isUnique = isUnique;
		this.isGenerated = isGenerated;
	}
	
	public DBDataTypeEnum getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public boolean isUnique() {
		return isUnique;
	}
	public boolean isNullable() {
		return isNullable;
	}
	public boolean isGenerated() {
		return isGenerated;
	}

	@Override
	public String toString() {
		return "CreateTableDBColumnDesc [" 
				+ ", name=" + name + ", type="+ type + ", isUnique=" + isUnique 
				+ ", isNullable=" + isNullable	+ ", isGenerated=" + isGenerated + "]";
	}
	
}
