package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.adaptor.AdaptorNearStopSearchStop;
import com.calretro.busquerysystematl.recentinfo.RecentSearchStop;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class MainNearStopActivity extends FragmentActivity implements OnMapReadyCallback {

	public String mLanguage = "Zh_tw";
	public Activity activity;
	public Context context;
	public final int IPAGE = 7;
	double lat;
	double log;
	String mAddress;
	MainNearStop mainNearStop;
	ShowNearbyTransferRouteMap showNearbyTransferRouteMap;
	AlertDialog dialogSearchStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_near_stop);

		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		activity = this;
		context = this;

		Intent intent = getIntent();
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) mLanguage = "Zh_tw";
		// Missing coordinates default to 0.
		lat = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		// a name, or the stop map's names (ShowOneStopActivity: "my location", then the stop)
		Object address = intent.getExtras() == null ? null : intent.getExtras().get("address");
		// An empty array, or a value that is not an array, falls through to reading the extra as a
		// plain string.
		if (address instanceof String[] && ((String[]) address).length > 0)
			mAddress = ((String[]) address)[((String[]) address).length > 1 ? 1 : 0];
		else
			mAddress = intent.getStringExtra("address");

		getActionBar().setTitle(Translation.translation(mLanguage, "附近站牌", "Nearby Stops"));

		mainNearStop = new MainNearStop(context, activity, mLanguage,
				(RelativeLayout) findViewById(R.id.rlMainNearStopMap),
				(ListView) findViewById(R.id.lvMainNearStop),
				(LinearLayout) findViewById(R.id.llMainNearStopArrival),
				(TextView) findViewById(R.id.tvMainNearStopName),
				(TextView) findViewById(R.id.tvMainNearStopNameHead),
				null,
				(ImageButton) findViewById(R.id.btnMainNearStopSort));
		mainNearStop.setNearStopInfoLayout((LinearLayout) findViewById(R.id.llMainNearStopNearbyInfo));

		showNearbyTransferRouteMap = new ShowNearbyTransferRouteMap(context, activity, mLanguage, lat, log,
				(TextView) findViewById(R.id.tvMainNearStopRadius),
				(Button) findViewById(R.id.btnMainNearStopSearchArea),
				mainNearStop, (AdView) findViewById(R.id.adView));
		// opened on a station or place: show its arrivals at once
		if (intent.getStringExtra("fromStation") != null)
			showNearbyTransferRouteMap.autoClickFirstMarker = true;
		// Only an explicit "0" turns off moving to the nearest stop. A missing extra keeps the
		// default.
		if ("0".equals(intent.getStringExtra("TONEARESTSTOP")))
			showNearbyTransferRouteMap.bToNearestStop = false;

		((Button) findViewById(R.id.btnMainNearStopSearchArea)).setText(Translation.translation(mLanguage, "搜尋這個區域", "Search this area"));

		setupTimerShowADS();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMainNearStop);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		String showCenter = mAddress;
		// A missing or empty place name is shown as "my location".
		if (showCenter == null || showCenter.isEmpty())
			showCenter = Translation.translation(mLanguage, "目前位置", "MyLocation");
		showNearbyTransferRouteMap.showNearStopMapByGroup(googleMap, true, showCenter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The estimate download is shared through Config. It is paused while this page is hidden
		// and is null when none was started.
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.pauseDownload();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.resumeDownload();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nearby-stop downloads stop with the page so they do not keep running after it is gone.
		if (mainNearStop != null)
			mainNearStop.stopDownloadNearStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		// Every item is reported as handled, so nothing reaches the superclass.
		return true;
	}

	/*
	 * Asks for the destination stop name (typed, spoken or picked from the list) and hands it to the caller:
	 * ShowOneStopActivity keeps only the routes via that stop, RouteInputActivity shows the stops with routes to it.
	 * Spoken names come back to the caller's onActivityResult (request code 99).
	 * The list shows the recent names; typing lists the matching stops of the given stops' routes (or recent names).
	 */
	public void searchStop(int type, final Activity caller, String stopName) {
		searchStop(type, caller, stopName, null);
	}

	/**
	 * With no stop list, the names matched while typing are the recent queries. Any exception
	 * while building the dialog means no dialog is shown.
	 */
	public void searchStop(int type, final Activity caller, String stopName, ArrayList<StopInfo> stopInfoList) {
		try {
			View dialogContent = activity.getLayoutInflater().inflate(R.layout.adaptor_nearstopsearchstop, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(dialogContent);
			builder.setTitle(Translation.translation(mLanguage, "搜尋目的地路線", "Search Destination Routes"));

			final EditText edStop = (EditText) dialogContent.findViewById(R.id.edAdaptorNearStopSearchStop);
			edStop.setText(stopName == null ? "" : stopName);
			edStop.setHint(Translation.translation(mLanguage, "輸入目的地站名", "Input destination stop name"));

			Button btnSearch = (Button) dialogContent.findViewById(R.id.btnAdaptorNearStopSearchStopOk);
			btnSearch.setText(Translation.translation(mLanguage, "搜尋", "Search"));
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Each button closes the dialog first, through the field set when it is shown.
					dialogSearchStop.dismiss();
					String text = edStop.getText().toString().trim();
					// Empty text closes the dialog without saving it as a recent query and without
					// passing anything on.
					if (text.isEmpty())
						return;
					// Typed text is saved as a recent query before it is passed, so it shows in
					// the list next time.
					RecentSearchStop.addRecentQuery(RecentSearchStop.readRecentQuery(), text);
					passStop(caller, text);
				}
			});

			Button btnSpeechRecognition = (Button) dialogContent.findViewById(R.id.btnAdaptorNearStopSearchStopSpeechRecognition);
			btnSpeechRecognition.setText(Translation.translation(mLanguage, "語音輸入", "Speak"));
			btnSpeechRecognition.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialogSearchStop.dismiss();
					try {
						Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						// Any language containing "en" asks for US English; all others ask for
						// Traditional Chinese.
						if (mLanguage.toLowerCase().contains("en")) {
							intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en_US");
							intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
						} else {
							intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-tw");
						}
						intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
						intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
						intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Translation.translation(mLanguage, "請說出目的地站名", "Say the destination stop name"));
						// The request is started on the caller, so the spoken results (up to 3)
						// arrive in the caller's onActivityResult with code 99.
						caller.startActivityForResult(intent, 99);
					} catch (ActivityNotFoundException e) {
						ToastCompat.makeText(context, Translation.translation(mLanguage, "裝置未安裝語音辨識器", "Speech Recognizer not installed!"), Toast.LENGTH_SHORT).show();
					}
				}
			});

			Button btnCancel = (Button) dialogContent.findViewById(R.id.btnAdaptorNearStopSearchStopCancel);
			btnCancel.setText(Translation.translation(mLanguage, "取消", "Cancel"));
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialogSearchStop.dismiss();
				}
			});

			final ArrayList<String> candidates = new ArrayList<String>();
			// These are the names of every stop on the given stops' routes, with duplicates
			// removed and sorted. Routes without stop info are skipped.
			if (stopInfoList != null) {
				HashSet<String> names = new HashSet<String>();
				for (StopInfo si : stopInfoList) {
					ArrayList<StopInfo> routeStops = ReadStopInfo.getStopInfoByRouteId(si.routeId);
					if (routeStops == null)
						continue;
					for (StopInfo stop : routeStops)
						names.add(stop.name());
				}
				candidates.addAll(names);
				Collections.sort(candidates);
			} else {
				candidates.addAll(RecentSearchStop.readRecentQuery());
			}

			// The list starts with the recent queries whatever candidates are used.
			final AdaptorNearStopSearchStop adapter = new AdaptorNearStopSearchStop(activity, context, RecentSearchStop.readRecentQuery());
			edStop.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					String text = s.toString().trim().toLowerCase();
					// Clearing the text returns to the recent queries rather than to all
					// candidates.
					if (text.isEmpty()) {
						adapter.setData(RecentSearchStop.readRecentQuery());
					} else {
						ArrayList<String> possible = new ArrayList<String>();
						for (String name : candidates) {
							// Matching is a case-insensitive substring test. For example, "sta"
							// matches "Main Station" and "Station Rd".
							if (name.toLowerCase().contains(text))
								possible.add(name);
						}
						adapter.setData(possible);
					}
					adapter.notifyDataSetChanged();
				}
			});
			ListView lvSearch = (ListView) dialogContent.findViewById(R.id.lvAdaptorNearStopSearch);
			lvSearch.setAdapter(adapter);
			lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialogSearchStop.dismiss();
					passStop(caller, (String) adapter.getItem(position));
				}
			});

			dialogSearchStop = builder.show();
		} catch (Exception e) {
		}
	}

	public void passStop(Activity caller, String stopName) {
		// Callers of any other type get nothing.
		if (caller instanceof ShowOneStopActivity)
			((ShowOneStopActivity) caller).clickStop(stopName);
		else if (caller instanceof RouteInputActivity)
			((RouteInputActivity) caller).showOneStopPassDestination(stopName);
	}

	public void setupTimerShowADS() {
		Timer timerAds = new Timer();
		// Ads are set up 50 ms after creation instead of during onCreate.
		timerAds.schedule(new timerAds(), 50);
	}

	public class timerAds extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the timer's thread, so view work is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					showADS();
				}
			});
		}
	};

	public void showADS() {
		try {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llAdviewText);
			ShowDetailInfo.adjustLayoutHeightForAds(this, this, linearLayout);
		} catch (Exception ex) {
		}

		// Ads load only when the page, the resource flag and the global switch all allow them.
		// Otherwise both the ad text row and the ad view are hidden.
		if (Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = Config.getAdquest();
			mAdView.loadAd(adRequest);
		} else {
			try {
				RelativeLayout rlAdviewText = (RelativeLayout) findViewById(R.id.rlAdviewText);
				rlAdviewText.setVisibility(View.GONE);
			} catch (Exception ex) {
			}
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.GONE);
		}
	}
}
