package pt.bratevex.dif.controller.interfaces;

/**
 * Builds the answer to a request whose handling failed.
 */
public interface IDispatcherErrorHandler {

	/**
	 * Builds a new response from the failed request and its exception.
	 */
	public IDIFResponse getDefaultErrorResponse(IDIFRequest originalRequest, Exception exception);

}
