/*
 * Builds one XML command element from a command name, an id and two lists of key=value tokens.
 * formatCommand opens the element with id, type and an optional remote_target attribute, adds one
 * option element for each valid token of strOptions and then one argument element for each valid
 * token of strArgs, and closes the element. Every attribute value goes through escapeAttribute, so
 * quotes and markup characters stay inside the attribute.
 */
package com.obtaren.msms;

/**
 *
 * Format commands sent to AServer into XML
 */
public class CommandXMLFormmater {
	
	/**
	 * Format a command into one complete XML string.
	 * 
	 * @param id the command id to attach 
	 * @param strCommand command name
	 * @param strArgs the whitespace separated pairs of 'key=value'
	 * @param strOptions the whitespace separated pairs of 'key=value'
	 * @return the XML string representing the command
	 */
	public static String formatCommand(int id, String strCommand, String strArgs, String strOptions) {
		return formatCommand(id, strCommand, strArgs, strOptions, null);
	}
	
	/**
	 * used when remote_target is required.
	 */
	public static String formatCommand(int id, String strCommand, String strArgs, String strOptions, String remote) {
		StringBuilder sb = new StringBuilder();
		
		// Options are always written before arguments.
		addCommand(sb, strCommand, id, remote);
		splitListToElement(sb, "option", strOptions);
		splitListToElement(sb, "argument", strArgs);
		closeCommand(sb);
		
		return sb.toString();
	}
	
	private static void addCommand(StringBuilder sb, String strCommand, int id, String remote) {
		sb.append("<command");
			addAttribute(sb, "id", Integer.toString(id));
			addAttribute(sb, "type", strCommand);
			if (remote != null) {
				addAttribute(sb, "remote_target", remote);
			}
		sb.append(">");
	}
	
	private static void closeCommand(StringBuilder sb) {
		sb.append("</command>");
	}
	
	/**
	 * Splits on single spaces, so repeated spaces give empty tokens, which are skipped because
	 * they have no '='. Only the first '=' separates key from value: 'a=b=c' gives name a and
	 * value b=c, while '=x' and 'x=' are dropped. For example, options 'mode=fast bad x=1' give
	 * <option name="mode" value="fast"/><option name="x" value="1"/>.
	 */
	private static void splitListToElement(StringBuilder sb, String strElementName, String strList) {
		if (strList == null) {
			return;
		}
		
		String[] arrKVs = strList.split(" ");
		if (arrKVs.length == 0) {
			return;
		}
		for (int i = 0; i < arrKVs.length; i++) {
			int nIndex = arrKVs[i].indexOf('=');
			if (nIndex >= 0) {
				String strValue = arrKVs[i].substring(nIndex + 1);
				String strKey = arrKVs[i].substring(0, nIndex);
				if (strKey == null || strKey.length() == 0 || strValue == null || strValue.length() == 0) {
					continue;
				}
				
				sb.append("<").append(strElementName);
					addAttribute(sb, "name", strKey);
					addAttribute(sb, "value", strValue);
				sb.append("/>");
			}
		}
	}
	
	private static void addAttribute(StringBuilder sb, String strKey, String strValue) {
		sb.append(" ").append(strKey).append("=\"").append(escapeAttribute(strValue)).append("\"");
	}
	
	/**
	 * Escape characters that would break out of a quoted XML attribute value.
	 */
	private static String escapeAttribute(String strValue) {
		// A null passes through, and addAttribute then appends it as the text null; strCommand is
		// the only caller value that can reach here as null.
		if (strValue == null) {
			return null;
		}
		// '&' has to be replaced first; otherwise the '&' of the entities added afterwards would
		// itself become &amp;. Example: a"<b becomes a&quot;&lt;b.
		return strValue.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
