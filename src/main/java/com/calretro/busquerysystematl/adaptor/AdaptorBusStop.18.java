package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

	Activity activity;
	ProgressDialog barProgressDialog;

	String mGoBack = null;
	HashMap<String, ArrayList<String>> mAllSchedule = null;

	HashMap<String, ArrayList<String>> mAllVehicleInfo = null;

	HashMap<String, String> mDirHasArrivalTime = null;
	HashMap<String, String> mHasStopSchedule = null;

	String stopScheduleDate = "";
	Dialog dialogArrivalTimeList;
	String mArrivalTimeListSpecificDirection = null;
	String mStopScheduleDialogRouteId;


	Context mContext;
	String mLanguage;


	private class DownloadAllScheduleTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {

			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);

		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			try {
				String weekDay = getWeekDay(stopScheduleDate);
				if (mStopScheduleDialogRouteId.startsWith("wil")) {
					GetWillingtonBusData wil = new GetWillingtonBusData();
					result = wil.downloadSchedule(mStopScheduleDialogRouteId, stopScheduleDate, "", 1);
				} else {

					String testdb = "";
					boolean isTestingMode = RecentMode.isTestingMode();
					if (isTestingMode) {
						testdb = "&testdb=1";
					}

					String tk = Pd.getTK();
					result = Cc.downloadHostMonsterInfo(Cc.dec(Cc.getSvr()
							+ Pd.getValue1(testdb) + "zz*getBusFrequency2"
							+ Pd.getValue2("o") + "?" + "routeid="
							+ URLEncoder.encode(mStopScheduleDialogRouteId) + "&weekday=" + weekDay + "&date="
							+ stopScheduleDate.replace("-", "") + "&version=2.0" + testdb + tk + "&specificversioninfo=1"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (java.lang.IllegalArgumentException e) {

			} catch (Exception e) {

			}

			if (result != null) {
				try {
					mAllVehicleInfo = new HashMap<String, ArrayList<String>>();
					mAllSchedule = new HashMap<String, ArrayList<String>>();
					mDirHasArrivalTime = new HashMap<String, String>();

					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);

						String direction = obj.get("d").toString();

						if (obj.has("a")) {
							JSONArray arrivalTime = obj.getJSONArray("a");
							ArrayList<String> arrivalTimeList = new ArrayList<String>();

							for (int j = 0; j < arrivalTime.length(); j++) {
								arrivalTimeList.add(arrivalTime.getString(j));
							}

							if (arrivalTimeList.size() > 0) {
								mAllSchedule.put(direction, arrivalTimeList);
							}
						}

						if (obj.has("v")) {
							JSONArray vehicleInfo = obj.getJSONArray("v");
							ArrayList<String> vehicleInfoList = new ArrayList<String>();

							for (int j = 0; j < vehicleInfo.length(); j++) {

								String[] s = vehicleInfo.getString(j).split("_");

								if (s.length >= 2) {
									vehicleInfoList.add(s[1]);
								} else {
									vehicleInfoList.add(vehicleInfo.getString(j));
								}
							}

							mAllVehicleInfo.put(direction, vehicleInfoList);
						}

						if (obj.has("h")) {

							int hasSchedule = obj.getInt("h");

							if (hasSchedule > 0)
								mDirHasArrivalTime.put(direction, "" + hasSchedule);
						}
					}

					try {
						if (dialogArrivalTimeList != null)
							dialogArrivalTimeList.dismiss();
					} catch (Exception e) {

					}

					prepareToShowArrivalTimeList(mArrivalTimeListSpecificDirection);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
    
    
	private class GetStopScheduleTask extends AsyncTask<Void, Void, Boolean> {

		String mStopSchedule = "";
		StopInfo mStopInfo;

		public GetStopScheduleTask(ViewHolder holder) {
			mStopInfo = holder.item;
		}

		@Override
		protected void onPreExecute() {

			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {

					int smallestSequenceNo = 10000;
					ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);

					if (stopInfoList != null) {
						for (StopInfo stopInfo : stopInfoList) {
							if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo < smallestSequenceNo) {
								smallestSequenceNo = stopInfo.sequenceNo;
							}
						}

						int currentStopSequenceNo = mStopInfo.sequenceNo;

						if (mStopInfo.goBack.equals("1")) {
							// count return-direction stops from the lowest return-direction sequence no
							if (currentStopSequenceNo >= smallestSequenceNo) {
								currentStopSequenceNo = currentStopSequenceNo - smallestSequenceNo + 1;
							}
						}

						mStopSchedule = Cc.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack,
								mStopInfo.stopId, currentStopSequenceNo, smallestSequenceNo, Config.pName);
					}
				}
			} catch (Exception e) {

			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean arrivalTime) {

			try {
				if (barProgressDialog != null && barProgressDialog.isShowing()) {
					barProgressDialog.dismiss();
				}
			} catch (java.lang.IllegalArgumentException e) {

			} catch (Exception e) {

			}

			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View view = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedulehorizontal, null);
				builder.setView(view);
				TextView tvStopSchedule = (TextView) view.findViewById(R.id.tvAdaptorStopScheduleContent);
				tvStopSchedule.setMovementMethod(LinkMovementMethod.getInstance());

				mStopSchedule = mStopSchedule.replace("Timetables",
						Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));
				tvStopSchedule.setText(Html.fromHtml(mStopSchedule));
				
				View titleView = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
				
				LinearLayout layoutCustomDialogTitle = (LinearLayout) titleView
						.findViewById(R.id.layoutCustomDialogTitle);
				layoutCustomDialogTitle.setBackgroundColor(Config.getTitleColor(mContext));
				
				TextView tvCustomTitle = (TextView) titleView
						.findViewById(R.id.tvCustomTitle);
				
				tvCustomTitle.setText(mStopInfo.name());
				
				builder.setCustomTitle(titleView);
				
				dialogArrivalTimeList = builder.show();

				tvCustomTitle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogArrivalTimeList.dismiss();
					}
				});

			} catch (Exception e) {
				return;
			}

		}

	}

}
