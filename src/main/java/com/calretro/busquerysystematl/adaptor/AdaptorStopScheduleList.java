package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusQueryFacade;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class AdaptorStopScheduleList extends BaseAdapter {
    public ArrayList<StopScheduleInfo> itemInfo;
    /**
     * List position of the highlighted row, which is also the base for travel times.
     */
    int mCurSel = 0;
    Activity activity;
    Context mContext;
    String mLanguage;
    String mSchType = "";
    String mRouteId = "";
    String mStopScheduleDate = "";
    HashMap<String, String> mFavoriteStop = null;
    View.OnClickListener clickArrivalTime = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewHolder temp = (ViewHolder) view.getTag();
            enableDownloadStopSchedule(temp);
        }
    };
    /**
     * Tapping a row's travel time makes that row the base and redraws the list.
     */
    View.OnClickListener clickTravelTime = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                ViewHolder temp = (ViewHolder) view.getTag();
                int position = temp.mPosition;
                reCalculateTravelTime(position);
                notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };

    public AdaptorStopScheduleList(Activity activity, Context context, String routeId, String goBack, boolean bFilter,
                                   HashMap<String, String> resultHashMap, ArrayList<String> wilStopToArrivalTime, String language, String mSchType) {
        this.activity = activity;
        mContext = context;
        mLanguage = language;
        mRouteId = routeId;
        setData(routeId, goBack, bFilter, resultHashMap, wilStopToArrivalTime, mSchType);
    }

    /**
     * Parses "HH:MM" into minutes, e.g. "07:45" gives 465. Returns -1 for null, for any other
     * number of colon parts ("07:45:00" fails) and for non-numeric parts. Ranges are not checked,
     * so "25:00" gives 1500.
     */
    public int convertToMinute(String time) {
        int total = -1;
        try {
            String[] tokens = time.split(":");
            if (tokens.length != 2) {
                return -1;
            }
            total = Integer.parseInt(tokens[0]) * 60 + Integer.parseInt(tokens[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Returns "-" when either time does not parse. This includes the empty base used before any
     * time is known.
     */
    public String getTravelTime(String time1, String time2) {
        try {
            int total1 = convertToMinute(time1);
            int total2 = convertToMinute(time2);
            if (total1 == -1 || total2 == -1) {
                return "-";
            }
            // An end time earlier than the start is taken as the next day: 23:50 to 00:10 gives 10
            // + 1440 - 1430 = 20 minutes.
            if (total1 > total2) {
                total2 = total2 + 24 * 60;
            }
            int diff = total2 - total1;
            int hour = diff / 60;
            int minute = diff - hour * 60;
            StringBuilder sb = new StringBuilder();
            // Hours appear only when non-zero: 95 minutes gives 1h35m, 20 minutes gives 20m, and
            // equal times give 0m.
            if (hour > 0) {
                sb.append(hour + Translation.translation(mLanguage, "時", "h"));
            }
            sb.append(minute + Translation.translation(mLanguage, "分", "m"));
            return sb.toString();
        } catch (Exception e) {
        }
        return "-";
    }

    /**
     * Makes row mSelectItem the base. Rows above it show "-", it shows 0m, and rows below show the
     * time from it. The separator row has an empty arrival time and shows "-".
     */
    public void reCalculateTravelTime(int mSelectItem) {
        String base = "";
        mCurSel = mSelectItem;
        for (int i = 0; i < itemInfo.size(); i++) {
            StopScheduleInfo info = itemInfo.get(i);
            if (i == mSelectItem) {
                base = info.arrivalTime;
            }
            if (i < mSelectItem) {
                info.travelTimeMin = "-";
            }
            if (i >= mSelectItem) {
                info.travelTimeMin = getTravelTime(base, info.arrivalTime);
            }
        }
    }

    public void setData(String routeId, String goBack, boolean bFilter, HashMap<String, String> resultHashMap, ArrayList<String> wilStopToArrivalTime, String mSchType) {

        try {
            String base = "";
            mCurSel = 0;
            this.mSchType = mSchType;
            if (routeId.startsWith("wil")) {
                setData(routeId, wilStopToArrivalTime);
                return;
            }
            ArrayList<StopInfo> stopInfoResult = ReadStopInfo.getStopInfoByRouteId(routeId);
            itemInfo = new ArrayList<AdaptorStopScheduleList.StopScheduleInfo>();
            String keyParser[];
            int count = 0;

            if (DownloadEstimateTime.isSupportedGFTSScheduleCity(routeId)) {
                // On failure, fall through to the stop list of the route
                try {
                    String gtfsBase = "";
                    boolean isAdded = false;
                    ArrayList<String> tKey = new ArrayList<String>();
                    for (String key : resultHashMap.keySet()) {
                        tKey.add(key);
                    }
                    // Sort key
                    Collections.sort(tKey, new Comparator<String>() {
                        @Override
                        public int compare(String s1, String s2) {
                            return s1.compareTo(s2);
                        }
                    });
                    // Keys are "seq@@stop" ordered by plain string comparison, so numeric order
                    // holds only when the sequence parts have equal width.
                    for (String key : tKey) {
                        String time = resultHashMap.get(key);
                        keyParser = key.split("@@");
                        int seq = Integer.parseInt(keyParser[0]);
                        String stop = keyParser[1];
                        // The first non-null time is the base. mCurSel stays 0 whichever row that
                        // time is on.
                        if (time != null && isAdded == false) {
                            mCurSel = 0;
                            gtfsBase = time;
                            isAdded = true;
                        }
                        String travelTimeS = getTravelTime(gtfsBase, time);
                        itemInfo.add(new StopScheduleInfo(seq + "." + stop, "", time, travelTimeS));
                    }
                    return;
                } catch (Exception e) {
                }
            }

            HashSet<String> tmapStopId = new HashSet<String>();
            boolean isMeetGoBackCond = false;
            count = 0;
            int stopCount = 0;
            boolean isFind = false;
            boolean isInsertGoBackFirst = false;
            for (StopInfo stopInfo : stopInfoResult) {
                // With bFilter set, only stops of the requested direction are kept; without it,
                // both directions are listed in order.
                if (!stopInfo.goBack.equals(goBack) && bFilter) {
                    continue;
                }
                if (stopInfo.goBack.equals("0")) {
                    isMeetGoBackCond = true;
                }
                // The "Go Back" separator row (stopId "-1") is added once, before the first return
                // stop, and only if an outbound stop came earlier.
                if (stopInfo.goBack.equals("1") && isMeetGoBackCond && !isInsertGoBackFirst) {
                    itemInfo.add(new StopScheduleInfo(Translation.translation(mLanguage, "返程", "Go Back"), "-1", "", ""));
                    count++;
                    isInsertGoBackFirst = true;
                }
                // Drops the first three characters of the stop id and everything from the first
                // underscore on, giving the key used in resultHashMap.
                keyParser = stopInfo.stopId.substring(3).split("_");
                String stop = keyParser[0];
                String time = null;
                // A stop met twice on one route is looked up by its plain key the first time and
                // by key + "_1" the second time. If the plain key has no time, the "_1" key is
                // tried as well.
                if (tmapStopId.contains(stop)) {//Contains the forward and the back
                    time = resultHashMap.get(stop + "_1");
                } else {
                    time = resultHashMap.get(stop);
                    tmapStopId.add(stop);
                }
                if (time == null) {
                    time = resultHashMap.get(stop + "_1");
                }

                // The first stop with a time becomes the highlighted row and the base of travel
                // times. count includes the separator, so mCurSel is a list position. Stops before
                // it get "-" because convertToMinute("") returns -1.
                if (time != null && isFind == false) {
                    mCurSel = count;
                    base = time;
                    isFind = true;
                }
                // Stops without a time show the translated no-data text. Their travel time is "-"
                // because that text does not parse.
                if (time == null) {
                    time = Translation.translation(mLanguage, "無資料", "NoInfo");
                }
                String travelTimeS = getTravelTime(base, time);
                StopScheduleInfo scheduleInfo = new StopScheduleInfo(stopInfo.name(), stopInfo.stopId, time, travelTimeS);
                itemInfo.add(scheduleInfo);
                // Rows after the separator carry their stop count so circle numbers skip the
                // separator. With 10 outbound stops, the first return stop sits at position 11 but
                // is labelled 11, not 12.
                if (isInsertGoBackFirst) {
                    scheduleInfo.index = stopCount;
                }
                count++;
                stopCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public void setData(String routeId, ArrayList<String> wilStopToArrivalTime) {
        try {
            itemInfo = new ArrayList<>();
            int count = 0;
            String base = "";

            boolean isAdded = false;
            for (String timeString : wilStopToArrivalTime) {
                String[] parser = timeString.split("@");
                // Each entry is "stopSuffix@time", and the location id is the route's first three
                // characters plus the suffix. The first entry is the base and the highlighted row.
                String stopLocationId = routeId.substring(0, 3) + parser[0];
                String time = parser[1];
                if (isAdded == false) {
                    mCurSel = count;
                    base = time;
                    isAdded = true;
                }
                String travelTimeS = getTravelTime(base, time);
                String stopName = ReadBusInfoDB.getStopLocationIdName(stopLocationId);
                if (stopName == null) {
                    itemInfo.add(new StopScheduleInfo("-", stopLocationId, time, travelTimeS));
                } else {
                    itemInfo.add(new StopScheduleInfo(stopName, stopLocationId, time, travelTimeS));
                }
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the list position of the first row with this stop id, separator included. Returns -1
     * when none matches or the list is unset.
     */
    public int findStopIdIndex(String stopId) {
        try {
            for (int i = 0; i < itemInfo.size(); i++) {
                if (itemInfo.get(i).stopId.equals(stopId)) {
                    return i;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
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
        return (long) position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // reuse views
        LayoutInflater inflater = activity.getLayoutInflater();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_stopschedulelistview, null);

            viewHolder = new ViewHolder();
            viewHolder.mLayoutStopScheduleList = (LinearLayout) convertView.findViewById(R.id.llAdaptorStopScheduleList);
            viewHolder.mLayoutTravelTime = (LinearLayout) convertView.findViewById(R.id.llAdaptorStopScheduleListTravelTime);
            viewHolder.mLayoutArrivalTime = (LinearLayout) convertView.findViewById(R.id.llAdaptorStopScheduleListArrivalTime);
            viewHolder.mStation = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListStation);
            viewHolder.mStopId = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListStopId);
            viewHolder.mTime = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListTraveltime);
            viewHolder.mArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListArrivalTime);
            viewHolder.mSeq = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleListSeq);
            viewHolder.mVerticalLineCircle = (TextView) convertView.findViewById(R.id.tvAdaptorStopScheduleVerticalLine);

            viewHolder.mLayout = (LinearLayout) convertView.findViewById(R.id.llAdaptorStopScheduleList);
            viewHolder.mLayoutSeq = (LinearLayout) convertView.findViewById(R.id.llAdaptorStopScheduleListSeq);

            viewHolder.mIvArrivalTime = (ImageView) convertView.findViewById(R.id.ivAdaptorStopScheduleListArrivalTime);
            viewHolder.mllPlannedSchedule = (RelativeLayout) convertView.findViewById(R.id.llAdaptorStopSchedulePlannedSchedule);
            viewHolder.mtvPlannedSchedule = (TextView) convertView.findViewById(R.id.tvAdaptorStopSchedulePlannedSchedule);
            viewHolder.mpbPlannedSchedule = (ProgressBar) convertView.findViewById(R.id.pgAdaptorStopSchedulePlannedSchedule);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // These routes use smaller text and hide the sequence column; the sequence number goes
        // into the circle instead.
        if (DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)) {
            viewHolder.mSeq.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            viewHolder.mStation.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            viewHolder.mArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            viewHolder.mTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
            viewHolder.mLayoutSeq.setVisibility(View.GONE);
        }

        StopScheduleInfo item = itemInfo.get(position);
        viewHolder.item = item;
        // Rows are recycled, so every optional part is reset here and in the else branches below
        // before the item's state turns parts back on.
        viewHolder.mIvArrivalTime.setVisibility(View.GONE);
        viewHolder.mllPlannedSchedule.setVisibility(View.GONE);
        viewHolder.mtvPlannedSchedule.setVisibility(View.GONE);
        viewHolder.mpbPlannedSchedule.setVisibility(View.GONE);

        viewHolder.mPosition = position;

        viewHolder.mLayoutTravelTime.setOnClickListener(clickTravelTime);
        viewHolder.mLayoutTravelTime.setTag(viewHolder);

        // Only schedule type "1", outside isSupportedGFTSScheduleCity routes, lets a row expand to
        // a planned timetable. The first character of timeTable picks how the row is drawn.
        if (mSchType != null && mSchType.equals("1") && !DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)) {
            viewHolder.mIvArrivalTime.getLayoutParams().height = 25;
            viewHolder.mIvArrivalTime.getLayoutParams().width = 25;
            viewHolder.mLayoutStopScheduleList.setOnClickListener(clickArrivalTime);
            viewHolder.mLayoutStopScheduleList.setTag(viewHolder);
            // State 2 text is HTML from the download. State 3 text is a plain message and is set
            // as is.
            if (item.timeTable.startsWith("2")) {
                String timeText = item.timeTable.substring(1);
                viewHolder.mllPlannedSchedule.setVisibility(View.VISIBLE);
                viewHolder.mtvPlannedSchedule.setVisibility(View.VISIBLE);
                viewHolder.mIvArrivalTime.setVisibility(View.VISIBLE);
                viewHolder.mtvPlannedSchedule.setText(Html.fromHtml(timeText));
                Drawable drawable = activity.getResources().getDrawable(R.drawable.collapse);
                viewHolder.mIvArrivalTime.setBackground(drawable);
            } else if (item.timeTable.startsWith("1")) {
                viewHolder.mllPlannedSchedule.setVisibility(View.VISIBLE);
                viewHolder.mpbPlannedSchedule.setVisibility(View.VISIBLE);
                viewHolder.mtvPlannedSchedule.setText("");
            } else if (item.timeTable.startsWith("0")) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
                viewHolder.mIvArrivalTime.setBackground(drawable);
                viewHolder.mIvArrivalTime.setVisibility(View.VISIBLE);
            } else if (item.timeTable.startsWith("3")) {
                String timeText = item.timeTable.substring(1);
                viewHolder.mllPlannedSchedule.setVisibility(View.VISIBLE);
                viewHolder.mtvPlannedSchedule.setVisibility(View.VISIBLE);
                viewHolder.mIvArrivalTime.setVisibility(View.VISIBLE);
                viewHolder.mtvPlannedSchedule.setText(timeText);
                Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
                viewHolder.mIvArrivalTime.setBackground(drawable);
            }
        }


        viewHolder.mSeq.setText("" + (position + 1));
        viewHolder.mSeq.setVisibility(View.GONE);
        String stationName = item.stop;
        if (DownloadEstimateTime.isSupportedGFTSScheduleCity(mRouteId)) {
            // Labels here are "seq.stop": the part before the first "." goes to the circle and the
            // rest becomes the name. With no "." or a leading ".", the whole text is the name and
            // the circle keeps the recycled row's text.
            int index = item.stop.indexOf(".");
            if (index > 0) {
                stationName = item.stop.substring(index + 1).trim();
                String seqNumber = item.stop.substring(0, index);
                viewHolder.mVerticalLineCircle.setText(seqNumber);
            }
        } else
            viewHolder.mVerticalLineCircle.setText("" + (position + 1));
        viewHolder.mStation.setText(stationName);
        viewHolder.mStation.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        try {
            // Favorites are keyed "stopId:routeId".
            if (mFavoriteStop != null && mFavoriteStop.keySet().contains(item.stopId + ":" + mRouteId)) {
                viewHolder.mStation.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite24, 0, 0, 0);
                viewHolder.mStation.setCompoundDrawablePadding(0);
            }
        } catch (Exception e) {

        }
        viewHolder.mStopId.setVisibility(View.GONE);

        try {
            if (item.stopId.startsWith("wil")) {
                viewHolder.mStopId.setVisibility(View.VISIBLE);
                viewHolder.mStopId.setText(item.stopId.substring(3));
                viewHolder.mStopId.setTextColor(Color.parseColor("#55aabb"));
            }
        } catch (Exception e) {

        }

        // Schedule types starting with "3" hide the arrival time column.
        if (mSchType.startsWith("3")) {
            viewHolder.mLayoutArrivalTime.setVisibility(View.GONE);
        } else
            viewHolder.mLayoutArrivalTime.setVisibility(View.VISIBLE);
        viewHolder.mArrivalTime.setText(item.arrivalTime);

        String travelTimeMin = item.travelTimeMin;
        viewHolder.mTime.setText(travelTimeMin);
        // if current row is selected, change the background
        if (position == mCurSel) {
            viewHolder.mLayout.setBackgroundColor(Color.parseColor("#92edf4"));
        } else {
            viewHolder.mLayout.setBackground(activity.getResources().getDrawable(R.drawable.border_rectangle_white));
        }
        // The separator row gets its own colours and no click handlers. The else branch restores
        // what it changed, since its view may later be reused for a stop.
        if (viewHolder.item.stopId.equals("-1")) {
            viewHolder.mVerticalLineCircle.setText("");
            viewHolder.mLayout.setBackgroundColor(Color.parseColor("#0033ff"));
            viewHolder.mLayoutStopScheduleList.setOnClickListener(null);
            viewHolder.mLayoutTravelTime.setOnClickListener(null);
            viewHolder.mIvArrivalTime.setVisibility(View.GONE);
            viewHolder.mTime.setVisibility(View.GONE);
            viewHolder.mStation.setTextColor(Color.parseColor("#ffffff"));
        } else {
            viewHolder.mTime.setVisibility(View.VISIBLE);
            viewHolder.mStation.setTextColor(Color.parseColor("#000000"));
        }

        try {
            FontFace.setFont(mLanguage, mContext, viewHolder.mStation);
            FontFace.setFont(mLanguage, mContext, viewHolder.mStopId);
            FontFace.setFont(mLanguage, mContext, viewHolder.mTime);
            FontFace.setFont(mLanguage, mContext, viewHolder.mArrivalTime);
            FontFace.setFont(mLanguage, mContext, viewHolder.mSeq);
            FontFace.setFont(mLanguage, mContext, viewHolder.mVerticalLineCircle);
        } catch (Exception e) {

        }

        // Overrides the position-based number set above for rows after the separator.
        if (viewHolder.item.index != -1) {
            viewHolder.mVerticalLineCircle.setText("" + (viewHolder.item.index + 1));
        }

        return convertView;
    }

    public void enableDownloadStopSchedule(ViewHolder holder) {
        try {

            // Only states 0 and 3 start a download, and state 2 collapses. State 1 is ignored, so
            // taps while loading start no second task. Collapsing drops the loaded text, so the
            // next expand downloads again.
            StopScheduleInfo temp = holder.item;
            StopInfo stopInfo = ShowDetailInfo.getStopInfoByStopId(mRouteId, temp.stopId);
            // Load the schedule when collapsed or after a failed query
            if (temp.timeTable.equals("0") || temp.timeTable.startsWith("3")) {
                temp.timeTable = "1";
                holder.mllPlannedSchedule.setVisibility(View.VISIBLE);
                holder.mpbPlannedSchedule.setVisibility(View.VISIBLE);
                holder.mtvPlannedSchedule.setText("");
                holder.mIvArrivalTime.setVisibility(View.INVISIBLE);
                new DownloadStopSchedule(holder).execute();
            } else if (temp.timeTable.startsWith("2")) {
                holder.mIvArrivalTime.setVisibility(View.VISIBLE);
                Drawable drawable = activity.getResources().getDrawable(R.drawable.expand);
                holder.mIvArrivalTime.setBackground(drawable);
                holder.mllPlannedSchedule.setVisibility(View.GONE);
                temp.timeTable = "0";
            }
        } catch (Exception e) {
        }
    }

    public void setStopScheduleDate(String date) {
        mStopScheduleDate = date;
    }

    public void setFavoriteStop(HashMap<String, String> favoriteStopHashMap) {
        mFavoriteStop = favoriteStopHashMap;
    }

    /**
     * Keeps the first "<br>" part as a heading line and puts the rest on one line with em spaces:
     * "T<br>06:00<br>06:30" gives "T<br>06:00&emsp;06:30&emsp;". Text without "<br>" only gains a
     * trailing "<br>". Null is returned as is.
     */
    public String reformatSchedule(String result) {
        try {
            String[] t = result.split("<br>");
            StringBuilder sb = new StringBuilder();
            sb.append(t[0] + "<br>");
            for (int i = 1; i < t.length; i++) {
                sb.append(t[i] + "&emsp;");
            }
            result = sb.toString();
        } catch (Exception e) {
        }
        return result;
    }

    public class StopScheduleInfo {
        public String stop;
        public String stopId;
        public String arrivalTime;
        public String travelTimeMin;
        public String timeTable; // state prefix (0 collapsed, 1 loading, 2 loaded, 3 failed) followed by text
        /**
         * Circle number for rows after the separator; -1 means the row position is used.
         */
        public int index;

        public StopScheduleInfo(String stop, String stopId, String arrivalTime, String travelTimeMin) {
            this.stop = stop;
            this.stopId = stopId;
            this.arrivalTime = arrivalTime;
            this.travelTimeMin = travelTimeMin;
            timeTable = "0";
            index = -1;
        }
    }

    /**
     * ViewHolder for listview
     */
    private class ViewHolder {
        LinearLayout mLayout;
        LinearLayout mLayoutStopScheduleList;
        LinearLayout mLayoutTravelTime;
        LinearLayout mLayoutArrivalTime;

        TextView mStation;
        TextView mStopId;
        TextView mArrivalTime;
        TextView mTime;
        TextView mSeq;
        TextView mVerticalLineCircle;

        StopScheduleInfo item;
        RelativeLayout mllPlannedSchedule;
        TextView mtvPlannedSchedule;
        ProgressBar mpbPlannedSchedule;
        ImageView mIvArrivalTime;
        LinearLayout mLayoutSeq;

        int mPosition;
    }

    /**
     * Loads one row's planned timetable off the UI thread. The result is stored in the row's item
     * with prefix 2 on success, or prefix 3 with a timeout message when the result is empty.
     */
    private class DownloadStopSchedule extends AsyncTask<Void, Void, Boolean> {
        String mRouteIdStopLocationId;
        String mStopSchedule = "";
        String mGFTSStopSchedule = "";
        StopScheduleInfo mStopScheduleInfo;
        StopInfo mStopInfo;
        AdaptorStopScheduleList.ViewHolder mHolder;
        int mGetScheduleType;

        /**
         * Keeps the item itself, not just the holder, so the result lands on the right stop and
         * onPostExecute can tell by reference whether the row was reused.
         */
        public DownloadStopSchedule(AdaptorStopScheduleList.ViewHolder holder) {
            mStopScheduleInfo = holder.item;
            mStopInfo = ShowDetailInfo.getStopInfoByStopId(mRouteId, mStopScheduleInfo.stopId);
            mHolder = holder;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // When a weekday is known it rides on the arrival time argument as
                // "@&weekday=..."; otherwise nothing is appended.
                String weekday = ShowOneStopSchedule.getWeekday(mStopScheduleDate);
                String additionalKey = "";
                if (weekday != null) {
                    additionalKey = "@&weekday=" + weekday;
                }
                if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.stopLocationId)) {
                    int sequenceNo = mStopInfo.sequenceNo;
                    mGFTSStopSchedule = BusQueryFacade.getGTFSStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopLocationId, sequenceNo, 6, mStopScheduleInfo.arrivalTime + additionalKey);
                } else {
                    ArrayList<StopInfo> stopInfoResult = ReadStopInfo.getStopInfoByRouteId(mStopInfo.routeId);
                    if (stopInfoResult != null) {
                        // Finds the smallest sequence number among return-direction stops; 10000
                        // stays if the route has none. Return stops are then numbered from 1: with
                        // return stops 21 to 40, a stop at 25 gives 25 - 21 + 1 = 5.
                        int tSequenceNo = 10000;
                        for (StopInfo info : stopInfoResult) {
                            if (info.goBack.equals("1") && info.sequenceNo < tSequenceNo) {
                                tSequenceNo = info.sequenceNo;
                            }
                        }

                        int sequenceNo = mStopInfo.sequenceNo;
                        if (mStopInfo.goBack.equals("1") && sequenceNo >= tSequenceNo) {
                            sequenceNo = sequenceNo - tSequenceNo + 1;
                        }
                        mStopSchedule = BusQueryFacade.getStopSchedule(mStopInfo.routeId, mStopInfo.goBack, mStopInfo.stopId, sequenceNo, tSequenceNo, Config.pName, 6, mStopScheduleInfo.arrivalTime + additionalKey);
                    }
                }
            } catch (Exception e) {

            }
            // Always true and the value is unused. A failed query shows up only as an empty
            // schedule string, which onPostExecute turns into state 3.
            return true;
        }

        @Override
        protected void onPreExecute() {

        }

        // 在 UI 執行緒上執行, 才可以對 holder 操作
        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (mGFTSStopSchedule == null || mGFTSStopSchedule.isEmpty()) {
                }
                // The row view may have been reused for another stop meanwhile
                boolean isRecycled = mHolder.item != mStopScheduleInfo;
                Drawable drawable = activity.getResources().getDrawable(R.drawable.collapse);
                mHolder.mIvArrivalTime.setBackground(drawable);
                mHolder.mIvArrivalTime.setVisibility(View.VISIBLE);
                mHolder.mtvPlannedSchedule.setVisibility(View.VISIBLE);
                mHolder.mpbPlannedSchedule.setVisibility(View.GONE);
                if (DownloadEstimateTime.isSupportedGFTSCity(mStopInfo.routeId)) {
                    if (mGFTSStopSchedule != null && !mGFTSStopSchedule.isEmpty()) {
                        mHolder.mtvPlannedSchedule.setText(Html.fromHtml(reformatSchedule(mGFTSStopSchedule)));
                        mStopScheduleInfo.timeTable = "2" + mGFTSStopSchedule;
                    } else {
                        String result1 = Translation.translation(mLanguage, "<查詢逾時,請再試一次>", "<Timeout. Please try again!>");
                        mStopScheduleInfo.timeTable = "3" + result1;
                        mHolder.mtvPlannedSchedule.setText(result1);
                        drawable = activity.getResources().getDrawable(R.drawable.expand);
                        mHolder.mIvArrivalTime.setBackground(drawable);
                    }
                } else {
                    // 得到預訂到站時間表
                    if (mStopSchedule != null && !mStopSchedule.isEmpty()) {
                        // The downloaded heading "Timetables" is replaced by the translated
                        // heading.
                        mStopSchedule = mStopSchedule.replace("Timetables", Translation.translation(mLanguage, "預訂到站時間表(誤差5-15分鐘)", "Stop Schedule(Error 5-15 mins)"));

                        mHolder.mtvPlannedSchedule.setText(Html.fromHtml(reformatSchedule(mStopSchedule)));
                        mStopScheduleInfo.timeTable = "2" + mStopSchedule;
                    } else {
                        String result1 = Translation.translation(mLanguage, "<查詢逾時,請再試一次>", "<Timeout. Please try again!>");
                        mStopScheduleInfo.timeTable = "3" + result1;
                        mHolder.mtvPlannedSchedule.setText(result1);
                        drawable = activity.getResources().getDrawable(R.drawable.expand);
                        mHolder.mIvArrivalTime.setBackground(drawable);
                    }
                }
                // The lines above wrote the downloaded state into this holder even if it now shows
                // another stop. Redrawing makes every row render again from its own item's
                // timeTable, which already holds the result.
                if (isRecycled) {
                    notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    }
}
