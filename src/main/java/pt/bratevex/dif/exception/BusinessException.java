package pt.bratevex.dif.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.log.LogLevel;

/**
 * The base of the framework's exceptions. Besides the message and the cause it carries a context:
 * named values, kept in the order they were added, that describe the circumstances of the
 * failure.
 */
public class BusinessException extends Exception {

	private static final long			serialVersionUID	= 1L;

	/**
	 * Entries render in insertion order. Reusing a key replaces the value but keeps its place.
	 */
	private final Map<String, Object>	exceptionContext	= new LinkedHashMap<String, Object>();

	public BusinessException(String message) {
		super(message);
	}

	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}

	public BusinessException(Throwable cause) {
		super(cause);
	}

	private static String render(Object value) {
		try {
			// Object arrays render element by element, nested ones included. Primitive arrays are
			// not Object[], so String.valueOf prints them as a type and hash.
			if (value instanceof Object[]) {
				return Arrays.deepToString((Object[]) value);
			}
			return String.valueOf(value);
		} catch (RuntimeException e) {
			return "<not renderable: " + e + ">";
		}
	}

	/**
	 * Adds the framework context under the "Context" key.
	 */
	public BusinessException addToExceptionContext(IDIFContext context) {
		return addToExceptionContext("Context", context);
	}

	public BusinessException addToExceptionContext(String key, Object value) {
		exceptionContext.put(key, value);
		// Returns this so calls can be chained.
		return this;
	}

	public Map<String, Object> getExceptionContext() {
		return exceptionContext;
	}

	/**
	 * @return the message, the cause, then one "key: value" line per context entry
	 */
	public String getRenderedExceptionContext() {
		StringBuilder result = new StringBuilder();
		// For example: "ControllerException: boom", then "Cause: java.io.IOException: x", then
		// "Controller Step: " and the step.
		result.append(getClass().getSimpleName()).append(": ").append(getMessage());
		if (getCause() != null) {
			result.append("\nCause: ").append(render(getCause()));
		}
		for (Map.Entry<String, Object> entry : exceptionContext.entrySet()) {
			result.append("\n").append(entry.getKey()).append(": ").append(render(entry.getValue()));
		}
		return result.toString();
	}

	/**
	 * Logs the rendered context and the stack trace.
	 */
	public BusinessException log(LogLevel level) {
		StringWriter stackTrace = new StringWriter();
		// printStackTrace includes the chain of causes.
		printStackTrace(new PrintWriter(stackTrace));
		DIFLogger.getLogger().log(level, getRenderedExceptionContext() + "\n" + stackTrace);
		return this;
	}
}
