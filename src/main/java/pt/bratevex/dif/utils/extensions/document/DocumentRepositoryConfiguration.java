/*
 * Holds the document repository settings, read from section DocumentRepository of the dif2
 * configuration through the configurations implementation found in the IoC registry. getInstance
 * keeps the first result in a static field, and later calls return it without reading again.
 */
package pt.bratevex.dif.utils.extensions.document;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

@ConfigID("dif2")
@ConfigSectionID("DocumentRepository")
public class DocumentRepositoryConfiguration {

	private static DocumentRepositoryConfiguration instance;

	@ConfigIgnore
	public static DocumentRepositoryConfiguration getInstance() throws ConfigurationException {
		if (instance == null) {
			// A ConfigurationException from the read reaches the caller and leaves instance null,
			// so the next call tries the read again.
			instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(DocumentRepositoryConfiguration.class);
		}
		return instance;
	}

	private String defaultCategory;

	/**
	 * The category of documents that come with no other.
	 */
	@ConfigDefault("default")
	public String getDefaultCategory() {
		return defaultCategory;
	}

	public void setDefaultCategory(String defaultCategory) {
		this.defaultCategory = defaultCategory;
	}
}
