package pt.bratevex.dif.exception.codegen;

import pt.bratevex.dif.exception.BusinessException;

/**
 * A failure while generating or compiling the code of an entity.
 */
public class DIFCodeGenerationException extends BusinessException {

	private static final long	serialVersionUID	= 1L;

	public DIFCodeGenerationException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's toString, or null when the cause is null.
	 */
	public DIFCodeGenerationException(Throwable cause) {
		super(cause);
	}
}
