/*
 * Turns a user ID and password into a user by asking the injected identity manager to check the
 * pair and then to load that user. A null result means the login failed.
 */
package pt.bratevex.dif.controller.security.managers.impl;

import com.google.inject.Inject;

import pt.bratevex.dif.controller.security.managers.IAuthenticationManager;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Checks passwords through the identity manager.
 */
public class AuthenticationManagerImpl implements IAuthenticationManager {

	private final IIdentityManager identityManager;

	@Inject
	public AuthenticationManagerImpl(IIdentityManager identityManager) {
		this.identityManager = identityManager;
	}

	public IDIFUser logIn(String userID, String password) throws IdentityManagerException {
		// Null arguments are refused before the identity manager is asked, so it never gets a null
		// ID or password from here.
		if (userID == null || password == null || !identityManager.isIdentityValid(userID, password)) {
			return null;
		}
		return identityManager.getUser(userID);
	}
}
