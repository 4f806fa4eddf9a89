/*
 * Holds the logging options read from section Logging of the dif2 configuration through the IoC
 * registry, kept in a static field after the first successful read.
 */
package pt.bratevex.dif.utils.logging;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * Logging options.
 */
@ConfigID("dif2")
@ConfigSectionID("Logging")
public class LoggingConfiguration {

	private static LoggingConfiguration	instance;

	private Boolean	debugModel;

	@ConfigIgnore
	public static LoggingConfiguration getInstance() {
		if (instance == null) {
			try {
				instance = DIFIoCRegistry
						.getRegistry()
						.getImplementation(IConfigurations.class)
						.readConfiguration(LoggingConfiguration.class);

			} catch (Exception e) {
				// Any read failure is swallowed: getInstance returns null, callers must check for
				// it, and the next call tries the read again.
				instance = null;
			}
		}
		return instance;
	}

	/**
	 * @return true when the entity model is logged in detail
	 */
	@ConfigDefault("false")
	public Boolean getDebugModel() {
		return debugModel;
	}

	public void setDebugModel(Boolean debugModel) {
		this.debugModel = debugModel;
	}
}
