/*
 * Signals a database-layer failure, carrying a message and cause and reporting the DB exception
 * code.
 */
package com.obtaren.msms.db;

import com.obtaren.core.MsmsException;

public class DbException extends MsmsException {

	private static final long	serialVersionUID	= 1L;

	public DbException(String msg, Throwable e) {
		super(msg, null, e);
	}

	@Override
	public EXCEPTION_CODE getCode() {
		return EXCEPTION_CODE.DB;
	}

}
