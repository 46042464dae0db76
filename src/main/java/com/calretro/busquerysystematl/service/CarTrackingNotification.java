package com.calretro.busquerysystematl.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.HMAC_SHA1;
import com.calretro.busquerysystematl.BasicMapDemoActivity;
import com.calretro.busquerysystematl.CarTrackingNotificationMusic;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.DBResource;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.ShowEventAndMotcSourceType;
import com.calretro.busquerysystematl.ToastCompat;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.CarTracking;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentHpt;
import com.calretro.busquerysystematl.recentinfo.RecentMusic;
import com.calretro.busquerysystematl.traininfo.TrainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * This foreground service follows every vehicle stored in CarTracking. It refreshes positions on a
 * 15-second timer, on screen-on, and through a 30-second alarm broadcast, subject to a 7-second
 * throttle. It posts one notification per vehicle and speaks stop changes. It raises the
 * get-on/off alarm and stops itself once nothing is tracked.
 */
public class CarTrackingNotification extends Service {

    /**
     * 追蹤服務
     */
    public final static int ONGOING_NOTIFICATION_ID = 99997;
    public static final int startNotificationID = 300;
    public static final String CANCELCARTRACKING = "CANCELCARTRACKING";
	public static final String CANCELALLCARTRACKING = "CANCELALLCARTRACKING";
	public static final String SAYSTOPNAME = "SAYSTOPNAME";
    /**
     * These defaults hold only until setActionName prefixes them with the package name in
     * onCreate. The notification PendingIntents and the registered receivers must read them after
     * that point.
     */
    public static String ACTION_CANCELALLCARTRACKING = "CANCELALLCARTRACKING2";
    public static String ACTION_CANCELCARTRACKING = "CANCELCARTRACKING2";
    public static String ACTION_SAYSTOPNAME = "ACTIONSAYSTOPNAME";
    public static String ACTION_STARTCARTRACKINGSERVICE = "STARTCARTRACKINGSERVICE";

    /**
     * The same request code and action must be used to set and to cancel the alarm, or cancel()
     * will not match the PendingIntent.
     */
    public int ALARMINTENTID = 88300;
    public static boolean bSoundEffect = true;
    public static boolean bSayStopName = true;
    public static boolean bSayStopNameGetOnOff = true;
    public static boolean bOverlayNotification = false; // 是否疊加上去
	/**
	 * This list is shared by all alarms; stopMusic stops every player in it and empties it.
	 */
	public static ArrayList<MediaPlayer> mRingToneList = new ArrayList<MediaPlayer>();
    public static String mLanguage = "Zh_tw";
    public static String appName = "";
    /**
     * This holds a single key, "KEY": the time of the last position fetch. Access goes through
     * tObj.
     */
    public static HashMap<String, Date> urlCacheTime = new HashMap<String, Date>();// 記錄快取時間

    Timer timer1;
    public NotificationActionReceiver2[] receiverCancel = null;
    public NotificationActionReceiver2[] receiverStartTracking = null;
    public NotificationActionReceiver2[] receiverSayStopName = null;
    public ArrayList<StopInfo> notifyStopInfoList = new ArrayList<StopInfo>();
    BroadcastReceiver receiver = null;
    public AlarmManager alarmManager = null;
    public TTS tts = null;
    HashMap<String, StopInfo> plateNumLastStopName = null;
    HashMap<String, String> lastPlateNumTtsStopName = null;
    HashMap<String, Integer> plateNumNotExistCount = null;
    HashMap<String, String> trainLastStopName = null;
    ProgressDialog barProgressDialog;
    /**
     * Index 3 means no information, 4 is blank, and 5 means past the terminal; getTrainLocation
     * produces these statuses. Both arrays must keep the same order.
     */
    String[] statusText = {"即將抵達", "停靠在", "已離開", "暫時沒有列車資訊", "", "已過列車終點站"};
    String[] statusTextEn = {" arrpoachs to ", " arrives at ", " leaved ", " No information", "", " is not at service"};
    Object tObj = new Object();

    public ArrayList<CarEvent> carEventList = new ArrayList<CarEvent>();
    /**
     * This is keyed by plateNum with the value "lat:log". Only the bus path reads it, to detect a
     * passed stop.
     */
    public HashMap<String, String> lastCarLocation = new HashMap<String, String>(); // 記錄上次回傳的 plateNum 的經緯度
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This is one tracked vehicle, parsed from its CarTracking key. A two-field key means plain
     * tracking with notificationStopName null. A seven-field key also sets a get-on/off
     * destination and an alarm threshold. Any other field count leaves routeId and plateNum null.
     */
    public class CarEvent{
        public String routeIdPlateNum; // 111:EEE-0001,
        public String routeId;
        public String plateNum;
        public String notificationStopName = ""; // 上下車地
        public double notificationLat; // 下車地 lat
        public double notificationLog; // 下車地 log
        public String alarmDistance = ""; // 鬧鐘開始距離(公尺),也有可能變成站,例如3站
        public StopInfo notifyStopInfo = null; // 通知 stopInfo(上下車地)
        public int notifyStopInfoSeq = -1; // 通知 stopInfo Seq
        public int notificationDistance = 0; // 下車地距離(公尺)
        public boolean bUseNStopAlarm = false; //是否用n站
        public int notifyID; // 實體通知
        public double distance = 0.0; // 距離
        public StopInfo stopInfo = null; // 目前估計所在站
        public String speed = ""; // bus/train speed
        public String azimuth = ""; // 下一站,目前站,已經過站
        public HashMap<String, Integer> stopIdArrivalTime = null; // 索引stopID,到站時間
        public double lat; // bus/train 所在 lat
        public double log; // bus/train 所在 lon
        public boolean bNeedUpdate = false; // 通知要改變 stopName
        public boolean bStopNotify = false; // true:需要停止通知

        public CarEvent(String routeIdPlateNum, int notifyID){
            // The key fields are separated by ":". Times inside a train plateNum use "#" in place
            // of ":" (see getTrainnoStartEndInfo), because an extra ":" would change the field
            // count and carTrackingToCarEvent would skip the key.
            String[] signs = routeIdPlateNum.split(":");
            if ( signs.length == 2){ // 111:EEE-0001,
                this.routeIdPlateNum = routeIdPlateNum;
                this.routeId = signs[0];
                this.plateNum = signs[1];
                this.notifyID = notifyID;
                this.notificationStopName = null;
            }else if ( signs.length == 7){ //routeId,CarNo,stopName@@stopId@@visit,notificationLat,notificationLog,alarmStopCount,maxNotDistanceCount
                /*
                    alarmDistance可能是 公尺,也可能是站
                    notificationDistance,如果alarmDistance是站,則此值無用,根據stopSequence判斷,否則表示公尺
                 */
                this.routeIdPlateNum = routeIdPlateNum;
                this.routeId = signs[0];
                this.plateNum = signs[1];
                // Without the stopId and visit parts, notifyStopInfo stays null and
                // notifyStopInfoSeq stays -1, so no stop count is ever available for this event.
                String[] sign2 = signs[2].split("@@");
                String stopName = sign2[0]; // stopName
                // stopId@@visit
                if ( sign2.length == 3) {
                    try {
                        String stopId = sign2[1];
                        int visit = Integer.parseInt(sign2[2]);
                        this.notifyStopInfo = findStopInfoByStopIdVisit(this.routeId, stopId, visit);
                        this.notifyStopInfoSeq = getAbsoluteStopInfoSeq(this.routeId, this.notifyStopInfo);
                    }catch(Exception e){}
                }
                this.notificationStopName = stopName;
                // A malformed number here, or in signs[6], throws out of the constructor.
                this.notificationLat = Double.parseDouble(signs[3]);
                this.notificationLog = Double.parseDouble(signs[4]);
                this.alarmDistance = signs[5];
                this.bUseNStopAlarm = false;
                try{
                    // Stop-count mode is chosen when the threshold text contains "站" or "stop" in
                    // any case, for example "3站" or "3 Stops". notificationDistance is then a
                    // number of stops, not meters.
                    this.bUseNStopAlarm = (this.alarmDistance != null && (this.alarmDistance.contains("站") || this.alarmDistance.toLowerCase().contains("stop")))?true:false;
                }catch(Exception e){}
                this.notificationDistance = Integer.parseInt(signs[6]);
                this.notifyID = notifyID;
            }
            this.bNeedUpdate = false;
            this.stopIdArrivalTime = null;
            this.bStopNotify = false;
        }
    }

    private StopInfo findStopInfoByStopIdVisit(String routeId, String stopId, int visit){
        try{
            ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
            for( StopInfo stopInfo: stopInfoList){
                if ( stopInfo.stopId.equals(stopId) && stopInfo.visit == visit)
                    return stopInfo;
            }
        }catch(Exception e){}
        return null;
    }

    // 第幾站
    public int getAbsoluteStopInfoSeq(String routeId, StopInfo stopInfo)
    {
        // This returns the stop's position in one list sorted by goBack string and then
        // sequenceNo, so every "0" stop comes before every "1" stop. For example, with 20 stops
        // going out, the first return stop is at index 19 if sequence numbers start at 0. It
        // returns -1 when the stop is not found, or when stopInfo is null and the comparison
        // throws.
        int seq = -1;
        try {
            // The list is cloned so the sort does not reorder the list ReadStopInfo returns, which
            // other callers iterate in their own order.
            ArrayList<StopInfo> stopInfos = (ArrayList<StopInfo>) ReadStopInfo.getStopInfoByRouteId(routeId).clone();
            Collections.sort(stopInfos, new Comparator<StopInfo>()  {
					public int compare(StopInfo object1, StopInfo object2) {
						if ( object1.goBack.equals(object2.goBack))
						{
							if (object1.sequenceNo > object2.sequenceNo)
								return 1;
							else if (object1.sequenceNo < object2.sequenceNo)
								return -1;
							else
								return 0;
						}
						else{
							return object1.goBack.compareTo(object2.goBack);
						}
					}
				});
            for ( int i = 0; i < stopInfos.size(); i++)
            {
                StopInfo tmp = stopInfos.get(i);
                if ( tmp.stopId.equals(stopInfo.stopId) && tmp.visit == stopInfo.visit)
                {
                    return i;
                }
            }
        } catch (Exception e) {
        }
        return seq;
    }

    // 還有幾站到目的地, -1:已過或找不到
    public int getStopsToDistination(CarEvent carEvent, StopInfo carEstimateStopInfo)
    {
        // The stop count is the destination position minus the vehicle position. For example, 12 −
        // 9 = 3 stops remain. A negative result means the destination is behind the vehicle, or in
        // the other direction's block. It stays -1 when the destination stop is unknown.
        int stopCount = -1;
        try{
            if ( carEvent.notifyStopInfoSeq != -1) {
                int seq = getAbsoluteStopInfoSeq(carEvent.routeId, carEstimateStopInfo);
                if ( seq != -1)  // 找得到
                    stopCount = carEvent.notifyStopInfoSeq - seq;
            }
        }catch(Exception e){}
        return stopCount;
    }

    /**
     * This rebuilds every CarEvent from CarTracking storage on each call, so per-event state does
     * not carry over: stopInfo, bNeedUpdate and bStopNotify all start fresh. A plate missing from
     * the next fetch therefore has a null stopInfo, and notificationMsg counts that as a miss. If
     * storage is empty, the service stops itself.
     */
    public synchronized void carTrackingToCarEvent(){
        carEventList.clear();
        try {
            HashMap<String, String> rtArrivalStop = CarTracking.readBusArrivalStop();
            if ( rtArrivalStop.size() == 0){
                System.out.println("No remaining carInfo ");
                stopSelf(); // 清除所有entry,停止服務
                cancelTimer();
                return;
            }
            Iterator<String> it = rtArrivalStop.keySet().iterator();
            while (it.hasNext()) {
                String routeIdPlateNum = (String) it.next();
                String strNotifyID = ((String) rtArrivalStop.get(routeIdPlateNum));
                if (strNotifyID == null)
                    continue;
                // Stored IDs are offset by startNotificationID, so a stored "3" posts notification
                // 303 and stays clear of ONGOING_NOTIFICATION_ID.
                int notifyID = Integer.parseInt(strNotifyID) + CarTrackingNotification.startNotificationID;
                String[] signs = routeIdPlateNum.split(":");
                if (signs.length == 2 || signs.length == 7){ // 111:EEE-0001,
                    carEventList.add(new CarEvent(routeIdPlateNum, notifyID));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /** 函式說明 : 只發送有更新的資訊 */
    public synchronized void sendNotifyListNotification(){
        HashSet<String> invalidRouteIdPlateNum = new HashSet<String>(); // 沒資料的通知
        for ( CarEvent carEvent : carEventList) {
            // The && operators bind before the ||. A bus is skipped only when nothing changed and
            // a stop is already known, so a bus with no stopInfo still reaches notificationMsg,
            // which counts the miss. A train is skipped whenever nothing changed.
            if ((!carEvent.bNeedUpdate && !carEvent.bStopNotify) && (carEvent.stopInfo != null && TrainActivity.getTrainType(carEvent.routeId) < 0) ||
                (!carEvent.bNeedUpdate && !carEvent.bStopNotify) && TrainActivity.getTrainType(carEvent.routeId) >= 0 ) {
                // 該站沒更新,不提示
                continue;
            }
            System.out.println("Send notification: " + carEvent.routeIdPlateNum);
            if ( !notificationMsg(carEvent)){
                invalidRouteIdPlateNum.add(carEvent.routeIdPlateNum);
            }
        }
        // 如果有找不到的,從清單中移除
        for (int i = 0; i < carEventList.size(); i++){
            CarEvent carEvent = carEventList.get(i);
            if ( invalidRouteIdPlateNum.contains(carEvent.routeIdPlateNum)){
                carEventList.remove(i);
                removeKeyFromHashMap(carEvent);
                i--;
            }
        }
    }

    public static void startService(String language, Context context){
        if (!Config.isSupportBusService(context)){
            ToastCompat.makeText(context, Translation.translation(language, "不支援此功能", "This function is not supported."), 1).show();
            return;
        }
        context.startService(new Intent(context, CarTrackingNotification.class));
    }

    /**
     * When the screen turns on, tracking refreshes at once instead of waiting for the next timer
     * tick, still subject to the 7-second throttle.
     */
    public void onScreenOn(){
        try{
            final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            theFilter.addAction(Intent.ACTION_SCREEN_OFF);

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String strAction = intent.getAction();
                    if ( strAction.equals(Intent.ACTION_SCREEN_OFF)){

                    }
                    else if ( strAction.equals(Intent.ACTION_SCREEN_ON) ) {
                        System.out.println("Screen on cartracking");
                        carTrackingToCarEvent();
                        if ( !refreshBusLocationInfoTimer(true))
                            return;
                        refresh();
                    }
                }
            };
            Integer targetSdkVersion = ShowDetailInfo.getTargetSdkVersion(getApplicationContext());
            // The exported-flag overload is used only when both the target and the device are at
            // 34 or above.
            if (targetSdkVersion != null && targetSdkVersion >= 34 && Build.VERSION.SDK_INT >= 34){
                registerReceiver(receiver, theFilter, RECEIVER_EXPORTED);
            }else{
                registerReceiver(receiver, theFilter);
            }
        }catch (Exception e){}
    }

    public void setActionName(){
        try {
            // The string concatenation appends the digit 2, so with package "p" this gives
            // "p.CANCELALLCARTRACKING2", which matches the default suffix.
            ACTION_CANCELALLCARTRACKING = getPackageName() + "." + CANCELALLCARTRACKING+2;
            ACTION_CANCELCARTRACKING = getPackageName() + "." + CANCELCARTRACKING+2;
            ACTION_STARTCARTRACKINGSERVICE = getPackageName() + "." + "STARTCARTRACKINGSERVICE";
            ACTION_SAYSTOPNAME = getPackageName() + "." + SAYSTOPNAME;
        }catch (Exception e){}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // urlCacheTime is static and outlives a stopped service in the same process. A fresh
            // map lets a new instance fetch at once instead of inheriting the 7-second block.
            tObj = new Object();
            urlCacheTime = new HashMap<String, Date>();
            // This must run before the receivers are registered and before
            // prepareNotificationHead, because both read the prefixed action names.
            setActionName();
            HMAC_SHA1.init();
            Config.enableAPI(false);
            DBResource.readConfig(getApplicationContext(), false);
            mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
            appName = DBResource.getAppName(getApplicationContext(), mLanguage);
            RecentHpt.setHpt();
            Config.reloadSN();
            new ShowEventAndMotcSourceType().downloadConfigOnly(getApplicationContext(), mLanguage, "CTN");
        }catch(Exception e){}

        if ( plateNumLastStopName == null)
            plateNumLastStopName = new HashMap<String, StopInfo>();
        if ( lastPlateNumTtsStopName == null)
            lastPlateNumTtsStopName = new HashMap<String, String>();
        if ( plateNumNotExistCount == null)
            plateNumNotExistCount = new HashMap<String, Integer>();
        if ( trainLastStopName == null)
            trainLastStopName = new HashMap<String, String>();
        //---send out notification Delete, turn off all the notification
        receiverCancel = ServiceUtil.registerReceiver(getApplicationContext(),
                new String[]{ACTION_CANCELALLCARTRACKING, ACTION_CANCELCARTRACKING});
        //----
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = prepareNotificationHead(getApplicationContext(), mNotificationManager);
        // If building the notification failed, startForeground is skipped and the service runs as
        // a plain started service.
        if (notification != null){
            Integer targetSdkVersion = ShowDetailInfo.getTargetSdkVersion(getApplicationContext());
            // The three-argument startForeground with a service type is used only when both the
            // target and the device are at 34 or above.
            if (targetSdkVersion != null && targetSdkVersion >= 34 && Build.VERSION.SDK_INT >= 34){
                startForeground(ONGOING_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            }else{
                startForeground(ONGOING_NOTIFICATION_ID, notification);
            }
        }
        onScreenOn();
        receiverStartTracking = ServiceUtil.registerReceiver(getApplicationContext(), new String[]{ACTION_STARTCARTRACKINGSERVICE});
        receiverSayStopName = ServiceUtil.registerReceiver(getApplicationContext(), new String[]{ACTION_SAYSTOPNAME});
        // 設定定時器
        setAlaramManager();
    }

    public static Notification prepareNotificationHead(Context context, NotificationManager notificationManager){
        Notification notification = null;
        try {
            notification = ServiceUtil.getNotification(context, notificationManager, "公車何車來車輛追蹤",
                    ONGOING_NOTIFICATION_ID, R.drawable.bus32, 2 * System.currentTimeMillis());
            RemoteViews remoteViews = null;
            Integer targetSdkVersion = ShowDetailInfo.getTargetSdkVersion(context);
            // The compact layout needs both the target and the device to be recent enough;
            // otherwise the older full layout is used.
            if (targetSdkVersion != null && targetSdkVersion >= 32 && Build.VERSION.SDK_INT >= 31){
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_title_32);
                remoteViews.setTextViewText(R.id.tvNotificationTitle, Translation.translation(mLanguage, "追蹤提醒", "TrackBus"));
                remoteViews.setTextViewText(R.id.tvNotificationContent, appName);
                remoteViews.setViewVisibility(R.id.tvNotificationContent, View.GONE);
                remoteViews.setTextViewText(R.id.tvNotificationNote, Translation.translation(mLanguage, "取消", "Del"));
                remoteViews.setTextViewText(R.id.tvNotificationSayStopNameNote, Translation.translation(mLanguage, "播報站名", "SayStopN"));

                try{
                    notification.bigContentView = remoteViews;
                }catch(Exception e){}
            }else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_title);
                remoteViews.setTextViewText(R.id.tvNotificationTitle, Translation.translation(mLanguage, "公車追蹤提醒", "Bus Tracking/Notification"));
                remoteViews.setTextViewText(R.id.tvNotificationContent, appName);
                remoteViews.setTextViewText(R.id.tvNotificationNote, Translation.translation(mLanguage, "全部取消", "Cancel All"));
                remoteViews.setTextViewText(R.id.tvNotificationSayStopNameNote, Translation.translation(mLanguage, "播報動態站名", "Say Stop"));
            }

            try{ // 設定通知欄背景顏色
                if (Config.notificationBackgroundColor != null && !Config.notificationBackgroundColor.isEmpty())
                    remoteViews.setInt( R.id.layout, "setBackgroundColor", Color.parseColor(Config.notificationBackgroundColor));
            }catch (Exception e2){}

            remoteViews.setImageViewResource(R.id.ivNotificationIcon, R.drawable.car56);
            notification.contentView = remoteViews;

            // cancel all notification Event
            notification.flags = Notification.FLAG_HIGH_PRIORITY;  // 高優先權

            Intent broadcastReceiver = new Intent(ACTION_CANCELALLCARTRACKING);
            broadcastReceiver.setAction(ACTION_CANCELALLCARTRACKING);
            broadcastReceiver.putExtra(CANCELCARTRACKING, ONGOING_NOTIFICATION_ID);
            broadcastReceiver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Cancel-all and say-stop share the request code but have different actions. A
            // PendingIntent is matched by request code plus the intent's action, data and
            // component, not its extras, so FLAG_CANCEL_CURRENT on one does not cancel the other.
            PendingIntent cancelRoutePendingIntent = PendingIntent.getBroadcast(context, ONGOING_NOTIFICATION_ID, broadcastReceiver, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, cancelRoutePendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.tvNotificationNote, cancelRoutePendingIntent);

            // say stop name event 開關語音播報
            // --- Start
            Intent sayStopNameReceiver = new Intent(ACTION_SAYSTOPNAME);
            sayStopNameReceiver.setAction(ACTION_SAYSTOPNAME);
            sayStopNameReceiver.putExtra(SAYSTOPNAME, ONGOING_NOTIFICATION_ID);
            sayStopNameReceiver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent sayStopNamePendingIntent = PendingIntent.getBroadcast(context, ONGOING_NOTIFICATION_ID, sayStopNameReceiver, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setViewVisibility(R.id.llNotificationSayStopName, View.VISIBLE);
            // The icon reflects bSayStopName at the moment this head notification is built.
            if (bSayStopName)
                remoteViews.setImageViewResource(R.id.imgBtnNotificationSayStopName, R.drawable.sound48);
            else
                remoteViews.setImageViewResource(R.id.imgBtnNotificationSayStopName, R.drawable.soundmute48);
            remoteViews.setOnClickPendingIntent(R.id.imgBtnNotificationSayStopName, sayStopNamePendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.tvNotificationSayStopNameNote, sayStopNamePendingIntent);
            // --- End
        }catch(Exception e){}

        return notification;
    }

    /* 0: go to
       1: back to */
    public StopInfo findNearestStopInfo(ArrayList<StopInfo> stopInfoList, BusLocationInfo location){
        // Only stops whose goBack equals the vehicle direction as a decimal string count; for
        // example, direction 1 matches "1". The result is null if no stop matches.
        StopInfo nearestStopInfo = null;
        try{
            double distance = 999999999;
            for ( StopInfo stopInfo : stopInfoList){
                if ( !stopInfo.goBack.equals(location.direction+"")) // 方向不對
                    continue;
                double tDistance = GPSDistance.GetDistance(stopInfo.lat(), stopInfo.log(), location.lat, location.log);
                if ( tDistance < distance) {
                    distance = tDistance;
                    nearestStopInfo = stopInfo;
                }
            }
        }catch(Exception e){}
        return nearestStopInfo;
    }

    /**
     * If there is no next sequence number in the same direction, as at the last stop, the same
     * stop is returned.
     */
    public StopInfo findNextStop(ArrayList<StopInfo> stopInfoList, StopInfo stopInfo){
        StopInfo nextStopInfo = stopInfo;
        try{
            for (int i = 0; i < stopInfoList.size(); i++){
                StopInfo tStopInfo = stopInfoList.get(i);
                if ( tStopInfo.goBack.equals(stopInfo.goBack) && tStopInfo.sequenceNo == stopInfo.sequenceNo+1){
                    nextStopInfo = tStopInfo;
                    break;
                }
            }
        }catch(Exception e){}
        return nextStopInfo;
    }

    /**
     * This throttles fetches to one per 7 seconds across the timer, screen-on and command paths.
     * For example, a fetch finished at 10:00:00 blocks calls until 10:00:07. A false return tells
     * callers to skip refresh(). The stamp is taken after the fetch, so the gap is measured from
     * the end of the previous fetch.
     */
    public boolean refreshBusLocationInfoTimer(boolean bForceRefresh){
        try {
            // 檢查快取時間
            Date date = null;
            synchronized (tObj) {
                date = urlCacheTime.get("KEY");
            }
            if (date != null) {
                long a = new Date().getTime() - date.getTime(); // 已經緩衝的時間
                if (a < 1000*7) {
                    ReadBusInfoDB.log(">>> CarTracking Cache time too near, no addRouteIdToQueue");
                    return false;
                }
            }
            // real get location information
            refreshBusLocationInfo(bForceRefresh);
            synchronized (tObj) {
                urlCacheTime.put("KEY", new Date()); // 更新緩衝時間
            }
        }catch(Exception e){}
        return true;
    }

    /** 依 routeId/plateNum 更新位置資訊與到站時間 */
    // - 有可能同一組,routeId,不同plateNum共用一組資訊,但不影響,比較方便寫
    public synchronized void refreshBusLocationInfo(boolean bForceRefresh){
        try {
            HashMap<String, ArrayList<BusLocationInfo>> tmpRouteBusLocationList = new HashMap<String, ArrayList<BusLocationInfo>>();
            for ( CarEvent carEvent : carEventList) {
                ArrayList<BusLocationInfo> busLocationInfoList = tmpRouteBusLocationList.get(carEvent.routeId);
                HashMap<String, Integer> stopIdTimeList = null;
                // 整合輕軌等到站時間
                if (carEvent.routeId.startsWith("hkm")){
                    busLocationInfoList = new ArrayList<BusLocationInfo>();
                    stopIdTimeList = PrepareDataHelper.downloadHKLRTStopArrivalTime(carEvent.routeId, carEvent.plateNum, busLocationInfoList );
                }else if (carEvent.routeId.startsWith("lon")){
                    busLocationInfoList = new ArrayList<BusLocationInfo>();
                    stopIdTimeList = PrepareDataHelper.downloadLonStopArrivalTime(carEvent.routeId, carEvent.plateNum, busLocationInfoList );
                }else if (carEvent.routeId.startsWith("cta")){
                    busLocationInfoList = new ArrayList<BusLocationInfo>();
                    stopIdTimeList = PrepareDataHelper.downloadCTAStopArrivalTime(carEvent.routeId, carEvent.plateNum, busLocationInfoList );
                }

                if ( busLocationInfoList == null){
                    if ( TrainActivity.getTrainType(carEvent.routeId) >= 0 ){ // 表示列車
                        // Train routeIds carry a three-character prefix, which is dropped to get
                        // the train number.
                        busLocationInfoList = getTrainLocation(carEvent, carEvent.routeId.substring(3));

                    }
                    else{ // 除列車以外的 type
                        busLocationInfoList = PrepareDataFacade.getBusLocation(carEvent.routeId);
                        // When bBadLocationServer is set and the feed is empty, every tracked
                        // plate on the route gets a placeholder with zero coordinates, so it still
                        // passes through fillCarEvent. Its distance becomes 999999 there.
                        if ((busLocationInfoList == null || busLocationInfoList.size() == 0) && Config.bBadLocationServer) {
                            // 位置伺服器不穩定時,以空位置補上
                            busLocationInfoList = new ArrayList<BusLocationInfo>();
                            for (CarEvent tCarEvent : carEventList){
                                if ( tCarEvent.routeId.equals(carEvent.routeId))
                                    busLocationInfoList.add(new BusLocationInfo(tCarEvent.plateNum, 0,0, 0, "0", "0"));
                            }
                        }
                        // 整合替代站牌
                        PrepareDataFacade.mergeAccurateStopIdToBusLocation(carEvent.routeId, carEvent.plateNum, busLocationInfoList, stopIdTimeList, bForceRefresh);
                    }
                    tmpRouteBusLocationList.put(carEvent.routeId, busLocationInfoList);
                }
                // Null means this event's position is left unset this round.
                if ( busLocationInfoList == null)
                    continue;
                carEvent.stopIdArrivalTime = stopIdTimeList;
                fillCarEvent(carEvent, busLocationInfoList);
            }
        }catch(Exception e){}
    }

    /**
     * 函式說明
     * 1. 根據回傳的 busLocationInfoList, 找出對應的 carEvent
     * 2. 更新 carEvent lat, log,distance,azimuth,speed,stopInfo
     * 3. 目前把通知的條件加進來,自動設定 bNeedUpdate
     * */
    public void fillCarEvent(CarEvent carEvent, ArrayList<BusLocationInfo> busLocationInfoList){
        // Train events take the first entry only, and bNeedUpdate is set only when the train's
        // status text changes. Bus events take the entry matching the plate, settle on a stop,
        // speak on forward progress, and compute the distance that the alarm compares.
        try {
            StopInfo stopInfo;
            // TRA train 走不同的路線
            if(TrainActivity.getTrainType(carEvent.routeId) >= 0){ // <0: bus, 0: TRA, 1: THSR
                String trainStatusText = "";
                if (busLocationInfoList.size() > 0){
                    BusLocationInfo busLocationInfo = busLocationInfoList.get(0);
                    try {
                        // 列車站牌狀態改變通知
                        carEvent.bNeedUpdate = false;
                        // The change key combines station and status. For example, station "X"
                        // with status 1 gives "X_1", so a train stopping at, and then leaving, the
                        // same station is announced twice.
                        String stopName = busLocationInfo.azimuth + "_" + busLocationInfo.direction;
                        int direction = busLocationInfo.direction;
                        String lastStopName = null;
                        if (trainLastStopName != null) {
                            lastStopName = trainLastStopName.get(carEvent.routeId);
                        }
                        if (stopName != null && (lastStopName == null || !lastStopName.equals(stopName))) {
                            String sayStopName = ServiceUtil.convertDigitToCapital(mLanguage, busLocationInfo.plateNum);
                            String destinationName = busLocationInfo.azimuth;
                            if ( !destinationName.isEmpty() && !destinationName.contains("車站") && !mLanguage.toLowerCase().contains("en"))
                                destinationName += "車站";
                            if ( mLanguage.toLowerCase().contains("en")){
                                // Status values index statusText and statusTextEn. The modulo
                                // keeps any status within the six entries; for example, status 7
                                // reads entry 1.
                                sayStopName = "train number " + sayStopName + " " + statusTextEn[direction % statusTextEn.length] + destinationName;
                                trainStatusText = "train number " + busLocationInfo.plateNum + " " + statusTextEn[direction % statusTextEn.length] +  destinationName;
                            }else{
                                sayStopName = sayStopName + "列車" + statusText[direction % statusText.length] +  destinationName;
                                trainStatusText = busLocationInfo.plateNum + "列車" + statusText[direction % statusText.length] +  destinationName;
                            }
                            // The stations a train stops at appear in plateNum between "@" signs.
                            // A station that is not listed gets the passing-only suffix.
                            if ( !busLocationInfo.azimuth.isEmpty() && !carEvent.plateNum.contains("@"+ busLocationInfo.azimuth+"@")) // 過站不停
                                sayStopName += Translation.translation(mLanguage, ",本站不停靠", " train passing only ");
                            // Only trains of type 0 are spoken; both types still flag the update.
                            if ( bSayStopName && TrainActivity.getTrainType(carEvent.routeId) == 0) {
                                if ( tts == null)
                                    tts = new TTS(getApplicationContext(), sayStopName, mLanguage);
                                else
                                    tts.speak(sayStopName);
                            }
                            carEvent.bNeedUpdate=true;
                        }
                        if (stopName != null) {
                            trainLastStopName.put(carEvent.routeId, stopName);
                        }
                    } catch (Exception e) {
                    }
                    // Trains have no StopInfo. sendNotifyListNotification relies on bNeedUpdate
                    // alone for them, and notificationMsg takes the train branch by type.
                    carEvent.stopInfo = null;
                    carEvent.distance = 0;
                    carEvent.lat = busLocationInfo.lat;
                    carEvent.log = busLocationInfo.log;
                    carEvent.speed = busLocationInfo.speed;
                    carEvent.azimuth = trainStatusText;
                }
                return ;
            }else{ // not a TRA train...
                ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(carEvent.routeId);
                if ( stopInfoList == null) {
                    return;
                }
                for (BusLocationInfo busLocationInfo : busLocationInfoList) {
                    // Entries for other plates on the same route are skipped. If no entry matches,
                    // the event keeps the null stopInfo it got from the rebuild.
                    if ( !busLocationInfo.plateNum.equals(carEvent.plateNum) ) // 找不到車號
                        continue;
                    boolean bFindStopId = false;
                    String stopName = null;
                    if ( busLocationInfo.stopInfo != null) {
                        stopInfo = busLocationInfo.stopInfo;
                        stopName = stopInfo.name();
                        bFindStopId = true;
                    }
                    else
                        stopInfo = null;
                    // 沒有指定站,找最近的點
                    if ( stopInfo == null) {
                        // The result is null when no stop has a matching direction. name() then
                        // throws, and the outer catch leaves this event without a position this
                        // round.
                        stopInfo = findNearestStopInfo(stopInfoList, busLocationInfo);
                        stopName = stopInfo.name();
                    }

                    // 使用指定的經緯度
                    if ( carEvent.notificationStopName != null && busLocationInfo.stopInfo != null && (busLocationInfo.lat == 0 || busLocationInfo.log == 0 )){
                        busLocationInfo.lat = stopInfo.lat();
                        busLocationInfo.log = stopInfo.log();
                    }
                    double distance = stopInfo.lat();
                    distance = GPSDistance.GetDistance(distance, stopInfo.log(), busLocationInfo.lat, busLocationInfo.log); // distance to station;

                    // StopInfoDB 資料會延遲,所以判斷是否切換下一站
                    if (lastCarLocation.containsKey(carEvent.plateNum)){
                        String location = lastCarLocation.get(carEvent.plateNum);
                        String locationList[] = location.split(":");
                        double lastLat = Double.parseDouble(locationList[0]);
                        double lastLog = Double.parseDouble(locationList[1]);
                        // 檢查是否已過站點
                        double lastDistance = GPSDistance.GetDistance(stopInfo.lat(), stopInfo.log(), lastLat, lastLog);
                        if ( bFindStopId == false && lastDistance < distance) {
                            stopInfo = findNextStop(stopInfoList, stopInfo);
                            distance = GPSDistance.GetDistance(stopInfo.lat(), stopInfo.log(), busLocationInfo.lat, busLocationInfo.log);
                        }
                    }
                    try{
                        // notification ,站牌狀態改變通知
                        carEvent.bNeedUpdate = false;
                        // This key pairs the plate with the destination, so one plate tracked to
                        // two destinations keeps separate last-stop state. Without a destination
                        // the key ends in "_null". removeKeyFromHashMap and checkNotExistCount
                        // must build the same string.
                        String sPlateNum_stopName = busLocationInfo.plateNum + "_" + carEvent.notificationStopName;
                        StopInfo lastStopInfo = null;
                        if ( plateNumLastStopName != null)
                            lastStopInfo  = plateNumLastStopName.get(sPlateNum_stopName);
                        // 站名不同才會 say
                        if (stopName != null && (lastStopInfo == null || !lastStopInfo.name().equals(stopName)) ) {
                            String stopNameSay = stopName;
                            try{
                                if ( carEvent.routeId.startsWith("nyc"))
                                    stopNameSay = stopName.split("#")[0]+",";
                            }catch(Exception e0){}
                            // 只有往前進站才提示
                            if ( lastStopInfo == null || stopInfo.sequenceNo > lastStopInfo.sequenceNo) {

                                String  sayStopName = Translation.translation(mLanguage, "即將抵達", "Approaching ") + stopNameSay;
                                // 目的地也追蹤
                                if ( carEvent.notificationStopName != null){
                                    try {
                                        // 自訂還有幾站,分別播報
                                        int stopCount = getStopsToDistination(carEvent,stopInfo);
                                        if (stopCount >= 0){
                                            String stopCountStr = stopCount+"";
                                            if (!mLanguage.toLowerCase().contains("en") && stopCount == 2)
                                                stopCountStr = "兩";
                                            String stopToDistinationStr = Translation.translation(mLanguage, "還有", " ") +
                                                    stopCountStr + Translation.translation(mLanguage, "站到", " stops to ") +
                                                    carEvent.notificationStopName;
                                            sayStopName += ("," + stopToDistinationStr);
                                        }
                                    }catch(Exception e){
                                    }

                                }
                                sayStopName = ServiceUtil.composeRouteSayText(mLanguage, carEvent.routeId) + sayStopName;
                                if ( (carEvent.notificationStopName == null && bSayStopName) || (carEvent.notificationStopName != null && bSayStopNameGetOnOff) ){ // 無指定追蹤目的地,或是追蹤有設定語音
                                    // 同一車號已說過此站就不再播
                                    String lastPlateNumTtsStop = null;
                                    if (lastPlateNumTtsStopName != null) {
                                        lastPlateNumTtsStop = lastPlateNumTtsStopName.get(busLocationInfo.plateNum);
                                    }
                                    // This per-plate record stops the same stop being spoken twice
                                    // when one plate is tracked toward several destinations, each
                                    // under its own plateNumLastStopName key.
                                    if (lastPlateNumTtsStop == null || !lastPlateNumTtsStop.equals(stopName)) {
                                        if (tts == null)
                                            tts = new TTS(getApplicationContext(), sayStopName, mLanguage);
                                        else
                                            tts.speak(sayStopName);
                                    }
                                    if (lastPlateNumTtsStopName != null) {
                                        lastPlateNumTtsStopName.put(busLocationInfo.plateNum, stopName);
                                    }
                                }
                                // This is set even when speech is muted, so the notification text
                                // still refreshes.
                                carEvent.bNeedUpdate=true;
                            }
                        }
                        if ( stopName != null) {
                            if ( plateNumLastStopName != null) {
                                plateNumLastStopName.put(sPlateNum_stopName, stopInfo);
                            }
                        }
                    }catch(Exception e){
                    }
                    double distanceToDestination = distance;
                    if ( carEvent.notificationStopName != null){ // 目的地也追蹤
                        // 算實際距離
                        distanceToDestination = GPSDistance.GetDistance(carEvent.notificationLat, carEvent.notificationLog, busLocationInfo.lat, busLocationInfo.log); // distance to station;
                    }
                    // Zero coordinates mean the position is unknown. 999999 is the sentinel that
                    // notificationMsg shows as "-" and that the meter alarm will not reach, so
                    // both places must keep the same value.
                    if (busLocationInfo.lat == 0 || busLocationInfo.log == 0 )
                        distanceToDestination = 999999;

                    // update CarEvent
                    carEvent.stopInfo = stopInfo;
                    carEvent.distance = distanceToDestination;
                    carEvent.lat = busLocationInfo.lat;
                    carEvent.log = busLocationInfo.log;
                    carEvent.speed = busLocationInfo.speed;
                    carEvent.azimuth = busLocationInfo.azimuth;

                    // save location to lastLocation
                    lastCarLocation.put(carEvent.plateNum, carEvent.lat+":"+carEvent.log);
                    
                    // Only the first entry matching this plate is used.
                    break;
                }
            }
        }catch(Exception e){}
    }

    public void cancelTimer()
    {
        try{
            if ( timer1 != null) {
                timer1.cancel();
                timer1.purge(); // Timer 被刪掉
            }
            timer1 = null;
        }catch(Exception e){}
    }

    /**
     * Only one timer is ever created. The first tick comes after 10 s and then every 15 s;
     * cancelTimer nulls the field so that a later call can start a new one.
     */
    public void setupRefreshTimer(){
        if ( timer1 == null) {
            timer1 = new Timer();
            timer1.schedule(new timerRefresh(), 10*1000, 15*1000);
        }
    }

    /**
     * When no tracked vehicles remain, the head notification is cancelled and the service stops.
     */
    public void refresh(){
        try {
            // The alert runs before notifications are sent. In non-overlay mode it sets
            // bStopNotify on the event, and sendNotifyListNotification in this same pass then
            // posts the alarm-state notification. The entry was already removed from storage, so
            // the next rebuild drops it.
            showBusGetOffAlert(); // alarm
            //  notification Delete, so cancel Service
            if ( carEventList.size() == 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(ONGOING_NOTIFICATION_ID);
                stopSelf(); // 清除所有entry,停止服務
                cancelTimer();
                return;
            }
            // This can remove entries, so the list size is checked again after it.
            sendNotifyListNotification(); // 送通知
            if ( carEventList.size() == 0) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(ONGOING_NOTIFICATION_ID);
                stopSelf(); // 清除所有entry,停止服務
                cancelTimer();
                return;
            }
        } catch (Exception e){
        }
    }

    /**
     * This reloads language and route data when the process came back without them, for example
     * after a START_STICKY restart with a null intent, which is never read. A throttled call
     * returns before setupRefreshTimer.
     */
    public void handleCommand() {
        try {
            System.out.println("handlecommand is called");
            try{
            HMAC_SHA1.init();
            Config.enableAPI(false);
            mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
            RecentCustomRouteAlias.readRouteAlias();
            }catch (Exception e){}
            if (!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size() == 0){
                System.out.println("Rea-initializ DBResource");
                DBResource.initialAll(getApplicationContext(), mLanguage);
            }
            carTrackingToCarEvent();
            // 更新位置資訊, 一次搜集
            if ( !refreshBusLocationInfoTimer(false))
                return;
            refresh();
            setupRefreshTimer();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        handleCommand();
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    // 只被呼叫一次
    @Override
    public void onDestroy(){
        // Teardown order matters: the receivers and the alarm go first so nothing restarts
        // tracking mid-teardown, then the timer and TTS, then the per-vehicle notifications.
        // stopForeground(true) removes the head notification.
        try{
            if ( receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
            ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverCancel);
            receiverCancel = null;
            ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverStartTracking);
            receiverStartTracking = null;
            ServiceUtil.unRegisterReceiver(getApplicationContext(), receiverSayStopName);
            receiverSayStopName = null;
        }catch(Exception e){}
        cancelAlarmManager();
        cancelTimer();
        if ( tts != null) {
            tts.shutDown();
            tts = null;
        }
        // delete all notification
        clearAllNotification();

        try{
            Config.downloadEstimateTime.terminateScheduledDownloadThread(); // onDestroy,cancel downloadEstimateTime
        }catch(Exception e){}
        stopForeground(true);
        System.out.println("CarTrackingNotification Server is destroyed!!!");
        super.onDestroy();
    }

    /**
     * These keys must match how fillCarEvent and checkNotExistCount build them. trainLastStopName
     * is keyed by routeId alone, so removing one train event also clears that state for others on
     * the same route.
     */
    private void removeKeyFromHashMap(CarEvent carEvent){
        if ( trainLastStopName != null)
            trainLastStopName.remove(carEvent.routeId);
        if ( plateNumLastStopName != null)
            plateNumLastStopName.remove(carEvent.plateNum + "_" + carEvent.notificationStopName);
        if ( lastPlateNumTtsStopName != null)
            lastPlateNumTtsStopName.remove(carEvent.plateNum);
        if ( plateNumNotExistCount != null)
            plateNumNotExistCount.remove(carEvent.plateNum + "_" + carEvent.notificationStopName);
    }

    // 每15秒執行一次
    public class timerRefresh extends TimerTask{
        /**
         * This runs on the Timer thread. Fetching happens here, and refresh() is posted to
         * refreshHandler so that notifications, dialogs and CountDownTimer run on the main thread.
         * The synchronized methods guard carEventList against the screen-on and command paths.
         */
        public void run(){
            carTrackingToCarEvent();
            // 更新位置資訊, 一次搜集
            if ( !refreshBusLocationInfoTimer(true))
                return;
            refreshHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * The field is initialised while the service is constructed on the main thread, so messages
     * are handled there.
     */
    public Handler refreshHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            refresh();
        }
    };

    private synchronized void showBusGetOffAlert()
    {
        try {
            for (int i = 0; i < carEventList.size(); i++){
                CarEvent carEvent = carEventList.get(i);
                if(carEvent.notificationStopName == null)
                    continue;
                if(carEvent.stopInfo == null) // 本次沒有位置資料
                    continue;
                double distance = carEvent.distance;
                // In stop mode the threshold compares a stop count; otherwise it compares meters.
                // For example, with alarmDistance "3站", notificationDistance 3 fires once
                // getStopsToDistination returns 3 or less. In meter mode, 999999 stands for no
                // coordinates and stays above normal thresholds.
                if ( carEvent.bUseNStopAlarm) {
                    distance = getStopsToDistination(carEvent, carEvent.stopInfo);
                    if ( distance > carEvent.notificationDistance)
                        continue;
                }else{
                    if ( distance > carEvent.notificationDistance)
                        continue;
                }
                
                // Display Alert show;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String title = DBResource.getAppName(getApplicationContext(), mLanguage);
                String btnOKText = "OK";
                if(mLanguage.equals("En")){
                    btnOKText = "OK";
                    builder.setTitle(title + " Bus Arrival Notification");
                }
                else{
                    btnOKText = Translation.translation("確定");
                    builder.setTitle(title + "上下車提醒");
                }
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(carEvent.routeId);
                if (routeInfo != null){
                    // get current time
                    Date d1 = new Date();
                    String currentTime = "";
                    try{
                        currentTime = String.format("%02d", d1.getHours())+":"+String.format("%02d", d1.getMinutes());
                    }catch(Exception e2){}
                    String text = RecentCustomRouteAlias.routeName(routeInfo.routeId) + " " + ShowDetailInfo.getRouteDestinationFinal(carEvent.stopInfo);
                    String countString = "";
                    if (carEvent.bUseNStopAlarm){
                        countString = Translation.translation(mLanguage, "還有 ", "")+"" +
                                carEvent.distance + Translation.translation(mLanguage, "站到"," stops away to ") + carEvent.notificationStopName;
                    }else{
                        countString = Translation.translation(mLanguage, "距離","Distance to ") +
                                " " + carEvent.notificationStopName + " " + carEvent.distance +  Translation.translation(mLanguage, "公尺", "m");
                    }
                    text += "\n\n" + countString + Translation.translation(mLanguage, "", "") + "\n\n(" +
                            Translation.translation(mLanguage, "目前時間","Current Time") + " " + currentTime + ")";
                    builder.setMessage(text);
                    builder.setPositiveButton(btnOKText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try{
                                stopMusic();
                            }catch(Exception e2){}
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    if (CarTrackingNotification.bOverlayNotification)
                    {
                        try {
                            AlertDialog dlg = builder.create();
                            // A service has no activity window token, so the dialog needs a
                            // system-level window type. On Android O and later that type is
                            // TYPE_APPLICATION_OVERLAY; before O it is TYPE_SYSTEM_ALERT.
                            int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                            dlg.getWindow().setType(type);
                            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                            dlg.setCanceledOnTouchOutside(false);
                            dlg.setCancelable(false);
                            //----
                            dlg.show();
                            // Window attributes are changed after show(), so the dim amount
                            // applies to the window that now exists.
                            WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
                            lp.dimAmount=1.0f; // Dim level. 0.0 - no dim, 1.0 - completely opaque
                            dlg.getWindow().setAttributes(lp);
                            dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                        }catch (WindowManager.BadTokenException e1){
                            e1.printStackTrace();
                        }catch(Exception e1){}
                    } // 非與 Activity 平級

                    //----------choose a ringtone
                    try {
                        if (bSoundEffect)
                        {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                            // Players that are still sounding from an earlier alarm are stopped
                            // before the new one starts.
                            stopMusic();
                            MediaPlayer mp = null;
                            try {
                                // 播放自訂音樂
                                String bellPath = RecentMusic.readRecentLanguage(1);
                                if (bellPath != null){
                                    MediaPlayer bellPlayer = new MediaPlayer();
                                    bellPlayer.setDataSource(bellPath);
                                    bellPlayer.prepare();
                                    mp = bellPlayer;
                                }
                            } catch (Exception e) {
                            }
                            // If there is no custom path, or it fails to prepare, the default
                            // alarm ringtone is used.
                            if ( mp == null)
                                mp = MediaPlayer.create(getApplicationContext(), notification);
                            if (mp != null) {
                                mp.start();
                                mRingToneList.add(mp);
                                // The auto-stop countdown runs only in non-overlay mode; in
                                // overlay mode the dialog's OK button stops the music. A
                                // countDownTimerStopMusic of 0 disables the countdown.
                                // CountDownTimer needs a Looper thread, and every caller of
                                // refresh runs on the main thread.
                                if (!bOverlayNotification) { //  和前台同生命週期才setTimer. 非與 Activity 平級
                                    if (Config.countDownTimerStopMusic != 0) {
                                        new CountDownTimer(Config.countDownTimerStopMusic, 1000) {
                                            public void onTick(long millisUntilFinished) {
                                            }

                                            public void onFinish() {
                                                stopMusic();
                                            }
                                        }.start();
                                    }
                                }
                            }
                        }
                    } catch (Exception e1) {
                    }

                    // 移除通知
                    CarTracking.remove(carEvent.routeIdPlateNum);

                    // 刪除自已
                    if ( bOverlayNotification){
                        carEventList.remove(i);
                        removeKeyFromHashMap(carEvent);
                        i--; // 刪除自已
                        // 通知移除
                        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        ServiceUtil.getNotification(getApplicationContext(), mNotificationManager, "",
                                carEvent.notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
                        mNotificationManager.cancel(carEvent.notifyID);
                    }else{
                        carEvent.bStopNotify = true;
                    }
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }

    public static void stopMusic(){
        try {
            for (MediaPlayer item : mRingToneList){
                if (item.isPlaying())
                    item.stop();
            }
            mRingToneList.clear();
        }catch (Exception e2){}
    }

    /**
     * This counts rounds without a position for this plate and destination. The fifth miss returns
     * true; the counts 1 to 4 are stored. The count is cleared only by removeKeyFromHashMap.
     */
    public boolean checkNotExistCount(CarEvent carEvent){
        if ( carEvent.stopInfo == null){ // 已經消失?
            // 連續多次找不到就不提示, 這時要移除 cartracking
            Integer pCount = null;
            String sPlateNum_stopName = carEvent.plateNum + "_" + carEvent.notificationStopName;
            pCount = plateNumNotExistCount.get(sPlateNum_stopName);
            if ( pCount == null)
                pCount = 1;
            else
                pCount++;
            if ( pCount >= 5)
                return true;
            plateNumNotExistCount.put(sPlateNum_stopName, pCount);
        }
        return false;
    }

    /**
     * True keeps the event and false removes it from carEventList. An unexpected exception returns
     * true so that one failed build does not drop tracking.
     */
    public boolean notificationMsg(CarEvent carEvent){ // 送一筆過去,如果不合法,回傳false
        try {
            boolean bRet = true;
            if ( existEvent(carEvent) == false && bOverlayNotification)
                return false;
            // Check if DBResource is ok?
            if (!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size() == 0){
                DBResource.readConfig(getApplicationContext(), false);
                mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
                System.out.println("Rea-initializ DBResource");
                DBResource.initialAll(getApplicationContext(), mLanguage);
            }
            String contentTitle = "";
            String contentText = "";
            int notifyID = carEvent.notifyID;
            StopInfo carEstimateStopInfo = carEvent.stopInfo;
            String routeId = carEvent.routeId;
            // 捷運軌道不走一般公車方式
            if(TrainActivity.getTrainType(routeId) < 0) {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
                if (routeInfo == null) {
                    CarTracking.remove(carEvent.routeIdPlateNum);
                    // 通知移除
                    NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    ServiceUtil.getNotification(getApplicationContext(), mNotificationManager, "",
                            carEvent.notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
                    mNotificationManager.cancel(carEvent.notifyID);
                    return false;
                }
                notifyID = carEvent.notifyID;
                String alias = RecentCustomRouteAlias.routeName(routeInfo.routeId);
                String title = carEvent.plateNum + ": " + alias;
                // The distance is rounded to whole meters, for example 1234.6 becomes "1235".
                String strDistance = String.format("%.0f", carEvent.distance);
                if ( carEvent.distance == 999999)
                    strDistance = "-";
                if (carEstimateStopInfo != null) {
                    title = title + " " + ShowDetailInfo.getRouteDestinationFinal(carEstimateStopInfo);
                    String destinationStopName = carEvent.notificationStopName != null ? carEvent.notificationStopName : carEstimateStopInfo.name();
                    String approachInfo = "";
                    if ( carEvent.notificationStopName != null){
                        // A false return makes sendNotifyListNotification drop this event from
                        // carEventList for the current round. Once an event is no longer in
                        // CarTracking storage, overlay mode refuses it here before anything is
                        // posted.
                        contentTitle = Translation.translation(mLanguage, "距離", " to target ") + destinationStopName;
                        int stopCount = getStopsToDistination(carEvent, carEstimateStopInfo);
                        if ( stopCount >= 0)
                            contentTitle = Translation.translation(mLanguage,"還有", " ") +stopCount + Translation.translation(mLanguage,"站到", " stops to ") + destinationStopName;
                        // 還有幾站到,同時替代時間
                        Integer tint = null;
                        if ( carEvent.notifyStopInfo != null &&
                                (carEvent.stopIdArrivalTime != null &&  (tint = carEvent.stopIdArrivalTime.get(carEvent.notifyStopInfo.stopId)) != null )){
                            // The arrival value is divided by 60 with integer division and
                            // labelled minutes, for example 185 becomes 3.
                            approachInfo = Translation.translation(mLanguage,"約", " ") + tint/60 + Translation.translation(mLanguage,"分鐘", " min");
                        }
                        // 如果沒有時間,提示距離公尺
                        if ( approachInfo.isEmpty() &&  !strDistance.equals("-")){
                            approachInfo = strDistance + Translation.translation(mLanguage,"公尺", " m");
                        }
                    }else{
                        contentTitle = Translation.translation(mLanguage, "即將抵達", " approach ") + destinationStopName;
                        if ( !strDistance.equals("-")){ // distance remain display
                            approachInfo = strDistance + Translation.translation(mLanguage,"公尺", " m");
                        }
                    }
                    contentText = title;
                    // The when value is offset per notification; for example, notifyID 303 adds
                    // 60600 ms.
                    long when = System.currentTimeMillis()+notifyID*200;
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    String tickerText = "公車定位";
                    if ( carEstimateStopInfo != null){
                        String strToast = "";
                        if (routeInfo != null)
                            strToast += RecentCustomRouteAlias.routeName(routeInfo.routeId) + " ";
                        strToast += Translation.translation(mLanguage, "即將抵達", "arrives ")+ carEstimateStopInfo.name();
                        if ( carEvent.notificationStopName != null){
                            int stopCount = getStopsToDistination(carEvent, carEstimateStopInfo);
                            if ( stopCount >= 0)
                                strToast += Translation.translation(mLanguage,"還有", " ") + stopCount + Translation.translation(mLanguage,"站到", " stops to ") + carEvent.notificationStopName + approachInfo;
                        }
                        tickerText = strToast;
                    }
                    int icon = R.drawable.car56;
                    // 通知可在工具列顯示的短小的字串
                    Notification notification = ServiceUtil.getNotification(getApplicationContext(), mNotificationManager, tickerText, notifyID,
                            icon, when);
                    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
                    String mapText = Translation.translation(mLanguage, "檢視公車位置", "View Bus Map");
                    if ( TrainActivity.getTrainType(carEvent.routeId) == 0){
                        mapText = Translation.translation(mLanguage, "檢視列車位置", "View Train Map");
                    }else if ( TrainActivity.getTrainType(carEvent.routeId) == 1){
                        mapText = Translation.translation(mLanguage, "檢視時刻表", "View Schedule");
                    }
                    if ( carEvent.bStopNotify) {
                        Date d1 = new Date();
                        String currentTime = String.format("%02d:%02d", d1.getHours(), d1.getMinutes());
                        String sAlarmText = Translation.translation(mLanguage, "鈴聲提醒", "Alarming");

                        // Translation picks one side, so Chinese puts the time first, as in
                        // "已於08:15鈴聲提醒", and English puts it last, as in "Alarming at 08:15".
                        mapText = Translation.translation(mLanguage, "已於" + currentTime, "") + sAlarmText + Translation.translation(mLanguage, "", " at " + currentTime);

                    }
                    remoteViews.setTextViewText(R.id.tvNotificationTitle, mapText);
                    remoteViews.setTextViewText(R.id.tvNotificationContent, contentText);
                    remoteViews.setTextViewText(R.id.tvNotificationStopName, contentTitle);
                    remoteViews.setTextViewText(R.id.tvNotificationCarNo, carEvent.plateNum );
                    remoteViews.setViewVisibility(R.id.tvNotificationCarNo, View.GONE);
                    remoteViews.setViewVisibility(R.id.tvNotificationNote, View.GONE);
                    remoteViews.setViewVisibility(R.id.imgBtnNotificationHintIcon, View.GONE);
                    remoteViews.setImageViewResource(R.id.imgBtnNotificationHintIcon, R.drawable.map48);
                    if ( carEvent.notificationStopName != null){
                        remoteViews.setViewVisibility(R.id.tvNotificationAlarm, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.ivNotificationAlarm, View.VISIBLE);
                        remoteViews.setTextViewText(R.id.tvNotificationAlarm, "<"+carEvent.alarmDistance);
                    }
                    try{
                        Integer targetSdkVersion = ShowDetailInfo.getTargetSdkVersion(getApplicationContext());
                        if (targetSdkVersion != null && targetSdkVersion >= 32 && Build.VERSION.SDK_INT >= 31){
                            Context context = getApplicationContext();
                            remoteViews.setViewVisibility(R.id.llNotificationBusMap, View.GONE);
                            remoteViews.setViewVisibility(R.id.tvNotificationTitle, View.GONE);
                            // 要修改字體大小
                            remoteViews.setTextViewTextSize(R.id.tvNotificationTitle, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                            remoteViews.setTextViewTextSize(R.id.tvNotificationContent, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                            remoteViews.setTextViewTextSize(R.id.tvNotificationStopName, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                            remoteViews.setTextViewTextSize(R.id.tvNotificationAlarm, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.abc_text_size_smaller_material));

                            if ( carEvent.bStopNotify) {
                                remoteViews.setImageViewResource(R.id.imgBtnNotificationDelete, R.drawable.stop);
                            }else{
                                remoteViews.setImageViewResource(R.id.imgBtnNotificationDelete, R.drawable.delete244);
                                remoteViews.setViewVisibility(R.id.imgBtnNotificationHintIcon, View.VISIBLE);
                            }
                            notification.bigContentView = remoteViews;
                        }else{
                            if (carEvent.bStopNotify)
                                remoteViews.setImageViewResource(R.id.imgBtnNotificationDelete, R.drawable.stop);
                        }
                    }catch(Exception e3){}

                    notification.contentView = remoteViews;

                    // car map
                    Intent c2 = null;
                    c2 = getBusLocationMapIntent(getApplicationContext(), carEvent);
                    if (c2 != null) {
                        // 將資訊放到 notification content
                        if ( carEvent.bStopNotify) {
                            c2.putExtra("STOPMUSIC", "1");
                        }
                        // The request code is notifyID, so each vehicle keeps its own map intent.
                        // FLAG_UPDATE_CURRENT swaps in the newest extras.
                        PendingIntent cancelRoutePendingIntent = PendingIntent.getActivity(getApplicationContext(), notifyID, c2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        notification.contentIntent = cancelRoutePendingIntent;
                        remoteViews.setOnClickPendingIntent(R.id.imgBtnNotificationHintIcon, cancelRoutePendingIntent);
                        remoteViews.setOnClickPendingIntent(R.id.imgBtnNotificationBusMap, cancelRoutePendingIntent);
                    }
                    // In alarm state, deleting the notification stops the music. While tracking,
                    // the delete button sends the cancel broadcast for this notifyID instead.
                    if (carEvent.bStopNotify ) {
                        try{
                        Intent broadcastReceiver = new Intent(getApplicationContext(), CarTrackingNotificationMusic.class);
                        broadcastReceiver.putExtra("STOPMUSIC", "1");
                        broadcastReceiver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent broadcastPendingIntent = PendingIntent.getActivity(getApplicationContext(), notifyID, broadcastReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        //  按下清除鍵，要停止音樂
                        remoteViews.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, broadcastPendingIntent);
                        notification.deleteIntent = broadcastPendingIntent;
                        }catch(Exception e1){
                        }
                    } else{
                        Intent broadcastReceiver = new Intent(ACTION_CANCELCARTRACKING);
                        broadcastReceiver.setAction(ACTION_CANCELCARTRACKING);
                        broadcastReceiver.putExtra(CANCELCARTRACKING, notifyID);
                        broadcastReceiver.putExtra("RouteID", carEvent.routeIdPlateNum);
                        broadcastReceiver.putExtra("StopID", carEvent.plateNum);
                        broadcastReceiver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notifyID, broadcastReceiver, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                        //  按下清除鍵，取消追蹤
                        remoteViews.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, broadcastPendingIntent);
                    }
                    remoteViews.setViewVisibility(R.id.ivNotificationIcon, View.GONE);
                    // A tracking notification cannot be swiped away and is removed only by code.
                    // An alarm-state one clears itself when tapped.
                    if ( !carEvent.bStopNotify)
                        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;  //  通知無法被清除, 需要由程式來清除
                    else
                        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;  // 點了會消失
                    mNotificationManager.notify(notifyID, notification);
                    bRet = true;
                }
                else{
                    // 找不到目前站,連續多次或已停止通知就移除
                    if ( !checkNotExistCount(carEvent) && !carEvent.bStopNotify)
                        return true;
                    Translation.translation(mLanguage, "目前查無此車輛的定位資訊", "No car information right now");
                    CarTracking.remove(carEvent.routeIdPlateNum);
                    // 通知移除
                    NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    ServiceUtil.getNotification(getApplicationContext(), mNotificationManager, "",
                            notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
                    mNotificationManager.cancel(notifyID);
                    bRet = false;// 無定位
                }
            }
            else{  // 列車
                String titleHead = "";
                try {
                    // A speed of "0" is the past-terminal case. For status 5, getTrainLocation
                    // passes "0" as the fifth BusLocationInfo argument, which fillCarEvent reads
                    // back as speed.
                    if ( carEvent.speed.equals("0")){ // 已過終點站
                        removeNotification(carEvent);
                        return false;
                    }
                    contentTitle = getTrainnoStartEndInfo(carEvent); // 車次,起迄時間
                    titleHead = carEvent.azimuth + " " + contentTitle;
                    contentText = carEvent.azimuth;
                    Date d1 = new Date();
                    String currentTime = "";
                    try {
                        currentTime = String.format("%02d", d1.getHours())+":"+String.format("%02d", d1.getMinutes());
                    } catch (Exception e1) {}
                    if (!currentTime.isEmpty() && TrainActivity.getTrainType(carEvent.routeId) == 0)
                        contentText = contentText + "[" + currentTime + "]";
                } catch (Exception e) {
                    contentText = "";
                }
                notifyID = carEvent.notifyID;
                long when = System.currentTimeMillis()+notifyID*200;
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int icon = R.drawable.train32;

                // 通知可在工具列顯示的短小的字串
                Notification notification = ServiceUtil.getNotification(getApplicationContext(), notificationManager, titleHead,
                        notifyID, icon, when);
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
                String mapText = Translation.translation(mLanguage, "檢視公車位置", "View Bus Map");
                if ( TrainActivity.getTrainType(carEvent.routeId) == 0){
                    mapText = Translation.translation(mLanguage, "檢視列車位置", "View Train Map");
                }else if ( TrainActivity.getTrainType(carEvent.routeId) == 1){
                    mapText = Translation.translation(mLanguage, "檢視時刻表", "View Schedule");
                }
                if ( carEvent.bStopNotify) {
                    Date d1 = new Date();
                    String currentTime = String.format("%02d:%02d", d1.getHours(), d1.getMinutes());
                    String sAlarmText = Translation.translation(mLanguage, "鈴聲提醒", "Alarming");
                    mapText = Translation.translation(mLanguage, "已於"+currentTime, "") + sAlarmText + Translation.translation(mLanguage,"", " at " + currentTime);
                }
                remoteViews.setTextViewText(R.id.tvNotificationTitle, mapText);
                remoteViews.setTextViewText(R.id.tvNotificationContent, contentText);
                remoteViews.setTextViewText(R.id.tvNotificationStopName, contentTitle);
                remoteViews.setTextViewText(R.id.tvNotificationCarNo, carEvent.plateNum );
                remoteViews.setViewVisibility(R.id.tvNotificationCarNo, View.GONE);
                remoteViews.setViewVisibility(R.id.tvNotificationNote, View.GONE);
                remoteViews.setViewVisibility(R.id.imgBtnNotificationHintIcon, View.GONE);
                remoteViews.setImageViewResource(R.id.imgBtnNotificationHintIcon, R.drawable.map48);
                if ( carEvent.notificationStopName != null){
                    remoteViews.setViewVisibility(R.id.tvNotificationAlarm, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.ivNotificationAlarm, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.tvNotificationAlarm, "<"+carEvent.alarmDistance);
                }
                try{
                    Integer targetSdkVersion = ShowDetailInfo.getTargetSdkVersion(getApplicationContext());
                    if (targetSdkVersion != null && targetSdkVersion >= 32 && Build.VERSION.SDK_INT >= 31){
                        Context context = getApplicationContext();
                        remoteViews.setViewVisibility(R.id.llNotificationBusMap, View.GONE);
                        remoteViews.setViewVisibility(R.id.tvNotificationTitle, View.GONE);
                        // 要修改字體大小
                        remoteViews.setTextViewTextSize(R.id.tvNotificationTitle, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                        remoteViews.setTextViewTextSize(R.id.tvNotificationContent, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                        remoteViews.setTextViewTextSize(R.id.tvNotificationStopName, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.abc_text_size_smaller_material));
                        remoteViews.setTextViewTextSize(R.id.tvNotificationAlarm, TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.abc_text_size_smaller_material));

                        if ( carEvent.bStopNotify) {
                            remoteViews.setImageViewResource(R.id.imgBtnNotificationDelete, R.drawable.stop);
                        }else{
                            remoteViews.setImageViewResource(R.id.imgBtnNotificationDelete, R.drawable.delete244);
                            remoteViews.setViewVisibility(R.id.imgBtnNotificationHintIcon, View.VISIBLE);
                        }
                        notification.bigContentView = remoteViews;
                    }else{
                        if (carEvent.bStopNotify)
                            remoteViews.setImageViewResource(R.id.imgBtnNotificationDelete, R.drawable.stop);
                    }
                }catch(Exception e3){}

                notification.contentView = remoteViews;
                Intent c2 = getBusLocationMapIntent(getApplicationContext(), carEvent);
                if (c2 != null) {
                    // 將資訊放到 notification content
                    if ( carEvent.bStopNotify) {
                        c2.putExtra("STOPMUSIC", "1");
                    }
                    PendingIntent cancelRoutePendingIntent = PendingIntent.getActivity(getApplicationContext(), notifyID, c2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    notification.contentIntent = cancelRoutePendingIntent;
                    remoteViews.setOnClickPendingIntent(R.id.imgBtnNotificationHintIcon, cancelRoutePendingIntent);
                    remoteViews.setOnClickPendingIntent(R.id.imgBtnNotificationBusMap, cancelRoutePendingIntent);
                }
                if ( carEvent.bStopNotify ) {
                    try{
                        Intent broadcastReceiver = new Intent(getApplicationContext(), CarTrackingNotificationMusic.class);
                        broadcastReceiver.putExtra("STOPMUSIC", "1");
                        broadcastReceiver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent broadcastPendingIntent = PendingIntent.getActivity(getApplicationContext(), notifyID, broadcastReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        //  按下清除鍵，要停止音樂
                        remoteViews.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, broadcastPendingIntent);
                        notification.deleteIntent = broadcastPendingIntent;
                    }catch(Exception e1){
                    }
                } else{
                    Intent broadcastReceiver = new Intent(ACTION_CANCELCARTRACKING);
                    broadcastReceiver.setAction(ACTION_CANCELCARTRACKING);
                    broadcastReceiver.putExtra(CANCELCARTRACKING, notifyID);
                    broadcastReceiver.putExtra("RouteID", carEvent.routeIdPlateNum);
                    broadcastReceiver.putExtra("StopID", carEvent.plateNum);
                    broadcastReceiver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), notifyID, broadcastReceiver, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                    //  按下清除鍵，取消追蹤
                    remoteViews.setOnClickPendingIntent(R.id.imgBtnNotificationDelete, broadcastPendingIntent);
                }
                remoteViews.setViewVisibility(R.id.ivNotificationIcon, View.GONE);
                if ( !carEvent.bStopNotify)
                    notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;  //  通知無法被清除, 需要由程式來清除
                else
                    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;  // 點了會消失
                notificationManager.notify(notifyID, notification);
                bRet = true;// 列車系統提示
            }
            return bRet;
        }catch(Exception e){
			e.printStackTrace();
            return true;
        }
    }

    // 移除所有追蹤中的通知
    public void clearAllNotification(){
        // Only entries still in CarTracking storage are cancelled. Entries removed earlier
        // cancelled their own notification when they were removed.
        try {
            HashMap<String, String> rtArrivalStop = CarTracking.readBusArrivalStop();

            Iterator<String> it = rtArrivalStop.keySet().iterator();

            while (it.hasNext()) {
                String routeIdplateNum = (String) it.next();
                String strNotifyID = ((String) rtArrivalStop.get(routeIdplateNum));
                int notifyID = Integer.parseInt(strNotifyID) + CarTrackingNotification.startNotificationID;
                // 通知移除
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                ServiceUtil.getNotification(getApplicationContext(), mNotificationManager, "",
                        notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
                mNotificationManager.cancel(notifyID);
                System.out.println("Remove notifyID-carTracking:"+notifyID);
            }
        }catch(Exception e){
        }
    }

    // 通知公車跟站牌的地圖 Intent
    public Intent getBusLocationMapIntent(Context context, CarEvent carEvent) {
        Intent intent;
        try {
            intent = new Intent(context, BasicMapDemoActivity.class);
            ArrayList<BusLocationInfo> busLocationInfoList = new ArrayList<BusLocationInfo>();
            String routeId = carEvent.routeId;
            String[] stopName2 = null;
            double[] log2 = null, lat2 = null;
            String[] stopId2 = null;
            String note = "";
            String destinationStopName = "";
            // Trains get one blank stop entry so the map extras are never null arrays.
            if ( TrainActivity.getTrainType(routeId) >= 0){
                busLocationInfoList.add(new BusLocationInfo(carEvent.plateNum, carEvent.lat, carEvent.log, 0, carEvent.speed, "REALTIME"));
                stopName2 = new String[1];
                stopName2[0] = "";
                log2 = new double[1];
                log2[0] = 0;
                lat2 = new double[1];
                lat2[0] = 0;
                stopId2 = new String[1];
                stopId2[0] = "";
                // The fourth "@@@" field of plateNum is shown after the train title.
                intent.putExtra("Title", getTrainTitle(carEvent.routeId) + " " + carEvent.plateNum.split("@@@")[3]);
                note = getTrainnoStartEndInfo(carEvent);
            }else{
                StopInfo carEstimateStopInfo = carEvent.stopInfo;
                // With no estimated stop there is no map; the caller then posts the notification
                // without a content intent.
                if (carEstimateStopInfo == null)
                    return null;
                ArrayList<StopInfo> allStopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
                ArrayList<StopInfo> tStopInfoList = new ArrayList<StopInfo>();
                for (StopInfo stopInfo : allStopInfoList){
                    // Only stops in the vehicle's current direction go to the map, numbered from
                    // 1, as in "[1] name".
                    if ( stopInfo.goBack.equals(carEstimateStopInfo.goBack)){
                        tStopInfoList.add(stopInfo);
                    }
                }
                busLocationInfoList.add(new BusLocationInfo(carEvent.plateNum, carEvent.lat, carEvent.log, Integer.parseInt(carEstimateStopInfo.goBack), carEvent.speed, "REALTIME"));
                stopName2 = new String[tStopInfoList.size()];
                log2 = new double[tStopInfoList.size()];
                lat2= new double[tStopInfoList.size()];
                stopId2= new String[tStopInfoList.size()];
                for (int i = 0; i < tStopInfoList.size(); i++) {
                    stopName2[i] = "[" + (i + 1) + "] " + tStopInfoList.get(i).name();
                    lat2[i] = tStopInfoList.get(i).lat();
                    log2[i] = tStopInfoList.get(i).log();
                    stopId2[i] = tStopInfoList.get(i).stopId;
                }
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
                // A null routeInfo throws here, and the catch returns a null intent.
                String alias = RecentCustomRouteAlias.routeName(routeInfo.routeId);
                // Direction "0" heads toward the route's destination and any other direction heads
                // toward its departure.
                if ( carEstimateStopInfo.goBack.equals("0")) {
                    destinationStopName = routeInfo.destination;
                } else {
                    destinationStopName = routeInfo.departure;
                }
                if (!destinationStopName.isEmpty())
                    destinationStopName = " " + Translation.translation("往") + " " + destinationStopName + " ";
                String r1EndName = Translation.translation(mLanguage, "公車位置", "BusPosition");
                String title = carEvent.plateNum + " " + r1EndName;
                if (routeInfo != null)
                    intent.putExtra("Title", alias + destinationStopName + title);
                else
                    intent.putExtra("Title", alias + title);
                note = Translation.translation(mLanguage, "點站牌看附近可以轉乘的公車", "Click on stop name for other nearby buses");
                intent.putExtra("GoBack", carEstimateStopInfo.goBack);
                intent.putExtra("isShowBusRoute", "1");
            }
            intent.putExtra("StopName", stopName2);
            intent.putExtra("Lagitude", lat2);
            intent.putExtra("Logitude", log2);
            intent.putExtra("Language", mLanguage);
            intent.putExtra("FocusLagitude", carEvent.lat);
            intent.putExtra("FocusLogitude", carEvent.log);
            intent.putExtra("DetailMarker", true); // 顯示細節
            intent.putExtra("BusTracking", carEvent.plateNum);
            intent.putExtra("KeepSnippet", true);
            intent.putExtra("StopID", stopId2);
            intent.putExtra("RouteID", routeId);
            intent.putExtra("ShowInstruction", note);
            if (carEvent.notifyStopInfo != null && carEvent.notificationStopName != null) { // 上下車地
                intent.putExtra("GetOnOffStopId", carEvent.notifyStopInfo.stopId);
            }

            // An ArrayList goes in as Serializable, so BusLocationInfo must stay serializable.
            intent.putExtra("BusLocation", busLocationInfoList);
        }catch(Exception e){
            intent=null;
        }
        return intent;
    }

    /**
     * The action and request code are the same each time, so cancelAlarmManager matches the alarm
     * that setAlaramManager set.
     */
    public PendingIntent getAlarmPendingIntent(){
        Intent intent = new Intent(ACTION_STARTCARTRACKINGSERVICE);
        intent.setAction(ACTION_STARTCARTRACKINGSERVICE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), ALARMINTENTID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    public void setAlaramManager(){
        int time = (1000*30);
        PendingIntent pendingIntent = getAlarmPendingIntent();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first alarm fires at once and then repeats about every 30 s. RTC_WAKEUP wakes the
        // device, and repeating alarms are inexact from API 19, so the interval is only a request.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), time, pendingIntent);
    }

    public void cancelAlarmManager(){
        if (alarmManager != null) {
            PendingIntent pendingIntent = getAlarmPendingIntent();
            alarmManager.cancel(pendingIntent);
            alarmManager = null;
        }
    }

    //-------------
    public ArrayList<BusLocationInfo> getTrainLocation(CarEvent carEvent, String trainNo){
        // Only type 0 trains query a live position. A stale UpdateTime counts as no data. With no
        // live data the status defaults to 3, which is no information; type 1 uses 4, whose text
        // is empty; and once the last stop time has passed the status is 5 with station "0".
        ArrayList<BusLocationInfo> busLocationInfoList = new ArrayList<BusLocationInfo>();
        try{
            JSONObject trainPosition = null;
            //台鐵=0, 高鐵=1
            if ( TrainActivity.getTrainType(carEvent.routeId) == 0)
                trainPosition = GetTRAInfo.getTrainPosition(trainNo);
            int status = 3;
            int trainType = TrainActivity.getTrainType(carEvent.routeId);
            String title = getTrainTitle(carEvent.routeId);

            if ( trainPosition != null) {
                if ( trainPosition.length() > 0 && ShowDetailInfo.checkUpdateTime(trainPosition.getString("UpdateTime")) ){
                }else{
                    trainPosition = null;
                }
            }
            // 取列車的位置,傳回 BusLocationInfo
            if ( trainPosition != null && trainPosition.length() > 0){
                try{
                    Integer.parseInt(trainPosition.get("DelayTime").toString());
                }catch(Exception e){}

                String stationId = trainPosition.getString("StationID");
                int TrainStationStatus = Integer.parseInt(trainPosition.get("TrainStationStatus").toString());
                // 設定車站名稱
                String stopName = "";
                // The first three characters of routeId, in lower case, select the railway for the
                // station lookup.
                JSONObject object = GetTRAInfo.getTrainStationInfo(carEvent.routeId.toLowerCase().substring(0,3), stationId);
                if ( object != null) {
                    try {
                        // The name defaults to Zh_tw and switches to En when the language contains
                        // "en".
                        stopName = object.getJSONObject("StationName").getString("Zh_tw");
                        if(mLanguage.toLowerCase().contains("en"))
                            stopName = object.getJSONObject("StationName").getString("En");
                    } catch (Exception e) {
                    }
                    double lat2 = 0;
                    double log2;
                    try {
                        lat2 = Double.parseDouble(object.getJSONObject("StationPosition").get("PositionLat").toString());
                        log2 = Double.parseDouble(object.getJSONObject("StationPosition").get("PositionLon").toString());
                    } catch (Exception e) {
                        log2 = 0;
                    }
                    busLocationInfoList.add(new BusLocationInfo(title + trainNo, lat2, log2, TrainStationStatus, stationId, stopName));
                }
            } else{  // 無即時資料,利用終點站時間來判斷
                // 終點站時間必須比現在時間晚,否則狀態為已過終點站
                if ( TrainActivity.getTrainType(carEvent.routeId) == 1)
                    status = 4;
                String stationId = "";
                // These are zero-padded "HH:mm" strings, so a string comparison orders them by
                // time; for example, "09:05" sorts before "10:00".
                if (getLastStopTime(carEvent.plateNum).compareTo(getPseudoCurrentTime(0)) < 0) {
                    status = 5;
                    stationId = "0";
                    ToastCompat.makeText(getApplicationContext(), Translation.translation(mLanguage, statusText[status], statusTextEn[status]), Toast.LENGTH_SHORT).show();
                }
                busLocationInfoList.add(new BusLocationInfo(title+trainNo, 0.0,0.0,status,stationId, ""));
            }
        }catch(Exception e){}
        return busLocationInfoList;
    }

    // 起站與終站的站名及時間
    public String getTrainnoStartEndInfo(CarEvent carEvent){
        // Fields 1 and 2 of plateNum are "name@time" with "#" in place of ":". For example,
        // "A@08#15" and "B@10#30" give "A 08:15 - B 10:30". A malformed plateNum returns "".
        try{
            String sCarEvent[] = carEvent.plateNum.split("@@@");
            String t1[] = sCarEvent[1].split("@");
            String t2[] = sCarEvent[2].split("@");
            return t1[0]+" "+t1[1].replace("#", ":") + " - " + t2[0]+" "+t2[1].replace("#", ":");
        }catch(Exception e){
        }
        return "";
    }

    // 傳回現在時間往前推 advanceInMinutes 分鐘
    public String getPseudoCurrentTime(int advanceInMinutes){
        // The time is moved back by the given number of minutes; for example, at 10:05, an
        // argument of 10 gives "09:55".
        Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis();

        long timeInMillis =  currentTime - advanceInMinutes * 60 * 1000;
        Date d1 = new Date(timeInMillis);
        String pseudoCurrentTime = String.format("%02d", d1.getHours())+":"+String.format("%02d", d1.getMinutes());
        return pseudoCurrentTime;
    }

    // 傳回最後一站的時間
    public String getLastStopTime(String plateNum){
        // The third "@" part of the last "@@" item in the first "@@@" field is used. For example,
        // "S@t@10#30" gives "10:30". A malformed value returns "", which sorts before any time.
        try{
            String sCarEvent[] = plateNum.split("@@@");
            String startStopInfo[] = sCarEvent[0].split("@@");
            String s[] = startStopInfo[startStopInfo.length-1].split("@");
            return s[2].replace("#", ":");
        }catch(Exception e){
        }
        return "";
    }

    public String getTrainTitle(String routeId){
        try{
            if ( TrainActivity.getTrainType(routeId) == 0)
                return Translation.translation(mLanguage, "台鐵", "TRA");
            else if ( TrainActivity.getTrainType(routeId) == 1)
                return Translation.translation(mLanguage, "高鐵", "THSR");
        }catch(Exception e){}
        return "";
    }

    public void removeNotification(CarEvent carEvent){
        try {
            // 通知移除
            CarTracking.remove(carEvent.routeIdPlateNum);
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            ServiceUtil.getNotification(getApplicationContext(), mNotificationManager, "",
                    carEvent.notifyID, R.drawable.ic_launcher, System.currentTimeMillis());
            mNotificationManager.cancel(carEvent.notifyID);
        }catch(Exception e2){}
    }

    /*
     * 函式說明:
     * <回傳> true: routeIdPlateNum 存在, false:不存在(已取消通知)
    */
    public boolean existEvent(CarEvent carEvent){
        // A read error answers true, so a transient failure does not drop the event. Empty or
        // missing storage answers false.
        try {
            HashMap<String, String> rtArrivalStop = CarTracking.readBusArrivalStop();
            if (rtArrivalStop == null || rtArrivalStop.size() == 0 ){
                return false;
            }
            Iterator<String> it = rtArrivalStop.keySet().iterator();
            while (it.hasNext()) {
                String routeIdPlateNum = (String) it.next();
                if (carEvent.routeIdPlateNum.equals(routeIdPlateNum))
                    return true;
            }
        }catch(Exception e2){
            return true;
        }
        return false;
    }
    ///---------------

    // 自定追蹤
    public void startPlateNumMap(final Context context, final StopInfo stopInfo2, final String routeIdPlateNum){
        // Notify ID 0 is used because nothing is posted; this only opens the map. stopInfo2
        // becomes the vehicle's stop, and with a null stop nothing opens.
        try {
            CarEvent carEvent = new CarEvent(routeIdPlateNum, 0);
            carEvent.stopInfo = stopInfo2;
            Intent c2 = getBusLocationMapIntent(context, carEvent);

            if (c2 != null) {
                context.startActivity(c2);
            }
        }catch(Exception e){
        }
    }
}
