package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.FontFace;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.ShowDetailInfo;
import com.calretro.busquerysystematl.Translation;
import com.calretro.busquerysystematl.recentinfo.RecentBoldFace;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteAlias;
import com.calretro.busquerysystematl.recentinfo.RecentCustomRouteColor;
import com.calretro.busquerysystematl.recentinfo.RecentFontSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

/**
 * One row per entry of a map whose keys hold the plate number after the first "_". Rows are sorted
 * by the full key.
 */
public class AdaptorPlateNumList extends BaseAdapter{
	Context mContext;
	Activity activity;
	String mLanguage;
	int mMinD1Base;
	
	boolean bBoldFace = false;
	int mRecentFontIndex;
	
	public ArrayList<PlateNumInfo> mPlateNumList;

	private class ViewHolder {
		TextView mRouteName;
		TextView mStopSeq;
		TextView mDestination;
		TextView mArrivalTime;
		StopInfo item;
	}
	
	public class PlateNumInfo {
		String plateNum;
		StopInfo si;
		
		public PlateNumInfo(String plateNum, StopInfo si) {
			this.plateNum = plateNum;
			this.si = si;
		}
	}
	
	public AdaptorPlateNumList(Context context, Activity activity, HashMap<String, StopInfo> stopInfoList, 
			String mLanguage, int minD1Base) {
		// Display settings are read once here, so changes made later only show up in a new
		// adapter.
		bBoldFace = RecentBoldFace.getBoldFace();
		mRecentFontIndex = RecentFontSize.getFontIndex();
		
		// For city "hkb" the font index comes from a separate setting.
		if (Config.cityId != null && Config.cityId.size() > 0) {
			if (Config.cityId.get(0).equals("hkb")) {
				mRecentFontIndex = RecentFontSize.getHkWholeRouteFontIndex();
			}
		}
		
		RecentCustomRouteColor.readRouteColor();
		
		RecentCustomRouteAlias.readRouteAlias();
		
		this.mContext = context;
		this.activity = activity;
		this.mLanguage = mLanguage;
		this.mMinD1Base = minD1Base;
		mPlateNumList= new ArrayList<PlateNumInfo>();
		
		RecentFontSize.applyCustomColor(activity, RecentFontSize.customIndex);
		
		setData(stopInfoList);
	}
	
	/**
	 * Builds a new list on every call, and a null map leaves it empty. Every key must contain "_",
	 * or split()[1] throws and the rows after it are not added.
	 */
	public void setData(HashMap<String, StopInfo> stopInfoList) {
		mPlateNumList = new ArrayList<PlateNumInfo>();
		if (stopInfoList == null) return;
		
		Set<String> stopInfoSet = stopInfoList.keySet();
		ArrayList<String> stopInfoStringList = new ArrayList<String>();
		stopInfoStringList.addAll(stopInfoSet);
		// Plain string order, so "x_10" sorts before "x_9".
		Collections.sort(stopInfoStringList, new Comparator<String>() {

			@Override
			public int compare(String arg0, String arg1) {
				return arg0.compareTo(arg1);
			}
			
		});
		
		for (String stopId : stopInfoStringList) {
			StopInfo si = stopInfoList.get(stopId);
			// For example, "a_B12_c" gives "B12".
			String plateNum = stopId.split("_")[1];
			PlateNumInfo pni = new PlateNumInfo(plateNum, si);
			mPlateNumList.add(pni);
		}
	}
	
	@Override
	public int getCount() {
		return mPlateNumList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mPlateNumList.get(pos).plateNum;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		
		// This runs for every row bound, not only when a row is created.
		RecentFontSize.applyCustomColorRuntime(activity, mRecentFontIndex, 1);
		
		View theView = convertView;
		ViewHolder holder;
		if (theView == null) {
			theView = inflater.inflate(R.layout.adaptor_nearplatenumpanel, null);
			
			holder = new ViewHolder();
			holder.mRouteName = (TextView) theView.findViewById(R.id.tvAdaptorMainNearStopRouteName);
			holder.mStopSeq = (TextView) theView.findViewById(R.id.tvAdaptorMainNearStopSeq);
			holder.mDestination = (TextView) theView.findViewById(R.id.tvAdaptorMainNearStopDestination);
			holder.mArrivalTime = (TextView) theView.findViewById(R.id.tvAdaptorMainNearStopArrivalTime);
			
			FontFace.setFontAller(mLanguage, mContext, holder.mRouteName);
			FontFace.setFontAller(mLanguage, mContext, holder.mDestination);
			FontFace.setFontAller(mLanguage, mContext, holder.mArrivalTime);
			
			theView.setTag(holder);
		} else {
			holder = (ViewHolder) theView.getTag();
		}

		// Any failure stops filling this row, and the view is still returned.
		try {
			PlateNumInfo pni = mPlateNumList.get(position);
			String plateNum = pni.plateNum;
			StopInfo si = pni.si;
			holder.item = si;
			
			// Direction "1" is renumbered to start at 1. With mMinD1Base 21, sequence 25 shows as
			// 5.
			int displaySeq = si.sequenceNo;
			if (si.goBack.equals("1")) {
				displaySeq = displaySeq - mMinD1Base + 1;
			}
			
			holder.mDestination.setSingleLine(true);
			holder.mArrivalTime.setSingleLine(true);
			// Recycled rows may have been hidden below, so the field is shown again first.
			holder.mArrivalTime.setVisibility(View.VISIBLE);

			String routeName = plateNum;
			holder.mRouteName.setText(routeName);
			holder.mStopSeq.setText("" + displaySeq);
			holder.mDestination.setText(si.name());
			
			String estimateTime = ShowDetailInfo.convertEstimateTime(si.estimateTime, si.routeId);
			
			String platform;
			// Values from 0 to 59 always show as zero minutes, whatever the converter returned.
			if (si.estimateTime >= 0 && si.estimateTime < 60) {
				estimateTime = "0" + Translation.translation("分");
			}
			
			// Shorter units keep the text on one line, for example "5 min" becomes "5 m".
			estimateTime = estimateTime.replace("min", "m").replace("sec", "s");
			platform = estimateTime;
			if (si.routeId.startsWith("lot")) {
				// 倫敦地鐵顯示TUBE
				platform = "TUBE";
			} else if (si.routeId.startsWith("ire") && (si.platform != null && !si.platform.isEmpty())) {
				// 愛爾蘭，有platform text則顯示該值，否則還是計算estimate time
				platform = si.platform.split("@@")[1];
			} else if ((DownloadEstimateTime.isSupportedGFTSCity(si.routeId) || DownloadEstimateTime.isCTAGroupCity(si.routeId) || DownloadEstimateTime.isOCTGroupCity(si.routeId))
					&& si.estimateTime == -98 && si.platform != null) {
				// 對於GFTS, CTA等app自行計算預計到站時間與距離的城市，
				// 若估計到站時間為-98，則查看是否有預計到站的text，有則直接顯示在platform區域
				// 看routeId前3個是否已GFTS或CTA的城市為主
				String platformText = si.platform.split("@@")[0];
				// Keeps the first five characters. Shorter text throws here, and the outer catch
				// ends this row's update.
				platform = platformText.substring(0, 5);
			} else if (si.estimateTime == -98 && si.platform != null) {
				// 對於一般城市，有platform text則顯示該值
				platform = si.platform;
			}
			// line2 is the only text put into the arrival field.
			String line2 = "";
			if (si.routeId.startsWith("lot")) {
				// 觀察輸出格式為"<!--M编码@@到站時間^^N編碼@@到站時間-->"
				// 依據分隔單位[^^]拆解表格
				// 依據分隔單位[@@]取出站牌名稱與到站時間(秒)
				if (si.platform.contains("<!--")) {
					int posStart = si.platform.indexOf("<!--");
					int posEnd = si.platform.indexOf("-->");
					// For example, "<!--A@@120^^B@@300-->" gives names "A<br>B" and times
					// "2m<br>5m".
					String eta = si.platform.substring(posStart+4, posEnd);
					String[] stopList = eta.split("\\^\\^");
					String platformText = "";
					String etaText = "";
					for (int j = 0; j < stopList.length; j++) {
						if (!platformText.isEmpty()) {
							platformText += "<br>";
							etaText += "<br>";
						}
						String stopName = stopList[j].split("@@")[0];
						// 短縮站牌名稱的長度
						if (stopName.length() > 12) {
							stopName = stopName.substring(0, 12) + "...";
						}
						platformText += stopName;
						
						// 顯示到站時間
						try {
							int time = Integer.parseInt(stopList[j].split("@@")[1]);
							// Whole minutes only, so 90 gives 1m.
							int showTime = time / 60;
							try {
								etaText += showTime + "m";
							}
							catch (Exception ex) {}
						}
						catch (Exception ex) {}
					}
					line2 = etaText;
					platform = platformText;
				}
			}
			else {
				line2 = platform;
			}
			
			// Only -98 and non-negative values are shown. Any other negative value hides the
			// field.
			if (si.estimateTime == -98 || si.estimateTime >= 0) {
				holder.mArrivalTime.setText(line2);
			}
			else {
				holder.mArrivalTime.setVisibility(View.GONE);
			}
		} catch (Exception ex) {}
		
		return theView;
	}
}
