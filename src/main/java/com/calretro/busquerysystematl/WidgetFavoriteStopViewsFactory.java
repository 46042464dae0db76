package com.calretro.busquerysystematl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calretro.busquerysystematl.recentinfo.FavoriteStop;
import com.calretro.busquerysystematl.recentinfo.RecentFilterNearStopHint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 常用站牌小工具的 RemoteViewsFactory，提供清單的實際資料
 */
public class WidgetFavoriteStopViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Each entry has five comma fields: Chinese name, English name, function code, city filter,
     * and drawable icon name. The city filter is a ^-separated list of city ids, optionally
     * followed by ":" and an extra parameter. An empty filter shows the entry for every city.
     */
    public String [] appFunction = {"常用站牌,Favorite Stop,11,,favorite48",
            "最近一班車,Arrival Bus,12,,busstop2",
            "附近站牌,Nearby Stop,13,,busstop48",
            "路線查詢,Bus Routes,15,,busroute482",
            "站牌地圖,Stop Map,14,,map48",
            "台鐵時刻表,TRA Timetable,16,any^twn^tpe^tao^kee^tch^ksn^tan^hsn^yil^int,train48",
            "高鐵時刻表,THSR Timetable,17,any^twn^tpe^tao^kee^tch^ksn^tan^hsn^yil^int,hsr48",
            "捷運路線,MRT Route,23,any^twn^tpe^tao^kee^tch^ksn^tan^hsn^yil^int:SHOWMRTROUTE:kmr^tam^tmr^dlr^klr^tcr^alr,subway48",
            "公車在哪,Bus Map,19,any^twn^tpe^tao^kee^tch^ksn^tan^hsn^yil^int^mmi^cta^sde^den,busmapicon48",
            "自行車,Bike,18,any^twn^tpe^tao^kee^tch^ksn^tan^hsn^yil^int,bike48",
            "路況,Traffic CCTV,20,any^twn^tpe^tao^kee^tch^ksn^tan^hsn^yil^int^hkb^sin,camera48",
            "航空,Airline Schedule,21,any^twn^tpe^tao^kee^tch^ksn^tan^hsn^yil^int^sin^hkb,airplane48",
            "天氣,Weather,22,cta^mmi^syd^nyc^sde^den^hkb,weathericon48",
            "路線規劃,Direction Plan,24,,departuredestination",
            "附近商店,Nearby Things,25,,store48",
            "桌面捷徑背景,Widget BG,26,,busred48"};
    ArrayList<FavoriteStopInfo> favoriteStopInfos = null;
    private Context context = null;
    ArrayList<String> cityId = new ArrayList<String>();
    private int appWidgetId;
    public WidgetFavoriteStopViewsFactory(Context context, Intent intent)
    {
        //讀取設定
        this.context = context;
        // Runs before the favorites are read, so FavoriteStop has been given the files directory
        // and the first city id first.
        cityId = setFavoriteStopExtraInfoFile(context);
        favoriteStopInfos = readFavoriteStopInfos(null);
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Builds the rows from FavoriteStop's extra-info map. With stopKey null every key is used, and
     * the app function rows are appended at the end. With a set, only those keys are used and no
     * app functions are added. A malformed entry is skipped silently. A failure outside an entry
     * returns whatever was built so far.
     */
    public ArrayList<FavoriteStopInfo> readFavoriteStopInfos(HashSet<String> stopKey)
    {
        ArrayList<FavoriteStopInfo> favoriteStopInfos = new ArrayList<>();
        try
        {
            HashMap<String,String> extraInfo = FavoriteStop.readExtraInfoMap();
            //遍化所有資料
            for(String key : extraInfo.keySet() )
            {
                try
                {
                    if(stopKey != null)
                    {
                        if(!stopKey.contains(key))
                        {
                            continue;
                        }
                    }
                    String value = extraInfo.get(key);
                    if(value == null)
                    {
                        continue;
                    }

                    String [] extraInfoSplit;

                    // Prefix tests are case-insensitive and checked in this order. Any key that
                    // matches none of them must look like "stopId:routeId" with exactly one colon.
                    if(key.toLowerCase().startsWith("stopname"))
                    {

                        extraInfoSplit= value.split("::");
                        if(extraInfoSplit.length != 6)
                        {
                            continue;
                        }
                        String routeName = extraInfoSplit[0];
                        String locationID = extraInfoSplit[1];
                        String lon = extraInfoSplit[2];
                        String lat= extraInfoSplit[3];
                        String fgColor= extraInfoSplit[4];
                        String bgColor= extraInfoSplit[5];

                        String routeID = "STOPNAME" ;
                        String direction;
                        if(WidgetFavoriteStop.mLanguage.toLowerCase().contains("en"))
                        {
                            direction = "Stop";
                        }else
                        {
                            direction = "站牌";
                        }
                        // For a stop-name entry the fields are reused: routeName holds the "Stop"
                        // label, stopName holds the stored name, goBack holds the longitude and
                        // direction holds the latitude. getViewAt and setShortcutIntent parse
                        // goBack and direction back as doubles, longitude first.
                        favoriteStopInfos.add(new FavoriteStopInfo(routeID,locationID,"",direction,routeName,lon,lat,fgColor,bgColor,3,null));
                    }else if (key.toLowerCase().startsWith("tra") || key.toLowerCase().startsWith("thsr"))
                    {
                        extraInfoSplit= value.split("::");
                        if(extraInfoSplit.length != 7)
                        {
                            continue;
                        }
                        String currentKeyInfoArray[] =key.split("\\|");
                        String routeName = extraInfoSplit[0];
                        String direction = Translation.translation(WidgetFavoriteStop.mLanguage,"車次 ","TrainNo ")+extraInfoSplit[3];
                        String goback = extraInfoSplit[1]+"-"+extraInfoSplit[2];
                        String busid = extraInfoSplit[3];
                        String stopname = extraInfoSplit[1]+"-"+extraInfoSplit[2]+" "+extraInfoSplit[4];
                        String locationid = "";
                        String fgColor= extraInfoSplit[5];
                        String bgColor= extraInfoSplit[6];
                        // routeId is the part of the key before the first "|", and the train
                        // number serves as stopId. goBack holds "from-to".
                        String routeID = currentKeyInfoArray[0] ;
                        String stopID = busid;
                        favoriteStopInfos.add(new FavoriteStopInfo(routeID,stopID,locationid,routeName,stopname,goback,direction,fgColor,bgColor,5,null));
                    }
                    else if(key.toLowerCase().startsWith("routename"))
                    {
                        extraInfoSplit= value.split("::");
                        if(extraInfoSplit.length != 6)
                        {
                            continue;
                        }

                        String routeID = extraInfoSplit[0];
                        String routename= extraInfoSplit[1];
                        String goback= extraInfoSplit[2];
                        String direction= extraInfoSplit[3];
                        String fgColor= extraInfoSplit[4];
                        String bgColor= extraInfoSplit[5];

                        // A route-only favorite has an empty stopName, so getViewAt shows its
                        // direction in the stop-name view instead.
                        favoriteStopInfos.add(new FavoriteStopInfo(routeID,"","",routename,"",goback,direction,fgColor,bgColor,1,null));
                    }
                    else
                    {
                        extraInfoSplit= value.split("::");
                        if(extraInfoSplit.length != 7)
                        {
                            continue;
                        }
                        String currentKeyInfoArray[] =key.split(":");
                        if(currentKeyInfoArray.length !=2)
                        {
                            continue;
                        }

                        String routeID = currentKeyInfoArray[1];
                        String stopID = currentKeyInfoArray[0];

                        String locationid = extraInfoSplit[0];
                        String routeName = extraInfoSplit[2];
                        String stopname= extraInfoSplit[1];
                        String goback= extraInfoSplit[3];
                        String direction= extraInfoSplit[4];
                        String fgColor= extraInfoSplit[5];
                        String bgColor= extraInfoSplit[6];
                        favoriteStopInfos.add(new FavoriteStopInfo(routeID,stopID,locationid,routeName,stopname,goback,direction,fgColor,bgColor,0,null));
                    }
                }catch(Exception ex){}
            }

            //若沒有資料塞一筆
            int nSize = favoriteStopInfos.size();
            if(favoriteStopInfos.size()==0)
            {
                String strAppFunction = WidgetFavoriteStop.mLanguage.toLowerCase().contains("en") ?"<<No favorite stop>>":"<<尚無常用站牌>>";
                // The single placeholder row uses type 2 and routeId "EMPTY". getViewAt gives it
                // no click and setShortcutIntent skips it.
                favoriteStopInfos.add(new FavoriteStopInfo("EMPTY","","","",strAppFunction,"","","","",2,null));
            }else
            {
                //排序
                Collections.sort(favoriteStopInfos, new Comparator<FavoriteStopInfo>() {
                    @Override
                    public int compare(FavoriteStopInfo p1, FavoriteStopInfo p2) {
                        return p1.routeName.compareTo(p2.routeName);
                    }
                });
            }

            //是否在常用站牌設定提供APP功能
            if(stopKey == null)
            {
                String [] appFunction = appendAppFunction();
                int appfunctionIndex = 0;
                //APP功能加至最後
                for(int i= 0, nLen = appFunction.length ;i<nLen;i++)
                {
                    String appFunctionInfo = appFunction[i];
                    // String.split drops trailing empty fields, so an entry with an empty icon
                    // field splits into 4 parts and is skipped. Empty fields in the middle, like
                    // the city filter, are kept.
                    String [] appfunctionInfoStrArr = appFunctionInfo.split(",");
                    if(appfunctionInfoStrArr.length !=5)
                    {
                        continue;
                    }
                    String [] appFunctionCityId = appfunctionInfoStrArr[3].split(":");
                    // A code that is not an integer throws here, and the outer catch ends the app
                    // function list at this point.
                    int funcion = Integer.parseInt(appfunctionInfoStrArr[2]);

                    if(!appFunctionCityId[0].isEmpty())
                    {
                        // This is a substring test on the filter before the first colon, matched
                        // against the first configured city id. If no city was read, get(0)
                        // throws, and the outer catch returns the list without the remaining app
                        // functions.
                        if(!appFunctionCityId[0].contains(this.cityId.get(0)))
                        {
                            continue;
                        }
                    }
                    //沒有常用站牌時不加入常用站牌功能
                    if(appfunctionInfoStrArr[0].contains("常用站牌"))
                    {
                        // nSize was taken before the placeholder row was added. The favorite-stop
                        // function is therefore dropped only when no real favorite was read.
                        if(nSize ==0)
                        {
                            continue;
                        }
                    }
                    String strAppFunction =WidgetFavoriteStop.mLanguage.toLowerCase().contains("en")? "App func.":"App功能" ;
                    String strAppFuncationName = WidgetFavoriteStop.mLanguage.toLowerCase().contains("en")? appfunctionInfoStrArr[1]:appfunctionInfoStrArr[0];
                    // Only the first app function row carries the "App func." label. Later rows
                    // get an empty routeName, so getViewAt hides the route view and centers them
                    // with the spacers.
                    if(appfunctionIndex>0)
                    {
                        strAppFunction = "";
                    }
                    String icon = appfunctionInfoStrArr[4];
                    // The function code goes into type, so it shares the range of the entry types
                    // (0 route and stop, 1 route only, 2 empty, 3 stop name, 5 train). In
                    // getViewAt a code of 2 or 3 would be drawn as the empty row or the stop-name
                    // row.
                    FavoriteStopInfo favoriteStopInfo = new FavoriteStopInfo("APPFUNCTION", "", "", strAppFunction, strAppFuncationName, "", "", "#ffffff", "#398AFC",funcion,icon);
                    // The extra parameter is everything after the first colon, later colons
                    // included. For the MRT entry it is
                    // "SHOWMRTROUTE:kmr^tam^tmr^dlr^klr^tcr^alr". Entries with no colon leave
                    // appExtraParameter null.
                    int nStartPos = appfunctionInfoStrArr[3].indexOf(":");
                    if(nStartPos >= 0)
                    {
                        //從冒號後截取至結尾
                        String strExtraParameter = appfunctionInfoStrArr[3];
                        strExtraParameter = strExtraParameter.substring(strExtraParameter.indexOf(":")+1);
                        favoriteStopInfo.setAppExtraParameter(strExtraParameter);
                    }
                    favoriteStopInfos.add(favoriteStopInfo);
                    appfunctionIndex++;
                }
            }
        }
        catch(Exception e)
        {
            //發生錯誤時回傳目前已讀到的資料
        }
        return favoriteStopInfos;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return favoriteStopInfos.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        try
        {
            //小工具上的CellLayout
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.adaptor_favoritestopwidgetpanel);
            // 設定圖片和文字
            FavoriteStopInfo info = favoriteStopInfos.get(position);
            rv.setTextViewText(R.id.tvAdaptorFavoriteStopRouteName, info.routeName);
            try
            {
                // An invalid color string throws. The catch keeps the row, but when fgColor fails,
                // the background color is not applied either.
                rv.setTextColor(R.id.tvAdaptorFavoriteStopRouteName, Color.parseColor(info.fgColor));
                rv.setInt(R.id.tvAdaptorFavoriteStopRouteName, "setBackgroundColor", Color.parseColor(info.bgColor));
            }catch(Exception ex){}
            rv.setTextViewText(R.id.tvAdaptorFavoriteStopStopName, info.stopName);
            rv.setTextViewText(R.id.tvAdaptorFavoriteStopDestination, info.direction);
            // Every view is reset to its default here, because the branches below only hide views
            // or change the drawable.
            rv.setViewVisibility(R.id.tvAdaptorFavoriteStopRouteName, View.VISIBLE);
            rv.setViewVisibility(R.id.tvAdaptorFavoriteStopDestination, View.VISIBLE);
            rv.setViewVisibility(R.id.tvAdaptorFavoriteStopStopName, View.VISIBLE);
            rv.setViewVisibility(R.id.llAdaptorFavoriteStopTopSpacing, View.GONE);
            rv.setViewVisibility(R.id.llAdaptorFavoriteStopBottomSpacing, View.GONE);
            rv.setTextViewCompoundDrawables(R.id.tvAdaptorFavoriteStopStopName,0,0,0,0);
            if(info.type == 3) //stopname
            {
                rv.setViewVisibility(R.id.tvAdaptorFavoriteStopDestination, View.GONE);
            }
            else if(info.type == 2) // empty
            {
                rv.setViewVisibility(R.id.tvAdaptorFavoriteStopDestination, View.GONE);
                rv.setViewVisibility(R.id.tvAdaptorFavoriteStopRouteName, View.GONE);
            }else if(info.stopName.isEmpty()) // nostop
            {
                rv.setTextViewText(R.id.tvAdaptorFavoriteStopStopName, info.direction);
                rv.setViewVisibility(R.id.tvAdaptorFavoriteStopDestination, View.GONE);
            }else if(info.routeId.equals("APPFUNCTION")) //appfunction
            {
                rv.setViewVisibility(R.id.tvAdaptorFavoriteStopDestination, View.GONE);
                try
                {
                    if(info.icon != null && !info.icon.isEmpty() && !info.icon.equals("null"))
                    {
                        // An unknown icon name resolves to 0, which leaves the stop-name text
                        // without a drawable.
                        Integer iconId = context.getResources().getIdentifier(info.icon, "drawable", context.getPackageName());
                        if(iconId !=null)
                        {
                            rv.setTextViewCompoundDrawables(R.id.tvAdaptorFavoriteStopStopName, iconId ,0, 0, 0);//將圖片放在TextView的左邊
                        }
                    }
                    //如果APP功能沒有RouteName就置中
                    if(info.routeName.isEmpty())
                    {
                        rv.setViewVisibility(R.id.tvAdaptorFavoriteStopRouteName, View.GONE);
                        rv.setViewVisibility(R.id.llAdaptorFavoriteStopTopSpacing, View.VISIBLE);
                        rv.setViewVisibility(R.id.llAdaptorFavoriteStopBottomSpacing, View.VISIBLE);
                    }
                }catch(Exception ex){}
            }

            //以下為點面板上的控制符如圖片或文字
            if(info.routeId.startsWith("TRA") || info.routeId.startsWith("THSR"))
            {
                //train
                String trainKey = info.routeId+"@"+ WidgetFavoriteStop.mLanguage+"@"+info.goBack.split("-")[0]+"@"+info.goBack.split("-")[1]+"@"+info.stopId;
                final Intent fillInIntent = new Intent();
                rv.setOnClickFillInIntent(R .id.panelroot, WidgetFavoriteStopService.getTrainIntent(context, fillInIntent, trainKey));
            }
            else if(info.routeId.startsWith("STOPNAME"))
            {
                //nearby stopname
                final Intent fillInIntent = new Intent();
                rv.setOnClickFillInIntent(R.id.panelroot, WidgetFavoriteStopService.getShowOneStopIntent(context, info.stopName,
                        Double.parseDouble(info.goBack), Double.parseDouble(info.direction), null, fillInIntent));
            }else if(info.routeId.equals("APPFUNCTION"))
            {
                //APPFUNCTION
                final Intent fillInIntent = new Intent();
                rv.setOnClickFillInIntent(R .id.panelroot, WidgetFavoriteStopService.getAppFunctionIntent(context, fillInIntent,
                        ""+info.type, info.appExtraParameter));
            }else if(info.routeId.equals("EMPTY"))
            {
                //EMPTY
            }else
            {
                //normal route
                final Intent fillInIntent = new Intent();
                rv.setOnClickFillInIntent(R .id.panelroot, WidgetFavoriteStopService.getRouteStopIntent(context, WidgetFavoriteStop.mLanguage,
                        info.routeId, info.goBack, info.stopId, info.stopLocationId, "1", fillInIntent));
            }

            return rv;
        }catch(Exception ex)
        {
            // Any exception, such as a stop-name coordinate that does not parse, yields null for
            // this row.
            return null;
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Favorites and app functions are reread on every refresh. The city list is read only
        // once, in the constructor.
        favoriteStopInfos = readFavoriteStopInfos(null);
    }


    /**
     * One widget row. The meaning of routeName, stopName, goBack and direction depends on type;
     * see readFavoriteStopInfos.
     */
    class FavoriteStopInfo
    {
        String routeId ;
        String stopId;
        String stopLocationId ;
        String routeName;
        String stopName;
        String goBack;
        String direction;
        String fgColor;
        String bgColor;
        int type;
        String icon;
        String appExtraParameter; //APPFUNCTION
        public FavoriteStopInfo(String routeId,
                                String stopId,
                                String stopLocationId ,
                                String routeName,
                                String stopName,
                                String goBack,
                                String direction,
                                String fgColor,
                                String bgColor,
                                int type,
                                String icon) {
            this.routeId = routeId;
            this.stopId = stopId;
            this.stopLocationId = stopLocationId;
            this.routeName = routeName;
            this.stopName = stopName;
            this.goBack = goBack;
            this.direction = direction;
            this.fgColor = fgColor;
            this.bgColor = bgColor;
            this.type = type;
            this.icon = icon;
            this.appExtraParameter = null;
        }

        public void setAppExtraParameter(String appExtraParameter) {
            this.appExtraParameter = appExtraParameter;
        }
    }


    /**
     * Reads the raw resource named by R.string.config_file. The fifth line, counting empty lines,
     * is split on spaces into city ids, and the first id is handed to FavoriteStop. If that line
     * is empty or missing, the list stays empty, get(0) throws, and an empty list is returned.
     */
    public static ArrayList<String> setFavoriteStopExtraInfoFile(Context context)
    {
        ArrayList<String> stringArray = new ArrayList<>();
        try{
            String strIdFilename = context.getResources().getString(R.string.config_file);
            int FilenameID = context.getResources().getIdentifier(strIdFilename, "raw",context.getPackageName());
            InputStream inputStream =context.getResources().openRawResource(FilenameID);
            if(inputStream ==null)
            {
                return stringArray;
            }
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            int nRow = 0;
            while (( line = bufferedReader.readLine()) != null) {
                if(line ==null || line.isEmpty() )
                {

                }else
                {
                    if(nRow ==4)
                    {
                        String []cityname = line.split(" ");
                        stringArray = new ArrayList<String>(Arrays.asList(cityname));
                        break;
                    }
                }
                nRow++;
            }
            bufferedReader.close();
            inputStream.close();
            FavoriteStop.setFavoriteStopExtraInfoFile(context.getFilesDir().getAbsolutePath(),stringArray.get(0));
        }catch(Exception ex){ }
        return stringArray;
    }

    public void setShortcutIntent(RemoteViews rv,int nType ,int showType )
    {
        try
        {
        //1.重設所有燈號
            int [] resIds = {R.id.widgetLight1,R.id.widgetLight4,R.id.widgetLight2,R.id.widgetLight3};
            int [] enabled = {1,1,0,0};
            for(int i=0;i<resIds.length;i++)
            {
                if(enabled[i] == 0)
                {
                    rv.setViewVisibility(resIds[i], View.INVISIBLE);
                }else
                {
                    rv.setViewVisibility(resIds[i], View.VISIBLE);
                }
                rv.setTextViewText(resIds[i], "");
                if(showType ==1) {
                    rv.setInt(resIds[i], "setBackgroundResource", R.drawable.circlebackgroundwhitelightstroke);
                }else
                {
                    rv.setInt(resIds[i], "setBackgroundResource", R.drawable.circlebackgroundwhitelight);
                }
            }

            HashSet<String> stopKey = FavoriteStop.readShortCut();
            // Only shortcut keys are read, so no app function rows are included. If none match,
            // the list holds only the EMPTY placeholder.
            ArrayList<FavoriteStopInfo> favoriteStopInfos = readFavoriteStopInfos(stopKey);

            // With nType 1 and no shortcuts, every slot is hidden. nType 2 forces all four
            // visible.
            if(stopKey.size() ==0 && nType == 1)
            {
               //不啟用所有燈號
                for(int i=0;i<resIds.length;i++)
                {
                    rv.setViewVisibility(resIds[i], View.INVISIBLE);
                }
            }else
            {
                if(nType == 2) //強置顯示4顆燈
                {
                    for(int i=0;i<resIds.length;i++)
                    {
                        rv.setViewVisibility(resIds[i],  View.VISIBLE);
                    }
                }

                int lightIndex = 0;
                // Only the first four rows are considered. A skipped EMPTY row does not use up a
                // slot.
                for(int i=0 ;i< favoriteStopInfos.size() && i<4;i++){
                    FavoriteStopInfo info = favoriteStopInfos.get(i);
                    String title = "";
                    Intent itent;

                    if(info.routeId.startsWith("TRA") || info.routeId.startsWith("THSR"))
                    {
                        //train
                        title = info.routeName+"\n"+info.stopId;

                        String trainKey = info.routeId+"@"+ WidgetFavoriteStop.mLanguage+"@"+info.goBack.split("-")[0]+"@"+info.goBack.split("-")[1]+"@"+info.stopId;
                        final Intent trainIntent = new Intent();
                        itent = WidgetFavoriteStopService.getTrainIntent(context, trainIntent, trainKey);
                    }
                    else if(info.routeId.startsWith("STOPNAME"))
                    {
                        //nearby stopname
                        title = info.stopName;
                        itent = WidgetFavoriteStopService.getShowOneStopIntent(context, info.stopName,
                                Double.parseDouble(info.goBack), Double.parseDouble(info.direction), null, null);
                    }
                    else if(info.routeId.equals("EMPTY"))
                    {
                        continue;
                    }else
                    {
                        //normal route
                        title = info.routeName;
                        if(!info.stopName.isEmpty())
                            title = title +"\n"+info.stopName;

                        itent = WidgetFavoriteStopService.getRouteStopIntent(context, WidgetFavoriteStop.mLanguage,
                                info.routeId, info.goBack, info.stopId, info.stopLocationId, "1", null);
                    }
                    //4.設定小工具按鈕
                    rv.setTextViewText(resIds[lightIndex],title);
                    rv.setViewVisibility(resIds[lightIndex], View.VISIBLE);
                    // Each slot gets its own request code, 9999 to 10002. PendingIntents whose
                    // intents differ only in extras count as the same, so a shared code would make
                    // FLAG_UPDATE_CURRENT overwrite one slot's target with another's.
                    PendingIntent pending = PendingIntent.getActivity(context,9999+lightIndex, itent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    rv.setOnClickPendingIntent(resIds[lightIndex],pending);

                    //5.Light Index ++;
                    lightIndex++;
                }
                // When three or four slots are filled, the rest are shown empty. With fewer, slots
                // 3 and 4 keep their earlier visibility.
                if(lightIndex >=3)
                {
                    for(int j=lightIndex;j<4;j++)//lightIndex為目前有資料亮的燈號+1
                    {
                        rv.setViewVisibility(resIds[j], View.VISIBLE);
                    }
                }
             }
        }catch(Exception ex)
            {}
    }

    /**
     * Applies the rules stored under recent mode 70 to the built-in list. Rules are separated by
     * "::", and each rule is "DEL^^codes" or "UPDATE^^full five-field entry". Any exception
     * discards all rules and returns the built-in array.
     */
    public String [] appendAppFunction()
    {
        try
        {
            String mode = RecentFilterNearStopHint.readRecentMode(70);
            if(mode == null || mode.isEmpty())
            {
                return appFunction;
            }
            String strRecentMode [] = mode.split("::");
            if(strRecentMode.length == 0)
            {
                return appFunction;
            }
            //set app function
            ArrayList<String> appFunctionInfoList = new ArrayList<String>();
            for(int i = 0; i< appFunction.length ;i++)
            {
                appFunctionInfoList.add(appFunction[i]);
            }

            for(int i=0;i <strRecentMode.length;i++)
            {
                //模式:原始功能資訊 or 修改功能資訊
                String strModInfo [] = strRecentMode[i].split("\\^\\^");
                if(strModInfo.length !=2)
                {
                    continue;
                }
                //刪除模式:剖析要刪除的項目
                if(strModInfo[0].equals("DEL"))
                {
                    //檢查APP功能中是否有與規則相符
                    for(int m=0;m< appFunctionInfoList.size();m++)
                    {
                        String strAppFunctionInfo[] = appFunctionInfoList.get(m).split(",");
                        String strCurAppFunctionInfoKey = strAppFunctionInfo[2];
                        // The code has to appear with a comma on both sides, so a DEL payload must
                        // start and end with a comma. For example ",14,21," removes Stop Map and
                        // Airline Schedule.
                        if(strModInfo[1].contains(","+strCurAppFunctionInfoKey+","))
                        {
                            appFunctionInfoList.remove(m);
                            // Steps back after a removal, so the entry that shifted into index m
                            // is still checked.
                            m--;
                        }
                    }
                }else if(strModInfo[0].equals("UPDATE"))
                {
                    String strAppFunctionInfo[] = strModInfo[1].split(",");
                    if(strAppFunctionInfo.length !=5)
                    {
                        continue;
                    }
                    String strCurAppFunctionInfoKey = strAppFunctionInfo[2];

                    boolean blnExists = false;
                    for(int m=0;m< appFunctionInfoList.size();m++)
                    {
                        String strAppFunctionInfoOriginal [] = appFunctionInfoList.get(m).split(",");
                        if(strCurAppFunctionInfoKey.equals(strAppFunctionInfoOriginal[2]))
                        {
                            //替換
                            appFunctionInfoList.set(m,strModInfo[1]);
                            blnExists = true;
                            break;
                        }
                    }
                    if(blnExists ==false) //沒找到新增
                    {
                        appFunctionInfoList.add(strModInfo[1]);
                    }
                }
            }

            //轉回陣列
            String [] appFunctionList = new String[appFunctionInfoList.size()];
            for(int i =0;i< appFunctionInfoList.size();i++)
            {
                appFunctionList[i] = appFunctionInfoList.get(i);
            }
            return appFunctionList;
        }catch(Exception ex)
        {
            return appFunction;
        }
    }
}
