package pt.bratevex.dif.dem.interfaces;

import pt.bratevex.dif.exception.InternalFrameworkException;

/**
 * A module's API, initialized at startup in the order its order() gives.
 */
public interface IDIFAPI {

	public void initialize() throws InternalFrameworkException;

	/**
	 * Decides when this API is initialized relative to the other APIs at startup.
	 */
	public Integer order();
}
