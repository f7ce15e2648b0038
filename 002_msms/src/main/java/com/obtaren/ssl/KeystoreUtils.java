/*
 * Parses PEM certificates and private keys, builds a fresh JKS keystore from a key file and a
 * certificate file, and checks whether the key certificates of an existing keystore must be
 * replaced. Private keys are found by a regex over BEGIN/END blocks; PKCS#1 RSA keys are first
 * wrapped into PKCS#8 by hand-built DER, because the key is read through PKCS8EncodedKeySpec.
 */
package com.obtaren.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Helpers for the server's keystore and for certificates given as PEM text.
 */
public class KeystoreUtils {

	private static final Logger log = Logger.getLogger(KeystoreUtils.class);

	private static final String KEYSTORE_TYPE = "JKS";
	/** a certificate that ends within this time must be replaced */
	private static final long EXPIRATION_MARGIN_MS = 30L * 24 * 60 * 60 * 1000;
	private static final int MIN_RSA_KEY_BITS = 2048;
	/**
	 * The back-reference \1 requires the END label to match the BEGIN label, DOTALL lets the body
	 * span lines, and the lazy .*? stops at the first matching END.
	 */
	private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----",
			Pattern.DOTALL);
	/**
	 * The order in which an unlabelled PKCS#8 key is tried.
	 */
	private static final String[] KEY_ALGORITHMS = { "RSA", "EC", "DSA" };
	/** AlgorithmIdentifier of rsaEncryption with NULL parameters, preceded by the version 0 */
	private static final byte[] PKCS8_RSA_HEADER = { 0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86,
			0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };

	/**
	 * @return the certificates of the PEM text, in their order
	 */
	public static Certificate[] createCertificateFromPEM(String pem) throws GeneralSecurityException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		Collection<? extends Certificate> certificates = factory
				.generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
		return certificates.toArray(new Certificate[certificates.size()]);
	}

	/**
	 * Writes a new keystore holding the private key (PEM, PKCS#8 or PKCS#1 RSA) with its
	 * certificate chain (PEM) under the alias.
	 * 
	 * @return false if the certificate file holds no certificate
	 */
	public static boolean importCertificate(String alias, String keyPath, String certPath, String keystorePath,
			String keystorePwd) throws Exception {
		// The key is read before the certificates, so a bad key file fails with an exception
		// before the certificate file is opened.
		PrivateKey key = readPrivateKey(new String(Files.readAllBytes(Paths.get(keyPath)), StandardCharsets.US_ASCII));
		Certificate[] chain;
		try (InputStream in = new FileInputStream(certPath)) {
			Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509")
					.generateCertificates(in);
			chain = certificates.toArray(new Certificate[certificates.size()]);
		}
		if (chain.length == 0) {
			log.error("No certificate in file " + certPath);
			return false;
		}
		KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
		// A KeyStore must be loaded before use; load(null, null) makes it empty, so any existing
		// file at keystorePath is replaced, not added to.
		keystore.load(null, null);
		// The key entry is protected with the keystore password itself.
		keystore.setKeyEntry(alias, key, keystorePwd.toCharArray(), chain);
		try (OutputStream out = new FileOutputStream(keystorePath)) {
			keystore.store(out, keystorePwd.toCharArray());
		}
		log.info("Imported key and " + chain.length + " certificate(s) to keystore " + keystorePath);
		return true;
	}

	/**
	 * @return true if the keystore has no key, or a certificate of a key expires within 30 days,
	 *         is signed with MD5 or SHA-1, or has an RSA key shorter than 2048 bits
	 */
	public static boolean checkIfNeedToChangeCertificate(String keystorePath, String keystorePwd) throws Exception {
		KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
		try (InputStream in = new FileInputStream(keystorePath)) {
			keystore.load(in, keystorePwd.toCharArray());
		}
		boolean hasKey = false;
		// Expiry is judged against now plus the margin, so a certificate ending in 10 days gives
		// true.
		Date limit = new Date(System.currentTimeMillis() + EXPIRATION_MARGIN_MS);
		Enumeration<String> aliases = keystore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// Only key entries count; trusted certificate entries are skipped and do not make
			// hasKey true.
			if (!keystore.isKeyEntry(alias)) {
				continue;
			}
			hasKey = true;
			// getCertificate gives the first certificate of the entry's chain, so only the key's
			// own certificate is checked.
			Certificate certificate = keystore.getCertificate(alias);
			if (!(certificate instanceof X509Certificate)) {
				continue;
			}
			X509Certificate x509 = (X509Certificate) certificate;
			String signature = x509.getSigAlgName().toUpperCase(Locale.ROOT);
			// Names such as "SHA1withRSA" and "MD5withRSA" match, while "SHA256withRSA" does not;
			// the first failing entry ends the scan.
			if (x509.getNotAfter().before(limit) || signature.contains("MD5") || signature.startsWith("SHA1")) {
				log.info("Certificate " + alias + " must be changed: expires " + x509.getNotAfter() + ", signed " + signature);
				return true;
			}
			if (x509.getPublicKey() instanceof RSAPublicKey
					&& ((RSAPublicKey) x509.getPublicKey()).getModulus().bitLength() < MIN_RSA_KEY_BITS) {
				log.info("Certificate " + alias + " must be changed: RSA key too short");
				return true;
			}
		}
		return !hasKey;
	}

	private static PrivateKey readPrivateKey(String pem) throws GeneralSecurityException {
		Matcher matcher = PEM_BLOCK.matcher(pem);
		// Blocks that are not private keys, such as certificates in the same file, are skipped;
		// the first private key block decides the result.
		while (matcher.find()) {
			String label = matcher.group(1);
			if (!label.endsWith("PRIVATE KEY")) {
				continue;
			}
			// The MIME decoder ignores the line breaks inside the block.
			byte[] der = Base64.getMimeDecoder().decode(matcher.group(2));
			if ("RSA PRIVATE KEY".equals(label)) {
				return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs1ToPkcs8(der)));
			}
			if (!"PRIVATE KEY".equals(label)) {
				// Other labels ending in PRIVATE KEY, such as "EC PRIVATE KEY" or "ENCRYPTED
				// PRIVATE KEY", are rejected.
				throw new GeneralSecurityException("Unsupported private key format: " + label);
			}
			for (String algorithm : KEY_ALGORITHMS) {
				try {
					return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
				} catch (GeneralSecurityException e) {
					// try the next algorithm
				}
			}
			throw new GeneralSecurityException("Unsupported private key algorithm");
		}
		throw new GeneralSecurityException("No private key in PEM file");
	}

	private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
		// The PKCS#1 bytes become an OCTET STRING (tag 0x04) placed after the header, and the
		// whole is wrapped in a SEQUENCE (tag 0x30), giving a PKCS#8 PrivateKeyInfo.
		byte[] octetString = derElement(0x04, pkcs1);
		byte[] body = new byte[PKCS8_RSA_HEADER.length + octetString.length];
		System.arraycopy(PKCS8_RSA_HEADER, 0, body, 0, PKCS8_RSA_HEADER.length);
		System.arraycopy(octetString, 0, body, PKCS8_RSA_HEADER.length, octetString.length);
		return derElement(0x30, body);
	}

	private static byte[] derElement(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.length;
		// DER length: below 128 it takes one byte; otherwise 0x81, 0x82 or 0x83 gives the number
		// of big-endian length bytes that follow, e.g. 300 is written 0x82 0x01 0x2C.
		if (length < 0x80) {
			out.write(length);
		} else if (length < 0x100) {
			out.write(0x81);
			out.write(length);
		} else if (length < 0x10000) {
			out.write(0x82);
			out.write(length >> 8);
			out.write(length & 0xff);
		} else {
			out.write(0x83);
			out.write(length >> 16);
			out.write((length >> 8) & 0xff);
			out.write(length & 0xff);
		}
		out.write(content, 0, length);
		return out.toByteArray();
	}
}
