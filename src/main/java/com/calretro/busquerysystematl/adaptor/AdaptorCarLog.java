package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AdaptorCarLog extends BaseAdapter {

    Activity activity = null;
    Context mContext = null;
    HashMap<String, HashMap<String, ArrayList<String>>> carLogMap = null;
    public ArrayList<CarLog> carLogList = null;
    public ArrayList<String> dirFlag = null;
    HashMap<String, StopInfo> nearStopMap = null;
    HashMap<String, Integer> plateNumCarLogIndex = null;
    HashMap<String, String> plateNumArrivalTime = null;
    String mLanguage = null;
    boolean bSortByPlateNum = false;

    public AdaptorCarLog(Activity activity, Context context, HashMap<String, HashMap<String, ArrayList<String>>> carLogMap, boolean bSortByPlateNum){
        this.activity = activity;
        this.mContext = context;
        this.carLogMap = carLogMap;
        this.bSortByPlateNum = bSortByPlateNum;
        this.dirFlag = new ArrayList<String>();
        this.carLogList = new ArrayList<CarLog>();
        // With a null map both lists stay empty and getCount returns 0.
        if(this.carLogMap == null){
            return;
        }//if

        try{
            fillCarLogList();
        }catch (Exception er){
       }//try
    }

    public void setNearStopMap(HashMap<String, StopInfo> nearStopMap){
        this.nearStopMap = nearStopMap;
    }

    public void setLanguage(String lang){
        this.mLanguage = lang;
    }

    public void fillCarLogList(){
        try {
            HashMap<String, HashMap<String, ArrayList<String>>> sortedMap = carLogMap;
            // sort the carLog by time unless sorting by plate number
            if(! bSortByPlateNum){
                // When sorting by plate number, the map is used in the order given.
                sortedMap = BusQueryFacade.sortCarLogByTime(carLogMap);
            }//if
            ArrayList<String> keyList = new ArrayList();
            keyList.addAll(sortedMap.keySet());
            // Fresh lists, so calling this again replaces earlier rows instead of appending.
            carLogList = new ArrayList<CarLog>();
            dirFlag = new ArrayList<String>();
            for (String key : keyList) {
                // Keys "0" and "1" are direction markers, not plate logs. dirFlag decides which
                // direction columns getView shows.
                if (key.equals("0") || key.equals("1")) { // is dir flag, just add it
                    dirFlag.add(key);
                    continue;
                }
                HashMap<String, ArrayList<String>> logMap = sortedMap.get(key);
                CarLog carlog = new CarLog(key, logMap);
                carLogList.add(carlog);
            }//for
            // Sort the carLogList
            Collections.sort(carLogList, new Comparator<CarLog>() {
                public int compare(CarLog cl1, CarLog cl2) {
                    try {
                        return cl1.plateNum.compareTo(cl2.plateNum);
                    }catch (Exception er){
                        return 0;
                    }
                }
            });

            plateNumCarLogIndex = new HashMap<String, Integer> ();
            plateNumArrivalTime = new HashMap<String, String> ();
            for(int i=0; i<carLogList.size(); i++){
                CarLog cl1 = carLogList.get(i);
                // Keys like "A@123" and "B@123" both map to "123", so the same plate can occur on
                // several rows.
                String plateNum = cl1.extractPlateNum(cl1.plateNum);
                String arrivalTime = "";
                if(cl1.dir0List.size() > 0){
                    arrivalTime = cl1.dir0List.get(0);
                }else if(cl1.dir1List.size() > 0){
                    arrivalTime = cl1.dir1List.get(0);
                }//if
                String oldTime = plateNumArrivalTime.get(plateNum);
                if(oldTime == null){
                    plateNumCarLogIndex.put(plateNum, i);
                    plateNumArrivalTime.put(plateNum, arrivalTime);
                }else if(arrivalTime.compareTo(oldTime) > 0){ // keep the later arrival time
                    plateNumCarLogIndex.put(plateNum, i);
                    plateNumArrivalTime.put(plateNum, arrivalTime);
                }//if
            }//for
        }catch(Exception er){
        }
    }//fillCarLogList

    public ArrayList<String> getDirectionFlag(){
        return dirFlag;
    }

    @Override
    public int getCount() {
        return carLogList.size();
    }

    @Override
    public Object getItem(int idx) {
        return carLogList.get(idx);
    }

    // formats the times as HTML lines
    public static String formatLogTime(ArrayList<String> timeList){
        String timeStr = "";
        try{
            StringBuilder sb = new StringBuilder();
            int cnt = 0;
            for(int i=0; i<timeList.size(); i++){
                if(cnt > 0){
                    sb.append("<br>");
                }//if
                sb.append("<font color=#55aabb><b>" + timeList.get(i) + "</b></font>");
                cnt ++;
            }//for
            timeStr = sb.toString();
        }catch(Exception er){
        }
        return timeStr;
    }//formatLogTime

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder holder;

        LayoutInflater inflater = activity.getLayoutInflater();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_platenumlist, null);
            holder = new ViewHolder();
            holder.mPlateNum = (TextView) convertView.findViewById(R.id.tvAdaptorPlateNumListPlateNum);
            holder.mDirGo = (TextView) convertView.findViewById(R.id.tvAdaptorPlateNumListGo);
            holder.mDirBack = (TextView) convertView.findViewById(R.id.tvAdaptorPlateNumListBack);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            CarLog cl = carLogList.get(index);
            String plateNum = cl.extractPlateNum(cl.plateNum);
            StopInfo nsInfo = null;
            if(nearStopMap != null) {
                nsInfo = nearStopMap.get(plateNum);
            }
            String stopName = "";
            holder.mPlateNum.setText(plateNum);
            // Recycled views keep visibility, size and text from an earlier row, so these are set
            // again for every row.
            holder.mDirGo.setVisibility(View.VISIBLE);
            holder.mDirBack.setVisibility(View.VISIBLE);
            if (!dirFlag.contains("0")) {
                holder.mDirGo.setVisibility(View.GONE);
            }//if
            if (!dirFlag.contains("1")) {
                holder.mDirBack.setVisibility(View.GONE);
            }//if
            holder.mDirGo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            holder.mDirBack.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Resets the size a stop-name row may have set to small.
            holder.mDirGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mDirBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
            holder.mDirGo.setText(Html.fromHtml(formatLogTime(cl.dir0List)));
            holder.mDirBack.setText(Html.fromHtml(formatLogTime(cl.dir1List)));

            // "x" means both or neither direction has times. Only a row with times in exactly one
            // direction can get a stop label.
            String goBack = "x";
            if(cl.dir0List.size() == 0 && cl.dir1List.size() > 0){
                goBack = "1";
            }else if(cl.dir0List.size() > 0 && cl.dir1List.size() == 0){
                goBack = "0";
            }//if
            // plateNumCarLogIndex holds, for each extracted plate, the row with the latest first
            // arrival. Only that row may show the nearest stop, so a plate seen under several keys
            // gets one stop label.
            int lastServedIndex = plateNumCarLogIndex.get(plateNum); // index of the log with the latest arrival time
            // The stop label appears only when not sorting by plate number.
            if(! bSortByPlateNum && nsInfo != null && nsInfo.goBack.equals(goBack) && lastServedIndex == index) {
                stopName = nsInfo.name();
                if (mLanguage != null) {
                    // The "Arriv." prefix is added only when a language has been set.
                    stopName = Translation.translation(mLanguage, "抵達 ", "Arriv. ") + stopName;
                }//if
                // The stop name goes in the column of the other direction, which is empty on this
                // row.
                if (goBack.equals("0")) {
                    holder.mDirBack.setVisibility(View.VISIBLE);
                    holder.mDirBack.setText(stopName);
                    holder.mDirBack.setTextColor(Color.parseColor("#55aabb"));
                    holder.mDirBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
                } else {
                    holder.mDirGo.setVisibility(View.VISIBLE);
                    holder.mDirGo.setText(stopName);
                    holder.mDirGo.setTextColor(Color.parseColor("#55aabb"));
                    holder.mDirGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
                }//if
            }//if
        } catch (Exception er) {
        }
        return convertView;
    }//getView

    public void setSortByPlateNum(boolean bSortByPlateNum){
        this.bSortByPlateNum = bSortByPlateNum;
    }

    public boolean getSortByPlateNum(){
        return bSortByPlateNum;
    }

    private class ViewHolder {
        TextView mPlateNum;
        TextView mDirGo;
        TextView mDirBack;
    }//ViewHolder

    // for display data structure
    public class CarLog {
        public String plateNum;
        public ArrayList<String> dir0List;
        public ArrayList<String> dir1List;

        /**
         * A missing direction becomes an empty list, so callers check size without null checks.
         */
        public CarLog(String plateNum, HashMap<String, ArrayList<String>> oldLogMap){
            this.plateNum = plateNum;
            this.dir0List = oldLogMap.get("0");
            this.dir1List = oldLogMap.get("1");
            if(this.dir0List == null){
                this.dir0List = new ArrayList<String>();
            }
            if(this.dir1List == null){
                this.dir1List = new ArrayList<String>();
            }
        }

        /**
         * "A@123" gives "123" and "a@b@c" gives "b". Without '@' the input is returned unchanged.
         * A null input returns null.
         */
        public String extractPlateNum(String plateNum){
            // returns the part after '@' when present
            try {
                String[] ar = plateNum.split("@");
                if(ar.length > 1){
                    plateNum = ar[1];
                }//if
            }catch(Exception er){
            }//try
            return plateNum;
        }//extractPlateNum
    }//CarLog
}//AdaptorCarLog
