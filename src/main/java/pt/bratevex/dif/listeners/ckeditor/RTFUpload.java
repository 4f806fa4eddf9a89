/*
 * Receives a file upload from the CKEditor rich-text editor, stores it in the document repository
 * and answers with a JSON object describing the result. The servlet builds a RequestContent, which
 * parses the multipart body in its constructor, collects the token and session parameters, keeps
 * the uploaded file and checks the CSRF token against a cookie. Only when the token matches and a
 * file was found does doPost persist the document and return its name and image URL. Every
 * outcome, including exceptions, is written as JSON with an "uploaded" flag of 1 or 0.
 */
package pt.bratevex.dif.listeners.ckeditor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

import pt.bratevex.dif.controller.http.HTTPControllerConfiguration;
import pt.bratevex.dif.controller.http.JSONResponseBuilder;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.config.PresentationConfiguration;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryConfiguration;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

public class RTFUpload extends HttpServlet {

	public RTFUpload() {
		super();
	}

	protected void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException,
			IOException {

		// GET requests follow exactly the same upload path as POST.
		doPost(httpRequest, httpResponse);
	}

	protected void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException,
			IOException {

		// Collects the JSON fields; it is filled on every path so the writer below always has
		// something to serialize.
		Map<String, Object> results = new HashMap<>();

		try {

			// All parsing, size checking and token validation happens in this constructor, so its
			// exceptions land in the catch block below.
			RequestContent content = new RequestContent(httpRequest);

			String charset = "UTF-8";

			httpResponse.setHeader("Cache-Control", "no-cache");
			httpResponse.setCharacterEncoding(charset);
			httpResponse.setContentType("text/json; charset=" + charset);

			if (content.isRequestValid()) {

				// Must run before reading the id below, because the repository assigns the id that
				// the image URL is built from.
				content.persistDocument();

				results.put("uploaded", 1);
				results.put("fileName", content.getDocument().getFileName());
				results.put("url", HttpUtils.getBaseURL() + HttpUtils.getImageURLWithHash(content.getDocument().getId()));

			}
			else {
				results.put("uploaded", 0);
				results.put("error", CollectionUtils.toMap("message", "Invalid request!"));
			}

		} catch (Exception e) {
			// Any failure, such as an oversized file, yields uploaded 0 with the exception message
			// as the error text.
			results.put("uploaded", 0);
			results.put("error", CollectionUtils.toMap("message", e.getMessage()));
			e.printStackTrace();
		}

		PrintWriter out = httpResponse.getWriter();
		out.println(JSONResponseBuilder.buildJSONResponse(results, true));
		out.close();

	}

	/**
	 * This class tries to find all information in current request
	 */
	private class RequestContent {

		/**
		 * Filled from the "ckCsrfToken" request field and later compared with the cookie of the
		 * same name.
		 */
		private String ckCsrfToken;
		/**
		 * Holds the last non-empty file part of the request, or null if there was none.
		 */
		private DocumentRepositoryEntry document;
		private boolean isValidToken = false;
		private String sid;

		public RequestContent(HttpServletRequest request) throws FileUploadException, ConfigurationException,
				UnsupportedEncodingException {

			processRequest(request);
		}

		/**
		 * @return the document
		 */
		public DocumentRepositoryEntry getDocument() {
			return document;
		}

		public String getInvalidRequestMessage() {

			if (!isRequestValid()) {
				if (document == null) {
					return "File is missing";
				}
				else if (StringUtils.isBlank(ckCsrfToken)) {
					return "Missing token";
				}
				else {
					return "Invalid request";
				}
			}

			else {
				return null;
			}
		}

		public boolean isRequestValid() {
			return isValidToken && document != null;
		}

		public DocumentRepositoryEntry persistDocument() throws ConfigurationException, DocumentRepositoryException {

			// Adds the entry only while it has no id, so repeated calls store it once and then
			// return the stored entry.
			if (document != null && document.getId() == null) {
				document = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class)
						.addDocument(document, DocumentRepositoryConfiguration.getInstance().getDefaultCategory());
			}
			return document;
		}

		private void processParameter(String fieldName, String value) {
			// Field names are matched case-insensitively; other fields are ignored.
			if ("ckCsrfToken".equalsIgnoreCase(fieldName)) {
				ckCsrfToken = value;
			}
			else if ("sid".equalsIgnoreCase(fieldName)) {
				sid = value;
			}
		}

		private void processRequest(HttpServletRequest request) throws FileUploadException, UnsupportedEncodingException,
				ConfigurationException {

			isValidToken = false;

			if (ServletFileUpload.isMultipartContent(request)) {

				// The configured limit is in kilobytes; the check below multiplies it by 1024 to
				// get bytes.
				Integer maxUploadFileSize = PresentationConfiguration.getInstance().getMaxDocumentSize();

				DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();

				ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);

				List<FileItem> fileItemsList = servletFileUpload.parseRequest(request);

				// Query parameters are processed first, so a multipart form field with the same
				// name overwrites them.
				request.getParameterMap().keySet().forEach(key -> {
					processParameter(key, request.getParameter(key));
				});

				// Check file fields
				for (FileItem fileItem : fileItemsList) {

					if (fileItem.isFormField()) {
						processParameter(fileItem.getFieldName(), fileItem.getString(HTTPControllerConfiguration.getInstance().getCharset()));
					}
					else {

						// For example, a limit of 2048 allows at most 2,097,152 bytes; a larger
						// part aborts the whole request.
						if (fileItem.getSize() > (maxUploadFileSize * 1024)) {
							throw new FileUploadException("The file " + fileItem.getName() + " exceeds its maximum permitted size of "
									+ (maxUploadFileSize * 1024) + " KBytes");
						}

						// Empty file parts are skipped, and each non-empty one replaces the
						// previous, so the last one wins.
						if (fileItem.getSize() != 0) {

							DocumentRepositoryEntry tmpDoc = new DocumentRepositoryEntry();
							tmpDoc.setName(fileItem.getFieldName());
							// Keeps only the base name, dropping any client-side directory path.
							tmpDoc.setFileName(FilenameUtils.getName(fileItem.getName()));
							tmpDoc.calculateMimeType();
							tmpDoc.setBytes(fileItem.get());

							tmpDoc.setCategoryID(DocumentRepositoryConfiguration.getInstance().getDefaultCategory());

							document = tmpDoc;
						}
					}
				}
			}

			// Validate if token and cookies match
			String ckCsrfTokenInCookie = null;

			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					// The first cookie whose name matches case-insensitively is used.
					if (cookie.getName().equalsIgnoreCase("ckCsrfToken")) {
						ckCsrfTokenInCookie = cookie.getValue();
						break;
					}
				}
			}

			// Valid only when both values are present and identical; a missing form field or
			// cookie makes the request invalid.
			isValidToken = ckCsrfToken != null && ckCsrfTokenInCookie != null && ckCsrfToken.equals(ckCsrfTokenInCookie);

			// With a session id, the session's user, if any, is recorded as the document's
			// creator.
			if (StringUtils.isNotBlank(sid)) {
				IDIFSession session = DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class).createSession(sid);
				if (session != null) {
					if (getDocument() != null && session.getUser() != null) {
						getDocument().setCreatorID(session.getUser().getID());
					}
				}
			}

		}
	}

}
