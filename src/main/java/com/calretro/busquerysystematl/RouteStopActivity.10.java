package com.calretro.busquerysystematl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity {

	public Context mContext;
	public String mRouteId;
	String mLanguage;
	boolean bShowedOtherAlert = false;
	Date lastShowHorizontalAlertMessageTime = null;
	public HashMap<String, ArrayList<String>> mDirArrivalTime = null;
	public HashMap<String, String> mStaticSchedule = null;
	Dialog dialogHint;
	boolean bShowTravelTime = false;

	public void showNextBusAlertMessage() {
		try {
			if (!PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId))
				return;
			String recentMode = RecentFilterNearStopHint.readRecentMode(3);
			if (recentMode != null)
				return;
			// only show one alert
			if (bShowedOtherAlert)
				return;
			bShowedOtherAlert = true;

			AlertDialog.Builder builderHint = new AlertDialog.Builder(mContext);
			LayoutInflater factoryHint = getLayoutInflater();
			builderHint.setCancelable(false);
			View viewHint = factoryHint.inflate(R.layout.adaptor_confirmdialog, null);
			builderHint.setView(viewHint);
			TextView tvHintText = (TextView) viewHint.findViewById(R.id.tvAdaptorConfirmText);

			tvHintText.setText(Translation.translation(mLanguage,
					"下下一班車到站資訊是用電腦演算法推算得到，有一定的參考性也有一定的誤差(例如:3-5分鐘)，請參考使用！",
					"Next next bus arrival time prediction is estimated by computer algorithm. There exists errors (3-5min) with actual arrival time"));
			CheckBox btnShowNextNextBusArrivalTimeHint = (CheckBox) viewHint
					.findViewById(R.id.cbAdaptorConfigm);
			btnShowNextNextBusArrivalTimeHint.setVisibility(View.GONE);
			Button btnShowNextNextBusAlert = (Button) viewHint.findViewById(R.id.btnAdaptorConfirm);
			btnShowNextNextBusAlert.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btnShowNextNextBusAlert.setTag(btnShowNextNextBusArrivalTimeHint);
			btnShowNextNextBusArrivalTimeHint.setChecked(true);
			btnShowNextNextBusAlert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Check if the CheckBox associated with this Button is checked
					CheckBox associatedCheckBox = (CheckBox) v.getTag();
					if (associatedCheckBox.isChecked()) {
						RecentFilterNearStopHint.writeRecentMode("1", 3);
					}
					dialogHint.dismiss();
				}
			});
			RecentFilterNearStopHint.writeRecentMode("1", 3);

			View titleView = this.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView title = ((TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain));

			title.setText(Translation.translation(mLanguage, "溫馨小提示 - 下下一班車", "A little hint"));

			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
			builderHint.setCustomTitle(titleView);
			dialogHint = builderHint.show();
		} catch (Exception ex) {
		}
	}

	public String findFullStopId(ArrayList<StopInfo> stopInfoList, String stopId_) {
		try {
			for (StopInfo si : stopInfoList) {
				if (si.stopId.startsWith(stopId_))
					return si.stopId;
			}
		} catch (Exception ex) {
		}
		return stopId_;
	}

	public void parseSchedule(JSONArray trips) {
		if (trips == null)
			return;

		try {
			ArrayList<StopInfo> stopInfoList = null;
			String cityPrefix;

			stopInfoList = ReadStopInfo.getStopInfoByRouteId(this.mRouteId);
			cityPrefix = this.mRouteId.substring(0, 3);

			mStaticSchedule = new HashMap<String, String>();
			for (int i = 0; i < trips.length(); ++i) {
				JSONObject trip = trips.getJSONObject(i);
				JSONArray stops;
				String route;

				route = trip.getString("r");

				if (!route.equals(this.mRouteId))
					continue;

				trip.get("d").toString(); // day
				stops = trip.getJSONArray("s");

				for (int j = 0; j < stops.length(); ++j) {
					JSONObject stopInfo = stops.getJSONObject(j);
					try {
						String seqNo = stopInfo.getString("i");
						String arrivalTime = stopInfo.getString("t");

						// normalize stopId to align with direction
						String stopId = findFullStopId(stopInfoList, cityPrefix + seqNo + "_");

						this.mStaticSchedule.put(stopId, arrivalTime);
					} catch (Exception ex) {
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	public void fillStaticSchedule(ArrayList<StopInfo> stopList) {
		try {
			if (this.mStaticSchedule == null)
				return;

			String dirs[] = new String[] { "0", "1" };

			for (int i = 0; i < dirs.length; ++i) {
				String dir = dirs[i];
				boolean bToUseStaticSchedule = true;

				for (int j = 0; j < stopList.size(); ++j) {
					StopInfo stopInfo = stopList.get(j);

					if (!stopInfo.goBack.equals(dir))
						continue;

					boolean bStopFill = false;
					if (stopInfo.estimateTime >= 0)
						bStopFill = true;

					// in first stop of the direction
					if (bToUseStaticSchedule) {
						bToUseStaticSchedule = false;

						if (stopInfo.estimateTime == -98) {
							String arrivalTime = this.mStaticSchedule.get(stopInfo.stopId);

							if (!arrivalTime.equals(stopInfo.platform))
								bStopFill = true;

						} else if (this.mDirArrivalTime != null && this.mDirArrivalTime.containsKey(dir)) {
							if (stopInfo.estimateTime != -1)
								bStopFill = true;
						}
					}

					if (bStopFill)
						break;

					// -98 marks a time taken from the static schedule, kept in platform
					if (stopInfo.estimateTime == -1) {
						String arrivalTime = this.mStaticSchedule.get(stopInfo.stopId);

						if (arrivalTime != null) {
							stopInfo.estimateTime = -98;
							stopInfo.platform = arrivalTime;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	public boolean isSupportedTravelTimeRoute(String routeId) {
		try {
			String cityPrefix = routeId.substring(0, 3);

			return cityPrefix.equals("tch") ||
					cityPrefix.equals("tao") ||
					cityPrefix.equals("kin") ||
					cityPrefix.equals("ksn") ||
					cityPrefix.equals("int") ||
					cityPrefix.equals("kee") ||
					cityPrefix.equals("yil") ||
					cityPrefix.equals("hua") ||
					cityPrefix.equals("tai") ||
					cityPrefix.equals("pin") ||
					cityPrefix.equals("pen") ||
					cityPrefix.equals("len") ||
					cityPrefix.equals("tpe") ||
					cityPrefix.equals("ntp") ||
					cityPrefix.equals("htp") ||
					cityPrefix.equals("chc") ||
					cityPrefix.equals("cyc") ||
					cityPrefix.equals("mia") ||
					cityPrefix.equals("yun") ||
					cityPrefix.equals("cyi") ||
					cityPrefix.equals("tan") ||
					cityPrefix.equals("int") ||
					cityPrefix.equals("hsn") ||
					cityPrefix.equals("hsc") ||
					cityPrefix.equals("nan");

		} catch (Exception ex) {
		}
		return false;
	}

	public String getArrivalTimeStamp() {
		String timeStamp = "";
		try {
			if (this.mDirArrivalTime == null)
				return timeStamp;

			Date date = new Date();
			String curTimeStamp = String.format("%02d", date.getHours()) + ":"
					+ String.format("%02d", date.getMinutes());

			// per direction, append the first arrival time not earlier than now
			String dirs[] = new String[] { "0", "1" };
			for (int i = 0; i < dirs.length; ++i) {
				String dir = dirs[i];
				if (this.mDirArrivalTime.get(dir) == null)
					continue;
				for (String tme : this.mDirArrivalTime.get(dir)) {
					if (tme.compareTo(curTimeStamp) < 0)
						continue;
					timeStamp += dir + "_" + tme;
					break;
				}
			}
		} catch (Exception ex) {
		}
		return timeStamp;
	}

	public void showTravelTimeAlertMessage() {
		try {
			if (!this.bShowTravelTime)
				return;

			// already show travel time
			String recentMode = RecentFilterNearStopHint.readRecentMode(5);
			if (recentMode != null)
				return;
			// only show one alert
			if (bShowedOtherAlert)
				return;
			bShowedOtherAlert = true;

			AlertDialog.Builder builderHint = new AlertDialog.Builder(mContext);
			LayoutInflater factoryHint = getLayoutInflater();
			builderHint.setCancelable(false);
			View viewHint = factoryHint.inflate(R.layout.adaptor_confirmdialog, null);
			builderHint.setView(viewHint);
			TextView tvHintText = (TextView) viewHint.findViewById(R.id.tvAdaptorConfirmText);

			tvHintText.setText(Translation.translation(mLanguage,
					"您可以再點選要上車的站名當做行車時間的起始站！", "Click on stop name to set starting stop."));
			CheckBox btnShowNextNextBusArrivalTimeHint = (CheckBox) viewHint
					.findViewById(R.id.cbAdaptorConfigm);
			btnShowNextNextBusArrivalTimeHint.setVisibility(View.GONE);
			Button btnShowNextNextBusAlert = (Button) viewHint.findViewById(R.id.btnAdaptorConfirm);
			btnShowNextNextBusAlert.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btnShowNextNextBusAlert.setTag(btnShowNextNextBusArrivalTimeHint);
			btnShowNextNextBusArrivalTimeHint.setChecked(true);
			btnShowNextNextBusAlert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Check if the CheckBox associated with this Button is checked
					CheckBox associatedCheckBox = (CheckBox) v.getTag();
					if (associatedCheckBox.isChecked()) {
						RecentFilterNearStopHint.writeRecentMode("1", 5);
					}
					dialogHint.dismiss();
				}
			});
			RecentFilterNearStopHint.writeRecentMode("1", 5);

			View titleView = this.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView title = ((TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain));

			title.setText(Translation.translation(mLanguage, "溫馨小提示", "A little hint"));

			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
			builderHint.setCustomTitle(titleView);
			dialogHint = builderHint.show();
		} catch (Exception ex) {
		}
	}

	public void showArrivalTimePredictionAlertMessage() {
		try {
			// already show arrival time prediction hint
			String recentMode = RecentFilterNearStopHint.readRecentMode(12);
			if (recentMode != null)
				return;
			// only show one alert
			if (bShowedOtherAlert)
				return;
			bShowedOtherAlert = true;

			AlertDialog.Builder builderHint = new AlertDialog.Builder(mContext);
			LayoutInflater factoryHint = getLayoutInflater();
			builderHint.setCancelable(false);
			View viewHint = factoryHint.inflate(R.layout.adaptor_confirmdialog, null);
			builderHint.setView(viewHint);
			TextView tvHintText = (TextView) viewHint.findViewById(R.id.tvAdaptorConfirmText);

			tvHintText.setText(Translation.translation(mLanguage,
					"本路線(含九巴/龍運巴士/城巴/新大嶼山巴士/大部份專線小巴/港鐵巴士/港鐵/輕鐵)提供預估到站時間資訊，點選站牌名即可查詢，預估到站時間是依據開放資料來源提供的訊息，實際抵站時間會受交通情況影響，請提早到巴士站候車。",
					"This route provides arrival time prediction. Click on stop name to query arrival time. The information is based on open-source server. There exists errors (3-5min) with actual bus arrival time"));
			CheckBox btnShowNextNextBusArrivalTimeHint = (CheckBox) viewHint
					.findViewById(R.id.cbAdaptorConfigm);
			btnShowNextNextBusArrivalTimeHint.setVisibility(View.GONE);
			Button btnShowNextNextBusAlert = (Button) viewHint.findViewById(R.id.btnAdaptorConfirm);
			btnShowNextNextBusAlert.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btnShowNextNextBusAlert.setTag(btnShowNextNextBusArrivalTimeHint);
			btnShowNextNextBusArrivalTimeHint.setChecked(true);
			btnShowNextNextBusAlert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Check if the CheckBox associated with this Button is checked
					CheckBox associatedCheckBox = (CheckBox) v.getTag();
					if (associatedCheckBox.isChecked()) {
						RecentFilterNearStopHint.writeRecentMode("1", 12);
					}
					dialogHint.dismiss();
				}
			});
			RecentFilterNearStopHint.writeRecentMode("1", 12);

			View titleView = this.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView title = ((TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain));

			title.setText(Translation.translation(mLanguage, "溫馨小提示 - 點選站牌名稱", "A little hint - Click Stop Name"));

			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
			builderHint.setCustomTitle(titleView);
			dialogHint = builderHint.show();
		} catch (Exception ex) {
		}
	}

	boolean bShowedClickPlateNumHint = true;

	public void showClickPlateNumAlertMessage(String plateNum) {
		try {
			boolean bShowHint = false;
			if (bShowedClickPlateNumHint)
				return;
			if (!bShowedOtherAlert)
				bShowHint = true;
			else if (lastShowHorizontalAlertMessageTime != null) {
				Date curDate = new Date();
				long delayMS = curDate.getTime() - lastShowHorizontalAlertMessageTime.getTime();
				if (delayMS >= 5000)
					bShowHint = true;
			}
			if (bShowHint)
				;
			else
				return;
			bShowedOtherAlert = true;

			AlertDialog.Builder builderHint = new AlertDialog.Builder(mContext);
			LayoutInflater factoryHint = getLayoutInflater();
			builderHint.setCancelable(false);
			View viewHint = factoryHint.inflate(R.layout.adaptor_confirmdialog, null);
			builderHint.setView(viewHint);

			String hintPlateNum = "<span style=\"background-color:#ef4444;\">" + // #red
					"<font color=\"#ffffff\"><small>" + plateNum + "</small></font>" +
					"</span>";

			try {
				if (Build.VERSION.SDK_INT < 24) {
					hintPlateNum = "<font color=\"#ff0000\">" + "<small>" + plateNum + "</small></font>";
				}
			} catch (Exception exx) {
			}
			TextView tvHintText = (TextView) viewHint.findViewById(R.id.tvAdaptorConfirmText);

			if (PrepareDataHelper.isSupportTripTravelTime(mRouteId)) {
				tvHintText.setText(Html.fromHtml(Translation.translation(mLanguage,
						"出現車牌號碼時(例如:" + hintPlateNum + ")，<font color=\"#0000ff\">點車牌號碼</font>可看這輛公車的<font color=\"#0000ff\">全程各站</font>即時到站時間預測，幫您預估從<font color=\"#0000ff\">上車到下車要花多久時間</font>，也可<font color=\"#0000ff\">追蹤公車動態位置</font>。",
						"Click on the vehicle icon will show <font color=\"#ff0000\">full trip arrival predictions</font> for this bus. You can also <font color=\"#ff0000\">track the bus</font> in background.")));
			} else if (mRouteId.startsWith("hkm") || DownloadEstimateTime.isSupportedGFTSCity(mRouteId) || mRouteId.startsWith("nyc")
					|| mRouteId.startsWith("lon") || mRouteId.startsWith("cta")) {
				tvHintText.setText(Html.fromHtml(Translation.translation(mLanguage,
						"出現車牌號碼時(例如:" + hintPlateNum + ")，<font color=\"#0000ff\">點車牌號碼</font>可追蹤公車行進軌跡。",
						"When you see the bus number (Ex: " + hintPlateNum + "), click on it for <font color=\"#ff0000\">tracking the bus</font>.")));
			} else {
				tvHintText.setText(Html.fromHtml(Translation.translation(mLanguage,
						"出現車牌號碼時(例如:" + hintPlateNum + ")，<font color=\"#0000ff\">點車牌號碼</font>可看這輛公車的行車記錄，含當天已行駛記錄及<font color=\"#0000ff\">全程各站</font>即時到站時間預測，幫您預估從<font color=\"#0000ff\">上車到下車要花多久時間</font>，也可<font color=\"#0000ff\">追蹤公車動態位置</font>。",
						"Click on the vehicle no will show the bus driving log and next predictions for <font color=\"#ff0000\">all stop arrival time</font>. There exists errors (3-5min) with actual bus arrival time")));
			}

			try {
				if (Config.notificationHintPicture != null) {
					String hintPicPath = PrepareDataFacade.getNotificationHintPicPath(
							Config.getNotificationHintPicture("platenum"), mLanguage);
					if (hintPicPath != null) {
						LinearLayout myLayout = viewHint.findViewById(R.id.llConfirmDialogWebView);
						myLayout.setVisibility(View.VISIBLE);
						WebView wvConfirmDialog = viewHint.findViewById(R.id.wvConfirmDialog);
						ShowDetailInfo.showWebView(wvConfirmDialog, hintPicPath);
					}
				}
			} catch (Exception exxx) {
			}

			CheckBox btnShowNextNextBusArrivalTimeHint = (CheckBox) viewHint
					.findViewById(R.id.cbAdaptorConfigm);
			btnShowNextNextBusArrivalTimeHint.setVisibility(View.GONE);
			Button btnShowNextNextBusAlert = (Button) viewHint.findViewById(R.id.btnAdaptorConfirm);
			btnShowNextNextBusAlert.setText(Translation.translation(mLanguage, "知道了", "OK"));
			btnShowNextNextBusAlert.setTag(btnShowNextNextBusArrivalTimeHint);
			btnShowNextNextBusArrivalTimeHint.setChecked(true);
			btnShowNextNextBusAlert.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Check if the CheckBox associated with this Button is checked
					CheckBox associatedCheckBox = (CheckBox) v.getTag();
					if (associatedCheckBox.isChecked()) {
						RecentFilterNearStopHint.writeRecentMode("1", 7);
					}
					dialogHint.dismiss();
				}
			});
			RecentFilterNearStopHint.writeRecentMode("1", 7);
			bShowedClickPlateNumHint = true;

			View titleView = this.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView title = ((TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain));

			title.setText(Translation.translation(mLanguage, "溫馨小提示 - 點選車牌號碼", "A little hint - Click Number Plate"));

			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
			builderHint.setCustomTitle(titleView);
			dialogHint = builderHint.show();
		} catch (Exception ex) {
		}
	}

}
