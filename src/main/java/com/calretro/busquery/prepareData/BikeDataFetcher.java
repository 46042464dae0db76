package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class BikeDataFetcher {

	/**
	 * Some CSV feeds start their first header with a byte order mark, so the id column is matched
	 * as BOM plus its name.
	 */
	public static final String BOM = "\uFEFF";
	/**
	 * Fetch order follows this array. "cta" is served by fetchChicagoStatus and is left out of the
	 * station export.
	 */
	public static String[] cityCodes = { "tpe", "ntp", "tao", "tch", "tan", "ksn", "hsn", "mia", "pin", "cyi", "cyc", "hsc", "chc", "cta", "yun" };
	/**
	 * Cities in this list try the open data feeds first. Others go straight to the MOTC
	 * availability API.
	 */
	public static ArrayList odCityCodes = new ArrayList(Arrays.asList("tpe", "tao", "tch", "ntp"));

	private static final String userAgent = "Mozilla/5.0";
	/**
	 * City code to the Date of that city's last successful fetch, used to throttle refreshes.
	 */
	public static HashMap bikeStatusCache = new HashMap();
	public static HashMap lastFetchTimes = new HashMap();

	/**
	 * The cache is cleared only on the first refresh in the process. Later refreshes overwrite
	 * entries in place, so a station missing from a later feed keeps its old value.
	 */
	public static boolean cacheCleared = false;
	public static boolean fetchFromHost = false;

	public static void setOdCityCodes(String codes) {
		try {
			// The list is replaced before splitting, so null input leaves it empty. Codes are not
			// trimmed, so "tpe, ntp" stores " ntp".
			odCityCodes = new ArrayList();
			String[] arr = codes.split(",");

			for (int i = 0; i < arr.length; i++) {
				odCityCodes.add(arr[i]);
			}
		} catch (Exception e2) {
		}
	}

	public static void main(String[] args) {
		ApiConfig.initialize();

		BusDataClient.setClientToken("owner");
		BikeDataFetcher parser = new BikeDataFetcher();

		parser.exportTaiwanTripRoutes("tmp/taiwantrip.txt");
	}

	public boolean verbose = false;

	public String folder = "";

	/**
	 * Input is optionally "FOLDER<path>FOLDER<lines>", each line in buildStationCsv format. Lines
	 * that do not have exactly six fields are skipped.
	 */
	public NearbyQueryInfo parseBikeData(String bikeDat, boolean refresh, ArrayList fetchCityCodes) {
		ArrayList route = new ArrayList();

		try {

			folder = "";
			// For "FOLDER/dFOLDERa,b" the folder is "/d" and the data is "a,b". Without a second
			// marker, folder stays "" and the prefix stays in the data.
			if (bikeDat.startsWith("FOLDER")) {
				// remote request
				String[] arr = bikeDat.substring(6).split("FOLDER");

				if (arr.length > 1) {
					folder = arr[0];
					bikeDat = arr[1];
				}

			}

			// Refreshing before the lines are read makes the status appended below come from this
			// fetch.
			if (refresh)
				refreshRealtimeBikes(fetchCityCodes);

			String[] data = bikeDat.split("\n");

			for (int j = 0; j < data.length; j++) {
				String[] splitted = data[j].split(",");

				// Six fields: id, name, lat, lon, capacity, address.
				if (splitted.length == 6) {
					double stopLat = Double.parseDouble(splitted[2]);
					double stopLon = Double.parseDouble(splitted[3]);
					String stopID = "bike:" + splitted[0];
					String stopName = splitted[5] + "@@" + splitted[4];
					String cacheVal = (String) bikeStatusCache.get(splitted[0]);

					if (cacheVal != null) {
						// The name becomes "address@@capacity@@bikes@@spaces@@status".
						stopName += "@@" + cacheVal;
					}

					NearbyInfo stop = new NearbyInfo(stopLat, stopLon, splitted[1], "", stopID, 5, stopName);
					route.add(stop);
				}

			}
			return new NearbyQueryInfo(null, route);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void refreshRealtimeBikes(ArrayList fetchCityCodes) {
		try {
			if (!cacheCleared) {
				bikeStatusCache.clear();
				cacheCleared = true;
			}

			ReadBusInfoDB.log("Downloading RT Bike: " + fetchCityCodes);
			for (int i = 0; i < cityCodes.length; i++) {
				if (fetchCityCodes.contains(cityCodes[i])) {
					// Only cities present in both lists are fetched.
					Date lastFetchTime = (Date) lastFetchTimes.get(cityCodes[i]);

					if (lastFetchTime != null) {
						long duration = new Date().getTime() - lastFetchTime.getTime();

						// Throttle of 120000 ms per city.
						if (duration < 2 * 60 * 1000) {
							if (verbose)
								System.out.println("Realtime Bike info is too short from last call : " + duration);

							continue;
						}

					}

					// The time is stored only on success, so a failed city is tried again on the
					// next call.
					if (fetchRealtimeBikes(cityCodes[i])) {
						lastFetchTimes.put(cityCodes[i], new Date());
					}
				}
			}

			if (verbose)
				System.out.println("Totally realtime bikeinfo: " + bikeStatusCache.size());

		} catch (Exception ex) {

		}
	}

	/**
	 * GBFS station_status. Entries are keyed by the raw station_id with no city prefix, and status
	 * is always "1". Returns true once the stations array parses, even if single entries are
	 * skipped.
	 */
	public boolean fetchChicagoStatus() {
		try {
			String url = ApiEndpoints.schemePrefix(1) + "gbfs.lyft.com/gbfs/2.3/chi/en/station_status.json";
			String result = new HostEstimateDownloader().request(url, null, "GET", null, false, 5000, 5000, 1);

			if (result == null)
				return false;

			JSONArray jArr = null;

			try {
				jArr = new JSONObject(result).getJSONObject("data").getJSONArray("stations");
			} catch (Exception e3) {
			}

			if (jArr != null) {
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject stationInfo = jArr.getJSONObject(i);

					try {
						String stopId = stationInfo.getString("station_id");
						String numBikes = stationInfo.get("num_bikes_available").toString();
						String numBikeSpaces = stationInfo.get("num_docks_available").toString();
						// try get num of E-Bikes

						try {
							// With 7 bikes of which 2 are e-bikes this gives
							// "<br>5(General)<br>2(E-Bike)". If the e-bike count is missing or
							// non-numeric, the plain count is kept.
							String eBikes = stationInfo.get("num_ebikes_available").toString();
							String standardBikes = "" + (Integer.parseInt(numBikes) - Integer.parseInt(eBikes));

							numBikes = "<br>" + standardBikes + "(General)<br>" + eBikes + "(E-Bike)";
						} catch (Exception ex) {

						}

						String status = "1";

						bikeStatusCache.put(stopId, numBikes + "@@" + numBikeSpaces + "@@" + status);
					} catch (Exception ex) {

					}

				}

				return true;
			}

		} catch (Exception ex) {

		}

		return false;

	}

	// build one CSV line per bike station of the given city
	public String buildStationCsv(String cityCode) {
		StringBuilder result = new StringBuilder();

		try {
			String city = CityNameTable.englishName(cityCode);

			String queryUrl = ApiConfig.getV2BaseUrl() + "/Bike/Station/City/" + city + "?$top=100000&$format=JSON";

			MotcDownloader downloader = new MotcDownloader();
			String data = downloader.download(queryUrl, "", 1);

			if (data == null)
				return "";

			JSONArray jArr = null;
			try {
				jArr = new JSONArray(data);
			} catch (Exception ex) {

			}

			if (jArr != null) {

				System.out.println(city + "..." + jArr.length());

				HashSet duplicateSet = new HashSet();

				for (int i = 0; i < jArr.length(); i++) {
					JSONObject info = jArr.getJSONObject(i);
					String stationId = cityCode + info.getString("StationID");
					double peopleLat = info.getJSONObject("StationPosition").getDouble("PositionLat");
					double peopleLon = info.getJSONObject("StationPosition").getDouble("PositionLon");

					// A station at an already used position is shifted by 0.0001 in both axes so
					// markers do not stack.
					String coorKey = peopleLat + "-" + peopleLon;

					if (duplicateSet.contains(coorKey)) {
						// try to avoid overlapping
						peopleLon += 0.0001f;
						peopleLat += 0.0001f;

						coorKey = peopleLat + "-" + peopleLon;
					}

					duplicateSet.add(coorKey);

					String stopName = info.getJSONObject("StationName").getString("Zh_tw");

					String stopAddr = "";
					try {
						stopAddr = info.getJSONObject("StationAddress").getString("Zh_tw");
					} catch (Exception ex) {

					}
					// An empty last field would be dropped by String.split, leaving five fields,
					// and parseBikeData would skip the line.
					if (stopAddr.isEmpty()) {
						stopAddr = "-";
					}

					String capacity = "-";
					try {
						capacity = info.get("BikesCapacity").toString();
					} catch (Exception ex) {

					}

					// Commas are removed from name and address so every line keeps exactly six
					// fields.
					String line = stationId + "," + stopName.replace(",", "") + "," + peopleLat + "," + peopleLon + "," + capacity + "," + stopAddr.replace(",", "");

					if (!result.toString().isEmpty()) {
						result.append("\n");
					}

					result.append(line);
				}
			}

		} catch (Exception e2) {
			e2.printStackTrace();
		}

		return result.toString();
	}

	/**
	 * A city that returns "" still adds a newline, giving a blank line that parseBikeData skips.
	 */
	public void exportStationsToFile(String path) {
		try {
			StringBuilder str = new StringBuilder();

			for (int i = 0; i < cityCodes.length; i++) {
				if (cityCodes[i].equals("cta"))
					continue;

				String stations = buildStationCsv(cityCodes[i]);

				if (!str.toString().isEmpty()) {
					str.append("\n");
				}

				str.append(stations);
			}

			FileUtil.writeFile(path, str.toString());

		} catch (Exception ex) {

		}
	}

	/**
	 * The category picks the feed. "2.0" categories write under the same three-letter key prefix
	 * as their base city, so whichever runs later wins for shared stations.
	 */
	public boolean downloadRealtimeFeed(String category) {
		try {
			String url = "";

			if (category.equals("tpe2.0")) {
				url = ApiEndpoints.schemePrefix(1) + "tcgbusfs.blob.core.windows.net/dotapp/youbike/v2/youbike_immediate.json";
			} else if (category.equals("tpe")) {
				url = ApiEndpoints.schemePrefix(1) + "tcgbusfs.blob.core.windows.net/blobyoubike/YouBikeTP.gz";
			} else if (category.equals("ntp")) {
				url = ApiEndpoints.schemePrefix(1) + "data.ntpc.gov.tw/api/datasets/71CD1490-A2DF-4198-BEF1-318479775E8A/csv/zip";
			} else if (category.equals("ntp2.0")) {
				url = ApiEndpoints.schemePrefix(1) + "data.ntpc.gov.tw/api/datasets/010E5B15-3823-4B20-B401-B1CF000550C5/csv/zip";
			} else if (category.equals("tao")) {
				url = ApiEndpoints.schemePrefix(1) + "data.tycg.gov.tw/opendata/datalist/datasetMeta/download?id=5ca2bfc7-9ace-4719-88ae-4034b9a5a55c&rid=a1b4714b-3b75-4ff8-a8f2-cc377e4eaa0f";
			} else if (category.equals("tch2.0")) {
				url = ApiEndpoints.schemePrefix(1) + "datacenter.taichung.gov.tw/swagger/OpenData/9af00e84-473a-4f3d-99be-b875d8e86256";
			} else if (category.equals("tch")) {
				url = ApiEndpoints.schemePrefix(1) + "datacenter.taichung.gov.tw/swagger/OpenData/86dfad5c-540c-4479-bb7d-d7439d34eeb1";
			} else if (category.equals("tan")) {
				url = ApiEndpoints.schemePrefix(1) + "tbike-data.tainan.gov.tw/Service/StationStatus/csv";
			} else if (category.equals("ksn")) {
				url = ApiEndpoints.schemePrefix(1) + "od-oas.kcg.gov.tw/api/service/Get/b4dd9c40-9027-4125-8666-06bef1756092";
			} else if (category.equals("pin")) {
				url = ApiEndpoints.schemePrefix(1) + "pbike.pthg.gov.tw/xml/stationlist.aspx";
			} else {
				// unknown bikeType
				return false;
			}

			if (verbose)
				System.out.println("Download " + category + " URL: " + url);

			ReadBusInfoDB.log("Download OD Realtime Bike: " + category + " -> " + url);

			String result = null;

			// "tpe" uses MotcDownloader, the "ntp" feeds need a local zip, and all others use
			// HostEstimateDownloader with 1000/3000 ms timeouts.
			if (category.equals("tpe")) {
				result = new MotcDownloader().download(url, "", 1);
			} else if (category.equals("ntp") || category.equals("ntp2.0")) {
				// need zip
				if (!folder.isEmpty()) {
					File folderPath = new File(folder);
					if (!folderPath.exists()) {
						folderPath.mkdirs();
					}

					String zipFile = folder + "/ntpbike.zip";
					com.calretro.busquery.util.ArchiveHelper.downloadFile(url, zipFile);
					String tempExportPath = folder + "/tmp";
					com.calretro.busquery.util.ArchiveHelper.unzip(zipFile, tempExportPath);

					File tempFolder = new File(tempExportPath);

					File[] files = tempFolder.listFiles();

					if (files.length > 0) {
						result = com.calretro.busquery.util.FileUtil.read(files[0].getAbsolutePath(), "UTF-8");
					}

					// delete the extracted temp files
					FileUtil.delete(tempExportPath, true);
				}

				// With no folder set the zip step is skipped, result stays null and the feed
				// fails.
				if (result == null)
					return false;
			} else {
				result = new HostEstimateDownloader().request(url, "", "GET", null, false, 1000, 3000, 1);
			}

			if (result == null)
				return false;

			JSONArray jArr = null;

			if (category.equals("tpe2.0")) {
				JSONArray streamArr = new JSONArray(result);
				for (int i = 0; i < streamArr.length(); i++) {
					JSONObject stationInfo = streamArr.getJSONObject(i);

					String rawStationNo = stationInfo.getString("sno");
					String status = stationInfo.get("act").toString();
					String numBikes = stationInfo.get("available_rent_bikes").toString();
					String capacity = stationInfo.get("total").toString();

					String numBikeSpaces = "0";

					try {
						// Free spaces are total minus bikes: total 20 and 7 bikes give "13". The
						// value stays "0" if either number does not parse.
						numBikeSpaces = "" + (Integer.parseInt(capacity) - Integer.parseInt(numBikes));
					} catch (Exception ex) {

					}

					// substring(0, 3) drops the "2.0" suffix so both feeds share keys.
					bikeStatusCache.put(category.substring(0, 3) + rawStationNo, numBikes + "@@" + numBikeSpaces + "@@" + status);
				}

				return true;
			} else {
				// "ksn" nests retVal under data. "tch" has a retVal array, and "tpe"/"tao" have a
				// retVal object whose values are collected into an array.
				if (category.equals("ksn")) {
					jArr = new JSONObject(result).getJSONObject("data").getJSONArray("retVal");
				} else if (category.equals("tch") || category.equals("ksn")) {
					jArr = new JSONObject(result).getJSONArray("retVal");
				} else if (category.equals("tpe") || category.equals("tao")) {
					JSONObject rawSta = new JSONObject(result).getJSONObject("retVal");

					Iterator keys = rawSta.keys();
					JSONArray sta = new JSONArray();

					while (keys.hasNext()) {
						String key = (String) keys.next();

						sta.put((JSONObject) rawSta.get(key));
					}

					jArr = sta;
				} else if (category.equals("tan") || category.equals("ntp") || category.equals("ntp2.0")) {
					// csv version
					String[] lines = result.split("\n");
					// The first CSV line holds the headers. Columns are mapped to the
					// sno/tot/sbi/act names used by the shared loop below.
					String[] keysLine = lines[0].split(",");

					HashMap keyIdx = new HashMap();

					if (category.equals("ntp") || category.equals("ntp2.0")) {
						for (int j = 0; j < keysLine.length; j++) {
							keysLine[j] = keysLine[j].replace("\"", "");

							// The "ntp" headers are quoted, so quotes are stripped before
							// matching. The BOM-marked id header is renamed to plain "sno".
							if (keysLine[j].contains(BOM + "sno") || keysLine[j].equals("tot") || keysLine[j].equals("sbi") || keysLine[j].equals("act")) {

								if (keysLine[j].contains("sno"))
									keysLine[j] = "sno";

								keyIdx.put(keysLine[j], j);
							}
						}
					} else {
						for (int j = 0; j < keysLine.length; j++) {
							// Header names are matched exactly as the "tan" feed spells them.
							if (keysLine[j].contains(BOM + "Id")) {
								keyIdx.put("sno", j);
							} else if (keysLine[j].equals("Capacity")) {
								keyIdx.put("tot", j);
							} else if (keysLine[j].equals("AvaliableBikeCount")) {
								keyIdx.put("sbi", j);
							}
						}
					}

					jArr = new JSONArray();

					for (int i = 1; i < lines.length; i++) {
						String line = lines[i];

						String[] splitted = null;

						if (category.equals("ntp") || category.equals("ntp2.0")) {
							// "ntp" rows are fully quoted, so they are split on "," with quotes.
							// The quotes left on the first and last field are removed per field
							// below.
							splitted = lines[i].split("\",\"");
						} else {
							splitted = line.split(",");
						}

						JSONObject stationInfo = new JSONObject();

						// A row shorter than a mapped column index throws, which ends the whole
						// feed with false. Rows cached before it stay.
						for (String key : (Set<String>) keyIdx.keySet()) {

							Integer idx = (Integer) keyIdx.get(key);

							splitted[idx] = splitted[idx].replace("\"", "");

							stationInfo.put(key, splitted[idx]);
						}

						if (!stationInfo.has("act")) {
							// default status when the feed has none
							stationInfo.put("act", "1");
						}

						jArr.put(stationInfo);
					}
				} else if (category.equals("pin")) {
					// xml data, org.json
					JSONObject xmlJSONObj = XML.toJSONObject(result);

					if (verbose)
						System.out.println(xmlJSONObj);

					JSONArray stopInfoArr = xmlJSONObj.getJSONObject("BIKEStationData").getJSONObject("BIKEStation").getJSONArray("Station");

					jArr = new JSONArray();

					for (int i = 0; i < stopInfoArr.length(); i++) {

						JSONObject stationInfo = new JSONObject();

						JSONObject obj = stopInfoArr.getJSONObject(i);
						String sno = obj.get("StationID").toString();
						String soba = obj.get("StationNums1").toString();
						String availBikes = obj.get("StationNums2").toString();

						// tot is StationNums1 plus StationNums2 and sbi is StationNums1, so free
						// spaces come out as StationNums2. For 3 and 9 that gives tot 12 and
						// spaces 9.
						int tot = Integer.parseInt(availBikes) + Integer.parseInt(soba);

						stationInfo.put("sno", sno);
						stationInfo.put("tot", tot);
						stationInfo.put("sbi", soba);
						stationInfo.put("act", "1");

						jArr.put(stationInfo);
					}
				}

				if (jArr != null) {

					for (int i = 0; i < jArr.length(); i++) {
						JSONObject stationInfo = jArr.getJSONObject(i);

						String rawStationNo = stationInfo.getString("sno");
						String status = stationInfo.get("act").toString();
						String numBikes = stationInfo.get("sbi").toString();
						String capacity = stationInfo.get("tot").toString();

						String numBikeSpaces = "0";

						try {
							numBikeSpaces = "" + (Integer.parseInt(capacity) - Integer.parseInt(numBikes));
						} catch (Exception ex) {

						}

						bikeStatusCache.put(category.substring(0, 3) + rawStationNo, numBikes + "@@" + numBikeSpaces + "@@" + status);
					}

					return true;
				}
			}
		} catch (Exception ex) {

		}

		return false;
	}

	public boolean fetchRealtimeBikes(String cityCode) {
		try {

			if (cityCode.equals("cta")) {
				// special fetch chicago
				return fetchChicagoStatus();
			} else if (odCityCodes.contains(cityCode)) {

				// "tpe" and "ntp" need both the base and the 2.0 feed to succeed. If either fails,
				// control falls through to the MOTC API, and entries already cached are kept.
				boolean diff = downloadRealtimeFeed(cityCode);

				boolean diff2 = false;

				if (cityCode.equals("tpe") || cityCode.equals("ntp")) {
					diff2 = downloadRealtimeFeed(cityCode + "2.0");
				} else {
					diff2 = true;
				}

				if (diff && diff2) {
					if (verbose)
						System.out.println("Download opendata realtime bike okay: " + cityCode);
					return true;
				} else {
					ReadBusInfoDB.log("Download OD Bike Failed: " + diff + "," + diff2);
				}
			}

			if (verbose)
				System.out.println("Downloading form MOTCBike " + cityCode);

			String queryUrl = "";
			String cityName = CityNameTable.englishName(cityCode);

			String data = "";

			if (fetchFromHost) {
				try {
					ReadBusInfoDB.log("Download MOTC Bike from Host");
					data = BusDataClient.fetchServerData("bike", cityCode);
				} catch (Exception ex) {
					// A failed host fetch becomes an empty array. That still returns true, so the
					// throttle time is set with nothing cached.
					data = "[]";
				}

			} else {

				queryUrl = ApiConfig.getV2BaseUrl() + "/Bike/Availability/City/" + cityName + "?$top=100000&$format=JSON";

				MotcDownloader downloader = new MotcDownloader();
				data = downloader.download(queryUrl, "", 1);
			}

			// On null or unparsable data the method returns false without touching the cache.
			if (data == null)
				return false;

			JSONArray jArr = null;

			try {
				jArr = new JSONArray(data);
			} catch (Exception ex) {

			}

			if (jArr != null) {
				for (int i = 0; i < jArr.length(); i++) {
					try {
						JSONObject bikeInfo = jArr.getJSONObject(i);
						String stopId = bikeInfo.getString("StationID");
						String status = "-";

						try {
							status = bikeInfo.get("ServiceStatus").toString();
						} catch (Exception e) {
						}

						String numBikes = "-";

						try {
							numBikes = bikeInfo.get("AvailableRentBikes").toString();
						} catch (Exception ex) {

						}

						String numBikeSpaces = "-";

						try {
							numBikeSpaces = bikeInfo.get("AvailableReturnBikes").toString();
						} catch (Exception ex) {

						}

						// General & Elec
						try {
							JSONObject avail = bikeInfo.getJSONObject("AvailableRentBikesDetail");

							String generalBikes = avail.get("GeneralBikes").toString();
							String eBikes = avail.get("ElectricBikes").toString();

							// 4 general and 2 assisted bikes give two labelled lines plus "@6". If
							// the detail is missing, the plain count is kept.
							numBikes = "<br>" + generalBikes + "(一般)<br>" + eBikes + "(電輔)";

							int sum = Integer.parseInt(generalBikes) + Integer.parseInt(eBikes);
							numBikes += "@" + sum;

						} catch (Exception ex) {

						}

						// Key is city code plus StationID, matching the ids built by
						// buildStationCsv.
						bikeStatusCache.put(cityCode + stopId, numBikes + "@@" + numBikeSpaces + "@@" + status);
					} catch (Exception ex2) {

					}
				}

				return true;
			}
		} catch (Exception ex) {

		}

		return false;
	}

	// pairs of trip city code followed by the local city code
	public String[] tripCityCodes = { "cha", "chc", "hsq", "hsc", "pif", "pin", "tnn", "tan", "cyq", "cyi", "khh", "ksn", "ila", "yil", "txg", "tch", "nwt", "ntp", "thb", "int" };

	/**
	 * Writes one city-prefixed route or subroute id per line. The set removes duplicates, and the
	 * line order is HashSet iteration order.
	 */
	public void exportTaiwanTripRoutes(String filePath) {
		try {
			System.out.println("Starting download taiwan trip routes");

			String queryUrl = ApiConfig.getV2BaseUrl() + "/Tourism/Bus/Route/TaiwanTrip?$top=3000&$format=JSON";
			MotcDownloader downloader = new MotcDownloader();
			String data = downloader.download(queryUrl, "", 1);

			HashSet routeNameSet = new HashSet();

			// Null download data throws here. The exception is printed and no file is written.
			JSONArray jArr = new JSONArray(data);

			for (int i = 0; i < jArr.length(); i++) {
				JSONObject info = jArr.getJSONObject(i);

				String routeUid = info.getString("RouteUID");
				String routeName = info.getJSONObject("TaiwanTripName").getString("Zh_tw");

				String cityCode = "";

				// Without CityCode, the first three letters of RouteUID serve as the city code.
				try {
					cityCode = info.getString("CityCode").toLowerCase();
				} catch (Exception ex) {
					cityCode = routeUid.substring(0, 3).toLowerCase();
				}

				// tripCityCodes holds pairs, a trip code followed by a local code. Codes without a
				// pair are kept as they are.
				for (int j = 0; j < tripCityCodes.length; j += 2) {
					if (tripCityCodes[j].equals(cityCode)) {
						cityCode = tripCityCodes[j + 1];
						break;
					}
				}

				try {
					String cityName = info.getString("City");
				} catch (Exception ex) {

				}

				// parse subroute
				int checkLen = DirectDownloader.subRouteIdLength(cityCode);

				// -1 means the city's routes are listed by RouteID rather than by subroute.
				if (checkLen != -1) {
					// cityCode and routeCode

					JSONArray subRoutes = info.getJSONArray("SubRoutes");

					for (int j = 0; j < subRoutes.length(); j++) {
						String subId = subRoutes.getJSONObject(j).getString("SubRouteID");

						// Subroute ids are cut to checkLen characters, so subroutes sharing that
						// prefix collapse into one entry.
						if (subId.length() > checkLen) {
							subId = subId.substring(0, checkLen);
						}

						subId = cityCode + subId;
						routeNameSet.add(subId);
					}

				} else {
					String routeID = info.getString("RouteID");
					routeNameSet.add(cityCode + routeID);
				}
			}

			StringBuilder cityRouteList = new StringBuilder();
			Iterator rIt = routeNameSet.iterator();
			while (rIt.hasNext()) {
				String routeId = (String) rIt.next();

				if (!cityRouteList.toString().isEmpty()) {
					cityRouteList.append("\n");
				}
				cityRouteList.append(routeId);
			}
			FileUtil.writeFile(filePath, cityRouteList.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
