/*
 * Business exception for identity manager failures. Each of the three constructors passes its
 * message, its cause, or both unchanged to BusinessException.
 */
package pt.bratevex.dif.exception.security;

import pt.bratevex.dif.exception.BusinessException;

/**
 * A failure of the identity manager (users and groups).
 */
public class IdentityManagerException extends BusinessException {

	private static final long	serialVersionUID	= 1L;

	public IdentityManagerException(String message) {
		super(message);
	}

	public IdentityManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public IdentityManagerException(Throwable cause) {
		super(cause);
	}
}
