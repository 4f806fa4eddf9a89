package pt.bratevex.dif.controller.interceptors;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Told by the dispatcher of each login and logout.
 */
public interface IDIFInterceptorDispatcher {

	/**
	 * Only the login callback may fail with ConfigurationException; the logout one declares no
	 * checked exception.
	 */
	public void authenticationAfterLogin(IDIFContext context) throws ConfigurationException;

	public void authenticationAfterLogout(IDIFContext context);

}
