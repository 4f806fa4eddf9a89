/*
 * A repository failure carried as a BusinessException, with or without its cause;
 * UnauthorizedDocumentAccess extends it for refused reads.
 */
package pt.bratevex.dif.utils.extensions.document;

import pt.bratevex.dif.exception.BusinessException;

/**
 * A document repository operation failed.
 */
public class DocumentRepositoryException extends BusinessException {

	private static final long serialVersionUID = -6209571584340567711L;

	public DocumentRepositoryException(String message) {
		super(message);
	}

	public DocumentRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
