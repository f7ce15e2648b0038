/*
 * Only elements at depth 0 are examined. Every nested element, and every depth-0 element without a
 * value attribute, pushes an empty token so that endElement's pop stays balanced. A qualifying
 * element gets a sequential id and keys built by responseHandler, and it is passed to addObject as
 * soon as it starts. init must run first to reset the counter and set the object name used in the
 * keys.
 */
package com.obtaren.msms.flatclient;

import com.obtaren.msms.common.StringStack;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

// Each root element with a value attribute becomes an object holding
// the element name and the value attribute.
public class OldObjectElementHandler implements IElementHandler
{
    private StringStack keys = new StringStack("", "");
    
    private int objectSequenceId = 0;
    
    private String objectName = null;
    
    private String objectId = null;
    
    private Map<String,String> objectValues = null;
    
    private static final String NAME_ATTRIBUTE = "name";
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String ID_ATTRIBUTE = "id";
    
    public void init(String objectName)
    {
        objectId = null;
        objectSequenceId = 0;
        this.objectName = objectName;
    }
    
    public void updateRequiredFields(int level, String[] fields)
    {
        //do nothing for now
    }
    
    public boolean startElement(String elementName, Attributes atts, ISAXResponseHandler responseHandler)
    {
        int oldLevel = keys.getLevel();
        
        if (oldLevel > 0)
        {
            keys.addToken("");
            return false;
        }

        String value = null;
        
        int nAtts = atts.getLength();
        for (int i = 0; i < nAtts; i++)
        {
            if (VALUE_ATTRIBUTE.equals(atts.getLocalName(i)))
            {
                value = atts.getValue(i);
                break;
            }
        }

        if (value == null)
        {
            keys.addToken("");
            return false;
        }
        
        // Ids run "0", "1", and so on from each init, independent of any id attribute.
        String id = Integer.toString(objectSequenceId++);
        
        objectValues = new HashMap<String, String>();
        objectId = id;
        
        String idKey = responseHandler.getKeyForObjectId();
        if (idKey != null)
            objectValues.put(idKey, objectId);
          
        String key = responseHandler.getKey(objectName, id, null, 0);
        keys.addToken(key);
        
        key = responseHandler.getKey(NAME_ATTRIBUTE, null, objectName, 1);
        keys.addToken(key);
        
        // The key stack now holds the object token plus the name token, so toString gives the path
        // under which the element name is stored; the value entry swaps in the value token
        // instead.
        objectValues.put(keys.toString(), elementName);
        
        keys.removeLastToken();
        key = responseHandler.getKey(VALUE_ATTRIBUTE, null, value, 1);
        keys.addToken(key);
        objectValues.put(keys.toString(), value);
        
        // Leaves only the object token, which endElement pops when this element closes.
        keys.removeLastToken();
        
        responseHandler.addObject(objectId, objectValues);
        
        return true;
    }
    
    public  boolean endElement(String elementName, ISAXResponseHandler responseHandler)
    {
        // An end at depth 0 belongs to the enclosing element, so true tells the caller it may
        // close.
        if (keys.getLevel() == 0)
            return true;
        
        keys.removeLastToken();
        
        return false; // Return true if the parent element can be closed
    }


}
