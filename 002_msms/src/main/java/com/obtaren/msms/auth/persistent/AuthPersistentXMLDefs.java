/*
 * Names every element and attribute of the authentication file and builds from them the XML_DEF
 * template handed to the SAX parser. Three reader classes hold the parsed values. The root reader
 * gets the generation time and creates one user reader per nested object, and each user reader
 * creates one authenticator reader per nested object. All of them store plain string values in a
 * map.
 */
package com.obtaren.msms.auth.persistent;

import com.obtaren.msms.ISAXParsedData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AuthPersistentXMLDefs {

	static final String ROOT = "AuthData";
	static final String GEN_TIME = "Time";
	static final String USERS_AUTH_DATA = "UsersAuthData";
	static final String USER_AUTH_DATA = "UserAuthData";
	static final String USER = "User";
	static final String AUTHENTICATOR = "Authenticator";
	static final String AUTH_ID_ATT = "id";
	static final String AUTH_LAST_ACTIVE_TIME_ATT = "ActiveTime";
	static final String USERNAME_ATT = "Username";
	static final String USER_PWD_ATT = "Password";
	/**
	 * Same attribute name as AUTH_LAST_ACTIVE_TIME_ATT, but it sits on the User element rather
	 * than on Authenticator.
	 */
	static final String USER_LAST_ACTIVE_ATT = "ActiveTime";
	static final String USER_LAST_INVALIDATE_ATT = "InvalidateTime";
	static String NOT_AUTH_AUTHENTICATORS = "NotAuthAuthenticators";
	
	/**
	 * Order matters: UserPersistentData.encode passes its values in this same order.
	 */
	static String[] USER_ATTS = {USERNAME_ATT,USER_PWD_ATT,USER_LAST_INVALIDATE_ATT, USER_LAST_ACTIVE_ATT};
	/**
	 * Each attribute's value in the template is its own name, e.g. Username="Username", and the
	 * readers are later queried with these names as keys.
	 */
	static String XML_DEF = 
		"<"+ROOT+">"+"<"+GEN_TIME+">"+GEN_TIME+"</"+GEN_TIME+">"+
		"<"+USERS_AUTH_DATA+"><"+USER_AUTH_DATA+" "+"object"+"=\""+USER_AUTH_DATA+"\"><"+USER+" "+USERNAME_ATT+"=\""+USERNAME_ATT+"\" "+USER_PWD_ATT+ "=\""+USER_PWD_ATT+"\" "+
							   USER_LAST_INVALIDATE_ATT+ "=\""+USER_LAST_INVALIDATE_ATT+"\" "+USER_LAST_ACTIVE_ATT+"=\""+USER_LAST_ACTIVE_ATT+"\"/>"+
							   "<"+NOT_AUTH_AUTHENTICATORS+">"+"<"+AUTHENTICATOR+" "+"object"+"=\""+AUTHENTICATOR+"\" "+
											AUTH_ID_ATT+"=\""+AUTH_ID_ATT+"\" "+
											 AUTH_LAST_ACTIVE_TIME_ATT+"=\""+AUTH_LAST_ACTIVE_TIME_ATT+"\"/>"+"</"+NOT_AUTH_AUTHENTICATORS+">"+
											"</"+USER_AUTH_DATA+">"+
							   "</"+USERS_AUTH_DATA+">"+
		"</"+ROOT+">";	
	
	static abstract class BaseAuthXMLReader implements ISAXParsedData {

		private Map<String, String> data = new HashMap<String, String>();

		public void addValue(String xpath, String value) {
				data.put(xpath, value);
		}
		public String getValue(String key) {
			return data.get(key);
		}
		
		/**
		 * A missing or unparseable value gives 0, e.g. "abc" gives 0 and "1700" gives 1700;
		 * callers treat 0 as unset.
		 */
		public long getLongValue(String key) {
			String v = getValue(key);
			if (v != null) {
				try {
					return Long.parseLong(v);
				}catch(Exception e) {
					//can't parse
					return 0;
				}
			}
			return 0; //no value
		}
	}
	
	static class AuthenticatorPersistentXMLReader extends BaseAuthXMLReader {

		/**
		 * Leaf reader: it creates no nested objects.
		 */
		public ISAXParsedData getSAXDataForObject(String xpath) {
			return null;
		}
		
	}
	
	static class UserAuthPersistentXMLReader extends BaseAuthXMLReader {
		
		
		private List<AuthenticatorPersistentXMLReader> authenticators = new LinkedList<AuthenticatorPersistentXMLReader>();
		
		List<AuthenticatorPersistentXMLReader> getAuthenticators() {
			return authenticators;
		}

		@Override
		public ISAXParsedData getSAXDataForObject(String xpath) {
				AuthenticatorPersistentXMLReader authenticator = new AuthenticatorPersistentXMLReader();
				authenticators.add(authenticator);
				return authenticator;
		}
		
		
	}
	static class AuthPersistentXMLReader extends BaseAuthXMLReader {
		private List<UserAuthPersistentXMLReader> users = new LinkedList<UserAuthPersistentXMLReader>();
		List<UserAuthPersistentXMLReader> getUsers() {
			return users;
		}
		@Override
		public ISAXParsedData getSAXDataForObject(String xpath) {
			UserAuthPersistentXMLReader user = new UserAuthPersistentXMLReader();
			users.add(user);
			return user;
		}
	}
	
	
}
