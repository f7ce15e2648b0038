/*
 * Tests the REST API end to end over HTTPS. setUp, run once for the class, adds a
 * StorageSystemStandIn to the server, generates a key pair with keytool, starts WebServerLoader on
 * a free port with that key, and polls until the systems resource answers 200; tearDown stops the
 * web server and removes the system. Each test sends requests through call, which uses a client
 * socket factory that accepts any certificate and any host name, sends Basic credentials, and
 * parses every reply, success or error, as a JSON object.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.persistent_database.dbOperations.CscgAndCssgOperation;
import com.obtaren.msms.persistent_database.dbOperations.DbOperationsTypes;
import com.obtaren.msms.rest.common.WebServerLoader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.catalina.LifecycleException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * The REST API over HTTPS: WebServerLoader started in-process on a free port in front of the
 * server of TestServer (hence this package), with the stand-in storage system behind it.
 */
public class RestApiTest {

	private static final long TIMEOUT_MS = 30000;
	/**
	 * User and password joined by a colon, the form Basic authentication encodes.
	 */
	private static final String ADMIN = "admin:adminadmin";

	private static final IUserCredentialsProvider admin = TestServer.credentials("adminadmin");
	private static RemoteMishmash mishmash;
	private static StorageSystemStandIn standIn;
	private static String systemId;
	/** The address the server shows the stand-in by: "127.0.0.1:port" (not the default port). */
	private static String address;
	private static WebServerLoader webServer;
	private static int port;
	private static SSLSocketFactory trustAll;

	@BeforeClass
	public static void setUp() throws Exception {
		mishmash = TestServer.use();
		standIn = TestServer.startStandIn(data -> data);
		address = "127.0.0.1:" + standIn.getPort();
		systemId = mishmash.addMachineByAddressToMonitor(admin, address);
		TestServer.waitUntilLoaded(systemId);

		File home = TestServer.home();
		// Port 0 makes the system pick a free port, which is read and then configured as the web
		// server's port once the socket is closed.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		MSMSConf.getConf().setProperty("webServerPort", Integer.toString(port));
		File keystore = new File(home, "rest.jks");
		// Generates the server's RSA key pair for CN=localhost into rest.jks, with keytool's
		// output and errors written to keytool.log; a non-zero exit fails setUp.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", "restpass", "-keypass", "restpass", "-alias",
				"rest", "-dname", "CN=localhost", "-keyalg", "RSA").redirectErrorStream(true)
				.redirectOutput(new File(home, "keytool.log")).start();
		assertEquals(0, keytool.waitFor());
		System.setProperty("catalina.base", home.getPath());
		// The keystore properties are set only while WebServerLoader is constructed and cleared in
		// the finally block even if construction throws, so they do not reach later code in the
		// JVM.
		System.setProperty("javax.net.ssl.keyStore", keystore.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "restpass");
		try {
			webServer = new WebServerLoader(mishmash, mishmash);
		} finally {
			System.clearProperty("javax.net.ssl.keyStore");
			System.clearProperty("javax.net.ssl.keyStorePassword");
		}
		webServer.start();
		webServer.waitUntilServerStarted();
		assertTrue(webServer.isStarted());

		// A TLS context whose trust manager accepts every chain, so the client accepts the
		// self-generated key.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		trustAll = context.getSocketFactory();

		// the system is served once it is loaded (the server may reload it right after adding it)
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// Polls every 200 ms until the systems resource answers 200, failing after TIMEOUT_MS.
		while (call("GET", "/xiv/v2/systems", ADMIN, null, null).code != 200) {
			assertTrue("the system is not served", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		try {
			if (webServer != null) {
				webServer.stop();
			}
		} catch (LifecycleException e) {
			// Tomcat 7 cannot clear the JDK's caches on JDK 17 while stopping; the connector is down
		} finally {
			// Runs even when stopping fails, so the property is cleared and the system and its
			// StorageSystemStandIn go away.
			System.clearProperty("catalina.base");
			if (systemId != null) {
				mishmash.removeMachineByIdFromMonitor(admin, systemId);
			}
			if (standIn != null) {
				standIn.stop();
			}
		}
	}

	@Test
	public void keepAliveAnswersJsonEvenToABrowser() throws Exception {
		// A browser-like Accept header that prefers HTML; call still requires a JSON content type.
		Reply reply = get("/xiv/keepAlive", null, "text/html,application/xml;q=0.9,*/*;q=0.8");

		assertEquals(200, reply.code);
		assertEquals("OK", reply.json.getAsJsonObject("response").get("data").getAsString());
	}

	@Test
	public void systemsListTheStandIn() throws Exception {
		JsonArray systems = data(get("/xiv/v1/systems", ADMIN, null), "systems");

		assertEquals(1, systems.size());
		assertEquals(systemId, systems.get(0).getAsJsonObject().get("machine_id").getAsString());
	}

	@Test
	public void volumesArePagedAcrossSystems() throws Exception {
		// A limit of 2 over the system's three volumes: the counts show 2 returned of 3 in all,
		// and the first is vol1 with its pool reference built from the address.
		Reply reply = get("/xiv/v2/volumes?limit=2", ADMIN, null);

		JsonObject counts = reply.json.getAsJsonObject("response").getAsJsonObject("counts");
		assertEquals("2", counts.get("data_count").getAsString());
		assertEquals("3", counts.get("total_count").getAsString());
		JsonObject vol1 = data(reply, "volumes").get(0).getAsJsonObject();
		assertEquals("vol1", vol1.get("name").getAsString());
		assertEquals("/xiv/v2/:" + address + "/pools/:p1", vol1.get("pool_ref").getAsString());
	}

	@Test
	public void consistencyGroupPoolRefLeadsToItsPool() throws Exception {
		// The pool reference of the first consistency group must itself be a path the server
		// answers with 200.
		String ref = data(get("/xiv/v2/cgs", ADMIN, null), "cgs").get(0).getAsJsonObject().get("pool_ref").getAsString();

		assertEquals(200, get(ref, ADMIN, null).code);
	}

	@Test
	public void oneHostOfOneSystemWithItsPortsAndCluster() throws Exception {
		// One host addressed by system address and host name; its port reference adds the port
		// type and host name before the port's own name.
		Reply reply = get("/xiv/v2/:" + address + "/hosts/:h1", ADMIN, null);

		assertEquals(200, reply.code);
		JsonObject host = reply.json.getAsJsonObject("response").getAsJsonObject("data").getAsJsonObject("hosts");
		assertEquals("/xiv/v2/:" + address + "/clusters/:c1", host.get("cluster_ref").getAsString());
		assertEquals("/xiv/v2/:" + address + "/host_ports/:fc:h1:10000000C9000001",
				host.getAsJsonArray("ports").get(0).getAsJsonObject().get("ref").getAsString());
	}

	@Test
	public void systemRefLeadsToTheSystemAndItsObjects() throws Exception {
		String ref = data(get("/xiv/v2/systems", ADMIN, null), "systems").get(0).getAsJsonObject().get("ref").getAsString();
		assertEquals("/xiv/v2/systems/:" + address, ref);

		assertEquals(systemId, data(get(ref, ADMIN, null), "systems").get(0).getAsJsonObject().get("machine_id").getAsString());
		JsonArray volumes = data(get("/xiv/v2/:" + address + "/volumes?limit=10", ADMIN, null), "volumes");
		assertEquals(3, volumes.size());
	}

	@Test
	public void eventsOfOneSystemBySeverityAndDates() throws Exception {
		// The severity floor and the after and before bounds together leave one event, the module
		// failure.
		JsonArray events = data(get("/xiv/v2/:" + address + "/events/?min_severity=Major&after=2020-1-2.12:00&before=2020-1-4",
				ADMIN, null), "events");

		assertEquals(1, events.size());
		assertEquals("MODULE_FAILED", events.get(0).getAsJsonObject().get("code").getAsString());
	}

	@Test
	public void ebaySetListsTheSystemWhoseRefLeadsToItsVolumes() throws Exception {
		// The top-level resource lists systems with references of the form /XIV/:address, and
		// following one to its volumes gives volume references under it.
		String ref = get("/XIV", ADMIN, null).json.getAsJsonArray("systems").get(0).getAsJsonObject().get("ref").getAsString();
		assertEquals("/XIV/:" + address, ref);

		Reply reply = get(ref + "/volumes", ADMIN, null);

		assertEquals(200, reply.code);
		assertEquals("/XIV/:" + address + "/volumes/:vol1",
				reply.json.getAsJsonArray("volumes").get(0).getAsJsonObject().get("ref").getAsString());
	}

	@Test
	public void xcgSnapshotIsTakenAsAJobOnTheSystems() throws Exception {
		UserAuthData user = new UserAuthData("admin", "adminadmin");
		CscgAndCssgOperation create = new CscgAndCssgOperation(DbOperationsTypes.CscgOperationType.CREATE_XCG);
		create.setCscgName("xcg1");
		create.setCgIdBySystemId(Collections.singletonMap(systemId, Arrays.asList("1101")));
		// The group is made through a database operation, and its id, read from the reply, is what
		// the finally block deletes.
		long xcgId = Long.parseLong(mishmash.performDbOperation("1", create, user).getStringByPath("id"));
		try {
			// the name is taken: the database refuses a second one
			assertFalse(mishmash.performDbOperation("1", create, user).isSuccess());
			// The snapshot is asked for by group name; afterwards the StorageSystemStandIn is
			// queried directly for the snapshot group and for the snapshot of vol2 it should hold.
			Reply reply = call("POST", "/xiv/v2/xcgs", ADMIN, null,
					"{\"request\":{\"action\":\"create_snapshot\",\"params\":{\"xcg_name\":\"xcg1\",\"snapshot_name\":\"xsg1\"}}}");

			assertEquals(reply.json.toString(), 200, reply.code);
			String group = standIn.execute("snap_group_list snap_group=xsg1");
			assertTrue(group, group.contains("<cg value=\"cg1\"/>"));
			assertFalse(group, group.contains("<descriptor value=\"\"/>"));
			assertTrue(standIn.execute("vol_list vol=xsg1.vol2").contains("<sg_name value=\"xsg1\"/>"));
		} finally {
			CscgAndCssgOperation delete = new CscgAndCssgOperation(DbOperationsTypes.CscgOperationType.DELETE_XCG);
			delete.setCscgId(xcgId);
			mishmash.performDbOperation("1", delete, user);
		}
	}

	@Test
	public void threeWayMirrorCreatedOnTheSystemIsListed() throws Exception {
		// the stand-in is the master, and by its name the secondary source and the destination
		Reply reply = call("POST", "/xiv/v2/:" + address + "/3_way_mirrors", ADMIN, null,
				"{\"request\":{\"action\":\"create\",\"params\":{\"name\":\"xm2\",\"source\":\"vol1\","
				+ "\"secondary_source_target\":\"standin-1\",\"destination_target\":\"standin-1\"}}}");
		assertEquals(reply.json.toString(), 200, reply.code);
		// Waits for the server to fetch the system's changes, so the mirror list below includes
		// the new mirror.
		mishmash.waitForChangesGet(systemId);

		JsonArray mirrors = data(get("/xiv/v2/3_way_mirrors", ADMIN, null), "3_way_mirrors");
		assertTrue(mirrors.toString(), mirrors.toString().contains("\"name\":\"xm2\""));
	}

	@Test
	public void wrongPasswordIsUnauthorized() throws Exception {
		// Wrong password: HTTP 401 with server status 2 in the body.
		Reply reply = get("/xiv/v2/volumes", "admin:wrong", null);

		assertEquals(401, reply.code);
		assertEquals("2", reply.json.getAsJsonObject("status").getAsJsonObject("server").get("status").getAsString());
	}

	@Test
	public void badLimitIsABadRequest() throws Exception {
		// A limit of zero is rejected with HTTP 400 and server status 6.
		Reply reply = get("/xiv/v2/volumes?limit=0", ADMIN, null);

		assertEquals(400, reply.code);
		assertEquals("6", reply.json.getAsJsonObject("status").getAsJsonObject("server").get("status").getAsString());
	}

	@Test
	public void unknownSystemNameWithAQuoteIsNotFound() throws Exception {
		// %22 is the URL encoding of a double quote; the message shows the name decoded.
		Reply reply = get("/xiv/v2/:no%22such/volumes", ADMIN, null);

		assertEquals(404, reply.code);
		assertEquals("The system no\"such was not found",
				reply.json.getAsJsonObject("status").getAsJsonObject("server").get("message").getAsString());
	}

	/**
	 * Fails unless the reply is 200, then returns the array under response.data.rootName.
	 */
	private static JsonArray data(Reply reply, String rootName) {
		assertEquals(reply.json.toString(), 200, reply.code);
		return reply.json.getAsJsonObject("response").getAsJsonObject("data").getAsJsonArray(rootName);
	}

	/**
	 * Status code of a reply and its body parsed as a JSON object.
	 */
	private static final class Reply {
		int code;
		JsonObject json;
	}

	private static Reply get(String path, String credentials, String accept) throws Exception {
		return call("GET", path, credentials, accept, null);
	}

	/**
	 * Sends one request to this web server. Credentials become a Basic Authorization header of
	 * their UTF-8 bytes in Base64, and a body, if given, is written as JSON before the response
	 * code is read. The content type must be exactly application/json, so a charset suffix would
	 * fail the assertion.
	 */
	private static Reply call(String method, String path, String credentials, String accept, String body) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + path).openConnection();
		connection.setRequestMethod(method);
		connection.setSSLSocketFactory(trustAll);
		connection.setHostnameVerifier((host, session) -> true);
		if (credentials != null) {
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		reply.code = connection.getResponseCode();
		assertEquals("application/json", connection.getContentType());
		// HttpURLConnection throws from getInputStream for codes of 400 and above, so those bodies
		// are read from the error stream.
		try (InputStream in = reply.code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
				Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes the scanner return the whole stream as one token; an empty
			// body would make next throw.
			reply.json = JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject();
		}
		return reply;
	}
}
