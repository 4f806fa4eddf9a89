/*
 * Asks another DIF server for a single sign-on token on behalf of the logged-in user and answers
 * the AJAX call with either a redirect URL to that server's receiver stage or an error. The
 * framework fills the fields with the context, the managers, the messages and the request
 * parameters. requestSSO then normalises serverURL, checks it against a configured whitelist,
 * posts to the remote ajax endpoint and turns the JSON result, the HTTP status or any exception
 * into an SSOResponse. The previous-stage getters serve the view with a link back, read from the
 * first entry of the last-accessed navigation history or from the home stage when that history is
 * empty.
 */
package pt.bratevex.dif.presentation.entities.system.difsso;

import com.google.inject.Inject;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.INavigationHistory;
import pt.bratevex.dif.controller.objects.Breadcrumb;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.IErrorLogManager;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;

/**
 * The service name ties this stage to ssoservice, and the JSP view renders the redirect for the
 * user.
 */
@StageDefinition(
		name = "SSO Requester: Used to make an SSO request to another DIF application",  
		service = "ssoservice"
	)
@View(target="internal/ssoRequestRedirect.jsp")
public class SSORequester {
	
	@Context
	protected IDIFContext context;
	@Inject 	
	protected IDEMManager demManager;	
	@Inject
	protected IErrorLogManager logManager;
	@InjectMessages
	protected Map<String, String> messages;
	/**
	 * requestSSO rewrites this value in place, adding a trailing slash and a default scheme, so
	 * later reads see the normalised URL.
	 */
	@Parameter
	protected String serverURL;
	@Parameter
	protected String stageID;	
	/**
	 * Parsed by CollectionUtils.stringToKeyValueMap when not blank.
	 */
	@Parameter
	protected String stageParameters;
	/**
	 * Set by requestSSO from the remote answer, which may leave it null.
	 */
	@Parameter
	protected String tokenID;
	
	/**
	 *	Get a sub string with the encoded stage parameters <br/>
	 *	Example: &key1=value1&key2=value2....
	 */
	public String getDestinationStageParametersEncoded() throws UnsupportedEncodingException{
		// Each pair gets a leading "&", so the result can be appended to a query string that
		// already has a first parameter; blank input yields an empty string.
		StringBuffer buffer = new StringBuffer();
		if(StringUtils.isNotBlank(stageParameters)){
			for (Map.Entry<String,String> parameterPair : CollectionUtils.stringToKeyValueMap(stageParameters).entrySet()) {				
				buffer.append("&");
				// Key and value are both form-encoded, so key "a b" with value "x&y" becomes
				// "&a+b=x%26y".
				buffer.append(URLEncoder.encode(parameterPair.getKey(), "UTF8"));
				buffer.append("=");
				buffer.append(URLEncoder.encode(parameterPair.getValue(), "UTF8"));				
			}
		}
		return buffer.toString(); 
	}
	
	/**
	 * Get the ID of the previous stage
	 */
	public String getPreviousStageID() {
		String previousStageID;
		List<Breadcrumb> history = DIFIoCRegistry.getRegistry().getImplementation(INavigationHistory.class).getHistoryLastAccessed();		
		// A null or empty history falls back to the configured home stage.
		if (history == null || history.isEmpty()) {
			previousStageID = HTTPControllerConfiguration.getInstance().getHomeStageID();
		} else {	
			// Only the first breadcrumb is used.
			Breadcrumb crumb = history.get(0);
			previousStageID = crumb.getStageID();    
		}
		return previousStageID;
	}
	
	
	/**
	 * Get the name of the previous stage (just for nicer output)
	 */
	public String getPreviousStageName() {
		IStage iStage = demManager.getStage(getPreviousStageID());		
		// The localized "title" message is preferred, and the stage's own name is used when it is
		// blank.
		String stageName = iStage.getMessageForLanguage(context.getLanguage(), "title");
		if(StringUtils.isBlank(stageName)){
			stageName = iStage.getName();
		}
		return stageName;
	}
	
	
	/**
	 * Get the URL for the previous stage
	 */
	public String getPreviousStageURL() {
		String previousStageURL;
		List<Breadcrumb> history = DIFIoCRegistry.getRegistry().getImplementation(INavigationHistory.class).getHistoryLastAccessed();		
		if (history == null || history.isEmpty()) {
			// The home stage is linked with no parameters, while a breadcrumb keeps the parameters
			// it was opened with.
			previousStageURL = HttpUtils.getStageLink(HTTPControllerConfiguration.getInstance().getHomeStageID());			
		} else {	
			Breadcrumb crumb = history.get(0);
			//Parameters
			previousStageURL = HttpUtils.getStageLinkWithParameters(crumb.getStageID(), crumb.getParameterPassed());
		}
		return previousStageURL;
	}
	
	
	/**
	 * Request an SSO to another server
	 * Fetches the token and redirects the user on success
	 */
	@OnAJAX("requestSSO")
	public SSOResponse requestSSO(){
		SSOResponse response;
		//Must be logged in to request an SSO
		if(!context.getSession().isLogged()){
			// Anonymous users are refused before any remote call is made.
			response = new SSOResponse(false, null, messages.get("SSOOnlyWhenUserLogged"));
		}else{
			HttpRequestWithBody jsonRequest = null;
			HttpResponse<JsonNode> jsonResponse = null;
			try {	
				//Proceed?
				if(!SSOSecurityConfiguration.getInstance().getActive()){
					// The global SSO switch is checked before the URL is touched.
					response = new SSOResponse(false, null, messages.get("SSODisabled"));
				}else{
					//Base server URL
					if(!serverURL.endsWith("/")){
						// The trailing slash lets "ajax" and "page" be appended as path segments.
						serverURL += "/";
					}
					if(!serverURL.startsWith("http://") && !serverURL.startsWith("https://")){
						serverURL = "http://" + serverURL;
					}
					//Only the configured partner servers are asked for a token
					URL partnerURL = new URL(serverURL);
					// Whitelist entries are split on commas and compared exactly, with no
					// trimming.
					List<String> partnerServers = Arrays.asList(StringUtils.nvl(SSOSecurityConfiguration.getInstance().getPartnerServerWhiteList(), "").split(","));
					if (!partnerServers.contains(partnerURL.getHost()) && !partnerServers.contains(partnerURL.getAuthority())) {
						// This returns early, skipping the catch-based logging.
						return new SSOResponse(false, null, messages.get("serverNotAllowed"));
					}

					//Fetch the Token					
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("userID", context.getSession().getUser().getID());
					parameters.put("destinationStageID", stageID);
					
					// The same receiver stage ID is used for the remote AJAX call and for the
					// final redirect.
					String callbackStageID = SSORequestReceiver.class.getSimpleName();
					//Inject url handling parameters 
					parameters.put("ajax_mode", true);
					// These parameters route the remote ajax request to the receiver stage's event
					// handler.
					parameters.put("stage", callbackStageID);
					parameters.put("_event", "ssoRequestAjaxHandlerId");
					
					// All parameters travel in the query string of a POST that expects JSON.
					jsonRequest = Unirest.post(serverURL + "ajax")
							.header("accept", "application/json")
							.queryString(parameters);
					// Transport failures throw UnirestException, which the catch block reports as
					// no response or a bad format.
					jsonResponse = jsonRequest.asJson();
					if(jsonResponse.getStatus() == HttpURLConnection.HTTP_OK){
						// A body without a "result" object throws JSONException and is handled
						// like a transport failure.
						JSONObject result = jsonResponse.getBody().getObject().getJSONObject("result");						
						// The null default sends a missing token to the blank-token branch.
						tokenID = result.optString("tokenID", null);
						if(StringUtils.isNotBlank(tokenID)){	
							//Build redirect URL
							String redirectURL = serverURL + "page" + "?" + "stage" + "=" + callbackStageID;
							//response
							response = new SSOResponse(true, tokenID).setRedirectURL(redirectURL);
						}else{
							// An HTTP 200 answer without a token is logged with the raw answer but
							// shown to the user without it.
							String errorMessage = 	messages.get("processFailed") + ": " + 
									messages.get("tokenNotReceived");
							String errorMessageWithAnswer = errorMessage + 
									"\n\nAnswer received:\n------------------------------------\n" + jsonRequest.asString().getBody();
							DIFLogger.getLogger().error(errorMessageWithAnswer);							
							logManager.logError(
									context.getRequest().getStageProxy().getService().getApplication().getID(), 
									SSORequester.class.getSimpleName(), 
									errorMessageWithAnswer);
							response = new SSOResponse(false, null, errorMessage);
						}
					}else{
						// A non-200 status goes into the message as code and text, for example
						// "HTTP 404 - Not Found".
						String errorMessage = 	messages.get("processFailed") + ": " + 
									messages.get("errorCommunicating") + " \"" + serverURL + "\"<br/>\n" +
									messages.get("result") + ": HTTP " + jsonResponse.getStatus() + " - " + jsonResponse.getStatusText();
						logManager.logError(
								context.getRequest().getStageProxy().getService().getApplication().getID(), 
								SSORequester.class.getSimpleName(), 
								errorMessage);
						response = new SSOResponse(false, null, errorMessage);
					}
				}
			} catch (Exception e) {		
				// The user-facing message stays generic, and the technical detail is kept apart in
				// errorMessageTech.
				String errorMessage = 
						messages.get("processFailed") + ": " + 
						messages.get("errorCommunicating") + " \"" + serverURL;
				String errorMessageTech = messages.get("result") + ": " + e.getMessage();
				//Specific error 
				if (e instanceof JSONException || e instanceof UnirestException) {
					// Parse and transport failures get a more specific technical explanation than
					// other exceptions.
					errorMessageTech = 
							messages.get("result") + ": "  + messages.get("noResponseOrBadFormat") + "<br/>\n" +
							messages.get("Exception") + ": " +  e.getMessage();
				}		
				
				// jsonRequest and jsonResponse may still be null here when the failure happened
				// before they were assigned.
				new BusinessException("Error fetching remote SSO token. Check SSO server configurations on each server.", e)
				.addToExceptionContext(context)
				.addToExceptionContext("jsonRequest", jsonRequest)
				.addToExceptionContext("jsonResponse", jsonResponse)
				.log(LogLevel.ERROR);
				
				logManager.logError(
						context.getRequest().getStageProxy().getService().getApplication().getID(), 
						SSORequester.class.getSimpleName(), 
						errorMessageTech);
				
				// The technical details go back with the response, alongside the short message.
				response = new SSOResponse(false, null, errorMessage).setErrorMessageTechDetails(errorMessageTech);				
			}						
		}				
		return response;
	}
	
}
