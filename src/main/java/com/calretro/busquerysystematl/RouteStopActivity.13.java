package com.calretro.busquerysystematl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataFacade;
import com.calretro.busquerysystematl.adaptor.AdaptorBusStop;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimerTask;

import org.json.JSONArray;

public class RouteStopActivity extends FragmentActivity{
	
    public Context mContext = null;
    public double lag;
    public double log;

    public ArrayList<StopInfo> stopInfoList = null;
    /*****************************************/
    //Handle refresh stop info
    public Handler refreshHandler;
    public Handler refreshUpdateAdapterHandler;
    public Handler refreshUpdateLastDepartHandler;
    public Handler refreshMsgHandler;
    /*****************************************/

    int mGoBack = 0;
    public String mRouteName;
    public String mRouteId;
    String mLanguage;
    /*****************************************/

    AdaptorBusStop adapterNotHorizontal = null;

    ProgressDialog barProgressDialog;

    HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<String, HashSet<String>>();
    private String mStopId = null; //in order to redraw the blink stop

    public String mStrEstimatedDepart = null;
    public HashMap<String, String> hasArrivalTime = null;

    public JSONArray mjArrRouteSchedule = null;

    public boolean bShowHorizontal = true;

    HashMap<String, Integer> mStopIdArrivalTime = new HashMap<String, Integer>();
    HashMap<String, String> mTripIdVehicle = new HashMap<String, String>();

    //Save route website url
    String mRouteUrlLink = "";

    //Save route fare secton info
    public HashMap<String, HashMap<Integer, String> > mFareSection = null;

    boolean mNYCStopIdArrivalTimeDownloaded = false;
    HashMap<String, HashMap<String, Integer>> mTripIdStopIdArrivalTime = null;


    private class DownLoadBusRouteMapTask extends AsyncTask<Void, Void, String> {
        String mRouteId;

        @Override
        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(RouteStopActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        public DownLoadBusRouteMapTask(String routeId) {
            mRouteId = routeId;
        }
        @Override
        protected String doInBackground(Void... params) {

            if (mRouteId != null && mRouteId.startsWith("cta") && !mRouteId.startsWith("ctaL")) {
                return PrepareDataFacade.dec(1) + "www.transitchicago.com/bus/" + mRouteId.substring(3) + "/";
            }

            if (mRouteId.startsWith("hk")) {
                if (mRouteId.startsWith("hkbK")) {
                    RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
                    if (rInfo != null) {
                        return PrepareDataFacade.dec(1) + "search.kmb.hk/KMBWebSite/?action=routesearch&route=" + rInfo.name + "&lang=zh-hk";
                    }
                } else if (mRouteId.startsWith("hkm")) {
                    RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
                    if (rInfo != null) {
                        return PrepareDataFacade.dec(1) + "www.mtr.com.hk/ch/customer/services/searchBusRouteDetails.php?routeID=" + rInfo.name;
                    }
                } else if (mRouteId.startsWith("hkl")) {
                    String strMRTurlLink = PrepareDataFacade.dec(1) + "www.mtr.com.hk/ch/customer/services/routemap_index.html";
                    if (mLanguage.toLowerCase().contains("en")) {
                        strMRTurlLink = PrepareDataFacade.dec(1) + "www.mtr.com.hk/en/customer/services/routemap_index.html";
                    }
                    return strMRTurlLink;
                } else if (mRouteId.startsWith("hkr")) {
                    String strMRTurlLink = PrepareDataFacade.dec(1) + "www.mtr.com.hk/ch/customer/services/system_map.html";
                    if (mLanguage.toLowerCase().contains("en")) {
                        strMRTurlLink = PrepareDataFacade.dec(1) + "www.mtr.com.hk/en/customer/services/system_map.html";
                    }
                    return strMRTurlLink;
                }
                return mRouteUrlLink;
            }

            String strMapUrl = PrepareDataFacade.downloadRouteMapUrl(mRouteId);
            if (strMapUrl == null || strMapUrl.isEmpty()) {
                strMapUrl = BusRouteMap.getUrl(mRouteId, mRouteName);
            }
            return strMapUrl;
        }

        @Override
        protected void onPostExecute(String strUrl) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch (Exception ex) {}

            if (strUrl != null && !strUrl.isEmpty()) {
                try {
                    if (mRouteId.startsWith("htp")) {
                        try {
                            String encodedPDF;
                            encodedPDF = URLEncoder.encode(strUrl);
                            String strPDFUrl = PrepareDataFacade.dec(1) + "docs.google.com/gview?embedded=true&url=" + encodedPDF;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strPDFUrl));// 创建Intent，使用 ACTION_VIEW 动作，与URI
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));// 创建Intent，使用 ACTION_VIEW 动作，与URI
                        startActivity(intent);
                    }
                } catch (Exception ex) {}
            } else {
                ToastCompat.makeText(mContext, Translation.translation("查無路線圖"), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private class DownloadBusLocationInfo extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {
        String mRouteId;
        StopInfo mStopInfo;

        public DownloadBusLocationInfo(String routeId, StopInfo stopinfo) {
            mRouteId = routeId;
            mStopInfo = stopinfo;
        }
        @Override
        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(RouteStopActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }

        @Override
        protected ArrayList<BusLocationInfo> doInBackground(Void... params) {
            try {
                ArrayList<BusLocationInfo> busLocationInfoList = PrepareDataFacade.getBusLocation(mRouteId);
                if (busLocationInfoList == null) {
                    busLocationInfoList = new ArrayList<BusLocationInfo>();
                }

                return busLocationInfoList;
            } catch (Exception ex) {
                return new ArrayList<BusLocationInfo>();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<BusLocationInfo> busLocationInfoList) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch(Exception ex) {}

            if (mStopInfo == null)
                clickMap(mContext, stopInfoList, mLanguage, mRouteId, mGoBack, lag, log, busLocationInfoList, mStopId);
            else
                clickMap(mContext, stopInfoList, mLanguage, mRouteId, Integer.parseInt(mStopInfo.goBack), mStopInfo.lat(), mStopInfo.log(), busLocationInfoList, mStopInfo.stopId);
        }
    }

    private class ProcessBusEstimateDepartTimeTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            return getEstimatedDepartInfo(mRouteId);
        }

        @Override
        protected void onPostExecute(String estimatedDepartInfo) {
            mStrEstimatedDepart = estimatedDepartInfo;
            updateLastDepartInfo();
        }
    }

    private class ProcessBusNearStopTask extends AsyncTask<Void, Void, HashMap<String, HashSet<String>>> {
        public String mRouteId;

        public ProcessBusNearStopTask(String routeId) {
            mRouteId = routeId;
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected HashMap<String, HashSet<String>> doInBackground(Void... params) {
            return getBusNearStopInfo();
        }

        @Override
        protected void onPostExecute(HashMap<String, HashSet<String>> busNearStopInfo) {
            if (mRouteId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 4 ||
                    DownloadEstimateTime.downloadSourceTypeTao == 5) ) {
                ProcessNextBusTimeTask task = new ProcessNextBusTimeTask(mRouteId);
                task.execute();
            }
            mBusNearStopInfo = busNearStopInfo;
            try {
                if (needRefreshPlateNumEstimateTime(mRouteId) && mjArrRouteSchedule != null && mBusNearStopInfo != null && mBusNearStopInfo.size() > 0) {
                    PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, mBusNearStopInfo);
                }
            } catch (Exception ex) {}
            updateCarPosition();
        }
    }

    private class ProcessNextBusTimeTask extends AsyncTask<Void, Void, String> {
        public String mRouteId;

        public ProcessNextBusTimeTask(String routeId) {
            mRouteId = routeId;
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            PrepareDataFacade.getNextBusTime(mRouteId, false);
            return "";
        }

        @Override
        protected void onPostExecute(String nextBusTime) {
            updateCarPosition();
        }
    }

    private class ProcessFareSectionTask extends AsyncTask<Void, Void, HashMap<String, HashMap<Integer, String> >> {
        @Override
        protected HashMap<String, HashMap<Integer, String> > doInBackground(Void... params) {
            HashMap<String, HashMap<Integer, String> > fareSection = null;
            try {
                if (mFareSection != null)
                    return mFareSection;

                if (mRouteId.startsWith("hk") && 
                        !mRouteId.startsWith("hkr") && 
                        !mRouteId.startsWith("hkl")) {
                    fareSection = BusQueryFacade.getFareSection(mRouteId);
                }
            } catch (Exception ex) {
                return null;
            }
            return fareSection;
        }

        @Override
        protected void onPostExecute(HashMap<String, HashMap<Integer, String> > fareSection) {
            try {
                mFareSection = fareSection;
                if (mFareSection != null && adapterNotHorizontal != null) {
                    adapterNotHorizontal.updateFareSection(mFareSection);
                    adapterNotHorizontal.notifyDataSetChanged();
                }
            } catch (Exception ex) {}
        }
    }

    public class timerRefresh extends TimerTask {
        @Override
        public void run() {
            try {
                refreshHandler.obtainMessage(1).sendToTarget();
            }catch (Exception e)
            {}
        }
    }

    public class timerUpdateMsg extends TimerTask {
        @Override
        public void run() {
            refreshMsgHandler.obtainMessage(1).sendToTarget();
        }
    }

    public class timerDownloadCarPos extends TimerTask {

        @Override
        public void run() {
            try {
                HashMap<String, HashSet<String>> busNearStopInfo = getBusNearStopInfo();
                boolean isSame = false;
                if (mBusNearStopInfo != null && busNearStopInfo != null && 
                        mBusNearStopInfo.toString().equals(busNearStopInfo.toString()))
                    isSame = true;

                if (!isSame) {
                    mBusNearStopInfo = busNearStopInfo;
                    refreshUpdateAdapterHandler.obtainMessage(1).sendToTarget();
                }
            } catch (Exception e)
            {}
        }
    }

    public class timerDownloadLastDepart   extends TimerTask {
        @Override
        public void run() {

            try {
                // Only the vertical list shows the estimated depart info
                if (bShowHorizontal || adapterNotHorizontal == null)
                    return ;

                if (!adapterNotHorizontal.hasEstimatedDepartInfo())
                    return ;

                String strEstimatedDepart = getEstimatedDepartInfo(mRouteId);
                boolean isSame = false;
                if (strEstimatedDepart != null && mStrEstimatedDepart != null && 
                        strEstimatedDepart.equals(mStrEstimatedDepart)) 
                    isSame = true;

                if (!isSame) {
                    mStrEstimatedDepart = strEstimatedDepart;
                    refreshUpdateLastDepartHandler.obtainMessage(1).sendToTarget();
                }
            } catch(Exception ex) {}
        }
    }

    private class WaitingForFrequencyScheduleReady extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(mContext, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            barProgressDialog.setContentView(R.layout.progress_bar);
        }
        @Override
        protected String doInBackground(Void... params) {
            // Wait up to 15 * 200 ms for the arrival times to be loaded
            try {
                int count = 0;
                while (true) {
                    if (hasArrivalTime != null) {
                        return "";
                    }
                    Thread.sleep(200);
                    count += 1;
                    if (count >= 15)
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing()) {
                    barProgressDialog.dismiss();
                }
            } catch(Exception ex) {}

            showRouteScheduleDialog();
        }
    }

    public class RouteFareBuffer {
        public RouteFareBuffer(String goBackB, int startB, int endB) {
            start = startB;
            end = endB;  
            goBack = goBackB;
        }
        public int start;
        public int end;
        public String goBack;
    }

    private class DownloadNYCStopIdArrivalTimeTask extends AsyncTask<Void, Void, HashMap<String, Integer> > {
        String mRouteId;
        public DownloadNYCStopIdArrivalTimeTask(String routeId) {
            mRouteId = routeId;
        }

        @Override
        protected HashMap<String, Integer> doInBackground(Void... params) {
            return downloadNYCStopIdArrivalTime(mRouteId);
        }

        @Override
        protected void onPostExecute(HashMap<String, Integer> stopIdArrivalTime) {
            mNYCStopIdArrivalTimeDownloaded = true;
            if (stopIdArrivalTime == null)
                return;
            if (stopIdArrivalTime.size() > 0) {
                mStopIdArrivalTime = stopIdArrivalTime;
                adapterNotHorizontal.setStopIdArrivalTime(mStopIdArrivalTime);
                adapterNotHorizontal.setTripIdStopIdArrivalTime(mTripIdVehicle, mTripIdStopIdArrivalTime);
                adapterNotHorizontal.notifyDataSetChanged();
            }
        }
    }

    public class timerAds extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showADS();    
                }
            });
        }
    }

    public class timerDownloadBusLocation extends TimerTask {
        @Override
        public void run() {
            try {
                mBusNearStopInfo = getBusNearStopInfo();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRouteId.startsWith("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 4 ||
                                DownloadEstimateTime.downloadSourceTypeTao == 5) ) {
                            ProcessNextBusTimeTask task = new ProcessNextBusTimeTask(mRouteId);
                            task.execute();
                        }
                        try {
                            if (needRefreshPlateNumEstimateTime(mRouteId) && mjArrRouteSchedule != null && mBusNearStopInfo != null && mBusNearStopInfo.size() > 0) {
                                PrepareDataFacade.fillNextBusTimeToEstimateTimeInfo(mRouteId, mjArrRouteSchedule, mBusNearStopInfo);
                            }
                        } catch (Exception ex) {}
                        updateCarPosition();
                    }
                });
            } catch (Exception e) {}
        }
    }
}
