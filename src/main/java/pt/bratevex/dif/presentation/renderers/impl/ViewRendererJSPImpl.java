/*
 * Servlet-side renderer that hands a view to a JSP through a request dispatcher forward. Before
 * forwarding, it puts the response's HTTP headers on the servlet response.
 */
package pt.bratevex.dif.presentation.renderers.impl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.presentation.renderers.annotations.AllowedChannels;
import pt.bratevex.dif.presentation.renderers.interfaces.IViewServletRenderer;

/**
 * Renders a view by forwarding to its JSP. The JSP finds the response under the request attribute
 * "DIFResponseAttribute" and the stage instance under "stage".
 */
@AllowedChannels("http")
public class ViewRendererJSPImpl implements IViewServletRenderer {

	/**
	 * Without servlet objects there is nowhere to forward, so this variant renders nothing and
	 * returns false.
	 */
	public boolean renderView(IDIFResponse response) {
		return false;
	}

	public boolean renderView(IDIFResponse response, ServletContext context, ServletRequest request, ServletResponse servletResponse) throws ServletException, IOException {
		// Headers are set before the forward because the JSP may commit the response. The cast
		// depends on this renderer being used only on the HTTP channel.
		for (Map.Entry<String, String> header : response.getHTTPHeaders().entrySet()) {
			((HttpServletResponse) servletResponse).setHeader(header.getKey(), header.getValue());
		}
		request.setAttribute("DIFResponseAttribute", response);
		request.setAttribute("stage", response.getStageInstance());
		String target = response.getView().getTarget();
		// getRequestDispatcher needs a path that starts with "/", so one is added when it is
		// missing. For example, "views/home.jsp" becomes "/views/home.jsp".
		context.getRequestDispatcher(target.startsWith("/") ? target : "/" + target).forward(request, servletResponse);
		return true;
	}
}
