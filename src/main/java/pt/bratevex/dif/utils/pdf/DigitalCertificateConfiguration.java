package pt.bratevex.dif.utils.pdf;

import com.lowagie.text.DocumentException;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigLOVValues;
import pt.bratevex.utils.config.annotations.ConfigSectionID;

/**
 * The defaults and list-of-values annotations on the getters describe how the configuration
 * framework reads and writes this class.
 */
@ConfigID ("dif2")
@ConfigSectionID ("Security/DigitalCertificate")
public class DigitalCertificateConfiguration {
	
	// The default configuration is shared JVM-wide. cleanCache on any instance resets it.
	private static DigitalCertificateConfiguration		instance;

	/**
	 * The alias to refer to the private key
	 */
	private String												alias					= null;
	/**
	 * The contact in the signature
	 */
	private String												contact;
	/**
	 * The identification of the certificate
	 */
	private String												id;
	/**
	 * Control the initialization status
	 */
	private boolean												initialized				= false;
	private Boolean												isCertificateValid		= null;
	/**
	 * The keystore that stores the private key
	 */
	private KeyStore											keystore				= null;
	/**
	 * The keystore that contains all the certificates in the certification chain
	 */
	private KeyStore											keyStoreAll				= null;
	/**
	 * The location of the signed document
	 */
	private String												location;
	/**
	 * Lower left X coordinate for the rectangle that shows the signature position
	 * when signed
	 */
	private String												lowerLeftX;
	/**
	 * Lower left Y coordinate for the rectangle that shows the signature position
	 * when signed
	 */
	private String												lowerLeftY;
	/**
	 * The password to the private key that is stored in the keystore
	 */
	private String												password;
	/**
	 * The path to the keystore
	 */
	private String												path;
	/**
	 * The reason for the signature in the document
	 */
	private String												reason;
	/**
	 * Control if we must show the signature in the signed document
	 */
	private Boolean												showSignature;
	/**
	 * The type of the keystore
	 */
	private String												type;
	/**
	 * Upper right X coordinate for the rectangle that shows the signature position
	 * when signed
	 */
	private String												upperRightX;
	/**
	 * Upper right Y coordinate for the rectangle that shows the signature position
	 * when signed
	 */
	private String												upperRightY;

	// Recognised values are AFC and NFC, and anything else is treated like NFC.
	private String cerfificationMode;

	/**
	 * Get the current instance of the keystore
	 * 
	 * @return The configuration object read from the DIF configuration
	 * @throws Exception
	 */
	@ConfigIgnore
	public static DigitalCertificateConfiguration getInstance() throws Exception {

		// On a read failure the stack trace is printed and null is returned, so callers must
		// handle a null configuration.
		if (instance == null) {
			try {
				instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(DigitalCertificateConfiguration.class);
			} catch (Exception e) {
				e.printStackTrace();
				instance = null;
			}
			if (instance != null) {
				instance.initialize();
			}
		}

		return instance;
	}

	/**
	 * Clean the instance cache, allowing us to read new cert
	 */
	public void cleanCache() {
	 
		// Clears the shared default even when called on a per-ID configuration.
		instance = null;
		initialized = false;
		isCertificateValid = null;
	}

	/**
	 * Get the alias
	 * 
	 * @return The alias
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	@ConfigIgnore
	public String getAlias() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		if (!initialized) {

			initialize();
		}

		return alias;
	}

	// "CNCA" is not among the listed values, so it falls through to no changes allowed.
	@ConfigDefault(value = "CNCA")
	@ConfigLOVValues(value = "NFC=No further changes allowed,AFC=Allow further changes")
	public String getCerfificationMode() {
		return cerfificationMode;
	}

	public void setCerfificationMode(String cerfificationMode) {
		this.cerfificationMode = cerfificationMode;
	}

	/**
	 * Get the contact
	 * 
	 * @return The contact in the signature
	 */
	@ConfigDefault(value = "")
	public String getContact() {

		return contact;
	}

	/**
	 * Set the contact
	 * 
	 * @param contact
	 *            The contact in the signature
	 */
	public void setContact(String contact) {

		this.contact = contact;
	}

	/**
	 * Get the id
	 * 
	 * @return The identification of the certificate
	 */
	public String getId() {

		return id;
	}

	/**
	 * Set the id
	 * 
	 * @param id
	 *            The identification of the certificate
	 */
	public void setId(String id) {

		this.id = id;
	}

	/**
	 * Get the keystore with all the certificates
	 * 
	 * @return The keystore that contains all the certificates in the
	 *         certification chain
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	@ConfigIgnore
	public KeyStore getKeyStoreAll() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		if (!initialized) {

			initialize();
		}

		return keyStoreAll;
	}

	/**
	 * Get the keystore
	 * 
	 * @return The keystore that stores the private key
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	@ConfigIgnore
	public KeyStore getKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		if (!initialized) {

			initialize();
		}

		return keystore;
	}

	/**
	 * Get the location
	 * 
	 * @return The location of the signed document
	 */
	@ConfigDefault(value = "")
	public String getLocation() {

		return location;
	}

	/**
	 * Set the location
	 * 
	 * @param location
	 *            The location of the signed document
	 */
	public void setLocation(String location) {

		this.location = location;
	}

	/**
	 * Get the lowerLeftX
	 * 
	 * @return Lower left X coordinate for the rectangle that shows the signature
	 *         position when signed
	 */
	@ConfigDefault(value = "")
	public Double getLowerLeftX() {

		// An empty string means unset, and the caller then substitutes its default coordinate. A
		// non-numeric value throws NumberFormatException.
		if (lowerLeftX != null && !"".equals(lowerLeftX)) {

			return Double.valueOf(lowerLeftX);
		}

		return null;
	}

	/**
	 * Set the lowerLeftX
	 * 
	 * @param lowerLeftX
	 *            Lower left X coordinate for the rectangle that shows the
	 *            signature position when signed
	 */
	public void setLowerLeftX(String lowerLeftX) {

		this.lowerLeftX = lowerLeftX;
	}

	/**
	 * Get the lowerLeftY
	 * 
	 * @return Lower left Y coordinate for the rectangle that shows the signature
	 *         position when signed
	 */
	@ConfigDefault(value = "")
	public Double getLowerLeftY() {

		if (lowerLeftY != null && !"".equals(lowerLeftY)) {

			return Double.valueOf(lowerLeftY);
		}

		return null;
	}

	/**
	 * Set the lowerLeftY
	 * 
	 * @param lowerLeftY
	 *            Lower left Y coordinate for the rectangle that shows the
	 *            signature position when signed
	 */
	public void setLowerLeftY(String lowerLeftY) {

		this.lowerLeftY = lowerLeftY;
	}

	/**
	 * Get the password
	 * 
	 * @return The password that is attached to the keystore
	 */
	@ConfigDefault(value = "")
	public String getPassword() {

		return password;
	}

	/**
	 * Set the password
	 * 
	 * @param password
	 *            The password that is attached to the keystore
	 */
	public void setPassword(String password) {

		this.password = password;
	}

	/**
	 * Get the path
	 * 
	 * @return The path to the keystore
	 */
	@ConfigDefault(value = "")
	public String getPath() {

		return path;
	}

	/**
	 * Set the path
	 * 
	 * @param path
	 *            The path to the keystore
	 */
	public void setPath(String path) {

		this.path = path;
	}

	/**
	 * Get the reason
	 * 
	 * @return The reason for the signature in the document
	 */
	@ConfigDefault(value = "")
	public String getReason() {

		return reason;
	}

	/**
	 * Set the reason
	 * 
	 * @param reason
	 *            The reason for the signature in the document
	 */
	public void setReason(String reason) {

		this.reason = reason;
	}

	/**
	 * Get the showSignature
	 * 
	 * @return Control if we must show the signature in the signed document
	 */
	@ConfigDefault(value = "false")
	public Boolean getShowSignature() {

		return showSignature;
	}

	/**
	 * Set the showSignature
	 * 
	 * @param showSignature
	 *            Control if we must show the signature in the signed document
	 */
	public void setShowSignature(Boolean showSignature) {

		this.showSignature = showSignature;
	}

	/**
	 * Get the type
	 * 
	 * @return The type of the keystore
	 */
	@ConfigDefault(value = "pkcs12")
	public String getType() {

		return type;
	}

	/**
	 * Set the type
	 * 
	 * @param type
	 *            The type of the keystore
	 */
	public void setType(String type) {

		this.type = type;
	}

	/**
	 * Get the upperRightX
	 * 
	 * @return Upper right X coordinate for the rectangle that shows the
	 *         signature position when signed
	 */
	@ConfigDefault(value = "")
	public Double getUpperRightX() {

		if (upperRightX != null && !"".equals(upperRightX)) {

			return Double.valueOf(upperRightX);
		}

		return null;
	}

	/**
	 * Set the upperRightX
	 * 
	 * @param upperRightX
	 *            Upper right X coordinate for the rectangle that shows the
	 *            signature position when signed
	 */
	public void setUpperRightX(String upperRightX) {

		this.upperRightX = upperRightX;
	}

	/**
	 * Get the upperRightY
	 * 
	 * @return Upper right Y coordinate for the rectangle that shows the
	 *         signature position when signed
	 */
	@ConfigDefault(value = "")
	public Double getUpperRightY() {

		if (upperRightY != null && !"".equals(upperRightY)) {

			return Double.valueOf(upperRightY);
		}

		return null;
	}

	/**
	 * Set the upperRightY
	 * 
	 * @param upperRightY
	 *            Upper right Y coordinate for the rectangle that shows the
	 *            signature position when signed
	 */
	public void setUpperRightY(String upperRightY) {

		this.upperRightY = upperRightY;
	}

	/**
	 * Initialize the instance object, accessing the keystore, and getting the
	 * certification chain
	 * 
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 */
	public void initialize() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		// This does nothing, and leaves alias and the keystores null, until both path and password
		// are non-empty. A failed load leaves initialized false, so the next getter retries.
		if (!initialized && path != null && password != null && !"".equals(path) && !"".equals(password)) {

			Certificate mainCert, certificados[];
			Enumeration<String> e;
			String certAlias;

			// An in-memory JKS store used only as the trust set for validateSignature. Loading
			// with null creates it empty.
			keyStoreAll = KeyStore.getInstance("JKS");
			keyStoreAll.load(null, null);

			keystore = KeyStore.getInstance(getType());
			try (FileInputStream keystoreInput = new FileInputStream(path)) {
				keystore.load(keystoreInput, password.toCharArray());
			}

			alias = null;
			e = keystore.aliases();

			while (e.hasMoreElements()) {

				certAlias = e.nextElement();
				mainCert = keystore.getCertificate(certAlias);
				keyStoreAll.setCertificateEntry(certAlias, mainCert);

				certificados = keystore.getCertificateChain(certAlias);

				if (certificados != null) {

					// Picks the first alias that has a chain, which for a key entry means it holds
					// a private key. Enumeration order depends on the keystore.
					if (StringUtils.isEmpty(alias)) {

						alias = certAlias;
					}

					for (Certificate cert : certificados) {

						X509Certificate x509cert = (X509Certificate) cert;
						// Entries are keyed by issuer name, so certificates from different chains
						// with the same issuer overwrite one another.
						keyStoreAll.setCertificateEntry(x509cert.getIssuerDN().getName(), x509cert);
					}
				}
			}

			initialized = true;
		}
	}

	/**
	 * Checks the certificate by signing a dummy PDF with it. The result is
	 * cached until {@link #cleanCache()} is called.
	 * 
	 * @return true if the certificate can be used to sign
	 */
	Boolean isCertificateValid() {

		if (isCertificateValid == null) {

			try {
				// Set to false before the attempt so that any exception leaves a cached false.
				// Only a successful signature flips it to true.
				isCertificateValid = false;

				if (StringUtils.isNotBlank(getPath())) {

					// This goes through the manager by id, and a null id resolves to the default
					// configuration rather than this object. For per-ID objects it also goes
					// through the manager cache.
					CertificateManager.getInstance().signPDF(CertificateManager.createDummyPDF().toByteArray(), this.id);

					isCertificateValid = true;
				}
			} catch (DocumentException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return isCertificateValid;

	}
}
