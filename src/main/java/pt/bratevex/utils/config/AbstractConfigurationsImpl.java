/*
 * Bean properties are found by reflection as public getter and setter pairs. Reading builds the
 * bean through its no-argument constructor and feeds each setter the stored "section/property"
 * value, or else the getter's @ConfigDefault, converted to the setter's parameter type. Writing
 * loads the whole store, sets or removes the bean's keys from its getters, and passes the store
 * back to writeStore. The one-argument overloads take both IDs from the class annotations.
 */
package pt.bratevex.utils.config;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * Maps configuration beans to and from a store of "section/property" keys, one store per
 * configuration ID. Subclasses supply the store.
 */
public abstract class AbstractConfigurationsImpl implements IConfigurations {

	/**
	 * The prefix of this application's configurations (the web application's context root).
	 */
	public static String generalConfigurationPrefix = null;

	public static void setGeneralPrefix(String prefix) {
		generalConfigurationPrefix = prefix;
	}

	/**
	 * A String comes back unchanged even when blank, while blank text gives null for the other
	 * types. The rest parse the trimmed text, so " 42 " for int gives 42. Boolean never fails:
	 * anything but "true" in any case gives false. A bad number throws NumberFormatException,
	 * which is an IllegalArgumentException, and read reports it as an invalid value.
	 */
	private static Object convert(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		}
		if ("".equals(value.trim())) {
			return null;
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(value.trim());
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(value.trim());
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(value.trim());
		}
		if (type == Double.class || type == double.class) {
			return Double.valueOf(value.trim());
		}
		throw new IllegalArgumentException("Unsupported configuration property type " + type.getName());
	}

	/**
	 * @return the getters that are configuration properties, keyed by property name, with their
	 *         setters
	 */
	private static Map<String, Method[]> getProperties(Class<?> clazz) {
		Map<String, Method[]> properties = new LinkedHashMap<String, Method[]>();
		for (Method getter : clazz.getMethods()) {
			String name = getter.getName();
			// Holds the accessor prefix length: 3 for getX, 2 for isX, 0 otherwise. The next check
			// skips bare "get" or "is", methods with parameters, static methods, Object's getClass
			// and @ConfigIgnore getters.
			int prefix = name.startsWith("get") ? 3 : (name.startsWith("is") ? 2 : 0);
			if (prefix == 0 || name.length() == prefix || getter.getParameterTypes().length > 0 || Modifier.isStatic(getter.getModifiers())
					|| getter.getDeclaringClass() == Object.class || getter.isAnnotationPresent(ConfigIgnore.class)) {
				continue;
			}
			// A getter counts only if a public one-argument setter with the same suffix exists. If
			// several match, the last one found wins, and getMethods gives them in no fixed order.
			for (Method setter : clazz.getMethods()) {
				if (setter.getName().equals("set" + name.substring(prefix)) && setter.getParameterTypes().length == 1) {
					String property = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
					properties.put(property, new Method[] { getter, setter });
				}
			}
		}
		return properties;
	}

	/**
	 * @return the stored values of a configuration ID, as "section/property" keys
	 */
	protected abstract Properties readStore(String configID) throws ConfigurationException;

	/**
	 * Persists the values of a configuration ID.
	 */
	protected abstract void writeStore(String configID, Properties values) throws ConfigurationException;

	public <T> Map<String, T> readAllConfigurations(String configID, String sectionID, Class<T> clazz) throws ConfigurationException {
		Map<String, T> result = new LinkedHashMap<String, T>();
		for (String key : readStore(configID).stringPropertyNames()) {
			if (key.startsWith(sectionID + "/")) {
				String rest = key.substring(sectionID.length() + 1);
				// For section "mail" and key "mail/a/host", rest is "a/host" and the sub-section
				// is "a". Keys with no further slash, or an empty name as in "mail//x", are
				// skipped, and each sub-section is read only once.
				if (rest.indexOf('/') > 0 && !result.containsKey(rest.substring(0, rest.indexOf('/')))) {
					String subSection = rest.substring(0, rest.indexOf('/'));
					result.put(subSection, readConfiguration(configID, sectionID + "/" + subSection, clazz));
				}
			}
		}
		return result;
	}

	/**
	 * Unlike the three-argument overload, this always returns a bean, filled only from defaults
	 * when the section holds no keys.
	 */
	public <T> T readConfiguration(Class<T> clazz) throws ConfigurationException {
		return read(getConfigID(clazz), getSectionID(clazz), clazz, readStore(getConfigID(clazz)));
	}

	public <T> T readConfiguration(String configID, String sectionID, Class<T> clazz) throws ConfigurationException {
		Properties store = readStore(configID);
		for (String key : store.stringPropertyNames()) {
			// Needs a key directly in the section: "mail/host" counts for "mail", but
			// "mail/a/host" does not.
			if (key.startsWith(sectionID + "/") && key.indexOf('/', sectionID.length() + 1) < 0) {
				return read(configID, sectionID, clazz, store);
			}
		}
		return null;
	}

	private <T> T read(String configID, String sectionID, Class<T> clazz, Properties store) throws ConfigurationException {
		try {
			// The constructor may be private. A class without one fails here, and the failure
			// becomes a ConfigurationException.
			java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			T bean = constructor.newInstance();
			for (Map.Entry<String, Method[]> property : getProperties(clazz).entrySet()) {
				Method getter = property.getValue()[0];
				String value = store.getProperty(sectionID + "/" + property.getKey());
				// A stored value, even an empty one, takes precedence over @ConfigDefault.
				if (value == null && getter.isAnnotationPresent(ConfigDefault.class)) {
					value = getter.getAnnotation(ConfigDefault.class).value();
				}
				if (value != null) {
					Class<?> type = property.getValue()[1].getParameterTypes()[0];
					Object converted = convert(value, type);
					// Invoking a primitive setter with null would throw, so a blank value leaves a
					// primitive property at its initial value, while wrapper setters receive the
					// null.
					if (converted != null || !type.isPrimitive()) {
						property.getValue()[1].invoke(bean, converted);
					}
				}
			}
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Could not read configuration " + configID + ":" + sectionID + " into " + clazz.getName(), e);
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Invalid value in configuration " + configID + ":" + sectionID, e);
		}
	}

	public void writeConfiguration(Object bean) throws ConfigurationException {
		writeConfiguration(getConfigID(bean.getClass()), getSectionID(bean.getClass()), bean);
	}

	public synchronized void writeConfiguration(String configID, String sectionID, Object bean) throws ConfigurationException {
		// The whole store is loaded first, so keys of other sections and keys no getter maps
		// survive the write.
		Properties store = readStore(configID);
		try {
			for (Map.Entry<String, Method[]> property : getProperties(bean.getClass()).entrySet()) {
				Object value = property.getValue()[0].invoke(bean);
				if (value == null) {
					// A null property drops its key, so the next read falls back to
					// @ConfigDefault.
					store.remove(sectionID + "/" + property.getKey());
				} else {
					store.setProperty(sectionID + "/" + property.getKey(), value.toString());
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Could not write configuration " + configID + ":" + sectionID, e);
		}
		// Reached only when every getter succeeded, so a failing getter leaves the stored values
		// untouched.
		writeStore(configID, store);
	}

	/**
	 * A missing annotation throws rather than falling back to some default ID.
	 */
	private String getConfigID(Class<?> clazz) throws ConfigurationException {
		if (!clazz.isAnnotationPresent(ConfigID.class)) {
			throw new ConfigurationException(clazz.getName() + " has no @ConfigID");
		}
		return clazz.getAnnotation(ConfigID.class).value();
	}

	private String getSectionID(Class<?> clazz) throws ConfigurationException {
		if (!clazz.isAnnotationPresent(ConfigSectionID.class)) {
			throw new ConfigurationException(clazz.getName() + " has no @ConfigSectionID");
		}
		return clazz.getAnnotation(ConfigSectionID.class).value();
	}
}
