package com.obtaren.msms.db;

import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.state.VersionRange;

import java.util.List;
import java.util.Map;

import org.jdom.Element;

class GenericXmlResponseHandler implements XmlResponseHandler {

	@Override
	public List<Element> getObjectsFromXmlResponse(Element contentElement, DbObjectTypeEnum dbObjectType,
			VersionRange.VersionEnum ver) {
		// Selects the child elements whose tag is this object type's descriptive name for the
		// given version.
		return XMLMachine.getXmlparser().getAllSonElements(contentElement, dbObjectType.getDescriptiveNameByVersion(ver));
	}

	@Override
	public void extractValuesFromResponseIntoPropertiesMap(Element objectElement, Map<String, String> objectPropertiesMap, DBUtils.ElementHandler handler) {
		//we have the tag "value" in the element like this <component value="OK" desired_value="" component_display="">
		if (XMLMachine.getXmlparser().getElementAttributeValue(objectElement, "value") != null){
			// A "value" attribute takes precedence, and the child elements are then not read at
			// all.
			objectPropertiesMap.put("value", XMLMachine.getXmlparser().getElementAttributeValue(objectElement, "value"));
		} else {
			//we have a 1-level response
			List<Element> elementsList = XMLMachine.getXmlparser().getAllSonElements(objectElement);
			// Each child goes to the handler with an empty prefix. With no attribute and no
			// children the map is left unchanged.
			for(Element element : elementsList){
				//we know this element does not have sons - 1 level
				handler.handleElement(element, objectPropertiesMap, "");
			}
		}
	}
}
