package com.calretro.busquerysystematl.traininfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Dialog list adapter. itemType 0 lists the table's keys; itemType 1 lists the entries stored
 * under one key.
 */
public class AdaptorAlertDialogTrainStationSelection extends BaseAdapter {

	Activity activity;
	Context context;
	public ArrayList<String> itemInfo;
	public int selectedIndex = -1;
	// 0: list of the table's keys
	// 1: entries of one key
	public int itemType;

	public String mTraType;
	
	public AdaptorAlertDialogTrainStationSelection(Activity activity,
			Context c, HashMap<String, ArrayList<String>> stationTable,
			String district, String traType) {
		this.activity = activity;
		this.context = c;
		
		setData(stationTable, district, traType);
	}

	public void setData(HashMap<String, ArrayList<String>> stationTable,
			String district, String traType) {
		mTraType = traType;
		itemInfo = new ArrayList<String>();
		if (district == null) {
			itemType = 0;
			itemInfo.addAll(stationTable.keySet());
			// The "OTHER" key is never listed at level 0.
			itemInfo.remove("OTHER");
			Collections.sort(itemInfo, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});
		} else {
			itemType = 1;
			ArrayList<String> distrctInfo = stationTable.get(district);
			// An absent key leaves itemInfo empty, so getCount returns 0.
			if (distrctInfo != null) {
				// Sorted only when traType contains "air" in any case. The sort reorders the list
				// inside stationTable itself, because itemInfo becomes that same list.
				if(mTraType.toLowerCase().contains("air")) {
					Collections.sort(distrctInfo, new Comparator<String>() {
						@Override
						public int compare(String lhs, String rhs) {
							return lhs.compareTo(rhs);
						}
					});									
				}
				itemInfo = distrctInfo;
			}
		}
	}

	@Override
	public int getCount() {
		return itemInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return itemInfo.get(position);
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * A station not in the list keeps the previous selection.
	 */
	public void setSelectedStation(String station) {
		int i = itemInfo.indexOf(station);
		if (i < 0)
			return;
		selectedIndex = i;
	}

	public int getMainStationIndex(String station) {
		// Returns -1 when the station is absent.
		int i = itemInfo.indexOf(station);
		return i;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder mHolder = null;

		// Holder lookup and font setup run once per inflated view; recycled views reuse them
		// through the tag.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.adaptor_trainstationselectiontext, null);
			mHolder = new ViewHolder();
			mHolder.llStationSelection = (LinearLayout)convertView.findViewById(R.id.llAdaptorTrainStationSelection);
			mHolder.mStation = (TextView) convertView
					.findViewById(R.id.tvAdaptorTrainStationSelectionText);
			mHolder.mIcon = (ImageView) convertView.findViewById(R.id.ivAdaptorTrainStationSelectionIcon);
			FontFace.setFont(context, mHolder.mStation,
					TrainActivity.TrainFont, false);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		String station = (String) itemInfo.get(position);
		// At level 0, except for traType "IND", the first two chars of each key are dropped, so
		// "XYName" shows "Name". Such keys need at least two chars.
		if (itemType == 0 && !mTraType.equals("IND")) {
			station = station.substring(2);
		}
		
		try {
			if(TrainActivity.fontSizeStationSelection != null) {
				mHolder.mStation.setTextSize(TypedValue.COMPLEX_UNIT_PX, ShowDetailInfo.toPixel(context, TrainActivity.fontSizeStationSelection.intValue()));
			}
			if(TrainActivity.bgColorStationSelection != null) {
				mHolder.llStationSelection.setBackgroundColor(TrainActivity.bgColorStationSelection);				
			}
		} catch (Exception e) {
		}		
		
		mHolder.mStation.setText(TrainActivity.abbrevAirport(mTraType, station));

		// The red gradient is replaced by setBackgroundColor when a selected colour is configured.
		if (position == selectedIndex) {
			Drawable myDrawable = activity.getResources().getDrawable(
					R.drawable.gradientbuttonred);
			mHolder.mStation.setBackground(myDrawable);
			mHolder.mStation.setTextColor(Color.parseColor("#ffffff"));	
			try {
				if(TrainActivity.bgColorStationSelectionSelected != null) {
					mHolder.mStation.setBackgroundColor(TrainActivity.bgColorStationSelectionSelected);				
				}
				if(TrainActivity.fgColorStationSelectionSelected != null) {
					mHolder.mStation.setTextColor(TrainActivity.fgColorStationSelectionSelected.intValue());				
				}
			} catch (Exception e) {
			}		
		} else {
			// Both branches reset background and text colour, so a recycled view never keeps
			// another row's selection look.
			mHolder.mStation.setBackgroundColor(Color.parseColor("#ffffff"));
			mHolder.mStation.setTextColor(Color.parseColor("#000000"));		
			try {
				if(TrainActivity.bgColorStationSelection != null) {
					mHolder.mStation.setBackgroundColor(TrainActivity.bgColorStationSelection);				
				}
				if(TrainActivity.fgColorStationSelection != null) {
					mHolder.mStation.setTextColor(TrainActivity.fgColorStationSelection.intValue());				
				}
			} catch (Exception e) {
			}		
						
		}
		
		try {
			// This check is case-sensitive "AIR", unlike setData's lower-case check. The icon is
			// hidden first so a recycled row drops its old flag; it shows again only when a flag
			// bitmap loads.
			if (mTraType.contains("AIR") && itemType == 0) {
				mHolder.mIcon.setVisibility(View.INVISIBLE);
				String code = GetTRAInfo.getCountryCodeFromName(station);
				if(code != null)
					setLogo(code.toLowerCase(), mHolder.mIcon);
			}
		} catch (Exception e) {}				
	
		return convertView;
	}
	
	private void setLogo(String lang, ImageView icon) {
		try {
			// "hk" uses the "cn" flag asset.
			if(lang.equals("hk"))
				lang = "cn";
			String path = "flags/" + lang + ".png";
			Bitmap myBitmap = this.getBitmapFromAsset(context, path);
			if (myBitmap != null) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageBitmap(myBitmap);
			}
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Returns null when the asset cannot be opened or decoded.
	 */
	private Bitmap getBitmapFromAsset(Context context, String strfileName) {
		try {
			InputStream istr;
			Bitmap myBitmap = null;
			istr = context.getAssets().open(strfileName);
			myBitmap = BitmapFactory.decodeStream(istr);
			istr.close();
			return myBitmap;
		} catch (Exception e) {
			return null;
		}

	}	
	
	private class ViewHolder {
		TextView mStation;
		ImageView mIcon;
		LinearLayout llStationSelection;
	}
}
