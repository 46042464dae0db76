package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calretro.busquery.util.Util;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;

import java.util.ArrayList;
import java.util.Date;

/**
 * Departure-time list with one time per row. Each item is "HH:mm" followed by a one-letter
 * highlight tag.
 */
public class AdaptorStopScheduleChoiceFour extends BaseAdapter {
	Activity activity;	
	Context mContext;
	AdaptorBusStop mParent = null;
	public ArrayList<String> item;
	public ArrayList<String> itemVehicle;
	String mDirection = "";
	String mLanguage;
	boolean bEnableHighlight;
	View.OnClickListener clickItem;
	public AdaptorStopScheduleChoiceFour(AdaptorBusStop parent,Activity a,Context context, String direction,ArrayList<String> list,ArrayList<String> listVehicle,String language,Integer timeZone) {            		
		this.activity = a;
		this.mLanguage = language;
		this.mContext = context;
		mParent = parent;
		mDirection = direction;
		bEnableHighlight = true;
		clickItem = null;				

		try{
			// Uses the local clock as "HH:mm", or the time-zone-adjusted time when a zone is
			// given.
			Date d = new Date();
			int hour = d.getHours();
			int minute = d.getMinutes();
			String inputDate = String.format("%02d", hour)+":"+String.format("%02d", minute);			

			if(timeZone!=null){			
				inputDate = Util.getCurTimeWithTimeZone(timeZone);
			}
					
			
			item = new ArrayList<String>();
			itemVehicle = new ArrayList<String>();

			// A null list leaves both lists empty, so getCount returns 0.
			if(list==null){
				return;
			}
			int index = 0;	
			StringBuilder str = new StringBuilder();
			StringBuilder strVehicle = new StringBuilder();
			boolean bFirst = true;
			for(int i=0;i<list.size();i++){
				// The counter wraps at 1, so each row holds one time. The "@" joins and the
				// padding loop below never add anything at this width.
				if(index == 1){//one item per row
					item.add(str.toString());					
					itemVehicle.add(strVehicle.toString());
					str = new StringBuilder();
					strVehicle = new StringBuilder();
					index = 0;
				}
				if(!str.toString().isEmpty()){
					str.append("@");
				}
				if(!strVehicle.toString().isEmpty()){
					strVehicle.append("@");
				}

				String time = list.get(i);
				String colorTag = "L"; //E: next upcoming time, G: later upcoming time, L: past time

				if(bEnableHighlight==true){
					// Comparing strings works only because times are zero-padded "HH:mm". With now
					// "08:15", "08:10" gets L, "08:20" gets E and "08:40" gets G. bEnableHighlight
					// is always true here, so tags are always computed, and setEnableHighlight
					// affects only colouring.
					if(time.compareTo(inputDate)>=0){
						if(bFirst==true){
							bFirst = false;
							colorTag = "E";
						}
						else{
							colorTag = "G";
						}				
					}

				}
				str.append(time+colorTag);
				
				// Vehicle data is used only when it matches the times one-to-one. Otherwise every
				// row gets "-".
				if(listVehicle!=null && listVehicle.size()==list.size()){
				
					String vehicle = listVehicle.get(i);
					String strValidVehicle = vehicle.replace("@", "#"); //use # to replace @ because vehicles are seperated by @
					strVehicle.append(strValidVehicle);
				}
				else{
					strVehicle.append("-");
				}
				index++;
			}
			if(index>0){
				for(;index<1;index++){
					str.append("@_");					
					strVehicle.append("@_");
				}
				item.add(str.toString());		
				itemVehicle.add(strVehicle.toString());
			}
		}catch(Exception ex){

		}
	} 

	public void setOnClickItem(View.OnClickListener onClickItem){
		this.clickItem = onClickItem;
	}

	public int getCount() {
		return item.size();
	}         

	public Object getItem(int position) {
		return item.get(position);
	}   

	public void setEnableHighlight(boolean bEnable){
		bEnableHighlight = bEnable;		
	}

	public long getItemId(int position) {
		return position;
	}                    

	private class ViewHolder {
		Button mBtn1;
		TextView mVehicle;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder = null;				
		
		try{
			if(convertView==null){
				convertView = inflater.inflate(R.layout.adaptor_stopschedulechoicefour, null);

				holder = new ViewHolder();                                				                                

				holder.mBtn1 = (Button) convertView.findViewById(R.id.btnAdaptorStopScheduleChoiceFour1);

				holder.mVehicle = (TextView)convertView.findViewById(R.id.tvAdaptorStopScheduleChoiceFourVehicle);
				
				// The listener is set only when a view is inflated, and the parent's listener wins
				// over clickItem. An item listener set after rows exist does not reach them.
				if(mParent!=null){
					holder.mBtn1.setOnClickListener(mParent.clickArrivalTimeListFour);
				}
				else if(clickItem!=null){
					holder.mBtn1.setOnClickListener(clickItem);
				}				

				convertView.setTag(holder);
			} 
			else{                          
				holder = (ViewHolder) convertView.getTag();	    	
			}

			String temp = item.get(position);	
			String temp2 = itemVehicle.get(position);			
			// Hidden on every bind, and shown only when this row has vehicle data.
			holder.mVehicle.setVisibility(TextView.GONE);
			
			Button[] btnArr = new Button[4];
			btnArr[0] = holder.mBtn1;

			Date d = new Date();
			int hour = d.getHours();
			int minute = d.getMinutes();
			String currentHour = String.format("%02d", hour);
			String currentMinute = String.format("%02d", minute);

			String[] buttons = temp.split("@");
			String[] vehicles = temp2.split("@");
			if(buttons.length==1){
				for(int i=0;i<buttons.length;i++){
				
					temp = buttons[i].replace("_", "");
					if(temp.isEmpty()){
						btnArr[i].setText("");
						continue;
					}
					
					// "08:20E" gives tag "E" and text "08:20". A shorter item throws, is caught,
					// and the row keeps its old contents.
					String colorTag = temp.substring(5, 6);
					temp = temp.substring(0, 5);
					

					if(bEnableHighlight==true && !colorTag.equals("L")){
						if(colorTag.equals("E")){
							btnArr[i].setTextColor(Color.parseColor("#ffff00"));
						}
						else{
							btnArr[i].setTextColor(Color.parseColor("#eeee00"));
						}
					}
					else{
						btnArr[i].setTextColor(Color.parseColor("#ffffff"));
					}
					btnArr[i].setText(temp);
					if(vehicles[i].equals("-")){
						//nothing to be filled
					}
					else{
						// "#" stands in for the "@" that was replaced during construction. A label
						// of "L1" shows the wheelchair icon, and any other label shows the bus
						// icon.
						String[] vehicle = vehicles[i].split("#"); //one stands for label,other stands for data
						if(vehicle.length==2){//contains label
							holder.mVehicle.setVisibility(TextView.VISIBLE);
							holder.mVehicle.setText(vehicle[1]);
							if(vehicle[0].equals("L1")){
								holder.mVehicle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wheelchair,0, 0, 0);
							}
							else{
								holder.mVehicle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus32,0, 0, 0);
							}
						}
						else{//has no label
							holder.mVehicle.setVisibility(TextView.VISIBLE);
							String veh = vehicles[i].replace("(", "").replace(")", "");
							holder.mVehicle.setText(Translation.translation(mLanguage, "","")+veh+Translation.translation(mLanguage, " 發車",""));
							holder.mVehicle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bus32,0, 0, 0);
							try{
							if(mLanguage.toLowerCase().contains("en")){
								holder.mVehicle.setEllipsize(TextUtils.TruncateAt.END);
							}
							else{
								holder.mVehicle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
							}
							}catch(Exception ex){}
						}
						
					}
										
					String vehicleTag = temp2;
					if(vehicleTag==null || vehicleTag.isEmpty()){
						vehicleTag = "-";
					}
					// The button tag carries direction, time and vehicle joined by "@". An empty
					// vehicle string becomes "-", so the tag keeps three non-empty parts.
					btnArr[i].setTag(mDirection+"@"+temp+"@"+vehicleTag);
					
				}
			}			
		}catch(Exception ex){
		}

		return convertView;
	}
}
