package com.calretro.busquerysystematl.nearby;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquerysystematl.R;

/**
 * Help shown in the nearby list: what the user said and how to ask for nearby places.
 */
public class AdaptorNearbyInstruction extends BaseAdapter {
    /**
     * mSpeechInput and mInstruction are public, so the owner can change them and call
     * notifyDataSetChanged.
     */
    Activity activity;
    public String mSpeechInput;
    public String mInstruction;
    String mLanguage;

    public AdaptorNearbyInstruction(Activity a, String speechInput, String instruction, String lang) {
        activity = a;
        mSpeechInput = speechInput;
        mInstruction = instruction;
        mLanguage = lang;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return mInstruction;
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
            // This shares the train instruction layout. With a null parent, the layout params of
            // the XML root are not applied.
            view = inflater.inflate(R.layout.adaptor_train_instruction, null);
            holder = new ViewHolder();
            holder.mMsg = (TextView) view.findViewById(R.id.tvAdaptorTrainInstructionMsg);
            holder.mMsg2 = (TextView) view.findViewById(R.id.tvAdaptorTrainInstructionMsg2);
            holder.mTvHint = (TextView) view.findViewById(R.id.tvAdaptorTrainInstructionHint);
            holder.mLogo = (ImageView) view.findViewById(R.id.ivTrainIntro);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A recycled row keeps its old state, so every view is set on each call.
        holder.mLogo.setImageResource(R.drawable.nearby64);
        holder.mTvHint.setVisibility(View.GONE);
        // Null or empty speech input hides the message line instead of showing a blank row.
        if (mSpeechInput == null || mSpeechInput.isEmpty()) {
            holder.mMsg.setVisibility(View.GONE);
        } else {
            holder.mMsg.setVisibility(View.VISIBLE);
            holder.mMsg.setText(mSpeechInput);
        }
        holder.mMsg2.setText(mInstruction);
        return view;
    }

    private class ViewHolder {
        TextView mMsg, mMsg2, mTvHint;
        ImageView mLogo;
    }
}
