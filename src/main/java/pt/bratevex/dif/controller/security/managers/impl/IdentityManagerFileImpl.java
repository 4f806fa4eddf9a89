package pt.bratevex.dif.controller.security.managers.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.DIFUser;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.utils.config.PropertiesConfigurationsImpl;

/**
 * Reads users from the file "identity.properties" of the configuration folder:
 * "user.&lt;id&gt;.password", "user.&lt;id&gt;.name" and "user.&lt;id&gt;.groups" (group IDs
 * separated by commas). The same file lists the stages that are not public (see
 * AuthorizationManagerFileImpl).
 */
public class IdentityManagerFileImpl implements IIdentityManager {

	public static final String IDENTITY_FILE = "identity.properties";

	/**
	 * @return the values separated by commas, trimmed
	 */
	static Set<String> toSet(String values) {
		// The LinkedHashSet keeps the order of the values and drops duplicates: " a, b,,a" gives
		// [a, b].
		Set<String> result = new LinkedHashSet<String>();
		if (values != null) {
			for (String value : Arrays.asList(values.split(","))) {
				// Blank entries between commas are skipped, so "a,,b" gives [a, b].
				if (!value.trim().isEmpty()) {
					result.add(value.trim());
				}
			}
		}
		return result;
	}

	/**
	 * @return the content of the identity file, empty when there is no file
	 */
	static Properties readIdentityFile() {
		try {
			return PropertiesConfigurationsImpl.readConfigFile(IDENTITY_FILE);
		} catch (IOException e) {
			// A read failure becomes an unchecked exception, so callers see no checked
			// IOException.
			throw new IllegalStateException("Could not read " + IDENTITY_FILE, e);
		}
	}

	public IDIFUser getUser(String userID) throws IdentityManagerException {
		Properties identities = readIdentityFile();
		// A user exists only if it has a password entry. A name or groups entry alone does not
		// make a user.
		if (userID == null || identities.getProperty("user." + userID + ".password") == null) {
			return null;
		}
		// Without a name entry, the ID is used as the name. Without a groups entry, the set is
		// empty.
		return new DIFUser(userID, identities.getProperty("user." + userID + ".name", userID), toSet(identities.getProperty("user." + userID + ".groups")));
	}

	public boolean isIdentityValid(String userID, String password) throws IdentityManagerException {
		String storedPassword = readIdentityFile().getProperty("user." + userID + ".password");
		// A null password never matches, because equals(null) is false.
		return storedPassword != null && storedPassword.equals(password);
	}
}
