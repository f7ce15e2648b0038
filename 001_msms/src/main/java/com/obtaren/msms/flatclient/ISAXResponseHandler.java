package com.obtaren.msms.flatclient;

import java.util.Map;

/**
 * Receives what SAXFlatClient reads from a reply: the general status values and the objects.
 */
public interface ISAXResponseHandler
{
    /**
     * A general value of the reply; alias is the power of two that SAXFlatClient gives its path.
     */
    public void setValue(Byte alias, String value);

    /**
     * Id under which the object that starts with this element is reported; null means the object
     * is not reported.
     */
    public String getObjectId(String elementName, String id, String value);

    /**
     * Key under which the object's id attribute is stored in its values; null means it is not
     * stored.
     */
    public String getKeyForObjectId();

    /**
     * Key token of an element inside an object, at the given level (0 for the object element).
     */
    public String getKey(String elementName, String id, String value, int level);

    public void addObject(String objectId, Map<String, String> objectValues);
}
