package com.calretro.busquerysystematl.nearby;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystematl.R;

import java.util.ArrayList;

/**
 * Turns a tagged text message into sections. "[H1]" or "[H2]" lines open a section, and
 * "[D1]"/"[D2]" lines append to its first or second detail.
 */
public class AdaptorNearbyDetail extends BaseAdapter {
    Activity activity;
    public class NearbyDetailInfo {
        String title;
        String detail1 = "";
        String detail2 = "";
        String type;

        public NearbyDetailInfo(String title, String type) {
            this.title = title;
            this.type = type;
        }
    }

    private class ViewHolder {
        TextView mTitle;
        TextView mDetail1;
        TextView mDetail2;
        LinearLayout mLayoutDetail2;
        LinearLayout mLayoutDetailInfo;
        ImageView mGoogle;
    }
    public ArrayList<NearbyDetailInfo> itemInfo = new ArrayList<NearbyDetailInfo>();

    public AdaptorNearbyDetail(Activity activity, String msg) {
        this.activity = activity;
        setData(msg);
    }
    /**
     * Example: "[H1]A\n[D1]x\n[D1]y\n[H2]B" yields A with detail1 "x\ny" and B with no details.
     * Empty lines and lines without a known tag are skipped.
     */
    public void setData(String msg) {
        String[] msgArray = msg.split("\n");
        NearbyDetailInfo info = null;
        for (int i = 0;i < msgArray.length;i++) {
            if (msgArray[i].isEmpty()) continue;
            if (msgArray[i].startsWith("[H1]")) {
                if (info != null) itemInfo.add(info);
                // replace strips every occurrence of the tag in the line, not only the leading
                // one.
                msgArray[i] = msgArray[i].replace("[H1]", "");
                info = new NearbyDetailInfo(msgArray[i], "H1");
            }
            else if (msgArray[i].startsWith("[H2]")) {
                if (info != null) itemInfo.add(info);
                msgArray[i] = msgArray[i].replace("[H2]", "");
                info = new NearbyDetailInfo(msgArray[i], "H2");
            }
            else if (msgArray[i].startsWith("[D1]")) {
                msgArray[i] = msgArray[i].replace("[D1]", "");
                if (!info.detail1.isEmpty()) info.detail1 += "\n";
                info.detail1 += msgArray[i];
            }
            else if (msgArray[i].startsWith("[D2]")) {
                msgArray[i] = msgArray[i].replace("[D2]", "");
                if (!info.detail2.isEmpty()) info.detail2 += "\n";
                info.detail2 += msgArray[i];
            }
        }
        // Adds the last section, since no following header pushed it.
        if (info!= null) itemInfo.add(info);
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
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_nearbydetail, null);
            holder = new ViewHolder();
            holder.mTitle = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyDetailInfoTitle);
            holder.mDetail1 = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyDetailInfoDetail1);
            holder.mDetail2 = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyDetailInfoDetail2);
            holder.mLayoutDetail2 = (LinearLayout) convertView.findViewById(R.id.layoutNearbyDetailInfoDetail2);
            holder.mLayoutDetailInfo = (LinearLayout) convertView.findViewById(R.id.layoutAdaptorNearbyDetailInfo);
            holder.mGoogle = (ImageView) convertView.findViewById(R.id.imgPowerByGoogle);
          convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        NearbyDetailInfo ndi = itemInfo.get(position);
        // Rendered as HTML so links open via LinkMovementMethod. HTML rendering treats the "\n"
        // joins made in setData as plain spaces.
        holder.mTitle.setText(Html.fromHtml(ndi.title));

        holder.mDetail1.setText(Html.fromHtml(ndi.detail1));
        holder.mDetail2.setText(Html.fromHtml(ndi.detail2));
        holder.mDetail1.setMovementMethod(LinkMovementMethod.getInstance());
        holder.mDetail2.setMovementMethod(LinkMovementMethod.getInstance());
        holder.mDetail1.setLinkTextColor(Color.parseColor("#dddddd"));
        holder.mDetail2.setLinkTextColor(Color.parseColor("#dddddd"));

        // The second detail box is hidden when empty, so sections without D2 lines take no room.
        if (ndi.detail2.isEmpty()) holder.mLayoutDetail2.setVisibility(View.GONE);
        else holder.mLayoutDetail2.setVisibility(View.VISIBLE);

        // H1 and H2 sections differ only in background colour.
        if (ndi.type.equals("H1")) {
            holder.mLayoutDetailInfo.setBackgroundColor(Color.parseColor("#55aabb"));
            holder.mGoogle.setVisibility(View.GONE);
        }
        else {
            holder.mLayoutDetailInfo.setBackgroundColor(Color.parseColor("#66bbcc"));
            holder.mGoogle.setVisibility(View.GONE);
        }

        return convertView;
    }
}
