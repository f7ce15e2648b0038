package com.obtaren.msms.db;

import com.obtaren.core.state.VersionRange;

import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * This is a two-step parse. The first step picks the elements of one object type from a response.
 * The second flattens each element into a name-to-value map.
 */
public interface XmlResponseHandler {
	
	/**
	 * Asks the parser to interpret the XML response and return the objects of the given type found in it.
	 * @param rootElement xml to be read. Contains command response object
	 * @param cmdType type of the objects to be read
	 * @param version version of the responding system
	 * @return	List<Element> list of elements of same class 
	 */
	public List<Element> getObjectsFromXmlResponse(
			Element rootElement, DbObjectTypeEnum cmdType, VersionRange.VersionEnum version);
	
	/**
	 * Take a specific object, and insert all its values to the map
	 * @param element the object to be read
	 * @param map receives the object's values
	 * @param elementHandler handler applied to the element's values
	 */
	public void extractValuesFromResponseIntoPropertiesMap(
			Element element, Map<String, String> map, DBUtils.ElementHandler elementHandler);

}
