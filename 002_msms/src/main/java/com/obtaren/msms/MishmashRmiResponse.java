/*
 * Wraps any result for RMI in a Serializable field. T is only a cast: getInnerData does no check
 * of its own, and setInnerData throws ClassCastException for a value that is not Serializable.
 */
package com.obtaren.msms;

import java.io.Serializable;

/**
 * Carries a result of type T over RMI; the result itself must be Serializable.
 */
public class MishmashRmiResponse<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private Serializable innerData = null;

	public MishmashRmiResponse() {
	}

	public MishmashRmiResponse(Serializable innerData) {
		this.innerData = innerData;
	}

	@SuppressWarnings("unchecked")
	public T getInnerData() {
		return (T) innerData;
	}

	public void setInnerData(T innerData) {
		this.innerData = (Serializable) innerData;
	}
}
