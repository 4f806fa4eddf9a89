package pt.bratevex.dif.controller.security.managers;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Knows the users and their groups.
 */
public interface IIdentityManager {

	/**
	 * @return the user, or null when there is none with that ID
	 */
	public IDIFUser getUser(String userID) throws IdentityManagerException;

	/**
	 * Checks the pair only; getUser is needed to obtain the user.
	 */
	public boolean isIdentityValid(String userID, String password) throws IdentityManagerException;
}
