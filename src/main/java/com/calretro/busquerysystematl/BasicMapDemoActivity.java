package com.calretro.busquerysystematl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquerysystematl.image.IconGenerator;
import com.calretro.busquerysystematl.maputil.PolyUtil;
import com.calretro.busquerysystematl.traininfo.TrainActivity;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

// the map screen: stops or stations as markers, an optional line, the tracked buses or train, and picking a place
public class BasicMapDemoActivity extends FragmentActivity implements OnMapReadyCallback {

	// how many next trains MainNearStop lists per direction (server config "maxnexttrain")
	public static int nMaxNextTrain = 3;

	public final int IPAGE = 3;

	Context mContext;
	GoogleMap mMap = null;
	String mTitle;
	String mLanguage;
	String[] mStopName;
	double[] mLat;
	double[] mLog;
	String[] mStopId;
	double mFocusLat = 0;
	double mFocusLog = 0;
	String mFocusOnStop;
	boolean bDetailMarker;
	boolean bKeepSnippet;
	boolean bLocationIcon;
	boolean bSearchLocation;
	boolean bSearchLocationOnly;
	boolean bReturnPosition;
	double[] mPolyLine;
	int[] mPolyLineTypes;
	boolean bShowLine;
	int mLineWidth = 5;
	String mLineColor = "#0000ff";
	String mMarkerColor = null;
	int mFontSize = 14;
	String mRouteId;
	String mGoBack;
	String mBusTracking;
	String mGetOnOffStopId;
	boolean bShowRoutePath;
	ArrayList<BusLocationInfo> mBusLocation;
	// the route's stops behind the stop markers (the first name is "my location" when bMyLocation): a tap shows the estimate
	ArrayList<StopInfo> mArrivalTimeStopInfo;
	boolean bMyLocation;
	boolean bShowPlateNumPanel;
	HashMap<Marker, StopInfo> markerStopInfo = new HashMap<Marker, StopInfo>();
	ArrayList<Marker> busMarkers = new ArrayList<Marker>();
	Timer refreshTimer = null;
	TextView tvBusInstruction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_demo);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;

		Intent intent = getIntent();
		mTitle = intent.getStringExtra("Title");
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) {
			mLanguage = "Zh_tw";
		}
		mStopName = intent.getStringArrayExtra("StopName");
		mLat = intent.getDoubleArrayExtra("Lagitude");
		mLog = intent.getDoubleArrayExtra("Logitude");
		mStopId = intent.getStringArrayExtra("StopID");
		// the focus comes as one position or as the stop arrays (then the first one)
		Object focusLat = intent.getExtras().get("FocusLagitude");
		Object focusLog = intent.getExtras().get("FocusLogitude");
		if (focusLat instanceof Double && focusLog instanceof Double) {
			mFocusLat = (Double) focusLat;
			mFocusLog = (Double) focusLog;
		} else if (focusLat instanceof double[] && focusLog instanceof double[] && ((double[]) focusLat).length > 0) {
			mFocusLat = ((double[]) focusLat)[0];
			mFocusLog = ((double[]) focusLog)[0];
		}
		mFocusOnStop = intent.getStringExtra("FOCUSONSTOP");
		bDetailMarker = intent.getBooleanExtra("DetailMarker", false);
		bKeepSnippet = intent.getBooleanExtra("KeepSnippet", false);
		bLocationIcon = intent.getBooleanExtra("LocationIcon", false);
		bSearchLocation = intent.getBooleanExtra("SearchLocation", false);
		bSearchLocationOnly = intent.getBooleanExtra("SearchLocationOnly", false);
		bReturnPosition = intent.getBooleanExtra("ReturnPosition", false);
		mPolyLine = intent.getDoubleArrayExtra("PolyLine");
		mPolyLineTypes = intent.getIntArrayExtra("PolyLineTypes");
		bShowLine = intent.getBooleanExtra("ShowLine", false);
		mLineWidth = intent.getIntExtra("ShowLineWidth", mLineWidth);
		if (intent.getStringExtra("ShowLineColor") != null) {
			mLineColor = intent.getStringExtra("ShowLineColor");
		}
		mMarkerColor = intent.getStringExtra("ShowMarkerColor");
		try {
			mFontSize = Integer.parseInt(intent.getStringExtra("fontsize"));
		} catch (Exception e) {
		}
		mRouteId = intent.getStringExtra("RouteID");
		// an int from RouteStopActivity, a String from CarTrackingNotification
		Object goBack = intent.getExtras().get("GoBack");
		mGoBack = goBack == null ? null : goBack.toString();
		mBusTracking = intent.getStringExtra("BusTracking");
		mGetOnOffStopId = intent.getStringExtra("GetOnOffStopId");
		bShowRoutePath = "1".equals(intent.getStringExtra("ShowRoutePath")) || "1".equals(intent.getStringExtra("isShowBusRoute"));
		mBusLocation = (ArrayList<BusLocationInfo>) intent.getSerializableExtra("BusLocation");
		mArrivalTimeStopInfo = (ArrayList<StopInfo>) intent.getSerializableExtra("ShowArrivalTimeStopInfo");
		bMyLocation = intent.getBooleanExtra("mylocation", false);
		bShowPlateNumPanel = !"0".equals(intent.getStringExtra("showplatenumpanel"));

		getActionBar().setTitle(mTitle);

		try {
			String instruction = intent.getStringExtra("ShowInstruction");
			String extraMsg = intent.getStringExtra("ExtraMsg");
			if (extraMsg != null) {
				instruction = (instruction == null) ? Translation.translation(extraMsg) : instruction + "\n" + Translation.translation(extraMsg);
			}
			TextView tv = (TextView) findViewById(R.id.tvMapInstruction);
			if (instruction != null && !instruction.isEmpty()) {
				tv.setText(instruction);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			int[] unused = { R.id.LinearLayoutBikeHint, R.id.radioMapGroup, R.id.imgShowInfo, R.id.edRouteFilter, R.id.ivRouteFilterCancel,
					R.id.llMapSearchWalkPath, R.id.btnMapSearchStreetView, R.id.btnMapSearchWalkPath, R.id.tvMapBlinkCircle, R.id.llMapGroupBusPostionShowStop,
					R.id.btnMapGroupBusPositionShowStopGo, R.id.btnMapGroupBusPositionShowStopBack, R.id.btnMapGroupBusPositionReset };
			for (int id : unused) {
				View v = findViewById(id);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
			// a bus route: the departure timetable gives the trip to look at
			View llBus = findViewById(R.id.llMapGroupBusPostion);
			RadioGroup rgBus = (RadioGroup) findViewById(R.id.radioMapGroupBusPostion);
			tvBusInstruction = (TextView) findViewById(R.id.tvMapGroupBusPostionInstruction);
			if ("1".equals(intent.getStringExtra("isShowBusRoute")) && mRouteId != null && bShowPlateNumPanel) {
				llBus.setVisibility(View.VISIBLE);
				rgBus.setVisibility(View.VISIBLE);
				RadioButton rbRoute = (RadioButton) findViewById(R.id.radioMapGroupBusPositionShowRoute);
				RadioButton rbSchedule = (RadioButton) findViewById(R.id.radioMapGroupBusPositionShowSchedule);
				rbRoute.setText(Translation.translation(mLanguage, "公車位置", "Bus Position"));
				rbSchedule.setText(Translation.translation(mLanguage, "發車時刻", "Departures"));
				rbRoute.setChecked(true);
				rgBus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.radioMapGroupBusPositionShowSchedule) {
							showDepartureTime();
						}
					}
				});
				tvBusInstruction.setText("");
			} else {
				llBus.setVisibility(View.GONE);
				rgBus.setVisibility(View.GONE);
				tvBusInstruction.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

		showADS();
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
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

	@Override
	public void onPause() {
		super.onPause();
		cancelTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mMap != null) {
			setupRefreshTimer();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		try {
			mMap.setOnMapClickListener(clickOnMap);
			mMap.setOnMarkerClickListener(clickMarker);
			showStopMarkers();
			showLine();
			showTrainStations();
			showBusMarkers(mBusLocation);

			if (mFocusLat == 0 && mFocusLog == 0 && mLat != null && mLat.length > 0) {
				for (int i = 0; i < mLat.length; i++) {
					if (mLat[i] != 0) {
						mFocusLat = mLat[i];
						mFocusLog = mLog[i];
						break;
					}
				}
			}
			if (mFocusLat == 0 && mFocusLog == 0 && mBusLocation != null && mBusLocation.size() > 0) {
				mFocusLat = mBusLocation.get(0).lat;
				mFocusLog = mBusLocation.get(0).log;
			}
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mFocusLat, mFocusLog), 16));

			if (bShowRoutePath && mRouteId != null && TrainActivity.getTrainType(mRouteId) < 0) {
				HashSet<String> routes = new HashSet<String>();
				routes.add(mRouteId);
				new DrawRoutePath().drawRoutePath(mContext, mMap, routes, mGoBack == null ? "0" : mGoBack);
			}
			setupRefreshTimer();
		} catch (Exception e) {
		}
	}

	public void showStopMarkers() {
		if (mStopName == null || mLat == null || mLog == null) {
			return;
		}
		for (int i = 0; i < mStopName.length && i < mLat.length && i < mLog.length; i++) {
			if (mLat[i] == 0 && mLog[i] == 0) {
				continue;
			}
			try {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(new LatLng(mLat[i], mLog[i]));
				markerOptions.title(mStopName[i]);
				if (bKeepSnippet || bDetailMarker) {
					markerOptions.snippet(mStopId != null && i < mStopId.length ? mStopId[i] : mStopName[i]);
				}
				Bitmap icon = null;
				if (mPolyLineTypes != null && i < mPolyLineTypes.length) {
					icon = createDrawableFromView(mContext, getLayoutInflater().inflate(mPolyLineTypes[i], null));
				}
				if (icon == null && (bDetailMarker || bLocationIcon)) {
					IconGenerator iconFactory = new IconGenerator(mContext);
					iconFactory.setContentPadding(2, 0, 2, 0);
					iconFactory.setTextSize(mFontSize);
					boolean bGetOnOff = mGetOnOffStopId != null && mStopId != null && i < mStopId.length && mGetOnOffStopId.equals(mStopId[i]);
					if (bGetOnOff || mFocusOnStop != null && mStopName[i].endsWith(mFocusOnStop)) {
						iconFactory.setStyle(IconGenerator.STYLE_RED);
					} else if (mMarkerColor != null) {
						iconFactory.setTextColor(Color.WHITE);
						iconFactory.setTextBackgroundColor(Color.parseColor(mMarkerColor));
					} else {
						iconFactory.setStyle(IconGenerator.STYLE_BLUE);
					}
					icon = iconFactory.makeIcon(mStopName[i]);
				}
				if (icon != null) {
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
				}
				Marker marker = mMap.addMarker(markerOptions);
				int stopIndex = bMyLocation ? i - 1 : i;
				if (mArrivalTimeStopInfo != null && stopIndex >= 0 && stopIndex < mArrivalTimeStopInfo.size()) {
					markerStopInfo.put(marker, mArrivalTimeStopInfo.get(stopIndex));
				}
				if (mFocusOnStop != null && mStopName[i].endsWith(mFocusOnStop)) {
					marker.showInfoWindow();
				}
			} catch (Exception e) {
			}
		}
	}

	// the line: latitude and longitude pairs
	public void showLine() {
		if (mPolyLine == null || mPolyLine.length < 4 || !bShowLine) {
			return;
		}
		try {
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			for (int i = 0; i + 1 < mPolyLine.length; i += 2) {
				points.add(new LatLng(mPolyLine[i], mPolyLine[i + 1]));
			}
			PolylineOptions options = new PolylineOptions();
			options.addAll(points);
			options.width(mLineWidth);
			options.color(Color.parseColor(mLineColor));
			mMap.addPolyline(options);
		} catch (Exception e) {
		}
	}

	// a tracked train: "stationId@name@HH#MM@lat@lng@@...@@@trainNo class"
	public void showTrainStations() {
		if (mBusTracking == null || mRouteId == null || TrainActivity.getTrainType(mRouteId) < 0) {
			return;
		}
		try {
			String[] stations = mBusTracking.split("@@@")[0].split("@@");
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			for (String station : stations) {
				String[] s = station.split("@");
				if (s.length < 5) {
					continue;
				}
				LatLng pos = new LatLng(Double.parseDouble(s[3]), Double.parseDouble(s[4]));
				points.add(pos);
				IconGenerator iconFactory = new IconGenerator(mContext);
				iconFactory.setContentPadding(2, 0, 2, 0);
				iconFactory.setTextSize(mFontSize);
				iconFactory.setTextColor(Color.parseColor("#32001f"));
				iconFactory.setTextBackgroundColor(Color.parseColor("#FFCA33"));
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(pos);
				markerOptions.title(s[1]);
				markerOptions.snippet(s[0]);
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(s[1] + "-" + s[2].replace("#", ":"))));
				mMap.addMarker(markerOptions);
			}
			PolylineOptions options = new PolylineOptions();
			options.addAll(points);
			options.width(8);
			options.color(Color.parseColor("#888888"));
			mMap.addPolyline(options);
			if (mFocusLat == 0 && mFocusLog == 0 && points.size() > 0) {
				mFocusLat = points.get(0).latitude;
				mFocusLog = points.get(0).longitude;
			}
		} catch (Exception e) {
		}
	}

	public void showBusMarkers(ArrayList<BusLocationInfo> busList) {
		try {
			for (Marker marker : busMarkers) {
				marker.remove();
			}
			busMarkers.clear();
			if (busList == null) {
				return;
			}
			for (BusLocationInfo bus : busList) {
				if (bus.lat == 0 && bus.log == 0) {
					continue;
				}
				String plateNum = bus.plateNum;
				if (TrainActivity.getTrainType(mRouteId == null ? "" : mRouteId) >= 0 && plateNum.contains("@@@")) {
					plateNum = plateNum.split("@@@")[1];
				}
				View iconView = getLayoutInflater().inflate(R.layout.map_icon_buslocation, null);
				TextView tv = (TextView) iconView.findViewById(R.id.tvBusLocationPlatenum);
				tv.setText(plateNum);
				TextView tvSub = (TextView) iconView.findViewById(R.id.tvBusLocationPlatenumSub);
				tvSub.setText(bus.speed == null ? "" : bus.speed);
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(new LatLng(bus.lat, bus.log));
				markerOptions.title(plateNum);
				Bitmap icon = createDrawableFromView(mContext, iconView);
				if (icon != null) {
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
				}
				Marker marker = mMap.addMarker(markerOptions);
				busMarkers.add(marker);
				if (mBusTracking != null && mBusTracking.equals(bus.plateNum)) {
					marker.showInfoWindow();
				}
			}
		} catch (Exception e) {
		}
	}

	public static Bitmap createDrawableFromView(Context context, View view) {
		try {
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
			view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
			view.buildDrawingCache();
			Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	GoogleMap.OnMapClickListener clickOnMap = new GoogleMap.OnMapClickListener() {

		@Override
		public void onMapClick(LatLng latLng) {
			try {
				if (bReturnPosition) {
					// the caller plans a route to the clicked place
					Intent data = new Intent();
					data.putExtra("Lagitude", latLng.latitude);
					data.putExtra("Logitude", latLng.longitude);
					setResult(RESULT_OK, data);
					finish();
				} else if (bSearchLocation) {
					// the bus stops near the clicked place
					Intent intent = new Intent(mContext, MainNearStopActivity.class);
					intent.putExtra("Language", mLanguage);
					intent.putExtra("lagitude", latLng.latitude);
					intent.putExtra("logitude", latLng.longitude);
					intent.putExtra("address", "");
					startActivity(intent);
				}
			} catch (Exception e) {
			}
		}
	};

	// a stop of the route: its arrival estimate under its name
	GoogleMap.OnMarkerClickListener clickMarker = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {
			StopInfo stopInfo = markerStopInfo.get(marker);
			if (stopInfo == null) {
				return false;
			}
			EstimateTimeInfo.getArrivalTime(stopInfo, stopInfo.routeId, stopInfo.stopId, null);
			marker.setSnippet(ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfo)));
			marker.showInfoWindow();
			return true;
		}
	};

	public void setupRefreshTimer() {
		if (mRouteId == null || mBusLocation == null || refreshTimer != null) {
			return;
		}
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new DownloadBusLocationTask().execute();
					}
				});
			}
		}, Config.RefreshTime * 1000L, Config.RefreshTime * 1000L);
	}

	public void cancelTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	// new positions of the route's buses (the tracked one only when one is tracked), or of the tracked train
	private class DownloadBusLocationTask extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {

		@Override
		protected ArrayList<BusLocationInfo> doInBackground(Void... params) {
			ArrayList<BusLocationInfo> result = new ArrayList<BusLocationInfo>();
			try {
				if (TrainActivity.getTrainType(mRouteId) >= 0) {
					if (TrainActivity.getTrainType(mRouteId) != 0) {
						return null;
					}
					JSONObject position = GetTRAInfo.getTrainPosition(mRouteId.substring(3));
					if (position == null) {
						return null;
					}
					JSONObject station = GetTRAInfo.getTrainStationInfo("tra", position.getString("StationID"));
					JSONObject stationPosition = station.getJSONObject("StationPosition");
					result.add(new BusLocationInfo(mRouteId.substring(3), stationPosition.getDouble("PositionLat"), stationPosition.getDouble("PositionLon"), 0, "", ""));
					return result;
				}
				ArrayList list = PrepareDataFacade.getBusLocation(mRouteId);
				if (list == null) {
					return null;
				}
				for (Object o : list) {
					BusLocationInfo bus = (BusLocationInfo) o;
					if (mGoBack != null && !mGoBack.equals("" + bus.direction)) {
						continue;
					}
					if (mBusTracking != null && !mBusTracking.equals(bus.plateNum)) {
						continue;
					}
					result.add(bus);
				}
			} catch (Exception e) {
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<BusLocationInfo> result) {
			if (result != null && mMap != null) {
				showBusMarkers(result);
			}
		}
	}

	public void showDepartureTime() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			ShowDepartureTime sdt = new ShowDepartureTime(this, mContext, mLanguage);
			sdt.showRouteSchedule(mRouteId, mGoBack == null ? "0" : mGoBack, sdf.format(new Date()), this);
		} catch (Exception e) {
		}
	}

	// ShowDepartureTime calls back with the departure time of the trip picked in the timetable
	public void clickDepartureTime(String tripStartDepartureTime) {
		try {
			tvBusInstruction.setVisibility(View.VISIBLE);
			tvBusInstruction.setText(Translation.translation(mLanguage, "發車時間 " + tripStartDepartureTime + " 的班次", "The trip departing at " + tripStartDepartureTime));
			((RadioButton) findViewById(R.id.radioMapGroupBusPositionShowRoute)).setChecked(true);
		} catch (Exception e) {
		}
	}

	public void showADS() {
		try {
			ShowDetailInfo.adjustLayoutHeightForAds(this, this, (LinearLayout) findViewById(R.id.llAdviewText));
		} catch (Exception e) {
		}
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

	// the position of a stop in a route's stop list, -1 when absent
	public static int getStopInfoIndex(ArrayList<StopInfo> stopInfoList, StopInfo stopInfo) {
		for (int i = 0; i < stopInfoList.size(); i++) {
			StopInfo si = stopInfoList.get(i);
			if (si.stopId.equals(stopInfo.stopId) && si.goBack.equals(stopInfo.goBack)) {
				return i;
			}
		}
		return -1;
	}

	// the stop a bus (plate number or near-stop id) comes to next: the first of the run of stops before index that list it too
	public static StopInfo checkNextStopInfo(ArrayList<StopInfo> stopInfoList, int index, StopInfo stopInfo, String key, HashMap<String, HashSet<String>> keyByStopId) {
		if (index < 0) {
			return stopInfo;
		}
		while (index > 0) {
			StopInfo previous = stopInfoList.get(index - 1);
			HashSet<String> keys = keyByStopId.get(previous.stopId);
			if (keys == null || !keys.contains(key) || !previous.goBack.equals(stopInfo.goBack)) {
				break;
			}
			index--;
		}
		return stopInfoList.get(index);
	}

	// bus positions guessed from the plate numbers in the estimates
	public static boolean isUseEstimateTimePlateNum(String routeId) {
		return PrepareDataFacade.isSupportedSmartGuessNextBusRouteUseEstimateTime(routeId);
	}

	// the steps of a planned route: a marker with the step's icon at each step start, the end, and the path
	public static void showDirectionMap(Context context, ArrayList<LatLng> stepLocations, double[] polyLine, ArrayList<String> stepTypes, ArrayList<String> stepRoutes, String lang) {
		try {
			int count = stepLocations.size() / 2 + 1;
			if (count <= 1) {
				return;
			}
			int[] types = new int[count];
			String[] names = new String[count];
			double[] lat = new double[count];
			double[] log = new double[count];
			int index;
			for (index = 0; index < count - 1; index++) {
				String type = index < stepTypes.size() ? stepTypes.get(index) : "";
				if (type.equals("WALK")) {
					types[index] = R.layout.map_icon_walk;
				} else if (type.equals("SUBWAY")) {
					types[index] = R.layout.map_icon_metro;
				} else if (type.equals("TRAIN")) {
					types[index] = R.layout.map_icon_train;
				} else if (type.equals("FERRY")) {
					types[index] = R.layout.map_icon_ferry;
				} else if (type.equals("BUS")) {
					types[index] = R.layout.map_icon_bus;
				} else {
					types[index] = R.layout.map_icon_final;
				}
				String route = index < stepRoutes.size() ? stepRoutes.get(index) : "";
				if (index == 0) {
					names[index] = "[1] " + Translation.translation(lang, "目前位置", "My Location");
				} else if (!type.equals("WALK")) {
					names[index] = "[" + (index + 1) + "] " + Translation.translation(lang, "搭", "Take ") + route;
				} else {
					names[index] = "[" + (index + 1) + "] " + route;
				}
				lat[index] = stepLocations.get(index * 2).latitude;
				log[index] = stepLocations.get(index * 2).longitude;
			}
			types[index] = R.layout.map_icon_final;
			names[index] = "[" + (index + 1) + "] " + Translation.translation(lang, "目的地", "Destination");
			lat[index] = stepLocations.get(index * 2 - 1).latitude;
			log[index] = stepLocations.get(index * 2 - 1).longitude;

			Intent intent = new Intent(context, BasicMapDemoActivity.class);
			intent.putExtra("Title", Translation.translation(lang, "路線規劃", "Direction"));
			intent.putExtra("StopName", names);
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", log);
			intent.putExtra("Language", lang);
			intent.putExtra("FocusLagitude", lat[0]);
			intent.putExtra("FocusLogitude", log[0]);
			intent.putExtra("PolyLine", polyLine);
			intent.putExtra("PolyLineTypes", types);
			intent.putExtra("DetailMarker", true);
			intent.putExtra("ShowLine", true);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	// route shapes as lists of points; a shape may come encoded (a polyline string) or as points
	public static HashMap<String, ArrayList<LocationInfo>> decodeRouteShape(HashMap routeShape) {
		HashMap<String, ArrayList<LocationInfo>> result = new HashMap<String, ArrayList<LocationInfo>>();
		if (routeShape == null) {
			return result;
		}
		try {
			Iterator iterator = routeShape.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				ArrayList list = (ArrayList) routeShape.get(key);
				ArrayList<LocationInfo> points = new ArrayList<LocationInfo>();
				for (Object o : list) {
					if (o instanceof LocationInfo) {
						points.add((LocationInfo) o);
					} else if (o instanceof String) {
						List<LatLng> decoded = PolyUtil.decode((String) o);
						for (LatLng latLng : decoded) {
							points.add(new LocationInfo(latLng.latitude, latLng.longitude));
						}
					}
				}
				result.put(key, points);
			}
		} catch (Exception e) {
		}
		return result;
	}
}
