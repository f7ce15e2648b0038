/*
 * Forwards each SAX element start and end to an ISAXEventHandler with its nesting depth, counted
 * from 0 for the first element this handler sees. The attribute map is a single instance that is
 * cleared on each start, so a receiver that keeps it must copy it. init and updateRequiredFields
 * do nothing.
 */
package com.obtaren.msms.flatclient;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class DelegateObjectHandler implements IElementHandler
{
    private int level = 0;
    private Map<String,String> attsHolder = new HashMap<String,String>();
    
    private ISAXEventHandler handler = null;
    
    public DelegateObjectHandler(ISAXEventHandler h) {
        handler = h;
    }
    
    public  boolean startElement(String elementName, Attributes atts, ISAXResponseHandler responseHandler)
    {
        attsHolder.clear();
        for (int i=0;i<atts.getLength();i++) {
            attsHolder.put(atts.getLocalName(i), atts.getValue(i));
        }
        handler.startElement(this, level, elementName, attsHolder);
        level++;
        return false; // Return 'true' if this element should be skipped when a deeper element is found   
    }

    
    public  boolean endElement(String elementName, ISAXResponseHandler responseHandler)
    {
        level--;
        // Going below 0 means this end belongs to the enclosing element, so it is not forwarded
        // and true is returned.
        if (level >= 0)
            handler.endElement(this, level, elementName);
        
        return  (level < 0); // Return true if the parent element can be closed
    }

    
    public  void updateRequiredFields(int level, String[] fields)
    {
        
    }

    
    public void init(String objectName) {
        
    }

}
