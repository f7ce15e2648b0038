/*
 * Holds two values in public, changeable fields, with equality and hashing over both values and
 * null allowed in either.
 */
package com.obtaren.core.common.util;

import java.io.Serializable;

/**
 * Two values held together; the fields are public and may be changed.
 */
public class Pair<L, R> implements Serializable {

	private static final long serialVersionUID = 1L;

	public L left;
	public R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return (left == null ? other.left == null : left.equals(other.left))
				&& (right == null ? other.right == null : right.equals(other.right));
	}

	@Override
	public int hashCode() {
		// Null hashes as 0, so Pair(null, null) hashes to 0. The hash follows the fields, so they
		// should change only while the pair is not a key in a hashed collection.
		return 31 * (left == null ? 0 : left.hashCode()) + (right == null ? 0 : right.hashCode());
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
