/*
 * Carries the values of one licence change. The caller picks the operation type in the
 * constructor, fills the fields through setters, and the operation is routed to LicenseManager
 * through getDbOperationExecuter. Which fields matter depends on the operation type; this class
 * itself checks none of them and leaves any unset field null.
 */
package com.obtaren.msms.persistent_database.dbOperations;

import com.obtaren.core.common.Constants;
import com.obtaren.msms.license.LicenseManager;

import java.util.Date;

/**
 * Class to represent a single licence operation (create, update or remove a licence row).
 * The expiration date is stored for the leased licence types only.
 */
public class LicenseOperation extends DbOperation<DbOperationsTypes.LicenseOperationType> {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the licence row; used by update and remove.
	 */
	private Long id;
	private Constants.LicenseType type;
	private String description;
	private Date startDate;
	private Date expirationDate;
	private Long capacity;

	public LicenseOperation(DbOperationsTypes.LicenseOperationType operation) {
		super(operation);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Constants.LicenseType getType() {
		return type;
	}

	public void setType(Constants.LicenseType type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Long getCapacity() {
		return capacity;
	}

	public void setCapacity(Long capacity) {
		this.capacity = capacity;
	}

	@Override
	public String toString() {
		// A null id is left out of the text instead of printing as null, while an unset type or
		// description still prints as null.
		return getOperationType().name() + ": " + (id == null ? "" : id + " ") + type + " " + description;
	}

	/**
	 * @return the LicenseManager instance
	 */
	@Override
	public DbOperationExecuter getDbOperationExecuter() {
		// Every licence operation goes to the same LicenseManager singleton, whatever its
		// operation type.
		return LicenseManager.instance();
	}
}
