package pt.bratevex.dif.controller;

import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.controller.interfaces.IDispatcherErrorHandler;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.log.LogLevel;

/**
 * The base of a channel's error handler.
 */
public abstract class AbstractControllerErrorHandler implements IDispatcherErrorHandler {

	public abstract IDIFResponse getDefaultErrorResponse(IDIFRequest originalRequest, Exception exception);

	/**
	 * Adds the original request and the exception to the response's results, and logs the
	 * exception.
	 */
	protected IDIFResponse responseWithContext(IDIFResponse response, IDIFRequest originalRequest, Exception exception) {
		// Logged at ERROR before the response is filled.
		DIFLogger.getLogger().log(LogLevel.ERROR, exception);
		// Keeps a request the response already has.
		if (response.getRequest() == null) {
			response.setRequest(originalRequest);
		}
		response.addStageResult("Original Request", originalRequest);
		response.addStageResult("Exception", exception);
		return response;
	}
}
