package pt.bratevex.dif.utils.extensions.document;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.Entity;

/**
 * The document repository. Documents get their IDs when added.
 */
public interface IDocumentRepositoryManager {

	/**
	 * Adds the document in the category, giving it its ID.
	 */
	public DocumentRepositoryEntry addDocument(DocumentRepositoryEntry document, String categoryID) throws DocumentRepositoryException;

	/**
	 * Adds the document in the category of the context's stage, authorized in the context's
	 * session.
	 */
	public DocumentRepositoryEntry addDocument(DocumentRepositoryEntry document, IDIFContext context) throws DocumentRepositoryException;

	/**
	 * Lets the session read the document even when its user did not create it.
	 * isDocumentAuthorizedInCurrentSession checks this.
	 */
	public void authorizeDocumentForCurrentSession(IDIFSession session, Long documentID) throws DocumentRepositoryException;

	/**
	 * @return the category of the documents of an entity
	 */
	public String getCategoryIDForContext(Entity entity, String entityID);

	/**
	 * @return the document with its content, or null
	 */
	public DocumentRepositoryEntry getDocument(Long documentID) throws DocumentRepositoryException;

	/**
	 * @return the document, with its content when loadContent is true, or null
	 */
	public DocumentRepositoryEntry getDocument(Long documentID, boolean loadContent) throws DocumentRepositoryException;

	/**
	 * @return true when the document was authorized in the session, or the session's user made it
	 */
	public boolean isDocumentAuthorizedInCurrentSession(IDIFSession session, Long documentID) throws DocumentRepositoryException;
}
