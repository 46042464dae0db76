package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the table between local stop location ids and Citybus or NLB API stop codes. Downloads
 * are cached under cacheDir, and the idmap, stop and stoplocation files are written under a city
 * database folder.
 */
public class BusIdMapper {
	public static final String BOM = "\ufeff";
	public static String cacheDir = "HKBusDataNew/cache";
	/**
	 * Static, so setting it affects every instance; downloadCached reads it through this.
	 */
	public static boolean useCache = false;
	private final static String userAgent = "Mozilla/5.0";
	public boolean finishedNormalLoad = false;
	public String[] companyCodes = new String[] { "ctb" };
	public static boolean verbose = false;
	public static String citybusApiBase = ApiEndpoints.schemePrefix(1) + "rt.data.gov.hk/v2/transport/citybus";
	String nlbApiBase = ApiEndpoints.schemePrefix(1) + "rt.data.gov.hk/v1/transport/nlb";

	HashMap stopIdMap = new HashMap();
	/**
	 * Old stop id to API code, filled by pass 0 of compareStopSequences.
	 */
	HashMap confirmedMap = new HashMap();
	HashMap stopNameById = new HashMap();
	int sameNameCount = 0;

	/**
	 * Shared by every method of this instance; generateSecondPhaseMapping clears it before
	 * matching.
	 */
	HashMap routeStopCache = new HashMap(); // route-stop responses by URL
	HashMap stopCache = new HashMap();

	/**
	 * Guards the shared stops and routeStops updates in collectRouteStops.
	 */
	Object lock = new Object();

	private String fetchUrl(String url, int nTry) {
		return fetchUrlWithTimeouts(url, nTry, 0, 0);
	}

	/**
	 * Tries up to nTry times with no pause between tries; a non-200 reply and any exception both
	 * count as a failed try. A timeout of 0 leaves the connection default in place. Returns null
	 * when every try fails or when nTry is 0 or less. Because of the cast, only https URLs can
	 * succeed; anything else throws inside the try and counts as a failure.
	 */
	private String fetchUrlWithTimeouts(String url, int nTry, int connectTimeoutMs, int readTimeoutMs) {
		String res = null;
		while (nTry > 0) {
			try {
				if (verbose)
					System.out.println("[BUS] Downloading ...." + url);
				URL obj = new URL(url);
				// Sets the default socket factory for every HttpsURLConnection created afterwards,
				// not just this one, and does so again on every try.
				installDefaultSslContext();
				HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
				conn.setRequestMethod("GET");
				if (connectTimeoutMs != 0) {
					conn.setConnectTimeout(connectTimeoutMs);
				}
				if (readTimeoutMs != 0) {
					conn.setReadTimeout(readTimeoutMs);
				}
				conn.setRequestProperty("User-Agent", BusIdMapper.userAgent);
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpsURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] bytes = new byte[8192];
					int count = 0;
					while ((count = inputStream.read(bytes)) > 0) {
						output.write(bytes, 0, count);
					}
					byte[] resByte = output.toByteArray();
					// The body is always decoded as UTF-8, whatever charset the server declares.
					res = new String(resByte, "UTF-8");
					output.close();
					inputStream.close();
					if (verbose)
						System.out.println("File downloaded to " + url);
				} else {
					if (verbose) {
						System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					}
				}
				conn.disconnect();
			} catch (MalformedURLException murl) {
				murl.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (res != null) {
				return res;
			}
			nTry--;
			if (verbose) {
				System.err.println("Retry downloading http, nTry=" + nTry);
			}
		}
		return res;
	}

	/**
	 * Tries five ways, strictest first, to tie one stop location id to a Citybus stop code. Each
	 * entry of possibleIds is one "@" record built in generateSecondPhaseMapping: route name,
	 * route id, company, goBack, sequence, stop name, stop id, and stop count of that direction.
	 * The first hit returns "stoplocationId,stopCode". No hit returns null, and so does any
	 * exception, for example a failed download handing null to the JSON parser.
	 */
	public String mapNewStopIds(String stoplocationId, ArrayList possibleIds) {
		try {
			// fullmatch stop name with stop seq
			for (Iterator iterator = possibleIds.iterator(); iterator.hasNext();) {
				String topRecord = (String) iterator.next();
				String[] aux = topRecord.split("@");
				String routeName = aux[0].replaceAll("\\(.*?\\)", "");
				String company = aux[2];
				String seq = aux[4];
				String stopNameFull = aux[5].toLowerCase();
				int routeLength = Integer.parseInt(aux[7]);

				String[] goBack = aux[3].equals("0") ? new String[] { "outbound", "inbound" }
						: new String[] { "inbound", "outbound" };

				// The record's own direction is tried first ("0" means outbound), then the
				// opposite one, because the API may list the stop under the other bound.
				for (int kLoopBack = 0; kLoopBack < goBack.length; kLoopBack++) {
					String baseUrl = this.citybusApiBase + "/route-stop/" + BusDataPreparer5.translate(company) + "/"
							+ routeName + "/" + goBack[kLoopBack];
					JSONArray routeArray = (JSONArray) routeStopCache.get(baseUrl);
					if (routeArray == null) {
						String res = downloadCachedWithRetry(baseUrl, "get", null, null, 3);
						JSONObject jsonObj = new JSONObject(res);
						routeArray = jsonObj.getJSONArray("data");
						routeStopCache.put(baseUrl, routeArray);
					}

					for (int j = 0; j < routeArray.length(); j++) {
						JSONObject obj = routeArray.getJSONObject(j);
						String newSeq = obj.get("seq").toString();
						String chkStopId = obj.getString("stop");
						// Keeps the first four passes one-to-one: a location that already has a
						// code, or a code already owned by another location, is never paired
						// again.
						if (ReadBusInfoDB.londonLaptIdStopId.get(stoplocationId) != null
								|| ReadBusInfoDB.londonStopIdLaptId.get(chkStopId) != null) {
							continue;
						}
						if (newSeq.equals(seq)) {
							//Try to get actual stops
							String brUrl = citybusApiBase + "/stop/" + chkStopId;
							JSONObject brObject = (JSONObject) stopCache.get(brUrl);
							if (brObject == null) {
								String r = downloadCachedWithRetry(brUrl, "get", null, "1", 3);
								JSONObject jsonObj = new JSONObject(r);
								brObject = jsonObj.getJSONObject("data");
								stopCache.put(brUrl, brObject);
							}
							// Names from the official stop list arrive lowercased and with commas
							// and spaces removed. The API name gets the same treatment, plus a few
							// single-character swaps, before the equality test.
							String newStopName = brObject.getString("name_tc").replace(",", "").replace(" ", "").trim();
							newStopName = newStopName.replace("\u6046", "\u6052").replaceAll(" \u8fd1 ", " \u8fd1")
									.replaceAll("\uf914", "\u6a02");

							if (newStopName.toLowerCase().equals(stopNameFull)) {
								log.append("Got new mapping : " + stoplocationId + " -> " + chkStopId + " : " + newStopName
										+ " <-> " + stopNameFull + "\n");
								ReadBusInfoDB.londonLaptIdStopId.put(stoplocationId, chkStopId);
								ReadBusInfoDB.londonStopIdLaptId.put(chkStopId, stoplocationId);
								fullMatchCount++;

								return stoplocationId + "," + chkStopId; //match ok
							}
							// Sequence numbers are unique within one direction, so once the seq
							// matched and the name did not, nothing else in this direction can
							// match; go on to the next direction.
							break;
						}
					}
				}
			}

			// require equal count of stops, same seq and a partially matching stop name
			for (Iterator iterator = possibleIds.iterator(); iterator.hasNext();) {
				String topRecord = (String) iterator.next();
				String[] aux = topRecord.split("@");
				String routeName = aux[0].replaceAll("\\(.*?\\)", "");
				String company = aux[2];
				String seq = aux[4];
				String stopNameFull = aux[5].toLowerCase();
				int routeLength = Integer.parseInt(aux[7]);

				String[] goBack = aux[3].equals("0") ? new String[] { "outbound", "inbound" }
						: new String[] { "inbound", "outbound" };

				for (int kLoopBack = 0; kLoopBack < goBack.length; kLoopBack++) {
					String baseUrl = this.citybusApiBase + "/route-stop/" + BusDataPreparer5.translate(company) + "/"
							+ routeName + "/" + goBack[kLoopBack];
					JSONArray routeArray = (JSONArray) routeStopCache.get(baseUrl);
					if (routeArray == null) {
						String res = downloadCachedWithRetry(baseUrl, "get", null, null, 3);
						JSONObject jsonObj = new JSONObject(res);
						routeArray = jsonObj.getJSONArray("data");
						routeStopCache.put(baseUrl, routeArray);
					}

					// The local stop count of this direction must equal the API list length; name
					// containment alone is accepted only under that condition.
					boolean sameStopCount = (routeLength == routeArray.length());

					for (int j = 0; j < routeArray.length(); j++) {
						JSONObject obj = routeArray.getJSONObject(j);
						String newSeq = obj.get("seq").toString();
						String chkStopId = obj.getString("stop");
						if (ReadBusInfoDB.londonLaptIdStopId.get(stoplocationId) != null
								|| ReadBusInfoDB.londonStopIdLaptId.get(chkStopId) != null) {
							continue;
						}
						if (newSeq.equals(seq)) {
							//Try to get actual stops
							String brUrl = citybusApiBase + "/stop/" + chkStopId;
							JSONObject brObject = (JSONObject) stopCache.get(brUrl);
							if (brObject == null) {
								String r = downloadCachedWithRetry(brUrl, "get", null, "1", 3);
								JSONObject jsonObj = new JSONObject(r);
								brObject = jsonObj.getJSONObject("data");
								stopCache.put(brUrl, brObject);
							}
							// Spaces are kept here, unlike the first pass, so containment needs
							// one name to appear unbroken inside the other.
							String newStopName = brObject.getString("name_tc").replace(",", "").replace("\u6046", "\u6052");
							if (sameStopCount) {
								if (newStopName.contains(stopNameFull) || stopNameFull.contains(newStopName)) {
									log.append("Possible " + stoplocationId + " -> " + chkStopId + " : " + newStopName
											+ " <-> " + stopNameFull + "\n");
									ReadBusInfoDB.londonLaptIdStopId.put(stoplocationId, chkStopId);
									ReadBusInfoDB.londonStopIdLaptId.put(chkStopId, stoplocationId);
									partialMatchCount++;
									return stoplocationId + "," + chkStopId; //match ok
								}
							}
							break;
						}
					}
				}
			}

			// require equal count of stops, same seq and one space-separated part of the stop name matching
			for (Iterator iterator = possibleIds.iterator(); iterator.hasNext();) {
				String topRecord = (String) iterator.next();
				String[] aux = topRecord.split("@");
				String routeName = aux[0].replaceAll("\\(.*?\\)", "");
				String company = aux[2];
				String seq = aux[4];
				String stopNameFull = aux[5].toLowerCase();
				int routeLength = Integer.parseInt(aux[7]);

				String[] goBack = aux[3].equals("0") ? new String[] { "outbound", "inbound" }
						: new String[] { "inbound", "outbound" };

				for (int kLoopBack = 0; kLoopBack < goBack.length; kLoopBack++) {
					String baseUrl = this.citybusApiBase + "/route-stop/" + BusDataPreparer5.translate(company) + "/"
							+ routeName + "/" + goBack[kLoopBack];
					JSONArray routeArray = (JSONArray) routeStopCache.get(baseUrl);
					if (routeArray == null) {
						String res = downloadCachedWithRetry(baseUrl, "get", null, null, 3);
						JSONObject jsonObj = new JSONObject(res);
						routeArray = jsonObj.getJSONArray("data");
						routeStopCache.put(baseUrl, routeArray);
					}
					boolean sameStopCount = (routeLength == routeArray.length());

					for (int j = 0; j < routeArray.length(); j++) {
						JSONObject obj = routeArray.getJSONObject(j);
						String newSeq = obj.get("seq").toString();
						String chkStopId = obj.getString("stop");
						if (ReadBusInfoDB.londonLaptIdStopId.get(stoplocationId) != null
								|| ReadBusInfoDB.londonStopIdLaptId.get(chkStopId) != null) {
							continue;
						}
						if (newSeq.equals(seq)) {
							//Try to get actual stops
							String brUrl = citybusApiBase + "/stop/" + chkStopId;
							JSONObject brObject = (JSONObject) stopCache.get(brUrl);
							if (brObject == null) {
								String r = downloadCachedWithRetry(brUrl, "get", null, "1", 3);
								JSONObject jsonObj = new JSONObject(r);
								brObject = jsonObj.getJSONObject("data");
								stopCache.put(brUrl, brObject);
							}
							String newStopName = brObject.getString("name_tc").replace(",", "").replace("\u6046", "\u6052");
							// Splitting the API name on spaces lets any one part match, so a local
							// name holding just one of the parts still pairs.
							String[] newNames = newStopName.split(" ");
							for (int xi = 0; xi < newNames.length; xi++) {
								if (sameStopCount) {
									if (newNames[xi].contains(stopNameFull) || stopNameFull.contains(newNames[xi])) {
										log.append(
												"Possible2 " + stoplocationId + " -> " + chkStopId + " : " + newStopName
														+ " <-> " + stopNameFull + "\n");
										ReadBusInfoDB.londonLaptIdStopId.put(stoplocationId, chkStopId);
										ReadBusInfoDB.londonStopIdLaptId.put(chkStopId, stoplocationId);
										splitMatchCount++;
										return stoplocationId + "," + chkStopId; //match ok
									}
								}
							}
							break;
						}
					}
				}
			}

			// match the same modified stop name, ignoring stop seq
			for (Iterator iterator = possibleIds.iterator(); iterator.hasNext();) {
				String topRecord = (String) iterator.next();
				String[] aux = topRecord.split("@");
				String routeName = aux[0].replaceAll("\\(.*?\\)", "");
				String company = aux[2];
				String stopNameFull = aux[5].toLowerCase();
				int routeLength = Integer.parseInt(aux[7]);

				String[] goBack = aux[3].equals("0") ? new String[] { "outbound", "inbound" }
						: new String[] { "inbound", "outbound" };

				for (int kLoopBack = 0; kLoopBack < goBack.length; kLoopBack++) {
					String baseUrl = this.citybusApiBase + "/route-stop/" + BusDataPreparer5.translate(company) + "/"
							+ routeName + "/" + goBack[kLoopBack];
					JSONArray routeArray = (JSONArray) routeStopCache.get(baseUrl);
					if (routeArray == null) {
						String res = downloadCachedWithRetry(baseUrl, "get", null, null, 3);
						JSONObject jsonObj = new JSONObject(res);
						routeArray = jsonObj.getJSONArray("data");
						routeStopCache.put(baseUrl, routeArray);
					}

					for (int j = 0; j < routeArray.length(); j++) {
						JSONObject obj = routeArray.getJSONObject(j);
						String newSeq = obj.get("seq").toString();
						String chkStopId = obj.getString("stop");
						if (ReadBusInfoDB.londonLaptIdStopId.get(stoplocationId) != null
								|| ReadBusInfoDB.londonStopIdLaptId.get(chkStopId) != null) {
							continue;
						}
						{
							//Try to get actual stops
							String brUrl = citybusApiBase + "/stop/" + chkStopId;
							JSONObject brObject = (JSONObject) stopCache.get(brUrl);
							if (brObject == null) {
								String is = downloadCachedWithRetry(brUrl, "get", null, "1", 3);
								JSONObject jsonObj = new JSONObject(is);
								brObject = jsonObj.getJSONObject("data");
								stopCache.put(brUrl, brObject);
							}
							String newStopName = brObject.getString("name_tc").replace(",", "").replace(" ", "").trim();
							newStopName = newStopName.replace("\u6046", "\u6052")
									.replace("\u6797\u8b77\u7d00\u5ff5\u4e2d\u5b78\u8475\u76db\u570d",
											"\u6797\u8b77\u7d00\u5ff5\u4e2d\u5b78")
									.replace("\u8056\u58eb\u63d0\u53cd\u66f8\u9662\u9644\u5c6c\u5c0f\u5b78\u9ec3\u9ebb\u89d2\u9053",
											"\u9999\u6e2f\u8056\u58eb\u63d0\u53cd\u66f8\u9662\u9644\u5c6c\u5c0f\u5b78\u9ec3\u9ebb\u89d2\u9053")
									.replace("\u5929\u9038\u90a8\u9038\u6d0b\u6a13\u5929\u79c0\u8def",
											"\u9038\u6d0b\u6a13\u5929\u79c0\u8def")
									.replace("\u8475\u76db\u90a8\u76db\u5b89\u6a13\u8475\u76db\u570d",
											"\u8475\u76db\u90a8\u76db\u5b89\u6a13")
									.replace("\u8475\u8449\u8857\u8475\u76db\u570d", "\u8475\u76db\u8475\u8449\u8857")
									.replace("\u8475\u76db\u90a8\u76db\u8c50\u6a13\u8475\u76db\u570d",
											"\u8475\u76db\u90a8\u76db\u8c50\u6a13")
									.replace("\u674e\u4e00\u8ae4\u7d00\u5ff5\u5b78\u6821\u8475\u76db\u570d",
											"\u674e\u4e00\u8ae4\u7d00\u5ff5\u5b78\u6821")
									.replace("\u5927\u5751\u897f\u65b0\u90a8\u6c11\u6a02\u6a13\u7aa9\u4ed4\u8857",
											"\u6c11\u6a02\u6a13\u7aa9\u4ed4\u8857")
									.replace("\u65b0\u7fe0\u90a8\u65b0\u660e\u6a13\u8eca\u516c\u5edf\u8def",
											"\u65b0\u7fe0\u90a8\u8eca\u516c\u5edf\u8def")
									.replace("\u6f01\u6689\u82d1\u666f\u6689\u95a3\u6f01\u5149\u9053",
											"\u666f\u6689\u95a3\u6f01\u5149\u9053")
									.replace("\u9999\u6e2f\u9752\u5e74\u5354\u6703\u674e\u5146\u57fa\u66f8\u9662\u5929\u8475\u8def",
											"\u9999\u6e2f\u9752\uf98e\u5354\u6703\uf9e1\u5146\u57fa\u66f8\u9662");
							// These rewrites run only for the named routes. routeName has had its
							// parenthesised parts removed, so "1(A)" is tested as "1".
							if (routeName.equals("107")) {
								newStopName = newStopName.replace("\u8b66\u6821\u9053", "\u8b66\u5bdf\u5b78\u9662\u8b66\u6821\u9053");
							}
							if (routeName.equals("97A")) {
								newStopName = newStopName.replace(
										"\u9999\u6e2f\u91ab\u5b78\u5c08\u79d1\u5b78\u9662\u6d77\u6d0b\u516c\u5712\u9053",
										"\u6d77\u6d0b\u516c\u5712\u9053");
							}
							if (routeName.equals("930")) {
								newStopName = newStopName.replace("\u9ad8\u76db\u81fa\u8475\u76db\u570d", "\u9ad8\u76db\u81fa");
								newStopName = newStopName.replace("\u8475\u806f\u90a8\u8475\u806f\u8def", "\u8475\u806f\u90a8");
							}
							if (routeName.equals("930")) {
								newStopName = newStopName.replace("\u8475\u76db\u897f\u90a8\u8475\u806f\u8def",
										"\u8475\u76db\u897f\u90a8");
								newStopName = newStopName.replace("\u8475\u76db(\u6771)",
										"\u8475\u76db\u6771\u5df4\u58eb\u7e3d\u7ad9");
							}
							if (routeName.equals("969C")) {
								newStopName = newStopName.replace("\u5929\u745e\u90a8", "\u5929\u745e\u7e3d\u7ad9");
							}
							if (routeName.equals("702")) {
								newStopName = newStopName.replace("\u6df1\u6c34\u57d7(\u6b3d\u5dde\u8857)",
										"\u6df1\u6c34\u57d7\u8b66\u7f72\u6b3d\u5dde\u8857");
							}
							if (routeName.equals("104") || routeName.equals("101")) {
								newStopName = newStopName.replace("\u7239\u6838\u58eb\u8857\u5409\u5e2d\u8857",
										"\u58eb\u7f8e\u975e\u8def\u5409\u5e2d\u8857");
							}
							if (routeName.equals("973") || routeName.equals("65")) {
								newStopName = newStopName.replace(
										"\u6dfa\u6c34\u7063\u9053102\u865f\u6dfa\u6c34\u7063\u9053",
										"\u6dfa\u6c34\u7063\u9053110\u865f\u6dfa\u6c34\u7063\u9053");
							}
							if (routeName.equals("E23")) {
								newStopName = newStopName.replace("\u6148\u6a02\u90a8\u6a02\u6eff\u6a13\u6bd3\u83ef\u8857",
										"\u6148\u6a02\u90a8\u6bd3\u83ef\u8857");
							}
							if (routeName.equals("111P")) {
								newStopName = newStopName.replace("\u5f69\u5fb7\u90a8\u5f69\u8ce2\u6a13\u5f69\u69ae\u8def",
										"\u5f69\u5fb7\u90a8\u5f69\u4ec1\u6a13\u5f69\u69ae\u8def");
							}
							if (routeName.equals("43M")) {
								newStopName = newStopName.replace(
										"\u57df\u591a\u5229\u9053\u4f11\u61a9\u8655\u57df\u591a\u5229\u9053",
										"\u6578\u78bc\u6e2f\u9053\u57df\u591a\u5229\u9053");
							}
							if (routeName.equals("47P")) {
								newStopName = newStopName.replace(
										"\u9999\u6e2f\u91ab\u5b78\u5c08\u79d1\u5b78\u9662\u6d77\u6d0b\u516c\u5712\u9053",
										"\u9ec3\u7af9\u5751\u9053\u6d77\u6d0b\u516c\u5712\u9053");
							}

							if (newStopName.toLowerCase().equals(stopNameFull)) {
								log.append("Got new mapping without Seq: " + stoplocationId + " -> " + chkStopId + " : "
										+ newStopName + " <-> " + stopNameFull + "\n");
								ReadBusInfoDB.londonLaptIdStopId.put(stoplocationId, chkStopId);
								ReadBusInfoDB.londonStopIdLaptId.put(chkStopId, stoplocationId);
								noSeqMatchCount++;

								return stoplocationId + "," + chkStopId; //match ok
							}
						}

					}
				}
			}

			// many-to-one mapping: the stop code may already be mapped to another stop location
			for (Iterator iterator = possibleIds.iterator(); iterator.hasNext();) {
				String topRecord = (String) iterator.next();
				String[] aux = topRecord.split("@");
				String routeName = aux[0].replaceAll("\\(.*?\\)", "");
				String company = aux[2];
				String stopNameFull = aux[5].toLowerCase();
				int routeLength = Integer.parseInt(aux[7]);

				String[] goBack = aux[3].equals("0") ? new String[] { "outbound", "inbound" }
						: new String[] { "inbound", "outbound" };

				for (int kLoopBack = 0; kLoopBack < goBack.length; kLoopBack++) {
					String baseUrl = this.citybusApiBase + "/route-stop/" + BusDataPreparer5.translate(company) + "/"
							+ routeName + "/" + goBack[kLoopBack];
					JSONArray routeArray = (JSONArray) routeStopCache.get(baseUrl);
					if (routeArray == null) {
						String res = downloadCachedWithRetry(baseUrl, "get", null, null, 3);
						JSONObject jsonObj = new JSONObject(res);
						routeArray = jsonObj.getJSONArray("data");
						routeStopCache.put(baseUrl, routeArray);
					}
					for (int j = 0; j < routeArray.length(); j++) {
						JSONObject obj = routeArray.getJSONObject(j);
						String newSeq = obj.get("seq").toString();
						String chkStopId = obj.getString("stop");
						if (ReadBusInfoDB.londonLaptIdStopId.get(stoplocationId) != null) {
							continue;
						}
						{
							//Try to get actual stops
							String brUrl = citybusApiBase + "/stop/" + chkStopId;
							JSONObject brObject = (JSONObject) stopCache.get(brUrl);
							if (brObject == null) {
								String is = downloadCachedWithRetry(brUrl, "get", null, "1", 3);
								JSONObject jsonObj = new JSONObject(is);
								brObject = jsonObj.getJSONObject("data");
								stopCache.put(brUrl, brObject);
							}
							String newStopName = brObject.getString("name_tc").replace(",", "").replace(" ", "").trim()
									.replace("\u6046", "\u6052");

							if (routeName.equals("12") || routeName.equals("40P")) {
								newStopName = newStopName.replace("\u7f85\u4fbf\u81e3\u9053\u897f\u6469\u9053",
										"\u7f85\u4fbf\u81e3\u9053 \u897f\u6469\u9053"); //try changing the format of stopname
							}
							if (routeName.equals("50M")) {
								newStopName = newStopName.replace("\u5efa\u751f\u90a8\u6cf0\u751f\u6a13\u9707\u5bf0\u8def",
										"\u5efa\u751f\u90a8\u6cf0\u751f\uf94c");
								newStopName = newStopName.replace("\u9752\u7530\u904a\u6a02\u5834\u9cf4\u7434\u8def",
										"\u9752\u7530\u904a\uf914\u5834");
								newStopName = newStopName.replace("\u8f15\u9435\u77f3\u6392\u7ad9\u9cf4\u7434\u8def",
										"\u77f3\u6392\u7ad9");
							}
							if (routeName.equals("682")) {
								newStopName = newStopName.replace("\u96c5\u666f\u53f0\u99ac\u978d\u5c71\u8def", "\u96c5\u666f\u53f0");
							}
							if (routeName.equals("85")) {
								newStopName = newStopName.replace("\u963f\u516c\u5ca9\u6751\u9053", "\u963f\u516c\u5dd6\u6751\u9053");
							}
							if (routeName.equals("973")) {
								newStopName = newStopName.replace(
										"\u9999\u6e2f\u6545\u5bae\u6587\u5316\u535a\u7269\u9928\u535a\u7269\u9928\u9053",
										"\u9999\u6e2f\u6545\u5bae\u6587\u5316\u535a\u7269\u9928\uff0c\u535a\u7269\u9928\u9053");
								newStopName = newStopName.replace("M+\u535a\u7269\u9928\u9053", "M+\uff0c\u535a\u7269\u9928\u9053");
							}
							if (routeName.equals("107")) {
								newStopName = newStopName.replace("\u8b66\u6821\u9053", "\u8b66\u5bdf\u5b78\u9662\u8b66\u6821\u9053");
							}
							if (routeName.equals("97A")) {
								newStopName = newStopName.replace(
										"\u9999\u6e2f\u91ab\u5b78\u5c08\u79d1\u5b78\u9662\u6d77\u6d0b\u516c\u5712\u9053",
										"\u6d77\u6d0b\u516c\u5712\u9053");
							}

							if (routeName.equals("930")) {
								newStopName = newStopName.replace("\u9ad8\u76db\u81fa\u8475\u76db\u570d", "\u9ad8\u76db\u81fa");
								newStopName = newStopName.replace("\u8475\u806f\u90a8\u8475\u806f\u8def", "\u8475\u806f\u90a8");
							}
							if (routeName.equals("930")) {
								newStopName = newStopName.replace("\u8475\u76db\u897f\u90a8\u8475\u806f\u8def",
										"\u8475\u76db\u897f\u90a8");
								newStopName = newStopName.replace("\u8475\u76db(\u6771)",
										"\u8475\u76db\u6771\u5df4\u58eb\u7e3d\u7ad9");
							}
							if (routeName.equals("969C")) {
								newStopName = newStopName.replace("\u5929\u745e\u90a8", "\u5929\u745e\u7e3d\u7ad9");
							}
							if (routeName.equals("702")) {
								newStopName = newStopName.replace("\u6df1\u6c34\u57d7(\u6b3d\u5dde\u8857)",
										"\u6df1\u6c34\u57d7\u8b66\u7f72\u6b3d\u5dde\u8857");
							}
							if (routeName.equals("104") || routeName.equals("101")) {
								newStopName = newStopName.replace("\u7239\u6838\u58eb\u8857\u5409\u5e2d\u8857",
										"\u58eb\u7f8e\u975e\u8def\u5409\u5e2d\u8857");
							}
							if (routeName.equals("973") || routeName.equals("65")) {
								newStopName = newStopName.replace(
										"\u6dfa\u6c34\u7063\u9053102\u865f\u6dfa\u6c34\u7063\u9053",
										"\u6dfa\u6c34\u7063\u9053110\u865f\u6dfa\u6c34\u7063\u9053");
							}
							if (routeName.equals("E23")) {
								newStopName = newStopName.replace("\u6148\u6a02\u90a8\u6a02\u6eff\u6a13\u6bd3\u83ef\u8857",
										"\u6148\u6a02\u90a8\u6bd3\u83ef\u8857");
							}
							if (routeName.equals("111P")) {
								newStopName = newStopName.replace("\u5f69\u5fb7\u90a8\u5f69\u8ce2\u6a13\u5f69\u69ae\u8def",
										"\u5f69\u5fb7\u90a8\u5f69\u4ec1\u6a13\u5f69\u69ae\u8def");
							}
							if (routeName.equals("43M")) {
								newStopName = newStopName.replace(
										"\u57df\u591a\u5229\u9053\u4f11\u61a9\u8655\u57df\u591a\u5229\u9053",
										"\u6578\u78bc\u6e2f\u9053\u57df\u591a\u5229\u9053");
							}
							if (routeName.equals("47P")) {
								newStopName = newStopName.replace(
										"\u9999\u6e2f\u91ab\u5b78\u5c08\u79d1\u5b78\u9662\u6d77\u6d0b\u516c\u5712\u9053",
										"\u9ec3\u7af9\u5751\u9053\u6d77\u6d0b\u516c\u5712\u9053");
							}

							if (routeName.equals("104")) {
								// stopNameFull is rewritten in place, so the change holds for
								// every later stop compared in this record.
								stopNameFull = stopNameFull.replace(
										"\u9ec3\u68e3\u73ca\u7d00\u5ff5\u4e2d\u5b78\u5357\u660c\u8857",
										"\u77f3\u7864\u5c3e\u90a8\u7f8e\u6620\u6a13\u5357\u660c\u8857");
								stopNameFull = stopNameFull.replace("\u5f3c\u8857\u5f4c\u6566\u9053", "\u78a7\u8857\u5f4c\u6566\u9053");
							}

							if (newStopName.toLowerCase().equals(stopNameFull)) {
								log.append("Got new mapping with many-to-one mapping : " + stoplocationId + " -> "
										+ chkStopId + " : " + newStopName + " <-> " + stopNameFull + "\n");
								ReadBusInfoDB.londonLaptIdStopId.put(stoplocationId, chkStopId);
								this.manyToOneCount++;

								return stoplocationId + "," + chkStopId; //match ok
							}
						}

					}
				}
			}

			// log the stops left unmatched
			for (Iterator iterator = possibleIds.iterator(); iterator.hasNext();) {
				String topRecord = (String) iterator.next();
				String[] aux = topRecord.split("@");
				String routeName = aux[0].replaceAll("\\(.*?\\)", "");
				String company = aux[2];
				String stopNameFull = aux[5].toLowerCase();
				int nstop = Integer.parseInt(aux[7]);

				String[] goBack = aux[3].equals("0") ? new String[] { "outbound", "inbound" }
						: new String[] { "inbound", "outbound" };

				for (int kLoopBack = 0; kLoopBack < goBack.length; kLoopBack++) {
					String baseUrl = this.citybusApiBase + "/route-stop/" + BusDataPreparer5.translate(company) + "/"
							+ routeName + "/" + goBack[kLoopBack];
					JSONArray ja = (JSONArray) routeStopCache.get(baseUrl);
					if (ja == null) {
						String res = downloadCachedWithRetry(baseUrl, "get", null, null, 3);
						JSONObject jsonObj = new JSONObject(res);
						ja = jsonObj.getJSONArray("data");
						routeStopCache.put(baseUrl, ja);
					}
					for (int j = 0; j < ja.length(); j++) {
						JSONObject obj = ja.getJSONObject(j);
						String newSeq = obj.get("seq").toString();
						String chkStopId = obj.getString("stop");
						if (ReadBusInfoDB.londonLaptIdStopId.get(stoplocationId) != null) {
							continue;
						}
						{
							//Try to get actual stops
							String brUrl = citybusApiBase + "/stop/" + chkStopId;
							JSONObject brObject = (JSONObject) stopCache.get(brUrl);
							if (brObject == null) {
								String is = downloadCachedWithRetry(brUrl, "get", null, "1", 3);
								JSONObject jsonObj = new JSONObject(is);
								brObject = jsonObj.getJSONObject("data");
								stopCache.put(brUrl, brObject);
							}
							String newStopName = brObject.getString("name_tc").replace(",", "").replace(" ", "").trim()
									.replace("\u6046", "\u6052");
							if (newStopName.contains("\u6797\u8b77\u7d00\u5ff5\u4e2d\u5b78\u8475\u76db\u570d")) {
								newStopName = newStopName.replace("\u6797\u8b77\u7d00\u5ff5\u4e2d\u5b78\u8475\u76db\u570d",
										"\u6797\u8b77\u7d00\u5ff5\u4e2d\u5b78");
							}
							log.append("Not matched " + stoplocationId + " -> " + chkStopId + " : " + newStopName
									+ " <-> " + stopNameFull + " " + topRecord + "\n");
						}

					}
				}
			}
			return null;
		} catch (Exception x) {
		}
		return null;
	}

	/**
	 * Concatenates the names of the listed codes with no separator; codes missing from stops are
	 * skipped. "1:X@2:Y", with X mapped to "Foo,1,2" and no Y, gives "Foo".
	 */
	public String joinStopCodes(String text, HashMap stops) {
		String[] tokens = text.split("@");
		StringBuilder string = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			String aux = tokens[i];
			String[] terms = aux.split(":");
			String stopInfo = (String) stops.get(terms[1]);
			if (stopInfo != null) {
				String x = stopInfo.split(",")[0];
				string.append(x);
			}
		}
		return string.toString();

	}

	/**
	 * Encoding and then decoding swaps any unpaired surrogate for "?"; other text comes back
	 * unchanged.
	 */
	public String roundTripUtf8(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * The cache file name comes from the last two URL segments, so ".../route-stop/CTB/1/inbound"
	 * is stored as cacheDir/1/inbound.end. URLs that differ only before those two segments share
	 * one file. The cache is read only when useCache is set but is written after every successful
	 * download. Any exception returns null.
	 */
	public String downloadCached(String url, boolean usePost, int usePostnTry, int postConnectTimeout,
			int readTimeOut) {
		try {
			String path = cacheDir;
			String[] items = url.split("/");
			int count = 0;
			for (int j = items.length - 2; j < items.length; j++) {
				path += "/" + items[j];
				if (j == items.length - 1) {
					path += ".end";
				}
				if (count == 0) {
					new File(path).mkdirs();
				}
				count++;
			}
			// The stripping happens after the folder was made, so it only changes the file name
			// part: "stop.php?action=list" becomes "stop.phpactionlist.end".
			path = path.replace("&", "").replace("?", "").replace("=", "");
			if (this.useCache) {
				String res = FileUtil.read(path, "UTF-8");
				if (res != null) {
					return res;
				}
			}
			String res;
			// With usePost set, the request goes through BusDataClient.fetchHkData, which takes
			// the connect timeout as a string, or null when it is 0. Otherwise the local GET is
			// used with both timeouts.
			if (usePost) {
				if (postConnectTimeout == 0)
					res = BusDataClient.fetchHkData(url, "get", null, null, usePostnTry);
				else
					res = BusDataClient.fetchHkData(url, "get", null, postConnectTimeout + "", usePostnTry);
			} else {
				res = fetchUrlWithTimeouts(url, usePostnTry, postConnectTimeout, readTimeOut);
			}

			if (res != null) {
				FileUtil.writeFile(path, res);
			}
			return res;
		} catch (Exception x) {
		}
		return null;
	}

	public String downloadCachedGet(String url, int nTryGet, int connectTimeout, int readTimeout) {
		return downloadCached(url, false, nTryGet, connectTimeout, readTimeout);
	}

	public String downloadCachedWithRetry(String baseUrl, String context, String step, String timeout,
			int nTryPost) {
		// A null timeout becomes 0. A non-numeric one throws NumberFormatException before any
		// download starts. The read timeout is always 0 on this path.
		int postConnectTimeout = (timeout == null) ? 0 : Integer.parseInt(timeout);
		return downloadCached(baseUrl, true, nTryPost, postConnectTimeout, 0);
	}

	private static void installDefaultSslContext() {
		try {
			SSLContext sc = SSLContext.getDefault();
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same retry rules as fetchUrlWithTimeouts. The body is sent as UTF-8 with its byte count as
	 * Content-Length, and timeouts stay at the connection default.
	 */
	public static String postJsonWithRetry(String url, String content, int retry) {
		String res = null;
		while (retry > 0) {
			try {
				if (verbose)
					System.out.println("[BUS] Downloading ...." + url);
				URL obj = new URL(url);
				installDefaultSslContext();
				HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("accept", "application/json");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("charset", "utf-8");
				byte[] res2 = content.getBytes(StandardCharsets.UTF_8);
				conn.setRequestProperty("Content-Length", "" + res2.length);
				conn.setRequestProperty("User-Agent", userAgent);
				conn.setDoOutput(true);
				conn.getOutputStream().write(res2);
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpsURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] bytes = new byte[8192];
					int count = 0;
					while ((count = inputStream.read(bytes)) > 0) {
						output.write(bytes, 0, count);
					}
					byte[] resByte = output.toByteArray();
					res = new String(resByte, StandardCharsets.UTF_8);
					output.close();
					inputStream.close();
				} else {
					if (verbose) {
						System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					}
				}
				conn.disconnect();
			} catch (MalformedURLException murl) {
				murl.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (res != null) {
				return res;
			}
			retry--;
			if (verbose) {
				System.err.println("Retry downloading http, nTry=" + retry);
			}
		}
		return res;
	}

	// stop codes of the route that have no stop location mapped yet
	public static HashSet collectUnmappedStops(JSONArray routeStops) {
		HashSet unmapped = new HashSet();
		for (int i = 0; i < routeStops.length(); i++) {
			String stopCode = routeStops.getJSONObject(i).getString("stop");
			if (ReadBusInfoDB.londonStopIdLaptId.get(stopCode) == null) {
				unmapped.add(stopCode);
			}
		}
		return unmapped;
	}

	/**
	 * goBack "0" means outbound; anything else means inbound. The file cache is always consulted
	 * here, whatever useCache says. Any failure, including a download that returned null, yields
	 * null.
	 */
	public static JSONArray loadRouteStops(String company, String routeName, String goBack) {
		String bound;
		if (goBack.equals("0")) {
			bound = "outbound";
		} else {
			bound = "inbound";
		}
		try {
			String path = cacheDir + "/routestop " + company + "_" + routeName + "_" + bound + ".txt";
			String res = FileUtil.read(path, "UTF-8");
			if (res == null) {
				res = BusDataClient.fetchHkData(citybusApiBase + "/route-stop/" + BusDataPreparer5.translate(company)
						+ "/" + routeName + "/" + bound, "get", null, null, 3);
				if (res != null) {
					FileUtil.writeFile(path, res);
				}
			}
			return new JSONObject(res).getJSONArray("data");
		} catch (Exception x) {
			return null;
		}
	}

	public static void runStopCodeCheck(String[] args) {
		new BusIdMapper();
		verbose = true;
		BusDataPreparer5.loadDefaultCompanyMap();
		checkNonExistStopCodes("citydb/bushongkongbus");
	}

	/**
	 * An exception ends the loop and returns the map filled so far, so one bad stop drops every
	 * code after it.
	 */
	public static HashMap loadStops(HashSet stopCodes) {
		HashMap stopDetails = new HashMap();
		try {
			for (Iterator iterator = stopCodes.iterator(); iterator.hasNext();) {
				String stopCode = (String) iterator.next();
				String path = cacheDir + "/stop_" + stopCode + ".txt";
				String res = FileUtil.read(path, "UTF-8");
				if (res == null) {
					res = BusDataClient.fetchHkData(citybusApiBase + "/stop/" + stopCode, "get", null, "1", 3);
					if (res != null) {
						FileUtil.writeFile(path, res);
					}
				}
				stopDetails.put(stopCode, new JSONObject(res).getJSONObject("data"));
			}
			return stopDetails;
		} catch (Exception x) {
		}
		return stopDetails;
	}

	/**
	 * Lists CTB and NWFB stops whose location has no code and, once per route direction, prints
	 * the route's API stop codes that have no location yet. A route counts as not found when at
	 * least one of its directions had a missing stop.
	 */
	public static void checkNonExistStopCodes(String citydb) {
		ReadBusInfoDB.clear();
		ReadStopInfo.clear();
		ReadBusInfoDB.initialize(citydb, "Zh_tw");
		HashSet routeIdList = ReadBusInfoDB.allRouteIdList;
		ArrayList routeIds = new ArrayList();
		routeIds.addAll(routeIdList);
		Collections.sort(routeIds, new RouteIdComparator());
		System.out.println("Testing NonExist stopCode for CWB/NWFB");
		HashSet missingStopLocationIds = new HashSet();
		int nNotFoundStops = 0;
		int nNotFoundRoutes = 0;
		for (Iterator iterator = routeIds.iterator(); iterator.hasNext();) {
			String routeId = (String) iterator.next();
			if (routeId.startsWith("hkbD")) {
				continue;
			}
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			HashMap checkedDirections = new HashMap();
			for (Iterator iterator2 = stopInfoList.iterator(); iterator2.hasNext();) {
				StopInfo stop = (StopInfo) iterator2.next();
				if (ReadBusInfoDB.londonLaptIdStopId.get(stop.stopLocationId) == null
						&& (routeInfo.companyNameEn.toLowerCase().equals("ctb")
								|| routeInfo.companyNameEn.toLowerCase().equals("nwfb"))) {
					System.out.println("Cant find mapping from " + stop.routeId + " " + routeInfo.name + " <"
							+ routeInfo.companyName + "> " + routeInfo.departure + "-" + routeInfo.destination + " "
							+ stop.sequenceNo + " " + stop.name() + " " + stop.stopId + " " + stop.stopLocationId);
					if (!missingStopLocationIds.contains(stop.stopLocationId)) {
						missingStopLocationIds.add(stop.stopLocationId);
					}
					nNotFoundStops++;
					if (checkedDirections.get(stop.goBack) == null) {
						HashMap stopDetails = loadStops(
								collectUnmappedStops(loadRouteStops(routeInfo.companyNameEn, routeInfo.name, stop.goBack)));
						for (Iterator iterator3 = stopDetails.keySet().iterator(); iterator3.hasNext();) {
							String stopCode = (String) iterator3.next();
							try {
								String stopName = ((JSONObject) stopDetails.get(stopCode)).getString("name_tc")
										.replace(",", "").replace(" ", "").trim();
								System.out.println(stopCode + ": " + stopName);
							} catch (Exception x) {
							}
						}
					}
					checkedDirections.put(stop.goBack, true);
				}
			}
			if (checkedDirections.size() > 0) {
				nNotFoundRoutes++;
			}
		}
		System.out.println("NotFoundStops: " + nNotFoundStops + "/pureStopLocationIds:" + missingStopLocationIds.size()
				+ "/NotFound Routes:" + nNotFoundRoutes);
	}

	/**
	 * Parses the government stop list into "hkb"+id -> "name,col2,col3", keeping only stops served
	 * by CTB or NWFB. The first line is a header. Columns 2 and 3 are later parsed as coordinates
	 * by compareStopSequences. Returns null when the download fails after 10 tries (1 s connect
	 * and 10 s read timeouts). Also writes the result to stops.txt.
	 */
	public HashMap loadStopCodeMap() {
		String res = downloadCachedGet(
				ApiEndpoints.schemePrefix(1) + "static.data.gov.hk/td/pt-headway-tc/stops.txt", 10,
				1000, 10000);
		if (res == null) {
			return null;
		}
		HashMap mapFromOfficialSite = new HashMap();
		String[] lines = res.replace("\r\n", "\n").split("\n");
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < lines.length; i++) {
			String[] aux = BusDataPreparer4.splitCsvLine(lines[i]);
			// Column 1 holds "|"-separated parts shaped "[COMPANY+COMPANY] name/name"; the first
			// part that names CTB or NWFB wins.
			String[] tokens = aux[1].split("\\|");
			String selectedStopName = null;
			boolean ok = false;
			for (int j = 0; j < tokens.length; j++) {
				String part = tokens[j];
				Pattern p = Pattern.compile("\\[(.*?)\\] (.*)");
				Matcher m = p.matcher(part);
				if (m.find()) {
					String companyName = m.group(1);
					String[] aux2 = companyName.split("\\+");
					String stopNames = m.group(2);
					String[] aux3 = stopNames.split("/");
					for (int k = 0; k < aux2.length; k++) {
						String x = aux2[k];
						if (!x.toLowerCase().equals("ctb") && !x.toLowerCase().equals("nwfb")) {
							continue;
						}
						// The name is taken at the same index as the company, falling back to the
						// first name when fewer names are listed: "[KMB+CTB] A/B" gives "B", and
						// "[KMB+CTB] A" gives "A".
						String stopName = aux3.length < k + 1 ? aux3[0] : aux3[k];
						stopName = stopName.replace("<BR>", "");

						selectedStopName = stopName;
						ok = true;
						break;
					}
				}
				if (ok) {
					break;
				}
			}
			if (ok) {
				// Commas and spaces are dropped so these names compare with API names that
				// mapNewStopIds normalises the same way.
				String newName = selectedStopName.replace(",", "").replace(" ", "") + "," + aux[2] + "," + aux[3];
				mapFromOfficialSite.put("hkb" + aux[0], newName);
				sb.append(aux[0] + "," + newName + "\n");
			}
		}
		FileUtil.writeFile("stops.txt", sb.toString());
		return mapFromOfficialSite;
	}

	/**
	 * Runs one ListFetchTask per location on 5 threads and collects the "location,code" results.
	 * Futures are read in submission order. The first exception stops the collection and drops all
	 * later results, though tasks already queued still run after shutdown.
	 */
	public HashMap matchStopsConcurrently(HashMap newStoplocationIds) {
		HashMap all = new HashMap();
		ExecutorService executor = Executors.newFixedThreadPool(5);
		List<Future<String>> list = new ArrayList<Future<String>>();
		Set keys = newStoplocationIds.keySet();
		ArrayList keyList = new ArrayList();
		keyList.addAll(keys);
		for (int i = 0; i < keyList.size(); i++) {
			String info = (String) keyList.get(i);
			ArrayList val = (ArrayList) newStoplocationIds.get(keyList.get(i));
			Callable<String> worker = new ListFetchTask(this, info, val);
			Future<String> submit = executor.submit(worker);
			list.add(submit);
		}

		try {
			for (int i = 0; i < list.size(); i++) {
				Future<String> future = list.get(i);
				System.out.println("Try to find nonExistingIdMap ok " + (i + 1) + "/" + list.size());
				String infoStr = future.get();
				if (infoStr != null) {
					String[] aux = infoStr.split(",");
					all.put(aux[0], aux[1]);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		executor.shutdown();
		return all;
	}

	/**
	 * Same pattern on 5 threads. Results are "code@info", and only the first two "@" fields are
	 * kept.
	 */
	public HashMap fetchStopsConcurrently(HashSet stopCode) {
		HashMap all = new HashMap();
		ExecutorService executor = Executors.newFixedThreadPool(5);
		List<Future<String>> list = new ArrayList<Future<String>>();
		ArrayList arr = new ArrayList();
		arr.addAll(stopCode);
		for (int i = 0; i < arr.size(); i++) {
			String stopName = (String) arr.get(i);
			Callable<String> worker = new StopInfoDownloadTask(this, stopName);
			Future<String> submit = executor.submit(worker);
			list.add(submit);
		}

		try {
			for (int i = 0; i < list.size(); i++) {
				Future<String> future = list.get(i);
				String info = future.get();
				if (info != null) {
					String[] aux = info.split("@");
					all.put(aux[0], aux[1]);
					System.out.println("Process ok : " + (i + 1) + "/" + list.size());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		executor.shutdown();
		return all;
	}

	StringBuilder log = new StringBuilder();

	int confirmedCount = 0;
	int manyToOneCount = 0;
	int fullMatchCount = 0;
	int partialMatchCount = 0;
	int splitMatchCount = 0;
	int noSeqMatchCount = 0;
	/**
	 * Old stop ids that pass 0 confirmed to two different codes.
	 */
	HashSet conflictedSourceIds = new HashSet();

	/**
	 * direction is a comma list such as "inbound,outbound". Each fetched direction becomes one
	 * routeStops entry keyed route_company_0 (outbound) or route_company_1, with value
	 * "seq:code@seq:code...#routeCode". A failed download skips that direction. An exception while
	 * recording returns from the method and skips any remaining directions.
	 */
	public void collectRouteStops(String routeCode, String company, String idOnRoute, String direction,
			HashSet stops, HashMap routeStops, HashMap nlbRawInfo, HashMap tmpIdDetecter) {
		String[] s = direction.split(",");
		for (int q = 0; q < s.length; q++) {
			String dir = s[q];
			String dirx = dir.equals("outbound") ? "0" : "1";
			String nx = routeCode + "_" + company + "_" + dirx;
			JSONArray ja = null;
			String r = null;
			try {
				if (company.equals("nlb")) {
					// numbers the nlb routes sharing the same route number
					Integer used = (Integer) tmpIdDetecter.get(idOnRoute);
					Integer index = (used == null) ? 0 : used.intValue() + 1;
					tmpIdDetecter.put(idOnRoute, index);
					nx = idOnRoute + "_" + company + "_" + index;
					String url = nlbApiBase + "/stop.php?action=list";
					String data = "{\"routeId\":\"" + routeCode + "\"}";
					r = BusDataClient.fetchHkData(url, "post", data, null, 3);
				} else {
					String baseUrl = citybusApiBase + "/route-stop/" + BusDataPreparer5.translate(company) + "/"
							+ routeCode + "/" + dir;
					ja = (JSONArray) routeStopCache.get(baseUrl);
					if (ja == null) {
						r = this.downloadCachedWithRetry(baseUrl, "get", null, null, 3);
						JSONObject jsonObj = new JSONObject(r);
						ja = jsonObj.getJSONArray("data");
					}
				}

				// Only a download made in this call sets r. An array found in routeStopCache
				// leaves r null, and the route is then not recorded below.
				if (r != null) {
					if (company.equals("nlb")) {
						JSONObject obj = new JSONObject(r);
						ja = obj.getJSONArray("stops");
					}
				}
			} catch (Exception x) {
				continue;
			}

			if (r != null) {
				try {
					System.out.println(ja);
					log.append("--ROUTE-- " + ja.length() + " " + nx + "\n");
					// stops and routeStops are shared by the worker threads, so the
					// read-append-write of each entry is done under the lock.
					synchronized (lock) {
						int h = 1;
						for (int j = 0; j < ja.length(); j++) {
							JSONObject obj = ja.getJSONObject(j);
							String tmpRouteStop = null;
							if (company.equals("nlb")) {
								String stopId = obj.getString("stopId");
								String stopLatitude = roundTripUtf8(obj.getString("stopName_c"));
								String stopName = obj.getString("latitude");
								String stopAddress = obj.getString("longitude");
								nlbRawInfo.put(stopId, stopLatitude + "," + stopName + "," + stopAddress);
								// NLB gives no sequence numbers here, so stops are numbered 1, 2,
								// 3 in list order.
								tmpRouteStop = h + ":" + stopId;
								h++;
							} else {
								String stopCode = obj.getString("stop");
								stops.add(stopCode);
								String seq = obj.get("seq").toString();
								tmpRouteStop = seq + ":" + stopCode;
							}
							String ux = (String) routeStops.get(nx);
							// A key seen again appends to the existing value instead of replacing
							// it.
							String vx = ux == null ? tmpRouteStop : ux + "@" + tmpRouteStop;
							routeStops.put(nx, vx);
							log.append(tmpRouteStop + "\n");
						}
						String ux = (String) routeStops.get(nx);
						if (ux != null) {
							routeStops.put(nx, ux + "#" + routeCode);
						}
					}
				} catch (Exception x) {
					return;
				}
			}
		}
	}

	// passIndex 0: whole stop name list equal, 1: same stop count, 2 and more: nearest stop with the same name
	// force: the stop name lists matched exactly
	public void compareStopSequences(String idOnRouteStop, String oldRouteInfo, HashMap stopNamesOld, String newRouteInfo,
			HashMap stopNamesNew, boolean force, int passIndex) {
		String[] arr = newRouteInfo.split("@");
		String[] oldarr = oldRouteInfo.split("@");
		//Try to check the seq/stops directly
		if (force && (passIndex == 0 && arr.length == oldarr.length)) {
			for (int i = 0; i < arr.length; i++) {
				String newStopId = arr[i].split(":")[1];
				String stopId = oldarr[i].split(":")[1];
				String newName = (String) stopNamesNew.get(newStopId);
				String oldName = (String) stopNamesOld.get(stopId);
				if (newName == null) {
					continue;
				}
				String newNameStr = newName.split(",")[0];
				String oldNameStr = oldName.split(",")[0];
				if (!newNameStr.equals(oldNameStr)) {
					System.err.println("Error StopName not same " + newNameStr + " " + newStopId + "-->" + oldNameStr
							+ " " + stopId);
				} else {
					// The old stop was already confirmed to a different code by another route.
					// Keep whichever of the two codes lies nearer to the old stop; on a tie the
					// newer code wins.
					if (confirmedMap.get(stopId) != null) {
						String csid = (String) confirmedMap.get(stopId);
						if (!csid.equals(newStopId)) {
							conflictedSourceIds.add(stopId);
							String oldstopInfo = (String) stopNamesOld.get(stopId);
							String[] baux = oldstopInfo.split(",");
							String cstopInfo = (String) stopNamesNew.get(csid);
							String[] caux = cstopInfo.split(",");
							String nstopInfo = (String) stopNamesNew.get(newStopId);
							String[] naux = nstopInfo.split(",");
							System.out.println("SameStopNameList not same stopCode: " + stopId + " " + oldstopInfo
									+ " ->" + csid + " " + cstopInfo + " <--> " + newStopId + " " + nstopInfo);

							//Strategy : first choose more closer to old stop

							double d1 = GPSDistance.GetDistance(Double.parseDouble(baux[1]), Double.parseDouble(baux[2]),
									Double.parseDouble(caux[1]), Double.parseDouble(caux[2]));
							double d2 = GPSDistance.GetDistance(Double.parseDouble(baux[1]), Double.parseDouble(baux[2]),
									Double.parseDouble(naux[1]), Double.parseDouble(naux[2]));
							if (d1 < d2) {
								newStopId = csid;
							}
							System.out.println(
									"Choose: " + newStopId + " (distance: " + d1 + "," + d2 + ")");
						}
					}
					confirmedMap.put(stopId, newStopId);
					confirmedCount++;
				}
			}
		}

		// flaggedMatch is local, so it only keeps one new code from being taken twice within this
		// call.
		HashMap flaggedMatch = new HashMap();
		if (passIndex == 0) {
			return;
		}
		if (passIndex == 1) {
			//try to limit the manual work by checking how many mapping has been created for a specific route.
			int count = 0;
			if (oldarr.length == arr.length) {
				for (int i = 0; i < oldarr.length; i++) {
					String stopId = oldarr[i].split(":")[1];
					String newStopId = arr[i].split(":")[1];
					String oldstopInfo = (String) stopNamesOld.get(stopId);
					String nstopInfo = (String) stopNamesNew.get(newStopId);
					String newName2 = null;
					String oldName2 = null;
					if (oldstopInfo != null && nstopInfo != null) {
						oldName2 = ((String) stopNamesOld.get(stopId)).split(",")[0];
						newName2 = ((String) stopNamesNew.get(newStopId)).split(",")[0];
					}

					if (confirmedMap.get(stopId) != null) {
						count++;
					} else if (newName2 != null && oldName2 != null && newName2.equals(oldName2)) {
						stopIdMap.put(stopId, newStopId);
						flaggedMatch.put(newStopId, stopId);
					} else {
						// Writes a ready-made replace line to the log, for renaming the
						// mismatching name by hand.
						log.append("name=name.replace(\"" + newName2 + "\",\"" + oldName2 + "\");\n");
					}
				}
				// Warns when fewer than half of the route's old stops were already confirmed; for
				// example, 3 of 8 gives 0.375.
				if ((double) count / oldarr.length < 0.5) {
					String s = "WARNING ONLY:Already Confirmed Src Stop is too small:" + count + "/" + oldarr.length;
					System.err.println(s);
					log.append(s + "\n");
					for (int i = 0; i < oldarr.length; i++) {
						String stopId = oldarr[i].split(":")[1];
						String newStopId = arr[i].split(":")[1];
						String oldName = (String) stopNamesOld.get(stopId);
						String newName = (String) stopNamesNew.get(newStopId);

						if (confirmedMap.containsKey(stopId)) {
							log.append("Confirmed: " + oldName + " -> " + newName + "\n");
						} else if (stopIdMap.containsKey(stopId))	 {
							log.append("Not Confirmed (But reMap to idMap ok): " + oldName + " -> " + newName + "\n");
						}else {
							log.append("Not Confirmed: " + oldName + " -> " + newName + "\n");
						}
					}
				}
			}
			return;
		}

		// The value is "coordinate,coordinate,name,index", so the position in the new list can be
		// checked after the distance search.
		HashMap newStopIdPos = new HashMap();
		for (int i = 0; i < arr.length; i++) {
			String stopId = arr[i].split(":")[1];
			String stopInfo = (String) stopNamesNew.get(stopId);
			if (stopInfo != null) {
				String[] aux = stopInfo.split(",");
				newStopIdPos.put(stopId, aux[1] + "," + aux[2] + "," + aux[0] + "," + i);
			}
		}

		//using stop info posision
		boolean[] used = new boolean[oldarr.length];
		for (int i = 0; i < oldarr.length; i++) {
			used[i] = false;
		}
		for (int i = 0; i < oldarr.length; i++) {
			String stopId = oldarr[i].split(":")[1];
			if (stopNamesOld.get(stopId) == null) {
				continue;
			}
			if (confirmedMap.get(stopId) != null) {
				continue;
			}
			String nx = (String) stopNamesOld.get(stopId);
			String[] aux = nx.split(",");
			log.append(oldarr[i] + " " + aux[0] + " " + aux[1] + " " + aux[2] + " ");
			if (used[i]) {
				log.append(stopIdMap.get(stopId) + "\n");
				continue;
			}
			String stopName = aux[0];
			double x1 = Double.parseDouble(aux[1]);
			double x2 = Double.parseDouble(aux[2]);
			// Sentinel larger than any real distance.
			double minDist = 1E30;
			String bestStopId = null;

			Set bothStopIdSet = newStopIdPos.keySet();
			Iterator bothStopIdIt = bothStopIdSet.iterator();
			while (bothStopIdIt.hasNext()) {
				String potentialStopId = (String) bothStopIdIt.next();
				if (flaggedMatch.get(potentialStopId) != null) {
					continue;
				}
				String pzx = (String) stopNamesNew.get(potentialStopId);
				if (pzx == null) {
					continue;
				}
				String potentialStopName = pzx.split(",")[0];
				if (stopName.equals(potentialStopName)) {
					//Potential match
					String potentialInfo = (String) newStopIdPos.get(potentialStopId);
					String[] auxx = potentialInfo.split(",");
					double x1b = Double.parseDouble(auxx[0]);
					double x2b = Double.parseDouble(auxx[1]);
					double d = GPSDistance.GetDistance(x1, x2, x1b, x2b);
					if (d < minDist) {
						minDist = d;
						bestStopId = potentialStopId;
					}
				}
			}
			if (bestStopId == null || confirmedMap.get(stopId) != null) {
				log.append("--- NOT FOUND\n");
			} else {
				String nx2 = (String) newStopIdPos.get(bestStopId);
				String[] aux2 = nx2.split(",");
				//Check the seq no
				int posChanged = Math.abs(Integer.parseInt(aux2[3]) - i);
				// The best same-name stop must sit within two places of the old position: old
				// index 5 accepts new index 3 to 7 and rejects 8.
				if (posChanged < 3) {
					stopIdMap.put(stopId, bestStopId);
					flaggedMatch.put(bestStopId, stopId);
					used[i] = true;
					log.append(bestStopId + "-----------POSMAPPING : seq:" + i + " " + aux[0] + " -> " + nx2 + "\n");
				} else {
					log.append(bestStopId + "-----------POSMAPPING Failed: seq:" + i + " " + aux[0] + " -> " + nx2
							+ "\n");
				}
			}
		}
	}

	/**
	 * Gathers every CTB/NWFB location that lacks a code, matches them through
	 * matchStopsConcurrently, and, when output is set, appends the new pairs to citydb/idmap after
	 * a newline. The caches and the log are reset first, so each run downloads again.
	 */
	public void generateSecondPhaseMapping(String citydb, boolean output) {
		System.err.printf("Prepare to append non existing stoplocationId to idmap(CTB/NWFB)");
		routeStopCache.clear();
		stopCache.clear();
		log = new StringBuilder();
		ReadBusInfoDB.initialize(citydb, "Zh_tw");
		HashSet routeIdList = ReadBusInfoDB.allRouteIdList;
		HashMap coordMap = new HashMap();

		HashMap coordMap2 = loadStopCodeMap();

		int count = 0;
		for (Iterator iterator = routeIdList.iterator(); iterator.hasNext();) {
			String routeId = (String) iterator.next();
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
			ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			int nStopForward = 0;
			int nStopBack = 0;
			for (Iterator iterator2 = stopInfoList.iterator(); iterator2.hasNext();) {
				StopInfo stop = (StopInfo) iterator2.next();
				if (stop.goBack.equals("0")) {
					nStopForward++;
				} else {
					nStopBack++;
				}
			}
			for (Iterator iterator2 = stopInfoList.iterator(); iterator2.hasNext();) {
				StopInfo stop = (StopInfo) iterator2.next();
				String nStr = stop.goBack.equals("0") ? nStopForward + "" : nStopBack + "";

				// hkbK and hkbD locations, and every company other than CTB and NWFB, are left
				// out.
				if (stop.stopLocationId.startsWith("hkbK")
						|| stop.stopLocationId.startsWith("hkbD")
						|| (!routeInfo.companyNameEn.toLowerCase().contains("nwfb")
						&& !routeInfo.companyNameEn.toLowerCase().contains("ctb"))) {
					continue;
				}
				// Locations missing from the official list have no reference name and are skipped.
				if (coordMap2.get(stop.stopLocationId) == null) {
					System.err.println("Cant find stoplocationid: " + stop.stopLocationId);
					continue;
				}
				String stopname = ((String) coordMap2.get(stop.stopLocationId)).split(",")[0];
				//818A@KOT72@CTB@0@7@彌敦道@KOT72_0@49
				String val = routeInfo.name + "@" + routeInfo.routeId + "@" + routeInfo.companyNameEn + "@" + stop.goBack
						+ "@" + stop.sequenceNo + "@" + stopname + "@" + stop.stopId + "@" + nStr;
				ArrayList routes = (ArrayList) coordMap.get(stop.stopLocationId);
				if (routes == null) {
					routes = new ArrayList();
					routes.add(val);
					coordMap.put(stop.stopLocationId, routes);
				} else {
					routes.add(val);
				}
				// count is reset here, so it ends up counting only the unmapped locations found
				// below.
				count = 0;
			}

		}

		//Try to get the routeCode and stopSeq to map to hkStopId for new stopLocationId
		HashMap newStoplocationIds = new HashMap(); //store ctb/nwfb mapping that cant be found

		for (Iterator iterator = coordMap.keySet().iterator(); iterator.hasNext();) {
			String chkStopLocationId = (String) iterator.next();
			String l = (String) ReadBusInfoDB.londonLaptIdStopId.get(chkStopLocationId);
			if (l == null) {
				System.out.println("Can't find mapping: " + chkStopLocationId + " " + coordMap.get(chkStopLocationId));
				count++;
				newStoplocationIds.put(chkStopLocationId, (ArrayList) coordMap.get(chkStopLocationId));
			}
		}

		HashMap all = matchStopsConcurrently(newStoplocationIds);

		System.out.println("New Mapping: " + all.size());
		System.out.println("nMappingFullStopNameAndSeq=" + this.fullMatchCount);
		System.out.println("nMappingPartialStopNameAndSeq(biDirection partial)=" + this.partialMatchCount);
		System.out.println("nMappingPartialStopNameAndSeq2(split by space)=" + this.splitMatchCount);
		System.out.println("nMappingSameModifiedStopName(NoCheckSeq but same stop name)=" + this.noSeqMatchCount);
		System.out.println("nMappingSameModifiedStopName2=" + this.manyToOneCount);

		Set keys = all.keySet();
		ArrayList keyList = new ArrayList();
		keyList.addAll(keys);
		Collections.sort(keyList, new ThirdStringComparator());
		StringBuilder sb = new StringBuilder();
		for (Iterator iterator = keyList.iterator(); iterator.hasNext();) {
			String stoplocationId = (String) iterator.next();
			String hkbId = (String) all.get(stoplocationId);
			String x = stoplocationId + "," + hkbId;
			if (!sb.toString().isEmpty()) {
				sb.append("\n");
			}
			sb.append(x);
		}

		try {
			if (output && !sb.toString().isEmpty()) {
				String oldIdmap = FileUtil.read(citydb + "/idmap", "UTF-8");
				FileUtil.writeFile(citydb + "/idmap", oldIdmap + "\n" + sb.toString());
			}
			System.out.println(count + "/" + coordMap.size());
			System.out.println("Got new mapping:" + all.size());
			FileUtil.writeFile("idmapSecondPhase.txt", log.toString());
		} catch (Exception x) {
		}
	}

	/**
	 * tmpIdDetecter is routeStops after attachRouteNames, with values
	 * "codes&names&route&routeCode". Up to six variants, basekey_0 to basekey_5, are checked. An
	 * identical joined name list returns "codes#routeCode#1". Otherwise the variant with the
	 * smallest edit distance is returned with "#0", the earliest one on a tie. Returns null when
	 * no variant exists.
	 */
	public String findBestStopMatch(int nstop_on_route, String stopInfo, String basekey, HashMap tmpIdDetecter) {
		String[] loop = new String[] { "0", "1", "2", "3", "4", "5" };
		for (int j = 0; j < 6; j++) {
			String d = loop[j];
			String key = basekey + "_" + d;
			String r2 = (String) tmpIdDetecter.get(key);
			if (r2 == null) {
				continue;
			}
			String[] tokens2 = r2.split("&");
			int diff = Math.abs(tokens2[0].split("@").length - nstop_on_route);
			if (stopInfo.equals(tokens2[1])) {//stop name same
				sameNameCount++;
				return tokens2[0] + "#" + tokens2[3] + "#1";
			} else if (diff == 0) {
				break;
			}
		}

		//If cant find exact for all combinaton
		int minDiff = 999999999;
		String minId = null;
		String minOptionString = "";
		for (int j = 0; j < 6; j++) {
			String d = loop[j];
			String key = basekey + "_" + d;
			String r2 = (String) tmpIdDetecter.get(key);
			if (r2 == null) {
				continue;
			}
			String[] tokens2 = r2.split("&");
			if (stopInfo.equals(tokens2[1])) {//stop name same
				sameNameCount++;
				return tokens2[0] + "#" + tokens2[3] + "#1";
			} else {
				int diff = editDistance(stopInfo, tokens2[1]);
				if (diff < minDiff) {
					minDiff = diff;
					minId = tokens2[0];
					minOptionString = tokens2[3];
				}
			}
		}
		if(minId==null) {
			return null;
		}
		return minId + "#" + minOptionString + "#0";//stop name not same
	}

	/**
	 * Levenshtein distance with unit costs, O(m·n) in time and memory. "abc" and "abd" give 1; an
	 * empty string gives the other string's length.
	 */
	public static int editDistance(String s1, String s2) {
		int m = s1.length();
		  int n = s2.length();

		  if(m == 0) return n;
		  if(n == 0) return m;

		  int[][] dp = new int[m+1][n+1];
		  for(int i=0;i<=m;i++) dp[i][0] = i;
		  for(int j=0;j<=n;j++) dp[0][j] = j;

		  for(int i=1;i<=m;i++){
		    char c1 = s1.charAt(i-1);
		    for(int j=1;j<=n;j++){
		      char c2 = s2.charAt(j-1);
		      int cost = (c1==c2)? 0:1;
		      int del = dp[i-1][j]   + 1;
		      int ins = dp[i][j-1]   + 1;
		      int sub = dp[i-1][j-1] + cost;
		      dp[i][j] = Math.min(Math.min(del, ins), sub);
		    }
		  }
		  return dp[m][n];
	}

	/**
	 * Reads the stop file in the column order mapCompanyStopLocations writes (goBack, seq,
	 * routeId, stopId, stopLocationId) into routeId_goBack -> "seq:location@...". Sequences are
	 * padded to three digits, so 9 becomes "009". The "#ROUTEID" tail gives the "ids#tail" shape
	 * that attachRouteNames splits on.
	 */
	public HashMap loadRouteStopIndex(String file) {
		String[] lines = FileUtil.readLine(file);
		HashMap dic = new HashMap();
		for (int i = 0; i < lines.length; i++) {
			String[] x = lines[i].split(",");
			String key = x[2] + "_" + x[0];
			int number = Integer.parseInt(x[1]);
			String strNo = String.format("%03d", number);
			String val = strNo + ":" + x[4];
			String old = (String) dic.get(key);
			if (old != null) {
				val = old + "@" + val;
			}
			dic.put(key, val);
		}

		for (Iterator iterator = dic.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			String val = (String) dic.get(key);
			ArrayList list = new ArrayList(Arrays.asList(val.split("@")));
			Collections.sort(list, new KeyPrefixComparator(this));
			String newVal = "";
			for (Iterator iterator2 = list.iterator(); iterator2.hasNext();) {
				String aux = (String) iterator2.next();
				if (!newVal.isEmpty()) {
					newVal += "@";
				}
				newVal += aux;
			}
			dic.put(key, newVal + "#ROUTEID");
		}
		return dic;
	}

	/**
	 * The value is "name without spaces,col3,col1", keyed by column 0.
	 */
	public HashMap loadStopCoordinates(String file) {
		String[] lines = FileUtil.readLine(file);
		if (lines == null) {
			return null;
		}
		HashMap dic = new HashMap();
		for (int i = 0; i < lines.length; i++) {
			String[] x = lines[i].split(",");
			String val = x[2].replace(" ", "") + "," + x[3] + "," + x[1];
			dic.put(x[0], val);
		}
		return dic;
	}

	/**
	 * Maps column 3 to column 4; exportIdMap expects the value in the form "...##company".
	 */
	public HashMap loadRouteNameIndex(String file2) {
		String[] lines2 = FileUtil.readLine(file2);
		HashMap dic2 = new HashMap();
		for (int i2 = 0; i2 < lines2.length; i2++) {
			String[] x2 = lines2[i2].split(",");
			dic2.put(x2[3], x2[4]);
		}
		return dic2;
	}

	/**
	 * For routes whose companyName equals the literal, finds unmapped stops whose neighbours are
	 * mapped. It then looks for an API stop with the same previous and next codes and a name that
	 * contains, or is contained in, the local one. "B" and "E" stand for the start and end of a
	 * direction. New pairs are appended to hk/idmap; any exception aborts the whole run.
	 */
	public void mapMissingStopLocations(String hk) {
		try {
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			ArrayList arr = new ArrayList(Arrays.asList(hk));
			ReadBusInfoDB.initialize(arr, "Zh_tw");
			System.out.println("IdMapSize: " + ReadBusInfoDB.londonLaptIdStopId.size());
			ArrayList list3 = new ArrayList();
			HashSet uniqueStopId = new HashSet();
			HashSet uniqueStopIdv2 = new HashSet();

			HashSet routeIdList = ReadBusInfoDB.allRouteIdList;
			for (Iterator iterator = routeIdList.iterator(); iterator.hasNext();) {
				String routeId = (String) iterator.next();
				if (routeId.startsWith("hkbD")) {
					continue;
				}
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				if (!routeInfo.companyName.equals("城巴")) {
					continue;
				}
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);

				for (Iterator iterator2 = stopInfoList.iterator(); iterator2.hasNext();) {
					StopInfo stop = (StopInfo) iterator2.next();
					if (!ReadBusInfoDB.londonLaptIdStopId.containsKey(stop.stopLocationId)) {
						uniqueStopId.add(stop.stopLocationId);
					}
				}

				for (int k = 0; k < 2; k++) {
					String dir = (k == 0) ? "0" : "1";
					ArrayList filtereStopInfoList = new ArrayList();
					for (Iterator iterator2 = stopInfoList.iterator(); iterator2.hasNext();) {
						StopInfo stop = (StopInfo) iterator2.next();
						if (stop.goBack.equals(dir)) {
							filtereStopInfoList.add(stop);
						}
					}

					for (int a = 0; a < filtereStopInfoList.size(); a++) {
						if (a == 0) {
							//first stop: add if hkidOld == null && hkidNew != null
							StopInfo stop = (StopInfo) filtereStopInfoList.get(a);
							StopInfo nextStop = (StopInfo) filtereStopInfoList.get(a + 1);
							String hkidOld = (String) ReadBusInfoDB.londonLaptIdStopId.get(stop.stopLocationId);
							String hkidNew = (String) ReadBusInfoDB.londonLaptIdStopId.get(nextStop.stopLocationId);
							if (hkidOld == null && hkidNew != null) {
								// Fields, split later on ":": route id, name, company, previous
								// code, stop id, location id, stop name, next code.
								list3.add(routeId + ":" + routeInfo.name + ":" + routeInfo.companyName + ":" + "B" + ":"
										+ stop.stopId + ":" + stop.stopLocationId + ":" + stop.name() + ":" + hkidNew);
								uniqueStopIdv2.add(stop.stopLocationId);
							}
						} else if (a == filtereStopInfoList.size() - 1) {
							StopInfo stopBefore = (StopInfo) filtereStopInfoList.get(a - 1);
							StopInfo stop = (StopInfo) filtereStopInfoList.get(a);
							String hkidBefore = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopBefore.stopLocationId);
							String hkidThis = (String) ReadBusInfoDB.londonLaptIdStopId.get(stop.stopLocationId);
							if (hkidBefore != null && hkidThis == null) {
								list3.add(routeId + ":" + routeInfo.name + ":" + routeInfo.companyName + ":"
										+ hkidBefore + ":" + stop.stopId + ":" + stop.stopLocationId + ":" + stop.name()
										+ ":" + "E");
								uniqueStopIdv2.add(stop.stopLocationId);
							}
						} else {
							StopInfo stopBefore = (StopInfo) filtereStopInfoList.get(a - 1);
							StopInfo stop = (StopInfo) filtereStopInfoList.get(a);
							StopInfo nextStop = (StopInfo) filtereStopInfoList.get(a + 1);
							String hkidOld = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopBefore.stopLocationId);
							String hkidMiddle = (String) ReadBusInfoDB.londonLaptIdStopId.get(stop.stopLocationId);
							String hkidNew = (String) ReadBusInfoDB.londonLaptIdStopId.get(nextStop.stopLocationId);
							if (hkidOld != null && hkidMiddle == null && hkidNew != null) {

								list3.add(routeId + ":" + routeInfo.name + ":" + routeInfo.companyName + ":" + hkidOld
										+ ":" + stop.stopId + ":" + stop.stopLocationId + ":" + stop.name() + ":"
										+ hkidNew);

								uniqueStopIdv2.add(stop.stopLocationId);
							}
						}

					}
				}

			}
			System.out.println("NeedToProcess StopLocationId Size: " + uniqueStopId.size());
			System.out.println("CanBeProcess StopLocationId Size: " + uniqueStopIdv2.size());
			System.out.println("Got " + list3.size() + " to process");
			HashMap newIdMap = new HashMap();

			int nProcess = 0;
			for (Iterator iterator = list3.iterator(); iterator.hasNext();) {
				String inputString = (String) iterator.next();
				nProcess++;
				System.out.println(nProcess + "->" + inputString);
				String[] aux = inputString.split(":");
				// Only the first pairing found for a location is kept.
				if (!newIdMap.containsKey(aux[5])) {
					//Get stop name
					String stopName = aux[6];
					boolean find = false;
					String[] bounds = new String[] { "inbound", "outbound" };
					for (int loop = 0; loop < 2; loop++) {
						//Get stop list for one bound
						String bound = bounds[loop];
						String baseUrl = this.citybusApiBase + "/route-stop/CTB/" + aux[1] + "/" + bound;
						JSONArray ja = (JSONArray) routeStopCache.get(baseUrl);
						if (ja == null) {
							String r = downloadCachedWithRetry(baseUrl, "get", null, null, 3);
							JSONObject jsonObj = new JSONObject(r);
							ja = jsonObj.getJSONArray("data");
							routeStopCache.put(baseUrl, ja);
						}
						String nxStop = null;
						String prevStop = null;
						String stopCode = null;
						for (int j = 0; j < ja.length(); j++) {
							if (j == 0) {
								prevStop = "B";
								stopCode = ja.getJSONObject(j).getString("stop");
								nxStop = ja.getJSONObject(j + 1).getString("stop");
							} else if (j == ja.length() - 1) {
								prevStop = ja.getJSONObject(j - 1).getString("stop");
								stopCode = ja.getJSONObject(j).getString("stop");
								nxStop = "E";
							} else {
								prevStop = ja.getJSONObject(j - 1).getString("stop");
								stopCode = ja.getJSONObject(j).getString("stop");
								nxStop = ja.getJSONObject(j + 1).getString("stop");

							}
							if (!prevStop.equals(aux[3])) {
								continue;
							}
							if (!nxStop.equals(aux[7])) {
								continue;
							}
							{
								//Try to get actual stops
								String brUrl = citybusApiBase + "/stop/" + stopCode;
								JSONObject brObject = (JSONObject) stopCache.get(brUrl);
								if (brObject == null) {
									String is = downloadCachedWithRetry(brUrl, "get", null, "1", 3);
									JSONObject jsonObj = new JSONObject(is);
									brObject = jsonObj.getJSONObject("data");
									stopCache.put(brUrl, brObject);
								}
								String newStopName;
								try {
									newStopName = brObject.getString("name_tc").replace(",", "");
								} catch (Exception x) {
									x.printStackTrace();
									System.err.println("StopCode:" + stopCode + " " + brObject.toString());
									continue;
								}
								newStopName = newStopName.replace("\u6046", "\u6052");
								newStopName = newStopName.replaceAll(
										"\u897f\u5340\u6d77\u5e95\u96a7\u9053\u6536\u8cbb\u5ee3\u5834",
										"\u897f\u5340\u6d77\u5e95\u96a7\u9053\u5df4\u58eb\u8f49\u4e58\u7ad9");
								newStopName = newStopName.replaceAll(
										"\u6771\u5340\u6d77\u5e95\u96a7\u9053\u6536\u8cbb\u5ee3\u5834",
										"\u6771\u5340\u6d77\u5e95\u96a7\u9053\u5df4\u58eb\u8f49\u4e58\u7ad9");
								newStopName = newStopName.replaceAll("\u6d77\u5e95\u96a7\u9053\u6536\u8cbb\u5ee3\u5834",
										"\u6d77\u5e95\u96a7\u9053\u5df4\u58eb\u8f49\u4e58\u7ad9");
								newStopName = newStopName.replaceAll(
										"\u9999\u6e2f\u4ed4\u96a7\u9053\u6536\u8cbb\u5ee3\u5834",
										"\u9999\u6e2f\u4ed4\u96a7\u9053\u5df4\u58eb\u8f49\u4e58\u7ad9");
								// The last replacement below rewrites what this line produces, so
								// the two must stay in this order.
								newStopName = newStopName.replaceAll("\u9752\u7530\u904a\u6a02\u5834 \u9cf4\u7434\u8def",
										"\u9752\u7530\u904a\uf914\u5834");
								newStopName = newStopName.replaceAll("\u5efa\u751f\u90a8\u6cf0\u751f\u6a13 \u9707\u5bf0\u8def",
										"\u5efa\u751f\u90a8\u6cf0\u751f\uf94c");
								newStopName = newStopName.replaceAll(
										"\u5927\u8001\u5c71\u96a7\u9053\u5df4\u58eb\u8f49\u4e58\u7ad9",
										"\u5927\u8001\u5c71\u96a7\u9053\u6536\u8cbb\u5ee3\u5834");
								newStopName = newStopName.replaceAll("\u8377\u674e\u6d3b\u9053\u516c\u5712 \u8377\u674e\u6d3b\u9053",
										"\u666e\u4ec1\u8857 \u8377\u674e\u6d3b\u9053");
								newStopName = newStopName.replaceAll(
										"\u7345\u5b50\u5c71\u96a7\u9053\u5df4\u58eb\u8f49\u4e58\u7ad9",
										"\u7345\u5b50\u5c71\u96a7\u9053\u6536\u8cbb\u5ee3\u5834");
								newStopName = newStopName.replaceAll("\u9752\u7530\u904a\uf914\u5834", "\u9752\u7530\u904a\u6a02\u5834");
								if (newStopName.contains(stopName) || stopName.contains(newStopName)) {
									System.out.println("FindPossibleMapping: " + aux[5] + " " + stopName + " -> " + stopCode
											+ " " + newStopName);
									newIdMap.put(aux[5], stopCode);
									find = true;
									break;
								} else {
									System.err.println(
											"Got stop id, but routename not matched: " + newStopName + " <!=> " + stopName);
								}
							}

						}
						if (find) {
							break;
						}
					}
				} else {
					System.out.println("Processed");
				}

			}
			System.out.println("Processed NewIdMapping: " + newIdMap.size());
			StringBuilder sb = new StringBuilder();
			for (Iterator iterator = newIdMap.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				String hkid = (String) newIdMap.get(key);
				if(!sb.toString().isEmpty()){
					sb.append("\n");
				}
				sb.append(key + "," + hkid);
			}
			if (!sb.toString().isEmpty()) {
				String oldIdmap = FileUtil.read(hk + "/idmap", "UTF-8");
				String all = oldIdmap + "\n" + sb.toString();
				FileUtil.writeFile(hk + "/idmap", all);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Builds the full idmap. It loads the official names, the local stop and route files and the
	 * API route-stop lists, then runs compareStopSequences in three passes, each building on the
	 * maps filled by the earlier ones. Rewrites citydb/idmap and several report files.
	 */
	public void exportIdMap(String citydb) {
		HashMap oldNameMapping = loadStopCodeMap();
		HashMap dicStopName = loadRouteStopIndex(citydb + "/stop");
		HashMap dic2 = loadRouteNameIndex(citydb + "/route");
		attachRouteNames(dicStopName, dic2, oldNameMapping, true);
		String[] loop = new String[] { "inbound", "outbound" };

		HashSet stops = new HashSet();
		HashMap routeStops = new HashMap();
		HashMap nlbRawInfo = new HashMap();

		for (String company : this.companyCodes) {
			String str = null;
			if (company.equals("nlb")) {
				str = postJsonWithRetry(nlbApiBase + "/route.php?action=list", "", 1);
			} else {
				str = downloadCachedGet(citybusApiBase + "/route/" + BusDataPreparer5.translate(company), 10, 1000, 20000);
			}
			if (str != null) {
				JSONObject jsonObj = new JSONObject(str);
				JSONArray data = jsonObj.getJSONArray(company.equals("nlb") ? "routes" : "data");
				HashMap routeAllInfo = new HashMap();
				ArrayList sortedKey = new ArrayList();

				for (int i = 0; i < data.length(); i++) {
					JSONObject object = data.getJSONObject(i);
					String site = null;
					String idOnRouteStop = null;
					String[] currentLoop = null;
					if (company.equals("nlb")) {
						idOnRouteStop = object.getString("routeId");
						site = object.getString("routeNo");
						currentLoop = new String[] { "inbound" };
					} else {
						idOnRouteStop = object.getString("route");
						site = "";
						currentLoop = loop;
					}

					String x = "";
					for (int j = 0; j < currentLoop.length; j++) {
						String loopbackString = currentLoop[j];
						if (!x.isEmpty()) {
							x += ",";
						}
						x += loopbackString;
					}
					if (site.isEmpty()) {
						site = "-";
					}
					// The key is "route@company@site@directions"; site is "-" for Citybus and the
					// route number for NLB.
					String key = idOnRouteStop + "@" + company + "@" + site + "@" + x;
					sortedKey.add(key);
				}

				Collections.sort(sortedKey, new AuxStringComparator());
				FileUtil.writeFile("route_" + company + ".txt",
						sortedKey.toString().replace(", ", "\n").replace("[", "").replace("]", "").trim());

				processRouteStopsConcurrently(sortedKey, stops, routeStops, nlbRawInfo, routeAllInfo); //now routestops contains nlb/citybus stop sequence
			}
		}
		log.append("--STOP--" + "\n");

		HashMap stopNames = fetchStopsConcurrently(stops);

		attachRouteNames(routeStops, null, stopNames, false);
		//build idMap

		log.append("-- MAPPING --" + "\n");

		System.out.println("CTB/NWFB StopCode Size: " + stops.size());

		for (int passIndex = 0; passIndex < 3; passIndex++) {
			// Reset on every pass, so the final report shows the last pass's count.
			sameNameCount = 0;
			for (Iterator iterator2 = dicStopName.keySet().iterator(); iterator2.hasNext();) {
				String idOnRouteStop = (String) iterator2.next();
				String stopInfo = (String) dicStopName.get(idOnRouteStop);
				String[] arr = stopInfo.split("&");
				// Entries that attachRouteNames skipped still have the plain "ids#tail" form and
				// split into fewer than four parts.
				if (arr.length != 4) {
					continue;
				}

				log.append(idOnRouteStop + " " + arr[0] + " " + arr[1] + " " + arr[2] + " " + arr[3] + "\n");
				String[] aux = idOnRouteStop.split("_");
				String idOnRoute = aux[0];
				String companyName = (String) dic2.get(idOnRoute);
				String nam = companyName.split("##")[1].toLowerCase();
				String company = nam.contains("ctb") ? "ctb" : (nam.contains("nwfb") ? "nwfb"
						: (nam.contains("nlb") ? "nlb" : nam));
				String result = this.findBestStopMatch(arr[0].split("@").length, arr[1],
						arr[2] + "_" + company, routeStops);
				if (result == null) {
					continue;
				}
				aux = result.split("#");
				String newRoute = aux[0];
				String newStopId = aux[1];
				boolean force = aux[2].equals("1") ? true : false;
				compareStopSequences(idOnRouteStop, arr[0], oldNameMapping, newRoute, stopNames,
						force, passIndex);
				if (company.equals("nlb")) {
					stopIdMap.put(company + "_" + idOnRouteStop, newStopId);
				}
			}
			System.out.println("IdMap Size:" + stopIdMap.size());
			if (passIndex == 0) {
				System.out.println("路線全部站名串起來全部一樣,SRC STOPID的站名 -> STOPCODE的站名");
				System.out.println("Confliced Confirm Source Id Map: " + this.conflictedSourceIds.size() + " "
						+ this.conflictedSourceIds);
				System.out.println("Confirmed(SameStopNameList) IdMap Size: " + confirmedMap.size());
			} else if (passIndex == 1) {
				System.out.println("路線的站牌的個數,是一樣的,用站名找出相同的IDMAPPING,若多個站名相同,會找出距離最近的");
				System.out.println("Notsamestoplist but for specific stop is same name IdMap Size: " + stopIdMap.size());
			} else {
				System.out.println("MAPPING的路線站牌數目不同,找出路線名稱一樣站牌距離最小,且所在的站序,MAPPING前後不能差太多");
				System.out.println("Notsamestoplist IdMap Size: " + stopIdMap.size());
			}
		}
		// Merged last so that pass-0 confirmations replace any pass-1 or later pair for the same
		// stop.
		Set set = confirmedMap.keySet();
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			String stopId = (String) iterator.next();
			String stoplocationId = (String) confirmedMap.get(stopId);
			stopIdMap.put(stopId, stoplocationId);
		}

		//sort stopIdMap
		System.out.println("Total IdMap Size: " + stopIdMap.size());
		StringBuilder sb = new StringBuilder();
		Set m1 = stopIdMap.keySet();
		ArrayList me = new ArrayList();
		me.addAll(m1);
		Collections.sort(me, new SecondStringComparator());
		for (Iterator iterator = me.iterator(); iterator.hasNext();) {
			String stopId = (String) iterator.next();
			String stoplocationId = (String) stopIdMap.get(stopId);
			String stopNameMappedTo = (String) this.stopNameById.get(stoplocationId);
			String stopInfoDetail = (String) oldNameMapping.get(stopId);
			String[] sn = stopInfoDetail.split(",");
			if (!sn[0].equals(stopNameMappedTo)) {
				continue;
			}
			if (!sb.toString().isEmpty()) {
				sb.append("\n");
			}
			sb.append(stopId + "," + stoplocationId);
		}

		FileUtil.writeFile(citydb + "/idmap", sb.toString());
		FileUtil.writeFile("ctbnwfb.txt", log.toString());

		StringBuilder sb2 = new StringBuilder();
		StringBuilder sb3 = new StringBuilder();
		for (Iterator iterator = me.iterator(); iterator.hasNext();) {
			String stopId = (String) iterator.next();
			String stopInfoDetail = (String) oldNameMapping.get(stopId);
			String[] sn = stopInfoDetail.split(",");
			String stoplocationId = (String) stopIdMap.get(stopId);
			String stopNameMappedTo = (String) this.stopNameById.get(stoplocationId);
			if (!sn[0].equals(stopNameMappedTo)) {
				sb3.append(stopId + " " + stopInfoDetail + " -> " + stoplocationId + stopNameMappedTo + "\n");
			} else {
				if (!sb2.toString().isEmpty()) {
					sb2.append("\n");
				}
				sb2.append(stopId + " " + stopInfoDetail + " -> " + stoplocationId + stopNameMappedTo);
			}

		}
		String finalOk = sb2.append("Same Route-Stop name list: " + this.sameNameCount).toString();
		FileUtil.writeFile("idmapwithName.txt", finalOk + "\n\n\n" + "-------------------NOT SAME STOPANME--->\n"
				+ sb3.toString());
	}

	/**
	 * Uses 4 threads and waits on each task in order; the first exception ends the wait.
	 */
	public void processRouteStopsConcurrently(ArrayList routeKeys, HashSet stops, HashMap routeStops,
			HashMap nlbRawInfo, HashMap routeIdsMap) {
		ExecutorService executor = Executors.newFixedThreadPool(4);
		List<Future<String>> list = new ArrayList<Future<String>>();
		for (int i = 0; i < routeKeys.size(); i++) {
			Callable<String> worker = new StopRecordParseTask(this, (String) routeKeys.get(i), stops, routeStops,
					nlbRawInfo, routeIdsMap);
			Future<String> submit = executor.submit(worker);
			list.add(submit);
		}

		try {
			for (int i = 0; i < list.size(); i++) {
				Future<String> future = list.get(i);
				future.get();
				System.out.println("Process ok : " + (i + 1) + "/" + list.size());

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		executor.shutdown();

		return;
	}

	/**
	 * Rewrites each value "ids#tail" to "ids&joined names&route&tail". For example,
	 * "001:A@002:B#X", with A named "P" and B unknown, becomes "001:A@002:B&P&route&X". Replacing
	 * the value of an existing key does not change the map's structure, so the key iteration stays
	 * valid. With attachRouteName set, only NWFB, CTB and NLB routes are rewritten, and idOnRoute
	 * becomes the route name.
	 */
	public void attachRouteNames(HashMap stopCodeWithoutRouteName, HashMap routeNameInfo,
			HashMap stopCodeMappingKeyMap, boolean attachRouteName) {
		Set keySet = stopCodeWithoutRouteName.keySet();
		for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
			String idOnRouteStop = (String) iterator.next();
			String[] aux = idOnRouteStop.split("_");
			String idOnRoute = aux[0];
			if (attachRouteName) {
				String routeInfoStr = (String) routeNameInfo.get(idOnRoute);
				if (routeInfoStr == null) {
					continue;
				}
				String[] auxRoute = routeInfoStr.split("##");
				idOnRoute = auxRoute[0];
				String companyName = auxRoute[1];
				if (!companyName.toLowerCase().contains("nwfb") && !companyName.toLowerCase().contains("ctb")
						&& !companyName.toLowerCase().contains("nlb")) {
					continue;
				}
			}
			String res = (String) stopCodeWithoutRouteName.get(idOnRouteStop);
			String[] aux2 = res.split("#");
			String sTripId = aux2[0];
			String ux = joinStopCodes(sTripId, stopCodeMappingKeyMap);
			String newres = sTripId + "&" + ux + "&" + idOnRoute + "&" + aux2[1];
			stopCodeWithoutRouteName.put(idOnRouteStop, newres);
		}
	}

	public void runSecondPhase(String citydb) {
		generateSecondPhaseMapping(citydb, true);
	}

	/**
	 * For each route with the literal company name, finds mapped local stops whose code is no
	 * longer on the API route, and looks up the replacement by the codes of its neighbours. A
	 * found code is reused when it already belongs to a location; otherwise a new location id is
	 * made from the first three characters of the route id plus the code. Rewrites the stop file
	 * when anything changed and appends new lines to stoplocation and idmap.
	 */
	public void mapCompanyStopLocations(String citydb) {
		try {
			StringBuilder log2 = new StringBuilder();
			ReadBusInfoDB.clear();
			ReadStopInfo.clear();
			ArrayList arr = new ArrayList(Arrays.asList(citydb));
			ReadBusInfoDB.initialize(arr, "Zh_tw");

			ArrayList routeIds = new ArrayList();
			routeIds.addAll(ReadBusInfoDB.allRouteIdList);
			Collections.sort(routeIds, new AxKeyComparator(this));

			HashMap newIdMap = new HashMap();
			StringBuilder newMappingString = new StringBuilder();
			StringBuilder newStopLocationString = new StringBuilder();
			int count = 0;
			boolean addNewMapping = false;
			for (Iterator iterator = routeIds.iterator(); iterator.hasNext();) {
				String routeId = (String) iterator.next();
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				if (!routeInfo.companyName.equals("城巴")) {
					continue;
				}
				count++;
				// Keeps the text before the parenthesis: "1(A)" becomes "1".
				String routeName = routeInfo.name.replaceAll("(.*?)\\(.*?\\)", "$1");
				String x = "Processing " + count + " " + routeInfo.routeId + " " + routeInfo.name;
				log2.append(x + "\n");
				System.out.println(x);
				String[] bounds = new String[] { "outbound", "inbound" };

				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
				HashSet routeStopCodeList = new HashSet();
				HashMap austopcodepair = new HashMap();

				for (int k = 0; k < 2; k++) {
					String bound = bounds[k];
					String baseUrl = this.citybusApiBase + "/route-stop/ctb/" + routeName + "/" + bound;
					try {
						String res = downloadCachedWithRetry(baseUrl, "get", null, null, 3);
						JSONObject jsonObj = new JSONObject(res);
						JSONArray ja = jsonObj.getJSONArray("data");
						for (int h = 0; h < ja.length(); h++) {
							JSONObject routeJsonObect = ja.getJSONObject(h);
							String stopId = routeJsonObect.getString("stop");
							routeStopCodeList.add(stopId);
							String nxStop = null;
							String prevStop = null;
							// "B" and "E" mark the start and end of a bound. A bound with a single
							// stop throws at the h + 1 lookup, and the catch skips that bound.
							if (h == 0) {
								prevStop = "B";
								nxStop = ja.getJSONObject(h + 1).getString("stop");
							} else if (h == ja.length() - 1) {
								prevStop = ja.getJSONObject(h - 1).getString("stop");
								nxStop = "E";
							} else {
								prevStop = ja.getJSONObject(h - 1).getString("stop");
								nxStop = ja.getJSONObject(h + 1).getString("stop");
							}
							// Pairs from both bounds share this map, so an identical neighbour
							// pair in the second bound overwrites the first.
							austopcodepair.put(prevStop + "_" + nxStop, stopId);
						}
					}catch(Exception ec) {
						continue;
					}
				}

				String[] dirs = new String[] { "0", "1" };
				for (int k = 0; k < 2; k++) {
					String dir = dirs[k];
					ArrayList filtered = new ArrayList();
					for (Iterator it = stopInfoList.iterator(); it.hasNext();) {
						StopInfo stopInfo = (StopInfo) it.next();
						if (stopInfo.goBack.equals(dir)) {
							filtered.add(stopInfo);
						}
					}

					for (int h = 0; h < filtered.size(); h++) {
						StopInfo stopInfo = (StopInfo) filtered.get(h);
						String testStopId = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopInfo.stopLocationId); //get old stop code
						if (testStopId == null) {
							continue;
						}
						String prevStop = null;
						String nxStop = null;
						if (h == 0) {
							prevStop = "B";
							nxStop = (String) ReadBusInfoDB.londonLaptIdStopId
									.get(((StopInfo) filtered.get(h + 1)).stopLocationId);

						} else if (h == filtered.size() - 1) {
							prevStop = (String) ReadBusInfoDB.londonLaptIdStopId
									.get(((StopInfo) filtered.get(h - 1)).stopLocationId);
							nxStop = "E";
						} else {
							prevStop = (String) ReadBusInfoDB.londonLaptIdStopId
									.get(((StopInfo) filtered.get(h - 1)).stopLocationId);
							nxStop = (String) ReadBusInfoDB.londonLaptIdStopId
									.get(((StopInfo) filtered.get(h + 1)).stopLocationId);
						}
						// Codes still on the API route need no change.
						if (routeStopCodeList.contains(testStopId)) {
							continue;
						}
						x = "Possible Error Code: " + stopInfo.sequenceNo + " " + stopInfo.name() + " "
								+ stopInfo.stopId + " " + testStopId;
						log2.append(x + "\n");
						System.out.println(x);

						// An unmapped neighbour leaves a null, and then no lookup is tried; end
						// stops use "B" or "E" instead.
						if (prevStop != null && nxStop != null) {
							String newCodeX = (String) austopcodepair.get(prevStop + "_" + nxStop);
							if (newCodeX != null) {
								String aux1 = "";
								String enName = "";
								String lg = "";
								String lat = "";
								try {
									String baseUrl = this.citybusApiBase + "/stop/" + newCodeX;
									JSONObject idRequest = (JSONObject) stopCache.get(baseUrl);
									if (idRequest == null) {
										String r = downloadCachedWithRetry(baseUrl, "get", null, "1", 3);
										JSONObject jsonObj = new JSONObject(r);
										idRequest = jsonObj.getJSONObject("data");
										stopCache.put(baseUrl, idRequest);
									}
									idRequest.getString("stop");
									aux1 = idRequest.getString("name_tc").replace(",", "")
											.replace("\u99ac\u982d\u570d\u90a8\u6d0b\u8475\u6a13 \u99ac\u982d\u6d8c\u9053",
													"\u99ac\u982d\u570d\u90a8\u6d0b\u8475\u6a13 \u99ac\u982d\u570d\u9053")
											.replace("\u7687\u540e\u5c71\u90a8", "\u7687\u540e\u5c71\u7e3d\u7ad9");
									enName = idRequest.getString("name_en").replace(",", "");
									lat = idRequest.getString("lat");
									lg  = idRequest.getString("long");
								} catch (Exception ex) {
									// skip the stop when its details cannot be read
									continue;
								}

								String codeCode2 = (String) ReadBusInfoDB.londonStopIdLaptId.get(newCodeX);
								x = "Possible Stop Code: " + prevStop + " <" + newCodeX + " stopid=" + codeCode2
										+ " name=" + aux1 + "> " + nxStop;
								log2.append(x + "\n");
								System.out.println(x);

								boolean in = false;
								// Two hand-listed name pairs count as matching even though neither
								// name contains the other.
								if (stopInfo.name().equals("\u7239\u6838\u58eb\u8857 \u5409\u5e2d\u8857")
										&& aux1.equals("\u58eb\u7f8e\u83f2\u8def \u5409\u5e2d\u8857")) {
									in = true;
								}
								if (stopInfo.name().equals("\u65fa\u89d2\u5976\u8def\u81e3\u8857")
										&& aux1.equals("\u96c5\u862d\u4e2d\u5fc3 \u5f4c\u6566\u9053")) {
									in = true;
								}

								if (!in && !aux1.contains(stopInfo.name()) && !stopInfo.name().contains(aux1)) {
									continue;
								}
								if (codeCode2 != null) {
									stopInfo.stopId = codeCode2 + "_" + stopInfo.goBack;
									stopInfo.stopLocationId = codeCode2;
								} else {
									// For example, route id "hkb123" and code "001234" give
									// location "hkb001234".
									String newLocationId = routeId.substring(0, 3) + newCodeX;
									stopInfo.stopId = newLocationId + "_" + stopInfo.goBack;
									stopInfo.stopLocationId = newLocationId;
									if (!newIdMap.containsKey(newLocationId)) {
										String newMapping = newLocationId + "," + lg + "," + aux1 + "," + lat + ","
												+ enName + "," + aux1;
										newStopLocationString.append(newMapping + "\n");
										newIdMap.put(newLocationId, newCodeX);
										if (!newMappingString.toString().isEmpty()) {
											newMappingString.append("\n");
										}
										newMappingString.append(newLocationId + "," + newCodeX);
									}

								}
								addNewMapping = true;
							}
						}
					}
				}
			}
			FileUtil.writeFile("ctbtestidmapping.txt", log2.toString());

			// rebuild the stop file from the updated stop infos
			StringBuilder stopString = new StringBuilder();
			for (Iterator iterator = routeIds.iterator(); iterator.hasNext();) {
				String routeId = (String) iterator.next();
				ArrayList stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
				// For these prefixes, sequences are padded to four digits before sorting, so
				// "0009" sorts before "0010", and unpadded again when written.
				boolean padSeq = routeId.startsWith("hkbD") || routeId.startsWith("hkbK") || routeId.startsWith("hkg");
				ArrayList stopLines = new ArrayList();
				for (Iterator it = stopInfoList.iterator(); it.hasNext();) {
					StopInfo stopInfo = (StopInfo) it.next();
					if (!padSeq) {
						stopLines.add(stopInfo.goBack + "," + stopInfo.sequenceNo + "," + stopInfo.routeId + ","
								+ stopInfo.stopId + "," + stopInfo.stopLocationId);
					} else {
						stopLines.add(stopInfo.goBack + "," + String.format("%04d", Integer.valueOf(stopInfo.sequenceNo))
								+ "," + stopInfo.routeId + "," + stopInfo.stopId + "," + stopInfo.stopLocationId);
					}
				}
				Collections.sort(stopLines, new AxNameComparator(this));
				for (Iterator it = stopLines.iterator(); it.hasNext();) {
					String stopLine = (String) it.next();
					if (!padSeq) {
						stopString.append(stopLine + "\n");
						continue;
					}
					String[] parts = stopLine.split(",");
					stopString.append(parts[0] + "," + Integer.parseInt(parts[1]) + "," + parts[2] + "," + parts[3]
							+ "," + parts[4] + "\n");
				}
			}
			// The stop file is rewritten only when at least one stop was changed.
			if (addNewMapping) {
				FileUtil.writeFile(citydb + "/stop", stopString.toString());
			}
			if (!newStopLocationString.toString().isEmpty()) {
				String oldStopLocationString = FileUtil.read(citydb + "/stoplocation", "UTF-8");
				String allStopLocationString = oldStopLocationString + newStopLocationString.toString();
				FileUtil.writeFile(citydb + "/stoplocation", allStopLocationString);
			}
			if (!newMappingString.toString().isEmpty()) {
				String oldMappingString = FileUtil.read(citydb + "/idmap", "UTF-8");
				// A separating newline is added only when the old file has content.
				if (!oldMappingString.isEmpty()) {
					oldMappingString += "\n";
				}
				String mappingString = oldMappingString + newMappingString.toString();
				FileUtil.writeFile(citydb + "/idmap", mappingString);
			}

		} catch (Exception x) {
		}
	}
}
