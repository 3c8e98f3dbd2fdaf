/*
 * Validates certificate chains for TLS. It first checks the validity dates of the leaf
 * certificate, then hands the chain to the platform's default X509 trust manager. Client and
 * server chains get the same two checks, and any CertificateException is logged and replaced by
 * one generic CertificateException.
 */
package net.ralmero;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
	private static final String TAG = "mgz X509Certificate";

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

       try {
           // Checks the dates of the first certificate only; an empty chain fails here with an
           // exception that is not a CertificateException, so the catch below does not handle it.
           chain[0].checkValidity();
           systemTrustManager().checkClientTrusted(chain, authType);
       } catch (CertificateException e) {
    	   Log.e(TAG, "" + e);
           // The original exception is logged but not attached as the cause.
           throw new CertificateException("Certificate not valid or trusted.");
       }
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

       try {
           chain[0].checkValidity();
           // A new platform trust manager is built for every check.
           systemTrustManager().checkServerTrusted(chain, authType);
       } catch (CertificateException e) {
    	   Log.e(TAG, "" + e);
           throw new CertificateException("Certificate not valid or trusted.");
       }
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Reports no accepted issuers.
		return new X509Certificate[0];
	}

	// Platform trust store, used to verify the chain itself and not only its validity period
	private static X509TrustManager systemTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore loads the default store, and the first X509 manager found is
			// returned.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			// Algorithm or key store failures surface as CertificateException, which the callers
			// log and replace.
			throw new CertificateException(e);
		}
		throw new CertificateException("No system trust manager");
	}

}
