/*
 * Holds the Monitor section of the dif2 configuration, read through the configurations
 * implementation from the IoC registry and kept in a static field after the first successful read.
 */
package pt.bratevex.dif.utils.logging.performance;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * The monitoring page: whether it is served, and the data sources it watches.
 */
@ConfigID("dif2")
@ConfigSectionID("Monitor")
public class MonitorConfiguration {

	private static MonitorConfiguration	instance;

	private Boolean	active;
	private String	datasources;

	@ConfigIgnore
	public static MonitorConfiguration getInstance() {
		if (instance == null) {
			try {
				instance = DIFIoCRegistry
						.getRegistry()
						.getImplementation(IConfigurations.class)
						.readConfiguration(MonitorConfiguration.class);

			} catch (Exception e) {
				// A failed read leaves instance null, which is returned to the caller and retried
				// on the next call.
				instance = null;
			}
		}
		return instance;
	}

	/**
	 * Defaults to false, so the page stays off unless the configuration enables it.
	 */
	@ConfigDefault("false")
	public Boolean getActive() {
		return active;
	}

	/**
	 * @return the JNDI names of the data sources, comma separated
	 */
	@ConfigDefault("")
	public String getDatasources() {
		return datasources;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setDatasources(String datasources) {
		this.datasources = datasources;
	}
}
