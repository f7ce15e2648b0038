/*
 * Starts a GreenMail SMTP server on a dynamic port before each test and stops it after, then
 * points the shared server's SMTP configuration at it. The first test checks that the password is
 * returned by getSMTPConfiguration but not written into conf/smtp.properties as plain text. It
 * also checks that a test mail reaches both recipients with the configured sender. The second test
 * checks that sending while SMTP is disabled throws MsmsException.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obtaren.core.MsmsException;
import com.obtaren.smtp.SMTPConfiguration;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SmtpMailTest {

	private RemoteMishmash mishmash;
	private GreenMail greenMail;

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	@Test
	public void storedSettingsDeliverTheTestMail() throws Exception {
		// The GreenMail account matches the user name and password given to the server, so its
		// SMTP login succeeds.
		greenMail.setUser("msms@localhost", "mailer", "Smtp-pw1");
		int port = greenMail.getSmtp().getPort();
		mishmash.setSMTPConfiguration(new SMTPConfiguration(true, "127.0.0.1", port, "mailer", "Smtp-pw1",
				"msms@localhost", new String[] { "admin@localhost", "ops@localhost" }));

		assertEquals("Smtp-pw1", mishmash.getSMTPConfiguration().getPass());
		String stored = new String(Files.readAllBytes(new File(TestServer.home(), "conf/smtp.properties").toPath()), "UTF-8");
		assertFalse(stored.contains("Smtp-pw1"));

		mishmash.sendMail("MSMS test mail", "SMTP settings work.");
		// Two messages are expected, one per recipient, within 5 seconds.
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals("MSMS test mail", received[0].getSubject());
		assertEquals("msms@localhost", received[0].getFrom()[0].toString());
	}

	@Test(expected = MsmsException.class)
	public void mailIsRefusedWhileSmtpIsDisabled() throws Exception {
		// The first argument false disables SMTP; the user and password are null.
		mishmash.setSMTPConfiguration(new SMTPConfiguration(false, "127.0.0.1", greenMail.getSmtp().getPort(), null,
				null, "msms@localhost", new String[] { "admin@localhost" }));
		mishmash.sendMail("not sent", "");
	}
}
