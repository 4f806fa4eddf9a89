/*
 * Writes a stage response as a JSON body on an HTTP servlet response. The servlet-aware renderView
 * sets a JSON content type, no-cache and the default charset, then chooses the body from the stage
 * results: a "JSONRaw" value printed as-is, a "JSON" value passed to the builder, or else the
 * whole results map, pruned and extended with error details and a success flag.
 */
package pt.bratevex.dif.presentation.renderers.impl;

import com.newrelic.api.agent.Trace;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.http.JSONResponseBuilder;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.presentation.renderers.RendererConstants;
import pt.bratevex.dif.presentation.renderers.annotations.AllowedChannels;
import pt.bratevex.dif.presentation.renderers.interfaces.IViewServletRenderer;

@AllowedChannels("http")
public class ViewRendererJSONImpl implements IViewServletRenderer {

	/**
	 * Writes nothing and returns false, since this overload has no servlet response to write to.
	 */
	public boolean renderView(IDIFResponse response) {
		return false;
	}

	@Trace(metricName = "DIF:JSONViewRenderer", dispatcher = true)
	public boolean renderView(IDIFResponse response, ServletContext servletContext, ServletRequest request, ServletResponse servletResponse)
	    throws ServletException,
	        IOException {

		// The cast throws ClassCastException if the response is not an HTTP one.
		HttpServletResponse theResponse = (HttpServletResponse) servletResponse;
		String charset = RendererConstants.DEFAULT_CHARSET;
		theResponse.setContentType("text/json; charset=" + charset);
		theResponse.setHeader("Cache-Control", "no-cache");
		theResponse.setCharacterEncoding(charset);
		PrintWriter out = theResponse.getWriter();

		Map<String, Object> results = response.getStageResults();

		if (results.containsKey("JSONRaw")) {
			out.println(results.get("JSONRaw").toString());
		} else if (results.containsKey("JSON")) {
			out.println(JSONResponseBuilder.buildJSONResponse(results.get("JSON")));
		} else {

			// These removals change the stage results map itself, so later readers of that map no
			// longer see these entries.
			results.remove("Original Request");
			results.remove("Exception");

			if (response.getStageInstance().getParameterErrors().hasErrors()) {
				results.put("parameterErrors", response.getStageInstance().getParameterErrors().getAllParameterErrors());
			}

			if (response.getStageInstance().getAuthenticationError() != null) {
				results.put("authenticationError", response.getStageInstance().getAuthenticationError().getMessage());
			}

			// A success value already present is kept; otherwise it is true only with no
			// authentication error and no parameter errors, so one parameter error gives false.
			if (results.get("success") == null) {
				results.put("success", ((response.getStageInstance().getAuthenticationError() == null) && (!response.getStageInstance()
				    .getParameterErrors().hasErrors())));
			}

			out.println(JSONResponseBuilder.buildJSONResponse(results));
		}
		// Closing the writer ends the body, and true reports that the view was rendered.
		out.close();
		return true;
	}

}
