package pt.bratevex.dif.controller.objects;

/**
 * The HTTP method of a request.
 */
public enum RESTAction {
	/**
	 * Tells IChAL.serve the HTTP method of the request.
	 */
	DELETE, GET, POST, PUT
}
