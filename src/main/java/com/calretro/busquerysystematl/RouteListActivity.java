package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorRouteList;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the stops passed in the "StopInfoList" extra with arrival times, refreshes them on a
 * timer, and opens a route's stop screen when an item is tapped.
 */
public class RouteListActivity extends Activity {

	public String mLanguage = "Zh_tw";
    Button btnRouteStopToDeparture;
    Button btnRouteStopToDestination;    
    public ArrayList<String> stopLocationId;    
    public double lag; 
    public double log;     
    public final int IPAGE = 12; 
    public String mQuery;
    public Context mContext;
	ListView lv;
	AdaptorRouteList adapterRouteList;	
	public Activity mActivity;
	public String mRouteId;
	
	Timer timer1 = null;
	Timer timer2 = null;
	int mGoBack = 0;
	ArrayList<StopInfo> mStopInfoList = null;
	boolean bFirstTime = true;
	
	int refreshTimer;
	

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
				
		Intent intent = getIntent();	
		
		mStopInfoList = (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList");		    

		bFirstTime = true;
		// The estimate downloads are queued before the list is first shown, so refreshes have data
		// to pick up.
		Config.downloadEstimateTime.addRouteIdToQueue(mStopInfoList);
		
		// Missing coordinates default to 0.
		lag = intent.getDoubleExtra("Lagitude", 0);
		log = intent.getDoubleExtra("Logitude", 0);		

		mLanguage = intent.getStringExtra("Language");
		if(mLanguage == null) mLanguage = "Zh_tw";
		
		mQuery = intent.getStringExtra("Query");
		if(mQuery != null)
			getActionBar().setTitle(mQuery );
		
		// Ads are loaded 50 ms later through a timer. The list is built first with bUpdate false,
		// which creates the adapter that the refresh timers reuse.
		setupTimerShowADS();
		showRouteList(mStopInfoList, lag, log, false);
		setupRefreshTimer();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();  // Always call the superclass method first
		
		if(Config.downloadEstimateTime != null) {
			// Downloads pause while the screen is hidden. The timers keep running until onDestroy.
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
	    // Every item counts as handled, so unknown items never reach the superclass.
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

	
	public void showRouteList(ArrayList<StopInfo> stopInfoList, double lag, double log, boolean bUpdate) {

        // A null list is replaced locally with an empty one; the mStopInfoList field itself stays
        // null.
        if(stopInfoList == null) {
        	stopInfoList = new ArrayList<StopInfo>();
        }
		
		// An update reuses the adapter, so a call with bUpdate true needs an earlier call with
		// false.
		if(!bUpdate) { 
			adapterRouteList = new AdaptorRouteList(mContext, mActivity, stopInfoList, mLanguage);
			lv.setAdapter(adapterRouteList);			
		}
		else {
			adapterRouteList.setData(stopInfoList);
			adapterRouteList.notifyDataSetChanged();
		}
		
		if(!bUpdate)
			lv.setAdapter(adapterRouteList); 
		lv.setOnItemClickListener(lvclickRouteList);

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE );
        lv.setItemsCanFocus(true);  
	}

	
	AdapterView.OnItemClickListener lvclickRouteList = new AdapterView.OnItemClickListener() {        	
	    @Override
	    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
	        StopInfo stopInfo = (StopInfo) arg0.getItemAtPosition(position);

	        showRouteStopActivity(mContext, stopInfo.routeId, stopInfo.lat(), stopInfo.log(), 0);
        }
	};   
	
	public void showRouteStopActivity(Context context, String routeId, double lag, double log, int goBack) {
		Intent intent = new Intent(context,  RouteStopActivity.class);
		intent.putExtra("GoBack", goBack);
		intent.putExtra("RouteID", routeId);
        intent.putExtra("Lagitude", lag);
        intent.putExtra("Logitude", log);
        intent.putExtra("Language", mLanguage);
        context.startActivity(intent);			 
	}		
	
	public void cancelTimer() {
		// Resets the countdown shown in the label. Timer.cancel is final, so setupRefreshTimer
		// must create new timers after this.
		refreshTimer = Config.RefreshTime;
		
		if(timer1 != null)
			timer1.cancel();	
		
		if(timer2 != null)
			timer2.cancel();
	}
	
	
	public class timerRefresh extends TimerTask {
        @Override
        public void run() {
        	// TimerTask runs on the timer's own thread. Posting to the Handler moves the refresh
        	// onto the UI thread, where the list may be changed.
        	refreshHandler.obtainMessage(1).sendToTarget();
		}
	};	
	public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			refresh();
			// After each periodic refresh the countdown starts again from the full interval.
			refreshTimer = Config.RefreshTime;
        }
    }; 
    
	public void setupRefreshTimer() {
		refreshTimer = Config.RefreshTime;
		
		timer1 = new Timer();
		// Config.RefreshTime is in seconds. For example, 30 gives the first refresh after 30000 ms
		// and then one every 30000 ms. timer2 updates the countdown label every second.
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
      	   
        	// The countdown stops at 0 instead of going negative when the periodic refresh runs
        	// late.
        	if(refreshTimer > 0)
        		refreshTimer--;
      	  
      	   
				// For these cities, completion is checked for this screen's stops; other cities
				// use the global download state. Until downloads complete it refreshes every
				// second, then once more on the first complete tick so the final data is shown.
				if(PrepareDataHelper.isLOSGroupCity(Config.cityId.get(0)) || Config.cityId.get(0).equals("ptl") 
						|| Config.cityId.get(0).equals("sin") || PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0)) 
						|| Config.cityId.get(0).equals("bru") || DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) 
						|| DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0))
						|| Config.cityId.get(0).equals("bar") || Config.cityId.get(0).equals("ire")  || Config.cityId.get(0).equals("wil")) {   				    
					  if(!Config.getDownloadComplete(mStopInfoList)) {						  
						  refresh();
					  }
					  else if(bFirstTime) {
						  refresh();						  
						  bFirstTime = false;
					  }
				}
				
				else if(!Config.getDownloadComplete()) {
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
			// Any failure is swallowed and the previous list stays on screen.
			Util.refreshArrivalTime(mStopInfoList);
			showRouteList(mStopInfoList, lag, log, true);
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
			
        	// The timer thread cannot touch views, so the ad setup is posted to the UI thread.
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
    	
    	// Ads load only when all three switches allow it. Otherwise both the ad and its text row
    	// are hidden.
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
