package pt.bratevex.utils.documents.exception;

/**
 * Raised when a document cannot be built or rendered.
 */
public class DocumentException extends Exception {

	private static final long serialVersionUID = 6254817390261943578L;

	/**
	 * Checked; FreemarkerDocument.exportAsString wraps render failures in it, naming the template.
	 */
	public DocumentException(String message) {
		super(message);
	}

	public DocumentException(String message, Throwable cause) {
		super(message, cause);
	}

	public DocumentException(Throwable cause) {
		super(cause);
	}
}
