package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrain;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.calretro.busquerysystematl.traininfo.TrainActivity;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements OnMapsSdkInitializedCallback{
	Object uiObject;
	
	private String mLanguage = "Zh_tw";
	static Activity activity = null;
	static Context context = null;
	LinearLayout llFavoriteStop = null;
	RewardAdsDialog rewardAdsDialog;
	boolean isNearbyAttraction = false;
	public Dialog dialogXiaoMi;
	TabHost mTabHost;
	ArrayList<String> allTabNames;
	public static String mAddress = "";
	public static double latitude = 0;
	public static double longitude = 0;
	
	
	TabHost.OnTabChangeListener clickTab;
	public void showTab()
	{
		try{
			if(isNearbyAttraction){
				return;
			}
			allTabNames = new ArrayList<String>();
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> folderList = FavoriteStop.getFolder();
			allTabNames.add(Translation.translation(mLanguage, "全部", "All"));
			for(FavoriteStop.FavoriteStopFolderInfo fsfi : folderList)
			{
		    	if(mLanguage.toLowerCase().startsWith("en"))
		    		allTabNames.add(fsfi.getEnglish());
		    	else
		    		allTabNames.add(fsfi.getChinese());
			}
			
			int indexTRA = -1;
			int indexTHSR = -1;
			if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")){
				indexTRA = allTabNames.size();
				allTabNames.add(Translation.translation(mLanguage, "台鐵", "TRA"));
				indexTHSR = allTabNames.size();
				allTabNames.add(Translation.translation(mLanguage, "高鐵", "THSR"));
			}
        	
			
			if(mTabHost.getTabWidget().getTabCount() > 0)
			{
				clearTab();
			}
			//新增TAB
	        for(int i=0;i<allTabNames.size();i++)
	        {
	        	String tabName = allTabNames.get(i);
		        TabHost.TabSpec ts = mTabHost.newTabSpec(tabName);
		        ts.setIndicator(tabName);
		        ts.setContent(R.id.lvMain);
		        mTabHost.addTab(ts);
	        }
	        final TabWidget tw = mTabHost.getTabWidget();
	        tw.setDividerDrawable(null);

	    	int bc = RecentStyle.readColor("maintabbackground", "#55aabb");	    	
	    	int tc = RecentStyle.readColor("maintabtextcolor", "#ffffff");
        	
        	tw.setBackgroundColor(bc);
			
	        for(int i=0;i<allTabNames.size();i++)
	        {
	        	View v = tw.getChildAt(i);
	        	TextView tv = (TextView) v.findViewById(android.R.id.title);
	        	ViewGroup.LayoutParams lytp = v.getLayoutParams();
	        	lytp.height = ShowDetailInfo.toPixel(context, 50);
    			
    			tv.setTextColor(tc);
	        	if(mLanguage.toLowerCase().startsWith("en"))
	        		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
	        	else
	        		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_medium_material));	        		
	        	if(i==0 || i==indexTRA || i==indexTHSR){
		        	if(FavoriteStop.bShowIconOnLeft)
		        		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite48, 0, 0, 0);
		        	else{
		        		tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favorite48, 0, 0);
		        		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
		        	}
	        	}else if(i <= folderList.size()){
	        		Integer folderIcon = folderList.get(i - 1).getIcon();
	        		if(folderIcon == null)
	        			folderIcon = 0;
	        		if(FavoriteStop.bShowIconOnLeft)
	        			tv.setCompoundDrawablesWithIntrinsicBounds(folderIcon, 0, 0, 0);
	        		else{
	        			tv.setCompoundDrawablesWithIntrinsicBounds(0, folderIcon, 0, 0);
	        			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
	        		}
	        	}
	        	tv.setGravity(Gravity.CENTER);
	        		        	
	        	tv.setAllCaps(false);//去掉英數字自動大寫
	        	tv.setTypeface(null, Typeface.NORMAL);//去掉粗體
	        }
	        //新增要切換的TAB
	        String tabName = "";
			int index = allTabNames.size();
	        TabHost.TabSpec ts = mTabHost.newTabSpec(tabName);
	        ts.setIndicator(tabName);
	        ts.setContent(R.id.lvMain);
	        
			//準備資料
			try
			{
				int	idStop = context.getResources().getIdentifier(Cc.readRouteInfoFile(), "raw", context.getPackageName());
			    InputStream is = context.getResources().openRawResource(idStop);
			    InputStreamReader isr = new InputStreamReader(is);        	
			    BufferedReader br = new BufferedReader(isr);
			    String line;        	
				while ((line = br.readLine()) != null) {
				   	Cc.setLine(line);
				}
				br.close();
				isr.close();
			}catch(Exception ex){
			}

	        mTabHost.addTab(ts);
	        
	        
	        mTabHost.getTabWidget().getChildTabViewAt(index).setVisibility(View.GONE);
	        try{   
	        	
	        	mTabHost.setCurrentTab(index);
	        }catch(Exception ex){
	        }

	        mTabHost.setOnTabChangedListener(clickTab);
	        
			showHideTabWidget(mTabHost,mLanguage,indexTRA,indexTHSR);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	public static void showHideTabWidget(TabHost mTabHost,String mLanguage,int indexTRA,int indexTHSR){
		try{			
			ArrayList<String> list = FavoriteTrain.getFavoriteStopList(mLanguage,"TRA");
			ArrayList<String> listThsr = FavoriteTrain.getFavoriteStopList(mLanguage,"THSR");
			ArrayList<FavoriteStop.FavoriteStopFolderInfo> folderList = FavoriteStop.getFolder();
			HashMap<String, String> map = FavoriteStop.readFavoriteStop();	
			if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")){
				for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++)
				{
					if(i == 0){
						mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}
					else if(i > 0 && i <= folderList.size()){
						if(FavoriteStop.readFavoriteStop(folderList.get(i-1).getFolder()).size() == 0)
							mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}
					else if(i == indexTRA && list.size() == 0){
						mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}else if(i == indexTHSR && listThsr.size() == 0){
						mTabHost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
					}
				}
				
				
				if(map.size() == 0 && list.size() == 0 && listThsr.size() == 0)
					mTabHost.getTabWidget().setVisibility(View.GONE);//清空tab
				else
					mTabHost.getTabWidget().setVisibility(View.VISIBLE);//有tab
			}else{
				if(mTabHost.getTabWidget().getChildCount() > 0 && !FavoriteStop.bShowAllFavoriteStops){
					mTabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);//all
				}
				if(folderList.size() == 0)
					mTabHost.getTabWidget().setVisibility(View.GONE);
				if(map.size() == 0 && bHideFavoriteStopTabCity(Config.cityId.get(0)))
					mTabHost.getTabWidget().setVisibility(View.GONE);//清空tab
				else
					mTabHost.getTabWidget().setVisibility(View.VISIBLE);//有tab			
			}
			
		}catch(Exception ex){
			
		}
		
	}
	
	public void showNearbyStop()
	{
		try
		{
			Intent bus = new Intent(context,MainNearStopActivity.class);			
			bus.putExtra("Language", mLanguage);
			bus.putExtra("lagitude", latitude);
			bus.putExtra("logitude", longitude);
			bus.putExtra("address", mAddress);
			startActivity(bus);
		}catch(Exception ex){
			
		}
	}
	
	public void dontshowfavoritestoponmain()
	{
		try
		{
			RecentFilterNearStopHint.writeRecentMode("0",28);
			if(llFavoriteStop != null)
				llFavoriteStop.setVisibility(View.GONE);
			showDontShowFavoriteStopAlertMessage("常用站牌現在僅可從畫面上方的常用站牌類別按鈕查詢,若要直接再將常用站牌顯示在此首頁,可從右上角選單選擇 路線資料設定→首頁顯示常用站牌資訊,請注意，重啟APP後才會生效!","If you want to show favorite stop at here, please turn on the option by selecting top-left menu item - Bus Data Setting→Show Favorite stop info on Main Page. The changes will take effect after restart the APP!");
		}catch(Exception ex){
			
		}
	}
	public void showDontShowFavoriteStopAlertMessage(String chineseMessage,String englishMessage){
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
	
	    	LayoutInflater factory = activity.getLayoutInflater();
	    	builder.setCancelable(false);
	    	builder.create();
	        final View view  = factory.inflate(R.layout.adaptor_confirmdialog, null);
	        builder.setView(view);
	        TextView alertcontent = (TextView) view.findViewById(R.id.tvAdaptorConfirmText);
	        alertcontent.setText(Translation.translation(mLanguage, chineseMessage,englishMessage));
	        
	        
	        CheckBox cb = (CheckBox) view.findViewById(R.id.cbAdaptorConfigm);
	        cb.setVisibility(View.GONE);
	        
	        Button btn = (Button) view.findViewById(R.id.btnAdaptorConfirm);
	        btn.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));
	        btn.setOnClickListener(new View.OnClickListener() {  
	        	
	            @Override  
	            public void onClick(View v) {  
	            	Button btn = (Button) v;
	    			MainActivity.this.dialogXiaoMi.dismiss();
	            }  
	              
	        });
	        
	    	View customTitleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);	    	
	    	TextView tvCustomTitle = (TextView) customTitleView.findViewById(R.id.tvCustomDialogTitleMain);	       
	    	tvCustomTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
	    	builder.setCustomTitle(customTitleView);
	        dialogXiaoMi = builder.show();
		}catch(Exception ex){
			
		}
	}
	
	public void clickMainSubFunc(int jobNo){
		if(jobNo == 0){
			doClickTrainScheduleJob("TRA");
		}else if(jobNo == 1){
			doClickTrainScheduleJob("THSR");
		}else if(jobNo == 2){
			doClickTrainScheduleJob(Config.airlineId);
		}else if(jobNo == 3){
			reGetGPS();
			ShowDetailInfo.showNearbyBikeInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
		}else if(jobNo == 4){
			doClickJob(22);
		}else if(jobNo == 5){
			reGetGPS();
			ShowDetailInfo.showNearbyTrafficInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
		}else if(jobNo == 6){
			doClickJob(4);			
		}else if(jobNo == 7){
			reGetGPS();
			ShowDetailInfo.showNearbyInfoOnMap(MainActivity.context, NearbyTypes.trafficIndex, MainActivity.this.mLanguage, Translation.translation(MainActivity.this.mLanguage, "目前位置", "MyLocation"), latitude, longitude, 10000, Translation.translation(MainActivity.this.mLanguage, "移動或縮放地圖再點選一個攝影機", "Scale or move the map and click a camera"));
		}
		else if(jobNo == 8){ 
			doClickJob(21);
		}else if(jobNo == 9){
			reGetGPS();
			ShowDetailInfo.showNearbyTaxiStandInfo(context, mLanguage, Translation.translation(mLanguage, "目前位置", "MyLocation"), latitude, longitude);
		}
		else if(jobNo == 10){
			reGetGPS();
			nearbySight(NearbyTypes.AllTypeName[NearbyTypes.maskIndex],7000);
		}
		if(jobNo == 11)	rewardAdsDialog.showRewardAdsAlertMessage(1, null);

		if(jobNo == 12) ShowDetailInfo.showWeather(context, mLanguage, Config.cityId.get(0));
		
		if(jobNo == 13){
			reGetGPS();
			showNearbyAttractionMenu();
		}
	}


	public void postInitialVariable(){
		TrainActivity.bFirstTimePromptMic = true;
	}


	public static boolean supportedRewardAdsCity(String cityId){
		try {
			if (cityId.equals("any") || cityId.equals("kee") || cityId.equals("tpe") || cityId.equals("tao") || cityId.equals("tch") || cityId.equals("tan") || cityId.equals("ksn") || cityId.equals("yil")
					|| cityId.equals("kin") || cityId.equals("int") || cityId.equals("hsn") || cityId.equals("twn") || cityId.equals("lon") || cityId.equals("sin") || cityId.equals("hkb"))
				return true;
		}catch (Exception ex){}
		return false;
	}

	public void showPrivacyPolicy(){
		try {
			String url = Cc.getPrivacyPolicyUrl(getTitleString());
			Intent intent = new Intent(MainActivity.context, BusScheduleActivity.class);
			intent.putExtra("ROUTEID", "privacy");
			intent.putExtra("RouteName", Translation.translation(mLanguage, "隱私權政策", "Privacy Policy"));
			intent.putExtra("address", url);
			intent.putExtra("query", "");
			intent.putExtra("Language", mLanguage);
			intent.putExtra("querytype", "");

			startActivity(intent);
		}catch(Exception ex){}
	}

	public void showUsage(){
		try {
			String url = Cc.getUsageUrl(Config.cityId != null && Config.cityId.size() > 0 ?Config.cityId.get(0):"");
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			startActivity(intent);
		}catch(Exception ex){}
	}

	public void setDrawable(int drawableID,String color){
		try {
			GradientDrawable x = (GradientDrawable) activity.getResources().getDrawable(drawableID);
			String uselightercolor = RecentStyle.readValue("mainactivityuselightercolor", "0");
			String lighterScale = RecentStyle.readValue("lighterscale", "0.2");
			if (uselightercolor.equals("1")) {
				int middle = Color.parseColor(color);
				x.setColors(new int[]{middle, RecentFontSize.lighter(middle, Float.parseFloat(lighterScale))});
			} else {
				x.setColor(Color.parseColor(color));
			}
		}catch(Exception ex){}
	}

	public void updateUI() {
		synchronized (uiObject) {
			try {
				showTab();
				//bar
				int titleColor =  RecentStyle.readColor("mainactivitytitlecolor", "#55aabb");
				getActionBar().setBackgroundDrawable(new ColorDrawable(titleColor));

				String keyArray[] = {"mainactivityfunccolor1", "mainactivityfunccolor2", "mainactivityfunccolor3", "mainactivityfunccolor4"};
				int roundCornerArray[] = {R.drawable.roundcornermainscreen1, R.drawable.roundcornermainscreen2, R.drawable.roundcornermainscreen3, R.drawable.roundcornermainscreen4};
				int layoutDrawableArray[] = {R.drawable.selectormainscreenupdate1, R.drawable.selectormainscreenupdate2, R.drawable.selectormainscreenupdate3, R.drawable.selectormainscreenupdate4};
				int defaultDrawablePolygon[] = {R.drawable.selectormainscreen, R.drawable.selectormainscreen, R.drawable.selectormainscreen, R.drawable.selectormainscreen};
				int llID[] = {R.id.layoutMainNearBus, R.id.layoutMainNearStop, R.id.layoutMainBusRoute, R.id.layoutMainLocateRoute};
				for (int i = 0; i < keyArray.length; i++) {
					String color = RecentStyle.readValue(keyArray[i], null);
					LinearLayout ll = (LinearLayout) findViewById(llID[i]);
					try {
						if (color != null) {
							setDrawable(roundCornerArray[i], color);
							ll.setBackground(getResources().getDrawable(layoutDrawableArray[i]));
						} else
							ll.setBackground(getResources().getDrawable(defaultDrawablePolygon[i]));
					} catch (Exception ex) {
					}
				}

				int textColor =  RecentStyle.readColor("mainactivitytextcolor", "#ffffff");
				((TextView) findViewById(R.id.tvMainArrivalBus)).setTextColor(textColor);
				((TextView) findViewById(R.id.tvMainNearbyStop)).setTextColor(textColor);
				((TextView) findViewById(R.id.tvMainBusRoute)).setTextColor(textColor);
				((TextView) findViewById(R.id.tvMainDirectionPlan)).setTextColor(textColor);
				((LinearLayout) findViewById(R.id.layoutMainBackground)).setBackgroundColor(RecentStyle.readColor("mainactivitybackgound", "#ffffff"));
				((LinearLayout) findViewById(R.id.llMainSubFunc)).setBackgroundColor(RecentStyle.readColor("mainactivitysubfuncbackgound", "#ffffff"));
				String textColor2 = RecentStyle.readValue("mainactivitysubfunctextcolor", null);
				if (textColor2 != null) {
					int idArray[] = {R.id.btnMainSubFuncCancel, R.id.btnMainSubFunc1, R.id.btnMainSubFunc2, R.id.btnMainSubFunc3, R.id.btnMainSubFunc4, R.id.btnMainSubFunc5, R.id.btnMainSubFuncMask};
					for (int i = 0; i < idArray.length; i++)
						((Button) findViewById(idArray[i])).setTextColor(Color.parseColor(textColor2));
				}
			} catch (Exception ex) {
			}
		}
	}
}
