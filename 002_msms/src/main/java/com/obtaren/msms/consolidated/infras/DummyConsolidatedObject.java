/*
 * A placeholder consolidated object identified by a caller-supplied parent id. The constructors
 * pass null as the first superclass argument and keep parentId as the id that getObjectId returns.
 * They also store it, plus any non-null name, as additional fields.
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.serialization.InOutSerializationHelper;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DummyConsolidatedObject extends ConsolidatedObject {

	private String id = null;
	public DummyConsolidatedObject(String parentId, String systemId,
			CONSOLIDATED_OBJECT_TYPE type, String name) {
		super(null, systemId, type);
		id = parentId;
		setAdditionalFieldValue("id", id);
		if (name != null)
			setAdditionalFieldValue("name", name);
	}
	
	public DummyConsolidatedObject(String parentId, String systemId,
			CONSOLIDATED_OBJECT_TYPE type) {
		this(parentId, systemId, type, null);
	}
	
	@Override
	public String getObjectId() {
		return id;
	}
	
	// No-arg constructor for externalization
	public DummyConsolidatedObject() {
		super();
	}

	/**
	 * Returns null for every field name.
	 */
	public String getOriginFieldValue(String field) {
		return null;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The id is written after the superclass state, and readExternal must read in that same
		// order.
		super.writeExternal(out);
		InOutSerializationHelper.writeString(id, out);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		id = InOutSerializationHelper.readString(in);
	}

}
