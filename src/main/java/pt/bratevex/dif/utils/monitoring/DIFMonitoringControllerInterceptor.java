/*
 * Grants access to the monitoring pages on login to users whose group IDs include
 * "Administrators", by setting the session flag that DIFMonitoringFilter checks, and clears that
 * flag again on logout.
 */
package pt.bratevex.dif.utils.monitoring;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.utils.config.ConfigurationException;

public class DIFMonitoringControllerInterceptor implements IDIFInterceptorDispatcher {

    @Override
    public void authenticationAfterLogin(IDIFContext context) throws ConfigurationException {
        try {
            // Each link is null-checked first, so a login with no session or no user sets nothing.
            if (context.getSession() != null && context.getSession().getUser() != null && context.getSession().getUser().getGroupIDs().contains("Administrators")) {
                context.getSession().addAttribute(DIFMonitoringFilter.CLEAR_FOR_ACCESS, "true");
            }
        } catch (IdentityManagerException e) {
            // Reading group IDs can throw IdentityManagerException, which this method does not
            // declare, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void authenticationAfterLogout(IDIFContext context) {
        context.getSession().getAttributes().remove(DIFMonitoringFilter.CLEAR_FOR_ACCESS);
    }

}
