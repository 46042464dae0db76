package com.calretro.busquery.train;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

// synonym dictionary: each line is "key synonym1 synonym2 ...", "^" stands for a space
public class SynonymProcess {
	private HashMap<String, ArrayList<String>> synonymSet;
	
	public SynonymProcess() {
		synonymSet = new HashMap<String, ArrayList<String>>();
	}
	
	/**
	 * Uses the given map itself; readSynonym then adds into it.
	 */
	public SynonymProcess(HashMap<String, ArrayList<String>> synonymSet) {
		this.synonymSet = synonymSet;
	}
	
	public void readSynonym(InputStream is) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Splits on single spaces, so a double space gives an empty synonym, which
				// replaceSynonym skips.
				String[] items = line.trim().split(" ");
				if (items.length < 1 || items[0].isEmpty()) {
					continue;
				}
				
				// A key repeated on a later line appends to its existing list.
				ArrayList<String> list = synonymSet.get(items[0]);
				if (list == null) {
					list = new ArrayList<String>();
					synonymSet.put(items[0], list);
				}
				for (int i = 1; i < items.length; i++) {
					list.add(items[i].replace("^", " "));
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public HashMap<String, ArrayList<String>> getSynonymSet() {
		return synonymSet;
	}
	
	// rewrites each synonym found in the text to its key
	public String replaceSynonym(String text) {
		// HashMap order decides which key wins when synonyms overlap, and text already rewritten
		// to one key can be matched again by a later key's synonym.
		for (Iterator<String> iter = synonymSet.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			for (String synonym : synonymSet.get(key)) {
				if (!synonym.isEmpty() && text.contains(synonym)) {
					// Replaces every occurrence, not just the first.
					text = text.replace(synonym, key);
				}
			}
		}
		return text;
	}
}
