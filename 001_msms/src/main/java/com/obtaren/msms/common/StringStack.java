/*
 * Keeps a delimited string of tokens after an initial prefix and saves the start offset of each
 * token, so the last one can be removed by truncation. With delimiter / and prefix ./, adding a
 * then b gives ./a/b, and removing one gives ./a.
 */
package com.obtaren.msms.common;

import java.util.LinkedList;
import java.util.List;

public class StringStack {

	protected StringBuilder path = new StringBuilder();
	private List<Integer> tokens = new LinkedList<Integer>();
	private String initialValue = "";
	private String delimiter = "";
	
	public StringStack(String delimiter, String initialValue) {
		path.append(initialValue);
		this.initialValue = initialValue;
		this.delimiter = delimiter;
	}

	@Override
	public String toString() {
		return path.toString();
	}

	public void removeLastToken() {
		// Removing from an empty stack does nothing.
		if (tokens.isEmpty()) return;
		
		path.setLength(tokens.remove(tokens.size()-1));
	}

	public void addToken(String token) {
		// The saved offset is the length before the delimiter, so removing the token also drops
		// its delimiter.
		tokens.add(path.length());
		
		// The first token gets no delimiter, so it follows the prefix directly.
		if (tokens.size() != 1) {
			path.append(delimiter);	
		}
		
		path.append(token);
	}
	
	public int getLevel() {
		return tokens.size();
	}
	
	/**
	 * Clearing restores the initial prefix with no tokens.
	 */
	public void clear() {
		tokens.clear();
		path.setLength(0);
		path.append(initialValue);
	}
}
