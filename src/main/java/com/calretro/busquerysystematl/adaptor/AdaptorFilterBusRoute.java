package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.recentinfo.RecentFilterOutRoute;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Check list of the cities (or bus agencies) whose routes the route search shows; the unchecked ones are filtered out.
 */
public class AdaptorFilterBusRoute extends BaseAdapter
{
	Activity activity;
	String mLanguage;
	/**
	 * keyList and nameList are parallel: a key identifies the row, and the name at the same index
	 * is shown.
	 */
	ArrayList<String> keyList = new ArrayList<String>();
	ArrayList<String> nameList = new ArrayList<String>();
	HashSet<String> filterOutRoute = new HashSet<String>();

	public AdaptorFilterBusRoute(Activity activity, String lang)
	{
		this.activity = activity;
		mLanguage = lang;
		// In agency mode the raw agency ids serve as both keys and names.
		if (Config.isShowFilterAgencyIdCity())
		{
			for (Object agencyId : ReadBusInfoDB.agencyIdList)
			{
				keyList.add((String) agencyId);
				nameList.add((String) agencyId);
			}
		}
		else
		{
			keyList.addAll(Config.cityId);
			// English shows the city ids themselves as names.
			nameList.addAll(mLanguage.toLowerCase().contains("en") ? Config.cityId : Config.cityName);
		}
		// filterOutRoute holds the unchecked keys, starting from the saved set.
		filterOutRoute.addAll(RecentFilterOutRoute.readRecentFilterOutRoute());
	}

	public ArrayList<String> getFilterOutRoute()
	{
		// The result keeps the order of keyList. Saved keys that are no longer in the list are
		// dropped.
		ArrayList<String> result = new ArrayList<String>();
		for (String key : keyList)
		{
			if (filterOutRoute.contains(key))
				result.add(key);
		}
		return result;
	}

	public void selectAll(boolean bSelect)
	{
		filterOutRoute.clear();
		if (!bSelect)
			filterOutRoute.addAll(keyList);
	}

	@Override
	public int getCount()
	{
		return keyList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return keyList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		CheckBox cb;
		if (convertView == null)
			cb = new CheckBox(activity);
		else
			cb = (CheckBox) convertView;
		// The recycled box's old listener must be removed before setChecked. Otherwise it fires
		// and toggles the key of the row the box used to show.
		cb.setOnCheckedChangeListener(null);
		// Falls back to the key when there are fewer names than keys.
		cb.setText(position < nameList.size() ? nameList.get(position) : keyList.get(position));
		cb.setTextSize(18);
		cb.setChecked(!filterOutRoute.contains(keyList.get(position)));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					filterOutRoute.remove(keyList.get(position));
				else
					filterOutRoute.add(keyList.get(position));
			}
		});
		return cb;
	}
}
