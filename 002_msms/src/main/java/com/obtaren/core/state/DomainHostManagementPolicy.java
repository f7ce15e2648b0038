package com.obtaren.core.state;

/**
 * A system's policy for managing hosts in domains, as its domain policy reports it (valueOf of
 * the reported value).
 */
public enum DomainHostManagementPolicy {
	/** Only the global administrators update hosts and clusters. */
	BASIC,
	/** Domain administrators update the hosts and clusters of their domains too. */
	EXTENDED
}
