/*
 * Bridges servlet HTTP traffic and the DIF controller. translateRequest turns an
 * HttpServletRequest into a DIFRequest: it picks the stage, collects trusted parameter names,
 * builds the client descriptor from browser data and cookies, gets or creates the session and sets
 * its language and mode flags, then parses any multipart body and reads the plain request
 * parameters, sanitizing values through the static helpers. publish works the other way: it writes
 * changed client attributes back as cookies, maps the DIF status to an HTTP status and stores the
 * response as a request attribute. Trusted names must be gathered before any parameter is
 * sanitized, because the helpers consult that list.
 */
package pt.bratevex.dif.controller.http;

import com.google.inject.Inject;
import com.newrelic.api.agent.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

import pt.bratevex.dif.controller.AbstractChAL;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.interfaces.IDIFTrustedParameters;
import pt.bratevex.dif.controller.objects.ClientDescriptor;
import pt.bratevex.dif.controller.objects.ControllerExecutionStep;
import pt.bratevex.dif.controller.objects.DIFRequest;
import pt.bratevex.dif.controller.objects.DIFResponseStatus;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.dem.annotations.controller.Channel;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.IParameterManager;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.dem.objects.parameters.types.StringArrayParameter;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.listeners.objects.RESTHttpServletRequestWrapper;
import pt.bratevex.dif.presentation.ajax.JSONFileUploadResponse;
import pt.bratevex.dif.presentation.config.PresentationConfiguration;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.DIFLoggerInterceptorImpl;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;
import pt.bratevex.dif.utils.performance.PerformanceManager;
import pt.bratevex.dif.utils.security.ParameterSanitizationManager;
import pt.bratevex.dif.utils.security.configuration.HTTPSecurityConfiguration;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.IConfigurations;

/**
 * Implementation of a channel handler layer for the DIF controller. It handles
 * all communications coming from an application that implements the HTTP
 * protocol.
 */
@Channel(value = "http")
public class ChALHTTPImpl extends AbstractChAL<HttpServletRequest, HttpServletResponse> {

	/**
	 * Name of a request parameter; when its value parses as true, translateRequest skips parsing
	 * the multipart body.
	 */
	public static final String DISCARD_FILE_UPLOAD = "CHAL:DiscardFileUpload";

	/**
	 * Compared exactly against the browser type reported by WebBrowserInfo to set the client's
	 * mobile flag.
	 */
	public static final String MOBILE_BROWSER = "Mobile Browser";

	/**
	 * These four tags and JSESSIONID are client attribute keys that publish never turns into
	 * cookies.
	 */
	private static final String BROWSER_LANGUAGE_TAG = "Language";
	private static final String BROWSER_LOCALE_TAG = "Locale";
	private static final String BROWSER_MAIN_VERSION_TAG = "MainVersion";
	private static final String BROWSER_MINOR_VERSION_TAG = "MinorVersion";
	private static final String JSESSIONID_TAG = "JSESSIONID";

	/**
	 * Obtain a sanitized parameter value
	 * @param sanitizationManager
	 * @param difRequest
	 * @param parameterName
	 * @param parameterValue
	 * @return
	 * @throws Exception
	 */
	public static String getSanitizedParameterValue(ParameterSanitizationManager sanitizationManager, DIFRequest difRequest, String parameterName, String parameterValue) throws Exception {
		// Delegates with doPrintParameterNames set to true.
		return getSanitizedParameterValue(sanitizationManager, difRequest, parameterName, parameterValue, true);
	}

	/**
	 * Obtain a sanitized parameter value
	 * @param sanitizationManager
	 * @param difRequest
	 * @param parameterName
	 * @param parameterValue
	 * @param doPrintParameterNames
	 * @return
	 * @throws Exception
	 */
	public static String getSanitizedParameterValue(ParameterSanitizationManager sanitizationManager, DIFRequest difRequest, String parameterName, String parameterValue, boolean doPrintParameterNames) throws Exception {
		// Trusted and workflow/authentication parameters are not sanitized
		if (HTTPSecurityConfiguration.getInstance().getXssParameterSanitization() && sanitizationManager != null && (difRequest == null || !difRequest.getTrustedParameters().contains(parameterName.toLowerCase()) && !"_formsubmitworkflowinstanceid".equals(parameterName) &&
				!"_formsubmitworkflowstateactionid".equals(parameterName) && !"redirecttoworkflowinstance".equals(parameterName) && !"wfHash".equals(parameterName) && !"workflowinstanceidhash".equals(parameterName) && !"_pass".equals(parameterName) && !"_user".equals(parameterName) && !parameterName.equalsIgnoreCase("userid"))) {
			//we don't want the \r's in the parameters.
			if (StringUtils.isNotBlank(parameterValue)) {
				// Carriage returns are removed before sanitizing, so "a\r\nb" becomes "a\nb";
				// blank values skip this step but are still passed to the sanitizer.
				parameterValue = parameterValue.replace("\r", "");
			}
			parameterValue = sanitizationManager.sanitizeParameter(parameterValue, doPrintParameterNames);
		}

		// The value comes back unchanged when XSS sanitization is off, the manager is null, or the
		// name is trusted or exempt.
		return parameterValue;
	}

	/**
	 * Obtain a sanitized view parameter value
	 * @param sanitizationManager
	 * @param difRequest
	 * @param parameterName
	 * @param parameterValue
	 * @param doPrintParameterNames
	 * @return
	 */
	public static String getSanitizedViewValue(ParameterSanitizationManager sanitizationManager, DIFRequest difRequest, String parameterName, String parameterValue, boolean doPrintParameterNames) {
		// Trusted parameters are not sanitized
		if (HTTPSecurityConfiguration.getInstance().getXssParameterSanitization() && sanitizationManager != null && (difRequest == null || !difRequest.getTrustedParameters().contains(parameterName.toLowerCase()))) {
			// Unlike parameter values, view values are exempted only by the trusted list, and
			// carriage returns are kept.
			parameterValue = sanitizationManager.sanitizeViewValue(parameterValue, doPrintParameterNames);
		}

		return parameterValue;
	}
	
	/**
	 * Obtain a sanitized parameter value
	 * @param difRequest
	 * @param parameterName
	 * @param parameterValue
	 * @param doPrintParameterNames
	 * @return
	 * @throws Exception
	 */
	public static String getSanitizedParameterValue(DIFRequest difRequest, String parameterName, String parameterValue, boolean doPrintParameterNames) throws Exception {

		// A new manager per call, for callers that do not hold one; translateRequest instead
		// reuses a single manager for the whole request.
		ParameterSanitizationManager sanitizationManager = ParameterSanitizationManager.getNewInstance();

		return getSanitizedParameterValue(sanitizationManager, difRequest, parameterName, parameterValue, doPrintParameterNames);
	}

	/**
	 * Captured once at construction; some methods still read the configuration singleton directly.
	 */
	private final HTTPControllerConfiguration config;

	/**
	 * Session management component
	 */
	private ISessionManager sessionManager;

	/**
	 * Injected constructor; the session manager it stores is what translateRequest uses to look up
	 * and create sessions.
	 */
	@Inject
	public ChALHTTPImpl(ISessionManager sessionManager, IConfigurations configurations) throws Exception {
		this.sessionManager = sessionManager;
		this.config = HTTPControllerConfiguration.getInstance();
	}

	/**
	 * Builds the client descriptor from the WebBrowserInfo parse of the request and copies every
	 * cookie into both the attributes and the original-attribute snapshot, which publish later
	 * checks to decide which cookies to send back.
	 */
	@Override
	protected ClientDescriptor getClientDescriptor(HttpServletRequest originalRequest) throws ControllerException {

		ClientDescriptor client = null;
		WebBrowserInfo browserInfo = null;

		try {

			client = new ClientDescriptor();
			browserInfo = new WebBrowserInfo(originalRequest);
			client.setHardware(browserInfo.getOS());
			client.setName(browserInfo.getName());
			client.setSoftware(browserInfo.getName());
			client.setVendor(browserInfo.getCompany());
			client.setVersion(browserInfo.getVersion());
			client.addAttribute(BROWSER_MAIN_VERSION_TAG, browserInfo.getMainVersion());
			client.addAttribute(BROWSER_MINOR_VERSION_TAG, browserInfo.getMinorVersion());
			client.addAttribute(BROWSER_LANGUAGE_TAG, browserInfo.getLanguage());
			client.addAttribute(BROWSER_LOCALE_TAG, browserInfo.getLocale());
			client.addAttribute("ClientRemoteAddress", browserInfo.getRemoteAddr());
			client.setClientSupportedLanguages(browserInfo.getClientSupportedLanguages());
			// A client counts as mobile only when the browser type equals the string "Mobile
			// Browser" exactly.
			client.setMobile(StringUtils.equals(browserInfo.getType(), MOBILE_BROWSER));

			// When compatible-browser validation is off, every client is marked as supported.
			if (HTTPControllerConfiguration.getInstance().getCompatibleBrowserValidation()) {
				client.setSupportedBrowser(browserInfo.isSupportedBrowser());
			} else {
				client.setSupportedBrowser(true);
			}

			// The servlet API returns null, not an empty array, when the request carries no
			// cookies.
			if (originalRequest.getCookies() != null) {
				for (Cookie cookie : originalRequest.getCookies()) {
					client.addAttribute(cookie.getName(), cookie.getValue());
					// This snapshot is the baseline for isOriginalAttributeModified in publish, so
					// an unchanged cookie is not written back.
					client.getOriginalRequestAttributes().put(cookie.getName(), cookie.getValue());
				}
			}

			return client;

		} catch (RuntimeException runtimeException) {
			// Only runtime failures are wrapped; the partial client and browser info are attached
			// for diagnosis and may be null.
			ControllerException controllerException = new ControllerException(ControllerExecutionStep.CHAL_CLIENT_AGENT_IDENTIFICATION, runtimeException);
			controllerException.addToExceptionContext("Original Request", originalRequest);
			controllerException.addToExceptionContext("Client Agent", client);
			controllerException.addToExceptionContext("Web Browser Info", browserInfo);
			throw controllerException;
		}
	}

	/**
	 * Publishes a DIF response: writes modified client attributes as cookies, sets the HTTP
	 * status, and always exposes the response under a request attribute, even when it has no
	 * request.
	 */
	@Override
	@Trace(metricName = "DIF:HTTPChAL:Publish", dispatcher = true)
	public void publish(IDIFResponse difResponse, HttpServletRequest originalRequest, HttpServletResponse finalResponse) {

		if (difResponse.getRequest() != null) {

			// Create cookies and add them to final response
			Map<String, Object> clientAttributes = difResponse.getRequest().getClient().getAttributes();
			for (String key : clientAttributes.keySet()) {
				// Browser-derived attributes and the session id cookie are never written back.
				if (!key.equals(BROWSER_MAIN_VERSION_TAG) && !key.equals(BROWSER_MINOR_VERSION_TAG) && !key.equals(BROWSER_LANGUAGE_TAG) && !key.equals(BROWSER_LOCALE_TAG) && !key.equals(JSESSIONID_TAG)) {
					if (difResponse.getRequest().getClient().isOriginalAttributeModified(key, clientAttributes.get(key))) {
						Object cookieValue = clientAttributes.get(key);
						// A null attribute value becomes a cookie with an empty value.
						if (cookieValue == null) {
							cookieValue = "";
						}
						Cookie cookie = new Cookie(key, cookieValue.toString());
						// 31536000 seconds is 365 days × 86400 seconds.
						cookie.setMaxAge(31536000); // Valid for 1 year
						cookie.setPath("/");
						finalResponse.addCookie(cookie);
					}
				}
			}
			// Set response status
			if (difResponse.getResponseStatus() != null) {
				if (difResponse.getResponseStatus().equals(DIFResponseStatus.SUCCESS)) {
					finalResponse.setStatus(HttpServletResponse.SC_OK);
				} else if (difResponse.getResponseStatus().equals(DIFResponseStatus.BAD_REQUEST)) {
					finalResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				} else if (difResponse.getResponseStatus().equals(DIFResponseStatus.FORBIDDEN)) {
					finalResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
				} else if (difResponse.getResponseStatus().equals(DIFResponseStatus.NOT_FOUND)) {
					finalResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
				} else if (difResponse.getResponseStatus().equals(DIFResponseStatus.UNAUTHORIZED)) {
					finalResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				} else if (difResponse.getResponseStatus().equals(DIFResponseStatus.METHOD_NOT_ALLOWED)) {
					finalResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				} else if (difResponse.getResponseStatus().equals(DIFResponseStatus.CONFLICT)) {
					finalResponse.setStatus(HttpServletResponse.SC_CONFLICT);
				} else if (difResponse.getResponseStatus().equals(DIFResponseStatus.INTERNAL_SERVER_ERROR)) {
					finalResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
		}

		// Set outside the request check, so it is stored for every response.
		originalRequest.setAttribute("DIFResponseAttribute", difResponse);
	}

	/**
	 * Tries to select an active language from the client's supported languages
	 * set. Returns the default system language if no match is found.
	 *
	 * @param clientSupportedLanguages
	 * @return
	 */
	private String selectActiveLanguage(List<String> clientSupportedLanguages) {

		String result = null;

		for (String language : clientSupportedLanguages) {
			if (messageManager.isLanguageSupported(language)) {
				result = language;
				break;
			}
		}

		if (result == null) {
			result = DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage();
		}

		return result;
	}

	/**
	 * Builds a DIFRequest from the servlet request. Stage, trusted names, flags, client, session
	 * and language are set first; then multipart content, plain parameters and attributes are
	 * added; last come the logout cleanup, the optional form-parameter discard and
	 * initializationComplete. Any exception inside the try is rethrown as a ControllerException.
	 */
	@Override
	@Trace(metricName = "DIF:HTTPChAL:Translate", dispatcher = true)
	public DIFRequest translateRequest(HttpServletRequest originalRequest) throws ControllerException {

		// Client attribute holding the user's chosen language; it comes in as a cookie through
		// getClientDescriptor and goes out again through publish.
		final String COOKIE_LANGUAGE_NAME = "ApplicationLanguageCookie";

		DIFRequest difRequest = null;
		IDIFSession session = null;
		// Used later to check whether a multi-valued parameter is declared as a string array on
		// the stage.
		IParameterManager parameterManager = DIFIoCRegistry.getRegistry().getImplementation(IParameterManager.class);

		RESTHttpServletRequestWrapper originalRequestWrapper = null;
		// The request must be a RESTHttpServletRequestWrapper; the cast runs before the try, so
		// another type surfaces as a ClassCastException rather than a ControllerException.
		originalRequestWrapper = (RESTHttpServletRequestWrapper) originalRequest;

		try {
			ParameterSanitizationManager sanitizationManager = ParameterSanitizationManager.getNewInstance();
			difRequest = new DIFRequest();

			//obtain the requested stage and format
			String stageID = originalRequest.getParameter("stage");
			String format = originalRequest.getParameter("format");

			if (stageID != null && !"".equals(stageID)) {
				// The trusted list is still empty here, so the stage id is always sanitized,
				// without printing the name.
				stageID = getSanitizedParameterValue(sanitizationManager, difRequest, "stage", stageID, false);
			} else {
				// A missing or empty stage parameter falls back to the configured home stage.
				stageID = config.getHomeStageID();
			}

			difRequest.setStage(stageID);

			// add the stage trusted parameters to the request
			IStage stage = DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class).getStage(stageID);
			// An unknown stage id yields null, which also means no stage-declared array parameters
			// are recognized below.
			if (stage != null) {
				difRequest.getTrustedParameters().addAll(stage.getTrustedParameters());
			}
			// Every registered trusted-parameter provider adds its names before any value is
			// sanitized, because the sanitizing helpers check this list.
			List<IDIFTrustedParameters> trustedParametersList = DIFIoCRegistry.getRegistry().getImplementations(IDIFTrustedParameters.class);
			if (trustedParametersList != null && trustedParametersList.size() > 0) {
				for (IDIFTrustedParameters trustedParameters : trustedParametersList) {
					if (trustedParameters != null) {
						difRequest.getTrustedParameters().addAll(trustedParameters.getTrustedParameters());
					}
				}
			}

			difRequest.setFormat(format);
			// Boolean.parseBoolean is true only for "true", ignoring case; absent or other values
			// give false. The same holds for the mode flags below.
			difRequest.setComponentMode(Boolean.parseBoolean(originalRequest.getParameter("component_mode")));

			// Check if the embeddedModeKey parameter matches the EmbeddedModeKey
			// configuration
			Boolean isEmbeddedMode = null;
			String embeddedModeKey = originalRequest.getParameter("embeddedModeKey");
			// Consider to be in embedded mode only when both values are filled in
			if (StringUtils.isNotBlank(embeddedModeKey) && StringUtils.isNotBlank(HTTPSecurityConfiguration.getInstance().getEmbeddedModeKey())) {
				// The configured key is a comma list with whitespace around the commas ignored;
				// "k1 , k2" gives [k1, k2], so a request key "k2" sets embedded mode true, while
				// any other non-blank key sets it explicitly false.
				List<String> embeddedModeKeys = Arrays.asList(HTTPSecurityConfiguration.getInstance().getEmbeddedModeKey().split("\\s*,\\s*"));
				isEmbeddedMode = embeddedModeKeys.contains(embeddedModeKey);
			}
			// AJAX mode is on if the wrapper detects an AJAX call or the ajax_mode parameter says
			// so.
			difRequest.setAjaxMode(originalRequestWrapper.isAJAX() || Boolean.parseBoolean(originalRequest.getParameter("ajax_mode")));
			difRequest.setBackRequest(Boolean.parseBoolean(originalRequest.getParameter("isBackRequest")));
			difRequest.setRestCall(Boolean.parseBoolean(originalRequest.getParameter("rest_call")));
			difRequest.setPopupMode(Boolean.parseBoolean(originalRequest.getParameter("popup_mode")));
			difRequest.setHelpMode(Boolean.parseBoolean(originalRequest.getParameter("help_mode")));
            difRequest.setTemplateMode(Boolean.parseBoolean(originalRequest.getParameter("template_mode")));
			difRequest.addAttribute("clientValidationsAttributeId", originalRequest.getAttribute("clientValidationsAttributeId"));
			difRequest.addAttribute("originalRequest", originalRequest);

			IDIFResponse mainDIFResponse = (IDIFResponse) originalRequest.getAttribute("mainResponseObject");
			// When a main response is attached to the request, its storage area id is carried into
			// this request; that response must have a request.
			if (mainDIFResponse != null) {
				Object mainStorageAreaID = mainDIFResponse.getRequest().getParameter("sessionpersistentstagestorageareauniqueid");
				if (mainStorageAreaID != null) {
					difRequest.addParameter("sessionpersistentstagestorageareauniqueid", mainStorageAreaID);
				}
			}

			// Obtain the client descriptor reference
			ClientDescriptor clientDescriptor = getClientDescriptor(originalRequest);
			difRequest.setClient(clientDescriptor);
			// Create the session and add it to the request
			boolean sessionHasTimedOut = false;
			// The existing session's timeout state is read before createSession is called for the
			// same id; the flag later decides whether an uploaded body is discarded.
			session = sessionManager.getSession(HttpUtils.buildSessionId(originalRequest.getSession()));
			if (session != null) {
				sessionHasTimedOut = session.hasTimedOut();
			}
			session = sessionManager.createSession(HttpUtils.buildSessionId(originalRequest.getSession()));

			// define session language, session language can be defined by cookie parameter , ignore browser default
			// language or by browser default language
			if (session.getLanguage() == null) {
				if ((difRequest.getClient().getAttribute(COOKIE_LANGUAGE_NAME) != null) && !Boolean.TRUE.equals(PresentationConfiguration.getInstance().getIgnoreBrowserDefaultLanguage())) {
					session.setLanguage(difRequest.getClient().getAttribute(COOKIE_LANGUAGE_NAME).toString());
				} else if (PresentationConfiguration.getInstance().getIgnoreBrowserDefaultLanguage() != null && PresentationConfiguration.getInstance().getIgnoreBrowserDefaultLanguage()) {
					session.setLanguage(DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage());
				} else {
					session.setLanguage(selectActiveLanguage(clientDescriptor.getClientSupportedLanguages()));
				}
			}

			// Check if the user wants to change the language
			String language = originalRequest.getParameter("language");
			// A supported language parameter overrides the session language and updates the cookie
			// attribute, which publish then sends as a cookie; unsupported values are ignored.
			if (language != null && messageManager.isLanguageSupported(language)) {
				// Cookie only needs to be updated when user changes language
				difRequest.getClient().addAttribute(COOKIE_LANGUAGE_NAME, language);
				session.setLanguage(language);
			}

			// Add embedded mode to the session
			if (isEmbeddedMode != null) {
				session.addAttribute("isEmbeddedMode", isEmbeddedMode);
				difRequest.setEmbeddedMode(isEmbeddedMode);
			} else {
				isEmbeddedMode = (Boolean) session.getAttribute("isEmbeddedMode");
				if (isEmbeddedMode != null) {
					difRequest.setEmbeddedMode(isEmbeddedMode);
				}
			}

			// Check webui_mode
			String webUIMode = originalRequest.getParameter("webui_mode");

			// Check webui_debug_mode
			String webUIDebugMode = originalRequest.getParameter("webui_debug_mode");

			// Check webui_use_messages_cache
			String webUIMessageCacheMode = originalRequest.getParameter("webui_use_messages_cache");

			// Check webui_compat_mode
			String webUICompatMode = originalRequest.getParameter("webui_compat_mode");

			// Check logme
			String logMe = originalRequest.getParameter("logme");

			// Check logmodel
			String logModel = originalRequest.getParameter("logmodel");

			// Check logperformance
			String logPerformance = originalRequest.getParameter("logperformance");

			// Check webui_ide_mode
			String ideMode = originalRequest.getParameter("webui_ide_mode");

			// Log me ?
			if (!difRequest.isTemplateMode() && !difRequest.isComponentMode() && StringUtils.isNotBlank(logMe)) {
				boolean active = "on".equalsIgnoreCase(logMe);
				if (active) {
					DIFLoggerInterceptorImpl.addStageToInterpectList(stageID);
				} else {
					DIFLoggerInterceptorImpl.removeStageFromInterpectList(stageID);
				}
			}

			// Performance analysis ?
			if (!difRequest.isTemplateMode() && !difRequest.isComponentMode() && StringUtils.isNotBlank(logPerformance)) {
				PerformanceManager.getMetrics().setPerformanceMonitoringEnabled(session, "on".equalsIgnoreCase(logPerformance));
			}

			// Log model ? Only active on developer configs, as it is stored in the configuration
			if (DIFStartupConfiguration.getDeveloperMode() && !difRequest.isTemplateMode() && !difRequest.isComponentMode() && StringUtils.isNotBlank(logModel)) {
				boolean active = "on".equalsIgnoreCase(logModel);
				if (active) {
					LoggingConfiguration.getInstance().setDebugModel(true);
					DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).writeConfiguration(LoggingConfiguration.getInstance());
				} else {
					LoggingConfiguration.getInstance().setDebugModel(false);
					DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).writeConfiguration(LoggingConfiguration.getInstance());
				}
			}

			// IDE mode, only active on developer configs
			if (DIFStartupConfiguration.getDeveloperMode() && StringUtils.isNotBlank(ideMode)) {
				session.addAttribute("webui_ide_mode", ideMode);
			}

			// These web UI values are stored in the session, so they stay in effect for later
			// requests until a new value is sent.
			if (StringUtils.isNotBlank(webUIMode)) {
				session.addAttribute("webui_mode", webUIMode);
			}

			if (StringUtils.isNotBlank(webUIDebugMode)) {
				session.addAttribute("webui_debug_mode", webUIDebugMode);
			}

			if (StringUtils.isNotBlank(webUICompatMode)) {
				session.addAttribute("webui_compat_mode", webUICompatMode);
			}

			// In developer mode, "refresh" reloads the message cache, and any other value sets the
			// cache flag through parseBoolean, so "yes" disables it just as "false" does.
			if (StringUtils.isNotBlank(webUIMessageCacheMode) && DIFStartupConfiguration.getDeveloperMode()) {
				if ("refresh".equalsIgnoreCase(webUIMessageCacheMode)) {
					DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class).refreshCache();
				} else {
					DIFStartupConfiguration.setUseMessagesCache(Boolean.parseBoolean(webUIMessageCacheMode));
				}
			}

			// The session is attached only after all session-level settings are applied.
			difRequest.setSession(session);

			// add all the parameters coming from any existing form - every form
			// element has a field correspondent to them, so they will be read
			// later in the flow
			String allFormFields = originalRequest.getParameter("_formfieldnames");

			// Each name listed in _formfieldnames is registered with a null value, so listed
			// fields that were not submitted still appear as parameters.
			if (StringUtils.isNotBlank(allFormFields)) {

				String[] fields = allFormFields.split(",");

				for (String fieldName : fields) {
					// Passing a null request makes the name always sanitized, with the field name
					// given as the value to clean.
					String sanitizedFieldName = getSanitizedParameterValue(sanitizationManager, null, null, fieldName);

					difRequest.addParameter(sanitizedFieldName, null, false);
				}
			}

			// Get the uploaded file from the end-user and persist it to the
			// request
			boolean discardMultiPart = (originalRequest.getAttribute("discardMultiPart") != null) && ((Boolean) originalRequest.getAttribute("discardMultiPart")).booleanValue();
			if (!discardMultiPart && ServletFileUpload.isMultipartContent(originalRequest)) {
				// discard if session has timed out
				if (sessionHasTimedOut) {
					originalRequest.setAttribute("discardMultiPart", true);
				} else {
					// if components mode is active, we discard the file upload
					// and get all the parameters from the main request, for this
					// stage
					if (difRequest.isComponentMode()) {
						IDIFResponse mainResponse = (IDIFResponse) originalRequest.getAttribute("mainResponseObject");
						if (mainResponse != null) {
							for (Map.Entry<String, Object> paramEntry : mainResponse.getRequest().getParameters().entrySet()) {
								if (!difRequest.getParameters().containsKey(paramEntry.getKey())) {
									difRequest.addParameter(paramEntry.getKey(), paramEntry.getValue());
								}
							}
						}
					} else {
						// discard file upload and keep going with the flow - we
						// want to get all the parameters and process them
						Object discardFileUploadParameter = originalRequest.getParameter(DISCARD_FILE_UPLOAD);
						// The discard parameter is read with getParameter, and only a value that
						// parses as true skips the parse.
						boolean discardFile = discardFileUploadParameter != null && Boolean.parseBoolean(StringUtils.toStringOrNull(discardFileUploadParameter));
						if (!discardFile) {
							DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
							ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);
							// parseRequest reads the whole request input stream, which can be
							// consumed only once.
							List<FileItem> fileItemsList = servletFileUpload.parseRequest(originalRequest);

							// if there is no file to upload - just process all
							// fields
							String parameterName = null;
							String parameterValue = null;

							String originalFileName = null;
							byte[] content = null;

							for (FileItem fileItem : fileItemsList) {
								if (fileItem.isFormField()) {
									parameterName = fileItem.getFieldName();
									// Form fields are decoded with the configured charset; empty
									// values are not added at all.
									parameterValue = fileItem.getString(HTTPControllerConfiguration.getInstance().getCharset());
									if (parameterValue != null && !"".equals(parameterValue)) {
										difRequest.addParameter(parameterName, getSanitizedParameterValue(sanitizationManager, difRequest, parameterName, parameterValue));
									}
								} else {
									// it's a file to handle
									if (fileItem.getSize() != 0) {
										parameterName = fileItem.getFieldName();
										content = fileItem.get();
										// getName strips any directory part sent by the browser,
										// so "C:\docs\a.pdf" becomes "a.pdf".
										originalFileName = FilenameUtils.getName(fileItem.getName());

										DocumentRepositoryEntry doc = new DocumentRepositoryEntry();
										doc.setName(parameterName);
										doc.setFileName(originalFileName);
										doc.calculateMimeType();
										doc.setBytes(content);

										// the file category is set to the stage default one
										doc.setCategoryID(DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class).getCategoryIDForContext(Entity.STAGE, stageID));
										// The creator is set only for a logged-in session.
										if (session.isLogged()) {
											doc.setCreatorID(session.getUser().getID());
										}

										difRequest.addParameter(parameterName, doc);

										// an AJAX upload (the "files" path) also hands the file and its uuid to JSONFileUploadResponse
										if (originalRequestWrapper.isAJAX()) {
											String uuid = UUID.randomUUID().toString();
											// Each upload gets its own directory named by a random
											// UUID under java.io.tmpdir, e.g.
											// <tmpdir>/<uuid>/a.pdf, so files with the same name
											// do not collide.
											File file = new File(new File(System.getProperty("java.io.tmpdir"), uuid), originalFileName);
											// The UUID directory is new, so it must be created
											// before writing.
											file.getParentFile().mkdirs();
											fileItem.write(file);
											difRequest.addParameter(JSONFileUploadResponse.FILE_ATTRIBUTE_ID, file);
											difRequest.addParameter(JSONFileUploadResponse.UUID_ATTRIBUTE_ID, uuid);
										}
									}

								}
							}

							// Marks the request as a multipart DIF form when any form-submit
							// marker was among the parsed fields.
							if (difRequest.getParameter("_formsubmitstage") != null || difRequest.getParameter("_formsubmitname") != null || difRequest.getParameter("_formfieldnames") != null) {
								difRequest.addAttribute("multiPartDifForm", "true");
							}
						}

					}

				}

			}



			String parameterName;

			// Process each parameter, adding it to the request - only standard
			// request parameters
			Enumeration<?> parameterNames = originalRequest.getParameterNames();
			if (parameterNames != null) {
				while (parameterNames.hasMoreElements()) {
					parameterName = (String) parameterNames.nextElement();
					Object parameterValue = originalRequest.getParameterMap().get(parameterName);

					// add other param name characters like *, must be sanitized
					parameterName = sanitizationManager.sanitizeParameter(parameterName, false);

					if (parameterValue == null) {
						difRequest.addParameter(parameterName, null);
					} else {
						// For a multi-valued parameter, a stage-declared string array keeps every
						// value as one comma-separated string (ids=1&ids=2 keeps both), while any
						// other parameter keeps only the first value ("1").
						if (parameterValue instanceof Object[]) {
							IParameter stageParameter = null;
							if (stage != null) {
								stageParameter = parameterManager.getParameters(stage).getParameter(parameterName);
							}

							// string array parameters keep all values, comma separated
							if (stageParameter != null && stageParameter instanceof StringArrayParameter) {
								List<String> arrayValues = new ArrayList<String>();
								for (Object arrayValue : (Object[]) parameterValue) {
									arrayValues.add(StringUtils.toStringOrNull(arrayValue));
								}
								parameterValue = CollectionUtils.listToCommaSeparatedString(arrayValues);
							} else {
								parameterValue = ((Object[]) parameterValue)[0];
							}
						}

						boolean isString = parameterValue instanceof String;

						String parameterValueAsString = StringUtils.toStringOrNull(parameterValue);

						if (isString) {
							// Empty strings and the literal "null", in any case, are stored as
							// null; other strings are sanitized.
							if (StringUtils.isNotEmpty(parameterValueAsString) && !"null".equalsIgnoreCase(parameterValueAsString)) {
								difRequest.addParameter(parameterName, getSanitizedParameterValue(sanitizationManager, difRequest, parameterName, parameterValueAsString));
							} else {
								difRequest.addParameter(parameterName, null);
							}
						} else {
							// Non-string values are stored as they are, without sanitization.
							difRequest.addParameter(parameterName, parameterValue);
						}
					}
				}
			}

			// Process each attribute, adding it to the request
			Enumeration<?> attributeNames = originalRequest.getAttributeNames();
			if (attributeNames != null) {
				while (attributeNames.hasMoreElements()) {
					String attributeName = (String) attributeNames.nextElement();
					difRequest.addAttribute(attributeName, originalRequest.getAttribute(attributeName));
				}
			}

			// On logout, delete the user preferences session object
			if ("true".equals(difRequest.getParameter("logoutparam"))) {
				// On logout, the user preferences object is removed from the HTTP session.
				originalRequest.getSession().removeAttribute("NetpaUserPreferencesSession");
			}

			// check if an earlier call to "FormSubmit" indicated to discard all
			// parameters on the current request.. and discard parameters if
			// needed
			Object mustDiscardFormParameters = originalRequest.getAttribute("_formsubmitMustDiscardParameters");
			// A flag stored by an earlier form submit clears the form-submit parameters after they
			// have all been added.
			if (mustDiscardFormParameters != null && Boolean.valueOf(mustDiscardFormParameters.toString())) {
				difRequest.clearFormSubmitParameters();
			}

			// Called last, after every parameter and attribute has been added.
			difRequest.initializationComplete();

			return difRequest;

		} catch (Exception exception) {
			// Any failure is wrapped with the partial DIF request and session, either of which may
			// be null, to aid diagnosis.
			ControllerException controllerException = new ControllerException(ControllerExecutionStep.CHAL_TRANSLATE_REQUEST, exception);
			controllerException.addToExceptionContext("Original Request", originalRequest);
			controllerException.addToExceptionContext("DIF request", difRequest);
			controllerException.addToExceptionContext("DIF Session", session);
			throw controllerException;
		}
	}

	/**
	 * HTTP requests are never rejected at this step.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest originalRequest) throws ControllerException {
		return true;
	}

}
