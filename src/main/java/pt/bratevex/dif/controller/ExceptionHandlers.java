package pt.bratevex.dif.controller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The error stages that handle given exception classes.
 */
public class ExceptionHandlers {

	/**
	 * Registration may run while lookups are in progress, so the map must stay concurrent.
	 */
	private static final Map<Class<? extends Throwable>, String> handlers = new ConcurrentHashMap<Class<? extends Throwable>, String>();

	/**
	 * @return the error stage for the exception, or for the nearest of its superclasses or causes;
	 *         null when none is registered
	 */
	public static String getExceptionHandler(Throwable exception) {
		// Walks the cause chain outward; a throwable that is its own cause ends the walk.
		for (Throwable current = exception; current != null; current = current.getCause() == current ? null : current.getCause()) {
			// All superclasses of one throwable are tried before its cause, so a handler for
			// Exception wins over an exact match on the cause.
			for (Class<?> clazz = current.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
				if (handlers.containsKey(clazz)) {
					return handlers.get(clazz);
				}
			}
		}
		return null;
	}

	public static void registerExceptionHandler(Class<? extends Throwable> exceptionClass, String errorStageID) {
		handlers.put(exceptionClass, errorStageID);
	}
}
