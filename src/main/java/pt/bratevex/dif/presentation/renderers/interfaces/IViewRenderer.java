/*
 * Contract that renders a view from an IDIFResponse and returns a boolean result.
 */
package pt.bratevex.dif.presentation.renderers.interfaces;

import pt.bratevex.dif.controller.interfaces.IDIFResponse;

public interface IViewRenderer {
	
	public boolean renderView(IDIFResponse response);
	
}
