package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.BikeDataFetcher;
import com.calretro.busquery.prepareData.BusDataLoader;
import com.calretro.busquery.prepareData.BusDataPreparer;
import com.calretro.busquery.prepareData.BusDataPreparer6;
import com.calretro.busquery.prepareData.WdcDownloader;
import com.calretro.busquery.prepareData.BusLocationService;
import com.calretro.busquery.prepareData.BusDataPreparer4;
import com.calretro.busquery.prepareData.FeedPreparer;
import com.calretro.busquery.prepareData.GetParkingLot;
import com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData;
import com.calretro.busquery.prepareData.PredictionClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

class NearbyQueryThread extends Thread
{
	final NearbyAPI api;
	String type;
	double lat;
	double lng;
	double radius;
	String pageToken;
	int maxResults;
	String keyword;
	String payload;
	public NearbyQueryThread(NearbyAPI instance, String keywordp, double latitude, double longtitude,
			String type, double radiusInMeter, String pageToken_, int maxResults, String payload_)
	{
		api = instance;
		this.type = type;
		lat = latitude;
		lng = longtitude;
		radius = radiusInMeter;
		pageToken = pageToken_;
		this.maxResults = maxResults;
		keyword = keywordp;
		payload = payload_;
	}

	@Override
	public void run()
	{
		// Clear the result first, so that a run that returns early or hits an IOException leaves
		// null for the caller instead of the previous query's result.
		api.nearbyQueryInfo = null;
		String url = null;
		try
		{
			// A special page token carries its own type as "SPTOKEN:type:pageToken". For example,
			// "SPTOKEN:bike:abc" runs as type "bike" with token "abc". Only the first colon
			// splits, so the token may hold colons. With no colon, type and token stay unchanged.
			if (pageToken != null && pageToken.startsWith("SPTOKEN:"))
			{
				final String SPTOKEN_STR = "SPTOKEN:";
				String s = pageToken.substring(SPTOKEN_STR.length()); //SPTOKEN:type:pageToken
				int pos = s.indexOf(":");
				if (pos >= 0)
				{
					type = s.substring(0, pos);
					pageToken = s.substring(pos + 1);
				}
			}
			// These city-specific camera sources answer the query and return before any URL is
			// built.
			if (type.equals("trafficcamera") && api.cityCode != null && api.cityCode.equals("sin"))
			{
				BusDataLoader helper = new BusDataLoader();
				api.nearbyQueryInfo = helper.getTrafficImages();
				return;
			}

			if (type.equals("trafficcamera") && api.cityCode != null && api.cityCode.equals("ttc"))
			{
				PredictionClient helper = new PredictionClient();
				api.nearbyQueryInfo = helper.fetchCameras();
				return;
			}


			if (type.equals("trafficcamera") && api.cityCode != null && api.cityCode.equals("lon"))
			{
				BusDataPreparer4 helper = new BusDataPreparer4();
				api.nearbyQueryInfo = helper.findNearbyCameras(lat, lng, payload, pageToken);
				return;
			}

            if (type.equals("trafficcamera") && api.cityCode != null && (
                    api.cityCode.equals("syd") || api.cityCode.equals("hkb") || api.cityCode.equals("tan")
                            || api.cityCode.equals("tch") || api.cityCode.equals("tpe") || api.cityCode.equals("ntp")
                            || api.cityCode.equals("ksn")))
			{
				GetTpeNtpTrafficImageData helper = new GetTpeNtpTrafficImageData();
				api.nearbyQueryInfo = helper.parseTrafficImage(payload);
				return;
			}

			if (type.equals("highwaycamera"))
			{
				GetTpeNtpTrafficImageData helper = new GetTpeNtpTrafficImageData();
				api.nearbyQueryInfo = helper.parseHighwayImage(payload);
				return;
			}

			if (NearbyAPI.isTourismGroup(type))
			{
				GetTpeNtpTrafficImageData helper = new GetTpeNtpTrafficImageData();
				api.nearbyQueryInfo = helper.parseNearbyAttraction(type, payload);
				return;
			}

			if (type.equals("TAIWANOIL"))
			{
				GetTpeNtpTrafficImageData helper = new GetTpeNtpTrafficImageData();
				api.nearbyQueryInfo = helper.parseOilData(payload);
				return;
			}

			if (type.equals("TWSUPERMART"))
			{
				GetTpeNtpTrafficImageData helper = new GetTpeNtpTrafficImageData();
				api.nearbyQueryInfo = helper.parseSuperMarket(payload);
				return;
			}

			// The URL is built from the type and token after any SPTOKEN rewrite. It is only
			// downloaded in the Google branch, but it is printed in debug mode for every branch.
			url = api.buildNearbySearchUrl(keyword, lat, lng, type, radius, pageToken, maxResults);

			if (api.DEBUG)
			{
				System.out.println(url);
				System.out.println("");
			}

			if (type.equalsIgnoreCase("speedcamera"))
			{
				if (NearbyAPI.speedCameraCache == null)
				{
					if (api.cityCode != null && api.cityCode.equals("sin"))
					{
						if (payload == null)
							return;
						BusDataLoader helper = new BusDataLoader();
						api.nearbyQueryInfo = helper.getSpeedCameras(payload);
						// The cache is filled only if it is still empty and the parse returned a
						// result. It stores a copy, so changes to the returned list do not reach
						// the cache. ArrayList.clone is shallow, so the NearbyInfo objects are
						// shared.
						if (NearbyAPI.speedCameraCache == null && api.nearbyQueryInfo != null)
						{
							@SuppressWarnings("unchecked") ArrayList<NearbyInfo> info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList
									.clone();
							NearbyAPI.speedCameraCache = info;
						}
					}
					else if (api.cityCode != null && api.cityCode.equals("cta"))
					{
						if (payload == null)
							return;
						BusDataPreparer helper = new BusDataPreparer();
						api.nearbyQueryInfo = helper.fetchCameraInfo(payload);
						if (NearbyAPI.speedCameraCache == null && api.nearbyQueryInfo != null)
						{
							@SuppressWarnings("unchecked") ArrayList<NearbyInfo> info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList
									.clone();
							NearbyAPI.speedCameraCache = info;
						}
					}
					else if (api.cityCode != null && api.cityCode.equals("lon"))
					{
						if (payload == null)
							return;
						BusDataPreparer4 helper = new BusDataPreparer4();
						api.nearbyQueryInfo = helper.parseCamerasSafe(payload);
						if (NearbyAPI.speedCameraCache == null && api.nearbyQueryInfo != null)
						{
							@SuppressWarnings("unchecked") ArrayList<NearbyInfo> info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList
									.clone();
							NearbyAPI.speedCameraCache = info;
						}
					}
					else if (api.cityCode != null && api.cityCode.equals("nyc"))
					{
						if (payload == null)
							return;
						BusDataPreparer6 helper = new BusDataPreparer6();
						api.nearbyQueryInfo = helper.parseNearbyQuerySafe(payload);
						if (NearbyAPI.speedCameraCache == null && api.nearbyQueryInfo != null)
						{
							@SuppressWarnings("unchecked") ArrayList<NearbyInfo> info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList
									.clone();
							NearbyAPI.speedCameraCache = info;
						}
					}
					else if (api.cityCode != null && api.cityCode.equals("wdc"))
					{
						if (payload == null)
							return;
						WdcDownloader helper = new WdcDownloader();
						api.nearbyQueryInfo = helper.tryParseNearby(payload);
						if (NearbyAPI.speedCameraCache == null && api.nearbyQueryInfo != null)
						{
							@SuppressWarnings("unchecked") ArrayList<NearbyInfo> info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList
									.clone();
							NearbyAPI.speedCameraCache = info;
						}
					}
					else
					{
						api.nearbyQueryInfo = api.parseSpeedCameraCsv(payload);
					}
				}
				else
				{
					// Cache hits return a fresh copy of the list, so the caller cannot alter the
					// cache.
					api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.speedCameraCache
							.clone());
				}
			}
			else if (type.equalsIgnoreCase("toilet"))
			{
				if (NearbyAPI.toiletCache == null)
				{
					api.nearbyQueryInfo = api.parseToiletCsv(payload);
				}
				else
				{
					api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.toiletCache
							.clone());
				}
			}
			else if (type.equalsIgnoreCase("TAXISTAND"))
			{
				if (NearbyAPI.taxiStandCache == null)
				{
					// Only Singapore fetches taxi stands. Other cities leave the result null.
					if (api.cityCode.equals("sin")) //normal Taxi Stand data
					{
						BusDataLoader helper = new BusDataLoader();
						api.nearbyQueryInfo = helper.getTaxiStands();
						if (api.nearbyQueryInfo != null)
						{
							@SuppressWarnings("unchecked") ArrayList<NearbyInfo> info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList
									.clone();
							NearbyAPI.taxiStandCache = info;
						}
					}
				}
				else
				{
					api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.taxiStandCache
							.clone());
				}
			}
			else if (type.equalsIgnoreCase("parkinglot"))
			{
				// Parking lots are fetched on every call. Unsupported cities return with a null
				// result and do not touch parkingLotCache.
				ArrayList<NearbyInfo> info = null;
				if (api.cityCode != null && api.cityCode.equals("sin"))
				{
					BusDataLoader helper = new BusDataLoader();
					api.nearbyQueryInfo = helper.getCarParks();
					if (api.nearbyQueryInfo == null)
						return;
					info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList.clone();
				}
				else if (api.cityCode != null && api.cityCode.equals("tpe"))
				{
					GetParkingLot helper = new GetParkingLot();
					api.nearbyQueryInfo = helper.parseParkingLotTpe(payload);
					if (api.nearbyQueryInfo == null)
						return;
					info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList.clone();
				}
				else if (api.cityCode != null && api.cityCode.equals("tao")) //Taoyuan
				{
					GetParkingLot helper = new GetParkingLot();
					api.nearbyQueryInfo = helper.parseTaoParkingLot();
					if (api.nearbyQueryInfo == null)
						return;
					info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList.clone();
				}
				else if (api.cityCode != null && api.cityCode.equals("ksn"))
				{
					GetParkingLot helper = new GetParkingLot();
					api.nearbyQueryInfo = helper.parseKsnParkingLot();
					if (api.nearbyQueryInfo == null)
						return;
					info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList.clone();
				}
				else
				{
					return;
				}
				NearbyAPI.parkingLotCache = info;
			}
			else if (type.equalsIgnoreCase("bike"))
			{
				boolean useCache = false;
				if (NearbyAPI.bikeCacheTime != null)
				{
					Date now = new Date();
					// Bike results are reused for 60000 ms, which is one minute.
					if (now.getTime() - NearbyAPI.bikeCacheTime.getTime() < 60000L)
					{
						useCache = true;
					}
				}
				//check if city is changed
				ArrayList<String> tryCities = new ArrayList<String>();
				if (api.cityCode.equals("cta")) //Chicago CTA
				{
					tryCities = new ArrayList<String>(Arrays.asList("cta"));
				}
				else if (NearbyAPI.isTaiwanCity(api.cityCode))
				{
					tryCities = api.getNearestCity(lat, lng, 3);
				}
				//drop the cache when the city list changed
				if (NearbyAPI.bikeCacheCity != null && !NearbyAPI.bikeCacheCity.equals(tryCities.toString()))
					useCache = false;
				// Singapore always refetches, because its payload is built from the current
				// position and radius.
				if (NearbyAPI.bikeCache == null || !useCache || api.cityCode.equals("sin"))
				{
					if (api.cityCode.equals("sin"))
					{
						// The radius is converted from metres to kilometres, so 500 becomes 0.5.
						payload = BusDataLoader.bikeParkingText(lat, lng, radius / 1000.0);
					}
					BikeDataFetcher dataFetcher = new BikeDataFetcher();
					// Realtime data is tried only outside Singapore and only when
					// bGetRealtimeMOTCBike is set.
					boolean tryRealtime = true;
					if (api.cityCode.equals("sin"))
						tryRealtime = false;
					if (NearbyAPI.bGetRealtimeMOTCBike == false) //not fetching Taiwan system
						tryRealtime = false;
					api.nearbyQueryInfo = dataFetcher.parseBikeData(payload, tryRealtime, tryCities);
					if (api.nearbyQueryInfo != null)
					{
						@SuppressWarnings("unchecked") ArrayList<NearbyInfo> info = (ArrayList<NearbyInfo>) api.nearbyQueryInfo.nearbyInfoList
								.clone();
						NearbyAPI.bikeCache = info;
						NearbyAPI.bikeCacheTime = new Date(); //update time
						NearbyAPI.bikeCacheCity = tryCities.toString(); //update city
					}
				}
				else
				{
					api.nearbyQueryInfo = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.bikeCache.clone());
				}
			}
			else if (type.equalsIgnoreCase("MASK"))
			{
				//not used
			}
			else if (type.equals("BusPosition"))
			{
				ArrayList<String> cities = new ArrayList<String>();
				String city;
				if (api.cityCode != null && api.cityCode.equals("nyc"))
				{
					city = "nyc";
					cities.add(city);
				}
				else if (api.cityCode != null && api.cityCode.equals("cta"))
				{
					// CTA carries the query position in the city string, for example
					// "cta,41.88,-87.63".
					city = "cta," + lat + "," + lng;//lat/lon
					cities.add(city);
				}
				else if (api.cityCode != null && api.cityCode.equals("edb")) //edinburgh
				{
					city = "edb";
					cities.add(city);
				}
				else if (api.cityCode != null && api.cityCode.equals("hon")) //honolulu
				{
					city = "hon";
					cities.add(city);
				}
				else if (api.cityCode != null && FeedPreparer.isRouteWithStops(api.cityCode)) //Route with stops
				{
					city = api.cityCode;
					cities.add(city);
				}
				else
				{
					// Other cities fall back to the nearest three cities to the query point.
					cities = api.getNearestCity(lat, lng, 3);
				}

				boolean useCache = false;
				if (NearbyAPI.busPositionCacheTime != null)
				{
					Date now = new Date();
					// The interval is in seconds. For example, 30 gives a cache lifetime of 30000
					// ms.
					if (now.getTime() - NearbyAPI.busPositionCacheTime.getTime() < NearbyAPI.busLocationUpdateInterval * 1000)
					{
						useCache = true;
					}
				}
				NearbyQueryInfo info;
				//fetch unless cached positions are fresh or payload is "0"
				if (NearbyAPI.busPositionCache == null || (!useCache && (payload == null || !payload.equals("0"))))
				{
					BusLocationService helper = new BusLocationService();
					// A null payload or "1" asks for offline data. Any other value asks for live
					// data.
					boolean offlineData = (payload == null || payload.equals("1")) ? true : false;
					info = helper.nearbyBuses(cities, offlineData);
					if (info != null)
					{
						// The cache list and its timestamp change together under NearbyAPI.lock,
						// and the read below takes the same lock.
						synchronized (NearbyAPI.lock)
						{
							NearbyAPI.busPositionCache = (ArrayList<NearbyInfo>) info.nearbyInfoList.clone();
							NearbyAPI.busPositionCacheTime = new Date();

							api.nearbyQueryInfo = info;
						}
					}
				}
				else
				{
					synchronized (NearbyAPI.lock)
					{
						info = new NearbyQueryInfo(null, (ArrayList<NearbyInfo>) NearbyAPI.busPositionCache.clone());
						api.nearbyQueryInfo = info;
					}
				}
			}
			else if (type.equalsIgnoreCase("luggage"))
			{
				//not used
			}
			else
			{
				//Google
				if (NearbyAPI.apiEnableFlag == false)
				{
					// When the API is disabled, the result is an empty list rather than null, so
					// callers see no places.
					api.nearbyQueryInfo = new NearbyQueryInfo(null, new ArrayList<NearbyInfo>());
				}
				else
				{
					String downloadText = api.downloadUrlText(url);
					api.nearbyQueryInfo = api.parseNearbySearchResult(downloadText);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
