package pt.bratevex.dif.utils.pdf;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.config.IConfigurations;

/**
 * Entry point for PDF signing and signature validation. Configurations are keyed by certificate
 * ID, and a null ID means the default configuration from
 * DigitalCertificateConfiguration.getInstance().
 */
public class CertificateManager {

	/*
	 * Signature field name in signed PDF document
	 */
	private static final String SIGNATURE_NAME = "SignatureAddedByBratevex";

	/**
	 * Path for the digital certificate settings. This must be set before
	 * accessing the {@link CertificateManager} configuration
	 */
	public static String														CONFIG_ID	= "dif2";
	/**
	 * Both IDs are read once by getInstance(), so changing them after the singleton exists has no
	 * effect on the cached configurations.
	 */
	public static String														SECTION_ID	= "Security/DigitalCertificate";

	/**
	 * Created lazily and never reset, so later edits are seen only through saveConfiguration or
	 * the cached objects.
	 */
	private static CertificateManager	instance		= null;

	/**
	 * Builds a small throwaway PDF that isCertificateValid signs to prove the keystore, alias and
	 * password work. The timestamp makes every call produce different bytes.
	 */
	public static ByteArrayOutputStream createDummyPDF() throws DocumentException, IOException {

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, result);
		document.open();
		document.add(new Paragraph("Create by Sample Development Team (For Tests Purpose)"));
		document.add(new Paragraph(new Date().toString()));
		document.close();
		return result;
	}

	/**
	 * This function retrieves the singleton implementation for the
	 * {@link CertificateManager}
	 * 
	 * @return The singleton object
	 * @throws Exception
	 * @see {@link CertificateManager#instance}
	 */
	public static CertificateManager getInstance() throws Exception {

		// The check is unsynchronized, so two threads arriving at the same time can each build a
		// manager and read the configuration twice.
		if (instance == null) {

			instance = new CertificateManager();
			// This replaces the empty HashMap from the field initializer, which is put back when the
			// read returns null.
			instance.certificateCache = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readAllConfigurations(CONFIG_ID, SECTION_ID,
			    DigitalCertificateConfiguration.class);

			if (instance.certificateCache != null) {

				// Iterate and initialize each certificate configuration
				for (Map.Entry<String, DigitalCertificateConfiguration> entry : instance.certificateCache.entrySet()) {

					// Initializing here loads each keystore from disk up front. A configuration
					// without a path or password is left uninitialized rather than failing.
					entry.getValue().setId(entry.getKey());
					entry.getValue().initialize();
				}
			} else {
				instance.certificateCache = new HashMap<String, DigitalCertificateConfiguration>();
			}
		}

		return instance;
	}

	/**
	 * The map may hold a null key for the default configuration, which is why it is a HashMap.
	 */
	private Map<String, DigitalCertificateConfiguration>	certificateCache	= new HashMap<String, DigitalCertificateConfiguration>();

	/**
	 * Returns a map with all the certificates available. The key is the
	 * certificateID and the value is the {@link DigitalCertificateConfiguration}
	 * object
	 * 
	 * @return the certificates Map
	 */
	public Map<String, DigitalCertificateConfiguration> getAllCertificates() {

		return certificateCache;
	}

	/**
	 * Returns if the certificateID specified is valid
	 * 
	 * @param certificateID
	 *          certificate ID to be verified
	 * @return true if the certificateID is valid
	 * @throws Exception
	 */
	public boolean getCertificateAvailable(String certificateID) throws Exception {

		// A null ID goes straight to the default configuration and bypasses the cache.
		DigitalCertificateConfiguration conf = null;

		if (certificateID == null) {

			conf = DigitalCertificateConfiguration.getInstance();
		} else {

			conf = getCertificateConfiguration(certificateID);
		}

		// Throws NullPointerException when the ID is unknown or the default configuration could
		// not be read, because conf is then null.
		return conf.isCertificateValid();
	}

	/**
	 * Returns the certificateConfiguration as specified on the certificateID
	 * 
	 * @param certificateID
	 *          certificate ID to be returned
	 * @return the {@link DigitalCertificateConfiguration} selected
	 * @throws Exception
	 */
	public DigitalCertificateConfiguration getCertificateConfiguration(String certificateID) throws Exception {

		// An ID whose configuration read returned null is not stored, so every later lookup reads
		// the configuration again and still returns null.
		if (!certificateCache.containsKey(certificateID)) {

			if (certificateID == null) {

				// Caches the default under the null key. Note that saveConfiguration resets the
				// default singleton but does not replace this entry.
				certificateCache.put(certificateID, DigitalCertificateConfiguration.getInstance());
			} else {

				DigitalCertificateConfiguration certificateConfiguration = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(CONFIG_ID, SECTION_ID + "/" + certificateID,
				    DigitalCertificateConfiguration.class);

				if (certificateConfiguration != null) {

					certificateConfiguration.setId(certificateID);
					// setId must come before initialize and before caching, because
					// isCertificateValid signs through CertificateManager using this id.
					certificateConfiguration.initialize();

					certificateCache.put(certificateID, certificateConfiguration);
				}
			}
		}

		// Returns null for an unknown ID.
		return certificateCache.get(certificateID);
	}

	/**
	 * Returns a map with some data about the certificate selected
	 * 
	 * @param certificateID
	 *          the ID of the certificate to be returned
	 * @return a Map with some certificate data
	 * @throws Exception
	 */
	public Map<String, String> getCertificateData(String certificateID) throws Exception {

		// A LinkedHashMap keeps the subject fields in the order they appear in the certificate,
		// followed by the issuer and validity entries.
		Map<String, String> result = new LinkedHashMap<String, String>();
		DigitalCertificateConfiguration conf = null;

		if (certificateID == null) {

			conf = DigitalCertificateConfiguration.getInstance();
		} else {

			conf = getCertificateConfiguration(certificateID);
		}

		KeyStore keystore = conf.getKeystore();
		String alias = conf.getAlias();
		// Throws NullPointerException if the alias has no certificate, for example when the
		// keystore was never initialized because path or password is empty.
		X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
		String[] values;

		// A plain split on ',' and '=' breaks quoted values that contain commas. Any fragment that
		// does not split into exactly two parts is dropped, and a repeated attribute keeps only
		// its last value. For example, "CN=A, O=B" gives the keys Issue To "CN" and Issue To " O".
		for (String value : cert.getSubjectX500Principal().getName("RFC1779").split(",")) {

			values = value.split("=");

			if (values.length == 2) {

				result.put("Issue To \"" + values[0] + "\"", values[1]);
			}
		}

		result.put("Issuer", cert.getIssuerX500Principal().getName());

		if (cert.getNotBefore() != null) {

			result.put("Validity From", cert.getNotBefore().toString());
		}

		if (cert.getNotAfter() != null) {

			result.put("Validity To", cert.getNotAfter().toString());
		}

		result.put("SerialNumber", cert.getSerialNumber().toString());
		result.put("Type", cert.getType());

		return result;
	}

	/**
	 * Returns if the default certificate is valid
	 * 
	 * @return was the default certificate selected valid
	 * @throws Exception
	 */
	public boolean getDefaultCertificateAvailable() throws Exception {

		return getCertificateAvailable(null);
	}

	/**
	 * Returns the active certificateConfiguration
	 * 
	 * @return the default certificateConfiguration
	 * @throws Exception
	 */
	public DigitalCertificateConfiguration getDefaultCertificateConfiguration() throws Exception {

		return getCertificateConfiguration(null);
	}

	/**
	 * Returns a map with some data about the default certificate selected
	 * 
	 * @return a Map with some default certificate data
	 * @throws Exception
	 */
	public Map<String, String> getDefaultCertificateData() throws Exception {

		return getCertificateData(null);
	}

	/**
	 * Sign a PDF file.
	 * 
	 * @param pdfToSign
	 *          the PDF as a byte array to sign
	 * @return the signed PDF byte array in the form of a
	 *         ByteArrayOutputStream object
	 * @throws Exception
	 */
	private ByteArrayOutputStream internalSignPDF(byte[] pdfToSign, DigitalCertificateConfiguration conf, Boolean forceAllowFurtherChanges) throws Exception {

		if (conf == null) {

			conf = DigitalCertificateConfiguration.getInstance();
		}

		OutputStream fout = null;
		KeyStore keystore = conf.getKeystore();
		String alias = conf.getAlias();
		// getPassword() must not be null, or toCharArray throws. It is only guaranteed non-null
		// when initialize has loaded the keystore.
		PrivateKey key = (PrivateKey) keystore.getKey(alias, conf.getPassword().toCharArray());

		Certificate[] chain = keystore.getCertificateChain(alias);
		PdfReader reader = new PdfReader(pdfToSign);

		fout = new ByteArrayOutputStream();

		// '\0' keeps the original PDF version. The stamper writes into fout, which must stay a
		// ByteArrayOutputStream for the cast at the end.
		PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');
		PdfSignatureAppearance sap = stp.getSignatureAppearance();

		sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);

		if (conf.getReason() != null) {

			sap.setReason(conf.getReason());
		}

		if (conf.getLocation() != null) {

			sap.setLocation(conf.getLocation());
		}

		if (conf.getContact() != null) {

			sap.setContact(conf.getContact());
		}

		if (conf.getShowSignature()) {

			// Default box is (100,100) to (200,200) in PDF points, placed on page 1.
			Float lowerLeftXAux = (conf.getLowerLeftX() == null ? 100 : conf.getLowerLeftX().floatValue());
			Float lowerLeftYAux = (conf.getLowerLeftY() == null ? 100 : conf.getLowerLeftY().floatValue());
			Float upperRightXAux = (conf.getUpperRightX() == null ? 200 : conf.getUpperRightX().floatValue());
			Float upperRightYAux = (conf.getUpperRightY() == null ? 200 : conf.getUpperRightY().floatValue());

			// Customize signature appearance
			sap.setVisibleSignature(new Rectangle(lowerLeftXAux, lowerLeftYAux, upperRightXAux, upperRightYAux), 1, SIGNATURE_NAME);
		}

		// forceAllowFurtherChanges is auto-unboxed, so passing null throws NullPointerException
		// once the AFC test is false. Any mode other than AFC, including the configured default
		// "CNCA", ends up as no changes allowed.
		if ((conf.getCerfificationMode() != null && conf.getCerfificationMode().equals("AFC")) || forceAllowFurtherChanges) {
			sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_FORM_FILLING_AND_ANNOTATIONS);
		} else if (conf.getCerfificationMode() != null && conf.getCerfificationMode().equals("NFC")) {
			sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
		} else {
			sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
		}

		// Closing the stamper is what actually computes and writes the signature into fout.
		stp.close();

		return (ByteArrayOutputStream) fout;
	}

	/**
	 * Save a configuration for the certificateID selected
	 * 
	 * @param certificateID
	 *          certificate ID selected
	 */
	public void saveConfiguration(String certificateID, String path, String password, Boolean showSignature, Double lowerLeftX, Double lowerLeftY, Double upperRightX, Double upperRightY, String contact, String reason, String location) throws Exception {

		DigitalCertificateConfiguration certificateConfiguration = null;

		if (certificateID == null) {

			certificateConfiguration = DigitalCertificateConfiguration.getInstance();
		} else {

			certificateConfiguration = getCertificateConfiguration(certificateID);
		}

		// Empty path and password values keep the stored ones, so a form can leave them blank
		// without wiping the saved credentials.
		if (path != null && !"".equals(path)) {

			certificateConfiguration.setPath(path);
		}

		if (password != null && !"".equals(password)) {

			certificateConfiguration.setPassword(password);
		}

		// Unlike the other fields, showSignature is always overwritten, even with null.
		certificateConfiguration.setShowSignature(showSignature);

		if (lowerLeftX != null) {

			certificateConfiguration.setLowerLeftX(lowerLeftX.toString());
		}

		if (lowerLeftY != null) {

			certificateConfiguration.setLowerLeftY(lowerLeftY.toString());
		}

		if (upperRightX != null) {

			certificateConfiguration.setUpperRightX(upperRightX.toString());
		}

		if (upperRightY != null) {

			certificateConfiguration.setUpperRightY(upperRightY.toString());
		}

		if (location != null) {

			certificateConfiguration.setLocation(location);
		}

		if (reason != null) {

			certificateConfiguration.setReason(reason);
		}

		if (contact != null) {

			certificateConfiguration.setContact(contact);
		}

		String confPath = SECTION_ID;

		if (certificateID != null) {

			confPath = confPath + "/" + certificateID;
		}

		DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).writeConfiguration(CONFIG_ID, confPath, certificateConfiguration);

		// This resets the default singleton and clears this object's initialization and validity
		// flags, so the next use reloads the keystore with the new values.
		certificateConfiguration.cleanCache();

		// The default configuration is not re-put here. The cached null-key entry in
		// getCertificateConfiguration therefore still points to the old object, although that
		// object has just had cleanCache called on it.
		if (certificateID != null) {

			certificateCache.put(certificateID, certificateConfiguration);
		}
	}

	/**
	 * Save the default configuration
	 */
	public void saveDefaultConfiguration(String path, String password, Boolean showSignature, Double lowerLeftX, Double lowerLeftY, Double upperRightX, Double upperRightY, String contact, String reason, String location) throws Exception {

		this.saveConfiguration(null, path, password, showSignature, lowerLeftX, lowerLeftY, upperRightX, upperRightY, contact, reason, location);
	}

	/**
	 * Sign a PDF file.
	 * 
	 * @param pdfToSign
	 *          the PDF as a byte array to sign
	 * @return the signed PDF byte array in the form of a
	 *         ByteArrayOutputStream object
	 * @throws Exception
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign) throws Exception {

		return signPDF(pdfToSign, null, false);
	}

	/**
	 * Sign a PDF file.
	 * 
	 * @param pdfToSign
	 *          the PDF as a byte array to sign
	 * @return the signed PDF byte array in the form of a
	 *         ByteArrayOutputStream object
	 * @throws Exception
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign, Boolean forceAllowFurtherChanges) throws Exception {

		return signPDF(pdfToSign, null, forceAllowFurtherChanges);
	}

	/**
	 * Sign a PDF file.
	 * 
	 * @param pdfToSign
	 *          the PDF as a byte array to sign
	 * @return the signed PDF byte array in the form of a
	 *         ByteArrayOutputStream object
	 * @throws Exception
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign, boolean showSignature, String reason, String location, String contact, Double lowerLeftX, Double lowerLeftY,
	    Double upperRightX, Double upperRightY) throws Exception {

		// The appearance arguments are ignored, and the stored default configuration decides what
		// is shown.
		return internalSignPDF(pdfToSign, null, false);
	}

	/**
	 * Sign a PDF file.
	 * 
	 * @param pdfToSign
	 *          the PDF as a byte array to sign
	 * @return the signed PDF byte array in the form of a
	 *         ByteArrayOutputStream object
	 * @throws Exception
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign, boolean showSignature, String reason, String location, String contact, Double lowerLeftX, Double lowerLeftY,
	    Double upperRightX, Double upperRightY, Boolean forceAllowFurtherChanges) throws Exception {

		return internalSignPDF(pdfToSign, null, forceAllowFurtherChanges);
	}

	/**
	 * Sign a PDF file.
	 * 
	 * @param pdfToSign
	 *          the PDF as a byte array to sign
	 * @param certificateID
	 *          certificate ID to be used
	 * @return the signed PDF byte array in the form of a
	 *         ByteArrayOutputStream object
	 * @throws Exception
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign, String certificateID) throws Exception {

		DigitalCertificateConfiguration conf = null;

		if (certificateID == null) {

			conf = DigitalCertificateConfiguration.getInstance();
		} else {

			conf = getCertificateConfiguration(certificateID);
		}

		return internalSignPDF(pdfToSign, conf, false);
	}

	/**
	 * Sign a PDF file.
	 * 
	 * @param pdfToSign
	 *          the PDF as a byte array to sign
	 * @param certificateID
	 *          certificate ID to be used
	 * @return the signed PDF byte array in the form of a
	 *         ByteArrayOutputStream object
	 * @throws Exception
	 */
	public ByteArrayOutputStream signPDF(byte[] pdfToSign, String certificateID, Boolean forceAllowFurtherChanges) throws Exception {

		DigitalCertificateConfiguration conf = null;

		if (certificateID == null) {

			conf = DigitalCertificateConfiguration.getInstance();
		} else {

			conf = getCertificateConfiguration(certificateID);
		}

		return internalSignPDF(pdfToSign, conf, forceAllowFurtherChanges);
	}

	/**
	 * Validate a signed pdf signature by the default key configuration
	 * 
	 * @param pdfToValidateSingature
	 *          the PDF as a byte array to validate
	 * @return true if is a valid signature
	 * @throws Exception
	 */
	public boolean validateSignature(byte[] pdfToValidateSingature) throws Exception {

		return this.validateSignature(pdfToValidateSingature, null);
	}

	/**
	 * Validate a signed pdf signature by the given certificate configuration
	 * 
	 * @param pdfToValidateSingature
	 *          the PDF as a byte array to validate
	 * @return true if is a valid signature
	 * @throws Exception
	 */
	public boolean validateSignature(byte[] pdfToValidateSingature, String certificateID) throws Exception {

		// Stays null when the PDF has no signatures, which is then reported as invalid.
		Boolean result = null;
		DigitalCertificateConfiguration conf = null;

		if (certificateID == null) {

			conf = DigitalCertificateConfiguration.getInstance();
		} else {

			conf = getCertificateConfiguration(certificateID);
		}

		com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdfToValidateSingature);
		AcroFields af = reader.getAcroFields();
		ArrayList<String> names = af.getSignatureNames();
		// A revision appended after the last signature leaves no signature covering the whole document
		boolean coversWholeDocument = false;

		for (int k = 0; k < names.size(); ++k) {

			String name = names.get(k);
			coversWholeDocument = coversWholeDocument || af.signatureCoversWholeDocument(name);
			PdfPKCS7 pk = af.verifySignature(name);
			Calendar cal = pk.getSignDate();
			X509Certificate[] pkc = (X509Certificate[]) pk.getCertificates();
			// The signer chain is checked against keyStoreAll, which holds every certificate and
			// issuer from the configured keystore, as of the signing date. A null result means no
			// failures.
			Object[] fails = PdfPKCS7.verifyCertificates(pkc, conf.getKeyStoreAll(), null, cal);
			boolean valid = fails == null && pk.verify();

			if (result == null) {

				result = valid;
			} else {

				// The result is true only if every signature in the document verifies.
				result = result && valid;
			}
		}

		if (result == null || !coversWholeDocument) {

			result = false;
		}

		return result;
	}

	public void verifyAllCertificates(LogLevel logLevel) throws Exception {

		if (!this.getCertificateAvailable(null)) {

			DIFLogger.getLogger().log(logLevel, "The default digital certificate is not valid!");
		}

		// Iterates the live cache. getCertificateAvailable may insert entries, but the IDs already
		// present are found in the map, so nothing is added while iterating.
		for (String certificateID : certificateCache.keySet()) {

			if (!this.getCertificateAvailable(certificateID)) {

				DIFLogger.getLogger().log(logLevel, "The '" + certificateID + "' digital certificate is not valid!");
			}
		}
	}
}
