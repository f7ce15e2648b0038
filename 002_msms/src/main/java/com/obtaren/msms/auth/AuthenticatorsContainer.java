package com.obtaren.msms.auth;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class maintains all the existing authenticators.
 *
 */
public class AuthenticatorsContainer {

	enum CHANGES {
		AUTHENTICATOR_REMOVED,
		NEW_AUTHENTICATOR,
		AUTHENTICATOR_CHANGED
	};

	static class ChangeObject {
		CHANGES type;
		Authenticator newAuthenticator;

		ChangeObject(CHANGES type, Authenticator newAuthenticator) {
			this.type = type;
			this.newAuthenticator = newAuthenticator;
		}
	}

	public interface IAuthenticatorsChangesListeners {
		void authenticatorChanged(List<ChangeObject> changes);
	}

	// listeners over authenticators changes, identify by ID.
	private Map<String, IAuthenticatorsChangesListeners> changesListeners = new HashMap<String, IAuthenticatorsChangesListeners>();
	/**
	 * These maps hold the live authenticators. copyOfAuthenticators holds clones, and those clones
	 * are what registration and the notifications from updateLDAPServer and removeSystem pass on.
	 */
	private Map<String, Authenticator> systemsToAuthenticators = new HashMap<String, Authenticator>();    // map of system id to authenticator

	private HashMap<String, Authenticator> authenticators = new HashMap<String, Authenticator>();
	private HashMap<String, Authenticator> copyOfAuthenticators = new HashMap<String, Authenticator>();

	private static Logger logger = Logger.getLogger(AuthenticatorsContainer.class);


	/**
	 * Update the authenticator that the system should use.
	 * Return the id of the updated authenticator.
	 */
	synchronized public String updateLDAPServer(String systemId, List<String> servers) {
		// The id depends only on the server list, so systems with the same servers share one
		// authenticator.
		String id = Authenticator.buildId(servers);
		logger.info("Update LDAP settings for system:"+systemId+" id:"+id);

		Authenticator old = systemsToAuthenticators.get(systemId); // Check if there is an authenticator associated with the system id.
		List<ChangeObject> changes = new LinkedList<ChangeObject>();
		if (old!=null) {
			logger.info("There is an authenticator associated with this system.");
			// Same id means nothing changes and no listener is notified.
			if (id.equals(old.getId())) {
				logger.info("The ids are the same - nothing to do.");
				return id; // Old and new are the same - we don't need to do anything.
			}

			// The system leaves its old authenticator first. If it was the last system there, that
			// authenticator is removed; otherwise a fresh clone is sent.
			old.removeSystemUsingThisAuthenticator(systemId);
			if (old.getSystemsUsingThisAuthenticator().isEmpty()) {
				logger.info("There are no system associated with this authenticator - remove it. authId:"+old.getId());
				changes.add(removeAuthenticator(old));
			}
			else {
				logger.info("Remove the system from this authenticator. authId:"+old.getId());
				changes.add(authenticatorChanged(old));
			}
		}


		Authenticator exist = authenticators.get(id);
		if (exist!=null) {
			logger.info("There is an authenticator with the same id - add the system to it.");
			// The system joins an existing authenticator, and a new clone of it replaces the
			// stored copy.
			systemsToAuthenticators.put(systemId, exist);
			exist.addSystemUsingThisAuthenticator(systemId);
			changes.add(authenticatorChanged(exist));
		}
		else {
			Authenticator newAuthenticator = new Authenticator(id);
			logger.info("Create new authenticator. id:"+id);
			newAuthenticator.addSystemUsingThisAuthenticator(systemId);
			// addNewAuthenticator also records the system-to-authenticator mapping.
			changes.add(addNewAuthenticator(systemId, newAuthenticator));
		}
		// All changes go out in one list, for example a removal and an addition together.
		// Listeners are called while this container's lock is held.
		sendChangesToListeners(changes);

		return id;
	}

	/**
	 * Remove the system from the authenticator that uses it.
	 */
	synchronized public void removeSystem(String systemId) {
		// An unknown system is a no-op and sends no notification.
		Authenticator old = systemsToAuthenticators.remove(systemId);		
		if (old!=null) {
			List<ChangeObject> changes = new LinkedList<ChangeObject>();
			if (logger.isDebugEnabled()) logger.debug("There is an authenticator associated with this system.");
			old.removeSystemUsingThisAuthenticator(systemId);
			if (old.getSystemsUsingThisAuthenticator().isEmpty()) {
				if (logger.isDebugEnabled()) logger.debug("There are no system associated with this authenticator - remove it. authId:"+old.getId());
				changes.add(removeAuthenticator(old));
			}
			else {
				if (logger.isDebugEnabled()) logger.debug("Remove the system from this authenticator. authId:"+old.getId());
				changes.add(authenticatorChanged(old));
			}
			sendChangesToListeners(changes);
		}
	}

	/**
	 * Send all the changes to all listeners.
	 */
	private void sendChangesToListeners(List<ChangeObject> changes) {
		for (IAuthenticatorsChangesListeners listener: changesListeners.values()) {
			listener.authenticatorChanged(changes);
		}
	}

	/**
	 * Unregister the listener with this id.
	 */
	synchronized public void unregisterListener(String id) {
		changesListeners.remove(id);
	}

	/**
	 * Register a new listener and get copies of all authenticators for it.
	 */
	synchronized public Collection<Authenticator> registerNewListsner(String id, IAuthenticatorsChangesListeners listener) {
		changesListeners.put(id, listener);
		// This returns a new list of the current clones; later changes reach the listener only
		// through notifications.
		return new LinkedList<Authenticator>(copyOfAuthenticators.values());
	}

	/**
	 * Remove the authenticator from the collection.
	 */
	private ChangeObject removeAuthenticator(Authenticator authenticator) {
		authenticators.remove(authenticator.getId());
		// The removal change carries the last stored clone, or null if none was stored.
		return new ChangeObject(CHANGES.AUTHENTICATOR_REMOVED, copyOfAuthenticators.remove(authenticator.getId()));
	}

	/**
	 * Store a copy of the changed authenticator.
	 */
	private ChangeObject authenticatorChanged(Authenticator authenticator) {
		Authenticator newAuthenticator = authenticator.clone();
		copyOfAuthenticators.put(newAuthenticator.getId(), newAuthenticator);
		return new ChangeObject(CHANGES.AUTHENTICATOR_CHANGED, newAuthenticator);
	}

	/**
	 * Add new authenticator to the collection.
	 */
	private ChangeObject addNewAuthenticator(String systemId, Authenticator authenticator) {
		systemsToAuthenticators.put(systemId, authenticator);
		authenticators.put(authenticator.getId(), authenticator);
		Authenticator newAuthenticator = authenticator.clone();
		copyOfAuthenticators.put(newAuthenticator.getId(), newAuthenticator);
		return new ChangeObject(CHANGES.NEW_AUTHENTICATOR, newAuthenticator);
	}

	/**
	 * Remove all authenticators.
	 */
	synchronized public void clearAll() {
		List<ChangeObject> changes = new LinkedList<ChangeObject>();
		for (Authenticator authenticator: authenticators.values()) {
			// Unlike the other paths, these changes carry the live authenticators, not clones.
			changes.add(new ChangeObject(CHANGES.AUTHENTICATOR_REMOVED, authenticator));	
		}

		// Listeners are notified before the maps are emptied, and then every listener is dropped.
		sendChangesToListeners(changes);
		authenticators.clear();
		copyOfAuthenticators.clear();
		systemsToAuthenticators.clear();
		changesListeners.clear();
	}

	/**
	 * Get map of all systems in the current container and their authenticator.
	 */
	synchronized Map<String, Authenticator> getSystemsToAuthenticators() {
		// This is the live map, not a copy, so changes made through it alter the container.
		return systemsToAuthenticators;
	}
}
