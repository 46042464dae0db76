package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopLocation;
import com.calretro.busquerysystematl.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows stop names with the address at the same index of mAddressList, so both lists must line up
 * by position.
 */
public class AdaptorSimilarStop extends BaseAdapter {
	Activity activity;          
	ArrayList<StopLocation> mSlList;
	Context mContext;
	String mLanguage;
	ArrayList<String> mAddressList;
			
	public AdaptorSimilarStop(Activity a,Context context, String lan ,ArrayList<StopLocation> list,ArrayList<String> addressList) {              
		activity = a;	
		mSlList = list;
		mContext = context;
		mLanguage = lan;
		mAddressList = addressList;
	}                 

	/**
	 * Reverse-geocodes a point using the first result. "En" gives English, and any other value
	 * gives Traditional Chinese. Returns "" when there is no result or any failure.
	 */
	public static String getAddress(Context context, String mCurrentLanguage,double destinationLatitude, double destinationLongitude){
		String addressLine1 = "";

		try {
			Geocoder gcd = null;
			if (mCurrentLanguage.equals("En")) {
				gcd = new Geocoder(context, Locale.ENGLISH);
			} 
			else {
				gcd = new Geocoder(context, Locale.TRADITIONAL_CHINESE);
			}
			try {
				List<Address> addresses = gcd.getFromLocation(destinationLatitude,destinationLongitude, 1);
				if (addresses != null && addresses.size() > 0) {
					addressLine1 = addresses.get(0).getAddressLine(0);
					// Removes only the first run of digits, because the greedy tail takes the rest
					// of the line. "100Taipei 5th" becomes "Taipei 5th".
					addressLine1 = addressLine1.replaceAll("(\\d+)(.*)", "$2");
				}    
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}

		return addressLine1;
	}

	public int getCount() {  
		return mSlList.size();
	}          

	public Object getItem(int position) {
		return mSlList.get(position);
	}       

	public long getItemId(int position) {
		return position;
	}                    
	private class ViewHolder{
		TextView mText;
		TextView mAddress;
	}

	public View getView(int position, View convertView, ViewGroup parent) {  
		LayoutInflater inflater = activity.getLayoutInflater();

		//for ListView
		ViewHolder holder = null;
		if(convertView==null){
			convertView = inflater.inflate(R.layout.adaptor_similarstoppanel, null);

			holder = new ViewHolder();    			

			holder.mText = (TextView) convertView.findViewById(R.id.tvAdaptorMainSimilarStopStopName);	  
			holder.mAddress = (TextView) convertView.findViewById(R.id.tvAdaptorMainSimilarStopAddress);						
			convertView.setTag(holder);
		} 
		else{                          
			holder = (ViewHolder) convertView.getTag();	    	
		}

		// On any failure, such as a shorter address list, the recycled row keeps its previous
		// texts.
		try{
			StopLocation sl = mSlList.get(position);

            holder.mText.setText(sl.name);
            String address = mAddressList.get(position);
            holder.mAddress.setText(address);		            				
		}catch(Exception ex){}

		return convertView;
	}


}
