package pt.bratevex.dif.controller.security.managers.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.inject.Inject;

import pt.bratevex.dif.controller.security.managers.IAuthenticationManager;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Checks passwords through the identity manager and remembers which user each session logged in.
 */
public class AuthenticationManagerImpl implements IAuthenticationManager {

	private final IIdentityManager identityManager;

	private final Map<String, String> loggedSessions = new ConcurrentHashMap<String, String>();

	@Inject
	public AuthenticationManagerImpl(IIdentityManager identityManager) {
		this.identityManager = identityManager;
	}

	public IDIFUser logIn(String sessionID, String userID, String password) throws IdentityManagerException {
		if (userID == null || password == null || !identityManager.isIdentityValid(userID, password)) {
			return null;
		}
		loggedSessions.put(sessionID, userID);
		return identityManager.getUser(userID);
	}

	public void logOut(String sessionID) {
		loggedSessions.remove(sessionID);
	}
}
