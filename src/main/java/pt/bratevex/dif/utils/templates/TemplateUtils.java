package pt.bratevex.dif.utils.templates;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads templates (FreeMarker, LESS...) that are resources on the classpath.
 */
public class TemplateUtils {

	/**
	 * @param path
	 *            the resource path; a leading "/" is ignored
	 * @return the resource, from the thread's context class loader or else from this class's
	 *         loader; null when it does not exist
	 */
	public static InputStream getTemplateStream(String path) {
		if (path == null) {
			return null;
		}
		// Class loader resource names take no leading slash, so "/t.ftl" and "t.ftl" find the same
		// resource.
		String resource = path.startsWith("/") ? path.substring(1) : path;
		InputStream stream = null;

		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		if (contextLoader != null) {
			stream = contextLoader.getResourceAsStream(resource);
		}
		// The context loader is tried first. This loader is used when there is no context loader
		// or it lacks the resource.
		if (stream == null) {
			stream = TemplateUtils.class.getClassLoader().getResourceAsStream(resource);
		}
		return stream;
	}

	/**
	 * @return the content of the resource, read as UTF-8
	 * @throws IOException
	 *             when the resource does not exist or cannot be read
	 */
	public static String getTemplateStreamContent(String path) throws IOException {
		InputStream stream = getTemplateStream(path);
		if (stream == null) {
			throw new FileNotFoundException("Template not found on the classpath: " + path);
		}
		// The stream is closed even when reading fails.
		try (InputStream input = stream) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
