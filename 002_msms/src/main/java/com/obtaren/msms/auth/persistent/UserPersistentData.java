/*
 * Holds one user's persisted authentication state: encrypted credentials, the last invalidation
 * time, and an activity time where 0 means active in this run. It also keeps the ids of
 * authenticators marked not authorized, each with its own activity time. Every change clears the
 * cached XML chunk and calls the dumper, and encode rebuilds the chunk only after it has been
 * cleared. createFromDump restores a record from a parsed user reader, substituting the dump's
 * generation time for stored zero times.
 */
package com.obtaren.msms.auth.persistent;

import com.obtaren.msms.auth.AuthenticationCenter.UserKey;
import com.obtaren.msms.auth.persistent.AuthPersistentXMLDefs.AuthenticatorPersistentXMLReader;
import com.obtaren.msms.auth.persistent.AuthPersistentXMLDefs.UserAuthPersistentXMLReader;
import com.obtaren.msms.authentication.CryptoUtil;
import com.obtaren.xml.XMLBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class  UserPersistentData {

		/**
		 * 86,400,000 ms; restored authenticator entries with a non-zero time older than this are
		 * skipped.
		 */
		private static final long MAX_AUTHENTICATOR_VALID_TIME = 1000 * 60 * 60 * 24; //max valid time for authenticator while user not valid 1 day
		static class AuthProperties {
			public AuthProperties(long time) {
				lastActiveTime = time;
			}
			/**
			 * 0 for entries added or checked in this run; restored entries hold the stored time or
			 * the dump time.
			 */
			long lastActiveTime = 0l;
		}
		
		private UserKey user = null;

		private  long lastActive = 0;

		private Map<String, AuthProperties> notAuthorizedAuthenticatorsIds = new HashMap<String, AuthProperties>();
		
		private long lastInvalidateTime = 0l;
		private IAuthPersistentData dumper = null;
		/**
		 * Cached XML chunk for this user; null means encode must rebuild it.
		 */
		private String dump = null;
		private String usernameDump = null;
		private String userPwdDump = null;
		
		private static Logger log = Logger.getLogger(UserPersistentData.class);
		public UserPersistentData(UserKey user,
				IAuthPersistentData dumper) {
			super();
			this.user = user;
			String[] creds = user.getCreds();
			this.dumper = dumper;	
			// Credentials are encrypted once here so every encode reuses the same strings;
			// creds[0] is written as the username and creds[1] as the password, matching the
			// UserKey built in createFromDump.
			usernameDump = CryptoUtil.getInstance().encrypt(creds[0]);
			userPwdDump = CryptoUtil.getInstance().encrypt(creds[1]);
		}
		

		public long getLastInvalidateTime() {
			return lastInvalidateTime;
		}

		public long getLastActive() {
			return lastActive;
		}
		
		public void setUserActive() {
			// Not synchronized; the container calls it on every lookup, so each lookup clears the
			// cache and notifies the dumper.
			lastActive = 0; //set to active
			dumpIsNeeded();
		}
		
		public synchronized void markAuthenticatorAsNotAuthorized(String authenticatorId) {
			// A repeated id replaces its properties with a time of 0, but only a new id triggers
			// dumpIsNeeded.
			AuthProperties old = notAuthorizedAuthenticatorsIds.put(authenticatorId, new AuthProperties(0l));
			log.info("Add authenticator to not authorized:"+authenticatorId);
			if (old == null) {
				dumpIsNeeded();
			}
		}
		
		
		public synchronized void removeAuthenticator(String authenticatorId) {
			AuthProperties old = notAuthorizedAuthenticatorsIds.remove(authenticatorId);
			if (old != null) {
				dumpIsNeeded();
			}
		}
		
		public synchronized void invalidate() {
			// Clears all not-authorized ids, so a later dump with an empty list makes
			// createFromDump skip this user.
			lastInvalidateTime = System.currentTimeMillis();
			notAuthorizedAuthenticatorsIds.clear();
			dumpIsNeeded();
		}
		

		public synchronized boolean isAuthenticatorNotAuthorized(
				String authenticatorId) {
			AuthProperties prop =  notAuthorizedAuthenticatorsIds.get(authenticatorId);
			// A hit resets the entry's time to 0 and clears the cache so the next encode writes
			// it, but does not notify the dumper; the change goes out with the next dump triggered
			// elsewhere.
			if (prop != null) {
				prop.lastActiveTime = 0l;
				dump = null;
				return true;
			} else {
				return false;
			}
		}
		
		public synchronized void encode(XMLBuilder xml) {
			// Attribute values follow the USER_ATTS order: username, password, invalidate time,
			// active time.
			if (dump == null) {
				XMLBuilder userXml = new XMLBuilder(AuthPersistentXMLDefs.USER_AUTH_DATA);
				userXml.startAndCloseElement(AuthPersistentXMLDefs.USER, AuthPersistentXMLDefs.USER_ATTS, new String[]{usernameDump,userPwdDump, Long.toString(lastInvalidateTime), Long.toString(lastActive)});
				userXml.startElement(AuthPersistentXMLDefs.NOT_AUTH_AUTHENTICATORS);
				for (String authId : notAuthorizedAuthenticatorsIds.keySet()) {
					userXml.startAndCloseElement(AuthPersistentXMLDefs.AUTHENTICATOR, AuthPersistentXMLDefs.AUTH_ID_ATT, authId,AuthPersistentXMLDefs.AUTH_LAST_ACTIVE_TIME_ATT,Long.toString(notAuthorizedAuthenticatorsIds.get(authId).lastActiveTime));
				}
				userXml.closeElement(AuthPersistentXMLDefs.NOT_AUTH_AUTHENTICATORS);
				dump = userXml.toString();
			}
			xml.addAsChunk(dump);			
		}
		private void dumpIsNeeded() {
			dump = null;
			dumper.dumpIsNeeded();
		}



		static UserPersistentData createFromDump(UserAuthPersistentXMLReader userAuthData, IAuthPersistentData dumper, long dumpTime) {
			List<AuthenticatorPersistentXMLReader> authentictors = userAuthData.getAuthenticators();
			// With no not-authorized authenticators there is nothing to restore, so no record is
			// created.
			if (authentictors.isEmpty()) {
				/*
				 * don't create user - if all authenticators are authorizing this user
				 */
				return null;
			}
			String username = CryptoUtil.getInstance().decrypt(userAuthData.getValue(AuthPersistentXMLDefs.USERNAME_ATT));
			String password = CryptoUtil.getInstance().decrypt(userAuthData.getValue(AuthPersistentXMLDefs.USER_PWD_ATT));
			if (username == null || password == null) {
				log.error("Failed to decrypt username or password.");
				return null;
			}
			UserKey userKey = new UserKey(username, password);
			UserPersistentData userPersistentData = new UserPersistentData(userKey, dumper);
			long lastActive = userAuthData.getLongValue(AuthPersistentXMLDefs.USER_LAST_ACTIVE_ATT);
			// A stored 0 means the user was active when dumped; substituting dumpTime gives
			// restored users a non-zero time, which the container's expiry check applies to until
			// the user is looked up again.
			userPersistentData.lastActive =  lastActive == 0 ? dumpTime : lastActive ;
			userPersistentData.lastInvalidateTime = userAuthData.getLongValue(AuthPersistentXMLDefs.USER_LAST_INVALIDATE_ATT);
			
			log.info("Create user from dump. user:"+userKey+" invalidateTime:"+userPersistentData.lastInvalidateTime
					+" lastActive:"+userPersistentData.lastActive);
			for(AuthenticatorPersistentXMLReader authenticator:authentictors) {
				String id = authenticator.getValue(AuthPersistentXMLDefs.AUTH_ID_ATT);
				long active = authenticator.getLongValue(AuthPersistentXMLDefs.AUTH_LAST_ACTIVE_TIME_ATT);
				// Example: an active value of 0 is kept and stored as dumpTime, while one set 25
				// hours ago exceeds the 24-hour limit and is skipped. A user whose entries are all
				// skipped is still returned, with an empty map.
				if (id == null || id.isEmpty() ||
					(active > 0 && (System.currentTimeMillis() - active) > MAX_AUTHENTICATOR_VALID_TIME))  {
					//ignore authenticator with empty id or expired activity
					log.info("Ignore not authorized authenticator: "+id);
					continue;
				}
				log.info("Add not authorized authenticator: "+id);
				userPersistentData.notAuthorizedAuthenticatorsIds.put(id, new AuthProperties(active == 0 ? dumpTime : active));
			}
			return userPersistentData;
		}

		UserKey getUserKey() {
			return user;
		}
	}
