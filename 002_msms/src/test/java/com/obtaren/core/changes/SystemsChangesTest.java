/*
 * Checks SystemsChanges, the shared singleton that keeps a change log per system. A
 * SystemResponseData reply carrying a session id, the last change index and ChangeObjects is added
 * per system. getSystemChanges then answers for a user, system, start index, optional type list
 * and flag with changed object ids grouped by type, the next index and whether the index is
 * outdated. The classifier installed before each test maps contexts to types and hides one object
 * from one user. tearDown unsets the classifier and clears all changes so the singleton carries
 * nothing into the next test.
 */
package com.obtaren.core.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.communication.SystemResponseData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SystemsChangesTest {

	/**
	 * One instance serves every test, so only tearDown's clearAll keeps changes from one test out
	 * of the next.
	 */
	private final SystemsChanges changes = SystemsChanges.instance();

	/** Volumes and hosts are kept; volume "secret" is hidden from user "u". */
	@Before
	public void setUp() {
		SystemsChanges.setObjectClassifier(new SystemsChanges.IChangeObjectClassifier() {
			public String classify(String changeContext) {
				// Only these two exact contexts get a type and anything else yields null, yet the
				// first test expects the context exported_hosts.h1.luns to surface as HOST h1.
				return "exported_volumes".equals(changeContext) ? "VOLUME" : ("exported_hosts".equals(changeContext) ? "HOST" : null);
			}

			public boolean isUserPrivilegedToSeeObject(String userName, String systemId, String changeContext, String objectId) {
				// Hides only the pairing of user u with object secret; every other user sees every
				// object.
				return !("u".equals(userName) && "secret".equals(objectId));
			}
		});
	}

	@After
	public void tearDown() {
		SystemsChanges.setObjectClassifier(null);
		changes.clearAll();
	}

	/**
	 * A successful reply with the session id and the index of the last change, holding the given
	 * changes in order.
	 */
	private static SystemResponseData reply(String session, long lastIndex, ChangeObject... objects) {
		SystemResponseData data = new SystemResponseData(true);
		data.setSessionId(session);
		data.setChangeIndex(lastIndex);
		for (ChangeObject o : objects)
			data.addChangeObject(o);
		return data;
	}

	/**
	 * Every change gets an empty attribute map and false as its last argument.
	 */
	private static ChangeObject change(long index, String type, String context, String id) {
		return new ChangeObject(index, type, context, id, new HashMap<String, String>(), false);
	}

	@Test
	public void changesFromTheIndexAreToldPerTypeAndUser() {
		// Indexes 10 to 14 in session A: v1 is added then changed, a lun under host h1 changes,
		// secret is added, and one change has a context the classifier leaves untyped.
		changes.addSystemChanges("s1", reply("A", 14,
				change(10, "ELEMENT_ADDED", "exported_volumes", "v1"),
				change(11, "ELEMENT_CHANGED", "exported_volumes", "v1"),
				change(12, "ELEMENT_CHANGED", "exported_hosts.h1.luns", "7"),
				change(13, "ELEMENT_ADDED", "exported_volumes", "secret"),
				change(14, "ELEMENT_REMOVED", "unknown_context", "x")));

		// From index 10 for user u with no type list, v1 is reported once as ELEMENT_ADDED
		// although index 11 changed it again; the lun change shows as host h1, secret is hidden
		// from u, and the untyped change is dropped.
		SystemsChanges.SystemChangesResponse all = (SystemsChanges.SystemChangesResponse) changes.getSystemChanges("u", "s1", 10, null, false);
		assertEquals(Collections.singletonMap("v1", "ELEMENT_ADDED"), all.getChangedObjects().get("VOLUME"));
		assertEquals(Collections.singletonMap("h1", "ELEMENT_CHANGED"), all.getChangedObjects().get("HOST"));
		// One past the last index of the reply: 14 + 1 = 15.
		assertEquals(15, all.getNextChangeIndex());
		assertFalse(all.isIndexOutdated());

		// With the VOLUME list and flag true, admin sees secret, and v1's change at index 11 is
		// not in the map; HOST is absent because it was not asked for.
		SystemsChanges.SystemChangesResponse volumesFrom11 = (SystemsChanges.SystemChangesResponse) changes.getSystemChanges("admin", "s1", 11,
				Arrays.asList("VOLUME"), true);
		assertEquals(Collections.singletonMap("secret", "ELEMENT_ADDED"), volumesFrom11.getChangedObjects().get("VOLUME"));
		assertNull(volumesFrom11.getChangedObjects().get("HOST"));
	}

	@Test
	public void indexOfAReadRightAfterLoadingIsNotOutdated() {
		// the first fetch after loading: the system is at 1000 and nothing changed since; a client
		// asks from the last_change_index of its read
		changes.addSystemChanges("s1", reply("A", 1000));
		SystemsChanges.SystemChangesResponse response = (SystemsChanges.SystemChangesResponse) changes.getSystemChanges("u", "s1", 1000,
				null, false);
		assertFalse(response.isIndexOutdated());
		assertTrue(response.getChangedObjects().isEmpty());
		// The next index is 1000 + 1 even though no change is kept.
		assertEquals(1001, response.getNextChangeIndex());
	}

	@Test
	public void indexOlderThanTheKeptChangesOrOfAnEarlierSessionIsOutdated() {
		// Only index 20 is kept, so a start at 18 predates the log.
		changes.addSystemChanges("s1", reply("A", 20, change(20, "ELEMENT_ADDED", "exported_volumes", "v1")));
		assertTrue(((SystemsChanges.SystemChangesResponse) changes.getSystemChanges("u", "s1", 18, null, false)).isIndexOutdated());

		// the system's change session started over: its indexes are small again
		changes.addSystemChanges("s1", reply("B", 3, change(3, "ELEMENT_REMOVED", "exported_volumes", "v1")));
		// Index 21 belongs to session A; after session B it is outdated and the client is pointed
		// at 4, one past B's last index 3.
		SystemsChanges.SystemChangesResponse fromOldIndex = (SystemsChanges.SystemChangesResponse) changes.getSystemChanges("u", "s1", 21, null, false);
		assertTrue(fromOldIndex.isIndexOutdated());
		assertEquals(4, fromOldIndex.getNextChangeIndex());
		// Asking from 3 inside session B returns B's removal of v1.
		Map<String, String> removed = ((SystemsChanges.SystemChangesResponse) changes.getSystemChanges("u", "s1", 3, null, false))
				.getChangedObjects().get("VOLUME");
		assertEquals(Collections.singletonMap("v1", "ELEMENT_REMOVED"), removed);
	}
}
