/*
 * Checked exception thrown by MessageDigest.digest, which keeps the underlying lookup or runtime
 * failure as its cause.
 */
package pt.bratevex.utils.cipher.exception;

/**
 * Failure while computing a message digest.
 */
public class MessageDigestException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageDigestException(Throwable cause) {
		super(cause);
	}

	public MessageDigestException(String message, Throwable cause) {
		super(message, cause);
	}
}
