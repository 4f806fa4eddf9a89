package pt.bratevex.dif.utils.extensions.document;

import java.util.Date;

import pt.bratevex.dif.ioc.DIFIoCRegistry;

/**
 * A document: its name, file name, type (the file's extension, in lower case), content and who
 * made it. A document read without its content loads it from the repository when asked.
 */
public class DocumentRepositoryEntry {

	private byte[] bytes;
	private String categoryID;
	/**
	 * Set when the object is built. There is no setter.
	 */
	private Date creationDate = new Date();
	private String creatorID;
	private boolean deleteRequested = false;
	private String fileName;
	private Long id;
	private String mimeType;
	private String name;
	private boolean viewable = true;

	/**
	 * Sets the type from the file name's extension.
	 */
	public void calculateMimeType() {
		// Without a dot, the type is left as it was. "report.PDF" gives "pdf", "a.tar.gz" gives
		// "gz", and a name ending in a dot gives "".
		if (fileName != null && fileName.contains(".")) {
			mimeType = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		}
	}

	public byte[] getBytes() throws DocumentRepositoryException {
		// The content is fetched only once. It is never fetched without an ID, or with a negative
		// ID.
		if (bytes == null && id != null && id >= 0) {
			DocumentRepositoryEntry stored = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class).getDocument(id, true);
			// Returning this same object must not call getBytes on it again, or the call would
			// recurse without end.
			bytes = stored == null || stored == this ? null : stored.getBytes();
		}
		return bytes;
	}

	public String getCategoryID() {
		return categoryID;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getCreatorID() {
		return creatorID;
	}

	public String getFileName() {
		return fileName;
	}

	public Long getId() {
		return id;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the content's size in bytes, or null when the content is not loaded
	 */
	public Long getSize() {
		// Unlike getBytes, this never loads the content, so an unloaded document has no size.
		return bytes == null ? null : Long.valueOf(bytes.length);
	}

	public boolean isDeleteRequested() {
		return deleteRequested;
	}

	public boolean isViewable() {
		return viewable;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public void setCategoryID(String categoryID) {
		this.categoryID = categoryID;
	}

	public void setCreatorID(String creatorID) {
		this.creatorID = creatorID;
	}

	public void setDeleteRequested(boolean deleteRequested) {
		this.deleteRequested = deleteRequested;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setViewable(boolean viewable) {
		this.viewable = viewable;
	}
}
