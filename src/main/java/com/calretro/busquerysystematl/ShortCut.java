package com.calretro.busquerysystematl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class ShortCut {
    // Each entry: Chinese label, English label, function id (also rank), city filter, drawable name
    public static String[] appFunction = new String[] {
            "公車路線,Bus Routes,15,,busroute482",
            "常用站牌,Favorite Stop,11,,favorite48",
            "附近站牌地圖,Nearby Stop Map,14,,map48",
            "最近一班車,Arrival Bus,12,,busstop2",
            "附近站牌,Nearby Stop,13,,busstop48",
            "台鐵時刻表,TRA Timetable,16,any,train48",
            "高鐵時刻表,THSR Timetable,17,any,hsr48",
            "航空,Airline Schedule,21,hkb,airplane48",
    };

    /**
     * Held so getAppFunctionIntent can pass the language. Intents built later use the last value
     * set here, or "" if it was never set.
     */
    static String mLanguage = "";

    public static void createShortCutMenu(Context context,String mLanguage){
        try {
            // Dynamic shortcuts need API 25 (N_MR1). Older devices get none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortCut.mLanguage = mLanguage;
                List<ShortcutInfo> shortcutInfos = new ArrayList<ShortcutInfo>();
                // First pass: city-specific entries; second pass: general entries; at most 4 shortcuts
                for (int i = 0; i < 2; i++) {
                    if (shortcutInfos.size() > 3) break;
                    for (int j = 0; j < appFunction.length; j++) {
                        if (shortcutInfos.size() >= 4) break;
                        // Every entry must have five fields and a non-empty last field. split
                        // drops trailing empty strings, so ori[4] would then throw.
                        String[] ori = appFunction[j].split(",");
                        // Pass 0 keeps entries whose city filter contains the first configured
                        // city id as a substring. Pass 1 keeps only entries with no filter.
                        if (i == 0 && ori[3].isEmpty() ||
                                (i == 1 && !ori[3].isEmpty()) ||
                                (i == 0 && !ori[3].contains(Config.cityId.get(0)))) {
                            continue;
                        }

                        Icon icon = Icon.createWithResource(context,
                                context.getResources().getIdentifier(ori[4], "drawable", context.getPackageName()));
                        //啟動 Activity
                        Intent app = getAppFunctionIntent(context, null, ori[2], "");
                        // A shortcut intent must carry an action, or ShortcutInfo.Builder.build()
                        // throws.
                        app.setAction(Intent.ACTION_VIEW);
                        // The function id serves as both shortcut id and rank, so ids in
                        // appFunction must stay unique.
                        shortcutInfos.add(createShortcuts(context, ori[2], Integer.parseInt(ori[2]),
                                Translation.translation(mLanguage, ori[0], ori[1]),
                                Translation.translation(mLanguage, ori[0], ori[1]),
                                icon, app));
                        if(shortcutInfos.size() == 4) break;
                    }
                    if(shortcutInfos.size() == 4) break;
                }
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                // This replaces every existing dynamic shortcut. If an exception occurs first, the
                // previous shortcuts stay in place.
                shortcutManager.setDynamicShortcuts(shortcutInfos);
            }
        }catch(Exception ex){}
    }

    private static ShortcutInfo createShortcuts(Context context,String id, int rank, String shortLabel, String longLabel, Icon icon, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return new ShortcutInfo.Builder(context, id)
                    .setRank(rank)
                    .setShortLabel(shortLabel) //縮短標籤
                    .setLongLabel(longLabel) //非縮短標籤
                    .setIcon(icon) //所需圖片
                    .setIntent(intent)
                    .build();
        }
        // Callers reach this method only inside the N_MR1 check.
        return null;
    }

    /**
     * Without oIntent, a new intent for WidgetByPassActivity is built. A given intent is changed
     * in place and returned.
     */
    public static Intent getAppFunctionIntent(Context ctl, Intent oIntent, String xActivityType,String extraParameter){
        Intent vIntent = null;
        try {
            if(oIntent == null) vIntent = new Intent(ctl, WidgetByPassActivity.class);
            else vIntent = oIntent;
            vIntent.putExtra("WIDGETACTIVITYTYPE", xActivityType);
            // The same function id is stored under both keys, and the empty extra parameter is
            // left out.
            vIntent.putExtra("SHOWAPPFUNCTION",xActivityType);
            if(extraParameter != null && !extraParameter.isEmpty()) {
                vIntent.putExtra("APPEXTRAPARAMETER",extraParameter);
            }
            vIntent.putExtra("Language",mLanguage);
            vIntent.putExtra("ShowWidgetAlert", "0");
            vIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }catch(Exception ex){
        }
        return vIntent;
    }

}
