package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusScheduleParser 
{
	public static final String BOM = "\ufeff";
	public static boolean appendStopSuffix = true;
	
	private static final String userAgent = "Mozilla/5.0";
	public boolean debug = false;
	
	public String pending = "";
	
	/**
	 * loadSchedules replaces routeCache and lock with the caller's objects.
	 */
	public HashMap routeCache = new HashMap();
	public Object lock = new Object();
	
	public String lastUrl = "";
	public String lastResponse = "";
	
	/**
	 * Shared by all instances; parseSchedule writes the hour offset of each city prefix here.
	 */
	public static HashMap timezoneByPrefix = new HashMap();
	
	/**
	 * "07:30" gives 450. Anything without exactly one ":" gives 99999999, and non-numeric parts
	 * throw.
	 */
	public static int parseMinutes(String hhmm)
	{
		String[] tokens = hhmm.split(":");
		if(tokens.length != 2) { return 99999999; }
		return (Integer.parseInt(tokens[0])*60 + Integer.parseInt(tokens[1]));
	}
	
	/**
	 * The string compare is right only for zero-padded "HH:mm". A later time1 puts time2 on the
	 * next day, so "23:50" to "00:10" gives 20.
	 */
	public static int minutesBetween(String time1, String time2)
	{
		int min1 = parseMinutes(time1);
		int min2 = parseMinutes(time2);
		if(time1.compareTo(time2) > 0)
		{
			min2 += 24*60;
		}
		return min2-min1;
	}
	
	/**
	 * Returns "t" of the last entry, or 0 for an empty list. An entry without an integer "t" stops
	 * the loop and keeps the value before it.
	 */
	public static int getLastTime(JSONArray scheduleList)
	{
		int last = 0;
		try
		{
			for(int i=0; i<scheduleList.length(); i++)
			{
				JSONObject schedule = (JSONObject) scheduleList.getJSONObject(i);
				last = schedule.getInt("t");
			}
		}
		catch(Exception ex)
		{
		}
		
		return last;
	}
	
	/**
	 * The first stop in list order whose id starts with prefix wins.
	 */
	public static StopInfo findStopByPrefix(ArrayList busStopList, String prefix)
	{
		if(busStopList == null) { return null; }
		try
		{
			for(StopInfo stopInfo : (ArrayList<StopInfo>) busStopList)
			{
				if(stopInfo.stopId.startsWith(prefix))
				{
					return stopInfo;
				}
			}
		}
		catch(Exception ex)
		{
		}
		
		return null;
	}

	public static StopInfo findStopByCodeAndDirection(ArrayList busStopList, String stopCode, String direction)
	{
		if(busStopList == null) { return null; }
		try
		{
			for(StopInfo stopInfo : (ArrayList<StopInfo>) busStopList)
			{
				// The three-character city prefix is dropped, and the code before "_" or before
				// "@" is compared; goBack must equal direction.
				String[] tokens = stopInfo.stopId.substring(3).split("_");
				if(tokens[0].equals(stopCode) && direction.equals(stopInfo.goBack))
				{
					return stopInfo;
				}
				tokens = stopInfo.stopId.substring(3).split("@");
				if(tokens[0].equals(stopCode) && direction.equals(stopInfo.goBack))
				{
					return stopInfo;
				}
			}
		}
		catch(Exception ex)
		{
		}
		
		return null;
		
	}
	
	private StopInfo findStopForTrip(ArrayList busStopList, ArrayList directionIdList, String direction, String stopCode)
	{
		for(StopInfo stopInfo : (ArrayList<StopInfo>) busStopList)
		{
			// 重複既度要跳過
			if(directionIdList.contains(stopInfo.goBack) == true && stopInfo.goBack.equals(direction) == false) { continue; }
			// "cta" stop ids separate the code with "@", others with "_".
			if(stopInfo.stopId.startsWith("cta"))
			{
				// chi
				if(stopInfo.stopId.substring(3).startsWith(stopCode+"@"))
				{
					return stopInfo;
				}
			}
			else
			{
				if(stopInfo.stopId.substring(3).startsWith(stopCode+"_"))
				{
					return stopInfo;
				}
			}
		}
		
		return null;
	}
	
	public static ArrayList parsePlatformStops(StopInfo targetStop)
	{
		ArrayList stopList = new ArrayList();
		try
		{
			if(targetStop.platform != null)
			{
				Pattern pattern = Pattern.compile(Pattern.quote("<!--@")+"(.*?)"+Pattern.quote("@-->"));
				Matcher matcher = pattern.matcher(targetStop.platform);
				while(matcher.find())
				{
					String output = matcher.group(1);
					String[] tokens = output.split("@");
					// Markers look like "<!--@a@b@c@-->". "b@c" is kept when there are at least
					// three parts and b contains no ":".
					if(tokens.length > 2 && tokens[1].contains(":") == false)
					{
						stopList.add(tokens[1]+"@"+tokens[2]);
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		return stopList;
	}
	
	/**
	 * Returns stopId@sequenceNo mapped to "times##platforms", with up to three comma-separated
	 * times and "@@"-separated platforms per stop. It also fills hasReverseTrip and dirIdCount per
	 * direction. Any failure before the per-route loop gives an empty map.
	 */
	private static HashMap parseSchedule(String routeNo, ArrayList busStopList, JSONArray routeList, HashMap hasReverseTrip, HashMap dirIdCount, HashMap routeVehicleMap, HashMap stopLocationHashMap)
	{
		HashMap scheduleMap = new HashMap();
		String prefix;
		int deltaT;
		HashMap vehicleStopTimes;
		
		try
		{
			// The first three characters are the city prefix; a shorter routeNo ends here with an
			// empty map.
			prefix = routeNo.substring(0, 3);
			deltaT = getLastTime(routeList);
			// Kept per prefix for getRouteStopTimes, which runs without the schedule.
			timezoneByPrefix.put(prefix, deltaT);
			vehicleStopTimes = FeedPreparer.getVehicleStopTimes(routeNo, routeVehicleMap, deltaT, buildTripDirectionMap(routeNo, routeList), stopLocationHashMap);
		}
		catch(Exception ex)
		{
			return scheduleMap;
		}
		
		// drop the stops that live vehicles have already passed
		try
		{
			// Pruning runs only when routeVehicleMap is still empty after getVehicleStopTimes, and
			// never for "hel" routes.
			if(routeVehicleMap == null || routeVehicleMap.size() == 0)
			{
				ArrayList tripHits = null;
				if(prefix.equals("hel") == false)
				{
					tripHits = FeedPreparer.getRouteVehicleLocations(routeNo, stopLocationHashMap, null);
				}
				
				if(tripHits != null)
				{
					ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeNo);
					tripLoop:
					for(Iterator iterator = tripHits.iterator(); iterator.hasNext();)
					{
						BusLocationInfo tripHit = (BusLocationInfo)(iterator.next());
						if(tripHit.stopId == null) { continue; }
						StopInfo currentStop = findStopByPrefix(stopList, tripHit.stopId);
						if(currentStop == null) { continue; }
						int tripSeq = currentStop.sequenceNo;
						
						HashMap vehicleTimes = (HashMap)(vehicleStopTimes.get(tripHit.tripId));
						if(vehicleTimes == null) { continue; }
						
						// Keys are collected first and removed after the loop, so the key set is
						// not changed while it is being iterated.
						ArrayList removeList = new ArrayList();
						for(Iterator vehicleIterator = vehicleTimes.keySet().iterator(); vehicleIterator.hasNext();)
						{
							String stopCode = (String)(vehicleIterator.next());
							try
							{
								StopInfo laterStop = findStopByPrefix(stopList, prefix+stopCode);
								// Drops stop codes whose stop comes before the vehicle's current
								// stop in the vehicle's direction; goBack must parse as an
								// integer.
								if(laterStop != null && laterStop.sequenceNo < tripSeq && tripHit.direction == Integer.parseInt(laterStop.goBack))
								{
									removeList.add(stopCode);	
								}
							}
							catch(Exception ex)
							{
								// A parse failure stops pruning for all remaining vehicles;
								// removals already applied for earlier vehicles stay.
								break tripLoop;
							}
						}
						
						for(Iterator removeIterator = removeList.iterator(); removeIterator.hasNext();)
						{
							String stopCode = (String)(removeIterator.next());
							vehicleTimes.remove(stopCode);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		
		try
		{
			for(int r=0; r<routeList.length(); r++)
			{
				JSONObject routeItem = routeList.getJSONObject(r);
				String route = routeItem.getString("r");
				if(route.equals(routeNo) == false) { continue; }
				
				int routeDir = routeItem.getInt("d");
				String directionId = routeDir+"";
				JSONArray scheduleList = routeItem.getJSONArray("s");
				
				// In updateEstimates, directions flagged with "l" == 1 get -1 estimates at stops
				// without a prediction.
				int isReverse = routeItem.getInt("l");
				if(isReverse == 1)
				{
					hasReverseTrip.put(directionId, 1);
				}
				
				int tripCount = 1;
				try
				{
					// An absent "hs" leaves the count at 1.
					tripCount = routeItem.getInt("hs");
				}
				catch(Exception ex)
				{
				}
				
				dirIdCount.put(directionId, tripCount);
				
				HashMap platformMap = new HashMap();
				try
				{
					JSONArray pts = routeItem.getJSONArray("p");
					for(int i=0; i<pts.length(); i++)
					{
						String str = pts.getString(i);
						String[] tokens = str.split("#");
						// Entries read "index#platform"; the first malformed entry ends reading of
						// the rest.
						platformMap.put(tokens[0], tokens[1]);
					}
				}
				catch(Exception ex)
				{
				}
				
				ArrayList tripList = new ArrayList();
				HashMap visitedCount = new HashMap();
				for(int i=0; i<scheduleList.length(); i++)
				{
					JSONObject scheduleItem = (JSONObject) scheduleList.getJSONObject(i);
					int sequence = scheduleItem.getInt("s");
					String tripId = scheduleItem.getString("i");
					JSONArray tl = scheduleItem.getJSONArray("t");
					ArrayList timeList = new ArrayList();
					ArrayList platformList = new ArrayList();
					JSONArray pts = scheduleItem.getJSONArray("p");
					for(int t=0; t<tl.length(); t++)
					{
						timeList.add(tl.getString(t));
						// An index missing from platformMap gives the text "null", which
						// updateEstimates tests for.
						String platformId = (String)(platformMap.get(""+(pts.getInt(t))));
						if(platformId == null) { platformId = "null"; }
						platformList.add(platformId);
					}
					
					TripSchedule tripSchedule = new TripSchedule(sequence, tripId, timeList, platformList);
					tripList.add(tripSchedule);
				}
				
				try
				{
					// drop timetable entries of trips that the live data already covers at this stop
					for(int i=0; i<tripList.size(); i++)
					{
						TripSchedule tripSchedule = (TripSchedule) tripList.get(i);
						for(int t=0; t<tripSchedule.times.size(); t++)
						{
							String platformTrip = (String)(tripSchedule.platforms.get(t));
							if(vehicleStopTimes.containsKey(platformTrip) == false) { continue; }
							HashMap vehicleTimes = (HashMap)(vehicleStopTimes.get(platformTrip));
							// An empty live map drops this timetable entry. After each removal t
							// steps back, so the entry shifted into index t is checked next.
							if(vehicleTimes.size() == 0)
							{
								tripSchedule.times.remove(t);
								tripSchedule.platforms.remove(t);
								t--;
							}
							for(Iterator vehicleIterator = vehicleTimes.keySet().iterator(); vehicleIterator.hasNext();)
							{
								String stopId = (String)(vehicleIterator.next());
								// tripId holds the stop code here; live stop ids start with it
								// followed by "_".
								if(stopId.startsWith(tripSchedule.tripId+"_"))
								{
									tripSchedule.times.remove(t);
									tripSchedule.platforms.remove(t);
									t--;
									break;
								}
							}
						}
					}
					
					// put the live times in front of the timetable
					for(int i=0; i<tripList.size(); i++)
					{
						TripSchedule tripSchedule = (TripSchedule) tripList.get(i);
						String stopCode = tripSchedule.tripId;
						
						for(Iterator iterator = vehicleStopTimes.keySet().iterator(); iterator.hasNext();)
						{
							String tripHit = (String)(iterator.next());
							HashMap vehicleTimes = (HashMap)(vehicleStopTimes.get(tripHit));
							for(Iterator vehicleIterator = vehicleTimes.keySet().iterator(); vehicleIterator.hasNext();)
							{
								String stopId = (String)(vehicleIterator.next());
								
								// Each vehicle trip adds at most one live time, at the front, for
								// the key stopCode_direction.
								if(stopId.equals(stopCode+"_"+directionId))
								{
									String timeStr = (String)(vehicleTimes.get(stopId));
									tripSchedule.times.add(0, timeStr);
									tripSchedule.platforms.add(0, tripHit);
									break;
								}
							}
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				for(int i=0; i<tripList.size(); i++)
				{
					TripSchedule tripSchedule = (TripSchedule) tripList.get(i);
					String timeStr = "";
					String platformStops = "";
					
					int sequence = tripSchedule.sequence;
					
					String stopCode = tripSchedule.tripId;
					
					ArrayList sortingList = new ArrayList();
					for(int t=0; t<tripSchedule.times.size(); t++)
					{
						String defaultTime = (String)(tripSchedule.times.get(t));
						String platformId = (String)(tripSchedule.platforms.get(t));
						// Joining time and platform keeps each pair together through the sort.
						sortingList.add(defaultTime+"##"+platformId);
					}
					Collections.sort(sortingList, new PlainStringComparator());
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String timezone;
					if(deltaT > 0)
					{
						// deltaT is used as whole hours: 8 gives "GMT+08:00", -5 gives "GMT-05:00"
						// and 0 gives "GMT-00:00".
						timezone = "GMT"+"+"+String.format("%02d", deltaT)+":"+"00";
					}
					else
					{
						timezone = "GMT"+"-"+String.format("%02d", (-deltaT))+":"+"00";
					}
					dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
					java.util.Date date = new Date();
					String currentTime = dateFormat.format(date);
					// In "yyyy-MM-dd HH:mm:ss", characters 11 to 13 are the hour and 11 to 16 are
					// "HH:mm".
					int hour = Integer.parseInt(currentTime.substring(11, 13));
					currentTime = currentTime.substring(11, 16);
					
					int addedCount = 0;
					for(int t=0; t<sortingList.size(); t++)
					{
						if(addedCount >= 3) { break; }
						try
						{
							String[] timeTextTokens = ((String)(sortingList.get(t))).split("##");
							String defaultTime = timeTextTokens[0];
							String platformId = timeTextTokens[1];
							
							// Live minute counts have no ":" and are always kept. A clock time
							// less than two hours from the current hour that is earlier than now
							// is skipped. At hour 23, "00:30" differs by 23 hours, so it stays
							// listed.
							if(defaultTime.contains(":"))
							{
								int arrivalHour = Integer.parseInt(defaultTime.substring(0, 2));
								int diffHour = arrivalHour - hour;
								if(diffHour < 0)
								{
									diffHour = -diffHour;
								}
								
								if(diffHour < 2)
								{
									// 過去既station
									if(defaultTime.compareTo(currentTime) < 0)
									{
										continue;
									}
								}
							}
							
							if(timeStr.isEmpty() == false)
							{
								timeStr += ",";
							}
							timeStr += defaultTime;
							if(platformStops.isEmpty() == false)
							{
								platformStops += "@@";
							}
							platformStops += platformId;
							addedCount++;
						}
						catch(Exception ex)
						{
						}
					}
					
					// A stop code seen again in this direction, as on a loop, gets a count suffix.
					// With direction 0, the second visit of "1234" looks up "1234_0_2".
					Integer times = (Integer)(visitedCount.get(stopCode));
					if(times == null) { times = 1; }
					else { times ++; }
					visitedCount.put(stopCode, times);
					
					String searchKey = stopCode+"_"+directionId;
					if(times > 1) { searchKey += "_"+times; }
					
					StopInfo stopInfo = findStopByPrefix(busStopList, prefix+searchKey);
					if(stopInfo == null)
					{
						// find from bus stops
						stopInfo = findStopByCodeAndDirection(busStopList, stopCode, directionId);
					}
					if(stopInfo == null) { continue; }
					// updateEstimates looks up this stopId@sequenceNo key.
					searchKey = stopInfo.stopId+"@"+stopInfo.sequenceNo;
					String prediction = timeStr+"##"+platformStops;
					scheduleMap.put(searchKey, prediction);
				}
			}
		}
		catch(Exception ex)
		{
			
		}

		return scheduleMap;
	}
	
	/**
	 * Maps the part after "#" in each "p" entry to that entry's direction "d" as text; a later
	 * entry with the same key overwrites.
	 */
	private static HashMap buildTripDirectionMap(String routeNo, JSONArray routeList)
	{
		HashMap tripDirMap = new HashMap();
		
		try
		{
			for(int r=0; r<routeList.length(); r++)
			{
				JSONObject routeItem = routeList.getJSONObject(r);
				String route = routeItem.getString("r");
				if(route.equals(routeNo) == false) { continue; }
				
				String routeDir = routeItem.get("d").toString();
				
				JSONArray stopPatternList = null;
				
				try
				{
					stopPatternList = routeItem.getJSONArray("p");
					for(int i=0; i<stopPatternList.length(); i++)
					{
						String pattern = stopPatternList.getString(i);
						String targetTrip = pattern.split("#")[1];
						tripDirMap.put(targetTrip, routeDir);
					}
				}
				catch(Exception ex)
				{
				}
			}
		}
		catch(Exception ex)
		{
		}
		
		return tripDirMap;
	}
	
	public static void main(String[] args)
	{
		String text = new BusScheduleParser().fetchSchedule("ctaLRed", "0", "cta30088", 1, 3, -1, null);
		System.out.println(text);
	}
	
	/**
	 * Matches stop ids by prefix; returns null when the list is null or nothing matches.
	 */
	public static Integer indexOfStop(ArrayList stopInfoList, String stopId)
	{
		try
		{
			if(stopInfoList == null) { return null; }
			for(int i=0; i<stopInfoList.size(); i++)
			{
				StopInfo stopInfo = (StopInfo) stopInfoList.get(i);
				if(stopInfo.stopId.startsWith(stopId))
				{
					return i;
				}
			}
		}
		catch(Exception ex)
		{
		}
		return null;
	}
	
	/**
	 * True only when the prefix is listed in cityCodes and its cityFlags entry is false.
	 */
	public static boolean isActiveCity(String stopId)
	{
		try
		{
			String prefix = stopId.substring(0, 3);
			for(int i=0; i<GtfsImporter.cityCodes.length; i++)
			{
				if(GtfsImporter.cityCodes[i].equals(prefix) && GtfsImporter.cityFlags[i] == false)
				{
					return true;
				}
			}
		}
		catch(Exception ex)
		{
		}
		return false;
	}
	
	public static boolean isSupportedCity(String stopId)
	{
		try
		{
			String prefix = stopId.substring(0, 3);
			for(int i=0; i<GtfsImporter.cityCodes.length; i++)
			{
				if(GtfsImporter.cityCodes[i].equals(prefix))
				{
					return true;
				}
			}
		}
		catch(Exception ex)
		{
		}
		return false;
	}
		
	public String fetchSchedule(String routeNo, String directionId, String staId, int sequence, int timeout, int maxTime, String platformStop)
	{
		if(routeNo.startsWith("ctaL"))
		{
			// rail routes are queried without the "L"
			routeNo = routeNo.substring(0, 3)+routeNo.substring(4);
		}
		String text = "";
		String urlRouteNo = URLEncoder.encode(routeNo);
		
		String stationIdUrl = URLEncoder.encode(staId);
		
		java.util.Date currentDate = new java.util.Date();
		String time = "&ts="+String.format("%02d", currentDate.getHours())+":"+String.format("%02d", currentDate.getMinutes());
		String tempPlatformId = "";
		
		// For platformStop "a@b", a is used for highlighting (an empty a means none) and b is
		// appended to the URL as it stands.
		if(platformStop != null)
		{
			String[] tokens = platformStop.split("@");
			if(tokens.length > 1) { tempPlatformId = tokens[1]; }
			platformStop = tokens[0];
			if(platformStop.isEmpty())
			{
				platformStop = null;
			}
		}
    	String token = BusDataClient.getTokenParam();

		text = Type2Downloader.downloadText(Type2Downloader.buildUrl(ApiEndpoints.currentHost()+BusDataClient.getPathSegmentOne()+"zz*getBusScheduleGFTS"+BusDataClient.getPathSegmentTwo())+"?routeid="+urlRouteNo+"&stopid="+stationIdUrl+"&direction="+directionId+"&stopseq="+sequence+"&version=3.0"+time+token+tempPlatformId, timeout);
		
		// Returns "" when the download fails or the reply is not a JSON array.
		if(text == null) { return ""; }

		JSONArray routeList = null;
		
		try
		{
			routeList = new JSONArray(text);
		}
		catch(Exception ex)
		{
		}
		
		if(routeList == null)
		{
			return "";
		}
		
		text = formatScheduleHtml(routeNo, directionId, staId, routeList, maxTime, platformStop);
		return text;
	}

	/**
	 * maxTime -1 returns the times as a plain comma list; otherwise the result is HTML with
	 * maxTime times per row. The current time uses the offset from getLastTime, or the local clock
	 * if that fails.
	 */
	public String formatScheduleHtml(String urlRouteNo, String directionId, String stationIdUrl, JSONArray routeList, int maxTime, String platformStop)
	{
		String text = "";
		
		try
		{
			java.util.Date currentDate = new java.util.Date();
			String currentTime = String.format("%02d", currentDate.getHours())+":"+String.format("%02d", currentDate.getMinutes());
			
			try
			{
				int deltaT = getLastTime(routeList);
				String timezone = "GMT";
				
				if(deltaT > 0)
				{
					timezone += "+";
					timezone += String.format("%02d", deltaT);
					timezone += ":00";
				}
				else
				{
					timezone += "-";
					timezone += String.format("%02d", (-deltaT));
					timezone += ":00";
				}
				
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
				currentTime = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))+":"+String.format("%02d", cal.get(Calendar.MINUTE));
			}
			catch(Exception ex)
			{
			}
			
			// the schedule lists stops without the city prefix
			String stopCode = stationIdUrl.substring(3);
			
			for(int r=0; r<routeList.length(); r++)
			{
				JSONObject routeItem = routeList.getJSONObject(r);
				String route = routeItem.getString("r");
				if(route.equals(urlRouteNo) == false) { continue; }
				
				String routeDir = new Integer(routeItem.getInt("d")).toString();
				// A null directionId accepts every direction.
				if(directionId != null && routeDir.equals(directionId) == false) { continue; }
				
				JSONArray schedules = routeItem.getJSONArray("s");
				
				for(int i=0; i<schedules.length(); i++)
				{
					JSONObject schedule = (JSONObject) schedules.getJSONObject(i);
					if(schedule.getString("i").equals(stopCode) == false) { continue; }
					JSONArray timings = schedule.getJSONArray("t");
					
					int count = 0;
					StringBuilder countdownSBuilder = new StringBuilder();
					countdownSBuilder.append("<font color=#ff0000><u><b>Scheduled Timetables</b></u></font><br>");
					StringBuilder scheduleSB = new StringBuilder();
					boolean firstArrival = true;
					
					for(int t=0; t<timings.length(); t++)
					{
						if(count > 0)
						{
							countdownSBuilder.append("&emsp;");
						}
						String timeStr = timings.getString(t);
						if(maxTime == -1)
						{
							if(scheduleSB.toString().isEmpty() == false)
							{
								scheduleSB.append(",");
							}
							scheduleSB.append(timeStr);
							continue;
						}
						else
						{
							// With no platformStop, past times get #0000aa, the first upcoming
							// time red and the rest blue. Otherwise only the time equal to
							// platformStop is red.
							if(platformStop == null)
							{
								// for normal stops
								if(timeStr.compareTo(currentTime) < 0)
								{
									countdownSBuilder.append("<font color=#0000aa>"+timeStr+"</font>");
								}
								else
								{
									if(firstArrival == true)
									{
										countdownSBuilder.append("<font color=#ff0000>"+timeStr+"</font>");
										firstArrival = false;
									}
									else
									{
										countdownSBuilder.append("<font color=#0000ff>"+timeStr+"</font>");
									}
								}
							}
							else
							{
								if(platformStop.equals(timeStr))
								{
									countdownSBuilder.append("<font color=#ff0000>"+timeStr+"</font>");
								}
								else
								{
									countdownSBuilder.append("<font color=#0000ff>"+timeStr+"</font>");
								}
							}
						}
						
						count++;
						
						// maxTime 0 never starts a new row, because count is at least 1 here.
						if(count == maxTime)
						{
							countdownSBuilder.append("<br>");
							count = 0;
						}
					}
					
					// If several schedule entries match the stop, the last one's text is returned.
					if(maxTime == -1)
					{
						text = scheduleSB.toString();
					}
					else
					{
						text = countdownSBuilder.toString();
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		
		return text;
	}
	
	/**
	 * Uses the first field of the index-th marker as the stop id; an index past the last marker
	 * gives an empty map.
	 */
	public HashMap getPlatformTimes(StopInfo targetStop, int index)
	{
		HashMap scheduleMap = new HashMap();
		try
		{
			String stopId = "";
			
			Pattern pattern = Pattern.compile(Pattern.quote("<!--@")+"(.*?)"+Pattern.quote("@-->"));
			Matcher matcher = pattern.matcher(targetStop.platform);
			int count = 0;
			while(matcher.find())
			{
				if(count == index)
				{
					String output = matcher.group(1);
					String[] tokens = output.split("@");
					stopId = tokens[0];
					break;
				}
				count ++;
			}
			
			if(stopId.isEmpty() == false)
			{
				scheduleMap = getRouteStopTimes(targetStop.routeId, stopId);
			}
			
		}
		catch(Exception ex)
		{
		}
		return scheduleMap;
	}
	
	/**
	 * Returns stop id mapped to whole minutes after the reference stop. It also adds a "timezone"
	 * entry that defaults to 8 and takes the last "tz" seen.
	 */
	public HashMap computeStopMinutes(ArrayList stopList, JSONArray busLocationList)
	{
		HashMap travelTimeHashMap = new HashMap();
		if(busLocationList == null) { return travelTimeHashMap; }
		try
		{
			ArrayList validDirectionList = new ArrayList();
			for(int r=0; r<busLocationList.length(); r++)
			{
				JSONObject routeItem = busLocationList.getJSONObject(r);
				String directionId = routeItem.get("d").toString();
				JSONArray schedules = routeItem.getJSONArray("s");
				
				if(schedules != null && schedules.length() > 0)
				{
					validDirectionList.add(directionId);
				}
			}
			
			String firstStopArrivalTime = "";
			int timezone = 8;
			
			for(int r=0; r<busLocationList.length(); r++)
			{
				JSONObject routeItem = busLocationList.getJSONObject(r);
				String directionId = routeItem.get("d").toString();
				JSONArray schedules = routeItem.getJSONArray("s");
				String routeId = routeItem.getString("r");
				
				if(routeItem.has("tz"))
				{
					timezone = Integer.parseInt((routeItem.get("tz")).toString());
				}
				
				// 重複既車次包含咗兩次
				HashSet visitedStops = new HashSet();
				
				for(int i=0; i<schedules.length(); i++)
				{
					JSONObject schedule;
					String sequence;
					try
					{
						schedule = (JSONObject) schedules.getJSONObject(i);
						sequence = schedule.get("s").toString();
					}
					catch(Exception ex)
					{
						continue;
					}
					
					String stopCode = "";
					try
					{
						stopCode = schedule.getString("i");
					}
					catch(Exception ex)
					{
						continue;
					}
					
					try
					{
						// "nyc" codes are stored with an "MTA_" prefix.
						if(routeId.startsWith("nyc"))
						{
							stopCode = "MTA_"+stopCode;
						}
						
						String arrivalTime = schedule.getString("t");
						StopInfo stop = findStopForTrip(stopList, validDirectionList, directionId, stopCode);
						// A stop is counted only once per direction entry, and its first time
						// wins.
						if(stop == null || visitedStops.contains(stop.stopId)) { continue; }
						
						visitedStops.add(stop.stopId);
						
						// The reference time is reset at sequence "1" and otherwise carries over
						// between direction entries.
						if(sequence.equals("1") || firstStopArrivalTime.isEmpty())
						{
							firstStopArrivalTime = arrivalTime;
						}
						
						if(firstStopArrivalTime.isEmpty() == false)
						{
							// From "23:50" to "00:05" gives 900 s, which is 15 minutes.
							int secondsOfGoing = secondsUntil(firstStopArrivalTime, arrivalTime);
							int minutesOfGoing = secondsOfGoing/60;
							travelTimeHashMap.put(stop.stopId, minutesOfGoing);
						}
					}
					catch(Exception ex)
					{
						
					}
				}
			}
			
			// include timezone
			travelTimeHashMap.put("timezone", timezone);
			return travelTimeHashMap;
			
		}
		catch(Exception ex)
		{
			return travelTimeHashMap;
		}
	}
	
	private int secondsUntil(String time1, String time2)
	{
		try
		{
			// Seconds are cut off, so "08:15:30" becomes "08:15". A negative difference wraps to
			// the next day.
			if(time1.length() > 5) { time1 = time1.substring(0, 5); }
			if(time2.length() > 5) { time2 = time2.substring(0, 5); }
			
			int min1 = toMinutesOfDay(time1);
			int min2 = toMinutesOfDay(time2);
			int minuteDiff = min2-min1;
			// next day
			if(minuteDiff < 0)
			{
				minuteDiff += 24*60;
			}
			return 60*minuteDiff;
		}
		catch(Exception ex)
		{
			return 0;
		}
	}
	
	private int toMinutesOfDay(String hhmm)
	{
		try
		{
			String[] tokens = hhmm.split(":");
			if(tokens.length == 2)
			{
				int value = Integer.parseInt(tokens[0])*60 + Integer.parseInt(tokens[1]);
				return value;
			}
		}
		catch(Exception ex)
		{
			
		}
		// Anything that is not "HH:mm" counts as midnight.
		return 0;
	}
	
	public boolean updateEstimates(String routeNoPrefix, String routeNo, JSONArray busLocationList)
	{
		try
		{
			ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeNo);
			HashMap hasReverseTrip = new HashMap();
			HashMap dirIdCount = new HashMap();
			
			long lastStartTime = System.currentTimeMillis();
			
			HashMap routeVehicleMap = new HashMap();
			HashMap stopLocationHashMap = new HashMap();
			HashMap allSchedules = parseSchedule(routeNo, stopList, busLocationList, hasReverseTrip, dirIdCount, routeVehicleMap, stopLocationHashMap);
			
			long currentTime = System.currentTimeMillis();
			if(debug)
			{
				System.out.println("Total ParseBusScheduleInsied: "+(currentTime-lastStartTime));
			}
			
			lastStartTime = System.currentTimeMillis();
			
			HashMap tripDirections = new HashMap();
			
			// Vehicle data from parseSchedule is used for "hel" routes, when it has entries, or
			// for special feeds; otherwise trips come from getTripDirections.
			if(routeNoPrefix.equals("hel") || routeVehicleMap.size() > 0)
			{
				tripDirections = routeVehicleMap;
			}
			else
			{
				tripDirections = FeedPreparer.getTripDirections(routeNo, stopLocationHashMap);
			}
			if(FeedPreparer.isSpecialFeed(routeNo))
			{
				tripDirections = routeVehicleMap;
			}
			
			currentTime = System.currentTimeMillis();
			if(debug)
			{
				System.out.println("downloadGTFSRouteVehicle: "+(currentTime-lastStartTime));
			}
			
			HashMap stopTimetable = new HashMap();
			
			EstimateTimeInfo.clear(routeNo);
			
			String lastStopId = "";
			for(Iterator iterator = stopList.iterator(); iterator.hasNext();)
			{
				StopInfo info = (StopInfo) iterator.next();
				String prediction = (String)(allSchedules.get(info.stopId+"@"+info.sequenceNo));
				
				if(prediction == null)
				{
					Integer times = (Integer)(dirIdCount.get(info.goBack));
					// Stops without a prediction get -1 only in directions with "hs" 0 or the
					// reverse flag; other stops get no entry.
					if(times != null && times == 0)
					{
						EstimateTimeInfo.insertSingaporeEstimateTime(routeNo, info.stopId, "", "", "", -1, null);
					}
					else if(hasReverseTrip.get(info.goBack) != null)
					{
						// 營運時間沒這一個
						EstimateTimeInfo.insertSingaporeEstimateTime(routeNo, info.stopId, "", "", "", -1, null);
					}
					continue;
				}
				
				String[] tokens = prediction.split("##");
				
				// An entry without times is "##", which splits to an empty array and is skipped.
				// Otherwise parseSchedule added a platform with every time, so both parts exist.
				if(tokens.length == 0) 
				{
					continue;
				}
				String timetable = tokens[0];
				String platformIdText = tokens[1];
				String[] platformIdTextTokens = platformIdText.split("@@");
				
				String stopId = info.stopId;
				HashSet directionIdList = (HashSet)(tripDirections.get(stopId));
				String leftPanel = "";
				// At sequence 1, or without a trip set, leftPanel is filled later from the first
				// arrival's trip. Otherwise it lists up to three trip ids, one per line.
				if(info.sequenceNo == 1 || directionIdList == null) { }
				else
				{
					int numOfTrip = 0;
					for(Iterator tripIterator = directionIdList.iterator(); tripIterator.hasNext();)
					{
						String tripId = (String)(tripIterator.next());
						if(leftPanel.isEmpty() == false)
						{
							leftPanel += "\n";
						}
						leftPanel += tripId;
						numOfTrip ++;
						if(numOfTrip == 3) { break; }
					}
				}
				
				String[] realTimeTokens = timetable.split(",");
				
				String panelContent = "";
				String suffixPanel = "";
				int firstArrivalTime = -1;
				String keyTime = "";
				
				for(int i=0; i<realTimeTokens.length; i++)
				{
					// Platform tokens line up by index with the times.
					String realTimeToken = platformIdTextTokens[i];
					String endTime = realTimeTokens[i];
					
					if((i == 0 && info.sequenceNo == 1 && directionIdList != null))
					{
						try
						{
							String tripId = (String)(stopLocationHashMap.get(realTimeToken));
							if(realTimeToken.equals("null") == false && tripId != null && tripId.equals("null") == false)
							{
								if(directionIdList.contains(tripId))
								{
									leftPanel += tripId;
								}
							}
						}
						catch(Exception ex)
						{
						}
					}
					
					// seconds until arrival, or a negative status code
					int arrivalTime;
					// "-3" is tested before ":", so it takes precedence. A plain number is
					// minutes, so "5" gives 300 s. A clock time keeps its text with -98, and
					// anything else gives -1 with blank text.
					if(endTime.contains("-3"))
					{
						endTime = "";
						arrivalTime = -3;
					}
					else if(endTime.contains(":"))
					{
						arrivalTime = -98;
					}
					else
					{
						try
						{
							arrivalTime = Integer.parseInt(endTime)*60;
							endTime = "";
						}
						catch(Exception ex)
						{
							endTime = "";
							arrivalTime = -1;
						}
						
					}
					
					String firstChar = i==0?"<big><big>":"";
					String lastChar = i==0?"</big></big>":"";
					
					if(i == 0)
					{
						firstArrivalTime = arrivalTime;
						keyTime = endTime;
					}
					
					if(panelContent.isEmpty() == false)
					{
						panelContent += "<br>";
					}
					
					String waitingTime = "-";
					try
					{
						waitingTime = (String)(stopLocationHashMap.get(realTimeToken));
						if(waitingTime == null)
						{
							waitingTime = "-";
						}
						waitingTime = waitingTime.isEmpty()?"-":waitingTime;
					}
					catch(Exception ex)
					{
						waitingTime = "-";
					}
					
					// parsePlatformStops and getPlatformTimes read this marker back. arrivalTime
					// is a multiple of 60 here, so the division is exact.
					String marker = "<!--@"+realTimeToken+"@"+(arrivalTime>=0?Integer.valueOf(arrivalTime/60):endTime)+"@"+waitingTime+"@-->";
					
					if(i > 0)
					{
						if(suffixPanel.isEmpty() == false)
						{
							suffixPanel += "@@";
						}
						// Later arrivals build text such as "xxx@7@@xxx@12": each adds "xxx@" and
						// then its minutes or text, joined by "@@".
						suffixPanel += "xxx@";
					}
					
					if(arrivalTime >= 0)
					{
						panelContent += "<font color=\"#99ff99\">● "+marker+"</font><b><font color=\"#0000aa\">"+firstChar+Math.round((double)arrivalTime/60.0)+lastChar+" min</font></b>";
						
						if(i > 0)
						{
							suffixPanel += Math.round((double)arrivalTime/60.0);
						}
					}
					else
					{
						panelContent += "<font color=\"#99ff99\">● "+marker+"</font><b><font color=\"#0000aa\">"+firstChar+endTime+lastChar+"</font></b>";
						
						if(i > 0)
						{
							suffixPanel += endTime;
						}
					}
				}
				
				String suffixText = "";
				if(appendStopSuffix && suffixPanel.isEmpty() == false)
				{
					String prefixPanel = leftPanel;
					if(prefixPanel.isEmpty()) { prefixPanel = "null"; }
					// Gives "trips<>suffixPanel", with "null" when there are no trips.
					suffixText = prefixPanel+"<>"+suffixPanel;
				}
				else
				{
					suffixText = leftPanel;
				}
				EstimateTimeInfo.insertSingaporeEstimateTime(routeNo, stopId, suffixText, keyTime, keyTime, firstArrivalTime, panelContent);
				
				if(leftPanel.isEmpty() == false)
				{
					stopTimetable.put(stopId, leftPanel);
					if(debug)
					{
						System.out.println(stopId+" "+leftPanel);
					}
					// lastStopId holds trip text, which is passed on to following stops that have
					// none.
					lastStopId = leftPanel;
				}
				else if(lastStopId.isEmpty() == false)
				{
					// reuse the trips of the previous stop
					stopTimetable.put(stopId, lastStopId);
					if(debug)
					{
						System.out.println(stopId+" "+lastStopId);
					}
				}
				
			}
			
			EstimateTimeInfo.clearEstimatePlateNum(routeNo);
			EstimateTimeInfo.setEstimatePlateNum(routeNo, stopTimetable);
			
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	public boolean loadSchedules(String routeNoList, HashMap routeCache, Object lock, int timeoutLimit)
	{
		this.routeCache = routeCache;
		this.lock = lock;
		FeedPreparer.verbose = debug;
		
		// routeNoList is "@"-separated, and the prefix comes from the first route. The timeout
		// grows by 3000 ms per route, so two routes give 10000.
		String routeNoPrefix = routeNoList.substring(0, 3);
		String[] routeNos = routeNoList.split("@");
		
		StringBuilder sb = new StringBuilder();
		StringBuilder sbSpecial = new StringBuilder();
		int timeout = 4000;
		for(String index : routeNos)
		{
			if(sb.toString().isEmpty() == false)
			{
				sb.append(",");
			}
			sb.append(index);
			
			if(FeedPreparer.isSpecialFeed(index))
			{
				String cityPrefix = getRouteStopPrefixes(index);
				if(sbSpecial.toString().isEmpty() == false)
				{
					sbSpecial.append(",");
				}
				sbSpecial.append(cityPrefix);
			}
			
			timeout += 3000;
		}
		String url = URLEncoder.encode(sb.toString());
		java.util.Date currentDate = new java.util.Date();
		String time = "&ts="+String.format("%02d", currentDate.getHours())+":"+String.format("%02d", currentDate.getMinutes());
		
    	String token = BusDataClient.getTokenParam();
    	String requestUrl = Type2Downloader.buildUrl(ApiEndpoints.currentHost()+BusDataClient.getPathSegmentOne()+"zz*getBusScheduleGFTS"+BusDataClient.getPathSegmentTwo())+"?routeid="+url+"&version=3.0"+time+token+"&lastbusstatus=1";
		String data = Type2Downloader.downloadText(requestUrl, timeoutLimit, timeout);
		
		if(data == null) { return false; }
		
		if(debug)
		{
			lastUrl = requestUrl;
			lastResponse = data;
		}
		
		JSONArray busLocationList = null;
		
		try
		{
			busLocationList = new JSONArray(data);
		}
		catch(Exception ex)
		{
		}
		
		if(busLocationList == null)
		{
			return false;
		}
		
		boolean noError = true;
		for(String routeNo : routeNos)
		{
			
			if(updateEstimates(routeNoPrefix, routeNo, busLocationList) == false)
			{
				noError = false;
			}
		}
		
		// Routes are marked fetched even when updateEstimates failed for them.
		if(this.routeCache == null || this.lock == null) { return noError; }
		
		for (String routeNo : routeNos)
		{
			markRouteFetched(routeNo);
		}
		
		return noError;
	}
	
	/**
	 * Returns the code of the lowest-sequence stop of each direction as "code0_code1"; a direction
	 * without stops shows as "null".
	 */
	public String getRouteStopPrefixes(String routeNo)
	{
		try
		{
			ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeNo);
			
			int first1Sequence = 99999;
			int first0Sequence = 99999;
			String prefix0 = null;
			String prefix1 = null;
			
			for(StopInfo stop : (ArrayList<StopInfo>) stopList)
			{
				if(stop.goBack.equals("0") && stop.sequenceNo < first0Sequence)
				{
					first0Sequence = stop.sequenceNo;
					prefix0 = stop.stopId.substring(3).split("_")[0];
				}
				
				else if(stop.goBack.equals("1") && stop.sequenceNo < first1Sequence)
				{
					first1Sequence = stop.sequenceNo;
					prefix1 = stop.stopId.substring(3).split("_")[0];
				}
			}
			
			return prefix0+"_"+prefix1;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	/**
	 * Runs the task on its own thread but waits with no time limit; a failing task gives null.
	 */
	public HashMap fetchPlatformTimes(StopInfo stop, int platformIndex)
	{
		ExecutorService executor = Executors.newFixedThreadPool(1);
		PlatformTimesTask runnable = new PlatformTimesTask(this, stop, platformIndex);
		Future future = executor.submit(runnable);
		HashMap value = null;
		try
		{
			value = (HashMap)(future.get());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		executor.shutdown();
		return value;
	}
	
	/**
	 * Stops with a plate estimate keep it. Later stops in the same direction are extrapolated from
	 * the last of them using the schedule's travel minutes.
	 */
	public HashMap estimateRemainingTimes(String routeId, String selectedPlateNum)
	{
		HashMap remainingTimes = new HashMap();
		try
		{
			String goBack = "";
			
			new DownloadEstimateTime().downloadArrivalTimeKernel(routeId, "", true);
			HashMap targetTimetable = null;
			if(debug)
			{
				EstimateTimeInfo.printEstimateTime();
			}
			
			targetTimetable = EstimateTimeInfo.getPlateNumEstimateTime(routeId, selectedPlateNum);
			
			ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
			Integer lastTravelTime = null;
			int lastArrivalTime = 0;
			int lastStopIndex = -1;
			
			HashMap scheduleSeconds = computeStopMinutes(stopList, BusQueryFacade.getBusSchedule2(new String[] { routeId }));
			if(debug)
			{
				System.out.println(scheduleSeconds);
			}
			
			for(int i=0; i<stopList.size(); i++)
			{
				StopInfo stopInfo = (StopInfo) stopList.get(i);
				if(targetTimetable.containsKey(stopInfo.stopId))
				{
					lastArrivalTime = (Integer)(targetTimetable.get(stopInfo.stopId));
					remainingTimes.put(stopInfo.stopId, lastArrivalTime);
					
					if(debug)
					{
						System.out.println(stopInfo.sequenceNo+" "+stopInfo.stopId+" "+stopInfo.name()+" "+lastArrivalTime/60);
					}
					
					// later stations can use travel time to calculate arrival time
					lastTravelTime = (Integer)(scheduleSeconds.get(stopInfo.stopId));
					goBack = stopInfo.goBack;
					lastStopIndex = i;
				}

			}
			
			if(debug)
			{
				System.out.println("LastTravelTime: "+lastTravelTime+" , lastArrivalTime: "+lastArrivalTime);
			}
			
			if(lastStopIndex == -1 || lastTravelTime == null) { return remainingTimes; }
			for(int i=lastStopIndex+1; i<stopList.size(); i++)
			{
				StopInfo stopInfo = (StopInfo) stopList.get(i);
				if(stopInfo.goBack.equals(goBack) == false) { continue; }
				Integer currentTravelTime = (Integer)(scheduleSeconds.get(stopInfo.stopId)); 
				if(currentTravelTime == null) { continue; }
				
				// For example, 300 s at a stop 10 minutes into the trip and a next stop at 18
				// minutes give 18 - 10 + 5 = 13 minutes, stored as 780 s.
				int usefulService = lastArrivalTime/60;
				int estTime = currentTravelTime-lastTravelTime+usefulService;
				remainingTimes.put(stopInfo.stopId, estTime*60);
				if(debug)
				{
					System.out.println("USETRAVELTIME:"+stopInfo.sequenceNo+" "+stopInfo.stopId+" "+stopInfo.name()+" "+estTime);
				}
			}
			
			return remainingTimes;
		}
		catch(Exception ex)
		{
			return remainingTimes;
		}
	}
	
	public HashMap fetchRemainingTimes(String routeId, String selectedPlateNum)
	{
		ExecutorService executor = Executors.newFixedThreadPool(1);
		EstimateTask runnable = new EstimateTask(this, routeId, selectedPlateNum);
		Future future = executor.submit(runnable);
		HashMap value = null;
		try
		{
			value = (HashMap)(future.get());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		executor.shutdown();
		return value;
	}
	
	/**
	 * Only routes already in routeCache are set to 1; others are not added. lock must be the
	 * object the other cache users synchronize on.
	 */
	public void markRouteFetched(String routeNo)
	{
		synchronized(lock)
		{
			Integer status = ((Integer)(routeCache.get(routeNo)));
			if(status != null)
			{
				// ready
				routeCache.put(routeNo, 1);
			}
		}
	}

	public HashMap getRouteStopTimes(String routeId, String stopId)
	{
		HashMap scheduleMap = new HashMap();
		
		try
		{
			String prefix = routeId.substring(0, 3);
			
			// Without an offset stored by parseSchedule for this prefix, 1 is used.
			Integer t = (Integer)(timezoneByPrefix.get(prefix));
			if(t == null) { t = 1; }
			
			HashMap vehicleStopTimes = FeedPreparer.getVehicleStopTimes(routeId, new HashMap(), t, null, new HashMap());
			HashMap stopTimeMap = (HashMap)(vehicleStopTimes.get(stopId));

			if(stopTimeMap == null)
			{
				return scheduleMap;
			}
			for(Iterator tripIterator = stopTimeMap.keySet().iterator(); tripIterator.hasNext();)
			{
				String trip = (String)(tripIterator.next());
				String timeStr = (String)(stopTimeMap.get(trip));
				try
				{
					// Minute values become seconds keyed by prefix + trip; non-numeric values are
					// dropped.
					int time = Integer.parseInt(timeStr);
					scheduleMap.put(prefix+trip, time*60);
				}
				catch(Exception ex)
				{
				}
			}
			
		}
		catch(Exception ex)
		{
			return scheduleMap;
		}
		return scheduleMap;
	}
	
}
