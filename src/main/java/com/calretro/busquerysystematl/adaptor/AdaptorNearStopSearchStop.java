package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A plain one-line-per-string list, used for the stop search suggestions.
 */
public class AdaptorNearStopSearchStop extends BaseAdapter
{
	Context mContext;
	Activity activity;
	ArrayList<String> text;

	public AdaptorNearStopSearchStop(Activity activity, Context context, ArrayList<String> text)
	{
		this.activity = activity;
		mContext = context;
		this.text = text;
	}

	/**
	 * Replaces the list only. The caller must call notifyDataSetChanged for the rows to redraw.
	 */
	public void setData(ArrayList<String> text)
	{
		this.text = text;
	}

	@Override
	public int getCount()
	{
		return text.size();
	}

	@Override
	public Object getItem(int position)
	{
		return text.get(position);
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
		((TextView) vi.findViewById(android.R.id.text1)).setText(text.get(position));
		return vi;
	}
}
