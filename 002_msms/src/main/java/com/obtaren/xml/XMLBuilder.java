/*
 * Writes XML into one StringBuilder while a stack of open element names tracks the nesting, and a
 * flag defers the '>' of the last start tag so that an element closed with no content comes out as
 * "<a/>". Every call that adds content ends the pending start tag first.
 */
package com.obtaren.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Builds an XML text element by element. The constructor opens the root element; toString()
 * gives the text with every element still open closed, and can be called at any time. Attribute
 * values and element text are escaped; a chunk is added as it is.
 */
public class XMLBuilder {

	private final StringBuilder xml = new StringBuilder();
	/**
	 * The top is the element opened last; closeElement and toString work from it down to the root.
	 */
	private final Deque<String> openElements = new ArrayDeque<String>();
	/** True while the last start tag is not yet ended with '>'. */
	private boolean startTagOpen;

	public XMLBuilder(String rootElement) {
		startElement(rootElement);
	}

	public XMLBuilder startElement(String name) {
		return startElement(name, new String[0], new String[0]);
	}

	public XMLBuilder startElement(String name, String attribute, String value) {
		return startElement(name, new String[] { attribute }, new String[] { value });
	}

	private XMLBuilder startElement(String name, String[] attributes, String[] values) {
		endStartTag();
		xml.append('<').append(name);
		for (int i = 0; i < attributes.length; i++) {
			// Attributes with a null value are left out; attribute and element names are written
			// unescaped.
			if (values[i] != null) {
				xml.append(' ').append(attributes[i]).append("=\"").append(escape(values[i])).append('"');
			}
		}
		openElements.push(name);
		startTagOpen = true;
		return this;
	}

	/** Adds an element with the given attributes and no content. */
	public void startAndCloseElement(String name, String[] attributes, String[] values) {
		startElement(name, attributes, values);
		// Closed right after its start tag, so it is written as "<name .../>".
		closeElement(name);
	}

	public void startAndCloseElement(String name, String attribute, String value) {
		startAndCloseElement(name, new String[] { attribute }, new String[] { value });
	}

	public void startAndCloseElement(String name, String attribute1, String value1, String attribute2, String value2) {
		startAndCloseElement(name, new String[] { attribute1, attribute2 }, new String[] { value1, value2 });
	}

	/** Adds text to the element opened last. */
	public XMLBuilder addElementValue(String value) {
		endStartTag();
		// The start tag is ended even for null, so a null value followed by closing gives
		// "<a></a>", not "<a/>".
		if (value != null) {
			xml.append(escape(value));
		}
		return this;
	}

	/** Adds a piece of XML (such as another builder's toString()) as it is. */
	public void addAsChunk(String chunk) {
		endStartTag();
		xml.append(chunk);
	}

	/** Closes the element opened last, which must have the given name. */
	public void closeElement(String name) {
		// Closing out of order, or with nothing open, throws IllegalStateException and leaves the
		// text unchanged.
		if (openElements.isEmpty() || !openElements.peek().equals(name)) {
			throw new IllegalStateException("closing element " + name + " but the open element is " + openElements.peek());
		}
		openElements.pop();
		if (startTagOpen) {
			xml.append("/>");
			startTagOpen = false;
		} else {
			xml.append("</").append(name).append('>');
		}
	}

	private void endStartTag() {
		if (startTagOpen) {
			xml.append('>');
			startTagOpen = false;
		}
	}

	@Override
	public String toString() {
		// Works on a copy, so the builder can keep growing after this call.
		StringBuilder sb = new StringBuilder(xml);
		boolean tagOpen = startTagOpen;
		Iterator<String> it = openElements.iterator();
		// ArrayDeque iterates from the last pushed element to the root, which is the closing
		// order: root "r" with an open child "a" carrying id=1 gives <r><a id="1"/></r>.
		while (it.hasNext()) {
			String name = it.next();
			if (tagOpen) {
				sb.append("/>");
				tagOpen = false;
			} else {
				sb.append("</").append(name).append('>');
			}
		}
		return sb.toString();
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Replaces the five XML special characters with their predefined entities; all other
			// characters pass through unchanged.
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
