/*
 * Handles both halves of a single sign-on handshake within one stage. A server whose IP passes the
 * whitelist calls the AJAX handler with a destination stage and a user. After the user, stage and
 * access checks pass, it receives a new token id. A browser then opens the stage with the same
 * stage, user and token id. execute checks that the token matches and has not expired, logs that
 * user into the current session without a password, and redirects to the stage. Both paths first
 * require SSO to be active.
 */
package pt.bratevex.dif.presentation.entities.system.difsso;

import com.google.inject.Inject;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.controller.security.managers.ISessionManagerInternal;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.utils.ObjectFormatter;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name="Data Provider", service="ssoservice")
public class SSORequestReceiver {

	/**
	 * The AJAX handler id that servers call to request a token.
	 */
	public static final String SSO_REQUEST_AJAX_HANDLER_ID = "ssoRequestAjaxHandlerId";
	
	@Inject
	IIdentityManager		identityManager;

	@Inject
	IDEMManager				demManager;

	@InjectMessages
	Map<String, String>		messages;
	
	@Parameter(constraints = "required")
	protected String destinationStageID;

	@Parameter(constraints = "required")
	protected String userID;

	/**
	 * Sent only by the browser leg; the AJAX token request does not use it.
	 */
	@Parameter(trusted = true)
	protected String tokenID;

	@Inject
	protected ISessionManager sessionManager;

	@Context
	IDIFContext context;

	/**
	 * Redeems a token: every failing check adds a warning message and ends with a redirect to the
	 * home stage.
	 */
	@Execute
	public void execute() throws Exception {

		// Looked up before any check. getTokenByID already returns null for a null, unknown or
		// expired id.
		SSOToken token = SSOManager.getInstance().getTokenByID(tokenID);
		boolean redirectSuccess = false;
		
		//check if SSO functionality is enabled
		if (!SSOSecurityConfiguration.getInstance().getActive()){
			
			// With SSO disabled, no parameter or token is examined.
			context.addResultMessage("WARN", messages.get("ssoFailed"), messages.get("SSODisabled"), true, true);
		
		//if parameters are missing or the token doesn't exist -> show message; 
		} else if (destinationStageID == null || 
			    userID == null ||
			    token == null) {

			// A missing parameter and an unknown token get the same message.
			context.addResultMessage("WARN", messages.get("ssoFailed"), messages.get("incorrectOrMissingParameters"), true, true);

		} else if (!token.isExpired() &&
				     token.getStageID().equals(destinationStageID) &&
				     token.getUserID().equals(userID)){

			((ISessionManagerInternal) sessionManager).logInNoPasswordValidation(context.getSession().getSessionID(), userID, null);

			// Reached only when the token is unexpired and its stage and user both equal the
			// request parameters. The session has just been logged in as that user.
			context.redirectTo(destinationStageID);
			// Marks success so the fallback redirect below is skipped.
			redirectSuccess = true;
			
		} else {
			// The token exists, but it has expired or is bound to another stage or user.
			context.addResultMessage("WARN", messages.get("ssoFailed"), messages.get("tokenInvalidOrExpired"), true, true);
		}

		//if the SSO login failed, redirect the user to the home stage
		if (!redirectSuccess){
			// The only redirect on every failure branch.
			context.redirectTo(HTTPControllerConfiguration.getInstance().getHomeStageID());
		}
		
	}

	/**
	 * Issues a token to a calling server. Every outcome is returned as an SSOResponse, and only
	 * the success case carries a token id.
	 */
	@OnAJAX(SSO_REQUEST_AJAX_HANDLER_ID)
	public SSOResponse processSSORequest() throws Exception{
		
		if (!SSOSecurityConfiguration.getInstance().getActive()){
			return new SSOResponse(false, null, messages.get("SSODisabled"));
		} else {
			
			//first get the sender's IP
			HttpServletRequest request = (HttpServletRequest) context.getRequest().getAttribute("originalRequest");
			
			// The caller's IP is read from the original servlet request and compared as a plain
			// string.
			String callerIP = request.getRemoteAddr();
			
			DIFLogger.getLogger().debug("SSO Request: [Stage: " + destinationStageID + "; User: " + userID + "] received from " + callerIP);
			
			//the caller's IP is required to be in a whitelist.
			List<String> whiteListIPs;
			
			if (StringUtils.isNotBlank(SSOSecurityConfiguration.getInstance().getServerIPWhiteList())){
		
				whiteListIPs = Arrays.asList(SSOSecurityConfiguration.getInstance().getServerIPWhiteList().split(","));
				
			} else {
				
				//no whitelist configured: only the local machine's addresses are accepted
				whiteListIPs = new ArrayList<String>();
				
				// Collects every address of every network interface, loopback included, as the
				// whitelist.
				Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
				
				while (networkInterfaces.hasMoreElements()){
					
					NetworkInterface networkInterface = networkInterfaces.nextElement();
					
					Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
					
					while (addresses.hasMoreElements()){
						
						InetAddress address = addresses.nextElement();
						
						whiteListIPs.add(address.getHostAddress());
						
					}
				}
			}
			
			DIFLogger.getLogger().debug("WhiteList infered: " + whiteListIPs.toString());
			
			SSOResponse response;
			
			SSOToken generatedToken = null;
			//If the caller's IP is whitelisted, check if the user exists and has access to the desired stage and if that is the case generate a token. 
			if (whiteListIPs.contains(callerIP)){
			
				// Both lookups run before any check. The user is checked first, then the stage,
				// then access, so a request naming neither an existing user nor an existing stage
				// gets userDoesNotExist.
				IDIFUser requestedUser = identityManager.getUser(userID);
				
				IStage stage = demManager.getStage(destinationStageID);
	
				if (requestedUser == null){
	
					DIFLogger.getLogger().debug("SSO Request - User " + userID + " not found");
					
					response = new SSOResponse(false, null, messages.get("userDoesNotExist"));
					
				} else if (stage == null) {
				
					DIFLogger.getLogger().debug("SSO Request - stage " + destinationStageID + " not found");
					
					response = new SSOResponse(false, null, messages.get("stageDoesNotExist"));
					
				} else if (!requestedUser.canAccess(stage)){
	
					DIFLogger.getLogger().debug("SSO Request user " + userID + " cannot access stage " + destinationStageID);
					
					response = new SSOResponse(false, null, messages.get("noAccessToStage"));
					
				} else {
	
					// Stores the token in SSOManager, where the later browser request finds it by
					// id.
					generatedToken = SSOManager.getInstance().newToken(destinationStageID, userID);
					
					DIFLogger.getLogger().debug("SSO Request - Token generated: " + generatedToken);
					
					response = new SSOResponse(true, generatedToken.getId());
				}
			} else {
				
				DIFLogger.getLogger().debug("SSO Request - the  caller ip: " + callerIP + "not included in whitelist: " + whiteListIPs);
				
				// A caller outside the whitelist never reaches the user or stage lookups.
				response = new SSOResponse(false, null, messages.get("notInIPWhiteList"));
			}
			
			DIFLogger.getLogger().debug("SSO Request - response: " + response.toString());
			
			// generatedToken is included only when a token was created.
			DIFLogger.getLogger().debug("SSO result: " + new ObjectFormatter(ObjectFormatter.Format.TEXT, null)
					.addItemIfNotNull("generatedToken", generatedToken)
					.addItemIfNotNull("response", response)
					.getFormatedObject());
			
			return response;
		}
	}
}
