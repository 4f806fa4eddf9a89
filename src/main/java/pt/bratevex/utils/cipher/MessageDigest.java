/*
 * Hashes byte arrays with one of three fixed algorithms. An instance keeps only its ALGORITHMS
 * value. Each digest call asks the JDK for a fresh engine by that value's standard name, so calls
 * share no state. Lookup failures and runtime errors come back as the checked
 * MessageDigestException.
 */
package pt.bratevex.utils.cipher;

import java.security.NoSuchAlgorithmException;

import pt.bratevex.utils.cipher.exception.MessageDigestException;

/**
 * Computes hashes with one of the supported algorithms.
 */
public class MessageDigest {

	public enum ALGORITHMS {
		MD5("MD5"),
		SHA1("SHA-1"),
		SHA256("SHA-256");

		private final String name;

		private ALGORITHMS(String name) {
			this.name = name;
		}

		/**
		 * The standard Java algorithm name.
		 */
		public String getName() {
			return name;
		}
	}

	private final ALGORITHMS algorithm;

	public MessageDigest(ALGORITHMS algorithm) {
		this.algorithm = algorithm;
	}

	public ALGORITHMS getAlgorithm() {
		return algorithm;
	}

	public byte[] digest(byte[] message) throws MessageDigestException {
		try {
			return java.security.MessageDigest.getInstance(algorithm.getName()).digest(message);
		} catch (NoSuchAlgorithmException | RuntimeException e) {
			throw new MessageDigestException("Error computing " + algorithm.getName() + " digest", e);
		}
	}
}
