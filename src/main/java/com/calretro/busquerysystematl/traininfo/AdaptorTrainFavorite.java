package com.calretro.busquerysystematl.traininfo;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.recentinfo.FavoriteTrain;

import java.util.ArrayList;

/**
 * Lists saved favourite train routes. Row 0 is drawn as a red header that shows its type text
 * where the other rows show a delete button.
 */
public class AdaptorTrainFavorite extends BaseAdapter {
    Activity activity;
    ArrayList<FavoriteTrainInfo> mFavoriteTrain ;
    String mAddText;
    String mTrailType;
    String mLanguage;
    public AdaptorTrainFavorite(Activity a, String type, ArrayList<String> list, String addText, String lang){
        mAddText = addText;
        mTrailType = type;
        activity = a;
        mLanguage = lang;
        mFavoriteTrain = new ArrayList<FavoriteTrainInfo>();
        // Each entry must be "start@end@type" with "-" for an empty field, or indexing fails. For
        // example "A@B@X$Y" gives start A, end B, type X and typeText Y.
        for(String str : list){
            String[] temp = str.split("@");
            String start = (temp[0].equals("-"))?"":temp[0];
            String end = (temp[1].equals("-"))?"":temp[1];
            String type1 = (temp[2].equals("-"))?"":temp[2];
            // A route whose start equals its end is shown as a single station.
            if(start.equals(end)){
                end = "";
            }
            // The type field may carry display text after '$'. Without it typeText is "".
            String[] tempT = type1.split("\\$");
            FavoriteTrainInfo fInfo = new FavoriteTrainInfo(start,end,tempT[0],(tempT.length > 1)?tempT[1]:"");
            mFavoriteTrain.add(fInfo);
        }
    }

    @Override
    public int getCount() {
        return mFavoriteTrain.size();
    }

    @Override
    public FavoriteTrainInfo getItem(int i) {
        return mFavoriteTrain.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = activity.getLayoutInflater();
        FavoriteTrainInfo mNowObj = mFavoriteTrain.get(i);
        ViewHolder holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.adaptor_trainfavorite, null);
            holder = new ViewHolder();
            holder.mStart = (TextView)view.findViewById(R.id.tvAdaptorTrainFavoriteStart);
            holder.mEnd = (TextView)view.findViewById(R.id.tvAdaptorTrainFavoriteEnd);
            holder.mType = (TextView)view.findViewById(R.id.tvAdaptorTrainFavoriteType);
            holder.mLLDetail = (LinearLayout) view.findViewById(R.id.llTrainFavoriteDetail);
            holder.mLLDelete = (LinearLayout) view.findViewById(R.id.llTrainFavoriteDelete);
            holder.mTvDelete = (TextView) view.findViewById(R.id.tvAdaptorTrainFavoriteDelete);
            holder.mDelete = (ImageButton) view.findViewById(R.id.imgBtnTrainFavoriteDelete);
            // The listener is attached only when a view is inflated. It reads its item from the
            // button tag, which is reset on every bind, so a recycled row deletes the item it
            // currently shows.
            holder.mDelete.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    FavoriteTrainInfo delObj = (FavoriteTrainInfo)view.getTag();
                    if(delObj != null){
                        // The removal key is built as "trailType|start@end@type". An empty end is
                        // replaced by start, which reverses the clearing done in the constructor.
                        String d = delObj.end;
                        if(delObj.end.isEmpty()){
                            d = delObj.start;
                        }
                        FavoriteTrain.remove(mTrailType+"|"+delObj.start+"@"+d+"@"+delObj.type,mLanguage);
                        // Removes by the position recorded at the last bind of this item.
                        mFavoriteTrain.remove(delObj.position);
                        notifyDataSetChanged();
                    }
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if(i < mFavoriteTrain.size() -1){
            holder.mLLDetail.setVisibility(View.VISIBLE);
        }
        if(i == 0){
            holder.mStart.setBackgroundColor( Color.parseColor("#b22222"));
            holder.mEnd.setBackgroundColor( Color.parseColor("#b22222"));
            holder.mType.setBackgroundColor( Color.parseColor("#b22222"));
            holder.mStart.setTextColor(Color.parseColor("#ffffff"));
            holder.mEnd.setTextColor(Color.parseColor("#ffffff"));
            holder.mType.setTextColor(Color.parseColor("#ffffff"));
            holder.mDelete.setBackgroundColor(Color.parseColor("#b22222"));
            holder.mDelete.setVisibility(View.GONE);
            holder.mTvDelete.setVisibility(View.VISIBLE);
            holder.mLLDelete.setBackgroundColor(Color.parseColor("#b22222"));
            holder.mTvDelete.setText(mNowObj.type);
        }
        else{
            // These defaults are kept if the configured colour strings cannot be parsed. A colour
            // assigned before an exception keeps its parsed value. "transparent" maps to 0, a
            // fully transparent ARGB value.
            Integer foreColor = Color.parseColor("#55aabb");
            Integer backgColor = Color.parseColor("#ffffff");
            try {
                if(TrainActivity.favoriteTrainColorForeground.toLowerCase().contains("transparent")){
                    foreColor = 0;
                }
                else{
                    foreColor = Color.parseColor(TrainActivity.favoriteTrainColorForeground);
                }
                if(TrainActivity.favoriteTrainColorBackground.toLowerCase().contains("transparent")){
                    backgColor = 0;
                }
                else{
                    backgColor = Color.parseColor(TrainActivity.favoriteTrainColorBackground);
                }
            }
            catch (Exception e){}
            holder.mStart.setBackgroundColor(backgColor);
            holder.mEnd.setBackgroundColor(backgColor);
            holder.mType.setBackgroundColor(backgColor);
            holder.mStart.setTextColor(foreColor);
            holder.mEnd.setTextColor(foreColor);
            holder.mType.setTextColor(foreColor);

            holder.mDelete.setBackgroundColor(backgColor);
            holder.mDelete.setVisibility(View.VISIBLE);
            holder.mTvDelete.setVisibility(View.GONE);
            holder.mLLDelete.setBackgroundColor(backgColor);
        }
        holder.mStart.setText(mNowObj.start);
        holder.mEnd.setText(mNowObj.end);
        holder.mType.setText(mNowObj.typeText);
        // The tag and position are refreshed on every bind so that the shared click listener acts
        // on this row's item.
        holder.mDelete.setTag(mNowObj);
        mNowObj.position = i;
        return view;
    }
    private class ViewHolder {
        TextView mStart;
        TextView mEnd;
        TextView mType;
        TextView mTvDelete;
        LinearLayout mLLDetail;
        LinearLayout mLLDelete;
        ImageButton mDelete;
    }
    /**
     * One favourite route. position holds the row index from the most recent getView.
     */
    public class FavoriteTrainInfo{
        public String start;
        public String end;
        public String type;
        public String typeText;
        public int position;
        public  FavoriteTrainInfo(String s,String e,String t,String tt){
            start = s;
            end = e;
            type = t;
            typeText = tt;
        }
    }
}
