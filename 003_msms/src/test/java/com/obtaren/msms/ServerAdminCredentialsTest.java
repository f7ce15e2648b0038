/*
 * Checks the server admin access code on the shared RemoteMishmash. The default code must be
 * accepted and a wrong one refused. A changed code must still hold after the credentials file is
 * read again, and must not be written into that file as plain text. A change requested with a
 * wrong current code must throw.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.MsmsAUthenticationFailureException;
import com.obtaren.msms.authentication.MsAdminAuthentication;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class ServerAdminCredentialsTest {

	private static final String DEFAULT_ACCESS_CODE = "adminadmin";

	private RemoteMishmash mishmash;

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
	}

	@Test
	public void accessCodeIsCheckedAndChangedAccessCodeIsStored() throws Exception {
		assertTrue(mishmash.isServerAdmin(TestServer.credentials(DEFAULT_ACCESS_CODE)));
		assertFalse(mishmash.isServerAdmin(TestServer.credentials("wrong")));

		assertEquals(MsAdminAuthentication.ChangeCredentialsResult.SUCCESS,
				mishmash.setServerAdminCredentials(DEFAULT_ACCESS_CODE, "N3w-access"));
		try {
			// read msms_creds.properties again, as after a restart
			MsAdminAuthentication.getInstance().init(true);
			assertTrue(mishmash.isServerAdmin(TestServer.credentials("N3w-access")));
			assertFalse(mishmash.isServerAdmin(TestServer.credentials(DEFAULT_ACCESS_CODE)));
			String stored = new String(Files.readAllBytes(new File(TestServer.home(), "data/msms_creds.properties").toPath()), "UTF-8");
			assertFalse(stored.contains("N3w-access"));
		} finally {
			// The default code is set back even when an assertion fails, because later tests in
			// this JVM authenticate with it.
			mishmash.setServerAdminCredentials("N3w-access", DEFAULT_ACCESS_CODE);
		}
	}

	@Test(expected = MsmsAUthenticationFailureException.class)
	public void changeIsRefusedWithWrongAccessCode() throws Exception {
		mishmash.setServerAdminCredentials("wrong", "other-access");
	}
}
