/*
 * Builds a TLS socket factory whose only trust manager is TrustAllManager. It returns null if any
 * exception occurs while setting up the context, so callers must handle a null factory.
 */
package net.ralmero;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public abstract class TrustAllSsl {

	public static SSLSocketFactory createSocketFactory() {
		SSLSocketFactory ssfactory = null;
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			
			sslContext.init( null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());
			
			ssfactory = sslContext.getSocketFactory();
			
		} 
		catch ( Exception e) {
		
		}
		
		
		return ssfactory;
	}

}
