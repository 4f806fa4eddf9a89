package pt.bratevex.dif.controller.objects;

/**
 * The outcome of a request, published as an HTTP status by the channel.
 */
public enum DIFResponseStatus {
	/**
	 * SUCCESS is the only value that is not an error.
	 */
	BAD_REQUEST, CONFLICT, FORBIDDEN, INTERNAL_SERVER_ERROR, METHOD_NOT_ALLOWED, NOT_FOUND, SUCCESS, UNAUTHORIZED
}
