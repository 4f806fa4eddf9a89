/*
 * Turns an exception raised while handling a request into an error response.
 * getDefaultErrorResponse picks the stage registered for the exception, or the configured dynamic
 * error stage. With a request that is not already at that stage, it re-dispatches the request
 * there through the "http" dispatcher. Otherwise, or when that dispatch throws, it builds a static
 * JSP error view. Both routes add the same X-Frame-Options header, and the caller's result is
 * marked BAD_REQUEST.
 */
package pt.bratevex.dif.controller.http;

import com.google.inject.Inject;

import pt.bratevex.dif.controller.AbstractControllerErrorHandler;
import pt.bratevex.dif.controller.ExceptionHandlers;
import pt.bratevex.dif.controller.interfaces.IDIFDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.controller.objects.DIFResponse;
import pt.bratevex.dif.controller.objects.DIFResponseStatus;
import pt.bratevex.dif.dem.objects.ViewObject;
import pt.bratevex.dif.dem.objects.ViewType;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;

public class DispatcherErrorHandlerHTTPImpl extends
		AbstractControllerErrorHandler {

	private final HTTPControllerConfiguration	config;
	/**
	 * Resolved from the IoC registry under the "http" key when the handler is built, and reused
	 * for every re-dispatch to an error stage.
	 */
	private final IDIFDispatcher				httpDispatcher	= DIFIoCRegistry
																		.getRegistry()
																		.getImplementation(
																				IDIFDispatcher.class,
																				"http");

	@Inject
	public DispatcherErrorHandlerHTTPImpl(IConfigurations configurations) throws Exception {
		this.config = HTTPControllerConfiguration.getInstance();
	}

	protected IDIFResponse buildDynamicErrorResponse(
			IDIFRequest originalrequest, String errorStageID, Exception exception) {
		IDIFRequest request = originalrequest;
		IDIFResponse response = null;
		if (errorStageID == null) {
			errorStageID = config.getDynamicErrorStageID();
		}
		// request and originalrequest are the same object, so this overwrites the stage of the
		// caller's request as well.
		request.setStage(errorStageID);
		if (exception instanceof ControllerException) {
			ControllerException controllerException = (ControllerException) exception;
			// A message starting with the unregistered-stage text sends the request to the
			// bad-stage stage instead of the chosen error stage.
			if (controllerException
					.getMessage()
					.startsWith(
							"The stage is not registered in the DEM. Check the stage id.")) {
				request.setStage(config.getBadStageStageID());
			}
		}
		try {
			response = httpDispatcher.dispatch(request);
		} catch (Exception e) {
			// If dispatching to the error stage throws, the static page is used, carrying the
			// first exception rather than the dispatch failure.
			response = buildStaticErrorResponse(originalrequest, exception);
		}
		response.addHTTPHeader("X-Frame-Options", "GOFORIT");
		return responseWithContext(response, originalrequest, exception);
	}

	protected IDIFResponse buildStaticErrorResponse(
			IDIFRequest originalRequest, Exception exception) {
		ViewObject view = new ViewObject("jsp", ViewType.ERROR,
				config.getStaticErrorPage(), false);
		IDIFResponse response = new DIFResponse();
		response.addHTTPHeader("X-Frame-Options", "GOFORIT");
		response.setView(view);
		// The request and exception are stored as stage results so the static page can read them.
		response.addStageResult("Original Request", originalRequest);
		response.addStageResult("Exception", exception);
		return response;
	}

	@Override
	public IDIFResponse getDefaultErrorResponse(IDIFRequest originalrequest,
			Exception exception) {

		IDIFResponse result = null;
		String errorStageID = ExceptionHandlers.getExceptionHandler(exception);
		// The exception is also kept on the request under this attribute before the route is
		// chosen.
		if (originalrequest != null)
			originalrequest.addAttribute("RaisedExceptionCaghtInHandler",
					exception);
		if (errorStageID == null)
			errorStageID = config.getDynamicErrorStageID();

		// For example, with no handler and the request already at "errorstage" by default,
		// re-dispatching would target the failing stage again, so the static page is used.
		if (originalrequest != null
				&& !errorStageID.equals(originalrequest.getStage())) {
			result = buildDynamicErrorResponse(originalrequest, errorStageID,
					exception);
		} else {
			// The static page gets no request here, even when one was given.
			result = buildStaticErrorResponse(null, exception);
		}

		result.setResponseStatus(DIFResponseStatus.BAD_REQUEST);

		return result;
	}
}
