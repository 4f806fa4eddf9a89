package pt.bratevex.dif.servermanager;

import pt.bratevex.dif.exception.BusinessException;

/**
 * A failure while talking to or describing the servers of a cluster.
 */
public class ServerManagerException extends BusinessException {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Only wraps a cause; there is no constructor that takes a message alone.
	 */
	public ServerManagerException(Throwable cause) {
		super(cause);
	}
}
