package pt.bratevex.dif.listeners;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.AbstractDIFDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.controller.interfaces.IDispatcherErrorHandler;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.listeners.objects.RESTHttpServletRequestWrapper;
import pt.bratevex.dif.presentation.renderers.interfaces.IViewServletRenderer;
import pt.bratevex.dif.utils.security.configuration.HTTPSecurityConfiguration;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * The servlet of the stage requests ("page", "ajax" and "files" paths). Each request is wrapped so
 * that its REST path gives its parameters, served through the HTTP channel, and its view rendered
 * by the renderer bound under the view's engine. When that fails, the error handler's answer is
 * rendered instead.
 */
public class HttpListener extends AbstractRESTfullHttpListener {

	private static final long serialVersionUID = -2316404925137581236L;

	/**
	 * Looked up once when the servlet is instantiated, under the id "http".
	 */
	protected IDispatcherErrorHandler errorHandler = DIFIoCRegistry.getRegistry().getImplementation(IDispatcherErrorHandler.class, "http");

	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws ServletException, IOException, ConfigurationException {
		IDIFResponse response = null;
		try {
			response = httpChal.serve(req, resp, restAction);
			render(response, req, resp);
			// Cleanup runs after rendering, so a render failure takes the error path and gets that
			// path's cleanup instead.
			AbstractDIFDispatcher.performCleanup(null, true);
		} catch (Exception exception) {
			try {
				// A cleanup failure is only printed, so the error response is still sent.
				AbstractDIFDispatcher.performCleanup(null, false);
			} catch (ControllerException e) {
				e.printStackTrace();
			}
			// This is null when serve itself threw; when render failed, the served request is
			// still available.
			IDIFRequest difRequest = response == null ? null : response.getRequest();
			response = errorHandler.getDefaultErrorResponse(difRequest, exception);
			// Any exception from here on is not caught and reaches the servlet container.
			httpChal.publish(response, req, resp);
			render(response, req, resp);
		}
	}

	private void render(IDIFResponse response, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, ConfigurationException {
		// A response with no view renders nothing here.
		if (response.getView() != null) {
			DIFIoCRegistry.getRegistry().getImplementation(IViewServletRenderer.class, response.getView().getEngine()).renderView(response, getServletContext(), req, resp);
		}
	}

	/**
	 * Wraps the request and applies the configured HTTP security headers before the request is
	 * processed.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The request is wrapped before super.service so the doGet/doPost handlers see the REST
		// parameters.
		RESTHttpServletRequestWrapper request = new RESTHttpServletRequestWrapper(req, getInitParameter("servletAlias"));
		request.processRESTParameters();
		// Headers are applied before any output is written, so a committed response cannot drop
		// them.
		HTTPSecurityConfiguration.getInstance().applyHTTPSecurityHeaders(resp);
		super.service(request, resp);
	}
}
