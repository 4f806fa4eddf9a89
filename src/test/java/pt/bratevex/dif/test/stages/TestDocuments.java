/*
 * A stage that produces documents in three ways (an Excel sheet, a template-rendered page and a
 * repository-stored entry), adds repository entries by AJAX, and on execution handles an uploaded
 * photo parameter. Repository access looks up the IoC registry on every call. An uploaded photo is
 * added to the repository if it has no id yet, then decoded with ImageIO and summarized as a stage
 * result.
 */
package pt.bratevex.dif.test.stages;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnDocument;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.documents.DocumentResponseEXCELImpl;
import pt.bratevex.dif.presentation.documents.DocumentResponseRepositoryImpl;
import pt.bratevex.dif.presentation.documents.DocumentResponseTemplateEngineImpl;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;

/**
 * Document events, repository documents and a document parameter.
 */
@StageDefinition(name = "Documents", service = "testservice")
@View(target = "test/stage.jsp")
public class TestDocuments {

	@Context
	protected IDIFContext context;

	@Parameter(constraints = "maxfilesize=1")
	protected DocumentRepositoryEntry photo;

	@Parameter
	protected String viewable;

	private IDocumentRepositoryManager repository() {
		return DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
	}

	@OnDocument("xls")
	public DocumentResponseEXCELImpl xls() {
		DocumentResponseEXCELImpl document = new DocumentResponseEXCELImpl("report");
		// A header row followed by one data row that mixes text and an integer.
		document.getDocument().addRow("Name", "Total");
		document.getDocument().addRow("Ana", 3);
		return document;
	}

	@OnDocument("html")
	public DocumentResponseTemplateEngineImpl html() throws Exception {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("name", "Ana");
		DocumentResponseTemplateEngineImpl document = new DocumentResponseTemplateEngineImpl("templates/greeting.ftl", properties);
		// The custom header and withCache are set on the response so the tests can see them in the
		// HTTP reply.
		document.getHeaders().put("X-Document", "greeting");
		document.withCache();
		return document;
	}

	@OnDocument("stored")
	public DocumentResponseRepositoryImpl stored() throws Exception {
		DocumentRepositoryEntry document = new DocumentRepositoryEntry();
		document.setFileName("report");
		document.setMimeType("pdf");
		document.setBytes("%PDF-1.4 test".getBytes());
		// Only the new entry's id is handed to the response, which serves the document from the
		// repository.
		return new DocumentResponseRepositoryImpl(repository().addDocument(document, "test").getId());
	}

	/**
	 * Adds a document to the repository, authorized in the session; "viewable=false" marks it not
	 * viewable.
	 */
	@OnAJAX("add")
	public Long add(IDIFContext context) throws Exception {
		DocumentRepositoryEntry document = new DocumentRepositoryEntry();
		document.setFileName("notes.txt");
		document.calculateMimeType();
		document.setBytes("stored notes".getBytes());
		// Any value other than exactly "false", including null when the parameter is absent,
		// leaves the document viewable.
		document.setViewable(!"false".equals(viewable));
		// Unlike stored, this passes the context instead of a string to addDocument.
		return repository().addDocument(document, context).getId();
	}

	@Execute
	public void execute() throws Exception {
		// Without a photo parameter no stage result is added.
		if (photo != null) {
			// Only an entry with no id is added, so a photo that already has an id is not stored a
			// second time.
			if (photo.getId() == null) {
				repository().addDocument(photo, context);
			}
			// ImageIO.read returns null for bytes it cannot decode as an image, leaving the size
			// part empty.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo.getBytes()));
			// For example, id 7 with a 4x4 image and no delete request gives "7:4x4:false".
			context.addStageResult("photo", photo.getId() + ":" + (image == null ? "" : image.getWidth() + "x" + image.getHeight()) + ":" + photo.isDeleteRequested());
		}
	}
}
