package com.calretro.busquery.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArchiveHelper {
	/**
	 * False for any status other than 200 or on any exception.
	 */
	public static boolean downloadFile(String url, String path) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(ApiConfig.connectTimeout);
			conn.setReadTimeout(ApiConfig.readTimeout);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return false;
			}
			
			InputStream is = conn.getInputStream();
			// copy closes both streams, so the file is complete before true is returned.
			copy(is, new FileOutputStream(path));
			conn.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean unzip(String zipFile, String outDir) {
		try {
			File dir = new File(outDir);
			dir.mkdirs();
			
			ZipInputStream zis = new ZipInputStream(new java.io.FileInputStream(zipFile));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					File file = new File(dir, entry.getName());
					// Canonical paths resolve "..", so an entry such as "../x" that would land
					// outside outDir aborts the whole extraction.
					String dirPath = dir.getCanonicalPath();
					String filePath = file.getCanonicalPath();
					// The separator suffix keeps a sibling such as "out2" from passing a prefix
					// test against "out".
					if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
						throw new java.io.IOException("Entry outside target directory: " + entry.getName());
					}
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					
					// Entries can come without their directory entries, so parent folders are
					// created here.
					file.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int len;
					while ((len = zis.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
					os.close();
				}
			} finally {
				zis.close();
			}
			// On failure, false is returned and files already extracted stay on disk.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean extractZip(String zipFile, String outDir) {
		return unzip(zipFile, outDir);
	}
	
	private static void copy(InputStream is, OutputStream os) throws java.io.IOException {
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
		} finally {
			is.close();
			os.close();
		}
	}
}
