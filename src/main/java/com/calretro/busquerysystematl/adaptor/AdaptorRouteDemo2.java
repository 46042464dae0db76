package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.SetCustomColor;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;

import java.util.ArrayList;

/**
 * One row per display style, with the selected row highlighted.
 */
public class AdaptorRouteDemo2 extends BaseAdapter {
	Activity activity;
	Context context;
	String mLanguage;
	
	int selectedIndex = 0;
	
	public ArrayList<String> itemInfo = new ArrayList<String>();
	
	private class ViewHolder {
		ImageView mImage;
		TextView mText;
		Button mButton;
		LinearLayout mLayoutImage;
	}
	
	public AdaptorRouteDemo2(Activity activity, Context context, String language) {
		this.activity = activity;
		this.context = context;
		mLanguage = language;
		
		// Each style spans three font indices, so font index 7 selects row 2.
		selectedIndex = RecentFontSize.getFontIndex() / 3;
		
		setData();
	}
	
	/**
	 * Appends without clearing, so each call adds another nType rows.
	 */
	public void setData()
	{
		try {
			int nType = RecentFontSize.getNType();
			for (int i = 0; i < nType; i++) itemInfo.add("" + i);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * The list does not redraw on its own; the caller has to refresh it.
	 */
	public void setIndex(int index) {
		this.selectedIndex = index;
	}
	
	public int getIndex() {
		return this.selectedIndex;
	}
	
	View.OnClickListener clickSetColor = new View.OnClickListener () {

		@Override
		public void onClick(View view) {
			SetCustomColor scc = new SetCustomColor();
			scc.setCustomColor(activity, context, mLanguage, null, null);
		}
		
	};
	
	View.OnClickListener clickPreview = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			SetCustomColor.previewCustomColor(context, mLanguage);
		}
	};

	@Override
	public int getCount() {
		return itemInfo.size();
	}

	@Override
	public Object getItem(int pos) {
		return itemInfo.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		
		ViewHolder holder;
		View theView = convertView;
		try {
			if (theView == null) {
				theView = inflater.inflate(R.layout.adaptor_routedemo, null);
				holder = new ViewHolder();
				holder.mImage = (ImageView) theView.findViewById(R.id.ivRouteDemo);
				holder.mText = (TextView) theView.findViewById(R.id.tvRouteDemo);
				holder.mLayoutImage = (LinearLayout) theView.findViewById(R.id.llParentRouteDemo);
				holder.mButton = (Button)theView.findViewById(R.id.btnRouteDemoSetColor);

				theView.setTag(holder);
			} else {
				holder = (ViewHolder) theView.getTag();
			}
			
			// Recycled rows may have been hidden, so visibility is reset first.
			holder.mText.setVisibility(View.VISIBLE);
			holder.mImage.setVisibility(View.VISIBLE);
			
			Integer photo = RecentFontSize.getDemoPhoto2(mLanguage, pos);
			
			try	{
				// demoText holds one pair per row, so row 1 uses entries 2 and 3. The black color
				// resets the white text a recycled selected row may still carry.
				holder.mText.setText(Translation.translation(mLanguage,
						RecentFontSize.demoText[pos*2], RecentFontSize.demoText[pos*2+1]));
				holder.mText.setTextColor(Color.parseColor("#000000"));
			}
			catch (Exception ex) {}
			
			Drawable draw = activity.getResources().getDrawable(photo);
			holder.mImage.setImageDrawable(draw);
			
			if (pos == selectedIndex) {
				holder.mLayoutImage.setBackgroundColor(Color.parseColor("#0000aa"));
				holder.mText.setTextColor(Color.parseColor("#ffffff"));
			}
			else {
				holder.mLayoutImage.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			
			// Rows not supported for the first city are hidden. With no city set, visibility is
			// left as it was.
			if (Config.cityId != null && Config.cityId.size() > 0) {
				if (!RecentFontSize.isSupportedCity(Config.cityId.get(0), pos)) {
					holder.mLayoutImage.setVisibility(View.GONE);
				}
				else {
					holder.mLayoutImage.setVisibility(View.VISIBLE);
				}
			}
			// The custom style row, when selected, gets a "Set" button that opens the color
			// editor. Any other selected row gets "Preview", and unselected rows have no button.
			if (pos == (RecentFontSize.customIndex / 3) && selectedIndex == (RecentFontSize.customIndex / 3)) {
				holder.mButton.setVisibility(View.VISIBLE);
				holder.mButton.setOnClickListener(clickSetColor);
				holder.mButton.setText(Translation.translation(mLanguage, "設定", "Set"));
			} else {
				// 預覽功能
				if (selectedIndex == pos) {
					holder.mButton.setVisibility(View.VISIBLE);
					holder.mButton.setOnClickListener(clickPreview);
					holder.mButton.setText(Translation.translation(mLanguage, "預覽", "Preview"));
				}
				else {
					holder.mButton.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception ex) {}

		return theView;
	}

}
