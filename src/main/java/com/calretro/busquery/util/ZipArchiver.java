package com.calretro.busquery.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {
	public ZipArchiver() {
	}
	
	// each file is stored under its own name
	public void zipList(ArrayList files, String zipFile) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (int i = 0; i < files.size(); i++) {
				File file = new File((String) files.get(i));
				addFile(zos, file, file.getName());
			}
		} finally {
			zos.close();
		}
	}
	
	// a directory is stored with its own name as the top folder
	public void zipPath(String src, String zipFile) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			File file = new File(src);
			addFile(zos, file, file.getName());
		} finally {
			zos.close();
		}
	}
	
	public void zipDirectory(String dir, String zipFile) throws IOException {
		zipPath(dir, zipFile);
	}
	
	/**
	 * Errors are only printed, and a partly written zip may remain.
	 */
	public static void compress(ArrayList files, String zipFile) {
		try {
			new ZipArchiver().zipList(files, zipFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void zipFiles(ArrayList files, String zipFile) {
		compress(files, zipFile);
	}
	
	public static void writeArchive(ArrayList files, String zipFile) {
		compress(files, zipFile);
	}
	
	private void addFile(ZipOutputStream zos, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// An unreadable folder is skipped. An empty folder adds no entry at all.
			if (children == null) {
				return;
			}
			for (int i = 0; i < children.length; i++) {
				// "/" is used on every platform because zip entry names require it.
				addFile(zos, children[i], entryName + "/" + children[i].getName());
			}
			return;
		}
		
		zos.putNextEntry(new ZipEntry(entryName));
		InputStream is = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) > 0) {
				zos.write(buf, 0, len);
			}
		} finally {
			is.close();
		}
		zos.closeEntry();
	}
}
