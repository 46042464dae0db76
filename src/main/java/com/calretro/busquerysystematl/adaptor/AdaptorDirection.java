package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Adapter that turns a newline-separated direction text into one row per line. Each line's leading
 * tag ([M], [DRIVING], [WALK], [BUS], [SUBWAY], [HEAVY_RAIL], [FERRY], [S]) decides how the rest
 * is parsed and drawn. HEAVY_RAIL lines become rows of type "TRAIN".
 */
public class AdaptorDirection extends BaseAdapter{

	Context mContext;
	Activity activity;
	
	public String mLanguage;
	
	public AdaptorDirection(Context c, Activity activity, String direction, String language) {
		this.activity=activity;
		this.mContext=c;
		mLanguage = language;
		
		String[] line = direction.split("\n");
		// The list is created before the empty check, so an empty direction gives zero rows rather
		// than a null list.
		itemInfo = new ArrayList<DirectionItemInfo>();
		if (direction.isEmpty())
			return;
		// Any parse failure lands in the empty catch: a missing "@@@" or "##" part, a bad number
		// or missing route tags. Parsing stops at that line, and only the rows added before it are
		// shown.
		try {

			// These starting lists belong to no row. Steps before the first [M] header are parsed,
			// but their locations, types and routes are dropped.
			ArrayList<LatLng> stepLocations = new ArrayList<LatLng>();
			ArrayList<String> stepType = new ArrayList<String>();
			ArrayList<String> stepRoute = new ArrayList<String>();

			for (int i = 0; i < line.length; i++) {
				// A blank line becomes a "NULL" row. It matches no branch in getView, so it shows
				// white icon backgrounds.
				if (line[i].isEmpty()) {
					DirectionItemInfo itemInfoNull = new DirectionItemInfo(
							"NULL", "", "", "", "", null, null, null, null, 0,
							0);
					itemInfo.add(itemInfoNull);
					continue;
				}
				// A line with an unknown tag still adds a row, with an empty type and empty text.
				String type="", title="", step="", step2="", routeName="";
				double lat=0, log=0;
				double[] mPolyLine=null;
				// only a method header holds the lists; the steps after it keep adding to them
				ArrayList<LatLng> itemLocations=null;
				ArrayList<String> itemStepTypes=null;
				ArrayList<String> itemStepRoutes=null;
 				if (line[i].startsWith("[DRIVING]")){
					type = "DRIVING";
					
					String temp = line[i].replace("[DRIVING]", "");
 
					String[] startToDestination = temp.split("@@@");
					title = startToDestination[0];
 
					// After the tag the layout is title@@@step##lat,lng,lat,lng.
					String[] tail = startToDestination[1].split("##");					
					step = tail[0];
					
					// step locations
					ArrayList<LatLng> theLocations = parseLatLng(tail[1]);
					stepLocations.addAll(theLocations);
					
					stepType.add("DRIVING");
					if (mLanguage.equals("En"))
						stepRoute.add("Driving");
					else
						stepRoute.add("開車");
				}
				else if (line[i].startsWith("[WALK]")) {
					type = "WALK";
					
					String temp = line[i].replace("[WALK]", "");

					String[] startToDestination = temp.split("@@@");
					title = startToDestination[0];

					String[] tail = startToDestination[1].split("##");
					step = tail[0];

					// step locations
					ArrayList<LatLng> theLocations = parseLatLng(tail[1]);
					stepLocations.addAll(theLocations);
					stepType.add("WALK");
					if (mLanguage.equals("En"))
						stepRoute.add("Walk");
					else
						stepRoute.add("步行");
				} 
				else if (line[i].startsWith("[BUS]")) {
					type = "BUS";
					
					String temp = line[i].replace("[BUS]", "");
					String[] startToDestination = temp.split("@@@");

					// Transit lines carry the route name between [ROUTE] and [/ROUTE] inside the
					// title, and look like title@@@step##step2##coords. The title keeps the route
					// name text; only the tags are removed.
					int rStart = startToDestination[0].indexOf("[ROUTE]");
					int rEnd = startToDestination[0].indexOf("[/ROUTE]");
					routeName = startToDestination[0].substring(rStart
							+ "[ROUTE]".length(), rEnd);
					title = startToDestination[0].replace("[ROUTE]", "")
							.replace("[/ROUTE]", "");

					String[] tail = startToDestination[1].split("##");

					step = tail[0];
					step2 = tail[1];

					// step locations
					ArrayList<LatLng> theLocations = parseLatLng(tail[2]);
					stepLocations.addAll(theLocations);
					stepType.add("BUS");
					// The route label is the route name plus everything from the first "to " in
					// step, with spaces removed. For example, route "12" with step "Board at Pier,
					// to Central Station" gives "12toCentralStation". Without the marker the label
					// is just the route name. The non-English marker is "到 ".
					int indexOfBound=-1;
					if (mLanguage.equals("En"))
						indexOfBound=step.indexOf("to ");
					else
						indexOfBound=step.indexOf("到 ");
					
					String bound = "";
					if (indexOfBound>=0)
						bound=step.substring(indexOfBound).replace(" ", "");
					stepRoute.add(routeName+bound);
				}
				else if (line[i].startsWith("[S]")) {
					type = "STOP";
					
					String temp = line[i].replace("[S]", "");

					String[] startToDestination = temp.split("@@@");
					title = startToDestination[0];

					String[] tail = startToDestination[1].split("##");

					step = tail[0];
					
					// Stop coordinates are optional. Without the second part, lat and log stay 0.
					if (tail.length>1){
						String[] theLatLng = tail[1].split(",");
						lat = Double.parseDouble(theLatLng[0]);
						log = Double.parseDouble(theLatLng[1]);
					}

					// Only a stop whose title is the destination, in either language, becomes
					// ENDSTOP. getView draws that row with the nearby-search hint.
					if (title.equals("目的地")||title.equalsIgnoreCase("Destination"))
						type="ENDSTOP";
				}
				else if (line[i].startsWith("[SUBWAY]")) {
					type = "SUBWAY";
					
					String temp = line[i].replace("[SUBWAY]", "");
					String[] startToDestination = temp.split("@@@");

					int rStart = startToDestination[0].indexOf("[ROUTE]");
					int rEnd = startToDestination[0].indexOf("[/ROUTE]");
					routeName = startToDestination[0].substring(rStart
							+ "[ROUTE]".length(), rEnd);
					title = startToDestination[0].replace("[ROUTE]", "")
							.replace("[/ROUTE]", "");

					String[] tail = startToDestination[1].split("##");

					step = tail[0];
					step2 = tail[1];

					// step locations
					ArrayList<LatLng> theLocations = parseLatLng(tail[2]);
					stepLocations.addAll(theLocations);
					stepType.add("SUBWAY");
					int indexOfBound=-1;
					if (mLanguage.equals("En"))
						indexOfBound=step.indexOf("to ");
					else
						indexOfBound=step.indexOf("到 ");
					String bound = "";
					if (indexOfBound>=0)
						bound=step.substring(indexOfBound).replace(" ", "");
					stepRoute.add(routeName+bound);
				}
				else if (line[i].startsWith("[HEAVY_RAIL]")) {
					type = "TRAIN";
					
					String temp = line[i].replace("[HEAVY_RAIL]", "");
					String[] startToDestination = temp.split("@@@");

					int rStart = startToDestination[0].indexOf("[ROUTE]");
					int rEnd = startToDestination[0].indexOf("[/ROUTE]");
					routeName = startToDestination[0].substring(rStart
							+ "[ROUTE]".length(), rEnd);
					title = startToDestination[0].replace("[ROUTE]", "")
							.replace("[/ROUTE]", "");

					String[] tail = startToDestination[1].split("##");

					step = tail[0];
					step2 = tail[1];

					// step locations
					ArrayList<LatLng> theLocations = parseLatLng(tail[2]);
					stepLocations.addAll(theLocations);
					stepType.add("TRAIN");
					int indexOfBound=-1;
					if (mLanguage.equals("En"))
						indexOfBound=step.indexOf("to ");
					else
						indexOfBound=step.indexOf("到 ");
					String bound = "";
					if (indexOfBound>=0)
						bound=step.substring(indexOfBound).replace(" ", "");
					stepRoute.add(routeName+bound);
				} 
				else if (line[i].startsWith("[FERRY]")) {
					type = "FERRY";
					
					String temp = line[i].replace("[FERRY]", "");
					String[] startToDestination = temp.split("@@@");

					int rStart = startToDestination[0].indexOf("[ROUTE]");
					int rEnd = startToDestination[0].indexOf("[/ROUTE]");
					routeName = startToDestination[0].substring(rStart
							+ "[ROUTE]".length(), rEnd);
					title = startToDestination[0].replace("[ROUTE]", "")
							.replace("[/ROUTE]", "");

					String[] tail = startToDestination[1].split("##");

					step = tail[0];
					step2 = tail[1];

					// step locations
					ArrayList<LatLng> theLocations = parseLatLng(tail[2]);
					stepLocations.addAll(theLocations);
					stepType.add("FERRY");
					int indexOfBound=-1;
					if (mLanguage.equals("En"))
						indexOfBound=step.indexOf("to ");
					else
						indexOfBound=step.indexOf("到 ");
					String bound = "";
					if (indexOfBound>=0)
						bound=step.substring(indexOfBound).replace(" ", "");
					stepRoute.add(routeName+bound);
				}
				else if (line[i].startsWith("[M]")) {
					type = "METHOD";					
 
					// For a header, "@@@" is removed and the text is title##comma-separated
					// numbers. The numbers are read into the polyline in order.
					String[] startToDestination = line[i].replace("[M]", "").replace("@@@", "").split("##");					
					title=startToDestination[0];
					
					String[] polyLines = startToDestination[1].split(",");
					mPolyLine = new double[polyLines.length];
					for (int iPolyLine = 0; iPolyLine < polyLines.length; iPolyLine++) {
						mPolyLine[iPolyLine]=Double.parseDouble(polyLines[iPolyLine]);
					}
					
					// step locations
					ArrayList<LatLng> theLocations = new ArrayList<LatLng>();
					// Swapping in new lists leaves the previous header's lists as they are. A
					// header with no following steps gets empty lists, never null.
					stepLocations=theLocations;
					itemLocations=theLocations;
					
					ArrayList<String> theStepType = new ArrayList<String>();
					stepType=theStepType;
					itemStepTypes=theStepType;
					
					ArrayList<String> theStepRoute = new ArrayList<String>();
					stepRoute=theStepRoute;
					itemStepRoutes=theStepRoute;
				}
				
				DirectionItemInfo itemInfoDrivingHead = new DirectionItemInfo(type, 
						title, step, step2, routeName, itemLocations, mPolyLine, itemStepTypes,
						itemStepRoutes, lat, log);
				
				itemInfo.add(itemInfoDrivingHead);
			}
		} catch (Exception e) {
		}

	}

	private class ViewHolder{
		ImageView mType;
		TextView mTitle;
		TextView mStep; 
		TextView mStep2;
		ImageView mBus;
		TextView mHint;
	}
	
	/**
	 * Reads the first four comma-separated numbers as two points, from and to. For example,
	 * "22.30,114.17,22.28,114.15" gives (22.30,114.17) and (22.28,114.15). Fewer than four values,
	 * or a non-number, throws.
	 */
	public ArrayList<LatLng> parseLatLng(String latlng){
		String[] latlngUnit = latlng.split(",");
		LatLng from=new LatLng(Double.parseDouble(latlngUnit[0]), Double.parseDouble(latlngUnit[1]));
		LatLng to=new LatLng(Double.parseDouble(latlngUnit[2]), Double.parseDouble(latlngUnit[3]));
		
		ArrayList<LatLng> theLocations=new ArrayList<LatLng>();
		theLocations.add(from);
		theLocations.add(to);
		
		return theLocations;
	}

	public ArrayList<DirectionItemInfo> itemInfo;

	/**
	 * One row. stepLocations, polyLine, stepTypes and stepRoutes are non-null only on METHOD rows.
	 * lat and log are set only on stops that carry coordinates and are 0 elsewhere.
	 */
	public class DirectionItemInfo {
		public String type;
		public String title;
		public String step;
		public String step2;

		public ArrayList<LatLng> stepLocations;
		public double[] polyLine;
		public String routeName;
		public ArrayList<String> stepTypes;
		public ArrayList<String> stepRoutes;
		public double lat, log;

		public DirectionItemInfo(String type, String title, String step,
				String step2, String routeName,
				ArrayList<LatLng> stepLocations , double[] polyLine, ArrayList<String> stepTypes,
				ArrayList<String> stepRoutes,
				double lat, double log) {
			this.type = type;
			this.title = title;
			this.step = step;
			this.step2 = step2;
			this.routeName = routeName;

			this.stepLocations = stepLocations;
			this.polyLine = polyLine;
			this.stepTypes = stepTypes;
			this.stepRoutes = stepRoutes;
			this.lat = lat;
			this.log = log;
		}

	}

	@Override
	public int getCount() {
		return itemInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return itemInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater li = activity.getLayoutInflater();

		ViewHolder vh = null;
		if (convertView == null) {
			convertView = li.inflate(R.layout.adaptor_direction, null);
			vh=new ViewHolder();
			vh.mType=(ImageView) convertView.findViewById(R.id.ivDirectionType);
			vh.mTitle=(TextView) convertView
					.findViewById(R.id.tvAdaptorDirectionStep);
			vh.mHint=(TextView) convertView
					.findViewById(R.id.tvAdaptorDirectionHint);
			vh.mStep=(TextView) convertView
					.findViewById(R.id.tvAdaptorDirectionStepDetail1);
			vh.mStep2=(TextView) convertView
					.findViewById(R.id.tvAdaptorDirectionStepDetail2);
			vh.mBus=(ImageView) convertView.findViewById(R.id.ivDirectionBus);
			convertView.setTag(vh);
		}
		else
			vh=(ViewHolder)convertView.getTag();

		DirectionItemInfo item = itemInfo.get(position);
		
		// Rows are recycled, so every property a branch below may change is reset here first. A
		// branch that changes any other property must also reset it here.
		vh.mTitle.setBackgroundColor(Color.WHITE);
		vh.mTitle.setTextColor(Color.BLACK);
		vh.mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		vh.mHint.setVisibility(View.GONE);
		vh.mHint.setText("");
		vh.mStep.setVisibility(View.VISIBLE);
		vh.mStep2.setVisibility(View.VISIBLE);
		
		Drawable typeImage=null;
		Drawable busImage=null;;
		if(item.type.equals("WALK")){
			typeImage=activity.getResources().getDrawable(
					R.drawable.walk32);
			
			vh.mStep2.setVisibility(View.GONE);
		}

		else if(item.type.equals("DRIVING")){
			typeImage=activity.getResources().getDrawable(
					R.drawable.car32);
			
			vh.mStep2.setVisibility(View.GONE);
		}
		else if(item.type.equals("METHOD")){
			vh.mTitle.setBackgroundColor(Color.parseColor("#b22222"));
			vh.mTitle.setTextColor(Color.WHITE);
			
			// A header with an empty title keeps the plain red colour, without the rounded
			// background and icon.
			if (!item.title.isEmpty()){
				Drawable bg=activity.getResources().getDrawable(R.drawable.roundcornerforbusdirection);
				vh.mTitle.setBackground(bg);
				vh.mTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.departuredestination, 0, 0, 0);
			}
			
			vh.mStep.setVisibility(View.GONE);
			vh.mStep2.setVisibility(View.GONE);
			
			busImage=activity.getResources().getDrawable(R.drawable.map32);
		}
		
		else if(item.type.equals("STOP") || item.type.equals("ENDSTOP")){
			typeImage=activity.getResources().getDrawable(
					R.drawable.gps32);
			vh.mStep2.setVisibility(View.GONE);
			
			if (item.type.equals("ENDSTOP")){
				vh.mHint.setVisibility(View.VISIBLE);
				if (mLanguage.equals("En"))
					vh.mHint.setText("click here to search nearby POI");
				else
					vh.mHint.setText(Translation.translation("美食景點搜索按這裡"));
				Animation a=AnimationUtils.loadAnimation(mContext, R.anim.shownearbyhint);
				vh.mHint.startAnimation(a);
				busImage=activity.getResources().getDrawable(
						R.drawable.store64);
			}
		}
		
		else if(item.type.equals("BUS")){
			typeImage=activity.getResources().getDrawable(
					R.drawable.bus32);
			busImage=activity.getResources().getDrawable(R.drawable.next32);
		}

		else if(item.type.equals("TRAIN")){
			typeImage=activity.getResources().getDrawable(
					R.drawable.train32);
		}

		else if(item.type.equals("SUBWAY")){
			typeImage=activity.getResources().getDrawable(
					R.drawable.metro32);
		}

		else if(item.type.equals("FERRY")){
			typeImage=activity.getResources().getDrawable(
					R.drawable.ferry32);
		}
		// Fall back to a white background when there is no icon, so a recycled row doesn't keep
		// the previous row's icon.
		if (typeImage!=null)
			vh.mType.setBackground(
					typeImage);
		else
			vh.mType
					.setBackgroundColor(Color.parseColor("#ffffff"));
		
		if (busImage!=null)
			vh.mBus.setBackground(busImage);
		else
			vh.mBus.setBackgroundColor(Color.parseColor("#ffffff"));
				
		vh.mTitle.setText(item.title);
		
		
		// Driving step text is rendered as HTML after translation. All other rows show plain text,
		// and driving rows clear step2.
		if (item.type.equals("DRIVING")){
			vh.mStep2.setText("");
			vh.mStep.setText(Html.fromHtml(Translation.translation(item.step)));
		}			
		else{
			vh.mStep.setText(Translation.translation(item.step));
			vh.mStep2.setText(Translation.translation(item.step2));
		}
		
		return convertView;
	}

}
