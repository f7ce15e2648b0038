/*
 * Rewrites each child of the content element as a name/value record element named for the object
 * type and version. For example, <size value="10"/> becomes an element with id "0", a name child
 * with value "size" and a value child with value "10".
 */
package com.obtaren.msms.db;

import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.state.VersionRange;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

class OldXmlResponseHandler extends GenericXmlResponseHandler {
	@Override
	public List<Element> getObjectsFromXmlResponse(Element contentElement, DbObjectTypeEnum dbObjectType, VersionRange.VersionEnum ver) {
		List<Element> elements = XMLMachine.getXmlparser().getAllSonElements(contentElement);
		List<Element> newElements = new LinkedList<Element>();
		// Ids restart at 0 on every call.
		int id = 0;
		for(Element e : elements) {
			Element ne = new Element(dbObjectType.getDescriptiveNameByVersion(ver));
			ne.setAttribute("id", Integer.toString(id++));
			Element name = new Element("name");
			name.setAttribute("value", e.getName());
			Element value = new Element("value");
			value.setAttribute("value", e.getAttributeValue("value"));
			ne.addContent(name);
			ne.addContent(value);
			newElements.add(ne);
		}
		return newElements;
	}

}
