package com.obtaren.msms;

/**
 * Target of SAXClient: receives the values found at the value paths of the definition, under
 * their aliases, and gives the target for each nested object met.
 */
public interface ISAXParsedData {

	/**
	 * Called with the alias of a value path and the text or attribute value found there.
	 */
	public void addValue(String xpath, String value);

	/**
	 * Called when an object element opens, with its alias; the returned object receives that
	 * object's values.
	 */
	public ISAXParsedData getSAXDataForObject(String xpath);
}
