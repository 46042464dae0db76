package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.prepareData.StopArrivalTime;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.ArrivalTimeColor;
import com.calretro.busquerysystematl.BasicMapDemoActivity;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.DrawRoutePath;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.GetPermission;
import com.calretro.busquerysystematl.LowFloorBus;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.SelectFavoriteStopFolder;
import com.calretro.busquerysystematl.ShowBusSchedule;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ShowOneStopActivity;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.image.IconGenerator;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.nearby.NearbyTypes;
import com.calretro.busquerysystematl.recentinfo.CarTracking;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentArrivalOverlayWindow;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.calretro.busquerysystematl.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.calretro.busquerysystematl.service.BusArrivalNotification;
import com.calretro.busquerysystematl.service.CarTrackingNotification;
import com.calretro.busquerysystematl.traininfo.TrainActivity;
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
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * List adapter for the stops of a bus route. Holds the dialogs, listeners,
 * schedule and arrival-time state, and fare information used by the stop list.
 */
public class AdaptorBusStop extends BaseAdapter implements OnMapReadyCallback {

	public static String noEnRouteZh = "目前無預測到站時間";
	public static String noEnRoute = "No current prediction";
	public static String noOtherRoute = "No other prediction";
	public static String noService = "No current prediction";

	Context mContext;
	Activity activity;
	String mLanguage;
	RouteStopActivity parentRouteStopActivity = null;
	String mRouteEvent = null;
	HashMap<String, String> fullStopSchedule = new HashMap<String, String>();

	public ArrayList<String> mNextBusTime = null;
	Dialog dialog;
	public Dialog dialogPlateNum;
	Dialog dialogArrivalTimeList;
	Dialog dialogDateList;
	DatePickerDialog dPicker;
	AdaptorCarInfo carInfoArrivalTimeAdapter;
	ListView lvStopList;
	ListView lvStopArrivalTimeList;
	EditText edCustomArrivalTime;
	int mCarInfoDateIndex = 0;
	int mShowType = 0;
	int nShowedHintTimes = 0;
	boolean bSortByPlateNum = true;
	public boolean bShowCarInfoHint = true;

	public View dialogViewStopArrivalTime;
	public View customTitleStopArrivalTime;
	TextView tvBottomHint;
	Dialog dialogSelectStopArrivalTime;
	Dialog dialogStopArrivalTime;

	View mBtnStopScheduleView = null;

	TextView tvStopScheduleCustomTitle;
	ProgressDialog barProgressDialog;
	public ArrayList<StopInfo> stopInfoList; //資料
	public ArrayList<StopInfo> fullStopInfoList;
	ArrayList<StopInfo> queuedStopInfoList = new ArrayList<StopInfo>();

	AdaptorFareInfoList fareInfoAdapter;
	String mFareInfoDialogRouteId;
	String mFareInfoDialogStopName;

	public Dialog dialogXiaoMi;
	public Dialog dialogXiaoMi2;

	AdaptorStopScheduleList stopArrivalTimeAdapter;
	AdaptorCarLog adapterCarLog;

	String mStopScheduleDialogArrivalTime;
	String mStopScheduleDialogDirection;
	String mStopScheduleDialogRouteId;

	String mGoBack = null;
	String mHkSchedule = null;
	String mStopSchedule = "";
	HashMap<String, ArrayList<String>> mAllSchedule = null; // schedule data keyed by direction
	HashMap<String, ArrayList<String>> mAllVehicleInfo = null;
	HashMap<String, String> mDirHasArrivalTime = null; //儲存各方向是否有預測到站時間 // "1": arrival times, "2": estimated, "3...": interval
	HashMap<String, String> mHasStopSchedule = null;
	HashMap<String, String> mHasCarInfo = null; // with car info = "1"
	ArrayList<String> mScheduleMsg = null; // [msg, english msg], "<attach>" prefix appends to the hint
	ArrayList<String> mFareInfoSrcList = null;
	String stopScheduleDate = "";
	EstimatedDepart mEstimatedDepart = null;
	boolean bShowEstimatedDepart = false;
	String mUsedGoBack = ""; // "0"(go), "1"(back), ""(not specify)
	GoogleMap mMap = null;

	public String mClickedPlateNum = "";
	public String mClickedPlateNumRouteId;
	public String mClickedPlateNumDate;
	public int mMinutes;
	public ArrayList<String> nearStopLocationId;
	public HashMap<String, HashSet<String>> mBusNearStopInfo;
	int mRecentFontIndex = 0;
	ViewHolder mClickedViewHolder;
	boolean bShowedCarInfoHint = false;
	boolean mShowHorizontal = false; //Show route all stops horizontally
	int selectedStop = -1;
	View mClickedFavoriteStopView;
	boolean mShowNextBusFlag = false;
	boolean bShowTravelTime = false;
	boolean bShowedClickPlateNumHint = false;
	String bHasPlateNumFlag = null;
	HashMap<String, Integer> mStopTravelTime = null;
	HashMap<String, Integer> mStopIdArrivalTime = null;
	HashMap<String, HashMap<String, Integer>> mTripIdStopIdArrivalTime = null;
	HashMap<String, String> mTripIdVehicle = null;
	boolean bBoldFace = false;
	public Integer mPlateNumHeight = null;
	public HashMap<String, String> favoriteStop;

	AlertDialog.Builder builderSingleStopArrivalTime;
	ArrayList<RouteStopActivity.RouteFareBuffer> mRouteFareBuffer;

    //record the first min value
	int minD1Seq = 1;
	int minD0Seq = 1;
	// lock for travel-time data
	Object objTravelTime = new Object();

	Integer[] customRouteColor = null;

	Button mBtnRealtimeSchedule = null;

	TextView mTvCustomTitle = null;

	boolean mDownloadingHkRealtime = false;

	HashMap<String, HashMap<Integer, String>> mFareSection = null;

	//for download bus car location;
	Timer timerGetBusLocation = null;

	ArrayList<BusLocationInfo> mBusLocationInfo = null;
	ArrayList<Marker> busLocationMarkers = null;

	Integer miTimeZone = null;

	String mShowNearestArrivalTime = null;

	public String mNoCarInfoMsg = null;
	private CarInfo mFirstCarInfo = null;

	StopInfo mClickedPlateNumStopInfo = null;

	ArrayList<String> mSelectPlateNumList = null;

	String mCarTrackingRouteId = null;
	String mCarTrackingPlateNum = null;

	StopInfo mClickedStopInfo;
	StopInfo mArrivalNotificationStopInfo = null;
	StopInfo mClickedStopArrivalTimeStopInfo;

	String mArrivalTimeListSpecificDirection = null;

	String pureCTB = "";

	String mArrivalTimeText = null;

	String specificPlateNum = "";

	boolean bShowSeqCircle;
	boolean bFlashPlateNum;
	boolean bShowSeqCircleFilled;

	DialogInterface.OnDismissListener onAddFavoriteStopDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			try {

				favoriteStop = FavoriteStop.readFavoriteStop();
				ImageButton ibFavoriteStop = (ImageButton) mClickedFavoriteStopView;
				Drawable d = null;
				StopInfo stopInfo = (StopInfo) ibFavoriteStop.getTag();
				if (favoriteStop.keySet().contains(
						stopInfo.stopId + ":" + stopInfo.routeId)) {
					d = activity.getResources().getDrawable(
							R.drawable.favorite48);
				} else {
					d = activity.getResources().getDrawable(
							R.drawable.favoriteempty48);
				}

				ibFavoriteStop.setImageDrawable(d);

			} catch (Exception e) {
			}
		}
	};
	public final int IPAGE = 17;

	AdapterView.OnItemClickListener lvClickStopList;
	AdapterView.OnItemClickListener lvClickStopArrivalTimeList;

	View.OnClickListener clickDirectionGo = new View.OnClickListener() {
		public void onClick(View v) {
			mStopScheduleDialogDirection = "0";
			prepareToShowArrivalTimeList(mStopScheduleDialogDirection);
		}
	};
	View.OnClickListener clickDirectionBack = new View.OnClickListener() {
		public void onClick(View v) {
			mStopScheduleDialogDirection = "1";
			prepareToShowArrivalTimeList(mStopScheduleDialogDirection);
		}
	};
	View.OnClickListener clickYesterdaySchedule;

	View.OnClickListener clickStopScheduleToday;
	View.OnClickListener clickStopScheduleYesterday;

	View.OnClickListener clickBack = new View.OnClickListener() {
		public void onClick(View v) {
			dialogStopArrivalTime.dismiss();
		}
	};
	View.OnClickListener clickRouteStopBike = new View.OnClickListener() {
		public void onClick(View v) {
			ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage,
					mClickedStopInfo.name(), mClickedStopInfo.lat(),
					mClickedStopInfo.log());
		}
	};
	View.OnClickListener clickRouteStopLuggage = new View.OnClickListener() {
		public void onClick(View v) {
			ShowDetailInfo.showNearbyLuggageInfo(mContext, mLanguage,
					mClickedStopInfo.name(), mClickedStopInfo.lat(),
					mClickedStopInfo.log());
		}
	};
	View.OnClickListener clickRouteStopOtherBus = new View.OnClickListener() {
		public void onClick(View v) {
			showOneStop(mContext, mLanguage, mClickedStopInfo);
		}
	};
	View.OnClickListener clickRouteStopSchedule = new View.OnClickListener() {
		public void onClick(View v) {
			dialog.dismiss();
			if (mShowHorizontal) {
				new GetStopScheduleTask(mClickedViewHolder).execute();
			} else {
				enableDownloadLondonBusStatus(mClickedViewHolder, 1);
			}
		}
	};
	View.OnClickListener clickStopMap = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				ArrayList<BusLocationInfo> busLocationList = new ArrayList<BusLocationInfo>();
				if (mBusLocationInfo != null) {
					busLocationList = mBusLocationInfo;
				}
				ArrayList<StopInfo> stopInfoList = ReadStopInfo
						.getStopInfoByRouteId(mClickedStopInfo.routeId);
				RouteStopActivity.clickMap(mContext, stopInfoList, mLanguage,
						mClickedStopInfo.routeId,
						Integer.parseInt(mClickedStopInfo.goBack),
						mClickedStopInfo.lat(), mClickedStopInfo.log(),
						mBusLocationInfo, mClickedStopInfo.stopId);
			} catch (Exception e) {
			}
		}
	};
	View.OnClickListener clickStopStreetView = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				ShowDetailInfo.showGoogleStreetView(mContext, mLanguage,
						mClickedStopInfo.lat(), mClickedStopInfo.log());
			} catch (Exception e) {

			}
		}
	};
	View.OnClickListener clickAddFavoriteStop = new View.OnClickListener() {
		public void onClick(View v) {
			dialog.dismiss();
			StopInfo stopInfoRoute = mClickedStopInfo;
			SelectFavoriteStopFolder selectFavoriteStop = new SelectFavoriteStopFolder();
			selectFavoriteStop.showFavoriteStopFolder(activity, mContext,
					mLanguage, mClickedStopInfo.stopId + ":"
							+ mClickedStopInfo.routeId,
					mClickedStopInfo.stopLocationId, onAddFavoriteStopDismiss);
		}
	};
	View.OnClickListener clickArrivalTime = new View.OnClickListener() {
		public void onClick(View v) {
			prepareToShowArrivalTimeList(null);
		}
	};
	View.OnClickListener clickPreYesterday = new View.OnClickListener() {
		public void onClick(View v) {
			showMoreCarLog(clickMoreCarLogDate);
		}
	};
	View.OnClickListener clickShowPlateNum = new View.OnClickListener() {
		public void onClick(View v) {
			showHistoryDrivingLog(false);
		}
	};
	View.OnClickListener clickPlateNumMap;

	View.OnClickListener clickNearShop = new View.OnClickListener() {
		public void onClick(View v) {
			if (mClickedStopInfo != null) {
				showNearbySight(mClickedStopInfo);
			}
		}
	};
	DialogInterface.OnDismissListener onAddFavoriteStopDismiss = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			try {
				favoriteStop = FavoriteStop.readFavoriteStop();
				notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
	};
	View.OnClickListener clickYesterday = new View.OnClickListener() {
		public void onClick(View v) {
			loadCarInfoByDate(1);
		}
	};
	DialogInterface.OnDismissListener clickStopDialogDismiss;
	View.OnClickListener clickStopSchedulePreYesterday;
	DialogInterface.OnDismissListener onClickCarInfoDismissListener;
	View.OnClickListener clickToday = new View.OnClickListener() {
		public void onClick(View v) {
			loadCarInfoByDate(0);
		}
	};
	View.OnClickListener clickPlateNum = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				mFirstCarInfo = null;
				specificPlateNum = "";
				specificDateIndexList.clear();
				StopInfo stopInfo = (StopInfo) v.getTag();
				mClickedPlateNumStopInfo = stopInfo;

				TextView tvPlateNum = (TextView) v;
				String plateNumFull = tvPlateNum.getText().toString();
				String[] plateNumArr = plateNumFull.split("\n");
				if (plateNumArr.length > 1) {
					mSelectPlateNumList = new ArrayList<String>(
							Arrays.asList(plateNumArr));
					showListView(
							Translation.translation(mLanguage, "請選擇車號",
									"Select a PlateNum"), mSelectPlateNumList,
							clickSelectPlateNum);
					return;
				}
				String plateNum = plateNumFull;
				try {
					plateNum = plateNumFull.split("\n")[0];
				} catch (Exception e) {
				}
				showPlateNum(stopInfo, plateNum);

			} catch (Exception e) {
			}
		}
	};
	View.OnClickListener clickPlateNumList = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String todayDate = getDate();
				mClickedPlateNumDate = todayDate;

				loadPlateNumInfoTask task = new loadPlateNumInfoTask(
						mClickedPlateNumRouteId, todayDate);
				task.execute(new String[] {});
			} catch (Exception e) {
			}
		}
	};
	View.OnClickListener clickPickDate = new View.OnClickListener() {
		public void onClick(View v) {
			dPicker.show();
		}
	};
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			stopScheduleDate = "" + selectedYear + "-"
					+ String.format("%02d", (selectedMonth + 1)) + "-"
					+ String.format("%02d", selectedDay);

			new DownloadAllScheduleTask().execute();
		}
	};
	View.OnClickListener clickScheduleToday;
	View.OnClickListener clickScheduleTomorrow;
	GoogleMap.InfoWindowAdapter adapterInfoWindow = new GoogleMap.InfoWindowAdapter() {
		@Override
		public View getInfoWindow(Marker marker) {
			View v = activity.getLayoutInflater().inflate(
					R.layout.adaptor_infowindownearstop, null);
			return v;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;

		}
	};

	View.OnClickListener clickFareInfoGetOn = new View.OnClickListener() {
		public void onClick(View v) {

			ArrayList<String> stopNameList = getAllStopName(mFareInfoStopInfoList);
			showListView(
					Translation.translation(mLanguage, "請選擇上車站名",
							"Select Get On Stop"), stopNameList,
					clickChangeFareInfoGetOn);
		}
	};
	View.OnClickListener clickFareInfoGetOff = new View.OnClickListener() {
		public void onClick(View v) {

			ArrayList<String> stopNameList = getAllStopName(mFareInfoStopInfoList);
			showListView(
					Translation.translation(mLanguage, "請選擇下車站名",
							"Select Get Off Stop"), stopNameList,
					clickChangeFareInfoGetOff);
		}
	};
	View.OnClickListener clickDirectionPlan = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				ToastCompat.makeText(
						mContext,
						Translation
								.translation(mLanguage, "請設定從此站出發的目的地",
										"Please setup destination."),
						1).show();
				ShowDetailInfo.showDirectionPlanFromCurrentLocationWithFlag(
						mContext, mLanguage, mClickedStopInfo.lat(),
						mClickedStopInfo.log(), mClickedStopInfo.name(), true,
						false);
			} catch (Exception e) {
			}
		}
	};
	View.OnClickListener clickArrivalTimeListFour = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String arrivalInfo = (String) ((Button) v).getTag();
				String[] info = arrivalInfo.split("@");
				String arrivalTime = info[1];
				String direction = info[0];
				String additionalInfo = info[2];
				dialogArrivalTimeList.dismiss();
				if (arrivalTime.isEmpty())
					return;
				mStopScheduleDialogArrivalTime = arrivalTime;
				mStopScheduleDialogDirection = direction;

				if (additionalInfo.equals("-") || additionalInfo.isEmpty())
					additionalInfo = "";
				else
					additionalInfo = "@" + additionalInfo;

				loadStopScheduleTask task = new loadStopScheduleTask(
						mStopScheduleDialogRouteId,
						mStopScheduleDialogArrivalTime + additionalInfo,
						mStopScheduleDialogDirection, 0);
				task.execute(new String[] {});
			} catch (Exception e) {
			}
		}
	};
	View.OnClickListener clickStopArrivalTime = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				String todayDate = getDate();
				mClickedPlateNumDate = todayDate;
				showStopArrivalTimeList(mClickedPlateNumRouteId, todayDate);

				adaptorStopList.setSelectedIndex(0);
				lvStopList.setSelection(0);
				adaptorStopList.notifyDataSetChanged();
				ArrayList<StopInfo> stopInfoListAr = ReadStopInfo
						.getStopInfoByRouteId(mClickedPlateNumRouteId);
				if (stopInfoListAr.size() <= 0)
					return;
				StopInfo stopInfo = stopInfoListAr.get(0);
				mClickedStopArrivalTimeStopInfo = stopInfo;

				loadStopArrivalTimeTask task = new loadStopArrivalTimeTask(
						mClickedPlateNumRouteId, stopInfo.stopId,
						mClickedPlateNumDate);
				task.execute(new String[] {});
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickBusStopArrivalNotification = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				dialog.dismiss();
				setupArrivalNotification(mClickedStopInfo);
			} catch (Exception e) {
			}
		}
	};
	View.OnClickListener clickCarInfoTracking = new View.OnClickListener() {
		public void onClick(View v) {
			carTracking(mClickedPlateNumRouteId, mClickedPlateNum);
		}
	};
	AdapterView.OnItemClickListener lvclickCarInfoItem = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				final int position, long id) {
			recalculatTravelTime(position);

		}
	};

	ArrayList<StopInfo> mFareInfoStopInfoList = null;
	String mFareInfoGoBack = null;
	String mFareInfoFromStopId = null;
	String mFareInfoToStopId = null;

	AdaptorStopScheduleChoiceOne adaptorStopList = null;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList = null;
	AdaptorArrivalNotification mAdaptorArrivalNotification;

	View.OnClickListener clickGetOffNotification = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View view = activity.getLayoutInflater().inflate(
						R.layout.adaptor_confirmdialog, null);
				builder.setView(view);
				TextView tvConfirm = (TextView) view
						.findViewById(R.id.tvAdaptorConfirmText);
				tvConfirm
						.setText(Html
								.fromHtml(Translation
										.translation(
												mLanguage,
												"請在要上車或下車的站牌名稱右邊的<font color=\"#0000ff\">鈴噹圖示</font>上點一下,公車接近站牌到達設定的距離或站數,就會播放到站鈴聲(可使用預設鈴聲也可自行設定鈴聲)",
												"Click the <font color=\"#0000ff\">bell icon</font> on the right of the stop name to setup")));
				CheckBox cbShowAgain = (CheckBox) view
						.findViewById(R.id.cbAdaptorConfigm);
				cbShowAgain.setVisibility(View.GONE);
				Button btnConfirm = (Button) view
						.findViewById(R.id.btnAdaptorConfirm);
				btnConfirm.setText(Translation.translation(mLanguage, "我瞭解了",
						"I understand that"));
				btnConfirm.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						dialogXiaoMi.dismiss();
					}
				});

				View title = activity.getLayoutInflater().inflate(
						R.layout.custom_dialog_title_main, null);
				TextView tvTitle = (TextView) title
						.findViewById(R.id.tvCustomDialogTitleMain);
				tvTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
				tvTitle.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.alarm24yellow, 0, 0, 0);
				builder.setCustomTitle(title);
				dialogXiaoMi = builder.show();
			} catch (Exception e) {
			}
		}
	};

	View.OnClickListener clickTrainTransfer;
	View.OnClickListener clickMap = new View.OnClickListener() {
		public void onClick(View v) {
			if (parentRouteStopActivity != null) {
				parentRouteStopActivity.showRouteMap();
			}
		}
	};
	View.OnClickListener clickBusSchedule = new View.OnClickListener() {
		public void onClick(View v) {
			if (parentRouteStopActivity != null) {
				parentRouteStopActivity.showRouteSchedule();
			}
		}
	};
	View.OnClickListener clickSortPlateNum = new View.OnClickListener() {
		public void onClick(View v) {
			bSortByPlateNum = true;
			Button btnSortPlateNum = (Button) v;
			refreshCarLogList(btnSortPlateNum);
		}
	};
	View.OnClickListener clickSortArrivalTime;

	View.OnClickListener clickHongKongRealtime;

	AdapterView.OnItemClickListener clickSelectPlateNum;
	AdapterView.OnItemClickListener clickCarLogItem;
	AdapterView.OnItemClickListener clickMoreCarLogDate;
	AdapterView.OnItemClickListener clickMoreStopLogDate;
	RadioGroup.OnCheckedChangeListener clickChangeFareInfoDirection = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.rbFareInfoGo) {
				loadFareInfoByDirection(mFareInfoDialogRouteId, "0");
			} else if (checkedId == R.id.rbFareInfoBack) {
				loadFareInfoByDirection(mFareInfoDialogRouteId, "1");
			}
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoGetOn = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			try {

				StopInfo sInfo = mFareInfoStopInfoList.get(position);
				mFareInfoFromStopId = sInfo.stopId;
				dialogArrivalTimeList.dismiss();
				startLoadFareInfoTask(sInfo.routeId);
			} catch (Exception e) {

			}
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoGetOff = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			try {

				StopInfo sInfo = mFareInfoStopInfoList.get(position);
				mFareInfoToStopId = sInfo.stopId;
				dialogArrivalTimeList.dismiss();
				startLoadFareInfoTask(sInfo.routeId);
			} catch (Exception e) {

			}
		}
	};
	View.OnClickListener clickFareInfoStopName = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;
				ArrayList<String> routeIdList = new ArrayList<String>();
				String city = mFareInfoDialogRouteId.substring(0, 3);

				if (Config.isIntercityFareCity(mFareInfoDialogRouteId)) {

					if (mFareInfoSrcList != null && mFareInfoSrcList.size() > 0) {
						for (String src : mFareInfoSrcList) {
							String name = findStopNameByStopNameSrc(
									mFareInfoDialogRouteId, src);
							if (name != null)
								routeIdList.add(name);
						}
					} else {
						ArrayList<StopInfo> array = ReadStopInfo
								.getStopInfoByRouteId(mFareInfoDialogRouteId);
						for (StopInfo sinfo : array) {
							if (routeIdList.contains(sinfo.name()) == false)
								routeIdList.add(sinfo.name());
						}
					}

				} else if (mFareInfoDialogRouteId.startsWith("hk")
						&& mFareInfoDialogRouteId.startsWith("hkr") == false
						&& mFareInfoDialogRouteId.startsWith("hkl") == false) {

					ArrayList<StopInfo> stopInfoList = ReadStopInfo
							.getStopInfoByRouteId(mFareInfoDialogRouteId);

					// Return-direction stops are numbered on after the last outbound stop
					int minReturnSeq = 10000, goBackMaxSeq = -10000;
					for (StopInfo s : stopInfoList) {
						if (s.goBack.equals("1") && s.sequenceNo < minReturnSeq)
							minReturnSeq = s.sequenceNo;
						if (s.goBack.equals("0") && s.sequenceNo > goBackMaxSeq)
							goBackMaxSeq = s.sequenceNo;
					}

					for (StopInfo s : stopInfoList) {
						int seq = s.sequenceNo;
						if (s.goBack.equals("1"))
							seq = s.sequenceNo + goBackMaxSeq - minReturnSeq;
						routeIdList.add(seq + " : " + s.name());
					}

					try {
						Collections.sort(routeIdList, new Comparator<String>() {
							@Override
							public int compare(String lhs, String rhs) {
								int lSeq = Integer
										.parseInt(lhs.split(" : ")[0]);
								int rSeq = Integer
										.parseInt(rhs.split(" : ")[0]);
								if (lSeq > rSeq)
									return 1;
								else if (lSeq < rSeq)
									return -1;
								return 0;
							}
						});
					} catch (Exception e) {
					}
				} else {
					for (String routeId : routeSet) {
						if (routeId.startsWith(city) == false)
							continue;

						ArrayList<StopInfo> stopInfoList = ReadStopInfo
								.getStopInfoByRouteId(routeId);
						for (StopInfo s : stopInfoList) {
							if (s.goBack.equals("0") == false)
								continue;

							routeIdList.add(s.nameSrc());
						}
					}
				}

				if (Config.isIntercityFareCity(mFareInfoDialogRouteId)) {
					showListView(
							Translation.translation(mLanguage, "請選擇票價起始站名",
									"Select Get On Stop"), routeIdList,
							clickChangeFareInfoStopName);
				} else if (mFareInfoDialogRouteId.startsWith("hk")) {
					showListView(
							Translation.translation(mLanguage, "請選擇上車站名",
									"Select Get On Stop"), routeIdList,
							clickChangeFareInfoStopName);
				} else {
					showListView(Translation.translation(mLanguage, "請選擇起始站名",
							"Select Departure Stop"), routeIdList,
							clickChangeFareInfoStopName);
				}

			} catch (Exception e) {
			}
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoStopName = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			try {

				String stopName = (String) parentView
						.getItemAtPosition(position);

				mFareInfoDialogStopName = stopName;
				dialogArrivalTimeList.dismiss();
				loadMRTFareInfoTask task = new loadMRTFareInfoTask(
						mFareInfoDialogRouteId, mFareInfoDialogStopName,
						position);
				task.execute(new String[] {});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	View.OnClickListener clickFareInfoDstRoute = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;
				String city = mFareInfoDialogRouteId.substring(0, 3);
				ArrayList<String> routeNameList = new ArrayList<String>();
				for (String routeId : routeSet) {
					if (routeId.startsWith(city) == false)
						continue;
					RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(routeId);
					routeNameList.add(rInfo.nameSrc);
				}

				showListView(
						Translation.translation(mLanguage, "請選擇終點路線",
								"Select Destination Route"), routeNameList,
						clickChangeFareInfoDstRoute);
			} catch (Exception e) {
			}
		}
	};
	AdapterView.OnItemClickListener clickChangeFareInfoDstRoute = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			try {

				String routeName = (String) parentView
						.getItemAtPosition(position);
				HashSet<String> routeSet = ReadBusInfoDB.allRouteIdList;
				String city = mFareInfoDialogRouteId.substring(0, 3);
				String getDstRouteId = null;
				for (String routeId : routeSet) {
					if (routeId.startsWith(city) == false)
						continue;
					RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(routeId);
					if (rInfo.nameSrc.equals(routeName)) {
						getDstRouteId = rInfo.routeId;
						break;
					}
				}

				if (getDstRouteId == null)
					return;

				mFareInfoDialogRouteId = getDstRouteId;
				dialogArrivalTimeList.dismiss();
				loadMRTFareInfoTask task = new loadMRTFareInfoTask(
						mFareInfoDialogRouteId, mFareInfoDialogStopName, 0);
				task.execute(new String[] {});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	AdapterView.OnItemClickListener lvclickChangeFareInfoSrc = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View childView,
				int position, long id) {
			try {
				AdaptorFareInfoList.MRTFareInfo mrtFareInfo = (AdaptorFareInfoList.MRTFareInfo) fareInfoAdapter
						.getItem(position);
				if (mFareInfoDialogRouteId.startsWith("hk")
						&& mFareInfoDialogRouteId.startsWith("hkr") == false
						&& mFareInfoDialogRouteId.startsWith("hkl") == false) {
					mFareInfoDialogStopName = mrtFareInfo.sequence + " : "
							+ mrtFareInfo.stop;
				} else {
					mFareInfoDialogStopName = mrtFareInfo.stop;
				}
				loadMRTFareInfoTask task = new loadMRTFareInfoTask(
						mFareInfoDialogRouteId, mFareInfoDialogStopName,
						position);
				task.execute(new String[] {});
			} catch (Exception e) {
			}
		}
	};

	Dialog dialogPlateNumList;

	ArrayList<Integer> specificDateIndexList = new ArrayList<Integer>();

	String secondHighlightStopName = null;


	public AdaptorBusStop(RouteStopActivity parentRouteStopActivity,
			Context context, Activity activity,
			ArrayList<StopInfo> stopInfoList, ArrayList<String> lineSeqArray,
			String goBack, HashMap<String, HashSet<String>> hashMapDirection,
			ArrayList<RouteStopActivity.RouteFareBuffer> alStopInfoFare,
			int showType, String language, String routeEvent) {

		// Listeners whose fields are declared elsewhere in the class
		clickSortArrivalTime = new View.OnClickListener() {
			public void onClick(View v) {
				bSortByPlateNum = false;
				Button btnSortArrivalTime = (Button) v;
				refreshCarLogList(btnSortArrivalTime);
			}
		};

		clickCarLogItem = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				try {

					dialogPlateNumList.dismiss();
					dialogPlateNum.dismiss();
					AdaptorCarLog.CarLog carLog = (AdaptorCarLog.CarLog) parentView
							.getItemAtPosition(position);
					mFirstCarInfo = null;
					specificPlateNum = "";
					specificDateIndexList.clear();
					mShowNearestArrivalTime = null;
					if (bSortByPlateNum == false) {
						if (carLog.dir0List.size() > 0) {
							mShowNearestArrivalTime = carLog.dir0List.get(0);
						} else if (carLog.dir1List.size() > 0) {
							mShowNearestArrivalTime = carLog.dir1List.get(0);
						}
					}
					String plateNum = carLog.extractPlateNum(carLog.plateNum);
					loadCarInfoTask task = new loadCarInfoTask(
							mClickedPlateNumRouteId, plateNum, mCarInfoDateIndex,
							null, null);
					task.execute(new String[] {});
				} catch (Exception e) {
				}
			}
		};

		clickTrainTransfer = new View.OnClickListener() {
			public void onClick(View v) {
				new ShowDetailInfo().showTrainTransferMenu(mLanguage,
						AdaptorBusStop.this.activity, mContext,
						mClickedStopInfo.lat(), mClickedStopInfo.log(),
						mClickedStopInfo.name(), null, 0);
			}
		};

		clickHongKongRealtime = new View.OnClickListener() {
			public void onClick(View v) {
				Button button = (Button) v;
				DownloadHKRealtimeTask downloadHKRealtimeTask = new DownloadHKRealtimeTask(
						null, button, mClickedStopInfo);
				downloadHKRealtimeTask.execute();
			}
		};

		onClickCarInfoDismissListener = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

				try {
					if (carInfoArrivalTimeAdapter != null)
						carInfoArrivalTimeAdapter.releaseTTS();
					carInfoArrivalTimeAdapter = null;
				} catch (Exception e) {
				}

			}
		};

		lvClickStopList = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int index, long id) {
				try {

					ArrayList<StopInfo> stopInfoList = ReadStopInfo
							.getStopInfoByRouteId(mClickedPlateNumRouteId);
					if (index == adaptorStopList.goBackIndex) {
						return;
					}
					StopInfo stopInfo = null;
					if (adaptorStopList.goBackIndex == -1
							|| index <= adaptorStopList.goBackIndex) {
						stopInfo = stopInfoList.get(index);
					} else {
						stopInfo = stopInfoList.get(index - 1);
					}
					mClickedStopArrivalTimeStopInfo = stopInfo;

					adaptorStopList.setSelectedIndex(index);
					adaptorStopList.notifyDataSetChanged();

					loadStopArrivalTimeTask task = new loadStopArrivalTimeTask(
							mClickedPlateNumRouteId, stopInfo.stopId,
							mClickedPlateNumDate);
					task.execute(new String[] {});
				} catch (Exception e) {
				}
			}
		};

		lvClickStopArrivalTimeList = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				try {
					if (dialogPlateNum != null)
						dialogPlateNum.dismiss();

					dialogSelectStopArrivalTime.dismiss();

					String time = (String) adaptorStopArrivalTimeList
							.getItem(position);
					mFirstCarInfo = new CarInfo(""
							+ mClickedStopArrivalTimeStopInfo.sequenceNo,
							mClickedStopArrivalTimeStopInfo.goBack,
							mClickedStopArrivalTimeStopInfo.name(), time, -1,
							mClickedStopArrivalTimeStopInfo);
					loadCarInfoTask task = new loadCarInfoTask(
							mClickedPlateNumRouteId, "", mCarInfoDateIndex, null,
							null);
					task.execute(new String[] {});

				} catch (Exception e) {
				}
			}
		};

		clickYesterdaySchedule = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					mCarInfoDateIndex = 1;
					String todayDate = getDate();
					mClickedPlateNumDate = todayDate;

					mClickedPlateNumRouteId = mClickedStopInfo.routeId;
					showStopArrivalTimeList(mClickedStopInfo.routeId, "");
					int stopIndex = mClickedStopInfo.sequenceNo - 1;
					if (mClickedStopInfo.goBack.equals("1"))
						stopIndex = stopIndex + 1;
					mClickedStopArrivalTimeStopInfo = mClickedStopInfo;
					adaptorStopList.setSelectedIndex(stopIndex);
					lvStopList.setSelection(stopIndex);
					adaptorStopList.notifyDataSetChanged();

					loadStopArrivalTimeTask task = new loadStopArrivalTimeTask(
							mClickedPlateNumRouteId, mClickedStopInfo.stopId,
							mClickedPlateNumDate);
					task.execute(new String[] {});
				} catch (Exception e) {
				}
			}
		};

		clickStopScheduleToday = new View.OnClickListener() {
			public void onClick(View v) {
				pressStopScheduleDate(v, 0);
			}
		};

		clickStopScheduleYesterday = new View.OnClickListener() {
			public void onClick(View v) {
				pressStopScheduleDate(v, 1);
			}
		};

		clickStopSchedulePreYesterday = new View.OnClickListener() {
			public void onClick(View v) {// v 前天
				mBtnStopScheduleView = v;
				showMoreCarLog(clickMoreStopLogDate);
			}
		};

		clickStopDialogDismiss = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				try {
					cancelGetBusLocationTimer();
				} catch (Exception e) {
				}
			}
		};

		clickPlateNumMap = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String routeIdPlateNum = mFirstCarInfo.stopInfo.routeId + ":"
							+ mClickedPlateNum;
					CarTrackingNotification lbNotification = new CarTrackingNotification();
					CarTrackingNotification.mLanguage = mLanguage;
					lbNotification.startPlateNumMap(mContext,
							mFirstCarInfo.stopInfo, routeIdPlateNum);
				} catch (Exception e) {
				}
			}
		};

		clickSelectPlateNum = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {

				try {
					String plateNum = mSelectPlateNumList.get(position);
					dialogArrivalTimeList.dismiss();
					showPlateNum(mClickedPlateNumStopInfo, plateNum);

				} catch (Exception e) {
				}
			}
		};

		clickMoreCarLogDate = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				if (dialogDateList != null)
					dialogDateList.dismiss();

				loadCarInfoByDate(position);

			}
		};

		clickMoreStopLogDate = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView,
					int position, long id) {
				if (dialogDateList != null)
					dialogDateList.dismiss();
				pressStopScheduleDate(mBtnStopScheduleView, position);

			}
		};

		clickScheduleToday = new View.OnClickListener() {
			public void onClick(View v) {
				stopScheduleDate = getToday();
				new DownloadAllScheduleTask().execute();
			}
		};

		clickScheduleTomorrow = new View.OnClickListener() {
			public void onClick(View v) {
				stopScheduleDate = getToday((long) 24 * 60 * 60 * 1000);
				new DownloadAllScheduleTask().execute();
			}
		};

		String tempRouteId = "";
		try {
			if (stopInfoList.size() > 0) {
				tempRouteId = stopInfoList.get(0).routeId;
			}
		} catch (Exception e) {
			tempRouteId = "";
		}

		if (!Config.bAllowSGShowAllRouteStops
				&& tempRouteId.startsWith("sin")) {
			mRecentFontIndex = RecentFontSize.getSinSequenceRouteStopFontIndex();
		} else if (Config.showOCTGroupSeq
				&& (DownloadEstimateTime.isOCTGroupCity(tempRouteId) || DownloadEstimateTime
				.isHKGroupCity(tempRouteId) || DownloadEstimateTime.isCTAGroupCity(tempRouteId)) && mShowType == 0) {
			mRecentFontIndex = RecentFontSize.getSinSequenceRouteStopFontIndex();
		} else if (PrepareDataFacade.isHKRealtimeWholeRoute(tempRouteId)) {
			mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
		} else {
			mRecentFontIndex = RecentFontSize.getFontIndex();
		}

		bBoldFace = RecentBoldFace.getBoldFace();

		bShowSeqCircle = RecentFontSize.getShowSeqCircle(mRecentFontIndex / 3);
		bFlashPlateNum = RecentFontSize.getFlashPlateNum(mRecentFontIndex / 3);
		bShowSeqCircleFilled = RecentFontSize
				.getShowSeqCircleFilled(mRecentFontIndex / 3);

		mShowHorizontal = RecentFontSize.getHorizontalFlag();

		RecentCustomRouteColor.readRouteColor();
		RecentCustomRouteAlias.readRouteAlias();

		try {
			String recentType = RecentFilterNearStopHint.readRecentMode(38);
			int orientation = context.getResources().getConfiguration().orientation;
			boolean orientationFlag = orientation == Configuration.ORIENTATION_LANDSCAPE ? true
					: false;
			if (stopInfoList.size() > 0) {
				String routeId = stopInfoList.get(0).routeId;
				boolean bSupport = RecentFontSize.isSupportedRouteId(
						mRecentFontIndex, routeId);
				if (mShowHorizontal == true && bSupport == false) {
					mShowHorizontal = false;
				}
				if (orientationFlag == true
						&& RecentFontSize.isSupportedHorizontalRouteId(routeId)
						&& recentType.equals("1")) {
					mShowHorizontal = true;
					mRecentFontIndex = RecentFontSize.horizontalStyleIndex
							+ (mRecentFontIndex % 3);
				}

				customRouteColor = RecentCustomRouteColor
						.getRouteColor(routeId);
			}
		} catch (Exception e) {
		}

		mShowNextBusFlag = RecentShowNextBus.bShowNextBus();

		try {
			if (stopInfoList != null && stopInfoList.size() > 0) {
				boolean bSupport = RecentFontSize.isSupportedRouteId(
						mRecentFontIndex, stopInfoList.get(0).routeId);
				if (mShowHorizontal == true && bSupport == false) {
					mShowHorizontal = false;
					mRecentFontIndex = RecentFontSize.getSupportedRouteStyleIndex(
							mRecentFontIndex, stopInfoList.get(0).routeId);
				}
			}
			String readMsg = RecentFilterNearStopHint.readRecentMode(7);
			if (readMsg != null)
				bShowedClickPlateNumHint = true;
			else
				bShowedClickPlateNumHint = false;
		} catch (Exception e) {
		}

		mLanguage = language;
		this.activity = activity;
		mContext = context;
		mShowType = showType;
		mGoBack = goBack;
		this.parentRouteStopActivity = parentRouteStopActivity;

		readFavoriteStop();

		mRouteEvent = "";
		setData(stopInfoList, lineSeqArray, goBack, hashMapDirection,
				alStopInfoFare, routeEvent);
	}
	public void setPureCTB(String pureCTBFlag) {
		this.pureCTB = ("");
		if(pureCTBFlag!=null && pureCTBFlag.equals("1")){
			this.pureCTB = "@@"+pureCTBFlag;
		}
	}

	public void readFavoriteStop() {
		favoriteStop = FavoriteStop.readFavoriteStop(); 
	}
	public void setFullStopInfoList(ArrayList<StopInfo> theStopInfoList) {
		 this.fullStopInfoList = theStopInfoList;
	}

	public void setData(ArrayList<StopInfo> theStopInfoList, ArrayList<String> nearStopLocationId, String goBack, HashMap<String, HashSet<String>> busNearStopInfo, ArrayList<RouteStopActivity.RouteFareBuffer> RouteFareBuffer, String lastUpdateTime) {
		this.nearStopLocationId = nearStopLocationId;
		mBusNearStopInfo = null;
		mRouteFareBuffer = RouteFareBuffer;
		if (busNearStopInfo != null) {
			mBusNearStopInfo = (HashMap<String, HashSet<String>>) busNearStopInfo.clone();
		}

		this.stopInfoList = new ArrayList<StopInfo>();

		// create stopinfolist from all stopInfoList
		minD1Seq = 99999;
		minD0Seq = 99999;
		String tmproutename = "";
		for (int i = 0; i < theStopInfoList.size(); ++i) {
			final StopInfo stopInfo = theStopInfoList.get(i);
			if (goBack.isEmpty() || stopInfo.goBack.equals(goBack)) {
				this.stopInfoList.add(stopInfo);
			}
			tmproutename = stopInfo.routeId;
			String tmpgoback = stopInfo.goBack;
			if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo < minD1Seq) {
				minD1Seq = stopInfo.sequenceNo;
			}
			if (stopInfo.goBack.equals("0") && stopInfo.sequenceNo < minD0Seq) {
				minD0Seq = stopInfo.sequenceNo;
			}
		}

		// remove dup plateNum for nyc
		String tmpPlateNum = "";
		for (int idx = 0; idx < this.stopInfoList.size(); ++idx) {
			final StopInfo stopInfoData = this.stopInfoList.get(idx);
			if (PrepareDataHelper.isNYCGroupCity(stopInfoData.routeId) || stopInfoData.routeId.startsWith("nyc")) {
				if (stopInfoData.plateNum != null) {
					String[] plateNumberArray = stopInfoData.plateNum.split("@");
					if (plateNumberArray.length==2&& ((plateNumberArray[0].equals(tmpPlateNum)))) {
						stopInfoData.plateNum = null;
					}
					else if(plateNumberArray.length==2){
						tmpPlateNum =plateNumberArray[0];
						stopInfoData.plateNum = plateNumberArray[0];
					}
				}
			}
		}

		// add operator info
		try {
			if (Config.bShowOperatorInfo && !tmproutename.isEmpty() && !mShowHorizontal) {
				String operatorInfo = LowFloorBus.getOperatorInfo(tmproutename, mLanguage);
				if (operatorInfo != null && !operatorInfo.isEmpty()) {
					String[] operatorInfoArry = operatorInfo.split("&&");
					for (int idx = 0; idx < operatorInfoArry.length; ++idx) {
						String[] operatorInfoArry2 = operatorInfoArry[idx].split("\\^");
						String name="";
						String tel="";
						String licence="";
						name = operatorInfoArry2[0];
						if(operatorInfoArry2.length>1){
							tel = operatorInfoArry2[1];
						}
						if(operatorInfoArry2.length>2){
							licence = operatorInfoArry2[2];
						}
						StopInfo stopInfoData = new StopInfo("OPERATOR", name, tel, licence, 0, 0, "","");
						this.stopInfoList.add(stopInfoData);
					}
				}
			}
			if (mRouteEvent!=null&&!mRouteEvent.isEmpty()){
				StopInfo stopInfoData = new StopInfo("ROUTEEVENT", mRouteEvent, "", "", 0, 0, "","");
				this.stopInfoList.add(stopInfoData);
			}
		} catch (Exception e) {
		}
		
		
		// add driving Logs
		try {
			if (Config.bRouteStopShowDrivingLog && !mShowHorizontal) {
				if (RouteStopActivity.isTaiwanCity(parentRouteStopActivity.mRouteId)){
				StopInfo stopInfoData = new StopInfo("DRIVINGLOG", "", "", "", 0, 0, "","");
				this.stopInfoList.add(stopInfoData);
					
				}
			}
		} catch (Exception e) {
		}

		mNextBusTime = null;
		setEstimatedDepart(lastUpdateTime);

	}

	public void setRouteEvent(String routeEvent) {
		this.mRouteEvent = routeEvent;
		try {
			if (this.mRouteEvent!=null&&!this.mRouteEvent.isEmpty()){
				StopInfo stopInfoData = new StopInfo("ROUTEEVENT", this.mRouteEvent, "", "", 0, 0, "","");
				this.stopInfoList.add(stopInfoData);
			}
		} catch (Exception e) {
		}
	}
	
	public void setBusNearStopInfo(HashMap<String, HashSet<String>> busNearStopInfo) {
		mBusNearStopInfo = busNearStopInfo;
	}
	
	public void setShowTravelime(boolean showTravelTime) {
		this.bShowTravelTime = showTravelTime;
	}

	public void setStopTravelTime(HashMap<String, Integer> stopTravelTime) {
		synchronized (objTravelTime) {
			this.mStopTravelTime = stopTravelTime;
		}
	}
	
	public void setSecondHightStopName(String stopName) {
		secondHighlightStopName = stopName; 
	}

	public void setNextBusTime(ArrayList<String> nextBusTime) {
		mNextBusTime = (ArrayList<String>) nextBusTime.clone();
	}

	public String getHasPlateNumFlag() {
		return bHasPlateNumFlag;
	}
	
	public void setNoCarInfoMsg(String msg) {
		mNoCarInfoMsg = msg;
	}

	public void setAllSchedule(HashMap<String, ArrayList<String>> allSchedule, HashMap<String, String> dirHasArrivalTime, String hkSchedule , HashMap<String, String> hasStopSchedule,HashMap<String, String> hasCarInfo, HashMap<String, Integer> stopTravelTime, HashMap<String, ArrayList<String>> allVehicleInfo, Integer tzSecond) {
		synchronized (objTravelTime) {
			mAllSchedule = allSchedule;
			mDirHasArrivalTime = dirHasArrivalTime;
			mHkSchedule = hkSchedule;
			mHasStopSchedule = hasStopSchedule;
			mHasCarInfo = hasCarInfo;
			mStopTravelTime = stopTravelTime;
			mAllVehicleInfo = allVehicleInfo;
			miTimeZone = tzSecond;
		}
	}

	public void setEstimatedDepart(String lastUpdateTime) {
		mEstimatedDepart = new EstimatedDepart(lastUpdateTime);
		if (bShowEstimatedDepart) {
			mEstimatedDepart.setEstimatedDepartTime(mLanguage,mGoBack,stopInfoList, mBusNearStopInfo);
		}
	}

	
	public ArrayList<StopInfo> getStopInfoList() {
		return this.stopInfoList;
	}

	@Override
	public int getCount() {
		return this.stopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.stopInfoList.get(position);
	}

	public boolean isInFareBuffer(StopInfo stopInfo) {
		if (mRouteFareBuffer == null) {
			return false;
		}

		for (RouteStopActivity.RouteFareBuffer tmpfaredata : mRouteFareBuffer) {
			if (tmpfaredata.goBack.equals(stopInfo.goBack) && stopInfo.sequenceNo >= tmpfaredata.start && stopInfo.sequenceNo <= tmpfaredata.end) {
				return true;
			}
		}
		return false;
	}

	public boolean isInFareBufferStart(StopInfo stopInfo) {
		if (mRouteFareBuffer == null) {
			return false;
		}

		for (RouteStopActivity.RouteFareBuffer tmpfaredata : mRouteFareBuffer) {
			if (tmpfaredata.goBack.equals(stopInfo.goBack) && stopInfo.sequenceNo == tmpfaredata.start) {
				return true;
			}
		}
		return false;
	}

	public boolean isInFareBufferEnd(StopInfo stopInfo) {
		if (mRouteFareBuffer == null) {
			return false;
		}

		for (RouteStopActivity.RouteFareBuffer tmpfaredata : mRouteFareBuffer) {
			if (tmpfaredata.goBack.equals(stopInfo.goBack) && stopInfo.sequenceNo == tmpfaredata.end) {
				return true;
			}
		}
		return false;
	}

	public int toPixel(Context c, int dp) {
		return (int) ((c.getResources().getDisplayMetrics().density) * (float) dp);
	}

	public void setSelected(int id) {
		selectedStop = id;
	}

	// split next bus info at "<>" into its plate part and the remaining part
	public static String[] getNextBusInfo(String nextbusinfo) {
		String[] retStr = new String[2];
		retStr[0] = nextbusinfo;
		retStr[1] = null;
		try{
			if (nextbusinfo != null && nextbusinfo.contains("<>")) {
				int pos = nextbusinfo.indexOf("<>");
				if(pos>0) {
					retStr[1] = nextbusinfo.substring(pos+2);
					retStr[0] = nextbusinfo.substring(0, pos);
					if(retStr[0].equals("null")) {
						retStr[0] = null;
					}
				}
			}
			
		} catch (Exception e) {
			
		}
		
		return retStr;
	}

	public View getViewRouteStopHorizontal(final int position, final View ct, final ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder;
		final LayoutInflater inflater = this.activity.getLayoutInflater();
		if (ct != null) {
			view = ct;
			viewHolder = (ViewHolder) view.getTag();
		} else {
			view = inflater.inflate(R.layout.adaptor_routestophorizontal, null);
			viewHolder = new ViewHolder();
			viewHolder.mAdaptor = (LinearLayout) view.findViewById(R.id.LinearLayoutBusStop);
			viewHolder.mStopName = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalStopName);
			viewHolder.mArrivalTime = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalArrivalTime);
			viewHolder.mPlateNum = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalCircle);
			viewHolder.mRouteStopFareSection = (TextView) view.findViewById(R.id.tvAdaptorRouteStopHorizontalFareSection);

			view.setTag(viewHolder);
		}
		String[] arrivalTimeTextArry = RecentFontSize.getArrivalTimeText(this.mLanguage, mRecentFontIndex);

		StopInfo stopInfoData = this.stopInfoList.get(position);

		String[] nextBusGoBack = getNextBusInfo(stopInfoData.plateNum);
		String plateNumberReal = nextBusGoBack[0];
		viewHolder.item = stopInfoData;
		viewHolder.mRouteStopFareSection.setVisibility(View.GONE);
		viewHolder.mStopName.setText(stopInfoData.name());
		if (bShowTravelTime) {
			String showTime = "-";
			try {
				if (mStopTravelTime != null) {
					Integer timeInMin = mStopTravelTime.get(stopInfoData.stopId);
					if (timeInMin != null) {
						showTime = timeInMin + Translation.translation(mLanguage, "分", "m");
					}
				}
			}catch (Exception e){
				
			}
			viewHolder.mArrivalTime.setText(showTime);
		} else {
			if (stopInfoData.estimateTime == -98 && stopInfoData.platform != null && (DownloadEstimateTime.isSupportedGFTSCity(stopInfoData.routeId)||DownloadEstimateTime.isCTAGroupCity(stopInfoData.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfoData.routeId))) {
				String[] gtfsgettext = stopInfoData.platform.split("@@");
				viewHolder.mArrivalTime.setText(gtfsgettext[0].substring(0, 5));
			} else if (stopInfoData.estimateTime == -98 && stopInfoData.platform != null) {
				String[] gtfsgettext = stopInfoData.platform.split("@@");
				viewHolder.mArrivalTime.setText(gtfsgettext[0]);
			} else if (stopInfoData.routeId.startsWith("ptl")) {
				viewHolder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(stopInfoData.estimateTime, DownloadEstimateTime.downloadQueueId(stopInfoData)));
			} else {
				viewHolder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTimeCircle(stopInfoData.estimateTime, stopInfoData.routeId, arrivalTimeTextArry));
			}
		}
		viewHolder.mPlateNum.setOnClickListener(null);
		viewHolder.mPlateNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_mini_material));
		viewHolder.mPlateNum.setText("");

		Drawable imageCar = this.activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);
		if (position == selectedStop) {
			imageCar = this.activity.getResources().getDrawable(R.drawable.circlebackgroundplatformemptygreen);
		}

		if (stopInfoData.routeId.startsWith("dlr")
				|| stopInfoData.routeId.startsWith("htp")
				|| stopInfoData.routeId.startsWith("tao")
				|| stopInfoData.routeId.startsWith("tai")
				|| stopInfoData.routeId.startsWith("hua")
				|| stopInfoData.routeId.startsWith("yil")
				|| stopInfoData.routeId.startsWith("nan")
				|| stopInfoData.routeId.startsWith("chc")
				|| stopInfoData.routeId.startsWith("cyc")
				|| stopInfoData.routeId.startsWith("cyi")
				|| stopInfoData.routeId.startsWith("yun")
				|| stopInfoData.routeId.startsWith("mia")
				|| stopInfoData.routeId.startsWith("hsn")
				|| stopInfoData.routeId.startsWith("hsc")
				|| stopInfoData.routeId.startsWith("pin")
				|| stopInfoData.routeId.startsWith("pen")
				|| stopInfoData.routeId.startsWith("tch")
				|| stopInfoData.routeId.startsWith("ksn")
				|| stopInfoData.routeId.startsWith("tan")
				|| stopInfoData.routeId.startsWith("kin")
				|| stopInfoData.routeId.startsWith("int")
				|| stopInfoData.routeId.startsWith("ntp")
				|| (PrepareDataHelper.isLOSGroupCity(stopInfoData.routeId))				
				|| (stopInfoData.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 13)
				|| (stopInfoData.routeId.startsWith("kee"))
				|| (stopInfoData.routeId.startsWith("lon"))
				|| (stopInfoData.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1
				|| DownloadEstimateTime.downloadSourceTypeTpe == 11))						
				|| (stopInfoData.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1
				|| DownloadEstimateTime.downloadSourceTypeNtp == 11
				|| DownloadEstimateTime.downloadSourceTypeNtp == 13
				|| DownloadEstimateTime.downloadSourceTypeNtp == 5
				|| DownloadEstimateTime.downloadSourceTypeNtp == 15))
				|| (stopInfoData.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 5
				|| DownloadEstimateTime.downloadSourceTypeTpe == 15))
				) {
			if (plateNumberReal != null && !plateNumberReal.isEmpty()) {
				String format2plate = plateNumberReal;
				if (format2plate.startsWith("@@")) {
					format2plate = format2plate.replace("@@", "");

				}
				LowFloorBus.isLowFloorBus(format2plate);
				viewHolder.mPlateNum.setText(format2plate);
				imageCar = this.activity.getResources().getDrawable(R.drawable.car56right3);
				viewHolder.mPlateNum.setOnClickListener(this.clickPlateNum);
				viewHolder.mPlateNum.setTag(stopInfoData);
			}
		}

		if (mBusNearStopInfo != null && !stopInfoData.routeId.startsWith("lon") && !(PrepareDataHelper.isLOSGroupCity(stopInfoData.routeId)) && (!stopInfoData.routeId.startsWith("sin")) && (!stopInfoData.routeId.startsWith("lot"))) {
			HashSet<String> tmpset = mBusNearStopInfo.get(stopInfoData.stopId);
			
		
			if (tmpset != null) {
				StringBuilder plateNum = new StringBuilder();
				
				Iterator<String> itr = tmpset.iterator();
				
				
				while (itr.hasNext()) {
					String tmpplatenum = itr.next();
					if (!plateNum.toString().isEmpty()) {
						plateNum.append("\n");
					}
					
					if (tmpplatenum.startsWith("@@")) {
						tmpplatenum = tmpplatenum.replace("@@", "");
					}
					LowFloorBus.isLowFloorBus(tmpplatenum);
					plateNum.append(tmpplatenum);
				}
				viewHolder.mPlateNum.setText(plateNum.toString());
				imageCar = this.activity.getResources().getDrawable(R.drawable.car56right3);
				viewHolder.mPlateNum.setOnClickListener(this.clickPlateNum);
				viewHolder.mPlateNum.setTag(stopInfoData);
			}
		}
		
		
		if (isInFareBuffer(stopInfoData)) {
			viewHolder.mAdaptor.setBackgroundColor(Color.parseColor("#eeeeff"));
			if (isInFareBufferEnd(stopInfoData)) {
				viewHolder.mRouteStopFareSection.setVisibility(View.VISIBLE);
				viewHolder.mRouteStopFareSection.setText(Translation.translation(mLanguage, "分段區間", "FareSec."));
			}
			
		}else{
			viewHolder.mAdaptor.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
		
		viewHolder.mPlateNum.setBackground(imageCar);

		if (bShowTravelTime) {
			viewHolder.mArrivalTime.setTextColor(Color.parseColor("#000000"));
		}
		else {
			int color = ArrivalTimeColor.getArrivalTimeBackgroundColor(stopInfoData.estimateTime);
			viewHolder.mArrivalTime.setTextColor(color);
		}
			
		ViewGroup.LayoutParams params = viewHolder.mStopName.getLayoutParams();

		try {
			params.width = ShowDetailInfo.toPixel( mContext,20);
			viewHolder.mStopName.setLayoutParams(params);
		} catch (Exception e) {

		}
		
		if (this.mLanguage.toLowerCase().contains("en")) {
			viewHolder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		}else if (stopInfoData.name().length()> 4) {
			try {
				
				params.width = ShowDetailInfo.toPixel( mContext,40);
				viewHolder.mStopName.setLayoutParams(params);
				viewHolder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			} catch (Exception e) {
			
			}
		}else {
			viewHolder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		}
		
		
		viewHolder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		
		try {
			if (DownloadEstimateTime.isOCTGroupCity(stopInfoData.routeId)) {
				viewHolder.mArrivalTime.setText("");
			}
			if (mStopIdArrivalTime != null) {
				Integer timeInSec= mStopIdArrivalTime.get(stopInfoData.stopId);
				if (timeInSec!=null) {
					int timeInMin = timeInSec/60;
					viewHolder.mArrivalTime.setText(timeInMin+Translation.translation(mLanguage, "分", "min"));
				}
			}
		} catch (Exception e) {
		}
		return view;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final LayoutInflater inflater = activity.getLayoutInflater();

        boolean extraStyle = RecentFontSize.isExtraStyle(mRecentFontIndex);
        boolean bubbleType = RecentFontSize.isBubbleType(mRecentFontIndex);
        boolean middleType = RecentFontSize.isMiddleType(mRecentFontIndex);
        boolean imgLineVisible = RecentFontSize.isImgLineVisible(mRecentFontIndex);
        float circleDigitFontSize = RecentFontSize.getCircleDigitFontSize(mContext, mRecentFontIndex);
        Float timeDigitSize = RecentFontSize.getTimeDigitFontSize(mContext, mRecentFontIndex);
        String [] arrivalTimeText = RecentFontSize.getArrivalTimeText(mLanguage, mRecentFontIndex);
        Integer[] trianglePointerType  = RecentFontSize.getTrianglePointerType(mRecentFontIndex);
        Integer verticalImgLine = RecentFontSize.getVerticalImgLine(mRecentFontIndex);
        Integer borderBg = RecentFontSize.getBorderBackground(mRecentFontIndex);
        Integer stopNameTextColor = RecentFontSize.getStopNameColor(mRecentFontIndex);

        try {
            if (customRouteColor != null) {
                stopNameTextColor = customRouteColor[0]; //[0]stop name font color
            }
        } catch (Exception ex) {
        }

        RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex);

        if(mShowHorizontal) {
            return getViewRouteStopHorizontal(position, convertView, parent);
        }

        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            //defaultView
            rowView = inflater.inflate(R.layout.adaptor_busstop, null);

            holder = new ViewHolder();

            holder.mStopName = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopStopName);
            FontFace.setFont(mLanguage, mContext, holder.mStopName, bBoldFace);

            holder.mArrivalTime = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgTriangleSrc = (ImageView) rowView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangleSrc);
            holder.mPlateNum = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopPlateNum);
            FontFace.setFont(mLanguage, mContext, holder.mPlateNum);
            holder.mPlatform = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopPlatform);
            FontFace.setFont(mLanguage, mContext, holder.mPlatform);
            holder.mAdditionalMsg = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopAdditionalMsg);
            holder.mArrivalTimePb = (ProgressBar) rowView.findViewById(R.id.tvAdaptorBusStopArrivalTimeProgress);
            holder.mArrivalTimeImg = (ImageView) rowView.findViewById(R.id.ivAdaptorBusStopArrivalTime);
            holder.mArrivalTimeImgLine = (ImageView) rowView.findViewById(R.id.ivAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLine = (RelativeLayout) rowView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLine);
            holder.mArrivalTimeTvLineMain = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineMain);
            holder.mArrivalTimeTvLineSub = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopArrivalTimeVerticalLineSub);
            holder.mArrivalTimeImgTriangle = (ImageView) rowView.findViewById(R.id.ivAdaptorBusStopArrivalTimeTriangle);
            holder.mFavorite = (ImageButton) rowView.findViewById(R.id.imgBtnAdaptorBusStopFavorite);
            holder.mStopNameHead = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopStopNameHead);
            FontFace.setFont(mLanguage, mContext, holder.mStopNameHead);
            holder.mStopNo = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopStopNo);
            holder.mAdaptor = (LinearLayout)rowView.findViewById(R.id.LinearLayoutBusStop);
            holder.mllArrivalTime = (RelativeLayout)rowView.findViewById(R.id.llBusStopArrivalTime);
            holder.mllParentArrivalTime = (LinearLayout)rowView.findViewById(R.id.LinearLayoutParentBusStopArrivalTime);
            holder.mllLinkedLine = (RelativeLayout)rowView.findViewById(R.id.llLinkLine);
            holder.mLlNextBusInfo = (LinearLayout)rowView.findViewById(R.id.llAdaptorBusStopNextBusInfo);
            holder.mTvNextBusInfo1 = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopNextBusInfo1);
            holder.mTvNextBusInfo2 = (TextView) rowView.findViewById(R.id.tvAdaptorBusStopNextBusInfo2);
            holder.mRefresh = (ImageButton) rowView.findViewById(R.id.imgBtnAdaptorBusStopRefresh);
            holder.mShowSchedule = (ImageButton) rowView.findViewById(R.id.imgBtnAdaptorBusStopShowSchedule);
            holder.mBufferStart = (TextView)rowView.findViewById(R.id.tvAdaptorBusStopBufferStart);
            holder.mBufferEnd = (TextView)rowView.findViewById(R.id.tvAdaptorBusStopBufferEnd);
            holder.mSeqCircle = (TextView)rowView.findViewById(R.id.imgLinkLineCircle);
            holder.mImgLinkedLine = (ImageView)rowView.findViewById(R.id.imgLinkLine);

            try {
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineMain, bBoldFace);
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTime, bBoldFace);
                FontFace.setFont(mLanguage, mContext, holder.mArrivalTimeTvLineSub);
                FontFace.setFont(mLanguage, mContext, holder.mStopNo);
                FontFace.setFont(mLanguage, mContext, holder.mSeqCircle, bBoldFace);
            }catch (Exception ex) {

            }

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        holder.mBufferStart.setTextColor(Color.parseColor("#bbbbbb"));
        holder.mBufferStart.setBackgroundColor(Color.parseColor("#efffff"));
        holder.mBufferEnd.setTextColor(Color.parseColor("#bbbbbb"));
        holder.mBufferEnd.setBackgroundColor(Color.parseColor("#efffff"));
        if(mRecentFontIndex / 3 == RecentFontSize.customIndex/3) {
            //light separation buffer color
            Integer binputTextColor = RecentFontSize.getStopNameColor(RecentFontSize.customIndex);
            if (binputTextColor != null) {
                binputTextColor = RecentFontSize.lighter(binputTextColor, 0.3f);
                holder.mBufferStart.setTextColor(binputTextColor);
                holder.mBufferEnd.setTextColor(binputTextColor);
            }

            Integer binputTextBg = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
            if (binputTextBg != null) {
                binputTextBg = RecentFontSize.lighter(binputTextBg, 0.3f);
                holder.mBufferStart.setBackgroundColor(binputTextBg);
                holder.mBufferEnd.setBackgroundColor(binputTextBg);
            }
        }

        holder.mBufferStart.setVisibility(View.INVISIBLE);
        holder.mBufferEnd.setVisibility(View.INVISIBLE);

        holder.mllLinkedLine.setVisibility(View.GONE);

        holder.mPlateNum.setVisibility(View.VISIBLE);
        holder.mPlatform.setVisibility(View.GONE);
        holder.mAdditionalMsg.setVisibility(View.GONE);
        holder.mArrivalTime.setVisibility(View.VISIBLE);
        holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);

        holder.mArrivalTimePb.setVisibility(View.GONE);
        holder.mArrivalTimeImg.setVisibility(View.GONE);
        holder.mArrivalTimeImgLine.setVisibility(View.GONE);

        holder.mArrivalTimeTvLine.setVisibility(View.GONE);
        holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);

        holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);

        holder.mStopNameHead.setVisibility(View.GONE);

        holder.mLlNextBusInfo.setVisibility(View.GONE);

        holder.mRefresh.setVisibility(View.GONE);
        holder.mShowSchedule.setVisibility(View.GONE);

        holder.mStopNo.setVisibility(View.GONE);

        holder.mArrivalTimeTvLineMain.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
        holder.mllArrivalTime.setVisibility(View.VISIBLE);

        holder.mStopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if(extraStyle) {
            //black text
            holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
        }

        try {
            if (mPlateNumHeight == null) {
                holder.mPlateNum.setText("ONE");
                holder.mPlateNum.measure(0, 0);
                mPlateNumHeight = holder.mPlateNum.getMeasuredHeight();
            }
            holder.mAdditionalMsg.setAlpha(1);
            holder.mAdditionalMsg.clearAnimation();
        } catch (Exception ex) {
        }
        StopInfo item = stopInfoList.get(position);

        //set favorite stop icon
        try {
            if (favoriteStop != null) {
                if (favoriteStop.keySet().contains(item.stopId + ":" + item.routeId)) {

                    holder.mStopName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite24, 0, 0, 0);
                    holder.mStopName.setCompoundDrawablePadding(0);
                }
            }
        } catch (Exception ex) {

        }

        holder.mBufferStart.setText("");
        holder.mBufferEnd.setText("");
        holder.mBufferStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        holder.mBufferEnd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        if(isInFareBufferStart(item)) {
            holder.mBufferStart.setVisibility(View.VISIBLE);
            holder.mBufferStart.setText(Translation.translation(mLanguage, "分段緩衝區開始", ""));
        }

        if(isInFareBufferEnd(item)) {
            holder.mBufferEnd.setVisibility(View.VISIBLE);
            holder.mBufferEnd.setText(Translation.translation(mLanguage, "分段緩衝區結束", ""));
        }

        if (mShowType == 0) {
            holder.mFavorite.setVisibility(View.GONE);

            //show menu icon
            Drawable onPressDrawable = activity.getResources().getDrawable(R.drawable.menulist48zh);
            if(mLanguage.toLowerCase().contains("zh")) {
                onPressDrawable = activity.getResources().getDrawable(R.drawable.menulist48zh2);
            }

            holder.mFavorite.setImageDrawable(onPressDrawable);
        } else {
            holder.mFavorite.setVisibility(View.VISIBLE);

            if (favoriteStop.keySet().contains(item.stopId + ":" + item.routeId)) {
                Drawable onPressDrawable = activity.getResources().getDrawable(R.drawable.favorite48);
                holder.mFavorite.setImageDrawable(onPressDrawable);

            } else {
                Drawable offPressDrawable = activity.getResources().getDrawable(R.drawable.favoriteempty48);
                holder.mFavorite.setImageDrawable(offPressDrawable);
            }
        }

        holder.item = item;

        String[] strInfo = getNextBusInfo(item.plateNum);
        String strLowFloorRoute = strInfo[0];
        String strNextBusRoute = strInfo[1];
        String strShownNextBusRoute = strNextBusRoute;

        if(Config.showNextBus.equals("0") || !mShowNextBusFlag) {
            strShownNextBusRoute = null;
        }

        //layout of the arrival time column
        try {
            if(RouteStopActivity.bUsedLinkedLineArrival(item.routeId) || extraStyle || middleType) {

                RelativeLayout.LayoutParams paramsTvPlateNum = null;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                holder.mllParentArrivalTime.setLayoutParams(params);

                paramsTvPlateNum = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );

                int margin = ((int) (5 * mContext.getResources().getDisplayMetrics().density));
                paramsTvPlateNum.setMargins(margin, margin, margin, margin);
                holder.mArrivalTime.setLayoutParams(paramsTvPlateNum);
                holder.mAdaptor.setPadding(0, 0, 0, 0);

                if(!RouteStopActivity.bUsedLinkedLineArrival(item.routeId) && !extraStyle) {
                    holder.mllLinkedLine.setVisibility(View.VISIBLE);
                    holder.mSeqCircle.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
                    holder.mImgLinkedLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticallong));
                } else {
                    if(!imgLineVisible && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                        holder.mArrivalTimeImgLine.setVisibility(View.INVISIBLE);
                    } else {
                        holder.mArrivalTimeImgLine.setVisibility(View.VISIBLE);
                    }
                    holder.mArrivalTimeTvLine.setVisibility(View.VISIBLE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.VISIBLE);

                    Drawable background;
                    if(borderBg != null) {
                        background = activity.getResources().getDrawable(borderBg);
                    } else {
                        background = activity.getResources().getDrawable(R.drawable.border_rectangle);
                    }

                    if(mRecentFontIndex / 3 == RecentFontSize.customIndex/3) {
                        GradientDrawable bgShape = (GradientDrawable) background;
                        Integer binputTextBg = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
                        try {
                            if (customRouteColor != null) {
                                binputTextBg = customRouteColor[1]; //[1]stop name background color
                            }
                        } catch (Exception ex) {
                        }
                        if(binputTextBg != null) {
                            bgShape.setColor(binputTextBg);
                        } else {
                            background = activity.getResources().getDrawable(R.drawable.border_rectangle);
                        }
                    }

                    holder.mllParentArrivalTime.setBackground(background);

                    LinearLayout.LayoutParams paramsArrivalTime = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    if(!extraStyle) {
                        paramsArrivalTime.setMargins(toPixel(mContext, 5), 0, toPixel(mContext, 10), 0);
                    }
                    holder.mllArrivalTime.setLayoutParams(paramsArrivalTime);
                }

                if(extraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTime.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(verticalImgLine));
                }

                if(middleType) {
                    holder.mArrivalTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.VISIBLE);
                }

                if(item.routeId.startsWith("lot")) {
                    holder.mArrivalTimeTvLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangle.setVisibility(View.GONE);
                    holder.mArrivalTimeImgLine.setVisibility(View.GONE);
                    holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                    holder.mllLinkedLine.setVisibility(View.GONE);
                }
            }

            if(!bubbleType && !extraStyle && !middleType || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                holder.mArrivalTimeImgTriangleSrc.setVisibility(View.GONE);
                RelativeLayout.LayoutParams paramsTvPlateNum = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT );
                paramsTvPlateNum.setMargins(toPixel(mContext, 3), 0, toPixel(mContext, 6), 0);
                holder.mArrivalTime.setLayoutParams(paramsTvPlateNum);
            }
        } catch (Exception ex) {
        }

        if(bShowSeqCircle) {
            try {
                if (item.goBack.equals("1")) {
                    holder.mSeqCircle.setText("" + ((item.sequenceNo - minD1Seq) + 1));
                } else {
                    holder.mSeqCircle.setText("" + ((item.sequenceNo - minD0Seq) + 1));
                }

                holder.mllLinkedLine.setVisibility(View.VISIBLE);

                //bigger
                holder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));

                setSeqCircleAndVerticalLine(activity, mRecentFontIndex, bShowSeqCircleFilled,
                        holder.mSeqCircle,
                        holder.mImgLinkedLine, null, null, null);

                //change background color, if bkColor is set
                if(borderBg != null) {
                    Drawable background = activity.getResources().getDrawable(borderBg);
                    Integer binputTextBg = RecentFontSize.getStopNameBackgroundColor(mRecentFontIndex);
                    if(binputTextBg != null) {
                        GradientDrawable bgShape = (GradientDrawable) background;
                        bgShape.setColor(binputTextBg);

                        bgShape.setStroke(1, binputTextBg);
                    }
                }

                flashSeqCircle(item, holder.mSeqCircle);
            } catch (Exception ex) {

            }
        }

        holder.mStopName.setSingleLine(false); //default

        if (item.routeId.startsWith("edb") || DownloadEstimateTime.isOCTGroupCity(item.routeId)) {
            holder.mRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View selectParent = (View)view.getParent();
                    for(int i = 0; selectParent.getTag() == null && i < 10; i++) {
                        selectParent = (View)selectParent.getParent();
                    }
                    if(selectParent != null) {
                        final ViewHolder tag = (ViewHolder)selectParent.getTag();
                        enableDownloadLondonBusStatus(tag, 2);
                    }
                }
            });

            holder.mShowSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View selectParent = (View)view.getParent();
                    for(int i = 0; selectParent.getTag() == null && i < 10; i++) {
                        selectParent = (View)selectParent.getParent();
                    }
                    if(selectParent != null) {
                        ViewHolder tag = (ViewHolder)selectParent.getTag();
                        try {
                            StopInfo selectItem = tag.item;

                            if(fullStopSchedule.containsKey(selectItem.stopId)) {
                                fullStopSchedule.remove(selectItem.stopId);

                                //show all loc stops' arrival time
                                enableDownloadLondonBusStatus(tag, 2);
                            } else {
                                //show one loc stop's arrival time
                                enableDownloadLondonBusStatus(tag, 1);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }

        if(DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                || item.routeId.startsWith("bru") || item.routeId.startsWith("wil")
                || item.routeId.startsWith("ire")
                || PrepareDataHelper.isNYCGroupCity(item.routeId)
                || DownloadEstimateTime.isHKGroupCity(item.routeId)
                || DownloadEstimateTime.isCTAGroupCity(item.routeId)
                || DownloadEstimateTime.isOCTGroupCity(item.routeId)
                || item.routeId.startsWith("bar") || item.routeId.startsWith("lot")
                || PrepareDataHelper.isLOSGroupCity(item.routeId)) {

            holder.mFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StopInfo item = (StopInfo)view.getTag();

                    mClickedFavoriteStopView = view;

                    if (item != null) {
                        if (mShowType == 0) {
                            //Click the parent, then show menu
                            View selectParent = (View)view.getParent();
                            for(int i = 0; selectParent.getTag() == null && i < 10; i++) {
                                selectParent = (View)selectParent.getParent();
                            }
                            clickStop(selectParent, item);
                        } else {
                            //Click the child, add to favorite
                            ImageButton clickButton = (ImageButton)view;

                            if(favoriteStop.keySet().contains(item.stopId + ":" + item.routeId)) {
                                favoriteStop.remove(item.stopId + ":" + item.routeId);
                                FavoriteStop.remove(item.stopId + ":" + item.routeId);
                                FavoriteStop.updateFavoriteStopWidget(mContext);

                                clickButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.favoriteempty48));
                                ToastCompat.makeText(mContext, Translation.translation("移除常用站牌"), Toast.LENGTH_SHORT).show();
                            } else {
                                new SelectFavoriteStopFolder().showFavoriteStopFolder(activity, mContext, mLanguage,
                                        item.stopId + ":" + item.routeId, item.stopLocationId,
                                        onAddFavoriteStopDismissListener);
                            }
                        }
                    }
                }
            });
        }

         if(item.routeId.startsWith("bru") || item.routeId.startsWith("wil")
                 || item.routeId.startsWith("ire")
                 || PrepareDataHelper.isNYCGroupCity(item.routeId)
                 || DownloadEstimateTime.isHKGroupCity(item.routeId)
                 || DownloadEstimateTime.isCTAGroupCity(item.routeId)
                 || DownloadEstimateTime.isOCTGroupCity(item.routeId)
                 || item.routeId.startsWith("bar")
                || item.routeId.startsWith("lot")) {
             holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     final ViewHolder tag = (ViewHolder)view.getTag();

                     if(  tag.item.routeId.startsWith("bru") || tag.item.routeId.startsWith("wil")
                             || tag.item.routeId.startsWith("ire")
                             || PrepareDataHelper.isNYCGroupCity(tag.item.routeId)
                             || DownloadEstimateTime.isHKGroupCity(tag.item.routeId)
                             || DownloadEstimateTime.isCTAGroupCity(tag.item.routeId)
                             || DownloadEstimateTime.isOCTGroupCity(tag.item.routeId)
                             || tag.item.routeId.startsWith("bar")
                             || tag.item.routeId.startsWith("lot")) {

                         enableDownloadNYCBusStatus(tag);
                     }
                 }
             });

            if(extraStyle) {
                holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ViewHolder tag = (ViewHolder)view.getTag();

                        if(  tag.item.routeId.startsWith("bru") || tag.item.routeId.startsWith("wil")
                                || tag.item.routeId.startsWith("ire")
                                || PrepareDataHelper.isNYCGroupCity(tag.item.routeId)
                                || DownloadEstimateTime.isHKGroupCity(tag.item.routeId)
                                || DownloadEstimateTime.isCTAGroupCity(tag.item.routeId)
                                || DownloadEstimateTime.isOCTGroupCity(tag.item.routeId)
                                || tag.item.routeId.startsWith("bar")
                                || tag.item.routeId.startsWith("lot")) {

                            enableDownloadNYCBusStatus(tag);
                        }
                    }
                });
            }

            holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ViewHolder tag = (ViewHolder)view.getTag();

                    if(  tag.item.routeId.startsWith("bru") || tag.item.routeId.startsWith("wil")
                            || tag.item.routeId.startsWith("ire")
                            || PrepareDataHelper.isNYCGroupCity(tag.item.routeId)
                            || DownloadEstimateTime.isHKGroupCity(tag.item.routeId)
                            || DownloadEstimateTime.isCTAGroupCity(tag.item.routeId)
                            || DownloadEstimateTime.isOCTGroupCity(tag.item.routeId)
                            || tag.item.routeId.startsWith("bar")
                            || tag.item.routeId.startsWith("lot")) {
                        enableDownloadNYCBusStatus(tag);
                    }
                }
            });
        }

        if((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                || item.routeId.startsWith("ttc")
                || (DownloadEstimateTime.isSupportedGFTSCity(item.routeId))
                || item.routeId.startsWith("lon") ) {
            holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ViewHolder tag = (ViewHolder)view.getTag();

                    enableDownloadLondonBusStatus(tag, 0);
                }
            });

            if(extraStyle) {
                holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ViewHolder tag = (ViewHolder)view.getTag();

                        enableDownloadLondonBusStatus(tag, 0);
                    }
                });
            }

            holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ViewHolder tag = (ViewHolder)view.getTag();

                    enableDownloadLondonBusStatus(tag, 0);
                }
            });
        }

        rowView.setBackgroundColor(Color.parseColor("#ffffff"));

        isInFareBuffer(item);

        boolean bNearByBus = false;
        if(secondHighlightStopName != null && item.name().contains(secondHighlightStopName)) {
            bNearByBus = true;
        }


        if (bNearByBus) {
            holder.mStopName.setTextColor(Color.parseColor("#8b0f04"));
            holder.mStopName.setBackgroundColor(Color.parseColor("#16ccf0"));

        } else if (nearStopLocationId.contains(item.stopLocationId)) {
            holder.mStopName.setTextColor(Color.parseColor("#8b0f04"));
            holder.mStopName.setBackgroundColor(Color.parseColor("#f0cc16"));

        } else {
            if(stopNameTextColor != null) {
                holder.mStopName.setTextColor(stopNameTextColor);
            } else {
                holder.mStopName.setTextColor(Color.parseColor("#000000"));
            }

            holder.mStopName.setBackground(null);
        }

        if (mShowType == 0) {

            if(PrepareDataHelper.isLOSGroupCity(item.routeId) || PrepareDataHelper.isNYCGroupCity(item.routeId)) {
                String stopName = item.name();
                String stopLocNo = "";

                stopName = stopName.replace("MTA_", "");

                try {
                    String patternStr = "(.*?)#(\\d+$)";

                    if(item.routeId.startsWith("wdt")) {
                        patternStr = "(.*?)#(.*?\\d+$)";
                    }

                    Pattern pattern = Pattern.compile(patternStr);
                    Matcher matcher = pattern.matcher(stopName);
                    if (matcher.find()) {
                        stopName = matcher.group(1);
                        stopLocNo = matcher.group(2);
                    }
                } catch (Exception ex) {

                }

                holder.mStopNo.setVisibility(View.VISIBLE);
                holder.mStopName.setText(stopName);
                holder.mStopNo.setText("" + stopLocNo);

            } else if(!PrepareDataFacade.isShowStopLocationIdGTFSCity(item.routeId) && !item.routeId.startsWith("wil") && !item.routeId.startsWith("ire")
                    && !item.routeId.startsWith("ptl") && !item.routeId.startsWith("sin")
                    && !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                    && !DownloadEstimateTime.isOCTGroupCity(item.routeId)
                    && !item.routeId.startsWith("bar")
                    && !PrepareDataFacade.isShowStopLocationIdGTFSCity(item.routeId)) {
                holder.mStopName.setText(item.name());
            } else {
                holder.mStopNo.setVisibility(View.VISIBLE);

                String stopName = item.name();
                String stopLocNo = item.stopLocationId.substring(3);

                if(item.routeId.startsWith("bar")) {
                    String[] stopLocNoTmp = stopLocNo.split("\\.");
                    if(stopLocNoTmp.length >= 2) {
                        stopLocNo = stopLocNoTmp[1];
                    }
                } else if(item.routeId.startsWith("sin")) {
                    stopLocNo = "<font color=\"#555555\"><b>" + stopLocNo + "</b></font>";
                    try {
                        String num = ReadBusInfoDB.londonLaptIdStopId.get(item.stopLocationId);
                        if (num != null) {
                            stopLocNo += "&nbsp;" + num;
                        }
                    } catch (Exception ex) {

                    }
                } else if(PrepareDataFacade.isShowStopLocationIdGTFSCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId)) {
                    String tmp = ReadBusInfoDB.londonLaptIdStopId.get(stopLocNo);
                    if(tmp != null) {
                        stopLocNo = tmp;
                    }

                    try {
                        if(!item.routeId.startsWith("wd2") && !item.routeId.startsWith("wt2")) {
                            stopName = stopName.replace("MTA_", "");
                            String patternStr = "(.*?)#(\\d+$)";

                            if(item.routeId.startsWith("wdt")) {
                                patternStr = "(.*?)#(.*?\\d+$)";
                            }

                            Pattern pattern = Pattern.compile(patternStr);
                            Matcher matcher = pattern.matcher(stopName);
                            if (matcher.find()) {
                                stopName = matcher.group(1);
                                stopLocNo = matcher.group(2);
                            }
                        }
                    } catch (Exception ex) {

                    }
                }

                holder.mStopName.setText(stopName);

                if(item.routeId.startsWith("sin")) {
                    holder.mStopNo.setTextColor(Color.parseColor("#aaaaaa"));
                    holder.mStopNo.setText(Html.fromHtml("" + stopLocNo));
                } else if(item.routeId.startsWith("cta")) {
                    String html = "<font color=\"#888888\">" + stopLocNo + "</font>";
                    holder.mStopNo.setText(Html.fromHtml("" + html));
                } else {
                    holder.mStopNo.setText("" + stopLocNo);
                }

                if(PrepareDataFacade.isShowStopLocationIdGTFSCity(item.routeId)) {
                    holder.mStopNo.setTextColor(Color.parseColor("#666666"));
                }

                if(!Config.bShowLocationId) {
                    holder.mStopNo.setVisibility(View.GONE);
                }
            }
        } else if (mShowType == 1) {

            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(item.routeId);
            String destination = "";
            if(routeInfo != null) {
                if (item.goBack.equals("0")) {
                    destination = Translation.translation("to") + " " + routeInfo.destination;
                } else {
                    destination = Translation.translation("to") + " " + routeInfo.departure;
                }
            }

            holder.mStopName.setTypeface(holder.mStopName.getTypeface(), Typeface.BOLD);
            holder.mStopName.setTextColor(Color.parseColor("#55aabb"));

            if(!DownloadEstimateTime.isLOSGroupCity(item.routeId) && !DownloadEstimateTime.isSupportedGFTSCity(item.routeId) && !item.routeId.startsWith("nyc")
                    && !item.routeId.startsWith("bru")&& !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                    && !DownloadEstimateTime.isOCTGroupCity(item.routeId) && !item.routeId.startsWith("bar")) {
                holder.mStopName.setText(RecentCustomRouteAlias.routeName(item.routeId) + " " + destination);
            } else {
                holder.mStopNameHead.setVisibility(View.VISIBLE);
                String head = "";
                if(ShowDetailInfo.formatRouteColor(holder.mStopNameHead, item.routeId)) {
                    head =  " ";
                }

                holder.mStopNameHead.setTypeface(holder.mStopNameHead.getTypeface(), Typeface.BOLD);
                holder.mStopNameHead.setText(head + RecentCustomRouteAlias.routeName(item.routeId) + " ");

                holder.mStopName.setText(destination);
            }
        }

        Drawable arrivalTimeBgDrawable = null;

        //set arrival time textview background
        {
            Integer textColor = RecentFontSize.getArrivalTimeColorBusStop(mRecentFontIndex, item.estimateTime);
            if(textColor == null) {
                textColor = ArrivalTimeColor.getArrivalTimeBackgroundColor(item.estimateTime);
            }

            holder.mArrivalTime.setTextColor(textColor);
            holder.mArrivalTimeTvLineMain.setTextColor(textColor);
            holder.mArrivalTimeTvLineSub.setTextColor(textColor);

            arrivalTimeBgDrawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(this.activity, item.estimateTime, RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3));
            holder.mArrivalTime.setBackground(arrivalTimeBgDrawable);

            if(bubbleType || middleType) {
                holder.mArrivalTimeImgTriangleSrc
                        .setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(this.activity, item.estimateTime, trianglePointerType));
            }
        }

        //used for enableDownloadLondonBusStatus:
        holder.mArrivalTime.setTag(holder);

        if (extraStyle && !RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
            //setting background
            holder.mArrivalTimeTvLine.setBackground(arrivalTimeBgDrawable);
            Drawable trianglePointerBgDrawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(this.activity, item.estimateTime, trianglePointerType);
            if(trianglePointerBgDrawable == null) {
                holder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE);
            } else {
                holder.mArrivalTimeImgTriangle.setBackground(trianglePointerBgDrawable);
            }
        }

        //used for enableDownloadLondonBusStatus:
        holder.mArrivalTimeTvLine.setTag(holder);
        holder.mArrivalTimeImg.setTag(holder);

        //used by click listeners that look up the row's holder:
        holder.mAdaptor.setTag(holder);

        //used by the favorite button click:
        holder.mFavorite.setTag(item);

        if(item.routeId.startsWith("cta") || item.routeId.startsWith("nyc")) {
            holder.mArrivalTimeTvLine.setBackground(mContext.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
            holder.mArrivalTimeTvLineMain.setVisibility(View.VISIBLE);
            holder.mArrivalTimeTvLineSub.setVisibility(View.VISIBLE);
            holder.mArrivalTimeTvLineMain.setText("");
            holder.mArrivalTimeTvLineSub.setText("");

            holder.mArrivalTimeTvLineMain.setTextColor(Color.parseColor("#000000"));
            holder.mArrivalTimeTvLineSub.setTextColor(Color.parseColor("#555555"));
        }

        holder.mArrivalTime.getLayoutParams().height = holder.mStopName.getLayoutParams().height;

        holder.bHasMRTFareInfo = false;
        if(mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack)
                && mDirHasArrivalTime.get(mGoBack).equals("4") ) {
            //has mrt fare information
            holder.bHasMRTFareInfo = true;
        }

        if(holder.bHasMRTFareInfo && ((mAllSchedule != null && mAllSchedule.size() > 0)
                || (mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack)))) {
            ArrayList<String> allSchedule = mAllSchedule.get(mGoBack);

            if((allSchedule != null && allSchedule.size() > 0)
                    || (mDirHasArrivalTime != null && mDirHasArrivalTime.containsKey(mGoBack))) {
                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.expand);
                if(!middleType) {
                    holder.mArrivalTime.getLayoutParams().height = 135;
                }
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;

                holder.mArrivalTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ViewHolder tag = (ViewHolder) v.getTag();

                        showMRTFareInfo(tag.item, "");
                    }
                });

                if(extraStyle) {
                    holder.mArrivalTimeTvLine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final ViewHolder tag = (ViewHolder) view.getTag();

                            showMRTFareInfo(tag.item, "");
                        }
                    });
                }
                holder.mArrivalTimeImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ViewHolder tag = (ViewHolder) view.getTag();

                        showMRTFareInfo(tag.item, "");
                    }
                });
            }
        }

        boolean bShowSchedule = false;

        if (!item.routeId.startsWith("bru") && !item.routeId.startsWith("wil")
                && !item.routeId.startsWith("ire")
                && !PrepareDataHelper.isNYCGroupCity(item.routeId)
                && !DownloadEstimateTime.isHKGroupCity(item.routeId)
                && !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                && !DownloadEstimateTime.isOCTGroupCity(item.routeId)
                && !item.routeId.startsWith("bar")
                && !item.routeId.startsWith("lot")) {

            if (!PrepareDataFacade.isHKRealtimeWholeRoute(item.routeId)
                    && Config.cityId != null && Config.cityId.size() > 0 && (Config.cityId.get(0).equals("hkb")
                    || !Config.bAllowSGShowAllRouteStops && item.routeId.startsWith("sin"))) {
                showSeqAndBkcolor(holder, borderBg, position, trianglePointerType, extraStyle, bubbleType);
            } else if(mNextBusTime != null && position < mNextBusTime.size()
                    && (item.estimateTime == -1 || item.estimateTime == -99) && !mNextBusTime.get(position).isEmpty()) {
                //has schedule - arrival time
                if(extraStyle) {
                    holder.mArrivalTimeTvLineMain.setText(mNextBusTime.get(position));
                } else {
                    holder.mArrivalTime.setText(mNextBusTime.get(position));
                }
            } else if (item.routeId.startsWith("sin")) {
                if (extraStyle) {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, DownloadEstimateTime.downloadQueueId(item), circleDigitFontSize, arrivalTimeText);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                }
            } else if((item.routeId.startsWith("alr") || item.routeId.startsWith("dlr") || item.routeId.startsWith("smr")
                    || (item.routeId.startsWith("kmr") || item.routeId.startsWith("klr")) && (DownloadEstimateTime.downloadSourceTypeMRT == 0)
                    || item.routeId.startsWith("tmr") || item.routeId.startsWith("tam") || item.routeId.startsWith("tcr"))
                    && position == 0) {
                //show mrt travel time on the first stop
                if (extraStyle) {
                    holder.mArrivalTimeTvLineMain.setText(Translation.translation(mLanguage, "捷運\n預計\n行車\n時間", "Travel\nTime"));
                } else {
                    holder.mArrivalTime.setText(Translation.translation(mLanguage, "捷運預計行車時間", "Travel Time"));
                }
            } else if(item.estimateTime == -98 && item.platform != null
                    && (DownloadEstimateTime.isSupportedGFTSCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
                //update time by server
                if (timeDigitSize != null) {
                    holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitSize);
                }

                String []subPlatform = item.platform.split("@@");
                if (extraStyle) {
                    holder.mArrivalTimeTvLineMain.setText(subPlatform[0].substring(0, 5));
                } else {
                    holder.mArrivalTime.setText(subPlatform[0].substring(0, 5));
                }
            } else if(item.estimateTime == -98 && item.platform != null) {
                //update time by server
                if(item.routeId.startsWith("hk")) {
                    holder.mArrivalTime.setText("-");
                    holder.mArrivalTimeTvLineMain.setText("-");

                    holder.mArrivalTimeTvLineSub.setVisibility(View.GONE);
                } else {
                    if (timeDigitSize != null) {
                        holder.mArrivalTimeTvLineMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeDigitSize);
                    }
                    String []subPlatform = item.platform.split("@@");
                    if (extraStyle) {
                        holder.mArrivalTimeTvLineMain.setText(subPlatform[0]);
                    } else {
                        holder.mArrivalTime.setText(subPlatform[0]);
                    }
                    if (subPlatform.length > 1) {
                        holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                        holder.mAdditionalMsg.setText(Html.fromHtml(subPlatform[1]));
                    }
                }
            } else if(item.routeId.startsWith("ptl")) {
                if(extraStyle) {
                    ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, DownloadEstimateTime.downloadQueueId(item), circleDigitFontSize, arrivalTimeText);
                } else {
                    holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, DownloadEstimateTime.downloadQueueId(item)));
                }

            } else if (extraStyle) {
                ArrivalTimeColor.showArrivalTimeTextCircle(mContext, holder.mArrivalTimeTvLineMain, holder.mArrivalTimeTvLineSub, item.estimateTime, item.routeId, circleDigitFontSize, arrivalTimeText);
            } else {
                holder.mArrivalTime.setText(ShowDetailInfo.convertEstimateTime(item.estimateTime, item.routeId));
            }
        } else {
            String schedule = "";
            if(fullStopSchedule.containsKey(item.stopId)) {
                schedule = fullStopSchedule.get(item.stopId);
            }

            holder.mStopName.setEllipsize(null);
            holder.mStopName.setSingleLine(false);
            holder.mArrivalTime.setEms(2);

            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));

            if (mShowType == 0) {
                holder.mStopName.setTextColor(Color.parseColor("#000000"));
            }

            if (item.nameEng.equals("0")) {
                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.schedule);
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                if(!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mPlateNum.setVisibility(View.VISIBLE);

                if(item.routeId.startsWith("nyc")) {
                    showItemArrivalTime(item, holder, false);
                }
            } else if(item.nameEng.equals("2")) {
                //Extend arrival time
                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);

                if (!item.routeId.startsWith("bru") && !item.routeId.startsWith("wil")
                        && !item.routeId.startsWith("ire")
                        && !DownloadEstimateTime.isHKGroupCity(item.routeId)
                        && !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                        && !DownloadEstimateTime.isOCTGroupCity(item.routeId)
                        && !item.routeId.startsWith("bar")
                        && !PrepareDataHelper.isLOSGroupCity(item.routeId)
                        && !PrepareDataHelper.isNYCGroupCity(item.routeId)) {
                    if (!item.routeId.startsWith("lot") && !item.routeId.startsWith("ctaL")) {
                        if (item.platform != null && !item.platform.isEmpty()) {
                            String[] stopLocParts = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (stopLocParts.length >= 2) {
                                holder.mAdditionalMsg.setText(stopLocParts[1] + "\n" + item.platform);
                            } else if (stopLocParts.length > 0) {
                                holder.mAdditionalMsg.setText(stopLocParts[stopLocParts.length - 1] + "\n" + item.platform);
                            }
                        } else {
                            String[] stopLocParts = item.stopLocationId.substring(3).replace("MTA_", "").split("\\.");
                            if (stopLocParts.length >= 2) {
                                holder.mAdditionalMsg.setText(stopLocParts[1] + "\n" + noEnRoute);
                            } else if (stopLocParts.length > 0) {
                                holder.mAdditionalMsg.setText(stopLocParts[stopLocParts.length - 1] + "\n" + noEnRoute);
                            }
                        }
                    } else if (item.platform != null && !item.platform.isEmpty()) {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                    } else {
                        holder.mAdditionalMsg.setText(noEnRoute);
                    }
                } else {
                    String waitingStr;
                    String stopId = "";
                    if(!item.routeId.startsWith("sin") && !item.routeId.startsWith("hk")) {
                        stopId = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
                    }

                    if(item.routeId.startsWith("bar")) {
                        stopId = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
                    }

                    if(item.routeId.startsWith("nyc") && ShowDetailInfo.isMRTRoute(item.routeId)) {
                        holder.mAdditionalMsg.setText(Html.fromHtml(schedule));
                    } else if (item.platform != null && !item.platform.isEmpty()) {

                        if(item.routeId.startsWith("wil") || item.routeId.startsWith("ire")) {
                            //only use subplatform value
                            waitingStr = item.platform.split("@@")[0];
                            holder.mAdditionalMsg.setText(Html.fromHtml(stopId + waitingStr + schedule));
                        } else {
                            if (item.estimateTime == -98 && item.platform != null && (DownloadEstimateTime.isHKGroupCity(item.routeId)
                                    || DownloadEstimateTime.isCTAGroupCity(item.routeId) || DownloadEstimateTime.isOCTGroupCity(item.routeId))) {
                                String[] subPlatform = item.platform.split("@@");
                                if (subPlatform.length > 1) {
                                    holder.mAdditionalMsg.setText(Html.fromHtml(stopId + subPlatform[1] + schedule));
                                } else {
                                    if (DownloadEstimateTime.isHKGroupCity(item.routeId) && !item.platform.isEmpty()) {
                                        holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                                    } else {
                                        holder.mAdditionalMsg.setText(Translation.translation(mLanguage, noEnRouteZh, noEnRoute));
                                    }
                                }
                            } else {
                                String strHorizontalPlatform = horizontalPlatform(item);
                                holder.mAdditionalMsg.setText(Html.fromHtml(stopId + strHorizontalPlatform + schedule));
                            }
                        }
                    } else {
                        holder.mAdditionalMsg.setText(Html.fromHtml(stopId + Translation.translation(mLanguage, noEnRouteZh, noEnRoute) + schedule));
                    }

                    bShowSchedule = true;
                }

                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.scheduleclose);
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                if(!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }

                holder.mArrivalTime.setVisibility(View.GONE);
                holder.mFavorite.setVisibility(View.VISIBLE);

                if(item.routeId.startsWith("edb") || DownloadEstimateTime.isOCTGroupCity(item.stopId)) {
                    holder.mShowSchedule.setVisibility(View.VISIBLE);
                }

                if(item.routeId.startsWith("nyc")) {
                    showItemArrivalTime(item, holder, true);
                }

            } else if(item.nameEng.equals("1")) {
                holder.mArrivalTime.setText("");
                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if(!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
                holder.mArrivalTime.setVisibility(View.GONE);
            }

            if(Config.showOCTGroupSeq && mShowType == 0) {
                showSeqAndBkcolor(holder, borderBg, position, trianglePointerType, extraStyle, bubbleType);
            }
        }

        if((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)
                && !item.routeId.startsWith("sin") && !PrepareDataHelper.isLOSGroupCity(item.routeId))
                || item.routeId.startsWith("ttc")
                || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                || item.routeId.startsWith("lon")) {
            holder.mAdditionalMsg.setTextColor(Color.parseColor("#555555"));

            if(item.nameEng != null && item.nameEng.equals("0")) {
                if((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                        || item.routeId.startsWith("ttc")
                        || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                        || item.routeId.startsWith("sin")
                        || PrepareDataHelper.isLOSGroupCity(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }

                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.expand);
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;

                if(!middleType && DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
                    //set arrival time box height to a value
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }

                if(!middleType && mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack)) {
                    //set arrival time box height to a value
                    holder.mArrivalTime.getLayoutParams().height = 115;
                }

                holder.mPlateNum.setVisibility(View.VISIBLE);
            } else if(item.nameEng != null && item.nameEng.startsWith("2")) {
                holder.mPlateNum.setVisibility(View.GONE);
                holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                        || item.routeId.startsWith("ttc")
                        || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                        || item.routeId.startsWith("lon")) {
                    if(item.nameEng.length() < 2) {
                        holder.mAdditionalMsg.setText(noOtherRoute);
                    } else {
                        holder.mAdditionalMsg.setText(Html.fromHtml(item.nameEng.substring(1)));
                    }

                } else if (item.platform != null && !item.platform.isEmpty()) {
                    holder.mAdditionalMsg.setText(Html.fromHtml(item.platform));
                } else {
                    holder.mAdditionalMsg.setText(noOtherRoute);
                }

                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.collapse);
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;

                if ((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                        || item.routeId.startsWith("ttc")
                        || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                        || item.routeId.startsWith("sin")
                        || PrepareDataHelper.isLOSGroupCity(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }

            } else if(item.nameEng != null && item.nameEng.equals("1")) {
                holder.mArrivalTimePb.setVisibility(View.VISIBLE);
                if(!RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
                    holder.mArrivalTimeImg.setVisibility(View.INVISIBLE);
                }
            }
        }

        if(item.routeId.startsWith("tmr")) {
            if(!holder.bHasMRTFareInfo) {
                holder.mArrivalTimeImg.setVisibility(View.VISIBLE);

                Drawable arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.expand);
                holder.mArrivalTimeImg.setBackground(arrivalTimeDrawable);
                holder.mArrivalTimeImg.getLayoutParams().height = 25;
                holder.mArrivalTimeImg.getLayoutParams().width = 25;
            }
        }

        holder.mPlateNum.setText("");
        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonred));

        try {
            if(RecentFontSize.plateNumBackground[mRecentFontIndex/3] != null) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(RecentFontSize.plateNumBackground[mRecentFontIndex/3]));
            }
            if(RecentFontSize.getPlateNumTextColor(mRecentFontIndex) != null) {
                holder.mPlateNum.setTextColor(RecentFontSize.getPlateNumTextColor(mRecentFontIndex));
            }
        } catch (Exception ex) {
        }

        holder.mPlatform.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        if (!item.routeId.startsWith("hk")
                && !item.routeId.startsWith("tmr")
                && !item.routeId.startsWith("klr")
                && !item.routeId.startsWith("tcr")
                && !item.routeId.startsWith("tam")
                && !item.routeId.startsWith("kmr")
                && !item.routeId.startsWith("htp")
                && !item.routeId.startsWith("kee")
                && !item.routeId.startsWith("hkb")
                && !item.routeId.startsWith("hkg")
                && !item.routeId.startsWith("hkt")
                && !item.routeId.startsWith("hkf")
                && !item.routeId.startsWith("wil")
                && !item.routeId.startsWith("ire")
                && !item.routeId.startsWith("tpe")
                && !item.routeId.startsWith("ntp")
                && !item.routeId.startsWith("tao") && !item.routeId.startsWith("tai")
                && !item.routeId.startsWith("hua") && !item.routeId.startsWith("yil")
                && !item.routeId.startsWith("nan") && !item.routeId.startsWith("chc")
                && !item.routeId.startsWith("cyc") && !item.routeId.startsWith("cyi")
                && !item.routeId.startsWith("yun") && !item.routeId.startsWith("mia")
                && !item.routeId.startsWith("hsn") && !item.routeId.startsWith("hsc")
                && !item.routeId.startsWith("pin") && !item.routeId.startsWith("pen")
                && !item.routeId.startsWith("tch") && !item.routeId.startsWith("ksn")
                && !item.routeId.startsWith("tan") && !item.routeId.startsWith("kin")
                && !item.routeId.startsWith("int") && !PrepareDataHelper.isLOSGroupCity(item.routeId)
                && !PrepareDataHelper.isNYCGroupCity(item.routeId)
                && !item.routeId.startsWith("ptl")
                && !item.routeId.startsWith("sin") && !item.routeId.startsWith("bru")
                && !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                && !DownloadEstimateTime.isOCTGroupCity(item.routeId)
                && !item.routeId.startsWith("bar")
                && !item.routeId.startsWith("lot") && item.platform != null && !item.platform.isEmpty()) {

            if(item.routeId.startsWith("lon")) {
                holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatform));
            } else {
                holder.mPlatform.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundblue));
            }

            holder.mPlatform.setVisibility(View.VISIBLE);
            holder.mPlatform.setText(item.platform);


        }

        if(DownloadEstimateTime.isSupportedGFTSCity(item.routeId)) {
            holder.mPlatform.setVisibility(View.GONE);
        }

        //set stop name text size
        if(PrepareDataHelper.isLOSGroupCity(item.routeId) || item.routeId.startsWith("lon")) {
            holder.mStopName.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mStopName.setSingleLine(false);
        } else  if(item.routeId.startsWith("nyc") || item.routeId.startsWith("cta")) {
            holder.mStopName.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
        } else if (DownloadEstimateTime.isOCTGroupCity(item.routeId) || DownloadEstimateTime.isCTAGroupCity(item.routeId)) {
            holder.mStopName.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else if((item.routeId.startsWith("bru") || item.routeId.startsWith("wil")
                || item.routeId.startsWith("ire")
                || PrepareDataHelper.isNYCGroupCity(item.routeId)
                || item.routeId.startsWith("bar")
            || item.routeId.startsWith("lot"))) {
            holder.mStopName.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mAdditionalMsg.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        } else if(Config.bDisplaySmallFont && !PrepareDataHelper.isLOSGroupCity(item.routeId)
                && !PrepareDataHelper.isNYCGroupCity(item.routeId)
                && !item.routeId.startsWith("ptl")
                && !item.routeId.startsWith("sin") && !item.routeId.startsWith("bru")
                && !DownloadEstimateTime.isCTAGroupCity(item.routeId)
                && !DownloadEstimateTime.isOCTGroupCity(item.routeId)
                && !item.routeId.startsWith("bar")
                && !item.routeId.startsWith("ire") && !item.routeId.startsWith("wil")
                && !item.routeId.startsWith("lot")) {
            holder.mStopName.setTextSize(0, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
        }

        holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, RecentFontSize.getFontSize(mContext, mRecentFontIndex));

        if(!Config.bShowSingleSGVehicle && item.routeId.startsWith("sin") && strLowFloorRoute != null && !strLowFloorRoute.isEmpty()
                && item.estimateTime >= 0) {
            strLowFloorRoute = strLowFloorRoute.split("@")[0];
            holder.mPlateNum.setText("");
            if(strLowFloorRoute.startsWith("0")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));
            } else if(strLowFloorRoute.startsWith("1")) {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));
            } else {
                holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));
            }

            if(strLowFloorRoute.endsWith("1")) {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair, 0, 0, 0);
            } else {
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.empty, 0, 0, 0);
            }
        }

        if(middleType || RouteStopActivity.bUsedLinkedLineArrival(item.routeId)) {
            holder.mStopName.setSingleLine(false);
        }

        //show the plate number of the approaching bus
        boolean bShowCarInfo = false;
        if((item.routeId.startsWith("hkm")
                || item.routeId.startsWith("dlr") || item.routeId.startsWith("htp")
                || item.routeId.startsWith("tao") || item.routeId.startsWith("tai")
                || item.routeId.startsWith("hua") || item.routeId.startsWith("yil")
                || item.routeId.startsWith("nan") || item.routeId.startsWith("chc")
                || item.routeId.startsWith("cyc") || item.routeId.startsWith("cyi")
                || item.routeId.startsWith("yun") || item.routeId.startsWith("mia")
                || item.routeId.startsWith("hsn") || item.routeId.startsWith("hsc")
                || item.routeId.startsWith("pin") || item.routeId.startsWith("pen")
                || item.routeId.startsWith("tch") || item.routeId.startsWith("ksn")
                || item.routeId.startsWith("tan") || item.routeId.startsWith("kin")
                || item.routeId.startsWith("int") || item.routeId.startsWith("ntp")
                || item.routeId.startsWith("kee") || DownloadEstimateTime.isSupportedGFTSCity(item.routeId)
                || item.routeId.startsWith("lon") || PrepareDataHelper.isLOSGroupCity(item.routeId)
                || (item.routeId.startsWith("tpe") && (DownloadEstimateTime.downloadSourceTypeTpe == 1 || DownloadEstimateTime.downloadSourceTypeTpe == 11))
                || (item.routeId.startsWith("ntp") && (DownloadEstimateTime.downloadSourceTypeNtp == 1 || DownloadEstimateTime.downloadSourceTypeNtp == 11))
                || (item.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 13)
                || (item.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 13)
                || (item.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 5)
                || (item.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 5)
                || (item.routeId.startsWith("ntp") && DownloadEstimateTime.downloadSourceTypeNtp == 15)
                || (item.routeId.startsWith("tpe") && DownloadEstimateTime.downloadSourceTypeTpe == 15))
                && strLowFloorRoute != null && !strLowFloorRoute.isEmpty()) {

            String plateNum = strLowFloorRoute;
            if(plateNum.startsWith("@@")) {
                plateNum = plateNum.replace("@@", "");
                bShowCarInfo = true;
            }

            if(LowFloorBus.isLowFloorBus(plateNum)) {
                bShowCarInfo = true;
            }

            holder.mPlateNum.setText(plateNum);

            try {
                holder.mBufferStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                holder.mBufferEnd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            } catch (Exception ex) {

            }

            flashSeqCircleCar(item, holder.mSeqCircle, holder.mPlateNum);

            if(!bFlashPlateNum) {
                if(item.name().contains(">r<")) {
                    holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ferrywhite32, 0, 0, 0);
                } else if(bShowCarInfo) {
                    if(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, plateNum) != null) {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, plateNum), 0, 0, 0);
                    } else if(Config.flashPlateNum) {
                        try {
                            holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.animationplatenumwheelwhair, 0, 0, 0);
                            AnimationDrawable wheelChairAnimationDrawable = (AnimationDrawable)holder.mPlateNum.getCompoundDrawables()[0];
                            wheelChairAnimationDrawable.setEnterFadeDuration(10);
                            wheelChairAnimationDrawable.setExitFadeDuration(10);

                            wheelChairAnimationDrawable.start();
                        } catch (Exception ex) {

                        }
                    } else {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
                    }
                } else {
                    if(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, plateNum) != null) {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, plateNum), 0, 0, 0);
                    } else {
                        try {
                            if(Config.flashPlateNum) {

                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.animationplatenum, 0, 0, 0);
                                AnimationDrawable animationDrawable = (AnimationDrawable) holder.mPlateNum.getCompoundDrawables()[0];
                                animationDrawable.setEnterFadeDuration(10);
                                animationDrawable.setExitFadeDuration(10);

                                animationDrawable.start();
                            } else {
                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            }

            holder.mPlateNum.setOnClickListener(clickPlateNum);

            //used for PlateNumClick
            holder.mPlateNum.setTag(item);

            if(bShowCarInfoHint) {
                showCarInfoHint(plateNum);
            }
        }

        try {
            if (strNextBusRoute != null && !strNextBusRoute.isEmpty() && strLowFloorRoute != null) {
                if(strLowFloorRoute.contains("\n")) {
                    String tvBusNo1Text = "";
                    String tvArrivalTime2_1 = "";

                    String []plateNumTime = strNextBusRoute.split("@@");
                    for(int i = 0; i < 2 && i < plateNumTime.length; i++) {
                        String str = plateNumTime[i];
                        String []sub = str.split("@");
                        if(sub.length >= 2) {
                            if(strLowFloorRoute.contains(sub[0])) {
                                if (i == 0) {
                                    tvBusNo1Text = formatNextBusString(mLanguage, sub[0], sub[1]);
                                } else {
                                    tvArrivalTime2_1 = formatNextBusString(mLanguage, sub[0], sub[1]);
                                }
                            }
                        }
                    }

                    if(!tvBusNo1Text.isEmpty() || !tvArrivalTime2_1.isEmpty()) {
                        holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
                        holder.mTvNextBusInfo1.setText(Html.fromHtml(tvBusNo1Text));
                        holder.mTvNextBusInfo2.setText(Html.fromHtml(tvArrivalTime2_1));
                    }
                }
            }
        } catch (Exception ex) {

        }

        if (strShownNextBusRoute != null && !strShownNextBusRoute.isEmpty()) {
            String tvBusNo1Text = "";
            String tvArrivalTime2_1 = "";

            String []plateNumTime = strShownNextBusRoute.split("@@");
            for(int i = 0; i < 2 && i < plateNumTime.length; i++) {
                String str = plateNumTime[i];
                String []sub = str.split("@");
                if(sub.length >= 2) {
                    if(i == 0) {
                        tvBusNo1Text = formatNextBusString(mLanguage, sub[0], sub[1]);
                    } else {
                        tvArrivalTime2_1 = formatNextBusString(mLanguage, sub[0], sub[1]);
                    }
                }
            }

            holder.mLlNextBusInfo.setVisibility(View.VISIBLE);
            holder.mTvNextBusInfo1.setText(Html.fromHtml(tvBusNo1Text));
            holder.mTvNextBusInfo2.setText(Html.fromHtml(tvArrivalTime2_1));
        }

        if(mBusNearStopInfo != null && !item.routeId.startsWith("lon")
                && !(PrepareDataHelper.isLOSGroupCity(item.routeId))
                && (item.routeId.startsWith("sin") && Config.bShowSingleSGVehicle || !item.routeId.startsWith("sin"))
        && !item.routeId.startsWith("lot")) {
            HashSet<String> stopIdInfo = mBusNearStopInfo.get(item.stopId);

            if(stopIdInfo != null) {

                StringBuilder sb = new StringBuilder();
                boolean bLowFloorBus = false;
                for(String s : stopIdInfo) {
                    if(!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }

                    if(s.startsWith("@@")) {
                        bLowFloorBus = true;
                        s = s.replace("@@", "");
                    }

                    if(LowFloorBus.isLowFloorBus(s)) {
                        bLowFloorBus = true;
                    }

                    sb.append(s);
                }

                //show a single sgplate num
                boolean bNormal = true;
                if(item.routeId.startsWith("sin") && Config.bShowSingleSGVehicle) {
                    String platNum = sb.toString().split("@")[0];
                    if(platNum.length() == 4) {

                        holder.mPlateNum.setText(platNum.substring(1, 3));
                        holder.mPlateNum.setTextColor(Color.parseColor("#000000"));
                    } else {
                        holder.mPlateNum.setText("");
                    }

                    if(platNum.startsWith("0")) {
                        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundgreen));
                    } else if(platNum.startsWith("1")) {
                        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundorange));
                    } else {
                        holder.mPlateNum.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundred));
                    }

                    if(platNum.endsWith("1")) {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair, 0, 0, 0);
                    } else {
                        holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus32, 0, 0, 0);
                    }

                    bNormal = false;
                }

                if(bNormal || item.routeId.startsWith("ptl") || PrepareDataHelper.isNYCGroupCity(item.routeId)
                        || DownloadEstimateTime.isCTAGroupCity(item.routeId)
                        || DownloadEstimateTime.isOCTGroupCity(item.routeId)
                        || item.routeId.startsWith("bar")
                        || item.routeId.startsWith("wil") || item.routeId.startsWith("ire")) {

                    holder.mPlateNum.setText(sb.toString());

                    flashSeqCircleCar(item, holder.mSeqCircle, holder.mPlateNum);
                    if(!bFlashPlateNum) {
                        if (bLowFloorBus) {

                            if(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, sb.toString()) != null) {
                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawableLowFloor(mRecentFontIndex, sb.toString()), 0, 0, 0);
                            } else if(Config.flashPlateNum) {
                                try {
                                    holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.animationplatenumwheelwhair, 0, 0, 0);
                                    AnimationDrawable wheelChairAnimationDrawable = (AnimationDrawable) holder.mPlateNum.getCompoundDrawables()[0];
                                    wheelChairAnimationDrawable.setEnterFadeDuration(10);
                                    wheelChairAnimationDrawable.setExitFadeDuration(10);

                                    wheelChairAnimationDrawable.start();
                                } catch (Exception ex) {

                                }
                            } else {
                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchairwhite, 0, 0, 0);
                            }
                        } else {

                            if(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, sb.toString()) != null) {
                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(RecentFontSize.getPlateNumDrawable(mRecentFontIndex, sb.toString()), 0, 0, 0);
                            } else if(Config.flashPlateNum) {
                                try {
                                    holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.animationplatenum, 0, 0, 0);
                                    AnimationDrawable bsAnimationDrawable = (AnimationDrawable) holder.mPlateNum.getCompoundDrawables()[0];
                                    bsAnimationDrawable.setEnterFadeDuration(10);
                                    bsAnimationDrawable.setExitFadeDuration(10);

                                    bsAnimationDrawable.start();
                                } catch (Exception ex) {

                                }
                            } else {
                                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.buswhite32, 0, 0, 0);
                            }
                        }
                    }

                    holder.mPlateNum.setOnClickListener(clickPlateNum);

                    //used for PlateNumClick
                    holder.mPlateNum.setTag(item);

                    try {
                        holder.mBufferStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                        holder.mBufferEnd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                    } catch (Exception ex) {

                    }

                    Iterator<String> iterator = stopIdInfo.iterator();
                    while(iterator.hasNext()) {
                        String plate = iterator.next();
                        showCarInfoHint(plate);
                        break;
                    }
                }
            } else {
                //show trip arrival time in the configured format
                try {
                    if((!Config.showCTATripArrivalTimeFormat.isEmpty() && item.routeId.startsWith("cta"))
                            || (!Config.showNYCTripArrivalTimeFormat.isEmpty() && item.routeId.startsWith("nyc"))
                    ) {
                        if(mStopIdArrivalTime != null && mStopIdArrivalTime.size() > 0) {
                            Integer arrivalTime = mStopIdArrivalTime.get(item.stopId);
                            if(arrivalTime != null) {
                                String str = Config.showCTATripArrivalTimeFormat;
                                if(item.routeId.startsWith("nyc")) {
                                    str = Config.showNYCTripArrivalTimeFormat;
                                }

                                String arrivalTimeStr = (arrivalTime/60) + "";
                                str = str.replace("MMMM", arrivalTimeStr);
                                str = str.replace("UUUU", Translation.translation(mLanguage, "分", "m"));

                                holder.mPlateNum.setText(Html.fromHtml(str));
                                holder.mPlateNum.setBackground(null);
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }
        }

        //show estimated depart
        if(mEstimatedDepart != null && mEstimatedDepart.hasEstimatedDepart
                && (item.estimateTime == -99 || item.estimateTime == -1) && position == 0) {
            if(!bShowEstimatedDepart) {
                holder.mPlateNum.setVisibility(View.VISIBLE);
                holder.mPlateNum.setText(Translation.translation(mLanguage, "預測發車", "Predict"));
                holder.mPlateNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.predictdepart32, 0, 0, 0);
                holder.mPlateNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            bShowEstimatedDepart = true;

                            Util.refreshArrivalTime(stopInfoList);

                            mEstimatedDepart.setEstimatedDepartTime(mLanguage, mGoBack, stopInfoList, mBusNearStopInfo);
                            notifyDataSetChanged();


                            ToastCompat.makeText(mContext, Translation.translation(mLanguage, "啟動下一班車發車時間預測功能", "Active predicting next bus depart time"), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {

                        }
                    }
                });
            } else if(item.platform == null || item.platform.isEmpty()) {
                try {
                    holder.mAdditionalMsg.setVisibility(View.VISIBLE);
                    holder.mAdditionalMsg.setTextColor(Color.parseColor("#55aabb"));
                    holder.mAdditionalMsg.setText(Translation.translation(mLanguage, "預測發車中", "Predicting"));

                    Animation anm = new AlphaAnimation(0.0f, 1.0f);
                    anm.setDuration(300); //You can manage the blinking time with this parameter
                    anm.setStartOffset(20);
                    anm.setRepeatMode(Animation.REVERSE);
                    anm.setRepeatCount(Animation.INFINITE);
                    holder.mAdditionalMsg.startAnimation(anm);
                } catch (Exception ex)  {

                }
            }
        }

        try {
            if(item.routeId.startsWith("hk")) {
                if(mFareSection != null && !bShowSchedule) {
                    String fare = mFareSection.get(item.goBack).get(item.sequenceNo);
                    if(fare != null) {
                        holder.mPlateNum.setTextColor(Color.parseColor("#000000"));
                        holder.mPlateNum.setBackgroundColor(Color.parseColor("#ffffff"));

                        holder.mPlateNum.setVisibility(View.VISIBLE);
                        holder.mPlateNum.setText("$" + fare);
                    }
                }
            }
        } catch (Exception ex) {

        }

        //add support for operator
        try {
            if(item.routeId.equals("OPERATOR")) {
                holder.mStopName.setText(Html.fromHtml(item.stopId));
                holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                holder.mStopName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop2, 0, 0, 0);
                holder.mStopName.setCompoundDrawablePadding(ShowDetailInfo.toPixel(mContext, 10));

                if(mLanguage.toLowerCase().contains("en")) {
                    holder.mBufferEnd.setBackground(activity.getResources().getDrawable(R.drawable.urllinken));
                } else {
                    holder.mBufferEnd.setBackground(activity.getResources().getDrawable(R.drawable.urllinkzh));
                }

                holder.mBufferEnd.setVisibility(View.GONE);
                holder.mllArrivalTime.setVisibility(View.GONE);

                holder.mllLinkedLine.setVisibility(View.GONE);
            } else if(item.routeId.equals("ROUTEEVENT")) {
                holder.mStopName.setText(Html.fromHtml(item.stopId));
                holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                holder.mStopName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.busstop2, 0, 0, 0);
                holder.mStopName.setCompoundDrawablePadding(ShowDetailInfo.toPixel(mContext, 10));

                holder.mBufferEnd.setVisibility(View.GONE);
                holder.mllArrivalTime.setVisibility(View.GONE);

                holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticalthin));
            } else if(item.routeId.equals("DRIVINGLOG")) {
                String currentTime = getDate(0) + "(" + getWeekday(0) + ")";

                String time =getDate(Config.carLogHistoryDays-1) + "(" + getWeekday(Config.carLogHistoryDays-1) + ")";
                String line1 = Translation.translation(mLanguage, "<b>查詢實際歷史行車紀錄</b>",  "<b>Driving Log</b>");
                String link = time.replace("-", "/") + "</b> ~ <b>" + currentTime.replace("-", "/");

                holder.mStopName.setText(Html.fromHtml(line1+ "<br>" + "<b>" + link + "</b>"));
                holder.mStopName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                holder.mStopName.setCompoundDrawablePadding(ShowDetailInfo.toPixel(mContext, 10));

                holder.mBufferEnd.setVisibility(View.GONE);
                holder.mllArrivalTime.setVisibility(View.GONE);

                holder.mArrivalTimeImgLine.setImageDrawable(activity.getResources().getDrawable(R.drawable.linklineverticalthin));

                holder.mStopName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.animationbusroad, 0, 0, 0);
                AnimationDrawable drawableMinitor = (AnimationDrawable) holder.mStopName.getCompoundDrawables()[0];
                drawableMinitor.setEnterFadeDuration(10);
                drawableMinitor.setExitFadeDuration(10);
                drawableMinitor.start();
            }
        } catch (Exception ex) {
        }
       return rowView;
    }

    public class ClickStopFunction
    {
        String tag;
        Integer drawable;
        String title;
        Integer id;
        View.OnClickListener clickFunc;
        boolean bEnabled = false;

        public ClickStopFunction(String tag_, Integer id_, String title_, Integer drawable_, View.OnClickListener clickFunc_)
        {
            tag = tag_;
            id = id_;
            title = title_;
            drawable = drawable_;
            clickFunc = clickFunc_;
        }
    }

    public void updateShowNextBusFlag()
    {
        mShowNextBusFlag = RecentShowNextBus.bShowNextBus();
    }

    static public String formatNextBusString(String language, String bus_provider, String nextBusString)
    {
        return formatNextBusString(language, bus_provider, nextBusString, true);
    }

    static public String formatNextBusString(String language, String bus_provider, String nextBusString, boolean bShowCar)
    {
        String ret = "";

        try
        {
            if (!nextBusString.contains(":"))
                nextBusString = nextBusString.replace("時", Translation.translation(language, "時", "h")) + Translation.translation(language, "分", "min");

            String greenColor = "#99ff99";
            if (bus_provider.startsWith("SG"))
            {
                String sgCode = bus_provider.substring(2, 3);
                String color = greenColor;

                if (sgCode.equals("1"))
                    color = "#ffc200";
                else if (sgCode.equals("2"))
                    color = "#dc1000";

                ret = "<font color=\"" + color + "\">●</font>" + nextBusString;
                return ret;
            }

            String carCode = bus_provider;
            if (carCode.toLowerCase().contains("atdepot")) carCode = Translation.translation(language, "未發車", "AtDepot");

            if (!bShowCar || carCode.equals("xxx")) carCode = "";
            if (!carCode.isEmpty()) carCode = "(" + carCode + ")";

            ret = "<font color=\"" + greenColor + "\">●</font>" + nextBusString + (!Config.getShowNextBusCarId() ? "" : carCode);
        }
        catch (Exception exc)
        {
        }

        return ret;
    }

    public boolean hasEstimatedDepartInfo(){
        try {
            if(mEstimatedDepart == null) return false;
            return mEstimatedDepart.hasEstimatedDepart;
        }catch (Exception exc){}
        return false;
    }

    public void showTTCBusDetailStatus(ViewHolder convertView)
    {
        StopInfo stopInfo = convertView.item;

        if(stopInfo.nameEng.equals("0")) {
            //not click yet
            stopInfo.nameEng = "2";

            convertView.mArrivalTimePb.setVisibility(View.GONE);
            convertView.mPlateNum.setVisibility(View.GONE);

            Drawable icon = activity.getResources().getDrawable(R.drawable.collapse);
            convertView.mArrivalTimeImg.setBackground(icon);
            if(!RouteStopActivity.bUsedLinkedLineArrival(convertView.item.routeId))convertView.mArrivalTimeImg.setVisibility(View.VISIBLE);
            convertView.mAdditionalMsg.setVisibility(View.VISIBLE);

            if (stopInfo.platform == null || stopInfo.platform.isEmpty()) {
                convertView.mAdditionalMsg.setText(noOtherRoute);
            }
            else {
                convertView.mAdditionalMsg.setText(Html.fromHtml(stopInfo.platform));
            }
        }else if(stopInfo.nameEng.startsWith("2")) {
            convertView.mAdditionalMsg.setVisibility(View.GONE);
            Drawable icon = activity.getResources().getDrawable(R.drawable.expand);
            convertView.mArrivalTimeImg.setBackground(icon);
            if(!RouteStopActivity.bUsedLinkedLineArrival(convertView.item.routeId))convertView.mArrivalTimeImg.setVisibility(View.VISIBLE);
            convertView.mPlateNum.setVisibility(View.VISIBLE);
            stopInfo.nameEng = "0";
            notifyDataSetChanged();
        }
    }

    public void enableDownloadLondonBusStatus(ViewHolder convertView, int downLoadJourneyTimeType)
    {
        StopInfo stopInfo = convertView.item;

        if(downLoadJourneyTimeType > 0){
            convertView.mArrivalTimePb.setVisibility(View.VISIBLE);
            new DownloadNYCBusEstimateTime(convertView, downLoadJourneyTimeType).execute();
        }else
        if(stopInfo.nameEng != null && stopInfo.nameEng.equals("0"))
        {
            int visibility = View.VISIBLE;
            //not click yet
            stopInfo.nameEng = "1";
            convertView.mArrivalTimePb.setVisibility(visibility);
            if(!RouteStopActivity.bUsedLinkedLineArrival(convertView.item.routeId))convertView.mArrivalTimeImg.setVisibility(View.INVISIBLE);
            new DownloadNYCBusEstimateTime(convertView, downLoadJourneyTimeType).execute();

        }else if(stopInfo.nameEng != null && stopInfo.nameEng.startsWith("2")) {
            convertView.mAdditionalMsg.setVisibility(View.GONE);
            Drawable icon = activity.getResources().getDrawable(R.drawable.expand);
            convertView.mArrivalTimeImg.setBackground(icon);

            if((mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                    || DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId))
                convertView.mArrivalTimeImg.setVisibility(View.VISIBLE);

            convertView.mPlateNum.setVisibility(View.VISIBLE);
            stopInfo.nameEng = "0";
            notifyDataSetChanged();
        }
    }

    public void enableDownloadNYCBusStatus(ViewHolder convertView)
    {
        StopInfo stopInfo = convertView.item;

        if(stopInfo.nameEng.equals("0"))
        {
            int visibility = View.VISIBLE;
            //not click yet
            stopInfo.nameEng = "1";
            convertView.mArrivalTimePb.setVisibility(visibility);
            convertView.mArrivalTime.setText("");
            if(!RouteStopActivity.bUsedLinkedLineArrival(convertView.item.routeId))convertView.mArrivalTimeImg.setVisibility(View.INVISIBLE);
            convertView.mArrivalTime.setVisibility(View.GONE);

            int downLoadJourneyTimeType = 0;
            if((stopInfo.routeId.startsWith("nyc") && ShowDetailInfo.isMRTRoute(stopInfo.routeId))) {
                downLoadJourneyTimeType = 1;
            }

            new DownloadNYCBusEstimateTime(convertView, downLoadJourneyTimeType).execute();

        }else if(stopInfo.nameEng.equals("2"))
        {
            Config.downloadEstimateTime.removeFromRouteIdDownloadQueue(stopInfo);
            removeFromQueuedStopInfoList(stopInfo);

            convertView.mAdditionalMsg.setVisibility(View.GONE);
            convertView.mArrivalTime.setVisibility(View.VISIBLE);
            convertView.mArrivalTime.setText("▼");
            convertView.mPlateNum.setVisibility(View.VISIBLE);
            Drawable icon = activity.getResources().getDrawable(R.drawable.schedule);
            convertView.mArrivalTimeImg.setBackground(icon);
            if(!RouteStopActivity.bUsedLinkedLineArrival(convertView.item.routeId))convertView.mArrivalTimeImg.setVisibility(View.VISIBLE);
            convertView.mArrivalTime.setVisibility(View.GONE);
            if(mShowType == 0)
            {
                convertView.mFavorite.setVisibility(View.GONE);
                convertView.mRefresh.setVisibility(View.GONE);
                convertView.mShowSchedule.setVisibility(View.GONE);
            }
            stopInfo.nameEng = "0";

            if (convertView.item.routeId.startsWith("nyc"))
                showItemArrivalTime(stopInfo, convertView, false);
        }
    }

    public void showSeqAndBkcolor(final ViewHolder arrivalTimeViewHolder, final Integer circleColor, int pos, Integer[] arrivalBgDrawable, boolean bShowOnArrivalTimeTxtSecondLine, boolean bTriangleSrc)
    {
        try{
            int seqNo = stopInfoList.get(pos).sequenceNo - stopInfoList.get(0).sequenceNo + 1;

            Integer[] backgroundDrawable = RecentFontSize.getBackgroundDrawableBusStop(mRecentFontIndex/3);
            Drawable arrivalTimeDrawable = ArrivalTimeColor.getArrivalTimeBackgroundDrawable(activity, 600, backgroundDrawable);

            if(backgroundDrawable != null && backgroundDrawable.length == 4)
                if(backgroundDrawable[3] == R.drawable.circlebackgroundarrivaltimeblack)
                    arrivalTimeDrawable = activity.getResources().getDrawable(R.drawable.circlebackgroundarrivaltimeblacksmall);

            if(bShowOnArrivalTimeTxtSecondLine){
                arrivalTimeViewHolder.mArrivalTimeTvLine.setBackground(arrivalTimeDrawable);
                arrivalTimeViewHolder.mArrivalTimeTvLineMain.setText("" + seqNo);

                Drawable arrivalTimePointerDrawable = ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, arrivalBgDrawable);
                if(arrivalTimePointerDrawable == null)arrivalTimeViewHolder.mArrivalTimeImgTriangle.setVisibility(View.INVISIBLE); else
                    arrivalTimeViewHolder.mArrivalTimeImgTriangle.setBackground(arrivalTimePointerDrawable);

            }else {
                arrivalTimeViewHolder.mArrivalTime.setBackground(arrivalTimeDrawable);
                if(bTriangleSrc) arrivalTimeViewHolder.mArrivalTimeImgTriangleSrc.setImageDrawable(ArrivalTimeColor.getArrivalTimePointerBackgroundDrawable(activity, 600, arrivalBgDrawable));
                arrivalTimeViewHolder.mArrivalTime.setText("" + seqNo);
            }

            Drawable stopNameBgDrawable = null;
            if(circleColor != null){
                stopNameBgDrawable = activity.getResources().getDrawable(circleColor);
            }else
                stopNameBgDrawable = activity.getResources().getDrawable(R.drawable.border_rectangle);

            int fontIndex = mRecentFontIndex;
            if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("hkb")){
                fontIndex = RecentFontSize.getHkWholeRouteFontIndex();
            }else if(Config.cityId != null && Config.cityId.size() > 0 && Config.cityId.get(0).equals("sin")){
                fontIndex = RecentFontSize.getFontIndex();
            }else if(Config.showOCTGroupSeq && DownloadEstimateTime.isOCTGroupCity(arrivalTimeViewHolder.item.routeId)){
                fontIndex = RecentFontSize.getFontIndex();
            }

            if(fontIndex/3 == RecentFontSize.customIndex/3){
                Integer customStationNameColor = RecentFontSize.getStopNameColor(RecentFontSize.customIndex);
                if(customRouteColor != null) customStationNameColor = customRouteColor[0];
                if(customStationNameColor != null) arrivalTimeViewHolder.mStopName.setTextColor(customStationNameColor);

                GradientDrawable stopNameGradient = (GradientDrawable) stopNameBgDrawable;
                Integer customStationBgColor = RecentFontSize.getStopNameBackgroundColor(RecentFontSize.customIndex);
                if(customRouteColor != null) customStationBgColor = customRouteColor[1];

                if(customStationBgColor != null) stopNameGradient.setColor(customStationBgColor);
                else stopNameBgDrawable = activity.getResources().getDrawable(R.drawable.border_rectangle);
                arrivalTimeViewHolder.mllParentArrivalTime.setBackground(stopNameBgDrawable);
            }

        }catch (Exception exc){}
    }


    public String getGTFSStopSchedule(String queryDateTime, StopInfo busStop, int showSchedule)
    {
        String result = "";
        try{
            if (queryDateTime.startsWith("edb")) {
                if(showSchedule == 1)result = BusQueryFacade.getStopSchedule(
                        busStop.routeId,
                        busStop.goBack,
                        busStop.stopId,
                        busStop.sequenceNo,
                        10000,
                        com.calretro.busquerysystematl.Config.pName);
                return result;
            }

            if(DownloadEstimateTime.isOCTGroupCity(queryDateTime) && showSchedule == 1)
                result = BusQueryFacade.getGTFSStopSchedule(busStop.routeId, busStop.goBack, busStop.stopLocationId, busStop.sequenceNo);

            if(DownloadEstimateTime.isCTAGroupCity(queryDateTime))
                result = BusQueryFacade.getGTFSStopSchedule(busStop.routeId, busStop.goBack, busStop.stopLocationId, busStop.sequenceNo);

        }catch (Exception exc){}
        return result;
    }

    public void clickStop(final View rowView, StopInfo busStop)
    {
        try
        {
            RecentFilterNearStopHint.writeRecentMode("10000", 58);
            final AdaptorBusStop.ViewHolder arrivalTimeViewHolder = (AdaptorBusStop.ViewHolder) rowView.getTag();
            try {
                if((!DownloadEstimateTime.isHKGroupCity(busStop.routeId) && bShowArrivalTimeOnClickStopRoute(busStop.routeId)) || showEstimateTimeOnClickStop(busStop.routeId)){
                    DownloadHKRealtimeTask task = new DownloadHKRealtimeTask(arrivalTimeViewHolder, null, busStop);
                    task.execute();
                    return;
                }
            }catch (Exception exc){}
            clickStop(arrivalTimeViewHolder, busStop, null);

        }catch (Exception exc){
        }
    }

    public void enableClickStopFunction(ArrayList<ClickStopFunction> clickStopFunctionList, String keyTag){
        for(ClickStopFunction func : clickStopFunctionList){
            if(func.tag.equals(keyTag)) {
                func.bEnabled = true;
                break;
            }
        }
    }

    public void setClickStopFunctionText(ArrayList<ClickStopFunction> clickStopFunctionList, String keyTag, String title){
        for(ClickStopFunction func : clickStopFunctionList){
            if(func.tag.equals(keyTag)) {
                func.title = title;
                break;
            }
        }
    }


    public void clickStop(final ViewHolder viewHolder, final StopInfo stopInfo, final String arrivalTimeText){


        try{

            mClickedViewHolder = viewHolder;
            mClickedStopInfo = stopInfo;
            mArrivalTimeText = arrivalTimeText;
            boolean bNewMode = RecentFilterNearStopHint.bHasMode(45);
            View inflater = ((RouteStopActivity)activity).initializeGoogleMap();
            if(inflater!=null){
                ViewGroup parent = (ViewGroup)inflater.getParent();
                if(parent!=null){
                    parent.removeView(inflater);
                }
            }
            String strAddFavoriteStop =
                    Translation.translation(mLanguage, "加入常用站牌", "Add to Favorite Stop");
            String strAddFavoriteStop2 =
                    Translation.translation(mLanguage, "加入\n常用站牌", "Favorite\nStop");

            boolean bHaveLuggagePlatform = NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0));
            if( showEstimateTimeOnClickStop(stopInfo.routeId)) bHaveLuggagePlatform = true;


            final AlertDialog.Builder b = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);
            android.graphics.Rect rectangle = new android.graphics.Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            float scaleWidth = (float) 1;

            float scaleHeight = (float) 1;
            int recentHeight = (int)(rectangle.width() * scaleHeight);
            int recentWidth = (int)(rectangle.height() * scaleWidth);
            inflater.setMinimumWidth(recentHeight);
            inflater.setMinimumHeight(recentWidth);
            b.setView(inflater);

            ArrayList<ClickStopFunction> clickStopFunctions = new ArrayList<ClickStopFunction>();

            // these cities get a fifth button in the first row of the button style
            boolean bNeedToSlide = false;

            if((stopInfo.routeId.startsWith("ttc") || stopInfo.routeId.startsWith("cta")
                    || stopInfo.routeId.startsWith("lon") || stopInfo.routeId.startsWith("sin") || stopInfo.routeId.startsWith("smr"))
            || ( DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) && stopInfo.estimateTime>=0 )){
                bNeedToSlide = true;
            }

            if(!bNewMode) {
                clickStopFunctions.add(new ClickStopFunction("OTHERBUS", R.id.btnAdaptorRouteStopOtherBus,
                        Translation.translation(mLanguage,"本站附近其它公車轉乘資訊"	,"Other Buses Near this Stop"),	R.drawable.busstop2	, clickRouteStopOtherBus));

                clickStopFunctions.add(new ClickStopFunction("TRAINTRANSFER", R.id.btnAdaptorBusStopTrainTransfer,
                        Translation.translation(mLanguage,"轉乘最近的火車/高鐵路線規劃"	,"Direction plan to train station"),
                        R.drawable.train48	, clickTrainTransfer));
                clickStopFunctions.add(new ClickStopFunction("STOPSCHEDULE",R.id.btnAdaptorRouteStopSchedule,
                        Translation.translation(mLanguage,"本站今日預訂到站時刻表"	,"Scheduled Timetable"),	R.drawable.clock48	, clickRouteStopSchedule));



                clickStopFunctions.add(new ClickStopFunction("YESTERDAYSCHEDULE",R.id.btnAdaptorRouteStopScheduleYesterday,
                        Translation.translation(mLanguage,"本站昨日實際到站時間"	,"Actual Arrival Time Yesterday"),	R.drawable.busmapicon48	, clickYesterdaySchedule));


                clickStopFunctions.add(new ClickStopFunction("FAVORITESTOP",R.id.btnAdaptorRouteStopFavoriteStop,
                        strAddFavoriteStop,	R.drawable.favorite48	, clickAddFavoriteStop));
                clickStopFunctions.add(new ClickStopFunction("ARRIVALALARM",R.id.btnAdaptorRouteStopArrivalNotification,
                        Translation.translation(mLanguage,"到站時間提醒"	,"Bus Arrival Time Notification"),	R.drawable.alarm48	, clickBusStopArrivalNotification));
                clickStopFunctions.add(new ClickStopFunction("NEARBIKE", R.id.btnAdaptorRouteStopBike,
                        Translation.translation(mLanguage,"本站附近腳踏車出租站"		,"Nearby Bike Station")	, R.drawable.bike48	,clickRouteStopBike));


                clickStopFunctions.add(new ClickStopFunction("NEARTHINGS", R.id.btnAdaptorRouteStopNearShop,
                        Translation.translation(mLanguage,"本站附近的生活美食資訊",	"Nearby Things"),	R.drawable.food48	, clickNearShop));
            }
            else{
                clickStopFunctions.add(new ClickStopFunction("OTHERBUS",R.id.btnAdaptorRouteStopOtherBus2,
                        Translation.translation(mLanguage,"本站附近\n其它公車",	"Nearby\nBusStop"),	R.drawable.busstop2	, clickRouteStopOtherBus));
                clickStopFunctions.add(new ClickStopFunction("TRAINTRANSFER",R.id.btnAdaptorBusStopTrainTransfer2,
                        Translation.translation(mLanguage,"轉乘最近\n台鐵高鐵",	"Transfer\nTrain"),	R.drawable.train48	, clickTrainTransfer));
                clickStopFunctions.add(new ClickStopFunction("STOPSCHEDULE",R.id.btnAdaptorRouteStopSchedule2,
                        Translation.translation(mLanguage,"本線本站\n時刻表"	,"Stop\nSchedule"),	R.drawable.clock48	, clickRouteStopSchedule));



                clickStopFunctions.add(new ClickStopFunction("YESTERDAYSCHEDULE",R.id.btnAdaptorRouteStopScheduleYesterday2,
                        Translation.translation(mLanguage,"昨日實際\n到站時間"	,"Arrival\nYesterday"),	R.drawable.busmapicon48	, clickYesterdaySchedule));

                if(bNeedToSlide){
                    clickStopFunctions.add(new ClickStopFunction("YESTERDAYSCHEDULE3",R.id.btnAdaptorRouteStopScheduleYesterday3,
                            Translation.translation(mLanguage,"昨日\n到站時間"	,"Arrival\nYesterday"),	R.drawable.busmapicon48	, clickYesterdaySchedule));
                }else{
                    Button yBtn = (Button)inflater.findViewById(R.id.btnAdaptorRouteStopScheduleYesterday3);

                    yBtn.setVisibility(View.GONE);

                }



                clickStopFunctions.add(new ClickStopFunction("FAVORITESTOP",R.id.btnAdaptorRouteStopFavoriteStop2,
                        strAddFavoriteStop2,	R.drawable.favorite48	, clickAddFavoriteStop));
                clickStopFunctions.add(new ClickStopFunction("ARRIVALALARM",R.id.btnAdaptorRouteStopArrivalNotification2,
                        Translation.translation(mLanguage,"到站\n提醒"		,"Arrival\nAlarm")	, R.drawable.alarm48	,clickBusStopArrivalNotification));
                clickStopFunctions.add(new ClickStopFunction("NEARBIKE", R.id.btnAdaptorRouteStopBike2,
                        Translation.translation(mLanguage,"自行車\n出租站"		,"Bike\nStations")	, R.drawable.bike48	,clickRouteStopBike));
                clickStopFunctions.add(new ClickStopFunction("NEARTHINGS", R.id.btnAdaptorRouteStopNearShop2,
                        Translation.translation(mLanguage,"附近\n美食景點"		,"Nearby\nThings")	, R.drawable.food48	, clickNearShop));

            }

            LinearLayout layoutFalseMode = (LinearLayout)inflater.findViewById(R.id.btnAdaptorRouteStopStyleList);
            LinearLayout layoutTrueMode = (LinearLayout)inflater.findViewById(R.id.btnAdaptorRouteStopStyleButton);
            if(!bNewMode){
                layoutFalseMode.setVisibility(View.VISIBLE);
                layoutTrueMode.setVisibility(View.GONE);
            }else{
                layoutFalseMode.setVisibility(View.GONE);
                layoutTrueMode.setVisibility(View.VISIBLE);
            }

            if(Config.bEnableNearbyAttraction(0) && !Config.noNearbyInfoCity.contains(Config.cityId.get(0)) ){
                enableClickStopFunction(clickStopFunctions, "NEARTHINGS");
            }

            try{
                if( NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))){
                    enableClickStopFunction(clickStopFunctions, "NEARBIKE");
                }
            }catch(Exception ex){}


            if(!bNewMode){
                try{
                    Button btnLuggagePlatform = (Button)inflater.findViewById(R.id.btnAdaptorRouteStopLuggage);
                    if(btnLuggagePlatform !=null){
                        btnLuggagePlatform.setOnClickListener(clickRouteStopLuggage);
                        if(!NearbyActivity.supportedLuggageCity.contains(Config.cityId.get(0))){
                            btnLuggagePlatform.setVisibility(View.GONE);
                        }
                    }
                }catch(Exception ex){}
            }

            if (mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack) && mDirHasArrivalTime != null) {
                String hasSchedule = mDirHasArrivalTime.get(mGoBack);
                if (hasSchedule == null && mGoBack.equals("1")){
                    hasSchedule = mDirHasArrivalTime.get("0");
                }
                if (hasSchedule != null && hasSchedule.equals("1")) {
                    enableClickStopFunction(clickStopFunctions, "STOPSCHEDULE");
                }
            }
            if (stopInfo.routeId.startsWith("ttc") || DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId)) {
                enableClickStopFunction(clickStopFunctions, "STOPSCHEDULE");
            }

            if (stopInfo.routeId.startsWith("lon")) {
                enableClickStopFunction(clickStopFunctions, "STOPSCHEDULE");
            }

            try{
                mBtnRealtimeSchedule = (Button)inflater.findViewById(R.id.btnAdaptorRouteStopRealtimeSchedule);
                mBtnRealtimeSchedule.setVisibility(View.GONE);
                if(arrivalTimeText!=null ){
                    mBtnRealtimeSchedule.setVisibility(View.VISIBLE);
                    mBtnRealtimeSchedule.setText(Html.fromHtml(arrivalTimeText));
                    try{
                        FontFace.setFont(this.mLanguage, this.mContext, mBtnRealtimeSchedule);
                    }catch(Exception ex){}

                    mBtnRealtimeSchedule.setOnClickListener(clickHongKongRealtime);
                }


                try{
                    if (RouteStopActivity.isTaiwanCity(stopInfo.routeId)) {
                        enableClickStopFunction(clickStopFunctions, "YESTERDAYSCHEDULE");
                    }

                }catch(Exception ex){}
            }catch(Exception ex){}


            TextView tvBtnFullMap = (TextView)inflater.findViewById(R.id.tvBtnRouteStopFullMap);
            tvBtnFullMap.setText(Translation.translation(mLanguage, "全屏地圖", "Full   Map"));
            tvBtnFullMap.setOnClickListener(clickStopMap);

            TextView tvBtnStreetView = (TextView)inflater.findViewById(R.id.tvBtnRouteStopStreetView);
            tvBtnStreetView.setOnClickListener(clickStopStreetView);
            tvBtnStreetView.setText(Translation.translation(mLanguage, "附近街景", "StreetView"));
            if(Config.noNearbyInfoCity.contains(Config.cityId.get(0))){
                tvBtnStreetView.setVisibility(View.INVISIBLE);
            }
            if(!Config.bEnableNearbyAttraction(1)){
                tvBtnStreetView.setVisibility(View.INVISIBLE);
            }

            enableClickStopFunction(clickStopFunctions, "OTHERBUS");
            if(Config.cityId.get(0).equals("hkb")){
                String strTwoLine = Translation.translation(mLanguage,"附近巴士\n轉乘資訊",	"Nearby\nBusStops");
                String strOneLine = Translation.translation(mLanguage,"附近巴士轉乘資訊", "Nearby Bus Stops");
                if(!bNewMode) strTwoLine = strOneLine;
                setClickStopFunctionText(clickStopFunctions, "OTHERBUS", strTwoLine);
            }



            TextView tvBtnHint = (TextView)inflater.findViewById(R.id.tvBtnRouteStopHint);
            if(( RouteStopActivity.isTaiwanCity(stopInfo.routeId) && bNewMode)|| showEstimateTimeOnClickStop(stopInfo.routeId)) {
                tvBtnHint.setText(Translation.translation(mLanguage, "點站牌可看其它車站到站時間", "Click other stops for more arrival time"));
                tvBtnHint.setVisibility(View.VISIBLE);
            }else{
                tvBtnHint.setVisibility(View.GONE);
            }



            enableClickStopFunction(clickStopFunctions, "FAVORITESTOP");



            try{
                if(Config.isSupportBusService(mContext) ){
                    if(( DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) && stopInfo.estimateTime<0) ||
                            (Config.cityId!=null && Config.cityId.size() > 0
                                    && Config.cityId.get(0).equals("hkb") && arrivalTimeText==null
                            )){

                    }else{
                        enableClickStopFunction(clickStopFunctions, "ARRIVALALARM");
                    }

                }
            }
            catch(Exception ex){}


            TextView tvBtnDirection = (TextView)inflater.findViewById(R.id.tvBtnRouteStopDirection);
            tvBtnDirection.setOnClickListener(clickDirectionPlan);
            tvBtnDirection.setText(Translation.translation(mLanguage, "路線規劃", "Direction "));
            if(Config.noNearbyInfoCity.contains(Config.cityId.get(0))){
                tvBtnDirection.setVisibility(View.INVISIBLE);
            }
            if(!Config.bEnableNearbyAttraction(2)){
                tvBtnDirection.setVisibility(View.INVISIBLE);
            }

            View inflaterTitle =  this.activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);

            ((LinearLayout)inflaterTitle.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
            final TextView tvbusArrivalTime = (TextView)inflaterTitle.findViewById(R.id.tvCustomTitle);

            mTvCustomTitle = tvbusArrivalTime;
            String cityId = stopInfo.routeId.substring(0, 3);
            try{
                if(showEstimateTimeOnClickStop(stopInfo.routeId) ){
                }else if(DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId) || DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId) || stopInfo.routeId.startsWith("bar") ){
                    LinearLayout llArrivalTime = (LinearLayout)inflater.findViewById(R.id.llAdaptorRouteStopArrivalTime);
                    llArrivalTime.setVisibility(View.VISIBLE);
                    TextView tvArrivalTime = (TextView)inflater.findViewById(R.id.tvAdaptorRouteStopArrivalTime);
                    if(stopInfo.estimateTime==-98 && stopInfo.platform!=null && !stopInfo.platform.isEmpty()){
                        tvArrivalTime.setText(stopInfo.platform.split("@@")[0].substring(0,5));
                    }else{
                        tvArrivalTime.setText(  ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime,
                                DownloadEstimateTime.downloadQueueId(stopInfo))  );
                    }
                    Drawable background = ArrivalTimeColor.getArrivalTimeBackgroundDrawable2(activity, stopInfo.estimateTime);
                    tvArrivalTime.setBackground(background);

                    TextView tvArrivalTimeHint = (TextView)inflater.findViewById(R.id.tvAdaptorRouteStopArrivalTimeHint);
                    tvArrivalTimeHint.setText(Translation.translation(mLanguage, "下一班車:", "Next Arrival:"));

                }

                if( TrainActivity.supportedTrainCity.contains(Config.cityId.get(0))){
                    enableClickStopFunction(clickStopFunctions, "TRAINTRANSFER");
                }
                JSONObject mrtNearestStation = new JSONObject();
                PrepareDataFacade.getMRTNearestStation( this.mClickedStopInfo.lat(),  this.mClickedStopInfo.log(), mrtNearestStation, ShowDetailInfo.NearestMRTDistance);
                if(mrtNearestStation.has("tmr")|| mrtNearestStation.has("tam") || mrtNearestStation.has("tcr") || mrtNearestStation.has("klr") || mrtNearestStation.has("kmr") ){
                    if(bNewMode){
                        setClickStopFunctionText(clickStopFunctions, "TRAINTRANSFER", Translation.translation(mLanguage,"轉乘捷運\n台鐵高鐵",	"Transfer\nTrain"));
                    }else{
                        setClickStopFunctionText(clickStopFunctions, "TRAINTRANSFER", Translation.translation(mLanguage,"轉乘最近的捷運/台鐵/高鐵"	,"Transfer MRT/TRA/HSR"));

                    }

                }else{
                    if(bNewMode){
                        setClickStopFunctionText(clickStopFunctions, "TRAINTRANSFER", Translation.translation(mLanguage,"轉乘最近\n台鐵高鐵",	"Transfer\nTrain"));
                    }else{
                        setClickStopFunctionText(clickStopFunctions, "TRAINTRANSFER", Translation.translation(mLanguage,"轉乘最近的台鐵/高鐵"	,"Transfer Nearest TRA/HSR"));
                    }

                }

            }catch(Exception ex){}

            try{
                List<ClickStopFunction> listShowFunction = new ArrayList<>();
                for(ClickStopFunction func:clickStopFunctions){
                    if(func.bEnabled) listShowFunction.add(func);
                }
                String sizeText = RecentStyle.readValue("routestopclickedbuttonheight", null);
                if(sizeText != null)
                    try{
                        ((LinearLayout)inflater.findViewById(R.id.btnAdaptorRouteStopFunction1)).getLayoutParams().height = ShowDetailInfo.toPixel(mContext,Integer.parseInt(sizeText));
                    }catch(Exception ex){}

                LinearLayout layout = null;
                if(bNewMode) {
                    layout = (((LinearLayout) inflater.findViewById(R.id.btnAdaptorRouteStopFunction2)));
                    layout.setVisibility(View.GONE);
                    if(sizeText != null)
                        try{
                            layout.getLayoutParams().height = ShowDetailInfo.toPixel(mContext,Integer.parseInt(sizeText));
                        }catch(Exception ex){}

                }

                List<ClickStopFunction> listBars = clickStopFunctions;




                // number of buttons in the first row of the button style
                int button1Count = bNeedToSlide ? 5 : 4;

                //region adjust list
                // fill the second row with blank buttons
                if(button1Count==4 && listShowFunction.size()>button1Count && bNewMode){
                    while(listShowFunction.size()<8){
                        listShowFunction.add(new ClickStopFunction(null, null, "", null, null));
                    }
                }
                //end region
                int iPreviewTextColor = RecentStyle.readColor("routestopclickedbuttontextcolor", "#55aabb");

                String tempTextSize = RecentStyle.readValue("routestopclickedbuttontextsize", null);

                Integer iPreviewTextSize = null;

                if(tempTextSize!=null){
                    if(tempTextSize != null)
                        try{
                            iPreviewTextSize = Integer.parseInt(tempTextSize);
                        }catch(Exception ex){
                        }
                }

                for(ClickStopFunction func : listBars){
                    Button btn =  (Button)inflater.findViewById(func.id);
                    btn.setVisibility(View.GONE);

                    if(bNewMode && (stopInfo.routeId.startsWith("sin") || stopInfo.routeId.startsWith("smr"))){
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_15_material));

                    }

                    if(bNewMode && button1Count==5){
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_15_material));
                    }

                    if(iPreviewTextSize!=null)
                        try {
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX , ShowDetailInfo.toPixel(mContext,iPreviewTextSize));
                        }catch(Exception ex){
                            continue;
                        }

                    if(!bNewMode)
                        try{
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                        }catch(Exception ex){}

                }
                for(int iGridItem = 0 ; iGridItem<listShowFunction.size() ; iGridItem++){
                    if(iGridItem>=button1Count && bNewMode && layout!=null)
                        layout.setVisibility(View.VISIBLE);
                    ClickStopFunction func = listBars.get(iGridItem);
                    ClickStopFunction funcItem = listShowFunction.get(iGridItem);
                    Button btn =  (Button)inflater.findViewById(func.id);
                    btn.setVisibility(View.VISIBLE);

                    if(funcItem.id==null){
                        btn.setText("");
                        btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        btn.setOnClickListener(null);
                        continue;
                    }
                    btn.setOnClickListener(funcItem.clickFunc);
                    try{
                        FontFace.setFont(this.mLanguage, this.mContext, btn);
                    }catch(Exception ex){}

                    if(bNewMode){
                        btn.setText(funcItem.title);
                        btn.setTextColor(iPreviewTextColor);
                        btn.setCompoundDrawablesWithIntrinsicBounds(0, funcItem.drawable, 0, 0);
                    }else{
                        btn.setText(funcItem.title);
                        btn.setCompoundDrawablesWithIntrinsicBounds(funcItem.drawable, 0, 0, 0);
                        if(mLanguage.toLowerCase().contains("en")){
                            btn.setCompoundDrawablePadding(ShowDetailInfo.toPixel(mContext,25));
                            btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        }else{
                            btn.setGravity(Gravity.CENTER);
                        }
                    }
                }
                TextView tvSwitch = (TextView) inflater.findViewById(R.id.tvBtnRouteStopSwitch);
                if(bNewMode) {
                    tvSwitch.setText(Translation.translation(this.mLanguage, "選單樣式", "Menu Style "));
                    tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menulist48, 0, 0);
                }else{
                    tvSwitch.setText(Translation.translation(this.mLanguage, "按扭樣式", "Btn Style "));
                    tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.iconlist48, 0, 0);
                }
                tvSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(dialog!=null) dialog.dismiss();
                            boolean bShowMode = !RecentFilterNearStopHint.bHasMode(45);
                            RecentFilterNearStopHint.writeRecentMode(bShowMode?"1":"0" , 45);

                            TextView tvSwitch = (TextView)v;
                            if(!bShowMode){
                                tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.iconlist48, 0, 0);
                                if(showEstimateTimeOnClickStop(mClickedStopInfo.routeId) ){
                                    clickStop(mClickedViewHolder, mClickedStopInfo, mArrivalTimeText);
                                }else {
                                    clickStop(mClickedViewHolder, mClickedStopInfo, null);
                                }
                            }else{
                                tvSwitch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menulist48, 0, 0);
                                clickStop(mClickedViewHolder, mClickedStopInfo, mArrivalTimeText);
                            }
                        }catch(Exception ex){}
                    }
                });
            }
            catch (Exception e) {

            }

            tvbusArrivalTime.setText(getStopLocationTitle(stopInfo));
            b.setCustomTitle(inflaterTitle);


            try{
                if (mMap == null) {
                    ((SupportMapFragment) ((FragmentActivity)activity).getSupportFragmentManager()
                            .findFragmentById(R.id.routestopmap)).getMapAsync(this);
                } else {
                    showMapMarkerInfo(mMap);
                }

                try{
                    RelativeLayout rlAdviewText = (RelativeLayout)inflater.findViewById(R.id.rlAdviewText);
                    rlAdviewText.setVisibility(View.VISIBLE);
                }catch(Exception ex){
                }

                ((LinearLayout)inflater.findViewById(R.id.llAdView)).setVisibility(View.VISIBLE);
                showADS(inflater);

                setupDownloadBusLocationTimer();

            }catch(Exception ex){
            }


            this.dialog = b.show();


            try{
                float gridSize = (float)0.95;
                if(Config.bShowFullAlertDialog) gridSize = 1;
                recentWidth = (int)(mContext.getResources().getDisplayMetrics().widthPixels * (float)1);
                recentHeight = (int)(mContext.getResources().getDisplayMetrics().heightPixels * gridSize);
                dialog.getWindow().setLayout(recentWidth, recentHeight);

                tvbusArrivalTime.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(clickStopDialogDismiss);

            }catch(Exception ex){}

            try{
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            AdaptorBusStop.this.dialog.dismiss();
                        }
                        // every key is consumed here
                        return true;
                    }
                });
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mMap = googleMap;

            Config.setGMapStyleTry(googleMap, "STOPMAP");

            googleMap.setIndoorEnabled(false);

            try {
                googleMap.setInfoWindowAdapter(adapterInfoWindow);
            } catch (Exception ex) {
            }
            showMapMarkerInfo(googleMap);
        } catch (Exception e) {

        }
    }

    public void showMapMarkerInfo(GoogleMap gmap) {
        if (gmap == null) {
            return;
        }
        try {
            //Show stops of the same route
            StopInfo clickedStopInfo = mClickedStopInfo;
            if (clickedStopInfo == null) {
                return;
            }
            int sequenceNo =  clickedStopInfo.sequenceNo;
            ArrayList<StopInfo> list = new ArrayList<StopInfo>();
            list.add(clickedStopInfo);

            int firstSeqGoBack1 = 10000;
            int firstSeqGoBack0 = 10000;
            for (int c = 0; c < stopInfoList.size(); c++) {

                StopInfo stopInfo = stopInfoList.get(c);
                if (stopInfo.sequenceNo < firstSeqGoBack1 && stopInfo.goBack.equals("1")) {
                    firstSeqGoBack1 = stopInfo.sequenceNo;
                }
                if (stopInfo.sequenceNo < firstSeqGoBack0 && stopInfo.goBack.equals("0")) {
                    firstSeqGoBack0 = stopInfo.sequenceNo;
                }
                if (stopInfo.goBack.equals(clickedStopInfo.goBack)
                        && stopInfo.sequenceNo != clickedStopInfo.sequenceNo) {
                    GPSDistance.GetDistance(clickedStopInfo.lat(), clickedStopInfo.log(), stopInfo.lat(), stopInfo.log());
                    mLanguage.toLowerCase().contains("en");
                    list.add(stopInfo);
                }
            }

            showMarkerInfo(gmap, list, sequenceNo, firstSeqGoBack1, firstSeqGoBack0);

            float zoomLevel = (float) 16.0;

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(clickedStopInfo.lat(), clickedStopInfo.log()), zoomLevel);
            gmap.moveCamera(cameraUpdate);

            if(Config.drawRoutePath) {
                DrawRoutePath drawRoutePath = new DrawRoutePath();
                HashSet<String> routeSet = new HashSet<String>();
                routeSet.add(clickedStopInfo.routeId);
                drawRoutePath.drawRoutePath(mContext, mMap, routeSet, "" + clickedStopInfo.goBack);
            }

        } catch (Exception ex) {

        }
    }


    public void showMarkerInfo(GoogleMap googleMap, ArrayList<StopInfo> stopInfoList, int sequenceNo, int firstSeqGoBack1, int firstSeqGoBack0) {
        try {
            googleMap.clear();
            double currentLatitude = 0.0;
            double currentLongitiude = 0.0;
            try {
                currentLatitude = 0.0;
                currentLongitiude = 0.0;
                LatLng curLocation = ((RouteStopActivity) activity).getCurrentLocation();
                if (curLocation != null) {
                    currentLatitude = curLocation.latitude;
                    currentLongitiude = curLocation.longitude;
                }
            } catch (Exception ex) {}

            Marker foundMarker = null;
            float density = mContext.getResources().getDisplayMetrics().density;

            for (int c = 0; c < stopInfoList.size() + 1; c++) {
                MarkerOptions marker = new MarkerOptions();

                //Current Location
                if (c == stopInfoList.size()) {
                    String stopName = Translation.translation(mLanguage, "\u76ee\u524d\u4f4d\u7f6e", "Current Location");
                    marker.position(new LatLng(currentLatitude, currentLongitiude));
                    marker.snippet(stopName);

                    IconGenerator iconGen = new IconGenerator(mContext);
                    iconGen.setImageType(R.drawable.markerhere48);
                    iconGen.setBackground(null);
                    iconGen.setTextColor(Color.parseColor("#0000aa"));
                    iconGen.setTextSize(10);
                    iconGen.setContentPadding(2, 0, 2, 0);

                    marker.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon(stopName)));
                    googleMap.addMarker(marker);

                    continue;
                }

                StopInfo stopInfo = stopInfoList.get(c);
                marker.position(new LatLng(stopInfo.lat(), stopInfo.log()));
                marker.snippet(stopInfo.name());
                IconGenerator iconGen = new IconGenerator(mContext);
                iconGen.setStyle(IconGenerator.getStyleFromString(Config.markerBackground));
                iconGen.setTextSize((int) (6 * density));
                if (!Config.markerTextColor.isEmpty()) {
                    iconGen.setTextColor(Color.parseColor(Config.markerTextColor));
                }

                String routeId = stopInfo.routeId;
                if (routeId.startsWith("hk") && PrepareDataFacade.isHKRealtimeRoute(routeId)) {
                    iconGen.setTextSize((int) (6 * density));
                }

                iconGen.setContentPadding(2, 0, 2, 0);
                int subSeqNo = 0;
                subSeqNo = stopInfo.sequenceNo;
                if (stopInfo.goBack.equals("1")) {
                    subSeqNo = stopInfo.sequenceNo - firstSeqGoBack1 + 1;
                }
                if (stopInfo.goBack.equals("0")) {
                    subSeqNo = stopInfo.sequenceNo - firstSeqGoBack0 + 1;
                }
                marker.icon(BitmapDescriptorFactory.fromBitmap(iconGen.makeIcon( "[" + subSeqNo + "] " + stopInfo.name())));

                String displayname = stopInfo.name();
                if (stopInfo.routeId.startsWith("nyc")) {
                    displayname = displayname.split("#")[0];
                }
                marker.title(displayname);
                marker.snippet(stopInfo.stopId); //This is to remember the stopId of the marker..
                Marker mMarkerStop = googleMap.addMarker(marker);

                try {
                    if (stopInfo.sequenceNo == sequenceNo) {
                        foundMarker = mMarkerStop;
                    }
                } catch (Exception ex) {}
            }

            try {
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        try {
                            if (mDownloadingHkRealtime)
                                return true;
                            //One marker is clicked

                            int firstSeqGoBack1 = 99999;
                            int firstSeqGoBack0 = 99999;
                            ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mClickedStopInfo.routeId);
                            for (StopInfo stopInfo : stopInfoList) {
                                if (stopInfo.goBack.equals("1")
                                        && stopInfo.sequenceNo < firstSeqGoBack1) {
                                    firstSeqGoBack1 = stopInfo.sequenceNo;
                                }
                                if (stopInfo.goBack.equals("0")
                                        && stopInfo.sequenceNo < firstSeqGoBack0) {
                                    firstSeqGoBack0 = stopInfo.sequenceNo;
                                }
                            }

                            String markerStopId = marker.getSnippet();
                            for (StopInfo stopInfo : stopInfoList) {
                                if (stopInfo.stopId.equals(markerStopId)) {

                                    mClickedStopInfo = stopInfo;

                                    mDownloadingHkRealtime = true;

                                    new DownloadHKRealtimeTask(null, mBtnRealtimeSchedule, mClickedStopInfo).execute();

                                    String title = getStopLocationTitle(stopInfo);

                                    int subSeq = stopInfo.sequenceNo;
                                    if (stopInfo.goBack.equals("1")) {
                                        subSeq = stopInfo.sequenceNo - firstSeqGoBack1 + 1;
                                    }
                                    if (stopInfo.goBack.equals("0")) {
                                        subSeq = stopInfo.sequenceNo - firstSeqGoBack0 + 1;
                                    }

                                    mTvCustomTitle.setText("[" + subSeq + "] " + title);
                                    break;
                                }
                            }

                            marker.showInfoWindow();

                            CameraPosition cp = mMap.getCameraPosition();
                            LatLng latLng = cp.target;
                            mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                        } catch (Exception ex2) {

                        }
                        return true;
                    }
                });
            } catch (Exception ex) {
            }

            if (foundMarker != null) {
                foundMarker.showInfoWindow();
            }
        } catch (Exception ex) {

        }
    }

    public void setupArrivalNotification() {
        if (mArrivalNotificationStopInfo != null) {
            setupArrivalNotificationInside(mArrivalNotificationStopInfo, false);
        }
    }

    public void setupArrivalNotification(StopInfo stopInfo) {
        setupArrivalNotificationInside(stopInfo, true);
    }

    public void setupArrivalNotificationInside(StopInfo stopInfo, boolean ask) {
        try {
            mArrivalNotificationStopInfo = stopInfo;

            boolean permissionGranted = false;
            if (ask) {
                GetPermission mGetPermission = new GetPermission();
                permissionGranted = mGetPermission.requestPostNotification(mContext, activity, 112);

                if (!permissionGranted) {
                    return;
                }
            }

            if (AdaptorArrivalNotification.bFirstTimeSet) {
                BusArrivalNotification.bSoundEffect = true;
                AdaptorArrivalNotification.bFirstTimeSet = false;
            }
            BusArrivalNotification.bOverlayNotification = RecentArrivalOverlayWindow.readRecentLanguage();

            AdaptorArrivalNotification newArrivalNotification = new AdaptorArrivalNotification();
            mAdaptorArrivalNotification = newArrivalNotification;

            newArrivalNotification.clickBusStopArrivalNotification(activity, mContext, mLanguage, stopInfo, parentRouteStopActivity);
        } catch (Exception ex) {

        }
    }

    public void setArrivalTimeNotificationInside() {
        if (mAdaptorArrivalNotification != null) {
            mAdaptorArrivalNotification.setArrivalTimeNotificationInside();
        }
    }

    public static void showOneStop(Context context, String mSelectedLanguage, StopInfo stopInfo) {
        try {
            double radius = 150.0;
            if (stopInfo.routeId.startsWith("tmr") || stopInfo.routeId.startsWith("kmr") || stopInfo.routeId.startsWith("tam") || stopInfo.routeId.startsWith("tcr") || stopInfo.routeId.startsWith("klr")) {
                radius = 500.0;
            }
            if (stopInfo.routeId.startsWith("hk")) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("ksn") && (DownloadEstimateTime.downloadSourceTypeKs == 0 || DownloadEstimateTime.downloadSourceTypeKs == 1)) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 0 || DownloadEstimateTime.downloadSourceTypeTao == 1)) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("int") && (DownloadEstimateTime.downloadSourceType == 0)) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("kee") && (DownloadEstimateTime.downloadSourceTypeKee == 0)) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("tan") && (DownloadEstimateTime.downloadSourceTypeTan == 0)) {
                radius = 100.0;
            }
            if (stopInfo.routeId.startsWith("tch") && (DownloadEstimateTime.downloadSourceTypeTch == 0)) {
                radius = 100.0;
            }

            ReadBusInfoDB.log("Searching radius: " + radius);

            String stopId = stopInfo.name();
            String region = stopInfo.stopLocationId;
            ArrayList<StopInfo> stopInfoList = Util.getTransferStopInfo(stopInfo.lat(), stopInfo.log(), radius);
            if (stopInfoList == null || stopInfoList.isEmpty()) {
                return;
            }

            double myLatitude = stopInfo.lat();
            double myLongitude = stopInfo.log();

            Intent mIntent = new Intent(context, ShowOneStopActivity.class);
            String[] names = {Translation.translation("\u76ee\u524d\u4f4d\u7f6e"), stopId};
            double[] latitude = {0, myLatitude};
            double[] longitude = {0, myLongitude};
            mIntent.putExtra("StopInfoList", stopInfoList);
            mIntent.putExtra("ShowTransferRoute", "1");
            mIntent.putExtra("Radius", radius);
            mIntent.putExtra("StopName", names);
            mIntent.putExtra("Lagitude", latitude);
            mIntent.putExtra("Logitude", longitude);
            mIntent.putExtra("Language", mSelectedLanguage);
            context.startActivity(mIntent);

        } catch (Exception aex) {
        }
    }

    public void showNearbySight(final StopInfo stopInfo) {
        Intent mIntent = new Intent(mContext, NearbyActivity.class);
        mIntent.putExtra("lagitude", stopInfo.lat());
        mIntent.putExtra("logitude", stopInfo.log());
        mIntent.putExtra("Title", stopInfo.name());
        mIntent.putExtra("Language", mLanguage);
        String query = NearbyTypes.nearbySightKeyword;
        mIntent.putExtra("query", query);
        if (NearbyTypes.nearbySightShowOnMap) {
            mIntent.putExtra("ShowOnMap", "1");
        }
        mContext.startActivity(mIntent);
    }

    public String formatStopArrivalTime(ArrayList<StopArrivalTime> schedule, String routeId) {
        StringBuilder results = new StringBuilder();
        Iterator iterator = schedule.iterator();
        while (iterator.hasNext()) {
            StopArrivalTime arrivalTime = (StopArrivalTime) iterator.next();
            if (!results.toString().isEmpty()) {
                results.append("<br>");
            }
            String timerText = ShowDetailInfo.convertEstimateTime(arrivalTime.arrivalTime, routeId);
            if (arrivalTime.platform != null) {
                arrivalTime.platform.equals("null");
            }
            results.append("<b><font color=\"#0000aa\"> " + timerText + "</font></b>, <b><font color=\"#55aabb\">" + arrivalTime.lineName + "</font></b> to " + arrivalTime.destination);
        }
        return results.toString();
    }

    public static String getToday() {
        return getToday(0l);
    }

    public static String getToday(long extraMilSec) {
        Date curDate = new Date();
        if (extraMilSec != 0) {
            Long curTimeMill = curDate.getTime() + extraMilSec;
            curDate = new Date(curTimeMill);
        }
        String date = String.format("%04d", curDate.getYear()+1900) + "-" + String.format("%02d", curDate.getMonth()+1)
                + "-" + String.format("%02d", curDate.getDate());

        return date;
    }

    public static String getWeekDay(String string) {
        int day = 0;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(string);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            boolean isFirstSunday = true; // DAY_OF_WEEK always counts from SUNDAY, whatever the locale
            int weekday = calendar.get(Calendar.DAY_OF_WEEK);
            if (isFirstSunday) {
                weekday = weekday - 1;
            }

            day = weekday;
        } catch (Exception ex) {

        }
        return "" + day;
    }

    public void showAllSchedule(StopInfo stopInfo, String goBack, int dayOfWeek, boolean clicked) {
        try {
            mUsedGoBack = goBack;

            String currentTime = stopInfo.platform;
            String suffix = "";
            if (!clicked && currentTime != null && currentTime.contains(":") && currentTime.length() == 5) {
                //Skip to get the searching
            } else {
                ArrayList<String> timeArray = this.mAllSchedule.get(goBack);
                ArrayList<String> vehicleArray = null;
                if (this.mAllVehicleInfo != null) {
                    vehicleArray = this.mAllVehicleInfo.get(goBack);
                }
                if (timeArray != null) {
                    Date date = new Date();
                    String nowText = String.format("%02d", date.getHours())
                            + ":" + String.format("%02d", date.getMinutes());
                    if (miTimeZone != null) {
                        nowText = Util.getCurTimeWithTimeZone(miTimeZone);
                    }

                    for (int c = 0; c < timeArray.size(); c++) {
                        String timeText = timeArray.get(c);
                        if (timeText.compareTo(nowText) < 0) {
                            continue;
                        }

                        currentTime = timeText;

                        try {
                            if (vehicleArray != null && vehicleArray.size() == timeArray.size()) {
                                String platformText = vehicleArray.get(c);
                                try {
                                    if (!platformText.equals("-") && !platformText.isEmpty()) {
                                        suffix = "@" + platformText;
                                    }
                                } catch (Exception ex) {
                                    suffix = platformText;
                                }
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    }
                }

                if (currentTime == null || !currentTime.contains(":") || currentTime.length() != 5) {
                    if (timeArray != null && timeArray.size() > 0) {
                        currentTime = timeArray.get(timeArray.size() - 1);
                    }
                }
            }

            stopScheduleDate = getToday();
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR); //today
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            dPicker = new DatePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener, year, month, day);

            builderSingleStopArrivalTime = null;
            stopArrivalTimeAdapter = null;
            customTitleStopArrivalTime = null;
            dialogViewStopArrivalTime = null;
            dialogStopArrivalTime = null;

            new loadStopScheduleTask(stopInfo.routeId, currentTime + suffix, goBack, dayOfWeek).execute();

        } catch (Exception ex) {

        }
    }

    public void showStopArrivalTime(String routeId,
                                    String direction,
                                    String arrivalTime,
                                    HashMap<String, String> favoriteStops,
                                    ArrayList<String> plateNumsList,
                                    int needShowArrivalTimeList){

        String date = null;
        float wRatio = 1, hRatio = 0.95f;
        TextView tvTitle;
        try {
            String todayInChinese = Translation.translation(mLanguage, "\u4eca\u65e5", "today");
            date = todayInChinese;
            if (stopScheduleDate!=null && stopScheduleDate.length()==10){
                date = stopScheduleDate.substring(5, 10).replace("-", "/");
            }
            if (builderSingleStopArrivalTime==null) {

                dialogViewStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.adaptor_stopschedule, null);
                if (!Config.bFullScreenDialog){
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
                    wRatio = 0.99f;
                    hRatio = 0.90f;
                } else {
                    builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog); // Full Screen
                    Rect rect = new Rect();
                    Window win = activity.getWindow();
                    win.getDecorView().getWindowVisibleDisplayFrame(rect);
                    wRatio = 1f;
                    dialogViewStopArrivalTime.setMinimumWidth((int) (wRatio * rect.width()));
                    dialogViewStopArrivalTime.setMinimumHeight((int) (1f * rect.height()));
                }

                builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);

                //////////////////Inflate custom title
                customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_stopschedule, null);
            }

            LinearLayout ll = (LinearLayout)  customTitleStopArrivalTime.findViewById(R.id.LinearLayout2);
            int colorBg = Config.getTitleColor(mContext);
            ll.setBackgroundColor(colorBg);

            ImageView ivMap = (ImageView) customTitleStopArrivalTime.findViewById(R.id.ivStopScheduleMap);
            ivMap.setOnClickListener(clickMap);

            Button btnDate = (Button) customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogDate);
            btnDate.setText(stopScheduleDate); // btnDate

            TextView tvNoSchedule = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleNoSchedule);
            String strInterval = Translation.translation(mLanguage, "(\u4f9d\u9593\u8ddd\u767c\u8eca)", "(Interval)");
            tvNoSchedule.setText(strInterval); // interval schedule

            String direction_hasArrivalTime = null;
            if (mDirHasArrivalTime!= null){
                direction_hasArrivalTime = mDirHasArrivalTime.get(direction);
            }
            boolean isIntervalDirection = false; String interval = null;
            if (direction_hasArrivalTime!= null && direction_hasArrivalTime.startsWith("3")){ // interval format
                isIntervalDirection = true;
                interval = direction_hasArrivalTime.substring(1);
                if (direction_hasArrivalTime.length()>2) {
                    int v = 0;
                    try {v = Integer.parseInt(direction_hasArrivalTime.substring(0,2));}catch(Exception e){}
                    if (v >=30 && v <=39) {
                        interval = direction_hasArrivalTime.substring(2);
                    }
                }
                btnDate.setVisibility(View.GONE);
                tvNoSchedule.setVisibility(View.GONE);
            } else {
                if (direction_hasArrivalTime!= null && direction_hasArrivalTime.equals("2")) { // interval schedule
                    btnDate.setVisibility(View.GONE);
                    tvNoSchedule.setVisibility(View.VISIBLE);
                } else {
                    btnDate.setVisibility(View.VISIBLE);
                    tvNoSchedule.setVisibility(View.GONE);
                    btnDate.setOnClickListener(clickPickDate);
                }
            }
            ////////////////backButton
            Button btnBack = (Button) dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorStopScheduleBack);
            btnBack.setText(Translation.translation(mLanguage, "\u8fd4\u56de", "Back"));
            btnBack.setOnClickListener(clickBack);
            btnBack.setVisibility(View.GONE);

            /////////////////create list
            ListView lv = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorStopSchedule);
            AdaptorStopScheduleList adaptorStopScheduleList;
            boolean bSameDirection = mAllSchedule.containsKey("1");
            if (stopArrivalTimeAdapter==null) {
                stopArrivalTimeAdapter = adaptorStopScheduleList = new AdaptorStopScheduleList(activity, mContext, routeId, direction, bSameDirection, favoriteStops, plateNumsList, mLanguage, direction_hasArrivalTime);

                adaptorStopScheduleList.setStopScheduleDate(stopScheduleDate);
                adaptorStopScheduleList.setFavoriteStop(favoriteStop);

                lv.setAdapter(adaptorStopScheduleList);
                lv.setDivider(null);
                lv.setDividerHeight(0);

            }
            else {
                //update
                adaptorStopScheduleList = stopArrivalTimeAdapter;
                adaptorStopScheduleList.setStopScheduleDate(stopScheduleDate);
                adaptorStopScheduleList.setData(routeId, direction, bSameDirection, favoriteStops, plateNumsList, direction_hasArrivalTime);
                adaptorStopScheduleList.notifyDataSetChanged();
            }
            try{
                lv.setSelection(0);
            }
            catch (Exception e){}

            ////////////////tip
            TextView tvHint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleHint);
            tvHint.setHint("");
            String strDisappearsInMinutes = "";
            if(direction_hasArrivalTime!= null && direction_hasArrivalTime.equals("1") && !DownloadEstimateTime.isSupportedGFTSScheduleCity(routeId))
                strDisappearsInMinutes = Translation.translation(mLanguage, "\u9ede\u7ad9\u540d\u53ef\u770b\u8a72\u7ad9\u6240\u6709\u9810\u8a08\u5230\u7ad9\u6642\u9593\uff0c", "Click on stop name to view all planned schedule. ");
            String strClickOnFirstStopToShowAllTheOtherStops = Translation.translation(mLanguage, "\u9ede\u884c\u8eca\u6642\u9593\u53ef\u770b\u4ee5\u8a72\u7ad9\u958b\u59cb\u7684\u884c\u8eca\u6642\u9593\uff0c\u9ede\u9078\u767c\u8eca\u6642\u9593\u53ef\u67e5\u8a62\u5176\u5b83\u767c\u8eca\u6642\u9593\u884c\u7a0b\uff0c\u6ce8\u610f:\u5404\u7ad9\u9810\u8a08\u73ed\u8868\u662f\u6839\u64da\u904e\u53bb\u6b77\u53f2\u8cc7\u6599\u7d71\u8a08\u5e73\u5747\u5f97\u5230\uff0c\u8207\u5be6\u969b\u5230\u7ad9\u6642\u9593\u6703\u67095-15\u5206\u9418\u7684\u8aa4\u5dee", "Click travel time button to set departure and re-estimate travel time. Click departure time for showing other trip");
            strClickOnFirstStopToShowAllTheOtherStops = strDisappearsInMinutes + strClickOnFirstStopToShowAllTheOtherStops;

            if (mScheduleMsg!=null && mScheduleMsg.size()==2 && !mScheduleMsg.get(0).isEmpty()){
                String strScheduleMsg = Translation.translation(mLanguage, mScheduleMsg.get(0), mScheduleMsg.get(1));
                if (strScheduleMsg.startsWith("<attach>"))
                    strClickOnFirstStopToShowAllTheOtherStops = strClickOnFirstStopToShowAllTheOtherStops + "," + strScheduleMsg.substring("<attach>".length());
                else
                    strClickOnFirstStopToShowAllTheOtherStops = strScheduleMsg;
            }
            tvHint.setText(strClickOnFirstStopToShowAllTheOtherStops);

            HorizontalScrollView scrollView = (HorizontalScrollView) dialogViewStopArrivalTime.findViewById(R.id.svAdaptorStopScheduleHint);
            scrollView.setVisibility(View.VISIBLE);

            // count how often the hint has been shown
            int nOpenCount = 1;
            String strOpenCount = RecentFilterNearStopHint.readRecentMode(68);
            try {
                if (strOpenCount != null) nOpenCount = Integer.parseInt(strOpenCount) + 1;
                RecentFilterNearStopHint.writeRecentMode(""+nOpenCount, 68);
            }
            catch(Exception e){}

            if (nOpenCount<5)
                showAnimation(tvHint);
            else
                scrollView.setVisibility(View.GONE);

            ///////title
            TextView tvDialogTitle0 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleName);
            tvDialogTitle0.setText(Translation.translation(mLanguage, "\u7ad9\u540d", "Stop Name"));

            LinearLayout llArrivalTime = (LinearLayout)dialogViewStopArrivalTime.findViewById(R.id.llAdaptorStopScheduleArrivalTime);
            TextView tvDialogTitle1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleArrivalTime);
            if (isIntervalDirection) {
                llArrivalTime.setVisibility(View.GONE);
            }
            else if (direction_hasArrivalTime!=null && direction_hasArrivalTime.equals("2"))
                tvDialogTitle1.setText(Translation.translation(mLanguage, "\u4f30\u8a08\u62b5\u9054", "Arrival"));
            else
                tvDialogTitle1.setText(Translation.translation(mLanguage, "\u5230\u7ad9\u6642\u9593", "Arrival"));

            TextView tvDialogTitle2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleTraveltime);
            if (isIntervalDirection)
                tvDialogTitle2.setText(Translation.translation(mLanguage, "\u884c\u8eca\u6642\u9593", "Travel Time"));
            else
                tvDialogTitle2.setText(Translation.translation(mLanguage, "\u884c\u8eca\u6642\u9593", "Travel"));

            TextView tvHint2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorStopScheduleHint);

            ////////////////
            RouteInfo mRoute = ReadBusInfoDB.getRouteInfo(routeId);
            tvTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogTitle);

            tvTitle.setText(mRoute.name);

            TextView tvArrivalTime = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogArrivalTime);
            Button btnArrivalTime = (Button) customTitleStopArrivalTime.findViewById(R.id.btnStopScheduleDialogArrivalTime);

            if (direction_hasArrivalTime!=null && interval!=null && !interval.isEmpty()){
                tvArrivalTime.setText(interval);
            }
            else {
                if (direction_hasArrivalTime!=null && direction_hasArrivalTime.equals("2"))
                    btnArrivalTime.setText(Translation.translation(mLanguage, "\u5927\u7d04\u767c\u8eca\u6642\u9593", "Estimated Schedule"));
                else
                    btnArrivalTime.setText(Translation.translation(mLanguage, "\u9810\u5b9a\u767c\u8eca\u6642\u523b", "Time Schedule"));
            }

            RecentStyle.updateBlueButtonBackground(mContext, new TextView[]{btnArrivalTime});

            mStopScheduleDialogArrivalTime = arrivalTime;
            mStopScheduleDialogDirection = direction;
            mStopScheduleDialogRouteId = routeId;

            if (arrivalTime!=null && arrivalTime.contains(":")) {
                tvArrivalTime.setText(arrivalTime);
                tvArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_large_material));
            } else {
                String strCTime = date+"";
                tvArrivalTime.setText(Translation.translation(mLanguage, strCTime+"\u7121\u6642\u523b\u8868", "No Schedule for "+strCTime));
                tvArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            }

            if (isIntervalDirection)
                btnArrivalTime.setVisibility(View.GONE);
            else
                btnArrivalTime.setOnClickListener(clickArrivalTime);

            ///////////////go or back
            Button tvGo = (Button) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogGo);
            Button tvBack = (Button) customTitleStopArrivalTime.findViewById(R.id.tvStopScheduleDialogBack);
            if (mRoute!=null) {
                tvGo.setText("\u2192"+mRoute.destination);
                tvBack.setText("\u2192"+mRoute.departure);
            }
            tvGo.setOnClickListener(clickDirectionGo);
            tvBack.setOnClickListener(clickDirectionBack);
            if (mAllSchedule!=null) { ///// hide the button when there is no data
                if (mUsedGoBack.equals("1") && !mAllSchedule.containsKey("0")) tvGo.setVisibility(View.GONE);
                if (mUsedGoBack.equals("0") && !mAllSchedule.containsKey("1")) tvBack.setVisibility(View.GONE);
            }

            //////////car info
            Button btnCarInfo = (Button) customTitleStopArrivalTime.findViewById(R.id.btnAdapterStopScheduleCarInfo);
            btnCarInfo.setText(Translation.translation(mLanguage, "\u5be6\u969b\u6b77\u53f2\u884c\u8eca\u8a18\u9304", "Driving Log"));
            btnCarInfo.setVisibility(View.GONE);

            if (mHasCarInfo!=null && mHasCarInfo.get(direction)!= null && mHasCarInfo.get(direction).equals("1")) {
                btnCarInfo.setOnClickListener(clickShowPlateNum);
                btnCarInfo.setVisibility(View.VISIBLE);
                btnCarInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnCarInfo});
            }

            if (direction.equals("0")) {
                tvGo.setTextColor(Color.parseColor("#ffff00")); // default
                tvBack.setTextColor(Color.parseColor("#ffffff"));
            }
            if (direction.equals("1")) {
                tvGo.setTextColor(Color.parseColor("#ffffff"));
                tvBack.setTextColor(Color.parseColor("#ffff00"));
            }
            if (mLanguage.toLowerCase().contains("en") || Config.bDisplaySmallFont || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
                tvGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
                tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            }
            else {
                tvGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
                tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            }
            builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime); //custom_dialog_title
            //show
            showADS(dialogViewStopArrivalTime);

            if (dialogStopArrivalTime == null) {
                dialogStopArrivalTime = builderSingleStopArrivalTime.show();
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return;
        }

        /////////
        try {
            if (Config.bShowFullAlertDialog) {
                wRatio = 1.0f;
                hRatio = 1.0f;
            }
            int paramsWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * wRatio);
            int paramsHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * hRatio);
            dialogStopArrivalTime.getWindow().setLayout(paramsWidth, paramsHeight);
            tvTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogStopArrivalTime.dismiss();
                }
            });
            if (needShowArrivalTimeList==1) {
                prepareToShowArrivalTimeList(null);
            }
        }
        catch(Exception e){}
    }
    public void showListView(String title, ArrayList<String> listInput, AdapterView.OnItemClickListener clickListener) {
        showListView(title, listInput, clickListener, null, null, null);
    }
    public void showListView(String title, ArrayList<String> listInput, AdapterView.OnItemClickListener clickListener, String strExtraBtn, String strExtraBtnEng, OnClickListener clickExtraBtn) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            AdaptorStopScheduleChoiceOne adaptor = new AdaptorStopScheduleChoiceOne(activity, mContext, listInput, mLanguage);
            View listView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
            builder.setView(listView);
            ListView lv = (ListView) listView.findViewById(R.id.lvStopScheduleArrivalTimeList);
            lv.setAdapter(adaptor);
            lv.setOnItemClickListener(clickListener);
            if (strExtraBtn!=null) {
                LinearLayout llbtnExtra = (LinearLayout) listView.findViewById(R.id.llStopScheduleArrivalTimeListExtra);
                llbtnExtra.setVisibility(View.VISIBLE);
                Button btnExtra = (Button) listView.findViewById(R.id.btnStopScheduleArrivalTimeListExtra);
                String strBtnText = Translation.translation(mLanguage,
                        strExtraBtn, strExtraBtnEng);
                btnExtra.setText(strBtnText);
                btnExtra.setOnClickListener(clickExtraBtn);

                edCustomArrivalTime = (EditText) listView.findViewById(R.id.edStopScheduleArrivalTimeListExtra);

                try {
                    Button btnMusic = (Button) listView.findViewById(R.id.btnStopScheduleArrivalTimeListChooseMusic);
                    btnMusic.setText(Translation.translation(mLanguage, "\u81ea\u8a02\u9234\u8072", "Ringtone"));
                    btnMusic.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            parentRouteStopActivity.selectMusic(0);
                        }
                    });
                }catch (Exception e){}
            }

            View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
            LinearLayout ll = (LinearLayout)  customTitle.findViewById(R.id.layoutCustomDialogTitle);
            int colorBg = Config.getTitleColor(mContext);
            ll.setBackgroundColor(colorBg);

            TextView btnCloseDialog = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
            btnCloseDialog.setText(title);
            builder.setCustomTitle(customTitle);

            dialogArrivalTimeList = builder.show();
            btnCloseDialog.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogArrivalTimeList.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }
	
	public void prepareToShowArrivalTimeList(String specificDirection) {
		try {

			ArrayList<String> onedayAllStopSchedule = mAllSchedule.get(mStopScheduleDialogDirection);
			if (onedayAllStopSchedule == null || onedayAllStopSchedule.size() == 0) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage,"\u67e5\u7121\u7576\u65e5\u9810\u8a02\u767c\u8eca\u6642\u523b\u8868,\u5c07\u986f\u793a\u5168\u90e8\u8a73\u7d30\u6642\u523b\u8868","No schedule found today! Show all schedules"), Toast.LENGTH_LONG).show();
				if (dialogArrivalTimeList != null)
					dialogArrivalTimeList.dismiss();
				if (dialogStopArrivalTime != null)
					dialogStopArrivalTime.dismiss();

				parentRouteStopActivity.showRouteSchedule();
				return;
			}

			String arrivalTimeFlag = null;
			if (mDirHasArrivalTime != null)
				arrivalTimeFlag = mDirHasArrivalTime.get(mStopScheduleDialogDirection);
			if (arrivalTimeFlag != null && arrivalTimeFlag.startsWith("3")) {
				// 旗標前兩碼為30~39時，改由當日第一班車開始載入
				int iPrefix = 0;
				if (arrivalTimeFlag.length() > 2) {
					try {
						iPrefix=Integer.parseInt(arrivalTimeFlag.substring(0,2));
					} catch (Exception ex) {
						iPrefix=0;
					}
					if (iPrefix >= 30 && iPrefix <= 39) {
						mStopScheduleDialogArrivalTime = onedayAllStopSchedule.get(0);
					}
				}
				new loadStopScheduleTask(mStopScheduleDialogRouteId, mStopScheduleDialogArrivalTime,
						mStopScheduleDialogDirection, 0).execute();

			} else if (arrivalTimeFlag != null && arrivalTimeFlag.equals("2")) {
				showArrivalTimeListView(specificDirection,Translation.translation(mLanguage,"\u5927\u7d04\u767c\u8eca\u6642\u9593","Select a near Departure Time"), arrivalTimeFlag);
			} else {
				showArrivalTimeListView(specificDirection,Translation.translation(mLanguage,"\u9810\u8a02\u767c\u8eca\u6642\u523b\u8868","Scheduled Departure Timetable"), arrivalTimeFlag);
			}

		} catch (Exception ex) {
		}

	}

    public static String getSingleCycleRoute(String mLanguage, String mStopScheduleDialogRouteId, HashMap<String, ArrayList<String>> mAllSchedule) {

        String singleCycle="";
        try {
            ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(mStopScheduleDialogRouteId);
            HashSet hs = new HashSet();
            for (StopInfo s : stopInfoList) {
                hs.add(s.goBack);
            }

            int iCount = 0;
            if (mAllSchedule.containsKey("0")) {
                iCount++;
            }
            if (mAllSchedule.containsKey("1")) {
                iCount++;
            }
            if (hs.size() == 2 && iCount == 1) {
                singleCycle = Translation.translation(mLanguage, "(\u55ae\u5faa\u74b0\u767c\u8eca)", "");
            }
        } catch (Exception ex) {

        }
        return singleCycle;
    }

	public void showArrivalTimeListView(final String specificDirection,String title,String arrivalTimeFlag) {
		try {
			mArrivalTimeListSpecificDirection = specificDirection;
			AlertDialog.Builder builderSingleArrivalTime = new AlertDialog.Builder(mContext);
			View dialogViewArrivalTime = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrival2column, null);
			builderSingleArrivalTime.setView(dialogViewArrivalTime);



			TextView tvArrivalTimeHint=(TextView)dialogViewArrivalTime.findViewById(R.id.tvStopScheduleArrivalTimeHint);
			tvArrivalTimeHint.setText(Translation.translation(mLanguage,"\u9ede\u767c\u8eca\u6642\u9593\u770b\u6574\u8d9f\u884c\u7a0b\u9810\u4f30\u5230\u7ad9\u6642\u9593","Click departure time for trip details"));

            View customTitleView = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule_2column,null);
            ((LinearLayout) customTitleView.findViewById(R.id.layoutCustomDialogTitle)).setBackgroundColor(Config.getTitleColor(mContext));
            TextView tvTitle = (TextView) customTitleView.findViewById(R.id.tvCustomTitle);

            String singleCycle = getSingleCycleRoute(mLanguage, mStopScheduleDialogRouteId, mAllSchedule);

			String date = "";
			String dateTomorrow = "";
			String dateAll = "";

			if (stopScheduleDate!=null && stopScheduleDate.length()==10) {
				date = stopScheduleDate.substring(5).replace("-", "/");
			}
			tvTitle.setText(date+title);
			try {
                Button btnDateToday = (Button) customTitleView.findViewById(R.id.btnCustomTitleDate);
				dateAll = getToday();
				btnDateToday.setText(dateAll.substring(5).replace("-", "/"));
				btnDateToday.setOnClickListener(clickScheduleToday);

                Button btnDateTomorrow = (Button) customTitleView.findViewById(R.id.btnCustomTitleDateTomorrow);
				dateTomorrow = getToday(86400000L);
				btnDateTomorrow.setText(dateTomorrow.substring(5).replace("-", "/"));
				btnDateTomorrow.setOnClickListener(clickScheduleTomorrow);

                Button btnDateDetail = (Button) customTitleView.findViewById(R.id.btnCustomTitleDateMore);
				btnDateDetail.setText(Translation.translation(mLanguage,"\u66f4\u591a..","More.."));
				btnDateDetail.setOnClickListener(clickPickDate);

                boolean isEnableHighLight = false;
				if (date.isEmpty()) {
					btnDateToday.setVisibility(View.GONE);
					btnDateTomorrow.setVisibility(View.GONE);
					btnDateDetail.setVisibility(View.GONE);
				} else {
					if (stopScheduleDate.equals(dateAll)) {
						btnDateToday.setTextColor(Color.parseColor("#ffff00"));
						btnDateTomorrow.setTextColor(Color.parseColor("#ffffff"));
						btnDateDetail.setTextColor(Color.parseColor("#ffffff"));

						tvTitle.setText(Translation.translation(mLanguage, "\u4eca\u65e5", "") + "(" + getWeekday(0) + ") " + tvTitle.getText()
								.toString());
						isEnableHighLight=true;
					} else if (stopScheduleDate.equals(dateTomorrow)) {
						btnDateToday.setTextColor(Color.parseColor("#ffffff"));
						btnDateTomorrow.setTextColor(Color.parseColor("#ffff00"));
						btnDateDetail.setTextColor(Color.parseColor("#ffffff"));
                        tvTitle.setText(Translation.translation(mLanguage, "\u660e\u65e5", "") + "(" + getWeekday(-1) + ") " + tvTitle.getText()
                                .toString());
					} else {
						btnDateToday.setTextColor(Color.parseColor("#ffffff"));
						btnDateTomorrow.setTextColor(Color.parseColor("#ffffff"));
						btnDateDetail.setTextColor(Color.parseColor("#ffff00"));
					}
				}

                // 台灣城市才顯示詳細按鈕
                try {
                    if (RouteStopActivity.isTaiwanCity(mStopScheduleDialogRouteId)) {
                        Button btnDetail = (Button) customTitleView.findViewById(R.id.btnCustomTitleDetail);
                        btnDetail.setText(Translation.translation(mLanguage, "\u8a73\u7d30", "Detail"));
                        btnDetail.setVisibility(View.VISIBLE);
                        btnDetail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (dialogArrivalTimeList != null) {
                                    dialogArrivalTimeList.dismiss();
                                }
                                if (dialogStopArrivalTime != null) {
                                    dialogStopArrivalTime.dismiss();
                                }
                                parentRouteStopActivity.showRouteSchedule();
                            }
                        });
                    }
                } catch (Exception ex2) {

                }

				ArrayList<String> d0schedule = mAllSchedule.get("0");
	            ArrayList<String> d0VehicleInfo = mAllVehicleInfo.get("0");
	            AdaptorStopScheduleChoiceFour adapterSchedule0 = new AdaptorStopScheduleChoiceFour(AdaptorBusStop.this, activity,
	                    mContext, "0", d0schedule, d0VehicleInfo, mLanguage, miTimeZone);
				adapterSchedule0.setEnableHighlight(isEnableHighLight);
	            ListView lvScheduleList = (ListView) dialogViewArrivalTime.findViewById(R.id.lvStopScheduleArrivalTimeList);
				lvScheduleList.setAdapter(adapterSchedule0);

	            ArrayList<String> d1schedule = mAllSchedule.get("1");
	            ArrayList<String> d1VehicleInfo = mAllVehicleInfo.get("1");
	            AdaptorStopScheduleChoiceFour adapterSchedule1 = new AdaptorStopScheduleChoiceFour(AdaptorBusStop.this, activity,
	                    mContext, "1", d1schedule, d1VehicleInfo, mLanguage, miTimeZone);
				adapterSchedule1.setEnableHighlight(isEnableHighLight);
	            ListView lvScheduleList2 = (ListView) dialogViewArrivalTime.findViewById(R.id.lvStopScheduleArrivalTimeList2);
				lvScheduleList2.setAdapter(adapterSchedule1);
				lvScheduleList2.setVisibility(View.VISIBLE);

	            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mStopScheduleDialogRouteId);
	            TextView tvSubTitle1 = (TextView) customTitleView.findViewById(R.id.tvSubTitle1);
	            TextView tvSubTitle2 = (TextView) customTitleView.findViewById(R.id.tvSubTitle2);
	            if (routeInfo != null) {
	                String to = Translation.translation(mLanguage, "\u5f80 ", "To ");
	                tvSubTitle1.setText(to + routeInfo.destination + singleCycle);
	                tvSubTitle2.setText(to + routeInfo.departure + singleCycle);
	            }

				if (!mAllSchedule.containsKey("0")) {
	                lvScheduleList.setVisibility(View.GONE);
	                tvSubTitle1.setVisibility(View.GONE);
				}
				if (!mAllSchedule.containsKey("1")) {
					lvScheduleList2.setVisibility(View.GONE);
	                tvSubTitle2.setVisibility(View.GONE);
				}
				
				if (specificDirection != null) {
					if (specificDirection.equals("0")) {
	                    lvScheduleList2.setVisibility(View.GONE);
	                    tvSubTitle2.setVisibility(View.GONE);
					}
					if (specificDirection.equals("1")) {
	                    lvScheduleList.setVisibility(View.GONE);
	                    tvSubTitle1.setVisibility(View.GONE);
					}
				}
			} catch (Exception ex) {
				
			}

			builderSingleArrivalTime.setCustomTitle(customTitleView);
			dialogArrivalTimeList= builderSingleArrivalTime.show();
			
			try {
				DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
				double widthM=1.0;
				double heightM=0.8;
				int width=(int)((double)displayMetrics.widthPixels * widthM);
				int height=(int)((double)displayMetrics.heightPixels * heightM);
				dialogArrivalTimeList.getWindow().setLayout(width,height);
			} catch (Exception ex) {
				
			}
			
			
			tvTitle.setOnClickListener(new View.OnClickListener() { 

			    @Override 
			    public void onClick(View v) { 
			    	dialogArrivalTimeList.dismiss();
			    } 
			}); 

		} catch (Exception ex) {
		}

	}
	
	public void showAnimation(TextView tv) {
		try {
	
			tv.setSingleLine(true);
			String msg = tv.getText().toString();
			
			Animation am = AnimationUtils.loadAnimation(activity, R.anim.longlefttoright); 
			int iExtra=msg.length()-15;
			if (iExtra <0)
				iExtra=0;
			am.setDuration(10000 + iExtra * 200);
			
			tv.startAnimation(am);
		} catch (Exception ex) {
			
		}
	}

    public ArrayList<StopInfo> getFilteredStopInfoList(String routeId,String goBack) {
        ArrayList<StopInfo> tempStopList =  ReadStopInfo.getStopInfoByRouteId(routeId);
        ArrayList<StopInfo> filteredList = new ArrayList<StopInfo>();
        try {
            for (StopInfo stopInfo : tempStopList) {
                if (stopInfo.goBack.equals(goBack))
                    filteredList.add(stopInfo);
            }
        } catch (Exception ex) {

        }

        return filteredList;
    }


	public void startLoadFareInfoTask(String routeId) {
		try {
			if (routeId.startsWith("tan")) {
				// 以站名查詢票價
				StopInfo fromStop = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoFromStopId);
				StopInfo toStop = ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoToStopId);
				new loadMRTFareInfoTask(routeId,fromStop.nameSrc()+":"+toStop.nameSrc(),0).execute();
			} else {
				new loadMRTFareInfoTask(routeId,mFareInfoFromStopId+":"+mFareInfoToStopId,0).execute();
			}
		} catch (Exception ex) {

		}
	}



	public boolean loadFareInfoByDirection(String routeId,String direction) {
		try {
			// 取得起迄站
            mFareInfoStopInfoList=getFilteredStopInfoList(routeId,direction);
			mFareInfoGoBack=direction;
			if (mFareInfoStopInfoList.size()==0) {
				return false;
			}
			mFareInfoFromStopId=mFareInfoStopInfoList.get(0).stopId;
			mFareInfoToStopId=mFareInfoStopInfoList.get(mFareInfoStopInfoList.size()-1).stopId;

			startLoadFareInfoTask(routeId);
		} catch (Exception ex) {

		}
		return true;
	}



	public ArrayList<String> getAllStopName(ArrayList<StopInfo> stopInfoList) {
		ArrayList<String> sName = new ArrayList<String>();
		try {
			int count=1;
			for (StopInfo stopInfo : stopInfoList) {
					sName.add(count + " " + stopInfo.name());
					count++;
			}
		} catch (Exception ex) {

		}
		return sName;
	}




	public void showMRTFareInfo(StopInfo oneStop, final String favoriteGroupName) {

		try {

			builderSingleStopArrivalTime = null;
			fareInfoAdapter = null;
			customTitleStopArrivalTime = null;
			dialogViewStopArrivalTime = null;
			dialogStopArrivalTime = null;


			if (Config.isGetOnOffFareCity(oneStop.routeId)) {
				if (!loadFareInfoByDirection(oneStop.routeId, "0"))
					loadFareInfoByDirection(oneStop.routeId, "1");
				return;

			} else if (Config.isIntercityFareCity(oneStop.routeId)) {
				new loadMRTFareInfoTask(oneStop.routeId, "", 0).execute();
				return;
			} else if (oneStop.routeId.startsWith("hk") && !oneStop.routeId.startsWith("hkr") && !oneStop.routeId.startsWith("hkl")) {
				new loadMRTFareInfoTask(oneStop.routeId, oneStop.sequenceNo + " : " +
						oneStop.name(), 0).execute();
				return;
			} else {
				new loadMRTFareInfoTask(oneStop.routeId, oneStop.nameSrc(), 0).execute();
				return;
			}

		} catch (Exception ex) {

		}

	}
	
	
	
	public String findStopNameSrcByStopName(String routeId,String stopName) {
		try {
			ArrayList<StopInfo> stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			for (StopInfo stopInfo:stopInfoList) {
				if (stopInfo.name().equals(stopName))
					return stopInfo.nameSrc();
			}
		} catch (Exception ex) {
			
		}
		return null;
	}
	
	public String findStopNameByStopNameSrc(String routeId,String stopNameSrc) {
		try {
			ArrayList<StopInfo> stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			for (StopInfo stopInfo:stopInfoList) {
				if (stopInfo.nameSrc().equals(stopNameSrc))
					return stopInfo.name();
			}
		} catch (Exception ex) {
			
		}
		return null;
	}
	
    public String findStopNameSrcBySeq(String routeId,int seqNo) {
		try {
			ArrayList<StopInfo> stopInfoList=ReadStopInfo.getStopInfoByRouteId(routeId);
			for (StopInfo stopInfo:stopInfoList) {
				if (stopInfo.sequenceNo==seqNo)
					return stopInfo.nameSrc();
			}
		} catch (Exception ex) {
			
		}
		return null;
	}

	public void showMRTFareInfoDetail(String routeId, String stopName, HashMap<String, ArrayList<String>> fareInfoMap, int dirsId){
		float dialogWidth = 1f;
		float dialogHeight = 0.95f;

		try{			
			ArrayList<String> fareHeader = fareInfoMap.get("header");			
			
			if(builderSingleStopArrivalTime==null){
				LayoutInflater inflater = activity.getLayoutInflater();
				if(fareHeader != null && fareHeader.size() == 4 ){
					dialogViewStopArrivalTime = inflater.inflate(R.layout.adaptor_fareinfof1f2f3f4, null);										
				}else{
					dialogViewStopArrivalTime = inflater.inflate(R.layout.adaptor_fareinfo, null);					
				}

				if(!Config.bFullScreenDialog){
					builderSingleStopArrivalTime = new AlertDialog.Builder(mContext);
					dialogWidth = 0.99f;
					dialogHeight = 0.9f;
				}else{
					builderSingleStopArrivalTime = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);

					Rect rectangle= new Rect();
					Window window = activity.getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

					int width = (int) (rectangle.width() * 1f);
					int height = (int) (rectangle.height() * 1f);	

					dialogViewStopArrivalTime.setMinimumWidth(width);
					dialogViewStopArrivalTime.setMinimumHeight(height);

					dialogWidth = 1f;

				}
				builderSingleStopArrivalTime.setView(dialogViewStopArrivalTime);	  

				if(Config.isGetOnOffFareCity(routeId)){
					customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_fareinfoonoff, null);
				}else{
					customTitleStopArrivalTime = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_mrtfareinfo, null);
				}
			}

			Button btnMRTFareInfoBack = (Button) dialogViewStopArrivalTime.findViewById(R.id.btnAdaptorFareInfoBack);
			btnMRTFareInfoBack.setText(Translation.translation(mLanguage, "返回", "Back"));
			btnMRTFareInfoBack.setOnClickListener(clickBack);
			btnMRTFareInfoBack.setVisibility(View.GONE);

			ListView lv = (ListView) dialogViewStopArrivalTime.findViewById(R.id.lvAdaptorFareInfo);
			if(fareInfoAdapter == null || Config.isGetOnOffFareCity(routeId) ){
				AdaptorFareInfoList adapterStopArrivalTime = new AdaptorFareInfoList(activity, mContext, routeId, fareInfoMap, mLanguage);         		
				lv.setAdapter(adapterStopArrivalTime); 
				fareInfoAdapter = adapterStopArrivalTime;
			}else{
				fareInfoAdapter.setData(routeId, fareInfoMap);
				fareInfoAdapter.notifyDataSetChanged();		
			}
			lv.setOnItemClickListener(lvclickChangeFareInfoSrc);


			TextView tvHint = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoHint);
			tvHint.setHint("");

			if(Config.isGetOnOffFareCity(routeId)){
				tvHint.setVisibility(View.GONE);
			}else{
				String displayString = Translation.translation(mLanguage, "點選入口站名或終點路線可查詢其它捷運票價資訊", "Click Departure or Destination to show other fare information.");

				if( routeId.startsWith("hk") ){
					displayString = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
				}else{
					if(Config.isIntercityFareCity(routeId)){
						displayString = Translation.translation(mLanguage, "點擊車站名稱可查詢該站上車的票價", "Click on stop name to show other fare information.");
					}
				}

				tvHint.setText(displayString);
				HorizontalScrollView hsvHint = (HorizontalScrollView) dialogViewStopArrivalTime.findViewById(R.id.svAdaptorFareInfoHint);
				hsvHint.setVisibility(View.VISIBLE);
				showAnimation(tvHint);
			}

			TextView tvfareInfoTravelTime = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoTravelTime);		
			if(routeId.startsWith("hk") == false || routeId.startsWith("hkr") || routeId.startsWith("hkl")){
				tvfareInfoTravelTime.setText(Translation.translation(mLanguage, "費時", "Travel\nTime"));
			}else{
				tvfareInfoTravelTime.setText(Translation.translation(mLanguage, "站序", "Seq"));
			}
			LinearLayout llfareInfoTravelTime = (LinearLayout) dialogViewStopArrivalTime.findViewById(R.id.llAdaptorFareInfoTravelTime);
			if(fareHeader!=null && fareHeader.size() > 0){
				//fare info city
				llfareInfoTravelTime.setVisibility(View.GONE);
			}else if(routeId.startsWith("hk")){
				//do nothing...keep Order-Seq
			}else if(fareInfoAdapter != null && !fareInfoAdapter.hasTravelTime()){				
				llfareInfoTravelTime.setVisibility(View.GONE);
			}


			TextView tvfareInfoName = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoName);		
			tvfareInfoName.setText(Translation.translation(mLanguage, "終點站名", "Destinaton"));


			if(Config.isIntercityFareCity(routeId) ){
				tvfareInfoName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));
				if(fareHeader!=null && fareHeader.size() == 4){
					TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tvFareInfoF1.setText(fareHeader.get(0));
					TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tvFareInfoF2.setText(fareHeader.get(1));
					TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tvFareInfoF3.setText(fareHeader.get(2));
					TextView tvFareInfoF4 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF4);
					tvFareInfoF4.setText(fareHeader.get(3));	
				}else if(fareHeader!=null && fareHeader.size() == 3){
					TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tvFareInfoF1.setText(fareHeader.get(0));
					TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tvFareInfoF2.setText(fareHeader.get(1));
					TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tvFareInfoF3.setText(fareHeader.get(2));	
				}else if(fareHeader != null  && fareHeader.size() == 2){
					TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tvFareInfoF1.setText(fareHeader.get(0));
					TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tvFareInfoF2.setVisibility(View.INVISIBLE);
					TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tvFareInfoF3.setText(fareHeader.get(1));
				}else{
					TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
					tvFareInfoF1.setText(Translation.translation(mLanguage, "票種", "Type"));
					TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
					tvFareInfoF2.setVisibility(View.INVISIBLE); 
					TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
					tvFareInfoF3.setText(Translation.translation(mLanguage, "票價", "Price"));
				}
			}else if(!routeId.startsWith("hkl") && !routeId.startsWith("hkr") && routeId.startsWith("hk")){
				tvfareInfoName.setText(Translation.translation(mLanguage, "下車站名", "Get Off Stop"));				
				TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tvFareInfoF1.setText(Translation.translation(mLanguage, "票價", "Fare"));
				TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tvFareInfoF2.setVisibility(View.GONE);
				tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tvFareInfoF2.setVisibility(View.GONE);			
			}else if(routeId.substring(0, 3).equals("tam") || routeId.substring(0, 3).equals("tcr") 
					|| routeId.substring(0, 3).equals("klr") || routeId.substring(0, 3).equals("kmr") 
					 ){
				TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tvFareInfoF1.setText(Translation.translation(mLanguage, "票種", "Type"));
			
				TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tvFareInfoF2.setText(Translation.translation(mLanguage, "類別", "Class"));
				
				TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tvFareInfoF3.setText(Translation.translation(mLanguage, "票價", "Price"));
				
			}else if(routeId.substring(0, 3).equals("smr") ){
				TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tvFareInfoF1.setText(Translation.translation(mLanguage, "成人票", "Adult"));
			
				TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tvFareInfoF2.setText(Translation.translation(mLanguage, "長者票", "Elder"));
				
				TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tvFareInfoF3.setText(Translation.translation(mLanguage, "學生票", "Student"));
				
			}else if(routeId.substring(0, 3).equals("tmr") || routeId.substring(0, 3).equals("hkr") || routeId.substring(0, 3).equals("hkl")){
				TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tvFareInfoF1.setText(Translation.translation(mLanguage, "全票", "Full"));
				
				TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tvFareInfoF2.setText(Translation.translation(mLanguage, "兒童票", "Children"));
				
				TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tvFareInfoF3.setText(Translation.translation(mLanguage, "敬老票", "Elder"));			
			}else{        			
				TextView tvFareInfoF1 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF1);
				tvFareInfoF1.setText(Translation.translation(mLanguage, "單程票", "Single"));        			
				TextView tvFareInfoF2 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF2);
				tvFareInfoF2.setText(Translation.translation(mLanguage, "悠遊/IC卡", "IC Card"));        			
				TextView tvFareInfoF3 = (TextView) dialogViewStopArrivalTime.findViewById(R.id.tvAdaptorFareInfoF3);
				tvFareInfoF3.setText(Translation.translation(mLanguage, "優惠票", "Discount"));
			}	
			
			
			RouteInfo r = ReadBusInfoDB.getRouteInfo(routeId);
			try{
    			TextView tvDialogTitle = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogTitle);
    			tvDialogTitle.setText(Translation.translation(mLanguage, "捷運票價表", "MRT Fares"));
    			if(Config.isIntercityFareCity(routeId) ){
    				tvDialogTitle.setText(Translation.translation(mLanguage, r.name + " 票價表", r.name + " Bus Fares"));
    			}else if( routeId.startsWith("hkr") ){
    				tvDialogTitle.setText(Translation.translation(mLanguage, "港鐵票價表", "MTR Fares"));
    			}else if( routeId.startsWith("hkl") ){
    				tvDialogTitle.setText(Translation.translation(mLanguage, "輕鐵票價表", "LTR Fares"));
    			}else if( routeId.startsWith("hk")  ){
    				tvDialogTitle.setText(Translation.translation(mLanguage, "巴士票價表", "Bus Fares"));
    			}
    		}catch (Exception e){}
			
			mFareInfoDialogRouteId = routeId;

			if(Config.isGetOnOffFareCity(routeId) ){

				try{
					Button btnFareInfoGetOn = (Button) customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOn);            		
					btnFareInfoGetOn.setOnClickListener(clickFareInfoGetOn);
					Button btnFareInfoGetOff = (Button) customTitleStopArrivalTime.findViewById(R.id.btnFareInfoGetOff);            		
					btnFareInfoGetOff.setOnClickListener(clickFareInfoGetOff);

					RadioGroup rgFareInfoRoute = (RadioGroup) customTitleStopArrivalTime.findViewById(R.id.rgFareInfoRoute);
					RadioButton rbFareInfoGo = (RadioButton) customTitleStopArrivalTime.findViewById(R.id.rbFareInfoGo);
					RadioButton rbFareInfoBack = (RadioButton) customTitleStopArrivalTime.findViewById(R.id.rbFareInfoBack);	

					int goDirStops = ShowDetailInfo.getDirectionStops(routeId, "0");
					int backDirStops = ShowDetailInfo.getDirectionStops(routeId, "1");				

					if(goDirStops > 0 ){
						rbFareInfoGo.setText( Translation.translation(mLanguage, "往", "To ") + r.destination);
					}else{
						rbFareInfoGo.setVisibility(View.GONE);
					}

					if(backDirStops > 0 ){
						rbFareInfoBack.setText( Translation.translation(mLanguage, "往", "To ") + r.departure );
					}else{
						rbFareInfoBack.setVisibility(View.GONE);
					}

					if(mFareInfoGoBack.equals("0") ){
						rbFareInfoGo.setChecked(true);
					}else{
						rbFareInfoBack.setChecked(true);
					}				
					rgFareInfoRoute.setVisibility(View.VISIBLE);
					rgFareInfoRoute.setOnCheckedChangeListener(clickChangeFareInfoDirection);

					btnFareInfoGetOn.setText(ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoFromStopId).name() );

					btnFareInfoGetOff.setText(ShowDetailInfo.getStopInfoByStopId(routeId, mFareInfoToStopId).name() );

				}catch (Exception e){}
				

			}else{
				TextView tvFareInfoDialogDeparture = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDeparture);
				tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "起始站名", "Departure"));
				
				if(Config.isIntercityFareCity(routeId)){
					tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "選擇票價起始站名", "Fare Start"));
				}else if( routeId.startsWith("hkl") || routeId.startsWith("hkr")  ){
				}else if( routeId.startsWith("hk")  ){
					tvFareInfoDialogDeparture.setText(Translation.translation(mLanguage, "選擇上車車站", "GetOn"));
				}
				
				TextView tvFareInfoDialogDstRoute = (TextView) customTitleStopArrivalTime.findViewById(R.id.tvFareInfoDialogDstRoute);
				tvFareInfoDialogDstRoute.setText(Translation.translation(mLanguage, "終點路線", "To Route"));
				
				Button edFareInfoDialogDeparture = (Button) customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDeparture);
				ArrayList<String> fareSrcMap = fareInfoMap.get("srclist");
				if( fareSrcMap != null && fareSrcMap.size() > 0  ){
					mFareInfoSrcList = fareSrcMap;
				}

				if(stopName.isEmpty() && mFareInfoSrcList!=null && mFareInfoSrcList.size() > 0){
					stopName = findStopNameByStopNameSrc(routeId, mFareInfoSrcList.get(0));
					if(stopName==null)	stopName = mFareInfoSrcList.get(0);
				}
				mFareInfoDialogStopName = stopName;
				mFareInfoDialogRouteId = routeId;

				if( Config.isIntercityFareCity( routeId ) || routeId.startsWith("smr")){  //keep current stopName (no need to strip Stop Name)
				}else if(routeId.startsWith("hk") ){
					String[] data = stopName.split(" : ");
					if( data.length == 2) stopName = data[1];
				}else{
					String[] data = stopName.split(" ");
					if( data.length == 2) stopName = data[1];
				}
				
				edFareInfoDialogDeparture.setText(stopName);            		
				edFareInfoDialogDeparture.setOnClickListener(clickFareInfoStopName);

				Button edFareInfoDialogDstRoute = (Button) customTitleStopArrivalTime.findViewById(R.id.edFareInfoDialogDstRoute);
				if(  (routeId.startsWith("hk") && !routeId.startsWith("hkr") && !routeId.startsWith("hkl")) || Config.isIntercityFareCity(routeId) ){    						
					LinearLayout llFareInfoDialogDstRoute = (LinearLayout) customTitleStopArrivalTime.findViewById(R.id.llFareInfoDialogDstRoute);
					llFareInfoDialogDstRoute.setVisibility(View.GONE);
				}

				String[] data = r.nameSrc.split(" ");
				String dstRouteName = r.nameSrc;
				if( data.length == 2) dstRouteName = data[1];

				if( routeId.startsWith("smr")){  //keep current dstRouteName (no need to strip Route Name)
					dstRouteName = r.nameSrc;
				}


				edFareInfoDialogDstRoute.setText(dstRouteName);
				edFareInfoDialogDstRoute.setOnClickListener(clickFareInfoDstRoute);
			}



			builderSingleStopArrivalTime.setCustomTitle(customTitleStopArrivalTime);

			showADS(dialogViewStopArrivalTime);

			if(dialogStopArrivalTime==null){
				dialogStopArrivalTime = builderSingleStopArrivalTime.show();
			}
			
		}catch (Exception e){
			e.printStackTrace();
			return;
		}
		
		try{
			if(Config.bShowFullAlertDialog){
				dialogWidth = 1f;
				dialogHeight = 1f;
			}

			dialogStopArrivalTime.getWindow().setLayout((int)(mContext.getResources().getDisplayMetrics().widthPixels*dialogWidth)  , (int)(mContext.getResources().getDisplayMetrics().heightPixels*dialogHeight));
		}catch (Exception e){}

	}

    public void viewSchedule(StopInfo info, int expandPosition, HashSet<String> goBackWithCar) {

        boolean hasCarInfoGoBack;
        try {
            hasCarInfoGoBack = goBackWithCar.contains(info.goBack);
        } catch (Exception e) {
            hasCarInfoGoBack = false;
        }
        try {       //分兩階段處理: 1.決定 goback, 2.決定schedule
            if (mDirHasArrivalTime == null) return;
            //1.決定 goback
            String goBack = info.goBack;
            if (!mDirHasArrivalTime.containsKey(info.goBack)) {
                if (info.goBack.equals("0")) goBack = "1";
                else goBack = "0";
                if (!mDirHasArrivalTime.containsKey(goBack)) {
                    ToastCompat.makeText(mContext,   Translation.translation(mLanguage,"\u67e5\u7121\u9810\u8a02\u6642\u523b\u8868\u53ca\u884c\u8eca\u6642\u9593\u76f8\u95dc\u8cc7\u8a0a","Can't find schedule or travel time info."), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            //2.決定 schedule
            String arrivalTimeType = mDirHasArrivalTime.get(goBack);
            if (arrivalTimeType.equals("5")) {  //香港 time table
                if (!Config.bShowHKScheduleFromHost)
                    showHongkongBusSchedule();      //DB data
                else {  //host data
                    ShowBusSchedule mShowBusSchedule = new ShowBusSchedule(activity, mContext, mLanguage);
                    mShowBusSchedule.showHkBusScheduleFromHost(info.routeId);
                }
                return;
            }

            if (arrivalTimeType.equals("4")) {  //MRT
                showMRTFareInfo(info, arrivalTimeType);
                return;
            }
            showAllSchedule(info, goBack, expandPosition, hasCarInfoGoBack);
        } catch (Exception e) {
        }
    }


    public void showADS(View view) {
        //ADs
        try {
            LinearLayout llAdviewText = view.findViewById(R.id.llAdviewText);
            ShowDetailInfo.adjustLayoutHeightForAds(activity, mContext,llAdviewText);
        } catch (Exception e) {
        }
        try {
            AdView adView = view.findViewById(R.id.adView);
            if (Config.isShowADS(17) && mContext.getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
                adView.loadAd(Config.getAdquest());
            } else {
                try {
                    RelativeLayout rlAdviewText = view.findViewById(R.id.rlAdviewText);
                    rlAdviewText.setVisibility(View.GONE);
                } catch (Exception e) {
                }
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showHongkongBusSchedule() {
        try {
            if (mHkSchedule == null || mHkSchedule.isEmpty()) {
                ToastCompat.makeText(mContext, Translation.translation(mLanguage,"\u67e5\u7121\u670d\u52d9\u6642\u9593\u8a0a\u606f","No schedule info available"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (stopInfoList == null || stopInfoList.size() == 0) {
                return;
            }

            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfoList.get(0).routeId);

            ShowBusSchedule mShowBusSchedule = new ShowBusSchedule(activity, mContext, mLanguage);
            mShowBusSchedule.showHkBusSchedule(activity, routeInfo, mHkSchedule);
        } catch (Exception e2) {
        }
    }

    public void showHistoryDrivingLog(String routeId, String direction, String arrivalTIme) {
        try {
            mStopScheduleDialogRouteId = routeId;
            mStopScheduleDialogDirection = direction;
            mStopScheduleDialogArrivalTime = arrivalTIme;
            showHistoryDrivingLog(true);
        } catch (Exception e) {
        }
    }

    public void showHistoryDrivingLog(boolean bShowFirstDept ) {    // --> 顯示班車資料

        try {

            ArrayList<StopInfo> stopInfoList1 = ReadStopInfo.getStopInfoByRouteId(mStopScheduleDialogRouteId);
            int maxSequence = 0;
            for (int i = 0; i < stopInfoList1.size(); i++) {
                if (stopInfoList1.get(i).goBack.equals("0") && stopInfoList1.get(i).sequenceNo > maxSequence)
                    maxSequence = stopInfoList1.get(i).sequenceNo;
            }
            int sequenceNo = 1;
            if (mStopScheduleDialogDirection.equals("1")) {
                sequenceNo = sequenceNo + maxSequence;
            }

            StopInfo mStopInfo = stopInfoList1.get(sequenceNo-1);

            specificPlateNum = "";
            specificDateIndexList.clear();
            mFirstCarInfo = new CarInfo("" + sequenceNo,mStopScheduleDialogDirection,mStopInfo.name(),mStopScheduleDialogArrivalTime,0,mStopInfo);
            mFirstCarInfo.bShowFirstDept = bShowFirstDept;

            loadCarInfoTask mLoadCarInfoTask = new loadCarInfoTask(mStopScheduleDialogRouteId, null, 1,null,null);
            mLoadCarInfoTask.execute();
        } catch (Exception e) {
        }
    }

    public String getWeekday(int i){
        try {
            String[] weekLabelZh = new String[]{"\u65e5", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d"};
            String[] weekLabelEn = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
            Date dNow2 = new Date();
            Date d = new Date(dNow2.getTime() - (i * 3600 * 24 * 1000));
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            String dName = Translation.translation(mLanguage,weekLabelZh[c.get(Calendar.DAY_OF_WEEK) - 1],weekLabelEn[c.get(Calendar.DAY_OF_WEEK) - 1]);
            return dName;
        }catch (Exception e){ return "";}
    }

    public String getDate(int i){
        try {
            Date dNow2 = new Date();
            Date d = new Date(dNow2.getTime() - (i * 3600 * 24 * 1000));
            int month = d.getMonth() + 1;
            int date = d.getDate();
            String mon = String.format("%02d", month);
            String dd = String.format("%02d", date);
            String todayDate = mon + "-" + dd;
            return todayDate;
        }catch (Exception e){
            return "";
        }
    }
    public String getDate(){    return getDate(mCarInfoDateIndex);  }
    public void loadCarInfoByDate( int dateIndex) {

        try {
            if (dialogPlateNum != null)dialogPlateNum.dismiss();
            if (!specificPlateNum.isEmpty()) {
                mFirstCarInfo = null;
            }
            loadCarInfoTask mLoadCarInfoTask = new loadCarInfoTask(mClickedPlateNumRouteId,specificPlateNum, dateIndex,null,null);
            mLoadCarInfoTask.execute();
        } catch (Exception e) {}
    }

	public void showCarInfo(String idName, String clickedPlateNum, JSONObject carInfoJson, int nDateIndex, HashMap<String, Integer> directionHasArrival, String hint) {
		try {
			boolean isSupportFullTrip = false;
			if (idName.startsWith("ttc") || idName.startsWith("edb") || PrepareDataHelper.isSupportTripTravelTime(idName) || idName.startsWith("lon")) {
				isSupportFullTrip = true;
			}
			
			bShowCarInfoHint = false;
			Config.nShowedCarInfoHint = 1000;

			int nDirectionCount = 0;
			// 目前只支援有兩個方向
			if (mDirHasArrivalTime != null) {
				if (mDirHasArrivalTime.containsKey("0")) {
					nDirectionCount++;
				}
				if (mDirHasArrivalTime.containsKey("1")) {
					nDirectionCount++;
				}
			}
			
			boolean isShowFromNearest = false;
			if (mShowNearestArrivalTime != null || (mFirstCarInfo != null && mFirstCarInfo.color == Color.WHITE)) {
				isShowFromNearest = true;
			}
			mCarInfoDateIndex = nDateIndex;
			
			if (carInfoJson == null) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, 
						"暫時查無行車記錄,請重新再試一次", "No driving log available. Please try again!"), Toast.LENGTH_SHORT).show();
				return;
			}
			
			String isSameTime = "";
			try {
				isSameTime = carInfoJson.get("n").toString();
				if (isSameTime.equals("1") && !isShowFromNearest) {
					isSameTime = Translation.translation(mLanguage, "同時段", "");
				} else {
					isSameTime = "";
				}
			} catch(Exception ex) {
				isSameTime = "";
			}
			
			final String platenumOrig = carInfoJson.getString("p");
			
			JSONArray carMonitorJSONArray = carInfoJson.getJSONArray("car");

			mClickedPlateNumRouteId = idName;
			JSONArray carMonSecond = null;
			if (clickedPlateNum != null && !clickedPlateNum.isEmpty()) {
				if (!platenumOrig.equals(clickedPlateNum)) {
					// plate number differs: show an empty list
					carMonSecond = new JSONArray();
				} else {
					carMonSecond = carMonitorJSONArray;
				}				
			} else {
				carMonSecond = carMonitorJSONArray;
			}			
			
			carInfoArrivalTimeAdapter = new AdaptorCarInfo(activity, mContext, idName, carMonSecond, mLanguage, directionHasArrival, nDirectionCount, clickedPlateNum, mNoCarInfoMsg, mCarInfoDateIndex, hint, parentRouteStopActivity, null);
	    
			LayoutInflater inflaterForCarInfo = activity.getLayoutInflater();

			View viewCarInfo = inflaterForCarInfo.inflate(R.layout.activity_carinfo, null);

			AlertDialog.Builder alertDialogBuilderPlateNumList;
			float widthAlertWeight = 1.0F;
			float heightAlertWeight = 1.0F;

			if (!Config.bFullScreenDialog) {
				alertDialogBuilderPlateNumList = new AlertDialog.Builder(mContext);
				widthAlertWeight = 0.99F;
				heightAlertWeight = 0.90F;
			} else {
			    alertDialogBuilderPlateNumList = new AlertDialog.Builder(mContext, R.style.CustomAlertDialog);

			    Rect rectScreen = new Rect();

			    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectScreen);
		        int phoneDeviceHeight = rectScreen.height();
		        int phoneDeviceWidth = rectScreen.width();
		        
		        widthAlertWeight = 1.0F;
		        heightAlertWeight = 0.95F;

			    viewCarInfo.setMinimumWidth((int)(phoneDeviceWidth * widthAlertWeight));
			    viewCarInfo.setMinimumHeight((int)(phoneDeviceHeight * 1.0F));
			}

			alertDialogBuilderPlateNumList.setView(viewCarInfo);
			
			LinearLayout llCarArrivalTimeListBtn = (LinearLayout) viewCarInfo.findViewById(R.id.llStopScheduleArrivalTimeListBtn);
			llCarArrivalTimeListBtn.setVisibility(View.VISIBLE);
			Button btnViewArrivalTimeList = (Button)viewCarInfo.findViewById(R.id.btnStopScheduleArrivalTimeListBtn);
			btnViewArrivalTimeList.setVisibility(View.VISIBLE);
			btnViewArrivalTimeList.setText(Translation.translation(mLanguage, "上下車提醒", "Arrival notification"));
			btnViewArrivalTimeList.setOnClickListener(clickGetOffNotification);
			if (!Config.isSupportBusService(mContext)) {
				btnViewArrivalTimeList.setVisibility(View.GONE);				        				
			}
			if (mCarInfoDateIndex != 0 || clickedPlateNum == null) {
				btnViewArrivalTimeList.setVisibility(View.GONE);				        				
			}

	        Button btnToSpeekerForSayStopName = (Button)viewCarInfo.findViewById(R.id.btnStopScheduleArrivalTimeListSayStopName);			    
	        
	        showSpeakerBtnForSayStopName(btnToSpeekerForSayStopName);
	        
	        if (!Config.isSupportBusService(mContext)) {
	        	btnToSpeekerForSayStopName.setVisibility(View.GONE);				        				
			}
			if (mCarInfoDateIndex != 0 || clickedPlateNum == null) {
				btnToSpeekerForSayStopName.setVisibility(View.GONE);				        				
			}			
			
			ListView lvCarArrivalTimeList = (ListView) viewCarInfo.findViewById(R.id.lvStopScheduleArrivalTimeList);
		
			lvCarArrivalTimeList.setAdapter(carInfoArrivalTimeAdapter);
			
			lvCarArrivalTimeList.setOnItemClickListener(lvclickCarInfoItem);
		
			lvCarArrivalTimeList.setDividerHeight(0); 
			lvCarArrivalTimeList.setDivider(null);

			boolean isShowTopCarArrivalTimeList = false;
			try {
				if (isShowFromNearest == false && mCarInfoDateIndex == 0) {
					isShowTopCarArrivalTimeList = true;
				}
				if (isShowTopCarArrivalTimeList) {
					int nPrevCount = carInfoArrivalTimeAdapter.getPastCarLogSize();
					
					int nLiveShowTopIndex = nPrevCount;
					if (nLiveShowTopIndex  >= 3) {
						nLiveShowTopIndex = nLiveShowTopIndex - 3;
					} else {
						nLiveShowTopIndex = 0;
					}
					lvCarArrivalTimeList.setSelection(nLiveShowTopIndex);
					if (carInfoArrivalTimeAdapter.carInfoList.size() > nPrevCount + 1) {
						mFirstCarInfo = (CarInfo)(carInfoArrivalTimeAdapter.getItem(nPrevCount + 1));
					} else {
						mFirstCarInfo = null;
					}
				} else {
					if (mFirstCarInfo != null) {
						int carInfoIndex = carInfoArrivalTimeAdapter.findNearestItemByArrivalTime(mFirstCarInfo.arrivalName, mFirstCarInfo.bShowFirstDept);
						recalculatTravelTime(carInfoIndex);	
						if (mFirstCarInfo.color != Color.WHITE) {
							carInfoIndex -= 3;
						}
						if (carInfoIndex < 0) {
							carInfoIndex = 0;
						}
						lvCarArrivalTimeList.setSelection(carInfoIndex);

					} else if (mShowNearestArrivalTime != null) {
						int carInfoIndex = (carInfoArrivalTimeAdapter.findNearestItemByArrivalTime(mShowNearestArrivalTime));
						if (carInfoIndex < 0) {
							carInfoIndex = 0;
						}
						recalculatTravelTime(carInfoIndex);						
						if (carInfoIndex > 0) {
							carInfoIndex = carInfoIndex - 1;
						}
						lvCarArrivalTimeList.setSelection(carInfoIndex);
	                    mShowNearestArrivalTime = null;
					}
				}
			} catch (Exception ex) {
                
			}
			
			LayoutInflater inflaterCustTitleForPlateNumList = activity.getLayoutInflater();
			View dialogCarInfoTitle = inflaterCustTitleForPlateNumList.inflate(R.layout.custom_dialog_title_carinfo, null);
			LinearLayout titleCarInfoLayout = (LinearLayout)dialogCarInfoTitle.findViewById(R.id.layoutCustomDialogTitle);
			titleCarInfoLayout.setBackgroundColor(Config.getTitleColor(mContext));
			
			String descStr = "";

			TextView tvCarInfoTitle = (TextView)dialogCarInfoTitle.findViewById(R.id.tvCarInfoDialogTitle);

			try {
				int nTotalCarCount = carInfoArrivalTimeAdapter.getPastCarLogSize();
				int nTotalLiveFirst = carInfoArrivalTimeAdapter.getCount();
				
				ImageButton imgPlateNumMapBtn = (ImageButton)dialogCarInfoTitle.findViewById(R.id.ImgCarInfoDialogPlateNumMap);
				imgPlateNumMapBtn.setVisibility(View.GONE);

				if (nTotalCarCount < nTotalLiveFirst && mCarInfoDateIndex == 0 && !isShowFromNearest) {
					descStr = Translation.translation(mLanguage, "及將到站預測", " and predictions");
					// Show map button
					if (mFirstCarInfo != null && mFirstCarInfo.stopInfo != null) {
						imgPlateNumMapBtn.setVisibility(View.VISIBLE);
						imgPlateNumMapBtn.setOnClickListener(clickPlateNumMap);
					}
				}
			} catch (Exception ex) {
				
			}

			String sTitle = "";
			if (isSupportFullTrip) {
				sTitle = Translation.translation(mLanguage, "全程到站時間預測", "Full Trip Arrival Time");
			} else {
				if (mCarInfoDateIndex == 0) {
					sTitle = Translation.translation(mLanguage, "今天" + isSameTime + "行車記錄" + descStr, "Driving Log Today" + descStr);
				} else {
					if (mCarInfoDateIndex >= 2) {
						String mDate = getDate(mCarInfoDateIndex);
						mDate = mDate.replace("-", "/");
						sTitle = Translation.translation(mLanguage, mDate + isSameTime + "行車記錄" + descStr, mDate + " Driving Log " + descStr);
					} else {
						sTitle = Translation.translation(mLanguage, "昨天" + isSameTime + "行車記錄" + descStr, "Driving Log Yesterday" + descStr);
					}
				}
			}
			
			tvCarInfoTitle.setText(platenumOrig + "\n" + sTitle);
			
			TextView tvPlateNumTitle = (TextView)dialogCarInfoTitle.findViewById(R.id.tvCarInfoDialogPlateNum);
			tvPlateNumTitle.setText(Translation.translation(mLanguage, "車牌號碼", "Car No"));
			tvPlateNumTitle.setVisibility(View.GONE);
			Button btnCarInfDialogPlateNum = (Button)dialogCarInfoTitle.findViewById(R.id.btnCarInfoDialogPlateNum);
			btnCarInfDialogPlateNum.setText(Translation.translation(mLanguage, "各站時刻", "Stop Time"));
			
			if (specificPlateNum != null && !specificPlateNum.isEmpty()) {
				btnCarInfDialogPlateNum.setVisibility(View.INVISIBLE);
			} else {
				btnCarInfDialogPlateNum.setVisibility(View.VISIBLE);
			}
			if (clickedPlateNum == null || clickedPlateNum.isEmpty()) {
				mClickedPlateNum = platenumOrig;
			} else {
				mClickedPlateNum = clickedPlateNum;
			}
			
			btnCarInfDialogPlateNum.setOnClickListener(clickStopArrivalTime);
			
			Button btnCarInfDialogPlateNumTop = (Button)dialogCarInfoTitle.findViewById(R.id.btnCarInfoDialogPlateNumTop);
			btnCarInfDialogPlateNumTop.setText(Translation.translation(mLanguage, "其它公車\n(車牌號碼)", "Other Bus\n(Plate)"));
			
			if (isSupportFullTrip) {
				try {
					btnCarInfDialogPlateNumTop.setVisibility(View.GONE);
					LinearLayout llCarInfoDateBtnLayout = (LinearLayout)dialogCarInfoTitle.findViewById(R.id.llCarInfoDialogPlateNumDate);
					llCarInfoDateBtnLayout.setVisibility(View.GONE);
				} catch (Exception ex) {
					
				}
			}

			btnCarInfDialogPlateNumTop.setOnClickListener(clickPlateNumList);
			Button btnCarInfDialogToday = (Button)dialogCarInfoTitle.findViewById(R.id.btnCarInfoDialogToday);
			
			String today = getDate(0);
			today = today.replace("-", "/");
			
			btnCarInfDialogToday.setText(today);
			btnCarInfDialogToday.setOnClickListener(clickToday);
			
			if ((specificDateIndexList.size() > 0) && (specificDateIndexList.contains(0) == false)) {
				btnCarInfDialogToday.setVisibility(View.INVISIBLE);
			} else {
				btnCarInfDialogToday.setVisibility(View.VISIBLE);
			}
			
			Button btnCarInfDialogYesterday = (Button)dialogCarInfoTitle.findViewById(R.id.btnCarInfoDialogYesterday);

			String lastDate = getDate(1);
			lastDate = lastDate.replace("-", "/");
			btnCarInfDialogYesterday.setText(lastDate);
			btnCarInfDialogYesterday.setOnClickListener(clickYesterday);
			if ((specificDateIndexList.size() > 0) && (specificDateIndexList.contains(1) == false)) {
				btnCarInfDialogYesterday.setVisibility(View.INVISIBLE);
			} else {
				btnCarInfDialogYesterday.setVisibility(View.VISIBLE);
			}
			
			Button btnCarInfDialogPreYesterday = (Button)dialogCarInfoTitle.findViewById(R.id.btnCarInfoDialogPreYesterday);
    	    
			btnCarInfDialogPreYesterday.setText(Translation.translation(mLanguage, "更多..", "More.."));
			btnCarInfDialogPreYesterday.setOnClickListener(clickPreYesterday);
			
			boolean present = false;
			for(int i = 2; i < 8; i++) {
				if ((specificDateIndexList.size() > 0) && (specificDateIndexList.contains(i) == true)) {
					present = true;
					break;
				}
			}
			if ((specificDateIndexList.size() > 0) && !present) {
				btnCarInfDialogPreYesterday.setVisibility(View.INVISIBLE);
			} else {
				btnCarInfDialogPreYesterday.setVisibility(View.VISIBLE);
			}
			
			if (mCarInfoDateIndex == 0) {
				btnCarInfDialogToday.setTextColor(Color.parseColor("#ffff00"));
				btnCarInfDialogYesterday.setTextColor(Color.parseColor("#ffffff"));
				btnCarInfDialogPreYesterday.setTextColor(Color.parseColor("#ffffff"));
			} else if (mCarInfoDateIndex >= 2) {
				btnCarInfDialogToday.setTextColor(Color.parseColor("#ffffff"));
				btnCarInfDialogYesterday.setTextColor(Color.parseColor("#ffffff"));
				btnCarInfDialogPreYesterday.setTextColor(Color.parseColor("#ffff00"));
			} else {
				btnCarInfDialogToday.setTextColor(Color.parseColor("#ffffff"));
				btnCarInfDialogYesterday.setTextColor(Color.parseColor("#ffff00"));
				btnCarInfDialogPreYesterday.setTextColor(Color.parseColor("#ffffff"));
			}
			
			Button[] btnArray = {btnCarInfDialogPlateNumTop, btnCarInfDialogPlateNum, btnCarInfDialogToday, btnCarInfDialogYesterday, btnCarInfDialogPreYesterday};
			RecentStyle.updateBlueButtonBackground(mContext, btnArray);
			
			alertDialogBuilderPlateNumList.setCustomTitle(dialogCarInfoTitle);
			
			try {
				LinearLayout llAds = (LinearLayout) viewCarInfo.findViewById(R.id.llAdView);
				llAds.setVisibility(View.VISIBLE);
				showADS(viewCarInfo);
				showDrivingLogHint(hint);
			} catch (Exception ex) {
				
			}
			
			dialogPlateNum = alertDialogBuilderPlateNumList.show();
			
			if (Config.bShowFullAlertDialog) {
				widthAlertWeight = 1.0F;
				heightAlertWeight = 1.0F;
			}

		    int alertWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * widthAlertWeight);							    
		    int alertHeight = (int) (mContext.getResources().getDisplayMetrics().heightPixels * heightAlertWeight);							    

			dialogPlateNum.getWindow().setLayout(alertWidth, alertHeight);	
			
			tvCarInfoTitle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogPlateNum.dismiss();
				}
			});
			
			dialogPlateNum.setOnDismissListener(onClickCarInfoDismissListener);
			
			if (this.dialog != null) {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			}
						
			if (mCarInfoDateIndex != 0) {
				showDrivingLogAlertMessage("點站名可看以該站當起始點的行車時間", "Click on stop name to show travel time from that stop.");
			}
		} catch (Exception ex) {
		}
	

	}
	
	public void recalculatTravelTime(int index) {
		AdaptorCarInfo adapCarInfoArrival = (AdaptorCarInfo)carInfoArrivalTimeAdapter;
		if (adapCarInfoArrival != null) {
	        try {
	        	adapCarInfoArrival.reCalculateTravelTime(index);
	        	adapCarInfoArrival.notifyDataSetChanged();
	        } catch (Exception ex) {
				
			}

		}
	}
	
	public void showCarTrackingServiceAlertMessage(String zh, String en) {
		try {
			if (RecentFilterNearStopHint.readRecentMode(32) != null) {
				ToastCompat.makeText(mContext, Translation.translation(mLanguage, "加入車輛追蹤狀態列", "Add car tracking to notification toolbar"), Toast.LENGTH_SHORT).show();
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
		    LayoutInflater inflater = activity.getLayoutInflater(); 

		    builder.setCancelable(false);
		    builder.create();

		    // Pass null as the parent view because its going in the dialog layout
		    View viewInTheDialog = inflater.inflate(R.layout.adaptor_confirmdialog, null);
		    builder.setView(viewInTheDialog) ;
		    
			TextView tvConfirmTextView = (TextView)viewInTheDialog.findViewById(R.id.tvAdaptorConfirmText);
			
			tvConfirmTextView.setText(Html.fromHtml(Translation.translation(mLanguage, zh, en)));
									
	        final CheckBox cbConfirm = (CheckBox)viewInTheDialog.findViewById(R.id.cbAdaptorConfigm);
	        cbConfirm.setText(Translation.translation(mLanguage, "下次不再顯示", "Never show again"));

			Button btnConfirmYes = (Button)viewInTheDialog.findViewById(R.id.btnAdaptorConfirm);
			btnConfirmYes.setText(Translation.translation(mLanguage, "我瞭解了", "I understand that"));

			btnConfirmYes.setTag(cbConfirm);
			
			btnConfirmYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button btn = (Button)v;
					CheckBox cb = (CheckBox)btn.getTag();
					if (cb.isChecked()) {
						RecentFilterNearStopHint.writeRecentMode("1", 32);										    					
					}
					dialogXiaoMi.dismiss();
				}
			});
		    
		    try {
			    if (Config.notificationHintPicture != null) {
			    	String retFile = PrepareDataFacade.getNotificationHintPicPath(Config.getNotificationHintPicture("notification"), mLanguage);
			    	if (retFile != null) {
			    		LinearLayout ll = (LinearLayout)viewInTheDialog.findViewById(R.id.llConfirmDialogWebView);
			    		ll.setVisibility(View.VISIBLE);			    		
			    		ShowDetailInfo.showWebView((WebView)viewInTheDialog.findViewById(R.id.wvConfirmDialog), retFile);
			    	}				    	
			    }	
		    } catch (Exception ex) {
		    	
		    }
		    
		    View titleView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			
			TextView tvCustomDialogTitle = (TextView)titleView.findViewById(R.id.tvCustomDialogTitleMain);
			tvCustomDialogTitle.setText(Translation.translation(mLanguage, "注意", "Notice"));
		    
		    builder.setCustomTitle(titleView);		    	
		    
		    dialogXiaoMi = builder.show();	
			
		} catch (Exception ex) {
		}
		
	}
	
	public void carTracking() {
		if (mCarTrackingRouteId != null && mCarTrackingPlateNum != null) {
			carTrackingInside(mCarTrackingRouteId, mCarTrackingPlateNum, false);
		}		
	}
	
	public void carTracking(String routeId, String platenum) {
		carTrackingInside(routeId, platenum, true);
	}
    
    public void carTrackingInside(String routeId, String plateNum, boolean bCheckPermission) {
        mCarTrackingRouteId = routeId;
        mCarTrackingPlateNum = plateNum;
        if (bCheckPermission) {
            GetPermission p = new GetPermission();
            boolean b = p.requestPostNotification(mContext, activity, 110);
            if (!b) //without permission of POST_NOTIFICATION
                return;
        }
        CarTracking.add(routeId, plateNum);
        CarTrackingNotification.startService(mLanguage, mContext);
        showCarTrackingServiceAlertMessage("公車資訊已常駐在<font color=\"#ff0000\">螢幕上方狀態列</font>，即使關閉APP您仍可下拉狀態列並選擇該輛公車來檢視<font color=\"#ff0000\">公車位置</font>及設定開啟或關閉<font color=\"#ff0000\">播報站名</font>(預設為播報),如果您有<font color=\"#ff0000\">穿戴式裝置</font>要接收本資訊,請記得打開該裝置的<font color=\"#ff0000\">APP通知</font>，如此便可在例如：<font color=\"#0000ff\">手錶上看到公車動態位置</font>。\n" +
                    "注意:要手動停止本通知功能,請下拉狀態列再點選全部取消來關閉本項背景服務",
            "Car tracking information is shown on screen top notification bar. Car position is dynamically updated even if APP is closed.\nNote: Please turn off this function when you don't need this background service.");
    }

    public void getOnOffNotification() {
        BusPositionNotification bpn = new BusPositionNotification();
        bpn.setupBusPositionNotification(activity, mContext, mLanguage, mClickedPlateNumRouteId, mClickedPlateNum);
    }

    public void showCarInfoHint(String noHasRunInfo) {
        try {
            bHasPlateNumFlag = noHasRunInfo;
            if (!bShowedClickPlateNumHint)
                return;
            if (Config.nShowedCarInfoHint == 30)
                ToastCompat.makeText(mContext,
                        Translation.translation(mLanguage,
                                "點車牌號碼可看車輛行車記錄\n(含過去到站記錄及將到站各站時間預測)",
                                "Click vehicle no to see dynamic bus arrival info")
                        , Toast.LENGTH_SHORT).show();
            Config.nShowedCarInfoHint++;
        } catch (Exception e) {
        }
    }

    // Shows the toast hint only the first time this is called.
    public void showDrivingLogHint(String lastUpdateTime) {
        try {
            if (Config.nShowDrivingLogHint < 2) {
                if (Config.nShowDrivingLogHint == 0) {
                    (lastUpdateTime == null ?
                            ToastCompat.makeText(mContext, Translation.translation(mLanguage, "點站名可看大約行車時間", "Click on stop name to show traveltime"), Toast.LENGTH_LONG)
                            :
                            ToastCompat.makeText(mContext,
                                    Translation.translation(mLanguage, "您可以按右下角按鈕追蹤本公車動態", "Click on track button to track the bus")
                                    , Toast.LENGTH_LONG)
                    ).show();
                }
                Config.nShowDrivingLogHint++;
            }
        } catch (Exception e) {
        }
    }

    public boolean showDrivingLogAlertMessage(String chineseString, String englishString) {
        try {
            String s = RecentFilterNearStopHint.readRecentMode( 50);

            if (s != null)
                return false;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            builder.setCancelable(false);
            View view = layoutInflater.inflate(R.layout.adaptor_confirmdialog, null);
            builder.setView(view);

            TextView textView = (TextView) view.findViewById(R.id.tvAdaptorConfirmText);
            textView.setText(Translation.translation(mLanguage,
                    chineseString, englishString));
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbAdaptorConfigm);
            checkBox.setVisibility(View.GONE);
            final Button btn = (Button) view.findViewById(R.id.btnAdaptorConfirm);
            btn.setText(Translation.translation(mLanguage, "知道了", "OK"));
            btn.setTag(checkBox);
            checkBox.setChecked(true);
            checkBox.setVisibility(View.GONE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogXiaoMi2.dismiss();
                }
            });
            RecentFilterNearStopHint.writeRecentMode( "1",50);

            LayoutInflater li = activity.getLayoutInflater();
            View customTitle = li.inflate(R.layout.custom_dialog_title_main, null);
            TextView tv = (TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain);
            tv.setText(Translation.translation(mLanguage, "站牌行車時間", "Stop Travel Time"));
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
            builder.setCustomTitle(customTitle);
            dialogXiaoMi2 = builder.show();
        } catch (Exception e) {
                return true;
        }
        return true;
    }

    public void showCarLog(String routeId, HashMap<String, HashMap<String, ArrayList<String>>> platenumLogDateList) {
        try {

            bSortByPlateNum = true;
            String s = RecentFilterNearStopHint.readRecentMode( 25);
            if (s != null && s.equals("0"))
                bSortByPlateNum = false;
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            AdaptorCarLog arrayAdapter = new AdaptorCarLog(activity, mContext,
                    platenumLogDateList, bSortByPlateNum);
            adapterCarLog = arrayAdapter;
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.activity_chooseplatenum, null);
            builderSingle.setView(view);
            ListView lv = (ListView) view.findViewById(R.id.lvCarLogPlateNumList);
            lv.setAdapter(arrayAdapter);
            lv.setOnItemClickListener(clickCarLogItem);
            ArrayList<String> arrayListDirectionFlag = arrayAdapter.getDirectionFlag();

            TextView tvPlateNumTitle = (TextView) view.findViewById(R.id.tvCarLogPlateNumPlateNum);
            tvPlateNumTitle.setText(Translation.translation(mLanguage, "車牌", "Car No"));

            TextView tvGo = (TextView) view.findViewById(R.id.tvCarLogPlateNumGo);
            String destionGo = Translation.translation(mLanguage, "去程發車", "Go");
            String destionBack = Translation.translation(mLanguage, "返程發車", "Back");
            try {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
                destionGo = Translation.translation(mLanguage, "往 " + routeInfo.destination, "To " + routeInfo.destination);
                destionBack = Translation.translation(mLanguage, "往 " + routeInfo.departure, "To " + routeInfo.departure);
            } catch (Exception e) {
            }

            tvGo.setText(destionGo);
            if (!arrayListDirectionFlag.contains("0"))
                tvGo.setVisibility(View.GONE);
            TextView tvBack = (TextView) view.findViewById(R.id.tvCarLogPlateNumBack);
            tvBack.setText(destionBack);
            if (!arrayListDirectionFlag.contains("1"))
                tvBack.setVisibility(View.GONE);

            LayoutInflater li = activity.getLayoutInflater();
            View customTitle = li.inflate(R.layout.custom_title_platenumlist, null);

            LinearLayout titleBackground = ((LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle));
            int color = Config.getTitleColor(mContext);
            titleBackground.setBackgroundColor(color);

            final TextView tv = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
            tv.setText(Translation.translation(mLanguage, "請選擇一輛公車", "Select a Bus") + "-" + mClickedPlateNumDate.replace("-", "/"));
            Button btnSort = (Button) customTitle.findViewById(R.id.btnSort);
            btnSort.setText(Translation.translation(mLanguage, "依車牌排序", "SortByBus"));
            btnSort.setOnClickListener(clickSortPlateNum);
            Button btnSortByTime = (Button) customTitle.findViewById(R.id.btnSortByTime);
            btnSortByTime.setText(Translation.translation(mLanguage, "依發車時間排序", "SortByTime"));
            btnSortByTime.setOnClickListener(clickSortArrivalTime);
            RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnSort, btnSortByTime});
            if (bSortByPlateNum) {
                btnSort.setTextColor(Color.parseColor("#eeee00"));
                btnSortByTime.setTextColor(Color.parseColor("#ffffff"));
            } else {
                btnSort.setTextColor(Color.parseColor("#ffffff"));
                btnSortByTime.setTextColor(Color.parseColor("#eeee00"));
            }
            btnSort.setTag(btnSortByTime);
            btnSortByTime.setTag(btnSort);
            builderSingle.setCustomTitle(customTitle);
            dialogPlateNumList = builderSingle.show();

            try {
                int screenW = mContext.getResources().getDisplayMetrics().widthPixels;
                int height = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.8);
                dialogPlateNumList.getWindow().setLayout(screenW, height);
            } catch (Exception e) {
            }
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogPlateNumList.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }

    public void refreshCarLogList(Button btnSortByTime) {
        try {
            RecentFilterNearStopHint.writeRecentMode(bSortByPlateNum ? "1" : "0", 25);
            Button btnSort = (Button) btnSortByTime.getTag();
            btnSortByTime.setTextColor(Color.parseColor("#ffff00"));
            btnSort.setTextColor(Color.parseColor("#ffffff"));
            adapterCarLog.setSortByPlateNum(bSortByPlateNum);
            adapterCarLog.fillCarLogList();
            adapterCarLog.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public void showStopArrivalNotification(){
        if (carInfoArrivalTimeAdapter != null)
            carInfoArrivalTimeAdapter.setupDistanceInside();
    }

    public void refreshPlateNumArrivalPrediction() {
        try {
            if (carInfoArrivalTimeAdapter != null) {
                boolean bRefreshAdapter = false;
                if  (!((mFirstCarInfo != null && mFirstCarInfo.color == -1) || mCarInfoDateIndex != 0))
                    bRefreshAdapter = true;
                if  (bRefreshAdapter) {
                    carInfoArrivalTimeAdapter.resetData();
                    carInfoArrivalTimeAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
        }
    }

    public void showSpeakerBtnForSayStopName(Button btnCarInfo) {
        try {
            btnCarInfo.setText(Translation.translation(mLanguage, "追蹤公車及播報站名", "Tracking this Bus"));
            btnCarInfo.setOnClickListener(clickCarInfoTracking);
            btnCarInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sound40, 0);
        } catch (Exception e) {
        }
    }
    public void setStopIdArrivalTime(HashMap<String, Integer> mapStopIdArrivalTime) {
        mStopIdArrivalTime = mapStopIdArrivalTime;
    }
    public void setTripIdStopIdArrivalTime(HashMap<String, String> mapTripIdVehicle, HashMap<String, HashMap<String, Integer>> mapTripStopIdArrivalTime) {
        mTripIdVehicle = mapTripIdVehicle;
        mTripIdStopIdArrivalTime = mapTripStopIdArrivalTime;
    }
    public void showStopArrivalTimeList(String routeId, String stationName) {
        try {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View viewMainlist = layoutInflater.inflate(R.layout.adaptor_twocolumnlistview, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            ArrayList<StopInfo> stationList = ReadStopInfo.getStopInfoByRouteId(routeId);
            ArrayList<String> arrayListStationName = new ArrayList<>();
            ArrayList<String> arrayListStationName2 = new ArrayList<>();
            String preGoBack = "";
            int nGoBackIdx = -1;
            for (int i = 0; i < stationList.size(); i++) {
                StopInfo stationInfo = stationList.get(i);
                if (!preGoBack.isEmpty() && !preGoBack.equals(stationInfo.goBack)) {
                    arrayListStationName.add(Translation.translation(mLanguage, "返程", "GoBack"));
                    nGoBackIdx = i;
                }
                arrayListStationName.add(stationInfo.sequenceNo + " " + stationInfo.name());
                preGoBack = stationInfo.goBack;
            }
            adaptorStopList = new AdaptorStopScheduleChoiceOne(activity, mContext,
                    arrayListStationName, mLanguage);
            adaptorStopList.setType(1);
            if (nGoBackIdx != -1)
                adaptorStopList.setGoBackIndex(nGoBackIdx);
            adaptorStopArrivalTimeList = new AdaptorStopScheduleChoiceOne(activity, mContext, arrayListStationName2, mLanguage);
            adaptorStopArrivalTimeList.setBackgroundColor(R.drawable.gradientbuttonpurple);
            adaptorStopArrivalTimeList.setType(2);

            builder.setView(viewMainlist);
            lvStopList = (ListView) viewMainlist.findViewById(R.id.lvAdaptorTrainStationSelectionMain);
            lvStopList.setAdapter(adaptorStopList);
            lvStopList.setOnItemClickListener(lvClickStopList);
            lvStopArrivalTimeList = (ListView) viewMainlist.findViewById(R.id.lvAdaptorTrainStationSelectionDetail);
            lvStopArrivalTimeList.setAdapter(adaptorStopArrivalTimeList);
            lvStopArrivalTimeList.setOnItemClickListener(lvClickStopArrivalTimeList);

        tvBottomHint = (TextView) viewMainlist.findViewById(R.id.tvAdaptorTwoColumnBottom);
        tvBottomHint.setText(Translation.translation(mLanguage, "請選一個站牌", "Click on a stop"));
        tvBottomHint.setGravity(Gravity.LEFT);

            LayoutInflater li = activity.getLayoutInflater();
            View customTitle = li.inflate(R.layout.custom_title_stopschedule, null);

            LinearLayout titleBackground = ((LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle));
            int color = Config.getTitleColor(mContext);
            titleBackground.setBackgroundColor(color);

            tvStopScheduleCustomTitle = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
            TextView tvCustomTitle1 = (TextView) customTitle.findViewById(R.id.tvCustomTitle1);
            tvCustomTitle1.setText(Translation.translation(mLanguage, "站名", "StopName"));
            TextView tvCustomTitle2 = (TextView) customTitle.findViewById(R.id.tvCustomTitle2);
            tvCustomTitle2.setText(Translation.translation(mLanguage, "班次及時間", "ArrivalTime"));
            Button btnToday = (Button) customTitle.findViewById(R.id.btnStopScheduleToday);
            btnToday.setText(getDate(0).replace("-", "/"));
            btnToday.setOnClickListener(clickStopScheduleToday);
            if (specificDateIndexList.size() > 0 && !specificDateIndexList.contains(0))
                btnToday.setVisibility(View.INVISIBLE);
            else
                btnToday.setVisibility(View.VISIBLE);

        Button btnYesterday = (Button) customTitle.findViewById(R.id.btnStopScheduleYesterday);
        btnYesterday.setText(getDate(1).replace("-", "/"));
        btnYesterday.setOnClickListener(clickStopScheduleYesterday);
            if (specificDateIndexList.size() > 0 && !specificDateIndexList.contains(1))
                btnYesterday.setVisibility(View.INVISIBLE);
            else
                btnYesterday.setVisibility(View.VISIBLE);

            boolean bSpecificDate2To7 = false;// date index 2..7
            for (int i = 2; i < 8; i++) {
                if (specificDateIndexList.size() > 0 && specificDateIndexList.contains(i)) {
                    bSpecificDate2To7 = true;
                    break;
                }
            }
            Button btnPrevious = (Button) customTitle.findViewById(R.id.btnStopSchedulePreYesterday);
            btnPrevious.setText(Translation.translation(mLanguage, "更多..", "More.."));
            btnPrevious.setOnClickListener(clickStopSchedulePreYesterday);
            if (specificDateIndexList.size() > 0 && !bSpecificDate2To7) {
                btnPrevious.setVisibility(View.INVISIBLE);
            } else
                btnPrevious.setVisibility(View.VISIBLE);

            showStopScheduleDateButton(customTitle);
            builder.setCustomTitle(customTitle);
            dialogSelectStopArrivalTime = builder.show();
            int w = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 1.0f);
            int h = (int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.8f);
            dialogSelectStopArrivalTime.getWindow().setLayout(w, h);

            tvStopScheduleCustomTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogSelectStopArrivalTime.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }
	public class timerDownloadBusLocation extends TimerTask {
        @Override
        public void run() {
            try {
                if (mMap != null) {
                    ArrayList tmpInfo = PrepareDataFacade.getBusLocation(mClickedStopInfo.routeId);
                    tmpInfo = tmpInfo == null ? new ArrayList() : tmpInfo;
                    mBusLocationInfo = tmpInfo;
                    parentRouteStopActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBusLocationMarker(mMap, mBusLocationInfo);
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }
    public void flashSeqCircle(StopInfo stopInfo, TextView plateTitle) {
        try {
            if (stopInfo.estimateTime >= 0 && stopInfo.estimateTime < 60) {
                plateTitle.setBackground(activity.getResources().getDrawable(R.drawable.animationcircle));
                AnimationDrawable frameAnimation = (AnimationDrawable) plateTitle.getBackground();
                frameAnimation.setEnterFadeDuration(10);
                frameAnimation.setExitFadeDuration(10);
                frameAnimation.start();
            }
        } catch (Exception e) {
        }
    }
    public void flashSeqCircleCar( StopInfo stopInfo, TextView plateTitle, TextView plateTitle2) {
        try {
            if (bFlashPlateNum) {
                plateTitle.setBackground(activity.getResources().getDrawable(R.drawable.animationcirclecar));
                plateTitle.setText("");
                plateTitle.setOnClickListener(clickPlateNum);
                plateTitle.setTag(stopInfo);
                AnimationDrawable frameAnimation = (AnimationDrawable) plateTitle.getBackground();
                frameAnimation.setEnterFadeDuration(10);
                frameAnimation.setExitFadeDuration(10);
                frameAnimation.start();
            }
        } catch (Exception e) {
        }
    }

    public static void setSeqCircleAndVerticalLine(Activity activity, int selectedIndex, boolean bFirst, TextView plateTitle, ImageView verticalLine, Integer resId, String nextRouteColor, Integer lineWidth) {
        try {
            int color = RecentFontSize.plateNumBackgroundColor[RecentFontSize.customIndex / 3];
            if (nextRouteColor != null) {
                try {
                    color = Color.parseColor(nextRouteColor);
                } catch (Exception e) {
                }
            }
            GradientDrawable gp = (GradientDrawable) activity.getResources().getDrawable(R.drawable.verticalline);
            gp.setColor(color);
            gp.setStroke(1, color);
            verticalLine.setImageResource(R.drawable.verticalline);

            Drawable dd;
            if (resId != null) {
                dd = activity.getResources().getDrawable(resId);
            } else {
                dd = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty2);
            }
            GradientDrawable myGrad = (GradientDrawable) dd;
            if (bFirst) {
                myGrad.setColor(color);
            } else {
                myGrad.setColor(Color.parseColor("#ffffff"));
            }
            myGrad.setStroke(lineWidth != null ? lineWidth : 1, color);
            plateTitle.setBackground(dd);
            if (bFirst) {
                plateTitle.setTextColor(RecentFontSize.getPlateNumTextColor(selectedIndex));
            } else {
                plateTitle.setTextColor(color);
            }

            gp = (GradientDrawable) activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty2lighter);
            color = RecentFontSize.lighter(color, 0.6f);
            gp.setColor(color);
            gp.setStroke(lineWidth != null ? lineWidth : 1, color);
        } catch (Exception e) {
        }
    }
    public void showStopScheduleDateButton(View v) {
        try {
            Button btnStopScheduleToday = (Button) v.findViewById(R.id.btnStopScheduleToday);
            Button btnStopScheduleYesterday = (Button) v.findViewById(R.id.btnStopScheduleYesterday);
            Button btnStopSchedulePreYesterday = (Button) v.findViewById(R.id.btnStopSchedulePreYesterday);
            String dateStr;
            if (mCarInfoDateIndex == 0) {
                btnStopScheduleToday.setTextColor(Color.parseColor("#ffff00"));
                btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffffff"));
                btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffffff"));
                dateStr = Translation.translation(mLanguage, "今天", "Today");
            } else if (mCarInfoDateIndex == 1) {
                btnStopScheduleToday.setTextColor(Color.parseColor("#ffffff"));
                btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffff00"));
                btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffffff"));
                dateStr = Translation.translation(mLanguage, "昨天", "Yesterday");
            } else {
                btnStopScheduleToday.setTextColor(Color.parseColor("#ffffff"));
                btnStopScheduleYesterday.setTextColor(Color.parseColor("#ffffff"));
                btnStopSchedulePreYesterday.setTextColor(Color.parseColor("#ffff00"));
                dateStr = getDate(mCarInfoDateIndex).replace("-", "/");
            }
            RecentStyle.updateBlueButtonBackground(mContext, new Button[]{btnStopScheduleToday, btnStopScheduleYesterday, btnStopSchedulePreYesterday});
            tvStopScheduleCustomTitle.setText(Translation.translation(mLanguage, dateStr + "實際已行駛到站時間", "Arrived Driving Log " + dateStr));
        } catch (Exception e) {
        }
    }

    public void pressStopScheduleDate(View v, int index) {
        try {
            mCarInfoDateIndex = index;
            showStopScheduleDateButton((View) v.getParent());
            mClickedPlateNumDate = getDate();
            if (adaptorStopList.getSelectedIndex() >= 0) {
                new loadStopArrivalTimeTask(mClickedPlateNumRouteId, mClickedStopArrivalTimeStopInfo.stopId, mClickedPlateNumDate).execute();
            }
        } catch (Exception e) {
        }
    }
    public void updateFareSection(HashMap<String, HashMap<Integer, String>> fareSection) {
        mFareSection = (HashMap<String, HashMap<Integer, String>>) fareSection.clone();
    }

    public static boolean showEstimateTimeOnClickStop(String routeId) {
        try {
            return DownloadEstimateTime.isSupportedGFTSCity(routeId) || PrepareDataFacade.isHKRealtimeRoute(routeId) || routeId.startsWith("edb") ||
                    routeId.startsWith("cta") || routeId.startsWith("nyc") || routeId.startsWith("sin") ||
                     routeId.startsWith("wdc") || routeId.startsWith("wdt") || routeId.startsWith("syd") ||
                    routeId.startsWith("oct") || routeId.startsWith("bar") || routeId.startsWith("hon") || routeId.startsWith("bru") ||
                    routeId.startsWith("dub") || routeId.startsWith("iri") || DownloadEstimateTime.isLOSGroupCity(routeId);
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean hideEmbeddedArrivalTimeInMarkerRoute(String routeId) {
        try {
            return routeId.startsWith("bru") || routeId.startsWith("hon") ||
                    routeId.startsWith("bar") || routeId.startsWith("oct") || routeId.startsWith("dub") || routeId.startsWith("iri") ||
                    routeId.startsWith("syd") ||
                    (DownloadEstimateTime.isSupportedGFTSCity(routeId) && !PrepareDataHelper.isSupportGTFSRTTripTravelTime(routeId)) ||
                    routeId.startsWith("wdc") || routeId.startsWith("wdt") || routeId.startsWith("edb") || routeId.startsWith("nyc");
        } catch (Exception e) {
        }
        return false;
    }
    public static String getEstimateTimeString(StopInfo stopInfo, String bLang, boolean bStopArrivalTime) {
        return getEstimateTimeString(stopInfo, bLang, bStopArrivalTime, "");
    }
    public static String getEstimateTimeString(StopInfo stopInfo, String bLang, boolean bStopArrivalTime, String addedRouteId) {
        String estimateResult = "";
        try {
            if (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) || stopInfo.routeId.startsWith("cta") || stopInfo.routeId.startsWith("nyc") ||
                    stopInfo.routeId.startsWith("edb") || stopInfo.routeId.startsWith("sin") || stopInfo.routeId.startsWith("bru") || stopInfo.routeId.startsWith("dub") ||
                    stopInfo.routeId.startsWith("iri") || stopInfo.routeId.startsWith("oct") || stopInfo.routeId.startsWith("bar") || stopInfo.routeId.startsWith("syd") ||
                    stopInfo.routeId.startsWith("hon") || stopInfo.routeId.startsWith("wdc") || stopInfo.routeId.startsWith("wdt")) {
                if (stopInfo.routeId.startsWith("edb")) {
                    PrepareDataHelper.downloadEstimateTimeEDBRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("hon")) {
                    PrepareDataHelper.downloadEstimateTimeHONRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("oct")) {
                    PrepareDataHelper.downloadEstimateTimeOCTRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("bru")) {
                    PrepareDataHelper.downloadEstimateTimeBruRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("bar")) {
                    PrepareDataHelper.downloadEstimateTimeBarRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("nyc")) {
                    PrepareDataHelper.downloadEstimateTimeNYCRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("ctaL")) {
                    PrepareDataHelper.downloadEstimateTimeCTALTrainRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("cta")) {
                    PrepareDataHelper.downloadEstimateTimeCTARouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("wdc")) {
                    PrepareDataHelper.downloadEstimateTimeWDCRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("wdt")) {
                    PrepareDataHelper.downloadEstimateTimeWDTRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("syd")) {
                    PrepareDataHelper.downloadEstimateTimeSydRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("dub") || stopInfo.routeId.startsWith("iri")) {
                    PrepareDataHelper.downloadEstimateTimeDUBRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId);
                } else if (stopInfo.routeId.startsWith("sin")) {
                    // used as the result when no platform text is available
                    estimateResult = PrepareDataHelper.downloadEstimateTimeSinRouteId(stopInfo.routeId + "&" + stopInfo.stopLocationId + "&" + stopInfo.stopId, bLang);
                }

                ArrayList<StopInfo> stopTmp = new ArrayList<>();
                stopTmp.add(stopInfo);
                Util.refreshArrivalTime(stopTmp);

                if (stopInfo.platform != null && !stopInfo.platform.isEmpty()) {
                    estimateResult = stopInfo.platform;
                    if (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId)) {
                        String headerStr = ShowDetailInfo.getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, false) + "<br>";
                        String[] sptSplitHeader = estimateResult.split("@@");
                        if (sptSplitHeader.length >= 2) {
                            estimateResult = sptSplitHeader[1];
                        } else {
                            estimateResult = sptSplitHeader[0];
                        }
                        estimateResult = estimateResult.replaceAll("Next2: ", "").replaceAll("Next3: ", "");
                        estimateResult = headerStr + estimateResult;
                    }
                    estimateResult = estimateResult.replaceAll("\\(Veh:(.*?),.*?\\)", "(Vehicle: $1)");
                    estimateResult = estimateResult.replaceAll("\\(Veh:(.*?) .*?\\)", "(Vehicle: $1)");
                    estimateResult = estimateResult.replace("next2: ", "");
                    estimateResult = estimateResult.replace("next3: ", "");
                    if (stopInfo.routeId.startsWith("nyc")) {
                        estimateResult = estimateResult.replaceAll("\\(Vehicle: (.*?) .*?\\)", "(Vehicle: $1)");
                    }
                    if (stopInfo.routeId.startsWith("edb")) {
                        estimateResult = estimateResult.replace("Arrival ", "");
                    }
                    if (stopInfo.routeId.startsWith("hon") || stopInfo.routeId.startsWith("syd")) {
                        try {
                            if (estimateResult.contains("@@")) {
                                estimateResult = estimateResult.split("@@")[1];
                            }
                        } catch (Exception e) {

                        }
                    }
                }
                if ((!stopInfo.routeId.startsWith("ctaL")) && bStopArrivalTime) {
                    if (DownloadEstimateTime.isSupportedGFTSCity(stopInfo.routeId) ||
                            stopInfo.routeId.startsWith("wdt") || stopInfo.routeId.startsWith("wdc") ||
                            stopInfo.routeId.startsWith("dub") || stopInfo.routeId.startsWith("iri") ||
                            stopInfo.routeId.startsWith("oct") || stopInfo.routeId.startsWith("bar") ||
                            stopInfo.routeId.startsWith("syd") || stopInfo.routeId.startsWith("hon") ||
                            stopInfo.routeId.startsWith("edb") || stopInfo.routeId.startsWith("sin") ||
                            stopInfo.routeId.startsWith("cta") || stopInfo.routeId.startsWith("nyc")) {
                        // lines before the first "●" entry stay as header lines, the rest go on one line
                        String[] estimateArray = estimateResult.split("<br>");
                        estimateResult = "";
                        int j = 0;
                        for (; j < estimateArray.length; j++) {
                            if (estimateArray[j].contains("●")) {
                                break;
                            }
                            if (!estimateResult.isEmpty()) {
                                estimateResult += "<br>";
                            }
                            estimateResult += estimateArray[j];
                            if (j == 0) {
                                estimateResult += "&nbsp;<big>" + "⟳" + "</big>";
                            }
                        }
                        int index = 0;
                        for (int i = j; i < estimateArray.length; i++) {
                            if (i == j && !estimateResult.isEmpty()) {
                                estimateResult += "<br>";
                            }
                            if (index > 0) {
                                if (stopInfo.routeId.startsWith("sin")) {
                                    estimateResult += "&nbsp;";
                                } else {
                                    estimateResult += "&nbsp;&nbsp;";
                                }
                            }
                            if (index == 0 && estimateArray[i].contains("●")) {
                                if (stopInfo.routeId.startsWith("sin")) {
                                    estimateArray[i] = estimateArray[i].replaceAll("(<big>\\d+<\\/big>)", "<big>$1</big>");
                                } else {
                                    estimateArray[i] = "<big>" + estimateArray[i] + "</big>";
                                }
                            }
                            estimateResult += estimateArray[i];
                            index++;
                        }
                        estimateResult = estimateResult.replace("Planned depart at: ", "");
                        if (stopInfo.routeId.startsWith("syd")) {
                            estimateResult = estimateResult.replaceAll(",Trip:\\d+", "");
                        }
                        estimateResult = estimateResult.replaceAll("\\(.*?\\)", "");
                        estimateResult = estimateResult.replaceAll("min", "m").replaceAll("sec", "s");
                    }
                }
            } else if (stopInfo.routeId.startsWith("hk")) {
                estimateResult = PrepareDataFacade.getHKBusRealtime(stopInfo.routeId + addedRouteId, stopInfo.stopId, stopInfo.stopLocationId, bLang, false);
                if (estimateResult != null) {
                    try {
                        estimateResult = AdaptorNearStop.removehkbr(estimateResult);
                    } catch (Exception e) {

                    }
                }
            }
            if (estimateResult.isEmpty() || estimateResult.equals("<!--  -->")) {
                estimateResult =
                        "<b><font color=\"#0000aa\">" + Translation.translation(bLang, "目前未有預估到站時間", "There is no arrival prediction at this moment") + "</font></b>";
            }

            if (bShowArrivalTimeOnClickStopRoute(stopInfo.routeId)) {
                estimateResult = formatNextBusInfoClickStop(stopInfo, bLang);
            }
        } catch (Exception e) {
        }
        return estimateResult;
    }

    public static boolean bShowArrivalTimeOnClickStopRoute(String routeId) {
        try {
            return !RecentFilterNearStopHint.bHasMode(45) ? false :
                    (RouteStopActivity.isTaiwanCity(routeId) || routeId.startsWith("ptl") || routeId.startsWith("lon") || DownloadEstimateTime.isLOSGroupCity(routeId));
        } catch (Exception e) {

        }
        return false;
    }

    public String getStopLocationTitle(StopInfo stopInfo) {
        String title = "";
        try {
            String routeId = stopInfo.routeId.substring(0, 3);

            String stopNameTitle = stopInfo.name().split("#")[0];
            if (PrepareDataFacade.isShowStopLocationIdGTFSCity(routeId) || DownloadEstimateTime.isOCTGroupCity(routeId)) {
                if (stopInfo.routeId.startsWith("wd2") || stopInfo.routeId.startsWith("wt2")) {
                    stopNameTitle = stopInfo.name();
                }
                String stopLocatoinStr = stopInfo.stopLocationId.substring(3);
                String londStr = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopLocatoinStr);
                if (londStr != null) {
                    stopLocatoinStr = londStr;
                }
                stopLocatoinStr = stopLocatoinStr.replace("MTA_", "");
                if (PrepareDataFacade.isShowStopLocationIdGTFSCity(routeId)) {
                    title = stopNameTitle + "\n" + stopLocatoinStr;
                } else {
                    title = stopNameTitle + "\n#" + stopLocatoinStr;
                }
            } else if (DownloadEstimateTime.isCTAGroupCity(routeId) || routeId.equals("bar") || routeId.equals("ire") || routeId.equals("wil") ||
                    routeId.equals("ptl") || routeId.equals("sin")) {
                String [] splitedStopLocationId = stopInfo.stopLocationId.substring(3).split("\\.");
                if (stopInfo.stopLocationId.startsWith("sin")) {
                    String stopLocatoinStr = stopInfo.stopLocationId;
                    String londStr = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopLocatoinStr);
                    title = stopNameTitle + "\n#" + stopInfo.stopLocationId.substring(3);
                    if (londStr != null) {
                        title = stopNameTitle + "\n" + stopInfo.stopLocationId.substring(3) + " " + londStr;
                    }
                } else {
                    if (splitedStopLocationId.length >= 2) {
                        title = stopNameTitle + "\n#" + splitedStopLocationId[1];
                    } else if (splitedStopLocationId.length > 0) {
                        title = stopNameTitle + "\n#" + splitedStopLocationId[splitedStopLocationId.length - 1];
                    }
                }
            } else {
                title = stopNameTitle;
            }
        } catch (Exception e) {
        }
        return title;
    }

    public void cancelGetBusLocationTimer() {
        try {
            if (timerGetBusLocation != null) {
                timerGetBusLocation.cancel();
            }
            timerGetBusLocation = null;
        } catch (Exception e) {

        }
    }
    public void setupDownloadBusLocationTimer() {
        try {
            timerGetBusLocation = new Timer();
            timerGetBusLocation.schedule(new timerDownloadBusLocation(), 1500);
        } catch (Exception e) {

        }
    }
	public static Bitmap createDrawableFromView(Context context, View view) {
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
		    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		    view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		    view.buildDrawingCache();
		    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    view.draw(canvas);
		    return bitmap;
		} catch (Exception e) {
		}
		return null;
	}
	public void showBusLocationMarker(GoogleMap googleMap, ArrayList<BusLocationInfo> busLocationInfoList) {
	    try {
	    	
	    	if (busLocationMarkers != null) {
	    		for (Marker marker : busLocationMarkers) {
					marker.remove();
				}
	    	}
	    	busLocationMarkers = new ArrayList<Marker>();
	    	
	    	for (BusLocationInfo busLocationInfo : busLocationInfoList) {
				if (!(busLocationInfo.direction + "").equals(mClickedStopInfo.goBack)) {
					continue;
				}
				MarkerOptions busLocationMarkerOptions = new MarkerOptions();
				busLocationMarkerOptions.position(new LatLng(busLocationInfo.lat, busLocationInfo.log));
				busLocationMarkerOptions.snippet(busLocationInfo.plateNum);
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				View vBusLocation = inflater.inflate(R.layout.map_icon_buslocation, null);
				TextView tvBusLocationPlatenum = (TextView) vBusLocation.findViewById(R.id.tvBusLocationPlatenum);
				tvBusLocationPlatenum.setText(busLocationInfo.plateNum);
				tvBusLocationPlatenum.setTextColor(Color.parseColor("#32001f"));
				tvBusLocationPlatenum.setBackgroundColor(Color.parseColor("#FFCA33"));
				ImageView ivBusLocationIcon = (ImageView) vBusLocation.findViewById(R.id.ivBusLocationIcon);
				
				int azimuth = 0;
				try {
					if (!busLocationInfo.azimuth.isEmpty()) {
						azimuth = (int) Double.parseDouble(busLocationInfo.azimuth);
					}
				} catch (Exception e) {
				}
				
				ivBusLocationIcon.setImageResource(NearbyAPI.getDrawable(busLocationInfo.azimuth, new int[]{R.drawable.carlow4890, R.drawable.carlow4890}));
				Bitmap bitmap = createDrawableFromView(mContext, vBusLocation);
				busLocationMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).rotation(azimuth);
				Marker busLocationMarker = googleMap.addMarker(busLocationMarkerOptions);
				busLocationMarker.setZIndex(Float.MAX_VALUE);
				busLocationMarkers.add(busLocationMarker);
	    	}
	    } catch (Exception e) {
		}
	}
	public static String formatNextBusInfoClickStop(StopInfo stopInfo, String language) {
		String formatString = "";
		try {
			String goBackDestination = ShowDetailInfo.getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, false);
			String arrivalTime = ShowDetailInfo.convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId);
			if (stopInfo.estimateTime == -98 && stopInfo.platform != null && !stopInfo.platform.isEmpty()) {
				arrivalTime = stopInfo.platform;
			}
			formatString = goBackDestination;
			formatString+="&nbsp;<big>⟳</big>";
			formatString+="<br><font color=\"#99ff99\">●</font><b><big>" + arrivalTime + "</big></b>";
			String plateNum = "";
			String[] platenumStatus = getNextBusInfo(stopInfo.plateNum);
			plateNum = platenumStatus[0];
			String nextBusInfo = platenumStatus[1];
			String firstBus = "", secondBus = "";
			if (nextBusInfo != null && !nextBusInfo.isEmpty()) {
				String[] arr = nextBusInfo.split("@@");
				for (int count = 0; count < 2; count++) {
					if (count < arr.length) {
						String[] val = arr[count].split("@");
						if (val.length >= 2) {
							if (plateNum == null || plateNum.contains(val[0])) {
								if (count == 0) {
									firstBus = formatNextBusString(language, "", val[1]);
								} else {
									secondBus = formatNextBusString(language, "", val[1]);
								}
							}
						}
					}
				}
				if (!firstBus.isEmpty()) {
					formatString+="&nbsp;&nbsp;<font color=\"#99ff99\"></font><b>" + firstBus + "</b>";
				}
				if (!secondBus.isEmpty()) {
					formatString+="&nbsp;&nbsp;<font color=\"#99ff99\"></font><b>" + secondBus + "</b>";
				}
			}
		} catch (Exception e) {
		}
		return formatString;
	}
	public String horizontalPlatform(StopInfo stopInfo) {
		String platform = stopInfo.platform;
		try {
			if (stopInfo.routeId.startsWith("hk")) {
				platform = platform.replaceAll("<big>(\\d+)</big>", "<big><big>$1</big></big>");
				platform = platform.replaceAll("(\\d+)分", "<big>$1</big>分");
				platform = platform.replaceAll("(\\d+) ?m", "<big>$1</big> m");
			} else if (stopInfo.routeId.startsWith("sin")) {
				String[] platformArr = platform.split("<br>");
				int currentIndex = 0;
				String newPlatform = "";
				for (; currentIndex < platformArr.length; currentIndex++) {
					if (platformArr[currentIndex].contains("●")) {
						break;
					}
					if (!newPlatform.isEmpty()) {
						newPlatform+="<br>";
					}
					newPlatform+=platformArr[currentIndex];
				}
				int calNextBus = 0;
				for (int count = currentIndex; count < platformArr.length; count++) {
					if (count == currentIndex) {
						if (!newPlatform.isEmpty()) {
							newPlatform+="<br>";
						}
					}
					if (calNextBus > 0) {
						newPlatform+="&nbsp;";
					}
					if (calNextBus == 0 && platformArr[count].contains("●")) {
						platformArr[count] = platformArr[count].replaceAll("(<big>\\d+<\\/big>)", "<big>$1</big>");
					}
					if (calNextBus > 0 && platformArr[count].contains("●")) {
						platformArr[count] = platformArr[count].replaceAll("<b>(\\d+)</b>", "<b><big>$1</big></b>");
					}
					newPlatform+=platformArr[count];
					
					calNextBus++;
				}
				platform = newPlatform.replaceAll("\\(.*?\\)", "");
				if (mLanguage.toLowerCase().contains("en")) {
					platform =  platform.replaceAll("min", "m").replaceAll("sec", "s");
					platform =  platform.replaceAll("分", "m").replaceAll("秒", "s");
				} else {
					platform =  platform.replaceAll("min", "分").replaceAll("sec", "秒");
				}
			}
		} catch (Exception e) {
		}
		return platform;
	}
	public void removeFromQueuedStopInfoList(StopInfo stopinfo) {
		try {
			int count = 0;
			for (count = 0; count < queuedStopInfoList.size(); count++) {
				StopInfo testStopInfo = queuedStopInfoList.get(count);
				if (testStopInfo.stopId.equals(stopinfo.stopId) && testStopInfo.routeId.equals(stopinfo.routeId)) {
					queuedStopInfoList.remove(count);
					count--;
				}
			}
		} catch (Exception e) {
		}
	}
	public void addToQueuedStopInfoList(StopInfo testStopInfo) {
		try {
			int count = 0;
			boolean exist = false;
			for (count = 0; count < queuedStopInfoList.size(); count++) {
				StopInfo stopinfo = queuedStopInfoList.get(count);
				if (stopinfo.stopId.equals(testStopInfo.stopId) && stopinfo.routeId.equals(testStopInfo.routeId)) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				queuedStopInfoList.add(testStopInfo);
			}
		} catch (Exception e) {
		}
	}
	public void downloadQueuedStopInfoList() {
		try {
			HashSet<String> routeIdList = new HashSet<String>();
			for (int count = 0; count < queuedStopInfoList.size(); count++) {
				StopInfo testStopInfo = queuedStopInfoList.get(count);
				routeIdList.add(DownloadEstimateTime.downloadQueueId(testStopInfo));
			}
			if (routeIdList.size() > 0) {
				Config.downloadEstimateTime.addRouteIdToQueue(routeIdList);
			}
		} catch (Exception e) {
		}
	}
	public void showCarLog(String routeId, String plateNumAndDates) {
		try {
			String[] plateNumAndDatesArr = plateNumAndDates.split("@");
			if (plateNumAndDatesArr.length < 2) {
				return;
			}
			specificPlateNum = plateNumAndDatesArr[0];
			String specificDate = plateNumAndDatesArr[1];
			mFirstCarInfo = null;
			specificDateIndexList = new ArrayList<Integer>();
			for (int count = 0; count < 8; count++) {
				if (specificDate.contains(getDate(count))) {
					specificDateIndexList.add(count);
				}
			}
			int defaultDay = 0;
			for (int count = 0; count < 8; count++) {
				if (specificDate.contains(getDate(count))) {
					defaultDay = count;
					break;
				}
			}
			new loadCarInfoTask(routeId, specificPlateNum, defaultDay,null, null).execute();
		} catch (Exception e) {
		}
	}
	public void showPlateNum(StopInfo stopInfo, String plateNum) {
		try {
			String cityId = null;
			if (Config.cityId == null) {
				cityId = null;
			} else {
				cityId = Config.cityId.get(0);
			}
			if (cityId == null) {
				return;
			}
			String routeId = stopInfo.routeId;
			if (routeId.startsWith("sfm") || routeId.startsWith("los") ||
					(DownloadEstimateTime.isSupportedGFTSCity(routeId) && !PrepareDataHelper.isSupportTripTravelTime(routeId)) ||
					routeId.startsWith("hkm") || routeId.startsWith("syd")
					|| routeId.startsWith("act")
					|| routeId.startsWith("lat")
					|| routeId.startsWith("sct")
					|| routeId.startsWith("sep")) {
				carTracking(stopInfo.routeId, plateNum);
			} else if (routeId.startsWith("ttc") ||
					cityId.equals("edb") || cityId.equals("lon")
					|| PrepareDataHelper.isSupportTripTravelTime(routeId)
					|| cityId.equals("tpe") || cityId.equals("kee") || cityId.equals("tao") || cityId.equals("hsn") || cityId.equals("tch") || cityId.equals("tan")
					|| cityId.equals("ksn") || cityId.equals("yil")
					|| cityId.equals("kin") || cityId.equals("int")
					|| cityId.equals("any")
					|| cityId.equals("twn")
					) {
				new loadCarInfoTask(stopInfo.routeId, plateNum, 0, mStopTravelTime, stopInfo.stopId).execute();
			}
		} catch (Exception e) {
		}
	}
	public void showDateList(String title, ArrayList<String> dateList, OnItemClickListener onItemClickListener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			AdaptorStopScheduleChoiceOne adaptorStopScheduleArrivalTime = new AdaptorStopScheduleChoiceOne(activity, mContext, dateList, mLanguage);
			adaptorStopScheduleArrivalTime.setVisibleArray(specificDateIndexList);
			adaptorStopScheduleArrivalTime.setLarger(true);
			
			View layoutView = activity.getLayoutInflater().inflate(R.layout.activity_stopschedulearrivaltimelist, null);
			builder.setView(layoutView);
			ListView lvStopScheduleArrivalTimeList = (ListView) layoutView.findViewById(R.id.lvStopScheduleArrivalTimeList);
			lvStopScheduleArrivalTimeList.setAdapter(adaptorStopScheduleArrivalTime);
			lvStopScheduleArrivalTimeList.setOnItemClickListener(onItemClickListener);
			
			View customDialogTitle = activity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
			LinearLayout layoutCustomDialogTitle = (LinearLayout) customDialogTitle.findViewById(R.id.layoutCustomDialogTitle);
			layoutCustomDialogTitle.setBackgroundColor(Config.getTitleColor(mContext));
			TextView tvCustomTitle = (TextView) customDialogTitle.findViewById(R.id.tvCustomTitle);
			tvCustomTitle.setText(title);
			builder.setCustomTitle(customDialogTitle);
			dialogDateList = builder.show();
			tvCustomTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogDateList.dismiss();
				}
			});
		} catch (Exception e) {
		}
	}
	
	public void showMoreCarLog(final OnItemClickListener onItemClickListener) {
		try {
			final ArrayList<String> dateList = new ArrayList<String>();
			for (int count = 0; count < Config.carLogHistoryDays; count++) {
				dateList.add(getDate(count) + " (" +getWeekday(count) + ")");
			}
			String title = Translation.translation(mLanguage, "請選擇一個日期", "Select a date");
			showDateList(title, dateList, onItemClickListener);
		} catch (Exception e) {
		}
	}
	public HashMap<String, Integer> getVehicleStopIdArrivalTime(String routeId, String targetPlateNum) {
		try {
			if (routeId.startsWith("nyc") && !Config.showNYCTripArrivalTimeFormat.isEmpty()) {
				// wait up to two seconds for the trip arrival times to be loaded
				if (mTripIdStopIdArrivalTime == null || mTripIdStopIdArrivalTime.size() == 0) {
					for (int i = 0; i < 2000; i+=100) {
						try {
							if (mTripIdStopIdArrivalTime != null && mTripIdStopIdArrivalTime.size() > 0) {
								break;
							}
							Thread.sleep(100);
						} catch (Exception e) {
							break;
						}
					}
				}
			}
			if (mTripIdVehicle == null || mTripIdVehicle.size() == 0
					|| mTripIdStopIdArrivalTime == null || mTripIdStopIdArrivalTime.size() == 0) {
				return null;
			}
			HashMap<String, Integer> returnValue = new HashMap<String, Integer>();
			
			String combineRouteId = routeId.substring(0, 3);
			for (Iterator<String> iterator = mTripIdVehicle.keySet().iterator(); iterator.hasNext();) {
				String tripId = iterator.next();
				String vehicle = mTripIdVehicle.get(tripId);
				if (!targetPlateNum.equals(vehicle)) {
					continue;
				}
				HashMap<String, Integer> stopIdArrivalTime = mTripIdStopIdArrivalTime.get(tripId);
				if (stopIdArrivalTime == null) {
					continue;
				}
				for (Iterator<String> iteratorStopId = stopIdArrivalTime.keySet().iterator(); iteratorStopId
						.hasNext();) {
					String stopId = iteratorStopId.next();
					Integer arrivalTime = stopIdArrivalTime.get(stopId);
					returnValue.put(combineRouteId+stopId, arrivalTime);
				}
				if (returnValue.size() == 0) {
					return null;
				}
				returnValue.put("FULLTRIP", 1);
				return returnValue;
			}
		} catch (Exception e) {
		}
		return null;
	}	
	public String composePureCTB(String routeId) {
		if (pureCTB.isEmpty()) {
			return routeId;
		}
		String[] routeIdArr = routeId.split("&");
		if (routeIdArr.length == 3) {
			return routeIdArr[0] + pureCTB + "&" + routeIdArr[1] + routeIdArr[2];
		}
		return routeId;
	}
	public HashMap<String, StopInfo> composeNearStopInfo(String routeId) {
		HashMap<String, StopInfo> nearStopInfo = new HashMap<String, StopInfo>();
		try {
			if (!RouteStopActivity.isTaiwanCity(routeId)) {
				return nearStopInfo;
			}
			ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
			Util.refreshArrivalTime(stopInfoList);
			if (routeId.startsWith("ntp") || routeId.startsWith("tpe") || routeId.startsWith("edb") || routeId.startsWith("hon") || routeId.startsWith("nyc")
					|| routeId.startsWith("syd")) {
				HashMap<String, HashSet<String>> busNearStopInfo = ShowDetailInfo.getBusNearStopInfo(routeId);
				if (busNearStopInfo == null) {
					return nearStopInfo;
				}
				for (Iterator<String> iterator = busNearStopInfo.keySet().iterator(); iterator.hasNext();) {
					String stopId = iterator.next();
					StopInfo stopInfo = ShowDetailInfo.getStopInfoByStopId(routeId, stopId);
					if (stopInfo == null) {
						continue;
					}
					int index = BasicMapDemoActivity.getStopInfoIndex(stopInfoList, stopInfo);
					for (String nearStopId : busNearStopInfo.get(stopId)) {
						stopInfo = BasicMapDemoActivity.checkNextStopInfo(stopInfoList, index, stopInfo, nearStopId, busNearStopInfo);
						nearStopInfo.put(nearStopId, stopInfo);
					}
				}
			} else if (BasicMapDemoActivity.isUseEstimateTimePlateNum(routeId)) {
				HashMap<String, HashSet<String>> nearStopInfoPlateNumList = new HashMap<String, HashSet<String>>();
				for (int count = 0; count < 2; count++) {
					for (StopInfo stopInfo : stopInfoList) {
						if (stopInfo.plateNum == null || stopInfo.plateNum.isEmpty()) {
							continue;
						}
						String[] platenumStatus = getNextBusInfo(stopInfo.plateNum);
						if (platenumStatus == null) {
							continue;
						}
						String plateNum = platenumStatus[0];
						if (plateNum == null) {
							continue;
						}
						String[] plateNumArr = plateNum.split("\n");
						if (count == 0) {
							nearStopInfoPlateNumList.put(stopInfo.stopId, new HashSet<String>(Arrays.asList(plateNumArr)));
						} else {
							int index = BasicMapDemoActivity.getStopInfoIndex(stopInfoList, stopInfo);
							for (String nearPlateNum : plateNumArr) {
								nearPlateNum = nearPlateNum.replace("@@", "");
								stopInfo = BasicMapDemoActivity.checkNextStopInfo(stopInfoList, index, stopInfo, nearPlateNum, nearStopInfoPlateNumList);
								nearStopInfo.put(nearPlateNum, stopInfo);
							}
						}
					}
				}
			}
				
		} catch (Exception e) {
		}
		return nearStopInfo;	
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	public void showItemArrivalTime(StopInfo testStopInfo, ViewHolder finalHolder, boolean  showList) {
   	}
	public class ViewHolder {
		LinearLayout mAdaptor;
		TextView mStopNameHead;
		LinearLayout mLlNextBusInfo;
		TextView mTvNextBusInfo1, mTvNextBusInfo2;
		TextView mSeqCircle;
		StopInfo item;
		TextView mBufferEnd, mBufferStart;
		TextView mStopName;
		TextView mArrivalTime;
		ProgressBar mArrivalTimePb;
		TextView mPlateNum;
		ImageView mArrivalTimeImg;
		ImageView mArrivalTimeImgLine;
		ImageView mArrivalTimeImgTriangle;
		ImageView mArrivalTimeImgTriangleSrc;
		RelativeLayout mArrivalTimeTvLine;
		TextView mArrivalTimeTvLineMain;
		TextView mArrivalTimeTvLineSub;
		TextView mStopNo;
		TextView mPlatform;
		LinearLayout mllParentArrivalTime;
		RelativeLayout mllArrivalTime;
		RelativeLayout mllLinkedLine;
		ImageView mImgLinkedLine;
		ImageButton mFavorite;
		ImageButton mRefresh;
		ImageButton mShowSchedule;
		TextView mAdditionalMsg;
		TextView mRouteStopFareSection;
		boolean bHasMRTFareInfo;
	}

    // List adapter for bus stops. Downloads arrival estimates for a stop in the background
    // and then updates the row display with the result.
    private class DownloadNYCBusEstimateTime extends AsyncTask<Void, Void, Boolean> {
        ViewHolder mHolder;
        StopInfo mStopInfo;
        String mRouteIdStopLocationId;
        ArrayList<StopArrivalTime> mStopArrivalTime;
        String mGFTSStopSchedule = "";
        String mStopSchedule = "";
        int mGetScheduleType;

        public DownloadNYCBusEstimateTime(ViewHolder holder, int getScheduleType) {
            mStopInfo = holder.item;
            mRouteIdStopLocationId = DownloadEstimateTime.downloadQueueId(holder.item);
            mHolder = holder;
            mGetScheduleType = getScheduleType;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            if (DownloadEstimateTime.isCTAGroupCity(mRouteIdStopLocationId)
                && mRouteIdStopLocationId.startsWith("sin")
                && !Config.bAllowSGShowAllRouteStops) {
                PrepareDataHelper.downloadEstimateTimeSinRouteId(mRouteIdStopLocationId, mLanguage);

            }else if (DownloadEstimateTime.isHKGroupCity(mRouteIdStopLocationId)){

                PrepareDataFacade.getHKBusRealtime(mStopInfo.routeId + pureCTB, mStopInfo.stopId
                        ,mStopInfo.stopLocationId, mLanguage, true);
            }else if (mHasStopSchedule != null
                && mHasStopSchedule.containsKey(mGoBack)){

                try {
                    ArrayList<StopInfo> routeStop = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
                    if (routeStop != null) {
                        int startSequenceNo = -1;
                        int minSequenceNo = 10000;
                        for (StopInfo routeStopInfo : routeStop){
                            if (routeStopInfo.goBack.equals("1")){
                                if (minSequenceNo > routeStopInfo.sequenceNo){
                                    minSequenceNo = routeStopInfo.sequenceNo;
                                }
                            }
                        }
                        startSequenceNo = mStopInfo.sequenceNo;
                        if (mStopInfo.goBack.equals("1")
                        && startSequenceNo >= minSequenceNo){
                            startSequenceNo = startSequenceNo - minSequenceNo+1;
                        }
                        mStopSchedule = BusQueryFacade.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, startSequenceNo, minSequenceNo, Config.pName);
                    }
                }catch (Exception e2){

                }
            }else if ((mRouteIdStopLocationId.startsWith("ttc")
                || DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId))){

                int startSequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = BusQueryFacade.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId, startSequenceNo);
            }else if (mRouteIdStopLocationId.startsWith("lon")){

                mStopArrivalTime = null;
                if (Config.busArrivalZipFile != null && Config.busArrivalZipFile.size() > 0) {
                    DownloadEstimateTime downloadEstimateTime = new DownloadEstimateTime();
                    mStopArrivalTime = downloadEstimateTime.downloadLondonStopArrivalTime(
                            mStopInfo.stopId,Config.busArrivalZipFile.get(0)+"stoparrival");
                }
            }else if (mRouteIdStopLocationId.startsWith("nyc")){

                PrepareDataHelper.downloadEstimateTimeNYCRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("wdc")){

                PrepareDataHelper.downloadEstimateTimeWDCRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("wdt")){

                PrepareDataHelper.downloadEstimateTimeWDTRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("lot")){

                PrepareDataHelper.getLondonTubeData(mRouteIdStopLocationId);
            }
            else if (mRouteIdStopLocationId.startsWith("ctaL")){

                PrepareDataHelper.downloadEstimateTimeCTALTrainRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("syd")){

                PrepareDataHelper.downloadEstimateTimeSydRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("cta")){

                PrepareDataHelper.downloadEstimateTimeCTARouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);

            }else if (mRouteIdStopLocationId.startsWith("edb")) {
                PrepareDataHelper.downloadEstimateTimeEDBRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
                if (mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()) {
                    mGFTSStopSchedule = mGFTSStopSchedule.replace("Timetables", "Scheduled Timetables");
                }
            } else if (mRouteIdStopLocationId.startsWith("hon")) {
                PrepareDataHelper.downloadEstimateTimeHONRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("oct")) {
                PrepareDataHelper.downloadEstimateTimeOCTRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("dub")) {
                PrepareDataHelper.downloadEstimateTimeDUBRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("iri")) {
                PrepareDataHelper.downloadEstimateTimeDUBRouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            } else if (mRouteIdStopLocationId.startsWith("tou")) {
                PrepareDataHelper.downloadEstimateTimeTOURouteId(mRouteIdStopLocationId);
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            }
            else if (mRouteIdStopLocationId.startsWith("bar")) {
                PrepareDataHelper.downloadEstimateTimeBarRouteId(mRouteIdStopLocationId);
                int startSequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            }
            else if (mRouteIdStopLocationId.startsWith("bru")) {
                PrepareDataHelper.downloadEstimateTimeBruRouteId(mRouteIdStopLocationId);
                int startSequenceNo = mStopInfo.sequenceNo;
                mGFTSStopSchedule = getGTFSStopSchedule(mRouteIdStopLocationId, mStopInfo, mGetScheduleType);
            }
            else if (mRouteIdStopLocationId.startsWith("ire")) {
                PrepareDataHelper.downloadEstimateTimeIRERouteId(mRouteIdStopLocationId);
            }
            else if (mRouteIdStopLocationId.startsWith("wil")) {
                GetWillingtonBusData getWillingtonBusData = new GetWillingtonBusData();
                getWillingtonBusData.downloadEstimateTime(mRouteIdStopLocationId, null, null);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean bDisplayMap = false;
            String mGFTSStopScheduleTemp = "";
            if (mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()){
                mGFTSStopScheduleTemp = "<br>" + mGFTSStopSchedule;
                fullStopSchedule.put(mStopInfo.stopId, mGFTSStopScheduleTemp);
            }
            boolean bAllowSGGTFS = DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId)
                    && mStopInfo.routeId.startsWith("sin")
                    && !Config.bAllowSGShowAllRouteStops;
            if ((!DownloadEstimateTime.isHKGroupCity(mStopInfo.routeId) && !bAllowSGGTFS
                && mHasStopSchedule != null && mHasStopSchedule.containsKey(mGoBack))
                || mStopInfo.routeId.startsWith("ttc")
                || DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)
                || mStopInfo.routeId.startsWith("lon")) {

                mHolder.mArrivalTimePb.setVisibility(View.GONE);
                mHolder.mPlateNum.setVisibility(View.GONE);
                Drawable scheduleDrawable = activity.getResources().getDrawable(R.drawable.collapse);
                mHolder.mArrivalTimeImg.setBackground(scheduleDrawable);
                mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);

                if (mHasStopSchedule != null
                        && mHasStopSchedule.containsKey(mGoBack)){
                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                    try {
                        if (mStopSchedule != null && !mStopSchedule.isEmpty()) {
                            mStopSchedule = mStopSchedule.replace("Timetables",Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(mStopSchedule));
                            mHolder.item.nameEng = "2" + mStopSchedule;
                        }else {
                            mHolder.item.nameEng = "2";
                            mHolder.mAdditionalMsg.setText(Translation.translation(mLanguage, "<查詢逾時,請再試一次>","<Timeout. Please try again!>"));
                        }

                    }catch (Exception e){

                    }
                    return;
                }
                else if(mStopInfo.routeId.startsWith("ttc")
                || DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)) {
                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);

                    if (mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()) {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(mGFTSStopSchedule));
                        mHolder.item.nameEng = "2" + mGFTSStopSchedule;
                    } else {
                        mHolder.item.nameEng = "2";
                        mHolder.mAdditionalMsg.setText(noOtherRoute);
                    }
                }
                else{

                    if (mStopArrivalTime != null && mStopArrivalTime.size() != 0) {
                        String formattedArrival = formatStopArrivalTime(mStopArrivalTime, mStopInfo.routeId);
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(formattedArrival));
                        mHolder.item.nameEng = "2" + formattedArrival;
                    } else {
                        mHolder.item.nameEng = "2";
                        mHolder.mAdditionalMsg.setText(noOtherRoute);
                    }
                }
                return;
            } else {
                mHolder.mPlateNum.setVisibility(View.GONE);
                mHolder.mArrivalTimePb.setVisibility(View.GONE);
                mHolder.mArrivalTime.setVisibility(View.VISIBLE);
                mHolder.mArrivalTime.setText("▲");
                Drawable arrivalTimeImgDrawable = activity.getResources().getDrawable(R.drawable.scheduleclose);
                mHolder.mArrivalTimeImg.setBackground(arrivalTimeImgDrawable);

                if (!RouteStopActivity.bUsedLinkedLineArrival(mHolder.item.routeId)) {
                    mHolder.mArrivalTimeImg.setVisibility(View.VISIBLE);
                }
                mHolder.mArrivalTime.setVisibility(View.GONE);

                ArrayList<StopInfo> pList = new ArrayList<StopInfo>();
                pList.add(mStopInfo);
                Util.refreshArrivalTime(pList);

                mHolder.mAdditionalMsg.setVisibility(View.VISIBLE);
                mHolder.mFavorite.setVisibility(View.VISIBLE);

                if (mStopInfo.routeId.startsWith("edb")) {
                    bDisplayMap = true;
                }
                if (DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)) {
                    bDisplayMap = true;
                }
                if (bDisplayMap) {
                    mHolder.mShowSchedule.setVisibility(View.VISIBLE);
                }

                if (mStopInfo.routeId.startsWith("edb")
                        || mStopInfo.routeId.startsWith("bru")
                        || mStopInfo.routeId.startsWith("wil")
                        || mStopInfo.routeId.startsWith("ire")
                        || DownloadEstimateTime.isHKGroupCity(mStopInfo.routeId)
                        || DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId)
                        || DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId)
                        || mStopInfo.routeId.startsWith("bar")
                        || PrepareDataHelper.isNYCGroupCity(mStopInfo.routeId)) {
                    String frontAdd = "";
                    if (!mStopInfo.routeId.startsWith("sin") && !mStopInfo.routeId.startsWith("hk")){
                        frontAdd = "<font color=#ff0000><u><b>Realtime</b></u></font><br>";
                    }
                    if(mStopInfo.routeId.startsWith("bar")){
                        frontAdd = "<font color=#ff0000><u><b>Next Arrival</b></u></font><br>";
                    }

                    if (mStopInfo.routeId.startsWith("nyc")
                            && ShowDetailInfo.isMRTRoute(mStopInfo.routeId)) {

                        mHolder.mAdditionalMsg.setText(Html.fromHtml(mGFTSStopScheduleTemp));

                    }else if (mStopInfo.platform != null
                            && !mStopInfo.platform.isEmpty()){

                        if (mStopInfo.estimateTime == -98
                                && mStopInfo.platform != null
                                && (DownloadEstimateTime.isHKGroupCity(mStopInfo.routeId)
                                 || DownloadEstimateTime.isCTAGroupCity(mStopInfo.routeId)
                                 || DownloadEstimateTime.isOCTGroupCity(mStopInfo.routeId))){
                            if (mStopInfo.platform.split("@@").length > 1){
                                mHolder.mAdditionalMsg.setText(Html.fromHtml(frontAdd+mStopInfo.platform.split("@@")[1] + mGFTSStopScheduleTemp));
                            }else if (DownloadEstimateTime.isHKGroupCity(mStopInfo.routeId)
                                    && !mStopInfo.platform.isEmpty()){
                                mHolder.mAdditionalMsg.setText(Html.fromHtml( mStopInfo.platform));
                            }else{
                                mHolder.mAdditionalMsg.setText(Translation.translation(mLanguage, noEnRouteZh, noEnRoute));
                            }
                        }else if (mStopInfo.routeId.startsWith("wil")
                        || mStopInfo.routeId.startsWith("ire")){
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(frontAdd + mStopInfo.platform.split("@@")[0] + mGFTSStopScheduleTemp));
                        }else{
                            mHolder.mAdditionalMsg.setText(Html.fromHtml(frontAdd + horizontalPlatform(mStopInfo) + mGFTSStopScheduleTemp));
                        }
                    }else {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml(frontAdd + Translation.translation(mLanguage, noEnRouteZh, noEnRoute) + mGFTSStopScheduleTemp));
                    }

                } else if (mStopInfo.routeId.startsWith("lot")
                        || mStopInfo.routeId.startsWith("ctaL")){
                    if (mStopInfo.platform != null
                            && !mStopInfo.platform.isEmpty()) {
                        mHolder.mAdditionalMsg.setText(Html.fromHtml( mStopInfo.platform));
                    }else {
                        mHolder.mAdditionalMsg.setText(noEnRoute);
                    }
                }else {
                    if (mStopInfo.platform != null
                            && !mStopInfo.platform.isEmpty()) {
                        String stopLocationName = mStopInfo.stopLocationId.substring(3).replace("MTA_","");
                        String [] tempStopName = stopLocationName.split("\\.");
                        if (tempStopName.length >= 2) {
                            mHolder.mAdditionalMsg.setText(tempStopName[1] + "\n" + mStopInfo.platform);
                        }else if (tempStopName.length > 0){
                            mHolder.mAdditionalMsg.setText(tempStopName[tempStopName.length - 1] + "\n" + mStopInfo.platform);
                        }
                    }else {
                        String stopLocationName = mStopInfo.stopLocationId.substring(3).replace("MTA_","");
                        String [] tempStopName = stopLocationName.split("\\.");
                        if (tempStopName.length >= 2) {
                            mHolder.mAdditionalMsg.setText(tempStopName[1] + "\n" + noEnRoute);
                        }else if (tempStopName.length > 0){
                            mHolder.mAdditionalMsg.setText(tempStopName[tempStopName.length - 1] + "\n" + noEnRoute);
                        }
                    }
                }
                mHolder.item.nameEng = "2";
            }

            HashSet<String> downRouteId = new HashSet<String>();
            downRouteId.add(composePureCTB(mRouteIdStopLocationId));
            Config.downloadEstimateTime.addRouteIdToQueue(downRouteId);

            addToQueuedStopInfoList(mStopInfo);

            if (mHolder.item.routeId.startsWith("nyc"))
                showItemArrivalTime(mStopInfo, mHolder, true);
        }

    }

	private class loadStopScheduleTask extends AsyncTask<String, Void, JSONArray> {
		String mRouteId;
		String mArrivalTime;
		String mVehicle;
		String mDirection;
		int mShowDepartureSchedule;
		
		public loadStopScheduleTask(String routeId, String arrivalTime, String dir, int showDepartureSchedule) {
			mRouteId = routeId;
			String ss[] = arrivalTime.split("@");
			mArrivalTime = ss[0];
			mVehicle = "";
			if ( ss.length > 1 ) {
				mVehicle = "@" + ss[1];
			}
			mDirection = dir;
			mShowDepartureSchedule = showDepartureSchedule;
		}
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		protected JSONArray doInBackground(String... params) {
			try {
				String[] routeIds = new String[1];
				routeIds[0] = mRouteId;
				String status = getWeekDay(stopScheduleDate);
				if ( mArrivalTime == null ) mArrivalTime = "lastbus";

				String statusbydir = null;
				if ( mDirHasArrivalTime != null )
					statusbydir = mDirHasArrivalTime.get(mDirection);
				if ( statusbydir != null && statusbydir.equals("2") )
					status = "*";
				
				JSONArray arrayAllBusStop;
				if ( mRouteId.startsWith("wil") ) {
			        GetWillingtonBusData willData = new GetWillingtonBusData();
			        String scheduleJson = willData.downloadSchedule(mRouteId, stopScheduleDate, mArrivalTime, 0);
			        arrayAllBusStop = new JSONArray(scheduleJson);
				} else {
					arrayAllBusStop = BusQueryFacade.getBusSchedule(routeIds, mArrivalTime + mVehicle, status, stopScheduleDate.replace("-", ""), Config.sn);
				}
				return arrayAllBusStop;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(JSONArray arrayAllBusStop) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			try {
				ArrayList<String> getFirstTime = new ArrayList<String>();
				HashMap<String, String> result = new HashMap<String, String>();
				for (int i = 0; i < arrayAllBusStop.length(); i++) {
					JSONObject jsonobject = arrayAllBusStop.getJSONObject(i);
			    	String dir = jsonobject.get("d").toString();
			    	if ( dir.equals("0") ) {
			    		boolean hasDelayIcon = jsonobject.has("cm");
			    		boolean hasDelayMsg = jsonobject.has("em");
			    		String cm = hasDelayIcon?jsonobject.getString("cm"):"";
			    		String em = hasDelayMsg?jsonobject.getString("em"):"";
			    		
			    		mScheduleMsg = new ArrayList<String>();
			    		mScheduleMsg.add(cm);
			    		mScheduleMsg.add(em);
			    	}
			    	if ( dir.equals(mDirection) ) {
			    		JSONArray stopSchedule = jsonobject.getJSONArray("s");
			    		for (int j = 0; j < stopSchedule.length(); j++) {
			    			JSONObject scheduleObj = stopSchedule.getJSONObject(j);
			    			try {
				    			if ( DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId) ) {
				    				String stopArrivalTime = scheduleObj.getString("t");
					    			int stopSeq = scheduleObj.getInt("s");
					    			String stopName = scheduleObj.getString("n");
					    			try {
					    				String stopNameHint = String.format("%03d", stopSeq) + "@@" + stopName;
						    			result.put(stopNameHint, stopArrivalTime);
						    			continue;
					    			} catch (Exception e) {
					    			}
				    			}
			    			} catch (Exception e) {
			    			}
			    			String stopArrivalTime = scheduleObj.getString("t");
			    			if ( scheduleObj.has("i") ) {
			    				String plateNum = scheduleObj.getString("i");
			    				getFirstTime.add(plateNum + "@" + stopArrivalTime);
			    				if ( result.get(plateNum) != null ) {
			    					plateNum += "_1";
			    				}
				    			result.put(plateNum, stopArrivalTime);
			    			}
				    	}
			    	}
				}
				showStopArrivalTime(mRouteId, mDirection, mArrivalTime, result, getFirstTime, mShowDepartureSchedule);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class loadMRTFareInfoTask extends AsyncTask<String, Void, HashMap<String, ArrayList<String>>> {
		String mRouteId;
		String mStopName;
		int mPosition;
		
		public loadMRTFareInfoTask(String routeId, String stopName, int position) {
			mRouteId = routeId;
			mStopName = stopName;
			mPosition = position;
		}
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		protected HashMap<String, ArrayList<String>> doInBackground(String... params) {
			try {
				String searchStopName = mStopName;
				if ( Config.isGetOnOffFareCity(mRouteId) ) {
					String stopNameSplit[] = searchStopName.split(":");
					return BusQueryFacade.getCityBusFare(mRouteId, stopNameSplit[0], stopNameSplit[1], mLanguage);
				}else if ( mRouteId.startsWith("smr") ) {
					// the stop name is used as given
				} else if ( Config.isIntercityFareCity(mRouteId) ) {
					searchStopName = findStopNameSrcByStopName(mRouteId, mStopName);
					if ( searchStopName == null ) {
						searchStopName = mStopName;
					}
				} else if ( !mRouteId.startsWith("hk") ) {
					String stopNameSplit[] = mStopName.split(" ");
					if ( stopNameSplit.length == 2 ) 
						searchStopName = stopNameSplit[1];
				}else {
					String stopNameSplit[] = mStopName.split(" : ");
					if ( stopNameSplit.length == 2 ) {
						searchStopName = stopNameSplit[1];
						int stopSeq = Integer.parseInt(stopNameSplit[0].trim());
						String replaceStopName = findStopNameSrcBySeq(mRouteId, stopSeq);
						if ( replaceStopName != null ) {
							searchStopName = replaceStopName;
						}
					}
				}
				return BusQueryFacade.getMRTFare(mRouteId.substring(0, 3), searchStopName, mRouteId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(HashMap<String, ArrayList<String>> fareInfo) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			try {
				showMRTFareInfoDetail(mRouteId, mStopName, fareInfo, mPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private class loadCarInfoTask extends AsyncTask<String, Void, JSONObject> {
		String mRouteId;
		String mPlateNum;
		String clickedStopId;
		int mDateIndex;
		
		public loadCarInfoTask(String routeId, String plateNum, int dateIndex, HashMap<String, Integer> stopTravelTime, String clickedStopId) {
			mPlateNum = plateNum;
			mRouteId = routeId;
			mDateIndex = dateIndex;
			this.clickedStopId = clickedStopId;
		}
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		protected JSONObject doInBackground(String... params) {
			try {
				if ( mRouteId.startsWith("ttc") || mRouteId.startsWith("edb") || PrepareDataHelper.isSupportTripTravelTime(mRouteId) || mRouteId.startsWith("lon")) {
					String strJSON = "{\"l\":[],\"n\":0,\"p\":\"" + mPlateNum + "\"" + ",\"car\":[]}";
					
					mStopTravelTime = getVehicleStopIdArrivalTime(mRouteId, mPlateNum);
					if ( mStopTravelTime == null ) {
						JSONArray data = new JSONArray();
						if ( mRouteId.startsWith("edb") )
							data = BusQueryFacade.getBusSchedule2(new String[] {mRouteId}, true);
						else
							data = BusQueryFacade.getBusSchedule2(new String[] {mRouteId});
						mStopTravelTime = RouteStopActivity.setTravelTime(fullStopInfoList, data, null);
					}
					if(Config.bEnableGTFSCarLog)
						return mFirstCarInfo != null?BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId, mFirstCarInfo):BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId);
					else
						return new JSONObject(strJSON);
				}else {
					//wait mStopTravelTime not null
					int totalTime = 0;
					while( true ) {
						boolean bWait = true;
						try {
							synchronized(objTravelTime) {
								if ( mStopTravelTime != null ) {
									bWait = false;
								}
							}
						}catch(Exception e ) {
							break;
						}
						if ( bWait && totalTime <= 2000 ) {
							try {
								Thread.sleep(100);
								totalTime += 100;
							}catch(Exception e) {
								break;
							}
						}else
							break;
					}
					return mFirstCarInfo != null?BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId, mFirstCarInfo):BusQueryFacade.getCarInfo(mRouteId, mPlateNum, mDateIndex, Config.pName, clickedStopId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(JSONObject carInfo) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			try {
				showCarInfo(mRouteId, mPlateNum, carInfo, mDateIndex, mStopTravelTime, clickedStopId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private class loadPlateNumInfoTask extends AsyncTask<String, Void, HashMap<String, HashMap<String, ArrayList<String>>>> {
		String mRouteId;
		String mDate;
		
		public loadPlateNumInfoTask(String routeId, String date) {
			mRouteId = routeId;
			mDate = date;
		}
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		protected HashMap<String, HashMap<String, ArrayList<String>>> doInBackground(String... params) {
			try {
				return BusQueryFacade.getCarLog(mRouteId, mDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		protected void onPostExecute(HashMap<String, HashMap<String, ArrayList<String>>> result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			try {
				showCarLog(mRouteId, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	private class loadStopArrivalTimeTask extends AsyncTask<String, Void, ArrayList<String>> {
		String mRouteId;
		String mStopId;
		String mDate;
		
		public loadStopArrivalTimeTask(String routeId, String stopId, String date) {
			mRouteId = routeId;
			mStopId = stopId;
			mDate = date;
		}
		
		@Override
		protected void onPreExecute() {
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		protected ArrayList<String> doInBackground(String... params) {
			try {
				return BusQueryFacade.getCarLogByStopId(mRouteId, mStopId, mDate, mContext.getPackageName());
			} catch (Exception e) {
			}
			
			return null;
		}
		
		protected void onPostExecute(ArrayList<String> result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
				if ( adaptorStopArrivalTimeList != null ) {
					if ( result == null )
						result = new ArrayList<String>();
					if ( result.size() > 0 ) {
						tvBottomHint.setText(Translation.translation(mLanguage, "點到站時間，看整趟行程和行車時間", "Click arrival time for showing trips."));
						tvBottomHint.setGravity(Gravity.RIGHT);						
					}
					adaptorStopArrivalTimeList.setData(result);
					adaptorStopArrivalTimeList.notifyDataSetChanged();
				}
			} catch (Exception e) {}
		}
	}
	
	private class DownloadHKRealtimeTask extends AsyncTask<Void, Void, String> {
		StopInfo mStopInfo;
		Button mClickedButton;
		ViewHolder mViewHolder;
		@Override
		protected void onPreExecute() {
			mDownloadingHkRealtime = true;
			barProgressDialog = ProgressDialog.show(mContext, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
		
		public DownloadHKRealtimeTask(ViewHolder viewHolder, Button clickedButton, StopInfo stopInfo) {
			mStopInfo = stopInfo;
			mClickedButton = clickedButton;
			mViewHolder = viewHolder;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				return getEstimateTimeString(mStopInfo, mLanguage, true, pureCTB);
			}catch(Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				if(barProgressDialog != null && barProgressDialog.isShowing()){
					barProgressDialog.dismiss();
				}
			} catch (Exception e) {}
			try {
				if ( mViewHolder != null ) {
					clickStop(mViewHolder, mStopInfo, result);
				}else
					mClickedButton.setText(Html.fromHtml(result));
				mDownloadingHkRealtime = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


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

					String tk = PrepareDataHelper.getTK();
					result = BusQueryFacade.downloadHostMonsterInfo(BusQueryFacade.dec(BusQueryFacade.getSvr()
							+ PrepareDataHelper.getValue1(testdb) + "zz*getBusFrequency2"
							+ PrepareDataHelper.getValue2("o") + "?" + "routeid="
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

						mStopSchedule = BusQueryFacade.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack,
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
