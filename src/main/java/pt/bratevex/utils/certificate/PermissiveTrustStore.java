/*
 * WARNING: this trust manager accepts every certificate, without any validation. It is meant for
 * test and internal endpoints only; never use it to reach untrusted hosts.
 */
package pt.bratevex.utils.certificate;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that trusts every client and server certificate.
 */
public class PermissiveTrustStore implements X509TrustManager {

	private static final X509Certificate[] NO_ISSUERS = new X509Certificate[0];

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// Every certificate is accepted
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// Every certificate is accepted
	}

	public X509Certificate[] getAcceptedIssuers() {
		// An empty array rather than null, because X509TrustManager requires a non-null result.
		return NO_ISSUERS;
	}
}
