package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.util.Util;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a page in a WebView. The "address" extra is a URL and "query" is HTML. Prefixes of the
 * ROUTEID extra decide which one is shown and how.
 */
public class BusScheduleActivity extends Activity{
	Context mContext;
	String mLanguage;
	String mRouteId;
	String mRouteName;
	String mUrl;
	String mHtml;
	
	String mTitle;
	Activity mActivity;
	public int IPAGE = 31;	
	
	/**
	 * Keeps every followed link inside this WebView.
	 */
	WebViewClient wvClient = new WebViewClient() {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String strUrl) {
	        super.onPageFinished(view, strUrl);
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    }

	    @Override 
	    public void onLoadResource (WebView view, String url) {
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_bus_schedule);
	    
	    mContext = this;
		mActivity = this;
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
				
		Intent dataIntent = getIntent();
		mLanguage = dataIntent.getStringExtra("Language");
		mRouteId = dataIntent.getStringExtra("ROUTEID");
		mRouteName = dataIntent.getStringExtra("RouteName");
		mHtml = dataIntent.getStringExtra("query");
		mUrl = dataIntent.getStringExtra("address");
		String end = " "+Translation.translation("發車時刻表");		
		// "NOTITLE" drops the title suffix and turns the URL into the "<Alerts>" marker, which
		// appears in the URL box for prefixes that do not hide it.
		if(mUrl != null && mUrl.equals("NOTITLE"))
		{
			mUrl ="<Alerts>";
			end = "";
		}
		String strTitle = mRouteName+end;
		// The ROUTEID extra must be present, since it is dereferenced here without a check.
		if(mRouteId.startsWith("privacy"))
			strTitle = mRouteName;
		if(mRouteId.startsWith("nearby"))
			strTitle = mRouteName; 	
		getActionBar().setTitle(strTitle);
		
		Button btnViewSchedule = (Button) findViewById(R.id.btnBusScheduleViewSchedule);
		btnViewSchedule.setOnClickListener(clickViewSchedule);
		String strQueryType = dataIntent.getStringExtra("querytype");
		// The button is shown only when "querytype" is given, and that text becomes its label.
		if(strQueryType != null && !strQueryType.isEmpty())
		{
			btnViewSchedule.setText(strQueryType);			
		}
		else
		{
			btnViewSchedule.setVisibility(View.GONE);
		}
		
		WebView wv = (WebView) findViewById(R.id.wvBusSchedule);		
        showWebView(wv,mUrl,mHtml);       
        setupTimerShowADS();        
	}    

	
	/**
	 * Returning false passes other items on to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            break;
	    }
	
	    return false;
	}
	
	protected View.OnClickListener clickBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	
	
	public void showWebView(WebView wv, String url, String html)
	{
		try
		{
			EditText ed = (EditText) findViewById(R.id.edBusScheduleUrl);
			// These prefixes hide the URL box. All others show the URL it was given.
			if(mRouteId.startsWith("nearby") || mRouteId.startsWith("privacy") || mRouteId.startsWith("hk") || mRouteId.startsWith("len") || mRouteId.startsWith("kin") || mRouteId.startsWith("ntp") || mRouteId.startsWith("tpe") || mRouteId.startsWith("kee") || mRouteId.startsWith("lon") || mRouteId.startsWith("smr"))				
				ed.setVisibility(View.GONE);
			else
				ed.setText(url);
		
			// These prefixes load the live URL with JavaScript and DOM storage enabled.
			if(mRouteId.startsWith("privacy") || mRouteId.startsWith("tch") || mRouteId.startsWith("ksn") || mRouteId.startsWith("lon"))
			{
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setBuiltInZoomControls(true);
				wv.getSettings().setDisplayZoomControls(false);
				wv.getSettings().setLoadWithOverviewMode(true);
			    wv.getSettings().setUseWideViewPort(true);
			    wv.getSettings().setDomStorageEnabled(true);
			    wv.setWebChromeClient(new WebChromeClient());		
				
			    wv.setWebViewClient(wvClient);
				
				try
				{					
					// On SDK 23 and below the app downloads the page and injects it as data. Later
					// versions load the URL directly. Any failure falls back to loadUrl.
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
						String strHtml = "";						
						strHtml = BusQueryFacade.downloadHostMonsterInfo(url);
						// Base64 stops '#' and '%' in the HTML from being read as URL syntax by
						// loadData.
						wv.loadData(Base64.encodeToString(strHtml.getBytes(), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
					}
					else
					{
						wv.loadUrl(url);
					}
				}catch(Exception ex)
				{
					wv.loadUrl(url);
				}								
			}
			else if (mRouteId.startsWith("tao"))
			{
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setBuiltInZoomControls(true);
				wv.getSettings().setDisplayZoomControls(false);
				wv.getSettings().setLoadWithOverviewMode(true);
			    wv.getSettings().setUseWideViewPort(true);
			    wv.getSettings().setDomStorageEnabled(true);
			    wv.setWebChromeClient(new WebChromeClient());						
				wv.setWebViewClient(wvClient);				
				// This branch and the ones below render the "query" HTML. If it is null, the page
				// stays blank, because the exception is swallowed.
				wv.loadData(Base64.encodeToString(html.getBytes(), Base64.DEFAULT), "text/html; charset=utf-8", "base64");		
			}			
			else if(mRouteId.startsWith("nearby"))
			{
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setBuiltInZoomControls(true);
				wv.getSettings().setDisplayZoomControls(false);
				wv.getSettings().setLoadWithOverviewMode(true);
			    wv.getSettings().setUseWideViewPort(true);
			    wv.getSettings().setDomStorageEnabled(true);
			    wv.setWebChromeClient(new WebChromeClient());
			    wv.setWebViewClient(new WebViewClient() {
			        @Override
			        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			            // Links accepted by Util.isHtp open through an outside ACTION_VIEW
			            // handler. Returning false keeps other links in this WebView.
			            if (url != null && Util.isHtp(url)) {
			                view.getContext().startActivity(
			                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			                return true;
			            } else {
			                return false;
			            }
			        }
			    });
				wv.loadData(Base64.encodeToString(html.getBytes(), Base64.DEFAULT), "text/html; charset=utf-8", "base64");		
			}
			else
			{
				wv.loadData(Base64.encodeToString(html.getBytes(), Base64.DEFAULT), "text/html; charset=utf-8", "base64");		
			}
		}catch(Exception ex)
		{
			
		}
	}
	/**
	 * Ads are set up 50 ms after creation. The task runs on the timer thread, so the view work is
	 * posted to the UI thread.
	 */
	public void setupTimerShowADS()
	{		
		Timer timer = new Timer ();
		TimerTask hourlyTask = new timerAds ();
		timer.schedule (hourlyTask, 50L);
	}
	public class timerAds extends TimerTask {
		public void run () {
			runOnUiThread(new Runnable(){
				public void run() {				
					showADS();
               }
			});
		}
	}
	
	public void showADS()
	{					
		try
		{
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.llAdviewText);
		ShowDetailInfo.adjustLayoutHeightForAds(this, this, mainLayout);
		}catch(Exception ex)
		{
			
		}
		// Ads load only when page 31 is allowed, the showads string is "1" and the global flag is
		// set. Otherwise both ad containers are hidden.
		if(Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS)
		{			
			AdView adview = (AdView) findViewById(R.id.adView);	
			adview.loadAd(Config.getAdquest());
		}
		else
		{
			try
			{
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlAdviewText);
				rl.setVisibility(View.GONE);
			}
			catch(Exception ex)
			{
				
			}
			AdView adview = (AdView) findViewById(R.id.adView);
			adview.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Reports RESULT_OK to the caller and closes.
	 */
	protected View.OnClickListener clickViewSchedule = new View.OnClickListener() {
		@Override
		public void onClick(View v) {						
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();			
		}
	};
}
