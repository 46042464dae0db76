package com.calretro.busquery.util;

import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// HMAC-SHA1 signer of the MOTC (PTX) API requests
public class HMAC_SHA1 {
	private static Mac mac = null;
	
	public static void init() {
		try {
			mac = Mac.getInstance("HmacSHA1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One Mac is shared and re-keyed on every call, hence synchronized. The result is Base64 text.
	 */
	public static synchronized String signature(String data, String key) throws Exception {
		// Creates the Mac here when init was not called first.
		if (mac == null) {
			init();
		}
		
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
	}
}
