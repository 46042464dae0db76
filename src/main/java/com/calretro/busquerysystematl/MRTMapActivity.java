package com.calretro.busquerysystematl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopInfoComparator;
import com.calretro.busquerysystematl.image.IconGenerator;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

// the network map of a metro (or of a group of lines): each line's stations joined in its colour, the chosen line wider
public class MRTMapActivity extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * This page number is passed to Config.isShowADS to decide whether this page shows ads.
	 */
	public final int IPAGE = 7;

	Context mContext;
	String mLanguage;
	String mGroup;
	String mSpecificLine;
	GoogleMap mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mrt_network_map);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;

		Intent intent = getIntent();
		mLanguage = intent.getStringExtra("Language");
		// With no language extra, Chinese text is used.
		if (mLanguage == null) {
			mLanguage = "Zh_tw";
		}
		mGroup = intent.getStringExtra("RouteID");
		mSpecificLine = intent.getStringExtra("SPECIFICMRTLINE");
		getActionBar().setTitle(intent.getStringExtra("Title"));

		TextView tv = (TextView) findViewById(R.id.tvMrtNetworkMapInstruction);
		tv.setText(Translation.translation(mLanguage, "點選車站名稱可看該站時刻", "Click a station name for its arrivals"));

		showADS();
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mrtnetworkmap);
		if (mapFragment != null) {
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// "GROUP:title:id1,id2,..", "GTFS"+company word (rail, tram, metro), or a route id prefix (tmr, smr, ctaL..)
	public ArrayList<String> getRouteIds(String group) {
		ArrayList<String> routeIds = new ArrayList<String>();
		if (group == null) {
			return routeIds;
		}
		if (group.startsWith("GROUP:")) {
			String[] s = group.split(":", 3);
			if (s.length == 3) {
				for (String routeId : s[2].split(",")) {
					if (!routeId.isEmpty()) {
						routeIds.add(routeId);
					}
				}
			}
		} else if (group.startsWith("GTFS")) {
			String word = group.substring(4);
			for (String routeId : ReadBusInfoDB.allRouteIdList) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				// The company name is lower-cased but the word is not, so the word must already be
				// lower case to match anything.
				if (routeInfo != null && routeInfo.getCompanyName() != null && routeInfo.getCompanyName().toLowerCase().contains(word)) {
					routeIds.add(routeId);
				}
			}
		} else {
			for (String routeId : ReadBusInfoDB.allRouteIdList) {
				if (routeId.startsWith(group)) {
					routeIds.add(routeId);
				}
			}
		}
		// The ids are sorted so colours and the first marker of a shared station follow a stable
		// order.
		Collections.sort(routeIds);
		return routeIds;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// Any exception stops drawing the remaining lines and leaves the info-window click
		// listener unset.
		try {
			LatLng focus = null;
			HashSet<String> shownStation = new HashSet<String>();
			int colorIndex = 0;
			String[] defaultColor = { "#e3002c", "#008659", "#f8b61c", "#0070bd", "#c48c31", "#8246af", "#77bc1f" };
			for (String routeId : getRouteIds(mGroup)) {
				ArrayList<StopInfo> stops = new ArrayList<StopInfo>();
				for (Object o : ReadStopInfo.getStopInfoByRouteId(routeId)) {
					StopInfo stopInfo = (StopInfo) o;
					// Only one direction ("0") is drawn. A line with no such stops is skipped
					// before it takes a colour.
					if (stopInfo.goBack.equals("0")) {
						stops.add(stopInfo);
					}
				}
				if (stops.size() == 0) {
					continue;
				}
				Collections.sort(stops, new StopInfoComparator());
				// Default colours cycle by drawn line. For example, the 8th drawn line gets the
				// 1st colour again.
				int color = Color.parseColor(defaultColor[colorIndex++ % defaultColor.length]);
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				// A route colour given with or without "#" overrides the default. If it cannot be
				// parsed, the default stays.
				try {
					if (routeInfo != null && routeInfo.color != null && !routeInfo.color.isEmpty()) {
						color = Color.parseColor(routeInfo.color.startsWith("#") ? routeInfo.color : "#" + routeInfo.color);
					}
				} catch (Exception e) {
				}
				boolean bSpecific = routeId.equals(mSpecificLine);
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				for (StopInfo stopInfo : stops) {
					LatLng pos = new LatLng(stopInfo.lat(), stopInfo.log());
					points.add(pos);
					// A station name shared by several lines gets only one marker, tinted in the
					// colour of the first line drawn there.
					if (shownStation.add(stopInfo.name())) {
						IconGenerator iconFactory = new IconGenerator(mContext);
						iconFactory.setContentPadding(2, 0, 2, 0);
						iconFactory.setTextSize(12);
						iconFactory.setTextColor(Color.WHITE);
						iconFactory.setTextBackgroundColor(color);
						MarkerOptions markerOptions = new MarkerOptions();
						markerOptions.position(pos);
						markerOptions.title(stopInfo.name());
						// This snippet is split on "@" by clickStation, so the route id and stop
						// id must not contain "@".
						markerOptions.snippet(routeId + "@" + stopInfo.stopId + "@" + stopInfo.goBack);
						markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(stopInfo.name())));
						mMap.addMarker(markerOptions);
					}
				}
				PolylineOptions options = new PolylineOptions();
				options.addAll(points);
				options.width(bSpecific ? 16 : 8);
				options.color(color);
				mMap.addPolyline(options);
				// The view centres on the middle stop of the first line, or of the chosen line.
				// For example, with 9 stops it uses index 4. Lines drawn after the chosen one do
				// not move it.
				if (focus == null || bSpecific) {
					focus = points.get(points.size() / 2);
				}
			}
			if (focus != null) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(focus, 12));
			}
			mMap.setOnInfoWindowClickListener(clickStation);
		} catch (Exception e) {
		}
	}

	// the line's stops, at the clicked station
	GoogleMap.OnInfoWindowClickListener clickStation = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {
			try {
				// A snippet without three parts, or with a non-numeric direction, throws and opens
				// nothing.
				String[] s = marker.getSnippet().split("@");
				Intent intent = new Intent(mContext, RouteStopActivity.class);
				intent.putExtra("RouteID", s[0]);
				intent.putExtra("StopID", s[1]);
				intent.putExtra("GoBack", Integer.parseInt(s[2]));
				intent.putExtra("Lagitude", marker.getPosition().latitude);
				intent.putExtra("Logitude", marker.getPosition().longitude);
				intent.putExtra("Language", mLanguage);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	};

	public void showADS() {
		try {
			ShowDetailInfo.adjustLayoutHeightForAds(this, this, (LinearLayout) findViewById(R.id.llAdviewText));
		} catch (Exception e) {
		}
		// Ads load only when the page, the resource flag and the global switch all allow them.
		// Otherwise the ad text row and the ad view are hidden.
		if (Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(Config.getAdquest());
		} else {
			try {
				((RelativeLayout) findViewById(R.id.rlAdviewText)).setVisibility(View.GONE);
			} catch (Exception e) {
			}
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}
}
