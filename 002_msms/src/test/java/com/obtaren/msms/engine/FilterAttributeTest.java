package com.obtaren.msms.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Filters of one method with different case flags, as searches on several threads use them.
 */
public class FilterAttributeTest {

	@Test
	public void caseInsensitiveFilterStaysSoWhileAnotherThreadFiltersWithCase() throws Exception {
		FilterMethod method = new FilterAttribute("name", "VOL1", FilterMethod.EQUALS, true).getMethod();
		Thread other = new Thread() {
			@Override
			public void run() {
				new FilterAttribute("name", "vol1", FilterMethod.EQUALS, false).getMethod();
			}
		};
		other.start();
		other.join();

		assertTrue(method.match("vol1", "VOL1"));
	}
}
