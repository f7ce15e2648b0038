/*
 * Keeps one cached instance tied to the key file of the current server home and rebuilds it when
 * that path changes. On first use it creates a random AES key and writes it as Base64 to that
 * file, owner read/write only where POSIX permissions exist; later uses read the key back. encrypt
 * puts a fresh IV in front of each GCM cipher text and Base64-encodes the whole. decrypt splits it
 * the same way and returns null instead of throwing on bad input.
 */
package com.obtaren.msms.authentication;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.MSMSConf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encrypts and decrypts the secrets the server keeps in its files (AES-GCM, Base64 text).
 * The key is created once and kept in a file under the server home (data/.msms_secret.key), so
 * values stored before a restart can be read after it.
 */
public class CryptoUtil {

	private static final Logger log = Logger.getLogger(CryptoUtil.class);

	private static final String KEY_FILE_NAME = ".msms_secret.key";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * This is the size of newly created keys only; a key read from the file may be 16, 24 or 32
	 * bytes.
	 */
	private static final int KEY_SIZE_BITS = 128;
	/**
	 * encrypt and decrypt both use this as the split point between IV and cipher text.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * The cipher appends this 16-byte tag to the cipher text, so decrypt needs at least 12 + 16 =
	 * 28 bytes.
	 */
	private static final int TAG_LENGTH_BITS = 128;
	/**
	 * 24 random bytes give 32 URL-safe Base64 characters without padding.
	 */
	private static final int RANDOM_PW_BYTES = 24;
	/**
	 * One shared generator serves keys, IVs and passwords.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Guarded by the class lock of getInstance.
	 */
	private static CryptoUtil instance = null;

	private final File keyFile;
	private final SecretKeySpec key;

	private CryptoUtil(File keyFile, byte[] rawKey) {
		this.keyFile = keyFile;
		this.key = new SecretKeySpec(rawKey, "AES");
	}

	/**
	 * @return the instance using the key file of the current server home
	 */
	public static synchronized CryptoUtil getInstance() {
		File keyFile = getKeyFile();
		// The server home is read on every call, so the cached instance is rebuilt whenever the
		// absolute key file path differs from the one it was built with.
		if (instance == null || !instance.keyFile.equals(keyFile)) {
			try {
				// Bad Base64 in the key file shows up as IllegalArgumentException and is reported
				// like an I/O failure.
				instance = new CryptoUtil(keyFile, loadOrCreateKey(keyFile.toPath()));
			} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
				log.error("Failed to read or create the encryption key. file=" + keyFile.getAbsolutePath(), e);
				throw new MsmsException("Failed to read or create the encryption key", e);
			}
		}
		return instance;
	}

	private static File getKeyFile() {
		String home = MSMSConf.getMsmsServerHome();
		if (home != null) {
			return new File(home + "/data/" + KEY_FILE_NAME).getAbsoluteFile();
		}
		// Without a server home, the key sits directly in the user's home directory, not under
		// data/.
		return new File(System.getProperty("user.home"), KEY_FILE_NAME).getAbsoluteFile();
	}

	private static byte[] loadOrCreateKey(Path keyFile) throws IOException, GeneralSecurityException {
		if (!Files.exists(keyFile)) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(KEY_SIZE_BITS, RANDOM);
			byte[] raw = generator.generateKey().getEncoded();
			if (keyFile.getParent() != null) {
				Files.createDirectories(keyFile.getParent());
			}
			try {
				// createFile fails when the file already exists, so of two processes racing here
				// only one creates it; the other falls through to read the existing key.
				try {
					Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
				} catch (UnsupportedOperationException e) {
					// File systems without POSIX attributes throw UnsupportedOperationException,
					// and the file is then created with default permissions.
					Files.createFile(keyFile);
				}
				Files.write(keyFile, Base64.getEncoder().encode(raw));
				log.info("Created encryption key file. file=" + keyFile);
				return raw;
			} catch (FileAlreadyExistsException e) {
				// created by another process meanwhile: use its key
			}
		}
		// trim drops whitespace such as a trailing newline around the Base64 text.
		byte[] raw = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile), StandardCharsets.US_ASCII).trim());
		// 16, 24 and 32 bytes are the AES-128, -192 and -256 key sizes; any other length is
		// refused before reaching the cipher.
		if (raw.length != 16 && raw.length != 24 && raw.length != 32) {
			throw new GeneralSecurityException("Invalid key length in " + keyFile + ": " + raw.length);
		}
		return raw;
	}

	/**
	 * @return Base64 of the random IV followed by the cipher text and tag; null for null
	 */
	public String encrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// Each call draws a new IV, since GCM must not reuse an IV under the same key.
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// The layout is 12 IV bytes, then the cipher text with the 16-byte tag at its end: a
			// 5-byte UTF-8 value gives 12 + 5 + 16 = 33 bytes, which encode to 44 Base64
			// characters.
			byte[] bytes = new byte[IV_LENGTH + cipherText.length];
			System.arraycopy(iv, 0, bytes, 0, IV_LENGTH);
			System.arraycopy(cipherText, 0, bytes, IV_LENGTH, cipherText.length);
			return Base64.getEncoder().encodeToString(bytes);
		} catch (GeneralSecurityException e) {
			log.error("Failed to encrypt", e);
			throw new MsmsException("Failed to encrypt", e);
		}
	}

	/**
	 * @return the clear text, or null when the value is empty, not made by encrypt or made with
	 *         another key
	 */
	public String decrypt(String encrypted) {
		if (encrypted == null || encrypted.isEmpty()) {
			return null;
		}
		try {
			byte[] bytes = Base64.getDecoder().decode(encrypted.trim());
			if (bytes.length < IV_LENGTH + TAG_LENGTH_BITS / 8) {
				log.error("Failed to decrypt - data too short");
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The IV is read in place from the first 12 bytes, and the rest is cipher text plus
			// tag. A wrong key or altered data fails the tag check with an exception caught below.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, bytes, 0, IV_LENGTH));
			return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			log.error("Failed to decrypt", e);
			return null;
		}
	}

	public static String getRandomPw() {
		// Needs no key file, unlike encrypt and decrypt.
		byte[] bytes = new byte[RANDOM_PW_BYTES];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
