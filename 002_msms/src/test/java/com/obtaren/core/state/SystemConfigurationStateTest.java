/*
 * Parses address strings, each an optional port after the host, into hosts, ports and an id in
 * SystemConfigurationState.
 */
package com.obtaren.core.state;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemConfigurationStateTest {

	@Test
	public void addressesGiveHostsAndPortsAndTheFirstStandsForTheId() {
		// Four entries in, three kept because the empty one is dropped; a bare IPv4 address gets
		// DEFAULT_PORT, a bracketed IPv6 address loses its brackets and keeps port 9000, and a
		// bare IPv6 address is not split at its colons.
		SystemConfigurationState conf = new SystemConfigurationState(new String[] { "10.1.1.1", "[fe80::1]:9000", "", "fe80::2" });
		assertEquals(3, conf.getMachineIPsCount());
		assertEquals(SystemConfigurationState.DEFAULT_PORT, conf.getListenPort(0));
		assertEquals("fe80::1", conf.getMachineIP(1));
		assertEquals(9000, conf.getListenPort(1));
		assertEquals("fe80::2", conf.getMachineIP(2));
		// The id is the first address joined with its port.
		assertEquals("10.1.1.1:" + SystemConfigurationState.DEFAULT_PORT, conf.getMachineId());
	}

	@Test(expected = IllegalArgumentException.class)
	public void badPortIsRefused() {
		// 80x is not a number, so the constructor throws.
		new SystemConfigurationState(new String[] { "localhost:80x" });
	}
}
