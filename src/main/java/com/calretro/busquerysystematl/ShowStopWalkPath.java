package com.calretro.busquerysystematl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.Toast;

import com.calretro.busquery.googledirection.QueryDirection;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquerysystematl.adaptor.AdaptorDirection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Fetches a walking route between two points in the background, then opens BasicMapDemoActivity
 * with markers and the path line.
 */
public class ShowStopWalkPath {

   public String mLanguage;
   public boolean bReverseFocus;
   public String mStopName;
   public ProgressDialog barProgressDialog;
   public Context mContext;
   public Activity mActivity;
   public ArrayList<Double> mPolyLineWalkPath = null;
   public double mLat;
   public double mLog;
   public double mLat2;
   public double mLog2;
   public String mOriginal = null;


   /**
    * Same as the full overload with reverseFocus false, so the origin is listed first.
    */
   public void processWalkPath(Context context, Activity activity, String stopName, double lat, double log, double lat2, double log2, String language) {
      processWalkPath(context, activity, stopName, lat, log, lat2, log2, language, false);
   }

   public void setOriginal(String original) {
      mOriginal = original;
   }

   /**
    * Parameters are kept in fields because the background task and the map display read them
    * later. The list order lat, log, lat2, log2 matches pos.get(0..3) in doInBackground.
    */
   public void processWalkPath(Context context, Activity activity, String stopName, double lat, double log, double lat2, double log2, String language, boolean reverseFocus) {
      ProcessWalkTask task = new ProcessWalkTask();
      ArrayList<Double> arg = new ArrayList<Double>();

      mContext = context;
      mActivity = activity;
      mStopName = stopName;
      mLanguage = language;
      bReverseFocus = reverseFocus;

      mLat = lat;
      mLog = log;
      mLat2 = lat2;
      mLog2 = log2;
      arg.add(lat);
      arg.add(log);
      arg.add(lat2);
      arg.add(log2);

      task.execute(arg);
   }

   public void showStopWalkPathOnMap(Context context, AdaptorDirection.DirectionItemInfo item) {

      if (null != item) {
         ArrayList<LatLng> points = item.stepLocations;
         double[] lines = item.polyLine;
         ArrayList<String> stepSTypes = item.stepTypes;
         ArrayList<String> stepRoutes = item.stepRoutes;
         int index = 0;
         // Points are read in pairs, one pair per step, plus one end entry; e.g. 6 points give 3
         // steps and count 4.
         int count = points.size() / 2 + 1;

         // With fewer than two points there is no step to show, so no map is opened.
         if (count <= 1) {
            return;
         }
         //add 1 end icon
         int[] types = new int[count];
         // Bounded by both lists, so a shorter stepTypes list stops the loop early.
         for (index = 0; index < stepSTypes.size() && index < (count - 1); index++) {
            String title = stepSTypes.get(index);

            if (title.equals("WALK")) {
               types[index] = R.layout.map_icon_walk;
            }
            else if (title.equals("SUBWAY")) {
               types[index] = R.layout.map_icon_metro;
            }
            else if (title.equals("TRAIN")) {
               types[index] = R.layout.map_icon_train;
            }
            else if (title.equals("FERRY")) {
               types[index] = R.layout.map_icon_ferry;
            }
            else if (title.equals("BUS")) {
               types[index] = R.layout.map_icon_bus;
            }
            else {
               types[index] = R.layout.map_icon_final;
            }
         }

         // index is where the loop stopped, so the end icon goes right after the last step icon.
         types[index] = R.layout.map_icon_final;
         //add 1 end location
         String[] stopsNames = new String[count];
         double[] stops_lat = new double[count];
         double[] stops_log = new double[count];

         // stepSTypes and stepRoutes are read for every pair, so both need at least
         // points.size()/2 entries.
         for (index = 0; index < (points.size() / 2); index++) {
            String title = stepSTypes.get(index);

            if (index == 0) {
               stopsNames[index] = "[1] " + Translation.translation("目前位置");
            }
            else if (title.equals("WALK") == false) {
               stopsNames[index] = "[" + (index + 1) + "] "  + Translation.translation("搭") + stepRoutes.get(index);
            }
            else{
               stopsNames[index] = "[" + (index + 1) + "] " + stepRoutes.get(index);
            }
            stops_lat[index] = points.get(index * 2).latitude;
            stops_log[index] = points.get(index * 2).longitude;
         }

         //end location
         stopsNames[index] = "[" + (index + 1) + "] " + mStopName;
         // The end marker uses the second point of the last pair; e.g. 6 points: index 3, point 5.
         stops_lat[index] = points.get((index * 2) - 1).latitude;
         stops_log[index] = points.get((index * 2) - 1).longitude;

         // A path from the fallback provider replaces the route's own polyline.
         if (mPolyLineWalkPath != null){
            lines = new double[mPolyLineWalkPath.size()];
            for (int n =0; n < mPolyLineWalkPath.size(); n++){
               lines[n] = mPolyLineWalkPath.get(n);
            }
         }

         Intent intent = new Intent(context, BasicMapDemoActivity.class);

         intent.putExtra("Title", mStopName + " " + Translation.translation("站牌位置步行路線"));
         intent.putExtra("StopName", stopsNames);
         intent.putExtra("Lagitude", stops_lat);
         intent.putExtra("Logitude", stops_log);
         intent.putExtra("FocusLagitude", stops_lat[0]);
         intent.putExtra("FocusLogitude", stops_log[0]);
         intent.putExtra("PolyLine", lines);
         intent.putExtra("PolyLineTypes", types);

         intent.putExtra("DetailMarker", true);
         intent.putExtra("ShowLine", true);
         context.startActivity(intent);
      }
      else {
         // With no parsed route, only the origin and the stop are shown.
         String[] stopsNames = new String[2];
         double[] stops_lat = new double[2];
         double[] stops_log = new double[2];
         String strFrom = Translation.translation("目前位置");

          if (mOriginal != null){
             strFrom = mOriginal;
          }

         // Swaps the listing order so the stop comes first; each name keeps its own coordinates.
         if (bReverseFocus) {
            stopsNames[1] = "[2] " + strFrom;
            stops_lat[1] = mLat;
            stops_log[1] = mLog;
            stopsNames[0] = "[1] " + mStopName;
            stops_lat[0] = mLat2;
            stops_log[0] = mLog2;
         }
         else {
            stopsNames[0] = "[1] " + strFrom;
            stops_lat[0] = mLat;
            stops_log[0] = mLog;
            stopsNames[1] = "[2] " + mStopName;
            stops_lat[1] = mLat2;
            stops_log[1] = mLog2;
         }

         // Without a fallback path there is nothing to draw, so the user gets a busy message and
         // no map opens.
         if (mPolyLineWalkPath == null){
            Toast toast = ToastCompat.makeText(mContext, Translation.translation(mLanguage, "主機忙碌,請稍後再試一次", "Server is busy. Please try again later."), Toast.LENGTH_LONG);
            toast.show();
            return;
         }

         Intent intent = new Intent(context, BasicMapDemoActivity.class);

         if (mPolyLineWalkPath != null){
            // The first two values are distance in meters and walking time in minutes, and the
            // rest is the line. E.g. size 6 gives 4 line values. A size of 2 or less opens the map
            // without a line.
            if (mPolyLineWalkPath.size() > 2) {
               double[] lines = new double[mPolyLineWalkPath.size() - 2];
               int[] types = new int[mPolyLineWalkPath.size() - 2];

               for (int n=2; n < mPolyLineWalkPath.size(); n++){
                  lines[n - 2] = mPolyLineWalkPath.get(n);
                  types[n - 2] = R.layout.map_icon_final;
               }
               intent.putExtra("ExtraMsg", String.format("距離:%.0f 公尺\n步行時間:%.0f分鐘", mPolyLineWalkPath.get(0), mPolyLineWalkPath.get(1)));
               intent.putExtra("PolyLine", lines);
               intent.putExtra("PolyLineTypes", types);
               intent.putExtra("DetailMarker", true);
               intent.putExtra("ShowLine", true);
               intent.putExtra("ShowLineWidth", 10);
               intent.putExtra("ShowLineColor", "#ff5733");
               intent.putExtra("ShowMarkerColor", "#0000ff");
            }
         }

         intent.putExtra("Title", mStopName + " " + Translation.translation(mLanguage, "步行路線", "Walk Path"));
         intent.putExtra("StopName", stopsNames);
         intent.putExtra("Lagitude", stops_lat);
         intent.putExtra("Logitude", stops_log);
         intent.putExtra("KeepSnippet", true);
         intent.putExtra("DetailMarker", true);
         intent.putExtra("LocationIcon", true);
         intent.putExtra("fontsize", "18");

         context.startActivity(intent);

      }



   }

   private class ProcessWalkTask extends AsyncTask<ArrayList<Double>, Void, String> {

      @Override
      protected void onPreExecute() {
         barProgressDialog = ProgressDialog.show(mContext, null, null, true);
         barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
         barProgressDialog.setContentView(R.layout.progress_bar);

      }

      @Override
      protected String doInBackground(ArrayList<Double>... args){
         ArrayList<Double> pos = args[0];
         QueryDirection query = new QueryDirection(mLanguage);

         query.queryDirectionRouteInfo(pos.get(0), pos.get(1), pos.get(2), pos.get(3), "walking", false);
         String jsonData = query.toString();

         // Cleared before each query so a path from an earlier call is never reused.
         mPolyLineWalkPath = null;

         // Only an empty response counts as a failure. A null response skips the fallback.
         if ( (jsonData != null) && jsonData.isEmpty()) {
            //google direction service is failed. try another provider.
            if (Config.enableMapQuest) {
               String language = null;

               // mLanguage must be non-null here. Any language not containing "tw" passes null.
               if (mLanguage.toLowerCase().contains("tw")) {
                  language = "zh_TW";
               }

               ArrayList<Double> routePath = PrepareDataFacade.downloadRoutePath(language, pos.get(0), pos.get(1), pos.get(2), pos.get(3));

               // An empty list is treated the same as no path.
               if ((routePath != null) && (routePath.size() > 0)) {
                  mPolyLineWalkPath = routePath;
               }
            }
         }
         // The direction JSON is returned even when the fallback path was set, and onPostExecute
         // parses it.
         return jsonData;
      }

      @Override
      protected void onPostExecute(String response) {

         // Errors while dismissing are ignored so the result is still shown.
         try {
            if (barProgressDialog != null && barProgressDialog.isShowing()) {
               barProgressDialog.dismiss();
            }
         }
         catch (Exception e) {

         }
         //parse json and show result

         AdaptorDirection adaptor = new AdaptorDirection(mContext, mActivity, response, mLanguage);

         // Only the first route is displayed. No routes falls through to the two-marker view.
         if (adaptor.getCount() > 0) {

            AdaptorDirection.DirectionItemInfo item = (AdaptorDirection.DirectionItemInfo)adaptor.getItem(0);
            showStopWalkPathOnMap(mContext, item);
         }
         else {
            showStopWalkPathOnMap(mContext, null);
         }

      }
   }
}
