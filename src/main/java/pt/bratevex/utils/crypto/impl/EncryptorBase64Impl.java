package pt.bratevex.utils.crypto.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pt.bratevex.utils.crypto.exeption.CryptoException;

/**
 * Symmetric AES encryption with a key derived from a seed (first 16 bytes of its SHA-256). The
 * result is URL-safe Base64 without padding, so it can be used in URLs.
 */
public class EncryptorBase64Impl {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/**
	 * Null until a seed is set; encrypt and decrypt then fail with CryptoException.
	 */
	private SecretKeySpec key = null;

	/**
	 * Leaves the key unset; setSeed must be called before encrypting or decrypting.
	 */
	public EncryptorBase64Impl() {
	}

	public EncryptorBase64Impl(String seed) {
		setSeed(seed);
	}

	/**
	 * Sets the seed the key is derived from. The same seed must be used to decrypt.
	 */
	public void setSeed(String seed) {
		if (seed == null) {
			throw new IllegalArgumentException("The seed cannot be null");
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			// Sixteen bytes make an AES-128 key; the same seed always yields the same key.
			this.key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (GeneralSecurityException e) {
			// Only reached if the runtime lacks SHA-256, which every Java platform must provide.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null for null.
	 */
	public String encrypt(String value) throws CryptoException {
		if (value == null) {
			return null;
		}
		try {
			byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
			// URL-safe alphabet and no padding: 16 encrypted bytes give 22 characters rather than
			// 24 ending in "==".
			return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Error encrypting value", e);
		}
	}

	/**
	 * Returns null for null.
	 */
	public String decrypt(String value) throws CryptoException {
		if (value == null) {
			return null;
		}
		try {
			// Surrounding whitespace is ignored; malformed Base64 throws IllegalArgumentException,
			// reported below as CryptoException.
			byte[] decoded = Base64.getUrlDecoder().decode(value.trim());
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(decoded), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new CryptoException("Error decrypting value", e);
		}
	}

	private Cipher getCipher(int mode) throws GeneralSecurityException, CryptoException {
		if (key == null) {
			throw new CryptoException("No seed was set");
		}
		// Cipher is not thread safe, so a new one is made on each call
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, key);
		return cipher;
	}
}
