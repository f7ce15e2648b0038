package com.obtaren.core.state;

/**
 * The DB side that the change handling converts the systems' changes into. DBUtils implements it
 * and the monitor hands it to ChangesManager.setDBConverter.
 */
public interface IDBUtils {
}
