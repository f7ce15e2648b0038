/*
 * Drives SocketSessionCmds against a StorageSystemStandIn over a local socket with admin
 * credentials, running pool_list through a SAXResponseHandler that collects pool objects into a
 * SystemResponseData. One test stops the system and starts another on the same port to show that
 * the session connects again. The other stops it for good and expects
 * UnrecoverableNetworkProblemException. tearDown closes the session whatever the outcome.
 */
package com.obtaren.core.communication.socket;

import static org.junit.Assert.assertEquals;

import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.msms.TestHome;
import com.obtaren.msms.flatclient.SAXFlatClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * The session to a system (the stand-in) outlives a connection the system dropped, and reports a
 * system it cannot reach.
 */
public class SocketSessionCmdsTest {

	@Rule
	public TestHome home = new TestHome();

	private StorageSystemStandIn standIn;
	private SocketSessionCmds session;

	@After
	public void tearDown() {
		// session stays null if the test failed before it was built.
		if (session != null) {
			session.close();
		}
	}

	private Object listPools(SystemResponseData data) throws Exception {
		// MULTI with element pool makes the handler put one object per pool into data.
		SAXResponseHandler handler = new SAXResponseHandler(null, data, false, false);
		handler.init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, "pool", null);
		return session.runAdminCommand("pool_list", true, null, null, false, null, false, handler, 0);
	}

	/**
	 * Starts a system on a free port, opens the session and checks that a first pool_list
	 * succeeds; returns the port so a restart can reuse it.
	 */
	private int startStandInAndSession() throws Exception {
		standIn = home.startStandIn(0);
		int port = standIn.getPort();
		session = new SocketSessionCmds("127.0.0.1", port, "test", new IUserCredentialsProvider() {
			public String getUsername() {
				return "admin";
			}

			public String getPassword() {
				return "adminadmin";
			}

			public String getAccessCode() {
				return null;
			}
		});
		assertEquals(ResponseErrors.OK, listPools(new SystemResponseData(true)));
		return port;
	}

	@Test
	public void commandAfterTheSystemRestartedConnectsAgain() throws Exception {
		int port = startStandInAndSession();
		standIn.stop();
		// The same port as before, so the session's address still reaches the new system.
		home.startStandIn(port);

		SystemResponseData data = new SystemResponseData(true);
		assertEquals(ResponseErrors.OK, listPools(data));
		// The default data of StorageSystemStandIn holds two pools.
		assertEquals(2, data.getResponseAsObjects().size());
	}

	@Test(expected = UnrecoverableNetworkProblemException.class)
	public void systemThatIsGoneIsAnUnrecoverableProblem() throws Exception {
		startStandInAndSession();
		standIn.stop();

		listPools(new SystemResponseData(true));
	}
}
