package com.obtaren.msms.persistent_database.dbOperations;

import com.obtaren.msms.cscg_and_cssg.CscgAndCssgManager;

import java.util.List;
import java.util.Map;

/**
 * Class to represent a single CSCG or CSSG operation
 */
public class CscgAndCssgOperation extends DbOperation<DbOperationsTypes.CscgOperationType> {

    /**
     * Changing this value makes operations serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    
	/**
	 * Either name may stay null; toString falls back from the CSCG name to the CSSG name.
	 */
	private String cscgName;
	private String cssgName;
	/**
	 * Boxed, so null means the ID was never set.
	 */
	private Long cscgId;
	private Long cssgId;
	
	/**
	 * (For EDR) CG ID blades map:<br> 
	 * <b>Key:</b> system ID<br>
	 * <b>Value:</b> list of related CG ID's<br>
	 */
	private Map<String, List<String>> cgIdBySystemId = null;
	
	/**
	 * (For EDR) CG ID blades map:<br> 
	 * <b>Key:</b> persistent system ID (i.e., system properties key)<br>
	 * <b>Value:</b> list of related CG ID's<br>
	 */
	private Map<String, List<String>> cgIdByPersistentSystemId = null;

	/**
	 * (For EDR) system ID -> CG ID -> existing CSSG ID
	 */
	private Map<String, Map<String, String>> systemIdToCgIdToSnapGroupId = null;

	/**
	 * @param operation
	 */
	public CscgAndCssgOperation(DbOperationsTypes.CscgOperationType operation) {
		// The operation type is fixed at construction and has no setter.
		super(operation);
	}
	
	/**
	 * @return the CscgName
	 */
	public String getCscgName() {
		return cscgName;
	}
	
	/**
	 * @param cscgName the CscgName
	 */
	public void setCscgName(String cscgName) {
		this.cscgName = cscgName;
	}
	
	/**
	 * @return the cssgName
	 */
	public String getCssgName() {
		return cssgName;
	}
	
	/**
	 * @param cssgName the cssgName to set
	 */
	public void setCssgName(String cssgName) {
		this.cssgName = cssgName;
	}
	
	/**
	 * @return the cscgId
	 */
	public Long getCscgId() {
		return cscgId;
	}
	
	/**
	 * @param cscgId the cscgId to set
	 */
	public void setCscgId(Long cscgId) {
		this.cscgId = cscgId;
	}

	/**
	 * @return the cssgId
	 */
	public Long getCssgId() {
		return cssgId;
	}

	/**
	 * @param cssgId the cssgId
	 */
	public void setCssgId(Long cssgId) {
		this.cssgId = cssgId;
	}

	/**
	 * @return map of systemID -> list of CG ID
	 */
	public Map<String, List<String>> getCgIdBySystemId() {
		return cgIdBySystemId;
	}

	/**
	 * @param cgIdBySystemId map of systemID -> list of CG ID
	 */
	public void setCgIdBySystemId(Map<String, List<String>> cgIdBySystemId) {
		this.cgIdBySystemId = cgIdBySystemId;
	}

	/**
	 * @return map of persistent systemID -> list of CG ID
	 */
	public Map<String, List<String>> getCgIdByPersistentSystemId() {
		return cgIdByPersistentSystemId;
	}

	/**
	 * @param cgIdByPersistentSystemId map of persistent systemID -> list of CG ID
	 */
	public void setCgIdByPersistentSystemId(Map<String, List<String>> cgIdByPersistentSystemId) {
		this.cgIdByPersistentSystemId = cgIdByPersistentSystemId;
	}

	/**
	 * Getter for CssgID by system ID and CG ID.
	 * @return systemID -> CG ID -> existing CSSG ID
	 */
	public Map<String, Map<String, String>> getSystemIdToCgIdToSnapGroupId() {
		return systemIdToCgIdToSnapGroupId;
	}

	/**
	 * Setter for CssgID by system ID and CG ID.
	 * @param systemIdToCgIdToSnapGroupId systemID -> CG ID -> existing CSSG ID
	 */
	public void setSystemIdToCgIdToSnapGroupId(Map<String, Map<String, String>> systemIdToCgIdToSnapGroupId) {
		this.systemIdToCgIdToSnapGroupId = systemIdToCgIdToSnapGroupId;
	}


	@Override
	public String toString() {
		// Shows the CSCG name when set, otherwise the CSSG name, which prints as "null" if that is
		// unset too.
		return getOperationType().name() + ": " + (getCscgName() == null ? getCssgName() : getCscgName());
	}
	
	/**
	 * @return the CscgAndCssgManager instance
	 */
	@Override
	public DbOperationExecuter getDbOperationExecuter() {
		// Every operation of this class runs through the CscgAndCssgManager singleton, whatever
		// its operation type.
		return CscgAndCssgManager.instance();
	}
}
