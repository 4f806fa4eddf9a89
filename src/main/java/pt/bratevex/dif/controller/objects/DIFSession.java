/*
 * In-memory session whose timeout is measured from lastAccess. That time starts at construction
 * and moves only when keepAlive is called. hasTimedOut compares the elapsed time with the
 * 30-minute limit, and the session counts as logged whenever a user is set.
 */
package pt.bratevex.dif.controller.objects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.objects.IDIFUser;

/**
 * A session kept in memory by the session manager.
 */
public class DIFSession implements IDIFSession {

	/**
	 * Inactivity after which the session times out: 30 minutes.
	 */
	public static final long TIMEOUT_MILLIS = 30 * 60 * 1000L;

	/**
	 * ConcurrentHashMap rejects null keys and values, which is why addAttribute turns a null value
	 * into a removal. A null key still throws.
	 */
	private Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private String language;
	private long lastAccess = System.currentTimeMillis();
	private final String sessionID;
	private IDIFUser user;

	public DIFSession(String sessionID) {
		this.sessionID = sessionID;
	}

	public void addAttribute(String key, Object value) {
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public String getLanguage() {
		return language;
	}

	public String getSessionID() {
		return sessionID;
	}

	public IDIFUser getUser() {
		return user;
	}

	public boolean hasTimedOut() {
		// The comparison is strictly greater. At exactly 1,800,000 ms after the last access the
		// session is still alive; one millisecond more and it has timed out.
		return System.currentTimeMillis() - lastAccess > TIMEOUT_MILLIS;
	}

	public boolean isLogged() {
		return user != null;
	}

	public void keepAlive() {
		lastAccess = System.currentTimeMillis();
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setUser(IDIFUser user) {
		this.user = user;
	}
}
