/*
 * Raised when a session may not read a document; it records the document ID, session ID and user
 * ID in the exception context.
 */
package pt.bratevex.dif.utils.extensions.document;

import pt.bratevex.dif.controller.interfaces.IDIFSession;

/**
 * A session asked for a document it may not read.
 */
public class UnauthorizedDocumentAccess extends DocumentRepositoryException {

	private static final long serialVersionUID = 2783356104232113012L;

	public UnauthorizedDocumentAccess(IDIFSession session, Long documentID) {
		this("The document is not authorized in the current session", session, documentID);
	}

	public UnauthorizedDocumentAccess(String message, IDIFSession session, Long documentID) {
		super(message);
		addToExceptionContext("Document ID", documentID);
		addToExceptionContext("Session", session == null ? null : session.getSessionID());
		// A missing session or user gives a null entry instead of a NullPointerException.
		addToExceptionContext("User", session == null || session.getUser() == null ? null : session.getUser().getID());
	}
}
