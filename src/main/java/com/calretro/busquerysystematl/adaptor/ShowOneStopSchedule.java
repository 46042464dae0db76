package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A two-column dialog. The left column lists the stops of one route direction, under a direction
 * title row. The right column lists the arrival times loaded for the selected stop and date.
 */
public class ShowOneStopSchedule{
	
	Dialog dialogSelectStopArrivalTime;
	TextView tvBottomHint;
	DialogInterface.OnDismissListener dismissHandler;
	ListView lvStopList, lvStopArrivalTimeList;
	Button btnDate, btnPreYesterday;
	StopInfo mClickedStopArrivalTimeStopInfo;
	AdaptorStopScheduleChoiceOne adaptorStopList = null, adaptorStopArrivalTimeList = null;
	TextView tvStopScheduleCustomTitle;
	ProgressDialog barProgressDialog;
	HashMap<String, String> mSelectedStopArrivalTimeMap = new HashMap<String, String>();
	String mClickedDate, mLanguage;
	Activity activity;
	Context mContext;

	public ShowOneStopSchedule(Activity activity, Context context, String language) {
		this.activity=activity;
		this.mContext=context;
		this.mLanguage=language;		
	}

	/**
	 * The caller's map is kept by reference, and the chosen stop and time are written into it. The
	 * dialog is built first, then the times load in the background. Any exception is swallowed.
	 */
	public void showOneStopSchedule(StopInfo clickedStopArrivalTimeStopInfo, 
			String clickedDate, HashMap<String, String> selectedStopArrivalTimeMap,
			DialogInterface.OnDismissListener dismissHandler) {
		try {			
			mSelectedStopArrivalTimeMap=selectedStopArrivalTimeMap;
			this.dismissHandler=dismissHandler;
			mClickedStopArrivalTimeStopInfo = clickedStopArrivalTimeStopInfo;
			mClickedDate=clickedDate;
			showStopArrivalTimeList(clickedStopArrivalTimeStopInfo.routeId, clickedDate);
			//asynchronMethod			
			new loadStopArrivalTimeTask(clickedStopArrivalTimeStopInfo.routeId, 
					clickedStopArrivalTimeStopInfo.stopId, mClickedDate).execute();												
			return;
		}catch (Exception e) {
			return;			
		}		
	}
	
	/**
	 * Parses a yyyy-MM-dd string into a weekday code from "0" (Sunday) to "6" (Saturday). Both
	 * branches compute the same code, so the locale's first day of week has no effect. If the date
	 * cannot be parsed, the result is "0".
	 */
	public static String getWeekday(String date) {
		String weekday = "0";
		try {
			SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
			Date currentDate = ft.parse(date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentDate);
			int firstDayOfWeek = cal.getFirstDayOfWeek();
			if (firstDayOfWeek == Calendar.SUNDAY) {
			    // Week starts on Sunday: sun:0 mon:1 ... sat:6
			    weekday = "" + (cal.get(Calendar.DAY_OF_WEEK) - 1);
			} else {    
				// Week starts on another day: same codes, sun:0 mon:1 ... sat:6
				weekday = "" + (cal.get(Calendar.DAY_OF_WEEK) - 1);
			}
		}catch(Exception e) {
		}	
		return weekday;		
	}

	
	public void showStopArrivalTimeList(String clickedRouteId, String clickedDate) {		
		try {
			View view = activity.getLayoutInflater().inflate(R.layout.adaptor_twocolumnlistview, null);
			AlertDialog.Builder myCarChoiceDialog = new AlertDialog.Builder(mContext);
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(clickedRouteId);
			ArrayList<String> stopList = new ArrayList<String>(), arrivalTimeListSample = new ArrayList<String>();
			// The title row at index 0 is added only for goBack "0" or "1".
			if (mClickedStopArrivalTimeStopInfo.goBack.equals("1"))
				stopList.add(Translation.translation(mLanguage, "返程", "Back"));
			else if (mClickedStopArrivalTimeStopInfo.goBack.equals("0"))
				stopList.add(Translation.translation(mLanguage, "去程", "Go"));
			// selectedStopIndex counts from 1 because of the title row. It stays -1 when the
			// clicked stop is not found in its direction.
			int i=0, selectedStopIndex=-1, sameDirectionCount=0;
			StopInfo tmpStopInfo;
			for (;i < stopInfoList.size(); i++) {
				tmpStopInfo = stopInfoList.get(i);
				if (mClickedStopArrivalTimeStopInfo.goBack.equals(tmpStopInfo.goBack)) {
					if (tmpStopInfo.stopId.equals(mClickedStopArrivalTimeStopInfo.stopId))
						selectedStopIndex=sameDirectionCount+1;//because of titleRow
					stopList.add(tmpStopInfo.sequenceNo + " " + tmpStopInfo.name());
					sameDirectionCount++;
				}
			}
			adaptorStopList = new AdaptorStopScheduleChoiceOne(activity, mContext, stopList, mLanguage);
			adaptorStopList.setType(1);
			adaptorStopList.setGoBackIndex(0);
			if (selectedStopIndex != -1)
				adaptorStopList.setSelectedIndex(selectedStopIndex);
			adaptorStopArrivalTimeList = new AdaptorStopScheduleChoiceOne(activity, mContext, arrivalTimeListSample, mLanguage);
			adaptorStopArrivalTimeList.setBackgroundColor(R.drawable.gradientbuttonpurple);
			adaptorStopArrivalTimeList.setType(2);
			myCarChoiceDialog.setView(view);
			lvStopList = (ListView)(view.findViewById(R.id.lvAdaptorTrainStationSelectionMain));
			lvStopList.setAdapter(adaptorStopList);
			lvStopList.setOnItemClickListener(lvClickStopList);
			lvStopList.setSelection(selectedStopIndex);
			lvStopArrivalTimeList = (ListView)(view.findViewById(R.id.lvAdaptorTrainStationSelectionDetail));
			lvStopArrivalTimeList.setAdapter(adaptorStopArrivalTimeList);
			lvStopArrivalTimeList.setOnItemClickListener(lvClickStopArrivalTimeList);
			
			tvBottomHint=(TextView)view.findViewById(R.id.tvAdaptorTwoColumnBottom);
			tvBottomHint.setText(Translation.translation(mLanguage, "請選一個站牌", "Click on a stop"));
			tvBottomHint.setGravity(Gravity.LEFT);
			
			View customTitlePanel = activity.getLayoutInflater().inflate(R.layout.custom_title_stopschedule, null);
			LinearLayout linearCustomTitle = (LinearLayout)(customTitlePanel.findViewById(R.id.layoutCustomDialogTitle));
			linearCustomTitle.setBackgroundColor(Config.getTitleColor(mContext));
			tvStopScheduleCustomTitle = (TextView)(customTitlePanel.findViewById(R.id.tvCustomTitle));
			TextView tvStopName = (TextView)(customTitlePanel.findViewById(R.id.tvCustomTitle1));
			tvStopName.setText(Translation.translation(mLanguage, "站名","StopName"));

			TextView tvStopArrivalTime = (TextView)(customTitlePanel.findViewById(R.id.tvCustomTitle2));
			tvStopArrivalTime.setText(Translation.translation(mLanguage, "班次及時間","ArrivalTime"));
						
			//=== buttons start =====
			btnDate = (Button)(customTitlePanel.findViewById(R.id.btnStopScheduleToday));
			btnDate.setText(clickedDate);
			btnDate.setVisibility(View.VISIBLE);
			btnDate.setOnClickListener(clickPickDate);
			Button btnYesterday = (Button)(customTitlePanel.findViewById(R.id.btnStopScheduleYesterday));
			btnYesterday.setVisibility(View.INVISIBLE);
			btnPreYesterday = (Button)(customTitlePanel.findViewById(R.id.btnStopSchedulePreYesterday));
			// This slot is used as the OK button. It stays hidden until a load returns no times.
			btnPreYesterday.setVisibility(View.INVISIBLE);
			btnPreYesterday.setText(Translation.translation(mLanguage, "確認", "OK"));
			btnPreYesterday.setTextColor(Color.parseColor("#ffff00"));
			btnPreYesterday.setOnClickListener(clickConfirmSelectedStop);
			//=== buttons end ====
			showStopScheduleDateButton(customTitlePanel);
			myCarChoiceDialog.setCustomTitle(customTitlePanel);
			dialogSelectStopArrivalTime = myCarChoiceDialog.show();
			// here, the dialog is shown first, then do the size
			dialogSelectStopArrivalTime.getWindow().setLayout((int) (1.00f * mContext.getResources().getDisplayMetrics().widthPixels),
									(int) (0.8f * mContext.getResources().getDisplayMetrics().heightPixels));			
			tvStopScheduleCustomTitle.setOnClickListener(new TextView.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialogSelectStopArrivalTime.dismiss();					
				}
			});
			// The listener is set after show(). Closing the dialog through the title tap or
			// through a selection still reaches it.
			if (dismissHandler != null)
				dialogSelectStopArrivalTime.setOnDismissListener(dismissHandler);
			return;
		}catch (Exception e) {
			return;			
		}
	}
	
	/**
	 * Highlights the date button and sets the title to the current stop's name plus the schedule
	 * label.
	 */
	public void showStopScheduleDateButton(View view) {
		try {
			Button btnToday = (Button)(view.findViewById(R.id.btnStopScheduleToday));
			btnToday.setTextColor(Color.parseColor("#ffff00"));
			RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnToday, btnPreYesterday});			
			tvStopScheduleCustomTitle.setText(mClickedStopArrivalTimeStopInfo.name() + " " + Translation.translation(mLanguage, "時刻表", ""));			
			return;
		}catch (Exception e) {
			return;			
		}		
	}
	
	 /**
	  * A new task is started for the first load, each stop click and each date change. Results
	  * replace the right-hand list.
	  */
	 private class loadStopArrivalTimeTask extends AsyncTask<String, Void, ArrayList<String>> {
		String mRouteId, mStopId, mDate;
        public loadStopArrivalTimeTask(String clickedRouteId, String clickedStopId, String clickedDate) {
            this.mRouteId = clickedRouteId;
            this.mStopId = clickedStopId;
            this.mDate = clickedDate;
        }

        @Override
        protected void onPreExecute() {
        	// The progress dialog is kept in a field so that onPostExecute can dismiss it.
        	barProgressDialog=ProgressDialog.show(mContext, null, null, true);
        	barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        	barProgressDialog.setContentView(R.layout.progress_bar);
        }

       @Override
        protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> stopArrivalTime = new ArrayList<String>();
			try {
				ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(mRouteId);
				StopInfo stopInfo = null, tmpStopInfo;
				if (stopList != null) {
					// 10000 means no return-direction stop was seen. It stays that way when the
					// route has no "1" stops.
					int minGoBackSequence = 10000;
				    for(Iterator<StopInfo> fpIterator = stopList.iterator(); fpIterator.hasNext();) {
				    	tmpStopInfo = fpIterator.next();
				        if (tmpStopInfo.goBack.equals("1")) { //goback
				            if (tmpStopInfo.sequenceNo < minGoBackSequence)
				            	minGoBackSequence = tmpStopInfo.sequenceNo;
				        }
				        if (tmpStopInfo.stopId.equals(mStopId))
				        	stopInfo=tmpStopInfo;
				    }
				    // If mStopId is not on the route, stopInfo is null. The exception is caught
				    // and an empty list is returned.
				    int sequenceNo = stopInfo.sequenceNo;
				    if (stopInfo.goBack.equals("1")) {//goback
				    	// Return-direction sequence numbers are made to start at 1. For example,
				    	// with a minimum of 23, stop 25 becomes 3.
				    	if (sequenceNo >= minGoBackSequence)
				    		sequenceNo=sequenceNo-minGoBackSequence+1;
				    }				    
					//weekday
					String weekday = ShowOneStopSchedule.getWeekday(mClickedDate);
					if (weekday != null)
						weekday = "@&weekday=" + weekday;
					String result;
					// The GTFS path gets the raw sequenceNo. Only the other path gets the
					// renumbered value and the minimum.
					if (DownloadEstimateTime.isSupportedGFTSScheduleCity(stopInfo.stopLocationId) || DownloadEstimateTime.isSupportedGFTSCity(stopInfo.stopLocationId))
						result = BusQueryFacade.getGTFSStopSchedule(stopInfo.routeId, stopInfo.goBack, stopInfo.stopLocationId,
								stopInfo.sequenceNo, -1, weekday);
					else
						result = BusQueryFacade.getStopSchedule(
							stopInfo.routeId, stopInfo.goBack,
							stopInfo.stopId, sequenceNo, minGoBackSequence, Config.pName, -1, weekday);
					if (result == null || result.isEmpty())
						return stopArrivalTime;
					// The service returns one comma-separated string, and each part becomes one
					// row of the time list.
					stopArrivalTime=new ArrayList<String>(Arrays.asList(result.split(",")));
				}
			}catch(Exception e) {
			}
			return stopArrivalTime;
        }    
       
        @Override
        protected void onPostExecute(ArrayList<String> stopArrivalTime) {
        	try {
        		if (barProgressDialog != null && barProgressDialog.isShowing()) //need to check || the progress bar would exist before it is included by thread
        			barProgressDialog.dismiss();
        		if (adaptorStopArrivalTimeList != null) {
        			if (stopArrivalTime == null)
               	 		stopArrivalTime = new ArrayList<String>();
               	 	// When times are found, the estimate-error hint is shown and OK is hidden. An
               	 	// empty result shows OK so the stop can still be confirmed.
               	 	if (stopArrivalTime.size() > 0) {
               	 		tvBottomHint.setText(Translation.translation(mLanguage, 
               	 				"各站到站時間是根據歷史行車紀錄推算得到,有5-15分鐘的誤差,請參考使用",
               	 				"Stop arrival time was estimated by history driving logs. There exists 5-15 minutes estimated error"
               	 			));
               	 		tvBottomHint.setGravity(Gravity.LEFT);
               	 		tvBottomHint.setSingleLine(false);
               	 		btnPreYesterday.setVisibility(View.INVISIBLE);
               	 	}
               	 	else //no data => show the button
               	 		btnPreYesterday.setVisibility(View.VISIBLE);
               	 	adaptorStopArrivalTimeList.setData(stopArrivalTime);
               	 	adaptorStopArrivalTimeList.notifyDataSetChanged();
        		}
        	}catch(Exception e) {
        	}
       }
	 }
	
//==============Listeners and Handlers Starts ======================
	AdapterView.OnItemClickListener lvClickStopList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				int selectedStopIndex = position;
				ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mClickedStopArrivalTimeStopInfo.routeId);
				// Converts a list position into an index among same-direction stops. Row 0 is the
				// direction title and is ignored. Later rows shift down by one, so position 3
				// selects the third stop of that direction.
				if (selectedStopIndex==adaptorStopList.goBackIndex)
					return;
				else if (adaptorStopList.goBackIndex != -1 && selectedStopIndex > adaptorStopList.goBackIndex)
					selectedStopIndex -= 1;

				int n = 0;
				StopInfo selectedStopInfo = null;
				for (StopInfo stopInfo : stopInfoList) {
					if (stopInfo.goBack.equals(mClickedStopArrivalTimeStopInfo.goBack)) {
						if (n == selectedStopIndex) {
							selectedStopInfo = stopInfo;
							break;
						}
						n++;
					}
				}
				if (selectedStopInfo == null)
					return;
				// Only the stop changes. The direction stays the same because the list holds only
				// stops with the clicked stop's goBack.
				mClickedStopArrivalTimeStopInfo = selectedStopInfo;
				tvStopScheduleCustomTitle.setText(mClickedStopArrivalTimeStopInfo.name() + " " + Translation.translation(mLanguage, "時刻表", ""));
				adaptorStopList.setSelectedIndex(position);
				adaptorStopList.notifyDataSetChanged();
				//asynchronMethod			
				new loadStopArrivalTimeTask(selectedStopInfo.routeId, selectedStopInfo.stopId, mClickedDate).execute();
			}catch(Exception e) {
				return;
			}
	    }
	};

	AdapterView.OnItemClickListener lvClickStopArrivalTimeList = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				String selectedArrivalTime;
				selectedArrivalTime=(String)adaptorStopArrivalTimeList.getItem(position);
				returnSelectedStopAndArrivalTime(selectedArrivalTime);
				return;
			}catch (Exception e) {
				return;			
			}
	    }
	};
	
	View.OnClickListener clickConfirmSelectedStop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// "-" is stored as the arrival time when the stop is confirmed without picking a time.
        	returnSelectedStopAndArrivalTime("-");
        }
    };


    //choose day starts
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener(){
	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day){
	    	// DatePicker months are 0-based. Adding 1 and zero-padding gives the yyyy-MM-dd form
	    	// that getWeekday and setDatePicker parse.
	    	String selectedDate = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day);
	    	btnDate.setText(selectedDate);
	    	mClickedDate=selectedDate;
	    	//asynchronMethod			
	    	new loadStopArrivalTimeTask(mClickedStopArrivalTimeStopInfo.routeId, mClickedStopArrivalTimeStopInfo.stopId,
	    			mClickedDate).execute();
	        return;
	    }
	};

	View.OnClickListener clickPickDate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String date = btnDate.getText().toString();
			DatePickerDialog dialog = setDatePicker(date);
			dialog.show();
		}
    };
    //choose day ends

	public DatePickerDialog setDatePicker(String date) {
		DatePickerDialog dialog;
		try {
			//try to use selected date 		
			dialog = new DatePickerDialog(activity, DatePickerDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener,
					Integer.parseInt(date.substring(0, 4)),
					Integer.parseInt(date.substring(5, 7))-1,
					Integer.parseInt(date.substring(8, 10)));
		}catch(Exception e) { //the date format is wrong
			//if format is wrong, fetch today's date instead.	    	
			final Calendar c = Calendar.getInstance();
			dialog = new DatePickerDialog(activity, DatePickerDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener,
					c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		return dialog;
	}

//==============Listeners and Handlers Ends ======================


	
	public void returnSelectedStopAndArrivalTime(String arrivalTime) {
		try {
			// Undoes the title-row offset. The result must match the same-direction counting used
			// when the list was built.
			int selectedStopIndex=adaptorStopList.getSelectedIndex()-1; //because of titleRow
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mClickedStopArrivalTimeStopInfo.routeId);
			StopInfo selectedStopInfo = null;
			int n=0;
			for (StopInfo stopInfo : stopInfoList) {
				if (stopInfo.goBack.equals(mClickedStopArrivalTimeStopInfo.goBack)) {
					if (n==selectedStopIndex) {
						selectedStopInfo = stopInfo;
						break;
					}
					n++;
				}
			}
			if (selectedStopInfo == null)
				return;
			// The key is "routeId@@stopId" and the value is "arrivalTime@@date". Choosing the same
			// stop again overwrites the earlier entry in the caller's map.
			String shopInfo=selectedStopInfo.routeId + "@@" + selectedStopInfo.stopId, 
					arrivalDate = arrivalTime + "@@" + btnDate.getText().toString();
			mSelectedStopArrivalTimeMap.put(shopInfo, arrivalDate);
			dialogSelectStopArrivalTime.dismiss();
			return;
		}catch (Exception e) {
			return;			
		}
	}

}
