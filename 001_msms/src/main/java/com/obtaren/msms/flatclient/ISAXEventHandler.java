/*
 * Receives element starts and ends with the reporting element handler and nesting level; starts
 * also get a map of values.
 */
package com.obtaren.msms.flatclient;

import java.util.Map;

public interface ISAXEventHandler
{
    public boolean startElement(IElementHandler elementHandler, int level, String elementName , Map<String, String> objectValues);
    
    public void endElement(IElementHandler elementHandler, int level, String elementName);
   
}
