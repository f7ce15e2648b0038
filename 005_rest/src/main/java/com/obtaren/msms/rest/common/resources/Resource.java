package com.obtaren.msms.rest.common.resources;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

//resource element are constructed from some Data objects retrieved from MSMS
//Each property of MSMS object has certain name (e.g. "HOST.name") and value
//We need to convert this name-value mapping to resource-property-name name-value
//e.g. "HOST.name" to "NAME", "primary_port" to "IP", "alias" to "XIV_NAME" and so on.  
//Serialization configuration is responsible for this conversion.
public abstract class Resource {

    /**
     * Keyed by output property name. HashMap order is unspecified, so the order of properties in
     * XML and JSON is not fixed.
     */
    protected HashMap<String, String> state = new HashMap<String, String>();

    private static final Logger log = Logger.getLogger(Resource.class);

    /**
     * Field initializers run before any constructor body, so the configuration is ready for the
     * mapping constructors below.
     */
    protected ResourceConfiguration serializationConfig = getConfiguration();

    public String getName() {
	return state.get("name");
    }

    public Resource() {
    }

    /**
     * Delegates first, so "system" is put after the mapping and replaces any mapped property of
     * that name.
     */
    public Resource(String system, Map<String, ? extends IMsmsParameterValue> map) {
	this(map);
	state.put("system", system);
    }

    //in this constructor we create HashMap <namePropertyName, TextValue>
    //namePropertyname contains property names (defined in configuration)
    //TextValue contains some text value (not necessary string)
    public Resource(Map<String, ? extends IMsmsParameterValue> map) throws NullPointerException{

	// Raw mode copies every MSMS property under its own name and skips the configured renaming and
	// converters.
	if (ConfigurationManager.serializeRawObjects()) {
	    for(String property : map.keySet())
		state.put(property, map.get(property).getValue().toString());
	}
	else {
	    // Only configured properties are emitted. A missing output name or a failed conversion
	    // aborts construction with NullPointerException.
	    for (String property : serializationConfig
		    .getSerializationProperties()) {
		String resourcePropertyName = serializationConfig
			.getSerializationProperty(property);
		// there should be unequivocal identifier of MSMS property
		if (resourcePropertyName == null){
		    log.error("Cannot get name for property " + property);
		    throw new NullPointerException("Cannot get name for property " + property);
		} 		    
		
		// A configured property absent from the map throws NullPointerException here.
		Object rawValue = map.get(property).getValue();
		String theValue = rawValue == null ? null : rawValue.toString();
		
		// A null value goes to the subclass hook. A null result from the hook leaves the property
		// out of state.
		if (theValue == null) {
		    //Deals with LUNs that don't have a 'size' attribute since they're not mapped
		    theValue = processNullValueOfProperty(resourcePropertyName);
			if( theValue != null){
				state.put(resourcePropertyName,theValue);
			}
		    continue;
		} else {
		    String value = serializationConfig.getConverter(
			    property).evaluate(theValue);
		    // there should be some text representation of MSMS property
		    if (value == null) {
			log.error("Error converting property: " + property
				+ "value: " + theValue);
			throw new NullPointerException(
				"Error converting property: " + property
					+ "value: " + theValue);
		    }
		    state.put(resourcePropertyName, value);
		}
	    }
	}
    }

    //Deals with LUNs that don't have a 'size' attribute since they're not mapped;
    //this method is intended to be overridden by subclasses
    protected String processNullValueOfProperty(String propertyName) { return null; };
    
    public Resource(String system, ConsolidatedObject msmsObject) throws NullPointerException{

	// Put before the mapping, so a mapped property named "system" replaces it, unlike the
	// map-based constructor.
	state.put("system", system);

	if (ConfigurationManager.serializeRawObjects()) {
	    for (String property : msmsObject.getIDBObject()
		    .getAsRespons().keySet())
		state.put(property, msmsObject.getFieldValue(property));
	} else {
	    for (String property : serializationConfig
		    .getSerializationProperties()) {
		String resourcePropertyName = serializationConfig
			.getSerializationProperty(property);
		// there should be unequivocal identifier of MSMS property
		if (resourcePropertyName == null) {
		    log.error("Cannot get name for property " + property);
		    throw new NullPointerException(
			    "Cannot get name for property " + property);
		}
		
		// May be null, e.g. a size on an unmapped LUN. The hook below handles it, not the
		// converter.
		String theValue = msmsObject.getFieldValue(property);
		
		if (theValue == null) {
		    //Deals with LUNs that don't have a 'size' attribute since they're not mapped
		    theValue = processNullValueOfProperty(resourcePropertyName);
			if( theValue != null){
				state.put(resourcePropertyName,theValue);
			}
		    continue;
		}
		
		String value = serializationConfig.getConverter(property).evaluate(theValue);
		// there should be some text representation of MSMS property
		if (value == null) {
		    log.error("Error converting property: " + property
			    + "value: " + theValue);
		    throw new NullPointerException(
			    "Error converting property: " + property
				    + "value: " + theValue);
		}
		state.put(resourcePropertyName, value);
	    }
	}
    }

    // standard serialization to XML; "##default" means no explicit root element name
    public String toXML() {
	StringBuilder sb = new StringBuilder();
	String name = this.getClass().getSimpleName();
	// The subclass must carry @XmlRootElement. "##default" keeps the simple class name as the
	// element name.
	XmlRootElement anotation = this.getClass().getAnnotation(
		XmlRootElement.class);
	if (!"##default".equals(anotation.name()))
	    name = anotation.name();
	sb.append(String.format("<%s>", name));
	for (String key : state.keySet()) {
	    sb.append(String.format("<%s value=\"%s\" />", key, state.get(key)));
	}
	sb.append(String.format("</%s>", name));
	return sb.toString();
    }

    //subclasses should override this method to provide URL-prefix for serialization of URLs of resource object
    //the format of URL should be: <ROOT>/:systemName/resourceName/:resourceId
    //e.g. - /xiv/systems/:gal08/volumes/:vol_111
    abstract public String getRootPath();
    
    // serialization to JSON
    public String toJSON(boolean rootWrapping) {
	StringBuilder sb = new StringBuilder();
	//if we ask for root wrapping - insert JSON root element
	if (rootWrapping)
	    sb.append(String.format("{\"%s\":", serializationConfig
		    .getGenericProperty("rootName")));
	sb.append("{");
	// Each entry is written with a trailing comma. The last one is removed below unless custom
	// text follows it.
	for (String key : state.keySet()) {
	    String value = state.get(key);
	    // that means the custom serialization
	    if (serializationConfig.isCustom(key))
		continue;
	    if (value == null)
		continue;
	    else if (serializationConfig.isList(key)) {
		String sList = serializeList(key, value, serializationConfig);
		sb.append(sList);
	    } else {
		sb.append(String.format("\"%s\":\"%s\",", key, value));
	    }
	}
	// in case of custom serialization we will append text which is returned
	// by method customSerialization(). Otherwise we will delete 1 char (,)
	String custom = customSerialization();
	// Custom text comes right after the last entry's comma, so it must not start with a comma.
	if (custom != null){
	    sb.append(custom);
	}else if (sb.charAt(sb.length() - 1) == ','){
	    // Drops the trailing comma, e.g. {"name":"v1", becomes {"name":"v1".
	    sb = sb.deleteCharAt(sb.length() - 1);
	}	    
	sb.append("}");
	if (rootWrapping)
	    sb.append("}");
	return sb.toString();
    }

    /**
     * Returns "key":[...], with a trailing comma to fit the toJSON loop. Example: "h1,h2" with
     * element name "host" gives "key":[{"host":"h1"},{"host":"h2"}],
     */
    public String serializeList(String key, String value,
	    ResourceConfiguration conf) {
	StringBuilder sb = new StringBuilder();
	// An empty value splits into one empty string, which is handled as an empty list below.
	String[] vals = value.split(",");
	String elementName = conf.getElementName(key);
	// An empty element name gives a list of bare strings, e.g. ["h1","h2"].
	boolean hasName = !"".equals(elementName);
	sb.append(String.format("\"%s\":[", key));
	if (vals.length == 1 && "".equals(vals[0])) {
	    sb.append("],"); // case {key:[]}
	    return sb.toString();
	}

	for (String val : vals) {
	    if (hasName) {
		sb.append(String.format("{\"%s\":\"%s\"", elementName, val));
		// Called before the closing brace, so a subclass can add fields inside the item object.
		addRefAttributeToItem(sb, val);
		sb.append("}");
	    } else {
		sb.append(String.format("\"%s\"", val));
	    }
	    sb.append(",");
	}
	// delete last comma
	sb = sb.deleteCharAt(sb.length() - 1);
	sb.append("],");
	return sb.toString();
    }

    // in case of custom serialization, properties marked as custom are omitted in
    // the general serialization loop above.
    // A subclass may return the part of JSON that will be at the end of element.
    // If null is returned the last comma will be omitted
    protected String customSerialization() {
	return null;
    }

    // in case if item of list has to have additional attribute
    // (such as URL in mapping_list) subclasses should override this method
    protected void addRefAttributeToItem(StringBuilder sb, String itemName) {
    }


    /**
     * Loads lazily. During the field initializer the field is still null, and this.getClass() is
     * the runtime subclass, so each subclass gets its own configuration.
     */
    protected final ResourceConfiguration getConfiguration(){
	if (serializationConfig == null)
	    serializationConfig = ConfigurationManager.getConfiguration(this.getClass());
	return serializationConfig;
    }
}
