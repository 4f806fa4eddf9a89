package pt.bratevex.dif.controller.security.managers;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Session operations for the framework's own use.
 */
public interface ISessionManagerInternal extends ISessionManager {

	/**
	 * Logs a known user into the session without checking a password (the caller has checked the
	 * identity in another way), adding the given attributes to the session.
	 */
	public IDIFSession logInNoPasswordValidation(String sessionID, String userID, Map<String, Object> sessionAttributes) throws IdentityManagerException;
}
