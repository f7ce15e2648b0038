/*
 * Encrypts and decrypts strings with AES-GCM under a 128-bit key generated when the class loads
 * and held only in memory, so bytes can be decrypted only while that same loaded class is in use.
 * encrypt draws a fresh random 12-byte nonce on each call and returns it in front of the
 * ciphertext and tag; decrypt reads the nonce back from the first 12 bytes. Both build their
 * Cipher through getCipher, which logs any setup failure and returns null instead of throwing.
 */
package com.obtaren.msms.crypto;

import com.obtaren.core.MsmsException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class CipherUtis {

	private static final Logger log = Logger.getLogger(CipherUtis.class);

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Returns the raw 16-byte key, or null if AES is not available.
	 */
	public static byte[] generateKey() {
		try{
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(128);
			// Generate the secret key.
			SecretKey skey = kgen.generateKey();
			return skey.getEncoded();
		}catch (NoSuchAlgorithmException e) {
			log.error("Failed to generate key", e);
		}
		return null;
	}

	/**
	 * During class initialization key is still null, so getKey generates the key once. The JVM
	 * already runs class initialization on one thread at a time.
	 */
	private static byte [] key = getKey();
	private static byte[] getKey()
	{
		if (key == null)
		{
			synchronized (CipherUtis.class)
			{
				if (key == null)
				{
					key = generateKey();
				}
			}
		}
		
		return key;
	}
	
	private static Cipher getEncryptionCipher(byte [] raw)
	{
		// GCM needs a nonce that is never reused with the same key, so each encryption draws a new
		// random one.
		byte [] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		return getCipher(raw, Cipher.ENCRYPT_MODE, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
	}

	private static Cipher getDecryptionCipher(byte [] raw, byte [] encrypted)
	{
		// The nonce is taken from the first IV_LENGTH bytes of the encrypted input.
		return getCipher(raw, Cipher.DECRYPT_MODE, new GCMParameterSpec(TAG_LENGTH_BITS, encrypted, 0, IV_LENGTH));
	}

	private static Cipher getDecryptionCipher(byte [] raw)
	{
		return getCipher(raw, Cipher.DECRYPT_MODE);
	}
	
	
	private static Cipher getCipher(byte [] raw, int optmode)
	{
		return getCipher(raw, optmode, null);
	}

	private static Cipher getCipher(byte [] raw, int optmode, AlgorithmParameterSpec params)
	{
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

		// Instantiate the cipher

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(TRANSFORMATION);
			// With no parameters the cipher is initialised from the key alone.
			if (params == null) {
				cipher.init(optmode, skeySpec);
			} else {
				cipher.init(optmode, skeySpec, params);
			}
		} catch (InvalidAlgorithmParameterException e) {
			log.error("Failed to get cipher - invalid parameters", e);
		} catch (NoSuchAlgorithmException e) {
			log.error("Failed to get cipher - algo error", e);
		} catch (NoSuchPaddingException e) {
			log.error("Failed to get cipher - padding error", e);
		} catch (InvalidKeyException e) {
			log.error("Failed to get cipher - invalid key", e);
		}

		return cipher;
	}
	
	public static byte [] encrypt(String message)
	{
		try {
			Cipher cipher = getEncryptionCipher(key);
			byte [] iv = cipher.getIV();
			// The output includes the 16-byte authentication tag. The message is encoded in the
			// platform default charset, and decrypt uses the same charset.
			byte [] cipherText = cipher.doFinal(message.getBytes());
			// Layout is nonce then ciphertext and tag. For example, a 5-byte message gives 12 + 5
			// + 16 = 33 bytes.
			byte [] bytes = new byte[iv.length + cipherText.length];
			System.arraycopy(iv, 0, bytes, 0, iv.length);
			System.arraycopy(cipherText, 0, bytes, iv.length, cipherText.length);
			return bytes;
		} catch (IllegalBlockSizeException e) {
			log.error("Failed to encrypt - invalid block size", e);
		} catch (BadPaddingException e) {
			log.error("Failed to encrypt - bad padding", e);
		}

		return null;
	}
	
	public static String decrypt(byte [] encrypted) throws MsmsException
	{
		// Input shorter than 12 bytes cannot even hold the nonce, so it is rejected before any
		// cipher is built.
		if (encrypted == null || encrypted.length < IV_LENGTH)
		{
			log.error("Failed to decrypt");
			throw new MsmsException("Failed to decrypt", new IllegalBlockSizeException("Encrypted data too short"));
		}

		Cipher cipher = getDecryptionCipher(key, encrypted);

		try {
			// Decrypts only the bytes after the nonce. A failed tag check raises
			// AEADBadTagException, a subclass of BadPaddingException, which is wrapped below.
			return new String(cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH));
		} catch (IllegalBlockSizeException e) {
			log.error("Failed to decrypt");
			throw new MsmsException("Failed to decrypt", e);
		} catch (BadPaddingException e) {
			log.error("Failed to decrypt");
			throw new MsmsException("Failed to decrypt", e);
		}
	}

	/**
	 * Encrypts a sample string and discards the result.
	 */
	public static void main(String [] args) throws Exception
	{
		String message = "This is just an example";
		System.out.println(new String(message.getBytes()));
		encrypt(message);
	}
}
