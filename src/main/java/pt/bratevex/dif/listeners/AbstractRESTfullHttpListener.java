package pt.bratevex.dif.listeners;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.interfaces.IChAL;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * <p>
 * Base servlet that dispatches every supported HTTP method to a single request processing method.
 * </p>
 */
public abstract class AbstractRESTfullHttpListener extends HttpServlet {

    private static final long serialVersionUID = 1308752358426404726L;

    /**
     * Resolved once per servlet instance, when the container creates it, from the IoC registry
     * under the "http" key; subclasses share this field.
     */
    protected IChAL<HttpServletRequest, HttpServletResponse> httpChal = (IChAL<HttpServletRequest, HttpServletResponse>) DIFIoCRegistry.getRegistry().getImplementation(IChAL.class, "http");

    /**
     * @see javax.servlet.http.HttpServlet#doDelete(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected final void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // The HttpServlet method signatures allow only ServletException and IOException, so a
        // ConfigurationException is wrapped. The same applies to the other three handlers.
        try {
            // These handlers are final, so subclasses handle DELETE, GET, POST and PUT only
            // through processRequest. HEAD still reaches processRequest because HttpServlet's
            // default doHead calls doGet.
            processRequest(req, resp, RESTAction.DELETE);
        } catch (ConfigurationException e) {
            throw new ServletException(e);
        }
    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {
            processRequest(req, resp, RESTAction.GET);
        } catch (ConfigurationException e) {
            throw new ServletException(e);
        }
    }

    /**
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {
            processRequest(req, resp, RESTAction.POST);
        } catch (ConfigurationException e) {
            throw new ServletException(e);
        }
    }

    /**
     * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected final void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {
            processRequest(req, resp, RESTAction.PUT);
        } catch (ConfigurationException e) {
            throw new ServletException(e);
        }
    }

    /**
     * <p>
     * Method used to process the request sent by the client.
     * </p>
     * 
     * @param req
     *            The {@link HttpServletRequest} object built from the client
     *            settings sent
     * @param resp
     *            The {@link HttpServletResponse} object ready to output data
     * @param restAction
     *            The {@link RESTAction} illustrating the HTTP method used in the
     *            request
     * 
     * @throws ServletException
     *             If any problem occurs during the request processing
     * @throws IOException
     *             If an un-checked IO error occurs.
     * @throws ConfigurationException
     *             If a configuration error occurs
     */
    @SuppressWarnings("unchecked")
    protected abstract void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws ServletException, IOException,ConfigurationException ;

}
