/*
 * Immutable status triple carried with a reply: MishmashMapResponse.isSuccess looks only at the
 * number, while the code and text serve for reporting.
 */
package com.obtaren.msms;

import java.io.Serializable;

/**
 * Status of a reply: a code (e.g. "SUCCESS", "CONNECTION_ERROR"), the numeric status (0 for
 * success) and its text.
 */
public class MishmashError implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String code;
	private final int status;
	private final String statusStr;

	public MishmashError(String code, int status, String statusStr) {
		this.code = code;
		this.status = status;
		this.statusStr = statusStr;
	}

	public String getCode() {
		return code;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusStr() {
		return statusStr;
	}

	@Override
	public String toString() {
		// With code "CONNECTION_ERROR", status 2 and text "x", this gives "CONNECTION_ERROR(2):
		// x".
		return code + "(" + status + "): " + statusStr;
	}
}
