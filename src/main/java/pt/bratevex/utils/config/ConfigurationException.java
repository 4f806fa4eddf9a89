package pt.bratevex.utils.config;

/**
 * Raised when a configuration cannot be read or written.
 */
public class ConfigurationException extends Exception {

	/**
	 * Keep this value unless the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = -2430975063527429181L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
