package pt.bratevex.dif.controller.http;

import com.google.inject.Inject;

import pt.bratevex.dif.controller.AbstractDIFDispatcher;
import pt.bratevex.dif.controller.objects.ControllerExecutionStep;
import pt.bratevex.dif.controller.security.managers.IAuthenticationManager;
import pt.bratevex.dif.controller.security.managers.IAuthorizationManager;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.dem.annotations.controller.Channel;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;

@Channel("http")
public class DispatcherHTTPImpl extends AbstractDIFDispatcher {

    @Inject
    public DispatcherHTTPImpl(IIdentityManager theIdentityManager, IAuthenticationManager theAuthenticationManager,
            IAuthorizationManager theAuthorizationManager, ISessionManager theSessionManager, IConfigurations theConfigurationManager) {
        
        super(theIdentityManager, theAuthenticationManager, theAuthorizationManager, theSessionManager, theConfigurationManager);
    }
    
    /**
     * Handles the case of non authorized access. In the case of HTTP, we have to redirect the user to the login screen 
     * to authenticate him and after that redirect to the correct stage. In case of AJAX, no redirection will be done and
     * the exception is rethrown.
     * 
     * @param stageInstance
     * @param exception
     * @throws ControllerException
     * @throws ConfigurationException
     */
    @SuppressWarnings("unchecked")
	protected void handleNonAuthorizedAccess(IStageInstance stageInstance, ControllerException exception) throws ControllerException, ConfigurationException {
        
        // Only failures raised at the dispatcher authorization step lead to the login redirect;
        // every other step's exception propagates unchanged.
        if (exception.getStep() == ControllerExecutionStep.DISPATCHER_AUTHORIZATION) {
            
            if (!difContext.getRequest().isAjaxMode()) {
                
                // The login stage ID comes from the HTTP controller configuration, and reading it
                // can throw ConfigurationException.
                HTTPControllerConfiguration config = theConfigurations.readConfiguration(HTTPControllerConfiguration.class);
                difContext.redirectTo(config.getLoginStageID());
                // Records the originally requested stage as "afterloginstageid" so the login stage
                // can send the user back to it.
                difContext.getRequest().addParameter("afterloginstageid", difContext.getRequest().getStage());
                // Hands the failure message to the login stage as the "errordescriptor" attribute.
                difContext.getRequest().addAttribute("errordescriptor", exception.getMessage());
            } else {
                
                // AJAX requests get no redirect; the caller receives the authorization exception
                // instead.
                throw exception;
            }
        } else {
            
            throw exception;
        }
    }
}
