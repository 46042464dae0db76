package com.calretro.busquerysystematl.traininfo;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquerysystematl.R;

/**
 * A one-row adapter that shows a mode-dependent logo, two optional messages and an HTML hint.
 */
public class AdaptorTrainInstruction extends BaseAdapter {
    Activity activity;
    public String mTrailType;
    public String msg;
    public String msg2;

    public String mHintStr;
    String mLanguage;
    public AdaptorTrainInstruction(Activity a, String type, String msg1,String msg_2, String hintStr, String lang){
        activity = a;
        mTrailType = type;
        msg = msg1;
        msg2 = msg_2;
        mHintStr = hintStr;
        mLanguage = lang;
    }


    @Override
    public int getCount() {
        // Always exactly one row, and getItem returns msg for any index.
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return msg;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.adaptor_train_instruction, null);
            holder= new ViewHolder();
            holder.mMsg = (TextView)view.findViewById(R.id.tvAdaptorTrainInstructionMsg);
            holder.mMsg2 = (TextView)view.findViewById(R.id.tvAdaptorTrainInstructionMsg2);
            holder.mTvHint = (TextView)view.findViewById(R.id.tvAdaptorTrainInstructionHint);
            holder.mLogo = (ImageView)view.findViewById(R.id.ivTrainIntro);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // "THSR" must match exactly, while the other modes match by substring and the first
        // matching branch wins. Any unmatched mode gets the train map. A language is treated as
        // English when it contains "en" in any case.
        if(mTrailType.equals("THSR")){
            if(mLanguage.toLowerCase().contains("en"))
                holder.mLogo.setImageResource(R.drawable.hsr256stationmapen);
            else
                holder.mLogo.setImageResource(R.drawable.hsr256stationmap);
        }
        else if(mTrailType.contains("AIR")){
            if(mLanguage.toLowerCase().contains("en"))
                holder.mLogo.setImageResource(R.drawable.airplane128stationmapen);
            else
                holder.mLogo.setImageResource(R.drawable.airplane128stationmap);
        }
        else if(mTrailType.contains("FAVORITESTOP")){
            holder.mLogo.setImageResource(R.drawable.favorite56);
        }
        else if(mTrailType.contains("ARRIVALTIME")){
            holder.mLogo.setImageResource(R.drawable.bus256);
        }
        else if(mTrailType.contains("NEARBYSTOP")){
            holder.mLogo.setImageResource(R.drawable.arrivaltime256);
        }
        else{
            if(mLanguage.toLowerCase().contains("en"))
                holder.mLogo.setImageResource(R.drawable.train256stationmapen);
            else
                holder.mLogo.setImageResource(R.drawable.train256stationmap);
        }
        // The text is cleared so the hint is visible. Newlines become <br> because Html.fromHtml
        // does not keep plain line breaks. The field is rewritten, but a second pass finds no "\n"
        // left to change. An exception leaves the earlier hint in place.
        try {
            holder.mTvHint.setText("");
            mHintStr = mHintStr.replace("\n","<br>");
            holder.mTvHint.setHint(Html.fromHtml(mHintStr));
        }
        catch (Exception e){

        }
        holder.mMsg.setText(msg);
        holder.mMsg2.setText(msg2);
        // Empty messages are hidden. msg and msg2 must not be null.
        if(msg.isEmpty()){
            holder.mMsg.setVisibility(View.GONE);
        }
        else{
            holder.mMsg.setVisibility(View.VISIBLE);
        }
        if(msg2.isEmpty()){
            holder.mMsg2.setVisibility(View.GONE);
        }
        else{
            holder.mMsg2.setVisibility(View.VISIBLE);
        }
        return view;
    }
    private class ViewHolder {
        TextView mMsg,mMsg2,mTvHint;
        ImageView mLogo;
    }
}
