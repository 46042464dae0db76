package com.calretro.busquery.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class FileUtil {
	/**
	 * Null when the file is missing; an unsupported encoding name throws.
	 */
	public static String read(String path, String encoding) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		
		InputStream is = new FileInputStream(file);
		try {
			return new String(readBytes(is), encoding);
		} finally {
			is.close();
		}
	}
	
	/**
	 * Null when the file is missing or cannot be read.
	 */
	public static String[] readLine(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			
			return readLine(new FileInputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String[] readLine(InputStream is) {
		return readLines(is, "UTF-8");
	}
	
	public static void writeFile(String path, String content) {
		try {
			// Overwrites any existing file; errors are only printed.
			Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			writer.write(content);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lines joined with "\n" and no trailing newline: {"a","b"} gives "a\nb".
	 */
	public static void writeLine(String path, String[] lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(lines[i]);
		}
		
		writeFile(path, sb.toString());
	}
	
	public static void delete(String path, boolean recursive) {
		deleteFile(new File(path), recursive);
	}
	
	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; failures are
	 * silent.
	 */
	private static void deleteFile(File file, boolean recursive) {
		if (recursive && file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					deleteFile(children[i], true);
				}
			}
		}
		
		file.delete();
	}
	
	/**
	 * Always closes the stream; null on any error.
	 */
	public static String readBig5Stream(InputStream is) {
		try {
			try {
				return new String(readBytes(is), "Big5");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String readBig5File(String path) {
		try {
			return readBig5Stream(new FileInputStream(path));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String[] readBig5String(String path) {
		try {
			return readLines(new FileInputStream(path), "Big5");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Null on a read error rather than a partial list; the stream is closed either way.
	 */
	private static String[] readLines(InputStream is, String encoding) {
		ArrayList lines = new ArrayList();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return (String[]) lines.toArray(new String[lines.size()]);
	}
	
	/**
	 * Reads to the end of the stream; the caller closes it.
	 */
	private static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) > 0) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}
}
