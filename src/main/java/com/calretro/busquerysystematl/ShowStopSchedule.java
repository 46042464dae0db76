package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * This shows one route's stops beside the vehicles' arrival times at the chosen stop, for today,
 * yesterday or an earlier day picked from a list.
 */
public class ShowStopSchedule {
	Activity activity;
	Context mContext;
	String mLanguage;
	
	String mClickedPlateNumDate;
	String mClickedPlateNumRouteId;
	int mCarInfoDateIndex;
	
	Dialog dialogSelectStopArrivalTime;
	AdaptorStopScheduleChoiceOne adaptorStopList = null;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList = null;
	ProgressDialog barProgressDialog;
	ListView lvStopList;
	ListView lvStopArrivalTimeList;
	StopInfo mClickedStopArrivalTimeStopInfo;
	TextView tvBottomHint;
	TextView tvStopScheduleCustomTitle;
	Dialog dialogDateList;
	
	View mBtnStopScheduleView;
	
	public ShowStopSchedule(Activity activity, Context mContext, String mLanguage) {
		this.activity = activity;
		this.mContext = mContext;
		this.mLanguage = mLanguage;
	}
	
	//車輛行駛資訊
	public void showDrivedLog(StopInfo stopInfo) {
		try {
			// Each opening starts on today.
			mCarInfoDateIndex = 0;
			mClickedPlateNumRouteId = stopInfo.routeId;
			// This must exist before showStopArrivalTimeList reads its size. Left empty, it keeps
			// all three date buttons visible.
			specificDateIndexList = new ArrayList<Integer>();
			
			mClickedPlateNumDate = getDate();
			mClickedPlateNumRouteId = stopInfo.routeId;
			// This creates adaptorStopList and lvStopList, so it must run before they are used
			// below.
			showStopArrivalTimeList(stopInfo.routeId, "");
			//調整pos(sequenceNo從1開始)
			int stopScheduleStopListRealPos = stopInfo.sequenceNo - 1;
			//"1"代表返程，要+1
			if (stopInfo.goBack.equals("1"))
				stopScheduleStopListRealPos++;
			
			mClickedStopArrivalTimeStopInfo = stopInfo;
			adaptorStopList.setSelectedIndex(stopScheduleStopListRealPos);
			lvStopList.setSelection(stopScheduleStopListRealPos);
			adaptorStopList.notifyDataSetChanged();
			
			loadStopArrivalTimeTask task = new loadStopArrivalTimeTask(mClickedPlateNumRouteId, stopInfo.stopId, mClickedPlateNumDate);
    		task.execute();
			
		} catch (Exception e) {
		}		
	}

	public String getWeekday(int dateDiff) {
		try {
			final String[] week = {"日","一","二","三","四","五","六"};
			final String[] week2 = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
			Date now = new Date();
			long onDay = 1000 * 60 * 60 * 24; //一天的毫秒數(1000毫秒*60秒*60分*24小時=一天)
			long now_ms = now.getTime();  //目前時間的毫秒數
			now.setTime(now_ms - dateDiff * onDay); //設定時間為dateDiff天前
			Calendar today = Calendar.getInstance();
			today.setTime(now); //設定日曆為dateDiff天前
			String tmpWeek = week[today.get(Calendar.DAY_OF_WEEK)-1]; //取出來的值會是1~7，星期天為1，以此類推
			String tmpWeek2 = week2[today.get(Calendar.DAY_OF_WEEK)-1];
			return  Translation.translation(mLanguage, tmpWeek, tmpWeek2);
		} catch (Exception e) {
			return  "";
		}	
	}
	
	public String getDate(int dateDiff) {
		try {
			Date now = new Date();
			long onDay = 1000 * 60 * 60 * 24; //一天的毫秒數(1000毫秒*60秒*60分*24小時=一天)
			long now_ms = now.getTime();  //目前時間的毫秒數
			// dateDiff times onDay is a long product. Whole 24-hour steps are subtracted, so with
			// dateDiff 1 on 03-01 this gives 02-28, or 02-29 in a leap year.
			now.setTime(now_ms - dateDiff * onDay); //設定時間為dateDiff天前
			// getMonth is zero-based, hence the +1; for example March gives "03".
			int monthInt = now.getMonth()+1;
			int dateInt = now.getDate();
			String dateStr = String.format("%02d", monthInt) + "-" + String.format("%02d", dateInt);
			
			return dateStr;
		} catch (Exception e) {
			// Any failure yields an empty string rather than a date.
			return  "";
		}	
	}
	
	/**
	 * The date follows the current mCarInfoDateIndex, so set that index first.
	 */
	public String getDate() {
		return getDate(mCarInfoDateIndex);		
	}
	
	ArrayList<Integer> specificDateIndexList;

	AdapterView.OnItemClickListener lvClickStopList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
			try {
				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mClickedPlateNumRouteId);
				
				if (pos != adaptorStopList.goBackIndex) {
					// 返程標題之後的項目要扣掉標題那一列
					int stopIndex = pos;
					// Rows after the return header sit one below their stop, so the header row is
					// skipped: with goBackIndex 10, row 12 maps to stopInfoList index 11. This
					// only holds if the same route's list built the rows.
					if (adaptorStopList.goBackIndex != -1 && pos > adaptorStopList.goBackIndex) {
						stopIndex--;
					}
					
					StopInfo stopInfo = stopInfoList.get(stopIndex);
					mClickedStopArrivalTimeStopInfo = stopInfo;
					
					adaptorStopList.setSelectedIndex(pos);	
		    		adaptorStopList.notifyDataSetChanged();
		    		
					loadStopArrivalTimeTask task = new loadStopArrivalTimeTask(mClickedPlateNumRouteId, stopInfo.stopId, mClickedPlateNumDate);
		    		task.execute();
				}
			} catch (Exception e) {
			}	    	
		}		
	};
	
	AdapterView.OnItemClickListener lvClickStopArrivalTimeList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
			try {				
				String clickedCarId = (String) adaptorStopArrivalTimeList.getItem(pos);
				ShowCarInfoLog s = new ShowCarInfoLog(activity, mContext, mLanguage);
				
				// mCarInfoDateIndex is passed so the trip log shows the same day as the schedule.
				s.showCarLog(mClickedStopArrivalTimeStopInfo, mCarInfoDateIndex, clickedCarId);
				
	    	} catch (Exception e) {}	    	
		}		
	};
	
	android.view.View.OnClickListener clickStopScheduleToday = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			pressStopScheduleDate(v, 0);
		}
	};
	
	android.view.View.OnClickListener clickStopScheduleYesterday = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			pressStopScheduleDate(v, 1);
		}
	};
	
	android.view.View.OnClickListener clickStopSchedulePreYesterday = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			// The button is kept so a later date pick can recolour it and its sibling buttons
			// through its parent.
			mBtnStopScheduleView = v;
			showMoreCarLog(clickMoreStopLogDate);
		}
	};
	
	AdapterView.OnItemClickListener clickMoreStopLogDate = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {  
        	if(dialogDateList != null)
        		dialogDateList.dismiss();
        	
        	// The date list starts at zero days back, so pos is the day offset itself; choosing 0
        	// or 1 acts like Today or Yesterday.
        	pressStopScheduleDate(mBtnStopScheduleView, pos);
        }                 
    };
	
	public void showStopArrivalTimeList(String routeId, String selectedStopCode) {
		try {			
			LayoutInflater inflater = activity.getLayoutInflater();
			View v = inflater.inflate(R.layout.adaptor_twocolumnlistview, null);
										
	        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			ArrayList<String> stopInfoStrList = new ArrayList<String>();
			String lastGoBack = "";
			int lastGoBackIndex = -1;
			for (int i = 0; i < stopInfoList.size(); i++) {
				StopInfo t = stopInfoList.get(i);					 
				// A header row goes in each time goBack changes between consecutive stops; the
				// empty start value keeps one from going in before the first stop. The header
				// lands at row i only when no earlier header precedes it, and only the last switch
				// is recorded.
				if (!lastGoBack.isEmpty() && !lastGoBack.equals(t.goBack)) {					
					stopInfoStrList.add( Translation.translation(mLanguage, "返程", "GoBack"));
					lastGoBackIndex = i;
				}
				stopInfoStrList.add(t.sequenceNo + " " + t.name());
				lastGoBack = t.goBack;
			}
			
			// This starts empty; the task fills it once a stop is chosen.
			ArrayList<String> carIdList = new ArrayList<String>();
			
			adaptorStopList = new AdaptorStopScheduleChoiceOne(
					activity, mContext, stopInfoStrList, mLanguage);
			adaptorStopList.setType(1);
			
			// The header index is set only when the route has a return header row.
			if (lastGoBackIndex != -1)
			adaptorStopList.setGoBackIndex(lastGoBackIndex);
			
			adaptorStopArrivalTimeList = new AdaptorStopScheduleChoiceOne(
					   activity, mContext, carIdList, mLanguage);
			adaptorStopArrivalTimeList.setBackgroundColor(R.drawable.gradientbuttonpurple);		
			adaptorStopArrivalTimeList.setType(2);
			
			builder.setView(v);
 	        lvStopList = (ListView)v.findViewById(R.id.lvAdaptorTrainStationSelectionMain);
 	        lvStopList.setAdapter(adaptorStopList);
 	        lvStopList.setOnItemClickListener(lvClickStopList);
 	        lvStopArrivalTimeList = (ListView)v.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
 	        lvStopArrivalTimeList.setAdapter(adaptorStopArrivalTimeList);
 	        lvStopArrivalTimeList.setOnItemClickListener(lvClickStopArrivalTimeList);
 	        
 	        tvBottomHint = (TextView)v.findViewById(R.id.tvAdaptorTwoColumnBottom);
 	        tvBottomHint.setText(Translation.translation(mLanguage, "請選一個站牌", "Click on a stop"));
 	        
 	        tvBottomHint.setGravity(Gravity.LEFT);
 	        
 	       LayoutInflater inflaterTitle = activity.getLayoutInflater();
 	       View vTitle = inflaterTitle.inflate(R.layout.custom_title_stopschedule , null);
 	       
 	      LinearLayout lnCustomdialogAsbDialogtitle = (LinearLayout) vTitle.findViewById(R.id.layoutCustomDialogTitle);
 	      lnCustomdialogAsbDialogtitle.setBackgroundColor(Config.getTitleColor(mContext));
 	       
	 	   tvStopScheduleCustomTitle = (TextView) vTitle.findViewById(R.id.tvCustomTitle);
	 	   
	 	   TextView tvCustomTitle1 = (TextView) vTitle.findViewById(R.id.tvCustomTitle1);
	 	   tvCustomTitle1.setText(Translation.translation(mLanguage, "站名", "StopName"));
	 	   
	 	   TextView tvCustomTitle2 = (TextView) vTitle.findViewById(R.id.tvCustomTitle2);
	 	   tvCustomTitle2.setText(Translation.translation(mLanguage, "班次及時間", "ArrivalTime"));
 	       
 	       Button btnStopScheduleToday = (Button) vTitle.findViewById(R.id.btnStopScheduleToday);
 	       
 	       String stopScheduleToday = getDate(0).replace("-", "/");	 	      
 	       
 	      btnStopScheduleToday.setText(stopScheduleToday);
 	      btnStopScheduleToday.setOnClickListener(clickStopScheduleToday);
	 	   
	 	   // When the list is non-empty, only the listed indexes (0 today, 1 yesterday, 2 more)
	 	   // keep a visible button. INVISIBLE keeps the button's space, so the layout does not
	 	   // shift.
	 	   if (specificDateIndexList.size() > 0 && !specificDateIndexList.contains(0)) {
	 		  btnStopScheduleToday.setVisibility(View.INVISIBLE);
	 	   }
	 	   else {
	 		  btnStopScheduleToday.setVisibility(View.VISIBLE);
	 	   }
	 	   
	 	  Button btnStopScheduleYesterday = (Button) vTitle.findViewById(R.id.btnStopScheduleYesterday);
	       
 	       String stopScheduleYesterday = getDate(1).replace("-", "/");
 	      
 	       btnStopScheduleYesterday.setText(stopScheduleYesterday);
 	       btnStopScheduleYesterday.setOnClickListener(clickStopScheduleYesterday);
	 	   
	 	   if (specificDateIndexList.size() > 0 && !specificDateIndexList.contains(1)) {
	 		  btnStopScheduleYesterday.setVisibility(View.INVISIBLE);
	 	   }
	 	   else {
	 		  btnStopScheduleYesterday.setVisibility(View.VISIBLE);
	 	   }
	 	  
	 	  Button btnStopSchedulePreYesterday = (Button) vTitle.findViewById(R.id.btnStopSchedulePreYesterday);
 	      btnStopSchedulePreYesterday.setText(Translation.translation(mLanguage, "更多..", "More.."));
 	      btnStopSchedulePreYesterday.setOnClickListener(clickStopSchedulePreYesterday);
	 	   
	 	   if (specificDateIndexList.size() > 0 && !specificDateIndexList.contains(2)) {
	 		  btnStopSchedulePreYesterday.setVisibility(View.INVISIBLE);
	 	   }
	 	   else {
	 		  btnStopSchedulePreYesterday.setVisibility(View.VISIBLE);
	 	   }
	 	   
	 	   showStopScheduleDateButton(vTitle);
	        
	        builder.setCustomTitle(vTitle);
			
	        dialogSelectStopArrivalTime = builder.show();	                 
	                 
	 	    //須放在show之後
	 	    int dialogWidth = (int)(mContext.getResources().getDisplayMetrics().widthPixels*1.0F);
			// Full screen width and 80% of its height, for example 1080x1920 becomes 1080x1536.
			int dialogHeight = (int)(mContext.getResources().getDisplayMetrics().heightPixels*0.8F);
			dialogSelectStopArrivalTime.getWindow().setLayout(dialogWidth, dialogHeight);
			
			// Tapping the title text closes the schedule dialog.
			tvStopScheduleCustomTitle.setOnClickListener(new View.OnClickListener(){
				 @Override
 	          public void onClick(View v) {
 	               dialogSelectStopArrivalTime.dismiss();
 	           }
			});
														
		} catch (Exception e) {}	    	
	}
	
	public void showStopScheduleDateButton(View v) {
		try {
			Button btnStopScheduleToday = (Button) v.findViewById(R.id.btnStopScheduleToday);
			Button btnStopScheduleYesterday = (Button) v.findViewById(R.id.btnStopScheduleYesterday);
			Button btnStopSchedulePreYesterday = (Button) v.findViewById(R.id.btnStopSchedulePreYesterday);
	 	      
	 	   String driveDate = "";
	 	   
	 	   if (mCarInfoDateIndex == 0) {
	 		  btnStopScheduleToday.setTextColor(Color.parseColor("#ffff00"));
	 	      btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffffff"));
	 	      btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffffff"));
	 		   
	 	      driveDate =  "今天";
	 	      driveDate = Translation.translation(mLanguage, driveDate, "Today");
	 	   }
	 	   else if (mCarInfoDateIndex == 1) {
	 		  btnStopScheduleToday.setTextColor(Color.parseColor("#ffffff"));
	 	      btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffff00"));
	 	      btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffffff"));
	 		   
	 	      driveDate =  "昨天";
	 	      driveDate = Translation.translation(mLanguage, driveDate, "Yesterday");
	 	   }
	 	   else {
	 		  btnStopScheduleToday.setTextColor(Color.parseColor("#ffffff"));
	 	      btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffffff"));
	 	      btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffff00"));
	 		   
	 	      driveDate =  getDate(mCarInfoDateIndex).replace("-", "/");
	 	   }
	 	   
	 	   RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnStopScheduleToday, btnStopScheduleYesterday, btnStopSchedulePreYesterday});
	 	   
	 	   // tvStopScheduleCustomTitle must already be assigned; showStopArrivalTimeList sets it
	 	   // before calling this.
	 	   tvStopScheduleCustomTitle.setText(Translation.translation(mLanguage, driveDate + "實際已行駛到站時間", "Arrived Driving Log " + driveDate));
	 	  	
		} catch (Exception e) {}
	}
	
	public void pressStopScheduleDate(View v, int dateIndex) {
		try {
			mCarInfoDateIndex = dateIndex;
			// The parent must be the title view holding all three date buttons, because their ids
			// are looked up in it.
			showStopScheduleDateButton((View) v.getParent());
			mClickedPlateNumDate = getDate();
			// Arrival times reload only once a stop row is selected, because
			// mClickedStopArrivalTimeStopInfo is read here.
			if (adaptorStopList.getSelectedIndex() >= 0) {
				loadStopArrivalTimeTask task = new loadStopArrivalTimeTask(mClickedPlateNumRouteId, mClickedStopArrivalTimeStopInfo.stopId, mClickedPlateNumDate);
				task.execute();
			}
		} catch (Exception e) {}
	}
	
	private class loadStopArrivalTimeTask extends AsyncTask<String, Void, ArrayList<String>>{
    	String mRouteId;
	  	String mStopId;
	  	String mDate;
		   		   
	    public loadStopArrivalTimeTask(String routeId, String stopId, String date){		        	
			super();
			this.mRouteId = routeId;
			this.mStopId = stopId;
			this.mDate = date;	 			
		}
	    		    
	    @Override
	    protected void onPreExecute() {
	    	// This shows a bare, transparent progress spinner; onPostExecute closes it.
	    	barProgressDialog = ProgressDialog.show(mContext, null, null, true);
    		barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    		barProgressDialog.setContentView(R.layout.progress_bar);		    	
		}
	
		 @Override
		  protected ArrayList<String> doInBackground(String... queryInfo) {
			  ArrayList<String> carList = null;
			  try {
				  carList = BusQueryFacade.getCarLogByStopId(mRouteId, mStopId, mDate, mContext.getPackageName());		  
		      } catch (Exception e) { }
		  
		      // Null means the query failed; onPostExecute treats it as an empty list.
		      return carList;
		  }
		  
		  @Override
		  protected void onPostExecute(ArrayList<String> carList) { 	
			  try {			  
				  if (barProgressDialog != null && barProgressDialog.isShowing())
		              barProgressDialog.dismiss();
				  
				  if (adaptorStopArrivalTimeList != null) {
					  if (carList == null)
				    		carList = new ArrayList<String>();
					  
					  // The hint changes only when times came back; an empty result leaves the
					  // previous hint as it is.
					  if (carList.size() > 0) {
				    		tvBottomHint.setText(Translation.translation(mLanguage, "點班次時間，看整趟行程其它各站到站時間", "Click arrival time for trip logs."));
				    		tvBottomHint.setGravity(Gravity.RIGHT);
				    	}
					  
					  adaptorStopArrivalTimeList.setData(carList);
					  adaptorStopArrivalTimeList.notifyDataSetChanged();  
				  }
			  } catch (Exception e) {
			  }	  
			 
		  }
    }
	
	public void showDateList(String title, ArrayList<String> stopArrivalTimeList, AdapterView.OnItemClickListener listener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			AdaptorStopScheduleChoiceOne adaptor = new AdaptorStopScheduleChoiceOne(activity, mContext, stopArrivalTimeList, mLanguage);
			adaptor.setLarger(true);
			
			//設定layout
			LayoutInflater inflater = activity.getLayoutInflater();
			View v = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(v);		    
			
			ListView lvStopScheduleArrivalTimeList = (ListView)v.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvStopScheduleArrivalTimeList.setAdapter(adaptor);	 	        
			lvStopScheduleArrivalTimeList.setOnItemClickListener(listener);
			
			LayoutInflater inflaterTitle = activity.getLayoutInflater();
			View vTitle = inflaterTitle.inflate(R.layout.custom_title_busschedule , null);
			
			LinearLayout lnCustomdialogAsbDialogtitle = (LinearLayout) vTitle.findViewById(R.id.layoutCustomDialogTitle);
			lnCustomdialogAsbDialogtitle.setBackgroundColor(Config.getTitleColor(mContext));

			TextView tvCustomTitle = (TextView) vTitle.findViewById(R.id.tvCustomTitle);
	        tvCustomTitle.setText(title);
 	       
	        builder.setCustomTitle(vTitle);

			// The dialog is kept so a date pick in clickMoreStopLogDate can close it.
			dialogDateList = builder.show();
			
			tvCustomTitle.setOnClickListener(new View.OnClickListener(){
				 @Override
				  public void onClick(View v) {
				       dialogDateList.dismiss();
				   }
			});
			
		} catch (Exception e) {}
	}
	
	public void showMoreCarLog(AdapterView.OnItemClickListener listener) {
		try {
			ArrayList<String> driveDateList = new ArrayList<String>();
				
			// There is one entry per day back, from today up to Config.carLogHistoryDays - 1, such
			// as "03-05 (Tue)". The position in this list equals the day offset.
			for (int dateInc = 0; dateInc < Config.carLogHistoryDays; dateInc ++) {
				driveDateList.add(getDate(dateInc) + " (" + getWeekday(dateInc) + ")");
			}
			
			showDateList(Translation.translation(mLanguage, "請選一個日期", "Select a date"), driveDateList, listener);
		} catch (Exception e) {		
		}
	}
	
}
