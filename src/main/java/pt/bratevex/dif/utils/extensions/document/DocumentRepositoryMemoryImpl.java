/*
 * Keeps documents in instance-held concurrent maps keyed by ID, and for each session ID the set of
 * document IDs it may read. The context form of addDocument files the document under the request
 * stage's category, then authorizes it for the context's session. The category form checks for
 * content, assigns the next ID and stores the very object passed in.
 */
package pt.bratevex.dif.utils.extensions.document;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.Entity;

/**
 * Keeps the documents in memory; IDs are handed out in order, from 1.
 */
public class DocumentRepositoryMemoryImpl extends AbstractDocumentRepository {

	/**
	 * Session ID to authorized document IDs; each set is synchronized so concurrent adds to one
	 * session's set do not conflict.
	 */
	private final Map<String, Set<Long>> authorizations = new ConcurrentHashMap<String, Set<Long>>();
	private final Map<Long, DocumentRepositoryEntry> documents = new ConcurrentHashMap<Long, DocumentRepositoryEntry>();
	private final AtomicLong nextID = new AtomicLong(1);

	public DocumentRepositoryEntry addDocument(DocumentRepositoryEntry document, IDIFContext context) throws DocumentRepositoryException {
		addDocument(document, getCategoryIDForContext(Entity.STAGE, context.getRequest().getStage()));
		authorizeDocumentForCurrentSession(context.getSession(), document.getId());
		return document;
	}

	public DocumentRepositoryEntry addDocument(DocumentRepositoryEntry document, String categoryID) throws DocumentRepositoryException {
		// getBytes asks the registry's repository only for an entry with no bytes and an ID of
		// zero or more; for a new entry with no ID it just returns the caller's content.
		if (document.getBytes() == null) {
			throw new DocumentRepositoryException("The document has no content");
		}
		// IDs run 1, 2, 3 and are never reused; adding the same entry again files it under a new
		// ID.
		document.setId(nextID.getAndIncrement());
		document.setCategoryID(categoryID);
		documents.put(document.getId(), document);
		return document;
	}

	public void authorizeDocumentForCurrentSession(IDIFSession session, Long documentID) {
		authorizations.computeIfAbsent(session.getSessionID(), key -> Collections.synchronizedSet(new HashSet<Long>())).add(documentID);
	}

	public DocumentRepositoryEntry getDocument(Long documentID) {
		return documentID == null ? null : documents.get(documentID);
	}

	/**
	 * loadContent is ignored because each stored entry is the added object, which had content when
	 * added.
	 */
	public DocumentRepositoryEntry getDocument(Long documentID, boolean loadContent) {
		return getDocument(documentID);
	}

	public boolean isDocumentAuthorizedInCurrentSession(IDIFSession session, Long documentID) {
		DocumentRepositoryEntry document = getDocument(documentID);
		if (document == null || session == null) {
			return false;
		}
		Set<Long> authorized = authorizations.get(session.getSessionID());
		// Readable when the session's set holds the ID, or the session user's ID equals the
		// document's creator ID; so a creator can read a document authorized only in another
		// session.
		return (authorized != null && authorized.contains(documentID)) || (session.getUser() != null && session.getUser().getID().equals(document.getCreatorID()));
	}
}
