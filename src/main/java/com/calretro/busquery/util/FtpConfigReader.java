package com.calretro.busquery.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

// publishing settings of the desktop tools: the server list and FTP upload
public class FtpConfigReader {
	// {"servers":[{"domain":..,"ftpserver":..,"user":..,"password":..}, ...], "getlog":[...]}
	public static String configFile = "ftpservers.json";
	
	/**
	 * Never null: a missing, unreadable or invalid file, or an absent section, gives an empty
	 * array. configFile is resolved against the working directory.
	 */
	public static JSONArray loadServers(String section) {
		try {
			String text = FileUtil.read(configFile, "UTF-8");
			if (text != null) {
				JSONObject config = new JSONObject(text);
				if (config.has(section)) {
					return config.getJSONArray(section);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new JSONArray();
	}
	
	public static JSONArray loadServers() {
		return loadServers("servers");
	}
	
	public static JSONArray readServerList() {
		return loadServers();
	}
	
	public static JSONArray loadServerList() {
		return loadServers();
	}
	
	// ftpInfo: "host,user,password"; returns "1" on success
	public static String uploadFile(String ftpInfo, String localFile, String remoteDir) {
		try {
			String[] auth = ftpInfo.split(",");
			File file = new File(localFile);
			URL url = new URL("ftp://" + URLEncoder.encode(auth[1], "UTF-8") + ":" + URLEncoder.encode(auth[2], "UTF-8") + "@" + auth[0]
					+ remoteDir + "/" + file.getName() + ";type=i");
			
			OutputStream os = url.openConnection().getOutputStream();
			InputStream is = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			is.close();
			os.close();
			return "1";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "0";
	}
	
	public static String upload(String ftpInfo, String localFile, String remoteDir) {
		return uploadFile(ftpInfo, localFile, remoteDir);
	}
	
	// runs a shell command and returns what it prints
	public static String runCommand(String command) {
		StringBuilder sb = new StringBuilder();
		try {
			// Passed through sh -c, so pipes and quoting work. Only standard output is collected,
			// and the exit code is not returned.
			Process process = Runtime.getRuntime().exec(new String[] {"sh", "-c", command});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			reader.close();
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
	public static void logAction(String action) {
		// The action name is used as the config section to print.
		System.out.println("[FTP] " + action + ": " + loadServers(action));
	}
}
