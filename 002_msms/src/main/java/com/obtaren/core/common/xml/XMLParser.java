/*
 * Wraps JDOM behind Object-typed documents and elements so callers need not import JDOM. getXMLDoc
 * builds a document, getAllRootElements starts at the root, and the child and attribute getters
 * walk downward. Each getter accepts null and returns an empty list, empty map or null, so lookups
 * chain without checks, as getElementSonValueAtt does.
 */
package com.obtaren.core.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads XML with JDOM. Documents are org.jdom.Document and elements org.jdom.Element, passed as
 * Object; a null element stands for an element that is not there: it has no children and no
 * attributes.
 */
public class XMLParser {

	/** @return the document read from the stream (an org.jdom.Document) */
	public Object getXMLDoc(InputStream is) throws JDOMException, IOException {
		if (is == null) {
			throw new IOException("no XML input");
		}
		try {
			return new SAXBuilder().build(is);
		} finally {
			// The stream is closed here in every case, parse failure included, so callers hand
			// over ownership of it.
			is.close();
		}
	}

	/** @return the children of the document's root element that have the given name */
	@SuppressWarnings("rawtypes")
	public List getAllRootElements(Object document, String name) {
		// A document without a root element, like a null one, gives an empty list.
		if (document == null || !((Document) document).hasRootElement()) {
			return new ArrayList<Object>();
		}
		return getAllSonElements(((Document) document).getRootElement(), name);
	}

	/** @return all child elements, in document order */
	@SuppressWarnings("rawtypes")
	public List getAllSonElements(Object element) {
		if (element == null) {
			return new ArrayList<Object>();
		}
		// Copied into a new list so that changes by the caller never touch the element's children.
		return new ArrayList<Object>(((Element) element).getChildren());
	}

	/** @return the child elements with the given name, in document order */
	@SuppressWarnings("rawtypes")
	public List getAllSonElements(Object element, String name) {
		if (element == null) {
			return new ArrayList<Object>();
		}
		return new ArrayList<Object>(((Element) element).getChildren(name));
	}

	/** @return the first child element with the given name, or null */
	public Object getFirstChildElement(Object element, String name) {
		if (element == null) {
			return null;
		}
		return ((Element) element).getChild(name);
	}

	/** @return the attribute's value, or null */
	public String getElementAttributeValue(Object element, String attribute) {
		if (element == null) {
			return null;
		}
		return ((Element) element).getAttributeValue(attribute);
	}

	/** @return the element's attributes by name; empty for a null element */
	public Map<String, String> getElementAttributes(Object element) {
		Map<String, String> attributes = new HashMap<String, String>();
		if (element == null) {
			return attributes;
		}
		for (Object o : ((Element) element).getAttributes()) {
			Attribute a = (Attribute) o;
			// A HashMap keeps no attribute order.
			attributes.put(a.getName(), a.getValue());
		}
		return attributes;
	}

	/** @return the "value" attribute of the first child with the given name, or null */
	public String getElementSonValueAtt(Object element, String sonName) {
		return getElementAttributeValue(getFirstChildElement(element, sonName), "value");
	}
}
