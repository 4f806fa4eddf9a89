/*
 * Drives the shared test web app over HTTP to check how documents are delivered. Document events
 * are expected to return an Excel sheet, an HTML page rendered from a template and a stored
 * repository document. Each comes with its own content type, disposition, cache and encoding
 * headers. A repository document goes only to its owner and only when it is viewable, and the
 * server log only to an administrator, read from the folder named by jboss.server.log.dir. Uploads
 * to a document parameter are checked for resizing, reuse by id, deletion and refusal.
 */
package pt.bratevex.dif.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Document events, repository documents and the server log, document parameters.
 */
public class DocumentsTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppTestSupport.startWebApp();
	}

	/**
	 * Posts a multipart form with one file and the given name/value pairs.
	 */
	static HttpResponse<String> postMultipart(HttpClient client, String path, String fileField, String fileName, byte[] content, String... fields) throws Exception {
		// The boundary is fixed, so no field value or file content may contain it.
		String boundary = "difboundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// With a null fileField only the plain fields are sent, and fileName and content are not
		// used.
		if (fileField != null) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(content);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary, with its trailing dashes, ends the multipart body.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(WebAppTestSupport.url(path))).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}

	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black RGB image of the given size, encoded as PNG; the tests only look at its
		// dimensions.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static HttpResponse<byte[]> getGzipped(HttpClient client, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(WebAppTestSupport.url(path))).header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static String header(HttpResponse<?> response, String name) {
		return response.headers().firstValue(name).orElse(null);
	}

	@Test
	void documentEventsStreamExcelTemplateAndRepositoryDocuments() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// Gzip is asked for, and the Excel response is expected to come back compressed.
		HttpResponse<byte[]> xls = getGzipped(client, "/doc/TestDocuments/xls");
		assertEquals(200, xls.statusCode());
		// The content type is compared in lower case and must name the Excel type with an
		// ISO-8859-1 charset.
		assertTrue(header(xls, "Content-Type").toLowerCase().startsWith("application/vnd.ms-excel;") && header(xls, "Content-Type").toLowerCase().contains("iso-8859-1"));
		assertEquals("attachment; filename=\"report.xls\"", header(xls, "Content-Disposition"));
		assertEquals("no-cache", header(xls, "Cache-Control"));
		assertEquals("gzip", header(xls, "Content-Encoding"));
		try (HSSFWorkbook workbook = new HSSFWorkbook(new GZIPInputStream(new ByteArrayInputStream(xls.body())))) {
			// The sheet is named after report.xls without its extension, as ExcelDocument names
			// its sheet; index 1 is the second row.
			HSSFSheet sheet = workbook.getSheet("report");
			assertEquals("Ana", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals(3.0, sheet.getRow(1).getCell(1).getNumericCellValue());
		}

		// docIsAttachment=false is expected to give an inline disposition. The response also
		// caches for a week, 604800 seconds (7 × 24 × 3600), and is not gzipped because gzip was
		// not requested.
		HttpResponse<String> html = WebAppTestSupport.get(client, "/doc/TestDocuments/html?docIsAttachment=false");
		assertEquals("Olá Ana!\n", html.body());
		assertTrue(header(html, "Content-Type").startsWith("text/html"));
		assertFalse(header(html, "Content-Disposition").startsWith("attachment"));
		assertEquals("max-age=604800", header(html, "Cache-Control"));
		assertEquals("greeting", header(html, "X-Document"));
		assertEquals(null, header(html, "Content-Encoding"));

		HttpResponse<String> stored = WebAppTestSupport.get(client, "/doc/TestDocuments/stored");
		assertEquals("%PDF-1.4 test", stored.body());
		assertTrue(header(stored, "Content-Type").startsWith("application/pdf"));
		assertEquals("attachment; filename=\"report.pdf\"", header(stored, "Content-Disposition"));
	}

	@Test
	void repositoryDocumentIsStreamedOnlyWhenAuthorizedAndViewable() throws Exception {
		HttpClient owner = WebAppTestSupport.newClient();
		// The add action answers with JSON whose result field holds the new document's id.
		long id = new JSONObject(WebAppTestSupport.get(owner, "/ajax/TestDocuments/add").body()).getLong("result");
		HttpResponse<String> document = WebAppTestSupport.get(owner, "/doc/" + id);
		assertEquals(200, document.statusCode());
		assertEquals("stored notes", document.body());
		assertEquals("attachment; filename=\"notes.txt\"", header(document, "Content-Disposition"));

		// A new client has a different session, so it is not the owner and the body reports an
		// error stage.
		HttpResponse<String> refused = WebAppTestSupport.get(WebAppTestSupport.newClient(), "/doc/" + id);
		assertTrue(refused.body().startsWith("stage=TestError") && refused.body().contains("not authorized"), refused.body());

		// viewable=false stores a document that even its owner is refused.
		long hidden = new JSONObject(WebAppTestSupport.get(owner, "/ajax/TestDocuments/add?viewable=false").body()).getLong("result");
		refused = WebAppTestSupport.get(owner, "/doc/" + hidden);
		assertTrue(refused.body().startsWith("stage=TestError") && refused.body().contains("not viewable"), refused.body());
	}

	@Test
	void serverLogGoesOnlyToAdministrators() throws Exception {
		File folder = Files.createTempDirectory("difserverlog").toFile();
		Files.write(new File(folder, "app.log").toPath(), "a log line".getBytes(StandardCharsets.UTF_8));
		// The log folder comes from this property, which is cleared in finally so later tests do
		// not see it.
		System.setProperty("jboss.server.log.dir", folder.getAbsolutePath());
		try {
			HttpClient admin = WebAppTestSupport.newClient();
			// Logs this client in as the administrator through the _user and _pass parameters.
			WebAppTestSupport.get(admin, "/page/TestHome?_user=admin&_pass=adminpass");
			// Only the file name counts, so the file is looked for in the log folder
			HttpResponse<String> log = WebAppTestSupport.get(admin, "/doc?_log=../app.log");
			assertEquals("a log line", log.body());
			assertEquals("attachment; filename=\"app.log\"", header(log, "Content-Disposition"));

			HttpClient user = WebAppTestSupport.newClient();
			WebAppTestSupport.get(user, "/page/TestHome?_user=user1&_pass=user1pass");
			// A user who is not an administrator gets an empty body instead of the log.
			assertEquals("", WebAppTestSupport.get(user, "/doc?_log=app.log").body());
		} finally {
			System.clearProperty("jboss.server.log.dir");
		}
	}

	@Test
	void documentParameterIsUploadedResizedKeptDeletedOrRefused() throws Exception {
		HttpClient client = WebAppTestSupport.newClient();
		// A 40x20 image resized into a 10x10 box is expected to become 10x5: the scale is
		// min(10/40, 10/20) = 0.25, which keeps the 2:1 ratio.
		String body = postMultipart(client, "/page/TestDocuments", "photo", "photo.png", png(40, 20), "photo_resize", "10x10").body();
		// The page prints photo=id:widthxheight:deleted; the id is captured so the stored document
		// can be sent again.
		Matcher matcher = Pattern.compile("photo=(\\d+):10x5:false").matcher(body);
		assertTrue(matcher.find(), body);
		String id = matcher.group(1);

		// Sending only photo_docid keeps the stored document and reports no errors.
		body = WebAppTestSupport.post(client, "/page/TestDocuments", "application/x-www-form-urlencoded", "photo_docid=" + id).body();
		assertTrue(body.contains("photo=" + id + ":10x5:false") && body.contains("errors=[]"), body);
		// photo_delete marks the kept document as deleted, so the last value turns true.
		body = WebAppTestSupport.post(client, "/page/TestDocuments", "application/x-www-form-urlencoded", "photo_docid=" + id + "&photo_delete=1").body();
		assertTrue(body.contains("photo=" + id + ":10x5:true"), body);

		// A type that names no image writer keeps the image as it came
		body = postMultipart(client, "/page/TestDocuments", "photo", "photo", png(40, 20), "photo_resize", "10x10").body();
		assertTrue(Pattern.compile("photo=\\d+:40x20:false").matcher(body).find(), body);

		// 3000 zero bytes sent without a resize are expected to be refused, with an error on the
		// photo field.
		body = postMultipart(client, "/page/TestDocuments", "photo", "big.png", new byte[3000]).body();
		assertTrue(body.contains("errors=[photo]"), body);
	}
}
