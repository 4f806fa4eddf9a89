/*
 * Serves pages and repository documents, and lets users in the "Administrators" group download a
 * server log file through the _log parameter. Each request first clears the per-thread session
 * cache, then either streams the log or checks whether it is a main request. Non-main requests go
 * to the parent listener; main ones are checked for docID authorization and rendered through a
 * view renderer picked from the IoC registry. Any failure becomes the error handler's default
 * error response, which is published and rendered.
 */
package pt.bratevex.dif.listeners;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.AbstractDIFDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.objects.DIFResponse;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.exception.controller.ControllerException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.renderers.interfaces.IViewServletRenderer;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.extensions.document.UnauthorizedDocumentAccess;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class DocumentListener extends HttpListener {

	private static final long							serialVersionUID			= 14857394857879979L;

	private IDocumentRepositoryManager							documentRepositoryManager	= null;
	private final ThreadLocal<IDIFSession>						session						= new ThreadLocal<IDIFSession>();
	private ISessionManager										sessionManager				= null;
	
	/**
	 * Looks the manager up in the IoC registry on the first call and keeps it for later calls;
	 * getSessionManager works the same way.
	 */
	protected IDocumentRepositoryManager getDocumentRepositoryManager() {
	    if (documentRepositoryManager == null) {
	        documentRepositoryManager = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
	    }
	    return documentRepositoryManager;	
	}
	
	/**
	 * The session is cached per request thread, as the requests on this instance run at the same
	 * time; processRequest clears it at the start of each request so a fresh one is built from
	 * that request's HTTP session.
	 */
	protected IDIFSession getSession(HttpServletRequest request) {
	    if (session.get() == null) {
	    	session.set(getSessionManager().createSession(HttpUtils.buildSessionId(request.getSession())));	
	    }
	    return session.get();
	}
	
	protected ISessionManager getSessionManager() {
		if (sessionManager == null) {
			sessionManager = DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class);
		}
		return sessionManager;	
	}
		
	/**
	 * A request is main only when it is in none of component, help or template mode;
	 * translateRequest may throw ControllerException, which processRequest catches and renders as
	 * an error.
	 */
	private boolean isMainRequest(HttpServletRequest request) throws ControllerException{
		IDIFRequest difRequest = httpChal.translateRequest(request);
		return (!difRequest.isComponentMode() && !difRequest.isHelpMode() && !difRequest.isTemplateMode());
	}	
					
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws ServletException, IOException, ConfigurationException {
			
		session.remove();
		req.setAttribute("clientValidationsAttributeId", false);
			
		// Any _log parameter, even an empty one, selects the log download and skips document
		// handling entirely.
		if (req.getParameter("_log") != null) {
			processServerLog(req, resp, restAction);
		} else {			
			
			IDIFResponse	response							= null;
			// The presence of docID alone marks a document-repository request, whatever its value.
			boolean			askedForDocumentInRepository		= req.getParameterMap().get("docID") != null; 
							
			try {
				
				// Component, help and template requests are handed to the parent listener
				// unchanged.
				if (!isMainRequest(req)) {
					
					super.processRequest(req, resp, restAction);
					
				} else {
																	
					boolean isAuthorizedInCurrentSession = false;					
					boolean isViewable = false;
					Long documentID = null;
										
					if (askedForDocumentInRepository) {
						
						// A non-numeric value such as "docID=abc" throws NumberFormatException
						// here, which the catch block turns into an error response.
						documentID								= Long.parseLong(req.getParameter("docID"));
						isAuthorizedInCurrentSession			= getDocumentRepositoryManager().isDocumentAuthorizedInCurrentSession(getSession(req), documentID);
						isViewable = false;
						if (isAuthorizedInCurrentSession) {
							
						    // A missing document leaves isViewable false, so the request falls
						    // through to the unauthorized branch.
						    DocumentRepositoryEntry document = getDocumentRepositoryManager().getDocument(documentID, true);
							if (document != null) {
								isViewable = getDocumentRepositoryManager().getDocument(documentID, true).isViewable();
							}
						}
					}
					
					if(!askedForDocumentInRepository || (isAuthorizedInCurrentSession && isViewable))
					{
						// Only requests without docID are served by the channel; a document
						// request keeps a null response here.
						if (!askedForDocumentInRepository) {
							response = httpChal.serve(req, resp, restAction);	
						}
					
						IViewServletRenderer renderer	= null;
						
						
						// A document request arrives with a null response, so it always uses the
						// "docs" renderer; a served request uses its view's engine, or "docs" when
						// it has no view.
						if (response == null || response.getView() == null) {						        
						    renderer = DIFIoCRegistry.getRegistry().getImplementation(IViewServletRenderer.class, "docs");
						} else {
							renderer = DIFIoCRegistry.getRegistry().getImplementation(IViewServletRenderer.class, response.getView().getEngine());
						}
						
						// The renderer needs a response that carries the translated request, so
						// document requests get an empty DIFResponse built here.
						if (response == null) {
							response = new DIFResponse();
							response.setRequest(httpChal.translateRequest(req));
						}
						
						renderer.renderView(response, getServletContext(), req, resp);
							
						// Cleanup runs with true only after a successful render; the catch block
						// runs it with false.
						AbstractDIFDispatcher.performCleanup(null, true);
					}
					else
					{
						// A denied request gets the plain exception; an authorized but
						// non-viewable document gets the "not viewable" message instead.
						UnauthorizedDocumentAccess unauthorizedException = new UnauthorizedDocumentAccess(getSession(req), documentID);
						if (isAuthorizedInCurrentSession && !isViewable) {
							unauthorizedException = new UnauthorizedDocumentAccess("The document is not viewable", getSession(req), documentID);
						}

						DIFLogger.getLogger().warn(unauthorizedException.getRenderedExceptionContext());
						// The request is still served so that the catch block can reuse the
						// response's request when it builds the error response; throwing sends
						// control there.
						response =  httpChal.serve(req, resp, restAction);
						throw unauthorizedException;
						
					}
							
				}

			} catch (Exception exception) {				
				// A failure in the cleanup itself is only printed, so the error response is still
				// produced.
				try {
					AbstractDIFDispatcher.performCleanup(null, false);
				} catch (ControllerException e) {					
					e.printStackTrace();
				}
				
				IViewServletRenderer renderer	= null;		
				
				IDIFRequest		difRequest	= null;				
				if (response != null) {
					difRequest = response.getRequest();
				}
				
				// If building the error response from the request fails, it is built again without
				// a request.
				try {
					response = errorHandler.getDefaultErrorResponse(difRequest, exception);
				} catch (Exception e) {
					response = errorHandler.getDefaultErrorResponse(null, exception);
				}
				
				// The error response is published first, then rendered by the renderer that its
				// view's engine names.
				httpChal.publish(response, req, resp);
				
				renderer = DIFIoCRegistry.getRegistry().getImplementation(IViewServletRenderer.class, response.getView().getEngine());
				renderer.renderView(response, getServletContext(), req, resp);
			}
		}
	};

	
	
	/**
	 * Writes nothing unless the session user's group IDs contain "Administrators"; a null session
	 * or user also writes nothing.
	 */
	private void processServerLog(HttpServletRequest req, HttpServletResponse resp, RESTAction restAction) throws IOException {
		try{
			IDIFSession session = getSession(req);
			if(session != null && session.getUser()!= null && session.getUser().getGroupIDs().contains("Administrators")){
				String fileName = "server.log";							
				// With no non-blank _log value the default name is used; otherwise getName keeps
				// only the last path element, so "../x/y.log" becomes "y.log".
				if (StringUtils.isNotBlank(req.getParameter("_log"))) {
					// Only a plain file name inside the log directory is accepted
					fileName = new File(req.getParameter("_log")).getName();
				}
				// The directory comes from the jboss.server.log.dir system property.
				String filePath= System.getProperty("jboss.server.log.dir") + "/" + fileName;
	    		
				File file = new File(filePath);
				ServletOutputStream outStream = resp.getOutputStream();
				ServletContext context = getServletConfig().getServletContext();
				// The content type is looked up by file name in the servlet context; unknown types
				// fall back to a generic binary type.
				String mimetype = context.getMimeType(filePath);
	    			
	    		if (mimetype == null) {
	    			mimetype = "application/octet-stream";
	    		}
	    		
	    		resp.setContentType(mimetype);
	    		resp.setContentLength((int) file.length());
	    			
	    		resp.setHeader("Content-Length", String.valueOf(file.length()));
	    		resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
	    		    			
	    		byte[] byteBuffer = new byte[4096];
				// The file is copied in 4096-byte chunks until read returns -1; the input is
				// closed in finally even when writing fails.
				DataInputStream in = new DataInputStream(new FileInputStream(file));

				int length = 0;			
				try {
					while ((length = in.read(byteBuffer)) != -1) {
						outStream.write(byteBuffer, 0, length);
			                }
				} finally {
					in.close();
				}
				outStream.close();
			}
		}catch(IdentityManagerException e){
			e.printStackTrace();
		}
	}
	
}
