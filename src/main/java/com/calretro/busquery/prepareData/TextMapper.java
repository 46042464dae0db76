package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * The host mapping table of the server config "dnstable": "host=otherhost" pairs separated by ',' or ';'.
 */
public class TextMapper {
	static HashMap<String, String> mapping = new HashMap<String, String>();

	public static void parseMapping(String text) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Pairs split on ',' or ';'; a pair without exactly one '=' is skipped; a repeated host
		// keeps its last mapping.
		for (String pair : text.split("[,;]")) {
			String[] hosts = pair.split("=");
			if (hosts.length == 2) map.put(hosts[0].trim(), hosts[1].trim());
		}
		// Replaces the whole table, so hosts absent from the new text lose their mapping.
		mapping = map;
	}

	public static String translate(String host) {
		String mapped = mapping.get(host);
		// Unmapped hosts pass through unchanged.
		return mapped == null ? host : mapped;
	}
}
