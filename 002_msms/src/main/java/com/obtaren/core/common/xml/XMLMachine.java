/*
 * Shares one XMLParser, which keeps no fields and builds a new SAXBuilder for each document.
 */
package com.obtaren.core.common.xml;

/**
 * Gives the XML parser the server uses.
 */
public class XMLMachine {

	private static final XMLParser xmlParser = new XMLParser();

	public static XMLParser getXmlparser() {
		return xmlParser;
	}
}
