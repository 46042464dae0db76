package com.calretro.busquery.util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogHelper {
	private String path;
	
	public LogHelper(String path) {
		this.path = path;
	}
	
	/**
	 * Appends one line per call and reopens the file each time. Write errors are ignored, and the
	 * lock orders writes only within one instance.
	 */
	public synchronized void write(boolean bPrint, boolean bTimestamp, String msg) {
		if (bTimestamp) {
			msg = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()) + " " + msg;
		}
		
		if (bPrint) {
			System.out.println(msg);
		}
		
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
			writer.write(msg + "\n");
			writer.close();
		} catch (Exception e) {
		}
	}
}
