package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.LocationRouteActivity;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.RouteStopActivity;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.traininfo.TrainActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Builds one row per rail type that appears as a key in jStations, except exceptTrainType. Each
 * row offers a timetable button and a route-plan button from the source point to the station.
 */
public class AdaptorTrainTransferType extends BaseAdapter
{
	Activity activity;
	Context mContext;
	String mLanguage;
	public ArrayList<TrainStationInfo> stationInfoList;
	/**
	 * Indexed by TrainStationInfo.type, which is the index into trainType. This array must keep
	 * the same order and length as trainType.
	 */
	public static Integer[] imgDrawable = new Integer[] { R.drawable.tra24, R.drawable.thsr24, R.drawable.tmr24, R.drawable.tam24,R.drawable.kmr24,R.drawable.tcr24,R.drawable.kmr24};
	double mSrcLat;
	double mSrcLon;
	int mWaitForResult;
	public AdaptorTrainTransferType(Activity activity,Context context,String language,JSONObject jStations, double srcLat,double srcLon, String exceptTrainType,int waitResult)
	{
		this.activity = activity;
		mLanguage = language;
		mContext = context;
		mSrcLat = srcLat;
		mSrcLon = srcLon;
		this.mWaitForResult = waitResult;
		
		stationInfoList  = new ArrayList<TrainStationInfo>();
		// These arrays run in parallel and are indexed by the same i. Reordering or adding a type
		// means changing every array and imgDrawable together.
		String trainType[] ={
				"tra",
				"thsr",
				"tmr",
				"tam",
				"kmr",
				"tcr",
				"klr"
		};
		String trainNameChin[] ={
				"到台鐵",
				"到高鐵",
				"到台北捷運",
				"到桃園捷運",
				"到高雄捷運",
				"到台中捷運",
				"到高雄輕軌"
		};
		String trainNameEng[] ={
				"To Taiwan Rail",
				"To High Speed Rail",
				"To TpeMRT",
				"To TaoMRT",
				"To KaoMRT",
				"To TchMRT",
				"To KaoLRT"
		};
		String trainNameEngSuffix[] = {
				" Station",
				" Station",
				" Station",
				" Station",
				" Station",
				" Station",
				" Station"
		};
		String trainNameChinSuffix[] ={
				"站",
				"站",
				"站",
				"站",
				"站",
				"站",
				"站"
		};
		try
		{
			
			for(int i=0;i<trainType.length;i++)
			{
				if(jStations.has(trainType[i]))
				{
					if(exceptTrainType==null || !exceptTrainType.equals(trainType[i]))
					{
						JSONObject jInfo = jStations.getJSONObject(trainType[i]);
						// info is split on "^": track, station id, Chinese name, English name,
						// latitude, longitude. A short string throws here and ends the whole loop.
						// Rows already added stay, and later types are not added.
						String stationInfo1[] = jInfo.getString("info").split("\\^");
						String showText;
						
						String titleType;
						// Any language string that contains "en", in any case, gets English text;
						// everything else gets Chinese.
						if(!mLanguage.toLowerCase().contains("en"))
						{
							// This avoids a doubled suffix. A name that already ends in 站 gets no
							// extra 站. The change affects only this type's slot.
							if(stationInfo1[2].endsWith("站"))
								trainNameChinSuffix[i] = "";
							titleType = trainNameChin[i];
							showText = stationInfo1[2]+trainNameChinSuffix[i];
						}else{
							titleType = trainNameEng[i];
							showText = stationInfo1[3]+trainNameEngSuffix[i];
						}
						String distance="";
						try
						{
							// Distance is optional. If it is missing or not an int, the text stays
							// empty and the row is still added. For example, 350 becomes "(350"
							// plus the translated unit and ")".
							distance = "("+jInfo.getInt("distance")+Translation.translation(mLanguage,"公尺","m")+")";
						}catch(Exception ex){
							
						}
						stationInfoList.add(new TrainStationInfo(jInfo,i,titleType,showText,distance,true));
					}
				}
			}
		}catch(Exception ex){
			
		}
	}

	@Override
	public int getCount()
	{
		return stationInfoList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return stationInfoList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	private class ViewHolder
	{
		TextView mTitle;
		TextView mText;
		TextView mDistance;
		ImageView mType;
		Button mBtnTimetable;
		Button mBtnDirectionPlan;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi=convertView;
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		if(convertView == null)
		{
			vi=inflater.inflate(R.layout.adaptor_traintransfertype, null);
			holder=new ViewHolder();
			holder.mText = (TextView)vi.findViewById(R.id.tvAdaptorTrainTransferText);
			holder.mTitle = (TextView)vi.findViewById(R.id.tvAdaptorTrainTransferType);
			holder.mDistance = (TextView)vi.findViewById(R.id.tvAdaptorTrainTransferDistance);
			holder.mType = (ImageView)vi.findViewById(R.id.imgAdaptorTrainTransferType);
			holder.mBtnTimetable = (Button)vi.findViewById(R.id.btnTrainTransferShowTimetable);
			holder.mBtnDirectionPlan = (Button)vi.findViewById(R.id.btnTrainTransferDirectionPlan);
			vi.setTag(holder);
		}else{
			holder=(ViewHolder)vi.getTag();
		}
		
		// Both buttons share one listener each. The tag carries the row's TrainStationInfo, so the
		// listener knows which station was clicked. It is re-set on every bind because views are
		// recycled.
		holder.mBtnTimetable.setText(Translation.translation(mLanguage, "時刻表","Timetable"));
		holder.mBtnTimetable.setOnClickListener(clickBtnTimetable);
		holder.mBtnDirectionPlan.setText(Translation.translation(mLanguage, "路線規劃","Direction"));
		holder.mBtnDirectionPlan.setOnClickListener(clickBtnDirectionPlan);

		final TrainStationInfo trainInfo = stationInfoList.get(position);
		holder.mType.setImageDrawable(activity.getResources().getDrawable(imgDrawable[trainInfo.type]));
		holder.mTitle.setText(trainInfo.title);
		holder.mText.setText(trainInfo.showText);
		holder.mDistance.setText(trainInfo.distance);
		holder.mBtnTimetable.setTag(trainInfo);
		holder.mBtnDirectionPlan.setTag(trainInfo);
		
		if(trainInfo.bShowSchedule)
		{
			holder.mBtnTimetable.setVisibility(View.VISIBLE);
		}else{
			holder.mBtnTimetable.setVisibility(View.GONE);
		}
		
		// Sizes are set on every bind, so a recycled row always matches the current language.
		if(mLanguage.toLowerCase().contains("en"))
		{
			holder.mBtnDirectionPlan.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			holder.mBtnTimetable.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			holder.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
			holder.mDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_small_material));
		}else{
			holder.mBtnDirectionPlan.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mBtnTimetable.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
			holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_large_material));
			holder.mDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)mContext.getResources().getDimension(R.dimen.abc_text_size_medium_material));
		}
		return vi;
	}

	View.OnClickListener clickBtnTimetable=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				TrainStationInfo info = (TrainStationInfo)v.getTag();
				JSONObject jInfo = info.jStationInfo;
				
				String stationInfo1[] = jInfo.getString("info").split("\\^"); //track^originalStationID^tchStationName^engStationName^lagitude^logitude
				double lagitude = Double.parseDouble(stationInfo1[4]);
				double logitude = Double.parseDouble(stationInfo1[5]);
				if(stationInfo1[0].equals("tra") || stationInfo1[0].equals("thsr"))
				{
					Intent nextActivity;
					nextActivity = new Intent(mContext,TrainActivity.class);
					nextActivity.putExtra("TRAILTYPE",stationInfo1[0].equals("tra")?"TRA":"THSR");
					nextActivity.putExtra("Language", mLanguage);
					nextActivity.putExtra("lagitude", lagitude);
					nextActivity.putExtra("logitude", logitude);
					nextActivity.putExtra("DedicateStation",Translation.translation(mLanguage,stationInfo1[2],stationInfo1[3]));
					nextActivity.putExtra(TrainActivity.TRAINTRANSFER, "1");
					// When mWaitForResult is 1, the result comes back under request code 3, and
					// the current TrainActivity.mTrailType is passed along. Any other value starts
					// the activity without a result.
					if(mWaitForResult==1)
					{
						nextActivity.putExtra("OriginalTraType", TrainActivity.mTrailType);
						activity.startActivityForResult(nextActivity,3);
					}else{
						mContext.startActivity(nextActivity);
					}
				}
				// Metro types search every route id that starts with the type prefix for a stop
				// whose stopId equals the station id. Only the first match opens. HashSet order is
				// not fixed, so the route chosen for a station on several routes can vary. If
				// nothing matches, nothing happens.
				if(stationInfo1[0].equals("tmr") || stationInfo1[0].equals("tam") || stationInfo1[0].equals("tcr") || stationInfo1[0].equals("klr") || stationInfo1[0].equals("kmr"))
				{
					String stationID = stationInfo1[1];
					HashSet<String> allRouteIdList = ReadBusInfoDB.allRouteIdList;
					
					for(String routeId:allRouteIdList)
					{
						if(routeId.startsWith(stationInfo1[0]))
						{
							boolean bFind = false;
							ArrayList<StopInfo> stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
							for(StopInfo sInfo: stopList)
							{
								if(sInfo.stopId.equals(stationID))
								{
									bFind = true;
									showRouteStopActivity(mContext,routeId,stationID,sInfo.stopLocationId,lagitude,logitude,-1);
									break;
								}
							}
							
							if(bFind)
								break;
						}
					}
				}
			}catch(Exception ex){
				
			}
		}
	};
	
	View.OnClickListener clickBtnDirectionPlan = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try
			{
				TrainStationInfo info = (TrainStationInfo)v.getTag();
				JSONObject jInfo = info.jStationInfo;
				
				String stationInfo1[] = jInfo.getString("info").split("\\^"); //track^originalStationID^tchStationName^engStationName^lagitude^logitude
				
				showTrainTransferRoute(stationInfo1[0],jInfo);
				
			}catch(Exception ex){
				
			}
		}
	};
	public class TrainStationInfo {
		int type;
		public JSONObject jStationInfo;
		String title;
		String showText;
		String distance;
		boolean bShowSchedule;

		public TrainStationInfo(JSONObject jStationInfo,
				int type,String title,
				String showText,String distance,boolean bShowSchedule) {			
			this.type = type;
			this.jStationInfo = jStationInfo;
			this.title = title;
			this.showText = showText;
			this.distance = distance;
			this.bShowSchedule = bShowSchedule;
		}
	}
	
	
	public void showTrainTransferRoute(String stationType,JSONObject jInfo)
	{
		if(jInfo==null)
			return;

		try
		{
			String stationInfo1[] = jInfo.getString("info").split("\\^"); //track^originalStationID^tchStationName^engStationName^lagitude^logitude
			double lagitude = Double.parseDouble(stationInfo1[4]);
			double logitude = Double.parseDouble(stationInfo1[5]);
			// The origin is the adapter's source point and the destination is the station, both
			// formatted as "lat,lon".
			LocationRouteActivity.showGoogleLocationRouteUseGoogleMapAppDepartDest(mContext,mSrcLat+","+mSrcLon,lagitude+","+logitude);
			
		}catch(Exception ex){
			
		}
	}
	public void showRouteStopActivity(Context context,String routeId,String stopId,String stopLocationId,double lagitude,double logitude,int goBack)
	{
		Intent intent = new Intent(context,RouteStopActivity.class);
		// Optional extras are added only when set; -1 and null mean the extra is omitted.
		if(goBack!=-1)
			intent.putExtra("GoBack", goBack);
		intent.putExtra("RouteID", routeId);
		if(stopId!=null)
			intent.putExtra("StopID", stopId);
		if(stopLocationId!=null)
			intent.putExtra("HIGHLIGHTSTOPLO",stopLocationId);
		intent.putExtra("Lagitude", lagitude);
		intent.putExtra("Logitude", logitude);
		intent.putExtra("Language", mLanguage);
		// The activity always starts through activity; the context argument is used only to build
		// the intent.
		activity.startActivity(intent);
	}
}
