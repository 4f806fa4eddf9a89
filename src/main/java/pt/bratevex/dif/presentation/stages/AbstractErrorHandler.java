/*
 * Gives error handlers two helpers: finding an exception of a wanted type inside a cause chain,
 * and reading the exception stored on the current request through the injected context.
 */
package pt.bratevex.dif.presentation.stages;

import javax.servlet.ServletException;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.stage.Context;

public abstract class AbstractErrorHandler {
	
	@Context
	protected IDIFContext context;	
	
	public static <T extends Exception> T getExceptionWithinStack(Class<T> exceptionClassToFind, Exception exception) {
		// Passes false, so a miss yields null; the cast to T is unchecked but holds because any
		// match is assignable to the requested class.
		return (T) getExceptionWithinStack(exceptionClassToFind, exception, false);
	}
	
	/**
	 * A ServletException is first swapped for its root cause, so it is never matched itself:
	 * searching for ServletException on one whose root cause is an IOException finds nothing. The
	 * walk then follows causes while they are Exceptions and stops at a match or at a null or
	 * non-Exception cause.
	 */
	public static Throwable getExceptionWithinStack(Class<? extends Exception> exceptionClassToFind, Throwable exception, boolean returnOriginalExceptionIfNotFound) {
		Throwable originalException = exception;
		
		if ((exception != null) && (exception instanceof ServletException)) {
			exception = ((ServletException) exception).getRootCause();
		}		
		
		while ((exception != null) && !exceptionClassToFind.isAssignableFrom(exception.getClass())) {
			if (exception.getCause() instanceof Exception) {
				exception = exception.getCause();
			} else {
				exception = null;
			}
		}
		
		if (exception != null) {
			return exception;
		} else {
			if (returnOriginalExceptionIfNotFound) {
				return originalException;
			} else {
				return null;
			}
		}
	}
	
	public Exception getException() {
		// Returns null when the attribute is unset; context must be set before this is called.
		return (Exception) context.getRequest().getAttribute("RaisedExceptionCaghtInHandler");
	}
	
}
