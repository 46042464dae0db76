package com.calretro.busquerysystematl;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetFavoriteStopService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetFavoriteStopViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * Returns null for routes starting with "TRA" or "HSR", or on any failure, such as a
     * non-numeric goBack or a null rid. A callIntent that was passed in may already hold some
     * extras when null is returned.
     */
    public static Intent getRouteStopIntent(Context packContext, String language, String rid, String goBack,
                                            String nextStopName, String locationIcon, String busLocation, Intent callIntent) {
        Intent ret = null;
        try {
            if (rid.startsWith("TRA") || rid.startsWith("HSR")) {
                // Train routes get no intent here
            } else {
                if (callIntent == null)
                    callIntent = new Intent(packContext, WidgetByPassActivity.class);
                callIntent.putExtra("WIDGETACTIVITYTYPE", "1");
                callIntent.putExtra("RouteID", rid);
                // Only presence is signalled; the location value itself is not sent.
                if (busLocation != null)
                    callIntent.putExtra("BusLocation", "1");
                // goBack must parse as an int.
                callIntent.putExtra("GoBack", Integer.parseInt(goBack));
                if (nextStopName != null)
                    callIntent.putExtra("StopID", nextStopName);
                if (locationIcon != null)
                    callIntent.putExtra("LocationIcon", locationIcon);
                callIntent.putExtra("Language", language);
                callIntent.putExtra("noconvertctbkmb", "1");
                callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ret = callIntent;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Unlike getRouteStopIntent, this always returns the intent, even if an exception cut the
     * extras short. The "Lagitude"/"Logitude" key spellings are the extra names as sent.
     */
    public static Intent getShowOneStopIntent(Context packContext, String stopName, double lagitude, double longitude, String routeID, Intent callIntent) {
        try {
            if (callIntent == null)
                callIntent = new Intent(packContext, WidgetByPassActivity.class);
            callIntent.putExtra("WIDGETACTIVITYTYPE", "2");
            callIntent.putExtra("StopName", stopName);
            callIntent.putExtra("Lagitude", lagitude);
            callIntent.putExtra("Logitude", longitude);
            callIntent.putExtra("Language", WidgetFavoriteStop.mLanguage);
            if (routeID != null)
                callIntent.putExtra("RouteID", routeID);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } catch (Exception e) {
        }
        return callIntent;
    }

    public static Intent getAppFunctionIntent(Context packContext, Intent callIntent, String mode, String calendarString) {
        try {
            if (callIntent == null)
                callIntent = new Intent(packContext, WidgetByPassActivity.class);
            // mode is sent both as the activity type and as the app function. An empty or null
            // calendarString adds no extra.
            callIntent.putExtra("WIDGETACTIVITYTYPE", mode);
            callIntent.putExtra("SHOWAPPFUNCTION", mode);
            if (calendarString != null && !calendarString.isEmpty())
                callIntent.putExtra("APPEXTRAPARAMETER", calendarString);
            callIntent.putExtra("Language", WidgetFavoriteStop.mLanguage);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } catch (Exception e) {
        }
        return callIntent;
    }

    public static Intent getTrainIntent(Context packContext, Intent callIntent, String trainString) {
        try {
            if (callIntent == null)
                callIntent = new Intent(packContext, WidgetByPassActivity.class);
            callIntent.putExtra("WIDGETACTIVITYTYPE", "4");
            callIntent.putExtra("SHOWTRAINSTRING", trainString);
            callIntent.putExtra("Language", WidgetFavoriteStop.mLanguage);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } catch (Exception e) {
        }
        return callIntent;
    }
}
