/*
 * Tests SAXFlatClient on a command reply, both with objects in plain xml and with them deflated
 * and Base64-encoded inside one attribute. A Collector handler gathers the status values by byte
 * alias and the objects by id. assertReplyRead checks both. A third test builds a long name of
 * two-byte characters to check the compressed path end to end.
 */
package com.obtaren.msms.flatclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class SAXFlatClientTest {

	private static final String OBJECTS =
			"<volume id=\"1\"><name value=\"vol_a\"/><size value=\"17\"/></volume>"
			+ "<volume id=\"2\"><name value=\"vol_b\"/><size value=\"34\"/></volume>";

	private static String reply(String objects) {
		// Status elements come before the objects and last_change_index comes after them, so
		// values on both sides of the object list are checked.
		return "<command id=\"1\" type=\"vol_list\"><administrator><command>"
				+ "<code value=\"SUCCESS\"/><status value=\"0\"/>"
				+ "<status_str value=\"Command completed successfully\"/>"
				+ objects
				+ "<last_change_index value=\"42\"/>"
				+ "</command></administrator></command>";
	}

	/**
	 * Collects what the client reports; keys are element names joined by "." below the object.
	 */
	private static class Collector implements ISAXResponseHandler {
		Map<Byte, String> values = new HashMap<Byte, String>();
		Map<String, Map<String, String>> objects = new TreeMap<String, Map<String, String>>();

		public void setValue(Byte alias, String value) {
			values.put(alias, value);
		}

		/**
		 * Objects are keyed by their id attribute, so the two volumes arrive as 1 and 2.
		 */
		public String getObjectId(String elementName, String id, String value) {
			return id;
		}

		public String getKeyForObjectId() {
			// With this key the id also lands in the object's own values, which assertReplyRead
			// checks with get("id").
			return "id";
		}

		public String getKey(String elementName, String id, String value, int level) {
			// Level 0 is the volume element itself and adds nothing. Level 1 gives the bare name,
			// such as name or size, and deeper levels get a leading dot.
			if (level == 0) {
				return "";
			}
			return (level > 1 ? "." : "") + elementName;
		}

		public void addObject(String objectId, Map<String, String> objectValues) {
			objects.put(objectId, objectValues);
		}
	}

	private static Collector parse(boolean isCompress, String xml) {
		SAXFlatClient client = new SAXFlatClient(false, isCompress);
		// Uses MULTI with the element name volume; each volume element is expected to come back as
		// one object.
		assertTrue(client.init(SAXFlatClient.OBJECT_HANDLER_TYPE.MULTI, "volume", null, null));
		Collector collector = new Collector();
		assertTrue(client.parse(xml, collector));
		return collector;
	}

	private static void assertReplyRead(Collector c) {
		// The expected aliases are powers of two: code 1, last_change_index 2, status 16 and
		// status_str 32.
		assertEquals("SUCCESS", c.values.get((byte) 1));
		assertEquals("42", c.values.get((byte) 2));
		assertEquals("0", c.values.get((byte) 16));
		assertEquals("Command completed successfully", c.values.get((byte) 32));
		assertEquals(2, c.objects.size());
		assertEquals("vol_a", c.objects.get("1").get("name"));
		assertEquals("34", c.objects.get("2").get("size"));
		assertEquals("2", c.objects.get("2").get("id"));
	}

	@Test
	public void readsStatusAndObjectsOfPlainReply() {
		assertReplyRead(parse(false, reply("<return>" + OBJECTS + "</return>")));
	}

	/**
	 * The system sends the objects zlib-compressed in Base64, its lines broken by "&#10;".
	 */
	@Test
	public void readsStatusAndObjectsOfCompressedReply() throws Exception {
		assertReplyRead(parse(true, compressedReply(OBJECTS)));
	}

	/**
	 * Names with characters of several bytes are read whole, wherever the reads of the inflated
	 * bytes end.
	 */
	@Test
	public void readsMultiByteNamesOfCompressedReply() throws Exception {
		StringBuilder name = new StringBuilder("vol");
		for (int i = 0; i < 5000; i++) {
			name.append("\u00e9");
		}
		String objects = "<volume id=\"1\"><name value=\"" + name + "\"/></volume>";

		assertEquals(name.toString(), parse(true, compressedReply(objects)).objects.get("1").get("name"));
	}

	private static String compressedReply(String objects) throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		// DeflaterOutputStream writes the zlib format, and close finishes the compressed stream
		// before its bytes are read.
		DeflaterOutputStream out = new DeflaterOutputStream(zipped);
		out.write(objects.getBytes(StandardCharsets.UTF_8));
		out.close();
		String base64 = Base64.getEncoder().encodeToString(zipped.toByteArray());
		StringBuilder lines = new StringBuilder();
		// Splits into lines of 76 characters with a shorter last one: 200 Base64 characters give
		// 76, 76 and 48. &#10; is a character reference, so XML keeps a real line feed in the
		// attribute value instead of turning it into a space.
		for (int i = 0; i < base64.length(); i += 76) {
			lines.append(base64, i, Math.min(base64.length(), i + 76)).append("&#10;");
		}
		return reply("<compressed_return value=\"" + lines + "\"/>");
	}
}
