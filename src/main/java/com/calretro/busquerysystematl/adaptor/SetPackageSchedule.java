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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowBusSchedule;
import com.calretro.busquerysystematl.ShowDepartureTime;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * Dialog that edits a saved trip for a favorite stop: date, get-on and get-off times, and both
 * stops. These are stored through FavoriteStop as one '^'-separated string. For routes starting
 * with TOUR, the stop fields are replaced by a visit description, and the times act as start and
 * end.
 */
public class SetPackageSchedule {

	StopInfo mClickedSetPackageStopInfo = null;
	View dialogSetPackageView;
	DialogInterface.OnDismissListener mDismissHandler;
	String mFavoriteStopFolder = "";
	Context mContext;
	Activity activity;
	String mLanguage;
	DatePickerDialog dPicker;
	int mStopArrivalTimeType = 0;
	ProgressDialog barProgressDialog;
	AdaptorStopScheduleChoiceOne adaptorHourList;
	AdaptorStopScheduleChoiceOne adaptorMinList;
	HashMap<String, String> mSelectedStopArrivalTimeMap;
	Dialog dlgSetPackageSchedule;
	
	public SetPackageSchedule(Context context, Activity act, 
			String language, String favoriteStopFolder){		
		this.mContext = context;
		this.activity = act;
		this.mLanguage = language;
		this.mFavoriteStopFolder = favoriteStopFolder;
	}
	
	
	/**
	 * Returns null when no stop matches, or when the lookup throws, for example on a null list.
	 */
	public static StopInfo findStopInfoByStopId(String routeId, String stopId){
		try{
			ArrayList<StopInfo> infolist = ReadStopInfo.getStopInfoByRouteId(routeId);
			for(StopInfo si : infolist){
				if(si.stopId.equals(stopId)){
					return si;
				}				
			}
			return null;
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * Returns an empty string when the stop is not found.
	 */
	public static String findStopNameByStopId(String routeId, String stopId){
		StopInfo si = findStopInfoByStopId(routeId, stopId);
		if(si != null){
			return si.name();
		}else{
			return "";
		}
	}
	
	/**
	 * Opens the edit dialog for one favorite entry, prefilled from si.extraInfo or from defaults.
	 * If dismissHandler is not null, it runs when the dialog closes. Any exception is swallowed,
	 * leaving whatever was already set up.
	 */
	public void setStopInfoPackageSchedule(StopInfo si, DialogInterface.OnDismissListener dismissHandler) {  
		try{			
			mDismissHandler = dismissHandler;
			mClickedSetPackageStopInfo = si;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);  
	     			
			LayoutInflater inflater = activity.getLayoutInflater();
			dialogSetPackageView = inflater.inflate(R.layout.adaptor_set_package_schedule, null);
			builder.setView(dialogSetPackageView);			
			// The dialog is shown before its views are filled in, so the setup below works on a
			// dialog that is already visible.
			dlgSetPackageSchedule = builder.show();
			
			boolean isTour = false;			
			if(si.routeId.startsWith("TOUR")){
				isTour = true;
			}
			
			String routeId = si.routeId;			
			// ROUTENAME/routename entries keep the route id in stopId, so stopId replaces routeId
			// for lookups.
			if(routeId.startsWith("ROUTENAME") ||
					routeId.startsWith("routename")){
				routeId = si.stopId;
			}
			
			String title ;
			if(isTour){
				title = si.stopId;
			}else{				
				String routeName = RecentCustomRouteAlias.routeName(routeId);
				String goback = si.goBack;
				title = routeName + "\n" + 
						ShowDetailInfo.getRouteDestinationFinal(routeId, goback, false);
			}
						
			TextView tvTitle = (TextView) dialogSetPackageView.findViewById(R.id.tvSetPackageTitle);
			tvTitle.setText(title);
			
			Button btnDetailSchedule = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDetailSchedule);
			btnDetailSchedule.setText(Translation.translation(mLanguage, "發車時刻表", "Route Schedule"));
			btnDetailSchedule.setOnClickListener(clickViewSchedule);
			
			ImageButton btnOpenMap = (ImageButton) dialogSetPackageView.findViewById(R.id.btnSetPackageMap);
			btnOpenMap.setOnClickListener(clickMap);
			
			
			Button btnDepartTime = (Button) dialogSetPackageView.findViewById(R.id.edSetPackageDepartureTime);
			Button btnDestinationTime = (Button) dialogSetPackageView.findViewById(R.id.edSetPackageDestinationTime);
			
			Button btnPickDate = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDate);
			btnPickDate.setOnClickListener(clickPickDate);
			
			Button btnDeparture = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDeparture);
			Button btnDestination = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDestination);
			
			btnDeparture.setOnClickListener(clickSetPackageDeparture);
			btnDestination.setOnClickListener(clickSetPackageDestination);
			
			String date ;
			String depart_time ;
			String dest_time ;
			StopInfo depart_stop = si;
			StopInfo dest_stop ;
			
			// saved entry: date^depart_time^dest_time^depart_stop^dest_stop
			String[] info = si.extraInfo.split("\\^");
			// Exactly five parts means a saved entry. Anything else falls back to defaults built
			// from the route, including the "" written on delete, which splits into one part.
			if(info.length == 5){
				date = info[0];
				depart_time = info[1];
				dest_time = info[2];
				depart_stop = findStopInfoByStopId(routeId, info[3]);
				dest_stop = findStopInfoByStopId(routeId, info[4]);
				
			}else{				
				// For ROUTENAME/routename entries, stopId holds the route id. The departure
				// becomes the first listed stop with the same goBack. If none matches, it stays
				// the clicked entry.
				if(si.routeId.startsWith("ROUTENAME") ||
						si.routeId.startsWith("routename")){
					ArrayList<StopInfo> stopinfoset = ReadStopInfo.getStopInfoByRouteId(si.stopId);
					if(stopinfoset != null){
						for(StopInfo onesi : stopinfoset){
							if(onesi.goBack.equals(si.goBack)){
								depart_stop = onesi;
								break;
							}
						}
					}
				}
				
				// The destination defaults to the stop with the highest sequenceNo in the same
				// direction (goBack). If no stop is higher, departure and destination are the same
				// stop.
				int max_seq_no = depart_stop.sequenceNo;
				dest_stop = depart_stop;
				
				ArrayList<StopInfo> stopinfoset = ReadStopInfo.getStopInfoByRouteId(depart_stop.routeId);
				if(stopinfoset != null){					
					for(StopInfo onesi : stopinfoset){
						if(onesi.goBack.equals(depart_stop.goBack)){
							if(onesi.sequenceNo > max_seq_no){						
								max_seq_no = onesi.sequenceNo;
								dest_stop = onesi;
							}
						} 
					}
				}
				
				//	Date
				Date datetime = new Date();
				// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. The
				// result is yyyy-MM-dd, which setDatePicker reads at fixed offsets.
				date = String.format("%04d", datetime.getYear() + 1900) +  "-" +
						String.format("%02d", datetime.getMonth() + 1) +  "-" +
						String.format("%02d", datetime.getDate());
				depart_time = String.format("%02d", datetime.getHours()) +  ":" +
						String.format("%02d", datetime.getMinutes());
				
				// Both times start at the current time until a schedule entry or a manual time is
				// picked.
				dest_time = depart_time;
			}
			
			
			if(isTour){				
				LinearLayout llVisit = (LinearLayout)dialogSetPackageView.findViewById(R.id.llSetPackageVisit);
				llVisit.setVisibility(View.VISIBLE);
				
				TextView tvVisitTitle = (TextView)dialogSetPackageView.findViewById(R.id.tvSetPackageVisitTitle);
				tvVisitTitle.setText(Translation.translation(mLanguage, "參訪內容:", "Detail:"));
			
				EditText edVisitContent = (EditText)dialogSetPackageView.findViewById(R.id.edSetPackageVisitContent);
				edVisitContent.requestFocus();
				// For tours, the fourth saved field holds the visit text, not a stop id.
				if(info.length == 5){
					edVisitContent.setText(info[3]);
				}else{
					edVisitContent.setText("");
				}
				
								
				btnDeparture.setVisibility(View.GONE);
				btnDestination.setVisibility(View.GONE);
				btnDetailSchedule.setVisibility(View.GONE);
				btnOpenMap.setVisibility(View.GONE);
			}
			
			
			btnPickDate.setText(date);
			setDatePicker(date);

			btnDepartTime.setText(depart_time);
			btnDepartTime.setOnClickListener(clickSetTimeDept);
			
			btnDestinationTime.setText(dest_time);
			btnDestinationTime.setOnClickListener(clickSetTimeDest);
			
			
			// A stop id from a saved entry that no longer matches a stop gives null here. The
			// button is then left untagged, and saving will refuse until a stop is picked.
			if(depart_stop != null){		
				btnDeparture.setText(depart_stop.name());
				btnDeparture.setTag(depart_stop);
			}else{
				btnDeparture.setText("");
				btnDeparture.setTag(null);
			}
			
			if(dest_stop != null){
				btnDestination.setText(dest_stop.name());
				btnDestination.setTag(dest_stop);
			}else{
				btnDestination.setText("");
				btnDestination.setTag(null);
			}
			
			TextView tvDateTitle = (TextView) dialogSetPackageView.findViewById(R.id.tvSetPackageDateTitle);
			tvDateTitle.setText(Translation.translation(mLanguage, "出發日期", "Date"));
			
			TextView tvDepartureTitle = (TextView) dialogSetPackageView.findViewById(R.id.tvSetPackageDepartureTitle);
			if(isTour){
				tvDepartureTitle.setText(Translation.translation(mLanguage, "開始時間", "StartTime"));
			}else{
				tvDepartureTitle.setText(Translation.translation(mLanguage, "上車車站時間", "GetOn Time"));
			}

			
			TextView tvDestTitle = (TextView) dialogSetPackageView.findViewById(R.id.tvSetPackageDestinationTitle);
			if(isTour){
				tvDestTitle.setText(Translation.translation(mLanguage, "結束時間", "EndTime"));
			}else{
				tvDestTitle.setText(Translation.translation(mLanguage, "下車車站時間", "GetOff Time"));
			}
			
			
			Button btnCancel = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageCancel);			
			String btnCancelstr = Translation.translation(mLanguage, "取消", "Cancel");			
			btnCancel.setText(btnCancelstr);
			btnCancel.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					dlgSetPackageSchedule.dismiss();					
				}
			});
			
			Button btnOk = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageOk);
			btnOk.setText(Translation.translation(mLanguage, "確認", "Ok"));
			btnOk.setOnClickListener(clickSavePackageSchedule);
			
			Button btnDelete = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDelete);
			btnDelete.setText(Translation.translation(mLanguage, "刪除", "Delete"));
			btnDelete.setOnClickListener(clickDeletePackageSchedule);
						
			TextView tvHint = (TextView) dialogSetPackageView.findViewById(R.id.tvSetPackageBottomHint);
			tvHint.setText(Translation.translation(mLanguage, "請先點選上下車站名稱,再選一個上下車時間,若App無提供適當時刻表,請點時間再手動輸入",
					"Click stop name and select a schedule provided by the App. You can also manually input time."));	
			
			if(dismissHandler != null){
				dlgSetPackageSchedule.setOnDismissListener(dismissHandler);
			}
		}catch(Exception ex){
			
		}
	}
	
	
	private DatePickerDialog.OnDateSetListener datePickerListener 
	    = new DatePickerDialog.OnDateSetListener() {
	    // when dialog box is closed, below method will be called.
	    @Override
	    public void onDateSet(DatePicker view, int selectedYear,
	            int selectedMonth, int selectedDay) {

	    	// selectedMonth is 0-based, hence the +1. Unlike the default date, the year is not
	    	// zero-padded.
	    	String year  = String.valueOf(selectedYear);
	        
			String selectedDate = year + "-" + 
						String.format("%02d", selectedMonth + 1) +  "-" +
						String.format("%02d", selectedDay);
			Button btnPickDate = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDate);
			btnPickDate.setText(selectedDate);	        
	   }
    };
    
    
	public void setDatePicker(String date)
	{
		try{
			// Expects yyyy-MM-dd at fixed offsets. A shorter or non-numeric string throws, and
			// today is used instead. The month is made 0-based for DatePickerDialog.
			int year = Integer.parseInt(date.substring(0, 4));
			int month_of_year = Integer.parseInt(date.substring(5, 7)) - 1;
			int day_of_month = Integer.parseInt(date.substring(8, 10));
				
			dPicker = new DatePickerDialog(activity,
										AlertDialog.THEME_DEVICE_DEFAULT_DARK,  
										datePickerListener, 
										year, month_of_year, day_of_month);
		}catch(Exception ex){
			Calendar c = Calendar.getInstance();
			dPicker = new DatePickerDialog(activity,
								AlertDialog.THEME_DEVICE_DEFAULT_DARK,  
								datePickerListener, 
								c.get(Calendar.YEAR),
								c.get(Calendar.MONTH),
								c.get(Calendar.DAY_OF_MONTH));
		}
		
	}
	
	View.OnClickListener clickPickDate = new View.OnClickListener(){
		@Override
		public void onClick(View v){			
			dPicker.show();
		}
	};
	
	
	View.OnClickListener clickSavePackageSchedule = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			savePackageSchedule(0);
		}
	};
	
	
	View.OnClickListener clickDeletePackageSchedule = new View.OnClickListener(){
		@Override
		public void onClick(View v){			
			savePackageSchedule(1);
		}
	};
	
	
	// mode 1 deletes the saved schedule, otherwise the dialog content is saved
	public void savePackageSchedule(int mode){
		try{
			String schedule_info = "";			
			// Key order depends on the route kind. Regular stops use stopId:routeId, while TOUR
			// and ROUTENAME/routename entries use routeId:stopId. Save and delete share this rule,
			// so both address the same entry.
			String key = mClickedSetPackageStopInfo.stopId + ":" + 
						mClickedSetPackageStopInfo.routeId;
			
			if(mClickedSetPackageStopInfo.routeId.startsWith("TOUR") ||
			   mClickedSetPackageStopInfo.routeId.startsWith("ROUTENAME") ||
			   mClickedSetPackageStopInfo.routeId.startsWith("routename")){
				
				key = mClickedSetPackageStopInfo.routeId + ":" +
					  mClickedSetPackageStopInfo.stopId;
			}
			
			if(mode == 1){
				FavoriteStop.writePackageSchedule(mFavoriteStopFolder, key, "");
			}else{
				Button tmpBtnDepart = (Button) dialogSetPackageView.findViewById(R.id.edSetPackageDepartureTime);
				Button tmpBtnDest = (Button) dialogSetPackageView.findViewById(R.id.edSetPackageDestinationTime);
				String depart_time = tmpBtnDepart.getText().toString();
				String dest_time = tmpBtnDest.getText().toString();
				
				// Only the length of 5 and a colon are checked, as in "08:05". Digits are not
				// checked. The time picker always yields this shape through "%02d".
				if(depart_time.isEmpty() || depart_time.length() != 5 || !depart_time.contains(":")){
					ToastCompat.makeText(mContext, Translation.translation(mLanguage,
							"上車時間格式錯誤", "Error Get On Time format"), Toast.LENGTH_SHORT).show();
					return;
				}

				if(dest_time.isEmpty() || dest_time.length() != 5 || !dest_time.contains(":")){
					ToastCompat.makeText(mContext, Translation.translation(mLanguage,
							"下車時間格式錯誤", "Error Get Off Time format"), Toast.LENGTH_SHORT).show();
					return;
				}
				
				String depart_stop_id;
				String dest_stop_id;
								
				if(mClickedSetPackageStopInfo.routeId.startsWith("TOUR")){
					EditText edContent = (EditText) dialogSetPackageView.findViewById(R.id.edSetPackageVisitContent);				
					depart_stop_id = edContent.getText().toString();
					// Both tour fields get "-" when empty. The last field must never be empty
					// because String.split drops trailing empty strings, so such an entry would
					// reload with fewer than five parts and its saved values would be ignored.
					if(depart_stop_id.isEmpty()){
						depart_stop_id = "-";
					}
					dest_stop_id = "-";
				}else{
					Button tmpBtnStop = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDeparture);
					StopInfo tmp = (StopInfo)tmpBtnStop.getTag();
					// Stops are read from the button tags. Without one, nothing is saved and the
					// dialog stays open.
					if(tmp == null){
						ToastCompat.makeText(mContext, Translation.translation(mLanguage, 
								"上車車站未設定", "GetOn station not set!"), Toast.LENGTH_SHORT).show();
						return;						
					}
					depart_stop_id = tmp.stopId;
					
					tmpBtnStop = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDestination);
					tmp = (StopInfo)tmpBtnStop.getTag(); 
					if(tmp == null){
						ToastCompat.makeText(mContext, Translation.translation(mLanguage, 
								"下車車站未設定", "GetOff station not set!"), Toast.LENGTH_SHORT).show();
						return;						
					}
					dest_stop_id = tmp.stopId;
				}									
								
				String date = ((Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDate)).getText().toString();
								
				schedule_info = date + "^" +
								depart_time + "^" +
								dest_time + "^" +
								depart_stop_id + "^" +
								dest_stop_id;
				
				FavoriteStop.writePackageSchedule(mFavoriteStopFolder, key, schedule_info);
			}
			
			// Mirrors the stored value into the clicked StopInfo, so reopening the dialog shows it
			// without rereading. After delete this is "", and the dialog reopens with defaults.
			mClickedSetPackageStopInfo.extraInfo = schedule_info;
			dlgSetPackageSchedule.dismiss();
			
		}catch(Exception ex){
			
		}
	}
	
	
	View.OnClickListener clickSetPackageDeparture = new View.OnClickListener(){
		@Override
		public void onClick(View v){			
			setDepartDest((Button) v, 0);
		}
	};
	
	View.OnClickListener clickSetPackageDestination = new View.OnClickListener(){
		@Override
		public void onClick(View v){			
			setDepartDest((Button) v, 1);
		}
	};
	
	
	public void setDepartDest(Button btnStopInfo, int arrival_or_dest){
		try{
			StopInfo si = (StopInfo) btnStopInfo.getTag();
			ShowOneStopSchedule sos = new ShowOneStopSchedule(activity,
											mContext, mLanguage);
			
			Button tmp = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDate);
			String date = tmp.getText().toString();
			
			// Read later by the dismiss handler and by getStopTravelTimeTask. A value of 0 fills
			// the departure, 1 fills the destination.
			mStopArrivalTimeType = arrival_or_dest;
			// A fresh map is created for each opening, so an earlier pick is not read back when
			// the schedule dialog is dismissed without a choice.
			mSelectedStopArrivalTimeMap = new HashMap<String, String>();
			sos.showOneStopSchedule(si, date, 
					mSelectedStopArrivalTimeMap, 
					dismissHandlerStopArrivalTime);
		}catch(Exception ex){
			
		}
	}
	
	
	DialogInterface.OnDismissListener dismissHandlerStopArrivalTime = new DialogInterface.OnDismissListener() {		
		@Override
		public void onDismiss(DialogInterface dialog) {
			try{				
				// An empty map means nothing was picked in the schedule dialog, and the form is
				// left unchanged.
				if(mSelectedStopArrivalTimeMap.size() > 0){
					Button btnStop;
					Button btnTimeStr;
					
					if(mStopArrivalTimeType == 0){
						btnStop = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDeparture);
						btnTimeStr = (Button) dialogSetPackageView.findViewById(R.id.edSetPackageDepartureTime);
					}else{						
						btnStop = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDestination);
						btnTimeStr = (Button) dialogSetPackageView.findViewById(R.id.edSetPackageDestinationTime);
					}
				
					// Only the first entry of the map is read. Any others are ignored.
					String key = "";
					Iterator iterator = mSelectedStopArrivalTimeMap.keySet().iterator();
					while(iterator.hasNext()){
						key = (String) iterator.next();
						break;
					}
				
					// key is routeId@@stopId, value is time@@date
					String timeStr = mSelectedStopArrivalTimeMap.get(key);
					String[] tt = timeStr.split("@@");
					String time = tt[0];
					String date = tt[1];
										
					// tt is reused here: the key splits into the route id and the stop id.
					tt = key.split("@@");					
					StopInfo si = findStopInfoByStopId(tt[0], tt[1]);
					if(si == null){
						return;
					}
					
					btnStop.setTag(si);
					btnStop.setText(si.name());
										
					Button tmp = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDate);
					tmp.setText(date);		
					
					// "-" stands for no time. The stop and date are still applied, but the time
					// and the travel-time adjustment are skipped.
					if(!time.equals("-")){
						btnTimeStr.setText(time);
						
						getStopTravelTimeTask mGetStopTravelTimeTask = new getStopTravelTimeTask(tt[0], time, date);
						mGetStopTravelTimeTask.execute("1");
					}
				}
			}catch(Exception ex){
				
			}
		}
	}; 
	
	
	View.OnClickListener clickViewSchedule = new View.OnClickListener(){
		@Override
		public void onClick(View v){			
			String routeId = mClickedSetPackageStopInfo.routeId;		
			if(routeId.startsWith("ROUTENAME") ||
					routeId.startsWith("routename")){
				routeId = mClickedSetPackageStopInfo.stopId;			
			}
			
			// Route ids accepted by isTaiwanCity or starting with "hk" show the whole route
			// schedule. All others show departure times for the date on the form.
			if(RouteStopActivity.isTaiwanCity(routeId) || 
					routeId.startsWith("hk")){			
				ShowBusSchedule sbs = new ShowBusSchedule(activity, mContext, mLanguage);
				RouteInfo routeinfo = ReadBusInfoDB.getRouteInfo(routeId);
				sbs.setNoActivityResult(true);
				// goBack must parse as an integer here.
				sbs.showRouteSchedule(routeinfo.routeId, routeinfo.name
						, Integer.parseInt(mClickedSetPackageStopInfo.goBack), "");											
			}else{				
				ShowDepartureTime sdt = new ShowDepartureTime(activity, mContext, mLanguage);
				Button btnDate = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDate);
				String date = btnDate.getText().toString();
				sdt.showRouteSchedule(routeId, mClickedSetPackageStopInfo.goBack
									, date);
			}
		}
	};
	
	
	/**
	 * Loads live bus positions for the route, then opens the route map centered on the departure
	 * stop.
	 */
	private class DownloadBusLocationInfo extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {		
			
		String mRouteId;
		String mStopId;
		StopInfo si;
				
		public DownloadBusLocationInfo(StopInfo si ){
					
			this.si = si;
			mRouteId = si.routeId;
			mStopId = si.stopId;
			
			if(mRouteId.startsWith("ROUTENAME") ||
					mRouteId.startsWith("routename")){
				mRouteId = si.stopId;
				mStopId = null;					
				
			}
		}
			
		protected void onPreExecute() {			
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
	    }
		
	    protected ArrayList<BusLocationInfo> doInBackground(Void... params) {
	    	
	    	// A null result becomes an empty list, so the map still opens, without bus positions.
	    	ArrayList<BusLocationInfo> buslocationinfo = PrepareDataFacade.getBusLocation(mRouteId);					
			if(buslocationinfo == null){			
				buslocationinfo = new ArrayList<BusLocationInfo>(); 			
			}	
			return buslocationinfo;
	    }
	    
	     
	    protected void onPostExecute(ArrayList<BusLocationInfo> buslocationinfo) {
	    	// The progress dialog is closed first, so it goes away even when opening the map
	    	// fails.
	    	try{				
				if ((barProgressDialog!= null) && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
		        }
	    	}catch (Exception e) {				
	    	}
	    	
	    	try{	    	
		    	ArrayList<StopInfo> stopinfoset = ReadStopInfo.getStopInfoByRouteId(mRouteId);					
				
		    	// ROUTENAME entries carry no stop id, so the route's first stop is used.
		    	if(mStopId == null){
		    		si = stopinfoset.get(0);
		    	}
		    	
		    	Button btnDeparture = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDeparture);
				// When the departure button exists, its stop overrides the choice above for
				// direction and map position.
				if(btnDeparture != null){
					si = (StopInfo)btnDeparture.getTag();
				}
				
								
				RouteStopActivity.clickMap(mContext, stopinfoset, mLanguage,
							mRouteId, Integer.parseInt(si.goBack),
							si.lat(), si.log(), buslocationinfo, si.stopId);			
		    			    	
	    	}catch (Exception e) {}    	
	    	
	    }
	}
	
	
	View.OnClickListener clickMap = new View.OnClickListener(){
		@Override
		public void onClick(View v){			
			DownloadBusLocationInfo mDownloadBusLocationInfo = new DownloadBusLocationInfo(mClickedSetPackageStopInfo);
			mDownloadBusLocationInfo.execute();					
		}
	};
	
	
	View.OnClickListener clickSetTimeDept = new View.OnClickListener(){
		@Override
		public void onClick(View v){			
			TextView tv = (TextView) v;
			String timestr = tv.getText().toString();
			selectTimeDialog(0, timestr);
		}
	};
	
	View.OnClickListener clickSetTimeDest = new View.OnClickListener(){
		@Override
		public void onClick(View v){			
			TextView tv = (TextView) v;
			String timestr = tv.getText().toString();
			selectTimeDialog(1, timestr);
		}
	};
	
	/**
	 * mType 0 edits the departure time and 1 the destination time. timestr is the current button
	 * text.
	 */
	public void selectTimeDialog(int mType, String timestr){
		
		try{
			
	    	View dialogView = activity.getLayoutInflater().
							inflate(R.layout.adaptor_twocolumnlistview, null);
			
			LinearLayout.LayoutParams params_detail_listview = 
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
			ViewGroup.LayoutParams.MATCH_PARENT);
			params_detail_listview.weight = 2;
			
			LinearLayout layoutDetail = (LinearLayout) dialogView.
					findViewById(R.id.llAdaptorTrainStationSelectionMain);
			layoutDetail.setLayoutParams(params_detail_listview);
			layoutDetail = (LinearLayout) dialogView.
					findViewById(R.id.llAdaptorTrainStationSelectionDetail);
			layoutDetail.setLayoutParams(params_detail_listview);
			
	    	AlertDialog.Builder alt_bld = new AlertDialog.Builder(mContext);  	    	
	    	
	    	int hour = 0;
	    	int min = 0;
	    	String[] tt = timestr.split(":");
			// Falls back to the current time when the text does not split into two numbers around
			// ":", for example when it is empty.
			try{
				hour = Integer.parseInt(tt[0]);
				min = Integer.parseInt(tt[1]);				
			}catch(Exception ex){
				Date dt = new Date();
				hour = dt.getHours();
				min = dt.getMinutes();												
			}
			
			ArrayList<String> hlist = new ArrayList<String>();
			for(int i = 0 ; i < 24 ; i++){
				hlist.add("" + i);
			}
			
			ArrayList<String> mlist = new ArrayList<String>();
			for(int i = 0 ; i < 60 ; i++){
				mlist.add("" + i);
			}
				
			// The list index equals the value (hours 0–23, minutes 0–59), so the parsed numbers
			// are used directly as indices.
			adaptorHourList = new AdaptorStopScheduleChoiceOne(activity, mContext, hlist, mLanguage);											
			adaptorHourList.setType(1);					
			adaptorHourList.setSelectedIndex(hour);
						
			adaptorMinList = new AdaptorStopScheduleChoiceOne(activity, mContext, mlist, mLanguage);
			adaptorMinList.setType(1);
			adaptorMinList.setSelectedIndex(min);
			
			alt_bld.setView(dialogView);
      			
			ListView lvHourList = (ListView)dialogView.findViewById(R.id.lvAdaptorTrainStationSelectionMain);
			lvHourList.setAdapter(adaptorHourList);
			lvHourList.setSelection(hour);
			lvHourList.setOnItemClickListener(lvClickHourList);
			
			ListView lvMinList = (ListView)dialogView.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
			lvMinList.setAdapter(adaptorMinList);
			lvMinList.setSelection(min);
			lvMinList.setOnItemClickListener(lvClickMinList);
			
			TextView tvBottom = (TextView)dialogView.findViewById(R.id.tvAdaptorTwoColumnBottom);
			tvBottom.setVisibility(View.GONE);
			
			
		    LayoutInflater inflater = activity.getLayoutInflater();  
		    View viewDialogTitle = inflater.inflate(R.layout.custom_title_stopschedule, null);     
		    
		    LinearLayout mLayoutTitle = (LinearLayout) viewDialogTitle.findViewById(R.id.layoutCustomDialogTitle);
	    	mLayoutTitle.setBackgroundColor(Config.getTitleColor(mContext));
		        
		    TextView textviewTitle = (TextView) viewDialogTitle.findViewById(R.id.tvCustomTitle);
		    textviewTitle.setText(Translation.translation(mLanguage, "請設定時間","Set Time"));
		    
		    TextView textviewTitle1 = (TextView) viewDialogTitle.findViewById(R.id.tvCustomTitle1);
		    textviewTitle1.setText(Translation.translation(mLanguage, "小時","Hour"));
		    
		    TextView textviewTitle2 = (TextView) viewDialogTitle.findViewById(R.id.tvCustomTitle2);
		    textviewTitle2.setText(Translation.translation(mLanguage, "分鐘","Minute"));
		            
		    Button btnStopScheduleToday = (Button) viewDialogTitle.findViewById(R.id.btnStopScheduleToday);		    
		    btnStopScheduleToday.setVisibility(View.INVISIBLE);
		    
		    Button btnStopScheduleYesterday = (Button) viewDialogTitle.findViewById(R.id.btnStopScheduleYesterday);		    
		    btnStopScheduleYesterday.setVisibility(View.INVISIBLE);
		    
		    final Button btnStopSchedulePreYesterday = (Button) viewDialogTitle.findViewById(R.id.btnStopSchedulePreYesterday);
		    btnStopSchedulePreYesterday.setVisibility(View.VISIBLE);
		    btnStopSchedulePreYesterday.setText(Translation.translation(mLanguage, "確認","OK"));
		    btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffff00"));
		    
		    alt_bld.setCustomTitle(viewDialogTitle);
		    
			final Dialog dialogSelectTime = alt_bld.show();	
			
		    // The dialog is sized relative to the screen; for example, 1080×1920 px gives
		    // 648×1344.
		    int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels*0.60);
		    int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels*0.70);

		    dialogSelectTime.getWindow().setLayout(width, height);
					
			// Tapping the title closes the dialog without applying the selection.
			textviewTitle.setOnClickListener(new Button.OnClickListener()
	    	{
	            public void onClick(View v)
	            {
	            	dialogSelectTime.dismiss();	            	
	            }		            
	        });						
												
			btnStopSchedulePreYesterday.setOnClickListener(new Button.OnClickListener()
	    	{
	            public void onClick(View v)
	            {	            	
	            	int hour = adaptorHourList.getSelectedIndex();	            	
	            	int min = adaptorMinList.getSelectedIndex();	            	
	            	
	            	Button btnStopTime;
	            	if(mType == 0){
	            		btnStopTime = (Button)dialogSetPackageView.findViewById(R.id.edSetPackageDepartureTime);
	            	}else{
	            		btnStopTime = (Button)dialogSetPackageView.findViewById(R.id.edSetPackageDestinationTime);
	            	}
	            	
	            	String time =  String.format("%02d", hour) +  ":" + String.format("%02d", min);
	            	
	            	btnStopTime.setText(time);
	            	
	            	dialogSelectTime.dismiss();
	            	     
	            	try{
	            		// Set before the task starts, so onPostExecute derives the other time from
	            		// the one just chosen.
	            		mStopArrivalTimeType = mType;
	            	
	            		String date = ((Button)dialogSetPackageView.findViewById(R.id.btnSetPackageDate)).getText().toString();
	            		
	            		Button tmpBtnDepart = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDestination);
	            		StopInfo tmp = (StopInfo)tmpBtnDepart.getTag();
	            	            	
	            		// The route id comes from the destination stop. If that button has no
	            		// stop, the exception is swallowed and only the time text is updated.
	            		getStopTravelTimeTask mGetStopTravelTimeTask = new getStopTravelTimeTask(tmp.routeId, time, date);
	            		mGetStopTravelTimeTask.execute("1");
	            		
	            	}catch(Exception ex){
	            		
	            	}
	            	
	            }		            
	        });
			
		}catch(Exception ex){}
	}
	
	AdapterView.OnItemClickListener lvClickHourList = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			try{
				adaptorHourList.setSelectedIndex(pos); 
				adaptorHourList.notifyDataSetChanged(); 
			}catch(Exception ex){}
		}
	};
	
	AdapterView.OnItemClickListener lvClickMinList = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			try{
				adaptorMinList.setSelectedIndex(pos); 
				adaptorMinList.notifyDataSetChanged(); 
			}catch(Exception ex){}
		}
	};
	

	/**
	 * Fetches the route schedule for the chosen time and date. It then shifts the other stop's
	 * time by the travel-time difference between the departure and destination stops.
	 */
	private class getStopTravelTimeTask extends
	AsyncTask<String, Void, JSONArray> {
		String mRouteId;
		String mArrivalTime;
		String mDate;	
	
			
		public getStopTravelTimeTask(String routeId, String arrivalTime, String date ){
	
			mRouteId = routeId;
			mArrivalTime = arrivalTime;								
			mDate = date;
		}
			
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
	    protected JSONArray doInBackground(String... params) {
	    	JSONArray jsonStopInfo = new JSONArray();
			try {
				
				String[] routeId = new String[1];
				routeId[0] = mRouteId;
				
				String weekday = ShowOneStopSchedule.getWeekday(mDate);
				// Removing the dashes turns yyyy-MM-dd into yyyyMMdd.
				String startDate = mDate.replace("-", "");	    			    			
	    			
				jsonStopInfo = BusQueryFacade.getBusSchedule(routeId, mArrivalTime, weekday, startDate, Config.sn);
	    	
			} catch (Exception e) {			
			}
			// On any failure an empty array is returned rather than null.
			return jsonStopInfo;
	    }
	    
	     
	    protected void onPostExecute(JSONArray jsonStopInfo) {
	    	try{				
				if ((barProgressDialog!= null) && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
			    }	    	
				
				ArrayList<StopInfo> stopinfoset = ReadStopInfo.getStopInfoByRouteId(mRouteId);
				HashMap<String, Integer> tt = RouteStopActivity.setTravelTime(stopinfoset, jsonStopInfo, null);	   
				
				Button tmpBtnStop = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDestination);
				Button tmpBtnTime = (Button) dialogSetPackageView.findViewById(R.id.edSetPackageDestinationTime);
				StopInfo tmpStop = (StopInfo)tmpBtnStop.getTag();				
				String stopId = tmpStop.stopId;
				
				tmpBtnStop = (Button) dialogSetPackageView.findViewById(R.id.btnSetPackageDeparture);		
				Button tmpBtnDepartTime = (Button) dialogSetPackageView.findViewById(R.id.edSetPackageDepartureTime);
				tmpStop = (StopInfo)tmpBtnStop.getTag();				
				String stopId2 = tmpStop.stopId;
				
				Integer tm2 = tt.get(stopId2);
				Integer tm = tt.get(stopId);
				
				// Both stops need an entry in the travel-time map. Otherwise the other time keeps
				// its current text.
				if((tm2 == null) || (tm == null)){
					return;
				}
				
				// Type 0 means the departure time was just set, so the destination time is derived
				// from it. If the map gives 10 for the departure stop and 35 for the destination,
				// diff is 25 and is passed to timeAdd with the departure time.
				if(mStopArrivalTimeType == 0){
					int diff = tm.intValue() - tm2.intValue();
					
					String time = ShowDetailInfo.timeAdd(mArrivalTime, diff);
					tmpBtnTime.setText(time);
					
					String vs = findStopNameByStopId(mRouteId, stopId);
					String msg_zh = "自動調整 " + vs + "\n下車時間為: " + time;
					String msg_en = "Adjust " + vs + "\nArrival time to: " + time;
					
					ToastCompat.makeText(mContext, Translation.translation(
								mLanguage, msg_zh, msg_en), Toast.LENGTH_LONG).show();						
				}else{
					
					// This is the reverse direction, so diff is normally negative. With the same
					// values, 10 - 35 = -25 is applied to the destination time to get the
					// departure time.
					int diff = tm2.intValue() - tm.intValue();					
					
					String time = ShowDetailInfo.timeAdd(mArrivalTime, diff);					
					tmpBtnDepartTime.setText(time);
					
					String vs = findStopNameByStopId(mRouteId, stopId2);
					String msg_zh = "自動調整 " + vs + "\n上車時間為: " + time;
					String msg_en = "Adjust " + vs + "\nArrival time to: " + time;
					
					ToastCompat.makeText(mContext, Translation.translation(
								mLanguage, msg_zh, msg_en), Toast.LENGTH_LONG).show();
				}					    			    	
	    	}catch (Exception e) {
	    	}
	    }
	}
}
