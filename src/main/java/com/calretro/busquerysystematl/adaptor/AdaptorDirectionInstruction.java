package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;

import java.util.ArrayList;

/**
 * Single-row adapter showing two messages. getItem returns msg for any position.
 */
public class AdaptorDirectionInstruction extends BaseAdapter{
	
	Activity activity;
	public String msg;
	public String msg2;
	public String mLanguage;
	
	public AdaptorDirectionInstruction(Activity activity, String msg, String msg2,
			String language) {
		this.activity = activity;
		this.msg = msg;
		this.msg2 = msg2;
		this.mLanguage = language;
	}
	
	@Override
	public int getCount() {
		return 1;
	}
	
	@Override
	public Object getItem(int position) {
		return msg;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = activity.getLayoutInflater();

		ViewHolder vh= null;
		if (convertView==null){
			// The layout is picked only when the row is first inflated, from the first city id. A
			// GTFS-supported city is checked first, then "hkb", then the default, each with an
			// English variant. A reused view keeps the layout it was made with.
			if (Config.cityId!=null&&Config.cityId.size()>0&&DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))){
				if(mLanguage.equals("En"))
					convertView = li.inflate(R.layout.adaptor_direction_instructiongtfsen, null);
				else
					convertView = li.inflate(R.layout.adaptor_direction_instructiongtfs, null);					
				}
			else {
				if (Config.cityId!=null&&Config.cityId.size()>0&&Config.cityId.get(0).equals("hkb"))
					if(mLanguage.equals("En"))
						convertView = li.inflate(R.layout.adaptor_direction_instructionhkben, null);
					else
						convertView = li.inflate(R.layout.adaptor_direction_instructionhkb, null);
							
			else {
				if(mLanguage.equals("En"))
					convertView = li.inflate(R.layout.adaptor_direction_instructionen, null);
				else
					convertView = li.inflate(R.layout.adaptor_direction_instruction, null);					
				}			
			}
			
			vh=new ViewHolder();
			
			vh.mMsg=(TextView) convertView.findViewById(R.id.tvAdaptorDirectionInstructionMsg);
			vh.mMsg2=(TextView) convertView.findViewById(R.id.tvAdaptorDirectionInstructionMsg2);	
			
			convertView.setTag(vh);
		}
		else
			vh=(ViewHolder)convertView.getTag();

		vh.mMsg.setText(msg);		
		vh.mMsg2.setText(msg2);
 
		TextView tvHint=(TextView)convertView.findViewById(R.id.tvAdaptorDirectionInstructionHint);
		// The GTFS hint fills "$departure" and "$destination" from the first and last stop in
		// stopLocationList. An empty list or any exception leaves the hint as it is. The filled
		// hint is written back, so later calls on the same view find no placeholders and keep the
		// first names. Other cities get the hint passed through Translation on every call.
		if (Config.cityId!=null&&Config.cityId.size()>0&&DownloadEstimateTime.isSupportedGFTSCity(Config.cityId.get(0))){
			try{
				String hint=tvHint.getHint().toString();
				ArrayList<StopLocation> stopLocationList=ReadBusInfoDB.stopLocationList;
				String departure, destination;
				if (stopLocationList.size()>0){
					departure=stopLocationList.get(0).name;
					destination=stopLocationList.get(stopLocationList.size()-1).name;
					tvHint.setHint(hint.replace("$departure", departure).replace("$destination", destination));
				}
			}
			catch (Exception e){}			
		}
		else
			tvHint.setHint(Translation.translation(tvHint.getHint().toString()));

		return convertView;
	}
	
	private class ViewHolder{
		TextView mMsg;
		TextView mMsg2;
	}
}
