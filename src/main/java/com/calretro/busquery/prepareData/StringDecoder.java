package com.calretro.busquery.prepareData;

/**
 * Decodes the "EN"-prefixed interleaved texts: every second character after the prefix. Other texts are plain.
 */
public class StringDecoder {
	public static String decode(String s) {
		if (s == null || !s.startsWith("EN")) return s;
		StringBuilder sb = new StringBuilder();
		String body = s.substring(2);
		// Keeps body indexes 0, 2, 4: "ENaXbY" gives "ab"; an odd final character is kept.
		for (int i = 0; i < body.length(); i += 2) {
			sb.append(body.charAt(i));
		}
		return sb.toString();
	}
}
