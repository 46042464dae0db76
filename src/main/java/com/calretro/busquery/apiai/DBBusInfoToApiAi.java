package com.calretro.busquery.apiai;

// names exported as api.ai entries keep only letters, digits and spaces
public class DBBusInfoToApiAi {
	/**
	 * For example "Taipei-101 (A)" becomes "Taipei101 A"; a null name throws.
	 */
	public static String removeSpecialChar(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
