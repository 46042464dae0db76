package com.calretro.busquerysystematl.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.BusArrivalNotificationMusic;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.DBResource;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ShowEventAndMotcSourceType;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentHpt;
import com.calretro.busquerysystematl.recentinfo.RecentMusic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class BusArrivalNotification extends Service
{
	/**
	 * These defaults are replaced by package-prefixed names in setActionName.
	 */
	public static String ACTION_CANCELALL = "CANCELALL2";
	public static String ACTION_CALCELSTOP = "CANCEL2";
	public static String ACTION_SOUND = "SOUND2";
	public static String ACTION_STARTBUSARRIVALSERVICE="STARTBUSARRIVALSERVICE";
	public static final int ONGOING_NOTIFICATION_ID=99999;
	public static int ALARMINTENTID=88888;
	int refreshTimer;
	public static final String CANCELSALL="CANCELALL";
	public static final String CANCELSTOP="CANCELSTOP";
	public static final String SOUND="SOUND";
	/**
	 * Per-stop notification IDs are the stored id plus this base; the ongoing notification uses
	 * 99999 and the alarm uses request code 88888.
	 */
	public static final int startNotificationID=59999;
	public static String appName="";
	Timer timer1=null;
	Timer timer2=null;
	boolean bFirstTime=true;
	public ArrayList<StopInfo> notifyStopInfoList=new ArrayList<StopInfo>();
	PowerManager.WakeLock  wakeLock=null;
	BroadcastReceiver receiver=null;	
	AlarmManager alarmManager=null;
	public static String mLanguage="Zh_tw";
	public static ArrayList<MediaPlayer> mRingToneList=new ArrayList<MediaPlayer>();
	TTS tts=null;
	HashMap<String,String> lastRouteIdStopIdArrivalTime=null;
	public static boolean bSoundEffect=false;
	public ArrayList<StopEvent> stopEventList=new ArrayList<StopEvent>();
	public static boolean bOverlayNotification=true; 	
	public static HashMap<String,Date> urlCacheTime=new HashMap<String,Date>();
	Object tObj=new Object();

	public synchronized void arrivalStopToStopEvent()
	{
		stopEventList.clear();
		notifyStopInfoList.clear();
		try
		{

			HashMap<String,String> stopIdRouteId = BusArrivalTimeStop.readBusArrivalStop();

			if (stopIdRouteId.size()==0)
			{
				System.out.println("No remaining stopIdRouteId ");
				BusArrivalNotification.this.stopSelf();
				cancelTimer();
				return;
			}

			Iterator iterator = stopIdRouteId.keySet().iterator();

			while (iterator.hasNext())
			{
				String key = (String) iterator.next();
				// Stored values have the form "minutes:id", where minutes is the alert lead time
				// and id becomes the notification ID after adding startNotificationID; for example
				// "5:3" gives a 5-minute lead and notification 60002.
				String[] timeNotifyId=stopIdRouteId.get(key).split(":");
				if (timeNotifyId.length!=2)
					continue;
				
				String time=timeNotifyId[0];
			int timer;
  				
				try
				{
					

					timer= Integer.parseInt(time);
					
				} catch (Exception e)
				{
					timer=99999;
				}
				// A lead time of 99999, or one that fails to parse, drops the entry from storage
				// instead of tracking it.
				if (timer==99999)//remove it
				{
					BusArrivalTimeStop.remove(key);
					
					continue;
				}
				
				// A non-numeric id throws here, and the outer catch ends the whole scan, so the
				// lists keep only the entries added so far.
				int notifyID= Integer.parseInt(timeNotifyId[1])+ startNotificationID;
				
				String[] routeStopId=key.split(":");
				StopInfo stopInfo=null;
				
				if (routeStopId.length!=2)
					continue;

				// Train keys are "stopId@time@locationId:routeId". The time uses "-" in place of
				// ":" because ":" separates the key, and later readers swap it back before
				// parsing.
				if (routeStopId[1].startsWith("TRA")||routeStopId[1].startsWith("HSR"))//TRA Service
				{
					String[] idAry=routeStopId[0].split("@");
					// The -98 estimate marks an entry driven by its scheduled time;
					// showBusArrivalAlert and notificationMsg check for this value.
					stopInfo=new StopInfo(routeStopId[1], idAry[0], idAry[2], "", 0, -98, idAry[1], "");
				}
				else
				{
					ArrayList<StopInfo> si=ReadStopInfo.getStopInfoByRouteId(routeStopId[1]);
					if (si==null)
						continue;
					for(int i=0;i<si.size();i++)
					{
						StopInfo temp=si.get(i);
						if (temp.stopId.equals(routeStopId[0]))
						{
							stopInfo=temp;
							break;
						}
					}
				}
				if (stopInfo==null)
					continue;
				notifyStopInfoList.add(stopInfo);				
				StopEvent event=new StopEvent(key, stopInfo, notifyID,timer);
				stopEventList.add(event);
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public synchronized void sendNotifyListNotification()
	{
		for(StopEvent event:stopEventList)
		{
			System.out.println("Send notification: "+event.stopIdRouteId);
			notificationMsg(event,event.notifyID, event.notifyTime, event.routeId, event.stopInfo);
		}

	}
	public static void startService(String mLanguage,Context c)
	{
		if (!Config.isSupportBusService(c))
		{
			
			ToastCompat.makeText(c,
					Translation.translation(mLanguage, "不支援此功能", "This function is not supported."),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent service=new Intent(c,BusArrivalNotification.class);
		
	    c.startService(service);
	    
	}	
	public void onScreenOn()
	 {
		try
		{
		 IntentFilter screenSateFilter =  new IntentFilter(Intent.ACTION_SCREEN_ON);
		 screenSateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		 
	        receiver = new BroadcastReceiver()
	        {
		          @Override 
		          public void onReceive(Context context, Intent intent) 
		          {
		        	  if(!intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		        	  {
		                 if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		                 {
		                	 // the screen is ON 
		                    	System.out.println("Screen on bus arrival");
		      					// Turning the screen on forces a refresh now, plus one more on the
		      					// next one-second tick even when downloads are complete.
		      					bFirstTime=true;
		    					refresh();
		        	  } 
		        	  }
		          }
	        };
	        Integer targetSdkVersion=ShowDetailInfo.getTargetSdkVersion(this.getApplicationContext());
			// Apps targeting Android 14 must pass an export flag when registering a runtime
			// receiver.
			if (targetSdkVersion != null &&
					targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
					Build.VERSION.SDK_INT >= 34)
			{  
			  registerReceiver(receiver, screenSateFilter,Context.RECEIVER_EXPORTED);
			 
			}
			else
			 registerReceiver(receiver, screenSateFilter);
		}catch(Exception e)
		{}

	 }

	 public void setActionName()
	    {
	    	try
			{
	    		ACTION_CANCELALL=this.getPackageName()+".CANCELALL2";
				ACTION_SOUND=this.getPackageName()+".SOUND2";
				ACTION_CALCELSTOP=this.getPackageName()+".CANCEL2";
				ACTION_STARTBUSARRIVALSERVICE=this.getPackageName()+".STARTBUSARRIVALSERVICE";
				
			} catch (Exception e)
			{
				
			}
	    	
	    }	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	NotificationActionReceiver2[] receiverCancel=null;
	NotificationActionReceiver2[] receiverAlarm=null;
	
	@Override
	public void onCreate()
	{		
		try
		{
			tObj=new Object();
			urlCacheTime=new HashMap<String,Date>();
			// This must run before receivers are registered and before any PendingIntent is built,
			// since both read these static action names.
			setActionName();
		PowerManager mgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // The wake lock has no timeout and is held until onDestroy releases it.
        wakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|
        		PowerManager.ON_AFTER_RELEASE, this.getPackageName()+":busarrivaltimenotification");
        wakeLock.acquire();
			
		} catch (Exception e)
		{
			
		}
		
		super.onCreate();
		try
		{
			HMAC_SHA1.init();
			Config.enableAPI(false);
			DBResource.readConfig(this.getApplicationContext(),false);
			mLanguage=DBResource.getLanguageAndSetTranslationEncoding(this.getApplicationContext());
			appName=DBResource.getAppName(this.getApplicationContext(),mLanguage);
			RecentHpt.setHpt();
			Config.reloadSN();
			ShowEventAndMotcSourceType tempSource=new ShowEventAndMotcSourceType();
			tempSource.downloadConfigOnly(this.getApplicationContext(),
						mLanguage,"BAN");
			
		} catch (Exception e)
		{
		
		}
		if (lastRouteIdStopIdArrivalTime==null)
			lastRouteIdStopIdArrivalTime=new HashMap<String,String>();
		
		// setActionName has already run, so these receivers listen on the package-prefixed actions
		// that the notifications send.
		receiverCancel=ServiceUtil.registerReceiver(this.getApplicationContext(), new String[]{ACTION_CALCELSTOP,ACTION_CANCELALL,ACTION_SOUND});
		receiverAlarm=ServiceUtil.registerReceiver(this.getApplicationContext(), new String[]{ACTION_STARTBUSARRIVALSERVICE});
		
		
		NotificationManager mNM =
				(NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		Notification notification=prepareNotificationHead(this.getApplicationContext(), mNM);
		if (notification!=null)
		{
			Integer targetSdkVersion=ShowDetailInfo.getTargetSdkVersion(this.getApplicationContext());
			// Android 14 targets must declare a foreground service type, and this one declares
			// special use.
			if (targetSdkVersion != null &&
					targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			{
				startForeground(ONGOING_NOTIFICATION_ID, notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);	
			}
			else
				startForeground(ONGOING_NOTIFICATION_ID, notification);
		}
		onScreenOn();
		setAlaramManager();

	}
	public static Notification prepareNotificationHead(Context c,NotificationManager mNotificationManager)
	{
		Notification notification=null;
		try
		{
			notification=ServiceUtil.getNotification(c, mNotificationManager, "公車何車來 到站提醒", ONGOING_NOTIFICATION_ID, R.drawable.bus32, System.currentTimeMillis()*2);
			RemoteViews contentView=null;
			Integer targetSdkVersion=ShowDetailInfo.getTargetSdkVersion(c);
			if (targetSdkVersion != null &&
					targetSdkVersion >= Build.VERSION_CODES.S_V2 &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				contentView = new RemoteViews(c.getPackageName(), R.layout.custom_notification_title_32);
				
				contentView.setTextViewText(R.id.tvNotificationTitle, Translation.translation(mLanguage, "到站提醒", "Ar.Alarm"));
				contentView.setTextViewText(R.id.tvNotificationContent,appName);
				contentView.setViewVisibility(R.id.tvNotificationContent, View.GONE);
				contentView.setTextViewText(R.id.tvNotificationNote, Translation.translation(mLanguage, "取消", "Del"));
				contentView.setTextViewText(R.id.tvNotificationSayStopNameNote, Translation.translation(mLanguage, "播報時間", "SayTime"));	
				
				try
				{
					notification.bigContentView = contentView;
				} catch (Exception e)
				{
					
				}
				
			}
			else
			{
				contentView = new RemoteViews(c.getPackageName(), R.layout.custom_notification_title);

				contentView.setTextViewText(R.id.tvNotificationTitle, Translation.translation(mLanguage, "到站提醒", "Bus Arrival Alarm"));
				contentView.setTextViewText(R.id.tvNotificationContent,appName);
				contentView.setTextViewText(R.id.tvNotificationNote, Translation.translation(mLanguage, "全部取消", "Cancel All"));
				contentView.setTextViewText(R.id.tvNotificationSayStopNameNote, Translation.translation(mLanguage, "播報動態時間", "Say Time"));
			}
			try
			{
				if (Config.notificationArrivalBackgroundColor!=null && !Config.notificationArrivalBackgroundColor.isEmpty())
				{
					contentView.setInt(R.id.layout, "setBackgroundColor", Color.parseColor(Config.notificationArrivalBackgroundColor));
				}
			} catch (Exception e2)
			{
				
			}
			contentView.setImageViewResource(R.id.ivNotificationIcon, R.drawable.bus56);
			notification.contentView = contentView;
			// This assignment replaces any flags set by getNotification.
			notification.flags = Notification.FLAG_HIGH_PRIORITY;
			Intent iCancel=new Intent(BusArrivalNotification.ACTION_CANCELALL);
			
			iCancel.setAction(BusArrivalNotification.ACTION_CANCELALL);
			iCancel.putExtra(BusArrivalNotification.CANCELSTOP, BusArrivalNotification.ONGOING_NOTIFICATION_ID);
			iCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// Both buttons share request code ONGOING_NOTIFICATION_ID, but their actions differ,
			// so they remain separate PendingIntents.
			PendingIntent disabledIntent = PendingIntent.getBroadcast(c, BusArrivalNotification.ONGOING_NOTIFICATION_ID, iCancel,  PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);
			Intent iSound=new Intent(BusArrivalNotification.ACTION_SOUND);
			
			iSound.setAction(BusArrivalNotification.ACTION_SOUND);
			iSound.putExtra(BusArrivalNotification.SOUND, BusArrivalNotification.ONGOING_NOTIFICATION_ID);
			iSound.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			PendingIntent soundIntent = PendingIntent.getBroadcast(c, BusArrivalNotification.ONGOING_NOTIFICATION_ID, iSound,  PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);
			contentView.setViewVisibility(R.id.llNotificationSayStopName, View.VISIBLE);
			if (bSoundEffect)
				contentView.setImageViewResource(R.id.imgBtnNotificationSayStopName, R.drawable.sound48);
			else
				contentView.setImageViewResource(R.id.imgBtnNotificationSayStopName, R.drawable.soundmute48);
							
			contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, disabledIntent);
			contentView.setOnClickPendingIntent(R.id.tvNotificationNote, disabledIntent);
			contentView.setOnClickPendingIntent(R.id.imgBtnNotificationSayStopName, soundIntent);
			contentView.setOnClickPendingIntent(R.id.tvNotificationSayStopNameNote, soundIntent);
		} catch (Exception e)
		{
			
		}
		// On an exception this returns a partly set up notification, or null if getNotification
		// failed, and onCreate then skips startForeground.
		return notification;
		
	}
	public void cancelTimer()
	{
		refreshTimer=Config.RefreshTime;
		try
		{
			if (timer1!=null)
			{
				timer1.cancel();
				timer1.purge();
			}
			if (timer2!=null)
			{
				timer2.cancel();
				timer2.purge();
			}
			timer1=null;
			timer2=null;
			
		} catch (Exception e)
		{
			
		} 
		
	}
	public synchronized void setupRefreshTimer()
	{
		bFirstTime=true;
		refreshTimer=Config.RefreshTime;
		// The refresh period has a floor of 10 s.
		if (refreshTimer<10)
			refreshTimer=10;
		// Cancelling first keeps repeat calls from stacking timers. Afterwards both timers are
		// null, so both get created again.
		cancelTimer();
		if (timer1==null)
		{
			timer1=new Timer();
			timer1.schedule(new timerRefresh(), refreshTimer*1000, refreshTimer*1000);
		}
		
		if (timer2==null)
		{
			timer2=new Timer();
			timer2.schedule(new timerUpdateMsg(),1000,1000);
		}
	}
	public class timerRefresh extends TimerTask
    {   	
    	@Override
        public void run()
        {
    		    		
    		// Timer threads only post messages, so refresh runs on the handler thread. These
    		// handlers take the main looper because the service is constructed on the main thread.
    		refreshHandler.obtainMessage(1).sendToTarget();
        }
    }// End of Timer class

	public class timerUpdateMsg extends TimerTask
    {   	
    	@Override
        public void run()
        {
    		refreshMsgHandler.obtainMessage(1).sendToTarget();
        }
    }
    
    public Handler refreshMsgHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		     		
    		try
    		{
    			if (refreshTimer>0)
    			{
    				refreshTimer--;
    			}
			// For these city ids, download completion is checked against the tracked stops only;
			// other cities use the global state. The check refreshes every second until downloads
			// finish, then once per bFirstTime. An empty cityId list throws and the tick is
			// skipped.
			if (PrepareDataHelper.isLOSGroupCity(Config.cityId.get(0))||
					Config.cityId.get(0).equals("ptl") ||
					Config.cityId.get(0).equals("sin") ||
					PrepareDataHelper.isNYCGroupCity(Config.cityId.get(0)) ||
					Config.cityId.get(0).equals("bru") ||
					DownloadEstimateTime.isCTAGroupCity(Config.cityId.get(0)) ||
					DownloadEstimateTime.isOCTGroupCity(Config.cityId.get(0)) ||
					Config.cityId.get(0).equals("bar") ||
					Config.cityId.get(0).equals("ire")||
					Config.cityId.get(0).equals("wil"))
			{
				if (!Config.getDownloadComplete(notifyStopInfoList))
				{
					refresh();
				}
				else
				{
					if (bFirstTime)
					{
						refresh();
						bFirstTime=false;
					}
				}
				
			}
			else
			{
				if (!Config.getDownloadComplete())
				{
					refresh();
				}
				else
				{
					if (bFirstTime)
					{
						refresh();
						bFirstTime=false;
					}
				}
			}
    		}
    		catch (Exception e)
    		{
				
			}
    	}
    };
    public Handler refreshHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		refresh();
    		// A full refresh restarts the countdown that refreshMsgHandler decrements every
    		// second.
    		refreshTimer=Config.RefreshTime;
    		
    	}
    };
    public ArrayList<StopInfo> getNotifyStopInfoList()    
    {
    	ArrayList<StopInfo> list=new ArrayList<StopInfo>();
    	//first processing TRA info
    	try
		{
		StopInfo si;
		
    	for(int i=0;i<notifyStopInfoList.size();i++)
    	{    		
    		si=notifyStopInfoList.get(i);
    		
    		if (si.routeId.startsWith("TRA")||si.routeId.startsWith("HSR"))
			{
    			
				// Trains are resolved locally and left out of the returned list, so only bus stops
				// go to the network refresh.
				String travelTime=GetTRAInfo.getStationInfo(si.stopId, si.routeId.substring(3),si.platform.replace("-", ":"));
								
				// With no station info the estimate stays at -98 from arrivalStopToStopEvent, so
				// the scheduled time is used instead.
				if (travelTime==null)
				{
					continue;
				}
				String[] temp=travelTime.split("@");				
				if (temp.length!=3)
				{
					// A negative estimate makes showBusArrivalAlert skip this stop.
					si.estimateTime=-1;
				}
				else
				{
					// Fields 1 and 2 are summed as minutes and stored in seconds, e.g. "x@12@3"
					// gives 900. Field 2 is also kept in plateNum, which notificationMsg shows as
					// the delay.
					si.estimateTime=(Integer.parseInt(temp[1])+Integer.parseInt(temp[2]))*60;
					si.plateNum=temp[2];
				}
			}
    		else
    			list.add(si);
    	}
		} catch (Exception e)
		{
			
		}
    	return list;
    	
    }	
	public void refresh()
	{
		try
		{
		arrivalStopToStopEvent();
		if (notifyStopInfoList.size()>0)

		{
			ArrayList<StopInfo> notifyStopInfoList2=getNotifyStopInfoList();
			if (notifyStopInfoList2.size()>0)
			{
				Util.refreshArrivalTime(notifyStopInfoList2);
				addRouteIdToDownloadEstimateTimeQueue(notifyStopInfoList2);							
			}
		}
		showBusArrivalAlert();
		// The list can become empty here after showBusArrivalAlert removes alerted events, which
		// ends the service.
		if (stopEventList.size()==0)
		{
			NotificationManager mNM =
					(NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			mNM.cancel(ONGOING_NOTIFICATION_ID);
			BusArrivalNotification.this.stopSelf();
			cancelTimer();
			return;
		}
		sendNotifyListNotification();
		
		} catch (Exception e)
		{
			
		}
	}
	private synchronized void showBusArrivalAlert()
	{
		try
		{
		for(int i=0;i<stopEventList.size();i++)
		{
			StopEvent event=stopEventList.get(i);
			StopInfo stopInfo=event.stopInfo;					
			boolean bShowAlert=false;
			
			// Scheduled entries compare minutes until the timetable time; others compare
			// estimateTime, which is in seconds. For example, 299 s gives 4 min and fires when the
			// lead time is 4 or more.
			if (stopInfo.estimateTime==-98)
			{
				String tt=stopInfo.platform;
				try
				{
					int diff=timeDiff(tt.replace("-", ":"));
					if (diff<=event.notifyTime)
						bShowAlert=true;
					
				} catch (Exception e2)
				{
				}
				
			}
			else
			{
				if (stopInfo.estimateTime<0)
					continue;
				if (stopInfo.estimateTime/60<=event.notifyTime)
					bShowAlert=true;
			}
			if (!bShowAlert)
				continue;
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);				
			String appname=DBResource.getAppName(this.getApplicationContext(), mLanguage);
			String okText;
	        if (mLanguage.equals("En"))
	        {
	        	alertDialogBuilder.setTitle(appname+" Bus Arrival Alarm");
	    		okText="OK";
	        }
	        else
	        {
	        	alertDialogBuilder.setTitle(appname+"到站提醒");				
				okText=Translation.translation("確定");
	        }
			
	        RouteInfo ri=null;
	        if (event.stopInfo.routeId.startsWith("TRA"))
			{
	        	ri=new RouteInfo(event.stopInfo.routeId, Translation.translation(mLanguage, "台鐵車次", "TrainNo")+event.routeId.substring(3), "","","","","",null,null);
			}
			else if (event.stopInfo.routeId.startsWith("HSR"))
			{
				ri=new RouteInfo(event.stopInfo.routeId, Translation.translation(mLanguage, "高鐵車次", "TrainNo")+event.routeId.substring(3), "","","","","",null,null);
			}
			else
				ri=ReadBusInfoDB.getRouteInfo(event.stopInfo.routeId);
		
	        if (ri==null)
	        	continue;
	        
	        
	        Date currentDate = new Date(); // Get current Time
	        String timeStr="";
	        
			try
			{
			timeStr = String.format("%02d", currentDate.getHours()) + ":"
	                + String.format("%02d", currentDate.getMinutes());
			} catch (Exception e)
			{
			}
			
			String estimateService=ShowDetailInfo.convertEstimateTimeService(stopInfo.estimateTime,stopInfo.routeId);
			String before="";
			String after="";
			if (stopInfo.estimateTime>=0)
			{
				before=Translation.translation(mLanguage, "", "Arrives in ");
				after=Translation.translation(mLanguage, " 後到站", "");				
			}
			if (stopInfo.estimateTime==-98)							
				if (stopInfo.platform!=null)
					estimateService=stopInfo.platform;
	        
	        	String routeName = RecentCustomRouteAlias.routeName(ri.routeId) + " " +
						ShowDetailInfo.getRouteDestinationFinal(stopInfo);
				String stopName;
				if(event.type.equals("TRA"))
					stopName= event.stopInfo.stopLocationId; 
				else
					stopName= stopInfo.name();
		
	        String timeMsg=(stopName + " " + before +estimateService + after + "\n\n" +
					"("+Translation.translation(mLanguage, "目前時間", "Current Time")+" "+timeStr+")");
	        event.alertMsg=before+estimateService+after;
	        alertDialogBuilder.setMessage(routeName+ "\n\n" + timeMsg);	        	
	        alertDialogBuilder.setPositiveButton(okText, new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	try
					{
	            		stopMusic();
					} catch (Exception e)
					{
					} 
	                dialog.dismiss();
	            }
	        });
	        
	        if (bOverlayNotification)
	        {
	        
	        try
			{
	        	alertDialogBuilder.setCancelable(false);
	        	
	        	final AlertDialog alert = alertDialogBuilder.create();
	        	int overlayFlag=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	        	{
	        		overlayFlag=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
	        	}
	        	// An overlay window type lets the dialog show from a service, which has no
	        	// activity window. O and later only accept TYPE_APPLICATION_OVERLAY.
	        	alert.getWindow().setType(overlayFlag);
	        	alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
	        			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
	        			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				alert.setCanceledOnTouchOutside(false);
				alert.setCancelable(false);
				alert.show();
				WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
				lp.dimAmount=1.0f;  
				alert.getWindow().setAttributes(lp);
				
				alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			} catch (WindowManager.BadTokenException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
				
			}
	        }        
			
	        try
			{
	        Uri      notificationSoundURI =RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        	
			MediaPlayer mediaPlayer=null;
			// Any ringtone still playing is stopped first, so alerts never overlap.
			stopMusic();
			
			MediaPlayer mediaPlayer2=null;
			try
			{
				// Sound order: the user's saved music (slot 2 for trains, 0 for buses), then the
				// bundled train.mp3 for trains, then the default alarm sound.
				String musicLocation =RecentMusic.readRecentLanguage(
						((event.type.equals("TRA")) ?2:0));
				if (musicLocation!=null)
				{
					mediaPlayer2 = new MediaPlayer();	
					mediaPlayer2.setDataSource(musicLocation);
					mediaPlayer2.prepare();
				}
			} catch (Exception e)
			{
				mediaPlayer2=null;
			}
			try
			{
				if (mediaPlayer2==null && event.type.equals("TRA"))
				{
					mediaPlayer2 = new MediaPlayer();
					AssetFileDescriptor afd = null;
					afd = getAssets().openFd("train.mp3");
					mediaPlayer2.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mediaPlayer2.prepare();
				}
				if (mediaPlayer2!=null)
					mediaPlayer=mediaPlayer2;
			} catch (Exception e)
			{
			}
			if (mediaPlayer==null)
			mediaPlayer=MediaPlayer.create(this.getApplicationContext(), notificationSoundURI);
			if (mediaPlayer!=null)
			{												            	
				mediaPlayer.start();
				mRingToneList.add(mediaPlayer);
				
				// With the overlay there is an OK button that stops the music. Without it, the
				// music is stopped after countDownTimerStopMusic ms, and 0 means it keeps playing.
				if (!bOverlayNotification && Config.countDownTimerStopMusic!=0)
				{
					new CountDownTimer(Config.countDownTimerStopMusic, 1000)
					{
						
						@Override
						public void onTick(long millisUntilFinished)
						{
						}
						
						@Override
						public void onFinish()
						{
							stopMusic();				    		    
						
						}
					}.start();
				}
				
			}
		
			} catch (Exception e)
			{
				
			}
		
			// The rebuilt key must match the stored key format exactly, or the entry stays and
			// alerts again on the next refresh.
			if (event.type.equals("TRA"))
				BusArrivalTimeStop.remove(event.stopInfo.stopId+"@"+
						stopInfo.platform+"@"+
						stopInfo.stopLocationId+":"+stopInfo.routeId);
			else
				BusArrivalTimeStop.remove(event.stopInfo.stopId+":"+stopInfo.routeId);
			
			// In overlay mode the event is removed outright, with i-- so the next event is not
			// skipped. Otherwise it stays in the list flagged as already alarmed, so its
			// notification switches to the stop-music form.
			if (bOverlayNotification)
			{
				stopEventList.remove(i);
				NotificationManager mNM =
						(NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
				mNM.cancel(event.notifyID);
				i--;
			}
			else
				event.bStopNotify=true;
		}
		
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void stopMusic()
	{
		try
		{
		// This is static so the dialog button and timers can stop every player that was started.
		for(MediaPlayer mp:mRingToneList)
		{
			if (mp.isPlaying())
				mp.stop();
		}
		mRingToneList.clear();
		} catch (Exception e)
		{
			
		}
	}
	public synchronized void addRouteIdToDownloadEstimateTimeQueue(ArrayList<StopInfo>i)
	{
		try
		{
			
		Date lastTest=null;
		synchronized(tObj)
		{
			lastTest=urlCacheTime.get("KEY");
		}
   	 	
   	 	if (lastTest!=null)
   	 	{
   	   		Date newNow=new Date();
   	   		// Queueing is throttled to once every 7 s across calls; for example, calls at t and
   	   		// t+5 s queue once, and t+7 s queues again.
   	   		if ((newNow.getTime()-lastTest.getTime())< (7*1000))
   	   		{
   	   			ReadBusInfoDB.log(">>> BusArrivalTracking Cache time too near, no addRouteIdToQueue");
   	   			return;
   	   		}
   	 	}
   	 	ReadBusInfoDB.log("Service addRouteIdToQueue");		
		Config.downloadEstimateTime.addRouteIdToQueue(i);
		
			synchronized(tObj)
			{
				// The timestamp is set only after a successful enqueue, so a failed attempt does
				// not start the 7 s wait.
				urlCacheTime.put("KEY",new Date());
			}
		} catch (Exception e)
		{
			
		}
	}
	public void handleCommand()
	{
		try
		{
			System.out.println("handlecommand is called");
			try
			{

				HMAC_SHA1.init();
				Config.enableAPI(false);
				mLanguage=DBResource.getLanguageAndSetTranslationEncoding(this.getApplicationContext());
				RecentCustomRouteAlias.readRouteAlias();
						
			} catch (Exception e)
			{
				
			}
			// The process may have been recreated by START_STICKY without DB state, so it is
			// reloaded before reading stops.
			if (ReadBusInfoDB.bInitialized==false || ReadBusInfoDB.allRouteIdList.size()==0)
			{
				System.out.println("Rea-initializ DBResource");												
				DBResource.initialAll(this.getApplicationContext(), mLanguage);
			}
			ReadBusInfoDB.log("BusArrivalNotify:handleCommand called");
			
			arrivalStopToStopEvent();
			if (notifyStopInfoList.size()==0)
			{
				//no data, just ignore
				NotificationManager mNM =
						(NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
				
				ServiceUtil.getNotification(this.getApplicationContext(), mNM, "", ONGOING_NOTIFICATION_ID, R.drawable.ic_launcher, System.currentTimeMillis());
				mNM.cancel(ONGOING_NOTIFICATION_ID);
				this.stopSelf();
				
				
				cancelTimer();
				System.out.println("Service Stoped");
				return;
			}
			
			ArrayList<StopInfo> notifyStopInfoList2=getNotifyStopInfoList();
			if (notifyStopInfoList2.size()>0)
				Util.refreshArrivalTime(notifyStopInfoList2);
			sendNotifyListNotification();
			// This queues the full list, trains included, while refresh queues only bus stops.
			addRouteIdToDownloadEstimateTimeQueue(notifyStopInfoList);
			// Each start command restarts both timers and resets bFirstTime.
			setupRefreshTimer();		
						
		
		
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void onStart(Intent intent,int i)
	{
		super.onStart(intent, i);
		
		
	}
	@Override
	public int onStartCommand(Intent i,int i2,int id )
	{
		handleCommand();
		super.onStartCommand(i, i2, id);
		
		// START_STICKY may restart the service with a null intent; handleCommand does not read the
		// intent.
		return Service.START_STICKY;
	}
    
	
	@Override
	public void onDestroy()
	{
		try
		{
			if (wakeLock!=null)
			{
				wakeLock.release();
				wakeLock=null;
				
			}
			
		}
		catch (Exception e2)
		{
		}
		
		try
		{
			if (null != receiver)
			{
				unregisterReceiver(receiver);
			      receiver = null;
			}
						
			ServiceUtil.unRegisterReceiver(this.getApplicationContext(), receiverCancel);
			receiverCancel=null;
			ServiceUtil.unRegisterReceiver(this.getApplicationContext(), receiverAlarm);
			receiverAlarm=null;
						
			if (tts!=null)
			{
				tts.shutDown();
				tts=null;
			}
			

		} catch (Exception e)
		{
			
		}
		// Notifications are cleared from the stored entries, so any still stored lose their
		// notification on destroy.
		cancelAlarmManager();
		cancelTimer();
		clearAllNotification();
		try
		{
			Config.downloadEstimateTime.terminateScheduledDownloadThread();
		} catch (Exception e1)
		{
			
		}
				
		stopForeground(true);
		System.out.println("BusArrivalNotification Server is destroyed!!!");
		super.onDestroy();
	}
	public void notificationMsg(StopEvent event,int notifyID, int notifyTime, String routeId,
			StopInfo _stopInfo)
	{
		try
		{
			// In overlay mode, events that are no longer stored have already alerted and get no
			// notification. existEvent returns true on a read error, so a failure does not hide a
			// notification.
			if (!existEvent(event) && bOverlayNotification)
				return;
			String info="";
			if (ReadBusInfoDB.bInitialized==false || ReadBusInfoDB.allRouteIdList.size()==0)
			{
				DBResource.readConfig(this.getApplicationContext(),false);
				mLanguage=DBResource.getLanguageAndSetTranslationEncoding(this.getApplicationContext());
				System.out.println("Rea-initializ DBResource");												
				DBResource.initialAll(this.getApplicationContext(), mLanguage);

			}
			
			RouteInfo ri=null;
			if (_stopInfo.routeId.startsWith("TRA"))
			{
				ri=new RouteInfo(event.routeId, Translation.translation(mLanguage, "台鐵車次", "TrainNo")+event.routeId.substring(3), "","","","","",null,null);
			}
			else if (_stopInfo.routeId.startsWith("HSR"))
			{
				ri=new RouteInfo(event.routeId, Translation.translation(mLanguage, "高鐵車次", "TrainNo")+event.routeId.substring(3), "","","","","",null,null);
			}
			else
				ri=ReadBusInfoDB.getRouteInfo(routeId);
			if (ri==null)
			{
				return;
			}		
			String routeName=RecentCustomRouteAlias.routeName(ri.routeId);
			
			if (routeName==null)
				routeName="";
			try
			{
				if (_stopInfo.routeId.startsWith("HSR") ||_stopInfo.routeId.startsWith("TRA") )
				{
					routeName=ri.name;				
				}
			} catch (Exception e1)
			{
			}
			String estimateService=ShowDetailInfo.convertEstimateTimeService(_stopInfo.estimateTime,_stopInfo.routeId);
			int miniute=0;
			if (_stopInfo.estimateTime==-98)
			{
				estimateService=_stopInfo.platform;	
				miniute=timeDiff(_stopInfo.platform.replace("-", ":"));											
			}
			// Trains show no destination, and their stop line adds the scheduled time, plus a
			// delay when plateNum is neither empty nor "0".
			String content=routeName + " "+
					((event.type.equals("TRA")) ?"":ShowDetailInfo.getRouteDestinationFinal(_stopInfo));
			String stopName=event.type.equals("TRA") ?(event.stopInfo.stopLocationId  + " " +
					Translation.translation(mLanguage, "\u9810\u8a02\u627a\u9054\u6642\u9593 ", "Scheduled: ")+_stopInfo.platform.replace("-", ":") +
					(_stopInfo.plateNum.isEmpty()||_stopInfo.plateNum.equals("0")?"":" "+Translation.translation(mLanguage, "誤點","Delay")+_stopInfo.plateNum+Translation.translation(mLanguage, "分", "Mins"))
					):_stopInfo.name();
			try
			{
				if (routeId.startsWith("nyc"))
				{
					// For nyc routes only the text before "#" is shown.
					stopName=stopName.split("#")[0];
				}
			} catch (Exception e1)
			{
			
			}
			String title=" "+estimateService;
			
			
			if (event.bStopNotify)
			{
				Date currentDate = new Date(); // Get current Time
				String timeStr = String.format("%02d", currentDate.getHours()) + ":"
		                + String.format("%02d", currentDate.getMinutes());
				String ring=Translation.translation(mLanguage, "鈴聲提醒", "Alarming");
				title=Translation.translation(mLanguage, "已於"+timeStr, "")+ring+
						Translation.translation(mLanguage, "", " at "+timeStr);
			}
			
			boolean bShowNotification=false;
			try
			{
				
				if (_stopInfo.estimateTime>0)
					miniute=_stopInfo.estimateTime/60;
				else if (_stopInfo.estimateTime==-98)
				{
					// timeDiff returns 9999 when parsing fails; that value and past or zero times
					// give -1, so no spoken or posted message is built.
					if (miniute<=0 || miniute==9999)
						miniute=-1;
				}
				else
					miniute=-1;				
				String msgWord=null;
				if (miniute>=0)//estimate
				{
				
					String stopName2;
					if(event.type.equals("TRA"))
						stopName2= _stopInfo.stopLocationId;
					else
						stopName2= _stopInfo.name();
					
					try
					{
						if (_stopInfo.routeId.startsWith("nyc"))
						{
							stopName2=stopName2.split("#")[0];
							stopName2 +=",";
						}
					} catch (Exception e)
					{
					}
					
				if (mLanguage.toLowerCase().contains("en"))
				{
					msgWord=" arrives at "+stopName2+" "+miniute +" minutes later";
				}
				else
				{
					msgWord=miniute +"分鐘後抵達"+stopName2;
				}
				}							
				
				String key=_stopInfo.routeId+"_"+_stopInfo.stopId;
				String value=null;
				if (lastRouteIdStopIdArrivalTime!=null)
					value=lastRouteIdStopIdArrivalTime.get(key);
								
				// The last message per "routeId_stopId" suppresses reposting and speech until the
				// text changes. An unchanged "5 minutes" returns early below unless the event has
				// already alarmed.
				if (msgWord!=null && (value==null || !value.equals(msgWord)))
				{
					if (bSoundEffect && !event.bStopNotify )
					{
						// Trains speak only at multiples of 5 minutes or under 10; for example 23
						// is silent and 20 and 7 are spoken. Buses speak on every change.
						if ( (!event.type.equals("TRA") || (miniute%5==0 || miniute<10 )))
						{
						String routeWord="";
						routeWord=ServiceUtil.composeRouteSayText(mLanguage, _stopInfo.routeId);
						
						String speak=routeWord+msgWord;
						// TTS is created with its first sentence and reused after that; onDestroy
						// shuts it down.
						if (tts==null)
							tts=new TTS(this.getApplicationContext(), speak, mLanguage);
						else
							tts.speak(speak);
						}
					}

					info=RecentCustomRouteAlias.routeName(ri.routeId)+" : " +			msgWord;
					bShowNotification=true;
				}
				if (lastRouteIdStopIdArrivalTime!=null && msgWord!=null )
					lastRouteIdStopIdArrivalTime.put(key, msgWord);
				if (!bShowNotification && !event.bStopNotify)
					return;
			} catch (Exception e)
			{
			}
			int icon=R.drawable.car56;
			
			try
			{
				if (_stopInfo.routeId.startsWith("HSR") ||_stopInfo.routeId.startsWith("TRA") )
				{
					icon=R.drawable.train32;			
				}
			} catch (Exception e1)
			{
			}		
				// Each stop gets a distinct time value; for example id 60000 adds 12,000,000 ms.
				long when=System.currentTimeMillis()+notifyID*200;
			
				
				NotificationManager mNotificationManager = (NotificationManager)
						this.getSystemService(Context.NOTIFICATION_SERVICE);
				if (info.isEmpty())
					info="公車何時來到站提醒";
				Notification notification = ServiceUtil.getNotification(this.getApplicationContext(), mNotificationManager,
							info,
							notifyID, 
							icon,
							when);												
					RemoteViews contentView = 
							new RemoteViews(this.getPackageName(), R.layout.custom_notification);

					
					contentView.setTextViewText(R.id.tvNotificationTitle, title);
					contentView.setTextViewText(R.id.tvNotificationContent, content);

					contentView.setTextViewText(R.id.tvNotificationStopName, stopName);
					contentView.setViewVisibility(R.id.tvNotificationNote, View.GONE);
					contentView.setViewVisibility(R.id.tvNotificationCarNo, View.GONE);
					contentView.setImageViewResource(R.id.imgBtnNotificationHintIcon, R.drawable.busroute56);
					contentView.setViewVisibility(R.id.tvNotificationAlarm, View.VISIBLE);
					contentView.setViewVisibility(R.id.ivNotificationAlarm, View.VISIBLE);
					
					// This shows "<N min" before the alarm. After it, the alert text replaces it
					// and the clock icon is hidden.
					String alarm="<"+notifyTime+Translation.translation(mLanguage, "分鐘", "min");
					if (event.bStopNotify)//notified
					{
						if (!event.alertMsg.isEmpty())
						{
						contentView.setViewVisibility(R.id.ivNotificationAlarm, View.GONE);	
						alarm=event.alertMsg;
						}
					}
					
					contentView.setTextViewText(R.id.tvNotificationAlarm, alarm);
					
					
					try
					{
						
						Integer targetSdkVersion=ShowDetailInfo.getTargetSdkVersion(this.getApplicationContext());
						if (targetSdkVersion != null &&
								targetSdkVersion >= Build.VERSION_CODES.S_V2 &&
								Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
						{
							Context c=this.getApplicationContext();
						
										contentView.setViewVisibility(R.id.llNotificationBusMap, View.GONE);
										contentView.setTextViewTextSize(R.id.tvNotificationTitle, TypedValue.COMPLEX_UNIT_PX,c.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
							contentView.setTextViewTextSize(R.id.tvNotificationContent, TypedValue.COMPLEX_UNIT_PX,c.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
							contentView.setTextViewTextSize(R.id.tvNotificationStopName, TypedValue.COMPLEX_UNIT_PX,c.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
							contentView.setTextViewTextSize(R.id.tvNotificationAlarm, TypedValue.COMPLEX_UNIT_PX,c.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
							if (event.bStopNotify)
								contentView.setImageViewResource(R.id.imgBtnNotificationDelete,
										R.drawable.stop);
							else
							contentView.setImageViewResource(R.id.imgBtnNotificationDelete, R.drawable.delete244);							
							
							notification.bigContentView = contentView;
											
						}
						else if (event.bStopNotify)
						{
							contentView.setImageViewResource(R.id.imgBtnNotificationDelete,
									R.drawable.stop); 
						}
						} catch (Exception e)
						{
							
						}
					
			
					

					notification.contentView = contentView;
    				Intent sintent = ServiceUtil.getRouteStopIntent(this.getApplicationContext(), mLanguage, routeId, _stopInfo.goBack, _stopInfo.stopId,
							_stopInfo.stopLocationId, "1");
					if (sintent!=null)
					{
						if (event.bStopNotify)
						{
    				    	sintent.putExtra("STOPMUSIC", "1");	    				    	
						}
					// Request code notifyID keeps each stop's PendingIntent separate.
					// FLAG_UPDATE_CURRENT refreshes the extras, so STOPMUSIC appears once the stop
					// has alarmed.
					PendingIntent i=PendingIntent.getActivity(this.getApplicationContext(), notifyID,
							sintent,
								 PendingIntent.FLAG_UPDATE_CURRENT|
								 PendingIntent.FLAG_IMMUTABLE);   				
    				notification.contentIntent = i;

    				contentView.setOnClickPendingIntent(R.id.imgBtnNotificationHintIcon,
    						i);
    				contentView.setOnClickPendingIntent(R.id.imgBtnNotificationBusMap,
    						i);
    				}
					if (event.bStopNotify)
					{
						try
						{
							Intent intent=new Intent(this.getApplicationContext(),BusArrivalNotificationMusic.class);
			    			intent.putExtra("STOPMUSIC", "1");
			                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			    			PendingIntent i=PendingIntent.getActivity(this.getApplicationContext(), notifyID,
			    					intent,
			    							 PendingIntent.FLAG_UPDATE_CURRENT|
			    							 PendingIntent.FLAG_IMMUTABLE);
			    			contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete,    							
			    					i);						
			    			notification.deleteIntent=i;
						} catch (Exception e)
						{
						}
			    			
					}
					else
					{
						String value2=null;
				    	 if(event.type.equals("TRA"))
				    	 {
				    		 // Train stop IDs carry the full "stopId@time@locationId" prefix, so
				    		 // the cancel receiver can rebuild the stored key.
				    		 value2 = event.stopInfo.stopId+"@"+
								 event.stopInfo.platform+"@"+
								 event.stopInfo.stopLocationId;
				    	 }
				    	 else
				    	 {
				    		 value2= event.stopInfo.stopId;
				    	 }	    	 
						Intent iCancel=new Intent(ACTION_CALCELSTOP);
						iCancel.setAction(ACTION_CALCELSTOP);
						iCancel.putExtra(CANCELSTOP, notifyID);
						iCancel.putExtra("RouteID", routeId);
						iCancel.putExtra("StopID", value2);	    			
						iCancel.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						PendingIntent disabledIntent = PendingIntent.getBroadcast(this.getApplicationContext(), notifyID, iCancel,
								 PendingIntent.FLAG_CANCEL_CURRENT|
								 PendingIntent.FLAG_IMMUTABLE);  
						contentView.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, 
								disabledIntent);
					}
					contentView.setViewVisibility(R.id.ivNotificationIcon, View.GONE);	
					
					
					// Tracking notifications cannot be swiped away. After the alarm they clear
					// when tapped.
					if (!event.bStopNotify)
		    			notification.flags |= Notification.FLAG_NO_CLEAR;
					else
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
					System.out.println("Send Notify ID: "+notifyID);
					mNotificationManager.notify(notifyID, notification);

					
					
			} 		 
			catch (Exception e)
			{
				e.printStackTrace();
			}	
		
	}
	public void clearAllNotification()
	{
		try
		{
			HashMap<String,String> stopIdRouteId=BusArrivalTimeStop.readBusArrivalStop();
							 		
	    	if (stopIdRouteId.size()==0)
	    	{
	    		return;
	    	}
			 Iterator iterator = stopIdRouteId.keySet().iterator();
			 while (iterator.hasNext())
			 {
				 String key = (String) iterator.next();
	    		 // This uses the same "minutes:id" parse as arrivalStopToStopEvent, so the IDs
	    		 // match the posted notifications.
	    		 String[] timeNotifyId=stopIdRouteId.get(key).split(":");
	    		 if (timeNotifyId.length!=2)
	    			 continue;
	    		 
	    		 int notifyID= Integer.parseInt(timeNotifyId[1])+ startNotificationID; 
	    		
					NotificationManager mNotificationManager = (NotificationManager)
							this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
					ServiceUtil.getNotification(this.getApplicationContext(),mNotificationManager, "", notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
					mNotificationManager.cancel(notifyID);
					System.out.println("Remove notifyID:"+notifyID);
	    	 }
					 
		} catch (Exception e)
		{
			
		}
    	
	}
	public static int timeDiff(Date a,Date b)
	{
		// The result is in minutes, truncated toward zero; for example, 90 s gives 1.
		return (int)((a.getTime()-b.getTime())/(1000*60));
	}
	/**
	 * time must be "HH:mm" on today's date. Both strings share the same date part, so only the
	 * clock times matter. A past time rolls to tomorrow: at 23:50, "00:10" gives -1420 + 1440 =
	 * 20. A parse failure returns 9999.
	 */
	public int timeDiff(String time)
	{
		Date currentDate = new Date(); 
		int diff=9999;
		try
		{
			String dateStr = String.format("%04d", currentDate.getYear() + 1900) + "/"
	                + String.format("%02d", currentDate.getMonth()+ 1)+ "/"
	                + String.format("%02d", currentDate.getDate());
			String timeStr = String.format("%02d", currentDate.getHours()) + ":"
	                + String.format("%02d", currentDate.getMinutes());
			 SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
			 
			 Date now=sdf.parse(dateStr+" "+timeStr+":00");
			 Date stopTime=sdf.parse(dateStr+" "+time+":00");
			 diff=BusArrivalNotification.timeDiff(stopTime, now);
			 if (diff<0)//over date
				 diff+=(24*60);
		} catch (Exception e)
		{
		}
		
		return diff;
	}
	 public PendingIntent getAlarmPendingIntent()
		{
		 
			Intent iAlarm=new Intent(ACTION_STARTBUSARRIVALSERVICE);
			iAlarm.setAction(ACTION_STARTBUSARRIVALSERVICE);
			iAlarm.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The fixed action and request code let cancelAlarmManager match the alarm set in
			// setAlaramManager.
			PendingIntent disabledIntent = PendingIntent.getBroadcast(this.getApplicationContext(), ALARMINTENTID, iAlarm,  PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_CANCEL_CURRENT);
			
			return disabledIntent;
			
		}
	public void setAlaramManager()
	{
		int intervalMilli=30*1000;
		PendingIntent pintent = getAlarmPendingIntent();
		alarmManager=(AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		// This fires the start broadcast every 30 s from now while the service lives.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),  intervalMilli,pintent);
		
	}
	public void cancelAlarmManager()
	{
		if (alarmManager!=null)
		{
		PendingIntent pintent = getAlarmPendingIntent();
		alarmManager.cancel(pintent);
		alarmManager=null;
		}
	}
	public boolean existEvent(StopEvent _event)
	{
		try
		{
			HashMap<String,String> stopIdRouteId =BusArrivalTimeStop.readBusArrivalStop();
		
			if (stopIdRouteId==null || stopIdRouteId.size()==0)
			return false;
			
			Iterator iterator = stopIdRouteId.keySet().iterator();
	
			 while (iterator.hasNext()) 
			 {
		
	    		 String key = (String)iterator.next();
				
				if (_event.stopIdRouteId.equals(key))
					return true;
			 
			 }
		} catch (Exception e)
		{
			return true;
		}
		 return false;
	}
	public class StopEvent
	{
		public StopInfo stopInfo;
		public String routeId;
		public String stopId;
		public String stopIdRouteId;
		public int notifyID;
		public int notifyTime;
		public boolean soundFlag=false;
		public String type;
		public String alertMsg;
		public boolean bStopNotify;
		public StopEvent(String _stopIdRouteId,StopInfo _stopInfo,int _notifyID,int _notifyTime)
		{
			String[] stopRoute=_stopIdRouteId.split(":");
			// A key without exactly one ":" leaves every field null. arrivalStopToStopEvent only
			// passes two-part keys.
			if (stopRoute.length!=2)
				return;
			this.stopIdRouteId=_stopIdRouteId;
			this.routeId=stopRoute[1];
			this.stopId=stopRoute[0];
			this.notifyID=_notifyID;
			notifyTime=_notifyTime;
			stopInfo=_stopInfo;
			type="";
			bStopNotify=false;
			alertMsg="";
			try
			{
				String temp=routeId.substring(0, 3);
				// HSR routes are also typed "TRA", so both share the train paths. A route id
				// shorter than 3 characters leaves the type empty.
				if (temp.toLowerCase().equals("tra") || temp.toLowerCase().equals("hsr"))
					type="TRA";
			} catch (Exception e)
			{
			}
		}
		
	}
	
}
