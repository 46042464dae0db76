package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentMode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and shows the schedule dialog for one stop. With bShowBusSchedule set, it shows the route
 * timetable for a chosen date instead of the stop timetable with live arrival times.
 */
public class OnStopSchedule {
	
	Context mContext;
	Activity mActivity;
	String mLanguage;
	ProgressDialog barProgressDialog;
	Dialog dialogSchedule;
	View dialogView;
    
    /**
     * Flipped by clickSort. It is reset to 0 every time a new dialog is shown.
     */
    int mSortType = 0; //0 純->line-by-line, 1 分時->line-by-line
	/**
	 * Kept unsorted, so every toggle sorts from the original text and sorts never stack.
	 */
	String mSchedule = "";
	
	StopInfo mStopInfo;
	
	//排序
	View.OnClickListener clickSort = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Alternates 0 and 1.
			mSortType = 1 - mSortType; //0 -> 1 -> 0 -1...
			String orgSchedule = mSchedule;
			String srt = sortSchedule(orgSchedule, mSortType);
			((TextView) dialogView.findViewById(R.id.tvStopSchedule)).setText(Html.fromHtml(srt));
		}
	};
	
	//站點排程的站點地圖
	View.OnClickListener clickLongClickMap = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new DownloadBusLocationInfo(mLongClickedStopInfo).execute();
		}
	};
	
	StopInfo mLongClickedStopInfo;
	boolean isGTFSRoute = false;
	//顯示歷史紀錄
	View.OnClickListener clickDriveLog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isGTFSRoute) {
				ShowCarInfoLog sc = new ShowCarInfoLog(mActivity, mContext, mLanguage);
		        // The log is keyed by "STOP" plus the stop id rather than a plate number.
		        sc.setPlateNum("STOP"+mLongClickedStopInfo.stopId);
		        sc.showCarLog(mLongClickedStopInfo, 0, "");
			} else {
				new ShowStopSchedule(mActivity, mContext, mLanguage).showDrivedLog(mLongClickedStopInfo);
			}
		}
	};
	
	public boolean bShowMapButton = true;
	public OnStopSchedule(Activity activity, Context context, String language) {
		mActivity = activity;
		mContext = context;
		mLanguage = language;
		bShowMapButton = true;
		bShowBusSchedule = false;
		// stopScheduleDate is kept as "yyyy-MM-dd". The dialog code takes substring(5) of it, so
		// it relies on that shape.
		stopScheduleDate = AdaptorBusStop.getToday();
		Calendar today = Calendar.getInstance();
        // The picker starts on today's date. Later picks only change stopScheduleDate, not the
        // picker's own start date.
        dPicker = new DatePickerDialog(activity, 4, datePickerListener, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}
	
	private class DownloadBusLocationInfo extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {
		StopInfo si;
		public DownloadBusLocationInfo(StopInfo si) {
			this.si = si;
		}
		@Override
    	protected ArrayList<BusLocationInfo> doInBackground(Void... v) {
			// A null download becomes an empty list, so the map still opens, just with no buses.
			ArrayList<BusLocationInfo> result = PrepareDataFacade.getBusLocation(si.routeId);
			if (result == null)
				result = new ArrayList<BusLocationInfo>();
			return result;
		}
		
		@Override
	    protected void onPreExecute() {
	    	barProgressDialog = ProgressDialog.show(mContext, null, null, true);
	    	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
	    }
		
		@Override
	    protected void onPostExecute(ArrayList<BusLocationInfo> result) {
	        try{
	        if (barProgressDialog != null && barProgressDialog.isShowing())
	        	barProgressDialog.dismiss();
	        } catch (Exception e) {}
	        // A goBack that is not numeric, or any map failure, ends here quietly with no map
	        // shown.
	        try {
	        	ArrayList<StopInfo> orgStopArray = ReadStopInfo.getStopInfoByRouteId(si.routeId);
				RouteStopActivity.clickMap(mContext, orgStopArray, mLanguage, si.routeId, Integer.parseInt(si.goBack), si.lat(), si.log(), result, si.stopId);
	        } catch (Exception e) {}
	    }
	}
	
	public void viewStopSchedule(StopInfo si) {
		mStopInfo = si;
		// mStopInfo is stored first so the date buttons can rerun the task for the same stop.
		new viewStopScheduleTask(si).execute();
	}
	
	private class viewStopScheduleTask extends AsyncTask<Void, Void, String> {
		StopInfo mStopInfo;
		String mArrivalTimeText = "";
		boolean bHasStopSchedule = false;
		boolean bHasGTFSSchedule = false;
		public viewStopScheduleTask(StopInfo si) {
			this.mStopInfo = si;
		}
		@Override
    	protected String doInBackground(Void... v) {
			String result = "";
			try {
				bHasStopSchedule = false;
				bHasGTFSSchedule = false;
				// The order of the checks matters. Routes starting with "edb" come first, then
				// cities with GTFS schedules, then the frequency JSON. In route-timetable mode the
				// first two are skipped.
				if (!bShowBusSchedule && this.mStopInfo.routeId.startsWith("edb")) {
					result = BusQueryFacade.getStopSchedule(this.mStopInfo.routeId, this.mStopInfo.goBack, this.mStopInfo.stopId, this.mStopInfo.sequenceNo, 10000, Config.pName);
					if (!bShowBusSchedule) {
						result = result.replace("Timetables", "Scheduled Timetables of this Stop");
					}
					bHasGTFSSchedule = true;
				} else if (!bShowBusSchedule && (DownloadEstimateTime.isSupportedGFTSScheduleCity(this.mStopInfo.stopLocationId) || DownloadEstimateTime.isSupportedGFTSCity(this.mStopInfo.stopLocationId))) {
					int sequenceNo = this.mStopInfo.sequenceNo;
					result = BusQueryFacade.getGTFSStopSchedule(this.mStopInfo.routeId, this.mStopInfo.goBack, this.mStopInfo.stopLocationId, sequenceNo);
					if (!bShowBusSchedule) {
						result = result.replace("Scheduled Timetables", "Scheduled Timetables of this Stop");
					}
					bHasGTFSSchedule = true;
				} else {
					// An empty reply means no frequency data, and the result stays empty.
					String frq = getFrequencySchedule(this.mStopInfo.routeId);
					if (!frq.isEmpty()) {
						JSONArray arr = null;
						try { arr = new JSONArray(frq); } catch (Exception e) {}
		            	if ( arr != null ) {
		            		HashMap<String, ArrayList<String>> sc = new HashMap<String, ArrayList<String>>();
		            		String singleDay;
			            	try {
			            		// First pass: collects the first departure of each direction "d"
			            		// so single-cycle routes can be detected. Directions with an empty
			            		// "a" array are left out.
			            		for ( int i = 0; i < arr.length(); i++ ) {
			            			JSONObject obj = arr.getJSONObject(i);
			            			String day = obj.get("d").toString();
			        				JSONArray arrA = obj.getJSONArray("a");
			        				if (arrA.length() > 0) {
				        				ArrayList<String> sci = new ArrayList<String>();
				        				sci.add(arrA.getString(0));
				        				sc.put(day, sci);
			        				}
			            		}
			            		
			            		singleDay = AdaptorBusStop.getSingleCycleRoute(mLanguage, this.mStopInfo.routeId, sc);
			            		if (!singleDay.isEmpty())
			            			singleDay = singleDay + "<br>";
			            	} catch (Exception e) {
			            		singleDay = "";
			            	}
			            	
			            	try {
			        			for ( int i = 0; i < arr.length(); i++ ) {
			        				JSONObject obj = arr.getJSONObject(i);
			        				
			        				String day = obj.get("d").toString();
			        				String title = "<font color=#ff0000><u><b>" + ShowDetailInfo.getRouteDestinationFinal(this.mStopInfo.routeId, day, false) + "</b></u></font><br>";
			        				// In stop mode only the entry whose direction equals the
			        				// stop's goBack is used. In route mode every direction is
			        				// used.
			        				if (bShowBusSchedule || obj.get("d").toString().equals(mStopInfo.goBack)) {
					        			try { 
					        				// If both flags are present, "hasrouteschedule" is
					        				// read last and decides the value.
					        				if ( obj.has("hasstopschedule") )
					        					bHasStopSchedule = obj.get("hasstopschedule").toString().equals("1");
					        				if ( obj.has("hasrouteschedule") )
					        					bHasStopSchedule = obj.get("hasrouteschedule").toString().equals("1");
					        			} catch ( Exception ee ) { }
					        			if (this.mStopInfo.routeId.startsWith("edb")) {
					        				bHasStopSchedule = true;
					        			}
					        			
					        			String travel = "";
				        				try {
				        					if (obj.has("travel"))
				        						travel = obj.getString("travel");
				        				} catch (Exception e) {}
				        				// A non-empty "travel" field always turns off the stop
				        				// schedule, even for "edb" routes.
				        				if (!travel.isEmpty())
				        					bHasStopSchedule = false;
				        				
					        			String s = "", e = "";
					        			String n = "", m = "";
					        			// These are read only when there is no stop schedule. A
					        			// missing key throws and drops this entry and all later
					        			// ones.
					        			if (!bHasStopSchedule) {
						        			s = obj.getString("s");
						        			e = obj.getString("e");
						        			n = obj.get("n").toString();
						        			m = obj.get("m").toString();
					        			}
					        			
					        			if (!bHasStopSchedule) { //只有資訊
					        				if (obj.has("h")) {
					        					title += singleDay + "<br>";
						        				//時段 ~ 發車
						    					if (!s.isEmpty() && !e.isEmpty())
						    						title += "<font color=#ff0000><u><b>" + Translation.translation(mLanguage, "依時間間隔發車", "Depart by Frequency") + "</b></u></font><br>" + Translation.translation(mLanguage, "總站發車時間: ", "Departure at Terminal: ")+ s + " - " + e + "<br>";
						    					//最短發車間隔
						    					if (!n.isEmpty() || !m.isEmpty()) {
						    						//目前發車頻率
						    						String sFrq = Translation.translation(mLanguage, "目前發車頻率: 每隔 ", "Frequency: ");
						    						// If the shortest and longest gaps are equal, one
						    						// number is shown, e.g. "10". Otherwise a range is
						    						// shown, e.g. "5-10".
						    						if (n.equals(m)) {
						    							sFrq += n;
						    						} else {
						    							sFrq += (n + "-" + m);
						    						}
						    						sFrq += Translation.translation(mLanguage, " 分鐘發車", "min");
						    						title += sFrq + "<br>";
						    					}
						    					result += title + "<br>";
					        				}
					        			} else if (bShowBusSchedule) {
					        				JSONArray gs = obj.getJSONArray("a");
					        				StringBuilder c = new StringBuilder();
					        				String aa = "<font color=#0000ff>";
					        				int rowCount = 0;
					        				// Departure times are joined with "&emsp;". The
					        				// counter only flushes the builder every four entries.
					        				for (int j = 0; j < gs.length(); j++) {
					        					c = c.append(gs.getString(j) + "&emsp;");
					        					rowCount++;
					        					if (rowCount == 4) {
					        						aa = aa + c.toString();
					        						c = new StringBuilder();
					        						rowCount = 0;
					        					}
					        				}
					        				if (!c.toString().isEmpty())
					        					aa = aa + c.toString();
					        				String bb = aa + "</font>";
					        				
					        				// A direction with no departures adds nothing, not
					        				// even its title.
					        				if (gs.length() > 0)
					        					result += title + singleDay + bb + "<br><br>";
					        			}
			        				}
			        			}
		            		} catch (Exception e1) {}
		            	}  
					}
				}
			} catch (Exception e) {
				// A failure while building the schedule returns what was built so far and skips
				// the live arrival lookup.
				return result;
			}
			
			try {
				// Live arrival times are fetched only in stop mode. In route mode mArrivalTimeText
				// stays empty.
				if (!bShowBusSchedule) {
	            	//將排程到站份即時資訊取代
			        DownloadEstimateTime d = new DownloadEstimateTime();
			        String routeid = this.mStopInfo.routeId;
	    			if (DownloadEstimateTime.isEstimateTimeByStopIdCity(routeid))
	    				routeid = DownloadEstimateTime.downloadQueueId(this.mStopInfo);
	    			d.downloadArrivalTimeKernel(routeid, "", true);
	    			// The stop is wrapped in a one-item list because refreshArrivalTime works on a
	    			// list.
	    			ArrayList<StopInfo> oldStopInfohose = new ArrayList<StopInfo>();
	    			oldStopInfohose.add(this.mStopInfo);
	    			Util.refreshArrivalTime(oldStopInfohose);
	    			
	    			mArrivalTimeText = AdaptorBusStop.getEstimateTimeString(mStopInfo, mLanguage, true);
	    			mArrivalTimeText = mArrivalTimeText.replace("⟳", "");
	            	// When the stop has its own timetable, it replaces the frequency text built
	            	// above.
	            	if (bHasStopSchedule) {
	            		String sch = BusQueryFacade.getSingleStopSchedule(this.mStopInfo.routeId, this.mStopInfo.stopId, this.mStopInfo.sequenceNo, Config.pName);
	            		result = sch;
	    				result = result.replace("888888", "0000aa");
		            	// Any language string containing "en" gets the English heading.
		            	if (!mLanguage.toLowerCase().contains("en")) {
		            		result = result.replace("Timetables", "本站預估靜態時刻表(誤差5-15分鐘)");
		            	} else {
							result = result.replace("Timetables", "Scheduled Stop Timetable");
		            	}
	            	}
				}
			} catch (Exception e) {}
			
			return result;
		}
		
		@Override
	    protected void onPreExecute() {
	    	barProgressDialog = ProgressDialog.show(mContext, null, null, true);
	    	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
	    }
		
		@Override
	    protected void onPostExecute(String result) {
	        try{
	        if (barProgressDialog != null && barProgressDialog.isShowing())
	        	barProgressDialog.dismiss();
	        } catch (Exception e) {}
	        
	        // The sort button is offered only when a real timetable came back, either stop or
	        // GTFS.
	        showStopSchedule(mStopInfo, mArrivalTimeText, result, bHasStopSchedule | bHasGTFSSchedule);
		}
	}
	
	/**
	 * Returns the raw frequency JSON for routeid on the date in stopScheduleDate, or "" on any
	 * failure. The date is sent without dashes, and the weekday is sent alongside it.
	 */
	public String getFrequencySchedule(String routeid) {
		String result = "";
		try {
			String sAppVer = "&appversion=" + ShowEventAndMotcSourceType.mCurVersion;
			String sTestingDb = RecentMode.isTestingMode() ? "&testdb=1" : "";
			String sLang = "&lang=" + mLanguage;
			String sSn = "", sPname = "";
			try {
				sPname = "&pname=" + mContext.getPackageName();
				sSn = "&sn=" + Config.sn;
			} catch (Exception e) {}
			String sTK = PrepareDataHelper.getTK();
			String sWeekday = "&weekday=" + AdaptorBusStop.getWeekDay(stopScheduleDate);
			String sDate = "&date=" + stopScheduleDate.replace("-", "");
			result = BusQueryFacade.downloadHostMonsterInfo(BusQueryFacade.dec(BusQueryFacade.getSvr()+PrepareDataHelper.getValue1("q")+"zz*"+ "getBusFrequency2"+PrepareDataHelper.getValue2("a")+"?routeid=" + URLEncoder.encode(routeid) + sWeekday + sDate + "&version=3.0" + sAppVer + sTestingDb + sLang + sPname + sSn + sTK + "&specificversioninfo=1"));
		} catch (Exception e) {}
		return result;
	}

	//顯示頻率排程-------------start
	public void showStopSchedule(final StopInfo mLongClickedStopInfo, String sAppendEstimateTimeStr, String sSchedule, boolean bRouteDetailSchedule) {
		try {
			// Stored in fields so the map, log and sort listeners act on the stop this dialog
			// shows.
			this.mLongClickedStopInfo = mLongClickedStopInfo;
			this.mSortType = 0; //預設都是純
			this.mSchedule = sSchedule;
			
			//判斷routeId是否支援即時排程
			try {
				// Only routes that also have a non-empty GTFS arrival list keep the
				// trip-prediction button. An error leaves the value decided so far.
				isGTFSRoute = mLongClickedStopInfo.routeId.startsWith("nyc") || mLongClickedStopInfo.routeId.startsWith("cta") || (DownloadEstimateTime.isSupportedGFTSCity(mLongClickedStopInfo.routeId) && PrepareDataHelper.isSupportGTFSRTTripTravelTime(mLongClickedStopInfo.routeId));
				if (isGTFSRoute) {
					if (PrepareDataHelper.getGTFSArrivalTimeList(mLongClickedStopInfo).size() == 0) {
						isGTFSRoute = false;
					}
				}
			} catch (Exception e) {}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			dialogView = mActivity.getLayoutInflater().inflate(R.layout.activity_show_schedule, null);
			
			final TextView tv = (TextView) dialogView.findViewById(R.id.tvStopScheduleInstruction);
			ShowDetailInfo.formatRouteColor(tv, mLongClickedStopInfo.routeId);
			tv.setSingleLine(true);
			String sText =  RecentCustomRouteAlias.routeName(mLongClickedStopInfo.routeId);
			
			//--自訂日期--
			LinearLayout llCustomTitleDate = ((LinearLayout) dialogView.findViewById(R.id.llCustomTitleDate));
			if (bShowBusSchedule) {
				
				String today = AdaptorBusStop.getToday();
				// For "yyyy-MM-dd", substring(5) leaves "MM-dd", which is shown as "MM/dd".
				String scheduleDate = stopScheduleDate.substring(5).replace("-", "/");
				
				String stopSchedule = Translation.translation(mLanguage, scheduleDate + "時刻表", "Schedule for " + scheduleDate);
				
				Button btnCustomDate = (Button) dialogView.findViewById(R.id.btnCustomTitleDate);
				btnCustomDate.setText(today.substring(5).replace("-", "/"));
				btnCustomDate.setOnClickListener(clickScheduleToday);
				
				Button btnCustomDateTomorrow = (Button) dialogView.findViewById(R.id.btnCustomTitleDateTomorrow);
				// 24*3600*1000 = 86,400,000 ms, which is one day ahead and still fits in an int.
				String tomorrowstr=AdaptorBusStop.getToday(24*3600*1000);
				btnCustomDateTomorrow.setText(tomorrowstr.substring(5).replace("-", "/"));
				btnCustomDateTomorrow.setOnClickListener(clickScheduleTomorrow);
				
				Button btnCustomMore = (Button) dialogView.findViewById(R.id.btnCustomTitleDateMore);
				btnCustomMore.setText(Translation.translation(mLanguage, "更多..", "More.."));
				btnCustomMore.setOnClickListener(clickPickDate);
				
				// The button for the shown date is marked in yellow, and the other two stay white.
				if (stopScheduleDate.equals(today)) {
					btnCustomDate.setTextColor(Color.parseColor("#ffff00"));
					btnCustomDateTomorrow.setTextColor(Color.parseColor("#ffffff"));
					btnCustomMore.setTextColor(Color.parseColor("#ffffff"));
					
					sText+="-" + Translation.translation(mLanguage, "今日("+getWeekday(0)+") ", "") + stopSchedule;
				} else if (stopScheduleDate.equals(tomorrowstr)) {
					btnCustomDate.setTextColor(Color.parseColor("#ffffff"));
					btnCustomDateTomorrow.setTextColor(Color.parseColor("#ffff00"));
					btnCustomMore.setTextColor(Color.parseColor("#ffffff"));
					
					// getWeekday subtracts its offset, so -1 gives tomorrow.
					sText+="-" + Translation.translation(mLanguage, "明日("+getWeekday(-1)+") ", "") + stopSchedule;
				} else {
					btnCustomDate.setTextColor(Color.parseColor("#ffffff"));
					btnCustomDateTomorrow.setTextColor(Color.parseColor("#ffffff"));
					btnCustomMore.setTextColor(Color.parseColor("#ffff00"));
					
					sText+="-" + stopSchedule;
				}
				
				Button btnCustomDetail = (Button) dialogView.findViewById(R.id.btnCustomTitleDetail);
				
				if (RouteStopActivity.isTaiwanCity(mLongClickedStopInfo.routeId)) {
					btnCustomDetail.setText(Translation.translation(mLanguage, "詳細", "Detail"));
					btnCustomDetail.setOnClickListener(clickDetail);
					llCustomTitleDate.setVisibility(View.VISIBLE);
				} else {
					btnCustomDetail.setVisibility(View.GONE);
				}
			} else {
				llCustomTitleDate.setVisibility(View.GONE);
			}
			//--自訂日期--end
			
			tv.setText(sText); 
			
			final TextView tvStopName = (TextView) dialogView.findViewById(R.id.tvStopScheduleStopName);
			tvStopName.setTextColor(Color.parseColor("#55aaff")); //藍
			tvStopName.setTypeface(tvStopName.getTypeface(), Typeface.BOLD);
			tvStopName.setSingleLine(true);
			tvStopName.setText(mLongClickedStopInfo.name().replace("MTA_", "")); 
			
			final TextView tvRealTime = (TextView) dialogView.findViewById(R.id.tvStopScheduleRealtime);
			tvRealTime.setText(Html.fromHtml(sAppendEstimateTimeStr)); 
			
			//只show路線排程
			if (bShowBusSchedule) {
				tvStopName.setVisibility(View.GONE);
				tvRealTime.setVisibility(View.GONE);
			}
			
			TextView tv1 = (TextView) dialogView.findViewById(R.id.tvStopSchedule);
			
			if (!bShowBusSchedule) {
				// The stop view always opens in mode 0, to match the mSortType reset above.
				String srt = sortSchedule(sSchedule, 0); //預設都是純
				tv1.setText(Html.fromHtml(srt)); 
			} else {
				tv1.setText(Html.fromHtml(sSchedule)); 
			}
			tv1.setMovementMethod(new ScrollingMovementMethod()); 
			
			TextView tvStopScheduleMap = (TextView) dialogView.findViewById(R.id.tvStopScheduleMap);
			tvStopScheduleMap.setText(Translation.translation(mLanguage, "站牌地圖", "StopMap"));
			tvStopScheduleMap.setOnClickListener(clickLongClickMap);
			if (!bShowMapButton)
				tvStopScheduleMap.setVisibility(View.GONE);
			
			TextView tvStopScheduleSort = (TextView) dialogView.findViewById(R.id.tvStopScheduleSort);
			if (bRouteDetailSchedule && !bShowBusSchedule) {
				tvStopScheduleSort.setOnClickListener(clickSort);
			} else {
				tvStopScheduleSort.setVisibility(View.GONE);
			}
			// An empty schedule hides the sort button even if it was enabled just above.
			if (sSchedule.isEmpty())
				tvStopScheduleSort.setVisibility(View.GONE);
			tvStopScheduleSort.setText(Translation.translation(mLanguage, "時間排序", "Sorting"));
			
			TextView tvStopScheduleHistoryLog = (TextView) dialogView.findViewById(R.id.tvStopScheduleHistoryLog);
			if (isGTFSRoute) {
				tvStopScheduleHistoryLog.setText(Translation.translation(mLanguage, "行車時間", "Full Trip\nPrediction"));
				tvStopScheduleHistoryLog.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.car64, 0, 0);
			} else {
				tvStopScheduleHistoryLog.setText(Translation.translation(mLanguage, "行車紀錄", "DriveLog"));
				tvStopScheduleHistoryLog.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.log, 0, 0);
			}
			if (isGTFSRoute || RouteStopActivity.isTaiwanCity(mLongClickedStopInfo.routeId)) {
				tvStopScheduleHistoryLog.setOnClickListener(clickDriveLog);
			} else {
				tvStopScheduleHistoryLog.setVisibility(View.GONE);
			}			
			
			builder.setView(dialogView);
			
			final Dialog dialog = builder.show();
			dialogSchedule = dialog;
			
			// Tapping the route title closes the dialog.
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			//Set dialog max size
			Rect rect = new Rect();
			Window window = mActivity.getWindow();
		    window.getDecorView().getWindowVisibleDisplayFrame(rect);
			// The dialog is capped at 80% of the visible frame. For example, a 2000 px frame gives
			// a 1600 px dialog. It is capped only when the screen is taller than that.
			int iHeight = (int) (rect.height() * 0.8);
			int width = mActivity.getResources().getDisplayMetrics().widthPixels;
			int height = mActivity.getResources().getDisplayMetrics().heightPixels;
			if (height > iHeight) {
				dialog.getWindow().setLayout(width, iHeight);
			}
		} catch (Exception e) {}
	}
	
	public boolean bShowBusSchedule = false;
	DatePickerDialog dPicker;
	String stopScheduleDate = "";
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// Month is zero-based, so selectedMonth 2 and selectedDay 5 become "-03-05".
			stopScheduleDate = selectedYear + "-" + String.format("%02d", selectedMonth+1) + "-" + String.format("%02d", selectedDay);
			// The open dialog is closed and a new one is built for the new date.
			dialogSchedule.dismiss();
			new viewStopScheduleTask(mStopInfo).execute();
		}
	};

	View.OnClickListener clickScheduleToday = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopScheduleDate = AdaptorBusStop.getToday();
			dialogSchedule.dismiss();
			new viewStopScheduleTask(mStopInfo).execute();
		}
	};
	
	View.OnClickListener clickScheduleTomorrow = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopScheduleDate = AdaptorBusStop.getToday(24*3600*1000);
			dialogSchedule.dismiss();
			new viewStopScheduleTask(mStopInfo).execute();
		}
	};
	
	View.OnClickListener clickPickDate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dPicker.show();
		}
	};
	
	//路線時刻表
	View.OnClickListener clickDetail = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				ShowBusSchedule si = new ShowBusSchedule(mActivity, mContext, mLanguage);
				
				RouteInfo r =  ReadBusInfoDB.getRouteInfo(mStopInfo.routeId);
				
				String sBack = Translation.translation(mLanguage, "返回", "Back");
				// A route missing from the database or a non-numeric goBack ends quietly here.
				si.showRouteSchedule(mStopInfo.routeId, r.name, Integer.parseInt(mStopInfo.goBack), sBack);
			} catch (Exception e) {}
		}
	};
	
	/**
	 * offset is subtracted from now, so 0 is today and -1 is tomorrow. The product is int
	 * arithmetic, so |offset| must stay at 24 or below: 24*86,400,000 fits, 25 overflows.
	 */
	public String getWeekday(int offset) {
		String result ="";
		try {
			 String[] chineseWeekday={"日","一","二","三","四","五","六"};
			 String[] englishWeekday={"Sun", "Mon","Tue","Wed","Thu","Fri","Sat"};
			 
			 long curSdt = (new Date()).getTime();
			 Date d = new Date(curSdt - (offset*86400*1000));
			 
			 Calendar cal = Calendar.getInstance ( );
			 cal.setTime(d);
			 // DAY_OF_WEEK starts at Sunday = 1, so the index runs from 0 (Sunday) to 6.
			 int day = cal.get(Calendar.DAY_OF_WEEK)-1;
			 
			 result = Translation.translation(mLanguage, chineseWeekday[day], englishWeekday[day]);
		} catch (Exception e) {}
		 return result;
	}
	
	//幾點前發車排序-------------start
	public String sortSchedule(String input, int type) { //type = 0 純->line-by-line, 1 分時->line-by-line
		StringBuilder output = new StringBuilder();
		try {
			ArrayList<String> result = new ArrayList<String>();
			Pattern p = Pattern.compile("<font.*?>.*?</font>");
			Matcher m = p.matcher(input);
			while (m.find()) {
		    	result.add(m.group());
		    }
			
			output.append(result.get(0)+"<br>");
			String sCmpH = "";
			int rowCount = 0;
			for (int i = 1; i < result.size(); i++) {
				if (rowCount > 0)
					output.append("&emsp;");
				if (type == 0 && rowCount == 4) {
					rowCount = 0;
				}
				if (type == 1) { //幾點前發車
					// clean <font></font>
					String sH = result.get(i).replaceAll("<font.*?>(.*?)</font>", "$1");
			    	// A five-character "HH:MM" is cut to its hour, so mode 1 starts a new line
			    	// whenever the hour changes. Other lengths are compared whole.
			    	if (sH.length() == 5)
			    		sH = sH.substring(0, 2);
					if (!sCmpH.isEmpty() && !sH.equals(sCmpH))
						output.append("<br>");
					sCmpH = sH;
				}
				output.append(result.get(i));
				rowCount++;
			}
		} catch (Exception e) {}
		return output.toString();
	}
}
