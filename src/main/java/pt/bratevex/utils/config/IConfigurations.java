package pt.bratevex.utils.config;

import java.util.Map;

/**
 * Reads and writes configuration beans. A bean's class names its configuration with @ConfigID and
 * its section with @ConfigSectionID; each getter is a property, read from the store or else from
 * its @ConfigDefault.
 */
public interface IConfigurations {

	/**
	 * @return the configuration of every sub-section of the given section, keyed by sub-section
	 */
	public <T> Map<String, T> readAllConfigurations(String configID, String sectionID, Class<T> clazz) throws ConfigurationException;

	public <T> T readConfiguration(Class<T> clazz) throws ConfigurationException;

	/**
	 * @return the configuration in the given section, or null when the store holds nothing there
	 */
	public <T> T readConfiguration(String configID, String sectionID, Class<T> clazz) throws ConfigurationException;

	public void writeConfiguration(Object bean) throws ConfigurationException;

	public void writeConfiguration(String configID, String sectionID, Object bean) throws ConfigurationException;

}
