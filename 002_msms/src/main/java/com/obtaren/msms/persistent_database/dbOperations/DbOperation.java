package com.obtaren.msms.persistent_database.dbOperations;

import java.io.Serializable;

/**
 * Abstract DbOperation class is the root of all the DB operation implementation POJO's.
 * A DB operation consists of a type, which is described by <br>T</br>, and delegates the operation execution to related DbOperationExecuter.   
 * 
 * @param <T> The operation type
 */
public abstract class DbOperation<T extends DbOperationType> implements Serializable {

	/**
	 * Transient, so this returns null after the operation is deserialized.
	 */
	public Object getUserContext() {
		return userContext;
	}

	public void setUserContext(Object userContext) {
		this.userContext = userContext;
	}

	/**
	 * Changing this value makes serialized subclasses written earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Serialized with the operation. The enum types used here serialize by constant name.
	 */
	private T operation;

	/**
	 * Optional user context. Used in a case of client request db operation.
	 * Not serialized.<BR>
	 */
	private transient Object userContext;
	
	/**
	 * Returns a certain class that represent in terms of DB - "the action describes by T" is supported 
	 * (we call it DbOperationType). 
	 * 
	 * @return T
	 */
	public T getOperationType() {
		return operation;
	}
	
	/**
	 * Setting DB operation type 
	 * 
	 * @param operation DB operation type 
	 */
	public DbOperation(T operation) {
		// A null type is accepted and is returned later by getOperationType.
		this.operation = operation;
	}
	
	/**
	 * @return executer that will execute this operation.
	 */
	public abstract DbOperationExecuter getDbOperationExecuter();
}
