package pt.bratevex.log;

/**
 * The severity of a log entry, from the most verbose to the most severe.
 */
public enum LogLevel {
	/**
	 * Declaration order ranks severity: ordinal and compareTo rise from TRACE to FATAL.
	 */
	TRACE,
	DEBUG,
	INFO,
	WARN,
	ERROR,
	FATAL
}
