/*
 * Serves one request for a channel. The request is checked and translated into a DIFRequest, which
 * carries the REST action as an attribute. The dispatcher bound under the channel's @Channel id
 * handles it, and any exception goes instead to the error handler bound under that id. The
 * response gets the request if it has none and is then published.
 */
package pt.bratevex.dif.controller;

import pt.bratevex.dif.controller.interfaces.IChAL;
import pt.bratevex.dif.controller.interfaces.IDIFDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.controller.interfaces.IDispatcherErrorHandler;
import pt.bratevex.dif.controller.objects.ClientDescriptor;
import pt.bratevex.dif.controller.objects.ControllerExecutionStep;
import pt.bratevex.dif.controller.objects.DIFRequest;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.controller.Channel;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/**
 * The base of a channel: serving a request validates it, translates it, has the channel's
 * dispatcher (the one bound under the channel's @Channel id) dispatch it, and publishes the
 * answer. When the dispatch fails, the channel's error handler builds the answer.
 */
public abstract class AbstractChAL<RequestType, ResponseType> implements IChAL<RequestType, ResponseType> {

	/**
	 * Resolved from the registry once, when the channel object is built.
	 */
	protected IMessageManager messageManager = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);

	protected abstract ClientDescriptor getClientDescriptor(RequestType originalRequest) throws ControllerException;

	private String getChannelID() {
		// Reads @Channel from the runtime class, so the concrete channel must carry it; otherwise
		// getAnnotation returns null and this throws a NullPointerException.
		return getClass().getAnnotation(Channel.class).value();
	}

	public IDIFResponse serve(RequestType originalRequest, ResponseType finalResponse, RESTAction restAction) throws ControllerException {
		if (!validateRequest(originalRequest)) {
			throw new ControllerException(ControllerExecutionStep.CHAL_VALIDATE_REQUEST, "The request is not valid for this channel");
		}
		DIFRequest difRequest = translateRequest(originalRequest);
		difRequest.addAttribute("restAction", restAction);
		IDIFResponse response;
		try {
			response = DIFIoCRegistry.getRegistry().getImplementation(IDIFDispatcher.class, getChannelID()).dispatch(difRequest);
		} catch (Exception exception) {
			// Any exception from the dispatch, not only a ControllerException, is turned into a
			// response by the error handler, so serve still publishes an answer.
			response = DIFIoCRegistry.getRegistry().getImplementation(IDispatcherErrorHandler.class, getChannelID()).getDefaultErrorResponse(difRequest, exception);
		}
		if (response.getRequest() == null) {
			response.setRequest(difRequest);
		}
		publish(response, originalRequest, finalResponse);
		return response;
	}

	protected abstract boolean validateRequest(RequestType originalRequest) throws ControllerException;
}
