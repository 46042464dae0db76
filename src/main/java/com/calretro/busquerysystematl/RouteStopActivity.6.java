package com.calretro.busquerysystematl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentShowNextBus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity {

	String mLanguage;
	public String mRouteId;
	public Activity mActivity;
	public Context mContext;

	int refreshTimerCount = 0;
	int refreshTimer;
	Timer timer1 = null;
	Timer timer2 = null;
	Timer timer3 = null;
	Timer timer4 = null;

	public class timerRefresh extends TimerTask {
		public void run() {
			try {
				refreshHandler.obtainMessage(1).sendToTarget();
			} catch (Exception ee) {

			}
		}
	}

	public class timerUpdateMsg extends TimerTask {
		public void run() {
			refreshMsgHandler.obtainMessage(1).sendToTarget();
		}
	}

	Button btnRouteStopToDestination;
	Button btnRouteStopToDeparture;
	TextView tvRouteStopDirection;

	private boolean mHasNextBus = false;
	View.OnClickListener clickNextBus;
	DialogInterface.OnDismissListener onAddFavoriteStopDismiss;

	public class timerDownloadCarPos extends TimerTask {
		public void run() {
			try {
				HashMap<String, HashSet<String>> temp = getBusNearStopInfo();
				boolean same = false;
				if (mBusNearStopInfo != null && temp != null) {
					if (mBusNearStopInfo.toString().equals(temp.toString())) {
						same = true;
					}
				}

				// only refresh the adaptor when the nearby bus info changed
				if (!same) {
					mBusNearStopInfo = temp;
					refreshUpdateAdapterHandler.obtainMessage(1).sendToTarget();
				}

			} catch (Exception ee) {

			}
		}
	}

	int mGoBack = 0;

	@SuppressWarnings("unchecked")
	public static HashMap<String, Integer> setTravelTime(
			ArrayList<StopInfo> stops, JSONArray array,
			HashMap<String, String> direction_start_time) {

		HashMap<String, Integer> tempList = new HashMap<String, Integer>();
		if (array == null) {
			return tempList;
		}

		try {
			String route_id = "";
			String startTime = "";
			ArrayList<String> directions = new ArrayList<String>();

			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				route_id = obj.getString("r");
				String direction = obj.get("d").toString();
				JSONArray sp = obj.getJSONArray("s");
				if (sp != null && sp.length() > 0)
					directions.add(direction);
			}

			int tz = 8;
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String direction = obj.get("d").toString();
				JSONArray sp = obj.getJSONArray("s");

				if (obj.has("tz")) {
					tz = Integer.parseInt(obj.get("tz").toString());
				}

				HashSet<String> t = new HashSet<String>();

				for (int j = 0; j < sp.length(); j++) {
					try {
						obj = sp.getJSONObject(j);
						String s = obj.get("s").toString();
						String i2 = obj.getString("i");

						if (route_id.startsWith("nyc")) {
							i2 = "MTA_" + i2;
						}

						String t2 = obj.getString("t");

						StopInfo sInfo = getFullStopInfo(stops, directions,
								direction, i2);

						if (sInfo == null)
							continue;

						if (t.contains(sInfo.stopId)) {
							continue;
						} else {
							t.add(sInfo.stopId);
						}

						if (direction_start_time != null
								&& direction_start_time.get(direction) != null) {
							startTime = direction_start_time.get(direction);
						} else if (s.equals("1") || startTime.isEmpty()) {
							startTime = t2;
						}

						if (startTime.isEmpty())
							continue;

						int diffMinute = ShowDetailInfo.diffHHMM(startTime, t2)
								/ 60;
						tempList.put(sInfo.stopId, diffMinute);
					} catch (Exception ee) {

					}
				}

				t.clear();
			}

			// save result timezone to the map
			tempList.put("timezone", tz);
		} catch (Exception ee) {

		}

		return tempList;
	}

	public void showNextBusButton() {
		try {
			LinearLayout llNextBusRoot = (LinearLayout) findViewById(R.id.llRouteStopNextBusRoot);
			LinearLayout llNextBusNormal = (LinearLayout) findViewById(R.id.llRouteStopNextBus);
			Button btnNextBus = (Button) findViewById(R.id.btnRouteStopNextBus);
			if (mHasNextBus) {
				llNextBusNormal.setVisibility(View.VISIBLE);
				llNextBusRoot.setVisibility(View.VISIBLE);
				if (com.calretro.busquerysystematl.recentinfo.RecentShowNextBus
						.bShowNextBus()) {
					btnNextBus.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.checkbox24checked, 0, 0, 0);
					showNextBusAlertMessage();
				} else {
					btnNextBus.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.checkbox24, 0, 0, 0);
				}
				btnNextBus.setText(Translation.translation(mLanguage, "顯示下下一班", "Show Next2 Bus"));
				btnNextBus.setOnClickListener(clickNextBus);
			} else {
				llNextBusNormal.setVisibility(View.GONE);
			}
		} catch (Exception ee) {

		}

	}

	public void showDirectionText() {
		if (mRouteId != null) {
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
			if (routeInfo != null && routeInfo.longName != null
					&& !routeInfo.longName.isEmpty()
					&& !routeInfo.longName.equals("-")) {

				tvRouteStopDirection.setVisibility(View.VISIBLE);
				if (mGoBack == 0) {
					tvRouteStopDirection.setText(Translation.translation("往")
							+ " " + routeInfo.destination);
				} else {
					tvRouteStopDirection.setText(Translation.translation("往")
							+ " " + routeInfo.departure);
				}

			}
		}
	}

	@SuppressWarnings("deprecation")
	public void showRouteDestinationDeparture(ArrayList<StopInfo> list1) {
		if (mRouteId.startsWith("lot")
				|| PrepareDataHelper.isLOSGroupCity(mRouteId)) {
			btnRouteStopToDestination.setVisibility(View.GONE);
			btnRouteStopToDeparture.setVisibility(View.GONE);
			return;
		}

		FontFace.setFont(mLanguage, mContext, btnRouteStopToDestination);
		FontFace.setFont(mLanguage, mContext, btnRouteStopToDeparture);

		if (list1.size() > 0) {

			int directionZeroCount = 0;
			int directionOneCount = 0;
			for (int i = 0; i < list1.size(); i++) {
				if (list1.get(i).goBack.equals("0")) {
					directionZeroCount = directionZeroCount + 1;
				}
				if (list1.get(i).goBack.equals("1")) {
					directionOneCount = directionOneCount + 1;
				}
			}

			String dest = "";
			String depa = "";
			String routeId = list1.get(0).routeId;
			if (routeId.startsWith("lon")) {
				if (directionZeroCount > 0) {
					dest = list1.get(directionZeroCount - 1).name();
				}
				if (directionOneCount > 0) {
					depa = list1.get(list1.size() - 1).name();
				}

				if (dest.isEmpty() || directionZeroCount == 0) {
					btnRouteStopToDestination.setVisibility(View.INVISIBLE);
				} else {
					btnRouteStopToDestination.setText(Translation
							.translation("往") + " " + dest);
				}

				if (depa.isEmpty() || directionOneCount == 0) {
					btnRouteStopToDeparture.setVisibility(View.INVISIBLE);
				} else {
					btnRouteStopToDeparture.setText(Translation
							.translation("往") + " " + depa);
				}
			} else {
				RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
				if (routeInfo != null) {
					if (routeInfo.routeId.startsWith("smr")) {
						if (directionZeroCount > 0) {
							btnRouteStopToDestination
									.setText(Translation.translation("往")
											+ " " + routeInfo.destination.replaceAll("##.*", ""));
						} else {
							btnRouteStopToDestination
									.setVisibility(View.INVISIBLE);
						}
						if (directionOneCount > 0) {
							btnRouteStopToDeparture
									.setText(Translation.translation("往")
											+ " " + routeInfo.departure.replaceAll("##.*", ""));
						} else {
							btnRouteStopToDeparture
									.setVisibility(View.INVISIBLE);
						}
					} else {
						if (routeInfo.destination.isEmpty()
								|| directionZeroCount == 0) {
							btnRouteStopToDestination
									.setVisibility(View.INVISIBLE);
						} else {
							btnRouteStopToDestination
									.setText(Translation.translation("往")
											+ " " + routeInfo.destination);
						}

						if (routeInfo.departure.isEmpty()
								|| directionOneCount == 0) {
							btnRouteStopToDeparture
									.setVisibility(View.INVISIBLE);
						} else {
							btnRouteStopToDeparture
									.setText(Translation.translation("往")
											+ " " + routeInfo.departure);
						}
					}
				}
			}

			// English, small font or GTFS cities use the small text size, others the subhead size.
			if (mLanguage.toLowerCase().contains("en") || Config.bDisplaySmallFont || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
				btnRouteStopToDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
				btnRouteStopToDeparture.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			} else {
				btnRouteStopToDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
				btnRouteStopToDeparture.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
			}
			
			// both directions present: show direction icons
			if (directionOneCount>0 && directionZeroCount>0 && mLanguage.toLowerCase().contains("zh")){
				btnRouteStopToDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smallbusgo, 0, 0, 0);
				btnRouteStopToDeparture.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.smallbusback, 0);
			}

			try {
				if (mGoBack == 0) {
					btnRouteStopToDestination.setTextColor(Color.parseColor("#ffff88"));
					btnRouteStopToDeparture.setTextColor(Color.parseColor("#ffffff"));
				}
				if (mGoBack == 1) {
					btnRouteStopToDestination.setTextColor(Color.parseColor("#ffffff"));
					btnRouteStopToDeparture.setTextColor(Color.parseColor("#ffff88"));
				}
			} catch (Exception ee) {

			}

		}

	}

	@SuppressWarnings("deprecation")
	public void showRouteDestinationDepartureBtnBackground(int btn) {
		Drawable background0 = getResources().getDrawable(R.drawable.roundcornerforbusdirection);
		Drawable background1 = getResources().getDrawable(R.drawable.roundcornerforbusdirection);
		if (btn == 0) {
			btnRouteStopToDestination.setBackgroundDrawable(background0);
			btnRouteStopToDeparture.setBackgroundDrawable(background1);
		} else {
			btnRouteStopToDestination.setBackgroundDrawable(background1);
			btnRouteStopToDeparture.setBackgroundDrawable(background0);
		}
	}

	public void clickStop(AdaptorBusStop adaptor, View view, StopInfo data) {
		if (adaptor != null) {
			adaptor.clickStop(view, data);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(Translation.translation(mLanguage, "常用站牌",
				"Favorite Stop"));
		menu.setHeaderIcon(R.drawable.favorite48);
		menu.clearHeader();

		super.onCreateContextMenu(menu, view, menuInfo);

		if (view.getId() == R.id.lvRouteStopDetaiInfo) {

			MenuInflater inflater = getMenuInflater();

			if (mLanguage.equals("En")) {
				inflater.inflate(R.menu.arrivalbusadditemmenuen, menu);
			} else {
				inflater.inflate(R.menu.arrivalbusadditemmenu, menu);
			}

			try {
				// "remove" is only shown for stops already in the favorites
				MenuItem miBusStopRemove = (MenuItem) menu
						.findItem(R.id.arrivalbusitemmenu_remove2);
				if (miBusStopRemove != null) {

					HashMap cF = com.calretro.busquerysystematl.recentinfo.FavoriteStop
							.readFavoriteStop();

					AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) menuInfo;
					StopInfo s = (StopInfo) chooseAdaptor().getItem(
							info1.position);

					boolean bFind = true;
					if (cF.keySet().contains(s.stopId + ":" + s.routeId)) {

					} else {
						bFind = false;
					}

					if (bFind) {
						miBusStopRemove.setVisible(true);
					} else {
						miBusStopRemove.setVisible(false);
					}

				}
				MenuItem miNearbyBusPosition = menu
						.findItem(R.id.arrivalbusitemmenu_nearbybusposition);
				if (miNearbyBusPosition != null) {
					try {

						AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) menuInfo;
						StopInfo s = (StopInfo) chooseAdaptor().getItem(
								info1.position);

						boolean bSupportRealTime = false;

						if (s.routeId.startsWith("ttc")
								|| s.routeId.startsWith("lon")
								|| s.routeId.startsWith("nyc")
								|| s.routeId.startsWith("cta")
								|| (DownloadEstimateTime
										.isSupportedGFTSCity(s.routeId) && PrepareDataHelper
										.isSupportGTFSRTTripTravelTime(s.routeId))) {
							bSupportRealTime = true;
						}

						// Hong Kong routes with whole-route realtime data also show bus positions.
						if (PrepareDataFacade.isHKRealtimeWholeRoute(s.routeId)) {
							bSupportRealTime = true;
						}

						if (!bSupportRealTime && !isTaiwanCity(mRouteId)) {
							miNearbyBusPosition.setVisible(false);
						} else {
							miNearbyBusPosition.setVisible(true);
						}

					} catch (Exception ee) {

					}
				}

				MenuItem miArrivalNotification = (MenuItem) menu
						.findItem(R.id.arrivalbusitemmenu_arrivalnotification);
				if (miArrivalNotification != null && !Config.isSupportBusService(mContext)) {
					miArrivalNotification.setVisible(false);
				} else if (Config.cityId.get(0).equals("hkb")) {
					miArrivalNotification.setTitle(Translation
							.translation(mLanguage, "巴士到站提醒",
									"Bus Arrival Notification"));
				}

				RecentFilterNearStopHint.writeRecentMode("10000", 58);
				ArrivalTimeActivity.setUnicodeMenuTitle(menu);
			} catch (Exception ee) {

			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {

		case R.id.arrivalbusitemmenu_add:
			StopInfo sF = (StopInfo) chooseAdaptor().getItem(info.position);
			if (sF != null) {
				new SelectFavoriteStopFolder().showFavoriteStopFolder(mActivity,
						mContext, mLanguage, sF.stopId + ":" + sF.routeId,
						sF.stopLocationId, onAddFavoriteStopDismiss);
			}

			return true;
		case R.id.arrivalbusitemmenu_remove2:
			AdaptorBusStop adaptor = chooseAdaptor();
			sF = (StopInfo) adaptor.getItem(info.position);

			if (sF != null) {
				HashMap cF = com.calretro.busquerysystematl.recentinfo.FavoriteStop
						.readFavoriteStop();
				if (cF != null && cF.keySet().contains(sF.stopId + ":" + sF.routeId)) {
					com.calretro.busquerysystematl.recentinfo.FavoriteStop
							.remove(sF.stopId + ":" + sF.routeId);
					FavoriteStop.updateFavoriteStopWidget(mContext);
					adaptor.readFavoriteStop();
					adaptor.notifyDataSetChanged();
				}
			}

			return true;

		case R.id.arrivalbusitemmenu_nearbystop: {

			try {
				AdaptorBusStop adaptor_busstop = chooseAdaptor();
				StopInfo s = (StopInfo) adaptor_busstop.getItem(info.position);
				AdaptorBusStop.showOneStop(mContext, mLanguage, s);
			} catch (Exception ee) {

			}
			return true;
		}

		case R.id.arrivalbusitemmenu_sharestopinfo: {
			try {
				AdaptorBusStop adaptor_busstop = chooseAdaptor();
				StopInfo s = (StopInfo) adaptor_busstop.getItem(info.position);
				ShowDetailInfo.doShareStopInfo(mContext, s, mLanguage);
			} catch (Exception ee) {

			}

			return true;
		}

		case R.id.arrivalbusitemmenu_stopschedule:

			StopInfo schedule = (StopInfo) chooseAdaptor().getItem(info.position);
			if (schedule != null) {
				new OnStopSchedule(mActivity, mContext, mLanguage).viewStopSchedule(schedule);
			}

			return true;

		case R.id.arrivalbusitemmenu_nearbybusposition:

			try {

				AdaptorBusStop adaptor2 = chooseAdaptor();
				StopInfo s = (StopInfo) adaptor2.getItem(info.position);
				String routeId = mRouteId;

				new DownloadBusLocationInfo(routeId, s).execute();

			} catch (Exception ee) {

			}

			return true;

		case R.id.arrivalbusitemmenu_arrivalnotification: {

			try {
				AdaptorBusStop adaptor2 = chooseAdaptor();
				StopInfo s = (StopInfo) adaptor2.getItem(info.position);
				adaptor2.setupArrivalNotification(s);
			} catch (Exception ee) {

			}

			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	public void cancelTimer(){
		try {
			refreshTimer = Config.RefreshTime;
			if (timer1 != null) {
				timer1.cancel();
			}
			if (timer2 != null) {
				timer2.cancel();
			}
			if (timer3 != null) {
				timer3.cancel();
			}
			if (timer4 != null) {
				timer4.cancel();
			}
			timer1 = null;
			timer2 = null;
			timer3 = null;
			timer4 = null;
			
		} catch (Exception ee) {
		}
	}

	public void setupRefreshTimer() {
		try {

			refreshTimer = Config.RefreshTime;
			refreshTimerCount = 0;
			timer1 = new Timer();
			timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
			timer2 = new Timer();
			timer2.schedule(new timerUpdateMsg(), 500, 500);

			timer3 = new Timer();
			// NYC bus positions are downloaded less often.
			if (mRouteId.startsWith("nyc")) {
				timer3.schedule(new timerDownloadCarPos(), 15*1000, 15 * 1000);
			} else {
				timer3.schedule(new timerDownloadCarPos(), 10 * 1000, 10 * 1000);
			}
			
			timer4 = new Timer();
			timer4.schedule(new timerDownloadLastDepart(), 20 * 1000, 20 * 1000);

		} catch (Exception ee) {

		}
	}

}
