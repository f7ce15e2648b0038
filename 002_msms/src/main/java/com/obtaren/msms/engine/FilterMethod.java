/*
 * Enum of the string matchers used by search filters; each constant implements match(text,
 * filter). Case handling reads a flag kept per constant and per thread, set through
 * setCaseInsensitive, and case-insensitive checks upper-case both sides. When text is null,
 * NOT_EQUALS and NOT_IN return true, while every other constant returns false.
 */
package com.obtaren.msms.engine;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * A enum type of search filter methods available to MishmashMap
 */
public enum FilterMethod {
	EQUALS {
		@Override
		public boolean match(String text, String filter) {
			if (isCaseInsens.get()) {
				return text == null ? false : text.equalsIgnoreCase(filter);	
			}
			return text == null ? false : text.equals(filter);
		}
	},
	NOT_EQUALS {
		@Override
		public boolean match(String text, String filter) {
			if (isCaseInsens.get()) {
				return !(text == null ? false : text.equalsIgnoreCase(filter));
			}
			return !(text == null ? false : text.equals(filter));
		}
	},
	CONTAINS {
		@Override
		public boolean match(String text, String filter) {
			if (isCaseInsens.get()) {
				// Example: "Volume1" with filter "vol" becomes "VOLUME1" and "VOL", so it matches.
				return text == null ? false : text.toUpperCase().contains(filter.toUpperCase());
			}
			return text == null ? false : text.contains(filter);
		}
	},
	STARTS_WITH {
		@Override
		public boolean match(String text, String filter) {
			if (isCaseInsens.get()) {
				return text == null ? false : text.toUpperCase().startsWith(filter.toUpperCase());
			}
			return text == null ? false : text.startsWith(filter);
		}
	},
	NOT_STARTS_WITH {
		@Override
		public boolean match(String text, String filter) {
			if (isCaseInsens.get()) {
				return text == null ? false : !text.toUpperCase().startsWith(filter.toUpperCase());
			}
			// Unlike NOT_EQUALS, a null text gives false here.
			return text == null ? false : !text.startsWith(filter);
		}
	},
	ENDS_WITH {
		@Override
		public boolean match(String text, String filter) {
			if (isCaseInsens.get()) {
				return text == null ? false : text.toUpperCase().endsWith(filter.toUpperCase());
			}
			return text == null ? false : text.endsWith(filter);
		}
	},
	IN {
		@Override
		public boolean match(String text, String filter) {
			if (isCaseInsens.get()) {
				// The filter is split on commas with no trimming: "a, b" gives "A" and " B", so
				// the text "b" does not match.
				LinkedList<String> vec = new LinkedList<>(Arrays.asList(filter.toUpperCase().split(",")));
				return text != null && vec.contains(text.toUpperCase());
			}
			LinkedList<String> vec = new LinkedList<>(Arrays.asList(filter.split(",")));
			// split never returns null items, so a null text gives false here.
			return vec.contains(text);
		}
	},
	NOT_IN {
		@Override
		public boolean match(String text, String filter) {
			if (isCaseInsens.get()) {
				LinkedList<String> vec = new LinkedList<>(Arrays.asList(filter.toUpperCase().split(",")));
				return !(text != null && vec.contains(text.toUpperCase()));
			}
			LinkedList<String> vec = new LinkedList<>(Arrays.asList(filter.split(",")));
			return !vec.contains(text);
		}
	};
	
	/**
	 * One flag per constant and thread, so filters used on other threads do not change it. It is
	 * only changed through setCaseInsensitive.
	 */
	protected final ThreadLocal<Boolean> isCaseInsens = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			// Each thread starts case-sensitive until setCaseInsensitive is called on it.
			return false;
		}
	};
	
	public void setCaseInsensitive(boolean isCaseSens) {
		isCaseInsens.set(isCaseSens);
	}
	
	public abstract boolean match(String text, String filter);
}
