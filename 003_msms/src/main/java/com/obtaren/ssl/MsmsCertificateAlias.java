/*
 * Holds the enum naming the three truststores, used to choose a store when certificates are added,
 * removed or listed.
 */
package com.obtaren.ssl;

/**
 * Kinds of trusted certificates of the server.
 */
public class MsmsCertificateAlias {

	public enum CERTIFICATE_TYPE {
		/** in the global truststore (by default the JRE's cacerts) */
		GLOBAL,
		/** in the server's private truststore file */
		PRIVATE,
		/** accepted once: kept in memory until the server stops */
		TMP
	}
}
