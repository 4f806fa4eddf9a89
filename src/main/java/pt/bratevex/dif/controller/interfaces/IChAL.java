package pt.bratevex.dif.controller.interfaces;

import pt.bratevex.dif.controller.objects.DIFRequest;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.exception.controller.ControllerException;

/**
 * The channel abstraction layer: turns a channel's request into a framework request, has it
 * dispatched and publishes the answer back to the channel.
 */
public interface IChAL<RequestType, ResponseType> {

	/**
	 * Runs after dispatching, as it needs the dispatcher's response.
	 */
	public void publish(IDIFResponse difResponse, RequestType originalRequest, ResponseType finalResponse);

	/**
	 * Serves one request end to end; restAction is its HTTP method.
	 */
	public IDIFResponse serve(RequestType originalRequest, ResponseType finalResponse, RESTAction restAction) throws ControllerException;

	/**
	 * The channel's first step, before anything is dispatched.
	 */
	public DIFRequest translateRequest(RequestType originalRequest) throws ControllerException;
}
