package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.adaptor.AdaptorNearStop;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the stops near a location. The stop lists, coordinates, language and title come in as
 * intent extras, and every extra may be missing.
 */
public class NearStopActivity extends Activity {

	public String mLanguage = "Zh_tw";
    public double lag; 
    public double log;     
    public final int IPAGE = 9; 
    public String mQuery;
    public Context mContext;
	ListView lv;
	AdaptorNearStop adapterNearStop;	
	public Activity mActivity;
	
	HashMap<String, ArrayList<StopInfo>> mNearStopList = null;
	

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
		// the stops have no arrival times to refresh
		TextView tvShowInfoUpdateMsg = (TextView) findViewById(R.id.tvShowInfoUpdateMsg);
		tvShowInfoUpdateMsg.setVisibility(View.GONE);
				
		Intent intent = getIntent();	
		
		// This may be null when the extra is absent; showNearStop then shows an empty list.
		mNearStopList = (HashMap<String, ArrayList<StopInfo>>) intent.getSerializableExtra("StopInfoList");		    
		
		// Missing coordinates read as 0.
		lag = intent.getDoubleExtra("Lagitude", 0);
		log = intent.getDoubleExtra("Logitude", 0);		

		mLanguage = intent.getStringExtra("Language");
		// A missing language falls back to the same default as the field.
		if(mLanguage == null) mLanguage = "Zh_tw";
		
		mQuery = intent.getStringExtra("Query");
		if(mQuery != null)
			getActionBar().setTitle(mQuery );
		
		// Only the presence of this extra matters, not its value.
		if(intent.getStringExtra("NoNearestStop") != null) {
			ToastCompat.makeText(mContext, Translation.translation(mLanguage, "目前位置附近沒有公車站牌", "No bus stop near current location"), Toast.LENGTH_LONG).show();
		}
		
		// Ads are set up after a short delay so that layout is not held up; the list is filled at
		// once.
		setupTimerShowADS();
		showNearStop(mNearStopList, lag, log);
		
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
	    return true;
	}
	
			
	// the near stops on the map, as the main screen's nearby stops show them
	public void clickMap() {
		Intent intent = new Intent(mContext, MainNearStopActivity.class);
		intent.putExtra("Language", mLanguage);
		// These keys are lower case, unlike the "Lagitude"/"Logitude" keys this activity reads.
		// Each key must match what the receiving screen reads.
		intent.putExtra("lagitude", lag);
		intent.putExtra("logitude", log);
		intent.putExtra("address", MainActivity.mAddress);
		startActivity(intent);
	}
	
	public void showNearStop(HashMap<String, ArrayList<StopInfo>> nearStopList, double lag, double log) {

        // A null map is shown as an empty list, not an error.
        if(nearStopList == null) {
        	nearStopList = new HashMap<String, ArrayList<StopInfo>>();
        }
		
		adapterNearStop = new AdaptorNearStop(mActivity, mContext, lag, log, nearStopList, false, mLanguage);
		lv.setAdapter(adapterNearStop); 
		lv.setOnItemClickListener(lvclickNearStop);
        lv.setItemsCanFocus(true);  
	}

	
	AdapterView.OnItemClickListener lvclickNearStop = new AdapterView.OnItemClickListener() {        	
	    @Override
	    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
	        StopInfo stopInfo = (StopInfo) arg0.getItemAtPosition(position);
	        // each stop is followed by a row listing its routes
	        if(stopInfo.routeId.isEmpty() && position > 0)
	        	stopInfo = (StopInfo) arg0.getItemAtPosition(position - 1);
	        // A route row at position 0 has no stop row above it. Rows without a route id and
	        // "NOSTOP" placeholder rows open nothing.
	        if(stopInfo.routeId.isEmpty() || stopInfo.routeId.equals("NOSTOP"))
	        	return;

	        AdaptorBusStop.showOneStop(mContext, mLanguage, stopInfo);
        }
	};   
	
	public void setupTimerShowADS() {
		Timer timerAds = new Timer();
		// This runs once, 50 ms from now, on the timer's own thread.
		timerAds.schedule(new timerAds(), 50);			    
	}
	
	public class timerAds extends TimerTask {

        @Override
        public void run() {
			
        	// The TimerTask runs off the UI thread, so the views are touched only through
        	// runOnUiThread.
        	runOnUiThread(new Runnable() {
        	     public void run() {
        	    	 showADS();
        	     }
        	});      
		}
	};
	
    /**
     * Loads the banner only when page IPAGE, the showads resource and Config.SHOWADS all allow it.
     * Otherwise it hides both the text row and the ad view. A failed height adjustment is ignored.
     */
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
