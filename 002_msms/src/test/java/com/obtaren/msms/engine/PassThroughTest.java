/*
 * Sends commands straight to a StorageSystemStandIn through MsmsMonitor.doPassThrough, over a
 * SocketSessionCmds session opened for each test. The reply is parsed by a SAXResponseHandler into
 * a SystemResponseData. One case lists vol2 with compression on and expects one object keyed 1002
 * with its name and pool. The other sends an unknown command and expects COMMAND_FAILED, the
 * system's code and no objects. The session is closed after each test.
 */
package com.obtaren.msms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.communication.socket.SocketSessionCmds;
import com.obtaren.msms.TestHome;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * A command passed through to a system (the stand-in) comes back as the system's objects.
 */
public class PassThroughTest {

	@Rule
	public TestHome home = new TestHome();

	private MsmsMonitor monitor;
	private SocketSessionCmds session;

	@Before
	public void setUp() throws Exception {
		StorageSystemStandIn standIn = home.startStandIn(0);
		monitor = new MsmsMonitor() {
			@Override
			public String getUsername() {
				return "admin";
			}

			@Override
			public String getPassword() {
				return "adminadmin";
			}

			@Override
			public String getAccessCode() {
				return null;
			}
		};
		// The monitor supplies the credentials and owns the session; this test never calls
		// initMonitor on it.
		session = new SocketSessionCmds("127.0.0.1", standIn.getPort(), "passthrough", monitor);
	}

	@After
	public void tearDown() {
		session.close();
	}

	private MsmsMonitor.AdminCommand command(String action) {
		// The command is an inner AdminCommand of this monitor whose socket is the test's session,
		// so doPassThrough talks over it. markSuccessfulCommand is left empty.
		MsmsMonitor.AdminCommand cmd = monitor.new AdminCommand() {
			@Override
			public void markSuccessfulCommand(SocketSessionCmds sock) {
			}

			@Override
			public SocketSessionCmds getSocket() {
				return session;
			}
		};
		// The action is the command name sent to the system; the unknown-command case sets a name
		// the system rejects.
		cmd.action = action;
		return cmd;
	}

	@Test
	public void compressedReplyComesBackAsObjects() throws Exception {
		MsmsMonitor.AdminCommand cmd = command("vol_list");
		// The command's parameters go in mapSystemParams; vol=vol2 limits the listing to that one
		// volume.
		cmd.mapSystemParams.put("vol", "vol2");
		SystemResponseData data = new SystemResponseData(true);
		// The last flag is true here, matching the true compression argument given to
		// doPassThrough below; the unknown-command case passes false to both.
		SAXResponseHandler handler = new SAXResponseHandler(null, data, false, true);
		// Objects come back keyed by volume id, as the lookup of "1002" below expects.
		handler.init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, "volume", null);

		Object result = monitor.doPassThrough(cmd, null, null, true, handler);

		assertEquals(ResponseErrors.OK, result);
		Map<String, Map<String, String>> objects = data.getResponseAsObjects();
		assertEquals(1, objects.size());
		assertEquals("vol2", objects.get("1002").get("name"));
		assertEquals("p1", objects.get("1002").get("pool_name"));
	}

	@Test
	public void unknownCommandIsRefusedWithItsCode() throws Exception {
		SystemResponseData data = new SystemResponseData(true);
		SAXResponseHandler handler = new SAXResponseHandler(null, data, false, false);
		handler.init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, null, null);

		Object result = monitor.doPassThrough(command("no_such_command"), null, null, false, handler);

		assertEquals(ResponseErrors.COMMAND_FAILED, result);
		// The system's own error code is kept in the response data next to the COMMAND_FAILED
		// result.
		assertEquals("UNRECOGNIZED_COMMAND", data.getCode());
		assertTrue(data.getResponseAsObjects().isEmpty());
	}
}
