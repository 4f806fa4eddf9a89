package pt.bratevex.dif.presentation.entities.system;

import java.net.URLConnection;

import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnDocument;
import pt.bratevex.dif.presentation.documents.DocumentResponseRepositoryImpl;
import pt.bratevex.dif.utils.extensions.document.AbstractDocumentRepository;

/**
 * Serves the repository document whose ID is encrypted in "imageHASH" (the image URLs of the
 * rich-text editor and of the themes). The encrypted ID is what gives access, so the stage is
 * public.
 */
@StageDefinition(name="Retrieve Document", service="documentservice")
public class RetrieveDocument {

	@Parameter
	protected String imageHASH;

	@OnDocument("document")
	public DocumentResponseRepositoryImpl document() throws Exception {
		// The repository id is recovered from imageHASH by decryption; only the encrypted form is
		// ever passed in the URL.
		DocumentResponseRepositoryImpl document = new DocumentResponseRepositoryImpl(AbstractDocumentRepository.getDecryptedDocumentId(imageHASH));

		// The type is guessed from the file name's extension. When the extension is not
		// recognized, this code sets no Content-Type header.
		String contentType = URLConnection.guessContentTypeFromName(document.getFileName());
		if (contentType != null) {
			document.getHeaders().put("Content-Type", contentType);
		}
		return document;
	}
}
