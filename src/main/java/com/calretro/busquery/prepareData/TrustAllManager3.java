package com.calretro.busquery.prepareData;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager3 implements X509TrustManager
{
	    @Override
	    public void checkClientTrusted(X509Certificate[] chain, String authType) {
	        // Trust always
	    }
	    @Override
	    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	        new DefaultTrustManager().checkServerTrusted(chain, authType);
	    }
	    @Override
	    public X509Certificate[] getAcceptedIssuers() {
	        return new X509Certificate[0];
	    }
}
