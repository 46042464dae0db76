package com.calretro.busquerysystematl.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.googleplace.NearbyDetailInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;

/**
 * Shows one nearby place as rows of AdaptorNearbyDetail: name, distance, a route shortcut and the
 * place detail.
 */
public class NearbyDetailActivity extends Activity {

	String mLanguage = "Zh_tw";
	double lag, log;
	double placeLag, placeLog;
	String mPlaceId;
	String mTitle;
	Context mContext;
	Activity mActivity;
	ListView lv;
	AdaptorNearbyDetail adapterNearbyDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_detail);

		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;

		lv = (ListView) findViewById(R.id.lvNearbyDetail);

		Intent intent = getIntent();
		// These extra keys must match the names the caller puts in the Intent. Missing numbers
		// read as 0.
		lag = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		placeLag = intent.getDoubleExtra("placelagitude", 0);
		placeLog = intent.getDoubleExtra("placelogitude", 0);
		// The place id arrives under the "speechinput" key.
		mPlaceId = intent.getStringExtra("speechinput");
		mTitle = intent.getStringExtra("Title");
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) mLanguage = "Zh_tw";

		if (mTitle != null)
			getActionBar().setTitle(mTitle);

		new DownloadNearbyDetail().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		// Every menu item is reported as handled.
		return true;
	}

	private class DownloadNearbyDetail extends AsyncTask<Void, Void, NearbyDetailInfo> {
		@Override
		protected NearbyDetailInfo doInBackground(Void... args) {
			try {
				String cityId = "";
				// Only the first configured city id is used. With none, cityId is "".
				if (Config.cityId != null && Config.cityId.size() > 0)
					cityId = Config.cityId.get(0);
				// The first matching prefix wins, so a prefix that begins another prefix must be
				// tested before it.
				NearbyAPI na = new NearbyAPI(mLanguage, cityId);

				// places the app keeps itself; the others are Google places
				if (mPlaceId.startsWith(NearbyAPI.SPEEDCAMERA))
					return na.getSpeedCameraDetail(mPlaceId);
				if (mPlaceId.startsWith(NearbyAPI.TOILET))
					return na.getToiletDetail(mPlaceId);
				if (mPlaceId.startsWith(NearbyAPI.PARKINGLOT))
					return na.getParkingLotDetail(mPlaceId);
				if (mPlaceId.startsWith(NearbyAPI.BUSPOSITION))
					return na.getBusPositionDetail(mPlaceId);
				if (mPlaceId.startsWith(NearbyAPI.BIKE))
					return na.getBikeDetail(mPlaceId);
				if (mPlaceId.startsWith(NearbyAPI.TAXISTAND))
					return na.getTaxiStandDetail(mPlaceId);

				return na.parseNearbyDetailInfo(cityId, na.queryPlaceDetail(mPlaceId), Config.mSerialNo);
			} catch (Exception e) {
			}
			// Any failure, a null place id included, yields null, which composeDetail shows as a
			// "No detail information" section.
			return null;
		}

		@Override
		protected void onPostExecute(NearbyDetailInfo detail) {
			try {
				// Exceptions while building the list are dropped and leave the list empty.
				adapterNearbyDetail = new AdaptorNearbyDetail(mActivity, composeDetail(detail));
				lv.setAdapter(adapterNearbyDetail);
				lv.setOnItemClickListener(clickNearbyDetail);
			} catch (Exception e) {
			}
		}
	}

	// the text AdaptorNearbyDetail parses: [H1]/[H2] start a section, [D1]/[D2] add its detail lines
	public String composeDetail(NearbyDetailInfo detail) {
		StringBuilder sb = new StringBuilder();
		String name = (mTitle == null) ? "" : mTitle;
		if (detail != null && detail.name != null && !detail.name.isEmpty())
			name = detail.name;
		// When the detail has no name, the Intent title is used, then "".
		sb.append("[H1]" + name + "\n");

		// Coordinates of exactly 0,0 are read as "no place position" and drop the distance line.
		if (placeLag != 0 || placeLog != 0) {
			double distance = GPSDistance.GetDistance(lag, log, placeLag, placeLog);
			// The distance is rounded to whole meters, e.g. 123.6 becomes "124".
			sb.append("[D1]" + Translation.translation(mLanguage, "距離", "Distance") + " " + String.format("%.0f", distance)
					+ Translation.translation(mLanguage, "公尺", "m") + "\n");
		}
		// The route line is always written, even when the detail could not be loaded.
		sb.append("[D2]" + Translation.translation(mLanguage, "點這裡規劃前往路線", "Tap here to plan the route") + "\n");

		if (detail == null) {
			sb.append("[H2]" + Translation.translation(mLanguage, "無法取得詳細資訊", "No detail information") + "\n");
			return sb.toString();
		}

		if (detail.address != null && !detail.address.isEmpty())
			sb.append("[H2]" + Translation.translation(mLanguage, "地址", "Address") + "\n[D1]" + oneLine(detail.address) + "\n");

		if (detail.tel != null && !detail.tel.isEmpty())
			sb.append("[H2]" + Translation.translation(mLanguage, "電話", "Phone") + "\n[D1]<a href=\"tel:" + detail.tel + "\">" + detail.tel + "</a>\n");

		if (detail.rating > 0)
			sb.append("[H2]" + Translation.translation(mLanguage, "評分", "Rating") + "\n[D1]" + detail.rating + "\n");

		if (detail.openHours != null && detail.openHours.size() > 0) {
			sb.append("[H2]" + Translation.translation(mLanguage, "營業時間", "Opening Hours") + "\n");
			// Each entry is cast to String, so a non-String entry throws ClassCastException out of
			// composeDetail.
			for (Object openHour : detail.openHours)
				sb.append("[D1]" + oneLine((String) openHour) + "\n");
		}

		if (detail.webSite != null && !detail.webSite.isEmpty())
			sb.append("[H2]" + Translation.translation(mLanguage, "網站", "Website") + "\n[D1]<a href=\"" + detail.webSite + "\">" + detail.webSite + "</a>\n");

		if (detail.reviews != null && detail.reviews.size() > 0) {
			sb.append("[H2]" + Translation.translation(mLanguage, "評論", "Reviews") + "\n");
			for (Object review : detail.reviews) {
				// SHOWLINK: no review may be shown, link to the place page instead
				if (review.equals("SHOWLINK"))
					sb.append("[D1]<a href=\"" + detail.url + "\">" + Translation.translation(mLanguage, "在Google地圖上查看評論", "See reviews on Google Maps") + "</a>\n");
				else
					sb.append("[D1]" + oneLine((String) review) + "\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Each row of the format ends at a newline, so newlines inside a value become <br> to keep it
	 * in one [D1] line.
	 */
	public String oneLine(String text) {
		return text.replace("\n", "<br>");
	}

	AdapterView.OnItemClickListener clickNearbyDetail = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the first row starts route planning, from the user's position to the place.
			if (position != 0)
				return;
			ShowDetailInfo.showLocationRoute(mContext, mLanguage, "USELATLOG", lag, log, placeLag, placeLog, mTitle);
		}
	};
}
