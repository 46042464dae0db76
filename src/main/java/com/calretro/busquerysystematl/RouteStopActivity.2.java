package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import com.calretro.busquerysystematl.image.HorizontalListView;
import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentShowNextBus;
import com.calretro.busquerysystematl.service.BusArrivalNotification;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;

public class RouteStopActivity extends FragmentActivity
{

	Dialog dialog;
	HorizontalListView listview0;
	String mRouteEvent;
	public ArrayList<StopInfo> stopInfoList;
	public ArrayList<String> stopLocationId;
	public boolean bFirstTime = true;
	public boolean bScheduleSet = false;
	public JSONArray mjArrRouteSchedule = null;
	public boolean bShowHorizontal = true;
	AdaptorBusStop adaptor0 = null;
	AdaptorBusStop adaptor1 = null;
	boolean bShowTravelTime = false;
	HashMap<String, Integer> mStopTravelTime = null;
	HashMap<String, String> mStopTravelTimeStartTime = new HashMap<>();
	boolean bFrequencyShowed = false;
	public Object objFirstTime = new Object();
	public boolean bEnableDownloadDirectionCheck = true;
	boolean bShowOneStopActivity = false;
	boolean bShowAppFunction = false;
	boolean bShowTrainActivity = false;
	Boolean bNetworkStatus = null;
	public String pureCTB = null;
	HashSet<String> mSingleCycleRoute = new HashSet<>();

	AdaptorBusStop adapterNotHorizontal = null;

	private boolean onCreateFlag = false;
	StopInfo paramStopInfo = null;

	int paramStopInfoIndex = -1;
	public final int IPAGE = 14;

	public HashMap<String, String> hasStopSchedule = null;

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
		if (ReadBusInfoDB.bInitialized && ReadBusInfoDB.allRouteIdList.size() != 0)
		{
			initialFunction(intent);
		} else
		{
			ShowDetailInfo.readPreConfigAll(this);
			mRouteId = intent.getStringExtra("RouteID");
			initialTask it = new initialTask(this, this, intent, mLanguage);
			it.execute();
		}

	}

	View.OnClickListener clickToDestination = new View.OnClickListener()
	{
		public void onClick(View v)
		{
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

	String  mLanguage;
	public Context mContext;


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
			if (s.routeId.equals("OPERATOR"))
			{
				String url = s.stopLocationId;
				//No link: search the web instead
				if (url.isEmpty() && !s.goBack.isEmpty())
				{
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
					eventInfo = eventInfo.replace("\r\n", "");
					eventInfo = eventInfo.replace("\n", "");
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
					String time = String.format("%02d:%02d", date.getHours(), date.getMinutes());
					adaptor.showHistoryDrivingLog(mRouteId, "" + mGoBack, time);
				} catch (Exception e)
				{
				}
				return;
			}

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

	public Handler refreshUpdateAdapterHandler = new Handler() //update directly
	{
		@Override
		public void handleMessage(Message msg)
		{
			updateCarPosition();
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
				tvUpdateMsg.setText(Translation.translation(mLanguage, "下次更新:","Refresh in ") + refreshTimer + Translation.translation("秒"));

				if (refreshTimer > 0 && refreshTimerCount == 0)
					refreshTimer--;
				refreshTimerCount++;
				boolean bFirstTimeTemp;
				synchronized (objFirstTime)
				{
					bFirstTimeTemp = bFirstTime;
				}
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
					if ((Config.bAllowSGShowAllRouteStops && Config.cityId.get(0).equals("sin")) ||
							Config.cityId.get(0).equals("ptl")
							)
					{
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
			refreshTimer = Config.RefreshTime;
		}
	};

	View.OnClickListener clickBack = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			dialog.dismiss();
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

	View.OnClickListener clickViewSchedule = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			clickViewScheduleInside(0);
		}
	};

	View.OnClickListener clickShowTravelTime = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			bShowTravelTime = !bShowTravelTime;
			showTravelTimeAlertMessage();
			refresh();
		}
	};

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
				Intent intent = new Intent(mContext, RouteStopActivity.class);
				intent.putExtra("RouteID", mRouteId);
				intent.putExtra("Lagitude", MainActivity.latitude);
				intent.putExtra("Logitude", MainActivity.longitude);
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

	int     refreshTimerCount  = 0;
	int     refreshTimer;
	int     mGoBack            = 0; //0 = go ;1 = back
	public  String  mRouteId;
	public Activity mActivity;
}
