package pt.bratevex.utils.inspection.exception;

import pt.bratevex.dif.exception.BusinessException;

/**
 * A class, file or other resource that was looked for and not found.
 */
public class ResourceNotFoundException extends BusinessException {

	private static final long	serialVersionUID	= 1L;

	/**
	 * The message is the only detail kept, so it should name the resource that was looked for.
	 */
	public ResourceNotFoundException(String message) {
		super(message);
	}

	public ResourceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
