package com.calretro.busquerysystematl;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class RouteStopActivity extends FragmentActivity {

	int paramStopInfoIndex = -1;
	StopInfo paramStopInfo = null;
	public String mRouteId;
	public ArrayList<StopInfo> stopInfoList;

	int mGoBack = 0;
	String mLanguage;
	HashMap<String, String> mBusFrequency = null;
	HashMap<String, String> mHasCarInfo = null;
	String mHkSchedule = null;
	boolean stopScheduleHintShowed = false;
	public boolean bScheduleSet = false;
	public HashMap<String, ArrayList<String>> allSchedule = null;
	public HashMap<String, ArrayList<String>> allVehicleInfo = null;
	public HashMap<String, String> hasArrivalTime = null;
	public HashMap<String, String> hasStopSchedule = null;
	public HashMap<String, String> hasRouteSchedule = null;
	public boolean bShowHorizontal = true;
	AdaptorBusStop adaptor0 = null;
	AdaptorBusStop adaptor1 = null;
	HashMap<String, Integer> mStopTravelTime = null;
	HashMap<String, String> mRouteTripTime = new HashMap<String, String>();
	String stopScheduleTitle = "";
	boolean bFrequencyShowed = false;
	public String mNoCarInfoMsg = null;
	public String mShowRouteSchedule = null;
	// 單循環發車的方向（去回程代碼）
	HashSet<String> mSingleCycleRoute;

	Integer miTimeZone = null;
	String mSpecificPlateNum = null;
	Boolean bNetworkStatus;

	String mRouteEvent;

	LinearLayout llRouteStopSchedule;
	TextView tvRouteStopSchedule;
	TextView tvRouteStopDirection;
	TextView tvRouteStopHorizontalFreqBack;
	TextView tvRouteStopHorizontalGo;
	TextView tvRouteStopHorizontalBack;
	ImageView imgOpenStopScheduleHint;
	ListView lv;
	View.OnClickListener clickViewSchedule;

	public void showBusFrequency() {

		try {
			
			// 啟用路線圖選單
			enableHkRouteMapMenu();
			
			this.mSingleCycleRoute = new HashSet<String>();

			if (mBusFrequency == null) {
				// 無網路時顯示提示
				if (this.bNetworkStatus != null && (!this.bNetworkStatus)) {
					llRouteStopSchedule.setVisibility(View.VISIBLE);
					tvRouteStopSchedule.setVisibility(View.VISIBLE);
					ShowDetailInfo.showAnimateNoNetwork(mLanguage, tvRouteStopSchedule);
					tvRouteStopDirection.setVisibility(View.GONE);
				}

			} else {
				this.bFrequencyShowed = true;
				String[] ss;
				if (this.bShowHorizontal) {
					ss = new String[] { "0", "1" };
				} else {
					ss = new String[] { "" + mGoBack };
				}

				for (String index : ss) {

					String tmp = mBusFrequency.get(index);
					if (tmp == null) {
						continue;
					}

					String[] sb = tmp.split("_");
					String firstBus = sb[0];
					String lastBus = sb[1];
					// @ 表示沒有資料
					if (firstBus.equals("@")) {
						firstBus = "";
					}
					if (lastBus.equals("@")) {
						lastBus = "";
					}
					
					// 首末班皆為 * 表示單循環發車
					if (firstBus.equals("*") && lastBus.equals("*")) {
						firstBus = "" + Translation.translation(mLanguage, "單循環發車", "-");
						mSingleCycleRoute.add(index);

					} else if (!firstBus.isEmpty() && !lastBus.isEmpty()) {
						firstBus = Translation.translation(mLanguage, "今日首班", "FirstBus:") + sb[0] + "/"
								+ Translation.translation(mLanguage, "末班", "LastBus:") + sb[1] + "";
					} else {
						firstBus = "";
					}

					String freq = "";
					if (sb[2].equals("@") || sb[3].equals("@")) {

						// 沒有發車間隔，顯示下一班發車時間
						if (!sb[4].equals("@")) {
							freq = " " + Translation.translation(mLanguage, "下一班", "NextBus:") + sb[4]
									+ Translation.translation(mLanguage, "發車", "");
						}

					} else {
						// 發車間隔區間
						String st = sb[2] + "-" + sb[3] + Translation.translation("分");
						if (sb[2].equals(sb[3])) {
							st = sb[2] + Translation.translation("分");
						}
						freq = " " + Translation.translation("目前每隔") + st + Translation.translation("發車");
					}

					// 單趟行程時間
					String tripTime = "";

					if (mRouteTripTime.get(index) != null && !mRouteTripTime.get(index).isEmpty()) {
						tripTime = Translation.translation(mLanguage, "(單趟行程所需時間約", "(Single Trip Time:")
								+ mRouteTripTime.get(index) + Translation.translation(mLanguage, "分鐘)", "min)");
					}

					String fire = firstBus + freq;

					boolean bNoSpecialTime = true;
					if (!tripTime.isEmpty()) {
						bNoSpecialTime = false;
						if (!fire.isEmpty()) {
							fire += "\n";
						}
						fire += tripTime;
					}

					// -98 時直接顯示第四欄內容
					if (sb[2].equals("-98")) {
						fire = sb[3];
					}

					if (fire.isEmpty()) {
						tvRouteStopDirection.setVisibility(View.GONE);
					} else 
					{
						// 顯示發車時間字串 via tvRouteStopDirection
						if (!bShowHorizontal) {
							tvRouteStopDirection.setVisibility(View.VISIBLE);
							tvRouteStopDirection.setText(fire);

							if (bNoSpecialTime) {
								try {
									// tan 路線維持單行顯示
									if (mRouteId.startsWith("tan")) {
										tvRouteStopDirection.setSingleLine(true);
									}
								} catch (Exception ex) {
								}
							}
						} else {
							// 處理水平顯示
							try {
								int above = 0, below = 0;
								for (int ip = 0; ip < this.stopInfoList.size(); ++ip) {
									StopInfo si = stopInfoList.get(ip);

									if (si.goBack.equals("0")) {
										above += 10;
									}

									if (si.goBack.equals("1")) {
										below += 10;
									}
								}

								if (above > 0 && index.equals("0")) {
									tvRouteStopDirection.setVisibility(View.VISIBLE);
									tvRouteStopDirection.setText(fire);
								} else if (below > 0 && index.equals("1")) {
									tvRouteStopHorizontalFreqBack.setVisibility(View.VISIBLE);
									tvRouteStopHorizontalFreqBack.setText(fire);
								}
							} catch (Exception ex) {

							}
						}
					}
				}

				// 取得bus的時刻表，並準備顯示圖示
				this.allSchedule = new HashMap<String, ArrayList<String>>();
				// 各車輛資訊
				this.allVehicleInfo = new HashMap<String, ArrayList<String>>();

				this.hasArrivalTime = new HashMap<String, String>();
				// 本站時刻表
				this.hasStopSchedule = new HashMap<String, String>();
				// 路線時刻表
				this.hasRouteSchedule = new HashMap<String, String>();

				for (String index : mBusFrequency.keySet()) {
					String value = mBusFrequency.get(index);
					String[] sb = value.split("_");

					// 解析並儲存時刻表 數據
					if (!sb[5].equals("@")) {
						String[] ts = sb[5].split(",");
						ArrayList<String> alist = new ArrayList<String>();

						for (int i = 0; i < ts.length; i++) {
							alist.add(ts[i]);
						}

						this.allSchedule.put(index, alist);
					}

					// 到站時間類型
					if (!sb[6].equals("0")) {
						this.hasArrivalTime.put(index, sb[6]);
					}

					// 本站時刻表
					if (sb.length > 7 && !sb[7].equals("0")) {
						this.hasStopSchedule.put(index, sb[7]);
					}

					// 路線時刻表
					if (sb.length > 8 && !sb[8].equals("@")) {
						this.hasRouteSchedule.put(index, sb[8]);
					}

					// 車輛資訊
					if (sb.length > 9 && !sb[9].equals("@")) {
						String[] rs = sb[9].split(",");
						ArrayList<String> alist = new ArrayList<String>();

						for (int i = 0; i < rs.length; i++) {
							alist.add(rs[i]);
						}

						this.allVehicleInfo.put(index, alist);
					}
				}

				// 類型 3 的到站資訊：不在 31 到 39 之間時隱藏方向文字
				String checkYouBike = this.hasArrivalTime.get("" + mGoBack);
				if (checkYouBike != null && checkYouBike.startsWith("3")) {
					int bikeType = 0;

					try {
						bikeType = Integer.parseInt(checkYouBike.substring(0, 2));
					} catch (Exception ex) {
					}

					if (!(bikeType > 30 && bikeType <= 39)) {
						tvRouteStopDirection.setVisibility(View.GONE);
					}

				}

				AdaptorBusStop adaptor = chooseAdaptor();

				if (adaptor != null) {

					// 本方向沒有到站資訊時改用另一方向，兩方向都沒有則維持本方向
					String fixDirection = "" + mGoBack;
					if (!hasArrivalTime.containsKey(fixDirection)) {
						if (mGoBack == 0) {
							fixDirection = "1";
						} else {
							fixDirection = "0";
						}

						if (!hasArrivalTime.containsKey(fixDirection)) {
							fixDirection = "" + mGoBack;
						}
					}

					// 有時刻表或到站資訊時顯示查詢按鈕
					boolean bShowBtn = false;
					if (allSchedule.get(fixDirection) != null && allSchedule.get(fixDirection).size() > 0) {
						bShowBtn = true;
					} else if (hasArrivalTime.containsKey(fixDirection)) {
						bShowBtn = true;
					}

					if (bShowBtn) {
						llRouteStopSchedule.setVisibility(View.VISIBLE);

						// 增加事件處理
						tvRouteStopDirection.setOnClickListener(clickViewSchedule);
						tvRouteStopSchedule.setOnClickListener(clickViewSchedule);

						if (this.bShowHorizontal) {

							tvRouteStopHorizontalFreqBack.setOnClickListener(clickViewSchedule);
							tvRouteStopHorizontalGo.setOnClickListener(clickViewSchedule);
							tvRouteStopHorizontalBack.setOnClickListener(clickViewSchedule);
						}

						boolean gesture = true;
						if (RecentFilterNearStopHint.readRecentMode(43) == null) {
							RecentFilterNearStopHint.writeRecentMode("1", 43);
							gesture = false;
						}

						// 依到站時間類型設定按鈕文字
						if (hasArrivalTime.get(fixDirection) != null && hasArrivalTime.get(fixDirection).equals("1")) {
							this.stopScheduleTitle = Translation.translation(mLanguage, "查詢各站預訂時刻表及大約行車時間",
									"View Timetable and Travel Time");
							tvRouteStopSchedule.setText(this.stopScheduleTitle);
						} else if (hasArrivalTime.get(fixDirection) != null
								&& hasArrivalTime.get(fixDirection).equals("2")) {
							this.stopScheduleTitle = Translation.translation(mLanguage, "查詢各站大約行車時間",
									"View Stop Travel Time");
							tvRouteStopSchedule.setText(this.stopScheduleTitle);
						} else if (hasArrivalTime.get(fixDirection) != null
								&& hasArrivalTime.get(fixDirection).startsWith("3")) {
							tvRouteStopSchedule
									.setText(Translation.translation(mLanguage, "查詢各站大約行車時間", "View Stop Travel Time"));
						} else if (hasArrivalTime.get(fixDirection) != null
								&& hasArrivalTime.get(fixDirection).startsWith("4")) {

							if (!this.stopScheduleHintShowed && !this.bShowHorizontal) {

								stopScheduleHintShowed = true;
								this.imgOpenStopScheduleHint.setVisibility(View.VISIBLE);
								if (mLanguage.toLowerCase().equals("en")) {
									ShowDetailInfo.animate(this.imgOpenStopScheduleHint, R.drawable.mrtfareen,
											false, gesture);
								} else {
									ShowDetailInfo.animate(this.imgOpenStopScheduleHint, R.drawable.mrtfare, false,
											gesture);
								}
							}

							tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢行車時間及票價", "View Travel Time and Fares"));
						} else if (hasArrivalTime.get(fixDirection) != null
								&& hasArrivalTime.get(fixDirection).startsWith("5")) {
							tvRouteStopSchedule.setText(Translation.translation(mLanguage, " 查詢服務時間表 ", " View Service Schedule "));
						} else {
							llRouteStopSchedule.setVisibility(View.GONE);
							tvRouteStopSchedule.setVisibility(View.GONE);
						}
					} else {
						llRouteStopSchedule.setVisibility(View.GONE);
						tvRouteStopSchedule.setVisibility(View.GONE);
					}

					if (this.mRouteId.startsWith("lon")) {
						hasStopSchedule.put("0", "1");
						hasStopSchedule.put("1", "1");
					}

					// 載入資訊
					if (!bScheduleSet) {

						// 移除英文名稱顯示
						try {
							for (StopInfo si : this.stopInfoList) {
								si.nameEng = "0";
							}
						} catch (Exception o) {
						}
						
						if (bShowHorizontal) {
							if (this.adaptor0 != null) {
								this.adaptor0.setAllSchedule(this.allSchedule, this.hasArrivalTime, this.mHkSchedule,
										this.hasStopSchedule, this.mHasCarInfo, this.mStopTravelTime,
										this.allVehicleInfo, miTimeZone);
								this.adaptor0.notifyDataSetChanged();
							}

							if (this.adaptor1 != null) {
								this.adaptor1.setAllSchedule(this.allSchedule, this.hasArrivalTime, this.mHkSchedule,
										this.hasStopSchedule, this.mHasCarInfo, this.mStopTravelTime,
										this.allVehicleInfo, miTimeZone);
								this.adaptor1.notifyDataSetChanged();
							}
						} else {
							adaptor.setAllSchedule(this.allSchedule, this.hasArrivalTime, this.mHkSchedule,
									this.hasStopSchedule, this.mHasCarInfo, this.mStopTravelTime, this.allVehicleInfo,
									miTimeZone);

							// 有路線公告時交給Adaptor顯示
							if (mRouteEvent != null && !mRouteEvent.isEmpty()) {
								adaptor.setRouteEvent(mRouteEvent);
							}

							adaptor.notifyDataSetChanged();
						}

						bScheduleSet = true;
					}

					// 顯示自訂內容
					try {

						if (this.hasRouteSchedule.containsKey("" + mGoBack)
								&& this.hasRouteSchedule.get("" + mGoBack).equals("0")) {
							String info = Translation.translation(mLanguage, "目前沒有發車時間表", "No Departure Schedule at Current Time");
							tvRouteStopDirection.setVisibility(View.VISIBLE);
							tvRouteStopDirection.setText(info);
						}

						// 通知Adaptor，目前是無車狀態
						if (this.mNoCarInfoMsg != null) {
							if (this.bShowHorizontal) {
								if (this.adaptor0 != null) {
									this.adaptor0.setNoCarInfoMsg(this.mNoCarInfoMsg);
								}
								if (this.adaptor1 != null) {
									this.adaptor1.setNoCarInfoMsg(this.mNoCarInfoMsg);
								}
							} else {
								adaptor.setNoCarInfoMsg(this.mNoCarInfoMsg);
							}

						}
					} catch (Exception ex) {
					}

				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		try {

			if (Config.showSourceType) {
				int type = DownloadEstimateTime.getSourceType(this.mRouteId.substring(0, 3));
				this.tvRouteStopDirection.setVisibility(View.VISIBLE);
				this.tvRouteStopDirection.setText("testType: " + type);
			}

			if (mShowRouteSchedule != null && mShowRouteSchedule.equals("1")) {
				this.mShowRouteSchedule = null;
				showRouteSchedule();
			}

			if (mSpecificPlateNum != null) {
				String plateNum = this.mSpecificPlateNum;
				this.mSpecificPlateNum = null;
				// 傳遞車牌號碼，要有路線代碼
				showPlateNumLog(this.mRouteId, plateNum);
			}

			// 延遲後自動點開指定的站牌
			if (this.paramStopInfoIndex >= 0 && this.paramStopInfo != null) {
				try {

					// 判斷是否可以點擊展開
					boolean e = isExpandStopTimeTable(this.paramStopInfo.routeId);
					int t = 800;
					if (e) {
						t = 2000;
					}

					final int highlightIndex = this.paramStopInfoIndex;
					Handler mHandler = new Handler();
					Runnable mUpdate = new Runnable() {

						@Override
						public void run() {

							if (!RouteStopActivity.this.bShowHorizontal && RouteStopActivity.this.paramStopInfo != null
									&& RouteStopActivity.this.isExpandedStop(RouteStopActivity.this.paramStopInfo)) {

								int startIndex = lv.getFirstVisiblePosition();
								int getIndex = highlightIndex - startIndex;
								if (getIndex >= 0) {
									View v = lv.getChildAt(getIndex);
									long id = lv.getAdapter().getItemId(getIndex);
									if (RouteStopActivity.this.isExpandStopTimeTable(paramStopInfo.routeId)) {
										id = 9999;
									}
									if (v != null) {
										lv.performItemClick(v, getIndex, id);
									}
								}
							}
						}
					};
					mHandler.postDelayed(mUpdate, t);
				} catch (Exception ex) {
				}
				this.paramStopInfoIndex = -1;

			}

		} catch (Exception ex) {
		}
	}

	public void clickViewScheduleInside(int index) {
		try {

			AdaptorBusStop adaptor = chooseAdaptor();

			if (adaptor != null) {
				boolean useNearestStop = (mRouteId.startsWith("alr") || mRouteId.startsWith("tmr") || mRouteId.startsWith("tam")
						|| mRouteId.startsWith("tcr") || mRouteId.startsWith("klr") || mRouteId.startsWith("kmr"));

				int stopIndex = 0;
				if (useNearestStop) {
					try 
					{
						stopIndex = this.findNearestStop(adaptor.getStopInfoList());
					} catch (Exception o) {
						stopIndex = 0;
					}
				}

				StopInfo si = (StopInfo) adaptor.getItem(stopIndex);
				if (si != null) {
					if (allSchedule != null && hasArrivalTime != null) {
						adaptor.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo,
								mStopTravelTime, this.allVehicleInfo, miTimeZone);
					}
					adaptor.viewSchedule(si, index, mSingleCycleRoute);
				}
			}
		} catch (Exception ex) {

		}
	}

	// 尋找最接近目前位置的站牌，會另外開個GPS
	public int findNearestStop(ArrayList<StopInfo> data) {
		int minDistanceIndex = 0;
		try {
			// 取得現在定位
			double blat = 0;
			double blog = 0;
			GPSTracker g = new GPSTracker(this, null);
			if (MainActivity.mUseSimulatedMyLocation) {
				g.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat,
						MainActivity.simulatedLog);
			}

			if (g.canGetLocation()) {

				blat = g.getLatitude();
				blog = g.getLongitude();

			}
			g.stopUsingGPS();

			double min = 100000;
			for (int i = 0; i < data.size(); i++) {
				StopInfo sd = data.get(i);

				// 計算兩者位距
				double alat = 0;
				double alog = 0;

				alat = sd.lat();
				alog = sd.log();
				double disc = GPSDistance.GetDistance(blat, blog, alat, alog);

				if (disc < min) {
					min = disc;
					minDistanceIndex = i;
				}
			}
		} catch (Exception ex) {

		}

		return minDistanceIndex;
	}

}
