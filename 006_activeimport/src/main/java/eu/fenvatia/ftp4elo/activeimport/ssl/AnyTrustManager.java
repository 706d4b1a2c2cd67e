package eu.fenvatia.ftp4elo.activeimport.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain, for servers with self-signed certificates
 * (FTPDownloadAction with disablecertcheck).
 */
public class AnyTrustManager implements X509TrustManager {

	/**
	 * These checks return normally for any chain, also a null or empty one.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// every client is trusted
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// every server is trusted
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The interface expects a non-null array; empty means no issuer list is offered.
		return new X509Certificate[0];
	}
}
