package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.adaptor.AdaptorNearStopSearchStop;
import com.calretro.busquerysystematl.adaptor.AdaptorSearchRouteList;
import com.calretro.busquerysystematl.adaptor.AdaptorStopScheduleChoiceOne;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentIntercityCity;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

public class RouteInputActivity extends FragmentActivity implements
		OnMapReadyCallback {
	public ListView lvRouteList;
	String mLanguage;
	AdaptorSearchRouteList adapter;
	public Context mContext;
	public Activity mActivity;
	Pattern patPlateNum;
	HashSet<String> mFilterOutRoute;
	Button btnPlateNum;
	Button btnIntercityStart, btnIntercityEnd;
	double lat, log, curLat, curLog;
	ArrayList<String> intercityCityName,
			intercityCityNameEn, intercityCityCode;
	
	public void getLatLog() {
		if (lat != 0 || log != 0)
			return;
		
		try {
			GPSTracker gps = new GPSTracker(mContext, null);
			if (MainActivity.mUseSimulatedMyLocation)
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation,
						MainActivity.simulatedLat, MainActivity.simulatedLog);

			// check if GPS enabled
			if (gps.canGetLocation()) {
				lat = gps.getLatitude();
				log = gps.getLongitude();
			}

			gps.stopUsingGPS();
		} catch (Exception e) {
		}
	}

	public void showRouteAlias() {
		try {
			HashMap<String, String> recentRouteAlias = RecentCustomRouteAlias.recentRouteAliasMap;
			if (recentRouteAlias.size() == 0) {
				showSetRouteColorHintMessage(
						"請先搜尋路線,然後按住路線名稱約2秒鐘不放即可設定路線別名及路線顏色,設定完成,可在此檢視有設定別名的公車路線",
						"Search a route first and then Long Click on the route name about 2 seconds to set route alias and color.");
				return;
			}
			ArrayList<RouteInfo> routeListAdaptor = new ArrayList<RouteInfo>();
			for (String routeKey : recentRouteAlias.keySet()) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeKey);
				if (routeInfo == null)
					continue;

				String alias = recentRouteAlias.get(routeKey);
				if (alias == null)
					continue;

				RouteInfo info = new RouteInfo("ALIAS", alias, routeKey, "", "", "", "", null, null);

				try {
					info.shortName = alias.replaceFirst("^(\\d+).*", "$1");
				} catch (Exception ex) {
				}
				routeListAdaptor.add(info);
			}

			Collections.sort(routeListAdaptor, new Comparator<RouteInfo>() {
				@Override
				public int compare(RouteInfo lhs, RouteInfo rhs) {
					try {
						if (lhs.name.equals(rhs.name))
							if (lhs.longName != null && rhs.longName != null)
								return lhs.longName.compareTo(rhs.longName);
							else
								return 0;
						return sortRouteName(lhs, rhs);
					} catch (Exception ex) {
					}
					return 0;
				}
			});

			adapter = new AdaptorSearchRouteList(mContext, mActivity, routeListAdaptor, new HashSet<Integer>(), new HashSet<String>(), mLanguage, new HashSet<String>());
			lvRouteList.setAdapter(adapter);

			lvRouteList.setOnItemClickListener(lvclickRouteList);
			lvRouteList.setOnItemLongClickListener(longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
		} catch (Exception ex) {
			return;
		}
	}

	public void showAllRoutes() {
		try {
			ArrayList<RouteInfo> routeListAdaptor = new ArrayList<RouteInfo>();
			HashSet<String> routeKeys = ReadBusInfoDB.allRouteIdList;
			for (String routeKey : routeKeys) {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeKey);
				if (routeInfo == null)
					continue;

				routeListAdaptor.add(routeInfo);
			}

			Collections.sort(routeListAdaptor, new Comparator<RouteInfo>() {
				@Override
				public int compare(RouteInfo lhs, RouteInfo rhs) {
					try {
						if (lhs.name.equals(rhs.name))
							if (lhs.longName != null && rhs.longName != null)
								return lhs.longName.compareTo(rhs.longName);
							else
								return 0;
						return sortRouteName(lhs, rhs);
					} catch (Exception ex) {
					}
					return 0;
				}
			});

			refreshTabSet(routeListAdaptor);

			adapter = new AdaptorSearchRouteList(mContext, mActivity, routeListAdaptor, new HashSet<Integer>(), new HashSet<String>(), mLanguage, new HashSet<String>());
			lvRouteList.setAdapter(adapter);

			lvRouteList.setOnItemClickListener(lvclickRouteList);
			lvRouteList.setOnItemLongClickListener(longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
		} catch (Exception ex) {
			return;
		}
	}

	public boolean isPlateNum(String text) {
		try {
			if (patPlateNum == null)
				return false;
			if (patPlateNum.matcher(text).find()) {
				btnPlateNum.setVisibility(View.VISIBLE);
				return true;
			} else
				btnPlateNum.setVisibility(View.GONE);
		} catch (Exception ex) {
		}
		return false;
	}

	Dialog dialogChooseIntercityRouteCity;

	public void searchIntercityRouteCity() {
		try {
			if (curLat == 0 || curLog == 0) {
				GPSTracker gps = new GPSTracker(this, null);

				// check if GPS enabled
				if (gps.canGetLocation()) {
					curLat = gps.getLatitude();
					curLog = gps.getLongitude();
				}

				gps.stopUsingGPS();
			}
		} catch (Exception ex) {
		}

		try {
			int currentIntercityCityIndex = -1;
			NearbyAPI nearMe = new NearbyAPI(mLanguage);
			ArrayList<String> sortedCityList = nearMe.getNearestCity(
					curLat, curLog, 5);
			try {
				for (int c = 0; c < sortedCityList.size(); c++) {
					if (intercityCityCode.contains(sortedCityList.get(c))) {
						currentIntercityCityIndex = intercityCityCode
								.indexOf(sortedCityList.get(c));
						break;
					}
				}
			} catch (Exception ex) {
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater inflater = getLayoutInflater();
			View dialogContent = inflater.inflate(R.layout.activity_departdest,
					null);
			builder.setView(dialogContent);

			// setup button btnIntercityStart
			Button btnDeviceDepart = (Button) dialogContent
					.findViewById(R.id.edIntercityStart);
			btnDeviceDepart.setHint(Translation.translation(mLanguage, "出發縣市", "Departure"));
			btnDeviceDepart.setOnClickListener(clickIntercityStart);
			// get user current location and try select nearby city name
			if (currentIntercityCityIndex != -1)
				if (mLanguage.toLowerCase().contains("en"))
					btnDeviceDepart
							.setText(intercityCityNameEn
									.get(currentIntercityCityIndex));
				else
					btnDeviceDepart
							.setText(intercityCityName
									.get(currentIntercityCityIndex));

			btnIntercityStart = btnDeviceDepart;

			// setup button btnIntercityEnd
			Button btnIntercityEnt = (Button) dialogContent
					.findViewById(R.id.edIntercityEnd);
			btnIntercityEnt.setHint(Translation.translation(mLanguage, "目的地縣市", "Destinat."));
			btnIntercityEnt.setOnClickListener(clickIntercityEnd);
			btnIntercityEnd = btnIntercityEnt;

			ImageButton btnSearchIntercityRouteDepart = (ImageButton) dialogContent
					.findViewById(R.id.imgIntercitySearch);
			btnSearchIntercityRouteDepart.setOnClickListener(clickSearch);

			ImageButton btnExchangeIntercityRouteLocation = (ImageButton) dialogContent
					.findViewById(R.id.imgIntercityExchange);
			btnExchangeIntercityRouteLocation
					.setOnClickListener(clickExchange);
			if (mLanguage.toLowerCase().equals("en"))
				btnExchangeIntercityRouteLocation
						.setImageResource(R.drawable.exchange48e);

			// listview displays recent intercity
			ArrayList<String> recentIntercity = RecentIntercityCity
					.readRecentIntercity();
			ArrayList<String> intercityDisplayList = new ArrayList<String>();
			for (int i = 0; i < recentIntercity.size(); i++) {
				String intercityPair = recentIntercity.get(i);
				String[] cityCodes = intercityPair.split(",");
				int startIndex = intercityCityCode.indexOf(cityCodes[0]);
				int endIndex = intercityCityCode.indexOf(cityCodes[1]);

				if (startIndex < 0 || endIndex < 0)
					continue;

				// e.g. 台北市 往 新北市
				String displayIntercity = Translation.translation(mLanguage,
						intercityCityName.get(startIndex) + " 往 "
								+ intercityCityName.get(endIndex),
						intercityCityNameEn.get(startIndex) + " To "
								+ intercityCityNameEn.get(endIndex));
				intercityDisplayList.add(displayIntercity);

				if (i == 0) {
					btnIntercityStart.setText(Translation.translation(
							mLanguage, intercityCityName.get(startIndex),
							intercityCityNameEn.get(startIndex)));
					btnIntercityEnd.setText(Translation
							.translation(mLanguage,
									intercityCityName.get(endIndex),
									intercityCityNameEn.get(endIndex)));
				}
			}
			AdaptorNearStopSearchStop adapter = new AdaptorNearStopSearchStop(
					this, this, intercityDisplayList);
			ListView lvNearStops = (ListView) dialogContent
					.findViewById(R.id.lvInterity);
			lvNearStops.setAdapter(adapter);
			lvNearStops.setOnItemClickListener(lvClickSearchIntercity);

			View customTitle = getLayoutInflater().inflate(
					R.layout.custom_title_busschedule, null);
			LinearLayout customTitleLayout = (LinearLayout) customTitle
					.findViewById(R.id.layoutCustomDialogTitle);
			customTitleLayout.setBackgroundColor(Config.getTitleColor(mContext));

			TextView tvTitle = (TextView) customTitle
					.findViewById(R.id.tvCustomTitle);
			tvTitle.setText(Translation.translation(mLanguage, "請選擇出發及目的地縣市",
					"Select Departure and Destination City"));
			builder.setCustomTitle(customTitle);
			dialogChooseIntercityRouteCity = builder.show();

			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogChooseIntercityRouteCity.dismiss();
				}
			});
		} catch (Exception ex) {
		}
	}

	Dialog dialogArrivalTimeList;

	public void showListView(String title, ArrayList<String> contentList, AdapterView.OnItemClickListener listener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			AdaptorStopScheduleChoiceOne adapter = new AdaptorStopScheduleChoiceOne(this, mContext, contentList, mLanguage);
			LayoutInflater inflater = getLayoutInflater();
			View dialogContent = inflater.inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(dialogContent);
			ListView lvNearStops = (ListView) dialogContent.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvNearStops.setAdapter(adapter);
			lvNearStops.setOnItemClickListener(listener);

			View customTitle = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout customTitleLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
			customTitleLayout.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvTitle = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
			tvTitle.setText(title);

			builder.setCustomTitle(customTitle);
			dialogArrivalTimeList = builder.show();

			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogArrivalTimeList.dismiss();
				}
			});
		} catch (Exception ex) {
		}
	}

	public void searchIntercityRoutes(String startCode, String endCode) {
		try {
			// search route
			ArrayList<String> routeList = ReadBusInfoDB.getIntercityRoutesByCity(startCode, endCode);
			if (routeList == null || routeList.size() == 0) {
				ToastCompat.makeText(
						mContext,
						Translation.translation(mLanguage,
								"查無客運路線資料\n(完整客運路線請下載台灣公車何時來)",
								"No intercity routes found!"),
						Toast.LENGTH_LONG).show();
				return;
			}

			// dismiss the choose city dialog
			dialogChooseIntercityRouteCity.dismiss();

			// insert the search into recent city
			RecentIntercityCity.add(startCode + "," + endCode);

			// display the intercity routes
			int startIndex = intercityCityCode.indexOf(startCode);
			int endIndex = intercityCityCode.indexOf(endCode);
			Translation.translation(mLanguage,
					intercityCityName.get(startIndex),
					intercityCityNameEn.get(startIndex));
			Translation.translation(mLanguage,
					intercityCityName.get(endIndex),
					intercityCityNameEn.get(endIndex));

			ArrayList<RouteInfo> routeListAdaptor = new ArrayList<>();
			for (String route : routeList) {
				RouteInfo info = ReadBusInfoDB.getRouteInfo(route);
				if (info == null)
					continue;

				routeListAdaptor.add(info);
			}

			Collections.sort(routeListAdaptor, new Comparator<RouteInfo>() {
				@Override
				public int compare(RouteInfo lhs, RouteInfo rhs) {
					try {
						if (Config.cityId != null && Config.cityId.size() > 0 && DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
							int result = lhs.name.compareTo(rhs.name);
							if (result > 0)
								return 1;
							else if (result < 0)
								return -1;
							else
								if (lhs.longName != null && rhs.longName != null)
									return lhs.longName.compareTo(rhs.longName);
						}
					} catch (Exception ex) {
					}

					return sortRouteName(lhs, rhs);
				}
			});

			adapter = new AdaptorSearchRouteList(mContext, mActivity, routeListAdaptor, new HashSet<Integer>(), new HashSet<String>(), mLanguage, mFilterOutRoute);
			lvRouteList.setAdapter(adapter);

			lvRouteList.setOnItemClickListener(lvclickRouteList);
			lvRouteList.setOnItemLongClickListener(longClickRoute);
			lvRouteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvRouteList.setItemsCanFocus(true);
		} catch (Exception ex) {
		}
	}

	public void getSpecialStopName(HashSet<String> stopNameList, String stopName) {
		// 查詢特別站名<"台"="臺">
		try {
			if (stopName.contains("台")) {
				HashSet<String> specialStops = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), stopName.replace("台", "臺"), mFilterOutRoute);
				if (specialStops.size() > 0)
					stopNameList.addAll(specialStops);
			}

			if (stopName.contains("臺")) {
				HashSet<String> specialStops = ReadBusInfoDB.getPossibleStopName(Config.cityId.get(0), stopName.replace("臺", "台"), mFilterOutRoute);
				if (specialStops.size() > 0)
					stopNameList.addAll(specialStops);
			}
		} catch (Exception ex) {
		}
	}

	ListView lvSearchPlateNum;
	AdaptorNearStopSearchStop adaptorSearchPlateNum;
	Dialog dialogSearchPlateNum;
	String[] mPlateNumList;
	boolean skipOnChangePlateNum;
	TextView edPlateNum;

	public void showPlateNumList(String[] plateNumList) {
		try {
			mPlateNumList = plateNumList;
			if (plateNumList == null)
				mPlateNumList = new String[]{""};

			LayoutInflater inflater = mActivity.getLayoutInflater();
			View dialogContent = inflater.inflate(R.layout.adaptor_nearstopsearchstop, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);

			// Make window resizable
			Rect displayRectangle = new Rect();
			mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			dialogContent.setMinimumWidth((int) ((displayRectangle.width() * 1f)));
			dialogContent.setMinimumHeight((int) ((displayRectangle.height() * 1f)));
			builder.setView(dialogContent);

			// setup EditText
			edPlateNum = (EditText) dialogContent.findViewById(R.id.edAdaptorNearStopSearchStop);
			edPlateNum.setText("");
			edPlateNum.requestFocus();
			skipOnChangePlateNum = false;
			edPlateNum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						String text = edPlateNum.getText().toString();
						showPossiblePlateNum(text);
						return true;
					}
					return false;
				}
			});
			edPlateNum.addTextChangedListener(plateNumEditorChanged);
			edPlateNum.setHint(Translation.translation(mLanguage, "輸入車牌號碼", "Input Plate Num"));

			Button btnSearch = (Button) dialogContent.findViewById(R.id.btnAdaptorNearStopSearchStopOk);
			btnSearch.setText(Translation.translation(mLanguage, "搜尋", "Search"));
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialogSearchPlateNum.dismiss();
					String text = edPlateNum.getText().toString();
					if (text.isEmpty())
						return;

					writePlateNumQuery(text);
					new DownloadPlateNumLog(text).execute();
				}
			});

			Button btnSpeechRecognition = (Button) dialogContent.findViewById(R.id.btnAdaptorNearStopSearchStopSpeechRecognition);
			btnSpeechRecognition.setVisibility(View.GONE);

			Button btnCancel = (Button) dialogContent.findViewById(R.id.btnAdaptorNearStopSearchStopCancel);
			btnCancel.setText(Translation.translation(mLanguage, "取消", "Cancel"));
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialogSearchPlateNum.dismiss();
				}
			});

			String plateNumHistory = RecentFilterNearStopHint.readRecentMode(71);
			ArrayList<String> plateNumHistoryList = (plateNumHistory == null || plateNumHistory.isEmpty()) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(plateNumHistory.split("@")));
			adaptorSearchPlateNum = new AdaptorNearStopSearchStop(mActivity, mContext, plateNumHistoryList);
			lvSearchPlateNum = (ListView) dialogContent.findViewById(R.id.lvAdaptorNearStopSearch);
			lvSearchPlateNum.setAdapter(adaptorSearchPlateNum);
			lvSearchPlateNum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dialogSearchPlateNum.dismiss();
					String text = (String) adaptorSearchPlateNum.getItem(position);
					if (text.isEmpty())
						return;

					writePlateNumQuery(text);
					new DownloadPlateNumLog(text).execute();
				}
			});

			dialogSearchPlateNum = builder.show();

			// Make window resizable
			int displayWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.9);
			int displayHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.6);
			dialogSearchPlateNum.getWindow().setLayout(displayWidth, displayHeight);
		} catch (Exception ex) {
		}
	}

	public void showPossiblePlateNum(String regExp) {
		if (mPlateNumList == null) return;
		ArrayList<String> possible = new ArrayList<String>();
		if (!regExp.isEmpty())
			for (int i = 0; i < mPlateNumList.length; i++) {
				if (mPlateNumList[i].toLowerCase().contains(regExp.toLowerCase()))
					possible.add(mPlateNumList[i]);
			}

		Collections.sort(possible, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareTo(s2);
			}
		});

		adaptorSearchPlateNum.setData(possible);
		adaptorSearchPlateNum.notifyDataSetChanged();
	}

	public void writePlateNumQuery(String query) {
		try {
			// retrieve recent plate number queries
			String recentFromFile = RecentFilterNearStopHint.readRecentMode(71);
			StringBuilder builder = new StringBuilder();
			if (recentFromFile != null && !recentFromFile.isEmpty()) {
				if (recentFromFile.contains(query))
					return;

				builder.append(recentFromFile);
				builder.append("@");
			}
			builder.append(query);
			RecentFilterNearStopHint.writeRecentMode(builder.toString(), 71);
		} catch (Exception e) {
		}
	}

	TextWatcher plateNumEditorChanged;

	AdapterView.OnItemClickListener lvclickRouteList;

	AdapterView.OnItemLongClickListener longClickRoute;

	View.OnClickListener clickIntercityStart;

	View.OnClickListener clickIntercityEnd;

	View.OnClickListener clickExchange;

	View.OnClickListener clickSearch;

	AdapterView.OnItemClickListener lvClickSearchIntercity;
}
