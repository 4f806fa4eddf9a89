package pt.bratevex.utils.documents.template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.documents.exception.DocumentException;

/**
 * A document rendered from a FreeMarker template with a map of properties. The template is parsed
 * when the document is created, so syntax errors show up there.
 */
public class FreemarkerDocument {

	/**
	 * One configuration for all documents, set up once and never changed afterwards, as FreeMarker
	 * requires for sharing it across threads.
	 */
	private static final Configuration CONFIGURATION = createConfiguration();

	private final Template template;

	private final Map<String, Object> properties;

	/**
	 * @param templatePath
	 *            the template's path on the classpath
	 * @throws IOException
	 *             when the template does not exist or cannot be parsed
	 */
	public FreemarkerDocument(String templatePath, Map<String, Object> properties) throws IOException {
		// Loads the text from the classpath; the path also names the template in error messages.
		this(templatePath, TemplateUtils.getTemplateStreamContent(templatePath), properties);
	}

	/**
	 * @param templateName
	 *            the name used in error messages
	 * @param template
	 *            the template text
	 * @throws IOException
	 *             when the template cannot be parsed
	 */
	public FreemarkerDocument(String templateName, String template, Map<String, Object> properties) throws IOException {
		if (template == null) {
			// IOException, the same type this constructor already throws for parse failures.
			throw new IOException("No template text given for template " + templateName);
		}
		this.template = new Template(templateName, new StringReader(template), CONFIGURATION);
		// A null map renders with no properties; a given map is kept by reference, so later
		// changes to it show in the next export.
		this.properties = properties == null ? new HashMap<String, Object>() : properties;
	}

	public String exportAsString() throws DocumentException {
		StringWriter writer = new StringWriter();
		try {
			// Can run many times; each call renders the properties as they are at that moment.
			template.process(properties, writer);
		} catch (TemplateException | IOException e) {
			throw new DocumentException(getErrorMessage(e), e);
		}
		return writer.toString();
	}

	/**
	 * @return the rendered document in ISO-8859-1, the charset the document responses declare
	 */
	public ByteArrayOutputStream exportAsOutputStream() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Characters outside ISO-8859-1 are written as '?' by the encoder.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.ISO_8859_1);
		try {
			template.process(properties, writer);
		} catch (TemplateException e) {
			// Wrapped as IOException, since this method declares no DocumentException.
			throw new IOException(getErrorMessage(e), e);
		}
		// Pushes buffered characters into out; without it the end of the text would be missing.
		writer.flush();
		return out;
	}

	private String getErrorMessage(Exception e) {
		return "Could not render template " + template.getName() + ": " + e.getMessage();
	}

	private static Configuration createConfiguration() {
		// Pins FreeMarker's behaviour to the 2.3.32 defaults, so a library upgrade does not change
		// output.
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_32);
		configuration.setDefaultEncoding("UTF-8");
		configuration.setOutputEncoding("UTF-8");
		// Errors reach the caller rather than being printed into the output; logging is off
		// because callers report them.
		configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
		configuration.setLogTemplateExceptions(false);
		// Runtime exceptions from called methods arrive wrapped as TemplateException, which both
		// render methods catch.
		configuration.setWrapUncheckedExceptions(true);
		return configuration;
	}
}
