package com.obtaren.jobsManager;

import java.io.Serializable;

/**
 * Reply of one command of a mass-configuration job; kept in McResponseWrapper, so Serializable.
 */
public interface McResponse extends Serializable {

	/**
	 * Text value at a dotted path of the reply (e.g. "snap_group.name"), or null if there is none.
	 */
	public String getStringByPath(String path);

	/**
	 * True when the system reported the command as done.
	 */
	public boolean isSuccess();
}
