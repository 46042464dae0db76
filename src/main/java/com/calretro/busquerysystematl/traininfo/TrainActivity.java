package com.calretro.busquerysystematl.traininfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.train.FlightInfo;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.RealtimeFlightClient;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.MainNearStopActivity;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrain;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// train (TRA, THSR) and airline timetable: a station-to-station list or the timetable of one station
public class TrainActivity extends Activity {

	// extra keys
	public static final String SPECIFICTRAINNO = "SpecificTrainNo";
	public static final String SPECIFYFROMSTATION = "SpecifyFromStation";
	public static final String SPECIFYTOSTATION = "SpecifyToStation";
	public static final String SPECIFYTYPE = "SpecifyType";
	public static final String TRAINTRANSFER = "TrainTransfer";

	// the timetable type in use ("TRA", "THSR" or an airline type "AIR...")
	public static String mTrailType = "TRA";
	static String sLanguage = "Zh_tw";

	// styles from the server config
	public static String TrainFont = null;
	public static String trainFontName = null;
	public static Integer fontSizeStationSelection = null;
	public static Integer bgColorStationSelection = null;
	public static Integer bgColorStationSelectionSelected = null;
	public static Integer fgColorStationSelection = null;
	public static Integer fgColorStationSelectionSelected = null;
	public static Integer trainNoSectionColor = null;
	public static Integer trainNoTextColor = null;
	public static String trainNoteColor = null;
	public static String trainTravelTimeColor = null;
	public static String favoriteTrainColorBackground = "#ffffff";
	public static String favoriteTrainColorForeground = "#55aabb";

	public static boolean bEnableFavoriteTrainStop = true;
	public static boolean bEnableTrainTransfer = false;
	public static boolean bFirstTimePromptMic = true;
	public static boolean bTransferIconUseLight = false;
	public static boolean bUseStationDelay = false;

	// stations of the current type: key "NN"+name (THSR order) or "NN"+country (airports)
	public static SynonymProcess spStation = null;
	// Taiwan's cities: the stop menu offers the transfer to a station
	public static ArrayList<String> supportedTrainCity = new ArrayList<String>(Arrays.asList("any", "twn", "kee", "tpe", "ntp", "tao", "ksn", "tch", "yil", "kin",
			"tan", "int", "htp", "hsn", "hsc", "hua", "mia", "tai", "chc", "cyi", "cyc", "pin", "nan", "yun"));
	static String railStationUpdate = "";

	// train words in English, for translation(..)
	static HashMap<String, String> trainWords = new HashMap<String, String>();
	static {
		trainWords.put("站名", "Station");
		trainWords.put("抵達時間", "Arrival");
		trainWords.put("開車時間", "Departure");
		trainWords.put("時刻表", "Timetable");
		trainWords.put("選擇分享的應用程式", "Share with");
		trainWords.put("台鐵官網訂票", "Book on TRA website");
		trainWords.put("高鐵官網訂票", "Book on THSR website");
		trainWords.put("查詢其它票價", "Other fares");
		trainWords.put("自強", "Tze-Chiang");
		trainWords.put("莒光", "Chu-Kuang");
		trainWords.put("復興", "Fu-Hsing");
		trainWords.put("區間", "Local");
		trainWords.put("區間快", "Fast Local");
		trainWords.put("普悠瑪", "Puyuma");
		trainWords.put("太魯閣", "Taroko");
		trainWords.put("普快", "Ordinary");
		trainWords.put("電車", "EMU");
		trainWords.put("電聯", "EMU");
		trainWords.put("標準", "Standard");
		trainWords.put("商務", "Business");
	}

	public final int IPAGE = 25;

	Activity mActivity;
	Context mContext;
	String mLanguage;
	double lat;
	double log;
	String mFromStation = "";
	String mToStation = "";
	String mDedicateStation = null;
	String mSelectedDate;
	String mSpecificTrainNo = "";
	// 0: all trains, 1: reserved-seat trains, 2: the others; for airlines 0: departures, 1: arrivals
	int mTrainType = 0;
	String mOriginalTraType = null;

	Button btnFrom;
	Button btnTo;
	Button btnDate;
	Button btnType;
	EditText edFilter;
	TextView tvHint;
	ListView lvTrain;
	AdaptorTrainStation adapter = null;
	ProgressDialog barProgressDialog;
	Dialog dialogStation;
	Dialog dialogLog;

	HashMap<String, ArrayList<String>> stationTable = new HashMap<String, ArrayList<String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_timetable);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;

		Intent intent = getIntent();
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null) {
			mLanguage = "Zh_tw";
		}
		// The static copy is what reInitialize and translation(msg) use.
		sLanguage = mLanguage;
		String type = intent.getStringExtra("TRAILTYPE");
		if (type == null) {
			type = "TRA";
		}
		lat = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		mDedicateStation = intent.getStringExtra("DedicateStation");
		mSelectedDate = intent.getStringExtra("DedicateDate");
		if (mSelectedDate == null || mSelectedDate.isEmpty()) {
			mSelectedDate = today();
		}
		String from = intent.getStringExtra(SPECIFYFROMSTATION);
		String to = intent.getStringExtra(SPECIFYTOSTATION);
		if (from != null) {
			mFromStation = from;
		}
		if (to != null) {
			mToStation = to;
		}
		try {
			// A missing or non-numeric extra leaves the mode at 0.
			mTrainType = Integer.parseInt(intent.getStringExtra(SPECIFYTYPE));
		} catch (Exception ex) {
		}
		String trainNo = intent.getStringExtra(SPECIFICTRAINNO);
		if (trainNo != null) {
			mSpecificTrainNo = trainNo;
		}
		// The original type is kept only when TrainTransfer is "1", and finish() returns it.
		if ("1".equals(intent.getStringExtra(TRAINTRANSFER))) {
			mOriginalTraType = intent.getStringExtra("OriginalTraType");
		}

		if (type.equals("TRA")) {
			getActionBar().setTitle(Translation.translation(mLanguage, "台鐵時刻表", "TRA Timetable"));
		} else if (type.equals("THSR")) {
			getActionBar().setTitle(Translation.translation(mLanguage, "高鐵時刻表", "THSR Timetable"));
		} else {
			getActionBar().setTitle(Translation.translation(mLanguage, "航班時刻表", "Flight Timetable"));
		}

		btnFrom = (Button) findViewById(R.id.btnTrainTimetableFrom);
		btnTo = (Button) findViewById(R.id.btnTrainTimetableTo);
		btnDate = (Button) findViewById(R.id.btnTrainTimetableDate);
		btnType = (Button) findViewById(R.id.btnTrainTimetableType);
		edFilter = (EditText) findViewById(R.id.edTrainTimetableFilter);
		tvHint = (TextView) findViewById(R.id.tvTrainTimetableHint);
		lvTrain = (ListView) findViewById(R.id.lvTrainTimetable);
		Button btnSwap = (Button) findViewById(R.id.btnTrainTimetableSwap);
		Button btnQuery = (Button) findViewById(R.id.btnTrainTimetableQuery);
		Button btnOrderLog = (Button) findViewById(R.id.btnTrainTimetableOrderLog);

		btnFrom.setOnClickListener(clickFromStation);
		btnTo.setOnClickListener(clickToStation);
		btnSwap.setText("⇄");
		btnSwap.setOnClickListener(clickSwap);
		btnDate.setOnClickListener(clickDate);
		btnType.setOnClickListener(clickType);
		btnQuery.setText(Translation.translation(mLanguage, "查詢", "Search"));
		btnQuery.setOnClickListener(clickQuery);
		btnOrderLog.setText(Translation.translation(mLanguage, "訂票紀錄", "Bookings"));
		btnOrderLog.setOnClickListener(clickOrderLog);
		if (type.contains("AIR")) {
			btnOrderLog.setVisibility(View.GONE);
			edFilter.setVisibility(View.VISIBLE);
			edFilter.setHint(Translation.translation(mLanguage, "輸入航空公司或航班過濾", "Filter by airline or flight"));
			edFilter.addTextChangedListener(filterWatcher);
		} else {
			edFilter.setVisibility(View.GONE);
		}
		lvTrain.setOnItemClickListener(clickTrain);

		showADS();
		new InitialTask(type).execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void finish() {
		// started from a transfer of another timetable: that one reloads its own type
		if (mOriginalTraType != null) {
			Intent data = new Intent();
			data.putExtra("TRAILtype", mOriginalTraType);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}

	// loads the stations of a timetable type; the activity, the adapters and TrainnoActivity read them through the statics
	public static void reInitialize(String type, Context context) {
		try {
			// mTrailType must be set before setRailStationUpdate, which applies an airline version
			// only when its type equals mTrailType.
			mTrailType = type;
			GetTRAInfo.TrailType = type;
			// Re-applied on each load so that switching to another airline type picks up that
			// type's version.
			if (!railStationUpdate.isEmpty()) {
				setRailStationUpdate(railStationUpdate);
			}
			GetTRAInfo.getBasicTrainInfo(sLanguage, Config.rootPath + "/trainbasicinfo");
			if (type.contains("AIR")) {
				spStation = GetTRAInfo.getAirportNationSynonym();
			} else {
				HashMap<String, ArrayList<String>> set = new HashMap<String, ArrayList<String>>();
				ArrayList all = GetTRAInfo.getAllTrainStation();
				for (int i = 0; i < all.size(); i++) {
					ArrayList<String> list = new ArrayList<String>();
					list.add((String) all.get(i));
					// The 1-based, two-digit index keeps the list order in the key: the 1st
					// station gives "01"+name and the 10th gives "10"+name. String order matches
					// list order up to 99 stations.
					set.put(String.format("%02d", i + 1) + all.get(i), list);
				}
				spStation = new SynonymProcess(set);
			}
		} catch (Exception ex) {

		}
	}

	private class InitialTask extends AsyncTask<Void, Void, Void> {
		String mType;

		public InitialTask(String type) {
			mType = type;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; initialFunction reads the statics it fills after
			// onPostExecute.
			reInitialize(mType, mContext);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgress();
			initialFunction();
		}
	}

	public void initialFunction() {
		try {
			// Airlines get one key per country from the synonym set. Trains get the single key
			// "ALL", which showStationSelection asks for.
			stationTable = new HashMap<String, ArrayList<String>>();
			if (mTrailType.contains("AIR")) {
				if (spStation != null) {
					stationTable = spStation.getSynonymSet();
				}
			} else {
				ArrayList<String> all = new ArrayList<String>();
				for (Object o : GetTRAInfo.getAllTrainStation()) {
					all.add((String) o);
				}
				stationTable.put("ALL", all);
			}
			if (mDedicateStation != null) {
				// a station id is also accepted
				if (GetTRAInfo.getTrainStationInfo(mDedicateStation) == null && !GetTRAInfo.getStationIdName(mDedicateStation).isEmpty()) {
					mDedicateStation = GetTRAInfo.getStationIdName(mDedicateStation);
				}
				mFromStation = mDedicateStation;
				mToStation = "";
			} else if (mFromStation.isEmpty() && !mTrailType.contains("AIR")) {
				// Only trains get the nearest station; airlines wait for the user to choose an
				// airport.
				mFromStation = nearestStation(lat, log);
			}
			showButtons();
			// A dedicated station takes precedence over a from/to pair, which takes precedence
			// over the favourites.
			if (mDedicateStation != null) {
				queryStation();
			} else if (!mFromStation.isEmpty() && !mToStation.isEmpty()) {
				queryTwoStation();
			} else if (mTrailType.contains("AIR") && !mFromStation.isEmpty()) {
				queryStation();
			} else {
				showFavorite();
			}
		} catch (Exception ex) {

		}
	}

	public String nearestStation(double lat, double log) {
		String r = "";
		// (0,0) is the default when the location extras are missing. It counts as unknown, so no
		// departure station is preselected.
		if (lat == 0 && log == 0) {
			return r;
		}
		double minDistance = Double.MAX_VALUE;
		for (Object o : GetTRAInfo.getAllTrainStation()) {
			// Stations without info are skipped; if all are skipped the result stays "".
			TrainStationInfo info = GetTRAInfo.getTrainStationInfo((String) o);
			if (info == null) {
				continue;
			}
			double d = GPSDistance.GetDistance(lat, log, info.lat, info.log);
			if (d < minDistance) {
				minDistance = d;
				r = (String) o;
			}
		}
		return r;
	}

	public void showButtons() {
		String from = mFromStation.isEmpty() ? Translation.translation(mLanguage, "起站", "From") : abbrevAirport(mTrailType, mFromStation);
		String to = mToStation.isEmpty() ? Translation.translation(mLanguage, "迄站", "To") : abbrevAirport(mTrailType, mToStation);
		if (mTrailType.contains("AIR")) {
			from = mFromStation.isEmpty() ? Translation.translation(mLanguage, "機場", "Airport") : from;
			to = mToStation.isEmpty() ? Translation.translation(mLanguage, "所有目的地", "All") : to;
		}
		btnFrom.setText(from);
		btnTo.setText(to);
		btnDate.setText(mSelectedDate);
		btnType.setText(typeText(mTrainType));
		FontFace.setFont(mContext, btnFrom, TrainFont, false);
		FontFace.setFont(mContext, btnTo, TrainFont, false);
	}

	public String typeText(int type) {
		if (mTrailType.contains("AIR")) {
			return type == 0 ? Translation.translation(mLanguage, "出發", "Departure") : Translation.translation(mLanguage, "抵達", "Arrival");
		}
		if (type == 1) {
			return Translation.translation(mLanguage, "對號列車", "Reserved");
		} else if (type == 2) {
			return Translation.translation(mLanguage, "非對號列車", "Non-reserved");
		}
		return Translation.translation(mLanguage, "所有車種", "All trains");
	}

	// the class names for AdaptorTrainStation's filter ("" for all)
	public String typeClassName(int type) {
		if (mTrailType.equals("TRA")) {
			if (type == 1) {
				return "自強|莒光|普悠瑪|太魯閣";
			} else if (type == 2) {
				return "區間|復興|普快|普通|電";
			}
		}
		return "";
	}

	public static String today() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The date is taken in Taipei time whatever the device zone is. At 00:30 in Taipei on a
		// UTC device this is already the Taipei date.
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		return sdf.format(new Date());
	}

	public void showFavorite() {
		try {
			ArrayList<String> favorite = FavoriteTrain.getFavoriteStopList(mLanguage, mTrailType);
			if (bEnableFavoriteTrainStop) {
				ArrayList<String> list = new ArrayList<String>();
				// the first row is the current choice, a click adds it
				list.add((mFromStation.isEmpty() ? "-" : mFromStation) + "@" + (mToStation.isEmpty() ? "-" : mToStation) + "@"
						+ Translation.translation(mLanguage, "加入常用", "Add") + "$" + typeText(mTrainType));
				list.addAll(favorite);
				lvTrain.setAdapter(new AdaptorTrainFavorite(mActivity, mTrailType, list, Translation.translation(mLanguage, "加入常用", "Add"), mLanguage));
				lvTrain.setOnItemClickListener(clickFavorite);
				tvHint.setText(favorite.size() > 0 ? Translation.translation(mLanguage, "點選常用起訖站查詢", "Click a favorite trip to search")
						: Translation.translation(mLanguage, "請選擇起站與迄站後按查詢", "Select the stations, then search"));
			} else {
				String msg = Translation.translation(mLanguage, "請選擇起站與迄站後按查詢", "Select the stations, then search");
				String hint = Translation.translation(mLanguage, "點選車次可看停靠站時刻", "Click a train for its stops");
				lvTrain.setAdapter(new AdaptorTrainInstruction(mActivity, mTrailType, msg, "", hint, mLanguage));
				lvTrain.setOnItemClickListener(null);
				tvHint.setText("");
			}
		} catch (Exception ex) {

		}
	}

	OnItemClickListener clickFavorite = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				AdaptorTrainFavorite.FavoriteTrainInfo info = (AdaptorTrainFavorite.FavoriteTrainInfo) parent.getItemAtPosition(position);
				// Row 0 is the add row. Without a departure station nothing is saved. The saved
				// entry is "type|from@to@mode", with the mode as a number.
				if (position == 0) {
					if (mFromStation.isEmpty()) {
						return;
					}
					// no destination is kept as the departure station twice
					FavoriteTrain.add(mTrailType + "|" + mFromStation + "@" + (mToStation.isEmpty() ? mFromStation : mToStation) + "@" + mTrainType, mLanguage);
					showFavorite();
					return;
				}
				mFromStation = info.start;
				mToStation = info.end;
				try {
					// A missing or non-numeric saved mode falls back to all trains.
					mTrainType = Integer.parseInt(info.type);
				} catch (Exception ex) {
					mTrainType = 0;
				}
				showButtons();
				if (mToStation.isEmpty()) {
					queryStation();
				} else {
					queryTwoStation();
				}
			} catch (Exception ex) {

			}
		}
	};

	View.OnClickListener clickFromStation = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showStationSelection(true);
		}
	};

	View.OnClickListener clickToStation = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showStationSelection(false);
		}
	};

	View.OnClickListener clickSwap = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Swapping needs a destination. Clearing the dedicated station makes the next query a
			// two-station search.
			if (mToStation.isEmpty()) {
				return;
			}
			String temp = mFromStation;
			mFromStation = mToStation;
			mToStation = temp;
			mDedicateStation = null;
			showButtons();
			queryTwoStation();
		}
	};

	View.OnClickListener clickType = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The number of modes depends on the type: airlines 2 (departure/arrival), TRA 3
			// (all/reserved/others), otherwise 1, so THSR stays 0. For example TRA at 2 goes to
			// (2+1)%3 = 0.
			mTrainType = (mTrainType + 1) % (mTrailType.contains("AIR") ? 2 : (mTrailType.equals("TRA") ? 3 : 1));
			btnType.setText(typeText(mTrainType));
			query();
		}
	};

	View.OnClickListener clickQuery = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			query();
		}
	};

	public void query() {
		if (mFromStation.isEmpty()) {
			return;
		}
		if (mToStation.isEmpty()) {
			queryStation();
		} else {
			queryTwoStation();
		}
	}

	View.OnClickListener clickDate = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Calendar cal = Calendar.getInstance();
				// mSelectedDate must be yyyy-MM-dd. If it fails to parse, no picker is shown.
				cal.setTime(sdf.parse(mSelectedDate));
				new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// DatePicker months are 0-based: month 0 gives "-01-".
						mSelectedDate = String.format("%04d-%02d-%02d", year, month + 1, day);
						btnDate.setText(mSelectedDate);
						query();
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			} catch (Exception ex) {

			}
		}
	};

	// two columns: countries and their airports; for trains only the stations
	public void showStationSelection(final boolean bFrom) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			View dialogView = getLayoutInflater().inflate(R.layout.adaptor_twocolumnlistview, null);
			builder.setView(dialogView);
			dialogView.findViewById(R.id.btnStopSchedulePreYesterday).setVisibility(View.GONE);
			dialogView.findViewById(R.id.btnStopScheduleYesterday).setVisibility(View.GONE);
			dialogView.findViewById(R.id.btnStopScheduleToday).setVisibility(View.GONE);
			ListView lvMain = (ListView) dialogView.findViewById(R.id.lvAdaptorTrainStationSelectionMain);
			final ListView lvDetail = (ListView) dialogView.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
			TextView tvBottom = (TextView) dialogView.findViewById(R.id.tvAdaptorTwoColumnBottom);
			final String current = bFrom ? mFromStation : mToStation;

			final AdaptorAlertDialogTrainStationSelection adapterDetail;
			if (mTrailType.contains("AIR")) {
				final AdaptorAlertDialogTrainStationSelection adapterMain = new AdaptorAlertDialogTrainStationSelection(mActivity, mContext, stationTable, null, mTrailType);
				// Starts on the first country and switches to the one whose list contains the
				// current airport. If several lists contain it, the last one visited wins.
				String firstKey = adapterMain.getCount() > 0 ? (String) adapterMain.getItem(0) : null;
				for (String key : stationTable.keySet()) {
					if (stationTable.get(key).contains(current)) {
						firstKey = key;
					}
				}
				adapterMain.setSelectedStation(firstKey);
				adapterDetail = new AdaptorAlertDialogTrainStationSelection(mActivity, mContext, stationTable, firstKey, mTrailType);
				lvMain.setAdapter(adapterMain);
				lvMain.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						adapterMain.setSelectedIndex(position);
						adapterMain.notifyDataSetChanged();
						adapterDetail.setData(stationTable, (String) adapterMain.getItem(position), mTrailType);
						adapterDetail.setSelectedStation(current);
						adapterDetail.notifyDataSetChanged();
					}
				});
			} else {
				dialogView.findViewById(R.id.llAdaptorTrainStationSelectionMain).setVisibility(View.GONE);
				lvMain.setVisibility(View.GONE);
				adapterDetail = new AdaptorAlertDialogTrainStationSelection(mActivity, mContext, stationTable, "ALL", mTrailType);
			}
			adapterDetail.setSelectedStation(current);
			lvDetail.setAdapter(adapterDetail);
			// Index 0 is already at the top, so there is no need to scroll.
			if (adapterDetail.selectedIndex > 0) {
				lvDetail.setSelection(adapterDetail.selectedIndex);
			}
			lvDetail.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String station = (String) parent.getItemAtPosition(position);
					if (bFrom) {
						mFromStation = station;
					} else {
						mToStation = station;
					}
					mDedicateStation = null;
					dialogStation.dismiss();
					showButtons();
					// on the favourite trips the choice fills their first row (to add it) until the search button
					if (lvTrain.getAdapter() instanceof AdaptorTrainFavorite) {
						showFavorite();
					} else {
						query();
					}
				}
			});
			if (!bFrom) {
				// no destination: the timetable of the departure station
				tvBottom.setText(Translation.translation(mLanguage, "不指定迄站(顯示起站時刻表)", "No destination (station timetable)"));
				tvBottom.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mToStation = "";
						dialogStation.dismiss();
						showButtons();
						query();
					}
				});
			} else {
				tvBottom.setVisibility(View.GONE);
			}
			builder.setTitle(bFrom ? Translation.translation(mLanguage, "選擇起站", "From") : Translation.translation(mLanguage, "選擇迄站", "To"));
			// Kept in a field so the item listeners can dismiss it.
			dialogStation = builder.show();
		} catch (Exception ex) {

		}
	}

	TextWatcher filterWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (adapter != null) {
				adapter.filterAirline(s.toString());
				adapter.notifyDataSetChanged();
			}
		}
	};

	public void queryTwoStation() {
		// Clearing the dedicated station makes TrainnoTask use the train's start as the current
		// station.
		mDedicateStation = null;
		new QueryTask(false).execute();
	}

	public void queryStation() {
		new QueryTask(true).execute();
	}

	// downloads the timetable, then the delays, the fares and the seats
	private class QueryTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
		boolean bStation;
		String fromId;
		String toId;

		public QueryTask(boolean station) {
			bStation = station;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
			// Ids are resolved on the UI thread from the fields at start, so later edits don't
			// change this run.
			fromId = GetTRAInfo.getTrainStationId(mFromStation);
			toId = GetTRAInfo.getTrainStationId(mToStation);
		}

		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {
			HashMap<String, Object> result = new HashMap<String, Object>();
			try {
				if (bStation) {
					result.put("schedule", GetTRAInfo.downloadStationDateTraInfo(fromId, mSelectedDate, null, null, null, true));
					// A station query gets its delays either per station or filtered by station,
					// depending on the server flag.
					JSONArray delay = bUseStationDelay ? GetTRAInfo.downloadStationDelayInfo(fromId) : GetTRAInfo.downloadDelayInfo(null, fromId);
					result.put("delay", delay);
					if (mTrailType.contains("AIR")) {
						ArrayList<FlightInfo> flights = RealtimeFlightClient.downloadFlightSchedule(fromId, mTrainType == 0 ? "Departure" : "Arrival", mSelectedDate);
						result.put("flight", flights);
					}
				} else {
					// the last argument is the data server's forcetransfer flag (null: direct trains only)
					result.put("schedule", GetTRAInfo.downloadTwoStationDateTraInfo(fromId, toId, mSelectedDate, null, null, null, bEnableTrainTransfer ? "1" : null));
					result.put("fare", GetTRAInfo.downloadTicketInfo(mTrailType, fromId, toId));
					if (mTrailType.equals("TRA")) {
						// TRA gets delays for all trains; seats are fetched only when seat
						// download is enabled.
						result.put("delay", GetTRAInfo.downloadDelayInfo(null, null));
						if (GetTRAInfo.bDownloadSeatInfoEnable) {
							result.put("seat", GetTRAInfo.getAvailableTRASeat(mSelectedDate, fromId, toId));
						}
					}
				}
			} catch (Exception ex) {

			}
			// After an exception the map holds only what was fetched before it; onPostExecute
			// treats missing keys as empty.
			return result;
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			dismissProgress();
			try {
				JSONArray schedule = (JSONArray) result.get("schedule");
				if (schedule == null) {
					schedule = new JSONArray();
				}
				HashMap<String, Integer> delayInfo = null;
				if (result.get("delay") != null) {
					delayInfo = parsingDelayTime((JSONArray) result.get("delay"), 1);
				}
				if (bStation) {
					// Airlines pass the direction as "0" or "1"; trains pass "".
					String directionType = mTrailType.contains("AIR") ? "" + mTrainType : "";
					adapter = new AdaptorTrainStation(mContext, mActivity, mSelectedDate, schedule, mTrailType, typeClassName(mTrainType), mLanguage, delayInfo, directionType, "");
					if (result.get("flight") != null) {
						adapter.mergeRealtimeFlightInfo((ArrayList<FlightInfo>) result.get("flight"));
					}
					tvHint.setText(Translation.translation(mLanguage, abbrevAirport(mTrailType, mFromStation) + " 時刻表", abbrevAirport(mTrailType, mFromStation) + " Timetable"));
				} else {
					adapter = new AdaptorTrainStation(mContext, mActivity, mSelectedDate, schedule, 0, mTrailType, typeClassName(mTrainType), mLanguage);
					if (delayInfo != null) {
						adapter.updateTrainnoDelayInfo(delayInfo);
					}
					if (result.get("fare") != null) {
						adapter.updateTicketInfo((JSONArray) result.get("fare"));
					}
					if (result.get("seat") != null) {
						adapter.updateSeatStatus("tra", (HashMap<String, String>) result.get("seat"));
					}
					tvHint.setText(abbrevAirport(mTrailType, mFromStation) + " → " + abbrevAirport(mTrailType, mToStation)
							+ (adapter.bHasTransferRoute ? Translation.translation(mLanguage, " (含轉乘)", " (with transfers)") : ""));
				}
				lvTrain.setAdapter(adapter);
				lvTrain.setOnItemClickListener(clickTrain);
				// The new adapter starts unfiltered, so the typed airline filter is applied again.
				if (edFilter.getVisibility() == View.VISIBLE && !edFilter.getText().toString().isEmpty()) {
					adapter.filterAirline(edFilter.getText().toString());
					adapter.notifyDataSetChanged();
				}

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				sdf.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
				// Scrolls to the train nearest the current Taipei time. An index equal to the
				// count means there is none, and nothing scrolls.
				int index = adapter.getNearNowTrainIndex(sdf.format(new Date()));
				if (index < adapter.getCount()) {
					lvTrain.setSelection(index);
				}
				if (!mSpecificTrainNo.isEmpty()) {
					String trainNo = mSpecificTrainNo;
					// Cleared before the search so the requested train opens only once, on the
					// first result.
					mSpecificTrainNo = "";
					for (int i = 0; i < adapter.itemInfo.size(); i++) {
						TrainStation train = adapter.itemInfo.get(i);
						if (train.trainId.equals(trainNo)) {
							lvTrain.setSelection(i);
							showTrainno(train);
							break;
						}
					}
				}
			} catch (Exception ex) {

			}
		}
	}

	OnItemClickListener clickTrain = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				TrainStation train = (TrainStation) parent.getItemAtPosition(position);
				// A row with a childItem opens that item's stops instead.
				if (train.childItem != null) {
					train = train.childItem;
				}
				showTrainno(train);
			} catch (Exception ex) {

			}
		}
	};

	public void showTrainno(TrainStation train) {
		// Airlines and rows without a train id have no stop list.
		if (mTrailType.contains("AIR") || train.trainId.isEmpty()) {
			return;
		}
		new TrainnoTask(train).execute();
	}

	// downloads the stops of a train and opens TrainnoActivity
	private class TrainnoTask extends AsyncTask<Void, Void, String> {
		TrainStation mTrain;

		public TrainnoTask(TrainStation train) {
			mTrain = train;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				JSONObject jObject = new JSONObject();
				jObject.put("trainfo", GetTRAInfo.downloadTrainIdDateTraInfo(mTrain.trainId, mSelectedDate, null, null, null, true));
				JSONArray delay = new JSONArray();
				// THSR skips the delay download and sends an empty array.
				if (!mTrailType.equals("THSR")) {
					delay = GetTRAInfo.downloadDelayInfo(mTrain.trainId, null);
				}
				jObject.put("delayinfo", delay);
				jObject.put("fare", GetTRAInfo.downloadTicketInfo(mTrailType, GetTRAInfo.getTrainStationId(mTrain.startStation),
						GetTRAInfo.getTrainStationId(mTrain.endStation)));
				JSONObject position = GetTRAInfo.getTrainPosition(mTrain.trainId);
				// A missing position is sent as "".
				jObject.put("trainposition", position == null ? "" : position.toString());
				return jObject.toString();
			} catch (Exception ex) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissProgress();
			// null means one of the downloads failed.
			if (result == null) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "主機忙碌,請稍後再試一次", "Server is busy. Please try again later."), Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(mContext, TrainnoActivity.class);
			intent.putExtra("TRAILTYPE", mTrailType);
			intent.putExtra("Language", mLanguage);
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", log);
			intent.putExtra("fromstation", mTrain.startStation);
			intent.putExtra("tostation", mTrain.endStation);
			// Without a dedicated station the train's start station is marked as current.
			intent.putExtra("CurrentStation", mDedicateStation != null ? mDedicateStation : mTrain.startStation);
			intent.putExtra("MainStation", mDedicateStation);
			intent.putExtra("TRAINCLASS", mTrain.trainClassName);
			intent.putExtra("STATIONTITLE", mTrain.startStation + " - " + mTrain.endStation);
			intent.putExtra("trainno", mTrain.trainId);
			intent.putExtra("SELECTEDSTATION", mTrain);
			intent.putExtra("SELECTEDDATE", mSelectedDate);
			intent.putExtra("SCHEDULEJSTR", result);
			startActivity(intent);
		}
	}

	View.OnClickListener clickOrderLog = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				ArrayList<HistoryLogInfo> logs = WriteOrderLog.readHistoryLog(mTrailType, mLanguage, 20);
				if (logs == null || logs.size() == 0) {
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "沒有訂票紀錄", "No booking"), Toast.LENGTH_SHORT).show();
					return;
				}
				ListView lv = new ListView(mContext);
				lv.setAdapter(new AdaptorTrainHistoryLog(mActivity, logs, mLanguage));
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(Translation.translation(mLanguage, "訂票紀錄", "Bookings"));
				builder.setView(lv);
				dialogLog = builder.show();
			} catch (Exception ex) {

			}
		}
	};

	public void showProgress() {
		try {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		} catch (Exception ex) {

		}
	}

	public void dismissProgress() {
		try {
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
		} catch (Exception ex) {

		}
	}

	public void showADS() {
		try {
			ShowDetailInfo.adjustLayoutHeightForAds(this, this, (LinearLayout) findViewById(R.id.llAdviewText));
		} catch (Exception ex) {
		}
		try {
			if ((Config.isShowADS(IPAGE)) && (getResources().getString(R.string.showads).equals("1")) && Config.SHOWADS) {
				AdView adView = (AdView) this.findViewById(R.id.adView);
				AdRequest adRequest = Config.getAdquest();
				adView.loadAd(adRequest);
			} else {
				try {
					RelativeLayout rlAdviewText = (RelativeLayout) findViewById(R.id.rlAdviewText);
					rlAdviewText.setVisibility(View.GONE);
				} catch (Exception ex) {
				}
				AdView m_adView = (AdView) this.findViewById(R.id.adView);
				m_adView.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// airport names without "International Airport"; other stations as they are
	public static String abbrevAirport(String trailType, String station) {
		// A null station or a non-airline type returns the input unchanged.
		if (station == null || trailType == null || !trailType.contains("AIR")) {
			return station;
		}
		String[] suffix = { "國際機場", "航空站", "機場", " International Airport", " Airport" };
		for (String s : suffix) {
			// Longer suffixes are listed first, so "國際機場" is cut before "機場"; for example "桃園國際機場"
			// gives "桃園". A name that is only the suffix is kept whole.
			if (station.endsWith(s) && station.length() > s.length()) {
				return station.substring(0, station.length() - s.length());
			}
		}
		return station;
	}

	// <0: bus, 0: TRA, 1: THSR (the tracked train's route id is "TRA"+no or "hsr"+no)
	public static int getTrainType(String routeId) {
		if (routeId == null) {
			return -1;
		}
		// The prefix check ignores case: "TRA123" and "tra123" both give 0.
		String id = routeId.toLowerCase();
		if (id.startsWith("tra")) {
			return 0;
		} else if (id.startsWith("hsr")) {
			return 1;
		}
		return -1;
	}

	// live delays: train number -> minutes late, counting only delays of at least minDelay minutes
	public static HashMap<String, Integer> parsingDelayTime(JSONArray delayArray, int minDelay) {
		HashMap<String, Integer> r = new HashMap<String, Integer>();
		try {
			for (int i = 0; i < delayArray.length(); i++) {
				JSONObject delay = delayArray.getJSONObject(i);
				// A missing or non-numeric field throws and ends the loop; entries parsed before
				// it are kept.
				int minutes = delay.getInt("DelayTime");
				// With minDelay 1, on-time trains (0 minutes) are left out of the map.
				if (minutes >= minDelay) {
					r.put(delay.getString("TrainNo"), minutes);
				}
			}
		} catch (Exception ex) {

		}
		return r;
	}

	// the nearby bus stops of a station
	public static void showTransferRoute(Context context, String lang, String stopName, double lat, double lng) {
		try {
			Intent intent = new Intent(context, MainNearStopActivity.class);
			intent.putExtra("Language", lang);
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", lng);
			intent.putExtra("address", stopName);
			context.startActivity(intent);
		} catch (Exception ex) {

		}
	}

	public static String translation(String msg) {
		return translation(sLanguage, msg);
	}

	// train words; class names come as "EN"+name when the English name is wanted
	public static String translation(String lang, String msg) {
		// "EN自強" and "自強" both look up "自強". In English that gives "Tze-Chiang"; words not in
		// trainWords fall back to the general translation.
		String word = msg.startsWith("EN") ? msg.substring(2) : msg;
		// Any language code containing "en", in any case, counts as English; the others get the
		// word back in both slots.
		if (!lang.toLowerCase().contains("en")) {
			return Translation.translation(lang, word, word);
		}
		String english = trainWords.get(word);
		if (english == null) {
			english = Translation.translation(word);
		}
		return english;
	}

	// the adult fare of a train class: "$"+price, or every fare of the class when bAll
	public static String getNormalPrice(JSONArray allPrice, String trailType, String trainClassName, boolean bAll) {
		String r = "";
		try {
			String keyword = "";
			if (trailType.equals("TRA") && trainClassName.length() > 0) {
				// The first two characters are used if they are a known class name, otherwise the
				// first one. Electric and local classes are priced with the 復 fares; for example
				// "區間快" gives "區間", which becomes "復". For other types the keyword stays "", which
				// matches every ticket type.
				keyword = trainClassName.length() >= 2 && GetTRAInfo.trainClassName.contains(trainClassName.substring(0, 2)) ? trainClassName.substring(0, 2)
						: trainClassName.substring(0, 1);
				if (keyword.startsWith("電") || keyword.startsWith("區")) {
					keyword = "復";
				}
			}
			for (int i = 0; i < allPrice.length(); i++) {
				String type = allPrice.getJSONObject(i).getString("TicketType");
				int price = allPrice.getJSONObject(i).getInt("Price");
				if (type.contains(keyword)) {
					if (!bAll) {
						// Without bAll the first matching entry wins, so the order of allPrice
						// decides the price.
						return "$" + price;
					}
					if (!r.isEmpty()) {
						r += "/";
					}
					// With bAll the result is "type $price" entries joined by "/".
					r += type + " $" + price;
				}
			}
		} catch (Exception ex) {

		}
		return r;
	}

	// "type:version,..." from the server config, e.g. "TRA:20240101,THSR:20240101,AIRTPE:3"
	public static void setRailStationUpdate(String value) {
		try {
			railStationUpdate = value;
			String[] pairs = value.split(",");
			for (String pair : pairs) {
				// Entries without ":" are skipped, and any text after a second ":" is ignored.
				String[] kv = pair.split(":");
				if (kv.length < 2) {
					continue;
				}
				if (kv[0].contains("AIR")) {
					if (kv[0].equals(mTrailType)) {
						GetTRAInfo.setBasicInfoVersion(kv[0], kv[1]);
					}
				} else {
					GetTRAInfo.setBasicInfoVersion(kv[0], kv[1]);
				}
			}
		} catch (Exception ex) {

		}
	}

	public static void setTrainFontName(String name) {
		TrainFont = name;
		trainFontName = name;
	}

	// "size@background@selected background@text colour@selected text colour"; empty parts keep the default
	public static void setTrainSelectionFontSize(String value) {
		try {
			String[] s = value.split("@");
			// Each part is optional. An invalid number or colour throws, keeping the parts already
			// set and skipping the rest.
			if (s.length > 0 && !s[0].isEmpty()) {
				fontSizeStationSelection = Integer.parseInt(s[0]);
			}
			if (s.length > 1 && !s[1].isEmpty()) {
				bgColorStationSelection = Color.parseColor(s[1]);
			}
			if (s.length > 2 && !s[2].isEmpty()) {
				bgColorStationSelectionSelected = Color.parseColor(s[2]);
			}
			if (s.length > 3 && !s[3].isEmpty()) {
				fgColorStationSelection = Color.parseColor(s[3]);
			}
			if (s.length > 4 && !s[4].isEmpty()) {
				fgColorStationSelectionSelected = Color.parseColor(s[4]);
			}
		} catch (Exception ex) {

		}
	}
}
