/*
 * Holds one AES key hashed from a passphrase, so a single instance can encrypt and decrypt any
 * number of strings. Each encrypt draws a fresh 12-byte IV and prepends it. Decrypt reads the IV
 * back from the first 12 bytes, then authenticates and decrypts the rest. Security-library
 * failures come out as IllegalStateException.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM encryption of strings with a key derived (SHA-256) from a key string. The output is
 * Base64 of a random IV followed by the cipher text. Decrypting with another key throws.
 */
public class Encryptor {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	/**
	 * doFinal appends a 16-byte tag to the cipher text. The output is therefore 12 + text bytes +
	 * 16; for example "abc" gives 31 bytes, which is 44 Base64 characters.
	 */
	private static final int TAG_BITS = 128;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final SecretKeySpec key;

	public Encryptor(String key) {
		try {
			// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the passphrase
			// length.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
			this.key = new SecretKeySpec(digest, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new random IV on every call, because GCM must never reuse an IV under the same
			// key.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));

			byte[] output = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, output, 0, iv.length);
			System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
			return Base64.encodeToString(output, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String decrypt(String encrypted) {
		// Text that is not valid Base64 throws IllegalArgumentException here, before any cipher
		// work.
		byte[] input = Base64.decode(encrypted, Base64.NO_WRAP);
		// Only guards the IV slice below. Input of 12 to 27 bytes passes this check but is too
		// short for the tag, so it fails in doFinal and surfaces as IllegalStateException.
		if (input.length < IV_LENGTH) {
			throw new IllegalArgumentException("encrypted text is too short");
		}

		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, input, 0, IV_LENGTH));
			// The tag is verified inside doFinal. A wrong key or any altered byte raises
			// AEADBadTagException, which is rethrown as IllegalStateException.
			byte[] decrypted = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
			return new String(decrypted, UTF8);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
