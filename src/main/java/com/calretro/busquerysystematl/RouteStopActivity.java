package com.calretro.busquerysystematl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.adaptor.SelectMusic;
import com.calretro.busquerysystematl.gps.GPSTracker;
import com.calretro.busquerysystematl.image.HorizontalListView;
import com.calretro.busquerysystematl.nearby.NearbyActivity;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;
import com.calretro.busquerysystematl.recentinfo.RecentMode;
import com.calretro.busquerysystematl.recentinfo.RecentMusic;
import com.calretro.busquerysystematl.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystematl.recentinfo.RecentStyle;
import com.calretro.busquerysystematl.service.BusArrivalNotification;
import com.calretro.busquerysystematl.traininfo.TrainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopActivity extends FragmentActivity
{
	/**
	 * Request codes for startActivityForResult. onActivityResult compares against these same
	 * literal values.
	 */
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
	int mGoBack = 0; //0 = go ;1 = back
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

	/**
	 * One fare section of a route: direction code and the start and end numbers parsed by
	 * extractFareBufferInfo.
	 */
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
	// 單循環發車的方向（去回程代碼）
	HashSet<String> mSingleCycleRoute = new HashSet<>();
	View.OnClickListener clickBack = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			dialog.dismiss();
		}
	};

    Menu mMenu;
	private String mStopId = null; //in order to redraw the blink stop
	private String mStopIdSrc = null;
	private boolean mHasNextBus = false;
    private boolean onCreateFlag = false;
	public boolean bScheduleSet = false;
	public String mStrEstimatedDepart = null;
	public HashMap<String, ArrayList<String>> allSchedule = null;
	public HashMap<String, ArrayList<String> > allVehicleInfo = null;
	public HashMap<String, String> hasArrivalTime = null; // 0: is frequency,
															// 1: is
															// departure
															// time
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

	public boolean bShowHorizontal = true; // 橫向(true) or 直向(false)
	AdaptorBusStop adaptor0 = null;
	AdaptorBusStop adaptor1 = null;
	public boolean bLandScape = false;
	boolean bShowTravelTime = false;
	View.OnClickListener clickNextBus = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				//Write to setting
				if (RecentShowNextBus.bShowNextBus())
				{
					//Turn off
					RecentShowNextBus.writeRecentShowNextBus("0");
				} else
				{
					//Turn on
					RecentShowNextBus.writeRecentShowNextBus("1");
				}
				// The setting is written first, so the button icon and the adapter below read the
				// new value.
				showNextBusButton();
				//Update display
				if (adapterNotHorizontal != null)
				{
					adapterNotHorizontal.updateShowNextBusFlag();
					adapterNotHorizontal.notifyDataSetChanged();
				}
			} catch (Exception e)
			{
			}
		}
	};
	View.OnClickListener clickToDestination = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Queue the new direction's downloads before redrawing. bScheduleSet is cleared so
			// showBusFrequency pushes the schedule again for this direction.
			mGoBack = 0;
			addToDownloadQueueWithDirection();
			bScheduleSet = false;
			showRouteStop(mGoBack, false);

		}
	};
	View.OnClickListener clickToDeparture = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mGoBack = 1;
			addToDownloadQueueWithDirection();
			bScheduleSet = false;
			showRouteStop(mGoBack, false);
		}
	};
	View.OnClickListener clickShowTravelTime = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The flag changes first so the hint and the redraw both see the new mode.
			bShowTravelTime = !bShowTravelTime;
			showTravelTimeAlertMessage();
			refresh();
		}
	};
	StopInfo mClickedStopInfo;		//to store the last clicked stop info;
	StopInfo mClickedTravelTimeStartStop0 = null;
	StopInfo mClickedTravelTimeStartStop1 = null;
	HashMap<String, Integer> mStopTravelTime = null;
	HashMap<String, String> mStopTravelTimeStartTime = new HashMap<String, String>();
	HashMap<String, Integer> mStopIdArrivalTime = new HashMap<String, Integer>();
	HashMap<String, String> mTripIdVehicle = new HashMap<String, String>();
	java.util.Date lastShowHorizontalAlertMessageTime = null;

	HashMap<String, String> mRouteTripTime = new HashMap<String, String>();
    //Save route website url
	String mRouteUrlLink = "";

	String stopScheduleTitle = "";
	boolean bFrequencyShowed = false;
	boolean isRealtimeHKRoute = false;

	AdapterView.OnItemClickListener lvclickStop = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
		{
			StopInfo s = (StopInfo) parent.getItemAtPosition(position);
			AdaptorBusStop adaptor = null;
			if (bShowHorizontal)
			{
				if ((HorizontalListView) parent == listview0)
				{
					adaptor = adaptor0;
				} else
				{
					adaptor = adaptor1;
				}
				try
				{
					// While travel time is shown, tapping a stop only sets it as the travel-time
					// start for its direction and redraws. The normal stop actions below are
					// skipped.
					if (bShowTravelTime)
					{
						setTravelTimeStartStop(mjArrRouteSchedule, s);
						mStopTravelTime = setTravelTime(stopInfoList, mjArrRouteSchedule, mStopTravelTimeStartTime);
						if (adaptor0 != null)
						{
							adaptor0.setStopTravelTime(mStopTravelTime);
						}
						if (adaptor1 != null)
						{
							adaptor1.setStopTravelTime(mStopTravelTime);
						}
						refresh();
						return;
					}
				} catch (Exception e)
				{
				}
			} else
			{
				adaptor = adapterNotHorizontal;
			}
			// "OPERATOR" rows are not stops. stopLocationId carries a web address and goBack
			// carries a search phrase.
			if (s.routeId.equals("OPERATOR"))
			{
				String url = s.stopLocationId;
				//No link: search the web instead
				if (url.isEmpty() && !s.goBack.isEmpty())
				{
					// An empty address with a non-empty phrase starts a web search for the phrase.
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY, s.goBack); // query contains search string
					startActivity(intent);
				}
				if (!url.isEmpty())
				{
					Intent webIntent1 = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					webIntent1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(webIntent1);
				}

				return;
			}
			if (s.routeId.equals("ROUTEEVENT"))
			{
				try
				{
					String eventInfo = mRouteEvent.replace("(Click Here for Details)", "");
					// Line breaks are removed first because "." in the pattern below does not
					// match a newline. An entry split across lines would otherwise stay
					// unconverted.
					eventInfo = eventInfo.replace("\r\n", "");
					eventInfo = eventInfo.replace("\n", "");
					// Turns each marked entry into a link: "●</font> <big>T</big><!--U--><!--D-->"
					// becomes a link T pointing to U, followed by a line break and D.
					eventInfo = eventInfo.replaceAll("●</font> <big>(.*?)</big><!--(.*?)--><!--(.*?)-->", "●</font> <big><a href=\"$2\">$1</a></big><br>$3");

					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
					Intent schedule = new Intent(mContext, BusScheduleActivity.class);
					schedule.putExtra("ROUTEID", mRouteId);
					schedule.putExtra("RouteName", routeInfo.name + " Service Alerts");
					schedule.putExtra("address", "NOTITLE");
					schedule.putExtra("query", "<!DOCTYPE html><html><head><style></style></head><body>" + eventInfo + "</body></html>");
					schedule.putExtra("Language", mLanguage);

					mActivity.startActivity(schedule);
				} catch (Exception e)
				{ //If something wrong,do nothing
				}
				return;
			}
			if (s.routeId.equals("DRIVINGLOG"))
			{
				if (adaptor != null)
				try
				{
					Date date = new Date();
					// Current hour and minute, zero padded, e.g. 7:05 gives "07:05".
					String time = String.format("%02d:%02d", date.getHours(), date.getMinutes());
					adaptor.showHistoryDrivingLog(mRouteId, "" + mGoBack, time);
				} catch (Exception e)
				{
				}
				return;
			}

			// These route groups open the live status inside the vertical row. In the horizontal
			// view the tap does nothing.
			if (adaptor != null && s != null && (
					PrepareDataHelper.isNYCGroupCity(s.routeId)
							|| s.routeId.startsWith("bru")
							|| DownloadEstimateTime.isHKGroupCity(s.routeId)
							|| DownloadEstimateTime.isCTAGroupCity(s.routeId)
							|| DownloadEstimateTime.isOCTGroupCity(s.routeId)
							|| s.routeId.startsWith("bar")
							|| s.routeId.startsWith("ire")
							|| s.routeId.startsWith("wil")
							|| s.routeId.startsWith("lot"))
			)
			{
				if (adaptor == adapterNotHorizontal)
				{
					adaptor.enableDownloadNYCBusStatus((AdaptorBusStop.ViewHolder) itemView.getTag());
				}
			} else
			{
				// 9999 is only produced by the delayed auto-click in showBusFrequency. It opens
				// the timetable for the shown direction if that direction has a stop schedule.
				if (id == 9999)
				{
					if (adaptor == adapterNotHorizontal && hasStopSchedule!=null &&
							hasStopSchedule.containsKey(""+mGoBack))
					{
						adaptor.enableDownloadLondonBusStatus((AdaptorBusStop.ViewHolder) itemView.getTag(), 0);
					}
				} else
				{
					clickStop(adaptor, itemView, s);
				}
			}
		}
	};
	DialogInterface.OnDismissListener onAddFavoriteStopDismiss = new DialogInterface.OnDismissListener()
	{
		public void onDismiss(DialogInterface dialog)
		{
			try
			{
				AdaptorBusStop adaptor = chooseAdaptor();
				//Update Favorite
				adaptor.readFavoriteStop();
				adaptor.notifyDataSetChanged();
			} catch (Exception e)
			{
			}
		}
	};

	String mLanguage;

	boolean bShowedOtherAlert = false;
	SelectMusic mSelectMusic;

	RadioGroup.OnCheckedChangeListener clickCTBKMB = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			try
			{
				String kmbRouteId = (String) ReadBusInfoDB.londonLaptIdStopId.get("c2k" + mRouteId);
				String ctbRouteId = (String) ReadBusInfoDB.londonLaptIdStopId.get("k2c" + mRouteId);
				String pureCtbFlag;
				// "c2k"+id and "k2c"+id give the paired route ids. If the chosen button has no
				// pair, mRouteId stays as it is.
				if (checkedId == R.id.rbctb && ctbRouteId != null)
				{
					mRouteId = ctbRouteId;
					pureCtbFlag = null;
				} else if (checkedId == R.id.rbkmb && kmbRouteId != null)
				{
					mRouteId = kmbRouteId;
					pureCtbFlag = null;
				} else if (checkedId == R.id.rbpurectb)
				{
					if (ctbRouteId != null)
					{
						mRouteId = ctbRouteId;
					}
					pureCtbFlag = "1";
				} else
				{
					pureCtbFlag = null;
				}
				//Restart this activity with the selected route
				finish();
				// The activity is restarted rather than redrawn, so every timer, adapter and
				// download is rebuilt for the new route id.
				Intent intent = new Intent(mContext, RouteStopActivity.class);
				intent.putExtra("RouteID", mRouteId);
				intent.putExtra("Lagitude", MainActivity.latitude);
				intent.putExtra("Logitude", MainActivity.longitude);
				// Without this extra, initialFunction would run autoConvertToCTBRouteId and could
				// switch the chosen route straight back.
				intent.putExtra("noconvertctbkmb", "1");
				if (pureCtbFlag != null)
				{
					intent.putExtra("purectb", pureCtbFlag);
				}
				intent.putExtra("Language", mLanguage);
				startActivity(intent);
			} catch (Exception e)
			{
			}
		}
	};

    /*****************************************/
    //Handle refresh stop info
	public Handler refreshUpdateAdapterHandler = new Handler() //update directly
	{
		@Override
		public void handleMessage(Message msg)
		{
			updateCarPosition();
		}
	};
	public Handler refreshMsgHandler = new Handler() //update directly
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				TextView tvUpdateMsg;
				tvUpdateMsg = (TextView) findViewById(R.id.tvRouteStopUpdateMsg);
				if (tvUpdateMsg == null)
					return;
				// timer2 fires every 500 ms. refreshTimerCount alternates 0/1, so the countdown
				// drops once per two ticks, i.e. once a second.
				tvUpdateMsg.setText(Translation.translation(mLanguage, "下次更新:","Refresh in ") + refreshTimer + Translation.translation("秒"));

				if (refreshTimer > 0 && refreshTimerCount == 0)
					refreshTimer--;
				refreshTimerCount++;
				boolean bFirstTimeTemp;
				synchronized (objFirstTime)
				{
					bFirstTimeTemp = bFirstTime;
				}
				// Wraps the tick counter so only every second message decrements refreshTimer.
				if (refreshTimerCount == 2)
					refreshTimerCount = 0;

				//No refresh checking for these routes and cities
				if (
						(mRouteId.startsWith("lot") ||
								PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0)) ||
								Config.cityId.get(0).equals("bru") ||
								DownloadEstimateTime.isHKGroupCity(mRouteId)||
								DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
								DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
								mRouteId.startsWith("bar") ||
								Config.cityId.get(0).equals("ire") ||
								Config.cityId.get(0).equals("wil")
						) == false)
				{
					// The listed route groups and cities get no extra refreshes from this tick.
					// For the rest, refresh() runs on every tick while the download is incomplete,
					// plus once more after it completes.
					if ((Config.bAllowSGShowAllRouteStops && Config.cityId.get(0).equals("sin")) ||
							Config.cityId.get(0).equals("ptl")
							)
					{
						// In the vertical list only the shown direction is queued, so only its
						// stops are checked for completeness.
						if (bEnableDownloadDirectionCheck &&
								DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId) &&
								!bShowHorizontal)
						{
							//Check download of the current direction only
							if (!Config.getDownloadComplete(ShowDetailInfo.filterStopInfoListByDirection(stopInfoList, "" + mGoBack)))
							{
								refresh();
							} else
							{
								// bFirstTime is read under objFirstTime. After the one extra
								// refresh it is cleared, which stops further ticks from
								// refreshing.
								if (bFirstTimeTemp == true)
								{
									refresh();
									synchronized (objFirstTime)
									{
										bFirstTime = false;
									}
								}
							}
						} else
						{
							if (!Config.getDownloadComplete(stopInfoList))
							{
								refresh();
							} else
							{
								//Run 1 more time if download complete.
								if (bFirstTimeTemp == true)
								{
									refresh();
									synchronized (objFirstTime)
									{
										bFirstTime = false;
									}
								}
							}
						}
					} else if (Config.bAllowSGShowAllRouteStops == false && mRouteId.startsWith("sin")
							|| mRouteId.startsWith("hk"))
					{
						// The condition above parses as (flag off and "sin") or "hk", so every
						// "hk" route reaches this branch whatever the flag.
						if (PrepareDataFacade.isHKRealtimeWholeRoute(mRouteId))
						{
							if (!Config.getDownloadComplete(mRouteId + "&ALL&ALL"))
							{
								refresh();
							} else
							{
								//Run 1 more time if download complete.
								if (bFirstTimeTemp == true)
								{
									refresh();
									synchronized (objFirstTime)
									{
										bFirstTime = false;
									}
								}
							}
						} else
						{
							// Non-whole-route entries refresh on each tick only until
							// showBusFrequency has had frequency data.
							if (bFrequencyShowed == false)
							{
								refresh();
								synchronized (objFirstTime)
								{
									bFirstTime = false;
								}
							}
						}
					} else
					{
						if (!Config.getDownloadComplete(mRouteId))
						{
							refresh();
						} else
						{
							//Run 1 more time if download complete.
							if (bFirstTimeTemp == true)
							{
								refresh();
								synchronized (objFirstTime)
								{
									bFirstTime = false;
								}
							}
						}
					}
				}
			} catch (Exception e)
			{
			}
		}
	};
	public Handler refreshHandler = new Handler() //run in main thread
	{
		@Override
		public void handleMessage(Message msg)
		{
			refresh();
			// Restarts the on-screen countdown after each periodic refresh.
			refreshTimer = Config.RefreshTime;
		}
	};
	public Handler refreshUpdateLastDepartHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			updateLastDepartInfo();
		}
	};

	WebViewClient wvClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
	};
	View dialogView;
	Dialog dialog;
	Dialog dialogHint;



	ProgressDialog barProgressDialog;

	public final int IPAGE = 14;
    boolean bShowOneStopActivity;
    boolean bShowAppFunction;
    boolean bShowTrainActivity;
    Boolean bNetworkStatus;
    public String pureCTB;
	DialogInterface.OnDismissListener onDismissListenerChangeWidgetBackground = new DialogInterface.OnDismissListener()
	{
		public void onDismiss(DialogInterface dialog)
		{
			try
			{
				FavoriteStop.updateFavoriteStopWidget(mContext);
				finish();
			} catch (Exception e)
			{
			}
		}
	};

    //Save route fare secton info
    public HashMap<String, HashMap<Integer, String>> mFareSection = null;
	View.OnClickListener clickViewSchedule = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			clickViewScheduleInside(0);
		}
	};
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
	// trip id -> (stop id -> arrival time)
    HashMap<String, HashMap<String, Integer> > mTripIdStopIdArrivalTime = null;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		onCreateFlag = true;
		paramStopInfoIndex = -1;
		paramStopInfo = null;
		Intent intent = getIntent();
		try
		{
			//==Stop music service
			if (intent.getStringExtra("STOPMUSIC") != null)
			{
				BusArrivalNotification.stopMusic();
			}
		} catch (Exception e)
		{
		}
		mContext = this;
		mActivity = this;

		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null)
			mLanguage = "Zh_tw";
		// With the route database loaded, setup runs at once. Otherwise initialTask loads it in
		// the background and then calls initialFunction.
		if (ReadBusInfoDB.bInitialized && ReadBusInfoDB.allRouteIdList.size() != 0)
		{
			initialFunction(intent);
		} else
		{
			ShowDetailInfo.readPreConfigAll(this);
			mRouteId = intent.getStringExtra("RouteID");
			// mRouteId is set before the task so code running before setup finishes sees the
			// route.
			initialTask it = new initialTask(this, this, intent, mLanguage);
			it.execute();
		}

	}
	
    private class ProcessBusEstimateDepartTimeTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return getEstimatedDepartInfo(mRouteId);
		}
	
		@Override
		protected void onPostExecute(final String result) {
			mStrEstimatedDepart = result;
			updateLastDepartInfo();
		}
    }
	
    public void initialFunction(Intent intent) {
        try {
            bShowOneStopActivity = false;
            bShowAppFunction = false;
            bShowTrainActivity = false;
			mRouteEvent = "";
            // A "StopName" extra only opens the one-stop screen. The flag makes onResume close
            // this activity when the user returns.
            String strStopSrc = intent.getStringExtra("StopName");
            if(strStopSrc != null) {
                String strStopName = strStopSrc;
                lag = intent.getDoubleExtra("Lagitude", 0.0);
                log = intent.getDoubleExtra("Logitude", 0.0);

                showOneStopActivity(this, strStopName, lag, log, null);
                bShowOneStopActivity = true;
                return;
            }

            String strShowAppFunc = intent.getStringExtra("SHOWAPPFUNCTION");
            if(strShowAppFunc != null) {
                showAppFunctionActivity(intent, strShowAppFunc);
                bShowAppFunction = true;
                return;
            }

            String strTrainString = intent.getStringExtra("SHOWTRAINSTRING");
            if(strTrainString != null) {
                showTrainActivity(strTrainString);
                bShowTrainActivity = true;
                return;
            }

            bShowHorizontal = RecentFontSize.getHorizontalFlag();
            RecentCustomRouteColor.readRouteColor();
            RecentCustomRouteAlias.readRouteAlias();
            
            mRouteId = intent.getStringExtra("RouteID");

            String strNoConvertKey = intent.getStringExtra("noconvertctbkmb");
            // Auto-conversion runs only when the activity was not started from the radio buttons,
            // which always pass "noconvertctbkmb".
            if(strNoConvertKey == null)
            {
                autoConvertToCTBRouteId();
            }

            pureCTB = intent.getStringExtra("purectb");

            int currentSelectedIndex = RecentFontSize.getFontIndex();
            mNYCStopIdArrivalTimeDownloaded = false;
            mTripIdStopIdArrivalTime = null;

            mSingleCycleRoute = new HashSet<String>();

            PrepareDataFacade.setDataTimeOffset();
            // mRouteId is dereferenced from here on. A missing RouteID extra throws, and the outer
            // catch abandons the rest of setup.
            if(mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops) {
                bEnableDownloadDirectionCheck = false;
            }

            RecentFontSize.applyCustomColor(this, RecentFontSize.customIndex);
            String horizontalDirection = null;
            try {
                boolean bSupportHorizontal = true;
                if(mRouteId != null) {
                    bSupportHorizontal = RecentFontSize.isSupportedRouteId(currentSelectedIndex, mRouteId);
                }

                if(bShowHorizontal && !bSupportHorizontal) {
                    bShowHorizontal = false;
                }

                // Mode 38 holds the user's horizontal-display answer. "sin" routes without the
                // all-stops setting force vertical, answer "0".
                horizontalDirection = RecentFilterNearStopHint.readRecentMode(38);

                if(mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops) {
                    bShowHorizontal = false;
                    horizontalDirection = "0";
                }

                try {
                    BusQueryFacade.setRouteInfo(getPackageName(), 1);
                } catch (Exception e) {
                }
                bLandScape = false;
                if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    bLandScape= true;
                }
                // Rotation is unlocked only when the user allowed horizontal display for a
                // supported route.
                if(RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && horizontalDirection.equals("1")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
                // In landscape, an allowed route switches to the two-direction layout even if the
                // saved style is vertical.
                if(bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && horizontalDirection.equals("1")) {
                    bShowHorizontal = true;
                }


                BusQueryFacade.setRouteCode(Config.getRouteCode());
            } catch (Exception e1) {

            }
            if(bShowHorizontal) {
                setContentView(R.layout.activity_routestop_horizontal);
            } else {
                setContentView(R.layout.activity_route_stop);
            }

            getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
            getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            getActionBar().setDisplayHomeAsUpEnabled(true);

            try {
                showCTBKMBRouteButton();

				LinearLayout ll = (LinearLayout)findViewById(R.id.llRouteStopScheduleRoot);
                // Landscape line view hides the title area and the action bar
				if(bLandScape && (horizontalDirection == null || horizontalDirection.equals("1")))
                {
                    // The landscape line view hides the title area and action bar to leave room
                    // for both directions.
                    ll.setVisibility(View.GONE);
                    getActionBar().hide();
                }
				else
				{
					ll.setBackgroundColor(RecentStyle.readColor("routestoptitlebackground", "#66aecc"));
				}
			} catch (Exception ignored) {
			}

            if(bShowHorizontal) {
    			listview0 = (HorizontalListView)findViewById(R.id.lvRouteStopHorizontal0);
    			listview1 = (HorizontalListView)findViewById(R.id.lvRouteStopHorizontal1);
                tvRouteStopHorizontalGo = (TextView)findViewById(R.id.tvRouteStopHorizontalGo);
    			tvRouteStopHorizontalBack = (TextView)findViewById(R.id.tvRouteStopHorizontalBack);
    			tvRouteStopHorizontalFreqBack = (TextView)findViewById(R.id.tvRouteStopHorizontalFreqBack);
    			tvRouteStopDirection = (TextView)findViewById(R.id.tvRouteStopDirection);
    			tvRouteStopDirection.setVisibility(View.GONE);

    			llRouteStopSchedule = (LinearLayout)findViewById(R.id.layoutRouteStopSchedule);
                llRouteStopSchedule.setVisibility(View.GONE);
                tvRouteStopSchedule = (TextView)findViewById(R.id.tvRouteStopSchedule);
                tvRouteStopHorizontalFreqBack.setVisibility(View.GONE);
        		btnShowTravelTime = (Button)findViewById(R.id.btnRouteStopShowTravelTime);
        		btnShowTravelTime.setOnClickListener(clickShowTravelTime);
                btnShowTravelTime.setVisibility(View.GONE);
                try {
                    if (Config.bDefaultShowRouteSchedule) {
                        llRouteStopSchedule.setVisibility(View.VISIBLE);
                        tvRouteStopSchedule.setVisibility(View.VISIBLE);
                        tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢各站預訂時刻表及大約行車時間", "View Timetable and Travel Time"));

                        tvRouteStopDirection.setVisibility(View.VISIBLE);
                        tvRouteStopDirection.setText(Translation.translation(mLanguage, "今日首班00:00/末班00:00 下一班00:00發車", "FirstBus:00:00/LastBus:00:00 NextBus:00:00"));
                    }
                } catch (Exception e) {
                }
            } else {

                imgOpenStopScheduleHint = (ImageView)findViewById(R.id.imgOpenStopScheduleHint);

                btnRouteStopToDestination = (Button)findViewById(R.id.btnRouteStopToDestination);
    			btnRouteStopToDestination.setOnClickListener(clickToDestination);

    			btnRouteStopToDeparture = (Button)findViewById(R.id.btnRouteStopToDeparture);
    			btnRouteStopToDeparture.setOnClickListener(clickToDeparture);

                RecentStyle.updateBlueButtonBackground(this, new Button[] {btnRouteStopToDestination, btnRouteStopToDeparture});
                
            	tvRouteStopDirection = (TextView)findViewById(R.id.tvRouteStopDirection);
                tvRouteStopDirection.setVisibility(View.GONE);

                llRouteStopSchedule = (LinearLayout)findViewById(R.id.layoutRouteStopSchedule);
                llRouteStopSchedule.setVisibility(View.GONE);
                tvRouteStopSchedule = (TextView)findViewById(R.id.tvRouteStopSchedule);
                if (Config.bDefaultShowRouteSchedule) {
                    llRouteStopSchedule.setVisibility(View.VISIBLE);
                    tvRouteStopSchedule.setVisibility(View.VISIBLE);
                    tvRouteStopSchedule.setText(Translation.translation(mLanguage, "查詢各站預訂時刻表及大約行車時間", "View Timetable and Travel Time"));

                    tvRouteStopDirection.setVisibility(View.VISIBLE);
                    tvRouteStopDirection.setText(Translation.translation(mLanguage, "今日首班00:00/末班00:00 下一班00:00發車", "FirstBus:00:00/LastBus:00:00 NextBus:00:00"));
                }

        		lv = (ListView) findViewById(R.id.lvRouteStopDetaiInfo);
            }

            try {
                tvRouteStopDirection.setTextColor(RecentStyle.readColor("routestoptitlecolor", "#ffffff"));
            }catch(Exception e) {}

            // The intent is parsed for BusLocation extras the same way as a later onNewIntent.
            onNewIntent(intent);
            mHighlightStopLocationId = intent.getStringExtra("HIGHLIGHTSTOPLO");
            mSecondHighlightStopName = intent.getStringExtra("SecondHighlighStop");

            mStopIdSrc = mStopId = intent.getStringExtra("StopID");
            lag = intent.getDoubleExtra("Lagitude", 0.0);
            log = intent.getDoubleExtra("Logitude", 0.0);
            mGoBack = intent.getIntExtra("GoBack", 0);
            mSpecificPlateNum = intent.getStringExtra("BusTracking");

            PrepareDataFacade.setHKRealtimeLanguage(mLanguage);

            try {
                PrepareDataHelper.setRouteFare(this.getResources().getString(R.string.banner_ad_unit_id));
            } catch (Exception e) {}


            // A null route id gets an empty list, so later size checks do not fail.
            if(mRouteId == null) {
                stopInfoList = new ArrayList<StopInfo>();
            } else {
                stopInfoList = Util.getRouteStopById(mRouteId);
            }

            mRouteName = "";
            if(stopInfoList != null && stopInfoList.size() > 0) {
                mRouteName = RecentCustomRouteAlias.routeName(stopInfoList.get(0).routeId);
            }

            bFirstTime = true;

            mShowRouteSchedule = intent.getStringExtra("ShowSchedule");
            // The vertical list of a by-direction route queues only one direction. Others queue
            // the whole route, or skip groups with their own downloads.
            if(bEnableDownloadDirectionCheck && DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId) && !bShowHorizontal) {

                // Download the other direction when the requested one has no stops
                int goBack = mGoBack;
                // If the requested direction has no stops, the other direction is queued instead.
                if(goBack == 0) {
                    if(ShowDetailInfo.getDirectionStops(mRouteId, "0") == 0){
                        goBack = 1;
                    }
                } else if(goBack == 1) {
                    if(ShowDetailInfo.getDirectionStops(mRouteId, "1") == 0){
                        goBack = 0;
                    }
                }
                ArrayList<StopInfo> routeIds = ShowDetailInfo.filterStopInfoListByDirection(stopInfoList, "" + goBack);
                Config.downloadEstimateTime.addRouteIdToQueue(routeIds);
            }
            else
            {
                if (PrepareDataFacade.isHKRealtimeWholeRoute(mRouteId)) {
                    HashSet<String> routeIds = new HashSet<>();
                    routeIds.add(mRouteId + "&ALL&ALL");
                    Config.downloadEstimateTime.addRouteIdToQueue(routeIds);
                } else {
                    if (Config.downloadEstimateTime != null && !mRouteId.startsWith("sin") && !mRouteId.startsWith("hk")
                            && !mRouteId.startsWith("bru")
                            && !PrepareDataHelper.isNYCGroupCity(mRouteId)
                            && !DownloadEstimateTime.isHKGroupCity(mRouteId)
                            && !DownloadEstimateTime.isCTAGroupCity(mRouteId)
                            && !DownloadEstimateTime.isOCTGroupCity(mRouteId)
                            && !mRouteId.startsWith("bar")
                            && !mRouteId.startsWith("wil")
                            && !mRouteId.startsWith("ire")
                            && !mRouteId.startsWith("lot")) {
                        Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
                    }
                }
            }

            resetStopInfoArrivalTime();
            setupTimerShowADS();

                bNetworkStatus = ShowDetailInfo.checkNetworkStatus(this);
                new ProcessBusFrequencyTask().execute();

            new ProcessBusEstimateDepartTimeTask().execute();
            if(mRouteId != null) {
                processBusNearStop(mRouteId);
            }

            String strRouteStopHint = "";
            if(bEnableDownloadDirectionCheck && !bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId)) {
                strRouteStopHint = Translation.translation(mLanguage, "手機轉橫向 可同時看雙向站牌  ", "Horizontally rotate phone to show bidirectional bus stops. ");
            }
            else if(bEnableDownloadDirectionCheck && bLandScape && RecentFontSize.isSupportedHorizontalRouteId(mRouteId)) {
            	strRouteStopHint = Translation.translation(mLanguage, "手機轉回直向 可回復原來顯示方式  ", "Vertically rotate phone to back to original displaying style. ");
            }

            // The rotation hint is dropped when the user has not allowed horizontal display.
            if(horizontalDirection == null || horizontalDirection.equals("0")) {
                strRouteStopHint = "";
            }

            TextView tvRouteStopHint = (TextView)findViewById(R.id.tvRouteStopHint);
            

            if(mRouteId != null && DownloadEstimateTime.isSupportedGFTSCity(mRouteId)) {
                tvRouteStopHint.setText(strRouteStopHint + Translation.translation(mLanguage
                        , "點選預估到站時間可查詢全部時刻表"
                                + nSpace(4)
                                + "點選站名可看公車站附近有哪些商店"
                                + nSpace(4)
                                + "長按站名可加入常用站牌"
                        , "Click on estimate time to display all stop schedule. Click on stop name for nearby POI search. Long click on stop name to add a favorite stop."));
                showClickStopScheduleHint();
            } else if(mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops) {
                tvRouteStopHint.setText(strRouteStopHint + Translation.translation(mLanguage, "本路線提供預估到站時間訊息 ", "This route provides arrival time prediction. ") + Translation.translation(mLanguage, "點選站名可看預估到站時間及公車站附近的資訊(公車轉乘/自行車租借/商店美食/...)", "Click stop name to view arrival prediction and explore nearby information(bus transfer/attractions/...)") + nSpace(5) + Translation.translation("長按站名可加入常用站牌"));
            } else if(PrepareDataFacade.isHKRealtimeRoute(mRouteId)) {
                isRealtimeHKRoute = true;
                showArrivalTimePredictionAlertMessage();
                tvRouteStopHint.setText(strRouteStopHint + Translation.translation(mLanguage, "本路線提供預估到站時間訊息 ", "This route provides arrival time prediction. ") + Translation.translation(mLanguage, "點選站名可看預估到站時間及公車站附近的資訊(公車轉乘/自行車租借/商店美食/...)", "Click stop name to view arrival prediction and explore nearby information(bus transfer/attractions/...)") + nSpace(5) + Translation.translation("長按站名可加入常用站牌"));
            } else {
                tvRouteStopHint.setText(strRouteStopHint + Translation.translation(mLanguage, "點選站名可看公車站附近的資訊(公車轉乘/自行車租借/商店美食/...)", "Click stop name to explore nearby information(bus transfer/attractions/...)") + nSpace(5) + Translation.translation("長按站名可加入常用站牌"));
            }

            HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.svRouteStopHint);
            scrollView.setVisibility(View.VISIBLE);
            showAnimation(tvRouteStopHint);

        	if(!bShowHorizontal) {
        		mScrollEvent = (HorizontalScrollView)findViewById(R.id.svRouteStopEvent);
        		mScrollEvent.setVisibility(View.GONE);
            }
			if(mRouteId != null) {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
				// A route's own colour replaces the default action bar colour.
				if(routeInfo != null && routeInfo.color != null && !routeInfo.color.isEmpty()) {
					getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(routeInfo.color)));
				}
			}
            // Any stored value in mode 7 means the plate-number hint was already shown.
            String showClickPlateNum = RecentFilterNearStopHint.readRecentMode(7);
            if(showClickPlateNum != null) {
                bShowedClickPlateNumHint = true;
            }
            else {
                bShowedClickPlateNumHint = false;
            }

            if(Config.bEnableWriteRouteLog) {
                if(Config.cityId != null && Config.cityId.size() > 0 && mRouteId != null) {
                    RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
                    if(routeInfo != null) {
                        BusQueryFacade.writeRouteLog(0, Config.cityId.get(0), Config.mSerialNo, mRouteId, routeInfo.name, lag, log);
                    }
                }
            }

            showHorizontalAlertMessage();
            if(RecentMode.isTestingMode()) {
                BusQueryFacade.setTestingMode(true);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
    }

	@SuppressLint("InflateParams")
	public View initializeGoogleMap() {
		try {
			// The dialog view is inflated once and reused. A failed inflate returns null until a
			// later call succeeds.
			if (bMapInitialized) {
				return clickStopDialogView;
			}

			LayoutInflater inflater = getLayoutInflater();
			clickStopDialogView = inflater.inflate(R.layout.adaptor_routestopmenu, null);

			bMapInitialized = true;
		} catch (Exception e) {
		}
		return clickStopDialogView;
	}

	@Override
	public void onNewIntent(Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Only intents with "BusLocation" change the route or the highlighted stop.
				if (bundle.containsKey("BusLocation")) {
					mRouteId = bundle.getString("RouteID");
					mNearStopLocationId = bundle.getString("LocationIcon");

					// "2:" prefix carries the plate number to show directly
					String strBusLocation = bundle.getString("BusLocation");
					// "2:" is a prefix. The text after it is a plate number shown directly.
					if (strBusLocation != null
							&& strBusLocation.startsWith("2:")) {
						mDirectlyShowPlateNum = strBusLocation.substring(2);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void showAnimation(TextView tv) {
		try {
			// 判斷那些模式只顯示靜態
			int mod = 0;
			try {
				String str = RecentFilterNearStopHint.readRecentMode(58);
				if (str != null) {
					mod = Integer.parseInt(str);
				}

				// The counter in mode 58 grows by one each time the hint line is shown and is
				// written back at once.
				mod++;
				RecentFilterNearStopHint
						.writeRecentMode(mod + "", 58);

				// the first 14 times, then every 20th time, the text is animated
				boolean bShowStaticText = false;
				// Counts 1 to 14 show the hint, 15 to 19 hide it, and from 20 on only multiples of
				// 20 show it.
				if (mod < 15) {
					bShowStaticText = true;
				} else {
					if (mod < 20) {
						bShowStaticText = false;
					} else {
						if (mod % 20 == 0) {
							bShowStaticText = true;
						}
					}
				}
				// onCreateContextMenu writes 10000 to mode 58. After that the count is always
				// above 9999 and the hint stays hidden.
				if (mod > 9999) {
					bShowStaticText = false;
				}

				if (bShowStaticText == false) {
					tv.setVisibility(View.INVISIBLE);
					return;
				}
			} catch (Exception e) {

			}

			tv.setSingleLine(true);

			String stopName = tv.getText().toString();

			// 把跑馬燈速度變慢
			Animation mTextScrollAnimation = AnimationUtils.loadAnimation(
					mActivity, R.anim.longlefttorightshortstart);
			// 200 ms per character beyond 15. A 40-character hint gets 5000 ms extra, 15 s in
			// total. Short text adds nothing.
			int delay = 200 * (stopName.length() - 15);
			if (delay < 1) {
				delay = 0;
			}
			mTextScrollAnimation.setDuration(10000 + delay); // 10秒+delay

			tv.startAnimation(mTextScrollAnimation);

		} catch (Exception e) {
		}
	}

	public LatLng getCurrentLocation() {
		double myLat = 0;
		double myLng = 0;
		try {
			// gps
			GPSTracker gps = new GPSTracker(this, null);

			if (MainActivity.mUseSimulatedMyLocation) {
				gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation,
						MainActivity.simulatedLat, MainActivity.simulatedLog);
			}

			// check if GPS enabled
			if (gps.canGetLocation()) {
				myLat = gps.getLatitude();
				myLng = gps.getLongitude();
			}

			gps.stopUsingGPS();
		} catch (Exception e) {
		}

		// Returns 0,0 when no location can be read.
		LatLng latLng = new LatLng(myLat, myLng);
		return latLng;
	}

	public String nSpace(int n) {
		StringBuilder strBuf = new StringBuilder();
		for (int i = 0; i < n; i++) {
			strBuf.append(" ");
		}

		return strBuf.toString();
	}

	public void enableHkRouteMapMenu() {
		try {
			if (mMenu != null) {
				MenuItem mi1 = mMenu.findItem(R.id.routestopmenu_routemap);
				if (mi1 != null) {
					mi1.setVisible(true);
				}
				// Offline (bNetworkStatus false) hides the route-map item. An unknown state (null)
				// leaves it visible.
				if (mi1 != null && bNetworkStatus != null && bNetworkStatus == false) {
					mi1.setVisible(false);
				}

				MenuItem miSchedule = mMenu.findItem(R.id.routestopmenu_schedule);

				if (miSchedule != null) {
					if (bNetworkStatus != null && bNetworkStatus == false) {
						miSchedule.setVisible(false);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;

		MenuInflater menuInflater = getMenuInflater();
		// The first configured city picks the menu variant.
		if (Config.cityId.get(0).equals("hkb")) {
			menuInflater.inflate(R.menu.routestopmenuhkb, menu);
		} else if (Config.cityId.get(0).equals("nyc") || Config.cityId.get(0).equals("lon") || PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0))) {
			menuInflater.inflate(R.menu.routestopmenulondon, menu);
		} else if (Config.cityId.get(0).equals("ptl")) {
			menuInflater.inflate(R.menu.routestopmenuptl, menu);
		} else if (Config.cityId.get(0).equals("hon")) {
			menuInflater.inflate(R.menu.routestopmenugfts, menu);
		} else if (Config.cityId.get(0).equals("sin")) {
			menuInflater.inflate(R.menu.routestopmenusin, menu);
		} else if (Config.cityId.get(0).equals("ire")) {
			menuInflater.inflate(R.menu.routestopmenuire, menu);
		} else if (Config.cityId.get(0).equals("wil")) {
			menuInflater.inflate(R.menu.routestopmenuwil, menu);
		} else if (Config.cityId.get(0).equals("tou") || Config.cityId.get(0).equals("syd") || Config.cityId.get(0).equals("oct") || Config.cityId.get(0).equals("dub") || Config.cityId.get(0).equals("bar") || DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))) {
			menuInflater.inflate(R.menu.routestopmenugfts, menu);
		} else {
			menuInflater.inflate(R.menu.routestopmenu, menu);
		}

		try {
			MenuItem miSchedule = menu.findItem(R.id.routestopmenu_schedule);
			if (miSchedule != null) {
				bHasBusSchedule = true;
			}
		} catch (Exception e) {

		}

		// The schedule item is kept only for the listed prefixes and for GTFS schedule cities. A
		// null route id hides it.
		if (mRouteId == null || (!mRouteId.startsWith("sfm") && !DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)
				&& !mRouteId.startsWith("kmr") && !mRouteId.startsWith("tam")
				&& !mRouteId.startsWith("klr") && !mRouteId.startsWith("tcr")
				&& !mRouteId.startsWith("tpe") && !mRouteId.startsWith("ntp")
				&& !mRouteId.startsWith("kee") && !mRouteId.startsWith("htp")
				&& !mRouteId.startsWith("int") && !mRouteId.startsWith("tao")
				&& !mRouteId.startsWith("tan") && !mRouteId.startsWith("tch")
				&& !mRouteId.startsWith("hsc") && !mRouteId.startsWith("hsn")
				&& !mRouteId.startsWith("mia") && !mRouteId.startsWith("chc")
				&& !mRouteId.startsWith("nan") && !mRouteId.startsWith("cyi")
				&& !mRouteId.startsWith("yun") && !mRouteId.startsWith("cyc")
				&& !mRouteId.startsWith("pin") && !mRouteId.startsWith("hua")
				&& !mRouteId.startsWith("tai") && !mRouteId.startsWith("yil")
				&& !mRouteId.startsWith("ksn") && !mRouteId.startsWith("lon")
				&& !mRouteId.startsWith("kin") && !mRouteId.startsWith("len")
				)) {
			MenuItem miSchedule = menu.findItem(R.id.routestopmenu_schedule);
			if (miSchedule != null) {
				miSchedule.setVisible(false);
				bHasBusSchedule = false;
			}
		}

		try {
			MenuItem miBusFare = menu.findItem(R.id.routestopmenu_busfare);
			MenuItem miRouteMap = menu.findItem(R.id.routestopmenu_routemap);
			if (miBusFare != null) {
				// The fare item is shown for intercity fare routes and "hk" routes, and it
				// replaces the route-map item there.
				if (Config.isIntercityFareCity(mRouteId)
						|| mRouteId.startsWith("hk")) {
					if (miRouteMap != null) {
						miRouteMap.setVisible(false);
					}

					miBusFare.setTitle(Translation.translation(mLanguage,
							"票價", "Fare"));
					if (mLanguage.toLowerCase().contains("en")) {
						miBusFare.setIcon(mContext.getResources().getDrawable(
								R.drawable.fareen48));
					} else {
						miBusFare.setIcon(mContext.getResources().getDrawable(
								R.drawable.fare48));
					}
				} else {
					miBusFare.setVisible(false);
				}

				if (bNetworkStatus != null && bNetworkStatus == false) {
					miBusFare.setVisible(false);
				}
			}

			if (miRouteMap != null) {
				miRouteMap.setTitle(Translation.translation(mLanguage, "公車業者路線資訊",
						"Operator Route Info"));
			}

			if (mRouteId.startsWith("ksn")
					&& miRouteMap != null) {
				miRouteMap.setVisible(false);
			}

			enableHkRouteMapMenu();
		} catch (Exception e) {

		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (Config.downloadEstimateTime != null) {
			// Timers are cancelled only inside this check. With no downloadEstimateTime they keep
			// running while paused.
			Config.downloadEstimateTime.pauseDownload();

			// 關閉自動更新到站時間的功能
			try {
				if (Config.downloadEstimateTime != null
						&& !mRouteId.startsWith("bru") && !PrepareDataHelper.isNYCGroupCity(mRouteId) && !DownloadEstimateTime.isHKGroupCity(mRouteId) && !DownloadEstimateTime.isCTAGroupCity(mRouteId) && !DownloadEstimateTime.isOCTGroupCity(mRouteId) && !mRouteId.startsWith("bar")
						&& !mRouteId.startsWith("wil")
						&& !mRouteId.startsWith("ire") && !mRouteId.startsWith("lot")) {
					
					// The listed groups keep their queue across pause. All others drop queued
					// requests.
					Config.downloadEstimateTime.clearDownloadQueue();
				}

				if (adapterNotHorizontal != null) {
					adapterNotHorizontal.cancelGetBusLocationTimer();
				}

				cancelTimer();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Config.downloadEstimateTime != null) {
			Config.downloadEstimateTime.resumeDownload(mRouteId);
		}

		// 因為onCreate時已經有重新整理一次，不用再重複
		if (onCreateFlag) {
			// The first onResume after onCreate only clears the flag. Every later resume re-queues
			// downloads and restarts the timers below.
			onCreateFlag = false;
			return;
		}

		// 從其他方向進入這個頁面
		if (bShowOneStopActivity || bShowTrainActivity || bShowAppFunction) {
			// In these modes this activity only launched another screen. Coming back to it closes
			// it.
			finish();
			return;
		}

		try {
			synchronized (objFirstTime) {
				// Forces one more refresh after download completes, as refreshMsgHandler only
				// refreshes again while bFirstTime is set.
				bFirstTime = true;
			}

			// 只下載所選方向站牌資料
			if (bEnableDownloadDirectionCheck
					&& DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId)
					&& bShowHorizontal == false) {
				// Mirrors initialFunction: the vertical list of a by-direction route queues only
				// the shown direction.
				Config.downloadEstimateTime.addRouteIdToQueue(ShowDetailInfo.filterStopInfoListByDirection(
						stopInfoList, mGoBack + ""));
			} else {
				if (PrepareDataFacade.isHKRealtimeWholeRoute(mRouteId)) {
					HashSet<String> resultSet = new HashSet<String>();

					resultSet.add(mRouteId + "&ALL&ALL");
					
					Config.downloadEstimateTime.addRouteIdToQueue(resultSet);
				} else {
					if (Config.downloadEstimateTime != null
							&& !mRouteId.startsWith("sin") && !mRouteId.startsWith("hk")
							&& !mRouteId.startsWith("bru")
							&& !PrepareDataHelper.isNYCGroupCity(mRouteId) && !DownloadEstimateTime.isHKGroupCity(mRouteId) && !DownloadEstimateTime.isCTAGroupCity(mRouteId) && !DownloadEstimateTime.isOCTGroupCity(mRouteId) && !mRouteId.startsWith("bar")
							&& !mRouteId.startsWith("wil")
							&& !mRouteId.startsWith("ire") && !mRouteId.startsWith("lot")) {
						Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
					} else {
						if (PrepareDataHelper.isLOSGroupCity(mRouteId) || PrepareDataHelper.isNYCGroupCity(mRouteId)
								|| (Config.bResumeRefreshHKEstimateTime
										&& Config.cityId.get(0).equals(
												"hkb")
										|| mRouteId.startsWith("bru")
										|| DownloadEstimateTime.isHKGroupCity(mRouteId)
										|| DownloadEstimateTime.isCTAGroupCity(mRouteId) || DownloadEstimateTime.isOCTGroupCity(mRouteId) ||
										mRouteId.startsWith("bar")
										|| mRouteId.startsWith("ire") || mRouteId.startsWith("wil"))) {
							if (adapterNotHorizontal != null) {
								adapterNotHorizontal
										.downloadQueuedStopInfoList();
							}
						}
					}
				}
			}

			downloadBusLocationTask();
			new ProcessBusEstimateDepartTimeTask().execute();

			// Timers were cancelled in onPause and are restarted here.
			setupRefreshTimer();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			cancelTimer();
			finish();
			break;
		case R.id.routestopmenu_map:
			if (ShowDetailInfo.isMRTRoute(mRouteId)) {
				showMRTRouteMap();
			} else {
				DownloadBusLocationInfo downloadBusLocationInfo = new DownloadBusLocationInfo(
						mRouteId, null);
				downloadBusLocationInfo.execute();
			}
			return true;
		case R.id.routestopmenu_schedule:
			showRouteSchedulePrepare();
			return true;
		case R.id.routestopmenu_routemap:
			DownLoadBusRouteMapTask downloadbutRouteMap = new DownLoadBusRouteMapTask(mRouteId);
			downloadbutRouteMap.execute();
			return true;
		case R.id.routestopmenu_busfare:
			try {
				AdaptorBusStop adaptor = chooseAdaptor();

				if (adaptor != null) {
					StopInfo stopInfo = (StopInfo) adaptor.getItem(0);
					if (stopInfo != null) {
						adaptor.showMRTFareInfo(stopInfo, "");
					}
				}
			} catch (Exception e) {

			}
			return true;
		default:
			break;
		}
		return true;
	}

	public boolean hasBusSchedule() {
		return bHasBusSchedule;
	}

	public void showRouteSchedulePrepare() {
		if (!Config.isDirectlyShowDepartureScheduleDialog(mRouteId)) {
			showRouteSchedule();
			return;
		}

		// wait for the frequency schedule if it is not ready yet
		if (hasArrivalTime != null) {
			// Routes that open the departure schedule directly need the frequency data first.
			// Until it arrives, wait for it.
			showRouteScheduleDialog();
		} else {
			new WaitingForFrequencyScheduleReady().execute();
		}
	}

	// 0: is frequency, 1: is departure time
	public void showRouteScheduleDialog() {
		try {
			if (hasArrivalTime != null) {
				boolean bShowDirectlyShowDepartureScheduleDialog = false;

				// "1" for either key means a departure schedule exists. That opens the schedule
				// with index 1 instead of the route schedule.
				String sValue = hasArrivalTime.get("0");
				if (sValue != null && sValue.equals("1")) {
					bShowDirectlyShowDepartureScheduleDialog = true;
				}

				sValue = hasArrivalTime.get("1");
				if (sValue != null && sValue.equals("1")) {
					bShowDirectlyShowDepartureScheduleDialog = true;
				}

				if (bShowDirectlyShowDepartureScheduleDialog) {
					clickViewScheduleInside(1);

					return;
				}
			}

			showRouteSchedule();
		} catch (Exception e) {

		}
	}

	// 顯示時刻表
	public void showRouteSchedule() {
		ShowBusSchedule showBusSchedule = new ShowBusSchedule(mActivity, mContext, mLanguage);
		showBusSchedule.showRouteSchedule(mRouteId, mRouteName, mGoBack,
				stopScheduleTitle);
	}

    public static void clickMap(Context context,
                                ArrayList<StopInfo> startBusStop, String language,
                                String routeId, int mGoBack,
                                double lag, double log,
                                ArrayList<com.calretro.busquery.prepareData.BusLocationInfo> mBusLocationInfoList,
                                String focusStopId){
        ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
        ArrayList<com.calretro.busquery.prepareData.BusLocationInfo> busLocationList =
                new ArrayList<com.calretro.busquery.prepareData.BusLocationInfo>();

        // goBack must be numeric. A non-numeric value throws out of clickMap.
        for(StopInfo item:startBusStop){
            if(Integer.parseInt(item.goBack) == mGoBack){
                stopInfoList.add(item);
            }
        }
        if(mBusLocationInfoList != null){
            for (com.calretro.busquery.prepareData.BusLocationInfo item :
                    mBusLocationInfoList)
                if(item.direction == mGoBack)
                    busLocationList.add(item);
        }

        // Slot 0 holds the current position, so stop i goes to slot i+1 and is labelled "[i+1]
        // name".
        String[] stopName = new String[stopInfoList.size() + 1];
        double[] lagitude = new double[stopInfoList.size() + 1];
        double[] logitude = new double[stopInfoList.size() + 1];

        stopName[0] = Translation.translation("目前位置");
        lagitude[0] = lag;
        logitude[0] = log;
        String strFoucsStop = "";
        for(int i = 0 ; i < stopInfoList.size(); i++){
            stopName[i+1] = "[" + (i+1) + "] " + stopInfoList.get(i).name();
            lagitude[i+1] = stopInfoList.get(i).lat();
            logitude[i+1] = stopInfoList.get(i).log();

            if(null!=focusStopId){
                if(stopInfoList.get(i).stopId.equals(focusStopId)){
                    strFoucsStop = stopInfoList.get(i).name();
                }
            }
        }

        // An empty stop list returns 999999999, which never passes the 500 check below.
        double minDistance = RouteStopActivity.minDistanceFromHere(
                lag,log, stopInfoList);

        Intent intent = new Intent(context, BasicMapDemoActivity.class);

        if(stopInfoList.size()>0){
            String routeName = RecentCustomRouteAlias.routeName(stopInfoList.get(0).routeId);
            RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(stopInfoList.get(0).routeId);
            String destination = "";
            if(rInfo != null){
                if(mGoBack == 0)
                    destination = rInfo.destination;
                else
                    destination = rInfo.departure;
            }
            String dest = "";

            if(!destination.isEmpty())
                dest = " " + Translation.translation("往") + " "+ destination + " ";
            if(rInfo != null)
                intent.putExtra("Title", routeName + dest +
                    Translation.translation("公車站牌位置"));
            else
                intent.putExtra("Title", routeName +
                        Translation.translation("公車站牌位置"));
        }else
            intent.putExtra("Title",
                    Translation.translation("公車站牌位置"));

        intent.putExtra("StopName", stopName);
        intent.putExtra("Lagitude", lagitude);
        intent.putExtra("Logitude", logitude);
        intent.putExtra("Language", language);
        // With no location list, the plate-number panel is switched off.
        if (mBusLocationInfoList == null)
            intent.putExtra("showplatenumpanel", "0");
        if(null!=focusStopId){
            intent.putExtra("FocusLagitude", lag);
            intent.putExtra("FocusLogitude", log);
        }else if(minDistance < 500){
            intent.putExtra("FocusLagitude", lagitude);
            intent.putExtra("FocusLogitude", logitude);
        }else if(stopInfoList.size() > 0){
            intent.putExtra("FocusLagitude",
                    stopInfoList.get(0).lat());
            intent.putExtra("FocusLogitude",
                    stopInfoList.get(0).log());
        }
        if(!strFoucsStop.isEmpty())
            intent.putExtra("FOCUSONSTOP", strFoucsStop);

        intent.putExtra("DetailMarker" , false);
        intent.putExtra("BusLocation", busLocationList);
        intent.putExtra("RouteID", routeId);
        intent.putExtra("GoBack", mGoBack);
        intent.putExtra("mylocation", true);

        intent.putExtra("isShowBusRoute", "1");

        if(routeId.startsWith("hkf") ||
                routeId.startsWith("hkt") ||
                AdaptorBusStop.showEstimateTimeOnClickStop(routeId) ||
                routeId.startsWith("nyc") ||
                routeId.startsWith("sin") ||
                isTaiwanCity(routeId) ||
                routeId.startsWith("lon") ||
                PrepareDataFacade.isHKRealtimeRoute(routeId)){
            // These route groups get the direction's stops so the map can show arrival times.
            intent.putExtra("ShowArrivalTimeStopInfo", stopInfoList);
        }

        context.startActivity(intent);
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimer();
    }

    public void addToDownloadQueueWithDirection(){
        try{
            if(bEnableDownloadDirectionCheck){
                if (DownloadEstimateTime.isSupportDownloadByDirectionGroup(mRouteId) &&
                        !bShowHorizontal) {
                    synchronized (objFirstTime){
                        bFirstTime = true;
                    }
                    // The route, identified by its first stop, is removed from the queue before
                    // the chosen direction is added. An empty stop list throws here and the catch
                    // skips the requeue.
                    Config.downloadEstimateTime.removeFromRouteIdDownloadQueue(
                            stopInfoList.get(0));
                    Config.downloadEstimateTime.addRouteIdToQueue(
                            ShowDetailInfo.filterStopInfoListByDirection(
                                    stopInfoList, ""+mGoBack));
                }
            }
        }catch (Exception e){}
    }

    public void showRouteStop(int goBack, boolean bFromAddress){
    	try{
    		String title = "";
    		if(stopInfoList.size() > 0){
    			int goZero=0;
    			int goOne=0;
    			for(int idx=0;idx<stopInfoList.size();idx++){
    				if(stopInfoList.get(idx).goBack.equals("0"))
    					goZero++;
    				if(stopInfoList.get(idx).goBack.equals("1"))
    					goOne++;
    			}
    			
    			// With no direction-0 stops the list is forced to direction 1, and with no
    			// direction-1 stops to direction 0. If neither direction has stops, mGoBack is
    			// kept.
    			if(goZero == 0){
    				mGoBack = 1;
    			}
    			if(goOne == 0){
    				mGoBack = 0;
    			}
    				
    			title = RecentCustomRouteAlias.routeName(stopInfoList.get(0).routeId);
				String routeId = stopInfoList.get(0).routeId;
    			if(routeId.startsWith("ptl")){
    				title = title.split(" ")[0];
    			}
				RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(
                        stopInfoList.get(0).routeId);
    			String destination = "";
				if(null!=rInfo&&null!=rInfo.longName){
					title += " " + rInfo.longName;
				}else{
					if(routeId.startsWith("lon")){
						destination = "";
						if(mGoBack == 0 && goZero > 0){
							// Assumes all direction-0 stops come before direction-1 stops. The
							// last direction-0 stop and the last stop in the list are the two end
							// points.
							destination = stopInfoList.
									get(goZero-1).name();
						}
						if(mGoBack == 1 && goOne > 0){
							destination = stopInfoList.
									get(stopInfoList.size() - 1).name();
						}
					}else if(rInfo != null){
		    			if(mGoBack == 0)
		    				destination = rInfo.destination;
						else
							destination = rInfo.departure;
					}
					// Text from "##" onward is stripped from "smr" destinations.
					// showRouteDestinationDeparture does the same.
					if(mRouteId.startsWith("smr"))  // remove extra ##
						destination = destination.replaceAll("##.*","");

					String dest = " " + Translation.translation("往") + " "+ destination;
					// The suffix is added only when a destination name exists, so an empty one
					// leaves no dangling prefix.
					if(!dest.equals(" " + Translation.translation("往") + " "))  // no destination name
						title +=  dest;
				}
    			String strReplacedAlias = RecentCustomRouteAlias.routeName(stopInfoList.get(0).routeId);
    			if(mRouteId.startsWith("lot")){
    				title = strReplacedAlias;
    			}
    			if(mRouteId.startsWith("los")){ //lametro
    				title = "Lametro - " + strReplacedAlias;
    			}
    			if(mRouteId.startsWith("lat")){ //lametro rail
    				title = "Lametro Rail - " + strReplacedAlias;
    			}
    			if(mRouteId.startsWith("sfm")){ //SF Municipal Railway
    				title = "SF Muni - " + strReplacedAlias;
    			}
    			if(mRouteId.startsWith("sep")){ //SEPTA
    				title = "SEPTA - " + strReplacedAlias;
    			}
    			if(mRouteId.startsWith("act")){ //AC Transit
    				title = "AC Transit - " + strReplacedAlias;
    			}
    		}
    		try{
    			PrepareDataHelper.setRouteInfo(
                        this.getPackageName());
    		}catch(Exception e){}
    		String newTitle = title;
    		// The horizontal view shows both directions at once, so the title has only the route
    		// name.
    		if(bShowHorizontal)
				newTitle = RecentCustomRouteAlias.routeName(stopInfoList.get(0).routeId);

    		getActionBar().setTitle( newTitle );

    		stopLocationId = Util.getNearestStopLocation(lag , log, Util.NearestThreshold);
    		// An explicit stop from the intent replaces the stops found near lag/log.
    		// mHighlightStopLocationId, applied next, wins over both.
    		if(mNearStopLocationId != null){
    			 stopLocationId = new ArrayList<>();
    			 stopLocationId.add(mNearStopLocationId); 
    		}
    		
    		if(null!=mHighlightStopLocationId){
                stopLocationId = new ArrayList<>();
                stopLocationId.add(mHighlightStopLocationId);
            }

            // Aligns the requested direction with mGoBack after it may have been forced above, for
            // the values 0 and 1.
            if(goBack == 0 && mGoBack == 1)
    			goBack = 1;
    		else if(goBack == 1 && mGoBack == 0)
    			goBack = 0;
    		String strGoBack = goBack + "";

            if(bShowHorizontal){
                showRouteStopHorizontal(bFromAddress);
                return;
            }


    		// false builds a new adapter. refresh() passes true to push new data into the existing
    		// adapter.
    		if(!bFromAddress){
				AdaptorBusStop adapter = this.adapterNotHorizontal = new AdaptorBusStop(this, this, this,
                        stopInfoList, stopLocationId, strGoBack, mBusNearStopInfo,

                        mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);

                if(pureCTB != null && pureCTB.equals("1"))
                    adapter.setPureCTB(pureCTB);
                adapter.setFullStopInfoList(stopInfoList);

                if(mSecondHighlightStopName != null)
                    adapter.setSecondHightStopName(mSecondHighlightStopName);

				lv.setAdapter(adapter);

				int fontIndex = RecentFontSize.getFontIndex();
				// Linked-line routes and some font styles draw their own separators, so the list
				// divider is removed.
				if(bUsedLinkedLineArrival(mRouteId)){
					lv.setDivider(null);
					lv.setDividerHeight( 0 );
				}else if(RecentFontSize.isExtraStyle(fontIndex) ||
						RecentFontSize.isMiddleType(fontIndex)){
					lv.setDivider(null);
					lv.setDividerHeight( 0 );
				}

				adapterNotHorizontal.setStopIdArrivalTime(mStopIdArrivalTime);
                adapterNotHorizontal.setTripIdStopIdArrivalTime(
                        mTripIdVehicle, mTripIdStopIdArrivalTime);
				registerForContextMenu(lv);

                showRouteDestinationDeparture(this.stopInfoList);

				// mStopId comes from the intent. It is used to scroll to that stop and is cleared
				// below so later refreshes leave the position alone.
				if(mStopId != null){
					try{
						ArrayList<StopInfo> mData = adapter.getStopInfoList();
						int mCount = 0;
						int index = -1;
						for(StopInfo item:mData){
							if(item.stopId.equals(mStopId)){
								index = mCount;
								// Also remembered for showBusFrequency, which later auto-clicks
								// this row.
								paramStopInfoIndex = index;
								paramStopInfo = mData.get(mCount);
								break;
							}
							mCount++;
						}
						if(index != -1){
							int offSet = -4;
							if(isExpandedStop(paramStopInfo))
								offSet = -3;
							// Scrolls to a few rows above the stop, one fewer for expanding rows,
							// so it sits below the top. Index 2 with offset -4 clamps to 0.
							index += offSet;
							if(index < 0)
								index = 0;
							lv.setSelection(index); //scrollTo
						}

						mStopId = null;
					}catch(Exception e){}
				}

                try {
                lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
                        try {
                            // The plate-number hint is checked only when scrolling stops, against
                            // the flag the adapter set while drawing rows.
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                                    adapterNotHorizontal != null) {
                                String flagStop = adapterNotHorizontal.getHasPlateNumFlag();
                                if (flagStop != null)
                                    showClickPlateNumAlertMessage(flagStop);
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onScroll(android.widget.AbsListView view, int i, int i1, int i2) {
                    }

                });
                } catch(Exception e){}
    		}else{
    			if( adapterNotHorizontal != null){
                    try{
                        adapterNotHorizontal.refreshPlateNumArrivalPrediction();
                    }catch(Exception e){}
    				adapterNotHorizontal.setData(stopInfoList, stopLocationId, strGoBack,
                            mBusNearStopInfo, mRouteFareBuffer, mStrEstimatedDepart);

                    adapterNotHorizontal.setShowTravelime(this.bShowTravelTime);
					adapterNotHorizontal.setStopIdArrivalTime(mStopIdArrivalTime);
                    adapterNotHorizontal.setTripIdStopIdArrivalTime(
                            mTripIdVehicle, mTripIdStopIdArrivalTime);
					adapterNotHorizontal.notifyDataSetChanged();
				}
    		}
    		
    		lv.setOnItemClickListener(lvclickStop);
			showDirectionText();
			showBusFrequency();

			showNextBusButton();

			try {
				if (mRouteId.startsWith("hk") &&
						!mRouteId.startsWith("hkr") &&
						!mRouteId.startsWith("hkl")) {
					// Fare sections are fetched for "hk" routes except "hkr" and "hkl".
					// ProcessFareSectionTask reuses an earlier result.
					ProcessFareSectionTask task = new ProcessFareSectionTask();
					task.execute();
				}
			}catch(Exception e){}


            refineStartTime();
    	}catch(Exception e){
    		try{
                // Any failure while drawing ends here with a toast. The screen keeps whatever it
                // showed before.
                ToastCompat.makeText(mContext,
                        Translation.translation(mLanguage,
                        "暫時查無公車站牌資訊,請待會兒再試一次",
						"Bus stop information are temporary unavailable, please try again later!")
                        , Toast.LENGTH_LONG).show();
    		}catch(Exception e1){
    		}
    	}
    }


    public void setTravelTimeStartStop(JSONArray travelTime, StopInfo stopInfo){
        if(travelTime == null)
            return;

        try{
            String goBack = "";
            String routeId = "";
            ArrayList<String> goBackList = new ArrayList<>();

            for(int idx = 0 ; idx < travelTime.length(); idx++){
                JSONObject objDirection = travelTime.getJSONObject(idx);
                goBack = objDirection.getString("d");
                routeId = objDirection.getString("r");

                JSONArray subStop = objDirection.getJSONArray("s");
                if(subStop != null && subStop.length() > 0)
                    goBackList.add(goBack);
            }

            String queryGoBack = stopInfo.goBack;
            // When only one direction has schedule entries, it is used even if the tapped stop
            // belongs to the other direction.
            if(goBackList.size() == 1)
                queryGoBack = goBackList.get(0);

            for(int idx = 0 ; idx < travelTime.length(); idx++){
                JSONObject objDirection = travelTime.getJSONObject(idx);
                goBack = objDirection.getString("d");
                if(goBack.equals(queryGoBack)) {
                    JSONArray subStop = objDirection.getJSONArray("s");
                    for (int jdx = 0; jdx < subStop.length(); jdx++) {
                        try {
                            JSONObject objStop = subStop.getJSONObject(jdx);
                            String stopIdxValue = objStop.getString("i");
                            // "nyc" schedule indexes lack the "MTA_" prefix that stop ids carry,
                            // so it is added before matching. setTravelTime does the same.
                            if(routeId.startsWith("nyc"))
                                stopIdxValue = "MTA_" + stopIdxValue;
                            String time = objStop.getString("t");
                            StopInfo searchedStop = getFullStopInfo(stopInfoList, goBackList, goBack,stopIdxValue);
                            if (searchedStop != null) {
                                if(searchedStop.stopId.equals(stopInfo.stopId)){
                                    // The start time is stored per direction. setTravelTime then
                                    // measures every stop of that direction from here.
                                    mStopTravelTimeStartTime.put(goBack, time); // keep travel time for future stop show
                                    break;
                                }
                            }
                        }catch(Exception ee){}
                    }
                }
            }
        }catch(Exception e){}
    }

    public static StopInfo getFullStopInfo(ArrayList<StopInfo> stopInfoList,
                                           ArrayList<String> goBackList,
                                           String goBack, String stopIdxValue){
        // Returns the first match in list order, or null if none matches.
        for (StopInfo item : stopInfoList) {
            // Direction filtering applies only to directions that have schedule data. A stop of
            // any other direction can match any entry.
            if(goBackList.contains(item.goBack)){
                if(!item.goBack.equals(goBack))
                    continue;
            }

            if(item.routeId.startsWith("cta")){
                // The part after the 3-character prefix must start with the index plus "@" (for
                // "cta") or "_". The separator stops index "12" from matching a stop whose number
                // starts with "123".
                String strStopIdxValue = stopIdxValue + "@";
                // A stopId shorter than 3 characters throws here. Both callers catch this per
                // schedule entry.
                if(item.stopId.substring(3).startsWith(strStopIdxValue)){
                    return item;
                }
            }else {
                String strStopIdxValue = stopIdxValue + "_";
                if (item.stopId.substring(3).startsWith(strStopIdxValue)) {
                    return item;
                }
            }
        }
        return null;
    }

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

	public class timerDownloadCarPos extends TimerTask {
		public void run() {
			try {
				HashMap<String, HashSet<String>> temp = getBusNearStopInfo();
				boolean same = false;
				if (mBusNearStopInfo != null && temp != null) {
					// The maps are compared by their text form. An unchanged result skips the UI
					// update.
					if (mBusNearStopInfo.toString().equals(temp.toString())) {
						same = true;
					}
				}

				// only refresh the adaptor when the nearby bus info changed
				if (!same) {
					// The new map is stored on the timer thread. The UI work is posted to
					// refreshUpdateAdapterHandler.
					mBusNearStopInfo = temp;
					refreshUpdateAdapterHandler.obtainMessage(1).sendToTarget();
				}

			} catch (Exception ee) {

			}
		}
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, Integer> setTravelTime(
			ArrayList<StopInfo> stops, JSONArray array,
			HashMap<String, String> direction_start_time) {

		// Result maps stopId to minutes after the direction's start time, plus one extra
		// "timezone" key.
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

			// tz starts at 8 and takes the value of the last direction object that carries "tz".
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

						// Only the first schedule entry for each stop in a direction counts.
						// Repeats are skipped.
						if (t.contains(sInfo.stopId)) {
							continue;
						} else {
							t.add(sInfo.stopId);
						}

						// A start time chosen by the user for this direction wins. Otherwise the
						// entry flagged s="1", or the first entry seen, becomes the start.
						if (direction_start_time != null
								&& direction_start_time.get(direction) != null) {
							startTime = direction_start_time.get(direction);
						} else if (s.equals("1") || startTime.isEmpty()) {
							startTime = t2;
						}

						if (startTime.isEmpty())
							continue;

						// diffHHMM's result is divided by 60 with integer division before storing,
						// so any remainder is dropped.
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

		// Callers iterating the result must skip the "timezone" key, which is not a stop id.
		return tempList;
	}

	public void showNextBusButton() {
		try {
			LinearLayout llNextBusRoot = (LinearLayout) findViewById(R.id.llRouteStopNextBusRoot);
			LinearLayout llNextBusNormal = (LinearLayout) findViewById(R.id.llRouteStopNextBus);
			Button btnNextBus = (Button) findViewById(R.id.btnRouteStopNextBus);
			// The next-bus row appears only when some stop has a following bus. The root layout is
			// only shown here, never hidden.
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
			// A "-" or empty long name counts as missing, and the direction text is left
			// unchanged.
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
		// These groups show no direction buttons.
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
			// Same ordering assumption as showRouteStop: the last direction-0 stop comes before
			// all direction-1 stops.
			if (routeId.startsWith("lon")) {
				if (directionZeroCount > 0) {
					dest = list1.get(directionZeroCount - 1).name();
				}
				if (directionOneCount > 0) {
					depa = list1.get(list1.size() - 1).name();
				}

				// A direction with no stops or no end name gets an invisible button that still
				// holds its space.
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
				// Direction icons are added only with Chinese text and when both directions have
				// stops.
				btnRouteStopToDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smallbusgo, 0, 0, 0);
				btnRouteStopToDeparture.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.smallbusback, 0);
			}

			try {
				// The shown direction is highlighted in yellow and the other stays white.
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
					// Favourites are keyed "stopId:routeId".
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

						// Taiwan-city routes always show the nearby-bus item. Others show it only
						// with realtime support.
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
				// Without bus-service support the item is hidden. The "hkb" retitle is checked
				// only when support exists.
				if (miArrivalNotification != null && !Config.isSupportBusService(mContext)) {
					miArrivalNotification.setVisible(false);
				} else if (Config.cityId.get(0).equals("hkb")) {
					miArrivalNotification.setTitle(Translation
							.translation(mLanguage, "巴士到站提醒",
									"Bus Arrival Notification"));
				}

				// Opening the long-press menu means the user has found it. 10000 in mode 58 hides
				// the scrolling hint in showAnimation from then on.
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
			// Resetting the countdown here means the next setupRefreshTimer and the displayed
			// value start from the full interval.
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
			// timer1 refreshes every RefreshTime seconds. A RefreshTime of 0 or less makes
			// schedule() throw, and the catch leaves timers 2 to 4 uncreated.
			timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
			timer2 = new Timer();
			// Countdown text ticks every 500 ms. refreshMsgHandler turns two ticks into one
			// second.
			timer2.schedule(new timerUpdateMsg(), 500, 500);

			timer3 = new Timer();
			// NYC bus positions are downloaded less often.
			if (mRouteId.startsWith("nyc")) {
				// Bus positions are polled every 15 s for "nyc" routes and every 10 s for others.
				timer3.schedule(new timerDownloadCarPos(), 15*1000, 15 * 1000);
			} else {
				timer3.schedule(new timerDownloadCarPos(), 10 * 1000, 10 * 1000);
			}
			
			timer4 = new Timer();
			// Estimated departure info is checked every 20 s.
			timer4.schedule(new timerDownloadLastDepart(), 20 * 1000, 20 * 1000);

		} catch (Exception ee) {

		}
	}

	public class timerAds extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					showADS();
				}
			});
		}
	};


	public void updateCarPosition() {
		try {
			AdaptorBusStop adaptors[];

			if (bShowHorizontal) {
				adaptors = new AdaptorBusStop[] {adaptor0, adaptor1};
			} else {
				adaptors = new AdaptorBusStop[] {adapterNotHorizontal};
			}

			for (AdaptorBusStop adaptor: adaptors) {
				if (adaptor == null) {
					continue;
				}
				PrepareDataFacade.fillNextBusTimeFromCache(mRouteId);
				Util.refreshArrivalTime(stopInfoList);
				if (Config.isShowStaticScheduleRoute(mRouteId)) {
					fillStaticSchedule(stopInfoList);
				}
				setNextBusFlag(stopInfoList);
				showNextBusButton();

				// With single-vehicle display on, "sin" positions come from the cache and replace
				// mBusNearStopInfo. A null result leaves the adapter as it was.
				if (Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin") && Config.bShowSingleSGVehicle) {
					HashMap<String, HashSet<String>> busNearStopInfo = PrepareDataFacade.getSinBusNearStop(mRouteId);
					mBusNearStopInfo = busNearStopInfo;
					if (busNearStopInfo != null) {
						adaptor.setBusNearStopInfo(mBusNearStopInfo);
					}
				} else {
					adaptor.setBusNearStopInfo(mBusNearStopInfo);
				}
				adaptor.setEstimatedDepart(mStrEstimatedDepart);
				// "nyc" arrival times are pushed only after their download has finished once.
				// Other routes always push them.
				if (!mRouteId.startsWith("nyc"))
					adaptor.setStopIdArrivalTime(mStopIdArrivalTime);
				if (mRouteId.startsWith("nyc") && mNYCStopIdArrivalTimeDownloaded) {
					adaptor.setStopIdArrivalTime(mStopIdArrivalTime);
					adaptor.setTripIdStopIdArrivalTime(mTripIdVehicle, mTripIdStopIdArrivalTime);
				}

				adaptor.notifyDataSetChanged();
			}

			// Starts the "nyc" per-stop download only while the format setting is non-empty and it
			// has not run yet.
			if (!Config.showNYCTripArrivalTimeFormat.isEmpty() && mRouteId.startsWith("nyc")) {
				if (!mNYCStopIdArrivalTimeDownloaded) {
					new DownloadNYCStopIdArrivalTimeTask(mRouteId).execute();
				}
			}

		} catch (Exception e) {
		}
	}

	public void updateLastDepartInfo() {
		try {
			if (bShowHorizontal) {
				return;
			}

			JSONObject jsonObject;
			String strMsgTw = "";
			String strMsgEn = "";

			AdaptorBusStop adaptor = adapterNotHorizontal;
			if (adaptor != null) {
				Util.refreshArrivalTime(stopInfoList);

				adaptor.setEstimatedDepart(mStrEstimatedDepart);
				adaptor.notifyDataSetChanged();

				if (mStrEstimatedDepart != null) {
					jsonObject = new JSONObject(mStrEstimatedDepart);
					try {
						strMsgTw = jsonObject.getString("msgtw");
					} catch (Exception e) {
					}
					try {
						strMsgEn = jsonObject.getString("msgen");
					} catch (Exception e) {
					}
					// Each language falls back to the other. The notice is shown only when at
					// least one is present.
					if (strMsgTw.isEmpty() && !strMsgEn.isEmpty()) {
						strMsgTw = strMsgEn;
					} else if (!strMsgTw.isEmpty() && strMsgEn.isEmpty()) {
						strMsgEn = strMsgTw;
					}
					if (!strMsgTw.isEmpty() && !strMsgEn.isEmpty()) {
						showAlertMessage(strMsgTw, strMsgEn);
					}
				}
			}

		} catch (Exception e) {
		}

	}

	public void refresh() {
		try {
			// Fills next-bus times before refreshArrivalTime and the redraw below, so they show in
			// the same pass.
			if (PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) && mjArrRouteSchedule != null && mBusNearStopInfo != null && mBusNearStopInfo.size() > 0) {
				PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, mBusNearStopInfo);
			}
			if (PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) && PrepareDataFacade.isSupportedSmartGuessNextBusRouteUseEstimateTime(mRouteId)) {
				HashMap<String, HashSet<String>> estimateBusNearStop = PrepareDataFacade.extractNearBusStopUseEstimateTime(mRouteId);
				// "tan" routes pass an extra minimum gap.
				if (mRouteId.startsWith("tan")) {
					PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, estimateBusNearStop, Config.nextBusMinGap);
				}else{
					PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, estimateBusNearStop);
				}
			}
		} catch (Exception e) {
		}

		try{
			PrepareDataFacade.fillNextBusTimeFromCache(mRouteId);
			Util.refreshArrivalTime(stopInfoList);
			if (Config.isShowStaticScheduleRoute(mRouteId)) {
				fillStaticSchedule(stopInfoList);
			}
			setNextBusFlag(stopInfoList);

			if (Config.bAllowSGShowAllRouteStops && mRouteId.startsWith("sin") && Config.bShowSingleSGVehicle) {
				mBusNearStopInfo = PrepareDataFacade.getSinBusNearStop(mRouteId);
				updateCarPosition();
			}

			// Local copy of the field, taken under objFirstTime, so the route event is set up only
			// on the first refresh.
			boolean bFirstTime = false;
			synchronized (objFirstTime) {
				bFirstTime = this.bFirstTime;
			}

			if (mRouteId != null && bFirstTime) {
				try {
					if (!bShowHorizontal) {
						final String strEvent = EstimateTimeInfo.getRouteEvent(mRouteId);
						if (strEvent != null && !strEvent.isEmpty()) {
							mScrollEvent.setVisibility(View.VISIBLE);
							final TextView tvEvent = (TextView)findViewById(R.id.tvRouteStopEvent);
							tvEvent.setText(Html.fromHtml(strEvent));
							Animation textAnimation = AnimationUtils.loadAnimation(this, R.anim.lefttoright);
							// 100 ms per character beyond 15 on top of 10 s. A 45-character event
							// scrolls for 13 s.
							int additionTime = (strEvent.length()-15)*100;
							if (additionTime < 0) {
								additionTime = 0;
							}
							textAnimation.setDuration(10000 + additionTime);// 10 seconds plus extra time for long text
							tvEvent.startAnimation(textAnimation);
						}
					}
				} catch (Exception e) {
				}
			}
			// true keeps the existing adapter and only pushes new data.
			showRouteStop(mGoBack, true);

		} catch (Exception e) {
		}
	}


	public void setNextBusFlag(ArrayList<StopInfo> stopInfoList) {
		try {
			// Cleared first so a stale true never remains. "sin" routes without the all-stops
			// setting never show a next bus.
			mHasNextBus = false;
			if (mRouteId.startsWith("sin") && !Config.bAllowSGShowAllRouteStops)
				return;

			if (stopInfoList == null) {
				return;
			}
			for (StopInfo stopInfo: stopInfoList) {
				// "<>" inside a plate number marks a stop with a following bus as well.
				if (stopInfo.plateNum != null && stopInfo.plateNum.contains("<>")) {
					mHasNextBus = true;
					break;
				}
			}
		} catch (Exception e) {
		}
	}


	public static double minDistanceFromHere(double lat, double lon, ArrayList<StopInfo> stopInfoList) {
		// An empty list returns this large value, so callers comparing against a distance never
		// match.
		double minDis = 999999999.0;
		for (StopInfo stopInfo: stopInfoList) {
			double distance = GPSDistance.GetDistance(lat, lon, stopInfo.lat(), stopInfo.log());
			if (distance < minDis) {
				minDis = distance;
			}
		}
		return minDis;
	}


	public void refineStartTime() {
		AdaptorBusStop adaptor = chooseAdaptor();
		ArrayList<StopInfo> stopInfoList = adaptor.getStopInfoList();
		if (stopInfoList.size() > 0 && stopInfoList != null) {
			StopInfo stopInfo = stopInfoList.get(0);
			if (stopInfo.estimateTime != -1) {
				int refinedStartTime = stopInfo.estimateTime;
			}
		}
	}

	public void extractFareBufferInfo(String bufferInfo) {
		if (bufferInfo == null || bufferInfo.isEmpty()) {
			return;
		}
		try {
			mRouteFareBuffer = new ArrayList<RouteFareBuffer>();
			// Format is "dir_start-end" items joined by ":". "0_3-7:1_2-5" gives (0,3,7) and
			// (1,2,5).
			String bufferInfoArr[] = bufferInfo.split(":");
			for (int i = 0 ; i < bufferInfoArr.length; ++i) {
				String bufferInfoItem = bufferInfoArr[i];
				String bufferInfoItemArr[] = bufferInfoItem.split("_");
				// Items that do not split into exactly two parts, or whose range is not two
				// numbers, are skipped.
				if (bufferInfoItemArr.length == 2)  {
					String goBack = bufferInfoItemArr[0];
					String fareRange[] = bufferInfoItemArr[1].split("-");
					if (fareRange.length == 2) {
						// A non-numeric bound throws and ends parsing. Items already added are
						// kept.
						int start = Integer.parseInt(fareRange[0]);
						int end = Integer.parseInt(fareRange[1]);
						mRouteFareBuffer.add(new RouteFareBuffer(goBack, start, end));
					}
				}

			}
		} catch (Exception e) {
		}
	}

	public void processBusNearStop(String routeId) {
		if (PrepareDataHelper.isNYCGroupCity(routeId) ||
			routeId.startsWith("bru") || DownloadEstimateTime.isHKGroupCity(routeId) ||
			DownloadEstimateTime.isCTAGroupCity(routeId) || DownloadEstimateTime.isOCTGroupCity(routeId) ||
			routeId.startsWith("bar") || routeId.startsWith("wil") || routeId.startsWith("ire") ||
			routeId.startsWith("lot"))
		{
			// These groups have their own downloads, so anything left in the shared download queue
			// is dropped first.
			Config.clearDownloadQueue();
		}
		mRouteInfo = ReadBusInfoDB.getRouteInfo(routeId);
		if (mRouteInfo != null && mRouteInfo.bufferInfo != null) {
			// Must run before showRouteStop below, because the adapter is created with
			// mRouteFareBuffer.
			extractFareBufferInfo(mRouteInfo.bufferInfo);
		}

		// The first draw starts with no bus positions. downloadBusLocationTask fills them in
		// afterwards.
		mBusNearStopInfo = null;
		showRouteStop(mGoBack, false);
		setupRefreshTimer();

		downloadBusLocationTask();
	}


	// collects the vehicles near each stop of the route, keyed by stop id
	private HashMap<String, HashSet<String>> getBusNearStopInfo() {
		HashMap<String, HashSet<String>> busNearStopInfo = new HashMap<String, HashSet<String>>();

		try {
			// Runs on timer threads or in AsyncTasks, never on the UI thread. Results are handed
			// to the UI through handlers or onPostExecute.
			if (PrepareDataFacade.bNeedGetNearStop(mRouteId)) {
				if (mRouteId.startsWith("syd")) {
					busNearStopInfo = PrepareDataHelper.downloadGTFSRouteVehicle(mRouteId, null);
				} else if (mRouteId.startsWith("wdc")) {
					busNearStopInfo = PrepareDataHelper.downloadWDCRouteVehicle(mRouteId);
				} else if (mRouteId.startsWith("edb")) {
					busNearStopInfo = PrepareDataHelper.downloadEDBRouteVehicle(mRouteId, null, null);
				} else if (mRouteId.startsWith("hon")) {
					busNearStopInfo = PrepareDataHelper.downloadHonRouteVehicle(mRouteId, null);
				} else if (mRouteId.startsWith("nyc")) {
					HashMap<String, Integer> stopIdArrivalTime = new HashMap<String, Integer>();
					HashMap<String, String> tripIdVehicle = new HashMap<String, String>();
					busNearStopInfo = PrepareDataHelper.downloadNYCRouteVehicle(mRouteId, stopIdArrivalTime, tripIdVehicle);
					mTripIdVehicle = tripIdVehicle;
					// NYC stop arrival times are fetched here only after
					// DownloadNYCStopIdArrivalTimeTask has run once. Until then only trip ids are
					// collected.
					if (!Config.showNYCTripArrivalTimeFormat.isEmpty()) {
						if (mNYCStopIdArrivalTimeDownloaded) {
							mStopIdArrivalTime = downloadNYCStopIdArrivalTime(mRouteId);
						}
					}
				} else if (mRouteId.startsWith("cta")) {
					HashMap<String, Integer> stopIdArrivalTime = new HashMap<String, Integer>();
					HashMap<String, Integer> tripIdTravelTime = null;
					if (Config.bEnableUseCTATripTravelTime) {
						// With the flag on, the route's trip schedule is turned into per-stop
						// travel minutes before the vehicle download.
						JSONArray busScheduleJsonArr = BusQueryFacade.getBusSchedule2(new String[] {mRouteId});
						tripIdTravelTime = setTravelTime(stopInfoList, busScheduleJsonArr, null);
					}
					busNearStopInfo = PrepareDataHelper.downloadCTARouteVehicle(mRouteId, stopIdArrivalTime, "" + mGoBack, tripIdTravelTime);
					mStopIdArrivalTime = stopIdArrivalTime;
				} else if (mRouteId.startsWith("ptl")) {
					busNearStopInfo = PrepareDataHelper.downloadPortlandRouteVehicle(mRouteId);
				} else {
					// Once getBusNearStop returns null, mBadNearStopInfo latches and this activity
					// stops asking for the rest of its life.
					busNearStopInfo = mBadNearStopInfo ? null : PrepareDataFacade.getBusNearStop(mRouteId);
					if (busNearStopInfo == null) {
						busNearStopInfo = new HashMap<String, HashSet<String>>();

						try {
							mBadNearStopInfo = true;
						} catch (Exception e) {
						}
					}

					// smart guess next bus route
					if (busNearStopInfo != null && PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId)) {
						JSONArray jsonArr = null;
						// mjArrRouteSchedule is replaced under objSyncSchedule in
						// ProcessBusFrequencyTask, so it is read under the same lock.
						synchronized (objSyncSchedule) {
							jsonArr = mjArrRouteSchedule;
						}
						PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, jsonArr, busNearStopInfo);
					}
				}
			}

			if (Config.isShowStaticScheduleRoute(mRouteId)) {
				try {
					String strArrivalTimeStamp = getArrivalTimeStamp();
					if (strArrivalTimeStamp != null && !strArrivalTimeStamp.isEmpty()) {
						// The schedule is fetched again only when the next-departure key from
						// getArrivalTimeStamp changes. Otherwise mStaticSchedule is reused.
						if (!mPreScheduleTimeStamp.equals(strArrivalTimeStamp)) {
							parseSchedule(BusQueryFacade.getBusSchedule2(new String[] {mRouteId}, strArrivalTimeStamp));
							mPreScheduleTimeStamp = strArrivalTimeStamp;
						}
					}
				} catch (Exception e) {
				}
			}

			// For these three prefixes, the next-bus time is fetched only when the current source
			// type is outside each listed set.
			if ((mRouteId.startsWith("tch") && DownloadEstimateTime.downloadSourceTypeTch != 0 &&
				DownloadEstimateTime.downloadSourceTypeTch != 1 &&
				DownloadEstimateTime.downloadSourceTypeTch != 5 &&
				DownloadEstimateTime.downloadSourceTypeTch != 6 &&
				DownloadEstimateTime.downloadSourceTypeTch != 7)
				|| (mRouteId.startsWith("tao") && DownloadEstimateTime.downloadSourceTypeTao != 6 &&
				DownloadEstimateTime.downloadSourceTypeTao != 0 &&
				DownloadEstimateTime.downloadSourceTypeTao != 1 &&
				DownloadEstimateTime.downloadSourceTypeTao != 4 &&
				DownloadEstimateTime.downloadSourceTypeTao != 5) ||
				(mRouteId.startsWith("ksn") && DownloadEstimateTime.downloadSourceTypeKs != 5 && DownloadEstimateTime.downloadSourceTypeKs != 0 && DownloadEstimateTime.downloadSourceTypeKs != 1)) {
				PrepareDataFacade.getNextBusTime(mRouteId, false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return busNearStopInfo;
	}




	public void setupTimerShowADS(){
		Timer timer = new Timer();
		timerAds listenAds = new timerAds();
		// One-shot, 50 ms after setup. timerAds moves the ad work onto the UI thread.
		timer.schedule(listenAds, 50);
	}
	
	public void showADS() {
		// Adjust advertisement view layout
		try {
			ShowDetailInfo.adjustLayoutHeightForAds(mActivity, mContext, (LinearLayout)findViewById(R.id.llAdviewText));
		} catch (Exception e) {
		}

		if (Config.isShowADS(14) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
	  		// Initiate a generic request to load it with an ad
	  		AdView adView = (AdView)this.findViewById(R.id.adView);
	  		adView.loadAd(Config.getAdquest());
		} else {
			try {
				((RelativeLayout)findViewById(R.id.rlAdviewText)).setVisibility(View.GONE);
			} catch (Exception e) {
			}		
			
			AdView adView = (AdView)this.findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}



	public HashMap<String, HashSet<String>> estimateNearestStop(ArrayList<BusLocationInfo> busLocationInfoList, ArrayList<StopInfo> stopInfoList) {
		HashMap<String, HashSet<String>> stopIdArrivalBus = new HashMap<String, HashSet<String>>();
		HashSet<String> hasBeenAnalyzed = new HashSet<String>();
		try {
			for (BusLocationInfo bli: busLocationInfoList) {
				// A plate seen again later in the list is ignored. Only its first location counts.
				if (hasBeenAnalyzed.contains(bli.plateNum)){
					continue;
				}
				hasBeenAnalyzed.add(bli.plateNum);
				String bliDirection = "" + bli.direction;
	
				double min = 999999999.0;
				String nearestStopId = "";
				for (StopInfo sti: stopInfoList) {
					boolean found = false;
					if (sti.routeId.startsWith("los")) {
						// "los" stops carry their direction as the last character of stopId rather
						// than in goBack.
						String direction = sti.stopId.substring(sti.stopId.length() - 1);
						if (direction.equals(bliDirection)) {
							found = true;
						}
					} else {
						String direction = sti.goBack;
						if (direction.equals(bliDirection)) {
							found = true;
						}
					}
					if (found) {
						double distance = GPSDistance.GetDistance(bli.lat, bli.log, sti.lat(), sti.log());
						if (distance < min) {
							min = distance;
							nearestStopId = sti.stopId;
						}
					}
				}
	
				// A bus with no stop in its direction is left out of the result.
				if (!nearestStopId.isEmpty()) {
					HashSet<String> hasPlateNum = stopIdArrivalBus.get(nearestStopId);
					if (hasPlateNum == null) {
						hasPlateNum = new HashSet<String>();
						hasPlateNum.add(bli.plateNum);
						stopIdArrivalBus.put(nearestStopId, hasPlateNum);
					} else {
						hasPlateNum.add(bli.plateNum);
					}
				}
	
			}
		} catch (Exception e) {
		}

		return stopIdArrivalBus;
	}


	public void resetStopInfoArrivalTime() {
	    if ((!DownloadEstimateTime.isSupportedGFTSCity(mRouteId) &&
	        !mRouteId.startsWith("ptl") &&
	        !mRouteId.startsWith("sin") &&
	        !mRouteId.startsWith("lon") &&
	        !PrepareDataHelper.isLOSGroupCity(mRouteId) &&
	        !PrepareDataHelper.isNYCGroupCity(mRouteId) &&
	        !mRouteId.startsWith("bru") &&
	        !DownloadEstimateTime.isHKGroupCity(mRouteId) &&
	        !DownloadEstimateTime.isCTAGroupCity(mRouteId) &&
	        !DownloadEstimateTime.isOCTGroupCity(mRouteId) &&
	        !mRouteId.startsWith("bar") &&
	        !mRouteId.startsWith("wil") &&
	        !mRouteId.startsWith("ire") &&
	        !mRouteId.startsWith("lot")
	        )) {
	        return;
	    }
	    // Only the listed route groups reset nameEng to "0". Others return above unchanged.
	    for (StopInfo stopInfo : stopInfoList) {
	        stopInfo.nameEng = "0";// reset
	    }
	}

	public String showSingaporeMRTSchedule(StopInfo stopInfo) {
	    String url = "";
	    try {

	        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
	        String arr[];
	        String destination = "";
	        if (stopInfo.goBack.equals("0")) {
	            // Route ends hold their code after "##". Without a "##" part, arr[1] throws and ""
	            // is returned.
	            arr = routeInfo.destination.split("##");
	            destination = arr[1];
	        } else {
	            arr = routeInfo.departure.split("##");
	            destination = arr[1];
	        }

	        arr = stopInfo.stopId.substring(3).split("_");
	        String stationCode = arr[0];
	        String trainCode = stopInfo.routeId.substring(3);
	        url = PrepareDataFacade.dec(1) +  "www.mytransport.sg/content/mytransport/home/commuting/trainservices/jcr:content/par3/mrt_info.ajax.getTrainInformation."
	                + stationCode + "." + destination+ "." + trainCode + ".html";
	    } catch (Exception e) {
	    }
	    return url;
	}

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

					// Field layout is fixed by ProcessBusFrequencyTask: 0 first bus, 1 last bus,
					// 2/3 interval, 4 next bus. "@" means no value.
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
						// Both ends "*" mark a single-cycle direction. The direction is remembered
						// in mSingleCycleRoute, which is passed on to viewSchedule.
						firstBus = "" + Translation.translation(mLanguage, "單循環發車", "-");
						mSingleCycleRoute.add(index);

					} else if (!firstBus.isEmpty() && !lastBus.isEmpty()) {
						firstBus = Translation.translation(mLanguage, "今日首班", "FirstBus:") + sb[0] + "/"
								+ Translation.translation(mLanguage, "末班", "LastBus:") + sb[1] + "";
					} else {
						firstBus = "";
					}

					String freq = "";
					// With either interval bound missing, the next departure (field 4) is shown
					// instead. If that is missing too, freq stays empty.
					if (sb[2].equals("@") || sb[3].equals("@")) {

						// 沒有發車間隔，顯示下一班發車時間
						if (!sb[4].equals("@")) {
							freq = " " + Translation.translation(mLanguage, "下一班", "NextBus:") + sb[4]
									+ Translation.translation(mLanguage, "發車", "");
						}

					} else {
						// 發車間隔區間
						String st = sb[2] + "-" + sb[3] + Translation.translation("分");
						// Equal bounds show one value: "5_5" gives "5" minutes rather than "5-5".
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
						// A "-98" lower bound means field 3 holds ready-made text. It replaces
						// everything built above, including the trip time.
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
								// Only whether each direction has any stops matters here. The
								// counts are not used otherwise.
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

				// Unlike the display loop above, this loop covers every direction in
				// mBusFrequency, not just the shown one.
				for (String index : mBusFrequency.keySet()) {
					String value = mBusFrequency.get(index);
					String[] sb = value.split("_");

					// 解析並儲存時刻表 數據
					if (!sb[5].equals("@")) {
						// Field 5 is a comma list. "08:00,08:30" becomes ["08:00", "08:30"] for
						// that direction.
						String[] ts = sb[5].split(",");
						ArrayList<String> alist = new ArrayList<String>();

						for (int i = 0; i < ts.length; i++) {
							alist.add(ts[i]);
						}

						this.allSchedule.put(index, alist);
					}

					// 到站時間類型
					if (!sb[6].equals("0")) {
						// Field 6 is h followed by trip, for example "1", "2", "35" or "4". The
						// tests below compare it as an exact "1"/"2" or by its first digit.
						this.hasArrivalTime.put(index, sb[6]);
					}

					// 本站時刻表
					if (sb.length > 7 && !sb[7].equals("0")) {
						// Fields 7 to 9 are read only when present. Fields 5 and 6 are read
						// without a length check, so a shorter value throws and the outer catch
						// returns early.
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
				// For a value starting with "3", the first two characters are parsed. "35" gives
				// 35 and keeps the direction text. A bare "3" fails to parse, stays 0 and hides
				// the text.
				if (checkYouBike != null && checkYouBike.startsWith("3")) {
					int bikeType = 0;

					try {
						bikeType = Integer.parseInt(checkYouBike.substring(0, 2));
					} catch (Exception ex) {
					}

					// Only 31 to 39 keep tvRouteStopDirection visible. 30 and anything above 39
					// hide it.
					if (!(bikeType > 30 && bikeType <= 39)) {
						tvRouteStopDirection.setVisibility(View.GONE);
					}

				}

				AdaptorBusStop adaptor = chooseAdaptor();

				if (adaptor != null) {

					// 本方向沒有到站資訊時改用另一方向，兩方向都沒有則維持本方向
					String fixDirection = "" + mGoBack;
					// If the shown direction has no arrival-time entry, the other direction's
					// entry is used. If neither has one, the shown direction is kept, and the
					// button only appears when it has a schedule.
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
						// Mode 43 is null only on the very first run. gesture is false that once
						// and true ever after.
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

							// The type-"4" hint image is shown once per activity and only in the
							// vertical list.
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
						// "lon" routes always count as having a stop schedule in both directions,
						// whatever the server sent.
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

						// Set so the schedule is pushed to the adapters only once. The direction
						// buttons clear it again so the new direction is applied.
						bScheduleSet = true;
					}

					// 顯示自訂內容
					try {

						// A hasRouteSchedule of "0" for the shown direction overrides the
						// frequency text with a "no schedule now" message.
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
				// Cleared before the call so the "ShowSchedule" extra opens the schedule only
				// once, not on every refresh.
				this.mShowRouteSchedule = null;
				showRouteSchedule();
			}

			if (mSpecificPlateNum != null) {
				String plateNum = this.mSpecificPlateNum;
				// Consumed once, so the plate-number log for a "BusTracking" extra opens only on
				// the first pass.
				this.mSpecificPlateNum = null;
				// 傳遞車牌號碼，要有路線代碼
				showPlateNumLog(this.mRouteId, plateNum);
			}

			// 延遲後自動點開指定的站牌
			if (this.paramStopInfoIndex >= 0 && this.paramStopInfo != null) {
				try {

					// 判斷是否可以點擊展開
					boolean e = isExpandStopTimeTable(this.paramStopInfo.routeId);
					// The list needs time to lay out before the click. Routes whose stops expand
					// into a timetable get 2000 ms, others 800 ms.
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
								// getChildAt takes an index among the visible rows, so the list
								// position is made relative to the first visible one. If the stop
								// has scrolled above the screen, nothing is clicked.
								int getIndex = highlightIndex - startIndex;
								if (getIndex >= 0) {
									View v = lv.getChildAt(getIndex);
									long id = lv.getAdapter().getItemId(getIndex);
									if (RouteStopActivity.this.isExpandStopTimeTable(paramStopInfo.routeId)) {
										// 9999 is the id that lvclickStop checks for to open the
										// stop timetable instead of the normal stop click.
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
				// Reset so the delayed auto-click is scheduled only once per activity, even though
				// showBusFrequency runs on every refresh.
				this.paramStopInfoIndex = -1;

			}

		} catch (Exception ex) {
		}
	}

	public void clickViewScheduleInside(int index) {
		try {

			AdaptorBusStop adaptor = chooseAdaptor();

			if (adaptor != null) {
				// For these prefixes the schedule opens at the stop nearest the device. Others
				// open at the first stop.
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

			// Only stops closer than 100000 count. If none is, or location fails, index 0 is
			// returned.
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
	public String getEstimatedDepartInfo(String routeId){
		String strReturn = null;
		try{
			String sPara = null;
			String sPara2 = null;
			if(Config.isSupportedEstimatedDepartRoute(routeId)){
				try{
					// Returns null without contacting the server when the "busdepart" request
					// limit has been reached.
					if(DownloadEstimateTime.isOverMaxDownloadTime("busdepart", 0)){
						ReadBusInfoDB.log("Over getBusEstimatedDepart times");
						return null;
					}
					BusQueryFacade.addRequestCount("busdepart0");
				}catch(Exception ce){
				}
				
				sPara = "&appversion=" + ShowEventAndMotcSourceType.mCurVersion;
				sPara2 = PrepareDataHelper.getTK();
				String url_getBusEstimatedDepart = BusQueryFacade.getSvr() + PrepareDataHelper.getValue1("app") + "zz*getBusEstimatedDepart2" + PrepareDataHelper.getValue2("o") + "?routeid=" + routeId + sPara + sPara2;
				url_getBusEstimatedDepart = BusQueryFacade.dec(url_getBusEstimatedDepart);
				
				// Runs on a background thread, from ProcessBusEstimateDepartTimeTask and
				// timerDownloadLastDepart.
				strReturn = BusQueryFacade.downloadHostMonsterInfo(url_getBusEstimatedDepart);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return strReturn;
	}

	
	public void showAlertMessage(String strChi, String strEng){
		try{
			String show = RecentFilterNearStopHint.readRecentMode(26);
			if(show != null){
				return;
			}
			// Any stored value in mode 26 blocks later notices, so only the first
			// estimated-departure notice ever appears.
			RecentFilterNearStopHint.writeRecentMode(strChi, 26);

			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setCancelable(false);
			dialog.setTitle(Translation.translation(mLanguage, "注意", "Notice"));
			dialog.setMessage(Translation.translation(mLanguage, strChi, strEng));
			dialog.setPositiveButton(Translation.translation(mLanguage, "我瞭解了", "I understand that"),
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.cancel();
						}
					});
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.create().show();
		}catch(Exception e){
		}
	}
	
	public AdaptorBusStop chooseAdaptor(){
		// The vertical list has one adapter. The horizontal view prefers the direction-0 adapter
		// and may return null before either exists.
		if(!bShowHorizontal){
			return adapterNotHorizontal;
		}else if(adaptor0 != null){
			return adaptor0;
		}else if(adaptor1 != null){
			return adaptor1;
		}else{
			return null;
		}
	}

	public static boolean isTaiwanCity(String routeId){
		return routeId.startsWith("kee") || routeId.startsWith("tpe") || routeId.startsWith("ntp") || routeId.startsWith("tao") || routeId.startsWith("ksn")
				|| routeId.startsWith("tch") || routeId.startsWith("yil") || routeId.startsWith("kin") || routeId.startsWith("tan") || routeId.startsWith("int")
				|| routeId.startsWith("htp") || routeId.startsWith("hsn") || routeId.startsWith("hsc") || routeId.startsWith("hua") || routeId.startsWith("mia")
				|| routeId.startsWith("tai") || routeId.startsWith("chc") || routeId.startsWith("cyi") || routeId.startsWith("cyc") || routeId.startsWith("pin")
				|| routeId.startsWith("nan") || routeId.startsWith("yun");
	}
    
	public void showRouteDestinationDepartureHorizontal(ArrayList<StopInfo> stopInfoList){
		try{
			if(mRouteId.startsWith("lot") || PrepareDataHelper.isLOSGroupCity(mRouteId)){
				return;
			}
			FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalGo);
			FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalBack);
			
			if(stopInfoList.size() > 0){
				int cntGo = 0, cntBack = 0;
				for(int i = 0; i < stopInfoList.size(); i++){
					StopInfo stop = stopInfoList.get(i);
					if(stop.goBack.equals("0")){
						cntGo++;
					}
					if(stop.goBack.equals("1")){
						cntBack++;
					}
				}
				
				String routeId = stopInfoList.get(0).routeId;
				if(routeId.startsWith("lon")){
					String destination = "";
					String departure = "";
					
					if(cntGo > 0){
						destination = stopInfoList.get(cntGo - 1).name();
					}
					if(cntBack > 0){
						departure = stopInfoList.get(stopInfoList.size() - 1).name();
					}
					
					if(!destination.isEmpty() && cntGo != 0){
						tvRouteStopHorizontalGo.setText("→ " + destination);
					}else{
						tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
					}

					if(!departure.isEmpty() && cntBack != 0){
						tvRouteStopHorizontalBack.setText("→ " + departure);
					}else{
						tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
					}
					
				}else{
					RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
					if(routeInfo != null){
						if(routeInfo.routeId.startsWith("smr")){
							if(cntGo > 0){
								tvRouteStopHorizontalGo.setText("→ " + routeInfo.destination.replaceAll("##.*", ""));
							}else{
								tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
							}
							
							if(cntBack > 0){
								tvRouteStopHorizontalBack.setText("→ " + routeInfo.departure.replaceAll("##.*", ""));
							}else{
								tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
							}
						}else{
							if(!routeInfo.destination.isEmpty() && cntGo != 0){
								tvRouteStopHorizontalGo.setText("→ " + routeInfo.destination);
							}else{
								tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
							}
	
							if(!routeInfo.departure.isEmpty() && cntBack != 0){
								tvRouteStopHorizontalBack.setText("→ " + routeInfo.departure);
							}else{
								tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			
				RecentFontSize.getFontIndex();
			}
		}catch(Exception e1){
		}
	}
	
	public void showRouteStopHorizontal(boolean bRefresh){
	try{
		showRouteDestinationDepartureHorizontal(stopInfoList);

		String[] arrGoBack = { "0", "1" };
		for(int i = 0; i < arrGoBack.length; i++){
			String strGoBackGo = arrGoBack[i];
			ArrayList<StopInfo> stopfoListGo = new ArrayList<StopInfo>();
			for(int ii = 0; ii < stopInfoList.size(); ii++){
				StopInfo stopInfo = stopInfoList.get(ii);
				if(stopInfo.goBack.equals(strGoBackGo)){
					stopfoListGo.add(stopInfo);
				}
			}

			HorizontalListView listView = null;
			if(strGoBackGo.equals("0")){
				listView = listview0;
			}else{
				listView = listview1;
			}

			AdaptorBusStop adaptorOneDir = null;
			if(bRefresh){
				if(strGoBackGo.equals("0")){
					adaptorOneDir = adaptor0;
				}else{
					adaptorOneDir = adaptor1;
				}
				if(adaptorOneDir != null){
					adaptorOneDir.setData(stopfoListGo, stopLocationId, strGoBackGo, mBusNearStopInfo, mRouteFareBuffer, mStrEstimatedDepart);
				}
				// Outside the null check, so a missing adapter throws and the catch ends the whole
				// horizontal redraw.
				adaptorOneDir.setShowTravelime(bShowTravelTime);
				adaptorOneDir.notifyDataSetChanged();
			}else{
				adaptorOneDir = new AdaptorBusStop(this, this, this,
						stopfoListGo, stopLocationId, strGoBackGo, mBusNearStopInfo, mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);
				 adaptorOneDir.setFullStopInfoList(stopInfoList);

				listView.setAdapter(adaptorOneDir);
				listView.setOnItemClickListener(lvclickStop);
				
				if(strGoBackGo.equals("0")){
					adaptor0 = adaptorOneDir;
				}else{
					adaptor1 = adaptorOneDir;
				}
				
				try{
					ArrayList<StopInfo> stopInfoListAdapter = adaptorOneDir.getStopInfoList();

					int idx = -1;
					if(mStopId != null){
						for(int idxStop = 0; idxStop < stopInfoListAdapter.size(); idxStop++){
							if(stopInfoListAdapter.get(idxStop).stopId.equals(mStopId)){
								idx = idxStop;
								break;
							}
						}
					}else{
						// Without a known position, use the current location to pick the nearest stop
						if(lag == 0 || log == 0){
							// A zero coordinate falls back to the device location. When that is
							// unavailable too, it stays at 0,0.
							LatLng ft = getCurrentLocation();
							lag = ft.latitude;
							log = ft.longitude;
						}
						
						double minDis = 99999999.0;
						int indx = 0;
						for(int ii2 = 0; ii2 < stopInfoListAdapter.size(); ii2++){
							StopInfo stopInfo2 = stopInfoListAdapter.get(ii2);
							double dis = GPSDistance.GetDistance(lag, log, stopInfo2.lat(), stopInfo2.log());
							
							// Only a stop within 500 of the position is selected, the nearest one.
							// Farther away, nothing is selected or scrolled.
							if(dis < 500 && dis < minDis){//Only mark location < 500 m
								minDis = dis;
								idx = indx;
							}
							indx++;
						}
					}
					
					if(idx != -1){
						adaptorOneDir.setSelected(idx);

						// Scroll so that the selected stop sits near the middle of the screen
						int stopWidth = listView.getChildWidth();
						Display display = getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						int width = size.x;
						int ss = 0;
						if(stopWidth != 0){
							// A child width of 0, before layout, leaves ss at 0, and the stop
							// itself becomes the first visible item.
							ss = width / stopWidth;
						}

						// Scrolls so the selected stop sits mid-screen. Width 1080 and stop width
						// 120 give 9 visible, so stop 20 scrolls to start index 16.
						int startInd = idx - ss / 2;
						if(startInd < 0){
							startInd = 0;
						}
						listView.scrollToIndex(startInd);
					}
				}catch(Exception ex){
					
				}
			}
		}

		showBusFrequency();
		
		if(bShowHorizontal){
			if(bShowTravelTime){
				btnShowTravelTime.setText(Translation.translation(mLanguage, "切換成到站時間", "Show Arrival Time"));
			}else{
				btnShowTravelTime.setText(Translation.translation(mLanguage, "切換成行車時間", "Show Travel Time"));
			}
		}
		refineStartTime();
	}catch(Exception e){
	}
	}
    
    public static boolean bUsedLinkedLineArrival(String routeId){
    	try{
			// Groups whose rows draw their own connecting line. showRouteStop removes the list
			// divider for them.
			return routeId.startsWith("nyc") || routeId.startsWith("bar") || DownloadEstimateTime.isHKGroupCity(routeId)
					|| DownloadEstimateTime.isCTAGroupCity(routeId)
					|| DownloadEstimateTime.isOCTGroupCity(routeId)
					|| routeId.startsWith("ire") || routeId.startsWith("bru")
					|| routeId.startsWith("wil");
    	}catch(Exception e){
    	}
    	return false;
    }
	
    // Probes the overlay permission by briefly adding a view to the window manager
    public static boolean canDrawOverlays(Context context) {
    	boolean result = false;
    	try{
	        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        if (manager == null) return false;
	        View viewToAdd = new View(context);
	        // 24 is the combination named in the inline comment, so the probe view can neither
	        // take focus nor receive touches.
	        int islower21 = 24; // not focusable, not touchable
	        // A 0×0 overlay view. If adding it succeeds, drawing over other apps is allowed. The
	        // window type depends on whether the API level is 26 or above.
	        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	                0, 
	                0, 
	                Build.VERSION.SDK_INT >= 26 ? 2038 : 2003, 
	                islower21,
	                PixelFormat.TRANSPARENT
	        );
	        viewToAdd.setLayoutParams(params);
	        // Removed right after adding, so nothing remains on screen. A refusal throws and
	        // leaves result false.
	        manager.addView(viewToAdd, params);
	        manager.removeView(viewToAdd);
	        result = true;
	        System.out.println("Pass show view");
	    }catch(WindowManager.BadTokenException e){
	    	e.printStackTrace();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
    	return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	try{
    	boolean bPermissionOK = true;

    	// Below API 23 there is no runtime overlay permission, so it is treated as granted.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    		&& !android.provider.Settings.canDrawOverlays(this)){
    		bPermissionOK = false;
    	}
    	// The settings flag may lag behind; on newer systems try a real overlay view instead
    	if(!bPermissionOK && Build.VERSION.SDK_INT >= 26){
    		// On API 26 and above, a false from Settings is double-checked with a real overlay
    		// probe.
    		if(canDrawOverlays(this)){
    			bPermissionOK = true;
    		}
    	}

    	AdaptorBusStop adaptor = chooseAdaptor();

    	// 107 is RESULT_SELECT_MUSIC. The chosen file's path is saved for the ring type set in
    	// selectMusic.
    	if (requestCode == 107){
    		try{
			       if (resultCode == Activity.RESULT_OK) {
			        if (data != null && data.getData() != null) {
			            Uri uri = data.getData();
			            String path = SelectMusic.getPath(mContext, uri);
                        if(path != null){
				            RecentMusic.writeRecentLanguage(path, mRingType);
                        }
                        if(mSelectMusic != null){
	                        mSelectMusic.fillMusicFileName();
                        }
			        }
			    }
    		}catch(Exception e34){
    		}
    		return;
    	}

    	// 105 is RESULT_VIEWSCHEDULE. A successful return reopens the schedule view.
    	if(requestCode == 105){
			if(resultCode == Activity.RESULT_OK){
				clickViewScheduleInside(0);
			}
    		return;
    	}
    	
    	// 101, 102 and 104 match the REQUEST_CODE_ constants. Each needs the overlay permission
    	// before handing off to the adapter.
    	if(requestCode == 101){
    		if(!bPermissionOK){
    			ToastCompat.makeText(this,
    					Translation.translation(mLanguage,
    					"未開啟允許顯示在其它APP上層將無法使用本功能",
    					"Permission is not allowed."), Toast.LENGTH_SHORT).show();
    			return;
    		}
    		if(adaptor != null){
    			adaptor.setArrivalTimeNotificationInside();
    		}
    		return;
	    }else if(requestCode == 102){
    		if(!bPermissionOK){
    			ToastCompat.makeText(this,
    					Translation.translation(mLanguage,
    					"未開啟允許顯示在其它APP上層將無法使用本功能",
    					"Permission is not allowed."), Toast.LENGTH_SHORT).show();
    			return;
    		}
    		if(adaptor != null){
    			adaptor.getOnOffNotification();
    		}
    		return;
	    }else if(requestCode == 104){
    		if(!bPermissionOK){
    			ToastCompat.makeText(this,
    					Translation.translation(mLanguage,
    					"未開啟允許顯示在其它APP上層將無法使用本功能",
    					"Permission is not allowed."), Toast.LENGTH_SHORT).show();
    			return;
    		}
    		if(adaptor != null){
    			adaptor.showStopArrivalNotification();
    		}
    		return;
    	}
	}catch(Exception e2){
		e2.printStackTrace();
	}
    }

	// Shows a one-time hint that rotating the phone displays both directions side by side
	public void showHorizontalAlertMessage(){
		try{
			if((Config.bAllowSGShowAllRouteStops || !mRouteId.startsWith("sin")) && !bLandScape
					&& RecentFontSize.isSupportedHorizontalRouteId(mRouteId) && !Config.showHorizontalHint.equals("0")){
				// Mode 38 holds the user's answer, "1" or "0". initialFunction reads it to decide
				// whether landscape shows both directions.
				String show = RecentFilterNearStopHint.readRecentMode(38);
				if(show != null){
					return;
				}
				if(bShowedOtherAlert){
					return;
				}
				bShowedOtherAlert = true;

				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				LayoutInflater inflater = getLayoutInflater();
				dialog.setCancelable(false);
				View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
				dialog.setView(dialogView);

				TextView tvConfirmText = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
				tvConfirmText.setText(Translation.translation(mLanguage,
						"APP\u652f\u63f4\u624b\u6a5f\u8f49\u6a6b\u5411\uff0c\u53ef\u540c\u6642\u770b\u96d9\u5411\u7ad9\u724c\u529f\u80fd\uff0c\u5145\u5206\u638c\u63e1\u516c\u8eca\u5230\u7ad9\u8a0a\u606f\uff01\u60a8\u53ef\u5728\u6b64\u8a2d\u5b9a\u6216\u5728\u4e3b\u756b\u9762\u53f3\u4e0a\u89d2\u9078\u55ae-\u9078\u8a2d\u5b9a->\u5141\u8a31\u624b\u6a5f\u8f49\u6a6b\u5411\u81ea\u52d5\u986f\u793a\u96d9\u5411\u7ad9\u724c\u3002",
						"APP supports horizontally rotating your phone to view bidirectional bus stop information. You can enable this function in the setting menu."));
				CheckBox cbConfirm = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
				cbConfirm.setText(Translation.translation(mLanguage, "\u5141\u8a31\u6a6b\u5411\u986f\u793a\u7ad9\u724c",
						"Enable Horizontal Display"));
				Button btnConfirm = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
				btnConfirm.setText(Translation.translation(mLanguage, "\u77e5\u9053\u4e86", "OK"));
				btnConfirm.setTag(cbConfirm);

				try{
					if(Config.notificationHintPicture != null){
						String picPath = PrepareDataFacade.getNotificationHintPicPath(Config.getNotificationHintPicture("horizontal"),
								mLanguage);
						if(picPath != null){
							LinearLayout llWebView = (LinearLayout) dialogView.findViewById(R.id.llConfirmDialogWebView);
							llWebView.setVisibility(View.VISIBLE);
							ShowDetailInfo.showWebView((WebView) dialogView.findViewById(R.id.wvConfirmDialog), picPath);
						}
					}
				}catch(Exception ex){
				}

				cbConfirm.setChecked(false);
				btnConfirm.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						CheckBox cb = (CheckBox) ((Button) v).getTag();
						if(cb.isChecked()){
							RecentFilterNearStopHint.writeRecentMode("1", 38);
							try{
								if(RecentFontSize.isSupportedHorizontalRouteId(RouteStopActivity.this.mRouteId)){
									RouteStopActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
								}
							}catch(Exception e){
							}
						}else{
							RecentFilterNearStopHint.writeRecentMode("0", 38);
						}
						// The plate-number hint uses this time to wait 5 s after this dialog
						// closes.
						RouteStopActivity.this.lastShowHorizontalAlertMessageTime = new Date();
						RouteStopActivity.this.dialogHint.dismiss();
					}
				});

				View titleView = getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
				TextView tvTitle = (TextView) titleView.findViewById(R.id.tvCustomDialogTitleMain);
				tvTitle.setText(Translation.translation(mLanguage,
						"\u6eab\u99a8\u5c0f\u63d0\u793a - \u624b\u6a5f\u8f49\u6a6b\u5411", "A little hint"));
				tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow, 0, 0, 0);
				dialog.setCustomTitle(titleView);
				dialogHint = dialog.show();
			}
		}catch(Exception e){
		}
	}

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
			// bShowedOtherAlert keeps it to one hint dialog per activity instance. Mode 3 keeps
			// this one to once per install.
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
				// Prefix match, so the probe must carry its trailing separator to avoid matching a
				// longer number.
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
			// Schedule stop indexes are combined with the route's 3-character prefix to rebuild
			// full stop ids.
			cityPrefix = this.mRouteId.substring(0, 3);

			mStaticSchedule = new HashMap<String, String>();
			for (int i = 0; i < trips.length(); ++i) {
				JSONObject trip = trips.getJSONObject(i);
				JSONArray stops;
				String route;

				route = trip.getString("r");

				// Only trips of the current route are used. A later trip overwrites an earlier
				// one's time for the same stop.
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

						// With prefix "abc" and index "12", the probe "abc12_" resolves to the
						// first stop id starting with it, e.g. "abc12_0". If none matches, the
						// probe itself is the key.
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
					// A stop with a live estimate (0 or more) ends filling for its direction.
					// Static times are only written into the stops before the first live one.
					if (stopInfo.estimateTime >= 0)
						bStopFill = true;

					// in first stop of the direction
					if (bToUseStaticSchedule) {
						// Only the first stop of each direction runs this check.
						bToUseStaticSchedule = false;

						// A first stop already marked -98 keeps filling only if its stored time
						// still equals the schedule. A changed time stops the filling.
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
						// Only stops without an estimate (-1) receive a static time.
						String arrivalTime = this.mStaticSchedule.get(stopInfo.stopId);

						if (arrivalTime != null) {
							// The time is kept in platform alongside the -98 marker. The
							// first-stop check above compares against that stored copy.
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
			// Compares the first three characters. An id shorter than 3 throws, and the catch
			// returns false.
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
			// Zero-padded "HH:MM" lets plain string comparison order times: "08:05" sorts before
			// "08:10".
			String curTimeStamp = String.format("%02d", date.getHours()) + ":"
					+ String.format("%02d", date.getMinutes());

			// per direction, append the first arrival time not earlier than now
			String dirs[] = new String[] { "0", "1" };
			for (int i = 0; i < dirs.length; ++i) {
				String dir = dirs[i];
				if (this.mDirArrivalTime.get(dir) == null)
					continue;
				for (String tme : this.mDirArrivalTime.get(dir)) {
					// Takes, per direction, the first time in list order that is not before now.
					if (tme.compareTo(curTimeStamp) < 0)
						continue;
					// Directions are simply concatenated. At 08:05 with "0" → [07:50, 08:10] and
					// "1" → [08:30], the result is "0_08:101_08:30".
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

	public void showClickPlateNumAlertMessage(String plateNum) {
		try {
			boolean bShowHint = false;
			if (bShowedClickPlateNumHint)
				return;
			// The first hint of the session always shows. After another hint, it waits until the
			// horizontal hint closed at least 5 s ago. Otherwise the next scroll stop tries again.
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
				// Below API 24 the highlighted plate is shown as red text instead of the span with
				// a background colour.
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
			// Stored before the dialog shows, so the hint appears once per install even if the app
			// is closed while it is open.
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
	
	public void showClickStopScheduleHint() {
		try {
			String readVal = RecentFilterNearStopHint.readRecentMode(47);
			if (readVal != null)
				return;

			if (bShowedOtherAlert)
				return;
			bShowedOtherAlert = true;

			String hint = Translation.translation(mLanguage, 
					"\u9ede<font color=\"#ff0000\">\u5230\u7ad9\u6642\u9593</font>\u6309\u9215\u53ef\u986f\u793a\u7ad9\u724c<font color=\"#ff0000\">\u5168\u90e8\u7684\u9810\u8a08\u767c\u8eca\u6642\u9593</font>\u3002", 
					"Click on the <font color=\"#ff0000\">Arrival Time</font> button to show <font color=\"#ff0000\">all planned schedule</font> for the stop.");

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			LayoutInflater inflater = getLayoutInflater();
			
	        builder.setCancelable(false);

			View vConfirm = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(vConfirm);
			TextView tvMessage = (TextView) vConfirm.findViewById(R.id.tvAdaptorConfirmText);
			tvMessage.setText(Html.fromHtml(hint));
			CheckBox cbConfirm = (CheckBox) vConfirm.findViewById(R.id.cbAdaptorConfigm);
			Button btnConfirm = (Button) vConfirm.findViewById(R.id.btnAdaptorConfirm);
			btnConfirm.setText(Translation.translation(mLanguage, "\u77ad\u89e3\u4e86", "OK"));
			btnConfirm.setTag(cbConfirm);
			cbConfirm.setChecked(true);
			cbConfirm.setVisibility(View.GONE);
			do {
				try {
					if (Config.notificationHintPicture == null)
						break;
					String htmlPath = PrepareDataFacade.getNotificationHintPicPath(Config.getNotificationHintPicture("stopschedule"),mLanguage); 
					if (htmlPath == null)
						break;
					LinearLayout llWebWiew = (LinearLayout) vConfirm.findViewById(R.id.llConfirmDialogWebView);
					llWebWiew.setVisibility(View.VISIBLE);
					ShowDetailInfo.showWebView((WebView) vConfirm.findViewById(R.id.wvConfirmDialog), htmlPath);
				} catch (Exception e) {
					break;
				}				
			} while (false);

			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mode 47 is written only on the button. If the activity ends while the dialog
					// is open, the hint shows again next time.
					RecentFilterNearStopHint.writeRecentMode("1", 47);
					dialogHint.dismiss();
				}
			});

			View titleView = getLayoutInflater().inflate(
					R.layout.custom_dialog_title_main, null);
			TextView tv = (TextView) titleView
					.findViewById(R.id.tvCustomDialogTitleMain);
			tv.setText(Translation.translation(mLanguage, "\u6eab\u99a8\u63d0\u793a - \u986f\u793a\u7ad9\u724c\u9810\u8a08\u767c\u8eca\u6642\u523b", "Hint - Show All Planned Schedule"));
			tv.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.alarm24yellow, 0, 0, 0);
			builder.setCustomTitle(titleView);
			dialogHint = builder.show();
		} catch (Exception e) {			
		}		
	}
	
	public void downloadBusLocationTask() {
		try {
			// Some routes poll locations through a one-shot timer thread. Others use
			// ProcessBusNearStopTask.
			if ( Config.bUseTimerToDownloadBusLocationRoute(mRouteId)) {
				setupDownloadBusLocationTimer();
			}
			else
				new ProcessBusNearStopTask(mRouteId).execute();
		} catch(Exception e) {
		}
	}
	public void setupDownloadBusLocationTimer() {
		try {
			mGetBusLocationTimer = new Timer();
			// Runs once after 100 ms. timer3 then keeps refreshing positions through
			// timerDownloadCarPos.
			mGetBusLocationTimer.schedule(new timerDownloadBusLocation(), 100);
		} catch(Exception e) {
		}
	}
	public void getMusicFolder(int ringType) {
		try {
			mSelectMusic = new SelectMusic();
			mSelectMusic.selectMusic(mActivity, mContext, mLanguage, ringType);
		} catch(Exception e) {
		}
	}
    public void selectMusic(int ringType) {
    	try {
    		mRingType = ringType;
		    GetPermission getp = new GetPermission();
			// The API level picks the variant passed in. A true result means the permission is
			// already held and the picker opens at once. Otherwise onRequestPermissionsResult case
			// 105 takes over.
			boolean bDone = getp.requestWriteExternalStorage(mContext, mActivity, 105, Build.VERSION.SDK_INT < 33 ? 0 : 1);
			do {
				if (bDone == false)
					break;
				getMusicFolder(ringType);
			} while(false);
    	} catch(Exception e) {    		
    	}
    }

    @Override
	public void  onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// 105 here is the storage request from selectMusic. Only a grant opens the music picker.
		case 105: {
			try {
				do {
					if (grantResults.length == 0)
						break;
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
						break;
					getMusicFolder(mRingType);
				} while(false);
			} catch(Exception e) {				
			}
			return;
		}
		// 110 resumes car tracking once granted. A denial asks the user to set the notification up
		// again.
		case 110: {
			do {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						AdaptorBusStop adptor = chooseAdaptor();
						if (adptor != null)
							adptor.carTracking();
					} catch(Exception e) {
						
					}
					break;
				}		
				ToastCompat.makeText(mContext, 
						Translation.translation(mLanguage, "\u8acb\u518d\u91cd\u65b0\u8a2d\u5b9a\u4e00\u6b21\u63d0\u9192\u901a\u77e5", "Please setup the arrival notification again."), 
						Toast.LENGTH_LONG).show();
			} while (false);
			return;
		}
		// 107 never proceeds. It only shows the retry message.
		case 107: {
			ToastCompat.makeText(mContext, 
					Translation.translation(mLanguage, "\u8acb\u518d\u91cd\u65b0\u8a2d\u5b9a\u4e00\u6b21\u63d0\u9192\u901a\u77e5", "Please setup the arrival notification again."), 
					Toast.LENGTH_LONG).show();
			return;
		}
		// 112 resumes arrival-notification setup once granted.
		case 112: {
			do {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						AdaptorBusStop adptor = chooseAdaptor();
						if (adptor != null)
							adptor.setupArrivalNotification();
					} catch(Exception e) {
						
					}
					break;
				}		
				ToastCompat.makeText(mContext, 
						Translation.translation(mLanguage, "\u8acb\u518d\u91cd\u65b0\u8a2d\u5b9a\u4e00\u6b21\u63d0\u9192\u901a\u77e5", "Please setup the arrival notification again."), 
						Toast.LENGTH_LONG).show();
			} while (false);
		}
		}
	}
	public void showPlateNumLog(String PlateNum, String Text) {
		try {
			if (adapterNotHorizontal != null)
				adapterNotHorizontal.showCarLog(PlateNum, Text);
		} catch(Exception e) {
			
		}
	}
	public HashMap<String,Integer> downloadNYCStopIdArrivalTime(String nycStopId) {
		do {
			// Needs the trip ids collected by the last "nyc" vehicle download. Without them it
			// returns null.
			if (mTripIdVehicle == null || mTripIdVehicle.size() == 0)
				break;
			
			HashSet<String> ts = new HashSet<String>();
			ts.addAll(mTripIdVehicle.keySet());
			HashMap<String, HashMap<String,Integer>> tripIdStopIdArrivalTime = new HashMap<String, HashMap<String,Integer>>();
			HashMap<String,Integer> stopIdArrivalTime = PrepareDataHelper.downloadNYCStopIdArrivalTime(nycStopId, ts, tripIdStopIdArrivalTime);
			// Replaces the per-trip map that updateCarPosition passes to the adapter.
			mTripIdStopIdArrivalTime = tripIdStopIdArrivalTime;
			return stopIdArrivalTime;
		} while(false);		
		return null;
	}
	public boolean needRefreshPlateNumEstimateTime(String plateNum) {
		// Called with a route id. True only for "tpe" and "ntp" with the listed source types.
		return ( (plateNum.startsWith("tpe") == true && DownloadEstimateTime.downloadSourceTypeTpe == 0) || 
				(plateNum.startsWith("tpe") == true && DownloadEstimateTime.downloadSourceTypeTpe == 14)  || 
				(plateNum.startsWith("tpe") == true && DownloadEstimateTime.downloadSourceTypeTpe == 30)  || 
				(plateNum.startsWith("ntp") == true && DownloadEstimateTime.downloadSourceTypeNtp == 0)  || 
				(plateNum.startsWith("ntp") == true && DownloadEstimateTime.downloadSourceTypeNtp == 14)  || 
				(plateNum.startsWith("ntp") == true && DownloadEstimateTime.downloadSourceTypeNtp == 30));
	}
	
	public void showOneStopActivity(Context context, String routeId, double from_lag, double from_log, String StopId) {
		Intent intent = new Intent(context, ShowOneStopActivity.class);
		// Index 0 uses this activity's lag/log and index 1 the given point. initialFunction passes
		// the stop name as routeId.
		String[] titles = new String[] {routeId,routeId};
		double[] lags = new double[] {0,0};
		double[] logs = new double[] {0,0};
		lags[0] = lag;
		logs[0] = log;
		lags[1] = from_lag;
		logs[1] = from_log;
		
		intent.putExtra("StopName", titles);
		intent.putExtra("Lagitude", lags);
		intent.putExtra("Logitude", logs);
		intent.putExtra("Language", mLanguage);	
		if (StopId != null)
			intent.putExtra("RouteID", StopId);
		context.startActivity(intent);
		return;				
	}
	public boolean isExpandStopTimeTable(String routeId) {
		try {
 			// Prefixes come from the "ExpandStopTimeTable" group list. Without that list, no route
 			// expands.
 			ArrayList<String> groupIds = Translation.getGroupRouteNames("ExpandStopTimeTable", "");
 			if (groupIds == null)
 				return false;
 			for (String groupId:groupIds) {
 				if (routeId.startsWith(groupId))
 					return true;
 			}
		} catch(Exception e) {
		}				
		return false;
	}
	public boolean isExpandedStop(StopInfo stopInfo) {
		do {
			if (stopInfo == null)
				break;
			if (PrepareDataHelper.isNYCGroupCity(stopInfo.routeId))
				return true;
			if (stopInfo.routeId.startsWith("bru"))
				return true;
			if (isExpandStopTimeTable(stopInfo.routeId) == true) 
				return true;	
			if (DownloadEstimateTime.isHKGroupCity(stopInfo.routeId))
				return true;
			if (DownloadEstimateTime.isCTAGroupCity(stopInfo.routeId))
				return true;			
			if (DownloadEstimateTime.isOCTGroupCity(stopInfo.routeId))
				return true;
			if (stopInfo.routeId.startsWith("bar"))
				return true;
			if (stopInfo.routeId.startsWith("ire"))
				return true;
			if (stopInfo.routeId.startsWith("wil"))
				return true;
			if (stopInfo.routeId.startsWith("lot"))
				return true;			
		} while (false);
		return false;
	}
	public void showFavoriteStopActivity() {
		try {
			ArrayList<StopInfo> initStopInfoList = new ArrayList<StopInfo>();
			Intent arrivalTimeActivity = new Intent(this, ArrivalTimeActivity.class);

			arrivalTimeActivity.putExtra("Lagitude", 0.);
			arrivalTimeActivity.putExtra("Logitude", 0.);
			arrivalTimeActivity.putExtra("StopInfoList",  initStopInfoList);
			arrivalTimeActivity.putExtra("favoriteStopGroupIndex", 0);
			arrivalTimeActivity.putExtra("Query", "FAVORITESTOPONLY");					
			arrivalTimeActivity.putExtra("Language", mLanguage);	
								
			startActivity(arrivalTimeActivity);
		} catch(Exception e) {
		}
		return;

	}
	
	public void showAppFunctionActivity(Intent intent, String args) {
		try {
			double lag = 0., lgg = 0.;
			GPSTracker mGPSTracker = new GPSTracker(this,null);
			if(mGPSTracker.canGetLocation()){
				lag = mGPSTracker.getLatitude();
				lgg = mGPSTracker.getLongitude();
			}
			mGPSTracker.stopUsingGPS();		
			
			// Numeric codes select the function. "26" needs API 31 or above and otherwise does
			// nothing.
			if (args.equals("26")) {
				if (Build.VERSION.SDK_INT < 31)
					return;
    			SelectWidgetBackground selectWidgetBackground = new SelectWidgetBackground(mContext, mActivity, mLanguage);
    			selectWidgetBackground.showWidgetList(onDismissListenerChangeWidgetBackground);
				return;
			}
			if (args.equals("25")) {
				
				if (Config.bEnableNearbyAttraction(0) == false) {
					ToastCompat.makeText(mContext, Translation.translation(mLanguage, "\u4e0d\u652f\u63f4\u6b64\u9805\u529f\u80fd", "Function not Supported"), Toast.LENGTH_LONG).show();
					return;
				}
				Intent mIntent = new Intent(mContext, NearbyActivity.class);
				mIntent.putExtra("lagitude", lag);
				mIntent.putExtra("logitude", lgg);
				mIntent.putExtra("Language", mLanguage);
				mIntent.putExtra("RADIUS", 300);			
				mContext.startActivity(mIntent);
				return;
			} else if (args.equals("24")) {
				ShowDetailInfo.showLocationRoute(mContext, mLanguage, "", lag, lgg, null, null);
				return;
			} else if (args.equals("22")) {
				ShowDetailInfo.showWeather(mContext, mLanguage, Config.cityId.get(0));
				return;
			} else if (args.equals("20")) {
				ShowDetailInfo.showNearbyTrafficInfo(mContext, mLanguage, Translation.translation(mLanguage,"\u76ee\u524d\u4f4d\u7f6e","MyLocation"),lag,lgg);
				return;	
			} else if (args.equals("19")) {
				ShowDetailInfo.showNearbyBusPositionInfo(mContext, mLanguage, Translation.translation(mLanguage,"\u76ee\u524d\u4f4d\u7f6e","MyLocation"),lag,lgg,false);
				return;					
			} else if (args.equals("18")) {
				ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, Translation.translation(mLanguage,"\u76ee\u524d\u4f4d\u7f6e","MyLocation"),lag,lgg);
				return;					
			} else if (args.equals("16") || args.equals("17") || args.equals("21")) {
				String type = "TRA";
				if (args.equals("17"))
					type = "THSR";
				else if (args.equals("21"))
					type = Config.airlineId;
				Intent mIntent = new Intent (mContext, TrainActivity.class);
				mIntent.putExtra("TRAILTYPE", type);
				mIntent.putExtra("Language", mLanguage);
				mIntent.putExtra("lagitude", lag);
				mIntent.putExtra("logitude", lgg);
				startActivity(mIntent);
				return;
			} else if (args.equals("15") || args.equals("23")) {
				Intent mIntent = new Intent (mContext, RouteInputActivity.class);
				String showMRTRoute = intent.getStringExtra("SHOWMRTROUTE");
				if (showMRTRoute != null)
					mIntent.putExtra("SHOWMRTROUTE", showMRTRoute);
				mIntent.putExtra("lagitude", lag);
				mIntent.putExtra("logitude", lgg);		
				mIntent.putExtra("Language", mLanguage);
				startActivity(mIntent);
				return;
			} else if (args.equals("14")) {
				Intent mIntent = new Intent (mContext, MainNearStopActivity.class);
				mIntent.putExtra("Language", mLanguage);
				mIntent.putExtra("lagitude", lag);
				mIntent.putExtra("logitude", lgg);
				mIntent.putExtra("address", "");
				startActivity(mIntent);				
				return;
			} else if (args.equals("12")==true || args.equals("13")==true) {
				ArrayList<String> default_instent = 
						(args.equals("12")) ? 
								DefaultIntention.getDefautIntention("\u6700\u8fd1\u4e00\u73ed\u516c\u8eca\u4f55\u6642\u4f86","NearestBus"):
									DefaultIntention.getDefautIntention("\u9644\u8fd1\u6709\u4ec0\u9ebc\u516c\u8eca\u7ad9\u724c","NearStop");
				QueryTask qTask = new QueryTask();
				qTask.doQuery(mContext, mActivity, 1, default_instent.toString(), lag, lgg, mLanguage);
				
			} else if (args.equals("11") == true) {
				showFavoriteStopActivity();
				return;
			}

		
		} catch(Exception e) {
		}
	}	
	public void showTrainActivity(String data) {
		try {
			// Expects five "@"-separated parts, e.g. "A@B@C@D@E". Fewer parts throw, and nothing
			// opens.
			String[] params = data.split("@");
			Intent mIntent = new Intent(mContext , TrainActivity.class);
			mIntent.putExtra("TRAILTYPE",params[0]);				
			mIntent.putExtra("Language",params[1]);
			mIntent.putExtra("lagitude", 0);
			mIntent.putExtra("logitude", 0);
			mIntent.putExtra(TrainActivity.SPECIFYFROMSTATION, params[2]);
			mIntent.putExtra(TrainActivity.SPECIFYTOSTATION, params[3]);
			mIntent.putExtra(TrainActivity.SPECIFYTYPE, "");
			mIntent.putExtra(TrainActivity.SPECIFICTRAINNO, params[4]);
			startActivity(mIntent);
		} catch(Exception e) {
			
		}		
	}
	public void showRouteMap() {
		try {
			new DownloadBusLocationInfo(mRouteId, null).execute();
		} catch(Exception e) {
		}
	}
	public void showMRTRouteMap() {
		try {
			String mrtGrp = "";
			String[] mrtgr1 = new String[] { "ctaL","alr","hkl","hkr","smr","kmr","tam","tcr","tmr","klr","dlr" };
			for (String sm:mrtgr1) {
				if (mRouteId.startsWith(sm)) {
					mrtGrp = sm;
					break;
				}
			}
			RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
			if (mrtGrp.isEmpty() == true)
				mrtGrp = "GROUP:" + routeInfo.name + ":," + mRouteId + ",";
			String title = routeInfo.name;		
			
			Intent intent = new Intent (mContext, MRTMapActivity.class);
			intent.putExtra("RouteID", mrtGrp);
			intent.putExtra("SPECIFICMRTLINE", mRouteId);
			intent.putExtra("Title", title);			
			intent.putExtra("Language",mLanguage);
			mContext.startActivity(intent);
		} catch(Exception e) {
			
		}
	}
	public void autoConvertToCTBRouteId() {
		try {
			do {
				if (Config.bAutoConvertKmb2Ctb == false)
					break;
				// Applies only with the conversion setting on and a "k2c" pair present.
				String routeId = (String) ReadBusInfoDB.londonLaptIdStopId.get("k2c"+mRouteId);
				if (routeId == null)
					break;
				mRouteId = routeId;
			} while(false);
		} catch(Exception e) {
		}
	}
    
    public void showCTBKMBRouteButton() {    	
    	try {
			String ctbRouteId = (String) ReadBusInfoDB.londonLaptIdStopId.get("c2k"+mRouteId);
			String kmbRouteId = (String) ReadBusInfoDB.londonLaptIdStopId.get("k2c"+mRouteId);
			TextView tvRouteStopUpdateMsg = (TextView)findViewById(R.id.tvRouteStopUpdateMsg);
    		RadioGroup rgCTBKMB = (RadioGroup)findViewById(R.id.rgCTBKMB);
    		tvRouteStopUpdateMsg.setVisibility(View.VISIBLE);
    		rgCTBKMB.setVisibility(View.GONE);
    		
			if(ctbRouteId != null || kmbRouteId != null ) {
				tvRouteStopUpdateMsg.setVisibility(View.GONE);
				rgCTBKMB.setVisibility(View.VISIBLE);
				rgCTBKMB.setMinimumHeight(ShowDetailInfo.toPixel(mContext,26));
				((Button)findViewById(R.id.btnRouteStopNextBus)).setMinimumHeight(ShowDetailInfo.toPixel(mContext,26));
				if(ctbRouteId != null) {
					if(pureCTB != null && pureCTB.equals("1")) {
						rgCTBKMB.check(R.id.rbpurectb);
					} else {
						rgCTBKMB.check(R.id.rbctb);
					}
				}
				// Checked after the rbctb branch, so when both pairs exist rbkmb ends up selected.
				if(kmbRouteId != null) {
					rgCTBKMB.check(R.id.rbkmb);
				} 				
			
				// The listener is attached only after the check() calls above. Otherwise the
				// initial selection would fire clickCTBKMB, which finishes and restarts the
				// activity.
				rgCTBKMB.setOnCheckedChangeListener(clickCTBKMB);				
				
				RouteInfo ri = null;
				if(ctbRouteId != null) {
					ri = ReadBusInfoDB.getRouteInfo(ctbRouteId);
				}
				if(kmbRouteId != null) {
					// When a "k2c" pair exists, the company name comes from the current route
					// rather than the paired one.
					ri = ReadBusInfoDB.getRouteInfo(mRouteId);
				}
		    	String compName = Translation.translation(mLanguage, "九巴", "KMB");		    	
				if(ri != null) {
					compName = Translation.translation(mLanguage,
							ri.companyName,ri.companyNameEn);
					if( compName.equals("龍運巴士"))
						compName = "龍運"; 
				}

				String color = RecentStyle.readValue("routeinputfiltertextcolor", "#227788");
				
		    	RadioButton r = (RadioButton)findViewById(R.id.rbctb);				
				r.setText(Translation.translation(mLanguage, "城巴", "CTB")+"+"+compName);
				r.setTextColor(Color.parseColor(color));
				r = (RadioButton)findViewById(R.id.rbkmb);
				r.setText(compName);
				r.setTextColor(Color.parseColor(color));
				r = (RadioButton)findViewById(R.id.rbpurectb);
				if(Config.bEnableHKPureCTBRoute) {
					r.setVisibility(View.VISIBLE);
					r.setText(Translation.translation(mLanguage, "城巴", "CTB"));
					r.setTextColor(Color.parseColor(color));
				}
				showCtbKmbHint();
			}
    	} catch(Exception e) {	}
    }
    
    public void showCtbKmbHint() {
    	try {
	    	if(RecentFilterNearStopHint.readRecentMode(76) != null) {   	
	    		return;
	    	}
	    	if(bShowedOtherAlert) 
	    		return;
	
	    	bShowedOtherAlert = true;
		
	        String msg = Translation.translation(mLanguage,
	        		"本路線為<font color=\"#ff0000\">城巴</font>與<font color=\"#ff0000\">九巴</font>聯營路線,"+
	        		"您可以選擇顯示<font color=\"#ff0000\">混合的九巴+城巴</font>或是<font color=\"#ff0000\">單獨九巴</font>路線的到站時間",
	        		"This route is operated by <font color=\"#ff0000\">CTB</font> and <font color=\"#ff0000\">KMB</font>. You can select "+
	        		"to show <font color=\"#ff0000\">combined CTB+KMB</font>  or <font color=\"#ff0000\">KMB only</font> bus arrival time.");
	
	        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater inflater = getLayoutInflater();
			
			builder.setCancelable(false);
			View layout = inflater.inflate(R.layout.adaptor_confirmdialog, null);
			builder.setView(layout);
			((TextView)layout.findViewById(R.id.tvAdaptorConfirmText)).setText(Html.fromHtml(msg));
			CheckBox cb=(CheckBox)layout.findViewById(R.id.cbAdaptorConfigm);
	
			Button btn = (Button)layout.findViewById(R.id.btnAdaptorConfirm);
			btn.setText( Translation.translation(mLanguage,"瞭解了","OK") );
			btn.setTag(cb);
			cb.setChecked(true);
			cb.setVisibility(View.GONE);
	
			try {
			    if(Config.notificationHintPicture != null) {
				    String picFilePath = PrepareDataFacade.getNotificationHintPicPath(Config.getNotificationHintPicture("ctbkmb"),mLanguage);
				    if(picFilePath != null){
				    	((LinearLayout)layout.findViewById(R.id.llConfirmDialogWebView)).setVisibility(LinearLayout.VISIBLE);
				        WebView wv = (WebView)layout.findViewById(R.id.wvConfirmDialog);
				        ShowDetailInfo.showWebView(wv,picFilePath);
				    }
			    }
			} catch(Exception e) {	}
	
			btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
					    RecentFilterNearStopHint.writeRecentMode("1",76);
						dialogHint.dismiss();
					}
			});															
	        View titleView =  getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
			TextView textViewTitle = (TextView)titleView.findViewById(R.id.tvCustomDialogTitleMain);
			textViewTitle.setText(Translation.translation(mLanguage,"溫馨提示 - 城巴與九巴聯營路線","Hint - CTB+KMB Route") );
			textViewTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm24yellow,0,0,0); 
			builder.setCustomTitle(titleView);
	
			dialogHint = builder.show();
    	} catch(Exception e) {	}
    }
    private class initialTask extends AsyncTask<Void,Void,Boolean> {
    	Context context;
    	Activity activity;
    	String mLanguage;
    	Intent i;
    	
    	public initialTask(Context context1,Activity activity1, Intent intent, String lang) {
    		context = context1;
    		activity = activity1;
    		mLanguage = lang;
    		i = intent;
    	}
    	
		@Override
		protected void onPreExecute() {
			// A transparent progress dialog covers the screen while the route database loads.
			barProgressDialog = ProgressDialog.show(context, null, null, true);
			barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			barProgressDialog.setContentView(R.layout.progress_bar);
		}
    	
		@Override
		protected Boolean doInBackground(Void... paramas) {
			ShowDetailInfo.checkDBStatusAndLoad(activity, context, mLanguage);
	        return true;
		}
    	 
	    @Override
	    protected void onPostExecute(Boolean result) {
		    try {
		    	if(barProgressDialog != null) {
				    if(barProgressDialog.isShowing()) {
				        barProgressDialog.dismiss();
				    }
		    	}
		    } catch(Exception e) {	}

		    // Runs on the UI thread after loading, the same as the direct path in onCreate.
		    initialFunction(i);		    
	    }
    }
	private class ProcessBusFrequencyTask extends AsyncTask<Void,Void,String>{
		
		@Override
		protected String doInBackground(Void... params) {				
			String BF="";
			try {
				// A second run returns null once frequency data exists. onPostExecute then skips
				// parsing.
				if(mBusFrequency != null)
					return null;				
				// "wil" routes take their schedule from GetWillingtonBusData instead of the server
				// query.
				if(mRouteId.startsWith("wil")) {
					GetWillingtonBusData gt = new GetWillingtonBusData();						
					BF = gt.downloadSchedule(mRouteId,"","",1);
				} else {
				    String version = PrepareDataHelper.getValue1("q")+"zz*getBusFrequency2"+PrepareDataHelper.getValue2("a");
					String needschedule = "";
					if(PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
						needschedule = "&nextbusschedule=1";
					}
					String ver = "&appversion="+ShowEventAndMotcSourceType.mCurVersion;
					String testdb = "";
					if(RecentMode.isTestingMode()) {
						testdb = "&testdb=1";
					}
					String lang = "&lang="+mLanguage;
					String pname = "";
					String sn = "";
					try {
					    pname = "&pname="+getPackageName();
					    sn = "&sn="+Config.sn;
					} catch(Exception ee) {	}
    			
 				    String tk = PrepareDataHelper.getTK();
						
				    String shk = "";
				    if(Config.bShowHKScheduleFromHost) {
				    	shk = "&nohkschedule=1";
				    }
				    String strUrl = BusQueryFacade.dec(BusQueryFacade.getSvr()+version+"?routeid="+URLEncoder.encode(mRouteId)
							+ "&version=3.0" + needschedule+ver+testdb+lang+pname+sn+tk+shk+"&specificversioninfo=1");
				    BF = BusQueryFacade.downloadHostMonsterInfo(strUrl);
				}
				
				// mRouteEvent is written on this background thread. showBusFrequency reads it
				// later on the UI thread.
				if(Config.bEnableShowRouteEvent && mRouteId.startsWith("cta") ) {
					mRouteEvent = BusQueryFacade.getRouteEventByThread(mRouteId);
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
			// BF stays "" on failure. Parsing "" in onPostExecute throws and ends that step.
			return BF;
		}
		
		@Override
		protected void onPreExecute() {
		}		
		
		@Override
		protected void onPostExecute(String json) {					
			JSONArray jsonRoot;
			try {
				jsonRoot = new JSONArray();
				HashMap<String, ArrayList<String>>dirArrivalTime = new HashMap<String, ArrayList<String>>();				
				if(json != null) {
					mBusFrequency = new HashMap<String, String>();
					mHasCarInfo = new HashMap<String, String>();
					mHkSchedule = "";
				    JSONArray jArrFreq = new JSONArray(json);
				    for(int i=0;i<jArrFreq.length();i++) {					 
					   JSONObject obj=jArrFreq.getJSONObject(i);
					   String dir = obj.get("d").toString();
					   String s = obj.get("s").toString();
					   String e = obj.get("e").toString();
					   String n = obj.get("n").toString();
					   String m = obj.get("m").toString();
					   
					   // A "dirdown" object for direction 1 is stored as "*_*_@_@".
					   // showBusFrequency then shows it as a single-cycle direction with no
					   // interval text.
					   if(dir.equals("1") && obj.has("dirdown")) {
					       s = "*";
					       e = "*";
					       n = "";
					       m = "";
					   }
					   
					   String nb = obj.get("nb").toString();
					   // The last object with "tz" sets the time zone passed to the adapters.
					   if(obj.has("tz"))
						   miTimeZone = obj.getInt("tz");
					   String a="";
					   ArrayList<String> stopId = new ArrayList<String>();
					   if(obj.has("a")==true){
						   JSONArray jArrA = obj.getJSONArray("a");
						   for(int k=0;k<jArrA.length();k++){
							  if(a.isEmpty()==false) {
								  a +=",";
							  }
							  a+=jArrA.get(k).toString();
							  stopId.add(jArrA.get(k).toString());							  
						   }
					   }
					   String v="";
					   if(obj.has("v")==true){
						   JSONArray jArrV = obj.getJSONArray("v");
						   for(int k=0;k<jArrV.length();k++){
							  if(v.isEmpty()==false) {
								  v +=",";
							  }
							  // Each "v" entry has "_" inside it, so only the part after the first
							  // "_" is kept. If the raw text went in, the outer split("_") of the
							  // packed value would break apart.
							  String s_a[] = jArrV.getString(k).split("_");
							  if(s_a.length>=2)
								v+=s_a[1];
							  else
								v+=jArrV.getString(k);
						   }
					   }
					   // The trailing field must not be empty. String.split drops trailing empty
					   // strings, and showBusFrequency then loses sb[9].
					   if(v.isEmpty()==true) {
						   v += "@";
					   }					   
					   // h is written as a bare integer in front of trip. Field 6 is therefore "0"
					   // only when h is 0 and trip is empty, and only "0" is left out of
					   // hasArrivalTime.
					   int h=0;
					   if(obj.has("h")==true) {
						   h=obj.getInt("h");
					   }
					   
					   if(obj.has("t")==true){
						  mHkSchedule = obj.getString("t");
						  String loc = "null";
						  if(obj.has("l")==true) {
							 loc = URLDecoder.decode(obj.getString("l"));
						  }
						  // Schedule text and its decoded location are joined with "@@". "l"
						  // missing gives "null".
						  mHkSchedule += "@@"+loc;
					   }
					   
					   String trip = "";
					   if(obj.has("travel")==true) {
						   trip = obj.getString("travel");
					   }
					   
					   // Each empty field becomes "@", which showBusFrequency reads as "no data".
					   // This keeps a field in every position, so the ten-field layout holds.
					   if(n.isEmpty()) {
						   n = "@";
					   }
					   if(m.isEmpty()) {
						   m = "@";
					   }
					   if(nb.isEmpty()) {
						   nb = "@";
					   }
					   if(a.isEmpty()){
						   a += "@";
					   }
					   if(s.isEmpty()) {
						   s="@";
					   }
					   if(e.isEmpty()) {
						   e = "@";
					   }	
					   
					   int hasStopSchedule = 0;
					   if(obj.has("hasstopschedule")==true) {
					       try {
					    	   hasStopSchedule = obj.getInt("hasstopschedule");
					       } catch(Exception eee) {	}
					   }
					   
					   String hasRouteSchedule = "@";
					   if(obj.has("hasrouteschedule")==true) {
						   try {
						       hasRouteSchedule = obj.get("hasrouteschedule").toString();
						   } catch(Exception eee) {	}
					   }
					   					   
					   // After the "@" substitution above, s and e are never empty, so every
					   // object in the array is stored.
					   if(s.isEmpty() == false && e.isEmpty() == false) {
						   // Packs one direction into ten "_"-separated fields that
						   // showBusFrequency reads back by position: 0 first bus, 1 last bus, 2
						   // and 3 the interval bounds, 4 next bus, 5 the "a" list, 6 h followed
						   // directly by trip, 7 hasStopSchedule, 8 hasRouteSchedule, 9 the
						   // vehicle list. Because h and trip share field 6, h=3 with trip "5"
						   // stores "35". No field may contain "_", or every later index shifts. A
						   // later object with the same direction replaces an earlier one.
						   mBusFrequency.put(dir, s+"_"+e+"_"+n+"_"+m+"_"+nb+"_"+a+"_"+h+trip+"_"+hasStopSchedule+"_"+hasRouteSchedule
								   +"_"+v);
					   }
					   
					   if(obj.has("nocarinfo")==true) {
						   mNoCarInfoMsg = obj.getString("nocarinfo");
					   }
					   
					   if(obj.has("c")==true) {
						   mHasCarInfo.put(dir, ""+obj.getInt("c"));
					   }	
					   
					   try {
						   // Builds per-direction schedule objects with the d/r/s keys that
						   // setTravelTime and setTravelTimeStartStop read.
						   if(PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
							   JSONObject jo = new JSONObject();
							   jo.put("d", dir);
							   jo.put("r", obj.getString("r"));
							   jo.put("s", obj.getJSONArray("nbs"));
							   jsonRoot.put(jo);
						   }
						   
						   // Only directions with h=1 feed mDirArrivalTime, which
						   // getArrivalTimeStamp uses.
						   if(h==1) {
							   dirArrivalTime.put(dir, stopId);
						   }	
						   
						   if( obj.has("tr") ) {
							   mRouteTripTime.put(dir, obj.getString("tr"));
						   }
						   
						   if( obj.has("url") ) {
							   mRouteUrlLink = obj.getString("url");
						   }
						   
					   } catch(Exception eee){
						   
					   }
				    }				    
				}
				
				// Replaced under objSyncSchedule because getBusNearStopInfo reads it from timer
				// threads.
				if(PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) || isSupportedTravelTimeRoute(mRouteId)) {
			    	synchronized (objSyncSchedule) {
			    		mjArrRouteSchedule = jsonRoot;
				    	mStopTravelTime = setTravelTime(stopInfoList, mjArrRouteSchedule,null);					   
					}
			    }
				
			    // Left unchanged when no direction has h=1.
			    synchronized (objSyncSchedule) {
				    if(dirArrivalTime.size()>0)
					    mDirArrivalTime = dirArrivalTime;
			    }
			    
			    try {
				    if(needRefreshPlateNumEstimateTime(mRouteId)) { 		      
					    if(mjArrRouteSchedule != null && mBusNearStopInfo != null ) { 
					    	if(mBusNearStopInfo.size()>0) {
								PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, 
										mjArrRouteSchedule, mBusNearStopInfo);		
					    	}
					    }
				    }
			    } catch(Exception e) {	}
			    
			    if(PrepareDataFacade.isSupportedSmartGuessNextBusRoute(mRouteId) && 
			    		PrepareDataFacade.isSupportedSmartGuessNextBusRouteUseEstimateTime(mRouteId)) {
					refresh();
				}
			    
				showBusFrequency();
			} catch (Exception e) {				
				e.printStackTrace();
			}		
		}

	}


    private class DownLoadBusRouteMapTask extends AsyncTask<Void, Void, String> {
        String mRouteId;

        @Override
        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(RouteStopActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        public DownLoadBusRouteMapTask(String routeId) {
            mRouteId = routeId;
        }
        @Override
        protected String doInBackground(Void... params) {

            // "cta" bus routes, excluding "ctaL", get a fixed address built from the route number.
            if (mRouteId != null && mRouteId.startsWith("cta") && !mRouteId.startsWith("ctaL")) {
                return PrepareDataFacade.dec(1) + "www.transitchicago.com/bus/" + mRouteId.substring(3) + "/";
            }

            if (mRouteId.startsWith("hk")) {
                if (mRouteId.startsWith("hkbK")) {
                    RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
                    if (rInfo != null) {
                        return PrepareDataFacade.dec(1) + "search.kmb.hk/KMBWebSite/?action=routesearch&route=" + rInfo.name + "&lang=zh-hk";
                    }
                } else if (mRouteId.startsWith("hkm")) {
                    RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
                    if (rInfo != null) {
                        return PrepareDataFacade.dec(1) + "www.mtr.com.hk/ch/customer/services/searchBusRouteDetails.php?routeID=" + rInfo.name;
                    }
                } else if (mRouteId.startsWith("hkl")) {
                    String strMRTurlLink = PrepareDataFacade.dec(1) + "www.mtr.com.hk/ch/customer/services/routemap_index.html";
                    if (mLanguage.toLowerCase().contains("en")) {
                        strMRTurlLink = PrepareDataFacade.dec(1) + "www.mtr.com.hk/en/customer/services/routemap_index.html";
                    }
                    return strMRTurlLink;
                } else if (mRouteId.startsWith("hkr")) {
                    String strMRTurlLink = PrepareDataFacade.dec(1) + "www.mtr.com.hk/ch/customer/services/system_map.html";
                    if (mLanguage.toLowerCase().contains("en")) {
                        strMRTurlLink = PrepareDataFacade.dec(1) + "www.mtr.com.hk/en/customer/services/system_map.html";
                    }
                    return strMRTurlLink;
                }
                // Other "hk" routes use the "url" value saved by ProcessBusFrequencyTask. It is
                // empty if none came.
                return mRouteUrlLink;
            }

            String strMapUrl = PrepareDataFacade.downloadRouteMapUrl(mRouteId);
            // If the download gives no map address, BusRouteMap builds one from the route id and
            // name.
            if (strMapUrl == null || strMapUrl.isEmpty()) {
                strMapUrl = BusRouteMap.getUrl(mRouteId, mRouteName);
            }
            return strMapUrl;
        }

        @Override
        protected void onPostExecute(String strUrl) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception ex) {}

            if (strUrl != null && !strUrl.isEmpty()) {
                try {
                    // "htp" addresses are URL-encoded and opened inside an embedded viewer page.
                    if (mRouteId.startsWith("htp")) {
                        try {
                            String encodedPDF;
                            encodedPDF = URLEncoder.encode(strUrl);
                            String strPDFUrl = PrepareDataFacade.dec(1) + "docs.google.com/gview?embedded=true&url=" + encodedPDF;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strPDFUrl));// 创建Intent，使用 ACTION_VIEW 动作，与URI
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));// 创建Intent，使用 ACTION_VIEW 动作，与URI
                        startActivity(intent);
                    }
                } catch (Exception ex) {}
            } else {
                ToastCompat.makeText(mContext, Translation.translation("查無路線圖"), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private class DownloadBusLocationInfo extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {
        String mRouteId;
        StopInfo mStopInfo;

        public DownloadBusLocationInfo(String routeId, StopInfo stopinfo) {
            mRouteId = routeId;
            mStopInfo = stopinfo;
        }
        @Override
        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(RouteStopActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected ArrayList<BusLocationInfo> doInBackground(Void... params) {
            try {
                ArrayList<BusLocationInfo> busLocationInfoList = PrepareDataFacade.getBusLocation(mRouteId);
                // A null download becomes an empty list, so the map still opens with stops only.
                if (busLocationInfoList == null) {
                    busLocationInfoList = new ArrayList<BusLocationInfo>();
                }

                return busLocationInfoList;
            } catch (Exception ex) {
                return new ArrayList<BusLocationInfo>();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<BusLocationInfo> busLocationInfoList) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch(Exception ex) {}

            // Without a stop, the map uses the shown direction and device position. With a stop,
            // it uses that stop's direction and coordinates and focuses on it.
            if (mStopInfo == null)
                clickMap(mContext, stopInfoList, mLanguage, mRouteId, mGoBack, lag, log, busLocationInfoList, mStopId);
            else
                clickMap(mContext, stopInfoList, mLanguage, mRouteId, Integer.parseInt(mStopInfo.goBack), mStopInfo.lat(), mStopInfo.log(), busLocationInfoList, mStopInfo.stopId);
        }
    }

    private class ProcessBusNearStopTask extends AsyncTask<Void, Void, HashMap<String, HashSet<String>>> {
        public String mRouteId;

        public ProcessBusNearStopTask(String routeId) {
            mRouteId = routeId;
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected HashMap<String, HashSet<String>> doInBackground(Void... params) {
            return getBusNearStopInfo();
        }

        @Override
        protected void onPostExecute(HashMap<String, HashSet<String>> busNearStopInfo) {
            // "tao" routes with these source types also fetch next-bus times, which redraw when
            // done.
            if (mRouteId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 4 ||
                    DownloadEstimateTime.downloadSourceTypeTao == 5) ) {
                ProcessNextBusTimeTask task = new ProcessNextBusTimeTask(mRouteId);
                task.execute();
            }
            mBusNearStopInfo = busNearStopInfo;
            try {
                if (needRefreshPlateNumEstimateTime(mRouteId) && mjArrRouteSchedule != null && mBusNearStopInfo != null && mBusNearStopInfo.size() > 0) {
                    PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, mBusNearStopInfo);
                }
            } catch (Exception ex) {}
            updateCarPosition();
        }
    }

    private class ProcessNextBusTimeTask extends AsyncTask<Void, Void, String> {
        public String mRouteId;

        public ProcessNextBusTimeTask(String routeId) {
            mRouteId = routeId;
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            PrepareDataFacade.getNextBusTime(mRouteId, false);
            return "";
        }

        @Override
        protected void onPostExecute(String nextBusTime) {
            updateCarPosition();
        }
    }

    private class ProcessFareSectionTask extends AsyncTask<Void, Void, HashMap<String, HashMap<Integer, String> >> {
        @Override
        protected HashMap<String, HashMap<Integer, String> > doInBackground(Void... params) {
            HashMap<String, HashMap<Integer, String> > fareSection = null;
            try {
                // A fare section already loaded is reused without another download.
                if (mFareSection != null)
                    return mFareSection;

                if (mRouteId.startsWith("hk") && 
                        !mRouteId.startsWith("hkr") && 
                        !mRouteId.startsWith("hkl")) {
                    fareSection = BusQueryFacade.getFareSection(mRouteId);
                }
            } catch (Exception ex) {
                return null;
            }
            return fareSection;
        }

        @Override
        protected void onPostExecute(HashMap<String, HashMap<Integer, String> > fareSection) {
            try {
                mFareSection = fareSection;
                if (mFareSection != null && adapterNotHorizontal != null) {
                    adapterNotHorizontal.updateFareSection(mFareSection);
                    adapterNotHorizontal.notifyDataSetChanged();
                }
            } catch (Exception ex) {}
        }
    }

    public class timerDownloadLastDepart   extends TimerTask {
        @Override
        public void run() {

            try {
                // Only the vertical list shows the estimated depart info
                if (bShowHorizontal || adapterNotHorizontal == null)
                    return ;

                // Polls only when the adapter reports estimated-departure info for this route.
                if (!adapterNotHorizontal.hasEstimatedDepartInfo())
                    return ;

                String strEstimatedDepart = getEstimatedDepartInfo(mRouteId);
                boolean isSame = false;
                // A null download never counts as unchanged, so it clears mStrEstimatedDepart and
                // triggers a redraw.
                if (strEstimatedDepart != null && mStrEstimatedDepart != null && 
                        strEstimatedDepart.equals(mStrEstimatedDepart)) 
                    isSame = true;

                if (!isSame) {
                    mStrEstimatedDepart = strEstimatedDepart;
                    refreshUpdateLastDepartHandler.obtainMessage(1).sendToTarget();
                }
            } catch(Exception ex) {}
        }
    }

    private class WaitingForFrequencyScheduleReady extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }
        @Override
        protected String doInBackground(Void... params) {
            // Wait up to 15 * 200 ms for the arrival times to be loaded
            try {
                // Polls hasArrivalTime every 200 ms, at most 15 times, about 3 s in total.
                int count = 0;
                while (true) {
                    if (hasArrivalTime != null) {
                        return "";
                    }
                    Thread.sleep(200);
                    count += 1;
                    if (count >= 15)
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch(Exception ex) {}

            // Runs even after a timeout. With hasArrivalTime still null, showRouteScheduleDialog
            // falls back to the plain route schedule.
            showRouteScheduleDialog();
        }
    }

    private class DownloadNYCStopIdArrivalTimeTask extends AsyncTask<Void, Void, HashMap<String, Integer> > {
        String mRouteId;
        public DownloadNYCStopIdArrivalTimeTask(String routeId) {
            mRouteId = routeId;
        }

        @Override
        protected HashMap<String, Integer> doInBackground(Void... params) {
            return downloadNYCStopIdArrivalTime(mRouteId);
        }

        @Override
        protected void onPostExecute(HashMap<String, Integer> stopIdArrivalTime) {
            // Set even when nothing came back, so updateCarPosition does not start another
            // download. Later updates come through getBusNearStopInfo.
            mNYCStopIdArrivalTimeDownloaded = true;
            if (stopIdArrivalTime == null)
                return;
            // An empty result leaves the previous arrival times in place.
            if (stopIdArrivalTime.size() > 0) {
                mStopIdArrivalTime = stopIdArrivalTime;
                if (adapterNotHorizontal == null)
                    return;
                adapterNotHorizontal.setStopIdArrivalTime(mStopIdArrivalTime);
                adapterNotHorizontal.setTripIdStopIdArrivalTime(mTripIdVehicle, mTripIdStopIdArrivalTime);
                adapterNotHorizontal.notifyDataSetChanged();
            }
        }
    }

    public class timerDownloadBusLocation extends TimerTask {
        @Override
        public void run() {
            try {
                // Assigned on the timer thread before the UI-thread follow-up below reads it.
                mBusNearStopInfo = getBusNearStopInfo();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRouteId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 4 ||
                                DownloadEstimateTime.downloadSourceTypeTao == 5) ) {
                            ProcessNextBusTimeTask task = new ProcessNextBusTimeTask(mRouteId);
                            task.execute();
                        }
                        try {
                            if (needRefreshPlateNumEstimateTime(mRouteId) && mjArrRouteSchedule != null && mBusNearStopInfo != null && mBusNearStopInfo.size() > 0) {
                                PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, mBusNearStopInfo);
                            }
                        } catch (Exception ex) {}
                        updateCarPosition();
                    }
                });
            } catch (Exception e) {}
        }
    }
}
