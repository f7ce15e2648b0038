/*
 * Serializable holder for the outcome of an export of consolidated objects: a file id, errors
 * keyed by string, one general error and a result count.
 */
package com.obtaren.msms.consolidated;

import com.obtaren.msms.MishmashError;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ExportedConsolidatedObjectsResult implements Serializable {
	
	private static final long serialVersionUID = -3557976142942305816L;
	
	private String fileId;
	/**
	 * Starts as an empty map, but both the three-argument constructor and setErrors replace it
	 * with the reference given, which may be null.
	 */
	private Map<String,MishmashError> errors = new HashMap<String,MishmashError>();
	private MishmashError generalError;
	private int totalResults;

	/**
	 * Leaves the default state: fileId null, an empty error map, no general error, and a count of
	 * 0.
	 */
	public ExportedConsolidatedObjectsResult() {
		fileId = null;
	}
	
	public ExportedConsolidatedObjectsResult(String fileId, Map<String,MishmashError> errors, int totalResults) {
		this.fileId = fileId;
		this.errors = errors;
		this.totalResults = totalResults;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public Map<String,MishmashError> getErrors() {
		return errors;
	}

	public void setErrors(Map<String,MishmashError> errors) {
		this.errors = errors;
	}

	public MishmashError getGeneralError() {
		return generalError;
	}

	public void setGeneralError(MishmashError generalError) {
		this.generalError = generalError;
	}

	/**
	 * No setter exists, so the count is fixed by the constructor and stays 0 after the no-argument
	 * one.
	 */
	public int getTotalResults() {
		return totalResults;
	}
}
