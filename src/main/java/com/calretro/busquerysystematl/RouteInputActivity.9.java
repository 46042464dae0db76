package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorSearchRouteList;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentButtonRemark;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimerTask;

public class RouteInputActivity extends FragmentActivity implements OnMapReadyCallback {


	public Context mContext;
	public Activity mActivity;
    String mLanguage;
    ProgressDialog barProgressDialog;
    public ListView lvRouteList;

    AdaptorSearchRouteList adapter;

    Dialog dialogRemark ;
    HashSet<String> mFilterOutRoute;

    String[] mPlateNumList ;

	public void applyCustomButtonText(){
		
		try {
			HashMap<Integer, CustomButton> hm = readCustomButtonHashMap();
			
			for(int i=0;i<btnList.length;i++){
				try {
					CustomButton cb = hm.get(i);
					if(cb != null){
						Button btn = (Button) this.findViewById(btnList[i]);
						String outText = cb.text.replace("\\n", "\n");
						btn.setText(outText);
					}
				} catch (Exception e) {
					//do nothing
				}
				
			}
			mCustomButton = hm;
			
		} catch (Exception e) {
		}
		
		
	}
	class CustomButton{
		public String text;
		public String type;
		public CustomButton(String text , String type){
			this.text = text;
			this.type = type;
		}
	}

    public void showTaiwanTrip(){
    	try {
    		
			InputStream inputStream = mContext.getResources().openRawResource(mContext.getResources().getIdentifier("taiwantrip",
	                "raw", mContext.getPackageName()));
			
			String[] rIDs = FileUtil.readLine(inputStream);
			ArrayList<RouteInfo> ri = new ArrayList<RouteInfo>();
			
			for(int i=0;i<rIDs.length;i++){
				if(!rIDs[i].isEmpty()){
					RouteInfo single = ReadBusInfoDB.getRouteInfo(rIDs[i]);
					if(single != null){
						ri.add(single);
					}
				}
			}
			
			Collections.sort(ri, new Comparator<RouteInfo>() {	
		        
				@Override
				public int compare(RouteInfo lhs, RouteInfo rhs) {
					if(lhs.name.equals(rhs.name)){
						if(lhs.longName == null || rhs.longName == null){
							
							return 0;
						}
						else{
							return lhs.longName.compareTo(rhs.longName);
						}
					}
					else{
						return sortRouteName(lhs,rhs);
					}
				}
		     });
				
			refreshTabSet(ri);
			
			adapter = new AdaptorSearchRouteList
						(mContext, mActivity, ri, new HashSet<String>(), new HashSet<String>(), mLanguage ,mFilterOutRoute);
			lvRouteList.setAdapter(adapter);
			lvRouteList.setOnItemClickListener (lvclickRouteList);
			lvRouteList.setOnItemLongClickListener (longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
			
		} catch (Exception e) {
			//Do nothing;
		}
    
    }
    

    public static boolean showOneStopPassDestination(Context context , String language , double lat , double log , String destination){
    	try {
    		boolean hasFound = false;
    		double searchingRadius = 150.0;
    		ReadBusInfoDB.log("Searching radius: " + searchingRadius);
    		String currentLocation = Translation.translation("目前位置");
    		// widen the search radius step by step until transfer stops are found
    		do{
    			ArrayList siList =  Util.getTransferStopInfo(lat,log,searchingRadius);
    	    	
    	    	if(siList != null && !siList.isEmpty()){
    				
    				Intent intent = new Intent(context, ShowOneStopActivity.class);
    	    	    String stopName[] = {currentLocation , currentLocation};
    	    	    double[] Lagitude = {lat, lat};
    	    	    double[] Logitude = {log, log};
    	    	    
    	    	    intent.putExtra("StopInfoList", siList);
    	    	    intent.putExtra("ShowTransferRoute", "1");
    	    	    intent.putExtra("Radius", searchingRadius);
    	    	    intent.putExtra("StopName", stopName);
    	    	    intent.putExtra("Lagitude", Lagitude);
    	    	    intent.putExtra("Logitude", Logitude);
    	    	    intent.putExtra("Language", language);
    	    	    intent.putExtra("PassStopName", destination);
    	    	    intent.putExtra("CURRENTPOSITION", true);
    	    	    context.startActivity(intent);  
    	    		hasFound = true;
    	    		break;
    			}
    	    	else{
    	    		searchingRadius += 50;
    	    		if(searchingRadius>250){
    	    			hasFound = false;
    	    			break;
    	    		}
    	    	}
    		}while(!hasFound);
    		
    		if(hasFound){
    			return true; 
    		}else{
    		  return false;
    		}
			
		} catch (Exception e) {
		  return false;
		}
    
    }
   
	public void showOneStopPassDestination(String destination){
	
		try {
			getLatLog();
			boolean success = showOneStopPassDestination(mContext, this.mLanguage, lat ,log  ,destination );
					
		 	if(!success){
				ToastCompat.makeText(this.getApplicationContext(), Translation.translation(mLanguage,"目前位置附近沒有抵達"+destination +"的公車","No bus route to " + destination), Toast.LENGTH_SHORT).show();
	
		 	}   
			
		} catch (Exception e) {
		}
	}
	
	public void findDestinationRoute(){
		try {
			MainNearStopActivity mSA = new MainNearStopActivity();
			mSA.activity = mActivity;
			mSA.context = mContext;
			mSA.mLanguage=mLanguage;
			mSA.searchStop(0, this, null);

		} catch (Exception e) {
		}
	}
	
	public boolean showButtonRemark(String btnName){
		try {
			
			String mText = Translation.getButtonRemark(btnName);
			if(mText == null){
				return false;
			}
			else{
				if(RecentButtonRemark.readRecentLanguage(btnName) != null){
					return false;
				}
				else{
					RecentButtonRemark.writeRecentLanguage(btnName, "1");
					AlertDialog.Builder alertadd = new AlertDialog.Builder(mContext);
					
					LayoutInflater factoryinfo = mActivity.getLayoutInflater();
					alertadd.setCancelable(false);
					View viewRemark = factoryinfo.inflate(R.layout.adaptor_confirmdialog, null);
						
					alertadd.setView(viewRemark);
					TextView tv = (TextView) viewRemark.findViewById(R.id.tvAdaptorConfirmText);
			
					tv.setText(Html.fromHtml(mText));
					
					CheckBox cb = (CheckBox) viewRemark.findViewById(R.id.cbAdaptorConfigm);
					cb.setVisibility(View.GONE);
		
					Button btnConfirm = (Button) viewRemark.findViewById(R.id.btnAdaptorConfirm);
					btnConfirm.setText(Translation.translation(mLanguage,"我瞭解了","OK"));
					btnConfirm.setTag(cb);
					btnConfirm.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
	
							dialogRemark.dismiss();
						}
					});
						
					LayoutInflater inflater = mActivity.getLayoutInflater();
					View title = inflater.inflate(R.layout.custom_dialog_title_main, null);
				    TextView tvTitle = (TextView) title.findViewById(R.id.tvCustomDialogTitleMain);
				    tvTitle.setText(btnName); 
				    alertadd.setCustomTitle(title);
					
						dialogRemark = alertadd.show();
				}
			}
			
		} catch (Exception e) {
		}
		
		return true;
	}

	
	Integer[] btnList ;
	HashMap<Integer, CustomButton> mCustomButton;
	AdapterView.OnItemClickListener lvclickRouteList;
	AdapterView.OnItemLongClickListener longClickRoute ;
	double lat;
	double log;
	
	public int getButtonIndexById(int id){
		int result = -1;
		for(int i=0;i<btnList.length;i++){
			if(btnList[i] == id){
				result = i;
				break;
			}
		}
		return result;
	}
	// stored as "index@text@type" entries joined by '&'
	public HashMap<Integer, CustomButton> readCustomButtonHashMap(){
		HashMap<Integer, CustomButton> cbs = new HashMap<Integer, CustomButton>();
		try {
			String recentCustomButton = RecentFilterNearStopHint.readRecentMode(75);
			if(recentCustomButton == null){
				
			}else{
				   
				   String[] tempCutoms = recentCustomButton.split("&");
				   for(int i=0;i<tempCutoms.length;i++){
					   String mCustomAttriute[] = tempCutoms[i].split("@");
					   cbs.put(Integer.parseInt(mCustomAttriute[0]), new CustomButton(mCustomAttriute[1], mCustomAttriute[2]));
					   
				   }
				   
			}
		} catch (Exception e) {
			
		}
		
		return cbs;
	}
	
	public void processFavoriteStopFolder(final String nameFolder){
		
		try {
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> mFolderList =  FavoriteStop.getFolder();
			boolean chi = true;
			if(this.mLanguage.toLowerCase().contains("en")){
				chi = false;
			}
			String folderName = null;
			for(int i=0;i<mFolderList.size();i++){
				FavoriteStop.FavoriteStopFolderInfo fi = mFolderList.get(i);
				
				String cTemp = fi.getChinese() ;
				String eTemp = fi.getEnglish();
				
				if( ( chi   &&   cTemp.equals(nameFolder))  || (!chi  &&   eTemp.equals(nameFolder)) ){
					folderName = fi.getFolder();
					break;
				}
			}
			if(folderName == null){
				return ;
			}
			
			HashMap<String , String> favoriteStop = FavoriteStop.readFavoriteStop(folderName);
		
		  	
		    ArrayList<RouteInfo> ri = new ArrayList<RouteInfo>();
		    HashSet<String> filter = new HashSet<String>();
		    for(String key:favoriteStop.keySet()){
		    	String mFavoriteRoute[] = key.split(":");
				if(mFavoriteRoute.length<2){
					continue ;
				}
				String type =mFavoriteRoute[0];
				String search = mFavoriteRoute[1];
				
				if(type.equals("STOPNAME")){
					HashSet<String> result = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0) , search, mFilterOutRoute);
			    	getSpecialStopName(result, search);
			    	for(String re:result){
			    		if(re.equals(search)){
			    			filter.add(re);
			    		}
			    	}
			    	
				}
				else{
					RouteInfo singanId =ReadBusInfoDB.getRouteInfo(search);
					if(singanId == null){
						continue ;
					}
					ri.add(singanId);
				}
		    }	
		    
		    	Collections.sort(ri, new Comparator<RouteInfo>() {	
	
					@Override
					public int compare(RouteInfo lhs, RouteInfo rhs) {
						
						try {
							if(lhs.name.equals(rhs.name)){
								if(lhs.longName == null || rhs.longName == null){
									
									return 0;
								}
								else{
									return lhs.longName.compareTo(rhs.longName);
								}
							}
							else{
								return sortRouteName(lhs,rhs);
							}
						} catch (Exception e) {
							
							return 0;
						}
					}
			     });
	
		  
		    refreshTabSet(ri);
			adapter = new AdaptorSearchRouteList
						(mContext, mActivity, ri, filter, new HashSet<String>(), mLanguage,new HashSet<String>());
			lvRouteList.setAdapter(adapter);
			lvRouteList.setOnItemClickListener (lvclickRouteList);
			lvRouteList.setOnItemLongClickListener (longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
		} catch (Exception e) {
		}
			
	}

	
	private class initialTask extends AsyncTask<Void, Void, Boolean> {
		Context context;
		Activity activity;
		String mLanguage;
		Intent intent;
		
		public initialTask(Context context , Activity activity,Intent intent, String mLanguage) {
			this.context = context;
			this.activity = activity;
			this.mLanguage = mLanguage;
			this.intent = intent;
		}
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(context, null,null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			  
			ShowDetailInfo.checkDBStatusAndLoad(activity ,context, mLanguage);

			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			
			initialFunction(intent);
			
		}
	}
	
	
	public class timerAds extends TimerTask{
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showADS(); 
				}
			});
		}
		
	}
	

	private class searchPlateNumTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPreExecute() {
			
			barProgressDialog = ProgressDialog.show(mContext, null,null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
	
		}

		@Override
		protected String[] doInBackground(Void... arg0) {
			
			String[] result = null;
			try {
				if(mPlateNumList != null){
					result = mPlateNumList;
				}
				else{
					result = PrepareDataFacade.getPlateNumList(Config.rootPath);
				}
			
			} catch (Exception e) {
				// no action
			}

			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {

			
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {
				// no Action
			}

			  showPlateNumList(result);
		}

	}
	
	private class DownloadPlateNumLog extends AsyncTask<Void, Void, HashMap<String,String> > {

		String mPlateNum;
		public DownloadPlateNumLog(String mPlateNum) {
			this.mPlateNum = mPlateNum;
		}

		@Override
		protected void onPreExecute() {
		
			barProgressDialog = ProgressDialog.show(mContext, null,null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
			
		}

		@Override
		protected HashMap<String,String>  doInBackground(Void... arg0) {
			
			return PrepareDataFacade.getPlateNumRouteIdLog(mPlateNum);
		}

		@Override
		protected void onPostExecute(HashMap<String,String> routeIdLog) {
		
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
				
			} catch (Exception e) {
				// no Action
			}
				
		    try {
		      	ArrayList<RouteInfo> temp = new ArrayList<RouteInfo>(); 
		      	for(String routeId:routeIdLog.keySet()){
		      		String mLog = routeIdLog.get(routeId);
		      		RouteInfo singanId =ReadBusInfoDB.getRouteInfo(routeId);
		      		if(singanId == null){
						continue ;
					}
		      		
		    		RouteInfo re = new RouteInfo(singanId.routeId, singanId.name, singanId.departure, singanId.destination, singanId.nameEng, singanId.departureEng, singanId.destinationEng,"" , null);
		    		// departureEng carries the plate number and its driving log
		    		re.departureEng = "P:" + this.mPlateNum +"@" + mLog;
		    		re.longName = singanId.longName;
		    		re.shortName = singanId.shortName;
		    		re.color =singanId. color;
		    		temp.add(re);
		    	}
		    	Collections.sort(temp, new Comparator<RouteInfo>() {	
	
					@Override
					public int compare(RouteInfo lhs, RouteInfo rhs) {
						
						try {
							if(lhs.name.equals(rhs.name)){
								if(lhs.longName == null || rhs.longName == null){
									
									return 0;
								}
								else{
									return lhs.longName.compareTo(rhs.longName);
								}
							}
							else{
								return sortRouteName(lhs,rhs);
							}
						} catch (Exception e) {
							return 0;
						}
					}
			     });
		    	
		       if(temp.size() == 0){
		    		ToastCompat.makeText(mContext, Translation.translation(mLanguage,"查無該車牌行駛資料","No driving log for the PlateNum") ,Toast.LENGTH_LONG).show(); 
					
				}
					 
		    		adapter = new AdaptorSearchRouteList
							(mContext, mActivity, temp, new HashSet<String>(), new HashSet<String>(), mLanguage ,new HashSet<String>());
				 	lvRouteList.setAdapter(adapter);
					lvRouteList.setOnItemClickListener (lvclickRouteList);
					lvRouteList.setOnItemLongClickListener (longClickRoute);
					lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					lvRouteList.setItemsCanFocus(true);
					return ;
				}
				catch(Exception e){
				
					
				}
			
		    }
		

	}
	private class WordCloudTask extends AsyncTask<Void, Void, String> {

		public WordCloudTask() {

		}

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(Void... arg0) {
			
			String result = "";
			try {
				result = BusQueryFacade.downloadPopularRoute(Config.cityId.get(0));
			
			} catch (Exception e) {
				// no action
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			
			try {
				
				showPopularRouteWebView(result);
			
			} catch (Exception e) {
				// no action
			}

			
		}

	}

}
