package com.calretro.busquery.prepareData;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check is handed to the platform's default X509TrustManager.
 */
class PlatformTrustManager implements X509TrustManager
{
    /**
     * Looked up afresh on each call; a null KeyStore makes the factory use the platform's default
     * trust store.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore)null);
            for (final TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager)trustManager;
                }
            }
        }
        catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
        // Reached only when the factory offers no X509 trust manager.
        throw new IllegalStateException("No X509TrustManager available");
    }
    
    @Override
    public void checkClientTrusted(final X509Certificate[] array, final String s) {
        try {
            platformTrustManager().checkClientTrusted(array, s);
        }
        catch (CertificateException ex) {
            // A rejected chain surfaces as an unchecked IllegalStateException, not as a
            // CertificateException.
            throw new IllegalStateException(ex);
        }
    }
    
    @Override
    public void checkServerTrusted(final X509Certificate[] array, final String s) {
        try {
            platformTrustManager().checkServerTrusted(array, s);
        }
        catch (CertificateException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager().getAcceptedIssuers();
    }
}
