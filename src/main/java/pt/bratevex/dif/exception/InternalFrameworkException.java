package pt.bratevex.dif.exception;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

/**
 * A failure inside the framework itself, with the request context when there is one.
 */
public class InternalFrameworkException extends BusinessException {

	private static final long	serialVersionUID	= 1L;

	public InternalFrameworkException(Throwable cause, IDIFContext context) {
		super(cause);
		// Without a context, no "Context" entry is added. The message is the cause's toString, as
		// Throwable sets it.
		if (context != null) {
			addToExceptionContext(context);
		}
	}
}
