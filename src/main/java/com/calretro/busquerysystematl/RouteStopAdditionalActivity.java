package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

/**
 * Shows the page passed in the "address" extra in a WebView and restyles it with injected CSS
 * after each page finishes loading.
 */
public class RouteStopAdditionalActivity extends Activity {
	public final int IPAGE = 15;
	ProgressDialog barProgressDialog;
	WebView web; 
	String mStation = null, mURL, mLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_map);

		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		ColorDrawable d = new ColorDrawable(getResources().getColor(android.R.color.transparent));
		getActionBar().setIcon(d);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		web = (WebView) findViewById(R.id.wvTrainMap);
		
		// The extras may be absent; getStringExtra then returns null for that field.
		Intent intent = getIntent();
		mStation = intent.getStringExtra("fromStation");
		mURL = intent.getStringExtra("address");
		mLanguage = intent.getStringExtra("Language");

		getActionBar().setTitle(mStation + " " + Translation.translation("發車時刻表"));
		
		showADS();
		
		// Runs after setContentView and the lookup of web, because startWebView configures that
		// view.
		startWebView(mURL);	
	}

	private void startWebView(String url) {
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.getSettings().setDisplayZoomControls(false);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setDomStorageEnabled(true);
		web.setWebChromeClient(new WebChromeClient());
		// wvClient is a field initializer, so it is already built by the time onCreate runs.
		web.setWebViewClient(wvClient);
		web.loadUrl(url);
	}

	WebViewClient wvClient = new WebViewClient() {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading every navigation in this same WebView and returning true keeps followed
			// links inside this activity.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Replaces the error page with a blank page instead of leaving the failed content
			// visible.
			web.loadUrl("about:blank");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The injected style lives in the loaded document, so it is added again after every
			// finished page, redirects included.
			super.onPageFinished(view, url);
			((EditText) findViewById(R.id.edTrainMapUrl))
					.setVisibility(View.GONE);

			try {
				injectCSS(view);
			} catch (Exception e) {
			}

		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

	};
	
	/**
	 * Attempt to inject CSS into the page.
	 */
	private void injectCSS(WebView view) {
		try {
			// The javascript: URL runs in the current page and appends one style element to its
			// head. If the page has no head element, the script fails inside the page and no Java
			// exception reaches this catch.
			view.loadUrl("javascript:(function() {" + 
					"var parent = document.getElementsByTagName('head').item(0);" + 
						"var style = document.createElement('style');" + 
						"style.type = 'text/css';" + 
						"style.innerHTML = 'table .header{ font-weight:bold; background-color:#D6DFEE; } " + 
							".table_border{ border:1px solid #dddddd; border-collapse:separate; } " + 
							".table_border td { border:1px solid #dddddd; padding:5px; }" + 
						".caption_cell{" + 
						"\twidth:110px; " + 
						"}"  + 
						".weekdays_cell{" + 
						"width:150px;" + 
						"}" + 
						".saturday_cell{" + 
						"width:150px;" + 
						"}" + 
						".sunday_cell{" + 
						"width:165px;" + 
						"}" + 			
						".cell_half{" + 
						"width:50%; " + 
						"float:left; " + 
						"border-left:1px solid #cccccc; " + 						
						"};';" + 
						"parent.appendChild(style)" + 
					"})()");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * The ad loads only when the page check, the showads resource equal to "1" and Config.SHOWADS
	 * all hold. Otherwise the container and the AdView are both hidden.
	 */
	public void showADS() {
		try {
			LinearLayout llAdview = (LinearLayout) findViewById(R.id.llAdviewText);

			// A failure while adjusting the layout is ignored, so the show or hide step below
			// still runs.
			ShowDetailInfo.adjustLayoutHeightForAds(this, RouteStopAdditionalActivity.this,
					llAdview);
		} catch (Exception e1) {
		}
		if (Config.isShowADS(IPAGE)
				&& getResources().getString(R.string.showads).equals("1")
				&& Config.SHOWADS) {
			AdView adView = (AdView) this.findViewById(R.id.adView);
			// ---show the ADS
			adView.loadAd(Config.getAdquest());
		} else {
			// ---hide the ADS
			try {
				((RelativeLayout) findViewById(R.id.rlAdviewText)).setVisibility(View.GONE);
			} catch (Exception e) {
			}
			AdView adView = (AdView) this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}
}
