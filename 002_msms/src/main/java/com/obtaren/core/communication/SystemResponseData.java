/*
 * Holds the outcome of one reply for the caller that sent the command. SAXResponseHandler and its
 * subclasses write into it while parsing, whereas a JDOM reply fills the general values and
 * contentElement through setGeneralSystemData. Callers then read the status through isSuccess, the
 * objects in reply order, the change list, or one conf value through getSingleValueResult. It has
 * no locking of its own.
 */
package com.obtaren.core.communication;

import com.obtaren.core.changes.ChangeObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The data of one reply of a system: the general values (code, status, change index, changes
 * session id), the objects of the return element keyed by object id and, for the changes command,
 * the change objects. A SAX reply is filled while it is parsed; a JDOM reply is set as a whole
 * document by setGeneralSystemData.
 */
public class SystemResponseData {

	/**
	 * Only this status, or no status at all, makes isSuccess true.
	 */
	public static final String SUCCESS_STATUS = "0";

	/**
	 * Reply code of the changes command when the logged in user's category may not read changes.
	 */
	public static final String INVALID_CHANGE_USER_CODE = "CHANGES_NOT_ALLOWED_FOR_USER";

	/**
	 * Set only at construction; the no-argument constructor makes it true.
	 */
	private boolean isSAX;
	private String code = null;
	private String status = null;
	private String statusStr = null;
	/**
	 * Stays -1 until a reply sets it; a non-numeric index in a JDOM reply also sets it back to -1.
	 */
	private long changeIndex = -1;
	private String sessionId = null;
	private long duration = 0;
	/**
	 * LinkedHashMap keeps the reply's order, which getSingleValueResult relies on to find the
	 * first value. An id given twice keeps its first position but takes the later values.
	 */
	private Map<String, Map<String, String>> objects = new LinkedHashMap<String, Map<String, String>>();
	private List<ChangeObject> changeObjects = new ArrayList<ChangeObject>();
	/**
	 * Set only by setGeneralSystemData, so it stays null for SAX replies.
	 */
	private Element contentElement = null;

	/**
	 * A single configuration value, as conf_get returns it for one path.
	 */
	public static class SingleValueResult {
		private String key;
		private String value;

		public SingleValueResult(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}

	public SystemResponseData() {
		this(true);
	}

	public SystemResponseData(boolean isSAX) {
		this.isSAX = isSAX;
	}

	public boolean isSAX() {
		return isSAX;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusStr() {
		return statusStr;
	}

	public void setStatusStr(String statusStr) {
		this.statusStr = statusStr;
	}

	/**
	 * A reply without a status (as from a system that sends none) counts as success.
	 */
	public boolean isSuccess() {
		return status == null || SUCCESS_STATUS.equals(status);
	}

	/**
	 * -1 when the reply carried no change index.
	 */
	public long getChangeIndex() {
		return changeIndex;
	}

	public void setChangeIndex(long changeIndex) {
		this.changeIndex = changeIndex;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isInvalidChangeUser() {
		// Compares the reply code, so the result is false when no code came back.
		return INVALID_CHANGE_USER_CODE.equals(code);
	}

	public Map<String, Map<String, String>> getResponseAsObjects() {
		// Returns the map itself, not a copy; TemperatureSAXResponseHandler adds values to maps
		// inside it during parsing.
		return objects;
	}

	public void addObject(String objectId, Map<String, String> values) {
		objects.put(objectId, values);
	}

	public List<ChangeObject> getChangeObjects() {
		return changeObjects;
	}

	public void addChangeObject(ChangeObject changeObject) {
		changeObjects.add(changeObject);
	}

	/**
	 * The first object of the reply as a key and value: the key is the last part of the object's
	 * id (conf_get answers one path, e.g. "storage.conf.max_performance_classes" gives
	 * "max_performance_classes"). Null when the reply has no object.
	 */
	public SingleValueResult getSingleValueResult() {
		// Objects without a path are skipped, so the result comes from the first object that has
		// one, and is null when none has. The key is the text after the last dot, or the whole
		// path when there is no dot (lastIndexOf gives -1, so substring starts at 0). The value is
		// null when the object has no value entry.
		for (Map<String, String> values : objects.values()) {
			String path = values.get(CONF_PATH_KEY);
			if (path == null) {
				continue;
			}
			return new SingleValueResult(path.substring(path.lastIndexOf('.') + 1), values.get(CONF_VALUE_KEY));
		}
		return null;
	}

	/**
	 * Keys under which ConfKeyBuilder and the conf handlers keep a conf element's path and value.
	 */
	static final String CONF_PATH_KEY = "path";
	static final String CONF_VALUE_KEY = "value";

	/**
	 * The return element of a JDOM reply, or null when there is none.
	 */
	public Element getContentElement() {
		return contentElement;
	}

	/**
	 * Reads the general values and the return element of a whole reply document
	 * (command/administrator/command/...).
	 */
	public void setGeneralSystemData(Document doc) {
		// A missing document or root leaves every field unchanged.
		if (doc == null || doc.getRootElement() == null) {
			return;
		}
		Element root = doc.getRootElement();
		// The command element is looked for under the root's administrator child; when either is
		// missing, the earlier values stay as they were.
		Element admin = root.getChild("administrator");
		Element cmd = (admin == null) ? null : admin.getChild("command");
		if (cmd == null) {
			return;
		}
		// Each value is the "value" attribute of a child element, so &lt;status value="0"/&gt;
		// gives status "0". A missing child sets its field to null, overwriting what it held.
		code = getValue(cmd, "code");
		status = getValue(cmd, "status");
		statusStr = getValue(cmd, "status_str");
		sessionId = getValue(cmd, "changes_session_id");
		// The index changes only when the element is present; a non-numeric value gives -1.
		String index = getValue(cmd, "last_change_index");
		if (index != null) {
			try {
				changeIndex = Long.parseLong(index);
			} catch (NumberFormatException e) {
				changeIndex = -1;
			}
		}
		// Null when the command has no return child.
		contentElement = cmd.getChild("return");
	}

	private static String getValue(Element parent, String name) {
		Element e = parent.getChild(name);
		return (e == null) ? null : e.getAttributeValue("value");
	}
}
