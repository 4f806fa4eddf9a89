/*
 * Tests PDF signing and validation through CertificateManager, PDFUtils and IdentityCardUtils,
 * using keystores that the JDK's keytool generates at run time in a JUnit temporary directory.
 * Before any test, three keystores are created and their path, password, type and reason are
 * written as sections of the certificate manager's configuration. After all tests, each section is
 * overwritten with an empty configuration. The tests share the static directory and these
 * sections. They sign dummy PDFs, then check the validation result, the signature field's box, the
 * certification level and certificate details, or alter the signed bytes and expect validation to
 * fail.
 */
package pt.bratevex.dif.utils.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.test.WebAppTestSupport;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.identitycard.IdentityCardUtils;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.config.IConfigurations;

/**
 * Signing and checking PDFs with certificates from keystores made here by keytool.
 */
public class PdfSigningTest {

	private static final String SECTION = CertificateManager.SECTION_ID;
	/**
	 * Every section that configure writes, so that forget can blank each one.
	 */
	private static final String[] OWN_SECTIONS = { SECTION, SECTION + "/testjks", SECTION + "/testbad" };

	@TempDir
	static Path dir;

	/**
	 * Runs keytool from the running JDK's java.home, so it does not depend on PATH, creating a
	 * 2048-bit RSA pair under alias signer valid for 30 days; storePass and keyPass may differ,
	 * and the keystore's path is returned.
	 */
	private static String keystore(String file, String type, String cn, String storePass, String keyPass) throws Exception {
		String path = dir.resolve(file).toString();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "signer", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "30", "-dname", "CN=" + cn + ", O=Bratevex, C=PT", "-storetype", type, "-keystore", path, "-storepass", storePass,
				"-keypass", keyPass).inheritIO().start();
		// Waits for keytool to exit and fails setup on a nonzero code, before any configuration
		// could point at a keystore that was never written.
		assertEquals(0, p.waitFor());
		return path;
	}

	private static void store(String section, String path, String password, String type, String reason) throws Exception {
		DigitalCertificateConfiguration conf = new DigitalCertificateConfiguration();
		conf.setPath(path);
		conf.setPassword(password);
		conf.setType(type);
		conf.setReason(reason);
		// Stores the settings under the manager's CONFIG_ID in the given section, where the
		// manager reads them by certificate name.
		DIFIoCRegistry.get(IConfigurations.class).writeConfiguration(CertificateManager.CONFIG_ID, section, conf);
	}

	@BeforeAll
	static void configure() throws Exception {
		WebAppTestSupport.configFolder();
		store(SECTION, keystore("default.p12", "PKCS12", "Test Signer", "testpass", "testpass"), "testpass", "PKCS12", "Test reason");
		store(SECTION + "/testjks", keystore("other.jks", "JKS", "Test Other", "testjks", "testjks"), "testjks", "JKS", null);
		// The key password differs from the keystore's, so the key cannot be read to sign.
		store(SECTION + "/testbad", keystore("bad.jks", "JKS", "Test Bad", "teststore", "testkey"), "teststore", "JKS", null);
		// Called after all three writes, so no cache it clears can hold values from before them.
		new DigitalCertificateConfiguration().cleanCache();
	}

	@AfterAll
	static void forget() throws Exception {
		for (String section : OWN_SECTIONS) {
			// A fresh DigitalCertificateConfiguration replaces each section's test path, password
			// and reason.
			DIFIoCRegistry.get(IConfigurations.class).writeConfiguration(CertificateManager.CONFIG_ID, section, new DigitalCertificateConfiguration());
		}
		new DigitalCertificateConfiguration().cleanCache();
	}

	/**
	 * Returns the first signature field's position in the form page, lower-left x, lower-left y,
	 * upper-right x, upper-right y; for example, {1, 0, 0, 0, 0} is a zero-size box on page 1,
	 * meaning an invisible signature.
	 */
	private static float[] signatureBox(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		return reader.getAcroFields().getFieldPositions((String) reader.getAcroFields().getSignatureNames().get(0));
	}

	/**
	 * @return the PDF with a revision appended that draws on its first page
	 */
	private static byte[] appendRevision(byte[] pdf) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Append mode writes an incremental update after the existing bytes, and '\0' keeps the
		// PDF version, so the earlier signature remains while the document gains a later change.
		PdfStamper stamper = new PdfStamper(new PdfReader(pdf), out, '\0', true);
		// Draws a filled 50 by 50 square at the page origin, a content change made after signing.
		stamper.getOverContent(1).rectangle(0, 0, 50, 50);
		stamper.getOverContent(1).fill();
		stamper.close();
		return out.toByteArray();
	}

	private static DocumentRepositoryEntry doc(byte[] bytes) {
		DocumentRepositoryEntry entry = new DocumentRepositoryEntry();
		entry.setBytes(bytes);
		return entry;
	}

	@Test
	void signsInvisiblyAndValidatesWithTheDefaultCertificate() throws Exception {
		CertificateManager manager = CertificateManager.getInstance();
		byte[] pdf = CertificateManager.createDummyPDF().toByteArray();
		byte[] signed = manager.signPDF(pdf).toByteArray();

		assertTrue(manager.validateSignature(signed));
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0 }, signatureBox(signed));
		// Plain signPDF certifies with no changes allowed, while signPDF(pdf, true) allows form
		// filling and annotations.
		assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, new PdfReader(signed).getCertificationLevel());
		byte[] allowing = manager.signPDF(pdf, true).toByteArray();
		assertEquals(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS, new PdfReader(allowing).getCertificationLevel());
		assertTrue(manager.validateSignature(allowing));
		assertTrue(manager.getDefaultCertificateAvailable());
		// The value under this key is the CN given in keytool's -dname.
		assertEquals("Test Signer", manager.getDefaultCertificateData().get("Issue To \"CN\""));
	}

	@Test
	void alteredOrUnsignedPdfIsNotValid() throws Exception {
		CertificateManager manager = CertificateManager.getInstance();
		byte[] pdf = CertificateManager.createDummyPDF().toByteArray();
		// ISO-8859-1 maps each byte to one char and back, so a string replace edits the binary PDF
		// without corrupting the rest of it.
		String signed = new String(manager.signPDF(pdf).toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(signed.contains("(Test reason)"));

		// Both strings are 13 characters, so the byte offsets stay the same but the signed content
		// differs, and validation must fail.
		assertFalse(manager.validateSignature(signed.replace("(Test reason)", "(Test season)").getBytes(StandardCharsets.ISO_8859_1)));
		assertFalse(manager.validateSignature(pdf));
		// A revision appended after signing makes the signature invalid.
		assertFalse(manager.validateSignature(appendRevision(signed.getBytes(StandardCharsets.ISO_8859_1))));
	}

	@Test
	void savedConfigurationIsReadBackAndSignsVisibly() throws Exception {
		CertificateManager manager = CertificateManager.getInstance();
		// An empty path keeps the keystore path already stored, as the next assertion shows; true
		// with 10, 20, 150, 60 asks for a visible box.
		manager.saveConfiguration("testjks", "", null, true, 10d, 20d, 150d, 60d, "test@example.org", "Test saved", "Lisboa");

		DigitalCertificateConfiguration saved = DIFIoCRegistry.get(IConfigurations.class).readConfiguration(CertificateManager.CONFIG_ID, SECTION + "/testjks",
				DigitalCertificateConfiguration.class);
		assertEquals(dir.resolve("other.jks").toString(), saved.getPath());
		assertEquals(Boolean.TRUE, saved.getShowSignature());
		assertEquals(20d, saved.getLowerLeftY());
		assertEquals("Test saved", saved.getReason());

		byte[] signed = manager.signPDF(CertificateManager.createDummyPDF().toByteArray(), "testjks").toByteArray();
		// The saved coordinates come back as lower-left (10, 20) and upper-right (150, 60) on page
		// 1.
		assertArrayEquals(new float[] { 1, 10, 20, 150, 60 }, signatureBox(signed));
		assertTrue(manager.validateSignature(signed, "testjks"));
		// Another signer is not trusted by the default certificate's chain.
		assertFalse(manager.validateSignature(signed));
		assertEquals("Test Other", manager.getCertificateData("testjks").get("Issue To \"CN\""));
	}

	@Test
	void unusableCertificateIsReportedNotValid() throws Exception {
		CertificateManager manager = CertificateManager.getInstance();
		// The bad keystore's key password differs from its store password, so its key cannot be
		// read.
		assertFalse(manager.getCertificateAvailable("testbad"));
		assertTrue(manager.getCertificateAvailable("testjks"));

		List<String> logged = new ArrayList<>();
		// Collects every log message so the test can check which certificates were reported.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("DIF").addHandler(handler);
		try {
			manager.verifyAllCertificates(LogLevel.WARN);
		} finally {
			// Removed in finally so the handler does not stay attached to the shared logger if
			// verification throws.
			Logger.getLogger("DIF").removeHandler(handler);
		}
		assertTrue(logged.contains("The 'testbad' digital certificate is not valid!"), logged.toString());
		assertFalse(logged.contains("The 'testjks' digital certificate is not valid!"));
		assertFalse(logged.contains("The default digital certificate is not valid!"));
	}

	@Test
	void pdfUtilsSignsWithTheDefaultCertificate() throws Exception {
		byte[] pdf = PDFUtils.createDummyPDF().toByteArray();
		byte[] signed = PDFUtils.signPDF(pdf).toByteArray();
		assertTrue(PDFUtils.validateSignature(signed));
		assertFalse(PDFUtils.validateSignature(appendRevision(signed)));

		// With null coordinates, the visible box defaults to (100, 100) to (200, 200).
		byte[] visible = PDFUtils.signPDF(pdf, true, "Test", null, null, null, null, null, null).toByteArray();
		assertArrayEquals(new float[] { 1, 100, 100, 200, 200 }, signatureBox(visible));
		assertTrue(PDFUtils.validateSignature(visible));
		assertTrue(PDFUtils.getCertificateAvailable());
		assertEquals("Test Signer", PDFUtils.getCertificateData().get("Issue To \"CN\""));
	}

	@Test
	void identityCardCheckAcceptsOnlyASignedCopyOfTheOriginal() throws Exception {
		byte[] original = PDFUtils.createDummyPDF().toByteArray();
		byte[] another = CertificateManager.createDummyPDF().toByteArray();
		CertificateManager manager = CertificateManager.getInstance();

		// The original plus a signed copy of that same original is accepted.
		assertTrue(IdentityCardUtils.validateDocument(doc(original), doc(manager.signPDF(original).toByteArray()), "en"));
		// The two classes' dummy PDFs differ in content, so a signed copy of the other one is
		// rejected.
		Exception different = assertThrows(Exception.class,
				() -> IdentityCardUtils.validateDocument(doc(original), doc(manager.signPDF(another).toByteArray()), "en"));
		assertEquals("The signed document's content differs from the original", different.getMessage());
		Exception unsigned = assertThrows(Exception.class, () -> IdentityCardUtils.validateDocument(doc(original), doc(original), "en"));
		assertEquals("The document has no new signature", unsigned.getMessage());
		// A signature that does not verify is no signature
		byte[] forged = new String(manager.signPDF(original).toByteArray(), StandardCharsets.ISO_8859_1).replace("(Test reason)", "(Test season)")
				.getBytes(StandardCharsets.ISO_8859_1);
		// A tampered signature is reported the same way as having no signature at all.
		Exception invalid = assertThrows(Exception.class, () -> IdentityCardUtils.validateDocument(doc(original), doc(forged), "en"));
		assertEquals("The document has no new signature", invalid.getMessage());
	}
}
