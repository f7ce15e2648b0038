/*
 * Acts as SAXFlatClient's event handler in DELEGATE mode and builds a MishmashMapResponse while
 * the reply streams in. init must succeed before handleResponse is called. setValue receives the
 * aliased top-level values: code, status, status string and change index. startElement and
 * endElement keep a stack of Frames for the elements below the return element, and each closing
 * element is folded into its parent or into the response. Once parsing ends, handleResponse turns
 * code and status into status content and returns OK or COMMAND_FAILED according to the response.
 */
package com.obtaren.msms;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.core.common.util.MsmsCollectionValue;
import com.obtaren.core.common.util.MsmsStringValue;
import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.ISAXResponseHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads the reply of a pass-through command with SAXFlatClient straight into a MishmashMapResponse,
 * in the shape MishmashMapResponse.setContent(Document) gives: the status from code/status/
 * status_str, the last change index, each value of the return element (an element with a value
 * attribute, no id and no children) as a plain value under its name, and each object of the
 * return element listed under its element name, its id attribute as the field "id" (and a value
 * attribute beside it as the field "value"). Inside an object a leaf (an element with a value attribute or without children)
 * is keyed by its dotted path below the object, and an element with children by its name,
 * holding a list with one map. The response is filled in place, so it may be taken before the
 * command is sent.
 */
public class MishmashMapResponseSAXHandler implements ResponseHandler<ResponseErrors>, ISAXResponseHandler, ISAXEventHandler {

	private static final Logger log = Logger.getLogger(MishmashMapResponseSAXHandler.class);

	/**
	 * Alias numbers the flat client passes to setValue; only these four are acted on, and any
	 * other alias is ignored.
	 */
	private static final byte CODE_ALIAS = 1;
	private static final byte CHANGE_INDEX_ALIAS = 2;
	private static final byte STATUS_ALIAS = 16;
	private static final byte STATUS_STR_ALIAS = 32;

	private static final String VALUE_ATTRIBUTE = "value";

	/**
	 * One open element of the object being read.
	 */
	private static class Frame {
		/**
		 * Fields of a Frame: name is the element name. path is the dotted path below the object
		 * and is empty for the object element itself. value is the value attribute, or null.
		 * values collects the fields of children that have already closed, and hasChildren is set
		 * as soon as any child starts.
		 */
		final String name;
		final String path;
		final String value;
		final Map<String, IMsmsParameterValue> values = new HashMap<String, IMsmsParameterValue>();
		boolean hasChildren = false;

		Frame(String name, String path, String value) {
			this.name = name;
			this.path = path;
			this.value = value;
		}
	}

	/**
	 * Created once with the handler, so every reply this instance reads goes into the same
	 * response object.
	 */
	private final MishmashMapResponse response = new MishmashMapResponse();
	private final SAXFlatClient client;
	/**
	 * Stack of open elements, deepest last; when it is empty, the next element to start is a
	 * direct child of the return element.
	 */
	private final LinkedList<Frame> openElements = new LinkedList<Frame>();

	private String code = null;
	private String status = null;
	private String statusStr = null;

	public MishmashMapResponseSAXHandler(boolean isRemoteTarget, boolean isCompress) {
		client = new SAXFlatClient(isRemoteTarget, isCompress);
	}

	/**
	 * @return false when no XML reader could be made
	 */
	public boolean init() {
		return client.init(SAXFlatClient.OBJECT_HANDLER_TYPE.DELEGATE, null, null, this);
	}

	public MishmashMapResponse getMishmashResponse() {
		return response;
	}

	/**
	 * Reads one reply from the stream and leaves the stream open for the next command of the
	 * session.
	 */
	@Override
	public ResponseErrors handleResponse(InputStream in) {
		// On failure, parse returns false; the parser info is logged and PARSE_ERROR returned
		// before any status is added.
		boolean parsed = client.parse(new InputStreamReader(in, StandardCharsets.UTF_8), this);
		if (!parsed) {
			log.error("Failed to read the reply: " + client.getParserInfo());
			return ResponseErrors.PARSE_ERROR;
		}
		// Status is added only when the reply carried a code or a status. For example, status "0"
		// gives 0, status "abc" gives 1, and code "X" with no status gives 0.
		if (code != null || status != null) {
			int numericStatus = 0;
			try {
				numericStatus = (status != null) ? Integer.parseInt(status) : 0;
			} catch (NumberFormatException e) {
				// a status that is not a number is taken as a failure
				numericStatus = 1;
			}
			// A missing status string is passed as "" rather than null.
			response.addStatusContent(code, numericStatus, statusStr == null ? "" : statusStr);
		}
		return response.isSuccess() ? ResponseErrors.OK : ResponseErrors.COMMAND_FAILED;
	}

	@Override
	public void setValue(Byte alias, String value) {
		switch (alias.byteValue()) {
		case CODE_ALIAS:
			code = value;
			break;
		case STATUS_ALIAS:
			status = value;
			break;
		case STATUS_STR_ALIAS:
			statusStr = value;
			break;
		case CHANGE_INDEX_ALIAS:
			// A change index that arrives as null is ignored, so the response keeps any index it
			// already had.
			if (value != null) {
				response.setLastChangeIndex(value);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean startElement(IElementHandler elementHandler, int level, String elementName, Map<String, String> objectValues) {
		// No parent means elementName is a direct child of the return element, that is an object
		// or a plain value.
		Frame parent = openElements.peekLast();
		String path;
		if (parent == null) {
			path = "";
		} else {
			parent.hasChildren = true;
			// For example, in <volume><stats><iops value="5"/></stats></volume>, stats gets path
			// "stats" and iops gets "stats.iops". The object's own path is empty, so its children
			// start without a leading dot.
			path = parent.path.isEmpty() ? elementName : parent.path + "." + elementName;
		}
		Frame frame = new Frame(elementName, path, objectValues.get(VALUE_ATTRIBUTE));
		// Only a top-level element with an id has its id, and its value attribute if present, put
		// into its fields; id attributes of nested elements are not copied.
		if (parent == null && objectValues.get("id") != null) {
			// an object's id attribute is its field "id"
			frame.values.put("id", new MsmsStringValue(objectValues.get("id")));
			if (frame.value != null) {
				// and its value attribute the field "value" (e.g. <conf id="a.b" value="1"/>)
				frame.values.put(VALUE_ATTRIBUTE, new MsmsStringValue(frame.value));
			}
		}
		openElements.addLast(frame);
		return true;
	}

	@Override
	public void endElement(IElementHandler elementHandler, int level, String elementName) {
		// Pops the element that just closed; an end event that arrives with an empty stack is
		// ignored.
		Frame frame = openElements.pollLast();
		if (frame == null) {
			return;
		}
		Frame parent = openElements.peekLast();
		// An empty values map means no id was put in and no child was folded in. That is what
		// separates a plain value from an object that carries a value attribute.
		if (parent == null && frame.value != null && frame.values.isEmpty()) {
			// a value of the return element (e.g. <system_version value="11.5.1"/>)
			response.put(frame.name, new MsmsStringValue(frame.value));
		} else if (parent == null) {
			// an object of the return element is complete
			getList(response, frame.name).add(frame.values);
		} else if (frame.value != null || !frame.hasChildren) {
			// A leaf is stored on its direct parent under its full dotted path, with "" when it
			// has neither value nor children. In the example above, "stats.iops"="5" lands in the
			// map of stats, not of volume.
			parent.values.put(frame.path, new MsmsStringValue(frame.value != null ? frame.value : ""));
		} else {
			// An element with children and no value is wrapped as a one-element list under its
			// bare name, so volume gets "stats" -> [{stats.iops=5}]. A second sibling with the
			// same name replaces the earlier list.
			MsmsCollectionValue list = new MsmsCollectionValue();
			list.add(frame.values);
			parent.values.put(frame.name, list);
		}
	}

	private static MsmsCollectionValue getList(MishmashMapResponse response, String name) {
		// Objects with the same element name gather in one list; a plain value already stored
		// under that name is replaced by a new list.
		IMsmsParameterValue value = response.get(name);
		if (value instanceof MsmsCollectionValue) {
			return (MsmsCollectionValue) value;
		}
		MsmsCollectionValue list = new MsmsCollectionValue();
		response.put(name, list);
		return list;
	}

	/*
	 * Objects are read through the element events above, so the object callbacks of the flat
	 * client report nothing.
	 */
	@Override
	public String getObjectId(String elementName, String id, String value) {
		return null;
	}

	@Override
	public String getKeyForObjectId() {
		return null;
	}

	@Override
	public String getKey(String elementName, String id, String value, int level) {
		return elementName;
	}

	@Override
	public void addObject(String objectId, Map<String, String> objectValues) {
	}
}
