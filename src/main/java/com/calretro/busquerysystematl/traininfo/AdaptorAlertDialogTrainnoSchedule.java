package com.calretro.busquerysystematl.traininfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.TrainStationInfo;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorAlertDialogTrainnoSchedule extends BaseAdapter {
    Activity activity;
    String mLanguage;
    public ArrayList<TrainnoStation> itemInfo;
    Context mContext;
    public String currentStation;
    public String endStation;
    public HashMap<String, Integer> delayTime;
    public int startStationIndex;
    public int endStationIndex;
    public String mTrainPosition;
    String mTrailType;
    String mMainStation;


    int travelTime = 0;
    String sTravelTime = "";
    boolean bLandScape;
    int towardStationIndex = -1;
    int mDelayTime = 0; // pseudo delay time

    public class TrainnoStation {
        public String station;
        public String departureTime;
        public String arrivalTime;
        public int arrivalType; // -1: past, 0: on goings-on (' | ' bold line), 1: future
        public String iDelayTime;
        public String stationId;

        public TrainnoStation(String _station, String _departureTime, String _arrivalTime, String _iDelayTime, String _stationId) {
            station = _station;
            departureTime = _departureTime;
            arrivalTime = _arrivalTime;
            arrivalType = 1;
            iDelayTime = _iDelayTime;
            stationId = _stationId;
        }
    }

    private class ViewHolder {
        TextView mStation;
        TextView mTime;
        TextView mArrivalTime;
        TextView mDelayTime;
        TextView mArrivalType;
        ImageView mAdaptorLineType;

        LinearLayout mAdaptor;
        TextView mTrainnoFareSection;

        LinearLayout llArrivalTime;
        LinearLayout llStationName;
        LinearLayout llDepartureTime;
    }

    public AdaptorAlertDialogTrainnoSchedule(String trailType, Context context, Activity _activity,
                                             JSONArray schedulePortion, String _currentStation,
                                             String _endStation, HashMap<String, Integer> _delayTime,
                                             String _language, boolean _bLandScape, String _trainPosition, String _mainStation) {

        mContext = context;
        activity = _activity;
        mLanguage = _language;
        currentStation = _currentStation;
        endStation = _endStation;
        delayTime = _delayTime;
        bLandScape = _bLandScape;
        mTrainPosition = _trainPosition;
        mTrailType = trailType;
        mMainStation = _mainStation;

        setData(schedulePortion, _language);
    }

    public void setData(JSONArray schedulePortion, String language) {

        itemInfo = new ArrayList<>();
        try {
            JSONArray stations = schedulePortion.getJSONObject(0).getJSONArray("StopTimes");

            if (bLandScape) {
                TrainnoStation title = new TrainnoStation(Translation.translation(mLanguage, "站名", "Name"),
                        Translation.translation(mLanguage, "開車", "Depart"),
                        Translation.translation(mLanguage, "抵達", "Arrive"), Translation.translation(mLanguage, "誤點", "Delay"), "");
                itemInfo.add(title);
            }

            String sDepartureTime = "DepartureTime";
            String sArrivalTime = "ArrivalTime";
            String sStationInfo = "StationName";

            // short key format ("SN"/"D"/"A")
            if (stations.length() > 0) {
                JSONObject station = stations.getJSONObject(0);
                if (station.has("SN")) {
                    sDepartureTime = "D";
                    sArrivalTime = "A";
                    sStationInfo = "SN";
                }
            }

            towardStationIndex = -1;
            String currentTime = getPseudoCurrentTime();
            String previousStationTime = ""; // for times that cross over midnight
            for (int i = 0; i < stations.length(); i++) {
                JSONObject station = stations.getJSONObject(i);
                String stationName;
                if (language.equals("Zh_tw")) {
                    stationName = station.getJSONObject(sStationInfo).getString("Zh_tw");
                } else {
                    stationName = station.getJSONObject(sStationInfo).getString("En");
                }

                String stationKey = GetTRAInfo.getTrainStationId(stationName); // this is the station Key
                if (stationKey == null) {
                    stationKey = "";
                }

                String departureTime = station.getString(sDepartureTime);
                String arrivalTime = station.getString(sArrivalTime);

                 TrainnoStation July2020 = new TrainnoStation(stationName, departureTime, arrivalTime, 0 + "", stationKey);

                // 00:15 need to +1440
                if (!previousStationTime.isEmpty()) {
                    if (arrivalTime.compareTo(previousStationTime) < 0) {
                        arrivalTime = diffHHMM(arrivalTime, 24 * 60);
                    }
                    if (departureTime.compareTo(previousStationTime) < 0) {
                        departureTime = diffHHMM(departureTime, 24 * 60);
                    }
                }
                previousStationTime = arrivalTime;

                // find the first station whose departure is not yet past
                if (departureTime.compareTo(currentTime) >= 0 && towardStationIndex == -1) {
                    towardStationIndex = i;
                }

                itemInfo.add(July2020);
            }

            String yoMame = "";
            String spameTime = "";

            if (bLandScape) { // title shift
                if (towardStationIndex != -1) {
                    towardStationIndex++;
                }
            }

            if (towardStationIndex >= 0) {
                itemInfo.get(towardStationIndex).iDelayTime = "" + mDelayTime;
            }

            startStationIndex = -1;
            endStationIndex = -2; // never match the index

            for (int i = 0; i < itemInfo.size(); i++) {
                TrainnoStation station = itemInfo.get(i);

                if (i < towardStationIndex) {
                    station.arrivalType = -1;
                } else if (i == towardStationIndex) {
                    station.arrivalType = 0;
                } else {
                    station.arrivalType = 1;
                }

                // set section
                if (station.station.equals(currentStation)) {
                    startStationIndex = i;
                    spameTime = station.departureTime;
                } else if (station.station.equals(endStation)) {
                    endStationIndex = i;
                    yoMame = station.arrivalTime;
                }
            }

            try {
                if (!spameTime.isEmpty() && !yoMame.isEmpty()) {
                    travelTime = diffHHMM(spameTime, yoMame);

                    int hr = travelTime / 60;
                    int mins = travelTime % 60;

                    if (hr != 0) {
                        sTravelTime += hr + Translation.translation(mLanguage, "時", "h");
                    }

                    if (mins != 0) {
                        sTravelTime += mins + Translation.translation(mLanguage, "分", "m");
                    }
                    sTravelTime = spameTime + "-" + yoMame + " (" + sTravelTime + ")";
                }
            } catch (Exception e) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTrainDelayInfo(HashMap<String, Integer> _delayTime) {
        try {
            delayTime = _delayTime;
            towardStationIndex = -1;
            String currentTime = getPseudoCurrentTime();
            String previousStationTime = ""; // for times that cross over midnight

            for (int i = (bLandScape == true) ? 1 : 0; i < itemInfo.size(); i++) { // need to skip the first title
                TrainnoStation station = itemInfo.get(i);
                String departureTime = station.departureTime;
                if (departureTime.compareTo(previousStationTime) < 0) {
                    departureTime = diffHHMM(departureTime, 24 * 60);
                }
                previousStationTime = departureTime;
                // find the first station whose departure is not yet past
                if (departureTime.compareTo(currentTime) >= 0 && towardStationIndex == -1) {
                    towardStationIndex = i;
                }

                station.iDelayTime = "0";
            }

            // set delay time to the forward station
            if (towardStationIndex >= 0) {
                itemInfo.get(towardStationIndex).iDelayTime = "" + mDelayTime;
            }

            for (int i = 0; i < itemInfo.size(); i++) {
                TrainnoStation station = itemInfo.get(i);

                if (i < towardStationIndex) {
                    station.arrivalType = -1;
                } else if (i == towardStationIndex) {
                    station.arrivalType = 0;
                } else {
                    station.arrivalType = 1;
                }
            }

        } catch (Exception e) {

        }
    }

    static public int hhmmToMinute(String hhmmtime) {
        try {
            String[] hhmm = hhmmtime.split(":");
            return Integer.parseInt(hhmm[0]) * 60 + Integer.parseInt(hhmm[1]);
        } catch (Exception e) {

        }

        return 0;
    }

    static public String diffHHMM(String HHMM, int diffMin) {

        try {
            int minute = hhmmToMinute(HHMM);

            minute = minute + diffMin;
            int hour = minute / 60;
            minute = minute - hour * 60;

            String hhmm = String.format("%02d:%02d", hour, minute);

            return hhmm;
        } catch (Exception e) {

        }

        return "00:00";
    }

    static public int diffHHMM(String spameTime, String yoMame) {
        try {
            int minute = hhmmToMinute(spameTime);
            int minuteNew = hhmmToMinute(yoMame);

            int diff = minuteNew - minute;
            if (diff >= 0) {
                return diff;
            } else {
                return diff + 24 * 60; // passes midnight, ex. 22:00-00:26 is 146 minutes
            }
        } catch (Exception e) {

        }

        return 0;
    }

    public String getTravelTime() {
        return sTravelTime;
    }

    public int getTrainnoDelayTime() {
        // get the first positive delay time
        if (delayTime == null) {
            return 0;
        }

        for (String key : delayTime.keySet()) {
            Integer v = delayTime.get(key);
            if (v != null && v > 0) {
                return v;
            }
        }

        return 0;
    }

    public String getPseudoCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        long timeInMillis = calendar.getTimeInMillis();

        mDelayTime = getTrainnoDelayTime();

        long newtime = timeInMillis - mDelayTime * 60 * 1000;
        Date date = new Date(newtime);

        return String.format("%02d", date.getHours()) + ":" + String.format("%02d", date.getMinutes());
    }

    @Override
    public int getCount() {
        return itemInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return itemInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = activity.getLayoutInflater();
        if (convertView == null) {
            if (bLandScape) {
                convertView = inflater.inflate(R.layout.adaptor_trainnoschedulehorizontal, null);
            } else {
                convertView = inflater.inflate(R.layout.adaptor_trainnoschedule, null);
            }
            holder = new ViewHolder();

            holder.mStation = (TextView) convertView.findViewById(R.id.tvAdaptorTraingNoScheduleStation);
            holder.mTime = (TextView) convertView.findViewById(R.id.tvAdaptorTrainnoScheduleTime);
            holder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorTrainnoArrivalTime);
            holder.mDelayTime = (TextView) convertView.findViewById(R.id.tvAdaptorTrainnoDelayTime);
            holder.mArrivalType = (TextView) convertView.findViewById(R.id.tvAdaptorTrainnoScheduleVerticalLine);
            holder.mAdaptorLineType = (ImageView) convertView.findViewById(R.id.ivAdaptorTrainnoScheduleVerticalLine);

            if (bLandScape) {
                holder.mAdaptor = (LinearLayout) convertView.findViewById(R.id.LinearLayoutTrainno);
                holder.mTrainnoFareSection = (TextView) convertView.findViewById(R.id.tvAdaptorTrainnoHorizontalFareSection);
            } else {
                holder.llArrivalTime = (LinearLayout) convertView.findViewById(R.id.llAdaptorTrainnoArrivalTime);
                holder.llStationName = (LinearLayout) convertView.findViewById(R.id.llAdaptorTraingNoScheduleStation);
                holder.llDepartureTime = (LinearLayout) convertView.findViewById(R.id.llAdaptorTrainnoScheduleTime);
            }

            FontFace.setFont(mContext, holder.mStation, TrainActivity.trainFontName, false);
            FontFace.setFont(mContext, holder.mArrivalTime, TrainActivity.trainFontName, false);
            FontFace.setFont(mContext, holder.mTime, TrainActivity.trainFontName, false);
            FontFace.setFont(mContext, holder.mDelayTime, TrainActivity.trainFontName, false);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TrainnoStation current = itemInfo.get(position);

        holder.mStation.setText(TrainActivity.abbrevAirport(mTrailType, current.station));
        holder.mTime.setText(current.departureTime);
        holder.mArrivalTime.setText(current.arrivalTime);

        if (bLandScape) {
            String color = "#000000";
            if (position == 0) {
                color = "#5555ff";
            }

            holder.mStation.setTextColor(Color.parseColor(color));
            holder.mTime.setTextColor(Color.parseColor(color));
            holder.mArrivalTime.setTextColor(Color.parseColor(color));
            holder.mDelayTime.setTextColor(Color.parseColor(color));
        }

        if (!bLandScape) {
            int stationColor = Color.parseColor("#ffffff");

            if (current.station.equals(currentStation) && mMainStation == null && TrainActivity.trainNoSectionColor == null) { // start
                stationColor = Color.parseColor("#ffff00");
            } else if (current.station.equals(endStation) && mMainStation == null && TrainActivity.trainNoSectionColor == null) {
                stationColor = Color.parseColor("#00ffff");
            } else {
                if ((mMainStation != null && current.station.equals(mMainStation) || mMainStation == null && position >= startStationIndex && position <= endStationIndex) && TrainActivity.trainNoSectionColor != null) {
                    stationColor = (int) TrainActivity.trainNoSectionColor;
                }
            }

            holder.llStationName.setBackgroundColor(stationColor);
            holder.llArrivalTime.setBackgroundColor(stationColor);
            holder.llDepartureTime.setBackgroundColor(stationColor);

            if (TrainActivity.trainNoTextColor != null) {
                int textColor = (int) TrainActivity.trainNoTextColor;
                holder.mStation.setTextColor(textColor);
                holder.mTime.setTextColor(textColor);
                holder.mArrivalTime.setTextColor(textColor);
            }
        }

        if (bLandScape) {
            Drawable arrivalTypeDrawable = activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty);

            if (current.arrivalType == 0) {
                arrivalTypeDrawable = activity.getResources().getDrawable(R.drawable.train64);
            }

            holder.mArrivalType.setBackground(arrivalTypeDrawable);
        } else {
            if (current.arrivalType == -1) {
                holder.mArrivalType.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
            } else if (current.arrivalType == 0) {
                holder.mArrivalType.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformfill));
            } else {
                holder.mArrivalType.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
            }
        }

        if (!bLandScape) {
            if (current.iDelayTime.equals("0")) {
                holder.mDelayTime.setTextColor(Color.parseColor("#000000"));
                holder.mDelayTime.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.mDelayTime.setText("");
            } else {
                holder.mDelayTime.setTextColor(Color.parseColor("#ffffff"));
                holder.mDelayTime.setBackground(activity.getResources().getDrawable(R.drawable.roundcornerfortraindelay));
                holder.mDelayTime.setText(current.iDelayTime + Translation.translation(mLanguage, "分", "m"));
            }

            if (Config.trainNoLineType != null && Config.trainNoLineType.equals("rail")) {
                holder.mAdaptorLineType.setImageResource(R.drawable.linklineverticalrailshort);
            }
        } else {
            if (current.iDelayTime.equals("0")) {
                holder.mDelayTime.setTextColor(Color.parseColor("#000000"));
                holder.mDelayTime.setText("");
            } else {
                if (position > 0) {
                    holder.mDelayTime.setTextColor(Color.parseColor("#ff5555"));
                }

                String delayTime = current.iDelayTime;
                if (position > 0) {
                    delayTime += Translation.translation(mLanguage, "分", "m");
                }
                holder.mDelayTime.setText(delayTime);
            }
        }

        if (bLandScape) {
            holder.mTrainnoFareSection.setVisibility(View.GONE);

            String adaptorBgColor = "#ffffff";
            if (mMainStation != null && current.station.equals(mMainStation)) {
                adaptorBgColor = "#eeeeff";
            } else if (mMainStation == null && position >= startStationIndex && position <= endStationIndex) {
                adaptorBgColor = "#eeeeff";

                if (position == endStationIndex) {
                    holder.mTrainnoFareSection.setVisibility(View.VISIBLE);
                    holder.mTrainnoFareSection.setText(Translation.translation(mLanguage, "搭車區間", ""));
                }
            }

            holder.mAdaptor.setBackgroundColor(Color.parseColor(adaptorBgColor));
        }

        return convertView;
    }

    public int getTargetForwardPosition() {
        return towardStationIndex;
    }

    public String getStationSeq() {
        try {
            StringBuilder seq = new StringBuilder();

            String startStop = "";
            String endStop = "";

            for (int i = 0; i < itemInfo.size(); i++) {
                TrainnoStation station = itemInfo.get(i);

                TrainStationInfo trainStationInfo = GetTRAInfo.getTrainStationInfo(station.station);
                if (trainStationInfo == null) { // skip the first title
                    continue;
                }

                String str = station.stationId + "@" + station.station + "@" + station.arrivalTime.replace(":", "#") + "@" + (trainStationInfo.lat) + "@" + (trainStationInfo.log);

                if (!seq.toString().isEmpty()) {
                    seq.append("@@");
                }

                seq.append(str);

                if (i == startStationIndex) {
                    startStop = station.station + "@" + (station.arrivalTime).replace(":", "#");
                }

                if (i == endStationIndex) {
                    endStop = station.station + "@" + (station.arrivalTime).replace(":", "#");
                }
            }

            if (!seq.toString().isEmpty()) {
                seq.append("@@@");
            }
            seq.append(startStop);

            if (!seq.toString().isEmpty()) {
                seq.append("@@@");
            }
            seq.append(endStop);

            return seq.toString();
        } catch (Exception e) {

        }

        return "";
    }

}
