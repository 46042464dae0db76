package com.calretro.busquery.prepareData;
import com.calretro.busquery.util.FileUtil;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusDataPreparer5 {

	public static boolean debug;
	
	public static String mrtFareKey = "mrtfare";
	
	public static boolean active;
	public static String[][] routeGroups;
	public HashMap companyNames = new HashMap();
	public HashMap fareMap = new HashMap();
	public HashSet handledRouteIds = new HashSet();
	public HashSet doneKeys = new HashSet();
	
	public void loadCompanies(String dbPath) {
		try {
			ArrayList al = readRecords(dbPath, "COMPANY_CODE", "COMPANY_CODE,COMPANY_NAMEC,COMPANY_NAMEE"); //$NON-NLS-1$ //$NON-NLS-2$
			companyNames.clear();
				
			for (int i = 0; i < al.size(); i++) {
				String[] vals = (String[]) al.get(i);
				StringBuffer holder = new StringBuffer();
				holder.append(vals[1]).append("@@").append(vals[2]);
				companyNames.put(vals[0], holder.toString());
			}
		} catch (Exception e) {
		}
	}
	
	public boolean downloadFile2(String link, String saveFullPath) {
		String encodedLink = link.replace("+", "%20");
		// https links are handed over unencoded
		if (link.contains("https")) {
			return downloadFile(link, saveFullPath);
		}
			
		boolean ok = false;
		try {
			if (debug) {
				System.out.println("[BUS] Downloading ...." + encodedLink); //$NON-NLS-1$
			}
			URL url = new URL(encodedLink);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			int responseCode = -1;
			httpConn.setRequestMethod("GET"); //$NON-NLS-1$
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0"); //$NON-NLS-1$ //$NON-NLS-2$
			responseCode = httpConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// opens input stream from the HTTP connection
				InputStream inputStream = httpConn.getInputStream();
				// opens an output stream to save into file
				FileOutputStream outputStream = new FileOutputStream(saveFullPath);
				int bytesRead = -1;
				byte[] buffer = new byte[8192];
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.close();
				inputStream.close();
				ok = true;
				if (debug) {
					System.out.println("File downloaded to " + saveFullPath); //$NON-NLS-1$
				}
			} else {
				if (debug) {
					System.out.println("No file to download. Server replied HTTP code: " + responseCode); //$NON-NLS-1$
				}
			}
			httpConn.disconnect();
		} catch (MalformedURLException e3) {
			e3.printStackTrace();
		} catch (IOException e3) {
			e3.printStackTrace();
		}
		return ok;
	}
	
	public String emptyValue(String s) {
		return "";
	}
	
	public String stripQuotedCommas(String s) {
		try {
			Pattern regex = Pattern.compile("\"(.*?)\"");
			Matcher regexMatcher = regex.matcher(s);
			while (regexMatcher.find()) {
				String orgGroup = regexMatcher.group(1);
				String noCommas = orgGroup.replace(",", "");
				String noTabs = noCommas.replace("\t", " ");
				orgGroup = orgGroup.replace(orgGroup, noTabs);
				s = s.replace(regexMatcher.group(1), orgGroup);
			}
		} catch (Exception e5) {
		}
		return s;
	}
	
	public HashMap buildStopIndex() {
		HashMap stopRouteIndex = new HashMap();
		for (int i = 0; i < routeGroups.length; i++) {
			String[] aGroup = routeGroups[i];
			for (int j = 2; j < aGroup.length; j++) {
				StringBuffer holder = new StringBuffer();
				holder.append(aGroup[0]).append("@").append(aGroup[1]); //$NON-NLS-1$
				stopRouteIndex.put(aGroup[j], holder.toString());
			}
		}
		return stopRouteIndex;
	}
	
	public boolean submitQuery(String query) {
		new DataDownloader().downloadAllTo(query);
		return true;
	}
	
	/**
	 * Appends the colour mapped in routeColors (key, colour pairs) to the third
	 * and fifth field of every route line whose fourth field has a colour, and
	 * writes the result back to the same file.
	 */
	public void rewriteRoutes(String sourceDbPath) {
        try {
            HashMap data = new HashMap();
            for (int i = 0; i < routeColors.length; i = i + 2) {
                data.put(routeColors[i], routeColors[i + 1]);
            }String sourceFilePath = sourceDbPath + "/route";
            String[] arr = FileUtil.readLine(sourceFilePath);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arr.length; i++) {
                String[] a = arr[i].split(",");
                String orgLine = arr[i];
                String color = (String) data.get(a[3]);
                if (color != null) {
                    orgLine = a[0] + "," + a[1] + "," + a[2] + "#" + color + "," + a[3] + "," + a[4] + "#" + color + "," + a[5] + "," + a[6] + "," + a[7];
                }
                sb.append(orgLine).append("\n");
            }
            FileUtil.writeFile(sourceFilePath, sb.toString());
        } catch (Exception e) {
        }
    }
}
