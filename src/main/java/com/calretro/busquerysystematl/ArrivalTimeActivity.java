package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorArrivalBus;
import com.calretro.busquerysystematl.adaptor.AdaptorArrivalNotification;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.adaptor.SelectMusic;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop.FavoriteStopFolderInfo;
import com.calretro.busquerysystematl.recentinfo.RecentMusic;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ArrivalTimeActivity extends Activity {

	public String mLanguage = "Zh_tw";
    public double lag; 
    public double log;     
    public final int IPAGE = 2; 
    public String mQuery;
    public Context mContext;
	ListView lv;
	AdaptorArrivalBus adapterArrivalBus;	
	public Activity mActivity;
	
	Timer timer1 = null;
	Timer timer2 = null;
	ArrayList<StopInfo> mStopInfoList = null;
	boolean bFirstTime = true;
	boolean bFavoriteStopOnly = false;
	String mFavoriteStopFolder = "";
	
	int refreshTimer;
	int mRingType = 0;
	SelectMusic mSelectMusic;
	
	// icons put before menu and list texts, indexed by the callers' image ids; replaced by the server config "menuunicode"
	static String[] menuUnicode = {};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_info);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);	
		
		mContext = this;
		mActivity = this;
		
		lv = (ListView) findViewById(R.id.lvShowInfoDetaiInfo);
		registerForContextMenu(lv);
				
		Intent intent = getIntent();	
		
		mStopInfoList = (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList");		    
		
		lag = intent.getDoubleExtra("Lagitude", 0);
		log = intent.getDoubleExtra("Logitude", 0);		

		mLanguage = intent.getStringExtra("Language");
		if(mLanguage == null) mLanguage = "Zh_tw";
		
		mQuery = intent.getStringExtra("Query");
		if(mQuery != null && mQuery.equals("FAVORITESTOPONLY")) {
			bFavoriteStopOnly = true;
			int groupIndex = intent.getIntExtra("favoriteStopGroupIndex", 0);
			getActionBar().setTitle(readFavoriteStopGroup(groupIndex));
		}
		else if(mQuery != null)
			getActionBar().setTitle(mQuery );
		
		if(intent.getStringExtra("NoNearestStop") != null) {
			ToastCompat.makeText(mContext, Translation.translation(mLanguage, "目前位置附近沒有公車站牌", "No bus stop near current location"), Toast.LENGTH_LONG).show();
		}

		bFirstTime = true;
		Config.downloadEstimateTime.addRouteIdToQueue(busStopOnly(mStopInfoList));
		
		setupTimerShowADS();
		showArrivalBus(mStopInfoList, lag, log, false);
		setupRefreshTimer();
		
	}
	
	/*
	 * index 0: the stops of all groups, index n: the n-th group of FavoriteStop.getFolder()
	 * (as SelectFavoriteStopFolder.getFavoriteStopGroupIndex counts them). Returns the title to show.
	 */
	public String readFavoriteStopGroup(int groupIndex) {
		String title = Translation.translation(mLanguage, "常用站牌", "Favorite Stop");
		HashMap<String, String> favoriteStop;
		mFavoriteStopFolder = "";
		
		ArrayList<FavoriteStopFolderInfo> folderInfo = FavoriteStop.getFolder();
		if(groupIndex > 0 && groupIndex <= folderInfo.size()) {
			FavoriteStopFolderInfo info = folderInfo.get(groupIndex - 1);
			mFavoriteStopFolder = info.getFolder();
			favoriteStop = FavoriteStop.readFavoriteStop(mFavoriteStopFolder);
			title = Translation.translation(mLanguage, info.getChinese(), info.getEnglish());
		}
		else {
			favoriteStop = FavoriteStop.readFavoriteStop();
		}
		
		HashMap<String, String> packageSchedule = new HashMap<String, String>();
		if(Config.isPackageFolder(mFavoriteStopFolder))
			packageSchedule = FavoriteStop.readPackageSchedule(mFavoriteStopFolder);
		
		mStopInfoList = new ArrayList<StopInfo>();
		for(String key : favoriteStop.keySet()) {
			StopInfo si = null;
			String[] splitKey = key.split(":");
			if(splitKey.length < 2)
				continue;
			
			if(key.startsWith("ROUTENAME") || key.startsWith("routename")) {
				// key ROUTENAME:routeId, value stopName:direction
				String[] value = favoriteStop.get(key).split(":");
				si = new StopInfo(splitKey[0], splitKey[1], null, value.length > 1 ? value[1] : "0", 0, 0, null, null);
			}
			else if(key.startsWith("STOPNAME")) {
				// key STOPNAME:stopName, value stopLocationId@@lon@@lat
				si = new StopInfo(splitKey[0], splitKey[1], favoriteStop.get(key).split("@@")[0], "-", 0, 0, null, null);
			}
			else {
				// key stopId:routeId
				if (Config.cityId!= null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
					splitKey = key.split(":" + Config.cityId.get(0));
					if (splitKey.length < 2)
						continue;
					splitKey[1] = Config.cityId.get(0) + splitKey[1];
				}
				ArrayList<StopInfo> stopTotal = ReadStopInfo.getStopInfoByRouteId(splitKey[1]); 
				if (stopTotal == null)
					continue;
				for (StopInfo temp : stopTotal) {
					if (temp.stopId.equals(splitKey[0])) {
						si = temp;
						break;
					}
				}
			}
			if(si == null)
				continue;
			
			String schedule = packageSchedule.get(getShortcutKey(si, mLanguage));
			si.extraInfo = (schedule == null) ? "" : schedule;
			mStopInfoList.add(si);
		}
		
		for(StopInfo si : mStopInfoList) {
			if(PrepareDataHelper.isLOSGroupCity(si.routeId) || 
					si.routeId.startsWith("lot") || PrepareDataHelper.isNYCGroupCity(si.routeId) || si.routeId.startsWith("syn")
					|| si.routeId.startsWith("bru") || DownloadEstimateTime.isCTAGroupCity(si.routeId) || DownloadEstimateTime.isOCTGroupCity(si.routeId) 
					|| si.routeId.startsWith("bar") || si.routeId.startsWith("ire") || si.routeId.startsWith("wil")) {
				si.nameEng = "0";
			}
		}
		
		// the order the stops were added in
		final HashMap<String, Integer> order = FavoriteStop.readFavoriteStopOrder();
		Collections.sort(mStopInfoList, new Comparator<StopInfo>() {
			@Override
			public int compare(StopInfo lhs, StopInfo rhs) {
				Integer o1 = order.get(getShortcutKey(lhs, mLanguage));
				Integer o2 = order.get(getShortcutKey(rhs, mLanguage));
				if(o1 == null) o1 = Integer.MAX_VALUE;
				if(o2 == null) o2 = Integer.MAX_VALUE;
				return o1.compareTo(o2);
			}
		});
		
		return title;
	}
	
	// the favorite routes and stop names have no arrival times to download
	public ArrayList<StopInfo> busStopOnly(ArrayList<StopInfo> stopInfoList) {
		ArrayList<StopInfo> busStops = new ArrayList<StopInfo>();
		if(stopInfoList == null)
			return busStops;
		for(StopInfo si : stopInfoList) {
			if(!si.routeId.startsWith("STOPNAME") && !si.routeId.startsWith("ROUTENAME") && !si.routeId.startsWith("routename"))
				busStops.add(si);
		}
		return busStops;
	}
	
	@Override
	public void onPause() {
		super.onPause();  // Always call the superclass method first
		
		if(Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.pauseDownload();
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();

		if(Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.resumeDownload();
		}
 
	}		

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	if(bFavoriteStopOnly)
    		return true;
        getMenuInflater().inflate(R.menu.routelistmenu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
					finish();
				    return true;
        case R.id.routelistmenu_map:
        	clickMap();
        	return true;
	    }
	    return true;
	}
	
			
	public void clickMap() {
		String strQuery = ShowDetailInfo.reformQueryForDirectionMap(mQuery);
	    if(strQuery != null) {
	    	ShowDetailInfo.showLocationRoute(mContext, mLanguage, MainActivity.mAddress, lag, log, null, null, strQuery);
	    }
	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTimer();
	}

	
	public void showArrivalBus(ArrayList<StopInfo> stopInfoList, double lag, double log, boolean bUpdate) {

        if(stopInfoList == null) {
        	stopInfoList = new ArrayList<StopInfo>();
        }
		
		if(!bUpdate) { 
			adapterArrivalBus = new AdaptorArrivalBus(mContext, mActivity, lag, log, stopInfoList, mLanguage, 2, 0, bFavoriteStopOnly, null);
			adapterArrivalBus.setFavoriteStopFolder(mFavoriteStopFolder);
			lv.setAdapter(adapterArrivalBus);			
		}
		else {
			adapterArrivalBus.setData(stopInfoList, 0);
			adapterArrivalBus.notifyDataSetChanged();
		}
		
		lv.setOnItemClickListener(lvclickArrivalBus);
        lv.setItemsCanFocus(false);  
	}

	
	AdapterView.OnItemClickListener lvclickArrivalBus = new AdapterView.OnItemClickListener() {        	
	    @Override
	    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
	    	try {
		        StopInfo stopInfo = (StopInfo) arg0.getItemAtPosition(position);
		        if(stopInfo.routeId.startsWith("STOPNAME"))
		        	return;
		        if(stopInfo.routeId.startsWith("ROUTENAME") || stopInfo.routeId.startsWith("routename")) {
		        	showRouteStopActivity(mContext, stopInfo.stopId, null, null, Integer.parseInt(stopInfo.goBack));
		        	return;
		        }
		        showRouteStopActivity(mContext, stopInfo.routeId, stopInfo.stopId, stopInfo.stopLocationId, Integer.parseInt(stopInfo.goBack));
	    	} catch (Exception e) {
	    	}
        }
	};   
	
	public void showRouteStopActivity(Context context, String routeId, String stopId, String stopLocationId, int goBack) {
		Intent intent = new Intent(context,  RouteStopActivity.class);
		intent.putExtra("GoBack", goBack);
		intent.putExtra("RouteID", routeId);
		if(stopId != null)
			intent.putExtra("StopID", stopId);
		if(stopLocationId != null)
			intent.putExtra("HIGHLIGHTSTOPLO", stopLocationId);
        intent.putExtra("Lagitude", lag);
        intent.putExtra("Logitude", log);
        intent.putExtra("Language", mLanguage);
        intent.putExtra("noconvertctbkmb", "1");
        context.startActivity(intent);			 
	}		
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			StopInfo s = (StopInfo) adapterArrivalBus.getItem(info.position);
			if(s.routeId.startsWith("STOPNAME") || s.routeId.startsWith("ROUTENAME") || s.routeId.startsWith("routename"))
				return;
			
			MenuInflater inflater = getMenuInflater();
			if (mLanguage.equals("En")) {
				inflater.inflate(R.menu.arrivalbusadditemmenuen, menu);
			} else {
				inflater.inflate(R.menu.arrivalbusadditemmenu, menu);
			}
			
			boolean bFind = FavoriteStop.readFavoriteStop().keySet().contains(s.stopId + ":" + s.routeId);
			menu.findItem(R.id.arrivalbusitemmenu_remove2).setVisible(bFind);
			menu.findItem(R.id.arrivalbusitemmenu_nearbybusposition).setVisible(false);
			if (!Config.isSupportBusService(mContext))
				menu.findItem(R.id.arrivalbusitemmenu_arrivalnotification).setVisible(false);
			
			setUnicodeMenuTitle(menu);
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		StopInfo s = (StopInfo) adapterArrivalBus.getItem(info.position);
		
		try {
			switch (item.getItemId()) {
			case R.id.arrivalbusitemmenu_add:
				new SelectFavoriteStopFolder().showFavoriteStopFolder(mActivity, mContext, mLanguage, s.stopId + ":" + s.routeId, s.stopLocationId, null);
				return true;
			case R.id.arrivalbusitemmenu_remove2:
				FavoriteStop.remove(s.stopId + ":" + s.routeId);
				FavoriteStop.updateFavoriteStopWidget(mContext);
				if(bFavoriteStopOnly) {
					mStopInfoList.remove(s);
					showArrivalBus(mStopInfoList, lag, log, true);
				}
				else {
					adapterArrivalBus.readFavoriteStop();
					adapterArrivalBus.notifyDataSetChanged();
				}
				return true;
			case R.id.arrivalbusitemmenu_arrivalnotification:
				new AdaptorArrivalNotification().clickBusStopArrivalNotification(mActivity, mContext, mLanguage, s, this);
				return true;
			case R.id.arrivalbusitemmenu_nearbystop:
				AdaptorBusStop.showOneStop(mContext, mLanguage, s);
				return true;
			case R.id.arrivalbusitemmenu_sharestopinfo:
				ShowDetailInfo.doShareStopInfo(mContext, s, mLanguage);
				return true;
			case R.id.arrivalbusitemmenu_stopschedule:
				new OnStopSchedule(mActivity, mContext, mLanguage).viewStopSchedule(s);
				return true;
			}
		} catch (Exception e) {
		}
		return super.onContextItemSelected(item);
	}
	
	public void selectMusic(int ringType) {
		try {
			mRingType = ringType;
			GetPermission getp = new GetPermission();
			if (!getp.requestWriteExternalStorage(mContext, mActivity, 105, Build.VERSION.SDK_INT < 33 ? 0 : 1))
				return;
			getMusicFolder(ringType);
		} catch(Exception e) {    		
		}
	}
	
	public void getMusicFolder(int ringType) {
		try {
			mSelectMusic = new SelectMusic();
			mSelectMusic.selectMusic(mActivity, mContext, mLanguage, ringType);
		} catch(Exception e) {
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 107) {
			try {
				if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					Uri uri = data.getData();
					String path = SelectMusic.getPath(mContext, uri);
					if (path != null)
						RecentMusic.writeRecentLanguage(path, mRingType);
					if (mSelectMusic != null)
						mSelectMusic.fillMusicFileName();
				}
			} catch(Exception e) {
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 105 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			getMusicFolder(mRingType);
		}
	}
	
	public static String getBearingName(String lang, String bearing) {
		if (bearing == null)
			return null;
		if (bearing.equals("N"))
			return Translation.translation(lang, "北", "North");
		if (bearing.equals("S"))
			return Translation.translation(lang, "南", "South");
		if (bearing.equals("E"))
			return Translation.translation(lang, "東", "East");
		if (bearing.equals("W"))
			return Translation.translation(lang, "西", "West");
		if (bearing.equals("NE"))
			return Translation.translation(lang, "東北", "Northeast");
		if (bearing.equals("NW"))
			return Translation.translation(lang, "西北", "Northwest");
		if (bearing.equals("SE"))
			return Translation.translation(lang, "東南", "Southeast");
		if (bearing.equals("SW"))
			return Translation.translation(lang, "西南", "Southwest");
		return null;
	}
	
	// the key the stop has in the favorite stop files (and in the shortcut set), as SetPackageSchedule composes it
	public static String getShortcutKey(StopInfo si, String lang) {
		if (si.routeId.startsWith("STOPNAME") || si.routeId.startsWith("ROUTENAME") || si.routeId.startsWith("routename") 
				|| si.routeId.startsWith("TOUR"))
			return si.routeId + ":" + si.stopId;
		return si.stopId + ":" + si.routeId;
	}
	
	public static void setMenuUnicodeString(String value) {
		menuUnicode = value.split(",", -1);
	}
	
	public static void addUnicodeIcon(int[] imageIds, ArrayList<String> items) {
		for (int i = 0; i < imageIds.length && i < items.size(); i++) {
			if (imageIds[i] >= 0 && imageIds[i] < menuUnicode.length && !menuUnicode[imageIds[i]].isEmpty())
				items.set(i, menuUnicode[imageIds[i]] + " " + items.get(i));
		}
	}
	
	public static void setUnicodeMenuTitle(ContextMenu menu) {
		int[] itemIds = {R.id.arrivalbusitemmenu_add, R.id.arrivalbusitemmenu_remove2, R.id.arrivalbusitemmenu_arrivalnotification,
				R.id.arrivalbusitemmenu_nearbystop, R.id.arrivalbusitemmenu_sharestopinfo, R.id.arrivalbusitemmenu_stopschedule,
				R.id.arrivalbusitemmenu_nearbybusposition};
		int[] imageIds = {0, 1, 2, 3, 4, 5, 7};
		for (int i = 0; i < itemIds.length; i++) {
			MenuItem item = menu.findItem(itemIds[i]);
			if (item == null || imageIds[i] >= menuUnicode.length || menuUnicode[imageIds[i]].isEmpty())
				continue;
			item.setTitle(menuUnicode[imageIds[i]] + " " + item.getTitle());
		}
	}
	
	public void cancelTimer() {
		refreshTimer = Config.RefreshTime;
		
		if(timer1 != null)
			timer1.cancel();	
		
		if(timer2 != null)
			timer2.cancel();
	}
	
	
	public class timerRefresh extends TimerTask {
        @Override
        public void run() {
        	refreshHandler.obtainMessage(1).sendToTarget();
		}
	};	
	public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			refresh();
			refreshTimer = Config.RefreshTime;
        }
    }; 
    
	public void setupRefreshTimer() {
		refreshTimer = Config.RefreshTime;
		
		timer1 = new Timer();
		timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
		
		
		timer2 = new Timer();
		timer2.schedule(new timerUpdateMsg(), 1000, 1000);			    
	}

	public class timerUpdateMsg extends TimerTask {
        @Override
        public void run() {
        	refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}  
	
	public Handler refreshMsgHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        try {      	   
        	TextView tvShowInfoUpdateMsg = (TextView) findViewById(R.id.tvShowInfoUpdateMsg);
        	tvShowInfoUpdateMsg.setText(Translation.translation("離下次資料更新") + " " + String.valueOf(refreshTimer) +  Translation.translation("秒"));
      	   
        	if(refreshTimer > 0)
        		refreshTimer--;
      	  
				if(!Config.getDownloadComplete(busStopOnly(mStopInfoList))) {						  
					refresh();
				}
				else if(bFirstTime) {
					refresh();					
					bFirstTime = false;
				}
       } 	     
       catch(Exception ex) { 				    
       }         			      	     
		}
	};
	 
	public void refresh() {
		try {
			Util.refreshArrivalTime(busStopOnly(mStopInfoList));
			showArrivalBus(mStopInfoList, lag, log, true);
		} catch (Exception e) {
 		}
	}
	
	public void setupTimerShowADS() {
		Timer timerAds = new Timer();
		timerAds.schedule(new timerAds(), 50);			    
	}
	
	public class timerAds extends TimerTask {

        @Override
        public void run() {
			
        	runOnUiThread(new Runnable() {
        	     public void run() {
        	    	 showADS();
        	     }
        	});      
		}
	};
	
    public void showADS() {
    	try {
    		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.llAdviewText);
    		ShowDetailInfo.adjustLayoutHeightForAds(this, this, linearLayout);
    		
    	} catch (Exception ex) {
    	}    	
    	
    	if(Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {	    		
    		AdView mAdView = (AdView) findViewById(R.id.adView);
        	
    		AdRequest adRequest = Config.getAdquest();
    		mAdView.loadAd(adRequest);       		    	 
    	} else {
        	try {
	    		RelativeLayout rlAdviewText = (RelativeLayout)findViewById(R.id.rlAdviewText);
	    		rlAdviewText.setVisibility(View.GONE);
    		} catch (Exception ex) {
    		}
    		
        	AdView mAdView = (AdView) findViewById(R.id.adView);
    		mAdView.setVisibility(View.GONE);
    	}    	
    }
}
