/*
 * Checks VersionRange membership for bounded, open and union ranges, how ranges order as TreeMap
 * keys, and how VersionEnum maps a system's version string to a known version.
 */
package com.obtaren.core.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.state.VersionRange.Version;
import com.obtaren.core.state.VersionRange.VersionEnum;

import java.util.TreeMap;

import org.junit.Test;

public class VersionRangeTest {

	@Test
	public void openRangeIncludesItsLowerBoundAndTheUnknownVersionOnlyWhenInclusive() {
		// Version_Unknown as the upper bound leaves the range open above; inclusive true also
		// admits a Version built from null.
		VersionRange open = new VersionRange(VersionEnum.Version_11_5.asVersion(), VersionEnum.Version_Unknown.asVersion(), true);
		assertTrue(open.includes(new Version("11.5")));
		assertTrue(open.includes(new Version(null)));
		// 11.4.1.a is below the lower bound 11.5.
		assertFalse(open.includes(new Version("11.4.1.a")));

		// With inclusive false, OMEGA falls outside even an open range.
		assertFalse(new VersionRange("11.3", VersionEnum.Version_Unknown.asVersion(), false).includes(VersionRange.OMEGA));
	}

	@Test
	public void upperBoundIncludesItsSubVersionsOnlyWhenInclusive() {
		// An inclusive upper bound 11.0 covers 11.0.2; an exclusive one leaves out 11.0 itself.
		assertTrue(new VersionRange("10.0", "11.0", true).includes(new Version("11.0.2")));
		assertFalse(new VersionRange("10.0", "11.0", false).includes(new Version("11.0")));
	}

	@Test
	public void unionIncludesItsPartsNotTheGapsAndEmptyUnionNothing() {
		// A union of no ranges includes nothing, and putting it inside another union adds nothing.
		VersionRange empty = new VersionRange(new VersionRange[0]);
		assertFalse(empty.includes(new Version("11.0")));
		VersionRange union = new VersionRange(new VersionRange[] { empty, new VersionRange("10.0", "10.2", false),
				new VersionRange("11.5", "11.6", false) });
		// 11.0 lies in the gap between 10.2 and 11.5.
		assertFalse(union.includes(new Version("11.0")));
		assertTrue(union.includes(new Version("11.5.1.c")));
	}

	@Test
	public void equalRangesAreOneTreeMapKey() {
		TreeMap<VersionRange, String> map = new TreeMap<VersionRange, String>();
		// Ranges with equal bounds and flag compare equal, so b replaces a, while the flag alone
		// makes c a separate key; ALL sorts first.
		map.put(new VersionRange("10.0", "11.0", true), "a");
		map.put(new VersionRange("10.0", "11.0", true), "b");
		map.put(new VersionRange("10.0", "11.0", false), "c");
		map.put(VersionRange.ALL, "d");
		assertEquals(3, map.size());
		assertEquals("b", map.get(new VersionRange("10.0", "11.0", true)));
		assertEquals("d", map.firstEntry().getValue());
	}

	@Test
	public void systemVersionMapsToNewestKnownVersionReached() {
		// 11.5.1.b maps to Version_11_5_1, not the later 11_5_1_c; 11.5.2 maps to 11_5_1_c, the
		// newest known version it reaches; a non-numeric string gives Version_Unknown, which ranks
		// at or above known versions.
		assertEquals(VersionEnum.Version_11_5_1, VersionEnum.fromVersion("11.5.1.b"));
		assertEquals(VersionEnum.Version_11_5_1_c, VersionEnum.fromVersion("11.5.2"));
		assertEquals(VersionEnum.Version_Unknown, VersionEnum.fromVersion("dev"));
		assertTrue(VersionEnum.Version_Unknown.isHigherOrEquals(VersionEnum.Version_11_6));
		// 11.4 is below 11.4.1.a.
		assertFalse(VersionEnum.Version_11_4.isHigherOrEquals(VersionEnum.Version_11_4_1_a));
	}
}
