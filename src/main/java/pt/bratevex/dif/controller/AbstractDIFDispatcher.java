/*
 * Dispatches one request to its stage. It stores a new context in a thread-local and in a field,
 * authenticates, and then runs the requested stage in a loop that follows redirections up to a
 * limit. Each pass makes a new stage instance, checks authorization and executes it, handing any
 * ControllerException to the subclass's handleNonAuthorizedAccess. After the loop the view is
 * chosen, result messages are attached and the request is logged. performCleanup must be called
 * afterwards to clear the thread-local and the audit context.
 */
package pt.bratevex.dif.controller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorDispatcher;
import pt.bratevex.dif.controller.interceptors.IDIFInterpectorBeforeExecute;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.ControllerExecutionStep;
import pt.bratevex.dif.controller.objects.DIFContext;
import pt.bratevex.dif.controller.objects.DIFResponse;
import pt.bratevex.dif.controller.security.managers.IAuthenticationManager;
import pt.bratevex.dif.controller.security.managers.IAuthorizationManager;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.dem.interfaces.IStage;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.objects.EventType;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.dem.objects.ViewType;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorList;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrorType;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.AuditContext;
import pt.bratevex.dif.utils.logging.DIFLoggerInterceptorImpl;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;

/**
 * Runs the stage a request targets: logs the session in (parameters "_user" and "_pass") or out
 * ("logoutparam=true"), checks the stage's authorization, initializes the stage instance, runs the
 * interceptors and then the event the request names: a form submit ("_formsubmitname", after its
 * validation logic), a document or AJAX event ("_event"), or else the stage's @Execute. A stage
 * may redirect to another one, which then runs in the same request. The view is the stage's, the
 * JSON view in AJAX mode, or the document view for a document event.
 */
public abstract class AbstractDIFDispatcher implements IDIFDispatcher {

	/**
	 * Lets code that is not passed the context reach it while this thread dispatches; it is set in
	 * dispatch and cleared by performCleanup.
	 */
	private static final ThreadLocal<IDIFContext> currentContext = new ThreadLocal<IDIFContext>();

	/**
	 * The loop counts from zero and stops once the count reaches this value, so a chain of
	 * redirects runs at most eleven stages: the first plus ten redirections.
	 */
	private static final int MAX_REDIRECTIONS = 10;

	/**
	 * The start of the message of the exception for an unknown stage.
	 */
	public static final String STAGE_NOT_REGISTERED = "The stage is not registered in the DEM. Check the stage id.";

	/**
	 * @return the context of the request the current thread dispatches, or null
	 */
	public static IDIFContext getCurrentContext() {
		return currentContext.get();
	}

	/**
	 * Releases what the current thread kept for the request it served.
	 */
	public static void performCleanup(IDIFContext context, boolean success) throws ControllerException {
		currentContext.remove();
		AuditContext.clearCurrentThread();
	}

	private static String toStringOrNull(Object value) {
		// Blank values count as absent: "  " gives null, "abc" gives "abc".
		return StringUtils.isBlank(StringUtils.toStringOrNull(value)) ? null : value.toString();
	}

	/**
	 * Shared by every dispatch on this object; authenticate's interceptors read it, so dispatch
	 * sets it before calling authenticate.
	 */
	protected IDIFContext difContext;
	protected IAuthenticationManager theAuthenticationManager;
	protected IAuthorizationManager theAuthorizationManager;
	protected IConfigurations theConfigurations;
	protected IIdentityManager theIdentityManager;
	protected ISessionManager theSessionManager;

	public AbstractDIFDispatcher(IIdentityManager theIdentityManager, IAuthenticationManager theAuthenticationManager, IAuthorizationManager theAuthorizationManager,
			ISessionManager theSessionManager, IConfigurations theConfigurations) {
		this.theIdentityManager = theIdentityManager;
		this.theAuthenticationManager = theAuthenticationManager;
		this.theAuthorizationManager = theAuthorizationManager;
		this.theSessionManager = theSessionManager;
		this.theConfigurations = theConfigurations;
	}

	/**
	 * @return the authentication error, or null
	 */
	private Exception authenticate(IDIFRequest request) throws ControllerException {
		IDIFSession session = request.getSession();
		try {
			// Logout is checked before login, so a request with logoutparam=true and credentials
			// logs out and then in again.
			if ("true".equals(toStringOrNull(request.getParameter("logoutparam"))) && session.isLogged()) {
				theSessionManager.logOut(session.getSessionID());
				for (IDIFInterceptorDispatcher interceptor : DIFIoCRegistry.getRegistry().getImplementations(IDIFInterceptorDispatcher.class)) {
					interceptor.authenticationAfterLogout(difContext);
				}
			}
			String user = toStringOrNull(request.getParameter("_user"));
			String password = toStringOrNull(request.getParameter("_pass"));
			if (user != null && password != null) {
				// A rejected login is returned, not thrown, so the stages still run and each
				// instance gets the error; identity and configuration failures are thrown.
				if (theSessionManager.logIn(session.getSessionID(), user, password) == null) {
					return new ControllerException(ControllerExecutionStep.DISPATCHER_AUTHENTICATION, "Invalid user or password");
				}
				for (IDIFInterceptorDispatcher interceptor : DIFIoCRegistry.getRegistry().getImplementations(IDIFInterceptorDispatcher.class)) {
					interceptor.authenticationAfterLogin(difContext);
				}
			}
			return null;
		} catch (IdentityManagerException | ConfigurationException e) {
			throw new ControllerException(ControllerExecutionStep.DISPATCHER_AUTHENTICATION, e);
		}
	}

	public IDIFResponse dispatch(IDIFRequest request) throws ControllerException {
		DIFResponse response = new DIFResponse();
		response.setRequest(request);
		DIFContext context = new DIFContext(request, response);
		difContext = context;
		currentContext.set(context);

		Exception authenticationError = authenticate(request);
		ViewObject view = null;
		for (int redirections = 0;; redirections++) {
			IStage stage = DIFIoCRegistry.getRegistry().getImplementation(IDEMManager.class).getStage(request.getStage());
			if (stage == null) {
				throw new ControllerException(ControllerExecutionStep.DISPATCHER_STAGE_IDENTIFICATION, STAGE_NOT_REGISTERED + " (" + request.getStage() + ")");
			}
			IStageInstance stageInstance = stage.createInstance();
			// Each redirected stage gets a new instance, and the same authentication error is set
			// on each.
			stageInstance.setAuthenticationError(authenticationError);
			response.setStageInstance(stageInstance);
			try {
				if (!theAuthorizationManager.hasAccessUser(request.getSession().getUser(), stage)) {
					throw new ControllerException(ControllerExecutionStep.DISPATCHER_AUTHORIZATION, "Access to the stage " + stage.getID() + " is not authorized");
				}
				view = execute(stage, stageInstance, context);
			} catch (ControllerException exception) {
				// A failed authorization and any failure from execute both end up here; the
				// subclass decides which to handle and which to throw.
				try {
					handleNonAuthorizedAccess(stageInstance, exception);
				} catch (ConfigurationException e) {
					throw new ControllerException(ControllerExecutionStep.DISPATCHER_AUTHORIZATION, e);
				}
			}
			if (context.getRedirectTo() == null || redirections >= MAX_REDIRECTIONS) {
				break;
			}
			// Redirection changes the request's stage and clears the target, so the next pass
			// looks up the new stage.
			request.setStage(context.getRedirectTo());
			context.clearRedirection();
		}

		// A "DIF-DOC" stage result selects the docs view, which takes precedence over AJAX mode's
		// JSON view; only pages in neither mode are recorded in the navigation history.
		if (response.getStageResults().containsKey("DIF-DOC")) {
			view = new ViewObject("docs", ViewType.NORMAL, null, false);
		} else if (request.isAjaxMode()) {
			view = new ViewObject("json", ViewType.NORMAL, null, false);
		} else {
			NavigationHistoryImpl.recordPage(context, getParametersAsQueryString(request));
		}
		response.setView(view);
		// Result messages are added only when there are some.
		if (!context.getResultMessages().isEmpty()) {
			response.addStageResult("resultMessages", context.getResultMessages());
		}
		DIFLoggerInterceptorImpl.logRequest(request.getStage(), request.getParameters(), response.getStageResults());
		return response;
	}

	/**
	 * Initializes the stage instance and runs the event the request names.
	 */
	private ViewObject execute(IStage stage, IStageInstance stageInstance, DIFContext context) throws ControllerException {
		IDIFRequest request = context.getRequest();
		try {
			stageInstance.initialize(stage, context);
			for (IDIFInterpectorBeforeExecute interceptor : DIFIoCRegistry.getRegistry().getImplementations(IDIFInterpectorBeforeExecute.class)) {
				interceptor.executeLogic(context);
			}
			String form = toStringOrNull(request.getParameter("_formsubmitname"));
			String formStage = toStringOrNull(request.getParameter("_formsubmitstage"));
			String event = toStringOrNull(request.getParameter("_event"));

			// A form submit applies when no target stage is given or when it matches this stage's
			// id, ignoring case.
			if (form != null && (formStage == null || formStage.equalsIgnoreCase(stage.getID()))) {
				ViewObject view = null;
				// The submit event runs only when validation passes and no parameter has errors;
				// otherwise the default view is shown.
				if (validateForm(stage, stageInstance, context, form) && !stageInstance.getParameterErrors().hasErrors()) {
					view = stageInstance.callExecuteOnEventMethod(context, request.isAjaxMode() ? EventType.FORM_SUBMIT_AJAX_REQUEST : EventType.FORM_SUBMIT, form);
				}
				// Outside AJAX mode, and when no redirect was asked for, @Execute also runs after
				// the form handling, so the page has its data.
				if (!request.isAjaxMode() && context.getRedirectTo() == null) {
					stageInstance.runExecuteMethod();
				}
				return view == null ? stageInstance.getDefaultView() : view;
			} else if (event != null && stage.hasEvent(EventType.DOCUMENT_TYPE, event)) {
				return stageInstance.callExecuteOnEventMethod(context, EventType.DOCUMENT_TYPE, event);
			} else if (event != null && stage.hasEvent(EventType.AJAX_REQUEST, event)) {
				return stageInstance.callExecuteOnEventMethod(context, EventType.AJAX_REQUEST, event);
			}
			stageInstance.runExecuteMethod();
			return stageInstance.getDefaultView();
		} catch (ControllerException e) {
			throw e;
		} catch (Exception e) {
			// Failures other than ControllerException are wrapped with the stage id and the
			// request parameters.
			ControllerException exception = new ControllerException(ControllerExecutionStep.DISPATCHER_EXECUTE_STAGE, e);
			exception.addToExceptionContext("Stage", stage.getID());
			exception.addToExceptionContext("Parameters", request.getParameters());
			throw exception;
		}
	}

	private String getParametersAsQueryString(IDIFRequest request) {
		StringBuilder parameters = new StringBuilder();
		try {
			for (Map.Entry<String, Object> parameter : request.getParameters().entrySet()) {
				// Keeps only String values, and skips names starting with "_" as well as "stage".
				// For example, {a="1 2", _event="x", stage="s"} gives "a=1+2", because URLEncoder
				// writes a space as "+".
				if (parameter.getValue() instanceof String && !parameter.getKey().startsWith("_") && !"stage".equals(parameter.getKey())) {
					parameters.append(parameters.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append("=")
							.append(URLEncoder.encode((String) parameter.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return parameters.toString();
	}

	/**
	 * Handles a failure of the stage's authorization; other failures are thrown again.
	 */
	protected abstract void handleNonAuthorizedAccess(IStageInstance stageInstance, ControllerException exception) throws ControllerException, ConfigurationException;

	/**
	 * Runs the form's validation logic, if the stage has one. It fails the form by returning false or
	 * a map of field names to error messages, which become parameter errors.
	 */
	@SuppressWarnings("unchecked")
	private boolean validateForm(IStage stage, IStageInstance stageInstance, DIFContext context, String form) {
		// Forms without a validation event pass.
		if (!stage.hasEvent(EventType.FORM_VALIDATION, form)) {
			return true;
		}
		stageInstance.callEventMethod(context, EventType.FORM_VALIDATION, form);
		// The validation's result is taken out of the stage results, so it does not reach the
		// view. FALSE adds one error under the form's name. A nonempty map adds one error for each
		// key: {"email"="required"} puts "required" under "email". Anything else, including null
		// or an empty map, passes.
		Object result = context.getResponse().getStageResults().remove("result");
		if (Boolean.FALSE.equals(result)) {
			ParameterErrorList errors = new ParameterErrorList(null, null);
			errors.addError(new ParameterError("The form is not valid", ParameterErrorType.OTHER));
			stageInstance.getParameterErrors().addParameterErrors(form, errors);
			return false;
		} else if (result instanceof Map && !((Map<String, Object>) result).isEmpty()) {
			for (Map.Entry<String, Object> error : ((Map<String, Object>) result).entrySet()) {
				ParameterErrorList errors = new ParameterErrorList(null, null);
				errors.addError(new ParameterError(String.valueOf(error.getValue()), ParameterErrorType.OTHER));
				stageInstance.getParameterErrors().addParameterErrors(error.getKey(), errors);
			}
			return false;
		}
		return true;
	}
}
