package com.calretro.busquerysystematl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetFavoriteStop extends AppWidgetProvider {

    /**
     * Extra key names, kept as they are.
     */
    public static String EXTRA_WORD = "FAVORITESTOPWIDGETPARAM";
    public static String TITLE_WORD = "FAVORITESTOPWIDGETTITLE";
    /**
     * Read by the intent builders in WidgetFavoriteStopService, so they carry the language from
     * the most recent update. It stays empty until an update or onEnabled has run.
     */
    static String mLanguage = "";
    static String appName = "";
    /**
     * noShowShortcut, bStroke and noTitle are written by setWidgetLayout and read afterwards in
     * the same update.
     */
    static int noShowShortcut;
    static int bStroke;
    static boolean noTitle;

    /**
     * Order matters. rootPath must be set before the image path and recent-mode reads, and
     * setWidgetLayout must run before prepareShortcutButton and the noTitle check. Any exception
     * leaves the widget without an update.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        try {
            Config.rootPath = context.getFilesDir().getAbsolutePath();
            WidgetByPassActivity.setWidgetImagePath(Config.rootPath);
            RecentFilterNearStopHint.resetfile();

            mLanguage = RecentFilterNearStopHint.readRecentMode(30);
            if (mLanguage == null)
                mLanguage = context.getResources().getString(R.string.language);

            appName = DBResource.getAppName(context, mLanguage);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            setWidgetLayout(views);
            prepareShortcutButton(context, views);

            Intent appIntent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent;
            pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_MUTABLE |
                    PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widgetTitle, pendingIntent);

            views.setTextViewText(R.id.widgetTitle, appName);
            views.setViewVisibility(R.id.widgetTitle, View.VISIBLE);
            if (noTitle)
                views.setViewVisibility(R.id.widgetTitle, View.INVISIBLE);

            // Set up the collection
            Intent adapterIntent = new Intent(context, WidgetFavoriteStopService.class);
            // Add the app widget ID to the intent extras.
            adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            views.setRemoteAdapter(R.id.widgetContent, adapterIntent);
            Intent clickIntent = new Intent(context, WidgetByPassActivity.class);
            // A different request code from the title's PendingIntent (0).
            int code = 152;
            // Stays mutable because list items merge their fill-in intents into this template.
            PendingIntent clickPI = PendingIntent.getActivity(context, code, clickIntent, PendingIntent.FLAG_MUTABLE |
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.widgetContent, clickPI);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widgetContent is created
        try {
            Config.rootPath = context.getFilesDir().getAbsolutePath();
            mLanguage = RecentFilterNearStopHint.readRecentMode(30);
            if (mLanguage == null)
                mLanguage = context.getResources().getString(R.string.language);
            appName = DBResource.getAppName(context, mLanguage);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widgetContent is disabled
    }

    public static void prepareShortcutButton(Context context, RemoteViews view) {

        try {
            Intent viewIntent = new Intent();
            WidgetFavoriteStopViewsFactory factory = new WidgetFavoriteStopViewsFactory(context, viewIntent);
            factory.setShortcutIntent(view, noShowShortcut, bStroke);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null if the file is missing or is not valid JSON.
     */
    public static JSONObject readWidgetLayoutInfo() {

        JSONObject ret = null;
        try {
            String mode = RecentFilterNearStopHint.readRecentMode(62);
            // The name is resolved in order: key 62 plus ".json" (e.g. "x" gives "x.json"), then
            // key 61 as a full file name, then "bussimple.json". Only the key-61 value can equal
            // "disable".
            String settingNameDefault = (mode == null)?RecentFilterNearStopHint.readRecentMode(61):mode + ".json";
            String settingName = (settingNameDefault == null)?"bussimple.json":settingNameDefault;
            if (settingName.equals("disable"))
                settingName = "bussimple.json";
            String content = FileUtil.read(Config.rootWidgetImagePath + "/" + settingName, "UTF-8");
            ret = new JSONObject(content);
        } catch (Exception e) {
        }
        return ret;
    }

    public static void setWidgetLayout(RemoteViews views) {

        try {
            // These defaults are reset on every call, so a key dropped from the layout file does
            // not keep its old value. They also stay in force below API 31 or when no file is
            // found.
            noShowShortcut = 2;
            bStroke = 1;
            noTitle = false;
            // Margin types for setViewLayoutMargin: left, top, right, bottom. A JSON array like
            // [8, -1, 8, 0] sets left 8dp, keeps top, sets right 8dp and bottom 0dp. Entries past
            // the fourth are ignored.
            int[] view =
                    { 0, 1, 2, 3};
            // setViewLayoutMargin needs API 31.
            if (Build.VERSION.SDK_INT < 31)
                return;

            JSONObject info = readWidgetLayoutInfo();
            if (info == null)
                return;

            if (info.has("background")) {
                String bgName = info.getString("background");
                Bitmap value = BitmapFactory.decodeFile(Config.rootWidgetImagePath + "/" + bgName);
                views.setImageViewBitmap(R.id.widgetBackground, value);
            }
            String[] found = { "title", "content", "light"};
            int[] ids =
                    { R.id.widgetTitle, R.id.widgetContent, R.id.widgetLight};
            for (int i = 0; i < found.length; i++) {
                if (info.has(found[i])) {
                    JSONArray values = info.getJSONArray(found[i]);
                    for (int j = 0; j < values.length() && j < view.length; j++) {
                        // -1 keeps the margin from the layout XML.
                        if (values.getInt(j) == -1)
                            continue;
                         views.setViewLayoutMargin(ids[i], view[j], values.getInt(j), TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            }
            if (info.has("nolight")) {
                noShowShortcut = info.getInt("nolight");
            }
            if (info.has("notitle")) {
                // The key's presence alone hides the title; its value is not read.
                noTitle = true;
            }
            if (info.has("stroke")) {
                bStroke = info.getInt("stroke");
            }
        } catch (Exception e) {
        }

    }
}
