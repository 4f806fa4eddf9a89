package pt.bratevex.utils.certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * A JKS key store and its password.
 */
public class JKSCertificate {

	private final KeyStore keyStore;

	private final String password;

	/**
	 * Loads the key store from a file.
	 */
	public JKSCertificate(String keyStorePath, String password) throws IOException, GeneralSecurityException {
		// try-with-resources closes the file even when loading fails.
		try (InputStream in = new FileInputStream(keyStorePath)) {
			this.keyStore = load(in, password);
		}
		// Kept as given so that callers can later use it to read keys from the store.
		this.password = password;
	}

	/**
	 * Loads the key store from a stream. The stream is not closed.
	 */
	public JKSCertificate(InputStream keyStoreStream, String password) throws IOException, GeneralSecurityException {
		this.keyStore = load(keyStoreStream, password);
		this.password = password;
	}

	private static KeyStore load(InputStream in, String password) throws IOException, GeneralSecurityException {
		// The store type is fixed as JKS.
		KeyStore keyStore = KeyStore.getInstance("JKS");
		// With a null password the store is loaded without an integrity check.
		keyStore.load(in, password == null ? null : password.toCharArray());
		return keyStore;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Trust managers that trust the certificates in this key store.
	 */
	public TrustManager[] getTrustManagers() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The store's trusted certificate entries become the trust anchors.
		factory.init(keyStore);
		return factory.getTrustManagers();
	}
}
