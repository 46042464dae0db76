package com.calretro.busquerysystematl.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calretro.busquerysystematl.recentinfo.BusArrivalTimeStop;
import com.calretro.busquerysystematl.recentinfo.CarTracking;

import java.util.HashMap;

/**
 * Handles notification button and alarm broadcasts. Actions are compared ignoring case, and every
 * failure inside a branch is swallowed.
 */
public class NotificationActionReceiver2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() is called outside the try blocks, so the intent must carry an action.
        if(intent.getAction().equalsIgnoreCase(BusArrivalNotification.ACTION_CALCELSTOP))
        {
            try
            {
                int notifyID = intent.getIntExtra("CANCELSTOP",0);
                String routeID = intent.getStringExtra("RouteID");
                String stopID = intent.getStringExtra("StopID");
                // Stop entries are keyed as stopID:routeID, in that order.
                BusArrivalTimeStop.remove(stopID+":"+routeID);//remove stopID
                System.out.println("Msg is removed:"+stopID+":"+routeID);

                NotificationManager mNotifyMgr = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(notifyID);

                HashMap<String,String> result = BusArrivalTimeStop.readBusArrivalStop();
                // The service is stopped only once no stop entry is left.
                if(result.size() == 0) {
                    Intent busArrivalServiceIntent = new Intent(context, BusArrivalNotification.class);
                    context.stopService(busArrivalServiceIntent);
                }
            }catch (Exception ex)
            {

            }
        }else if(intent.getAction().equalsIgnoreCase(CarTrackingNotification.ACTION_SAYSTOPNAME))
        {
            try
            {
                int notifyID = intent.getIntExtra("SAYSTOPNAME",0);
                // Reposting under the same id replaces the shown notification with one rebuilt
                // after the flag flips.
                CarTrackingNotification.bSayStopName = !CarTrackingNotification.bSayStopName;

                NotificationManager mNotifyMgr = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notify = CarTrackingNotification.prepareNotificationHead(context,mNotifyMgr);
                mNotifyMgr.notify(notifyID, notify);
            }catch (Exception ex)
            {

            }
        }else if(intent.getAction().equalsIgnoreCase(BusArrivalNotification.ACTION_SOUND))
        {
            try
            {
                int notifyID = intent.getIntExtra("SOUND",0);
                BusArrivalNotification.bSoundEffect = !BusArrivalNotification.bSoundEffect;

                NotificationManager mNotifyMgr = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notify = BusArrivalNotification.prepareNotificationHead(context,mNotifyMgr);
                mNotifyMgr.notify(notifyID, notify);
            }catch (Exception ex)
            {

            }
        }else if(intent.getAction().equalsIgnoreCase(BusArrivalNotification.ACTION_CANCELALL))
        {
            try {
                System.out.println("Remove All notification444");
                int notifyID = intent.getIntExtra("CANCELSTOP",0);
                HashMap<String,String> result2 = BusArrivalTimeStop.readBusArrivalStop();
                for(String entryKey:result2.keySet())
                {
                    String msgValue = result2.get(entryKey);
                    // Values must look like "a:b"; any other shape is skipped. The id is b +
                    // 59999, so "x:3" gives 60002. It must equal the id the notification was
                    // posted with, or cancel has no effect.
                    String[] parts = msgValue.split(":");
                    if(parts.length != 2)continue;

                    // A non-numeric b throws and ends the whole branch before the file is deleted
                    // or the service is stopped.
                    int notificationID = Integer.parseInt(parts[1]) + 59999;
                    NotificationManager mNotifyMgr = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(notificationID);
                    System.out.println("Remove notifyID:"+notificationID);
                }
                // The file is deleted only after the loop, since the ids to cancel come from it.
                BusArrivalTimeStop.deleteSettingFile();
                Intent busArrivalServiceIntent = new Intent(context, BusArrivalNotification.class);
                context.stopService(busArrivalServiceIntent);
            }catch (Exception ex)
            {

            }
        }else if(intent.getAction().equalsIgnoreCase(CarTrackingNotification.ACTION_CANCELALLCARTRACKING))
        {
            try {
                System.out.println("Remove All CarTracking notification");
                HashMap<String,String> result2 = CarTracking.readBusArrivalStop();
                for(String entryKey:result2.keySet())
                {
                    String msgValue = result2.get(entryKey);
                    // Ids are the stored value + 300, so "5" gives 305. A non-numeric value ends
                    // the branch before the file is deleted.
                    int notifyCarTrackingID = Integer.parseInt(msgValue) + 300;

                    NotificationManager mNotifyMgr = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.cancel(notifyCarTrackingID);
                    System.out.println("Remove notifyID:"+notifyCarTrackingID);
                }
                CarTracking.deleteSettingFile();
                Intent CarTrackingServiceIntent = new Intent(context, CarTrackingNotification.class);
                context.stopService(CarTrackingServiceIntent);
            }catch (Exception ex)
            {

            }
        }else if(intent.getAction().equalsIgnoreCase(CarTrackingNotification.ACTION_CANCELCARTRACKING))
        {
            try
            {
                int notifyID = intent.getIntExtra("CANCELCARTRACKING",0);
                String routeID = intent.getStringExtra("RouteID");
                // Tracking entries are keyed by routeID alone.
                CarTracking.remove(routeID);
                System.out.println("Msg is removed:"+routeID);

                NotificationManager mNotifyMgr = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(notifyID);

                HashMap<String,String> result = CarTracking.readBusArrivalStop();
                if(result.size() == 0) {
                    Intent CarTrackingServiceIntent = new Intent(context, CarTrackingNotification.class);
                    context.stopService(CarTrackingServiceIntent);
                }
            }catch (Exception ex)
            {

            }
        }
        else if(intent.getAction().equalsIgnoreCase(BusArrivalNotification.ACTION_STARTBUSARRIVALSERVICE))
        {
            try
            {
                System.out.println("Receive BusArrivalNotification Alarm");
                // Alarm restarts always use "En".
                BusArrivalNotification.startService("En",context);
            }catch (Exception ex)
            {

            }
        }
        else if(intent.getAction().equalsIgnoreCase(CarTrackingNotification.ACTION_STARTCARTRACKINGSERVICE))
        {
            try
            {
                System.out.println("Receive CarTrackingNotification Alarm");
                CarTrackingNotification.startService("En",context);
            }catch (Exception ex)
            {

            }
        }
    }
}
