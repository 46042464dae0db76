package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.adaptor.SelectMusic;
import com.calretro.busquerysystematl.image.HorizontalListView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

import org.json.JSONArray;

public class RouteStopActivity extends FragmentActivity
{
	public static final int REQUEST_CODE_ARRIVALNOTIFICATION = 101;
	public static final int REQUEST_CODE_CARNOTIFICATION = 102;
	public static final int REQUEST_CODE_STOPARRIVALNOTIFICATION = 104;
	public static final int RESULT_VIEWSCHEDULE = 105;
	public static final int RESULT_SELECT_MUSIC = 107;


	TextView tvRouteStopDirection;

	int refreshTimerCount = 0;
	int refreshTimer;
	Timer timer1 = null;
	Timer timer2 = null;
	Timer timer3 = null;
	Timer timer4 = null;

	public ArrayList<StopInfo> stopInfoList;		//公車在該路線的站牌資訊
	public ArrayList<String> stopLocationId;		//公車在該路線的站牌號碼

	HorizontalScrollView mScrollEvent;

	Button btnRouteStopToDeparture;
	Button btnRouteStopToDestination;

	Button btnShowTravelTime;


	int paramStopInfoIndex = -1;
	StopInfo paramStopInfo = null;

	public boolean bFirstTime = true;
	int mGoBack = 0;
	AdaptorBusStop adapterNotHorizontal = null;

	HashMap<String, HashSet<String> > mBusNearStopInfo = new HashMap<String, HashSet<String>> ();
	HashMap<String, String> mBusFrequency = null;
	HashMap<String, String> mHasCarInfo = null;
	ImageView imgOpenStopScheduleHint;
	LinearLayout llRouteStopSchedule;
	TextView tvRouteStopSchedule;
	TextView tvRouteStopHorizontalBack;
	TextView tvRouteStopHorizontalFreqBack;
	TextView tvRouteStopHorizontalGo;
	String mHkSchedule = null;
	ArrayList<RouteFareBuffer> mRouteFareBuffer = null;

	boolean stopScheduleHintShowed = false;

	public class RouteFareBuffer		//a route section and its direction
	{
		public int start;
		public int end;
		public String goBack;
		public RouteFareBuffer(String goBack, int start, int end)
		{
			this.start = start;
			this.end = end;
			this.goBack = goBack;
		}
	}

	public double lag;
	public double log;
	HorizontalListView listview0;
	HorizontalListView listview1;
	ListView lv;
	public Activity mActivity;
	public Context mContext;
	String mRouteEvent;
	public String mRouteId;
	public RouteInfo mRouteInfo;
	public String mRouteName;
	HashSet<String> mSingleCycleRoute;
	View.OnClickListener clickBack;

    Menu mMenu;
	private String mStopId = null;
	private String mStopIdSrc = null;
	private boolean mHasNextBus = false;
    private boolean onCreateFlag = false;
	public boolean bScheduleSet = false;
	public String mStrEstimatedDepart = null;
	public HashMap<String, ArrayList<String>> allSchedule = null;
	public HashMap<String, ArrayList<String> > allVehicleInfo = null;
	public HashMap<String, String> hasArrivalTime = null;
	public HashMap<String, String>  hasStopSchedule = null;
	public HashMap<String, String>  hasRouteSchedule = null;
	public JSONArray mjArrRouteSchedule = null;
	public HashMap<String, String> mStaticSchedule = null;		//bus static schedule
	public HashMap<String, ArrayList<String>> mDirArrivalTime = null;

	public String mPreScheduleTimeStamp = "";		//record previous schedule time
	Object objSyncSchedule = new Object();

	public View clickStopDialogView = null;

	boolean bMapInitialized = false;
	boolean bHasBusSchedule = false;
	public String mNearStopLocationId = null;
	public String mHighlightStopLocationId = null;
	public boolean mBadNearStopInfo = false;

	public boolean bShowHorizontal = true;
	AdaptorBusStop adaptor0 = null;
	AdaptorBusStop adaptor1 = null;
	public boolean bLandScape = false;
	boolean bShowTravelTime = false;
	View.OnClickListener clickNextBus;
	View.OnClickListener clickToDestination;
	View.OnClickListener clickToDeparture;
	View.OnClickListener clickShowTravelTime;
	StopInfo mClickedStopInfo;		//to store the last clicked stop info;
	StopInfo mClickedTravelTimeStartStop0 = null;
	StopInfo mClickedTravelTimeStartStop1 = null;
	HashMap<String, Integer> mStopTravelTime = null;
	HashMap<String, String> mStopTravelTimeStartTime = new HashMap<String, String>();
	HashMap<String, Integer> mStopIdArrivalTime = new HashMap<String, Integer>();
	HashMap<String, String> mTripIdVehicle = new HashMap<String, String>();
	java.util.Date lastShowHorizontalAlertMessageTime = null;

	HashMap<String, String> mRouteTripTime = new HashMap<String, String>();
	String mRouteUrlLink = "";

	String stopScheduleTitle = "";
	boolean bFrequencyShowed = false;
	boolean isRealtimeHKRoute = false;

	AdapterView.OnItemClickListener lvclickStop;
	DialogInterface.OnDismissListener onAddFavoriteStopDismiss;

	String mLanguage;

	boolean bShowedOtherAlert = false;
	SelectMusic mSelectMusic;

	RadioGroup.OnCheckedChangeListener clickCTBKMB;

	public Handler refreshUpdateAdapterHandler;
	public Handler refreshMsgHandler;
	public Handler refreshHandler;
	public Handler refreshUpdateLastDepartHandler;

	WebViewClient wvClient;
	View dialogView;
	Dialog dialog;
	Dialog dialogHint;



	ProgressDialog barProgressDialog;

    public final int IPAGE;
    boolean bShowOneStopActivity;
    boolean bShowAppFunction;
    boolean bShowTrainActivity;
    Boolean bNetworkStatus;
    public String pureCTB;
    DialogInterface.OnDismissListener onDismissListenerChangeWidgetBackground;

    public HashMap<String, HashMap<Integer, String>> mFareSection = null;
	View.OnClickListener clickViewSchedule;
	boolean bShowedClickPlateNumHint = true;

    public String mNoCarInfoMsg = null;
	public String mShowRouteSchedule = null;
	public String mDirectlyShowPlateNum = null;

    public Object objFirstTime = new Object();

    public boolean bEnableDownloadDirectionCheck = true;

    Timer mGetBusLocationTimer = null;

    Integer miTimeZone = null;
    int mRingType = 0;

    String mSpecificPlateNum = null;

    String mSecondHighlightStopName = null;

    boolean mNYCStopIdArrivalTimeDownloaded = false;
    HashMap<String, HashMap<String, Integer> > mTripIdStopIdArrivalTime = null;
	
	
}
