/*
 * One shared logger that maps LogLevel values onto java.util.logging levels and drops messages
 * below the logger's threshold before turning them into text.
 */
package pt.bratevex.dif.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import pt.bratevex.log.LogLevel;

/**
 * The framework's logger. Writes through java.util.logging under the logger name "DIF". A
 * Throwable given as the message is logged with its stack trace.
 */
public class DIFLogger {

	private static final DIFLogger	instance	= new DIFLogger();

	public static DIFLogger getLogger() {
		return instance;
	}

	/**
	 * Null maps to INFO; ERROR and FATAL both fall to SEVERE, so java.util.logging cannot tell
	 * them apart.
	 */
	private static Level toLevel(LogLevel level) {
		if (level == null) {
			return Level.INFO;
		}
		switch (level) {
			case TRACE:
				return Level.FINEST;
			case DEBUG:
				return Level.FINE;
			case INFO:
				return Level.INFO;
			case WARN:
				return Level.WARNING;
			default:
				return Level.SEVERE;
		}
	}

	private final Logger	logger	= Logger.getLogger("DIF");

	private DIFLogger() {
	}

	public void debug(Object message) {
		log(LogLevel.DEBUG, message);
	}

	public void error(Object message) {
		log(LogLevel.ERROR, message);
	}

	public void info(Object message) {
		log(LogLevel.INFO, message);
	}

	public void log(LogLevel level, Object message) {
		Level julLevel = toLevel(level);
		// Checking first skips String.valueOf on messages that would be dropped, such as a DEBUG
		// call when the threshold is INFO.
		if (!logger.isLoggable(julLevel)) {
			return;
		}
		if (message instanceof Throwable) {
			logger.log(julLevel, String.valueOf(message), (Throwable) message);
		} else {
			logger.log(julLevel, String.valueOf(message));
		}
	}

	public void warn(Object message) {
		log(LogLevel.WARN, message);
	}
}
