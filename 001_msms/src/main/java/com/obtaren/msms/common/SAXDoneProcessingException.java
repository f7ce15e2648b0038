package com.obtaren.msms.common;

import org.xml.sax.SAXException;

/**
 * Thrown from endElement when the outermost element closes, to end the parse; the parsers take
 * it as success.
 */
public class SAXDoneProcessingException extends SAXException {

	private static final long serialVersionUID = 1L;

	public SAXDoneProcessingException() {
		super("Done processing.");
	}
}
