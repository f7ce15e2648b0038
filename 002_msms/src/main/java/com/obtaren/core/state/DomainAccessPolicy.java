package com.obtaren.core.state;

/**
 * A system's policy for access to its domains, as its domain policy reports it (valueOf of the
 * reported value).
 */
public enum DomainAccessPolicy {
	/** The domains are open to the global administrators too. */
	OPEN,
	/** The domains are closed to the global administrators. */
	CLOSED
}
