package pt.bratevex.utils.documents;

import java.io.IOException;
import java.util.Map;

import pt.bratevex.utils.documents.excel.ExcelDocument;
import pt.bratevex.utils.documents.template.FreemarkerDocument;

/**
 * Creates the documents used by the document responses.
 */
public final class DocumentFactory {

	/**
	 * Only static factory methods; never instantiated.
	 */
	private DocumentFactory() {
	}

	public static ExcelDocument getExcelDocument(String fileName) {
		// No I/O here; the workbook is only built on export.
		return new ExcelDocument(fileName);
	}

	/**
	 * @param templatePath
	 *            the template's path on the classpath
	 * @throws IOException
	 *             when the template does not exist or cannot be parsed
	 */
	public static FreemarkerDocument getFreeMarkerDocument(String templatePath, Map<String, Object> properties)
			throws IOException {
		return new FreemarkerDocument(templatePath, properties);
	}

	/**
	 * @throws IOException
	 *             when the template cannot be parsed
	 */
	public static FreemarkerDocument getFreeMarkerDocument(String templateName, String template,
			Map<String, Object> properties) throws IOException {
		// Parses the given text now; templateName only appears in error messages.
		return new FreemarkerDocument(templateName, template, properties);
	}
}
