package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;

import java.util.ArrayList;

/**
 * List adapter over plain strings. type picks the row: 1 uses the string-list layout, 2 adds a
 * sequence-number column, 5 shows HTML without the default background, and any other value uses
 * the default layout.
 */
public class AdaptorStopScheduleChoiceOne extends BaseAdapter
{
	Context mContext;
	Activity activity;
	public ArrayList<String> text;
	int[] leftIcon;
	String mLanguage;
	int selectedIndex;
	Integer backgroundColor=null;
	int type =0;
	public int goBackIndex = -1;
	boolean bShowFontFace = false;
	ArrayList<Integer> visibleArray = null;
	boolean bLarger;
	public AdaptorStopScheduleChoiceOne(Activity activity,Context context,ArrayList<String> text,String language)
	{
		this.activity = activity;
		this.text = text;
		mLanguage = language;
		mContext = context;
		// -1 means no row is highlighted; goBackIndex uses the same convention.
		selectedIndex = -1;
		this.leftIcon = null;
		visibleArray = new ArrayList<Integer>();
		bLarger = false;
	}
	public void setVisibleArray(ArrayList<Integer> visibleArray)
	{
		this.visibleArray = visibleArray;
	}
	public void setLarger(boolean bValue)
	{
		this.bLarger = bValue;
	}
	public void setLeftIcon(int[] leftIcon)
	{
		this.leftIcon = leftIcon;
	}
	public void setShowFontFace(boolean bShow)
	{
		bShowFontFace = bShow;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	public void setBackgroundColor(Integer id)
	{
		backgroundColor = id;
	}
	public void setSelectedIndex(int selIndex)
	{
		selectedIndex = selIndex;
	}
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	public void setGoBackIndex(int goBackIndex)
	{
		this.goBackIndex = goBackIndex;
	}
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
	
	private class ViewHolder
	{
		TextView mText;
		LinearLayout mllText;
		TextView mSeq;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi=convertView;
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		if(convertView==null)
		{
			if(type==1)
			{
				vi=inflater.inflate(R.layout.adaptor_stringlist, null);
			}else if(type==2){
				vi=inflater.inflate(R.layout.adaptor_stopschedulechoiceoneseq, null);
			}else{
				vi=inflater.inflate(R.layout.adaptor_stopschedulechoiceone, null);
			}
				
			holder=new ViewHolder();
			holder.mText = (TextView)vi.findViewById(R.id.tvAdaptorStopScheduleChoiceOne);
			holder.mllText = (LinearLayout)vi.findViewById(R.id.llAdaptorStopScheduleChoiceOne);
			// mSeq is looked up only for type 2 and stays null otherwise, so only type 2 branches
			// may touch it.
			if(type==2)
				holder.mSeq = (TextView)vi.findViewById(R.id.tvAdaptorStopScheduleChoiceOneSeq);
			vi.setTag(holder);
		}else{
			holder=(ViewHolder)vi.getTag();
		}
		
		// Rows are recycled, so the background is reset on every bind. The overrides below run in
		// order and the last one wins: a row that is both selected and the goBack row ends up red.
		holder.mllText.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonblue));
		
		try
		{
			 if(type==5)
			 {
				 holder.mllText.setBackground(null);
			 }
			 if(backgroundColor!=null)
			 {
				 holder.mllText.setBackground(activity.getResources().getDrawable(backgroundColor));
			 }
			if(selectedIndex!=-1 && selectedIndex==position)
				holder.mllText.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonpurple));
			if((goBackIndex!=-1) && (goBackIndex==position))
				holder.mllText.setBackground(activity.getResources().getDrawable(R.drawable.gradientbuttonred));
		}catch(Exception ex){
			
		}
		
		String ChineseName = text.get(position);
		if(type==2)
		{
			holder.mSeq.setVisibility(View.VISIBLE);
			// The sequence is 1-based, so position 0 shows "1".
			holder.mSeq.setText(""+(position+1));
		}
		// In type 2, an entry ending in "E" is shown as a dash instead of its text.
		if(type==2 && ChineseName.endsWith("E"))
		{
			holder.mText.setText("-");
		}else if(type==5){
			holder.mText.setText(Html.fromHtml(ChineseName));
		}else
			holder.mText.setText(ChineseName);
		if(bShowFontFace)
			FontFace.setFont(mContext,holder.mText,position);
		try
		{
			// leftIcon is indexed by position. If it is shorter than the list, the exception is
			// caught and that row gets no new icon.
			if(this.leftIcon!=null)
				holder.mText.setCompoundDrawablesWithIntrinsicBounds(this.leftIcon[position], 0, 0, 0);
		}catch(Exception ex){
			
		}
		if(this.bLarger)
			holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_largest_material));
		else
			holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_large_material));
		
		holder.mllText.setVisibility(View.VISIBLE);
		// Visibility is reset on every bind. A null or empty visibleArray shows all rows;
		// otherwise only the listed positions show. Hidden rows still count in getCount.
		if(visibleArray!=null)
		{
			if(visibleArray.size()>0)
			{
				if(!visibleArray.contains(position))
					holder.mllText.setVisibility(View.GONE);
			}
		}
		return vi;
	}

}
