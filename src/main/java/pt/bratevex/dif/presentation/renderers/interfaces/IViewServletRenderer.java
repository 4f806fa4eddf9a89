/*
 * Adds to the view renderer contract an overload taking the servlet context, request and response,
 * which may throw servlet, I/O or configuration exceptions; implementers must still supply the
 * one-argument form as well.
 */
package pt.bratevex.dif.presentation.renderers.interfaces;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.utils.config.ConfigurationException;

public interface IViewServletRenderer extends IViewRenderer {
	
	public boolean renderView(IDIFResponse response, ServletContext context, ServletRequest request, ServletResponse servletResponse) throws ServletException, IOException, ConfigurationException;
	
}
