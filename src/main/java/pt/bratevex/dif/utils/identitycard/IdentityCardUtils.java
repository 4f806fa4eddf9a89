/*
 * Checks that a signed PDF has the same page content as its unsigned original and that the
 * signatures it adds are valid. validateDocument hashes the page content streams of both documents
 * with SHA-256, after stripping the signature fields from a copy of the signed one. It then
 * compares signature counts and verifies each signature. Failures become exceptions whose text
 * comes from the IdentityCardSign message list in the requested language. main runs the same
 * comparison on two files read from disk.
 */
package pt.bratevex.dif.utils.identitycard;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.logging.DIFLogger;

public class IdentityCardUtils {

	/**
	 * Looks up the message manager in the IoC registry on every call and returns the
	 * IdentityCardSign entry for messageId in the given language.
	 */
	private static String getMessage(String messageId, String language) {
		IMessageManager messageManager = DIFIoCRegistry.getRegistry().getImplementation(IMessageManager.class);
		return messageManager.getMessageList("IdentityCardSign").getMessages(language).get(messageId);
	}

	/**
	 * Reads both PDFs into repository entries and runs validateDocument, which throws before the
	 * inline comparison below when validation fails. The inline comparison then prints a line to
	 * standard output only when the two content digests match.
	 */
	public static void main(String args[]) throws Exception {
		// TEST PDF SIGNS
		String toSign = "/home/devuser/dev/Pauta/original.pdf";
		File pdfToSign = new File(toSign);
		DocumentRepositoryEntry docToSign = new DocumentRepositoryEntry();
		docToSign.setBytes(FileUtils.readFileToByteArray(pdfToSign));
		docToSign.setFileName("original");
		String signed = "/home/devuser/dev/Pauta/assinado.pdf";
		File pdfSigned = new File(signed);
		DocumentRepositoryEntry docSigned = new DocumentRepositoryEntry();
		docSigned.setBytes(FileUtils.readFileToByteArray(pdfSigned));
		docSigned.setFileName("assinado");

		boolean test = IdentityCardUtils.validateDocument(docToSign, docSigned, "pt");

		PdfReader readerOriginal = new PdfReader(docToSign.getBytes());
		readerOriginal.getAcroFields();
		PdfReader readerSign = new PdfReader(docSigned.getBytes());
		AcroFields fieldsSign = readerSign.getAcroFields();
		int totalSignaturesSign = fieldsSign.getSignatureNames().size();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(readerSign, os);

		// Remove the signature fields from the signed document before comparing contents
		if (totalSignaturesSign > 0) {
			for (Object signatureName : fieldsSign.getSignatureNames()) {
				String fieldName = signatureName.toString();
				fieldsSign.removeField(fieldName);
			}
		}
		stamper.close();

		MessageDigest messageDigestOriginal = MessageDigest.getInstance("SHA-256");
		int pageCount = readerOriginal.getNumberOfPages();
		byte[] buf;
		for (int i = 1; i <= pageCount; i++) {
			buf = readerOriginal.getPageContent(i);
			messageDigestOriginal.update(buf, 0, buf.length);
		}
		byte[] docDigestOriginal = messageDigestOriginal.digest();

		MessageDigest messageDigestSign = MessageDigest.getInstance("SHA-256");
		pageCount = readerSign.getNumberOfPages();
		for (int i = 1; i <= pageCount; i++) {
			buf = readerSign.getPageContent(i);
			messageDigestSign.update(buf, 0, buf.length);
		}
		byte[] docDigestSign = messageDigestSign.digest();

		if (Arrays.equals(docDigestOriginal, docDigestSign)) {
			System.out.println("Yahhhoooo");
		}
	}

	/**
	 * Returns true only when the content digests match, the signed document has more signatures
	 * than the original, and every signature verifies. Every other outcome throws an Exception
	 * with a localized message, so false is never returned.
	 */
	public static boolean validateDocument(DocumentRepositoryEntry docOriginal, DocumentRepositoryEntry docSign, String language) throws Exception {

		// Sizes are logged in whole kilobytes by integer division, so a 1500-byte document logs as
		// 1.
		DIFLogger.getLogger().info("IdentityCardUtils.validateDocument Original size in KB: " + docOriginal.getBytes().length / 1024);

		DIFLogger.getLogger().debug("IdentityCardUtils.validateDocument signed size in KB: " + docSign.getBytes().length / 1024);

		boolean result = false;
		try {
			// INFO PDF ORIGINAL
			PdfReader readerOriginal = new PdfReader(docOriginal.getBytes());
			AcroFields fieldsOriginal = readerOriginal.getAcroFields();
			int totalSignaturesOriginal = fieldsOriginal.getSignatureNames().size();
			MessageDigest messageDigestOriginal = MessageDigest.getInstance("SHA-256");
			int pageCount = readerOriginal.getNumberOfPages();
			byte[] buf;
			// PdfReader numbers pages from 1, so the loop runs from 1 to pageCount inclusive. Only
			// page content streams feed the digest.
			for (int i = 1; i <= pageCount; i++) {
				buf = readerOriginal.getPageContent(i);
				messageDigestOriginal.update(buf, 0, buf.length);
			}
			byte[] docDigestOriginal = messageDigestOriginal.digest();
			// FIM INFO PDF ORIGINAL

			// INFO PDF SIGN
			// Copy of the signed document with its signature fields removed, to compare contents with the original
			ByteArrayInputStream docSignInputStream = new ByteArrayInputStream(docSign.getBytes());

			PdfReader readerSignJustToCompare = new PdfReader(docSignInputStream);

			AcroFields fieldsSignJustToTest = readerSignJustToCompare.getAcroFields();

			int totalSignaturesSignJustForTest = fieldsSignJustToTest.getSignatureNames().size();

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			// The stamper works on readerSignJustToCompare itself, and the page contents hashed
			// below are read from that same reader after close.
			PdfStamper stamper = new PdfStamper(readerSignJustToCompare, outputStream);

			if (totalSignaturesSignJustForTest > 0) {
				for (Object signatureName : fieldsSignJustToTest.getSignatureNames()) {
					String fieldName = signatureName.toString();
					fieldsSignJustToTest.removeField(fieldName);
				}
			}

			stamper.close();

			MessageDigest messageDigestSignJustForTest = MessageDigest.getInstance("SHA-256");
			pageCount = readerSignJustToCompare.getNumberOfPages();
			for (int i = 1; i <= pageCount; i++) {
				buf = readerSignJustToCompare.getPageContent(i);
				messageDigestSignJustForTest.update(buf, 0, buf.length);
			}

			// INFO PDF SIGN

			PdfReader readerSign = new PdfReader(docSign.getBytes());
			AcroFields fieldsSign = readerSign.getAcroFields();
			// Counted on a fresh reader of the untouched signed bytes, because the other reader
			// has had its signature fields removed.
			int totalSignaturesSign = fieldsSign.getSignatureNames().size();
			MessageDigest messageDigestSign = MessageDigest.getInstance("SHA-256");
			pageCount = readerSign.getNumberOfPages();
			for (int i = 1; i <= pageCount; i++) {
				buf = readerSign.getPageContent(i);
				messageDigestSign.update(buf, 0, buf.length);
			}

			DIFLogger.getLogger().debug("IdentityCardUtils.validateDocument signed size in KB: " + docSign.getBytes().length / 1024);

			byte[] docDigestSign = messageDigestSignJustForTest.digest();

			if (Arrays.equals(docDigestOriginal, docDigestSign)) {
				// The signed document must add at least one signature. An original with 1
				// signature and a signed copy with 2 passes, while equal counts throw
				// invalidSignature.
				if (totalSignaturesOriginal < totalSignaturesSign) {
					// Every signature must verify against the content it signs
					for (Object signatureName : fieldsSign.getSignatureNames()) {
						// verifySignature returns a PdfPKCS7 whose verify checks that signature
						// against the bytes it covers. The first failure stops the loop with
						// invalidSignature.
						if (!fieldsSign.verifySignature(signatureName.toString()).verify()) {
							throw new Exception(getMessage("invalidSignature", language));
						}
					}
					result = true;
				} else {
					throw new Exception(getMessage("invalidSignature", language));
				}
			} else {
				// Differing digests mean the page content changed, reported with the
				// differentContent message.
				throw new Exception(getMessage("differentContent", language));
			}
		} catch (Exception e) {
			throw e;
		}
		return result;

	}

}
