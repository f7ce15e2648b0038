/*
 * Runs AServerClient against a one-connection TLS server on the loopback address, whose key is
 * made by keytool for each run. A worker thread accepts the connection and reads bytes until they
 * end with the closing command tag. It then writes a fixed XML reply and drains the socket until
 * the client closes. The client sends a command built by CommandXMLFormmater, and ReplyHandler
 * parses the reply with SAXFlatClient into a flat map. The test compares the exact command text
 * received and the code, status and volume name parsed from the reply. Socket timeouts of 10
 * seconds and a test timeout of 60 seconds turn a hang into a failure.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtaren.msms.flatclient.ISAXResponseHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AServerClientTest {

	/**
	 * The reply's id 7 and type vol_list match the command sent. It carries code SUCCESS, status 0
	 * and one volume, id 1 named vol_a, which the test expects back as alias1, alias16 and
	 * object1.
	 */
	private static final String REPLY =
			"<command id=\"7\" type=\"vol_list\"><administrator><command>"
			+ "<code value=\"SUCCESS\"/><status value=\"0\"/>"
			+ "<return><volume id=\"1\"><name value=\"vol_a\"/></volume></return>"
			+ "</command></administrator></command>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A TLS server socket on the loopback address with a self-signed key made now by keytool,
	 * under a password made up for this run.
	 */
	private SSLServerSocket createServerSocket() throws Exception {
		// A new random password for each run; the same value protects both the store and the key,
		// which kmf.init below depends on.
		char[] password = UUID.randomUUID().toString().toCharArray();
		File keystore = new File(tmp.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", new String(password),
				"-keypass", new String(password)).redirectErrorStream(true).start();
		// waitFor returns false after 60 seconds and the assertion fails there, before exitValue
		// could throw for a process that is still running.
		assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, keytool.exitValue());

		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		try {
			ks.load(in, password);
		}
		finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source make the context use the defaults.
		context.init(kmf.getKeyManagers(), null, null);
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// accept() throws SocketTimeoutException if no client connects within 10 seconds.
		server.setSoTimeout(10000);
		return server;
	}

	/**
	 * Reads the reply with SAXFlatClient, as the monitor does, and returns its code, status and
	 * object names.
	 */
	private static class ReplyHandler implements ResponseHandler<Map<String, String>> {
		/**
		 * Fills the map with "alias" plus the alias byte for each setValue, "object" plus the
		 * object id for each added object's name, and "parsed" with parse's result.
		 */
		public Map<String, String> handleResponse(InputStream in) {
			final Map<String, String> result = new HashMap<String, String>();
			SAXFlatClient client = new SAXFlatClient(false, false);
			client.init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, "volume", null, null);
			boolean ok = client.parse(new InputStreamReader(in, StandardCharsets.UTF_8), new ISAXResponseHandler() {
				public void setValue(Byte alias, String value) {
					result.put("alias" + alias, value);
				}
				// Returns the element's id attribute, so volume id="1" is stored under object1.
				public String getObjectId(String elementName, String id, String value) {
					return id;
				}
				public String getKeyForObjectId() {
					return null;
				}
				public String getKey(String elementName, String id, String value, int level) {
					// Level 0 maps to an empty key; deeper elements are keyed by their element
					// name, so the name child reaches addObject under "name".
					return level == 0 ? "" : elementName;
				}
				public void addObject(String objectId, Map<String, String> objectValues) {
					result.put("object" + objectId, objectValues.get("name"));
				}
			});
			result.put("parsed", Boolean.toString(ok));
			return result;
		}
	}

	@Test(timeout = 60000)
	public void sendsFormattedCommandOverTlsAndHandsReplyToHandler() throws Exception {
		final SSLServerSocket server = createServerSocket();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// Reads one command up to its closing tag, answers it and waits for the client to
			// close.
			Future<String> received = executor.submit(new Callable<String>() {
				public String call() throws Exception {
					Socket socket = server.accept();
					try {
						socket.setSoTimeout(10000);
						InputStream in = socket.getInputStream();
						ByteArrayOutputStream command = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						// Decodes all bytes read so far on each pass; if the stream ends first,
						// the loop stops with whatever has arrived.
						while (!command.toString("UTF-8").endsWith("</command>")) {
							int n = in.read(buffer);
							if (n < 0) {
								break;
							}
							command.write(buffer, 0, n);
						}
						OutputStream out = socket.getOutputStream();
						out.write(REPLY.getBytes(StandardCharsets.UTF_8));
						out.flush();
						// The server side closes only after the client has closed, so its close
						// cannot race the client's read of the reply.
						while (in.read(buffer) >= 0) {
							// until the client closes
						}
						return command.toString("UTF-8");
					}
					finally {
						socket.close();
					}
				}
			});

			// Expected to produce exactly the command string compared below: id 7, type vol_list
			// and one argument vol with value vol_a.
			String command = CommandXMLFormmater.formatCommand(7, "vol_list", "vol=vol_a", null);
			AServerClient client = new AServerClient("127.0.0.1", server.getLocalPort());
			Map<String, String> reply;
			try {
				reply = client.sendCommand(command, new ReplyHandler());
			}
			finally {
				// Closing the client ends the worker's drain loop, which lets received complete.
				client.close();
			}

			assertEquals("<command id=\"7\" type=\"vol_list\"><argument name=\"vol\" value=\"vol_a\"/></command>",
					received.get(10, TimeUnit.SECONDS));
			assertEquals("true", reply.get("parsed"));
			assertEquals("SUCCESS", reply.get("alias1"));
			assertEquals("0", reply.get("alias16"));
			assertEquals("vol_a", reply.get("object1"));
		}
		finally {
			// shutdownNow interrupts the worker if it is still running, and closing the server
			// socket releases the port.
			executor.shutdownNow();
			server.close();
		}
	}
}
