/*
 * Passes itself to SAXFlatClient.parse as the ISAXResponseHandler, and its callbacks store into
 * the shared SystemResponseData: setValue takes the general values,
 * getKey/getObjectId/getKeyForObjectId name values and objects, and addObject takes each finished
 * object. The key methods delegate to an IKeyBuilder, which falls back to DefaultKeyBuilder. init
 * must run before handleResponse; it picks the handler type and object element and decides whether
 * objects are treated as changes, and addObjectHandlers can add more handlers after it. Subclasses
 * override addObject to reshape objects before, or instead of, storing them.
 */
package com.obtaren.core.communication;

import com.obtaren.core.changes.ChangeObject;
import com.obtaren.msms.ResponseHandler;
import com.obtaren.msms.Tracer;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.ISAXResponseHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a reply of a system with SAXFlatClient into a SystemResponseData: the general values go to
 * the data, each object of the return element is added under its id. With the CHANGES_GET handler
 * type each object is one change of the changes_get command (see the stand-in's protocol note)
 * and is added to the data as a ChangeObject.
 */
public class SAXResponseHandler implements ResponseHandler<ResponseErrors>, ISAXResponseHandler {

	/**
	 * Builds the keys of the values of an object; the same three methods as ISAXResponseHandler.
	 */
	public static interface IKeyBuilder {
		public String getKey(String elementName, String idAtt, String valueAtt, int level);

		public String getKeyForObjectId();

		public String getObjectId(String elementName, String idAtt, String value);
	}

	/**
	 * What the change handling needs to know of the DB: the fields kept for a change context.
	 */
	public static interface IDBMetadata {
		/**
		 * Null when all fields are kept.
		 */
		public String[] getRequiredFields(String changeContext);
	}

	/** Values of a change element that describe the change rather than the object. */
	public static final String CHANGE_TYPE_KEY = "change_type";
	public static final String CHANGE_CONTEXT_KEY = "context";
	public static final String CHANGE_OBJECT_ID_KEY = "object_id";
	public static final String CHANGE_DOMAIN_KEY = "domain_change";

	/**
	 * Aliases of the general values as setValue receives them; each one selects a single setter of
	 * the data.
	 */
	private static final byte CODE_ALIAS = 1;
	private static final byte CHANGE_INDEX_ALIAS = 2;
	private static final byte SESSION_ID_ALIAS = 4;
	private static final byte STATUS_ALIAS = 16;
	private static final byte STATUS_STR_ALIAS = 32;

	/**
	 * Key builder used when none is given: the element name is the key of a value, the id
	 * attribute is kept under "id" and is the object id ("0" for an object without one).
	 */
	static class DefaultKeyBuilder implements IKeyBuilder {
		public String getKey(String elementName, String idAtt, String valueAtt, int level) {
			// At level 0 the key is "value" when the element has a value attribute and empty
			// otherwise; at any other level the element name is the key.
			if (level == 0) {
				return (valueAtt != null) ? "value" : "";
			}
			return elementName;
		}

		public String getKeyForObjectId() {
			return "id";
		}

		public String getObjectId(String elementName, String idAtt, String value) {
			// All objects without an id attribute share "0", so in the data's map a later one
			// replaces an earlier one.
			return (idAtt != null) ? idAtt : "0";
		}
	}

	/**
	 * Key builder of conf_get replies, whose objects are elements &lt;conf id="a.b.c" value="v"/&gt;:
	 * the path is kept under "path" and the value under "value".
	 */
	static class ConfKeyBuilder extends DefaultKeyBuilder {
		public String getKeyForObjectId() {
			// Only the id key differs from the default. The conf element's id attribute, its path,
			// is stored under CONF_PATH_KEY, which SystemResponseData and the conf handlers read
			// back. getObjectId is inherited, so the path is also the object id.
			return SystemResponseData.CONF_PATH_KEY;
		}
	}

	/**
	 * Element name that the conf handlers pass to init as the object element.
	 */
	static final String CONF_ELEMENT = "conf";

	/**
	 * Filled during parsing; it is protected so subclasses such as TemperatureSAXResponseHandler
	 * can add to its objects directly.
	 */
	protected SystemResponseData data;
	protected IKeyBuilder keyBuilder;
	protected SAXFlatClient client;
	/**
	 * True when objects are changes; init and addObjectHandlers set it, and addObject reads it.
	 */
	private boolean isChanges = false;

	public SAXResponseHandler(IKeyBuilder keyBuilder, SystemResponseData data, boolean isRemoteTarget, boolean isCompress) {
		// A null builder falls back to the default, so the key methods never delegate to null.
		this.keyBuilder = (keyBuilder != null) ? keyBuilder : new DefaultKeyBuilder();
		this.data = data;
		this.client = new SAXFlatClient(isRemoteTarget, isCompress);
	}

	public SystemResponseData getData() {
		return data;
	}

	public boolean init(SAXFlatClient.OBJECT_HANDLER_TYPE type, String objectName, String[] requiredFields) {
		return init(type, objectName, requiredFields, null);
	}

	public boolean init(SAXFlatClient.OBJECT_HANDLER_TYPE type, String objectName, String[] requiredFields, ISAXEventHandler h) {
		// This assigns rather than ORs, so a later init clears a CHANGES_GET flag set earlier;
		// call init before addObjectHandlers.
		isChanges = (type == SAXFlatClient.OBJECT_HANDLER_TYPE.CHANGES_GET);
		return client.init(type, objectName, requiredFields, h);
	}

	public void addObjectHandlers(SAXFlatClient.OBJECT_HANDLER_TYPE type, String objectName, String[] requiredFields, ISAXEventHandler h) {
		// ORs in the flag: once any handler is CHANGES_GET, every object, whatever handler
		// produced it, goes through addChange.
		isChanges = isChanges || (type == SAXFlatClient.OBJECT_HANDLER_TYPE.CHANGES_GET);
		client.addObjectHandlers(type, objectName, requiredFields, h);
	}

	/**
	 * Reads one reply from the stream and leaves the stream open for the next command of the
	 * session.
	 */
	public ResponseErrors handleResponse(InputStream in) {
		// The stream is read as UTF-8 text and this handler receives the parse callbacks; the
		// stream is not closed here.
		boolean parsed = client.parse(new InputStreamReader(in, StandardCharsets.UTF_8), this);
		if (!parsed) {
			Tracer.error(SAXResponseHandler.class).add("Failed to read the reply.").add("info", client.getParserInfo()).flush();
			// On a parse failure the data may already hold part of the reply, but the caller gets
			// PARSE_ERROR whatever its status says.
			return ResponseErrors.PARSE_ERROR;
		}
		// A parsed reply is OK when its status is missing or "0" (see isSuccess) and
		// COMMAND_FAILED for any other status.
		return data.isSuccess() ? ResponseErrors.OK : ResponseErrors.COMMAND_FAILED;
	}

	public void setValue(Byte alias, String value) {
		// The alias is unboxed here, so a null alias throws NullPointerException.
		switch (alias.byteValue()) {
		case CODE_ALIAS:
			data.setCode(value);
			break;
		case CHANGE_INDEX_ALIAS:
			try {
				// A non-numeric index is logged, and the data keeps its previous index (-1 when
				// none was set).
				data.setChangeIndex(Long.parseLong(value));
			} catch (NumberFormatException e) {
				Tracer.error(SAXResponseHandler.class).add("Bad change index.").add("value", value).flush();
			}
			break;
		case SESSION_ID_ALIAS:
			data.setSessionId(value);
			break;
		case STATUS_ALIAS:
			data.setStatus(value);
			break;
		case STATUS_STR_ALIAS:
			data.setStatusStr(value);
			break;
		// Any other alias is ignored.
		default:
			break;
		}
	}

	public String getObjectId(String elementName, String id, String value) {
		return keyBuilder.getObjectId(elementName, id, value);
	}

	public String getKeyForObjectId() {
		return keyBuilder.getKeyForObjectId();
	}

	public String getKey(String elementName, String id, String value, int level) {
		return keyBuilder.getKey(elementName, id, value, level);
	}

	public void addObject(String objectId, Map<String, String> objectValues) {
		// Change ids are change indexes. Other objects go to the data under their id, replacing
		// any object that already has that id.
		if (isChanges) {
			addChange(objectId, objectValues);
		} else {
			data.addObject(objectId, objectValues);
		}
	}

	/**
	 * A change element has the change index as its id; its change_type, context, object_id and
	 * domain_change values describe the change and the other values are the object's fields. The
	 * context stays in the data too (the change actions read it there). The object's id is kept
	 * under the key of the object id.
	 */
	private void addChange(String changeIndex, Map<String, String> values) {
		// Works on a copy so the map the caller passed is not changed.
		Map<String, String> objectData = new HashMap<String, String>(values);
		String changeType = objectData.remove(CHANGE_TYPE_KEY);
		// The context is read but left among the fields, unlike the other three describing values.
		String context = objectData.get(CHANGE_CONTEXT_KEY);
		String objectId = objectData.remove(CHANGE_OBJECT_ID_KEY);
		// Only the exact value "yes" marks a domain change; a missing value or any other text
		// counts as no.
		boolean isDomainChange = "yes".equals(objectData.remove(CHANGE_DOMAIN_KEY));
		long index;
		try {
			// For example, an id of "17" gives index 17; a non-numeric id is logged and the change
			// is dropped.
			index = Long.parseLong(changeIndex);
		} catch (NumberFormatException e) {
			Tracer.error(SAXResponseHandler.class).add("Change without an index - skipped.").add("index", changeIndex).flush();
			return;
		}
		// Any value the fields held under the id key is dropped and, when object_id was given,
		// replaced by it. For example, with the default builder, values {change_type=add,
		// context=vol, object_id=v1, domain_change=yes, name=x} under id "17" give index 17, type
		// add, context vol, object id v1, fields {context=vol, name=x, id=v1}, and the domain flag
		// set.
		String idKey = keyBuilder.getKeyForObjectId();
		if (idKey != null) {
			objectData.remove(idKey);
			if (objectId != null) {
				objectData.put(idKey, objectId);
			}
		}
		// Changes are appended in the order the reply lists them; none go into the objects map.
		data.addChangeObject(new ChangeObject(index, changeType, context, objectId, objectData, isDomainChange));
	}
}
