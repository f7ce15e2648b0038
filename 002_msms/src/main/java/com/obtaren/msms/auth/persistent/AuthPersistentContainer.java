/*
 * Keeps the persisted per-user authentication records in memory, loads them at init from an XML
 * file or its backup, and serialises them back to XML in encode. Callers create or reactivate
 * records through getOrCreateUserPersistentData. Each record reports its changes through
 * dumpIsNeeded, which arms a short delay and notifies the persistent manager once per pending
 * dump. getNextTimeToDump tells how long remains until the next dump, and the preDump hook drops
 * records whose cached activity has expired. init must run first so stored users are loaded before
 * the container is registered.
 */
package com.obtaren.msms.auth.persistent;

import com.obtaren.msms.SAXClient;
import com.obtaren.msms.auth.AuthenticationCenter;
import com.obtaren.msms.auth.AuthenticationCenter.UserKey;
import com.obtaren.msms.auth.persistent.AuthPersistentXMLDefs.AuthPersistentXMLReader;
import com.obtaren.msms.auth.persistent.AuthPersistentXMLDefs.UserAuthPersistentXMLReader;
import com.obtaren.msms.persistency.AbstractFilePersistentContainer;
import com.obtaren.msms.persistency.PersistentManager;
import com.obtaren.xml.XMLBuilder;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

public class AuthPersistentContainer extends
		AbstractFilePersistentContainer implements
		IAuthPersistentData {

	/**
	 * Guarded by the container's monitor in every method except initializeFromPersistent, which
	 * runs during init.
	 */
	private Map<UserKey, UserPersistentData> usersPersistentData = new HashMap<UserKey, UserPersistentData>();
	private static String name = "auth.xml";
	/**
	 * 300,000 ms: the longest gap between dumps when no change has armed the shorter delay.
	 */
	static long DUMP_INTERVAL = 1000 * 60 * 5; // no more than 5 minutes
	/**
	 * 5,000 ms between the first change after a dump and the dump it triggers.
	 */
	static long DUMP_DELAY = 5000; // min 5 seconds
	/**
	 * 0 means no change is pending; otherwise it is the absolute time at which the pending dump is
	 * due.
	 */
	private long nextDumpTime = 0; // calculated base time to dump

	/**
	 * When true, preDump scans the map for expired users; it starts true so the first dump after
	 * loading sweeps restored records.
	 */
	private boolean areNotActiveUsers = true;
	private Logger logger = Logger.getLogger(AuthPersistentContainer.class);
	/**
	 * A record whose non-zero lastActive is older than this is dropped.
	 */
	private static long USER_CACHE_VALIDITY = AuthenticationCenter.USER_INACTIVE_TIME;

	public AuthPersistentContainer() {
		super(name, "authentication-container");
	}

	public void init() {
		// Loading before registration means the map already holds restored records when the
		// container joins the manager.
		initializeFromPersistent();
		PersistentManager.getInstance().addContainer(this);
		logger.info("Finish init auth-persistent.");
	}

	public UserPersistentData getOrCreateUserPersistentData(UserKey user) {
		return getUserPersistentData(user, true);
	}

	/**
	 * Requests a dump so the removal also reaches the file.
	 */
	public synchronized void removeUser(UserKey user) {
		usersPersistentData.remove(user);
		dumpIsNeeded();
	}
	/**
	 * Any lookup that finds or creates a record marks it active, resetting its lastActive to 0 and
	 * so exempting it from expiry.
	 */
	private synchronized UserPersistentData getUserPersistentData(UserKey user,
			boolean isCreate) {
		UserPersistentData persistentData = usersPersistentData.get(user);
		if (isCreate && persistentData == null) {
			persistentData = new UserPersistentData(user, this);
			usersPersistentData.put(user, persistentData);
		}
		if (persistentData != null) {
			persistentData.setUserActive();
		}
		return persistentData;
	}

	@Override
	public void dumpIsNeeded() {
		boolean isNotify = false;
		synchronized (this) {
			if (nextDumpTime == 0) {
				nextDumpTime = System.currentTimeMillis() + DUMP_DELAY;
				if (logger.isDebugEnabled())
					logger.debug("Update next time.");
				isNotify = true;
			}
		}
		if (isNotify) {
			if (logger.isDebugEnabled())
				logger
						.debug("Notify the persistent-manager that the container was changed.");
			PersistentManager.getInstance().containerChanged(this);
		}
	}

	@Override
	
	protected synchronized void preDump() {
		// Skipped when the previous scan kept no user with a non-zero lastActive, since a value of
		// 0 never expires.
		if (!areNotActiveUsers) {
			return;
		}
		
		areNotActiveUsers  = false;
		//check for active users
		Iterator<Entry<UserKey,UserPersistentData>>  itr = usersPersistentData.entrySet().iterator() ;
		while(itr.hasNext()) {
			UserPersistentData user =  itr.next().getValue();
			if (isUserCacheExpired(user)) {
				logger.info("User expired - remove it. user:"+user.getUserKey());
				itr.remove();
			} else {
				// The flag ends true only if some kept user still has a non-zero lastActive,
				// meaning a restored record not yet looked up, so scans stop once no record can
				// expire.
				areNotActiveUsers = areNotActiveUsers || (user.getLastActive() > 0);
			}
		}
			

	}
	@Override
	public synchronized long getNextTimeToDump() {
		// Example: armed 5,000 ms ago, time is <= 0, so it returns 0 and clears nextDumpTime so
		// the next change re-arms it. With nothing pending and 120,000 ms since the inherited
		// lastDumpTime, it returns 300,000 - 120,000 = 180,000; past the interval it clamps to 0.
		if (nextDumpTime > 0) {
			long time = nextDumpTime - System.currentTimeMillis();
			if (time <= 0) {
				if (logger.isDebugEnabled())
					logger.debug("Dump at: 0");
				nextDumpTime = 0;
				return 0;
			}
			if (logger.isDebugEnabled())
				logger.debug("Dump at:" + time);
			return time;
		} else {
			long timeTillNextDump = DUMP_INTERVAL
					- (System.currentTimeMillis() - lastDumpTime);
			timeTillNextDump = timeTillNextDump < 0 ? 0 : timeTillNextDump;
			if (logger.isDebugEnabled())
				logger.debug("Dump at:" + timeTillNextDump);
			return timeTillNextDump;
		}
	}

	public void clear() {
	}

	@Override
	protected synchronized String encode() {
		// Synchronized so the map cannot change while it is iterated; the generation time written
		// first is read back on load as the fallback for zero activity times.
		if (logger.isDebugEnabled())
			logger.debug("Start encode the auth data.");
		
		XMLBuilder xml = new XMLBuilder(
				AuthPersistentXMLDefs.ROOT);
		xml.startElement(
				AuthPersistentXMLDefs.GEN_TIME).addElementValue(
				Long.toString(System.currentTimeMillis())).closeElement(
				AuthPersistentXMLDefs.GEN_TIME);
		xml.startElement(AuthPersistentXMLDefs.USERS_AUTH_DATA);
		for (UserPersistentData user : usersPersistentData.values()) {
			user.encode(xml);
		}
		xml.closeElement(AuthPersistentXMLDefs.USERS_AUTH_DATA);
		return xml.toString();

	}

	@Override
	public void initializeFromPersistent() {
		// Tries the primary file first and reads the backup only if the primary is missing or
		// fails to parse.
		AuthPersistentXMLReader data = getPersistent(false);
		if (data == null) {
			data = getPersistent(true);
		}
		if (data != null) {
			// Reads as 0 if absent; createFromDump substitutes it for stored zero activity times.
			long createdTime = data
					.getLongValue(AuthPersistentXMLDefs.GEN_TIME);
			List<UserAuthPersistentXMLReader> users = data.getUsers();
			for (UserAuthPersistentXMLReader user : users) {
				UserPersistentData userPersistentData = UserPersistentData.createFromDump(user, this, createdTime);
				// Null when the record has no not-authorized authenticators or its credentials
				// cannot be decrypted.
				if (userPersistentData ==  null) 
					continue;
				if (isUserCacheExpired(userPersistentData)) {
					logger.info("User expired - remove it. user:"+userPersistentData.getUserKey());
					continue;
				} else {
				
					usersPersistentData.put(userPersistentData.getUserKey(), userPersistentData);
				}
			}
		}else {
			logger.info("No persistent data for authentication.");
		}

	}

	private boolean isUserCacheExpired(UserPersistentData userPersistentData) {
		// 0 means the user has been active in this run, so it never expires here.
		if (userPersistentData.getLastActive() == 0 ) {
			return false;
		} else {
			return (System.currentTimeMillis() - userPersistentData.getLastActive()) > USER_CACHE_VALIDITY;
		}
	}

	private AuthPersistentXMLReader getPersistent(boolean isBackup) {
		SAXClient sax = new SAXClient();
		// "object" is the attribute name the template places on its UserAuthData and Authenticator
		// elements.
		if (!sax.init(AuthPersistentXMLDefs.XML_DEF, "object")) {
			logger.error("Failed to init sax parser.");
			return null;
		}
		Reader reader = null;
		try {
			// A missing file is not treated as an error: returning null lets the caller try the
			// backup or start empty.
			reader = new FileReader(formatter.getResourceName(isBackup));
		} catch (FileNotFoundException e) {
			logger.info("Auth persistent file was not found.", e);
			return null;
		}
		AuthPersistentXMLReader data = new AuthPersistentXMLReader();
		// A null result from parse counts as failure; the reader is closed in either case before
		// returning.
		boolean isOk = sax.parse(reader, data) != null;
		try {
			reader.close();
		} catch (IOException e) {
			// nothing to do
		}
		if (!isOk) {
			logger.error("Failed to parse the xml.");
		} else {
			return data;
		}
		return null;
	}
}
