/*
 * Serializable record pairing a certificate with the store type and alias it was listed under; all
 * fields are final and set once in the constructor.
 */
package com.obtaren.ssl;

import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * One trusted certificate of the server as listed to the clients: the store it is in
 * (GLOBAL, PRIVATE or TMP), its alias there and the certificate.
 */
public class CertificateHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Text such as "GLOBAL", "PRIVATE" or "TMP"; the value is not checked here.
	 */
	private final String type;
	private final String alias;
	private final Certificate certificate;

	public CertificateHolder(String type, String alias, Certificate certificate) {
		this.type = type;
		this.alias = alias;
		this.certificate = certificate;
	}

	public String getType() {
		return type;
	}

	public String getAlias() {
		return alias;
	}

	public Certificate getCertificate() {
		return certificate;
	}
}
