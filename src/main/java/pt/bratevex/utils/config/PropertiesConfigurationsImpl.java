package pt.bratevex.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Keeps each configuration ID in a properties file, "&lt;configID&gt;.properties", with keys
 * "section/property". The files live in the folder named by the system property
 * "dif.config.folder", else in the "config" folder of the working directory.
 */
public class PropertiesConfigurationsImpl extends AbstractConfigurationsImpl {

	public static final String CONFIG_FOLDER_PROPERTY = "dif.config.folder";

	public static File getConfigFolder() {
		// A relative folder, the default included, resolves against the working directory at the
		// time of each call.
		return new File(System.getProperty(CONFIG_FOLDER_PROPERTY, "config"));
	}

	/**
	 * @return the values of a UTF-8 properties file of the configuration folder, none when there is
	 *         no such file
	 */
	public static Properties readConfigFile(String fileName) throws IOException {
		Properties values = new Properties();
		File file = new File(getConfigFolder(), fileName);
		// A missing file reads as an empty set rather than an error, so an unknown configuration
		// ID has no stored values.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				// Properties.load on a bare stream assumes ISO-8859-1; the reader makes the file
				// UTF-8, matching writeStore.
				values.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private File getStoreFile(String configID) {
		return new File(getConfigFolder(), configID + ".properties");
	}

	@Override
	protected synchronized Properties readStore(String configID) throws ConfigurationException {
		try {
			return readConfigFile(configID + ".properties");
		} catch (IOException e) {
			throw new ConfigurationException("Could not read " + getStoreFile(configID), e);
		}
	}

	@Override
	protected synchronized void writeStore(String configID, Properties values) throws ConfigurationException {
		File file = getStoreFile(configID);
		// Creates the folder on first write; reads need no folder, since a missing file is empty.
		file.getParentFile().mkdirs();
		// Truncates the file, so values must hold every property of the configuration ID, not only
		// the changed ones.
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), null);
		} catch (IOException e) {
			throw new ConfigurationException("Could not write " + file, e);
		}
	}
}
