/*
 * Fills caller-supplied ISAXParsedData objects from XML, using a definition that init builds once
 * through DefinitionBuilder. parse streams the XML through SAX. startElement and endElement keep a
 * full document path and a MetaData stack whose top holds the current data object, its Definition
 * and the path relative to that object. When the relative path reaches an object definition, the
 * current data object supplies a child through getSAXDataForObject and a new entry is pushed.
 * Attribute values and element text whose relative path is a value definition go to addValue under
 * their alias. init must succeed before parse is called, and all handler state lives in fields, so
 * an instance parses one document at a time.
 */
package com.obtaren.msms;

import com.obtaren.msms.common.Path;
import com.obtaren.msms.common.SAXDoneProcessingException;
import com.obtaren.msms.common.SAXReader;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SAXClient implements ContentHandler {
    private XMLReader saxReader = null; // we work with SAX
    /**
     * Path of the current element from the document root. It detects when the root element closes
     * and serves as the MetaData cache key.
     */
    private Path fullpath = new Path();
    
    private Definition definitions = null; // definitions
    
    // stack of meta data
    private MetaData md;
    
    /**
     * Set by characters and cleared at each element start, so endElement can tell whether any text
     * arrived since the last element start.
     */
    private boolean isCharsInOpened = false;
    
    private Map<String, MetaData> mapMDs = new HashMap<String, MetaData>();
    
    /**
     * Time at which the first element started, reported in the parse statistics.
     */
    private long startTime = 0;
    
    /**
     * Text of the current element collected across characters calls, passed on as one value.
     */
    private StringBuilder chars = new StringBuilder();
    
    /**
     * This method initalize Simple API for XML. 
     * You need to specify special xml-definition for assign
     * values to ISAXParsedData object. See @ISAXParsedData.
     * Also specify attributes name to indicate ISAXParsedData object.
     */
    public boolean init(String xmlDefinition, String objectAttName) {
        // A null objectAttName keeps the builder's default attribute name; a null result means the
        // definition XML failed to parse.
        DefinitionBuilder builder = new DefinitionBuilder(objectAttName);
        definitions = builder.buildDefinition(xmlDefinition);
        if (definitions == null) return false;
        
        Tracer.debug(SAXClient.class).
        add("parse xml-definition.").
        add("xml", xmlDefinition).
        add("definition", definitions).
        flush();
       
        // set sax
        try {
            saxReader = XMLReaderFactory.createXMLReader();
            // With external entities turned off, the parser does not fetch outside content that
            // the XML refers to.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Warnings, errors and fatal errors are all rethrown, so any of them ends the parse
            // and parse returns null.
            saxReader.setErrorHandler(new  ErrorHandler() {

                @Override
                public void warning(SAXParseException exception)
                        throws SAXException {
                    throw exception;
                }

                @Override
                public void fatalError(SAXParseException exception)
                        throws SAXException {
                    throw exception;
                }

                @Override
                public void error(SAXParseException exception)
                        throws SAXException {
                    throw exception;
                }
            });
            
            saxReader.setContentHandler(this);
            
            return true;
        }
        catch (Exception e) {
            Tracer.error(SAXClient.class).
            add("Failed to create xml reader - ").
            add(e).
            flush();
            
            return false;
        }
    }
    
    /**
     * Resets per-parse state; the root MetaData is created with the cleared full path ./ as its
     * cache key.
     */
    private void internalInit(ISAXParsedData rootParsedData) {
        fullpath.clear();
        chars.setLength(0);
        md = createMD(null, definitions, rootParsedData);
    }
    
    private void flushChars() {
        if (chars.length() > 0) {
            setValueInData(chars.toString());
            chars.setLength(0);
        }
    }
    
    /**
     * Pushes an entry whose prev points at parent. A reused entry has its relative path cleared,
     * so sibling elements with the same full path, such as repeated system elements, share one
     * entry while each is open in turn.
     */
    private MetaData createMD(MetaData parent, Definition def, ISAXParsedData data) {
        // meta data objects are cached per full path and reused on later parses
        String strFullPath = fullpath.getPath();
        MetaData md = mapMDs.get(strFullPath);
        if (md == null) {
            md = new MetaData();
            md.path = new Path();
            mapMDs.put(strFullPath, md);
        }
        else {
            md.path.clear();
        }
        
        md.parsedData = data;
        md.definition = def;
        md.prev = parent;
        
        return md;
    }
    
    /**
     * Popping returns the parent entry; the popped entry stays in the cache.
     */
    private MetaData deleteMD(MetaData md) {
        return md.prev;
    }
    
    // This method returns new (Definition) object.
    // For details see @Definition.
    public Definition createDefinition() {
        return new Definition();
    }
    
    /**
     * This method uses Simple API for XML for parsing of xml.
     * As first parameter user specify xml for parsing and as second
     * implementation of @ISAXParsed data for indicate holding object data.
    */
    public ISAXParsedData parse(String xml, ISAXParsedData rootParsedData) {
    	return parse(new StringReader(xml), rootParsedData);
    }
    
    /**
     * This method uses Simple API for XML for parsing of xml.
     * As first parameter user specify reader for parsing and as second
     * implementation of @ISAXParsed data for indicate holding object data.
    */
    public ISAXParsedData parse(Reader reader, ISAXParsedData rootParsedData) {
        
        // A null root data object returns null without parsing.
        if (rootParsedData == null) return null;
        
        long t1 = System.currentTimeMillis();
        
        internalInit(rootParsedData);
        
        ISAXParsedData ret = rootParsedData;
        
        try {
        	// The XML is read through SAXReader, which counts the characters and reports the first
        	// read to the statistics manager.
        	InputSource input = new InputSource(new SAXReader(reader));
            saxReader.parse(input);
        }
        catch (SAXDoneProcessingException dme) {
            Tracer.debug(SAXClient.class).
            add("Total Parse stats.").
            add("millis", System.currentTimeMillis() - t1).
            add("time-till-first-element", startTime - t1).
            flush();
            
            return ret;
        }
        catch (Throwable e) {
            Tracer.error(SAXClient.class).
            add("Failed to parse xml - ").
            add(e).
            flush();
            
            return null;
        }
        finally {
            // Clearing the data references keeps the cache from holding caller objects after a
            // parse.
            md = null;
            for (MetaData md : mapMDs.values()) {
                md.parsedData = null;
            }
            
        }
        
        return null;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        chars.append(ch, start, length);
        isCharsInOpened = true;
    }

    @Override
    public void endDocument() throws SAXException {}

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Runs before the paths are popped, so the text or empty value goes to the closing element's path.
        flushChars();
        // An element that received no text since the last element start still reports an empty
        // string, for example an empty <c/> whose path is a value definition.
        if (!isCharsInOpened) {
            isCharsInOpened = true;
            setValueInData("");
        }
        
        fullpath.removeLastToken();
        
        // An empty relative path means the element being closed opened the current data object.
        // Popping returns to the parent, whose path still ends with that element's token, and the
        // next line removes it.
        if (md.path.isRoot()) {
            md = deleteMD(md);
        }
        
        md.path.removeLastToken();
        // Once the root element closes, the exception stops the parser at once, so nothing after
        // the root is read.
        if (fullpath.isRoot()) {
            throw new SAXDoneProcessingException();
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {}
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}
    @Override
    public void processingInstruction(String target, String data) throws SAXException {}
    @Override
    public void setDocumentLocator(Locator locator) {}
    @Override
    public void skippedEntity(String name) throws SAXException {}
    @Override
    public void startDocument() throws SAXException {}

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
        
        flushChars();
        // The full path is empty only when the document's first element starts, so that is the
        // only time recorded.
        if (fullpath.isRoot()) {
            startTime = System.currentTimeMillis();
        }
        
        isCharsInOpened = false;
        fullpath.addToken(localName);
        md.path.addToken(localName);
        String xpath = md.path.getPath();
        // The lookup uses the path relative to the current data object, so definitions inside an
        // object element match wherever that object appears in the document.
        Definition def = md.definition.getXpathToObject(xpath);
        if (def != null) {
            String alias = md.definition.getAlias(xpath);
            if (alias == null) {
                Tracer.error(SAXClient.class).
                add("Alias is empty.").
                add("xpath", xpath).
                flush();
                
                // Without an alias, the relative xpath itself is passed to getSAXDataForObject.
                alias = xpath;
            }
            ISAXParsedData data = md.parsedData.getSAXDataForObject(alias);
            // The new entry's relative path starts empty, so the attributes below resolve as
            // ./@name inside the child object, which is how DefinitionBuilder stores them.
            md = createMD(md, def, data);
        }
        
        int nAtts = atts.getLength();
        for (int i = 0; i < nAtts; i++) {
            String name = atts.getLocalName(i);
            md.path.addAttToken(name);
            setValueInData(atts.getValue(i)); 
            
            md.path.removeLastToken(); // because on next iteration we path.addAttToken(name)
        }
    }

    private void setValueInData(String value) {
        String xpath = md.path.getPath();
        if (md.definition.isXpathToValue(xpath)) {
            String alias = md.definition.getAlias(xpath);
            // A missing alias is logged, and the value is still passed on with a null alias.
            if (alias == null) {
                Tracer.error(SAXClient.class).
                add("The alias is empty.").
                add("xpath", xpath).
                flush();
            }
            
            md.parsedData.addValue(alias, value);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {}
    
    /**
     * One stack entry: the data object that receives values, its Definition, the element path
     * relative to the object element, and the entry below it.
     */
    private class MetaData {
        private ISAXParsedData parsedData = null;
        private Path path = null;
        private Definition definition = null;
        private MetaData prev = null;
    }
    
    /**
     * Parses a file against a definition where each system element is an object and the value
     * attribute of ip maps to the alias ip. Sys returns itself for every object and prints each
     * value it receives; exceptions are ignored.
     */
    public static void main(String[] args) {
        try {
            SAXClient cl = new SAXClient();
            cl.init("<systems" +
            		"><system obj=\"sys\">" +
                    "<management><ip value=\"ip\"/></management>" +
                    "</system></systems>", "obj");
            
            final class Sys implements ISAXParsedData {
                String ip = null;
                @Override
                public void addValue(String xpath, String value) {
                    ip = value;
                    System.out.println("\"" + value + "\",");
                }
                @Override
                public ISAXParsedData getSAXDataForObject(String xpath) {
                    return this;
                }
            }
            
            cl.parse(new FileReader(new File("c:/ips.xml")), new Sys());
        }
        catch (Exception e) {
            
        }
    }
}
