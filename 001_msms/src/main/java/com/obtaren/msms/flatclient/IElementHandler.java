/*
 * Element callbacks used while parsing: init prepares for an object name, start and end return
 * flags to the caller, and updateRequiredFields sets fields per level.
 */
package com.obtaren.msms.flatclient;

import org.xml.sax.Attributes;

public interface IElementHandler
{
    public void init(String objectName);
    
    public boolean startElement(String elementName, Attributes atts, ISAXResponseHandler responseHandler);
    
    public boolean endElement(String elementName, ISAXResponseHandler responseHandler);
    
    public void updateRequiredFields(int levelFromIn, String[] fields);
}
