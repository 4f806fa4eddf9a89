/*
 * Streams a document as the HTTP response body. The document comes from the repository when the
 * "docID" request parameter is present, and otherwise from the "DIF-DOC" stage result. Its content
 * type, charset, cache policy, own headers and filename become response headers, followed by the
 * DIF response's HTTP headers. The data is then written, gzipped when the client's Accept-Encoding
 * contains "gzip", and all headers are set before any data is written.
 */
package pt.bratevex.dif.presentation.renderers.impl;

import com.newrelic.api.agent.Trace;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.http.WebBrowserInfo;
import pt.bratevex.dif.controller.interfaces.IDIFResponse;
import pt.bratevex.dif.presentation.documents.DocumentResponseRepositoryImpl;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.presentation.renderers.annotations.AllowedChannels;
import pt.bratevex.dif.presentation.renderers.interfaces.IViewServletRenderer;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.utils.config.ConfigurationException;

@AllowedChannels(value = "http")
public class ViewRendererDocumentImpl implements IViewServletRenderer {

	/**
	 * The overload without servlet objects always returns false.
	 */
	public boolean renderView(IDIFResponse response) {
		return false;
	}

	@Trace(metricName="DIF:DocumentViewRenderer", dispatcher=true)
	@Override
	public boolean renderView(IDIFResponse response, ServletContext servletContext, ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException, IOException, ConfigurationException {
		
		HttpServletResponse httpResponse 	 = (HttpServletResponse)servletResponse;
		String documentID = servletRequest.getParameter("docID");
		String docIsAttachmentValue = servletRequest.getParameter("docIsAttachment");
		
		// Documents default to attachments. new Boolean(String) yields true only for "true"
		// ignoring case, so "false" or "yes" both render inline.
		Boolean docIsAttachment = true;
		if (docIsAttachmentValue != null) {
			docIsAttachment = new  Boolean(docIsAttachmentValue);
		}
		
		IDocumentResponse docResponse = null;

		if (documentID != null) {
			// retrieve the document to process its data
			try {
				// A non-numeric docID such as "abc" fails in new Long and is rethrown as a
				// ServletException, as are repository failures.
				docResponse = new DocumentResponseRepositoryImpl(new Long(documentID));
			}
			catch (NumberFormatException e) {
				throw new ServletException(e);
			} catch (DocumentRepositoryException e) {
				throw new ServletException(e);
			}
		}
		else {
			// get document from stage
			Map<String, Object> results = response.getStageResults();
			// With no docID and no "DIF-DOC" result, nothing is written, yet the method still
			// returns true.
			if (results.containsKey("DIF-DOC")) {
				docResponse = (IDocumentResponse) results.get("DIF-DOC");
			}
		}

		if (docResponse != null) {
			httpResponse.setContentType(docResponse.getDocumentType() + "; charset=" + docResponse.getCharSet());

			WebBrowserInfo browserInfo = new WebBrowserInfo((HttpServletRequest) servletRequest);

			// Cache-Control is skipped only when the document asks for "no-cache" and the browser
			// is IE; every other value is set.
			if (! ("no-cache".equals(docResponse.getCacheInfo()) && browserInfo.isIE())) {
				httpResponse.setHeader("Cache-Control", docResponse.getCacheInfo());
			}

			httpResponse.setCharacterEncoding(docResponse.getCharSet());
			// send headers
			for (Map.Entry<String, String> entry : docResponse.getHeaders().entrySet()) {
				httpResponse.setHeader(entry.getKey(), entry.getValue());
			}
			// For file "a.pdf" this yields filename="a.pdf", or attachment; filename="a.pdf" when
			// docIsAttachment is true.
			String contentDisposition = "filename=\"" + docResponse.getFileName() + "\"";
			if (docIsAttachment) {
				contentDisposition = "attachment; " + contentDisposition;
			}
			httpResponse.setHeader("Content-Disposition", contentDisposition);

			// These are applied after the document's own headers, so a same-named DIF header,
			// including Content-Disposition, replaces the earlier value.
			for (Map.Entry<String, String> headerEntry : response.getHTTPHeaders().entrySet()) {
				httpResponse.setHeader(headerEntry.getKey(), headerEntry.getValue());
			}
			
			
			OutputStream out = httpResponse.getOutputStream();

			// gzip the response if the client accepts it
			String encodings = null;
			
			if (servletRequest instanceof HttpServletRequest) {
				encodings = ((HttpServletRequest) servletRequest).getHeader("Accept-Encoding");
			}
			
			// This is a substring match, so "gzip, deflate" qualifies.
			if ((encodings != null) && (encodings.indexOf("gzip") != -1)) {
				httpResponse.setHeader("Content-Encoding", "gzip");
				out = new GZIPOutputStream(httpResponse.getOutputStream());
			}
			
			
			try {
				docResponse.writeData(out);
			} finally {
				// The finally closes the stream even if writeData throws. For gzip, closing writes
				// the compressed trailer and closes the servlet stream too.
				out.close();
			}
		}

		return true;
	}

}
