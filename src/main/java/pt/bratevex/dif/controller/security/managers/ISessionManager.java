package pt.bratevex.dif.controller.security.managers;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Keeps the sessions.
 */
public interface ISessionManager {

	/**
	 * @return the session with that ID, made anew when there is none or it has timed out
	 */
	public IDIFSession createSession(String sessionID);

	/**
	 * @return the session with that ID, or null
	 */
	public IDIFSession getSession(String sessionID);

	/**
	 * @return the session, with its user set, or null when the user ID and password do not match
	 */
	public IDIFSession logIn(String sessionID, String userID, String password) throws IdentityManagerException;

	/**
	 * Unlike logIn, declares no checked exception.
	 */
	public IDIFSession logOut(String sessionID);
}
