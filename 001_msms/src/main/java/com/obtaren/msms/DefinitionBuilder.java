/*
 * Turns an XML definition document into a tree of Definition objects by running it through a SAX
 * reader that uses this class as its content handler. Each attribute and each text run becomes a
 * value definition keyed by the element's path, and the attribute value or the text itself is the
 * alias. An element that carries the object attribute becomes a child Definition, and paths inside
 * it start over from empty. The paths and definitions stacks hold the outer path and definition
 * while such a child is open, and endElement restores them once the child's path is back at its
 * root.
 */
package com.obtaren.msms;

import com.obtaren.msms.common.Path;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

class DefinitionBuilder implements ContentHandler {
        
	/**
	 * Stack of outer paths saved while nested object elements are open; the last element is the
	 * top.
	 */
	private List<Path> paths = new LinkedList<Path>();
	private List<Definition> definitions = new LinkedList<Definition>();
	
	private Path currentPath = null;
	private Definition currentDefinition = null;
	/**
	 * Name of the attribute that marks an element as a nested object; the constructor replaces
	 * this default only when it is given a non-null name.
	 */
	private String objectAttName = "ooobbject";
	
	/**
	 * Text of the current element collected across characters calls, passed on as one alias.
	 */
	private StringBuilder chars = new StringBuilder();
	
	private XMLReader saxReader = null;
	
	public DefinitionBuilder(String objectAttName) {
		try {
			saxReader = XMLReaderFactory.createXMLReader();
			saxReader.setContentHandler(this);
			if (objectAttName != null) {
				this.objectAttName = objectAttName;
			}
		}
		catch (Exception e) {
			// If the reader cannot be created, saxReader stays null, so a later buildDefinition
			// fails inside its try block, logs the error and returns null.
			Tracer.error().
			add("Failed to create xml reader - ").
			add(e).
			flush();
		}
	}
	
	public Definition buildDefinition(String xml) {
		init();
		
		try {
			saxReader.parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e) {
			Tracer.error().
			add("Failed to parse xml - ").
			add(e).
			add("xml", xml).
			flush();
			
			return null;
		}
		
		return currentDefinition;
	}

	/**
	 * Creates a fresh top-level definition and an empty path and pushes both, so they sit at the
	 * bottom of the two stacks.
	 */
	private void init() {
		currentDefinition = new Definition();
		definitions.add(currentDefinition);
	
		currentPath = new Path();
		paths.add(currentPath);	
		chars.setLength(0);
	}
	
	/**
	 * Stores pending text as a value at the current path, with the text as its alias;
	 * whitespace-only text counts too. For example, <c>cccc</c> under <a> gives the path ./a/c
	 * with the alias cccc.
	 */
	private void flushChars() {
		if (chars.length() > 0) {
			currentDefinition.addValueDefinition(currentPath.getPath(), chars.toString());
			chars.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) 
			throws SAXException {
		
		// SAX may split one text run over several calls; the pieces are joined until the next
		// element starts or ends.
		chars.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		
		try {
			flushChars();
			// The element's token goes onto the outer path first, so an object definition is
			// registered at its full outer path, for example ./a/e1.
			currentPath.addToken(localName);
			String objectAttValue = isAttsContainsObjectDeclaration(atts);
			if (objectAttValue != null) {
				Definition def = new Definition();
				currentDefinition.addObjectDefinition(currentPath.getPath(), def, objectAttValue);
				paths.add(currentPath);
				
				// Paths in the nested definition are relative to the object element: the id
				// attribute on e1 is stored in the child as ./@id, and <a>aaa</a> inside it as
				// ./a.
				currentPath = new Path();
				definitions.add(currentDefinition);
				currentDefinition = def;
			}
			
			for (int i = 0; i < atts.getLength(); i++) {
				String att = atts.getLocalName(i);
				// Every other attribute is stored at the element path plus an @ token; for
				// example, s on <b> under <a> gives ./a/b/@s. The token is removed again so the
				// next attribute starts from the element path.
				if (!att.equals(objectAttName)) {
					currentPath.addAttToken(att);
					currentDefinition.addValueDefinition(currentPath.getPath(), atts.getValue(i));
					currentPath.removeLastToken();
				}
			}
		}
		catch (Exception e) {
			// just ignore exception
		}
	}

	private String isAttsContainsObjectDeclaration(Attributes atts)
			throws SAXException {
		
		for (int i = 0; i < atts.getLength(); i++) {
			if (atts.getLocalName(i).equals(objectAttName)) {
				return atts.getValue(i);
			}
		}
		
		return null;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		flushChars();
		// A root path here means the element being closed opened the current child. Popping
		// restores the outer path, which still ends with that element's token, and the line below
		// removes it.
		if (currentPath.isRoot()) {
			currentPath = paths.remove(paths.size() - 1);
			currentDefinition = definitions.remove(definitions.size() - 1);
		}
		currentPath.removeLastToken();
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {}
	@Override
	public void endDocument() throws SAXException{}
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
	public void startPrefixMapping(String prefix, String uri) throws SAXException {}

	/**
	 * Prints the definition built from a sample that nests the objects e1 and s1, using the
	 * default object attribute name.
	 */
	public static void main(String[] args) {
		DefinitionBuilder dfb = new DefinitionBuilder(null);
		
		Definition df = dfb.buildDefinition("<a>" +
				"<b s=\"s\"></b>" +
				"<c>cccc</c>" +
				"<e1 ooobbject=\"e1-o\" id=\"id\">" +
					"<a>aaa</a>" +
					"<b h=\"id\"></b>" +
					"<s1 id=\"id\" ooobbject=\"s1-o\">" +
						"<k>kkk</k>" +
						"<b bb=\"bb\"></b>" +
					"</s1>" +
				"</e1>" +
				"</a>");
		
		System.out.println(df.toString(0));
	}
	
}
