package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.googleplace.PlaceInfo;

import java.util.ArrayList;

/**
 * One-line rows showing each place's placeName. The caller's list is held as is, so edits to it
 * show after notifyDataSetChanged.
 */
public class AdaptorPlaceList extends BaseAdapter
{
	Activity activity;
	ArrayList<PlaceInfo> placeList;

	public AdaptorPlaceList(Activity activity, ArrayList<PlaceInfo> placeList)
	{
		this.activity = activity;
		this.placeList = placeList;
	}

	@Override
	public int getCount()
	{
		return placeList.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the PlaceInfo itself; the item id is just the position.
		return placeList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		if (convertView == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			vi = inflater.inflate(android.R.layout.simple_list_item_1, null);
		}
		((TextView) vi.findViewById(android.R.id.text1)).setText(placeList.get(position).placeName);
		return vi;
	}
}
