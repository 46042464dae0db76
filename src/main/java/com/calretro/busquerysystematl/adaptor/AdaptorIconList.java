package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystematl.recentinfo.FavoriteStop;

/**
 * The folder icons the user can choose from (FavoriteStop.iconPool), each shown with the folder name.
 */
public class AdaptorIconList extends BaseAdapter {
	Activity activity;
	Context mContext;
	String mFolderName;

	public AdaptorIconList(Activity activity, Context context, String folderName) {
		this.activity = activity;
		mContext = context;
		mFolderName = folderName;
	}

	@Override
	public int getCount() {
		return FavoriteStop.iconPool.length;
	}

	@Override
	public Object getItem(int position) {
		return FavoriteStop.iconPool[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every row shows the same folder name; only the icon at that position differs.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			// Inflated without a parent, so the layout's root layout params are not applied.
			LayoutInflater inflater = activity.getLayoutInflater();
			vi = inflater.inflate(android.R.layout.simple_list_item_1, null);
		}
		TextView tv = (TextView) vi.findViewById(android.R.id.text1);
		tv.setText(mFolderName);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// iconPool entries are drawable resource ids, drawn left of the text at their own size.
		tv.setCompoundDrawablesWithIntrinsicBounds(FavoriteStop.iconPool[position], 0, 0, 0);
		return vi;
	}
}
