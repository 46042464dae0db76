package com.calretro.busquerysystematl.traininfo;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.train.FlightInfo;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter for rail and flight schedules. mTrailType sets the mode: any type containing "air"
 * is treated as flights, with their own layouts, sort order and realtime merge. A transfer route
 * appears in itemInfo as the first leg, followed by a copy of it whose childItem is the second
 * leg.
 */
public class AdaptorTrainStation extends BaseAdapter {
	Context mContext;
	private class ViewHolder
	{
		TextView mTrainClassName; // 車種
		TextView mTrainId; // 車號
		TextView mDestination; // 目的地
		TextView mTime; // 時間
		TextView mNote; // 說明
		TextView mSeat; // 可用座位
		TextView mPrice; // 票價
		TextView mDelay;
		TextView mAirportType, mAirportCountry;
		ImageView mAirlineLogo;
		TextView []mWeekday;
		LinearLayout mllAirportWeekday;
		TextView mTravelTime;
		TrainStation item; // 方便使用
	};
	public ArrayList<TrainStation> itemInfo;
	public TrainActivity trainActivity;
	public HashMap<String, Integer> delayInfo;
	public ArrayList<String> specifiedTrainClassName;
	
	public String scheduleDate;
	
	String OriginStopTime    = "OriginStopTime";
	String DestinationStopTime = "DestinationStopTime";
	String StationName    = "StationName";
	String DailyTrainInfo = "DailyTrainInfo";
	String TrainClassificationID = "TrainClassificationID";
	String DepartureTime = "DepartureTime";
	String ArrivalTime = "ArrivalTime";
	String TrainNo = "TrainNo";
	String Direction = "Direction";
	String Note = "Note";
	String Line = "Line";
	String Date = "Date";
	
	

	Activity activity;
	public String []SeatStatusText =new String []
			{
			    "尚有座位","座位有限","已無座位"
			};
	public String []weekdayText =new String []
			{
			    "日","一","二","三","四","五", "六"
			};
	public String []weekdayTextEn =new String []
			{
			    "Su","Mo","Tu","We","Th","Fr", "Sa"
			};

	
	public String mLanguage;

	public String mTrailType = "";
	String mDirectionType = "";
	String mCountryType = "";
	
	HashMap<String, TrainStation> trainStationMap = new HashMap<String, TrainStation>();
	ArrayList<TrainStation> itemStore = null;
	boolean bBoldFace = false;
	boolean bHasTransferRoute = false;
	
	String transferStation = null;
	
	int mRecentFontIndex;
	/**
	 * Origin-destination form: no delay map and no direction or country filter.
	 */
	public AdaptorTrainStation(Context context, Activity activity, String scheduleDate, JSONArray items, int listType, String trainType, String specifiedClassName, String language)
	{
		mContext=context;
		this.activity=activity;
		trainActivity = (TrainActivity)activity;
		this.scheduleDate = scheduleDate;
		mTrailType = trainType;
		bHasTransferRoute = false;
		
		mRecentFontIndex = RecentFontSize.getFontIndex();
		bBoldFace = RecentBoldFace.getBoldFace();
		if (!specifiedClassName.isEmpty())
		{
			// Entries are separated by a literal "|", escaped because split takes a regex. Each
			// entry matches by substring, so "自強" matches any class name containing it.
			specifiedTrainClassName = new ArrayList<String>(Arrays.asList(specifiedClassName.split("\\|")));
		}
		else
		{
			specifiedTrainClassName = new ArrayList<String>();
		}
		itemStore = null;
		setDataTwoStation(items, trainType, language);
	}

	/**
	 * Flat-schedule form. It takes an optional delay map, a direction filter ("0"/"1", empty for
	 * both) and a country filter ("0" same country, "1" cross-country, empty for none).
	 */
	public AdaptorTrainStation(Context context, Activity activity, String scheduleDate, JSONArray items,  String trainType, String specifiedClassName, String language, HashMap<String, Integer> delayInfo, String directionType, String countryType)
	{
		mContext=context;
		this.activity=activity;
		trainActivity = (TrainActivity)activity;
		this.scheduleDate = scheduleDate;
		mTrailType = trainType;
		this.delayInfo = delayInfo;
		mDirectionType = directionType;
		mCountryType = countryType;
		bHasTransferRoute = false;
		transferStation = null;
		
		mRecentFontIndex = RecentFontSize.getFontIndex();
		bBoldFace = RecentBoldFace.getBoldFace();
		if (!specifiedClassName.isEmpty())
		{
			// Same "|"-separated class filter as the other constructor.
			specifiedTrainClassName = new ArrayList<String>(Arrays.asList(specifiedClassName.split("\\|")));
		}
		else
		{
			specifiedTrainClassName = new ArrayList<String>();
		}
		itemStore = null;
		setData(items, trainType, language);
	}

	
	/**
	 * Rebuilds itemInfo and trainStationMap from a flat array, dropping rows by the class,
	 * direction and country filters. A missing required field (stations, number, departure time,
	 * direction) throws out of the loop, which abandons the remaining items and skips the sort.
	 */
	public void setData(JSONArray items, String trainType, String language)
	{
		mLanguage = language;
		trainStationMap = new HashMap<String, TrainStation>();
		itemInfo = new ArrayList<TrainStation>();
		try 
		{
			String strOriginStopTime = "StartingStationName";
			String strDestinationStopTime = "EndingStationName";
			String strTrainClassificationID = "TrainClassificationName";
			String strDepartureTime = "DepartureTime";
			String strArrivalTime = "ArrivalTime";
			String strTrainNo = "TrainNo";
			String strDirection = "Direction";
			String strNote = "Note";
			String strNoteEng = "NoteEng";
			String strLine = "Line";
			String strDate = "Date";
			
			boolean shortForm = false;
			// As in setDataTwoStation, the first item alone decides between long and short key
			// names.
			if (items.length() > 0)
			{
				JSONObject sItem = items.getJSONObject(0);
				if (sItem.has("St"))
				{
					shortForm = true;
				}
			}
			if (shortForm)
			{
				strOriginStopTime = "St";
				strDestinationStopTime = "Ed";
				strTrainClassificationID = "TC";
				strDepartureTime = "DT";
				strArrivalTime = "AT";
				strTrainNo = "TN";
				strDirection = "D";
				strNote = "N"; // Note的簡寫
				strNoteEng = "NE"; // Note的簡寫
				strLine = "L";
				strDate = "Da";

			}
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject jStation = items.getJSONObject(i);
				String OriginStopStation = jStation.getString(strOriginStopTime);
				if (mLanguage.equals("En")) // 轉成英文
				{
					OriginStopStation = GetTRAInfo.getStationTranslation(OriginStopStation);
				}
				String StartStation = OriginStopStation;
				
				String DestinationStopStation = jStation.getString(strDestinationStopTime);
				if (mLanguage.equals("En")) // 轉成英文
				{
					DestinationStopStation = GetTRAInfo.getStationTranslation(DestinationStopStation);
				}
				String EndStation = DestinationStopStation;
				
				String TrainNo = jStation.getString(strTrainNo);
				String trainClassName = "";
				try
				{
					// The class name is always read from Zh_tw whatever the language, so the
					// filter and the shortening in getView work on Chinese names.
					JSONObject jTrainClassification = jStation.getJSONObject(strTrainClassificationID);
					trainClassName = jTrainClassification.getString("Zh_tw");
				}
				catch (Exception e)
				{
					
				}
				if (trainClassName != null)
				{
					// Names containing "3000" are folded into 自強 before filtering, so a 自強 entry
					// also selects them.
					if (trainClassName.contains("3000"))
					{
						trainClassName = "自強";
					}
				}
				if (specifiedTrainClassName.size() > 0)
				{
					boolean bFound = false;
					for (int k = 0; k< specifiedTrainClassName.size(); k++)
					{
						// 車種比對過程
						if (trainClassName.contains(specifiedTrainClassName.get(k)))
						{
							bFound = true;
							break;
						}
					}
					if (!bFound)
					{
						continue;
					}
				}
				
				
				String Note = ""; // NOTE的值要先拿到
				try
				{
					if (mLanguage.equals("Zh_tw"))
					{
						Note = jStation.getString(strNote);		
					}
					else
					{
						Note = jStation.getString(strNoteEng);						
					}
				}
				catch (Exception e)
				{
					
				}
				
				
				String DepartureTime = jStation.getString(strDepartureTime);
				String ArrivalTime = "";
				int Direction = jStation.getInt(strDirection);
				// For THSR the direction is inverted (0↔1) before the filter and the layout use
				// it, so mDirectionType must be given in the inverted sense.
				if (trainType.equals("THSR"))
				{
					Direction = 1 - Direction;
				}
				
				long iDelay = 0;
				
				try
				{
					// Delay is looked up by the raw train number; a null map or a missing entry
					// leaves 0.
					if (delayInfo != null && delayInfo.get(TrainNo) != null)
						iDelay  = delayInfo.get(TrainNo);
					
					if (jStation.has(strArrivalTime))
					{
						ArrivalTime = jStation.getString(strArrivalTime);
					}
				}
				catch (Exception e)
				{
					
				}
				int iLine = 0;
				try
				{
					iLine = jStation.getInt(strLine);
				}
				catch (Exception e)
				{
					
				}
				// Flight rows get the other end's time appended to the note: scheduled arrival on
				// direction 0, departure on direction 1.
				if (mTrailType.toLowerCase().contains("air"))
				{
					if (Direction == 0)
					{
						Note += (ArrivalTime.isEmpty()) ? "" : Translation.translation(mLanguage, "預計抵逹: ", "Scheduled Arrival: ")+ArrivalTime;
					}
					else
					{
						Note += (DepartureTime.isEmpty()) ? "" : Translation.translation(mLanguage, "出發時間: ", "Depart at: ")+DepartureTime;
					}
				}
				// An empty mDirectionType keeps both directions; otherwise it must be the digit
				// "0" or "1".
				if (mDirectionType.isEmpty() || (Direction+"").equals(mDirectionType) )
				{
					if (!mCountryType.isEmpty())
					{
						// A failing country lookup keeps the row.
						try
						{
							String sCountryStart = GetTRAInfo.getStationCountryCode(StartStation);
							String sCountryEnd = GetTRAInfo.getStationCountryCode(EndStation);
							// Type "0" keeps same-country routes. It drops pairs with two known,
							// different codes, and pairs where one side is TW and the other
							// differs, which also catches an unknown code on the other side.
							if (mCountryType.equals("0"))
							{
								
								if (!sCountryStart.isEmpty() && !sCountryEnd.isEmpty() && !sCountryStart.equals(sCountryEnd))
								{
									continue;
								}
								if ( (sCountryStart.equals("TW") || sCountryEnd.equals("TW")) && !sCountryStart.equals(sCountryEnd))
								{
									continue;
								}
							}
							else if (mCountryType.equals("1"))
							{
								// Type "1" keeps cross-country routes. It drops rows whose start
								// code is known and equals the end code; an unknown start code is
								// kept.
								if (!sCountryStart.isEmpty() && sCountryStart.equals(sCountryEnd))
								{
									continue;
								}
							}
						}
						catch (Exception e)
						{
						
						}
					}
					TrainStation train = new TrainStation(StartStation, EndStation, TrainNo, trainClassName, Direction, iLine, DepartureTime, ArrivalTime, Note, (int)iDelay, 0);
					try
					{
						if (jStation.has(strDate))
						{
							String sDate = jStation.getString(strDate);
							train.date = sDate;
						}
					}
					catch (Exception ex)
					{
						
					}

					itemInfo.add(train);
					// Only air rows enter trainStationMap, keyed by flight number; a later row
					// with the same number replaces the earlier one.
					if (mTrailType.toLowerCase().contains("air"))
					{
						trainStationMap.put(TrainNo, train);
					}
				}
			}
			// 如果找不到任何一個航班，顯示查無航班
			if (itemInfo.size() == 0 && mTrailType.contains("AIR"))
			{
				// The placeholder carries its message in departureTime and "xxx" as note. getView
				// hides an "xxx" note, and updateTicketInfo skips its empty trainId. Non-AIR lists
				// stay empty here.
				TrainStation train = null;
				if (mLanguage.equals("Zh_tw"))
				{
					train = new TrainStation("", "", "", "", 0, 0, "查無航班", "", "xxx", 0, 0);
				}
				else
				{
					train = new TrainStation("", "", "", "", 0, 0, "No available Airline", "", "xxx", 0, 0);
				}
				itemInfo.add(train);
			}
			// Flag 1 orders rail rows by departure time only; air lists use the air comparator
			// whatever the flag.
			sortItem(1);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * True when the leg passes the class filter: no filter, no class id, or a class name
	 * containing one of the entries. An id that maps to no name becomes "" and fails any non-empty
	 * filter. A failing leg with a TF transfer returns that leg's result instead, and any
	 * exception counts as valid.
	 */
	public boolean isValidTrainClassName(JSONObject jStation)
	{
		String TrainTypeID = "";
		String trainClassName = "";
		try
		{
			JSONObject jTrainInfo = jStation.getJSONObject(DailyTrainInfo);
			TrainTypeID = jTrainInfo.getString(TrainClassificationID);			
		}
		catch (Exception ex)
		{
			
		}
		try
		{
			if (TrainTypeID.isEmpty())
			{
				try
				{
					TrainTypeID = jStation.getJSONObject(DailyTrainInfo).getString("TrainTypeID");
				}
				catch (Exception ex)
				{
					
				}
			}

			if (!TrainTypeID.isEmpty())
			{
				trainClassName = GetTRAInfo.getTrainClassName(TrainTypeID);
				if (trainClassName != null)
				{
					if (trainClassName.contains("3000"))
					{
						trainClassName = "自強";
					}
				}
				else
				{
					trainClassName = "";
				}
				if (specifiedTrainClassName.size() > 0)
				{
					boolean bFound = false;
					for (int i = 0; i< specifiedTrainClassName.size(); i++)
					{
						// 車種比對過程
						if (trainClassName.contains(specifiedTrainClassName.get(i)))
						{
							bFound = true;
							break;
						}
					}
					if (!bFound)
					{
						if (jStation.has("TF"))
						{
							return isValidTrainClassName(jStation.getJSONObject("TF"));
						}
						return false;
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			return true;
			
		}
	}
	
	/**
	 * Adds one origin-destination result, reading keys through the key-name fields set by
	 * setDataTwoStation. With a null parent it becomes a top-level row; with a parent it becomes a
	 * transfer leg. Any failure drops this entry and its transfer without a trace.
	 */
	public void addOneJsonObject(TrainStation parentTrainStation, JSONObject jStation)
	{
		
		String startStation = "";
		String endStation  = "";
		
		String trainNo = "";
		String classId = "";
		String trainClassName = "";
		String departureTime = "";
		String arrivalTime = "";
		int direction = 0;
		String note = "";
		int line = 0;
		
		try 
		{
			if (mLanguage.equals("Zh_tw"))
			{
			 	startStation = jStation.getJSONObject(OriginStopTime).getJSONObject(StationName).getString("Zh_tw");
			}
			else
			{
			 	startStation = jStation.getJSONObject(OriginStopTime).getJSONObject(StationName).getString("En");			
			}
			if (mLanguage.equals("Zh_tw"))
			{
				endStation  = jStation.getJSONObject(DestinationStopTime).getJSONObject(StationName).getString("Zh_tw");
			}
			else
			{
				endStation  = jStation.getJSONObject(DestinationStopTime).getJSONObject(StationName).getString("En");
			}
			trainNo = jStation.getJSONObject(DailyTrainInfo).getString(TrainNo);
			classId = "";
			try
			{
				classId = jStation.getJSONObject(DailyTrainInfo).getString(TrainClassificationID);			
			}
			catch (Exception ex)
			{
				
			}
			if (classId.isEmpty())
			{
				try
				{
					classId = jStation.getJSONObject(DailyTrainInfo).getString("TrainTypeID");
				}
				catch (Exception ex)
				{
					
				}
			}
			if (!classId.isEmpty())
			{
				trainClassName = GetTRAInfo.getTrainClassName(classId);
				if (trainClassName == null)
				{
					trainClassName = "";
				}
			}
			// Only the top-level call applies the class filter. isValidTrainClassName also looks
			// into the TF leg, so a route is kept when either leg matches, and a second leg is
			// never dropped on its own.
			if (parentTrainStation == null && !isValidTrainClassName(jStation))
			{
				return;
			}
			departureTime = jStation.getJSONObject(OriginStopTime).getString(DepartureTime);
			arrivalTime = jStation.getJSONObject(DestinationStopTime).getString(ArrivalTime);
			direction = jStation.getJSONObject(DailyTrainInfo).getInt(Direction);
			if (mTrailType.equals("THSR"))
			{
				direction = 1 - direction;
			}
			
			note = "";
			try
			{
				if (mLanguage.equals("Zh_tw"))
				{
				 	note = jStation.getJSONObject(DailyTrainInfo).getJSONObject(Note).getString("Zh_tw");			
				}
				else
				{
				 	note = jStation.getJSONObject(DailyTrainInfo).getJSONObject(Note).getString("En");			
				}
			}
			catch (Exception ex)
			{
				
			}
			try
			{
				line = jStation.getJSONObject(DailyTrainInfo).getInt(Line);
			}
			catch (Exception ex)
			{
				line = 0;
			}
			if (parentTrainStation != null)
			{
				// A second leg takes the opposite direction of its parent, so its row uses the
				// other layout from the first leg.
				direction = 1 - parentTrainStation.direction;
			}
			TrainStation train = new TrainStation(startStation, endStation, trainNo, trainClassName, direction, line, departureTime, arrivalTime, note, 0, 1);
			try
			{
				String sDate = "";
				if (jStation.getJSONObject(DailyTrainInfo).has(Date))
				{
					sDate =jStation.getJSONObject(DailyTrainInfo).getString(Date);
				}
				if (!sDate.isEmpty())
				{
					train.date=sDate;
				}
			}
			catch (Exception ex)
			{
				
			}
			

			if (parentTrainStation != null)
			{
				TrainStation parentTrain = new TrainStation(parentTrainStation.startStation, parentTrainStation.endStation, parentTrainStation.trainId, 
															parentTrainStation.trainClassName, parentTrainStation.direction, parentTrainStation.line, 
															parentTrainStation.departureTime, parentTrainStation.arrivalTime,
															parentTrainStation.note, 0, 1);
				parentTrain.childItem = train;
				// A transfer yields two rows: the first leg, added by the outer call, then this
				// copy of it carrying the second leg as childItem. The copy has the same departure
				// and arrival times, so the stable sort keeps it right after the first leg.
				// updateTicketInfo relies on that when it writes to index i-1.
				itemInfo.add(parentTrain);
				transferStation = startStation;
				if (mTrailType.toLowerCase().contains("air"))
				{
					// The key is the second leg's number, but the value is the combined row, so
					// realtime data for that flight lands on the copy.
					trainStationMap.put(trainNo, parentTrain);
				}
			}
			else
			{
				itemInfo.add(train);
				if (mTrailType.toLowerCase().contains("air"))
				{
					trainStationMap.put(trainNo, train);
				}
					
			}
			
			// Recurses for the transfer leg with the leg just built as parent, so each nested TF
			// adds one more combined row.
			if (jStation.has("TF"))
			{
				addOneJsonObject(train, jStation.getJSONObject("TF"));
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	
	// 使用OD問題版本
	public void setDataTwoStation(JSONArray items, String trainType, String language)
	{
		// Rebuilds the list from origin-destination results. bHasTransferRoute records whether any
		// item has a TF leg, and an empty result gets one placeholder row.
		mLanguage = language;
		itemInfo = new ArrayList<TrainStation>();
		trainStationMap = new HashMap<String, TrainStation>();
		try 
		{
			int i;
			boolean shortForm = false;
			// The key form is decided from the first item alone, so every item must use the same
			// key set.
			if (items.length() > 0)
			{
				JSONObject sItem = items.getJSONObject(0);
				if (sItem.has("OS"))
				{
					shortForm = true;
				}
			}
			// addOneJsonObject reads these fields, so they must be reset here before the loop. The
			// short form uses "D" for both departure time and direction. That works only because
			// one is read inside OriginStopTime and the other inside DailyTrainInfo.
			OriginStopTime    = "OriginStopTime";
			DestinationStopTime = "DestinationStopTime";
			StationName    = "StationName";
			DailyTrainInfo = "DailyTrainInfo";
			TrainClassificationID = "TrainClassificationID";
			DepartureTime = "DepartureTime";
			ArrivalTime = "ArrivalTime";
			TrainNo = "TrainNo";
			Direction = "Direction";
			Note = "Note";
			Line = "Line";
			Date = "Date";

			if (shortForm)
			{
				OriginStopTime    = "OS";
				DestinationStopTime = "DS";
				StationName    = "SN";
				DailyTrainInfo = "DT"; // DailyTrainInfo的簡寫
				TrainClassificationID = "TC";
				DepartureTime = "D";
				ArrivalTime = "A";
				TrainNo = "TN";
				Direction = "D";
				Note = "N"; // Note的簡寫
				Line = "L";
				Date = "Da";
			}
			for (i = 0; i < items.length(); i++)
			{
				JSONObject jStation = items.getJSONObject(i);
				if (jStation.has("TF"))
				{
					bHasTransferRoute = true;
				}
				addOneJsonObject(null, jStation);
			}
			// 如果找不到任何一個火車，顯示查無車次
			if (itemInfo.size() == 0)
			{
				TrainStation train = null;
				if (mTrailType.contains("AIR"))
				{
					if (mLanguage.equals("Zh_tw"))
					{
						train = new TrainStation("", "", "", "", 0, 0, "查無航班", "", "xxx", 0, 0);
					}
					else
					{
						train = new TrainStation("", "", "", "", 0, 0, "No available Airline", "", "xxx", 0, 0);
					}
				}
				else
				{
					if (mLanguage.equals("Zh_tw"))
					{
						train = new TrainStation("", "", "", "", 0, 0, "查無車次", "", "xxx", 0, 0);
					}
					else
					{
						train = new TrainStation("", "", "", "", 0, 0, "No available train", "", "xxx", 0, 0);
					}
				}

				itemInfo.add(train);
			}

			sortItem(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Sorts itemInfo in place. Times compare as strings, so they must share a zero-padded HH:mm
	 * form: "09:05" sorts before "10:00", but "9:05" would sort after it. An exception leaves the
	 * list as the sort left it.
	 */
	public void sortItem(int flag)
	{
		try
		{
			Collections.sort(
				itemInfo, new Comparator<TrainStation>() {
			@Override
			public int compare(final TrainStation object1, final TrainStation object2) {
				
				// Air lists put departures (direction 0) and arrivals (direction 1) on one
				// timeline. A departure is placed by its departure time, or by its arrival time
				// when that is empty, and an arrival by its arrival time. Mixed pairs compare the
				// two times against each other, and ties fall back to station name, then line.
				if (mTrailType.toLowerCase().contains("air"))
				{
					
					if (object1.direction == 0 && object2.direction == 0)
					{
						if (!object1.departureTime.isEmpty())
						{
							if (object1.departureTime.equals(object2.departureTime))
							{
								if (!object1.endStation.equals(object2.endStation))
								{
									return object1.endStation.compareTo(object2.endStation);
								}
								else
								{
									// line compares as text, so 10 would sort before 2.
									return (""+object1.line).compareTo(""+object2.line);
								}
							}
							else
							{
								return object1.departureTime.compareTo(object2.departureTime);
							}
						}
						else
						{
							if (object1.arrivalTime.equals(object2.arrivalTime))
							{
								if (!object1.endStation.equals(object2.endStation))
								{
									return object1.endStation.compareTo(object2.endStation);
								}
								else
								{
									return (""+object1.line).compareTo(""+object2.line);
								}
							}
							else
							{
								return object1.arrivalTime.compareTo(object2.arrivalTime);
							}
						}
					}
					else if (object1.direction == 0 && object2.direction == 1)
					{
						if (object1.departureTime.equals(object2.arrivalTime))
						{
							return object1.endStation.compareTo(object2.startStation);
						}
						else
						{
							return object1.departureTime.compareTo(object2.arrivalTime);
						}
					}
					else if (object1.direction == 1 && object2.direction == 0)
					{
						if (object1.arrivalTime.equals(object2.departureTime))
						{
							return object1.startStation.compareTo(object2.endStation);
						}
						else
						{
							return object1.arrivalTime.compareTo(object2.departureTime);
						}
					}
					else
					{
						if (object1.arrivalTime.equals(object2.arrivalTime)) 
						{
							if (!object1.startStation.equals(object2.startStation))
							{
								return object1.startStation.compareTo(object2.startStation);								
							}
							else
							{
								return (""+object1.line).compareTo(""+object2.line);								
							}
						}
						else
						{
							return object1.arrivalTime.compareTo(object2.arrivalTime);
						}
					}
				}
				else if (flag == 0)
				{
					// Orders by departure, then arrival, by joining the strings: "08:00"+"09:30"
					// sorts before "08:00"+"10:15".
					return (object1.departureTime+object1.arrivalTime).compareTo(object2.departureTime+object2.arrivalTime);
				}
				else			
				{
					return object1.departureTime.compareTo(object2.departureTime);
				}
			}
		});
			
		}
		catch (Exception ex)
		{
			
		}
		
	}
	/**
	 * Rows without an arrival time use their departure time. A null map leaves every delay at 0.
	 * "Now" is HH:mm from the device's default time zone, while getView dims rows using
	 * Asia/Taipei time.
	 */
	public void updateTrainnoDelayInfo(HashMap<String, Integer> delayInfo)
	{
		
	      
		try
		{
			String strCurTime="";
	
			Date date = new Date();
	
			strCurTime = String.format("%02d",date.getHours())+":"+String.format("%02d",date.getMinutes());
			
			for (int i = 0; i< itemInfo.size(); i++)
			{
				TrainStation station = itemInfo.get(i);
				String trainNo = station.trainId;
								
				// 先把delay time清為0
				station.iDelay = 0;

				if ( delayInfo != null) 
				{
					String arrivalTime = station.arrivalTime;
					if (arrivalTime.isEmpty())
					{
						arrivalTime = station.departureTime;
					}
					long diff = (long) ShowDetailInfo.diffHHMMReal(arrivalTime, strCurTime);
					if (diff <= 5) // 五分鐘以內才會顯示
					{
						Integer intDelaySnapshot = delayInfo.get(trainNo);
						if (intDelaySnapshot != null && intDelaySnapshot != 0)
						{
							station.iDelay = intDelaySnapshot;
						}			
					}
				}
			}

		}
		catch  (Exception ex)
		{
			
		}
		
	}
	/**
	 * Appends realtime flight data to the matching rows, then resorts on the updated times.
	 * Status, terminal, gate and actual-time lines are appended with newline separators rather
	 * than replaced.
	 */
	public void mergeRealtimeFlightInfo (ArrayList<FlightInfo> flightInfoArray)
	{
		try
		{
			for (FlightInfo flightInfo : flightInfoArray)
			{
				// 先用航空公司代碼加航班號碼來找
				String key = flightInfo.airLineId + flightInfo.flightNo;
				TrainStation station = trainStationMap.get(key);
				if (station == null)
				{
					// 找不到用航班號碼來找(這樣可能沒有那麼準)
					station = trainStationMap.get(flightInfo.flightNo);
					if (station == null)
					{
						continue;
					}
				}
				// 多判斷出發地與目的地必須正確的機制
				try
				{
					String sDepartureAirport = GetTRAInfo.getStationIdName(flightInfo.departureAirport);
					String sArrivalAirport = GetTRAInfo.getStationIdName(flightInfo.arrivalAirport);
					// An airport id that resolves to a name must match the row's station, or the
					// flight is skipped. An unresolved id or a failed lookup does not block the
					// merge.
					if (!sDepartureAirport.isEmpty() && !station.startStation.equals(sDepartureAirport))
					{
						continue;
					}
					if (!sArrivalAirport.isEmpty() && !station.endStation.equals(sArrivalAirport))
					{
						continue;
					}
				}
				catch (Exception ex)
				{
					
				}
				
				// Direction 0 rows take only departure-side details and direction 1 rows only
				// arrival-side ones; type 1 rows take both.
				if (!flightInfo.departureMark.isEmpty() && (station.direction == 0 || station.type == 1))
				{
					station.sDelay += ((station.sDelay.isEmpty()) ? "" : "\n");
					station.sDelay += flightInfo.departureMark;
				}			
				// On a type 1 row, an arrival mark equal to the departure mark is skipped so it
				// appears once.
				if (!flightInfo.arrivalMark.isEmpty() && (!flightInfo.arrivalMark.equals(flightInfo.departureMark) || station.type == 0) && (station.direction == 1 || station.type == 1))
				{
					station.sDelay += ((station.sDelay.isEmpty()) ? "" : "\n");
					station.sDelay += flightInfo.arrivalMark;
				}
				if (!flightInfo.departureTerminal.isEmpty() && (station.direction == 0 || station.type == 1))
				{
					station.price += ((station.price.isEmpty()) ? "" : "\n");
					station.price += (station.type == 0) ? Translation.translation(mLanguage, "航夏: ", "Terminal: ") : Translation.translation(mLanguage, "出發航夏: ", "Depart Terminal: ");
					station.price += flightInfo.departureTerminal;
				}
				if (!flightInfo.departureGate.isEmpty() && (station.direction == 0 || station.type == 1))
				{
					station.price += ((station.price.isEmpty()) ? "" : "\n");
					station.price += (station.type == 0) ? Translation.translation(mLanguage, "登機門: ", "Gate: ") : Translation.translation(mLanguage, "出發登機門: ", "Depart Gate: ");
					station.price += flightInfo.departureGate;
				}
				if (!flightInfo.arrivalTerminal.isEmpty() && (station.direction == 1 || station.type == 1))
				{
					station.price += ((station.price.isEmpty()) ? "" : "\n");
					station.price += (station.type == 0) ? Translation.translation(mLanguage, "航夏: ", "Terminal: ") : Translation.translation(mLanguage, "抵達航夏: ", "Arrival Terminal: ");
					station.price += flightInfo.arrivalTerminal;
				}
				if (!flightInfo.arrivalGate.isEmpty() && (station.direction == 1 || station.type == 1))
				{
					station.price += ((station.price.isEmpty()) ? "" : "\n");
					station.price += (station.type == 0) ? Translation.translation(mLanguage, "登機門: ", "Gate: ") : Translation.translation(mLanguage, "抵達登機門: ", "Arrival Gate: ");
					station.price += flightInfo.arrivalGate;
				}
				
				// Actual times are added only when they differ from the row's scheduled time.
				if (!flightInfo.actualDeparture.isEmpty() && !flightInfo.actualDeparture.equals(station.departureTime) && (station.direction == 0 || station.type == 1))
				{
					station.note += ((station.note.isEmpty()) ? "" : "\n");
					station.note += Translation.translation(mLanguage, "實際出發: ", "Actual departure: ")+flightInfo.actualDeparture;
				}
				if (!flightInfo.actualArrival.isEmpty() && !flightInfo.actualArrival.equals(station.arrivalTime) && (station.direction == 1 || station.type == 1))
				{
					station.note += ((station.note.isEmpty()) ? "" : "\n");
					station.note += Translation.translation(mLanguage, "實際抵達: ", "Actual arrival: ")+flightInfo.actualArrival;
				}
				
				if (!flightInfo.belt.isEmpty())
				{
					station.note += ((station.note.isEmpty()) ? "" : "\n");
					station.note += Translation.translation(mLanguage, "行李盤: ", "Belt: ")+flightInfo.belt;
				}
				// Scheduled times are overwritten only after the comparisons above have used the
				// old values.
				if (!flightInfo.arrivalTime.isEmpty()) {
					station.arrivalTime = flightInfo.arrivalTime;
				}
				if (!flightInfo.departureTime.isEmpty()) {
					station.departureTime = flightInfo.departureTime;
				}
			}
			sortItem(0);
		}
		catch (Exception ex)
		{
			
		}
	}
	/**
	 * Rows without an entry keep their seat text.
	 */
	public void setSeatInfo(HashMap<String, String> seatInfo)
	{
		
		try
		{
			for (int i = 0; i< itemInfo.size(); i++)
			{
				String seat = seatInfo.get(itemInfo.get(i).trainId);
				if (seat != null)
					itemInfo.get(i).seat = seat;		
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();			
		}
	}

	/**
	 * Returns the index of the first row whose scheduleDate plus time is not before
	 * currentDateTime, assuming itemInfo is sorted by that time. The comparison is by string, so
	 * currentDateTime must be "yyyy-MM-dd HH:mm". Returns itemInfo.size() when every row is
	 * earlier, and 0 for an empty list.
	 */
	public int getNearNowTrainIndex(String currentDateTime)
	{
		// 找到最靠近現在的車站順號
		Calendar cal = Calendar.getInstance();
		int nNearestIndex = 0;
		for (int i = 0; i<itemInfo.size(); i++)
		{
			String infoTime = "";
			if (mTrailType.toLowerCase().contains("air"))
			{
				// Uses the same time as the air sort: departure for direction 0 (arrival when
				// empty), arrival for direction 1.
				if (itemInfo.get(i).direction == 0)
				{
					if (!itemInfo.get(i).departureTime.isEmpty())
					{
						infoTime = scheduleDate + " " + itemInfo.get(i).departureTime;
					}
					else
					{
						infoTime = scheduleDate + " " + itemInfo.get(i).arrivalTime;
					}
				}	
				else
				{
					infoTime = scheduleDate + " " + itemInfo.get(i).arrivalTime;
				}
			}
			else
			{
				infoTime = scheduleDate + " " + itemInfo.get(i).departureTime;
			}
			if (infoTime.compareTo(currentDateTime) >= 0)
			{
				break;
			}
			nNearestIndex = i + 1;
		}
		return nNearestIndex;
	}
	
	/**
	 * TRA seat text goes straight into each row's seat field. Other sources send
	 * "standard@business" indexes into SeatStatusText (0 to 2), and a negative index omits that
	 * class. For example, "0@2" gives two lines split by a newline. Built text replaces the note;
	 * rows without an entry keep theirs.
	 */
	public void updateSeatStatus(String source, HashMap<String, String> hmapSeatInfo)
	{
		try
		{
			if (source.toLowerCase().equals("tra"))
			{
				setSeatInfo(hmapSeatInfo);
				return;
			}
			for (int i = 0; i<itemInfo.size(); i++)
			{
				TrainStation train = itemInfo.get(i);
				String TrainNo = train.trainId;
				StringBuilder sb = new StringBuilder();
				if (TrainNo != null)
				{
					String seatIndex = hmapSeatInfo.get(TrainNo);
					if (seatIndex != null)
					{						
						String seatInfo[] = seatIndex .split("@");
						if (seatInfo.length == 2)
						{
							int standSeatIndex = Integer.parseInt(seatInfo[0]);
							int businessSeatIndex = Integer.parseInt(seatInfo[1]);
							if (standSeatIndex >= 0)
							{
								sb.append(Translation.translation("標準車廂")+":"+Translation.translation(SeatStatusText[standSeatIndex]));
							}
							if (!sb.toString().isEmpty())
							{
								sb.append("\n");
							}
							if (businessSeatIndex >= 0)
							{
								sb.append(Translation.translation("商務車廂")+":"+Translation.translation(SeatStatusText[businessSeatIndex]));
							}
						}

					}							
				}
				if (!sb.toString().isEmpty())
				{
					train.note = sb.toString();
				}
			}			
		}			
		catch (Exception ex)
		{
			
		}
	}
	/**
	 * Sets each row's fare. On a transfer copy whose legs differ in class, the higher leg fare
	 * wins and is also written to the first-leg row just before it.
	 */
	public void updateTicketInfo(JSONArray allPrice)
	{
		String normalPrice;
		String childPrice;
		int intNormalPrice;
		int intChildPrice;
		try
		{
			for (int i = 0; i< itemInfo.size(); i++)
			{
				TrainStation train = itemInfo.get(i);
				if (train.trainId.isEmpty())
				{
					// the "no train" row has no fare
					continue;
				}
				normalPrice = TrainActivity.getNormalPrice(allPrice, mTrailType, train.trainClassName, false);
				try
				{
					if (train.childItem != null && !normalPrice.isEmpty() && !train.trainClassName.equals(train.childItem.trainClassName))
					{
						childPrice = TrainActivity.getNormalPrice(allPrice, mTrailType, train.childItem.trainClassName, false);
						if (!normalPrice.equals(childPrice))
						{
							// Fares carry one leading character before the digits. A rest that is
							// not a number throws and leaves the first leg's fare.
							intNormalPrice = Integer.parseInt(normalPrice.substring(1));
							intChildPrice = Integer.parseInt(childPrice.substring(1));
							if (intChildPrice > intNormalPrice)
							{
								normalPrice = childPrice; 
								if (i > 0)
								{
									itemInfo.get(i-1).price = normalPrice;
								}
							}
						}
					}
					if (train.childItem != null)
					{
						if (i > 0)
						{
							// The first-leg row gets the whole route as seat text, e.g. "A-B-C"
							// for A to B and then B to C. getView cuts seat text longer than 16
							// characters.
							itemInfo.get(i-1).seat = train.startStation + "-" + train.endStation + "-"+train.childItem.endStation;
							
						}
					}

				}
				catch (Exception ex)
				{
					
				}
				if (normalPrice != null && !normalPrice.isEmpty())
					train.price = normalPrice;
 			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * The first call snapshots the full list into itemStore, and later calls filter from that
	 * snapshot, so a wider key brings rows back. The key is lower-cased, passed through
	 * Translation.s2t and matched by substring on class name, start, end or number, so an empty
	 * key keeps every row.
	 */
	public void filterAirline(String key)
	{
		try
		{
			key = Translation.s2t(key.toLowerCase());
			if (itemStore == null)
			{
				itemStore = (ArrayList<TrainStation>) itemInfo.clone();
			}
			itemInfo = new ArrayList<TrainStation>();
			
			for (TrainStation train: itemStore)
			{
				if (train.trainClassName.toLowerCase().contains(key))
				{
					itemInfo.add(train);
				}
				else if (train.startStation.toLowerCase().contains(key))
				{
					itemInfo.add(train);
				}
				else if (train.endStation.toLowerCase().contains(key))
				{
					itemInfo.add(train);
				}
				else if (train.trainId.toLowerCase().contains(key))
				{
					itemInfo.add(train);
				}
			}
		}
		catch (Exception ex)
		{
			
		}
		
	}
	
	/**
	 * The diffHHMM result is divided by 60 before being split into hours and minutes: 5400 gives
	 * 90, shown as "1h30m". A zero difference or a failure gives "", and the travel time stays
	 * hidden.
	 */
	public String getTravelTime(TrainStation train)
	{
		String sbTravelTime = "";
		try
		{
			int diff = (int)ShowDetailInfo.diffHHMM(train.departureTime, train.arrivalTime);
			diff /= 60;
			int nHour = diff / 60;
			int nMin = diff % 60;
			if (nHour != 0)
			{
				sbTravelTime += nHour + Translation.translation(mLanguage, "時", "h");
			}
			if (nMin != 0)
			{
				sbTravelTime += nMin + Translation.translation(mLanguage, "分", "m");
			}
		}
		catch (Exception ex)
		{
			
		}
		return sbTravelTime;
		
	}
	@Override
	public int getCount() {
		return itemInfo.size();
	}

	@Override
	public Object getItem(int arg0) {
		return itemInfo.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 先宣告ViewHolder 方便用來記錄取到的layout內的物件
		ViewHolder holder; 
		LayoutInflater inflater = activity.getLayoutInflater();
		TrainStation station =  itemInfo.get(position);
		
		int textSize = RecentFontSize.getTrainFontSize(mRecentFontIndex);
		Integer stopNameColor = RecentFontSize.getStopNameColor(mRecentFontIndex);

		RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex);
		// 判斷是否為轉乘
		boolean bIsTransfer = false;
		// A transfer copy row is drawn with its second leg's data and transfer styling; the first
		// leg has its own row above.
		if (station.childItem != null)
		{
			station = station.childItem;
			bIsTransfer = true;
		}
		
		if (convertView != null)
		{
			ViewHolder curHolder = (ViewHolder)convertView.getTag();

			// Up and down layouts use different view ids, so a recycled view is kept only if it
			// was inflated for the same direction.
			if (curHolder.item.direction != station.direction)
			{
				convertView = null;
			}
		}
		
		if (convertView == null)
		{
			// 取得Layout，並放到View物件裡
			
			if (mTrailType.toLowerCase().contains("air"))
			{

				if (station.direction == 0)
		        	convertView = inflater.inflate(R.layout.adaptor_trainairportstationinfo, null);

				else
		        	convertView = inflater.inflate(R.layout.adaptor_trainairportstationinfodown, null);
			}
			else
			{
				if (station.direction == 0)
					convertView = inflater.inflate(R.layout.adaptor_trainstationinfo, null);
				else
					convertView = inflater.inflate(R.layout.adaptor_trainstationinfodown, null);
			}
			holder = new ViewHolder();
			holder.mWeekday = new TextView[7];
			
			// Ids must match the layout inflated above; the Down ids exist only in the down
			// layouts.
			if (station.direction == 0)
			{
				holder.mTrainClassName = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationClassName);
				holder.mTrainId = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationClassId);
				holder.mDestination = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationDestination);
				holder.mTime = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationTime);
				holder.mNote = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationNote);
				holder.mPrice= (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationPrice);
				holder.mSeat= (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationSeat);
				holder.mDelay= (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationDelay);
			}
			else
			{
				holder.mTrainClassName = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationClassNameDown);
				holder.mTrainId = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationClassIdDown);
				holder.mDestination = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationDestinationDown);
				holder.mTime = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationTimeDown);
				holder.mNote = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationNoteDown);
				holder.mPrice= (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationPriceDown);
				holder.mSeat= (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationSeatDown);
				holder.mDelay= (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationDelayDown);
			}
			
			holder.mTime.setTextSize(TypedValue.COMPLEX_UNIT_PX,RecentFontSize.getTrainFontSize(mContext, mRecentFontIndex) );
			
			
			if (textSize == R.dimen.abc_text_size_bigheadline_material)
			{
				try
				{
					holder.mDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_largest_material));
				}
				catch (Exception ex)
				{
					
				}
			}
			
			FontFace.setFont(mContext, holder.mTime,  TrainActivity.trainFontName, bBoldFace);
			FontFace.setFont(mContext, holder.mDestination,  TrainActivity.trainFontName, bBoldFace);

			// mTravelTime is looked up only for rail layouts and stays null for air.
			if (!mTrailType.toLowerCase().contains("air"))			
			{
				if (station.direction == 0)
				{
					holder.mTravelTime = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationTravelTime);
				
				}
				else
				{
					holder.mTravelTime = (TextView)convertView.findViewById(R.id.tvAdaptorTrainStationTravelTimeDown);
				}
			}
			if (mTrailType.toLowerCase().contains("air"))			
			{
				if (station.direction == 0)
				{
					holder.mAirportType= (TextView)convertView.findViewById(R.id.tvAdaptorAirportStationType);	
					holder.mAirportCountry= (TextView)convertView.findViewById(R.id.tvAdaptorAirportStationCountry);	
					holder.mAirlineLogo= (ImageView)convertView.findViewById(R.id.ivAdaptorAirlineLogo);	
					holder.mllAirportWeekday= (LinearLayout)convertView.findViewById(R.id.llAdaptorAirportWeekday);	
					holder.mWeekday[0]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday0);	
					holder.mWeekday[1]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday1);	
					holder.mWeekday[2]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday2);	
					holder.mWeekday[3]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday3);	
					holder.mWeekday[4]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday4);	
					holder.mWeekday[5]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday5);	
					holder.mWeekday[6]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday6);	
				}
				else
				{
					holder.mAirportType= (TextView)convertView.findViewById(R.id.tvAdaptorAirportStationTypeDown);	
					holder.mAirportCountry= (TextView)convertView.findViewById(R.id.tvAdaptorAirportStationCountryDown);	
					holder.mAirlineLogo= (ImageView)convertView.findViewById(R.id.ivAdaptorAirlineLogoDown);	
					holder.mllAirportWeekday= (LinearLayout)convertView.findViewById(R.id.llAdaptorAirportWeekdayDown);	
					holder.mWeekday[0]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday0Down);	
					holder.mWeekday[1]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday1Down);	
					holder.mWeekday[2]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday2Down);	
					holder.mWeekday[3]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday3Down);	
					holder.mWeekday[4]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday4Down);	
					holder.mWeekday[5]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday5Down);	
					holder.mWeekday[6]= (TextView)convertView.findViewById(R.id.tvAdaptorAirportWeekday6Down);	
				}
			}
			holder.item = station;
			convertView.setTag(holder); 
		}
		else
		{
			// 取出holder 
			holder = (ViewHolder)convertView.getTag(); 
		}
		String trainClassIdName = station.trainClassName;
		int trainColor = TrainColor.getTrainColor(trainClassIdName);
		
		
		holder.mTrainClassName.setTextColor(trainColor);
				
		String shortClassIdName = "";
		if (trainClassIdName.contains("區間快"))
		{
			shortClassIdName = "區間快";
		}
		else if (trainClassIdName.contains("普悠瑪"))
		{
			shortClassIdName = "普悠瑪";
		}
		else if (trainClassIdName.contains("太魯閣"))
		{
			shortClassIdName = "太魯閣";
		}
		else
		{
			// Rail class names are cut to two characters, except the three names above, which are
			// kept whole; air rows keep the full class name.
			if (!mTrailType.toLowerCase().contains("air") && trainClassIdName.length() >= 2)
			{
				shortClassIdName = trainClassIdName.substring(0, 2);
			}
			else
			{
				shortClassIdName = trainClassIdName;
			}
		}
		if (mTrailType.contains("AIR"))
		{
			if (station.line == 1)
			{
				shortClassIdName = "*"+shortClassIdName;
			}
		}

		try
		{
			if (stopNameColor != null)
				holder.mDestination.setTextColor(stopNameColor);
			else
				holder.mDestination.setTextColor(Color.BLACK);
		}
		catch (Exception ex)
		{
			
		}
		
		Integer c = Color.parseColor("#ffffff");
		if (bIsTransfer)
		{
			holder.mTime.setBackground(activity.getResources().getDrawable(R.drawable.roundcornerfortraintransfer));			
			holder.mTime.setTextColor(c);			
		}
		else
		{
			try
			{
				Drawable d;
				if (TrainActivity.bgColorStationSelectionSelected != null && TrainActivity.fgColorStationSelectionSelected != null)
				{
					d = activity.getResources().getDrawable(R.drawable.roundcornerfortraintime);
					
					Integer bgColor = TrainActivity.bgColorStationSelectionSelected;
					GradientDrawable gd = (GradientDrawable)d;
					if (bgColor != null)
						gd.setColor(bgColor);
					holder.mTime.setTextColor(TrainActivity.fgColorStationSelectionSelected);			
				}
				else
				{
					d = activity.getResources().getDrawable(R.drawable.roundcornerforbusdirection);
					holder.mTime.setTextColor(c);
				}
				holder.mTime.setBackground(d);			
			}
			catch (Exception ex)
			{
				
			}
		}
		holder.mTrainClassName.setVisibility(View.VISIBLE);
		holder.mTrainId.setVisibility(View.VISIBLE);
		holder.mDestination.setVisibility(View.VISIBLE);
		holder.mTime.setVisibility(View.VISIBLE);
		
		if (station.note.equals("") || station.note.equals("xxx") )
		{
			holder.mNote.setVisibility(View.GONE);
		}
		else
		{
			holder.mNote.setVisibility(View.VISIBLE);
		}
		
		// 設定車種
		if (mLanguage.equals("En") && !shortClassIdName.isEmpty())
		{ // 轉成英文
			String classIdName = "";
			
			if (mTrailType.toLowerCase().contains("air"))
			{
				classIdName = shortClassIdName;
			}
			else
			{
				// Rail names are looked up with an "EN" prefix; air names are looked up as they
				// are.
				classIdName = "EN"+shortClassIdName;
			}
			classIdName = TrainActivity.translation(classIdName);
			holder.mTrainClassName.setText(classIdName);
		}
		else
		{
			holder.mTrainClassName.setText(Translation.translation(mLanguage, shortClassIdName, shortClassIdName));
		}
		
		// 設定車號
		holder.mTrainId.setText(station.trainId.replace("Afr",""));
		holder.mTrainId.setTextColor(Color.parseColor("#aa0000"));
		
		StringBuilder sbDestinationTime = new StringBuilder();			
		
		// 設定前往
		if (mTrailType.toLowerCase().contains("air"))
		{
			String nStationDestination= GetTRAInfo.getTrainStationId(station.endStation);
			String nStationStart = GetTRAInfo.getTrainStationId(station.startStation);
			boolean isChinese = mLanguage.toLowerCase().contains("en") ? false:true;
			
			if (station.direction == 0)
			{
				sbDestinationTime.append(""+trainActivity.abbrevAirport(mTrailType, station.endStation));
			}
			else
			{
				sbDestinationTime.append(""+trainActivity.abbrevAirport(mTrailType, station.startStation));
			}
		}
		else
		{
			sbDestinationTime.append(trainActivity.abbrevAirport(mTrailType, station.startStation));
			sbDestinationTime.append(" - ");
			sbDestinationTime.append(trainActivity.abbrevAirport(mTrailType, station.endStation));
		}
		holder.mDestination.setText(sbDestinationTime.toString());
		
		String sTime = "";
		
		// Type 0 air rows show one time chosen by direction. All other rows show "dep-arr", or
		// "→arr" when there is no departure time.
		if (mTrailType.toLowerCase().contains("air") && station.type == 0)
		{
			if (station.direction == 0)
			{
				sTime = station.departureTime;
			}
			else
			{
				sTime = station.arrivalTime;
			}
		}
		else
		{

			sTime = station.departureTime;
			
			if (!station.arrivalTime.isEmpty())
			{
				if (sTime.isEmpty())
				{
					sTime +="→"+station.arrivalTime;
				}
				else
				{
					sTime +="-"+station.arrivalTime;			
				}
			}
		}
		if (!mTrailType.contains("AIR"))
		{
			// An empty start station marks the placeholder row, whose message sits in
			// departureTime and gets the wider view.
			if (station.startStation.isEmpty())
			{
				holder.mTime.setWidth(600);
			}
		}
		holder.mTime.setText(sTime);
		// Travel time shows only on rail rows of type 1, and only when getTravelTime returns text.
		if (!mTrailType.contains("AIR") && station.type == 1)
		{
			holder.mTravelTime.setVisibility(View.GONE);
			
			String sTotalTravelTime = getTravelTime(station);
			if (!sTotalTravelTime.isEmpty())
			{
				sTotalTravelTime = Translation.translation(mLanguage, "費時:", "Take:")+sTotalTravelTime;
				
				if (holder.mTravelTime != null)
				{
					holder.mTravelTime.setVisibility(View.VISIBLE);
					holder.mTravelTime.setText(sTotalTravelTime);
					if (TrainActivity.trainTravelTimeColor != null)
					{
						holder.mTravelTime.setTextColor(Color.parseColor(TrainActivity.trainTravelTimeColor));
					}					
				}
			}

			
			
		}
		String mountainShore = "";
		if (mTrailType.contains("AIR") || station.line == 0)
		{
			
		}
		else if (station.line == 1)
		{
			mountainShore = Translation.translation(mLanguage, "(山)", "(Mountain)");
		}
		else if (station.line == 2)
		{
			mountainShore = Translation.translation(mLanguage, "(海)", "(Sea)");
		}
		
		
		if (station.note.contains("*停駛*"))
		{
			holder.mNote.setTextColor(Color.parseColor("#ff0000"));
		}
		else
		{
			if (TrainActivity.trainNoteColor != null)
			{
				holder.mNote.setTextColor(Color.parseColor(TrainActivity.trainNoteColor));				
			}
			else
			{
				holder.mNote.setTextColor(Color.parseColor("#aaaaaa"));
			}
		}
		holder.mNote.setText(Translation.translation(mLanguage, mountainShore+station.note, mountainShore+station.note));
		
		// Dimming compares "yyyy-MM-dd HH:mm" strings in Asia/Taipei time, by departure only. Both
		// alpha values are set because views are recycled.
		String strTime = scheduleDate + " " + station.departureTime;
		String strCurTime = "";
		// 過去的時間要變淡
		if (!mTrailType.toLowerCase().contains("air"))
		{
			try
			{
	
				Date date = new Date();
		
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		
				strCurTime = simpleDateFormat.format(date);
				
				
			}
			catch  (Exception ex)
			{
				
			}
			
			if (strTime.compareTo(strCurTime) < 0 )
			{
				convertView.setAlpha((float) 0.7);
			}
			else
			{
				convertView.setAlpha((float) 1.0);
			}
		}
		// 設定票價
		
		holder.mPrice.setVisibility(View.VISIBLE);
		if ( station.price == null || station.price.isEmpty())
		{
			holder.mPrice.setText("");
		}
		else
		{
			holder.mPrice.setText(station.price);
		}
				
		// 設定可用座位
		holder.mSeat.setVisibility(View.GONE);
		try
		{
			// Icons are cleared first because the view may be recycled from a transfer row.
			holder.mSeat.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			if (bIsTransfer)
			{
				holder.mSeat.setVisibility(View.VISIBLE);
				holder.mSeat.setText(Translation.translation(mLanguage, "轉乘", "Transfer"));
				holder.mSeat.setTypeface(null, Typeface.BOLD_ITALIC);
				holder.mSeat.setTextColor(Color.parseColor("#a276eb"));
				if (station.direction == 0)
				{
					holder.mSeat.setCompoundDrawablesWithIntrinsicBounds(!TrainActivity.bTransferIconUseLight ? R.drawable.transfer32  : R.drawable.signal32, 0, 0, 0);
				}
				else
				{
					holder.mSeat.setCompoundDrawablesWithIntrinsicBounds(0, 0, !TrainActivity.bTransferIconUseLight ? R.drawable.transfer32 : R.drawable.signal32, 0);
				}

			}
			else
			{
				if (station.seat != null && !station.seat.isEmpty())
				{
					holder.mSeat.setVisibility(View.VISIBLE);
					
					// Text longer than 16 characters is cut and skips translation.
					if (station.seat.length() >16)
					{
						holder.mSeat.setText(station.seat.substring(0,16)+"...");					
					}
					else
					{
						String note = Translation.translation(mLanguage, station.seat, station.seat);
						holder.mSeat.setText(note);		
					}
					
				}
	
			}
		}
		catch (Exception ex)
		{
			
		}
		
		holder.mDelay.setVisibility(View.GONE);
		if (station.iDelay != 0)
		{
			holder.mDelay.setVisibility(View.VISIBLE);
			holder.mDelay.setText(Translation.translation(mLanguage, "誤點", "Delay ")+station.iDelay+Translation.translation(mLanguage, "分", "m"));			
		}
		// A text status from realtime flight data replaces the numeric delay text when both are
		// present.
		if (!station.sDelay.isEmpty())
		{
			holder.mDelay.setVisibility(View.VISIBLE);
			holder.mDelay.setText(Translation.translation(mLanguage, station.sDelay, station.sDelay));						
		}

		try
		{
			if (mTrailType.toLowerCase().contains("air"))
			{
				holder.mAirlineLogo.setVisibility(View.GONE);
				setLogo(station, holder.mAirlineLogo);
				
				String destinationCountry = GetTRAInfo.getAirportCountry(mLanguage, station.endStation);
				String countryPath = GetTRAInfo.getAirportCountry(mLanguage, station.startStation)+"→"+destinationCountry;
				holder.mAirportCountry.setVisibility(View.VISIBLE);

				if (station.direction == 0)
				{
					holder.mAirportType.setText(Translation.translation(mLanguage, "目的地", "landing"));
					holder.mAirportCountry.setText(Translation.translation(mLanguage, countryPath, countryPath));
				}
				else
				{
					holder.mAirportType.setText(Translation.translation(mLanguage, "出發地", "depart"));
					holder.mAirportCountry.setText(Translation.translation(mLanguage, countryPath, countryPath));
				}
				holder.mAirportType.setVisibility(View.GONE);
				holder.mllAirportWeekday.setVisibility(View.GONE);
				
				// date lists operating weekdays as digits 0 to 6, with 0 for Sunday, matching
				// weekdayText. Listed days are bolded, and Sunday is shown in red.
				if (!station.date.isEmpty())
				{
					holder.mllAirportWeekday.setVisibility(View.VISIBLE);
					for (int k = 0; k< 7; k++)
					{
						if (mLanguage.toLowerCase().contains("en"))
						{
							holder.mWeekday[k].setText(weekdayTextEn[k]);
						}
						else
						{
							holder.mWeekday[k].setText(Translation.translation(mLanguage, weekdayText[k], weekdayText[k]));
						}
						// Each day is reset to grey and normal first because the view may be
						// recycled.
						holder.mWeekday[k].setTextColor(Color.parseColor("#cccccc"));
						holder.mWeekday[k].setTypeface(null, Typeface.NORMAL);
						if (station.date.contains(""+k))
						{
							if (k == 0)
							{
								holder.mWeekday[k].setTextColor(Color.parseColor("#ff0000"));
								
							}
							else
							{
								holder.mWeekday[k].setTextColor(Color.parseColor("#000000"));
							}
							holder.mWeekday[k].setTypeface(null, Typeface.BOLD);
						}
					}				
				}
	
			}
		}
		catch (Exception ex)
		{
			
		}
		return convertView;
	}
	/**
	 * The logo asset is named by the first two characters of the flight number:
	 * drawable-gif/XX.gif. A missing asset, or a number shorter than two characters, leaves the
	 * logo hidden.
	 */
	private void setLogo(TrainStation station, ImageView ivLogo)
	{
		try
		{
			String imgName = station.trainId.substring(0,2);
			String imgPath = "drawable-gif/"+imgName+".gif";
		    Bitmap bitmap = getBitmapFromAsset(mContext, imgPath);
		    if (bitmap != null)
		    {
			    ivLogo.setVisibility(View.VISIBLE);
			    ivLogo.setImageBitmap(bitmap);		    	
		    }
		}
		catch (Exception ex)
		{
			
		}
			
	}

	/**
	 * Returns null when the asset cannot be opened or decoded.
	 */
	private Bitmap getBitmapFromAsset(Context context, String strName)
	{
	    AssetManager assetManager = context.getAssets();
	    InputStream istr;
	    Bitmap bitmap = null;
	    try {
	        istr = assetManager.open(strName);
	        bitmap = BitmapFactory.decodeStream(istr);
	        istr.close();
	    } catch (Exception e) {
	        bitmap = null;
	    }

	    return bitmap;
	}
	
}
