/*
 * Copies one field of a consolidated object into an additional field under another name.
 */
package com.obtaren.msms.consolidated.infras.fetcher;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.IObjectModifier;

public class CopyFieldModifier  implements IObjectModifier {

	private String srcField = null;
	private String targetField = null;

	public CopyFieldModifier(String srcField, String targetField) {
		this.srcField = srcField;
		this.targetField = targetField;
	}

	@Override
	public void modifyObject(ConsolidatedObject object) {
		String value = object.getFieldValue(srcField);
		// A null source value leaves the target untouched, while an empty string is still copied.
		if (value != null){
			object.setAdditionalFieldValue(targetField, value);
		}
	}

}
