/*
 * Creates, signs and checks PDF documents with the com.lowagie PDF library. Every method except
 * createDummyPDF reads its keystore, alias, password or display settings from the
 * DigitalCertificateConfiguration singleton, so that configuration must be ready before these
 * methods are called. The short signPDF fills its arguments from that configuration and passes
 * them to the long one, which certifies the PDF with the keystore's private key and certificate
 * chain. validateSignature checks each signature against the configuration's full keystore.
 */
package pt.bratevex.dif.utils.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.utils.common.StringUtils;

public class PDFUtils {

	/**
	 * Field name given to the visible signature box; it is used only when showSignature is true.
	 */
	private static final String SIGNATURE_NAME = "SignatureAddedByBratevex";
	
	/**
	 * Writes a PDF holding a fixed line of text and the current date; the stream holds the
	 * complete file only once document.close() has run.
	 */
	public static ByteArrayOutputStream createDummyPDF() throws DocumentException, IOException {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            
            Document document = new Document();
            // Attaching the writer before open() sends everything added to the document into
            // result.
            PdfWriter.getInstance(document, result);
            document.open();
            
            document.add(new Paragraph("Create by Bratevex Development Team (For Tests Purpose)"));
            document.add(new Paragraph(new Date().toString()));
            
            document.close();

            return result;
    }
	
	/**
	 * Judges availability only by a non-blank configured path; it neither loads the keystore nor
	 * checks the alias.
	 */
	public static boolean getCertificateAvailable() throws Exception {
		DigitalCertificateConfiguration conf = DigitalCertificateConfiguration.getInstance();
		return StringUtils.isNotBlank(conf.getPath());
	}
	
	public static Map<String, String> getCertificateData() throws Exception {
		// LinkedHashMap keeps insertion order, so the subject parts come first, then issuer,
		// validity, serial number and type.
		Map<String, String> result = new LinkedHashMap<>();
		DigitalCertificateConfiguration conf = DigitalCertificateConfiguration.getInstance();
		KeyStore keystore = conf.getKeystore();
		String alias = conf.getAlias();
		X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
		
		// Splits the RFC1779 subject name on commas and then on '='; for example "CN=X, O=Y" gives
		// the keys Issue To "CN" and Issue To " O", with the leading space kept. A part that
		// splits into anything other than two pieces is skipped.
		for (String value : cert.getSubjectX500Principal().getName("RFC1779").split(",")) {
			String[] values = value.split("=");
			if (values.length == 2)
				result.put("Issue To \"" + values[0] + "\"", values[1]);
		}
		result.put("Issuer", cert.getIssuerX500Principal().getName());
		if (cert.getNotBefore() != null)
			result.put("Validity From", cert.getNotBefore().toString());
		if (cert.getNotAfter() != null)
			result.put("Validity To", cert.getNotAfter().toString());
		result.put("SerialNumber", cert.getSerialNumber().toString());
		result.put("Type", cert.getType());
		
		return result;
	}
	
	public static ByteArrayOutputStream signPDF(byte[] pdfToSign) throws Exception {
		DigitalCertificateConfiguration conf = DigitalCertificateConfiguration.getInstance();
		return signPDF(	pdfToSign, conf.getShowSignature(), conf.getReason(), conf.getLocation(), conf.getContact(), 
						conf.getLowerLeftX(), conf.getLowerLeftY(), conf.getUpperRightX(), conf.getUpperRightY());
	}
	
	public static ByteArrayOutputStream signPDF(	byte[] pdfToSign, boolean showSignature, String reason, 
													String location, String contact, Double lowerLeftX, 
													Double lowerLeftY, Double upperRightX, Double upperRightY) throws Exception {
		
		ByteArrayOutputStream fout = null;
		DigitalCertificateConfiguration conf = DigitalCertificateConfiguration.getInstance();
		KeyStore keystore = conf.getKeystore(); 
		String alias = conf.getAlias();
		// The private key and the chain are both looked up under the same alias, and the key is
		// unlocked with the configured password.
		PrivateKey key = (PrivateKey)keystore.getKey(alias, conf.getPassword().toCharArray());
		Certificate[] chain = keystore.getCertificateChain(alias);

		PdfReader reader = new PdfReader(pdfToSign);
		fout = new ByteArrayOutputStream();	
		
		// The '\0' version argument keeps the source PDF's version, and the signed copy is written
		// into fout.
		PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');
		PdfSignatureAppearance sap = stp.getSignatureAppearance();		
		// The null argument embeds no revocation lists.
		sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
		
		if (reason != null)
			sap.setReason(reason);
		if (location != null)
			sap.setLocation(location);		
		if (contact != null)
			sap.setContact(contact);
				
		if(showSignature) {
			// Missing corners fall back to (100,100)-(200,200) on page 1; for example, with only
			// upperRightX=300 the box becomes 100,100,300,200.
			Float lowerLeftXAux = lowerLeftX == null ? 100F : lowerLeftX.floatValue();
			Float lowerLeftYAux = lowerLeftY == null ? 100F : lowerLeftY.floatValue();
			Float upperRightXAux = upperRightX == null ? 200F : upperRightX.floatValue();
			Float upperRightYAux = upperRightY == null ? 200F : upperRightY.floatValue();
			sap.setVisibleSignature(new Rectangle(lowerLeftXAux, lowerLeftYAux, upperRightXAux, upperRightYAux), 1, SIGNATURE_NAME);
		}
		
		// Marks the document as certified with no further changes permitted.
		sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
		// The signature is computed and written during close(), so fout is incomplete until this
		// call returns.
		stp.close();

		return fout;
	}
	
	/**
	 * True only if at least one signature exists, every signature verifies and chains to the
	 * stored certificates, and one of them covers the whole document (nothing was appended after
	 * the last signature); a PDF without signatures gives false.
	 */
	public static boolean validateSignature(byte[] pdfToValidateSingature) throws Exception {
		// The boxed Boolean stays null until a signature has been checked, so a PDF without
		// signatures ends as false at the final test.
		Boolean result = null;
		DigitalCertificateConfiguration conf = DigitalCertificateConfiguration.getInstance();
		
		PdfReader reader = new PdfReader(pdfToValidateSingature);
		AcroFields af = reader.getAcroFields();
		ArrayList names = af.getSignatureNames();
		boolean coversWholeDocument = false;
		for (int k = 0; k < names.size(); ++k) {
			String name = (String) names.get(k);
			// Combined with OR, so one signature covering the whole document is enough.
			coversWholeDocument = coversWholeDocument || af.signatureCoversWholeDocument(name);
			PdfPKCS7 pk = af.verifySignature(name);
			Calendar cal = pk.getSignDate();
			X509Certificate[] pkc = (X509Certificate[]) pk.getCertificates();
			// A null fails means every certificate in the chain verified against the keystore at
			// the signing date cal.
			Object[] fails = PdfPKCS7.verifyCertificates(pkc, conf.getKeyStoreAll(), null, cal);
			// Once any signature fails, result stays false, because the success branch only keeps
			// the value it already has.
			if (fails == null && pk.verify()) {
				if (result == null)
					result = true;
				else
					result = result.booleanValue();
			} else {
				result = false;
			}
		}
		if (result == null || !coversWholeDocument)
			result = false;
		
		return result;
	}
}
