/*
 * Feeds a reply as a byte stream to MishmashMapResponseSAXHandler and compares the response it
 * fills with one that MishmashMapResponse.setContent builds from the same text parsed by JDOM. The
 * success reply covers nested elements, elements holding only a value attribute, and an element
 * with both id and value. The refusal reply checks that a failing code and status are returned as
 * COMMAND_FAILED.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;

import com.obtaren.core.communication.ResponseErrors;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * A pass-through reply read by the SAX handler has the shape that MishmashMapResponse gives a
 * reply document, values of the return element included.
 */
public class MishmashMapResponseSAXHandlerTest {

	private static final String REPLY = "<command id=\"3\"><administrator><command>"
			+ "<code value=\"SUCCESS\"/><status value=\"0\"/><status_str value=\"done\"/><last_change_index value=\"1005\"/>"
			+ "<return><volume id=\"1\"><name value=\"v1\"/><snapshot_time><time_parts><year value=\"2020\"/></time_parts></snapshot_time></volume>"
			+ "<volume id=\"2\"><name value=\"v2\"/><locked value=\"no\"><ignored value=\"x\"/></locked></volume><pool><name value=\"p1\"/></pool>"
			+ "<system_version value=\"11.5.1\"/><conf id=\"a.b\" value=\"7\"/></return>"
			+ "</command></administrator><aserver status=\"DELIVERY_SUCCESSFUL\"/></command>\n";

	@Test
	public void replyIsFilledInTheShapeOfTheDocumentReading() throws Exception {
		// The response is fetched after init but before parsing. The assertions on it show that
		// handleResponse fills this same object.
		MishmashMapResponseSAXHandler handler = new MishmashMapResponseSAXHandler(false, false);
		handler.init();
		MishmashMapResponse response = handler.getMishmashResponse();

		ResponseErrors result = handler.handleResponse(new ByteArrayInputStream(REPLY.getBytes(StandardCharsets.UTF_8)));

		MishmashMapResponse expected = new MishmashMapResponse();
		// The expected value comes from JDOM parsing the same REPLY text, so equal toString output
		// means both readers build the same content.
		expected.setContent(new SAXBuilder().build(new StringReader(REPLY)));
		assertEquals(ResponseErrors.OK, result);
		assertEquals(expected.toString(), response.toString());
		// A dotted path walks nested elements, here four levels down to the value attribute of
		// year.
		assertEquals("2020", response.getStringByPath("volume.snapshot_time.time_parts.year"));
		assertEquals("11.5.1", response.getStringByPath("system_version"));
		// conf.value reaches the value attribute of conf, which sits beside an id attribute.
		assertEquals("7", response.getStringByPath("conf.value"));
	}

	@Test
	public void refusalIsReadAsFailedStatus() throws Exception {
		String refusal = "<command id=\"4\"><administrator><command><code value=\"UNRECOGNIZED_COMMAND\"/><status value=\"1\"/>"
				+ "<status_str value=\"no such command\"/></command></administrator></command>\n";
		MishmashMapResponseSAXHandler handler = new MishmashMapResponseSAXHandler(false, false);
		handler.init();

		// Status 1 with code UNRECOGNIZED_COMMAND is returned as COMMAND_FAILED, and the code and
		// status stay readable on the response.
		assertEquals(ResponseErrors.COMMAND_FAILED, handler.handleResponse(new ByteArrayInputStream(refusal.getBytes(StandardCharsets.UTF_8))));
		assertEquals("UNRECOGNIZED_COMMAND", handler.getMishmashResponse().getErrorCode());
		assertEquals(1, handler.getMishmashResponse().getStatus());
	}
}
