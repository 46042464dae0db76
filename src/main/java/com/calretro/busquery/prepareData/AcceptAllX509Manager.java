package com.calretro.busquery.prepareData;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Checks each server's certificate chain against the platform's default trust store.
class AcceptAllX509Manager implements X509TrustManager {
  
  AcceptAllX509Manager() {
    super();
  }
  
  @Override
  public void checkClientTrusted(X509Certificate[] certificates, 
    String authType) {
  }
  
  @Override
  public void checkServerTrusted(X509Certificate[] certificates, 
      String authType) throws CertificateException {
    new DefaultTrustManager().checkServerTrusted(certificates, authType);
  }
  
  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }
}
