package pt.bratevex.dif.startup;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * How the framework runs: as a replica of another server, in developer mode, with or without the
 * messages cache. Callers use the static accessors; the bean properties are "replicaMode",
 * "developerMode" and "messagesCacheActive" (the static setUseMessagesCache leaves no instance
 * setter free for a "useMessagesCache" property).
 */
@ConfigID("dif2")
@ConfigSectionID("Startup")
public class DIFStartupConfiguration {

	private static DIFStartupConfiguration	instance;

	/**
	 * Boxed, so a missing value stays null; the static getters turn null into their defaults.
	 */
	private Boolean	developerMode;
	private Boolean	messagesCacheActive;
	private Boolean	replicaMode;

	/**
	 * Lazy singleton with no synchronization. If reading fails it returns null, and every later
	 * call tries the read again.
	 */
	@ConfigIgnore
	public static DIFStartupConfiguration getInstance() {
		if (instance == null) {
			try {
				instance = DIFIoCRegistry
						.getRegistry()
						.getImplementation(IConfigurations.class)
						.readConfiguration(DIFStartupConfiguration.class);

			} catch (Exception e) {
				instance = null;
			}
		}
		return instance;
	}

	/**
	 * @return true in developer mode; false when the configuration cannot be read
	 */
	public static boolean getDeveloperMode() {
		DIFStartupConfiguration configuration = getInstance();
		// Boolean.TRUE.equals treats a null property as false.
		return configuration != null && Boolean.TRUE.equals(configuration.isDeveloperMode());
	}

	/**
	 * @return true when this server is a replica; false when the configuration cannot be read
	 */
	public static boolean getReplicaMode() {
		DIFStartupConfiguration configuration = getInstance();
		return configuration != null && Boolean.TRUE.equals(configuration.isReplicaMode());
	}

	/**
	 * @return true when the messages are cached; true when the configuration cannot be read
	 */
	public static boolean getUseMessagesCache() {
		DIFStartupConfiguration configuration = getInstance();
		// Only an explicit FALSE turns the cache off. Null counts as on, which agrees with the
		// "true" default.
		return configuration == null || !Boolean.FALSE.equals(configuration.isMessagesCacheActive());
	}

	/**
	 * Turns the messages cache on or off for this run; the stored configuration is not changed.
	 */
	public static void setUseMessagesCache(boolean useMessagesCache) {
		// Changes the shared instance, so every later getUseMessagesCache call in this JVM sees
		// the new value. If the configuration cannot be read, the call does nothing and the cache
		// stays reported as on.
		DIFStartupConfiguration configuration = getInstance();
		if (configuration != null) {
			configuration.setMessagesCacheActive(useMessagesCache);
		}
	}

	@ConfigDefault("false")
	public Boolean isDeveloperMode() {
		return developerMode;
	}

	@ConfigDefault("true")
	public Boolean isMessagesCacheActive() {
		return messagesCacheActive;
	}

	@ConfigDefault("false")
	public Boolean isReplicaMode() {
		return replicaMode;
	}

	public void setDeveloperMode(Boolean developerMode) {
		this.developerMode = developerMode;
	}

	public void setMessagesCacheActive(Boolean messagesCacheActive) {
		this.messagesCacheActive = messagesCacheActive;
	}

	public void setReplicaMode(Boolean replicaMode) {
		this.replicaMode = replicaMode;
	}
}
