/*
 * Keeps a bounded, index-ordered history of each system's changes and answers clients from it.
 * addSystemChanges is fed each changes reply and updates the system's nextIndex and completeFrom.
 * getSystemChanges compares those two values with the client's index to decide whether that index
 * is outdated. It then reduces the changes to one change type per object, after classifying them,
 * filtering by type and checking the user's privileges. Both methods lock the single instance, and
 * the filtering runs outside the lock on a copied list. With no classifier set, contexts stand as
 * their own types and no privilege check is made.
 */
package com.obtaren.core.changes;

import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.msms.MishmashChangesGetResponse;
import com.obtaren.msms.MishmashError;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The recent changes of each monitored system, kept so that clients can ask which of its objects
 * changed since a change index they know (changes-get). Each system keeps its last
 * MAX_CHANGES_PER_SYSTEM changes of its current change session; a client asking from an index
 * older than that, or of an earlier session, is told its index is outdated and must read the
 * objects again.
 */
public class SystemsChanges {

	private static final Logger log = Logger.getLogger(SystemsChanges.class);

	/** How many changes are kept per system. */
	static final int MAX_CHANGES_PER_SYSTEM = 10000;

	static final String ELEMENT_ADDED = "ELEMENT_ADDED";
	static final String ELEMENT_CHANGED = "ELEMENT_CHANGED";
	static final String ELEMENT_REMOVED = "ELEMENT_REMOVED";

	/**
	 * Tells the object type of a change and whether a user may see the changed object.
	 */
	public static interface IChangeObjectClassifier {
		/**
		 * @return the object type (DbObjectTypeEnum name) of the change context, or null for a
		 *         context that is not kept
		 */
		String classify(String changeContext);

		boolean isUserPrivilegedToSeeObject(String userName, String systemId, String changeContext, String objectId);
	}

	/**
	 * The changes of one system since the asked change index, per object type: the ids of the
	 * changed objects, each with its change type (ELEMENT_ADDED, ELEMENT_CHANGED, ELEMENT_REMOVED;
	 * an object added and then changed stays added). The next change index is the one to ask
	 * from next time. When the index is outdated, the changes are not complete and the objects
	 * must be read again.
	 */
	public static class SystemChangesResponse extends MishmashChangesGetResponse {

		private static final long serialVersionUID = 1L;

		/**
		 * For each type, the change type kept for each object; an object changed many times shows
		 * only once.
		 */
		private final Map<String, Map<String, String>> changedObjects = new HashMap<String, Map<String, String>>();
		private long nextChangeIndex;
		private boolean indexOutdated = false;

		SystemChangesResponse(long nextChangeIndex) {
			super((MishmashError) null);
			this.nextChangeIndex = nextChangeIndex;
		}

		void addChange(String objectType, String objectId, String changeType) {
			Map<String, String> objects = changedObjects.get(objectType);
			if (objects == null) {
				objects = new HashMap<String, String>();
				changedObjects.put(objectType, objects);
			}
			String previous = objects.get(objectId);
			// An ELEMENT_ADDED followed by ELEMENT_CHANGED stays ELEMENT_ADDED; any other later
			// type, such as ELEMENT_REMOVED, replaces the earlier one.
			if (!(ELEMENT_ADDED.equals(previous) && ELEMENT_CHANGED.equals(changeType)))
				objects.put(objectId, changeType);
		}

		/**
		 * @return object type -&gt; (object id -&gt; change type)
		 */
		public Map<String, Map<String, String>> getChangedObjects() {
			return Collections.unmodifiableMap(changedObjects);
		}

		public long getNextChangeIndex() {
			return nextChangeIndex;
		}

		public boolean isIndexOutdated() {
			return indexOutdated;
		}

		@Override
		public String toString() {
			return "changes " + changedObjects + ", next index " + nextChangeIndex + (indexOutdated ? " (index outdated)" : "");
		}
	}

	/** The kept changes of one system, oldest first. */
	private static class SystemHistory {
		String sessionId = null;
		/** The lowest index a client may ask from without missing a change. */
		long completeFrom;
		/** The index after the last one the system reported. */
		long nextIndex;
		final LinkedList<ChangeObject> changes = new LinkedList<ChangeObject>();

		SystemHistory(long completeFrom) {
			this.completeFrom = completeFrom;
			this.nextIndex = completeFrom;
		}
	}

	private static final SystemsChanges instance = new SystemsChanges();

	private static volatile IChangeObjectClassifier classifier = null;

	/**
	 * Keyed by machine id; read and written only while this instance's lock is held.
	 */
	private final Map<String, SystemHistory> histories = new HashMap<String, SystemHistory>();

	public static SystemsChanges instance() {
		return instance;
	}

	public static void setObjectClassifier(IChangeObjectClassifier objectClassifier) {
		classifier = objectClassifier;
	}

	/**
	 * Keeps the changes of one reply of the system's changes command. A reply of another change
	 * session than the kept one starts the system's history over, since its indexes start over.
	 * Changes already kept (by index) are not kept twice.
	 */
	public synchronized void addSystemChanges(String machineId, SystemResponseData changesData) {
		// lowest stays Long.MAX_VALUE when the reply holds no changes, which is how the code below
		// recognizes an empty reply. highest starts from the reply's own change index, so an empty
		// reply still moves nextIndex on.
		long lowest = Long.MAX_VALUE;
		long highest = changesData.getChangeIndex();
		for (ChangeObject change : changesData.getChangeObjects()) {
			lowest = Math.min(lowest, change.getChangeIndex());
			highest = Math.max(highest, change.getChangeIndex());
		}
		SystemHistory history = histories.get(machineId);
		String sessionId = changesData.getSessionId();
		// The history starts over only when both session ids are known and differ; a null on
		// either side keeps the history.
		if (history != null && history.sessionId != null && sessionId != null && !history.sessionId.equals(sessionId)) {
			log.info("change session of " + machineId + " changed from " + history.sessionId + " to " + sessionId);
			history = null;
		}
		if (history == null) {
			if (highest < 0)
				return; // a reply without index or changes tells nothing to start from
			// the system's objects were read at the index before the first change kept (a read
			// reply tells it as its last_change_index), so a client asking from it is up to date
			history = new SystemHistory(lowest != Long.MAX_VALUE ? lowest - 1 : highest);
			histories.put(machineId, history);
		}
		if (sessionId != null)
			history.sessionId = sessionId;

		for (ChangeObject change : changesData.getChangeObjects()) {
			// Changes below nextIndex were covered by an earlier reply, so an overlapping reply
			// adds no duplicates.
			if (change.getChangeIndex() < history.nextIndex)
				continue;
			// replies come in index order; a change out of order is put in its place
			int i = history.changes.size();
			// Walks back from the tail and stops at the first kept change not later than this one;
			// for a change that is in order, it stops at once.
			while (i > 0 && history.changes.get(i - 1).getChangeIndex() > change.getChangeIndex())
				i--;
			history.changes.add(i, change);
		}
		history.nextIndex = Math.max(history.nextIndex, highest + 1);

		// Dropping the oldest changes raises completeFrom past them. With 10001 changes and the
		// oldest at index 5, dropping it makes completeFrom at least 6, so a client asking from 5
		// is then outdated.
		while (history.changes.size() > MAX_CHANGES_PER_SYSTEM) {
			ChangeObject dropped = history.changes.removeFirst();
			history.completeFrom = Math.max(history.completeFrom, dropped.getChangeIndex() + 1);
		}
	}

	/**
	 * The changes of a system from changeIndex on (included) that the user may see.
	 *
	 * @param requiredObjects the object types (DbObjectTypeEnum names) asked for; null or empty
	 *            for all
	 * @param considerOnlyAddRemove true to tell only added and removed objects
	 */
	public MishmashChangesGetResponse getSystemChanges(String userName, String machineId, long changeIndex,
			Collection<String> requiredObjects, boolean considerOnlyAddRemove) {
		return getSystemChanges(userName, null, machineId, changeIndex, requiredObjects, considerOnlyAddRemove);
	}

	/**
	 * As getSystemChanges, adding to the response of an earlier request for the same system (for
	 * other object types or another index).
	 */
	public MishmashChangesGetResponse getSystemChanges(String userName, MishmashChangesGetResponse previousResponse,
			String machineId, long changeIndex, Collection<String> requiredObjects, boolean considerOnlyAddRemove) {
		LinkedList<ChangeObject> changes = new LinkedList<ChangeObject>();
		long nextIndex;
		boolean outdated;
		synchronized (this) {
			SystemHistory history = histories.get(machineId);
			if (history == null) {
				// nothing fetched yet: no change is known after the client's index
				nextIndex = changeIndex;
				outdated = false;
			} else {
				nextIndex = history.nextIndex;
				// An index past nextIndex was never reported in the kept session, so it is treated
				// as outdated too.
				outdated = changeIndex < history.completeFrom || changeIndex > history.nextIndex;
				// Walks newest first and stops at the first change older than the asked index;
				// addFirst puts the copies back oldest first, so the filtering below can run
				// without the lock.
				for (Iterator<ChangeObject> i = history.changes.descendingIterator(); i.hasNext();) {
					ChangeObject change = i.next();
					if (change.getChangeIndex() < changeIndex)
						break;
					changes.addFirst(change);
				}
			}
		}

		SystemChangesResponse response;
		if (previousResponse instanceof SystemChangesResponse) {
			response = (SystemChangesResponse) previousResponse;
			// Merging keeps the higher next index, and the flag below stays set once any merged
			// part was outdated. A previous response of another class is ignored, and a new one is
			// made.
			response.nextChangeIndex = Math.max(response.nextChangeIndex, nextIndex);
		} else {
			response = new SystemChangesResponse(nextIndex);
		}
		response.indexOutdated = response.indexOutdated || outdated;

		IChangeObjectClassifier objectClassifier = classifier;
		for (ChangeObject change : changes) {
			String changeType = change.getChangeType();
			String objectId = change.getObjectID();
			String context = change.getMasterObjectType();
			// a change inside an object (a complex context) changes that object
			if (change.isComplexedContext()) {
				// A change of "exported_hosts.h1.luns" counts as ELEMENT_CHANGED of host "h1"
				// under the type exported_hosts, whatever was done to the lun.
				objectId = change.getFirstId();
				changeType = ELEMENT_CHANGED;
			}
			if (considerOnlyAddRemove && !ELEMENT_ADDED.equals(changeType) && !ELEMENT_REMOVED.equals(changeType))
				continue;
			// context is the master type. With no classifier it is used as the type itself, and a
			// classifier that returns null drops the change.
			String objectType = (objectClassifier == null || context == null) ? context : objectClassifier.classify(context);
			if (objectType == null)
				continue;
			if (requiredObjects != null && !requiredObjects.isEmpty() && !requiredObjects.contains(objectType))
				continue;
			// a removed object can no longer be looked up, so its removal is told to everyone
			if (objectClassifier != null && !ELEMENT_REMOVED.equals(changeType)
					&& !objectClassifier.isUserPrivilegedToSeeObject(userName, machineId, context, objectId))
				continue;
			response.addChange(objectType, objectId, changeType);
		}
		// Guarded, so the response is only turned into a string when debug logging is on.
		if (log.isDebugEnabled())
			log.debug("changes of " + machineId + " from " + changeIndex + " for " + userName + ": " + response);
		return response;
	}

	/**
	 * Forgets the changes of a system (it is removed, or loaded again).
	 */
	public synchronized void clearSystem(String machineId) {
		histories.remove(machineId);
	}

	public synchronized void clearAll() {
		histories.clear();
	}
}
