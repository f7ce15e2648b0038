package com.obtaren.msms.flatclient;

import org.xml.sax.Attributes;

/**
 * Lets the event handler veto a change object. After a veto, the rest of that object is skipped
 * until its root element closes.
 */
public class ChangesObjectElementHandler extends ObjectElementHandler
{
    private ISAXEventHandler eventHandler;
    
    private boolean skipChange = false;

    public ChangesObjectElementHandler(ISAXEventHandler eventHandler)
    {
        this.eventHandler = eventHandler;
    }
    
    @Override
    protected boolean isSkip(String elementName , int level)
    {
        if (skipChange)
            return true;
        
        return super.isSkip(elementName, level);
    }
    
    
    @Override
    protected void elementProcessingDone()
    {
        // Runs when a root element closes, so a veto never outlasts its object.
        skipChange = false;
    }
    
    @Override
    public boolean startElement(String elementName, Attributes atts, ISAXResponseHandler responseHandler)
    {
        if (! super.startElement(elementName, atts, responseHandler))
            return false;
        
        //no need to check if the level is 0 - all key values should be set up to this point
        
        if (! eventHandler.startElement(this, keys.getLevel() , elementName, objectValues))
        {
            // The base class has already pushed a key token, so endElement stays balanced. With
            // objectValues null, the base class does not report the vetoed object through
            // addObject.
            skipChange = true;
            objectValues = null;
            return false;
        }
        
        return true;
    }
    
    @Override
    public boolean endElement(String elementName, ISAXResponseHandler responseHandler)
    {
        boolean result = super.endElement(elementName, responseHandler);
        
        //call the handler also on element with level 0 - so it will know when the change object is complete and
        // can apply its changes to the database.
        
        eventHandler.endElement(this, keys.getLevel() , elementName);
        
        return result;
    }
}
