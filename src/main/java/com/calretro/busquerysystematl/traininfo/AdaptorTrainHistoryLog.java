package com.calretro.busquerysystematl.traininfo;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystematl.R;

import java.util.ArrayList;

/**
 * Shows logged train trips as rows with train class, number, stations, date and optional booking
 * codes.
 */
public class AdaptorTrainHistoryLog extends BaseAdapter {
    Activity activity;
    public ArrayList<HistoryLogInfo> itemInfo;
    public String mLanguage;

    public AdaptorTrainHistoryLog(Activity a, ArrayList<HistoryLogInfo> _iteminfo, String lang) {
        activity = a;
        itemInfo = _iteminfo;
        mLanguage = lang;
    }
    /**
     * Only replaces the list reference. The caller must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setData(ArrayList<HistoryLogInfo> _iteminfo){
        itemInfo = _iteminfo;
    }

    @Override
    public int getCount() {
        return itemInfo.size();
    }

    @Override
    public Object getItem(int i) {
        return itemInfo.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = activity.getLayoutInflater();
        HistoryLogInfo mNowObj = itemInfo.get(i);
        ViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.adaptor_trainorderlog, null);
            holder = new ViewHolder();
            holder.mTrainClassName = (TextView)view.findViewById(R.id.tvHistryLogTrainClass);
            holder.mTrainId = (TextView)view.findViewById(R.id.tvHistryLogTrainno);
            holder.mFrom = (TextView)view.findViewById(R.id.tvHistryLogFromStation);
            holder.mTo = (TextView)view.findViewById(R.id.tvHistryLogToStation);
            holder.mDate = (TextView)view.findViewById(R.id.tvHistryLogDate);
            holder.mll = (LinearLayout)view.findViewById(R.id.llAdaptorHistoryLog);
            holder.mBookingNo = (TextView)view.findViewById(R.id.tvAdaptorHistoryLogBookingNo);
            holder.item = mNowObj;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // trainClassName is "class@code1@code2...". Part 0 is the class and each further part is
        // listed as a code line. For example "自強號@12@34" gives class "自強" and two lines.
        String[] tempList = (mNowObj.trainStation.trainClassName).split("@");
        String tempClsName = tempList[0];
        if(tempClsName.contains("普悠瑪")){
            tempClsName = "普悠瑪";
        }
        else if(tempClsName.contains("太魯閣")){
            tempClsName = "太魯閣";
        }
        else{
            // Other class names are cut to two characters, for example "自強號" becomes "自強". Names
            // shorter than two characters are kept whole.
            if(tempClsName.length() >= 2)
                tempClsName = tempClsName.substring(0,2);
        }
        // Hidden first so a recycled row with no codes does not show the previous row's codes.
        holder.mll.setVisibility(View.GONE);
        if(tempList.length > 1){
            StringBuilder sb = new StringBuilder();
            for(int j = 1 ; j < tempList.length ;j++){
               if(j > 1){
                    sb.append("<br>");
               }
                sb.append("<font color=\"#55aabb\">電腦代碼:</font><font color=\"#0000ff\">"+tempList[j]+"</font>");
            }
            holder.mll.setVisibility(View.VISIBLE);
            holder.mBookingNo.setText(Html.fromHtml(sb.toString()));
        }
        if(mLanguage.equals("En") && !tempClsName.isEmpty()){
            holder.mTrainClassName.setText(tempClsName);
        }
        else {
            holder.mTrainClassName.setText(tempClsName);
        }
        holder.mTrainId.setText(mNowObj.trainStation.trainId);
        holder.mFrom.setText(mNowObj.trainStation.startStation);
        holder.mTo.setText(mNowObj.trainStation.endStation);
        // Expects "YYYY-MM-DD": the first five characters are dropped and '-' becomes '/', giving
        // "MM/DD". Strings of five characters or fewer show nothing.
        String dT = mNowObj.date;
        if(dT.length() > 5){
            dT = dT.substring(5).replace("-", "/");
        }
        else{
            dT = "";
        }
        holder.mDate.setText(dT);
        // The colour is looked up from the shortened name, so only keywords that survive the cut
        // can match.
        int color = TrainColor.getTrainColor(tempClsName);
        holder.mTrainClassName.setTextColor(color);
        return view;
    }

    private class ViewHolder {
        TextView mTrainId,mFrom,mTo,mDate,mTrainClassName,mBookingNo;
        HistoryLogInfo item;
        LinearLayout mll;
    }
}
