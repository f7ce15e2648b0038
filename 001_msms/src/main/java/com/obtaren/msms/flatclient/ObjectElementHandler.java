package com.obtaren.msms.flatclient;

import com.obtaren.msms.common.StringStack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Collects key path to value pairs for each root element, filtered per level, and reports them
 * through addObject when the root closes.
 */
public class ObjectElementHandler implements IElementHandler
{
    
    /**
     * Maps a level to its allowed element names; a level without an entry is not filtered.
     */
    private Map<Integer,Set<String>> requiredObjectFields = new HashMap<Integer,Set<String>>();
    
    protected StringStack keys = new StringStack("", "");
    
    /**
     * -1 means not skipping; otherwise the level where skipping started, so every deeper element
     * is skipped.
     */
    private int skippedTillLevel = -1;
    
    protected Map<String,String> objectValues = null;
    
    private String objectId = null;
    
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String ID_ATTRIBUTE = "id";
    
    public void init(String objectName)
    {
        requiredObjectFields.clear();
        objectValues = null;
        objectId = null;
        
        // With a null name, root elements are not filtered.
        if (objectName != null)
        {
            Set<String> set = new HashSet<String>();
            set.add(objectName);
            requiredObjectFields.put(0, set);
        }
    }
    
    public void updateRequiredFields(int level, String[] fields)
    {
        // An empty array changes nothing; only null removes the filter for that level.
        if (fields != null && fields.length > 0)
        {
            Set<String> set = new HashSet<String>();
            for (String field : fields)
            {
                set.add(field);
            }
            
            //update in any case - we do not know what exactly is the new field
            
            requiredObjectFields.put(level, set);
        }
        else if (fields == null)
        {
            // delete the entry
            requiredObjectFields.remove(level);
        }
    }
    
    protected boolean isSkip(String elementName, int level)
    {
        if (skippedTillLevel > -1)
            return true;  //skipping a subtree at 2 (or more) levels up

        Set<String> elements = requiredObjectFields.get(level);
        
        if (elements == null)
            return false; // no filter is defined for these elements
        
        return !elements.contains(elementName);
    }
    
    public boolean startElement(String elementName, Attributes atts, ISAXResponseHandler responseHandler)
    {
        int oldLevel = keys.getLevel();
        
        if (isSkip(elementName, oldLevel))
        {
            // Keeps the outermost skipped level; nested skipped elements do not move it.
            if (skippedTillLevel == -1)
                skippedTillLevel = oldLevel;

            //to make sure 'endElement' will be called for this field
            keys.addToken("");

            return false;
        }

        // This is an interesting object
        // Objects are defined by sub-elements, attribute of the root element or both of them.
        // See example below with the ID attribute and the value attribute of the SEE element.
        // There is only one element in each object but must parse all the object attributes to support
        // various cases. 
        
        String id = null;
        String value = null;
        int nAtts = atts.getLength();
        for (int i = 0; i < nAtts; i++)
        {
            if (VALUE_ATTRIBUTE.equals(atts.getLocalName(i)))
            {
                value = atts.getValue(i);
            }
            else if (ID_ATTRIBUTE.equals(atts.getLocalName(i)))
            {
                id = atts.getValue(i);
            }
        }

        // Each root starts a fresh map, so values never carry over between objects.
        if (oldLevel == 0) 
        {
            // a newly found "root" element
           
            objectValues = new HashMap<String, String>();
            // objectId may be null, and then the object is parsed but never reported.
            objectId = responseHandler.getObjectId(elementName, id, value);
            
            if (id != null)
            {
                String key = responseHandler.getKeyForObjectId();
                if (key != null)
                    objectValues.put(key, id);
            }
        }
        
        // Objects may have this structure:
        //
        //    <ECLIENT ID='100'/>
        //    <E_DATE>
        //        <EVAL>...</EVAL>
        //    </E_DATE>
        //
        // or
        //
        //    <SEE ID='1' VALUE='...'/>

        String key = responseHandler.getKey(elementName, id, value, keys.getLevel());
          
        keys.addToken(key);
       
        if (value != null) //This is an important object - keep is in a Map in order to get called to addObject() later
        {
            String keyAsString = keys.toString(); 
            
            //an object may have an ID attribute here - keep it
            if (keyAsString.equals("id"))
            {
                key = "msms_backup_id_attr";
                objectValues.put(key, value);
            }
            
            objectValues.put(keyAsString, value);
            
            // An element with a value attribute is a leaf: its children are skipped. Example:
            // value at level 2 skips level 3 until the element closes and the level returns to 2.
            skippedTillLevel = oldLevel;
        }
        
        
        return true; // Return 'true' if this element should be skipped when a deeper element is found
    }
    
    public  boolean endElement(String elementName, ISAXResponseHandler responseHandler)
    {
        // A close with no open element here belongs to the parent; true lets it close.
        if (keys.getLevel() == 0)
            return true;
        
        keys.removeLastToken();
        
        int level = keys.getLevel();
        
        // Closing the element where skipping started ends the skip.
        if (level <= skippedTillLevel)
            skippedTillLevel = -1;
        
        if (level == 0) // An object root element was just closed 
        {
            if (objectId != null && objectValues != null)
            {
                responseHandler.addObject(objectId, objectValues);
            }
            
            objectId = null;
            objectValues = null;
            
            elementProcessingDone();
        }
         
        return false; // Return true if the parent element can be closed
    }
    
    protected void elementProcessingDone()
    {
        //overridden by subclasses
    }

}
