package pt.bratevex.dif.controller.security.managers;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Logs users in to sessions.
 */
public interface IAuthenticationManager {

	/**
	 * @return the user, or null when the user ID and password do not match
	 */
	public IDIFUser logIn(String userID, String password) throws IdentityManagerException;
}
