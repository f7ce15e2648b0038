/*
 * Models system versions and sets of them. Version parses a dotted string into a number and a text
 * suffix per component, and orders versions with two sentinels: ALPHA below all real versions and
 * OMEGA above them. belongsTo lets an included upper bound also cover that bound's sub-versions. A
 * VersionRange is a sorted list of Piece intervals whose includes method tests each piece in turn.
 * VersionEnum maps a free version string to the newest named release it has reached. Ranges
 * compare and hash by their pieces, so they can serve as sorted map keys.
 */
package com.obtaren.core.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of system versions: one range from a lower bound (always included) to an upper bound
 * (included or not), or the union of other ranges. Ranges are ordered (they are TreeMap keys in
 * VersionedMap) by their pieces: lower bound, then upper bound, then an excluded upper bound
 * before an included one.
 */
public class VersionRange implements Comparable<VersionRange> {

	/** Above every real version: an unknown version and the open upper bound of a range. */
	public static final Version OMEGA = new Version(Version.UNKNOWN);

	/** Below every real version. */
	private static final Version ALPHA = new Version();

	/** Every version, OMEGA included. */
	public static final VersionRange ALL = new VersionRange(ALPHA, OMEGA);

	/**
	 * One version of a system, such as "11.5.1.c". Components are compared one by one: the
	 * number at the start of a component first, then the rest of it as text; a version with
	 * fewer components is lower ("11.5" &lt; "11.5.0"). A null or empty string, or one that does
	 * not start with a digit, is the unknown version OMEGA, above all others.
	 */
	public static class Version implements Comparable<Version> {

		static final String UNKNOWN = "unknown";

		private final String text;
		private final long[] numbers;
		private final String[] suffixes;
		private final boolean unknown;
		private final boolean lowest;

		public Version(String version) {
			String trimmed = version == null ? "" : version.trim();
			// A leading non-digit or blank text makes the version unknown. Its text becomes
			// UNKNOWN, so every unknown version prints the same.
			this.unknown = trimmed.isEmpty() || !Character.isDigit(trimmed.charAt(0));
			this.lowest = false;
			this.text = unknown ? UNKNOWN : trimmed;
			if (unknown) {
				this.numbers = new long[0];
				this.suffixes = new String[0];
				return;
			}
			// Each dot-separated part splits into its leading digits and the rest. For "11.5.1.c"
			// the numbers are 11, 5, 1, -1 and the suffixes "", "", "", "c".
			String[] parts = trimmed.split("\\.");
			this.numbers = new long[parts.length];
			this.suffixes = new String[parts.length];
			for (int i = 0; i < parts.length; i++) {
				int digits = 0;
				while (digits < parts[i].length() && Character.isDigit(parts[i].charAt(digits)))
					digits++;
				// A long run of digits is capped rather than overflowing.
				numbers[i] = digits == 0 ? -1 : (digits > 18 ? Long.MAX_VALUE : Long.parseLong(parts[i].substring(0, digits)));
				suffixes[i] = parts[i].substring(digits);
			}
		}

		/** The lowest version (ALPHA). */
		private Version() {
			this.text = "0";
			this.numbers = new long[0];
			this.suffixes = new String[0];
			this.unknown = false;
			this.lowest = true;
		}

		public int compareTo(Version other) {
			// The sentinels are tested first, ALPHA before OMEGA, so ALPHA stays below OMEGA and
			// two unknown versions are equal.
			if (lowest || other.lowest)
				return lowest == other.lowest ? 0 : (lowest ? -1 : 1);
			if (unknown || other.unknown)
				return unknown == other.unknown ? 0 : (unknown ? 1 : -1);
			// Comparing up to the longer length makes the shorter version lower when all shared
			// components match.
			return compareComponents(other, Math.max(numbers.length, other.numbers.length));
		}

		/**
		 * Compares only the first n components; missing components count as lower.
		 */
		private int compareComponents(Version other, int n) {
			for (int i = 0; i < n; i++) {
				if (i >= numbers.length || i >= other.numbers.length)
					return i >= numbers.length ? (i >= other.numbers.length ? 0 : -1) : 1;
				if (numbers[i] != other.numbers[i])
					return numbers[i] < other.numbers[i] ? -1 : 1;
				// Suffixes compare as text, so "11.4.1.a" is below "11.4.1.b". A part without
				// digits has number -1, which sorts below any numbered part at the same place.
				int c = suffixes[i].compareTo(other.suffixes[i]);
				if (c != 0)
					return c < 0 ? -1 : 1;
			}
			return 0;
		}

		/**
		 * True when this version is other or one of its sub-versions, so "11.0.2" belongs to
		 * "11.0". OMEGA belongs only to OMEGA.
		 */
		boolean belongsTo(Version other) {
			if (lowest || other.lowest || unknown || other.unknown)
				return compareTo(other) == 0;
			// Only the first components of other are compared. "11.0.2" against "11.0" matches on
			// 11 and 0 and belongs; "11.0" does not belong to "11.0.2" because it has fewer
			// components.
			return numbers.length >= other.numbers.length && compareComponents(other, other.numbers.length) == 0;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Version && compareTo((Version) o) == 0;
		}

		@Override
		public int hashCode() {
			// The sentinels get fixed hashes; a real version hashes its trimmed text.
			return unknown ? 1 : (lowest ? 0 : text.hashCode());
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * The system versions the code knows, oldest first; the declaration order is the version
	 * order (compareTo). Version_Unknown is last: a version not known yet, or newer than all.
	 */
	public static enum VersionEnum {
		Version_10_0("10.0"),
		Version_10_1("10.1"),
		Version_10_2("10.2"),
		Version_10_2_2("10.2.2"),
		Version_10_2_4("10.2.4"),
		Version_11_0("11.0"),
		Version_11_1("11.1"),
		Version_11_2("11.2"),
		Version_11_3("11.3"),
		Version_11_4("11.4"),
		Version_11_4_1_a("11.4.1.a"),
		Version_11_5("11.5"),
		Version_11_5_1("11.5.1"),
		Version_11_5_1_c("11.5.1.c"),
		Version_11_6("11.6"),
		Version_Unknown(Version.UNKNOWN);

		private final String version;

		private VersionEnum(String version) {
			this.version = version;
		}

		/** The version as text, e.g. "11.5.1"; Version_Unknown gives the unknown version (OMEGA). */
		public String asVersion() {
			return version;
		}

		public boolean isHigherOrEquals(VersionEnum other) {
			return compareTo(other) >= 0;
		}

		/**
		 * The newest known version that the given system version has reached, e.g. "11.5.2" gives
		 * Version_11_5_1. A version that cannot be read gives Version_Unknown, one older than
		 * every known version gives Version_10_0.
		 */
		public static VersionEnum fromVersion(String systemVersion) {
			Version v = new Version(systemVersion);
			// Any unreadable string, e.g. "n/a", is OMEGA and maps straight to Version_Unknown.
			if (v.compareTo(OMEGA) == 0)
				return Version_Unknown;
			// A version older than 10.0, e.g. "9.3", matches no entry and keeps this default.
			VersionEnum result = Version_10_0;
			for (VersionEnum e : values()) {
				// Entries run oldest first, so the last one not above v wins. "11.5.2" passes
				// 11.5.1.c and stops short of 11.6, giving Version_11_5_1_c.
				if (e != Version_Unknown && new Version(e.version).compareTo(v) <= 0)
					result = e;
			}
			return result;
		}
	}

	/** One piece of a range: from (included) to to, to included or not. */
	private static class Piece implements Comparable<Piece> {

		final Version from;
		final Version to;
		final boolean toIncluded;

		Piece(Version from, Version to, boolean toIncluded) {
			this.from = from;
			this.to = to;
			this.toIncluded = toIncluded;
		}

		/**
		 * Below from is out and below to is in. At or past to, only an included bound admits v,
		 * and then its sub-versions too: [11.0, 11.2] includes "11.2.1", while [11.0, 11.2)
		 * excludes "11.2".
		 */
		boolean includes(Version v) {
			if (v.compareTo(from) < 0)
				return false;
			if (v.compareTo(to) < 0)
				return true;
			return toIncluded && v.belongsTo(to);
		}

		public int compareTo(Piece other) {
			int c = from.compareTo(other.from);
			if (c != 0)
				return c;
			c = to.compareTo(other.to);
			if (c != 0)
				return c;
			return toIncluded == other.toIncluded ? 0 : (toIncluded ? 1 : -1);
		}

		@Override
		public String toString() {
			return "[" + from + ", " + to + (toIncluded ? "]" : ")");
		}
	}

	private final List<Piece> pieces;

	/** The range from from to to, both included. */
	public VersionRange(Version from, Version to) {
		// A single piece held in an immutable one-element list.
		this.pieces = Collections.singletonList(new Piece(from, to, true));
	}

	/**
	 * The range from the version from (included) to the version to, which is included only if
	 * inclusive is true.
	 */
	public VersionRange(String from, String to, boolean inclusive) {
		this.pieces = Collections.singletonList(new Piece(new Version(from), new Version(to), inclusive));
	}

	/** The union of the given ranges; no ranges give an empty range that includes nothing. */
	public VersionRange(VersionRange[] ranges) {
		List<Piece> all = new ArrayList<Piece>();
		for (VersionRange range : ranges)
			all.addAll(range.pieces);
		// Sorting makes the piece order, and so compareTo, equals and hashCode, independent of the
		// order of the given ranges. Overlapping pieces are kept as they are, not merged.
		Collections.sort(all);
		this.pieces = all;
	}

	public boolean includes(Version v) {
		for (Piece piece : pieces) {
			if (piece.includes(v))
				return true;
		}
		return false;
	}

	public int compareTo(VersionRange other) {
		// Pieces are compared pairwise in sorted order. When one list is a prefix of the other,
		// the range with fewer pieces is lower, so the empty union sorts first.
		int n = Math.min(pieces.size(), other.pieces.size());
		for (int i = 0; i < n; i++) {
			int c = pieces.get(i).compareTo(other.pieces.get(i));
			if (c != 0)
				return c;
		}
		return pieces.size() - other.pieces.size();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionRange && compareTo((VersionRange) o) == 0;
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (Piece piece : pieces)
			h = 31 * h + piece.from.hashCode() * 7 + piece.to.hashCode() + (piece.toIncluded ? 1 : 0);
		return h;
	}

	@Override
	public String toString() {
		return pieces.toString();
	}
}
