package com.calretro.busquerysystematl.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import java.util.ArrayList;
import java.util.Arrays;

public class ServiceUtil {

    /**
     * 傳回往返程路線的Intent
     */
    public static Intent getRouteStopIntent(Context context,String lang,
                                                  String routeID, String goback,
                                                  String stopID,String locationicon,String buslocation)
    {
        try
        {
            // Train routes have no route-stop screen, so null is returned. A null routeID or a
            // non-numeric goback also gives null.
            if (routeID.startsWith("TRA") || routeID.startsWith("HSR"))
            {
                return null;
            } else
            {
                Intent intent = new Intent(context, RouteStopActivity.class);
                intent.putExtra("RouteID", routeID);
                if (buslocation != null)
                    intent.putExtra("BusLocation", "1");
                intent.putExtra("GoBack", Integer.parseInt(goback));
                if (stopID != null)
                    intent.putExtra("StopID", stopID);
                if (locationicon != null)
                    intent.putExtra("LocationIcon", locationicon);
                intent.putExtra("Language", lang);
                // Reuses an existing RouteStopActivity in the task and closes the screens above
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("noconvertctbkmb", "1");

                return intent;
            }
        }catch (Exception ex){}

        return null;
    }

    /**
     * Creates one receiver per action. If registration fails partway, the later slots stay null.
     */
    public static NotificationActionReceiver2[] registerReceiver(Context context,String[] filters)
    {
        NotificationActionReceiver2[] receiver = null;
        try
        {
            receiver = new NotificationActionReceiver2[filters.length];
            for(int i=0;i<filters.length;i++) {
                NotificationActionReceiver2 broadcastReceiver = new NotificationActionReceiver2();
                IntentFilter filter = new IntentFilter(filters[i]);
                filter.addAction(filters[i]);
                // 根據 targetSdkVersion 和實際運行環境注册 Receiver
                Integer targetSdkVersion = ShowDetailInfo.getTargetSdkVersion(context);
                // From API 33 the not-exported flag is passed, so only this app's broadcasts reach
                // the receivers. Apps targeting 34 on API 34 or later must pass an export flag, or
                // registration throws.
                if(targetSdkVersion!=null&&
                        targetSdkVersion>= 34&&
                        Build.VERSION.SDK_INT >= 34) {
                    context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else if(Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(broadcastReceiver, filter);
                }
                receiver[i] = broadcastReceiver;
            }
        }catch (Exception ex)
        {

        }

        return receiver;
    }

    /**
     * Stops at the first receiver that fails to unregister, and the rest stay registered.
     */
    public static void unRegisterReceiver(Context context,NotificationActionReceiver2[] noticeReceiver)
    {
        if(noticeReceiver!=null) {
            try
            {
                for(int i=0;i<noticeReceiver.length;i++) {
                    context.unregisterReceiver(noticeReceiver[i]);
                }
            }catch (Exception ex)
            {

            }
        }
    }

    /**
     * On O and later each notifyMessageID gets its own channel, so 60002 uses channel "60002".
     * Returns null on any failure, so callers must handle null.
     */
    public static Notification getNotification(Context context,NotificationManager notificationManager,String title,int notifyMessageID,int iconID,long when) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return new Notification(iconID, title, when);
            } else {
                String channelID = notifyMessageID + "";
                NotificationChannel channel = notificationManager.getNotificationChannel(channelID);
                // A channel's sound is fixed when the channel is created. Later changes to the
                // mode do not reach a channel that already exists.
                if (channel == null) {
                    channel = new NotificationChannel(channelID, "Default Channel", NotificationManager.IMPORTANCE_HIGH);
                    channel.setLightColor(Color.GREEN);
                    channel.enableVibration(false);

                    try {
                        String readMode = RecentFilterNearStopHint.readRecentMode(15);
                        if (readMode != null) {
                            Uri uri = null;
                            // Only "announcement" and "silence" set a sound; any other mode keeps
                            // the channel's default.
                            if(readMode.equals("announcement"))
                                uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.tiingtelecomfar);
                            else if(readMode.equals("silence"))
                                uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cubia197silence);

                            if(uri != null)
                            {
                                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                        .build();
                                channel.setSound(uri, audioAttributes);
                            }
                        }
                    } catch (Exception ex) {
                    }
                    notificationManager.createNotificationChannel(channel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);
                builder.setContentTitle(title)
                        .setSmallIcon(iconID)
                        .setContentText(title)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(false)
                        .setTicker(title)
                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                Notification notify = null;
                notify = builder.build();
                // Set after build so the given time replaces the builder's timestamp.
                notify.when = when;

                return notify;
            }
        }catch(Exception ex) {

        }
        return null;
    }

    /**
     * Replaces each ASCII digit with a word. A lang containing "en" in any case gives English
     * words with a trailing space: "307" gives "three zero seven ", otherwise "三零七". On failure
     * the input is returned unchanged.
     */
    public static String convertDigitToCapital(String lang,String str) {
        try {
            ArrayList<String> numData = new ArrayList<>(Arrays.asList(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}));
            String[] targetData = new String[]{"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
            String[] targetDataEN = new String[]{"zero ", "one ", "two ", "three ", "four ", "five ", "six ", "seven ", "eight ", "nine "};
            String[] ch = str.split("");

            //轉數字成中文大寫
            String[] target = targetData;
            if(lang.toLowerCase().contains("en"))
                target = targetDataEN;

            StringBuilder newStr = new StringBuilder();
            for (int i = 0; i < ch.length; i++) {
                int index = numData.indexOf(ch[i]);
                if (index >= 0)
                    newStr.append(target[index]);
                else
                    newStr.append(ch[i]);
            }

            return newStr.toString();
        }catch (Exception e){
            return str;
        }
    }

    /**
     * 把路線ID轉換成唸法文字
     */
    public static String composeRouteSayText(String lang,String routeIDs)
    {
        String text = "";
        try
        {
            if(routeIDs.startsWith("TRA") || routeIDs.startsWith("HSR"))
            {
                // Drops the three-letter prefix, so "TRA123" becomes "123".
                String trainNumber = routeIDs.substring(3);

                trainNumber = convertDigitToCapital(lang,trainNumber);

                if(lang.toLowerCase().contains("en"))
                {
                    trainNumber = "Train number "+trainNumber;
                }else {
                    if (routeIDs.startsWith("TRA"))
                        trainNumber = "台鐵" + trainNumber + "列車";
                    else if (routeIDs.startsWith("HSR"))
                        trainNumber = "高鐵" + trainNumber + "列車";
                }

                text = trainNumber+",";
            }else {
                // An unknown route leaves the text empty.
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeIDs);
                if(routeInfo!=null) {
                    String routeID = RecentCustomRouteAlias.routeName(routeInfo.routeId);

                    // The length is taken before digits become words. So "12" (length 2) becomes
                    // "一二號公車" in Chinese, while "307" gets no suffix.
                    int routeIDLength = routeID.length();

                    text = convertDigitToCapital(lang,routeID);

                    if(lang.toLowerCase().contains("en")) {
                        text = "Bus number "+text;
                    }else {
                        if (routeIDLength < 3) {
                            // Routes whose ids start with "hk" or "sin" say 巴士 instead of 公車.
                            if (routeInfo.routeId.startsWith("hk") || routeInfo.routeId.startsWith("sin"))
                                text = text + "號巴士";
                            else
                                text = text + "號公車";
                        }
                    }

                    text = text+",";
                }
            }
        }catch (Exception ex)
        {
            // Any failure gives an empty text; a successful result always ends with a comma.
            text = "";
        }
        return text;
    }
}
