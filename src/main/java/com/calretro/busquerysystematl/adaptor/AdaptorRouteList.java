package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.PrepareDataHelper;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * One row per distinct route, sorted by the name shown to the user.
 */
public class AdaptorRouteList  extends BaseAdapter {
	Context mContext;
	Activity activity;
	String mLanguage;
	
	public ArrayList<StopInfo> stopInfoList;

	private class ViewHolder {
		TextView mRouteName;
		TextView mDestination;
		TextView mCityName;
	}
	
	public AdaptorRouteList(Context context, Activity activity, ArrayList<StopInfo> stopInfoList, 
			String mLanguage) {
		this.mContext = context;
		this.activity = activity;
		this.mLanguage = mLanguage;
		setData(stopInfoList);
	}
	
	/**
	 * Keeps the first StopInfo seen for each routeId. A null list throws, because there is no
	 * catch here.
	 */
	public void setData(ArrayList<StopInfo> stopInfoList) {
		this.stopInfoList = new ArrayList<StopInfo>();
		
		HashSet<String> routeSet = new HashSet<String>();
		for (StopInfo si : stopInfoList) {
			if (routeSet.contains(si.routeId)) {
				continue;
			}
			routeSet.add(si.routeId);
			this.stopInfoList.add(si);
		}
		
		// The sort uses the alias, so user-set names decide the order.
		Collections.sort(this.stopInfoList, new Comparator<StopInfo>() {

			@Override
			public int compare(StopInfo lhs, StopInfo rhs) {
				return RecentCustomRouteAlias.routeName(lhs.routeId).compareTo(
						RecentCustomRouteAlias.routeName(rhs.routeId));
			}
			
		});
	}
	
	@Override
	public int getCount() {
		return this.stopInfoList.size();
	}

	@Override
	public Object getItem(int pos) {
		return this.stopInfoList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		
		View theView = convertView;
		ViewHolder holder;
		if (theView == null) {
			theView = inflater.inflate(R.layout.adaptor_routelist, null);
			
			holder = new ViewHolder();
			holder.mRouteName = (TextView) theView.findViewById(R.id.tvAdaptorRouteListRouteName);
			holder.mDestination = (TextView) theView.findViewById(R.id.tvAdaptorRouteListDestination);
			holder.mCityName = (TextView) theView.findViewById(R.id.tvAdaptorRouteListCity);
			
			theView.setTag(holder);			
		} else {
			holder = (ViewHolder) theView.getTag();
		}
		
		StopInfo si = this.stopInfoList.get(position);
		holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);
		holder.mRouteName.setText(RecentCustomRouteAlias.routeName(si.routeId));
		holder.mDestination.setText(ShowDetailInfo.getRouteDestination(si.routeId));
		// Cleared first because a recycled row may still show the city of another route.
		holder.mCityName.setText("");
		
		if (si.routeId.startsWith("ire") || si.routeId.startsWith("wil")) {
			// The text after the three-letter prefix, up to the first "@": "ireAbc@12" gives
			// "Abc".
			String cityName = si.routeId.substring(3).split("@")[0];
			holder.mCityName.setText(cityName);
		}
		else if (si.routeId.length() > 3 && 
				!si.routeId.startsWith("ttc") && !si.routeId.startsWith("smr") && !si.routeId.startsWith("lon")
				&& !si.routeId.startsWith("lot") && !si.routeId.startsWith("ptl") && !si.routeId.startsWith("sin")
				&& !PrepareDataHelper.isNYCGroupCity(si.routeId)
				&& !DownloadEstimateTime.isCTAGroupCity(si.routeId)
				&& !DownloadEstimateTime.isOCTGroupCity(si.routeId)
				&& !si.routeId.startsWith("bar")) {
			// Config.cityId and Config.cityName are read at the same index. English shows the id,
			// other languages show the name.
			String cityId = si.routeId.substring(0, 3);
			int cityIdIndex = Config.cityId.indexOf(cityId);
			if (cityIdIndex >= 0) {
				if (mLanguage.equals("En")) {
					holder.mCityName.setText(cityId);
				}
				else {
					String cityName = Config.cityName.get(cityIdIndex);
					holder.mCityName.setText(cityName);
				}
			} else {
				holder.mCityName.setText("");
			}
		}
		
		if (Config.bDisplaySmallFont) {
			// getDimension returns pixels, so the size is set in PX to avoid scaling it twice.
			holder.mDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		}
		else {
			holder.mDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
		}
		
		return theView;
	}
}
