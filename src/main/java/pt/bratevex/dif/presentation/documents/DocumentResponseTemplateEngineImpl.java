/*
 * Renders a FreeMarker template with a property map, either from a template path or from an inline
 * name and template text. The result is served as text/html, written to a stream or returned as a
 * string.
 */
package pt.bratevex.dif.presentation.documents;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import pt.bratevex.utils.documents.DocumentFactory;
import pt.bratevex.utils.documents.exception.DocumentException;
import pt.bratevex.utils.documents.template.FreemarkerDocument;

public class DocumentResponseTemplateEngineImpl extends AbstractDocumentResponse {

    /**
     * Stays null until a public constructor assigns it. Every public constructor does so right
     * after chaining to the private one.
     */
    FreemarkerDocument document = null;




    /**
     * The shared setup sets the text/html type, and every public constructor calls it first.
     */
    private DocumentResponseTemplateEngineImpl() {

        setDocumentType("text/html");
    }


    public DocumentResponseTemplateEngineImpl(String templatePath, Map<String, Object> properties) throws IOException {
        this();
        document = DocumentFactory.getFreeMarkerDocument(templatePath, properties);
    }


    public DocumentResponseTemplateEngineImpl(String templateName, String template, Map<String, Object> properties) throws IOException {
        this();
        document = DocumentFactory.getFreeMarkerDocument(templateName, template, properties);
    }


    /**
     * Renders the same document as a String instead of writing it to a stream.
     */
    public String getResultAsString() throws DocumentException {
        return document.exportAsString();
    }


    @Override
    public void writeData(OutputStream out) throws IOException {
        out.write(document.exportAsOutputStream().toByteArray());
    }
}
