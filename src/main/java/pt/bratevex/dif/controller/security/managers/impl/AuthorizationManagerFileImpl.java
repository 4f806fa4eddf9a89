package pt.bratevex.dif.controller.security.managers.impl;

import java.util.Properties;

import pt.bratevex.dif.controller.security.managers.IAuthorizationManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Stages are public unless the identity file lists them as "stage.&lt;stage id, in any
 * case&gt;.groups" with the groups (separated by commas) they are open to.
 */
public class AuthorizationManagerFileImpl implements IAuthorizationManager {

	/**
	 * @return the groups the stage is open to, or null for a public stage
	 */
	private String getStageGroups(IStage stage) {
		Properties identities = IdentityManagerFileImpl.readIdentityFile();
		String stageKey = "stage." + stage.getID() + ".groups";
		// Keys are matched ignoring case, so "stage.Home.groups" also limits the stage "home". If
		// several keys differ only in case, the one found first wins.
		for (String key : identities.stringPropertyNames()) {
			if (key.equalsIgnoreCase(stageKey)) {
				return identities.getProperty(key);
			}
		}
		return null;
	}

	public boolean hasAccessUser(IDIFUser user, IStage stage) {
		String stageGroups = getStageGroups(stage);
		// A stage that is not in the file is open to everyone, even with no user logged in.
		if (stageGroups == null) {
			return true;
		}
		// Only a restricted stage needs a user.
		if (user == null) {
			return false;
		}
		try {
			// An empty group list gives an empty set, so the stage is then open to no one.
			for (String group : IdentityManagerFileImpl.toSet(stageGroups)) {
				if (user.getGroupIDs().contains(group)) {
					return true;
				}
			}
		} catch (IdentityManagerException e) {
			// A user whose groups cannot be read is denied.
			return false;
		}
		return false;
	}
}
