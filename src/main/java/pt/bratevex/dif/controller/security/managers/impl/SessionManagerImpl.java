/*
 * Keeps DIF sessions in a concurrent in-memory map keyed by session ID and attaches users to them.
 * Password logins go through the authentication manager, while logins without a password load the
 * user straight from the identity manager. Every login and logout goes through createSession,
 * which reuses a live session or replaces a timed-out one, then refreshes its keep-alive.
 */
package pt.bratevex.dif.controller.security.managers.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.inject.Inject;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.DIFSession;
import pt.bratevex.dif.controller.security.managers.IAuthenticationManager;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManagerInternal;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

/**
 * Keeps the sessions in memory, by session ID.
 */
public class SessionManagerImpl implements ISessionManagerInternal {

	private final IAuthenticationManager authenticationManager;
	private final IIdentityManager identityManager;
	private final Map<String, DIFSession> sessions = new ConcurrentHashMap<String, DIFSession>();

	@Inject
	public SessionManagerImpl(IAuthenticationManager authenticationManager, IIdentityManager identityManager) {
		this.authenticationManager = authenticationManager;
		this.identityManager = identityManager;
	}

	public IDIFSession createSession(String sessionID) {
		DIFSession session = sessions.get(sessionID);
		// A timed-out session is replaced by a new one under the same ID, so its user and
		// attributes are dropped.
		if (session == null || session.hasTimedOut()) {
			session = new DIFSession(sessionID);
			sessions.put(sessionID, session);
		}
		session.keepAlive();
		return session;
	}

	public IDIFSession getSession(String sessionID) {
		// Only looks the session up; it neither creates one nor refreshes its keep-alive.
		return sessionID == null ? null : sessions.get(sessionID);
	}

	public IDIFSession logIn(String sessionID, String userID, String password) throws IdentityManagerException {
		IDIFUser user = authenticationManager.logIn(userID, password);
		// When the login fails, no session is created or touched.
		if (user == null) {
			return null;
		}
		IDIFSession session = createSession(sessionID);
		session.setUser(user);
		return session;
	}

	public IDIFSession logInNoPasswordValidation(String sessionID, String userID, Map<String, Object> sessionAttributes) throws IdentityManagerException {
		IDIFUser user = identityManager.getUser(userID);
		if (user == null) {
			return null;
		}
		IDIFSession session = createSession(sessionID);
		session.setUser(user);
		// The attributes are added after the user is set; a null map adds none.
		if (sessionAttributes != null) {
			for (Map.Entry<String, Object> attribute : sessionAttributes.entrySet()) {
				session.addAttribute(attribute.getKey(), attribute.getValue());
			}
		}
		return session;
	}

	public IDIFSession logOut(String sessionID) {
		// Logging out creates the session if none is live, so the caller always gets a session,
		// left with no user.
		IDIFSession session = createSession(sessionID);
		session.setUser(null);
		return session;
	}
}
