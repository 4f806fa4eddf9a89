package pt.bratevex.dif.listeners;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.objects.RESTAction;

/**
 * <p>
 * Class used to handle the authentication of a user within the application.
 * </p>
 */
public class AuthenticationListener extends HttpListener {

	private static final long serialVersionUID = 14817324857574979L;

	/**
	 * Name of the IAuthenticationHandler to be
	 * used by this listener
	 */
	public static final String	AUTHENTICATION_HANDLER	= "AuthenticationHandler";

	/**
	 * Name of the last verified URL stored inside the session
	 */
	public static final String	LAST_URL				= "LAST_URL";

	/**
	 * Name of the parameter used to ask for a logout to the authentication
	 * process
	 */
	public static final String	LOGOUT_PARAMETER		= "logout";

	/**
	 * Name of the parameter used to define which service to go back after there
	 * are trying to login
	 */
	public static final String	SERVICE_TO_GO_BACK		= "goBackTo";


	/**
	 * Builds a query string fragment ("&key=value" pairs) with all request parameters except the go back one.
	 */
	public static String extractUrl(HttpServletRequest httpRequest) {
		// Each key uses only its first value. For a=1, goBackTo=x, b=2 the result is "&a=1&b=2"
		// (order follows the map). No other parameters gives "".
		Set<String> parameters = httpRequest.getParameterMap().keySet();
		Iterator<String> it = parameters.iterator();
		String url="";
		while(it.hasNext()) {
			String key = it.next();
			
			if(!key.equals(SERVICE_TO_GO_BACK)) {
				url+= "&"+key+"="+httpRequest.getParameter(key);
			}
		}
		
		return url;
		
	}

	/**
	 * Checks that the given go back target points to this server, either as a relative URL or as an absolute
	 * http(s) URL for the same host name of the request.
	 */
	private static boolean isSameServerTarget(String target, HttpServletRequest req) {
		// Control characters are rejected before trimming, since trim would otherwise hide them.
		for (int i = 0; i < target.length(); i++) {
			if (target.charAt(i) < ' ') {
				return false;
			}
		}
		// Backslashes count as slashes, so "\\host" is also caught as protocol-relative below.
		String normalized = target.trim().replace('\\', '/');
		// A leading "//" inherits the scheme and points to whatever host follows.
		if (normalized.startsWith("//")) {
			return false;
		}
		// No scheme means a relative URL on this server.
		if (!normalized.matches("^[A-Za-z][A-Za-z0-9+.\\-]*:.*")) {
			return true;
		}
		try {
			URI uri = new URI(target.trim());
			String scheme = uri.getScheme();
			String host = uri.getHost();
			// Only the host name is compared; the port is not.
			return scheme != null && host != null
					&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& host.equalsIgnoreCase(req.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	/**
	 * @see pt.bratevex.dif.listeners.HttpListener#processRequest(HttpServletRequest,
	 *      HttpServletResponse, RESTAction)
	 */
	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws ServletException, IOException {
		if (req.getParameter(SERVICE_TO_GO_BACK)!=null && isSameServerTarget(req.getParameter(SERVICE_TO_GO_BACK), req)){
			String url = extractUrl(req);
			
			// substring(1) drops the leading "&". For goBackTo=/app and a=1 this gives "/app?a=1",
			// and with no other parameters it gives "/app?".
			url = req.getParameter(SERVICE_TO_GO_BACK)+"?"+(url.length() > 0 ? url.substring(1,url.length()) : "");
			
			resp.sendRedirect(url);
		}

	}
}
