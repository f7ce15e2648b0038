/*
 * Tests that SAXClient, given a template and the name of the attribute that marks objects, reads
 * an xml into a tree of ISAXParsedData targets. The test covers a file read, a reuse after a
 * failed parse, and text split by an entity reference. Node records what the client reports.
 * assertAuthDataRead checks the expected tree for DATA: one value at the root, two user objects,
 * and authenticators nested under the first user only.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SAXClientTest {

	/**
	 * Template in the shape of the auth file: users as objects, each with nested authenticators.
	 */
	private static final String TEMPLATE =
			"<AuthData><Time>Time</Time><UsersAuthData>"
			+ "<UserAuthData object=\"UserAuthData\"><User Username=\"Username\" ActiveTime=\"ActiveTime\"/>"
			+ "<NotAuthAuthenticators><Authenticator object=\"Authenticator\" id=\"id\"/></NotAuthAuthenticators>"
			+ "</UserAuthData></UsersAuthData></AuthData>";

	/**
	 * Two users: the first has two authenticators and the second none, so the test can see that
	 * nested objects stay with the user that holds them.
	 */
	private static final String DATA =
			"<AuthData>\n"
			+ "  <Time>1700000000</Time>\n"
			+ "  <UsersAuthData>\n"
			+ "    <UserAuthData>\n"
			+ "      <User Username=\"alice\" ActiveTime=\"5\"/>\n"
			+ "      <NotAuthAuthenticators>\n"
			+ "        <Authenticator id=\"a1\"/>\n"
			+ "        <Authenticator id=\"a2\"/>\n"
			+ "      </NotAuthAuthenticators>\n"
			+ "    </UserAuthData>\n"
			+ "    <UserAuthData>\n"
			+ "      <User Username=\"bob\" ActiveTime=\"7\"/>\n"
			+ "    </UserAuthData>\n"
			+ "  </UsersAuthData>\n"
			+ "</AuthData>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Values are stored by alias. Each object met gets a new child, appended in order, so child
	 * indices follow document order.
	 */
	private static class Node implements ISAXParsedData {
		Map<String, String> values = new HashMap<String, String>();
		List<Node> children = new LinkedList<Node>();
		List<String> childAliases = new LinkedList<String>();

		public void addValue(String xpath, String value) {
			values.put(xpath, value);
		}

		public ISAXParsedData getSAXDataForObject(String xpath) {
			Node child = new Node();
			children.add(child);
			childAliases.add(xpath);
			return child;
		}
	}

	private static void assertAuthDataRead(Node root) {
		assertEquals("1700000000", root.values.get("Time"));
		assertEquals(2, root.children.size());
		assertEquals("UserAuthData", root.childAliases.get(0));
		Node alice = root.children.get(0);
		assertEquals("alice", alice.values.get("Username"));
		assertEquals("5", alice.values.get("ActiveTime"));
		assertEquals(2, alice.children.size());
		// Index 1 is the first user's second authenticator; its id a2 shows that both were
		// reported and kept in order.
		assertEquals("Authenticator", alice.childAliases.get(1));
		assertEquals("a2", alice.children.get(1).values.get("id"));
		Node bob = root.children.get(1);
		assertEquals("bob", bob.values.get("Username"));
		// Must be empty: the first user's authenticators must not carry over to the next object.
		assertTrue(bob.children.isEmpty());
	}

	@Test
	public void readsFileThroughTemplate() throws Exception {
		File file = tmp.newFile("auth.xml");
		Files.write(file.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
		SAXClient client = new SAXClient();
		assertTrue(client.init(TEMPLATE, "object"));

		Node root = new Node();
		// DATA is plain ASCII, so FileReader's platform charset reads the UTF-8 bytes unchanged.
		Reader reader = new FileReader(file);
		try {
			// A non-null result means success. The finally block closes the file even when the
			// assertion fails.
			assertNotNull(client.parse(reader, root));
		}
		finally {
			reader.close();
		}
		assertAuthDataRead(root);
	}

	@Test
	public void parsesAgainAfterFailedParse() {
		SAXClient client = new SAXClient();
		assertTrue(client.init(TEMPLATE, "object"));

		// The input stops inside open elements, so the parse fails and returns null. The same
		// client must then read the full DATA into the same tree a fresh client gives.
		assertNull(client.parse(new StringReader("<AuthData><Time>1</Time><UsersAuthData><UserAuthData>"), new Node()));

		Node root = new Node();
		assertNotNull(client.parse(DATA, root));
		assertAuthDataRead(root);
	}

	@Test
	public void textWithAnEntityReferenceIsReadWhole() {
		SAXClient client = new SAXClient();
		assertTrue(client.init(TEMPLATE, "object"));

		Node root = new Node();
		// SAX may deliver the text around &amp; to characters() in several chunks. The value must
		// be their join, 17&00, not just the last piece.
		assertNotNull(client.parse(DATA.replace("1700000000", "17&amp;00"), root));
		assertEquals("17&00", root.values.get("Time"));
	}
}
