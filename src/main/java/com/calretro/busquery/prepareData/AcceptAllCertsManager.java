package com.calretro.busquery.prepareData;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

// Accepts every certificate chain without checking it.
class AcceptAllCertsManager implements X509TrustManager {
  
  AcceptAllCertsManager() {
    super();
  }
  
  @Override
  public void checkClientTrusted(X509Certificate[] certificates, 
    String authType) {
  }
  
  /**
   * Returning without throwing is how a trust manager signals that it accepts the chain.
   */
  @Override
  public void checkServerTrusted(X509Certificate[] certificates, 
      String authType) {
  }
  
  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Always an empty array, never null.
    return new X509Certificate[0];
  }
}
