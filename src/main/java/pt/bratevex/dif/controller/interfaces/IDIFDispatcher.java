package pt.bratevex.dif.controller.interfaces;

import pt.bratevex.dif.exception.controller.ControllerException;

/**
 * Runs the stage that a request targets.
 */
public interface IDIFDispatcher {

	/**
	 * Returns the answer to the request; its status tells success from failure.
	 */
	public IDIFResponse dispatch(IDIFRequest request) throws ControllerException;

}
