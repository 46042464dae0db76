package com.calretro.busquery.prepareData;

import com.calretro.busquery.apiai.DBBusInfoToApiAi;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.util.ApiConfig;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.FtpConfigReader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataPreparer2 {
	public static final String BOM ="\uFEFF";
	private static final String USER_AGENT = "Mozilla/5.0";
	public boolean verbose = false;
	public boolean forceRefresh = false;
	public HashMap routeStops;
	public HashMap runTimes = new HashMap();
	public HashMap nextStations = new HashMap();
	HashMap firstStationNames = new HashMap();
	HashMap lastStationNames = new HashMap();
	HashMap firstStationEnglish = new HashMap();
	HashMap lastStationEnglish = new HashMap();
	public String[] routeCodes = {"C32", "C33", "C34", "C35", "C36", "C37", "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9",
			"C10", "C11", "C12", "C13", "C14", "C15", "C16", "C17", "C18", "C19", "C20", "C21A", "C21", "C22", "C23",
			"C24", "C25", "C26", "C27", "C28", "C29", "C30", "C31"};
	
	/**
	 * Each server gets up to 4 attempts, and "1" from uploadFile counts as success. All hosts are
	 * registered first, then the index is set before each server's upload. Returns
	 * newline-separated messages for servers that failed every attempt, or an empty string if all
	 * succeeded.
	 */
	public static String uploadToServers(String filename,boolean isFrequency)
	{

		String errmsg ="";
	
		JSONArray servers = FtpConfigReader.readServerList();
		
		System.out.println(servers);
		
		String[] hosts = new String[servers.length()];
		for(int i=0;i<servers.length();i++)
		{
			JSONObject entry = servers.getJSONObject(i);
			hosts[i] = entry.getString("domain")+"/";
		} 
		
		ApiEndpoints.setHosts(hosts);
		
		for(int i=0;i<servers.length();i++)
		{
			ApiEndpoints.setIndex(i);
			JSONObject server = servers.getJSONObject(i);
			String ftpauth = server.getString("ftpserver")+","+server.getString("user")+","+server.getString("password");
			
			System.out.println("Upload "+filename+" to server "+server.getString("ftpserver"));
			
			int nTry=4;
			boolean uploadSuccess = false;
			while(nTry>0)
			{
				String ftpresult = FtpConfigReader.uploadFile(ftpauth,filename, "/public_html/DownloadBusData");
				if(ftpresult.equals("1"))
				{
					uploadSuccess = true;
					System.out.println("Upload "+filename+" to /public_html/DownloadBusData Successful.");
					break;
				}
				System.err.println("Upload "+filename+" to server "+i+" failed");
				nTry--;
				System.out.println("Retry: "+nTry);
			}
			
			if(uploadSuccess==false)
			{
				String msg = "Still can not ftp "+filename+" to server "+i;
				System.err.println(msg);
				errmsg+=msg+"\n";
			}
		
		}
		File f = new File(filename);
		if(isFrequency)
		{
			System.out.println(
					"You can use the following cmd to import frequency data to db (Ex server: server3.example )\n"+
					"cd ~/public_html/DownloadBusData\n"+
					"mysql -u'DB_USER' -pDB_PASSWORD bus_db < "+f.getName());
			System.out.println("perl restoredb.pl frequency3 frequency");
		}
		else
		{
			System.out.println(
					"You can use the following cmd to import schedule data to db (Ex server: server3.example )\n"+
					"cd ~/public_html/DownloadBusData\n"+
					"mysql -u'DB_USER' -pDB_PASSWORD bus_db < "+f.getName());
			System.out.println("perl restoredb.pl schedule3 schedule");
		}
		return errmsg;
		
	
	}
	
	public static void runDefault(String[] args)
	{
		DataPreparer2 preparer = new DataPreparer2();
		ApiConfig.initialize();
		BusDataClient.setClientToken("owner");
		preparer.verbose=true;
		preparer.processLine("tmp", "tmrY");
	}
	
	/**
	 * After the scheme is prepended, "xx*", "aa+" and "bb-" become "." and "yy*" and "zz*" become
	 * "/", applied in this order.
	 */
	private String buildHttpUrl(String x)
	{
		String url = "";
		String protocol = "http";
		url = protocol+"://";		
		url+=x;
		
		return url.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
	}
	
	private String buildHttpsUrl(String x)
	{
		String url = "";
		String protocol = "https";
		url = protocol+"://";		
		url+=x;
		
		return url.replace("xx*", ".").replace("yy*", "/").replace("aa+", ".").replace("bb-", ".").replace("zz*", "/");
	}
	
	// Follows the next-station chain from one end and sums the run times until the other end is reached
	public Integer sumRunTimes(String sstopLocationIDs,HashMap nextStationMap)
	{
		try
		{
			// Input is "from_to", so station IDs must not contain '_'. A string without '_' fails
			// inside the try and yields null.
			String[] stopLocationIds = sstopLocationIDs.split("_");
			
			String from = stopLocationIds[0];
			String to = stopLocationIds[1];

			String nextStation = (String) nextStationMap.get(from);
			
			// If the first ID has no successor, the chain is walked from the second ID instead, so
			// the pair may be given in either order.
			if(nextStation==null)
			{
				from = stopLocationIds[1];
				to = stopLocationIds[0];
			}
			
			int total=0;
			HashSet visited = new HashSet();
			
			while(true)
			{
				nextStation = (String) nextStationMap.get(from);
				if (nextStation==null)
				{
					return null;
				}
				String[] next = nextStation.split("_");
				// Successor entries are "nextId_seconds" and include StopTime. Example: A→"B_90"
				// and B→"C_120" give 210 for "A_C".
				total+=Integer.parseInt(next[1]);
				if(next[0].equals(to))
				{
					return total;
				}
				
				visited.add(from);
				from = next[0];
				// A cyclic chain that never reaches the target ends here with null.
				if(visited.contains(from))
				{
					break;
				}
			}
		}catch(Exception e)
		{
			
		}
		return null;
	}
	
	/**
	 * Hours 0 to 2 become 24 to 26 so after-midnight arrivals compare after late-evening ones as
	 * strings. For example, "01:15" becomes "25:15" and "5:30" becomes "05:30". Values not split
	 * into exactly two parts, such as "06:00:00", are returned unchanged. A non-numeric hour
	 * throws NumberFormatException.
	 */
	public String normalizeTime(String time)
	{
		String[] parts = time.split(":");
		if (parts.length!=2)
		{
			return time;
		}
		int hour = Integer.parseInt(parts[0]);
		if(hour<=2)
		{
			hour = hour + 24;
		}
		return String.format("%02d", hour)+":"+parts[1];
	}
	/**
	 * Makes up to n attempts, and n <= 0 makes no request. A non-200 reply or any exception causes
	 * a retry. Returns null if every attempt fails. Connect and read time out after 3 seconds
	 * each.
	 */
	public String downloadText(String url,int n)
	{
		String s = null;
		while(n>0)
		{

			try {
				if(verbose)
				{
					System.out.println("[BUS] Downloading ...."+url);
				}
				URL obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();

				// optional default is GET
				con.setRequestMethod("GET");
				con.setConnectTimeout(3000);
				con.setReadTimeout(3000);
				//add request header
				con.setRequestProperty("User-Agent", USER_AGENT);

				int responseCode = con.getResponseCode();

				if(responseCode==HttpURLConnection.HTTP_OK)
				{
					InputStream is = con.getInputStream();
					ByteArrayOutputStream bo  = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];

					while (true)
					{
						int l = is.read(buffer);
						if (l <=0)
						{
							break;
						}
						bo.write(buffer,0,l);
					}
					byte[] msg = bo.toByteArray();
					s = new String(msg,"UTF-8");
					bo.close();
					is.close();
				}
				else
				{
					if(verbose)
					{
						System.out.println("No file to download. Server replied HTTP code: " + responseCode);
					}
				}
				con.disconnect();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {

			} 
			if(s!=null) break;
			n-=1;
			if(verbose)
				System.err.println("Retry downloading http, nTry="+n);
		}
		return s;
	}
	
	/**
	 * Writes one CSV row per array element, with columns in keyMapping order.
	 */
	public String jsonToCsv(String prefix,JSONObject json,String key,ArrayList keyMapping,boolean addName)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			JSONArray entries = json.getJSONArray(key);
			if(entries.length()>0)
			{
				entries.getJSONObject(0);
				
				for(int i=0;i<entries.length();i++)
				{
					JSONObject entry = entries.getJSONObject(i);
					String lastName="";
					int fields = 0;
					for(int j=0;j<keyMapping.size();j++)
					{
						if(fields>0)
						{
							sb.append(",");
						}
						fields+=1;
						// An empty key yields an empty column so later columns keep their
						// positions.
						if(((String)keyMapping.get(j)).isEmpty())
						{
							sb.append("");
						}
						else
						{
							String value = entry.get((String) keyMapping.get(j)).toString();
							
							// Keys containing "name", case-insensitive, are cleaned with
							// removeSpecialChar when addName is set. The raw value is kept for the
							// trailing column.
							if(((String)keyMapping.get(j)).toLowerCase().contains("name"))
							{
								String outName = addName?DBBusInfoToApiAi.removeSpecialChar(value):value;
								lastName = value;
								value = outName;
							}
							
							// Keys containing "id", such as routeId, stationId and stopLocationId,
							// get the prefix, e.g. "tmr" + "R" gives "tmrR".
							if(((String)keyMapping.get(j)).toLowerCase().contains("id"))
							{
								value = prefix+value;
							}
							// Commas are removed because they would shift the columns.
							sb.append(value.replace(",", ""));
						}
					}
					// The raw value of the last name column is appended as an extra final column.
					if(!lastName.isEmpty())
					{
						sb.append(","+lastName);
					}
					sb.append("\n");
				}
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}catch(Throwable e)
		{
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Map keys are compared with their parenthesised parts removed, so "Taipei(Main)" matches
	 * "Taipei". With several matches, the one returned depends on HashMap iteration order. Returns
	 * null when nothing matches.
	 */
	public String lookupValue(HashMap map,String key)
	{
		Set keys = map.keySet();
		for(Object k:keys)
		{
			String value = (String) map.get((String)k);
			if(((String)k).replaceAll("\\(.*?\\)", "").equals(key))
			{
				return value;
			}
		}
		return null;
	}
	
	/**
	 * Emits two records per station: goBack 0, numbered by Sequence and timed from the first
	 * station, and goBack 1, numbered after it and timed from the last. It also fills the
	 * first/last station names that buildRouteJson reads, so it must run before that. An empty
	 * Stations array throws, and the returned object then has no result key.
	 */
	public JSONObject parseStationOrder(String lcode,String inputfile,HashMap stopLocationOfStation)
	{
		JSONArray list = new JSONArray();
		JSONObject json  = new JSONObject();
		
		routeStops = new HashMap();
		
		try
		{
			File file = new File(inputfile);
			FileInputStream fis = new FileInputStream(file);
			
			ArrayList<String> allLines  = new ArrayList<String>();
			
			String str;
			InputStreamReader isr  = new InputStreamReader(fis,"UTF-8");
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();

			while ((str= br.readLine())!=null)
			{
				// A leading byte-order mark is dropped so the joined text starts with the JSON
				// array.
				if (str.startsWith("\uFEFF"))
				{
				    str = str.substring(1);
				}
				sb.append(str);
			}
			br.close();
			isr.close();
			fis.close();
			JSONArray lines = new JSONArray(sb.toString());
			
			JSONArray outputArray = new JSONArray();
			for(int j=0;j<lines.length();j++)
			{
				JSONObject station = lines.getJSONObject(j);
				String routeID = station.getString("LineID");
				
				JSONArray stops = station.getJSONArray("Stations");
				
				String fromStopLocationID = stops.getJSONObject(0).getString("StationID");
				String toStopLocationID = stops.getJSONObject(stops.length()-1).getString("StationID");
				
	
				for(int i=0;i<stops.length();i++)
				{
					JSONObject stop = stops.getJSONObject(i);
					
					String zh=null,en=null;
	
					String stopLocationID = stop.getString("StationID");
					JSONObject name = stop.getJSONObject("StationName");
					try
					{
						zh=name.getString("Zh_tw");
					}catch(Exception e)
					{
						
					}
					try
					{
						en = name.getString("En");
					}catch(Exception e)
					{
						
					}
					
					if(en==null||en.isEmpty()) en=zh;
					
					int seq = stop.getInt("Sequence");

					String seqStr = ""+seq;
					// For dlr, two stations matched by name move two places, in opposite
					// directions for each goBack value. zh must be non-null here.
					if (lcode.equals("dlr"))
					{
						if(zh.contains("漁人碼頭"))
						{
							seqStr = ""+(seq+2);
						}
						if(zh.contains("海洋大學"))
						{
							seqStr = ""+(seq-2);
						}
					}
					StopLocation2 sl2 = ((StopLocation2)stopLocationOfStation.get(stopLocationID));
					// Stations missing from the stop-location map are skipped in both directions,
					// leaving gaps in seqNo.
					if (sl2==null)
					{
						System.err.println("Can't find stopLocationId "+stopLocationID);
						continue;
					}
					String lat  = sl2.lat;
					String lon = sl2.lon;
					
					String ssec = "0";
					if(!stopLocationID.equals(fromStopLocationID))
					{
						Integer singleRunTime = getRunTime(routeID,fromStopLocationID+"_"+stopLocationID);
						if(singleRunTime!=null) ssec = ""+singleRunTime;
						else
						{
							// -1 marks an unknown run time. The terminus of the direction itself
							// gets 0.
							ssec = "-1";
						}
					}
					JSONObject e1 = new JSONObject();
					e1.put("routeId", routeID);
					e1.put("goBack", "0");
					e1.put("stationNameZh", zh);
					e1.put("stationEn",en);
					e1.put("seqNo", seqStr);
					e1.put("latitude", lat);
					e1.put("longitude",lon);
					e1.put("stationId", stopLocationID+"_"+"0");
					// The run time travels inside stopLocationId as "ID@@seconds".
					e1.put("stopLocationId",stopLocationID+"@@"+ssec);
					outputArray.put(e1);
					
					
					ssec = "0";
					if(!stopLocationID.equals(toStopLocationID))
					{
						Integer singleRunTime = getRunTime(routeID,toStopLocationID+"_"+stopLocationID);
						if(singleRunTime!=null) ssec = ""+singleRunTime;
						else
						{
							ssec = "-1";
						}
					}
					
					// Reverse numbering continues after the forward one. With 5 stops, Sequence 1
					// becomes 10 and Sequence 5 becomes 6.
					int revSeqInt = stops.length()*2-seq+1;
					if(lcode.equals("klr"))
					{
						// For klr the first station opens the reverse sequence at n+1 and the
						// others shift up by one. With 5 stops, 1 becomes 6, 2 becomes 10 and 5
						// becomes 7.
						if(seq==1)
						{
							revSeqInt = stops.length()+1;
						}
						else
						{
							revSeqInt = stops.length()*2-seq+2;
						}
					}
					seqStr = ""+revSeqInt;
					if (lcode.equals("dlr"))
					{
						if(zh.contains("漁人碼頭"))
						{
							seqStr = ""+(revSeqInt-2);
						}
						if(zh.contains("海洋大學"))
						{
							seqStr = ""+(revSeqInt+2);
						}
					}
					
					JSONObject e2 = new JSONObject();
					e2.put("routeId", routeID);
					e2.put("goBack", "1");
					e2.put("stationNameZh", zh);
					e2.put("stationEn",en);
					e2.put("seqNo", seqStr);
					e2.put("latitude", lat);
					e2.put("longitude",lon);
					e2.put("stationId", stopLocationID+"_"+"1");
					e2.put("stopLocationId",stopLocationID+"@@"+ssec);
					outputArray.put(e2);
					if(stopLocationID.equals(fromStopLocationID))
					{
						firstStationNames.put(routeID, zh);
						firstStationEnglish.put(routeID, en);
					}
					if(stopLocationID.equals(toStopLocationID))
					{
						lastStationNames.put(routeID, zh);
						lastStationEnglish.put(routeID, en);
					}
				}
			}
			json.put("result", outputArray);
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return json;
	}
	public JSONObject toStopLocationJson(HashMap stopLocationOfStation)
	{
		JSONObject json = new JSONObject();
		JSONArray jarray = new JSONArray();
		try
		{
			ArrayList<String> k = new ArrayList<String>();
			k.addAll(stopLocationOfStation.keySet());
			Collections.sort(k,new AscendingStringComparator(this));
			for(String i:k)
			{
				StopLocation2 sl = (StopLocation2) stopLocationOfStation.get(i);
				JSONObject entry = new JSONObject();
				entry.put("id", sl.id);
				entry.put("english", sl.english);
				entry.put("name", sl.name);
				entry.put("lon",sl.lon);
				entry.put("lat",sl.lat);
				jarray.put(entry);
			}
			json.put("result",jarray);
		}catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Builds trips from the crawled times. Each trip takes the row-th time at the first station,
	 * then at each later station the first listed time not earlier than the previous one. It stops
	 * when a station has fewer times than the row index. The result is only printed.
	 */
	public void crawlTaipeiMrtLines()
	{
		String url = buildHttpsUrl("wwwxx*ntmetroxx*comxx*twzz*contentzz*?parent_id=10679");
		try {
		String result = downloadText(url,1);
			String targetDiv = "content_10_1";
			int divIndex =  result.indexOf(targetDiv);
			if(divIndex>0)
			{
				int endDivIndex = result.indexOf("</div>", divIndex);
				if(endDivIndex>0)
				{
					String div = result.substring(divIndex, endDivIndex).replace("\r\n","").replace("\n","");
					Pattern p = Pattern.compile("<a href=\"(.*?)\".*?<\\/a>");
					Matcher m = p.matcher(div);
					int i=0;
					HashMap routeIndex = new HashMap();
					while(m.find())
					{
						String suburl = m.group(1);
						System.out.println(i+" "+suburl);
						crawlTimetableHtml("wwwxx*ntmetroxx*comxx*tw"+suburl,routeIndex);
						i++;
					}
					Set routeCodes = routeIndex.keySet();
					for(Object code:routeCodes)
					{
						HashMap r = (HashMap) routeIndex.get(code);
						boolean reverse = ((String)code).contains("_0");
						Set stationNames = r.keySet();
						
						ArrayList<String> k = new ArrayList<String>();
						k.addAll(r.keySet());
						Collections.sort(k,new DirectedStringComparator(this,reverse?0:1));
						boolean end = false;
						int row = 0;
						while(!end)
						{
							StringBuilder sb = new StringBuilder();
							String fromTime="";
							String lastTime = "";
							int j=1;
							for(String name:k)
							{
								String hours = (String)r.get(name);
								String[] times = hours.split(",");
								if(row>=times.length)
								{
									end=true;
									break;
								}
								if(!sb.toString().isEmpty())
								{
									sb.append("@");
								}
								else
								{
									fromTime = times[row];
									lastTime = fromTime;
								}
								
								int index=0;
								while(index<times.length)
								{
									String timeOfStation = times[index];
									// Times are compared as strings.
									if(timeOfStation.compareTo(lastTime)>=0)
									{
										break;
									}
									index++;
								}
								if(index<times.length)
								{
									sb.append(j+"*"+times[index]+"*"+name);
									lastTime = times[index];
								}
								j++;
							}
							row+=1;
							if(!fromTime.isEmpty()) System.out.println(code+" "+fromTime+" "+sb.toString());

						}
					}
				}
			}
			
		} catch (Exception e) {

		}
		
	
	}
	
	/**
	 * Order matters here. Travel times must be loaded before parseStationOrder reads them, and
	 * parseStationOrder must run before buildRouteJson uses the first/last station names.
	 */
	public void exportLine(String inputDir,String outputDir,String lcode)
	{
		File inDir = new File(inputDir);
		if(!inDir.exists())
		{
			inDir.mkdirs();
		}
		File outDir = new File(outputDir);
		if(!outDir.exists())
		{
			outDir.mkdirs();
		}
		
		String cityCode = CityNameTable.englishName(lcode);
		if(cityCode.isEmpty()) return;
		// Any city name containing "Taipei" uses the TRTC code.
		if(cityCode.contains("Taipei")) cityCode = "TRTC";
		
		// For alr, dlr and tcr no travel times are loaded, so the maps keep what they already
		// hold. On a fresh instance every non-terminus offset is -1.
		if(!(lcode.equals("alr")||lcode.equals("dlr")||lcode.equals("tcr")))
		{
			String url = ApiConfig.getV2BaseUrl()+"/Rail/Metro/S2STravelTime/"+cityCode+"?$top=100000&$format=JSON";
			String outputName = inputDir+"/EstimateTime"+lcode+".json";
			tryDownload(url,outputName);
			loadTravelTimes(outputName);
		}
		
		String url = ApiConfig.getV2BaseUrl()+"/Rail/Metro/Station/"+cityCode+"?$top=100000&$format=JSON";
		String outputName = inputDir+"/StopLocation"+lcode+".json";
		tryDownload(url,outputName);
		
		HashMap stopLocationOfStation = new HashMap();
		loadStopLocations(outputName,stopLocationOfStation);
		JSONObject slocjson = toStopLocationJson(stopLocationOfStation);
		
		
		String url2 = ApiConfig.getV2BaseUrl()+"/Rail/Metro/StationOfLine/"+cityCode+"?$top=100000&$format=JSON";
		String outfile2 = inputDir+"/Stop"+lcode+".json";

		tryDownload(url2,outfile2);
		HashMap labelsIndex = new HashMap();
		JSONObject json = parseStationOrder(lcode,outfile2,stopLocationOfStation);
		
		String url3 = ApiConfig.getV2BaseUrl()+"/Rail/Metro/Line/"+cityCode+"?$top=100000&$format=JSON";
		
		if(lcode.equals("klr")||lcode.equals("alr")||lcode.equals("kmr")||lcode.equals("dlr"))
		{
			url3 = ApiConfig.getV2BaseUrl()+"/Rail/Metro/Route/"+cityCode+"?$top=100000&$format=JSON";
		}
		String outfile3 = inputDir+"/Route"+lcode+".json";
		// If the Route download fails, Line data is fetched into the same file.
		if(!tryDownload(url3,outfile3))
		{
			tryDownload(ApiConfig.getV2BaseUrl()+"/Rail/Metro/Line/"+cityCode+"?$top=100000&$format=JSON",outfile3);
		}
		
		String scontent = jsonToCsv(lcode,json,"result",new ArrayList(Arrays.asList(new String[]{"goBack", "seqNo", "routeId", "stationId","stopLocationId" })),true);
		FileUtil.writeFile(outputDir+"/stop", scontent);
		
		String lcontent = jsonToCsv(lcode,slocjson,"result",new ArrayList(Arrays.asList(new String[]{"id", "lon", "name", "lat","english" })),true);
		FileUtil.writeFile(outputDir+"/stoplocation", lcontent);
	
		String rcontent = jsonToCsv(lcode, buildRouteJson(lcode,outfile3),
				"result",new ArrayList(Arrays.asList(new String[]{"destination", "departure", "name", "routeId", "english","destinationen", "departureen" })),true);
		FileUtil.writeFile(outputDir+"/route", rcontent);
		
		BusDataPreparer3 busDataPreparer = new BusDataPreparer3();
		busDataPreparer.prepareLine(lcode,outputDir,false);
		BusDataPreparer3.checkStopLocations(json,slocjson);
	}
	
	/**
	 * Returns a 1-based position: "C32" gives 1 and "C1" gives 7. Returns null if the code is
	 * absent.
	 */
	public Integer routeCodeIndex(String code)
	{
		for(int i=0;i<routeCodes.length;i++)
		{
			if(code.equals(routeCodes[i]))
			{
				return i+1;
			}
		}
		return null;
	}
	
	/**
	 * A directly listed from_to pair is preferred; it holds RunTime only. Otherwise the line's
	 * successor chain is summed, which also counts StopTime. Returns null when the line or pair is
	 * unknown.
	 */
	public Integer getRunTime(String routeID,String tokens)
	{
		HashMap routeNext = (HashMap) runTimes.get(routeID);
		if(routeNext!=null)
		{
			Integer s = (Integer) routeNext.get(tokens);
			if(s!=null) return s;
		}
		routeNext = (HashMap) nextStations.get(routeID);
		if(routeNext!=null)
		{
			return sumRunTimes(tokens,routeNext);
		}
		return null;
	}
	
	/**
	 * Writes one "key,value" line per entry, in HashMap order.
	 */
	public String mapToCsv(HashMap map)
	{
		StringBuilder sb = new StringBuilder();
		Set keys = map.keySet();
		for(Object k:keys)
		{
			String v = (String) map.get(k);
			sb.append(k+","+v+"\n");
		}
		return sb.toString();
	}

	public HashMap buildRouteIndex()
	{
		HashMap tmrIdMap = new HashMap();
		ReadBusInfoDB.initialize("citydb/mrtTaipei","Zh_tw");
		
		for (String key:(HashSet<String>)ReadBusInfoDB.allRouteIdList)
		{
			// Keeps the leading alphanumeric run, e.g. "BL-01" gives "BL". Later IDs with the same
			// code overwrite earlier ones, and HashSet order is unspecified.
			String rcode = key.replaceAll("([a-zA-Z0-9]+).*", "$1");
			tmrIdMap.put(rcode, key);
		}

		Set keys = ReadBusInfoDB.stopLocationIdMap.keySet();
		for (Object k:keys)
		{
			// Drops the first three characters. The part before the first '-' then maps to the
			// whole remainder: "abcX-1" maps "X" to "X-1".
			tmrIdMap.put(((String)k).split("-")[0].substring(3), ((String)k).substring(3));
		}
		return tmrIdMap;
	}
	
	/**
	 * Maps routeId@direction to the ordered station IDs and fills names along the way. Any
	 * exception ends parsing with a partial map.
	 */
	public HashMap parseRouteStations(String lcode,String datafile,HashMap names)
	{
		HashMap line2route = new HashMap();
		try
		{
			String sdata = FileUtil.read(datafile, "UTF-8");
			JSONArray jData = new JSONArray(sdata);
			
			for (int i=0;i<jData.length();i++)
			{
				JSONObject entry = jData.getJSONObject(i);
				String lineID = entry.getString("LineID");
				String routeID = entry.getString("RouteID");
				String dir = entry.get("Direction").toString();
				JSONArray stations = entry.getJSONArray("Stations");
				ArrayList stopLocations = new ArrayList();
				for(int j=0;j<stations.length();j++)
				{
					JSONObject station = stations.getJSONObject(j);
					String stopLocationID = station.getString("StationID");
					String name = station.getJSONObject("StationName").getString("Zh_tw");
		
					stopLocations.add(stopLocationID);
					names.put(stopLocationID, name);
				}
				
				line2route.put(routeID+"@"+dir, stopLocations);
			}

		}catch(Exception e)
		{
		
		}
		return line2route;
	}
	
	public void loadStopLocations(String inputfile,HashMap stopLocationOfStation)
	{
		try
		{
			File file = new File(inputfile);
			FileInputStream fis = new FileInputStream(file);
			
			ArrayList<String> allLines  = new ArrayList<String>();
			
			String str;
			InputStreamReader is  = new InputStreamReader(fis,"UTF-8");
			BufferedReader br = new BufferedReader(is);
			StringBuilder sb = new StringBuilder();

			while ((str= br.readLine())!=null)
			{
				if (str.startsWith("\uFEFF"))
				{
				    str = str.substring(1);
				}
				sb.append(str);
			}
			br.close();
			is.close();
			fis.close();
		
			JSONArray jData = new JSONArray(sb.toString());
			
			for (int i=0;i<jData.length();i++)
			{
				JSONObject entry = jData.getJSONObject(i);
				String stopLocationID = entry.getString("StationID");
				String lat = entry.getJSONObject("StationPosition").get("PositionLat").toString();
				String lon = entry.getJSONObject("StationPosition").get("PositionLon").toString();
				String stopLocationName = entry.getJSONObject("StationName").getString("Zh_tw");
				String stopLocationEnglish = entry.getJSONObject("StationName").getString("En");
		
				// The first record per StationID is kept. A record without En throws and ends
				// loading with a partial map.
				StopLocation2 sl = (StopLocation2) stopLocationOfStation.get(stopLocationID);
				if (sl==null)
				{
					stopLocationOfStation.put(stopLocationID, new StopLocation2(this,stopLocationID,stopLocationName,stopLocationEnglish,lat,lon));
				}
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
	}
	
	public JSONObject buildRouteJson(String lcode,String inputfile)
	{
		JSONArray list = new JSONArray();
		JSONObject json  = new JSONObject();
		try
		{
			File file = new File(inputfile);
			FileInputStream fis = new FileInputStream(file);
			
			ArrayList<String> allLines  = new ArrayList<String>();
			
			String str;
			InputStreamReader is  = new InputStreamReader(fis,"UTF-8");
			BufferedReader br = new BufferedReader(is);
			StringBuilder sb = new StringBuilder();

			while ((str= br.readLine())!=null)
			{
				if (str.startsWith("\uFEFF"))
				{
				    str = str.substring(1);
				}
				sb.append(str);
			}
			br.close();
			is.close();
			fis.close();
			JSONArray lines = new JSONArray(sb.toString());
			
			JSONArray outputArray = new JSONArray();
			HashSet routes = new HashSet();
			for(int j=0;j<lines.length();j++)
			{
				JSONObject station = lines.getJSONObject(j);
				
				String from = "";
				String to = "";
				String fromEn = "";
				String toEn = "";
				
				try
				{
					from = station.getJSONObject("StartStationName").getString("Zh_tw");
					to = station.getJSONObject("EndStationName").getString("Zh_tw");
				}catch(Exception e)
				{
					
				}
				
				try
				{
					fromEn=station.getJSONObject("StartStationName").getString("En");
					toEn=station.getJSONObject("EndStationName").getString("En");
				}catch(Exception e)
				{
					
				}

				// Falls back to LineSectionName, "A – B", with the en dash normalised before
				// splitting.
				if(from.isEmpty()||fromEn.isEmpty())
				{
					try
					{
						String name = station.getJSONObject("LineSectionName").getString("Zh_tw");
						String name2 = station.getJSONObject("LineSectionName").getString("En");
					
						name = name.replace("–", "-");
						name2 = name2.replace("–", "-");
						
						from = name.split("-")[0].trim();
						to = name.split("-")[1].trim();
						try
						{
							fromEn=name2.split("-")[0].trim();
							toEn=name2.split("-")[1].trim();
						}catch(Exception e)
						{
							
						}
					}catch(Exception e)
					{
						
					}
				}
				
				
				
				if(fromEn==null||fromEn.isEmpty()) fromEn=from;
				if(toEn==null||toEn.isEmpty()) toEn=to;
				
				String routeID = "";
				
				try
				{
					routeID = station.getString("RouteID");
					
				}catch(Exception e)
				{
					
				}
				
				// For these codes LineID replaces RouteID as the key.
				if(lcode.equals("alr")||lcode.equals("kmr")||lcode.equals("tmr")||lcode.equals("tam")||lcode.equals("dlr")||lcode.equals("klr")||lcode.equals("tcr"))
				{
					routeID = station.getString("LineID");
				}
				
				JSONObject lName = null;
				try
				{
					lName = station.getJSONObject("RouteName");
				}catch(Exception e)				
				{
					
				}
				if(lName ==null)
				{
					try
					{
						lName = station.getJSONObject("LineName");
					}catch(Exception e)				
					{
						
					}
				}
				
				
				// The first record per routeID wins, and later duplicates are dropped.
				if(routes.contains(routeID)) continue;
				
				routes.add(routeID);
				
				String zhname ="";
				String en="";
				
				if(lName!=null)
				{
					zhname = lName.getString("Zh_tw");
					en = "";
					try
					{
						en = lName.getString("En");
					}catch(Exception e)
					{
						
					}
					if(en==null||en.isEmpty()) en=zhname;
				}
				
				if(lcode.equals("dlr"))
				{
					en = "Danhai LRT";
					zhname = "淡海輕軌";
				}
				
				if(lcode.equals("alr"))
				{
					en = "Ankeng LRT";
					zhname = "安坑輕軌";
				}
				if(lcode.equals("klr"))
				{
					en = "Kaohsiung LRT";
					zhname = "高雄輕軌";
				}
				
				// Missing ends come from parseStationOrder's maps and are null if it has not run
				// for that route.
				if(lcode.equals("kmr")||lcode.equals("klr")||lcode.equals("tmr"))
				{
					if(from.isEmpty())
					{
						from = (String) firstStationNames.get(routeID);
					}
					if(to.isEmpty())
					{
						to = (String) lastStationNames.get(routeID);
					}
					if(fromEn.isEmpty())
					{
						fromEn = (String) firstStationEnglish.get(routeID);
					}
					if(toEn.isEmpty())
					{
						toEn = (String) lastStationEnglish.get(routeID);
					}
					
					if(lcode.equals("klr")&&routeID.equals("C"))
					{
						to = to+"(順行)";
						from = from+"(逆行)";
					}
				}
				
				String color = "";
				
				try
				{
					color = station.getString("LineColor");
					// The colour is appended as "@@#hex" to both name and english. A LineColor
					// from the data wins over the table below.
					color="@@"+color;
				}catch(Exception e)
				{
					
				}
				
				if(color.isEmpty())
				{
					if(zhname.equals("安坑輕軌"))
					{
						color = "@@"+"#9E925E";
					}
					else if(zhname.equals("紅線"))
					{
						color = "@@"+"#e20b65";
					}
					else if(zhname.equals("橘線"))
					{
						color = "@@"+"#faa73f";
					}
					else if(zhname.contains("機場捷運線"))
					{
						color = "@@"+"#8246AF";
					}
					else if(zhname.equals("淡海輕軌"))
					{
						color = "@@"+"#4CFBDA";
					}
					else if(zhname.contains("北屯線"))
					{
						color = "@@"+"#8EC31C";
					}
					else if(zhname.contains("高雄輕軌"))
					{
						color = "@@"+"#7cbd52";
					}
				}
				
				JSONObject entry = new JSONObject();
				entry.put("routeId", routeID);
				entry.put("name", zhname+color);
				entry.put("departure",from);
				entry.put("destination",to);
				entry.put("english",en+color);
				entry.put("departureen", fromEn);
				entry.put("destinationen", toEn);
				outputArray.put(entry);
				
			}
			json.put("result", outputArray);
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return json;
		
		
	}
	
	
	public void crawlTimetableHtml(String uri,HashMap routeIndex)
	{
		boolean reverse = false;
		
		try
		{
			String url = buildHttpsUrl(uri);
			String result = downloadText(url,1).replace("\r\n","").replace("\n","");
			Pattern r = Pattern.compile("<h3>(.*?) .*?<br");
			String routeName = "";
			Matcher m1 = r.matcher(result);
			if(m1.find())
			{
				routeName = m1.group(1);
			}
			Pattern r1 = Pattern.compile("<table.*?class=\"table3_8\".*?>(.*?)<\\/table>");
			Matcher matches = r1.matcher(result);
			String code = "";
			while(matches.find())
			{
				// Tables alternate between "12345" and "06", starting with "12345".
				if(!code.equals("06")&&code.equals("12345"))
				{
					code = "06";
				}
				else
				{
					code = "12345";
				}
				ArrayList allTime = new ArrayList();
				
				String stable = matches.group(1);
				
				Pattern r2 = Pattern.compile("<td.*?>(.*?)<br");
				Matcher m3 = r2.matcher(stable);
				if(m3.find())
				{
					String td = m3.group(1);
					
					System.out.println(td);
					// Direction comes from header text naming a terminus. A table with neither
					// phrase inherits the previous table's direction.
					if(td.contains("往紅樹林")) reverse=true;
					if(td.contains("往崁頂")) reverse=false;
				}
				String stable2 = stable.replace("\r\n","").replace("\n","");

				int trstart=0;
				while(trstart>=0)
				{
					trstart = stable2.indexOf("<tr", trstart);
					if(trstart<0) break;
					int trend = stable2.indexOf("</tr>", trstart);
					if(trend<0) break;
					String trSrc = stable2.substring(trstart,trend);
					Pattern r3 = Pattern.compile("<td.*?>(.*?)<\\/td>.*?<td.*?>(.*?)<\\/td>");
					Matcher m4 = r3.matcher(trSrc);
					if(m4.find())
					{
						// Tags wrapping the hour cell's text are unwrapped.
						String hr = m4.group(1).replaceAll("<.*?>(.*?)<\\/.*?>", "$1");
						String mins = m4.group(2);
						allTime.addAll(buildHeadwayList(hr, mins));
					}
					trstart = trend;
				}
				
				StringBuilder sb = new StringBuilder();
				
				for(String e:(ArrayList<String>)allTime)
				{
					if(!sb.toString().isEmpty()) sb.append(",");
					sb.append(e);
				}
				

				// Pages without a route name add nothing. Per code_direction, each station name
				// maps to its comma-joined times.
				if(!routeName.isEmpty())
				{
					String routeCode = code+"_"+(reverse?1:0);
					HashMap models = (HashMap) routeIndex.get(routeCode);
					if(models==null)
					{
						models = new HashMap();
						models.put(routeName, sb.toString());
						routeIndex.put(routeCode, models);
					}
					else
					{
						models.put(routeName, sb.toString());
					}
				}

				
			}
		} catch (Exception e) {

		}  
	}
	
	public String[] extractQuoted(String expr)
	{
        // `a "x" b "y"` gives ["x", "y"].
        Pattern r = Pattern.compile("\"(.*?)\"");
        Matcher m = r.matcher(expr);
        ArrayList list = new ArrayList();
        while(m.find())
        {
        	list.add(m.group(1));
        }
        String[] quoted = new String[list.size()];
        for(int i=0;i<quoted.length;i++)
        {
        	quoted[i] = (String) list.get(i);
        }
        return quoted;
	}
	
	/**
	 * Each number in mins becomes "hr:mm": hr "6" with "05 15 45" gives "6:05", "6:15", "6:45". hr
	 * is used as given.
	 */
	public ArrayList buildHeadwayList(String hr,String mins)
	{
        Pattern r = Pattern.compile("(\\d+)");
        Matcher m = r.matcher(mins);
        ArrayList list = new ArrayList();
        while(m.find())
        {
        	list.add(hr+":"+m.group(1).trim());
        }
        return list;
	}
	public void loadTravelTimes(String inputfile)
	{
		// Both maps are cleared first, so lookups reflect only this file.
		runTimes.clear();
		nextStations.clear();
		try
		{
			
			File file = new File(inputfile);
			FileInputStream fis = new FileInputStream(file);
			
			ArrayList<String> allLines  = new ArrayList<String>();
			
			String str;
			InputStreamReader is  = new InputStreamReader(fis,"UTF-8");
			BufferedReader br = new BufferedReader(is);
			StringBuilder sb = new StringBuilder();


			while ((str= br.readLine())!=null)
			{
				if (str.startsWith("\uFEFF"))
				{
				    str = str.substring(1);
				}
				sb.append(str);
			}
			br.close();
			is.close();
			fis.close();
			JSONArray lines = new JSONArray(sb.toString());
			
			HashSet routes = new HashSet();
			for(int i=0;i<lines.length();i++)
			{
				JSONObject entry = lines.getJSONObject(i);
				String lineID = entry.getString("LineID");
				
				// Only the first entry per LineID is used. Later entries for the same line are
				// skipped entirely.
				if(routes.contains(lineID)) continue;
				
				routes.add(lineID);
				
				JSONArray times = entry.getJSONArray("TravelTimes");
				for(int j=0;j<times.length();j++)
				{
					JSONObject timeInfo = times.getJSONObject(j);
					String fromStopLocation = timeInfo.getString("FromStationID");
					String toStationID = timeInfo.getString("ToStationID");
					int runTime = timeInfo.getInt("RunTime");
					
					HashMap routeInfo = (HashMap) runTimes.get(lineID);
					if(routeInfo==null)
					{
						routeInfo = new HashMap();
						routeInfo.put(fromStopLocation+"_"+toStationID,runTime);
						runTimes.put(lineID, routeInfo);
					}
					else
					{
						routeInfo.put(fromStopLocation+"_"+toStationID,runTime);
					}
					
					int stopSec = 0;
					try
					{
						stopSec = timeInfo.getInt("StopTime");
					}catch(Exception e)
					{
						
					}
					HashMap routeNextStops = (HashMap) nextStations.get(lineID);
					if(routeNextStops==null)
					{
						routeNextStops = new HashMap();
						// The successor value is "toId_(RunTime+StopTime)", e.g. 100 and 25 give
						// "B_125". StopTime defaults to 0 when absent, and the first successor
						// seen for a station is kept.
						routeNextStops.put(fromStopLocation,toStationID+"_"+(runTime+stopSec));
						nextStations.put(lineID, routeNextStops);
					}
					else
					{
						if(routeNextStops.get(fromStopLocation)==null)
						{
							routeNextStops.put(fromStopLocation,toStationID+"_"+(runTime+stopSec));
						}

					}
				}
			}
		}catch(JSONException e)
		{
			e.printStackTrace();
		}catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(verbose) System.out.println(runTimes);
	}
	
	
	
	public String countOldRecords(String routeid,String table)
	{
		String sql = "select count(*) from "+table+" where routeid like '"+routeid+"%'";
		System.out.println(sql);
		JSONObject result = BusDataClient.queryDbJson(sql, -1);
		// The count is read from the second element of the result array.
		String count = result.getJSONArray("result").getJSONObject(1).getJSONArray("data").getString(0);
		return count;
	}
	/**
	 * Each route is stored under routeId@startStationId and routeId^direction, both mapping to
	 * "departure-destination".
	 */
	public HashMap loadRouteEnds(String lcode,String inputFile)
	{
		HashMap stations = new HashMap();
		try
		{
			String sdata = FileUtil.read(inputFile, "UTF-8");
			JSONArray routes = new JSONArray(sdata);
			for(int i=0;i<routes.length();i++)
			{
				JSONObject entry = routes.getJSONObject(i);
				String from = entry.getString("StartStationID");
				String fromName = entry.getJSONObject("StartStationName").getString("Zh_tw");
				String toName = entry.getJSONObject("EndStationName").getString("Zh_tw");
				String direction = entry.get("Direction").toString();
				String depDest = fromName+"-"+toName;
				String routeId = entry.getString("RouteID");
				stations.put(routeId+"@"+from, depDest);
				stations.put(routeId+"^"+direction, depDest);
			}
		}catch(Exception e)
		{
			
		}
		return stations;
	
	}
	
	/**
	 * The first three characters of lcode select the city. tcr, tmrBR and tmrY export frequencies;
	 * everything else exports station timetables. The method waits for a console answer before
	 * uploading.
	 */
	public void processLine(String dir,String lcode)
	{
		File rootDir = new File(dir);
		if(!rootDir.exists())
		{
			rootDir.mkdirs();
		}
		
		boolean isFrequency = false;
		
		String prefix = CityNameTable.englishName(lcode.substring(0,3));
		if(prefix.isEmpty())
		{
			return;
		}
		if(prefix.equals("TaipeiMRT")) prefix="TRTC";
		// tmrY uses NTMC whatever the city lookup returned.
		if(lcode.equals("tmrY")) prefix="NTMC";
		
		HashMap tmrIdMap = new HashMap();
		if(lcode.equals("tmr")) tmrIdMap = buildRouteIndex();
		String inputFile,outputFileName;
		
		if(lcode.equals("tcr")||lcode.equals("tmrBR")||lcode.equals("tmrY"))
		{
			String oldTableCount = countOldRecords(lcode,"frequency3");
			System.out.println("OldTable count: "+oldTableCount);
			
			outputFileName = dir+"/"+lcode+"frequency.sql";
			exportFrequency(dir,lcode,prefix,outputFileName);
			isFrequency = true;
			
		}
		else
		{
			
			String oldTableCount = countOldRecords(lcode,"schedule3");
			System.out.println("OldTable count: "+oldTableCount);
			
			//get station order, each station have respective stationID
			String url = ApiConfig.getV2BaseUrl()+"/Rail/Metro/StationOfRoute/"+prefix+"?$top=100000&$format=JSON";
			String outfile = dir+"/MRTStationOfRoute"+lcode+".json";
			tryDownload(url,outfile);
			
			HashMap stationsIdName = new HashMap();
			HashMap routeStations = parseRouteStations(lcode,outfile,stationsIdName);
			
			url = ApiConfig.getV2BaseUrl()+"/Rail/Metro/Route/"+prefix+"?$top=100000&$format=JSON";
			outfile = dir+"/MRTRoute"+lcode+".json";
			tryDownload(url,outfile);
			
			HashMap depDest = loadRouteEnds(lcode,outfile);
			
			//get route schedule by station
			url = ApiConfig.getV2BaseUrl()+"/Rail/Metro/StationTimeTable/"+prefix+"?$top=100000&$format=JSON";
			outfile = dir+"/MRTTimetable"+lcode+".json";
			inputFile = outfile;
			tryDownload(url,outfile);
			
			outputFileName = dir+"/"+lcode+"timetable.sql";
			exportSchedule(lcode,tmrIdMap,stationsIdName,routeStations,depDest,inputFile,outputFileName);
			
		}
		
		System.out.println("timetable writting result were saved to bl.txt and bl3.txt");
		System.out.println("Schedule file is write to "+outputFileName);
		
		Scanner sc = new Scanner(System.in);
		System.out.println("Upload schedule data to server?(y/n)");
		if(sc.nextLine().startsWith("y"))
		{
			uploadToServers(outputFileName,isFrequency);
		}
	
	}

	/**
	 * Escapes backslash, quote, NUL, newline, carriage return and Ctrl-Z for use inside single
	 * quotes. A null value becomes "null".
	 */
	private static String escapeSqlString(String value)
	{
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '\0': sb.append("\\0"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\u001A': sb.append("\\Z"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean tryDownload(String url,String outfile)
	{
		BusDataPreparer3 downloader = new BusDataPreparer3();
		downloader.debugEnabled = verbose;
		boolean suc = downloader.runAndWait(url,outfile);
		return suc;
	}
	
	public void exportFrequency(String dir,String lcode,String prefix,String outfile)
	{

		int nuRecords = 0;
		try
		{
			HashMap tmrIdMap = new HashMap(); 
			if(lcode.startsWith("tmr")) tmrIdMap = buildRouteIndex();
			String lineIdCond = "";
			// Characters after the first three filter LineID: "tmrY" gives LineID eq 'Y'. "tcr"
			// has no filter.
			if(!lcode.substring(3).isEmpty())
			{
				lineIdCond = "&$filter="+URLEncoder.encode("LineID eq '"+lcode.substring(3)+"'");
			}
			String goUrl = ApiConfig.getV2BaseUrl()+"/Rail/Metro/Frequency/"+prefix+"?$top=100000&$format=JSON"+lineIdCond;
			String goFile = dir+"/MRTFrequency"+lcode+".json";
			tryDownload(goUrl,goFile);
			String goJsonStr = FileUtil.read(goFile, "UTF-8");
			
			
			StringBuilder goSb = new StringBuilder();
			
			goSb.append("/*!40101 SET NAMES utf8 */;\n");
			// The delete comes first, so loading replaces all frequency3 rows with this routeid
			// prefix.
			goSb.append("delete from frequency3 where routeid like '"+lcode+"%';\n");
			
			JSONArray go = new JSONArray(goJsonStr);
			HashSet routeHash = new HashSet();
			
			for(int i=0;i<go.length();i++)
			{
				
				JSONObject line = go.getJSONObject(i);
				String lineID = line.getString("LineID");
				JSONObject serviceDay = line.getJSONObject("ServiceDay");
				String[] days = new String[] {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
				String weekdayStr = "";
				for(int j=0;j<days.length;j++)
				{
					boolean serviceEnable = serviceDay.getBoolean(days[j]);
					if(serviceEnable)
					{
						weekdayStr+=j;
					}
				}
				
				if (weekdayStr.isEmpty())
				{
					System.err.println("Cant find service day for weekday");
					continue;
				}
				
				JSONArray timetables = line.getJSONArray("Headways");
				
				String routeIndex = lineID+":"+weekdayStr;
				
				// The first entry per line and weekday set wins.
				if(routeHash.contains(routeIndex))
				{
					continue;
				}
				else
				{
					routeHash.add(routeIndex);
				}

				for(int j=0;j<timetables.length();j++)
				{
					JSONObject timetable = timetables.getJSONObject(j);
					String startTime = timetable.getString("StartTime");
					String endTime = timetable.getString("EndTime");
					String minMinute = timetable.get("MinHeadwayMins").toString();
					String maxMinute = timetable.get("MaxHeadwayMins").toString();
					String routeID = lineID;
					// routeID is the first three characters of lcode plus LineID. For tmr codes it
					// is replaced from tmrIdMap, and a missing mapping is written as the text
					// null.
					routeID = lcode.substring(0,3)+routeID;
					if(lcode.startsWith("tmr")) routeID=(String) tmrIdMap.get(routeID);
					goSb.append("insert into frequency3 values("+"'"+escapeSqlString(routeID)+"'"+","+"'"+"0"+"'"+","+"'"+escapeSqlString(weekdayStr)+"'"+","+"'"+escapeSqlString(startTime)+"'"+","+"'"+escapeSqlString(endTime)+"'"+","+"'"+escapeSqlString(minMinute)+"'"+","+"'"+escapeSqlString(maxMinute)+"');\n");
					nuRecords+=1;
				}
				routeHash.add(routeIndex);
			}
			
			// Any exception leaves the file unwritten, but the count is still printed.
			FileUtil.writeFile(outfile, goSb.toString());
		}catch(Exception e)
		{
		}
		System.out.println("New records: "+nuRecords);
		
	}

	public void exportSchedule(String lcode,HashMap tmrIdMap,HashMap stopLocationNames,HashMap line2routeStations,HashMap route2depdes, String inputFile,String outputFileName)
	{
		int nuRecords=0;
		try
		{
			// The result of this count query is discarded.
			BusDataClient.queryDbJson("select count(*) from schedule3 where routeid like '"+lcode+"%'", -1);

			String sdata = FileUtil.read(inputFile, "UTF-8");

			StringBuilder sb2 = new StringBuilder();
			sb2.append("/*!40101 SET NAMES utf8 */;\n");
			// The delete precedes the inserts, so loading the file replaces every schedule3 row
			// whose routeid starts with lcode.
			sb2.append("delete from schedule3 where routeid like '"+lcode+"%';\n");
			JSONArray jData = new JSONArray(sdata.toString());
			HashSet routeIDset = new HashSet();
			HashMap scheduleMap = new HashMap();
			for(int i=0;i<jData.length();i++)
			{
				JSONObject entry = jData.getJSONObject(i);
				String line = entry.getString("LineID");
				String routeID = entry.getString("RouteID");
				String direction = entry.get("Direction").toString();
				String stopLocationID = entry.getString("StationID");
				JSONArray timetables = entry.getJSONArray("Timetables");
				JSONObject serviceDay = entry.getJSONObject("ServiceDay");
				String[] days = new String[] {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
				String weekdayStr = "";
				// weekdayStr lists the served day indexes, 0 = Sunday to 6 = Saturday. Monday to
				// Friday gives "12345". Entries served on no day are dropped.
				for(int j=0;j<days.length;j++)
				{
					boolean e = serviceDay.getBoolean(days[j]);
					if(e)
					{
						weekdayStr+=j;
					}
				}
				if(!weekdayStr.isEmpty())
				{
					ArrayList times = new ArrayList();
					for(int j=0;j<timetables.length();j++)
					{
						JSONObject timetable = timetables.getJSONObject(j);
						String time = timetable.getString("ArrivalTime");
						time = normalizeTime(time);
						String trainType = "-";
						
						try
						{
							trainType = timetable.get("TrainType").toString();
						}catch(Exception e)
						{
							System.err.println("Cant find trainType: "+time);
						}
						times.add(time+"@"+trainType);
					}

					// Times are grouped per line@route@direction@weekdays, plus "@stationId" for
					// the per-station key. Repeated entries for the same key are merged into one
					// list.
					String routeDate = line+"@"+routeID+"@"+direction+"@"+weekdayStr;
					
					ArrayList list = (ArrayList) scheduleMap.get(routeDate+"@"+stopLocationID);
					if(list==null)
					{
						list = new ArrayList();
						list.addAll(times);
						scheduleMap.put(routeDate+"@"+stopLocationID, list);
					}
					else
					{
						list.addAll(times);
					}
					routeIDset.add(routeDate);
				}
			}

			Set keys = scheduleMap.keySet();

			for(Object key:keys)
			{
				ArrayList times = (ArrayList) scheduleMap.get(((String)key));
				// Sorting matters because the chaining takes the first qualifying time in list
				// order.
				Collections.sort(times,new StringOrderComparator3(this));
			}

			Set ss = scheduleMap.keySet();
			ArrayList sss = new ArrayList();
			sss.addAll(ss);
			Collections.sort(sss,new NaturalOrderComparator(this));
			
			StringBuilder sb = new StringBuilder();
			for(Object key:sss)
			{
				sb.append(key+"->"+scheduleMap.get(key)+"\n");
			}
			// bl.txt shows the lists before chaining. bl3.txt, written afterwards from the same
			// lists, shows only the times no departure consumed.
			FileUtil.writeFile("bl.txt", sb.toString());
			ArrayList routeDirWd = new ArrayList();
			routeDirWd.addAll(routeIDset);
			Collections.sort(routeDirWd,new LexicalComparator(this));
			{
				ArrayList routeDepDest = new ArrayList();
				ArrayList timeTableScheduleIds = new ArrayList();
				int totalRecords = 0;
				for(int i=0;i<routeDirWd.size();i++)
				{
					String routeKey = (String) routeDirWd.get(i);
					
					String[] parts = routeKey.split("@");
					
					String sline = parts[0];
					String sroute = parts[1];
					String sdir = parts[2];
					String sweekday = parts[3];
					
					ArrayList stations = (ArrayList) line2routeStations.get(sroute+"@"+sdir);
					HashSet visited = new HashSet();
					for(String station:(ArrayList<String>)stations)
					{
						if(visited.contains(station))
						{
							continue;
						}
						visited.add(station);
						ArrayList schedules = (ArrayList) scheduleMap.get(routeKey+"@"+station);
						if(schedules==null||schedules.size()==0) continue;
						
						// route2depdes has routeId@stationId only for trips starting at a route's
						// start station. Otherwise the direction's ends are used with the
						// departure replaced by this station's name: "X-Y" seen from station Z
						// becomes "Z-Y". With no name known, dest stays empty and the row gets no
						// optional field.
						String dest = (String) route2depdes.get(sroute+"@"+station);
						if(dest==null)
						{
							dest = (String) route2depdes.get(sroute+"^"+sdir);
							String[] ends = dest.split("-");
							
							String endName = (String) stopLocationNames.get(station);
							if (endName == null)
							{
								System.err.println("Can't find deptdest: "+sroute+"@"+station);
								dest = "";
							}
							else
							{
								dest = endName+"-"+ends[1];
							}
						}
						System.out.println(routeKey+" "+dest+" "+stations);
						
						HashMap stopsTime = new HashMap();
						
						// The departures are walked from a copy because the chaining below removes
						// matched times from the scheduleMap lists, including this station's own
						// list. Iterating that list directly would throw
						// ConcurrentModificationException.
						ArrayList schedules2 = new ArrayList();
						schedules2.addAll(schedules);
						
						// chain each departure through the following stations, taking the next matching time at each
						for(String time:(ArrayList<String>)schedules2)
						{
							String hhmm = time.split("@")[0];
							String lastDest = time.split("@")[1];
							HashSet visitedStops = new HashSet();
							int rank = 1;
							boolean found = false;
							boolean end= false;
							for(int i2=0;i2<stations.size();i2++)
							{
								String nextStop = (String)stations.get(i2);
								if(visitedStops.contains(nextStop))
								{
									continue;
								}
								visitedStops.add(nextStop);
								
								// Stations before the starting one only advance rank. Nothing is
								// emitted until the starting station is reached.
								end = nextStop.equals(station);
								if(end) found = true;
								if(!found)
								{
									rank++;
									continue;
								}
								
								ArrayList schedules3 = (ArrayList) scheduleMap.get(routeKey+"@"+nextStop);
								if(schedules3==null)
								{
									rank++;
									continue;
								}

								int j=0;
								String nextHhmm = null;
								while(j<schedules3.size())
								{
									String nextTime = ((String)schedules3.get(j));
									String candidate = nextTime.split("@")[0];
									if(lastDest.equals(nextTime.split("@")[1]))
									{
										// At the starting station a departure matches its own time
										// (>=). At every later station the time must be strictly
										// after the previous stop's time. Only entries with the
										// same TrainType value, the part after '@', are
										// considered.
										if(end&&candidate.compareTo(hhmm)>=0)
										{
											nextHhmm = candidate;
											// Removing the matched time uses it up, so a later
											// departure cannot claim the same train at this
											// station. The times left afterwards are what bl3.txt
											// lists.
											schedules3.remove(j);
											break;
										}
										if(!end&&candidate.compareTo(hhmm)>0)
										{
											nextHhmm = candidate;
											schedules3.remove(j);
											break;
										}
									}
									j+=1;
								}
								if(nextHhmm==null)
								{
									rank++;
									continue;
								}

								if(lcode.equals("tmr"))
								{
									String tmp = (String) tmrIdMap.get(nextStop);
									if(tmp!=null) nextStop = tmp;
								}

								// Each stop is encoded as rank*HH:MM*stationId, and stops are
								// joined with '@', e.g. "1*06:00*A1@2*06:03*A2". Rank counts every
								// distinct station on the route, so skipped stations leave gaps in
								// it.
								String stop = rank+"*"+nextHhmm+"*"+nextStop;
								String key = time;

								if(stopsTime.get(key)!=null)
								{
									stop=stopsTime.get(key)+"@"+stop;
								}

								stopsTime.put(key, stop);
								rank++;
								
								hhmm=nextHhmm;
								
							}
						}
						
						Set currentStops = stopsTime.keySet();
						ArrayList currentStops2 = new ArrayList();
						currentStops2.addAll(currentStops);
						Collections.sort(currentStops2,new TextComparator(this));
						
						
	
						for(String currentStop:(ArrayList<String>)currentStops2)
						{
							String st = (String) stopsTime.get(currentStop);
							String t = currentStop.split("@")[0];
							int numStops = st.split("@").length;
									
							String tmrUid = lcode+sline;
							if(lcode.equals("tmr"))
							{
								String tmp = (String) tmrIdMap.get(tmrUid);
								if(tmp!=null) tmrUid = tmp;
							}
							String optionalField = "";
							if(!dest.isEmpty()) optionalField="1"+"_"+dest;
							
							String newUniqueStr = (tmrUid+"^"+sdir+"^"+sweekday+"^"+t+"^"+dest);
							
							// Rows are keyed by uid^dir^weekday^time^dest. On a collision, the
							// trip with more stops keeps the original time and the other gets
							// offsetTime(t,1), so both remain as distinct rows.
							if(timeTableScheduleIds.contains(newUniqueStr))
							{
								
								int index = timeTableScheduleIds.indexOf(newUniqueStr);
								int oldCount = Integer.parseInt(((String)routeDepDest.get(index)).split("\\^")[2]);
								
								String newUid  = tmrUid;
								
								String newT = BusDataPreparer4.offsetTime(t,1);
								newUid+="^"+sdir+"^"+sweekday+"^"+newT+"^"+dest;
								if(numStops>oldCount)
								{
									// timeTableScheduleIds and routeDepDest are parallel lists
									// read by the same index when the inserts are written. This
									// relabels the earlier row, and the original id appended next
									// belongs to the row appended to routeDepDest below.
									timeTableScheduleIds.set(index,newUid);
									newUid = newUniqueStr;
								}
								timeTableScheduleIds.add(newUid);
								
							}
							else
							{
								timeTableScheduleIds.add(newUniqueStr);
							}
							// Stored as "1_dest^stops^count". Field 2 is read back for the
							// collision comparison and written twice into the insert.
							routeDepDest.add(optionalField+"^"+st+"^"+numStops);
							
							totalRecords+=1;
						}
					}
					
				}
			
				StringBuilder sb3 = new StringBuilder();
				for(Object key:sss)
				{
					sb3.append(key+"->"+scheduleMap.get(key)+"\n");
				}
				FileUtil.writeFile("bl3.txt", sb3.toString());
				
				for(int i=0;i<timeTableScheduleIds.size();i++)
				{
					
					String value = (String) timeTableScheduleIds.get(i);
					String[] ids = value.split("\\^");
					String value2 = (String) routeDepDest.get(i);
					
					String[] fields = value2.split("\\^");
					
					int storedStops = Integer.parseInt(fields[2]);
					sb2.append("insert into schedule3 values("+"'"+escapeSqlString(ids[0])+"','"+escapeSqlString(ids[1])+"','"+escapeSqlString(ids[2])+"','"+escapeSqlString(ids[3])+"','"+escapeSqlString(fields[0])+"','"+escapeSqlString(fields[1])+"','1',"+storedStops+","+storedStops+");\n");
					nuRecords+=1;
				}
				
				FileUtil.writeFile(outputFileName, sb2.toString());
				
				
				System.out.println("Totally "+totalRecords+" schedules");
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		System.out.println("New records: "+nuRecords);
	}
}
