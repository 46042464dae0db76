package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquerysystematl.R;

import java.util.ArrayList;

/**
 * Lists route ids and shows each route's name in bold.
 */
public class AdaptorPlateNumRouteList extends BaseAdapter{
	Context mContext;
	Activity activity;
	String mLanguage;
	
	public ArrayList<String> routeList;

	private class ViewHolder {
		TextView mRouteName;
	}
	
	public AdaptorPlateNumRouteList(Context context, Activity activity, ArrayList<String> routeList) {
		this.mContext = context;
		this.activity = activity;
		setData(routeList);
	}
	
	/**
	 * Only routes that ReadBusInfoDB can resolve are kept. A null list throws inside the try and
	 * leaves the list empty. A failure partway keeps the routes added so far.
	 */
	public void setData(ArrayList<String> routeList) {
		this.routeList = new ArrayList<String>();
		
		// 檢查路線是否可讀取
		try {
			for (String routeId : routeList) {
				RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeId);
				if (ri == null) continue;
				
				this.routeList.add(routeId);
			}
		}
		catch (Exception ex) {}
	}
	
	@Override
	public int getCount() {
		return this.routeList.size();
	}

	@Override
	public Object getItem(int pos) {
		return this.routeList.get(pos);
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
			theView = inflater.inflate(R.layout.adaptor_platenumroutelist, null);
			
			holder = new ViewHolder();
			holder.mRouteName = (TextView) theView.findViewById(R.id.tvAdaptorRouteListRouteName);
			
			theView.setTag(holder);			
		} else {
			holder = (ViewHolder) theView.getTag();
		}
		
		// The route is looked up again for every bind. A missing route shows an empty name.
		RouteInfo ri = ReadBusInfoDB.getRouteInfo(routeList.get(position));
		String routeName = "";
		if (ri != null) {
			routeName = ri.name;
		}
		holder.mRouteName.setTypeface(holder.mRouteName.getTypeface(), Typeface.BOLD);
		holder.mRouteName.setText(routeName);
		
		return theView;
	}
}
