/*
 * Configuration bean for the "General" section of the "dif2" settings, read through the
 * IConfigurations implementation bound in the IoC registry. getInstance reads it on the first call
 * and caches the result in a static field. Later calls return that same object, so the setters
 * change one shared copy.
 */
package pt.bratevex.dif.startup;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * The general parameters of the application: its languages, tag and version.
 */
@ConfigID("dif2")
@ConfigSectionID("General")
public class DIFGeneralConfigurationParameters {

	private static DIFGeneralConfigurationParameters	instance;

	private String	applicationTag;
	private String	defaultLanguage;
	private String	supportedLanguages;
	private String	version;

	@ConfigIgnore
	public static DIFGeneralConfigurationParameters getInstance() {
		if (instance == null) {
			try {
				instance = DIFIoCRegistry
						.getRegistry()
						.getImplementation(IConfigurations.class)
						.readConfiguration(DIFGeneralConfigurationParameters.class);

			} catch (Exception e) {
				// When the read throws, the error is swallowed and null is returned. Nothing is
				// cached, so the next call tries the read again, and callers must handle a null
				// result.
				instance = null;
			}
		}
		return instance;
	}

	@ConfigDefault("DIF")
	public String getApplicationTag() {
		return applicationTag;
	}

	@ConfigDefault("pt")
	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	/**
	 * @return the language codes, comma separated
	 */
	@ConfigDefault("pt,en")
	public String getSupportedLanguages() {
		return supportedLanguages;
	}

	@ConfigDefault("1.0")
	public String getVersion() {
		return version;
	}

	public void setApplicationTag(String applicationTag) {
		this.applicationTag = applicationTag;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public void setSupportedLanguages(String supportedLanguages) {
		this.supportedLanguages = supportedLanguages;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
