/*
 * A HAS_MORE_CHILDREN marker object recording how many further children a parent has. The main
 * constructor keeps the parent type and count as fields, and also mirrors them with the parent key
 * into string additional fields. Externalization writes the superclass state, then the parent
 * type, then the count, and reads them back in that order. The no-arg constructor leaves the count
 * 0 and the parent type null until readExternal runs.
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.serialization.InOutSerializationHelper;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MoreConsolidatedObject extends ConsolidatedObject {

	private int moreCount = 0;
	private CONSOLIDATED_OBJECT_TYPE parentObjectType = null;
	public MoreConsolidatedObject(CONSOLIDATED_OBJECT_TYPE parentObjectType, String parentPrimaryKey, String systemId, int moreCount) {
		super(null, systemId, CONSOLIDATED_OBJECT_TYPE.HAS_MORE_CHILDREN);
		this.parentObjectType = parentObjectType;
		this.moreCount = moreCount;
		// Concatenating with an empty string uses the enum's toString, and a null parent type
		// becomes "null".
		setAdditionalFieldValue("PARENT_TYPE", "" + parentObjectType);
		setAdditionalFieldValue("CHILD_COUNT", "" + moreCount);
		setAdditionalFieldValue("id", parentPrimaryKey); 
		// With moreCount 25, name becomes "MORE:25" and CHILD_COUNT becomes "25"; id and
		// PARENT_PRIMARY_KEY both hold parentPrimaryKey.
		setAdditionalFieldValue("name", "MORE:" + moreCount); 
		setAdditionalFieldValue("PARENT_PRIMARY_KEY", parentPrimaryKey);
	}
	
	// No-arg constructor for externalization
	public MoreConsolidatedObject() {
		super();
	}

	/**
	 * Returns null for every field name.
	 */
	public String getOriginFieldValue(String field) {
		return null;
	}

	public CONSOLIDATED_OBJECT_TYPE getParentType() {
		return parentObjectType;
	}
	
	public int getMoreCount() {
		return moreCount;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		InOutSerializationHelper.writeObject(parentObjectType, out);
		InOutSerializationHelper.writeInt(moreCount, out);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		parentObjectType = (CONSOLIDATED_OBJECT_TYPE) InOutSerializationHelper.readObject(in);
		moreCount = InOutSerializationHelper.readInt(in);
	}
	
	
}
