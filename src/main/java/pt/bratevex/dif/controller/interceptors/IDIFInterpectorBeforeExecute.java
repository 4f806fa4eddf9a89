package pt.bratevex.dif.controller.interceptors;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

/**
 * Runs before each stage is executed.
 */
public interface IDIFInterpectorBeforeExecute {

	/**
	 * Declares no checked exception, so any failure here is unchecked.
	 */
	public void executeLogic(IDIFContext context);

}
