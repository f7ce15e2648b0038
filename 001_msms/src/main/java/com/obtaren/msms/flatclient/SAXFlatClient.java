/*
 * Parses an XML response with SAX and turns it into calls on an ISAXResponseHandler. Outside any
 * object subtree, it tracks the element path and matches it against a fixed set of status paths,
 * sending each matched attribute to setValue under a byte alias. When the path hits a path that
 * has handlers registered, every later start and end event goes to those IElementHandlers until
 * one of them reports done. Call init first, then register handlers, then parse. Parsing counts as
 * successful only when SAXDoneProcessingException is thrown because the path is back at root.
 */
package com.obtaren.msms.flatclient;

import com.obtaren.msms.Tracer;
import com.obtaren.msms.common.Path;
import com.obtaren.msms.common.SAXDoneProcessingException;
import com.obtaren.msms.common.SAXReader;
import com.obtaren.msms.common.compression.CompressedSAXReader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SAXFlatClient implements ContentHandler {

	private XMLReader saxReader = null;
	/**
	 * Maps an absolute path to the handlers that take over below it. Several handlers may share
	 * one path, and each receives the same events in the order they were added.
	 */
	private Map<String, List<IElementHandler>> objectHandlers = new HashMap<String, List<IElementHandler>>();
	/**
	 * Non-null only while inside an object subtree; while it is set, startElement and endElement
	 * skip the path tracking entirely.
	 */
	private List<IElementHandler> currentObjectHandlers = null;
	private Path path = new Path();
	/**
	 * Maps a status path to its byte alias. The aliases are distinct bits (1, 2, 4, 8, 16, 32,
	 * 64), so the handler can tell which fields arrived.
	 */
	private Map<String, Byte> responseGeneraValues = new HashMap<String, Byte>();
	/**
	 * Names the attribute to read for an alias; an alias not listed here falls back to "value".
	 */
	private Map<Byte, String> generalValuesAtts = new HashMap<Byte, String>();

	/**
	 * Counts down from the size of the alias map on each matched status element; at zero the alias
	 * lookup is skipped altogether.
	 */
	private int numberOfResponseFields = 0;

	private boolean isRemoteTarget = false;
	
	private String parserInfo = null;
	private boolean isCompress = false;

	private static final String STATUS_CODE_XPATH = "./command/administrator/command/code";
	private static final String STATUS_STATUS_XPATH = "./command/administrator/command/status";
	private static final String STATUS_STATUS_STR_XPATH = "./command/administrator/command/status_str";

	private static final String BASE_OBJECT_XPATH = "./command/administrator/command/return";

	private static final String XPATH_LAST_CHANGE_INDEX = "./command/administrator/command/last_change_index";
	private static final String XPATH_MACHINE_SESSION_ID = "./command/administrator/command/changes_session_id";
	private static final String XPATH_ASERVER_STATUS = "./command/aserver";

	private static final String REMOTE_TARGET_STATUS_CODE_XPATH = "./command/command/administrator/command/code";
	private static final String REMOTE_TARGET_STATUS_STATUS_XPATH = "./command/command/administrator/command/status";
	private static final String REMOTE_TARGET_STATUS_STATUS_STR_XPATH = "./command/command/administrator/command/status_str";

	private static final String REMOTE_TARGET_BASE_OBJECT_XPATH = "./command/command/administrator/command/return";

	private static final String REMOTE_TARGET_XPATH_LAST_CHANGE_INDEX = "./command/command/administrator/command/last_change_index";
	private static final String REMOTE_TARGET_XPATH_MACHINE_SESSION_ID = "./command/command/administrator/command/changes_session_id";
	private static final String REMOTE_TARGET_XPATH_ASERVER_STATUS = "./command/command/aserver";

	private static final String VALUE_ATTRIBUTE = "value";

	private ISAXResponseHandler responseHandler = null;

	public enum OBJECT_HANDLER_TYPE {
		MULTI, SINGLE, OLD, DELEGATE, CHANGES_GET
	};

	/**
	 * The remote variant nests one extra command level. Both modes also register the shorter
	 * aserver path under alias 8, so a local client has 6 status paths and a remote one has 7.
	 */
	public SAXFlatClient(boolean isRemoteTarget, boolean isCompress) {
		this.isRemoteTarget = isRemoteTarget;
		this.isCompress = isCompress;
		if (isRemoteTarget) {
			responseGeneraValues.put(REMOTE_TARGET_STATUS_CODE_XPATH, (byte) 1);
			responseGeneraValues.put(REMOTE_TARGET_XPATH_LAST_CHANGE_INDEX, (byte) 2);
			responseGeneraValues.put(REMOTE_TARGET_XPATH_MACHINE_SESSION_ID, (byte) 4);
			responseGeneraValues.put(REMOTE_TARGET_STATUS_STATUS_XPATH, (byte) 16);
			responseGeneraValues.put(REMOTE_TARGET_STATUS_STATUS_STR_XPATH, (byte) 32);
			generalValuesAtts.put((byte) 64, "status");
			responseGeneraValues.put(REMOTE_TARGET_XPATH_ASERVER_STATUS, (byte) 64);
		} else {
			responseGeneraValues.put(STATUS_CODE_XPATH, (byte) 1);
			responseGeneraValues.put(XPATH_LAST_CHANGE_INDEX, (byte) 2);
			responseGeneraValues.put(XPATH_MACHINE_SESSION_ID, (byte) 4);
			responseGeneraValues.put(STATUS_STATUS_XPATH, (byte) 16);
			responseGeneraValues.put(STATUS_STATUS_STR_XPATH, (byte) 32);
		}
		responseGeneraValues.put(XPATH_ASERVER_STATUS, (byte) 8);

		generalValuesAtts.put((byte) 8, "status");

	}

	/**
	 * Requires at least one handler registered under the local base path; otherwise get returns
	 * null and the loop throws.
	 */
	public void addRequiredFields(int level, String[] fields) {
		for (IElementHandler h : this.objectHandlers.get(BASE_OBJECT_XPATH)) {
			h.updateRequiredFields(level, fields);
		}
	}

	/**
	 * Returns false only if no XML reader could be created. Because it clears every registered
	 * handler, it must run before addObjectHandlers.
	 */
	public boolean init() {
		initSAXReader();
		if (this.saxReader == null) {
			return false;
		}
		this.objectHandlers.clear();
		this.parserInfo = null;
		return true;
	}

	public boolean init(OBJECT_HANDLER_TYPE type, String objectName, String[] arrRequiredFields, ISAXEventHandler h) {
		if (!init()) {
			return false;
		}
		addObjectHandlers(type, objectName, arrRequiredFields, h);
		return true;
	}

	/**
	 * The object name becomes the level 0 filter and the fields become the level 1 filter; the
	 * handler is attached to the return element of the current mode.
	 */
	public boolean addObjectHandlers(OBJECT_HANDLER_TYPE type, String objectName, String[] arrRequiredFields,
			ISAXEventHandler h) {
		IElementHandler handler = createObjectHandler(type, h);

		handler.init(objectName);
		handler.updateRequiredFields(1, arrRequiredFields);

		List<IElementHandler> handlers = null;
		// Picks the extra-nested path in remote mode, so the handler matches where the remote
		// response places its return element.
		String objectXPath = (isRemoteTarget) ? REMOTE_TARGET_BASE_OBJECT_XPATH : BASE_OBJECT_XPATH;
		handlers = this.objectHandlers.get(objectXPath);
		if (handlers == null) {
			handlers = new LinkedList<IElementHandler>();
			this.objectHandlers.put(objectXPath, handlers);
		}

		handlers.add(handler);
		
		return true;
	}

	/**
	 * Same as the overload above, but registers the handler at a caller-given path, which must be
	 * written in the same form the path tracker produces.
	 */
	public boolean addObjectHandlers(OBJECT_HANDLER_TYPE type, String xpath, String objectName, String[] arrRequiredFields, ISAXEventHandler h) {
		IElementHandler handler = createObjectHandler(type, h);

		handler.init(objectName);
		handler.updateRequiredFields(1, arrRequiredFields);

		List<IElementHandler> handlers = null;
		handlers = this.objectHandlers.get(xpath);
		if (handlers == null) {
			handlers = new LinkedList<IElementHandler>();
			this.objectHandlers.put(xpath, handlers);
		}

		handlers.add(handler);
		
		return true;
	}
	
	/**
	 * Builds the reader once and keeps it across later init calls; if creation fails the field
	 * stays null and init reports false.
	 */
	private void initSAXReader() {
		if (this.saxReader == null) {
			try {
				this.saxReader = XMLReaderFactory.createXMLReader();
				this.saxReader.setContentHandler(this);
				// do not resolve external entities or DTDs
				try {
					this.saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					this.saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					this.saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (SAXException e) {
					// feature not supported by this parser
				}
			} catch (Exception e) {
				Tracer.error(SAXFlatClient.class).add("Failed to create XML reader - ").add(e).flush();
			}
		}
	}

	private void reset(ISAXResponseHandler responseHandler) {
		this.responseHandler = responseHandler;

		// Restores the countdown, so each parse can match every status path once again.
		this.numberOfResponseFields = this.responseGeneraValues.size();

		getPath().clear();
		this.currentObjectHandlers = null;
	}

	/**
	 * SINGLE and any type without its own case yield SingleObjectHandler; the event handler h is
	 * passed only to DELEGATE and CHANGES_GET.
	 */
	private IElementHandler createObjectHandler(OBJECT_HANDLER_TYPE type, ISAXEventHandler h) {
		switch (type) {
		case MULTI:
			return new ObjectElementHandler();
		case DELEGATE:
			return new DelegateObjectHandler(h);
		case OLD:
			return new OldObjectElementHandler();
		case CHANGES_GET:
			return new ChangesObjectElementHandler(h);
		case SINGLE:
		default:
			return new SingleObjectHandler();
		}
	}

	public boolean parse(String xml, ISAXResponseHandler responseHandler) {
		return parse(new StringReader(xml), responseHandler);
	}

	/**
	 * Calls reset first so state left from an earlier parse does not leak. If init never ran, the
	 * reader is null and the resulting exception is reported as a failure.
	 */
	public boolean parse(Reader reader, ISAXResponseHandler responseHandler) {
		System.currentTimeMillis();
		reset(responseHandler);

		SAXReader saxReaderWrapper = new SAXReader(reader);
		Reader usedReader = saxReaderWrapper;

		// The compressed reader wraps the recording wrapper, so what gets recorded sits beneath
		// the decompression layer.
		if (isCompress) {
			Tracer.debug(SAXFlatClient.class).add("Using compression - create a reader for it.").flush();
			usedReader = new CompressedSAXReader(saxReaderWrapper);
		}

		try {
			this.saxReader.parse(new InputSource(usedReader));
		} catch (SAXDoneProcessingException e1) {
			Tracer.debug(SAXFlatClient.class).add("Finished to parse xml.").add("res", saxReaderWrapper.getResultAsString()).flush();
			this.parserInfo = saxReaderWrapper.getResultAsString();
			return true;
		} catch (Exception e) {
			Tracer.error(SAXFlatClient.class).add("Failed to parse xml - ").add(e).add("res", saxReaderWrapper.getResultAsString()).flush();
			return false;
		} finally {
			try {
				usedReader.close();
			} catch (IOException e) {}
		}

		// Reached when the document ends normally without the path ever returning to root, which
		// is treated as failure.
		Tracer.error(SAXFlatClient.class).add("Failed to parse xml - returned without finish.").add("res", saxReaderWrapper.getResultAsString()).flush();
		return false;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Inside an object, elements are not pushed on the path, so the path stays at the element
		// that opened the object.
		if (this.currentObjectHandlers != null) {
			//  start handling record elements
			for (IElementHandler h : this.currentObjectHandlers) {
				h.startElement(localName, atts, this.responseHandler);
			}
			return;
		}

		// Pushes before matching, so the path names the element that is just starting.
		getPath().addToken(localName);
		String xpath = getPath().getPath();

		if (this.numberOfResponseFields > 0) {
			Byte alias = this.responseGeneraValues.get(xpath);
			if (alias != null) {
				responseHandler.setValue(alias, this.getValue(atts, alias));
				// Each occurrence uses up one slot of the count, so a repeated status element can
				// exhaust it before the other paths are seen.
				this.numberOfResponseFields--;
				// no more elements to handle.
				return;
			}
		}

		// A path with neither a status alias nor handlers is only recorded on the path and
		// otherwise ignored.
		List<IElementHandler> objectHandler = this.objectHandlers.get(xpath);
		if (objectHandler == null) {
			// ignore the state of the client - if no handler was found it
			// means - someone calls an unexpected state.
			return;
		}

		// found objects start from here.
		this.currentObjectHandlers = objectHandler;

	}

	/**
	 * For example, alias 8 (aserver) reads the "status" attribute, while alias 1 reads "value".
	 * Returns null when that attribute is absent.
	 */
	private String getValue(Attributes atts, Byte alias) {
		String valueAtt = this.generalValuesAtts.get(alias);
		if (valueAtt == null) {
			valueAtt = VALUE_ATTRIBUTE;
		}

		for (int i = 0; i < atts.getLength(); i++) {
			if (valueAtt.equals(atts.getLocalName(i))) {
				return atts.getValue(i);
			}
		}
		return null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (this.currentObjectHandlers != null) {
			// end handling record elements
			boolean isDone = false;
			for (IElementHandler h : this.currentObjectHandlers) {
				// The OR short-circuits, so once one handler returns true, the later handlers in
				// the list do not see this end event.
				isDone = isDone || h.endElement(localName, this.responseHandler);
			}
			// While no handler is done, the element belongs to the object subtree and is kept off
			// the path. Once one is done, the element that opened the object falls through and is
			// popped like any other.
			if (isDone) {
				this.currentObjectHandlers = null;
			} else {
				return;
			}
		}

		getPath().removeLastToken();

		// Stops the parser as soon as the outermost tracked element closes, so trailing content is
		// never read.
		if (getPath().isRoot()) {
			// no more to handle...
			throw new SAXDoneProcessingException();
		}
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	public String getParserInfo() {
		return this.parserInfo;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

}
