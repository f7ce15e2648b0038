/*
 * Checks through the shared test server how a user's authentication sessions are invalidated. A
 * user reports -1 until its first call opens a session. After an unforced invalidation, a second
 * unforced request is refused until the interval passes, while a forced one still succeeds.
 * Invalidating everyone's sessions requires the admin access code.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.msms.engine.UserAuthData;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/**
 * Invalidation of the users' authentication sessions through the server.
 */
public class AuthSessionsTest {

	private RemoteMishmash mishmash;
	/**
	 * A random user name per instance keeps this test's sessions apart from other tests and
	 * earlier runs.
	 */
	private final UserAuthData user = new UserAuthData("session-" + UUID.randomUUID(), "pw");

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
	}

	@Test
	public void userInvalidatesAgainOnlyAfterTheIntervalUnlessForced() throws Exception {
		assertEquals(-1, mishmash.getTimeTillInvalidateEnabled(user));
		// the first call of a user opens its session
		mishmash.getAllManagedSystems(user);
		assertEquals(0, mishmash.getTimeTillInvalidateEnabled(user));

		assertTrue(mishmash.invalidateUserAuthSessions(user, false));
		assertTrue(mishmash.getTimeTillInvalidateEnabled(user) > 0);
		assertFalse(mishmash.invalidateUserAuthSessions(user, false));
		assertTrue(mishmash.invalidateUserAuthSessions(user, true));
	}

	@Test
	public void invalidatingAllSessionsNeedsTheAccessCode() throws Exception {
		mishmash.getAllManagedSystems(user);
		try {
			mishmash.invalidateAllAuthSessions(TestServer.credentials("wrong"));
			fail("invalidated with a wrong access code");
		} catch (MsmsAUthenticationFailureException e) {
			// The rejected code must leave the session untouched, so invalidation is still allowed
			// at once.
			assertEquals(0, mishmash.getTimeTillInvalidateEnabled(user));
		}

		mishmash.invalidateAllAuthSessions(TestServer.credentials("adminadmin"));
		assertTrue(mishmash.getTimeTillInvalidateEnabled(user) > 0);
	}
}
