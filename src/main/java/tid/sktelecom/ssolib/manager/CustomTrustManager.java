/*
 * Delegates every X509 check to the platform's default trust manager, built once in the
 * constructor from the system's CA store. A chain passes here exactly when the platform would
 * accept it.
 */
package tid.sktelecom.ssolib.manager;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Trusts what the platform's default trust store trusts, for the SSO host probe. */
public class CustomTrustManager implements X509TrustManager {
    private final X509TrustManager platform;

    public CustomTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted CAs.
            factory.init((KeyStore) null);
            // The first manager is taken as the X509 one; any failure in this setup leaves the
            // constructor as IllegalStateException.
            platform = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
