/*
 * Declares per-user state that outlives one request: an attribute store keyed by name, the
 * preferred language and the logged-in user, plus a timeout check.
 */
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

import pt.bratevex.dif.controller.security.objects.IDIFUser;

/**
 * A user's session with the framework, kept across requests.
 */
public interface IDIFSession {

	public void addAttribute(String key, Object value);

	public Object getAttribute(String key);

	public Map<String, Object> getAttributes();

	public String getLanguage();

	public String getSessionID();

	public IDIFUser getUser();

	public boolean hasTimedOut();

	public boolean isLogged();

	public void setLanguage(String language);

	public void setUser(IDIFUser user);
}
