/*
 * Serves only as the enclosing class of CertificateError, a serializable value that pairs a reason
 * text with a certificate chain.
 */
package com.obtaren.core.state;

import java.io.Serializable;
import java.security.cert.Certificate;

/**
 * Holder of CertificateError, a problem found with the certificate a system presented on its TLS
 * connection.
 */
public class CertificateErrorHolder {

	/**
	 * One certificate problem of a system's connection: why the certificate was not accepted and
	 * the chain the system presented (may be null when the chain was not received).
	 */
	public static class CertificateError implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String reason;
		/**
		 * The array is stored as passed, and getCertificates returns that same array, so a change
		 * made to it by either side is seen by the other.
		 */
		private final Certificate[] certificates;

		public CertificateError(String reason, Certificate[] certificates) {
			this.reason = reason;
			this.certificates = certificates;
		}

		public String getReason() {
			return reason;
		}

		public Certificate[] getCertificates() {
			return certificates;
		}

		@Override
		public String toString() {
			// Shows only the reason, not the certificates.
			return "certificate error: " + reason;
		}
	}
}
