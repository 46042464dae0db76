package com.calretro.busquerysystematl.traininfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.train.Facility;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquery.util.LocationInfo;
import com.calretro.busquerysystematl.BasicMapDemoActivity;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.GetPermission;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.SelectFavoriteStopFolder;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.adaptor.AdaptorArrivalNotification;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystematl.adaptor.SelectMusic;
import com.calretro.busquerysystematl.image.HorizontalListView;
import com.calretro.busquerysystematl.image.IconGenerator;
import com.calretro.busquerysystematl.maputil.PolyUtil;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.CarTracking;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrainNo;
import com.calretro.busquerysystematl.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentMusic;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.calretro.busquerysystematl.service.BusArrivalNotification;
import com.calretro.busquerysystematl.service.CarTrackingNotification;
import com.calretro.busquerysystematl.traininfo.AdaptorAlertDialogTrainnoSchedule.TrainnoStation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainnoActivity extends FragmentActivity implements
		OnMapReadyCallback {

	/**
	 * Built once when the class loads. orderTicket and startOrderTicket read it for TRA orders.
	 */
	public static String traOrderTicketURL = PrepareDataFacade.dec(1) + "www.railway.gov.tw/tra-tip-web/tip/tip001/tip121/query";
	public static String thsrOrderTicketURL = PrepareDataFacade.dec(1) + "irs.thsrc.com.tw/IMINT/";

	/**
	 * False routes ordering through the ID dialog and TrainMapActivity; true opens the official
	 * page directly.
	 */
	public static boolean directTrainTicketOrderFromOfficial = false;
	TrainnoActivity trainnoActivity;
	Activity mActivity;
	Context mContext;
	String mTrailType;
	TextView mTvTitle;
	String mLanguage;
	double lat;
	double log;
	String mFromStation;
	String mToStation;
	SelectMusic mSelectMusic;
	String mCurrentStation;
	String mStationTitle;
	String mTrainClassName;
	String mTrainNo;
	String mTrainSchedule;
	String selectedDate;
	String mPriceInfo = "";

	Dialog dialogTrainStop;
	Dialog dialogFac;
	Dialog dialogXiaoMi;
	ProgressDialog barProgressDialog;
	public View dialogViewTrainStop;
	TrainStationInfo mClickedStopInfo;
	AdaptorAlertDialogTrainnoSchedule.TrainnoStation mSelectedTrainnoStation;
	GoogleMap mMap = null;
	boolean bMapInitialized;
	boolean bLandScape;
	AdaptorAlertDialogTrainnoSchedule adapter;
	AdaptorArrivalNotification mAdaptorArrivalNotification;
	String mMainStation;
	TrainStation mSelectedTrainStation;
	int mRingType = 0;

	// cache variables
	String[] cachedPath = null;

	/**
	 * Empty defaults keep string comparisons working until onCreate. onCreate replaces most of
	 * these with intent extras, which may be null.
	 */
	public TrainnoActivity() {
		mPriceInfo = "";
		mTrainClassName = "";
		mCurrentStation = "";
		mStationTitle = "";
		mTrainNo = "";
		mTrainSchedule = "";
		mSelectedTrainStation = null;
		selectedDate = "";
		mClickedStopInfo = null;
		mSelectedTrainnoStation = null;
		mMap = null;
		bMapInitialized = false;
		bLandScape = false;
		mRingType = 0;

		// cached data
		cachedPath = null;
		mTvTitle = null;
	}

	/**
	 * Page index passed to Config.isShowADS for this screen.
	 */
	public final int IPAGE = 26;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is read before setContentView because it picks between the horizontal and
		// vertical layouts. Each onCreate follows the current orientation.
		try {
			bLandScape = false;
			int currentOrientation = getResources().getConfiguration().orientation;
			if (currentOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
				bLandScape = true;
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} catch (Exception e) {

		}

		if (bLandScape) {
			setContentView(R.layout.activity_trainnohorizontal);
		} else {
			setContentView(R.layout.activity_trainno);
		}
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config
				.getTitleColor(this)));
		// hide icon
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		// set up up button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;
		trainnoActivity = this;
		cachedPath = null;

		Intent intent = getIntent();
		mLanguage = intent.getStringExtra("Language");
		// Language defaults to "Zh_tw"; the code elsewhere compares against "Zh_tw" and "En".
		if (mLanguage == null) {
			mLanguage = "Zh_tw";
		}
		mTrailType = intent.getStringExtra("TRAILTYPE");
		// These extra keys must match the sender's spelling exactly, or 0 is used.
		lat = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		mFromStation = intent.getStringExtra("fromstation");
		mToStation = intent.getStringExtra("tostation");
		mCurrentStation = intent.getStringExtra("CurrentStation");
		mTrainClassName = intent.getStringExtra("TRAINCLASS");
		mStationTitle = intent.getStringExtra("STATIONTITLE");
		mTrainNo = intent.getStringExtra("trainno");
		mMainStation = intent.getStringExtra("MainStation");
		mSelectedTrainStation = (TrainStation) intent
				.getSerializableExtra("SELECTEDSTATION");
		selectedDate = intent.getStringExtra("SELECTEDDATE");
		String scheduleJsonArray = intent.getStringExtra("SCHEDULEJSTR");

		getActionBar().setTitle(mStationTitle);

		if (bLandScape) {
			// Landscape hides the action bar, and with it the menu items.
			getActionBar().hide();
		}
		showTrainnoSchedule(scheduleJsonArray, mFromStation, mToStation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.trainnomenu, menu);

		// Any exception here leaves the default titles; the menu is still shown.
		try {
			MenuItem menuItem = menu.findItem(R.id.trainnomenu_tracking);
			if (menuItem != null) {
				// Only tra and thsr keep the tracking item.
				if (mTrailType.toLowerCase().equals("tra")) {
					menuItem.setTitle(Translation.translation(mLanguage,
							"追蹤\n備忘", "Tracking"));
				} else if (mTrailType.toLowerCase().equals("thsr")) {
					menuItem.setTitle(Translation.translation(mLanguage,
							"常駐\n備忘", "Tracking"));
				} else {
					menuItem.setVisible(false);
				}
			}

			menuItem = menu.findItem(R.id.trainnomenu_addtocalendar);
			if (menuItem != null) {
				menuItem.setTitle(Translation.translation(mLanguage,
						"加入\n行事曆", "Add to\nCalendar"));
			}
		} catch (Exception ex) {

		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.trainnomenu_share:
			doShare();
			return true;
		case R.id.trainnomenu_addtocalendar:
			doAddToGoogleCalendar();
			return true;
		case R.id.trainnomenu_tracking:
			trainTracking();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the short fare line shown under the title and, as a side effect, rewrites mPriceInfo
	 * with one "type\t$price" row per fare. formatHTMLPrice depends on that tab and newline
	 * layout. An empty class name matches every fare row.
	 */
	public String getNormalPrice(JSONArray fareArray, String trainClassName) {
		String r = "";
		mPriceInfo = "";
		String keyword0 = "";
		String keyword1 = "";
		if (trainClassName.length() > 0) {
			// With TRA version "v3" the class is matched on its first two characters, otherwise on
			// the first one. The second case needs the name to be at least two characters long.
			boolean secondVersion = BusQueryFacade.getTRAVersion(mTrailType)
					.equals("v3");
			if (secondVersion) {
				keyword0 = trainClassName.substring(0, 2);
			} else {
				keyword0 = trainClassName.substring(0, 1);
			}
			keyword1 = keyword0;
			// Classes starting with 電 or 區 are looked up under the 復 fare rows. The original
			// prefix is put back into the displayed text.
			if (keyword0.equals("電") || keyword0.equals("區")) {
				keyword0 = "復";
			}
		}
		int count = 0;
		try {
			for (int i = 0; i < fareArray.length(); i++) {
				String type = fareArray.getJSONObject(i).getString("TicketType");
				int price = fareArray.getJSONObject(i).getInt("Price");
				// Only exactly "TRA" filters rows by class; any other trail type lists every fare
				// row.
				if (type.contains(keyword0) || !mTrailType.equals("TRA")) {
					// Rows starting with 區間快 are always left out, whatever the class.
					if (!type.startsWith("區間快")) {
						if (count > 0) {
							mPriceInfo += "\n";
						}
						mPriceInfo += type.replace(keyword0, keyword1) + "\t$"
								+ price;
						String temp = type.replace(keyword0, keyword1);
						if (count > 0) {
							r += "/";
						}
						// For TRA, the first two characters of the type are dropped, or three when
						// it starts with 普悠 or 太魯. Other trail types keep the whole type. Two rows
						// priced 100 and 200 give "X $100/Y $200".
						int start = 0;
						if (mTrailType.toLowerCase().equals("tra")) {
							if (temp.startsWith("普悠") || temp.startsWith("太魯")) {
								start = 3;
							} else {
								start = 2;
							}
						}
						r += temp.substring(start) + " $" + price;
						count++;
					}
				}
			}
		} catch (Exception ex) {

		}
		return r;
	}

	/**
	 * Turns mPriceInfo into display lines with the ticket type translated. A row with no tab adds
	 * only its newline. An empty mPriceInfo returns "".
	 */
	public String formatHTMLPrice() {
		String r = "";
		try {
			String[] imsi = mPriceInfo.split("\n");
			for (int i = 0; i < imsi.length; i++) {
				if (i > 0) {
					r += "\n";
				}
				String[] temp = imsi[i].split("\t");
				if (temp.length > 1) {
					r += translation(temp[0]) + "\t" + temp[1];
				}
			}
		} catch (Exception ex) {

		}
		return r;
	}

	/**
	 * Expects a JSON object with "trainfo", "delayinfo", "fare" and "trainposition". A missing key
	 * or an unparsable string throws before the adapter is created, and the whole screen setup is
	 * skipped.
	 */
	public void showTrainnoSchedule(String scheduleJsonArray, String fromStation, String toStation) {
		JSONArray scheduleArray = new JSONArray();
		try {
			JSONObject jObject = new JSONObject(scheduleJsonArray);
			scheduleArray = jObject.getJSONArray("trainfo");
			JSONArray trainDelayArray = jObject.getJSONArray("delayinfo");
			JSONArray trainFareArray = jObject.getJSONArray("fare");
			String trainPosition = jObject.getString("trainposition");
			HashMap<String, Integer> trainDelayHashMap = null;
			// Only exactly "TRA" gets an initial delay map; for other types the adapter starts
			// with null.
			if (mTrailType.equals("TRA")) {
				trainDelayHashMap = TrainActivity.parsingDelayTime(trainDelayArray, 1);
			}
			String priceString = "";
			// The fare has to be computed before the landscape branch, which reads mPriceInfo
			// through formatHTMLPrice.
			priceString = getNormalPrice(trainFareArray, mTrainClassName);

			adapter = new AdaptorAlertDialogTrainnoSchedule(mTrailType,
					mContext, mActivity, scheduleArray, mCurrentStation,
					toStation, trainDelayHashMap, mLanguage,
					bLandScape, trainPosition, mMainStation);

			String hintString = Translation
					.translation(
							mLanguage,
							"點選站名可看車站附近的公車轉乘資訊和美食景點唷", "Cick on station name to show bus transfer information and nearby information");
			if (bLandScape) {
				// show horizontal list
				try {
					String displayHint = Translation.translation(mLanguage,
							"手機轉回直向 恢復一般顯示方式 ",
							"Vertically rotate phone to back to normal displaying. ");
					displayHint += hintString;
					
					HorizontalListView lvList = (HorizontalListView) findViewById(R.id.lvAdaptorTrainStationListHorizontal);
					lvList.setAdapter(adapter);
					lvList.setOnItemClickListener(lvClickTrainnoSchedule);

					try {
						int startIndex = findStartStationIndex(scheduleArray,
								mCurrentStation);
						if (startIndex != -1) {
							// set current station as first station
							lvList.setSelection(startIndex);
							lvList.scrollToIndex(startIndex);
						}
					} catch (Exception ex) {

					}

					TextView tvCustomDialogFareList;
					tvCustomDialogFareList = (TextView) findViewById(R.id.tvCustomDialogFareList);
					tvCustomDialogFareList.setTextColor(Color.parseColor("#555555"));
					tvCustomDialogFareList.setText(formatHTMLPrice());

					// set title
					TextView tvCustomDialogTitle;
					tvCustomDialogTitle = (TextView) findViewById(R.id.tvCustomDialogTitle);
					tvCustomDialogTitle.setText(mStationTitle);

					// set subtitle
					TextView tvCustomDialogSubTitle = (TextView) findViewById(R.id.tvCustomDialogSubTitle);
					String subTitleText = mTrainClassName;
					if (mLanguage.equals("En")
							&& mTrainClassName.length() > 2) {
						subTitleText = translation(mTrainClassName
								.contains("區間快") ? "區間快"
								: mTrainClassName.substring(0, 2));
					}
					tvCustomDialogSubTitle.setText(mTrainNo.replace("Afr", "") + " "
							+ subTitleText + " ");
					// add travel time
					TextView tvCTravelTime = (TextView) findViewById(R.id.tvCustomDialogTravelTime);
					String travelTime = adapter.getTravelTime();
					tvCTravelTime.setText(Translation.translation(mLanguage,"行車時間: ", "Travel Time: ")+ travelTime);

					TextView tvHorizontalHint = (TextView) findViewById(R.id.tvAdaptorTrainStationListHint);
					tvHorizontalHint.setText(displayHint);
					// The marquee runs for 10 s plus 0.2 s for each character beyond the first 15.
					// A 65-character hint gives 10000 + 50*200 = 20000 ms.
					int textLength = displayHint.length() - 15;
					if (textLength < 0) {
						textLength = 0;
					}
					int duration = 10000 + textLength*200;

					// Load the animation like this
					Animation marqueeAnimation = AnimationUtils.loadAnimation(
																			  this, 
																			  R.anim.lefttoright);
					marqueeAnimation.setDuration(duration);
					tvHorizontalHint.startAnimation(marqueeAnimation);

					showADS();
					// Delay and fare are fetched again in the background. On success the texts set
					// above are overwritten.
					new DownloadDelayInfo().execute("");
				} catch (Exception ex) {

				}
			} else {
				// show vertical list
				Button btnAdaptorTrainBack = (Button) findViewById(R.id.btnAdaptorTrainnoBack);
				btnAdaptorTrainBack.setText(Translation.translation(mLanguage, "加入常用班次", "Add to Favorite"));
				btnAdaptorTrainBack.setOnClickListener(clickAddToFavoriteTrain);
				ListView lvList = (ListView) findViewById(R.id.lvAdaptorTrainStationList);
				lvList.setAdapter(adapter);
				lvList.setOnItemClickListener(lvClickTrainnoSchedule);
				lvList.setDivider(null);
				lvList.setDividerHeight(0);

				// Logs the first and last stop of this run as a favorite train. Any failure here
				// only skips the log.
				try {
					int length = adapter.getCount();
					TrainnoStation firstNode = (TrainnoStation) adapter.getItem(0);
					TrainnoStation lastNode = (TrainnoStation) adapter.getItem(length - 1);
					FavoriteTrainNo.logFavoriteTrainNo(mTrailType, mTrainNo,
							firstNode.station, lastNode.station, mTrainClassName);
				} catch (Exception ex) {

				}
				
				try
				{
	        		// A forward target is scrolled to with five rows shown above it, and a target
	        		// at row 5 or less leaves the list at the top. The current station is used
	        		// only when there is no target.
	        		int forwardPosition = adapter.getTargetForwardPosition();
	        		if (forwardPosition != -1)
	        		{
	        			if (forwardPosition > 5)
	        			{
	        				lvList.setSelection(forwardPosition - 5);
	        			}
	        		}
	        		else
	        		{
						int startIndex = findStartStationIndex(scheduleArray,
								mCurrentStation);
						if (startIndex != -1) {
							// set current station as first station
							lvList.setSelection(startIndex);
						}
					}
				}
				catch(Exception ex){}
				String hintString2 = hintString;
				TextView tvHint = (TextView) findViewById(R.id.tvAdaptorTrainStationListHint);
				tvHint.setHint(translation(""));
				
				TextView tvName = (TextView) findViewById(R.id.tvAdaptorTrainStationListName);
				tvName.setText(translation("站名"));
				
				TextView tvArrivalTime = (TextView) findViewById(R.id.tvAdaptorTrainStationListArrivalTime);
				tvArrivalTime.setText(translation("抵達時間"));
				
				TextView tvDepartureTime = (TextView) findViewById(R.id.tvAdaptorTrainStationListDepartureTime);
				tvDepartureTime.setText(translation("開車時間"));

				TextView tvDelayTime = (TextView) findViewById(R.id.tvAdaptorTrainStationListDelayTime);
				tvDelayTime.setText(Translation.translation(mLanguage, "誤點", "Delay"));

				String hintHint = Translation.translation(mLanguage,"手機轉橫向 可一次看更多車站時刻 ","Horizontally rotate phone to view more stations at one time. ");
				hintHint += hintString2;
				
				TextView tvHint2 = (TextView) findViewById(R.id.tvAdaptorTrainStationListHint);
				tvHint2.setText(hintHint);
				// Same timing rule as the landscape hint: a 15-character or shorter hint scrolls
				// for exactly 10 s.
				int textLength = hintHint.length() - 15;
				if (textLength < 0) {
					textLength = 0;
				}
				int duration = 10000 + textLength*200;
				// Load the animation like this
				Animation marqueeAnimation = AnimationUtils.loadAnimation(this, 
																		  R.anim.lefttoright);
				marqueeAnimation.setDuration(duration);
				tvHint2.startAnimation(marqueeAnimation);

				Button btnAdaptorTrainOrder = (Button) findViewById(R.id.btnAdaptorTrainnoOrder);
				if (mTrailType.equals("TRA" )) {
					btnAdaptorTrainOrder.setText(translation("台鐵官網訂票"));
				} else {
					btnAdaptorTrainOrder.setText(translation("高鐵官網訂票"));
				}
				btnAdaptorTrainOrder.setOnClickListener(clickOrderTicket);

				// These must be set before prepareTrainScheduleString, which marks the rows that
				// equal them.
				this.mFromStation = fromStation;
				this.mToStation = toStation;
				prepareTrainScheduleString(adapter);
				
				// change dialog theme
				LinearLayout customDialogLayout;
				customDialogLayout = (LinearLayout) findViewById(R.id.layoutCustomDialogTitle);
				// set title background color as train class color
				int color = TrainColor.getTrainColor(mTrainClassName);
				if (mTrailType.equals("TRA" )) {
					customDialogLayout.setBackgroundColor(color);
				} else {
					customDialogLayout.setBackgroundColor(Config.getTitleColor(mContext));
				}
				
				// set subtitle
				TextView tvCustomDialogSubTitle = (TextView) findViewById(R.id.tvCustomDialogSubTitle);
				String subTitleText = mTrainClassName;
				if (mLanguage.equals("En")
						&& mTrainClassName.length() > 2) {
					subTitleText = translation(mTrainClassName
							.contains("區間快") ? "區間快"
							: mTrainClassName.substring(0, 2));
				}
				tvCustomDialogSubTitle.setText(mTrainNo.replace("Afr", "") + " "
						+ subTitleText + " ");
				// Font
				tvCustomDialogSubTitle.setTypeface(tvCustomDialogSubTitle.getTypeface(), Typeface.BOLD);

				tvCustomDialogSubTitle.setSingleLine(true);
				//add price information
				TextView tvCustomDialogSubTilePrice = (TextView) findViewById(R.id.tvCustomDialogSubTitlePrice);
				tvCustomDialogSubTilePrice.setText((priceString.isEmpty())?"":priceString);

				Button btnCustomDialogSubTitlePriceMore = (Button) findViewById(R.id.btnCustomDialogSubTitlePriceMore);
				btnCustomDialogSubTitlePriceMore.setText(translation("查詢其它票價"));
				
				// The more-fares button is always hidden; its text is still set.
				btnCustomDialogSubTitlePriceMore.setVisibility(View.GONE);
				
				ImageButton btnCustomDialogShowMap = (ImageButton) findViewById(R.id.btnCustomDialogMap);
				btnCustomDialogShowMap.setOnClickListener(clickShowMap);
				showADS();
				new DownloadDelayInfo().execute("");
			}
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Searches only the first train's StopTimes. It compares the Zh_tw name when the language is
	 * exactly "Zh_tw" and the En name otherwise. It returns the first matching index, or -1 when
	 * nothing matches or the JSON is malformed.
	 */
	public int findStartStationIndex(JSONArray trainNoArray, String mCurrentStation)
	{
		int result = -1;
		try
		{
			JSONObject jsonObject = trainNoArray.getJSONObject(0);			
			JSONArray jsonArray = jsonObject.getJSONArray("StopTimes");	
			for(int i=0;i<jsonArray.length();i++)
			{
				jsonObject = jsonArray.getJSONObject(i);			
				String stationName = "";
				if (mLanguage.equals("Zh_tw"))
				{
					stationName = jsonObject.getJSONObject("StationName").getString("Zh_tw");
				}
				else
				{
					stationName = jsonObject.getJSONObject("StationName").getString("En");
				}
				if (stationName.equals(mCurrentStation))
				{
					return i;
				}				
			}			
		}
		catch(Exception ex){}
		return result;
	}

	/**
	 * Builds the plain-text timetable used by share and calendar: one tab-separated row per stop.
	 * Start and end rows get a label and a following blank line. A stop equal to both is labelled
	 * only as the start.
	 */
	public void prepareTrainScheduleString(
			AdaptorAlertDialogTrainnoSchedule adapter) {
		StringBuilder sb = new StringBuilder();
		String padding = "   ";

		int count = adapter.getCount();
		sb.append(padding + translation("站名") + "\t" + translation("抵達時間")
				+ "\t" + translation("開車時間") + "\n");
		for (int i = 0; i < count; i++) {
			TrainnoStation node = (TrainnoStation) adapter.getItem(i);
			if (node.station.equals(mFromStation)) {
				// Only the Chinese labels begin with a newline, so in English the labelled row is
				// not preceded by a blank line.
				sb.append(Translation.translation(mLanguage, "\n起點: ", "Start: "));
			} else if (node.station.equals(mToStation)) {
				sb.append(Translation.translation(mLanguage, "\n終點: ", "End: "));
			} else {
				sb.append(padding);
			}
			sb.append(node.station + "\t" + node.arrivalTime + "\t"
					+ node.departureTime + "\n");
			if (node.station.equals(mFromStation)
					|| node.station.equals(mToStation)) {
				sb.append("\n");
			}
		}
		mTrainSchedule = sb.toString();
	}

	View.OnClickListener clickShare = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doShare();
		}
	};

	public void doShare() {
		Intent sharingIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody;
		String ddd = translation("時刻表");
		String wow = mFromStation + " - " + mToStation + " " + ddd;
		shareBody = mTrainSchedule;

		sharingIntent
				.putExtra(android.content.Intent.EXTRA_SUBJECT, wow);
		sharingIntent
				.putExtra(android.content.Intent.EXTRA_TEXT, wow + "\n"
						+ shareBody);
		startActivity(Intent.createChooser(sharingIntent,
				translation("選擇分享的應用程式")));

	}

	/**
	 * Clicks on stations with no TrainStationInfo do nothing. The clicked row is remembered first
	 * because the arrival alarm reads its arrival time.
	 */
	OnItemClickListener lvClickTrainnoSchedule = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TrainnoStation clickedNode = (TrainnoStation) parent
					.getItemAtPosition(position);
			TrainStationInfo clickedStopInfo = GetTRAInfo.getTrainStationInfo(clickedNode.station);
			if (clickedStopInfo != null) {
				mSelectedTrainnoStation = clickedNode;
				clickTrainStop(clickedStopInfo);
			}
		}
	};

	View.OnClickListener clickBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Stored as "type|from@to@trainNo#class#travelTime". Colons in the travel time become '%', so
	 * 1:30 is stored as 1%30.
	 */
	View.OnClickListener clickAddToFavoriteTrain = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try
			{
				String travelTime = "";
				if (adapter != null)
				{
					travelTime = adapter.getTravelTime();
					if ((travelTime != null) && !travelTime.isEmpty())
					{
						travelTime = travelTime.replace(":", "%");
					}
				}
				String infoString = mFromStation+ "@" + mToStation + "@" + mTrainNo+"#"+mTrainClassName+"#"+travelTime;
				infoString = mTrailType+"|" + infoString;
				String language = mLanguage;
				String hintMessage = null;
				SelectFavoriteStopFolder selectFolderObject = new SelectFavoriteStopFolder();
				
				selectFolderObject.showFavoriteStopFolder(mActivity, mContext, mLanguage, infoString, language, null);
			}
			catch(Exception ex)
			{}			
		}
	};

	View.OnClickListener clickOrderTicket = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			orderTicket();
		}
	};

	/**
	 * Logs the order, then opens the in-app order page. For non-TRA types the stations are passed
	 * as indices into the sorted synonym key list, not as names.
	 */
	public void startOrderTicket(String id) {
		WriteOrderLog.writeOrderInfo(selectedDate, mSelectedTrainStation,mTrailType,mLanguage);

		Intent intent = new Intent(mContext, TrainMapActivity.class);

		if (false == mTrailType.equals("TRA")) {
			ArrayList<String> stationList = new ArrayList<String>();
			SynonymProcess synonymObject = TrainActivity.spStation;
			if (null != synonymObject) {
				HashMap<String, ArrayList<String>> synonymSet = synonymObject
						.getSynonymSet();
				if (synonymSet != null) {
					stationList.addAll(synonymSet.keySet());
					Collections.sort(stationList, new Comparator<String>() {

						@Override
						public int compare(String lhs, String rhs) {
							return lhs.compareTo(rhs);
						}
					});
				}
			}
			int fromStationIndex = 0;
			int toStationIndex = 0;
			// The first key containing the station name wins. With no match, or with no synonym
			// set, the index stays 0.
			for (int i = 0; i < stationList.size(); i++) {
				String temp = stationList.get(i);
				if (temp.contains(mFromStation)) {
					fromStationIndex = i;
					break;
				}
			}
			for (int i = 0; i < stationList.size(); i++) {
				String temp = stationList.get(i);
				if (temp.contains(mToStation)) {
					toStationIndex = i;
					break;
				}
			}
			intent.putExtra("fromstation", "" + fromStationIndex);
			intent.putExtra("tostation", "" + toStationIndex);
		} else {
			intent.putExtra("fromstation", mFromStation);
			intent.putExtra("tostation", mToStation);
		}
		intent.putExtra("PERSONALID", id);

		intent.putExtra("trainno", mTrainNo);
		intent.putExtra("scheduledate", selectedDate);
		intent.putExtra("TRAILtype", mTrailType);
		intent.putExtra("Language", mLanguage);
		String orderWebURL = mTrailType.equals("TRA") ? traOrderTicketURL: (PrepareDataFacade.dec(1) + "irs.thsrc.com.tw/IMINT/");
		intent.putExtra("orderticket", orderWebURL);

		mContext.startActivity(intent);
	}

	/**
	 * With the direct flag set, the official page opens in a browser. Otherwise the user is asked
	 * for an ID, prefilled from recent-mode slot 44.
	 */
	public void orderTicket() {
		if (directTrainTicketOrderFromOfficial) {
			String url = mTrailType.equals("TRA") ? traOrderTicketURL : thsrOrderTicketURL;
			Intent ticketOrderIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			startActivity(ticketOrderIntent);
			return;
		}
		
		final int type = 44;
		String recentMode = RecentFilterNearStopHint.readRecentMode(type);

		final EditText taskEditText = new EditText(this);
		taskEditText.setTextColor(Color.parseColor("#0000ff"));
		taskEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
		if (recentMode != null) {
			taskEditText.setText(recentMode);
		}
		Dialog dlg = null;
		if (recentMode != null) {
			dlg = new AlertDialog.Builder(this)
					.setTitle(
							Translation.translation(mLanguage, "身份證號碼",
									"ID Number"))
					.setMessage(
							Translation.translation(mLanguage,
									"請確認身份證號碼或輸入新的號碼", "Confirm your ID Number or input new number"))
					.setView(taskEditText)
					.setPositiveButton(
							Translation.translation(mLanguage, "確認", "OK"),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Whatever is typed, including empty text, is stored in slot
									// 44 before ordering continues.
									String resultId = String.valueOf(taskEditText
											.getText());
									RecentFilterNearStopHint
											.writeRecentMode(resultId,
													type);
									startOrderTicket(resultId);
								}
							})
					.setNegativeButton(
							Translation.translation(mLanguage, "取消", "Cancel"),
							null).create();
		} else {
			dlg = new AlertDialog.Builder(this)
					.setTitle(
							Translation.translation(mLanguage, "身份證號碼",
									"ID Number"))
					.setMessage(
							Translation.translation(mLanguage, 
									"請輸入身份證號碼","Input your ID Number" ) + "\n(" +
									Translation.translation(mLanguage,
									"輸入的號碼僅會存在您個人的手機中,加速下次訂票使用,若不想加速,請留空白即可","ID number will save in your phone only." ) +")")

					.setView(taskEditText)
					.setPositiveButton(
							Translation.translation(mLanguage, "確認", "OK"),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String resultId = String.valueOf(taskEditText
											.getText());
									RecentFilterNearStopHint
											.writeRecentMode(resultId,
													type);
									startOrderTicket(resultId);
								}
							})
					.setNegativeButton(
							Translation.translation(mLanguage, "取消", "Cancel"),
							null).create();
		}
		dlg.show();
	}

	/**
	 * Inflates the station dialog layout only on the first call and returns the same view
	 * afterwards. This keeps the map fragment inside it from being inflated twice. bMapInitialized
	 * is never reset here.
	 */
	public View initializeGoogleMap() {
		View r = null;
		try {
			if (bMapInitialized) {
				r = dialogViewTrainStop;
			} else {
				dialogViewTrainStop = getLayoutInflater().inflate(
						R.layout.adaptor_trainstopmenu, null);
				bMapInitialized = true;
				r = dialogViewTrainStop;
			}
		} catch (Exception ex) {

		}
		return r;
	}

	public void clickTrainStop(TrainStationInfo info) {
		try {
			mClickedStopInfo = info;
			View dialogView = initializeGoogleMap();
			if (dialogView != null) {
				// The view inflated once in initializeGoogleMap is reused for every dialog. A view
				// can have only one parent, so it is detached from the previous dialog before it
				// is set on the new builder.
				ViewGroup parentViewGroup = (ViewGroup) dialogView.getParent();
				if (parentViewGroup != null) {
					parentViewGroup.removeView(dialogView);
				}
			}
			// build standard alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.CustomAlertDialog);
			Rect displayRectangle = new Rect();
			Window window = ((Activity)mActivity).getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

			dialogView.setMinimumWidth((int) ((displayRectangle.width()) * 1f));
			dialogView.setMinimumHeight((int) ((displayRectangle.height()) * 1f));		
			builder.setView(dialogView);

			int defaultButtonTextColor = RecentStyle.readColor("routestopclickedbuttontextcolor","#55aabb");
			//add transfer route
			Button btnBusTransferRoute = (Button) dialogView.findViewById(R.id.btnAdaptorTrainTransferRoute);
			btnBusTransferRoute.setOnClickListener(clickTrainStopBusTransferRoute);
			// The bus transfer button shows only when the first city id is "any" or "twn".
			if ((null != Config.cityId) && (Config.cityId.size()>0) && (Config.cityId.get(0).equals("any") || Config.cityId.get(0).equals("twn"))){
				btnBusTransferRoute.setVisibility(View.VISIBLE);
			}
			else {
				btnBusTransferRoute.setVisibility(View.GONE);
			}
			btnBusTransferRoute.setText(Translation.translation(mLanguage,
					"本站公車\n轉乘資訊", "Bus\nTransfer"));
			btnBusTransferRoute.setTextColor(defaultButtonTextColor);
			FontFace.setFont(mLanguage,mContext,btnBusTransferRoute,false);

			//add near shop
			Button btnNearShop = (Button) dialogView.findViewById(R.id.btnAdaptorTrainStopNearShop);
			btnNearShop.setOnClickListener(clickNearShop);
			btnNearShop.setText(Translation.translation(mLanguage, "附近\n美食景點",
					"Nearby\nAttraction"));
			btnNearShop.setTextColor(defaultButtonTextColor);
			FontFace.setFont(mLanguage,mContext,btnNearShop,false);
			// Nearby, street view and direction plan are switched by bEnableNearbyAttraction with
			// indexes 0, 1 and 2.
			if (false == Config.bEnableNearbyAttraction(0))
			{
				btnNearShop.setVisibility(View.GONE);
			}

			//add bus schedule dialog
			Button btnStopSchedule = (Button) dialogView
					.findViewById(R.id.btnAdaptorTrainStopSchedule);
			btnStopSchedule.setText(Translation.translation(mLanguage,
					"本站\n時刻表", "Station\nSchedule"));
			btnStopSchedule.setOnClickListener(clickTrainStationSchedule);
			btnStopSchedule.setTextColor(defaultButtonTextColor);
			FontFace.setFont(mLanguage,mContext,btnStopSchedule,false);
			
			//add facility information
			Button btnAdaptorTrainFacility = (Button) dialogView
					.findViewById(R.id.btnAdaptorTrainFacility);
			btnAdaptorTrainFacility.setText(Translation.translation(mLanguage,
					"本站\n平面設施", "Station\nFacility"));
			btnAdaptorTrainFacility.setTextColor(defaultButtonTextColor);
			FontFace.setFont(mLanguage,mContext,btnAdaptorTrainFacility,false);

			if ((info.facility != null) && (info.facility.size() > 0)) {
				btnAdaptorTrainFacility.setOnClickListener(clickStopFacility);
				btnAdaptorTrainFacility.setVisibility(View.VISIBLE);
				btnAdaptorTrainFacility.setTextColor(defaultButtonTextColor);
				FontFace.setFont(mLanguage,mContext,btnAdaptorTrainFacility,false);
			} else {
				btnAdaptorTrainFacility.setVisibility(View.GONE);
			}

			// add one full screen
			TextView tvTrainStopFullMapButton = (TextView) dialogView .findViewById(R.id.tvBtnTrainStopFullMap);
			tvTrainStopFullMapButton.setOnClickListener(clickStopMap);
			tvTrainStopFullMapButton.setText(Translation.translation(
					mLanguage, "全屏螢幕", "Full\nScreen"));

			// add bike information
			try {
				Button btnBike = (Button) dialogView.findViewById(R.id.btnAdaptorTrainBikeInfo);
				if (null != btnBike) {
					btnBike.setOnClickListener(clickTrainStationBike);
					if (NearbyActivity.supportedBikeCity
							.contains(Config.cityId.get(0))) {
						mContext.getResources().getString(R.string.bikekeyword);

						btnBike.setText(Translation.translation(mLanguage,
								"附近自行\n車租借站", "Bike\nStation"));
						btnBike.setTextColor(defaultButtonTextColor);
						FontFace.setFont(mLanguage,mContext,btnBike,false);
					} else {
						btnBike.setVisibility(View.GONE);
					}
				}

				Button btnArrivalTimeNotification = (Button) dialogView
						.findViewById(R.id.btnAdaptorTrainStopArrivalAlarm);
				if (Config.isSupportBusService(mContext)
						&& (mTrailType.toLowerCase().equals("tra")||mTrailType.toLowerCase().equals("thsr"))) {
					btnArrivalTimeNotification
							.setOnClickListener(clickArrivalNotification);
					btnArrivalTimeNotification.setVisibility(View.VISIBLE);
				} else {
					btnArrivalTimeNotification.setVisibility(View.GONE);
				}
				btnArrivalTimeNotification.setText(Translation.translation(
						mLanguage, "列車\n到站醒醒", "Arrival\nAlarm"));
				btnArrivalTimeNotification.setTextColor(defaultButtonTextColor);
				FontFace.setFont(mLanguage,mContext,btnArrivalTimeNotification,false);

				//add luggage information
				Button btnLuggage = (Button) dialogView
						.findViewById(R.id.btnAdaptorTrainLuggageInfo);
				if (null != btnLuggage) {
					btnLuggage.setOnClickListener(clickTrainStationLuggage);

					if (!NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0))) {
						btnLuggage.setVisibility(View.GONE);
					}
				}

				// add direction plan        			
				TextView tvDirectionPlan = (TextView) dialogView.findViewById(R.id.tvBtnTrainStopDirection);
				tvDirectionPlan.setOnClickListener(clickDirectionPlan);
				tvDirectionPlan.setText(Translation.translation(mLanguage, "本站出發\n路線規劃" ,"Direction\nPlan"));
				if (false == Config.bEnableNearbyAttraction(2))
				{
					tvDirectionPlan.setVisibility(View.INVISIBLE);
				}

				// add train transfer information				
				String text="";
				Button btnTrainTransfer = (Button) dialogView.findViewById(R.id.btnAdaptorTrainTransfer);
				if (mTrailType.toLowerCase().equals("tra" )) {
					text = Translation.translation(mLanguage, "高鐵", "THSR");
				} else
				{
					text = Translation.translation(mLanguage, "台鐵", "TRA");
				}
				btnTrainTransfer.setOnClickListener(clickTrainTransfer);
				// getMRTNearestStation fills oObject. Any of these keys switches the label to
				// mention metro planning.
				JSONObject oObject = new JSONObject();
				PrepareDataFacade.getMRTNearestStation(this.mClickedStopInfo.lat,
						this.mClickedStopInfo.log,
						oObject,
						ShowDetailInfo.NearestMRTDistance);
				if (oObject.has("tmr")||oObject.has("tcr")||oObject.has("klr") ||oObject.has("tam")||oObject.has("kmr"))
				{					
					btnTrainTransfer.setText(Translation.translation(mLanguage, "轉乘"+ text + "\n/捷運規劃", "To " + text + "\nStation"));
				}
				else
				{
					btnTrainTransfer.setText(Translation.translation(mLanguage, "轉乘"+ text + "\n規劃", "To " + text + "\nStation"));
				}
				btnTrainTransfer.setTextColor(defaultButtonTextColor);
				FontFace.setFont(mLanguage,mContext,btnTrainTransfer,false);
			} catch (Exception ex) {

			}

			try {
				// add street view
				TextView tvBtnStreetView =(TextView) dialogView.findViewById(R.id.tvBtnTrainStopStreetView);
				tvBtnStreetView.setOnClickListener(clickStopStreetView);
				tvBtnStreetView.setText(Translation.translation(mLanguage, "附近街景", "Street\nView"));
				
				if (false == Config.bEnableNearbyAttraction(1))
				{
					tvBtnStreetView.setVisibility(View.INVISIBLE);
				}

				// The map is requested asynchronously only the first time; onMapReady then draws
				// the markers. Later clicks redraw straight away on the stored map.
				if (mMap == null) {
					SupportMapFragment mapFragment =
							(SupportMapFragment) getSupportFragmentManager()
							.findFragmentById(R.id.trainstopmap);
					mapFragment.getMapAsync(TrainnoActivity.this);
				} else {
					showMapMarkerInfo(mMap);
				}
			} catch (Exception ex) {

			}

			// build custom title
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View dialogTitle = inflater.inflate(
					R.layout.custom_title_busschedule, null);
			LinearLayout customDialogLayout = (LinearLayout) dialogTitle
					.findViewById(R.id.layoutCustomDialogTitle);
			// set title background color
			customDialogLayout.setBackgroundColor(Config
					.getTitleColor(mContext));
			mTvTitle = (TextView) dialogTitle.findViewById(R.id.tvCustomTitle);
			String title = Translation.translation(mLanguage, info.name, info.nameEng);
			// The translated station name above is replaced by the train-plus-station title.
			title = composeTitleString(info);

			// set title
			mTvTitle.setText(title);
			// set custom title
			builder.setCustomTitle(dialogTitle);
			try
			{
				RelativeLayout rlAdviewText =(RelativeLayout) dialogView.findViewById(R.id.rlAdviewText);
				rlAdviewText.setVisibility(View.VISIBLE);
				LinearLayout llAdView = (LinearLayout) dialogView.findViewById(R.id.llAdView);
				llAdView.setVisibility(View.VISIBLE);
				showADS2(dialogView);				
			}
			catch(Exception ex)
			{}			

			// show dialog
			dialogTrainStop = builder.show();
			try
			{

				// The dialog takes the full screen width and 95% of the height, or the full height
				// when bShowFullAlertDialog is set. On a 2000 px screen that is 1900 px versus
				// 2000 px.
				float adjustHeight = 0.95f;

				if (Config.bShowFullAlertDialog)
				{
					adjustHeight = 1f;
				}
				int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels*1f);
				int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels*adjustHeight);
				// The size is set after show() because the dialog's window is sized only once it
				// is showing.
				dialogTrainStop.getWindow().setLayout(width, height);
			}
			catch(Exception ex)
			{}			

			// set title listener
			mTvTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogTrainStop.dismiss();
				}
			});
		} catch (Exception ex) {

		}
	}

	GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {

		@Override
		public View getInfoWindow(Marker marker) {
			LayoutInflater lfInflater = mActivity.getLayoutInflater();

			// A full custom window is returned for every marker, so getInfoContents is not used.
			return lfInflater.inflate(R.layout.adaptor_infowindownearstop,
					null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	};

	View.OnClickListener clickStopStreetView = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				ShowDetailInfo.showGoogleStreetView(mContext,mLanguage,
						mClickedStopInfo.lat,
						mClickedStopInfo.log);
			} catch (Exception ex) {

			}
		}
	};

	View.OnClickListener clickStopMap = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// show full map
			try {
				// BasicMapDemoActivity takes arrays, so the single station is wrapped in
				// one-element arrays.
				String[] title = { Translation.translation(mLanguage,
						mClickedStopInfo.name, mClickedStopInfo.nameEng) };
				double[] stopLagitude = { mClickedStopInfo.lat };
				double[] stopLogitude = { mClickedStopInfo.log };
				Intent newIntent = new Intent(mContext,
					BasicMapDemoActivity.class);

				newIntent.putExtra("Title", title[0]
						+ " " + Translation.translation(mLanguage, "火車站位置","Train Station Location"));
				newIntent.putExtra("StopName", title);
				newIntent.putExtra("Lagitude", stopLagitude);
				newIntent.putExtra("Logitude", stopLogitude);
				newIntent.putExtra("KeepSnippet", true);
				newIntent.putExtra("DetailMarker", true);
				newIntent.putExtra("LocationIcon", true);

				mContext.startActivity(newIntent);
			} catch (Exception ex) {

			}
		}
	};

	View.OnClickListener clickNearShop = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				TrainStationInfo info = mClickedStopInfo;
				Intent intent = new Intent(mContext,NearbyActivity.class);
				intent.putExtra("lagitude", info.lat);
				intent.putExtra("logitude", info.log);
				String title = Translation.translation(mLanguage, info.name, info.nameEng);
				if (mLanguage.equals("Zh_tw")) {
					if (mTrailType.equals("TRA"))
					{
						title += "火車站";
					}
					else
					{
						title += "高鐵站";
					}
				} else {
					title += " Station";
				}
				intent.putExtra("Title", title);
				String key = NearbyTypes.nearbySightKeyword;
				intent.putExtra("query", key);

				if (NearbyTypes.nearbySightShowOnMap) {
					intent.putExtra("ShowOnMap", "1");
				}
				intent.putExtra("Language", mLanguage);
				mContext.startActivity(intent);
			} catch (Exception ex) {

			}
		}
	};

	View.OnClickListener clickRouteStopBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialogTrainStop.dismiss();
		}
	};
	
	View.OnClickListener clickTrainStopBusTransferRoute = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				TrainStationInfo info = mClickedStopInfo;
				if (info != null) {
					String stopName = info.name;
					double lagitude = info.lat;
					double logitude = info.log;
					TrainActivity.showTransferRoute(mContext, mLanguage,stopName, lagitude, logitude);
				}
			} catch (Exception ex) {

			}
		}
	};

	View.OnClickListener clickTrainStationBike = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TrainStationInfo info = mClickedStopInfo;
			if (info != null) {
				String stopName = Translation.translation(mLanguage, info.name,
						info.nameEng);
				double lagitude = info.lat;
				double logitude = info.log;
				ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage,
						stopName, lagitude, logitude);
			}
		}
	};

	View.OnClickListener clickTrainStationLuggage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TrainStationInfo info = mClickedStopInfo;
			if (info != null) {
				String stopName = Translation.translation(mLanguage, info.name,
						info.nameEng);
				double lagitude = info.lat;
				double logitude = info.log;
				ShowDetailInfo.showNearbyLuggageInfo(mContext, mLanguage,
						stopName, lagitude, logitude);
			}
		}
	};

	View.OnClickListener clickStopFacility = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			showFacility(mClickedStopInfo);
		}
	};

	View.OnClickListener clickTrainStationSchedule = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, TrainActivity.class);
			intent.putExtra("TRAILTYPE", mTrailType);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", log);
			// send station and date
			intent.putExtra("DedicateStation", Translation.translation(
					mLanguage, mClickedStopInfo.name, mClickedStopInfo.nameEng));
			intent.putExtra("DedicateDate", selectedDate);
			startActivity(intent);
		}
	};

	OnItemClickListener clickFacilityItem = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				TrainStationInfo info = mClickedStopInfo;
				Facility node = (Facility) info.facility.get(position);
				String facilityURL = node.url;
				// start Facility intent
				Intent intent = new Intent(mContext, TrainMapActivity.class);

				intent.putExtra("TRAILtype", mTrailType);
				intent.putExtra("Language", mLanguage);
				intent.putExtra("facility", facilityURL);
				String fromstation = Translation.translation(mLanguage,
						mClickedStopInfo.name, mClickedStopInfo.nameEng)
						+ "-" + node.name;
				intent.putExtra("fromstation", fromstation);

				mContext.startActivity(intent);
			} catch (Exception ex) {

			}
		}
	};

	@Override
	public void onMapReady(GoogleMap map) {
		try {
			mMap = map;
			mMap.setIndoorEnabled(false);

			mMap.setInfoWindowAdapter(adapterInfoWindow);
			showMapMarkerInfo(map);
		} catch (Exception ex) {

		}
	}

	/**
	 * Redraws the stop markers, zooms to the clicked station at level 15, then loads the route
	 * line with a progress spinner. It does nothing until both the map and a clicked station
	 * exist.
	 */
	public void showMapMarkerInfo(GoogleMap map) {
		if ((map == null)) {
			return;
		}
		try {
			TrainStationInfo activeStopInfo = mClickedStopInfo;
			if (activeStopInfo==null)
			{
				return;
			}
			showMarkerInfo(map, activeStopInfo);
			double centerLagitude = mClickedStopInfo.lat;
			double centerLogitude = mClickedStopInfo.log;
			map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory
					.newLatLngZoom(
							new com.google.android.gms.maps.model.LatLng(
									centerLagitude, centerLogitude), 15));
			double tolerance = 50;
			new downloadTrainRoutePath(mTrailType.toLowerCase(), tolerance, true).execute();
		} catch (Exception ex) {

		}
	}

	/**
	 * Adds one labelled marker ("station-arrivalTime") for each schedule row that has station
	 * info. It remembers the marker of the active station so its window opens at the end.
	 */
	public void showMarkerInfo(GoogleMap map,TrainStationInfo activeStopInfo) {
		Marker activeStopMarker = null;
		try {
			ArrayList<AdaptorAlertDialogTrainnoSchedule.TrainnoStation> stationList = adapter.itemInfo;
			float density = mContext.getResources().getDisplayMetrics().density;
			// Clearing removes the previous station's markers and route lines.
			// downloadTrainRoutePath adds the route back after every redraw.
			map.clear();
			for (int i = 0; i < stationList.size(); i++) {
				MarkerOptions markerOption = new MarkerOptions();
				AdaptorAlertDialogTrainnoSchedule.TrainnoStation node = stationList.get(i);

				TrainStationInfo stationInfo = GetTRAInfo.getTrainStationInfo(node.station);
				if (null != stationInfo) {
					markerOption
					.position(new com.google.android.gms.maps.model.LatLng(
							stationInfo.lat, stationInfo.log));
					markerOption.snippet(node.station);
					String title = node.station;

					IconGenerator mIconFactory = new IconGenerator(mContext);
					mIconFactory.setBackground(null);
					mIconFactory.setTextColor(Color.parseColor("#32001f"));
					mIconFactory.setTextBackgroundColor(Color
							.parseColor("#FFCA33"));
					mIconFactory.setTextSize(18);
					mIconFactory.setContentPadding(2, 0, 2, 0);

					markerOption.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
							.fromBitmap(mIconFactory.makeIcon(title + "-"
									+ node.arrivalTime)));
					String snippet = title;

					markerOption.title(snippet);
					// The snippet set earlier is replaced here by the station id. The marker click
					// listener below reads it back with getSnippet() to find the station, so the
					// last snippet must stay the id.
					markerOption.snippet(node.stationId);

					Marker destinationMarker = map.addMarker(markerOption);
					try {
						if (node.stationId.equals(activeStopInfo.id)) {
							activeStopMarker = destinationMarker;
						}
					} catch (Exception ex) {

					}
				}
			}

			// Returning true stops the map's default marker handling. The info window is shown by
			// hand, and the camera is moved to its own current target, so the view stays where it
			// is.
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {
					try {
						String stationId = marker.getSnippet();
						// Matches the clicked marker's station id against the schedule rows.
						// mClickedStopInfo becomes null if the station lookup finds nothing, and
						// the title is then built from that value.
						for (TrainnoStation station :  adapter.itemInfo) {
							if (station.stationId.equals(stationId)) {
								TrainStationInfo stationInfo = GetTRAInfo
										.getTrainStationInfo(station.station);
								mClickedStopInfo = stationInfo;
								break;
							}
						}
						if (mTvTitle != null) {
							mTvTitle.setText(composeTitleString(mClickedStopInfo));
						}
						marker.showInfoWindow();
						// move camera
						CameraPosition cPosition = mMap.getCameraPosition();
						LatLng currentLocation = cPosition.target;
						CameraUpdate cu = CameraUpdateFactory
								.newLatLng(currentLocation);
						mMap.moveCamera(cu);
					} catch (Exception ex) {

					}
					return true;
				}
			});

			if (activeStopMarker != null) {
				activeStopMarker.showInfoWindow();
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Resizes the ad area, then loads an ad only when the page, the showads resource and
	 * Config.SHOWADS all allow it. Otherwise the ad views are hidden.
	 */
	public void showADS() {
		try {
			ShowDetailInfo.adjustLayoutHeightForAds(this,this,(LinearLayout)findViewById(R.id.llAdviewText));
		}
		catch(Exception ex)
		{}
		try {
			if ((Config.isShowADS(IPAGE))&&
					(mContext.getResources().getString(R.string.showads)
							.equals("1")) && Config.SHOWADS) {
				AdView adView = (AdView) this.findViewById(R.id.adView);
				AdRequest adRequest = Config.getAdquest();
				adView.loadAd(adRequest);
			} else {
				try
				{
					RelativeLayout rlAdviewText =(RelativeLayout) findViewById(R.id.rlAdviewText);
					rlAdviewText.setVisibility(View.GONE);
				}
				catch(Exception ex)
				{}							
				AdView m_adView = (AdView) this.findViewById(R.id.adView);
				m_adView.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns "" when the lookup throws, so callers always get a non-null string.
	 */
	public String translation(String messsage) {
		String r = "";
		try {
			r = TrainActivity.translation(mLanguage, messsage);
		} catch (Exception ex) {

		}
		return r;
	}

	public void showFacility(TrainStationInfo info) {
		try {
			// build standard alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			ArrayList<String> nameList = new ArrayList<String>();
			for (int i = 0; i < info.facility.size(); i++) {
				nameList.add(((Facility) info.facility.get(i)).name);
			}
			AdaptorStopScheduleChoiceOne adapter = new AdaptorStopScheduleChoiceOne(
					mActivity, mContext, nameList, mLanguage);

			View dialogView = mActivity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist,null);
			builder.setView(dialogView);

			ListView lvList = (ListView) dialogView.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvList.setAdapter(adapter);
			lvList.setOnItemClickListener(clickFacilityItem);

			// build custom title
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View dialogTitle = inflater.inflate(
					R.layout.custom_title_busschedule, null);
			LinearLayout customDialogLayout = (LinearLayout) dialogTitle
					.findViewById(R.id.layoutCustomDialogTitle);
			// set title background color
			customDialogLayout.setBackgroundColor(Config
					.getTitleColor(mContext));
			TextView tvTitle = (TextView) dialogTitle
					.findViewById(R.id.tvCustomTitle);
			String title = Translation
					.translation(mLanguage, info.name + " 車站設施", info.nameEng
							+ " Station Facility");

			// set title
			tvTitle.setText(title);
			// set custom title
			builder.setCustomTitle(dialogTitle);
			// show dialog
			dialogFac = builder.show();

			// set title listener
			tvTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogFac.dismiss();
				}
			});
		} catch (Exception ex) {

		}
	}

	/**
	 * Request 3 reinitialises train data for the returned type, 101 rechecks the overlay
	 * permission for the arrival alarm, and 107 stores the picked ring file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 3: {
			if (resultCode == RESULT_OK) {
				String type = data.getStringExtra("TRAILtype");
				TrainActivity.reInitialize(type, mContext);
			}
			break;
		}
		case 101: {
			boolean r = false;
			// Below API 23, drawing over other apps needs no runtime check.
			if (Build.VERSION.SDK_INT >= 23) {
				if (!Settings.canDrawOverlays(this)) {
					// You don't have permission
					r = false;
				} else {
					r = true;
				}
			} else {
				r = true;
			}

			// On API 26 and later, a second check through RouteStopActivity can still grant the
			// overlay after Settings denies it.
			if ((r == false) && (Build.VERSION.SDK_INT >= 26)) {
				if (!RouteStopActivity.canDrawOverlays(this)) {
					// You don't have permission
					r = false;
				} else {
					r = true;
				}
			}

			if (r) {
				if (mAdaptorArrivalNotification != null) {
					mAdaptorArrivalNotification
							.setArrivalTimeNotificationInside();
				}
			} else {
				ToastCompat.makeText(
						this,
						Translation.translation(mLanguage, "未開啟允許顯示在其它APP上層將無法使用本功能",
								"Permission is not allowed."),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case 107: {
			try {
				if (RESULT_OK == resultCode) {
					if (data != null && data.getData() != null) {
						Uri contractUri = data.getData();
						String filePath = SelectMusic.getPath(mContext,
								contractUri);
						if (filePath != null) {
							// The file path is stored under the ring type chosen in selectMusic.
							RecentMusic.writeRecentLanguage(filePath, mRingType);
						}
						if (mSelectMusic != null) {
							mSelectMusic.fillMusicFileName();
						}
					}

				}
			} catch (Exception ex) {

			}
			break;
		}
		default:
		}
	}

	public void showTrainTrackingServiceAlertMessage(String message, String messageEng) {
		try {
			// A non-null value in slot 24 means "never show again" was ticked, so only a toast is
			// shown.
			if (null != RecentFilterNearStopHint.readRecentMode(24)) {
				// user chose not to show this again
				ToastCompat.makeText(mContext,Translation.translation(mLanguage,
						"加入列車追蹤狀態列", "Add train tracking to notification toolbar"), 0).show();
				return;
			}

			// build standard alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater inflater = mActivity.getLayoutInflater();

			builder.setCancelable(false);
			builder.create();
			View dialogView = inflater.inflate(
					R.layout.adaptor_confirmdialog, null);
			builder.setView(dialogView);

			TextView tvMessage = (TextView) dialogView
					.findViewById(R.id.tvAdaptorConfirmText);

			tvMessage.setText(Html.fromHtml(Translation.translation(mLanguage,
					message, messageEng)));

			CheckBox m_cbConfirm = (CheckBox) dialogView
					.findViewById(R.id.cbAdaptorConfigm);
			m_cbConfirm.setText(Translation.translation(mLanguage, "下次不再顯示",
					"Never show again"));

			Button m_btnDialog = (Button) dialogView
					.findViewById(R.id.btnAdaptorConfirm);
			m_btnDialog.setText(Translation.translation(mLanguage, "我瞭解了",
					"I understand that"));
			m_btnDialog.setTag(m_cbConfirm);

			// show pic
			try {
				if (Config.notificationHintPicture != null) {
					String id = mTrailType.equals("TRA") ? "tracktra" : "trackhsr";
					id = Config.getNotificationHintPicture(id);
					String url = PrepareDataFacade.getNotificationHintPicPath(id,mLanguage);
					if (url != null) {
						LinearLayout llConfirmDialogWebView = (LinearLayout) dialogView.findViewById(R.id.llConfirmDialogWebView);
						llConfirmDialogWebView.setVisibility(View.VISIBLE);
						WebView wv = (WebView) dialogView.findViewById(R.id.wvConfirmDialog);
						ShowDetailInfo.showWebView(wv, url);
					}
				}
			} catch (Exception ex) {

			}

			m_btnDialog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Button tempButton = (Button) v;
					CheckBox cBox = (CheckBox) tempButton.getTag();
					if (cBox.isChecked()) {
						// write file
						RecentFilterNearStopHint.writeRecentMode("1",24);
					}

					// dialogXiaoMi is assigned by builder.show() below; the button can be clicked
					// only after that.
					dialogXiaoMi.dismiss();
				}
			});
			
			// build custom title
			inflater = mActivity.getLayoutInflater();
			View dialogTitle = inflater.inflate(
					R.layout.custom_dialog_title_main, null);
			TextView tvTitle;

			// modify title
			tvTitle = (TextView) dialogTitle
					.findViewById(R.id.tvCustomDialogTitleMain);
			tvTitle.setText(Translation.translation(mLanguage,
					"注意", "Notice"));
			// set custom title
			builder.setCustomTitle(dialogTitle);

			dialogXiaoMi = builder.show();

		} catch (Exception ex) {

		}
	}
	
	public void trainTracking() {
		try {
			String querySchedule = null;
			querySchedule = adapter.getStationSeq() ;
			querySchedule += "@@@" + mTrainNo + " " + mTrainClassName;
			String trailType = mTrailType;
			if (mTrailType.toLowerCase().equals("thsr")) {
				trailType = "hsr";
			}
			CarTracking.add(trailType+mTrainNo, querySchedule);
			CarTrackingNotification.startService(mLanguage,mContext);

			// show alert message
			if (mTrailType.toLowerCase().equals("tra")) {
				String message ="列車資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該列車來檢視<font color=\"#ff0000\">列車位置</font>及設定是否<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>。\n注意:要手動停止本通知功能,請下拉狀態列再點選全部取消來關閉本項背景服務";
				String messageENG ="Train tracking information are shown on notification tool bar. Train position is dynamically updated even if APP is closed.\nNote: Using this function will dynamically detect bus status in background, please turn off this function when you don't need this background service.";
				showTrainTrackingServiceAlertMessage(message, messageENG);
			} else {
				String message =	"列車資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該列車來檢視<font color=\"#ff0000\">各停靠站時刻表</font>。\n注意:要手動停止本通知功能,請下拉狀態列再點選全部取消來關閉本項背景服務";
				String messageENG = 	"HSR schedule information is shown on notification tool bar. \nNote: When you don't need this background service, please click cancel button to delete.";
				showTrainTrackingServiceAlertMessage(message, messageENG);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Opens a calendar insert starting at the start stop's arrival time and ending at the end
	 * stop's arrival time on selectedDate. If the date or times do not parse as "yyyy-MM-dd
	 * HH:mm", the event is sent without times.
	 */
	public void doAddToGoogleCalendar() {
		try {
			// Tabs are doubled to widen the columns in the event description.
			String scheduleBody = mTrainSchedule.replace("\t", "\t\t");
			new Intent(android.content.Intent.ACTION_SEND).setType("text/plain");
			String eventTitle = (mTrailType.toLowerCase().equals("tra")
					? Translation.translation(mLanguage, "台鐵", "TRA ")
					: Translation.translation(mLanguage, "高鐵", "THSR "))
					+ Translation.translation(mLanguage, "", "Train no. ") + mTrainNo
					+ Translation.translation(mLanguage, "車次", "") + mTrainClassName
					+ Translation.translation(mLanguage, "時刻表", " Schedule");
			TrainnoStation startNode = (TrainnoStation) adapter.getItem(adapter.startStationIndex);
			TrainnoStation endNode = (TrainnoStation) adapter.getItem(adapter.endStationIndex);
			Intent calendarIntent = new Intent(Intent.ACTION_INSERT,
					CalendarContract.Events.CONTENT_URI);
			String beginString = selectedDate + " " + startNode.arrivalTime;
			String endString = selectedDate + " " + endNode.arrivalTime;
			try {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date beginDate = format.parse(beginString);
				Date endDate = format.parse(endString);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(beginDate);
				calendarIntent.putExtra("beginTime", calendar.getTimeInMillis());
				calendar.setTime(endDate);
				calendarIntent.putExtra("endTime", calendar.getTimeInMillis());
			} catch (Exception ex) {

			}
			calendarIntent.putExtra("title", eventTitle);
			// append station suffix when missing
			String startStation = startNode.station;
			// 車站 is appended only to names that do not already contain it.
			if (!startStation.contains("車站")) {
				startStation = startStation + "車站";
			}
			String endStation = endNode.station;
			if (!endStation.contains("車站")) {
				endStation = endStation + "車站";
			}
			calendarIntent.putExtra("eventLocation", startStation + "-" + endStation);
			String eventSource = Translation.translation(mLanguage, "事件來源", "Event Source")
					+ ":" + Config.aName;
			calendarIntent.putExtra("description", eventSource + "\n" + scheduleBody);
			startActivity(calendarIntent);
		} catch (Exception ex) {

		}
	}

	View.OnClickListener clickShowMap = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showTrainnoOnMap();
		}
	};

	View.OnClickListener clickDirectionPlan = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				String busGoString = Translation.translation(mLanguage,
						mClickedStopInfo.name, mClickedStopInfo.nameEng);
				if (true == mTrailType.toLowerCase().equals("tra")) {
					busGoString = Translation.translation(mLanguage, busGoString +"火車站",busGoString + " Station");
				} else {
					busGoString = Translation.translation(mLanguage, busGoString +"高鐵站",busGoString + " Station");
				}

				String alertMessage = Translation.translation(mLanguage,
						"請設定從此站出發的目的地" , "Please setup destination.");

				ToastCompat.makeText(mContext, alertMessage,
						Toast.LENGTH_LONG).show();

				ShowDetailInfo.showDirectionPlanFromCurrentLocationWithFlag(
						mContext, mLanguage,
						mClickedStopInfo.lat,
						mClickedStopInfo.log, busGoString, true, false);
			} catch (Exception ex) {

			}
		}
	};

	View.OnClickListener clickTrainTransfer = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			new ShowDetailInfo()
					.showTrainTransferMenu(mLanguage, mActivity, mContext,
							mClickedStopInfo.lat, mClickedStopInfo.log,
							mClickedStopInfo.name, mTrailType.toLowerCase(), 1);
		}
	};

	/**
	 * Opens the shared map screen in tracking mode for this train. The one stop passed is a
	 * placeholder with empty names at 0,0.
	 */
	public void showTrainnoOnMap() {
		try {
			String query = adapter.getStationSeq();
			query += "@@@" + mTrainNo + " "
					+ mTrainClassName;

			String titleName = mTrainNo + " " + mTrainClassName + " " + mFromStation + " - "+mToStation;
			String trailType = mTrailType;
			if (mTrailType.toLowerCase().equals("thsr")) {
				trailType = "hsr";
			}
			String headSign = Translation.translation(mLanguage, "點車站看附近相關資訊",
					"Click stop name for nearby information");
			String aQuery = trailType + mTrainNo;

			// The hint mentions buses only where bus transfer is offered ("any" or "twn").
			if (Config.cityId.get(0).equals("any")||Config.cityId.get(0).equals("twn")) {
				headSign = Translation.translation(mLanguage, "點車站看附近可以轉乘的公車",
						"Click stop name for nearby buses");
			}

			Intent busMapIntent = new Intent(this,
					BasicMapDemoActivity.class);

			String[] stopName = new String[1];
			stopName[0] = "";

			String[] stopID = new String[1];
			stopID[0] = "";

			double[] stopLagitude = new double[1];
			stopLagitude[0] = 0;

			double[] stopLogitude = new double[1];
			stopLogitude[0] = 0;

			ArrayList<BusLocationInfo> busLocationList = new ArrayList<BusLocationInfo>();
			BusLocationInfo temp = new BusLocationInfo(query,
					stopLagitude[0], stopLogitude[0], 0, "", "REALTIME");
			busLocationList.add(temp);

			busMapIntent.putExtra("Title", titleName);
			busMapIntent.putExtra("StopName", stopName);
			busMapIntent.putExtra("Lagitude", stopLagitude);
			busMapIntent.putExtra("Logitude", stopLogitude);
			busMapIntent.putExtra("Language", mLanguage);
			busMapIntent.putExtra("FocusLagitude",0);
			busMapIntent.putExtra("FocusLogitude",0);
			busMapIntent.putExtra("DetailMarker", true);
			busMapIntent.putExtra("KeepSnippet", true);
			busMapIntent.putExtra("StopID", stopID);
			busMapIntent.putExtra("RouteID", aQuery);
			busMapIntent.putExtra("ShowInstruction", headSign);
			busMapIntent.putExtra("BusTracking", query);
			busMapIntent.putExtra("BusLocation", busLocationList);

			startActivity(busMapIntent);

		} catch (Exception ex) {

		}
	}

	View.OnClickListener clickArrivalNotification = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				GetPermission gp = new GetPermission();
				// When this returns false, the alarm is not set up on this tap.
				if (!gp.requestPostNotification(mContext, mActivity,107))
				{
					return;
				}
				
				BusArrivalNotification.bOverlayNotification = RecentArrivalOverlayWindow.readRecentLanguage();
				mAdaptorArrivalNotification = new AdaptorArrivalNotification();

				TrainnoStation node = mSelectedTrainnoStation;
				// The alarm time is the arrival time of the row last clicked in the schedule list.
				String scheduleSec = node.arrivalTime;
				String trainnoStationTitle = "";
				if (mTrailType.toLowerCase().equals("thsr")) {
					trainnoStationTitle = "HSR";
				}
				else
				{
					trainnoStationTitle = "TRA";	
				}					
				trainnoStationTitle += mTrainNo;

				mAdaptorArrivalNotification.clickBusStopArrivalNotification(mActivity, mContext, mLanguage, mClickedStopInfo, trainnoActivity, trainnoStationTitle, scheduleSec);

			} catch (Exception ex) {

			}
		}
	};

	public void getMusicFolder(int aStatus) {
		try {
			mSelectMusic = new SelectMusic();
			mSelectMusic.selectMusic(mActivity, mContext, mLanguage, aStatus);

		} catch (Exception ex) {

		}
	}
	
	public void selectMusic(int aStatus) {
		try {
			mRingType = aStatus;

			// get storage permission
			GetPermission gp = new GetPermission();

			// Option 0 is passed below API 33 and option 1 from API 33 on.
			int op = Build.VERSION.SDK_INT < 33 ? 0 : 1;
			if (!gp.requestWriteExternalStorage(mContext, mActivity, 105,op)) {
				return;
			}
			getMusicFolder(aStatus);

		} catch (Exception ex) {

		}
	}

	/**
	 * Only request 105 is handled: on grant, the music picker opens with the ring type saved in
	 * selectMusic.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 105: {
				try {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						getMusicFolder(mRingType);
					}
					return;
				}
				catch(Exception ex)
				{
					
				}
			}
		}
	}

	/**
	 * Builds "trainNo class\nstation" with every "Afr" removed from the train number, so "Afr123"
	 * shows as "123". In English, the class is shortened to 區間快 or its first two characters before
	 * translation.
	 */
	public String composeTitleString(TrainStationInfo node)
	{
		String trainnoKeyword = "區間快";
		String r = "";
		try
		{
			String stationName = Translation.translation(mLanguage, node.name,node.nameEng);
			String trainClassString = mTrainClassName;
			if (mLanguage.equals("En")
					&& mTrainClassName.length() > 2) {
				trainClassString = translation(mTrainClassName
						.contains(trainnoKeyword) ? trainnoKeyword
						: mTrainClassName.substring(0, 2));
			}
			r = mTrainNo.replace("Afr", "") +" " + trainClassString + "\n"
					+ stationName;
		}
		catch(Exception ex)
		{

		}
		return r;
	}

	/**
	 * Fetches delays, except for exactly "THSR", and fares between the from and to stations. Any
	 * failure leaves the result without "delay", so onPostExecute updates nothing.
	 */
	private class DownloadDelayInfo extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... urls) {
			JSONObject resultObject = new JSONObject();
			try {
				JSONArray delayInfoArray = new JSONArray();

				if (!mTrailType.equals("THSR")) {
					delayInfoArray = GetTRAInfo.downloadDelayInfo(mTrainNo, null);
				}
				// update fare information
				String fromStationId = GetTRAInfo
						.getTrainStationId(mFromStation);
				String toStationId = GetTRAInfo.getTrainStationId(mToStation);
				JSONArray fareArray = GetTRAInfo.downloadTicketInfo(
						mTrailType, fromStationId, toStationId);

				resultObject.put("delay", delayInfoArray);
				resultObject.put("fare", fareArray);
			} catch (Exception ex) {
			}
			return resultObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				if ((adapter != null) && (jsonObject != null)) {
					JSONArray trainDelayArray = jsonObject.getJSONArray("delay");
					HashMap<String, Integer> trainDelayHashMap = TrainActivity
							.parsingDelayTime(trainDelayArray, 1);
					// Delay data is reapplied and the list redrawn; for THSR the map comes from an
					// empty array.
					adapter.updateTrainDelayInfo(trainDelayHashMap);
					adapter.notifyDataSetChanged();
					
					JSONArray trainFareArray = jsonObject.getJSONArray("fare");
					String priceString = getNormalPrice(trainFareArray,
							mTrainClassName);
					// Landscape shows the full fare list, while portrait shows the short line.
					if (bLandScape) {
						TextView tvCustomDialogFareList;
						tvCustomDialogFareList = (TextView) findViewById(R.id.tvCustomDialogFareList);
						tvCustomDialogFareList.setTextColor(Color
								.parseColor("#555555"));
						tvCustomDialogFareList.setText(formatHTMLPrice());
					} else {
						TextView tvCustomDialogSubTilePrice = (TextView) findViewById(R.id.tvCustomDialogSubTitlePrice);
						tvCustomDialogSubTilePrice.setText((priceString
								.isEmpty()) ? "" : priceString);
					}
				}
			} catch (Exception ex) {

			}
		}
	}

	public class downloadTrainRoutePath extends
			AsyncTask<Void, Void, HashMap<String, ArrayList<LocationInfo>>> {
		String mRoutes;
		double mTolerance;
		boolean mShowProgressBar;

		public downloadTrainRoutePath(String Routes, double Tolerance,
				boolean showProgressBar) {
			mRoutes = Routes;
			mTolerance = Tolerance;
			mShowProgressBar = showProgressBar;
		}

		@Override
		protected void onPreExecute() {
			if (mShowProgressBar) {
				barProgressDialog = ProgressDialog.show(mContext, null, null,
						true);
				barProgressDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				barProgressDialog.setContentView(R.layout.progress_bar);
			}
		}

		@Override
		protected HashMap<String, ArrayList<LocationInfo>> doInBackground(
				Void... params) {
			HashMap<String, ArrayList<LocationInfo>> result = new HashMap<String, ArrayList<LocationInfo>>();
			try {
				String[] sResult = null;

				// cachedPath is filled on the first successful download and reused by every later
				// route draw in this activity. A null result is not cached, so the next draw tries
				// the download again.
				if (cachedPath != null) {
					sResult = cachedPath;
				} else {
					sResult = PrepareDataFacade
							.downloadRouteEncodedShape(mRoutes, "*");
					if (sResult != null) {
						cachedPath = sResult;
					}
				}

				if ((sResult == null) || (sResult.length == 0)) {
					return result;
				}

				int size = sResult.length;
				int count = 0;
				// entries come in pairs; the encoded shape is the second of each pair
				for (int m = 0; m < size; m += 2) {
					count++;

					String value = sResult[m + 1];

					List<LatLng> encodeList = new ArrayList<LatLng>();
					try {
						// A shape that fails to decode leaves an empty list, which is stored as a
						// line with no points.
						encodeList = PolyUtil.decode(value);
					} catch (Exception ex) {

					}
					// Points are simplified with the tolerance given to the constructor;
					// showMapMarkerInfo passes 50.
					List<LatLng> simList = PolyUtil.simplify(encodeList,mTolerance);
					ArrayList<com.google.android.gms.maps.model.LatLng> newLatLngList = new ArrayList<com.google.android.gms.maps.model.LatLng>();
					newLatLngList.addAll(simList);

					ArrayList<LocationInfo> locationList = new ArrayList<LocationInfo>();
					for (int i = 0; i < newLatLngList.size(); i++) {
						locationList.add(new LocationInfo(
								newLatLngList.get(i).latitude,
								newLatLngList.get(i).longitude));
					}
					result.put("" + (count - 1), locationList);
				}
			} catch (Exception ex) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(HashMap<String, ArrayList<LocationInfo>> result) {
			try {
				// The spinner opened in onPreExecute is closed before drawing, even when the
				// result is empty.
				if ((mShowProgressBar) && (null != barProgressDialog)
						&& barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
				TextureStyle pattern3 = TextureStyle
						.newBuilder(
								BitmapDescriptorFactory
										.fromResource(R.drawable.linklineverticalrailshortgray))
						.build();
				// High speed rail routes use the orange rail texture. Every other route type uses
				// the gray one.
				if (mRoutes.equals("thsr")) {
					pattern3 = TextureStyle
							.newBuilder(
									BitmapDescriptorFactory
											.fromResource(R.drawable.linklineverticalrailshortorange))
							.build();
				}
				StyleSpan spanWhiteDash3 = new StyleSpan(StrokeStyle
						.colorBuilder(Color.WHITE).stamp(pattern3).build());

				for (Map.Entry<String, ArrayList<LocationInfo>> entry : result
						.entrySet()) {
					ArrayList<com.google.android.gms.maps.model.LatLng> latlngList = new ArrayList<com.google.android.gms.maps.model.LatLng>();
					ArrayList<LocationInfo> locationList = entry.getValue();

					for (int i = 0; i < locationList.size(); i++) {
						LocationInfo info = locationList.get(i);
						latlngList
								.add(new com.google.android.gms.maps.model.LatLng(
										info.latitude, info.longitude));
					}
					PolylineOptions options = new PolylineOptions();
					options.addAll(latlngList);
					options.width(15);
					options.color(Color.parseColor("#888888"));
					options.addSpan(spanWhiteDash3);
					// mMap is set before this task can start, because only showMapMarkerInfo
					// starts it and that method returns early on a null map.
					mMap.addPolyline(options);
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Same rule as showADS, applied to the views inside the station dialog.
	 */
	public void showADS2(View dialogView) {
		try {
			ShowDetailInfo.adjustLayoutHeightForAds(mActivity, mContext, (LinearLayout)dialogView.findViewById(R.id.llAdviewText));
		} catch (Exception ex) {

		}
		try {
			if ((Config.isShowADS(IPAGE))&&
					(mContext.getResources().getString(R.string.showads)
							.equals("1")) && Config.SHOWADS) {
				AdView adView = (AdView) dialogView.findViewById(R.id.adView);
				AdRequest adRequest = Config.getAdquest();

				adView.loadAd(adRequest);


			} else {
				try {
					RelativeLayout rlAdviewText = (RelativeLayout) dialogView.findViewById(R.id.rlAdviewText);
					rlAdviewText.setVisibility(View.GONE);
				} catch (Exception ex) {

				}

				AdView m_adView = (AdView) dialogView.findViewById(R.id.adView);
				m_adView.setVisibility(View.GONE);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
