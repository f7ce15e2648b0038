/*
 * Abstract gateway from the job pool to the server. McExecutorPool takes the executor from
 * getExecutor to run each command. Before building a system's commands it checks isSystemConnected
 * and then isUserAuthnticatedOnSystem. Command builders receive this service to read versions,
 * identifiers, object names and persistent rows.
 */
package com.obtaren.jobsManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What the mass-configuration layer needs from the server: the executor that runs commands, and
 * read access to the monitored systems and their objects, used by operations to build their
 * commands.
 *
 * @param <E> the executor type
 */
public abstract class McExecutionService<E extends McExecutor> {

	/**
	 * Separates the machine serial from the machine name in getSystemUniqueIdentifier.
	 */
	public static final String SYSTEM_UNIQUE_IDENTIFIER_SEPARATOR = ":";

	public abstract E getExecutor();

	/**
	 * An exception thrown while a command builder calls these methods ends that system's part of
	 * the job as failed in McExecutorPool.
	 */
	public abstract String getSystemVersion(String systemId) throws Exception;

	/**
	 * Serial and name of the system joined by SYSTEM_UNIQUE_IDENTIFIER_SEPARATOR.
	 */
	public abstract String getSystemUniqueIdentifier(String systemId) throws Exception;

	/**
	 * Names of the system's objects of each given type, keyed by the type.
	 */
	public abstract Map<String, List<String>> getObjectsNames(Object userContext, String systemId,
			Collection<String> objectType) throws Exception;

	public abstract String getObjectNameById(Object userContext, String systemId, String objectType,
			String specificId) throws Exception;

	/**
	 * The system's objects of each given type as field maps, keyed by the type.
	 */
	public abstract Map<String, List<Map<String, Object>>> getObjects(Object userContext, String systemId,
			Collection<String> objectType) throws Exception;

	/**
	 * Rows of a persistent DB table that match all the given column values.
	 */
	public abstract List<Map<String, Object>> getPersistentObjects(String tableName, Map<String, Object> condValues)
			throws Exception;

	public abstract String getSystemPersistentId(String systemId);

	public abstract boolean isSystemConnected(String systemId);

	public abstract boolean isSDS(String systemId);

	public abstract boolean isUserAuthnticatedOnSystem(String systemId, Object authData);
}
