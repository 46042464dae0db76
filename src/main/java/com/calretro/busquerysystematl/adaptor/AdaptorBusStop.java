package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.CarInfo;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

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
	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<StopInfo> fullStopInfoList;
	ArrayList<StopInfo> queuedStopInfoList = null;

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
	HashMap<String, ArrayList<String>> mAllSchedule = null;
	HashMap<String, ArrayList<String>> mAllVehicleInfo = null;
	HashMap<String, String> mDirHasArrivalTime = null;
	HashMap<String, String> mHasStopSchedule = null;
	HashMap<String, String> mHasCarInfo = null;
	ArrayList<String> mScheduleMsg = null;
	ArrayList<String> mFareInfoSrcList = null;
	String stopScheduleDate = "";
	EstimatedDepart mEstimatedDepart = null;
	boolean bShowEstimatedDepart = false;
	String mUsedGoBack = "";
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
	boolean mShowHorizontal = false;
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

	int minD1Seq = 1;
	int minD0Seq = 1;
	// lock for travel-time data
	Object objTravelTime = new Object();

	Integer[] customRouteColor = null;

	Button mBtnRealtimeSchedule = null;

	TextView mTvCustomTitle = null;

	boolean mDownloadingHkRealtime = false;

	HashMap<String, HashMap<Integer, String>> mFareSection = null;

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

	DialogInterface.OnDismissListener onAddFavoriteStopDismissListener;
	public final int IPAGE;

	AdapterView.OnItemClickListener lvClickStopList;
	AdapterView.OnItemClickListener lvClickStopArrivalTimeList;

	View.OnClickListener clickDirectionGo;
	View.OnClickListener clickDirectionBack;
	View.OnClickListener clickYesterdaySchedule;

	View.OnClickListener clickStopScheduleToday;
	View.OnClickListener clickStopScheduleYesterday;

	View.OnClickListener clickBack;
	View.OnClickListener clickRouteStopBike;
	View.OnClickListener clickRouteStopLuggage;
	View.OnClickListener clickRouteStopOtherBus;
	View.OnClickListener clickRouteStopSchedule;
	View.OnClickListener clickStopMap;
	View.OnClickListener clickStopStreetView;
	View.OnClickListener clickAddFavoriteStop;
	View.OnClickListener clickArrivalTime;
	View.OnClickListener clickPreYesterday;
	View.OnClickListener clickShowPlateNum;
	View.OnClickListener clickPlateNumMap;

	View.OnClickListener clickNearShop;
	DialogInterface.OnDismissListener onAddFavoriteStopDismiss;
	View.OnClickListener clickYesterday;
	DialogInterface.OnDismissListener clickStopDialogDismiss;
	View.OnClickListener clickStopSchedulePreYesterday;
	DialogInterface.OnDismissListener onClickCarInfoDismissListener;
	View.OnClickListener clickToday;
	View.OnClickListener clickPlateNum;
	View.OnClickListener clickPlateNumList;
	View.OnClickListener clickPickDate;
	private DatePickerDialog.OnDateSetListener datePickerListener;
	View.OnClickListener clickScheduleToday;
	View.OnClickListener clickScheduleTomorrow;
	GoogleMap.InfoWindowAdapter adapterInfoWindow;

	View.OnClickListener clickFareInfoGetOn;
	View.OnClickListener clickFareInfoGetOff;
	View.OnClickListener clickDirectionPlan;
	View.OnClickListener clickArrivalTimeListFour;
	View.OnClickListener clickStopArrivalTime;

	View.OnClickListener clickBusStopArrivalNotification;
	View.OnClickListener clickCarInfoTracking;
	AdapterView.OnItemClickListener lvclickCarInfoItem;

	ArrayList<StopInfo> mFareInfoStopInfoList = null;
	String mFareInfoGoBack = null;
	String mFareInfoFromStopId = null;
	String mFareInfoToStopId = null;

	AdaptorStopScheduleChoiceOne adaptorStopList = null;
	AdaptorStopScheduleChoiceOne adaptorStopArrivalTimeList = null;
	AdaptorArrivalNotification mAdaptorArrivalNotification;

	View.OnClickListener clickGetOffNotification;

	View.OnClickListener clickTrainTransfer;
	View.OnClickListener clickMap;
	View.OnClickListener clickBusSchedule;
	View.OnClickListener clickSortPlateNum;
	View.OnClickListener clickSortArrivalTime;

	View.OnClickListener clickHongKongRealtime;

	AdapterView.OnItemClickListener clickSelectPlateNum;
	AdapterView.OnItemClickListener clickCarLogItem;
	AdapterView.OnItemClickListener clickMoreCarLogDate;
	AdapterView.OnItemClickListener clickMoreStopLogDate;
	RadioGroup.OnCheckedChangeListener clickChangeFareInfoDirection;
	AdapterView.OnItemClickListener clickChangeFareInfoGetOn;
	AdapterView.OnItemClickListener clickChangeFareInfoGetOff;
	View.OnClickListener clickFareInfoStopName;
	AdapterView.OnItemClickListener clickChangeFareInfoStopName;
	View.OnClickListener clickFareInfoDstRoute;
	AdapterView.OnItemClickListener clickChangeFareInfoDstRoute;
	AdapterView.OnItemClickListener lvclickChangeFareInfoSrc;

	Dialog dialogPlateNumList;

	ArrayList<Integer> specificDateIndexList = new ArrayList<Integer>();

	String secondHighlightStopName = null;

}
