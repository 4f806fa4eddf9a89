/*
 * Builds a downloadable document response from a repository entry, found by id through the IoC
 * registry. The constructor copies the file name, maps the stored mime value to a content type and
 * keeps the entry's bytes, which writeData later streams out unchanged.
 */
package pt.bratevex.dif.presentation.documents;

import java.io.IOException;
import java.io.OutputStream;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.utils.common.StringUtils;

public class DocumentResponseRepositoryImpl extends AbstractDocumentResponse {

	/**
	 * Document bytes taken from the entry; when null, writeData writes nothing.
	 */
	byte[] data;
	
	public DocumentResponseRepositoryImpl(Long docID) throws DocumentRepositoryException {
		IDocumentRepositoryManager docRepository = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
		DocumentRepositoryEntry doc 			 = docRepository.getDocument(docID);
		super.setFileName(doc.getFileName());
		String mimeType							 = doc.getMimeType();
		if (mimeType != null) {
			// Upper-casing lets the checks below match in any case, e.g. "application/pdf"
			// contains "PDF".
			mimeType = mimeType.toUpperCase().trim();
			// A stored name without an extension gets the lower-cased mime value, less any part up to
			// "/", appended. For example, "report" with type "pdf" or "application/pdf" becomes
			// "report.pdf".
			if (StringUtils.isNotEmpty(doc.getFileName()) && !doc.getFileName().contains(".")) {
				super.setFileName(doc.getFileName() + "." + mimeType.substring(mimeType.lastIndexOf('/') + 1).toLowerCase());
			}
			if (mimeType.contains("PDF")) {
				mimeType = "application/pdf";
			}
			else if (mimeType.contains("HTML")) {
				mimeType = "text/html";
			}
			else if (mimeType.contains("XML")) {
				mimeType = "text/xml";				
			}
			else if (mimeType.contains("XLSX")) {
				mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";				
			}
			else if (mimeType.contains("XLS")) {
				mimeType = "application/vnd.ms-excel";				
			}
			else {
				// Any other value, e.g. "IMAGE/PNG", falls to a generic binary type.
				mimeType = "application/octet-stream";
			}
		}
		else {
			mimeType = "application/octet-stream";
		}
		super.setDocumentType(mimeType);
		data = doc.getBytes();
	}
	
	@Override
	public void writeData(OutputStream out) throws IOException {
		if (data != null) {
			out.write(data);
		}
	}

}
