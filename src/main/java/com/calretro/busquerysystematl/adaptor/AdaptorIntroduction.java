package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystematl.R;

import java.util.ArrayList;

/**
 * Lines of the introduction page: "[H]" marks a header, "[R]" a recent query that the user can pick.
 * In copyright mode the lines are the data sources, with their web links.
 */
public class AdaptorIntroduction extends BaseAdapter
{
	Activity activity;
	ArrayList<String> text;
	boolean bCopyRight = false;

	public AdaptorIntroduction(Activity activity, ArrayList<String> text)
	{
		this.activity = activity;
		this.text = text;
	}

	public void setIsCopyRight(boolean bCopyRight)
	{
		this.bCopyRight = bCopyRight;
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

	private class ViewHolder
	{
		TextView mText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			vi = inflater.inflate(R.layout.adaptor_introduction, null);
			holder = new ViewHolder();
			holder.mText = (TextView) vi.findViewById(R.id.tvAdaptorIntroductionMainText);
			vi.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) vi.getTag();
		}

		String line = text.get(position);
		// Recycled rows keep the last row's style, so bold, colour and link mask are reset before
		// each line.
		holder.mText.setTypeface(null, Typeface.NORMAL);
		holder.mText.setTextColor(Color.BLACK);
		holder.mText.setAutoLinkMask(0);
		if (line.startsWith("[H]"))
		{
			// Drops the three-character marker: "[H]Routes" shows as bold "Routes".
			line = line.substring(3);
			holder.mText.setTypeface(null, Typeface.BOLD);
		}
		else if (line.startsWith("[R]"))
		{
			line = line.substring(3);
			holder.mText.setTextColor(Color.BLUE);
		}
		// The link mask has to be set before setText, because links are found when the text is
		// set.
		if (bCopyRight)
			holder.mText.setAutoLinkMask(Linkify.WEB_URLS);
		holder.mText.setText(line);
		return vi;
	}
}
