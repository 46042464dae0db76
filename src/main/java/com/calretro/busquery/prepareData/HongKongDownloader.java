package com.calretro.busquery.prepareData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HongKongDownloader {

	public static final String byteOrderMark = "\uFEFF";
	public boolean enabled = false;
	public boolean verbose = false;
	public static String dataDir = "HKBusDataXML";
	private static final String userAgent = "Mozilla/5.0";

	String stopUrls[] = {
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/STOP_BUS.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/STOP_GMB.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/STOP_FERRY.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/STOP_PTRAM.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/STOP_TRAM.xml" };
	String companyCodeUrl = ApiEndpoints.schemePrefix(1)
			+ "static.data.gov.hk/td/routes-fares-xml/COMPANY_CODE.xml";
	String routeUrls[] = {
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/ROUTE_BUS.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/ROUTE_GMB.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/ROUTE_FERRY.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/ROUTE_PTRAM.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/ROUTE_TRAM.xml" };
	String routeStopUrls[] = {
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/RSTOP_BUS.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/RSTOP_GMB.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/RSTOP_FERRY.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/RSTOP_PTRAM.xml",
			ApiEndpoints.schemePrefix(1)
					+ "static.data.gov.hk/td/routes-fares-xml/RSTOP_TRAM.xml" };

	String stopsUrl = ApiEndpoints.schemePrefix(1)
			+ "static.data.gov.hk/td/pt-headway-en/stops.txt";

	public static void main(String args[]) {
		HongKongDownloader hget = new HongKongDownloader();
		hget.verbose = true;
		hget.downloadAllTo("HKBusDataXML");
	}

	/**
	 * Returns the text after the last slash, for example "STOP_BUS.xml" from the stop URL; this
	 * becomes the local file name.
	 */
	public String fileName(String a) {
		String spfs[] = a.split("/");
		return spfs[spfs.length - 1];
	}

	/**
	 * install a TLS socket factory with the default certificate checks for
	 * HttpsURLConnection
	 * 
	 */
	private static void installDefaultSslContext() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");

			// Null key and trust managers make the context use the platform defaults, so
			// certificates are still checked.
			sc.init(null, null, new java.security.SecureRandom());

			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void downloadAll() {

		// The three URL arrays are read by the same index, so they must keep the same length and
		// mode order; a shorter routeStopUrls or stopUrls throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < routeUrls.length; i++) {
			downloadTo(dataDir, routeUrls[i]);
			downloadTo(dataDir, routeStopUrls[i]);
			downloadTo(dataDir, stopUrls[i]);
		}
		downloadTo(dataDir, stopsUrl);
		downloadCompanyCodes(dataDir);
	}

	public boolean downloadHttps(String url, String saveTo) {
		// A plus sign is sent as an encoded space.
		String url1 = url.replace("+", "%20");
		boolean downloaded = false;
		try {
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url1);
			// Runs before every HTTPS download and replaces the process-wide default socket
			// factory; if it fails, the error is only printed and the previous factory stays.
			installDefaultSslContext();
			URL obj = new URL(url1);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

			con.setRequestMethod("GET");

			con.setRequestProperty("User-Agent", userAgent);

			int responseCode = con.getResponseCode();
			// Only 301 and 302 are followed, through download so the new URL's scheme picks HTTP
			// or HTTPS; a redirect without Location, and any other code, returns false.
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {

				// get redirect url from "location" header field
				String newUrl = con.getHeaderField("Location");
				if (newUrl != null)
					return download(newUrl, saveTo);

			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = con.getInputStream();

				FileOutputStream fos = new FileOutputStream(saveTo);
				byte[] bbuf = new byte[8192];
				int read;
				// read returns -1 at end of stream, which ends the loop.
				while ((read = in.read(bbuf)) > 0) {
					fos.write(bbuf, 0, read);
				}
				fos.close();

				in.close();
				downloaded = true;
				if (verbose)
					System.out.println("File downloaded to " + saveTo);
			} else {
				if (verbose)
					System.out
							.println("No file to download. Server replied HTTP code: "
									+ responseCode);
			}
			con.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return downloaded;

	}

	public void downloadCompanyCodes(String dir) {
		downloadTo(dir, companyCodeUrl);
	}

	/**
	 * download from URL to a file
	 * 
	 * @param url
	 * @param saveTo
	 *            file path
	 */
	public boolean download(String url, String saveTo) {

		// The check is case-sensitive; anything else goes through HttpURLConnection.
		if (url.startsWith("https")) {
			return downloadHttps(url, saveTo);
		}
		String url1 = url.replace("+", "%20");
		boolean downloaded = false;
		try {
			if (verbose)
				System.out.println("[BUS] Downloading ...." + url1);
			URL obj = new URL(url1);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod("GET");

			con.setRequestProperty("User-Agent", userAgent);

			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {

				// get redirect url from "location" header field
				String newUrl = con.getHeaderField("Location");
				if (newUrl != null)
					return download(newUrl, saveTo);

			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = con.getInputStream();

				FileOutputStream fos = new FileOutputStream(saveTo);

				byte[] bbuf = new byte[8192];
				int read;
				while ((read = in.read(bbuf)) > 0) {
					fos.write(bbuf, 0, read);
				}
				fos.close();

				in.close();
				downloaded = true;
				if (verbose)
					System.out.println("File downloaded to " + saveTo);
			} else {
				if (verbose)
					System.out
							.println("No file to download. Server replied HTTP code: "
									+ responseCode);
			}
			con.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return downloaded;
	}

	public void downloadBusRoutes(String dir) {
		downloadTo(dir, routeUrls[0]);
	}

	public void downloadTo(String dir, String url) {
		String fn = fileName(url);
		System.out.println("Downloading " + fn + " from " + url);
		String f = dir + "/" + fn;
		File f0 = new File(f);
		// The old file is deleted first, so a failed download leaves no file rather than stale
		// data.
		if (f0.exists())
			f0.delete();
		download(url, dir + "/" + fn);
	}

	/**
	 * Download everything
	 * 
	 * @param dir
	 */
	public void downloadAllTo(String dir) {
		// dataDir is static, so this changes the directory for every instance.
		dataDir = dir;
		File f0 = new File(dataDir);
		if (!f0.exists()) {
			// mkdir creates only the last level, so the parent directory must already exist.
			f0.mkdir();
		}
		System.out.println("Downloading XML Files");
		downloadAll();
		System.out
				.println("All HKBus Data are downloaded and processed into " + dataDir);
	}

	

}
