package com.calretro.busquerysystematl.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystematl.Config;
import com.calretro.busquerysystematl.R;
import com.calretro.busquerysystematl.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AdaptorFareInfoList extends BaseAdapter {
	/**
	 * Which fields are set depends on the layout chosen in getView. The others stay null.
	 */
	private class	ViewHolder {
		TextView	mStation;
		TextView	mF1;
		TextView	mF2;
		TextView	mF3;
		TextView	mF4;
		TextView	mTravelTime;
		LinearLayout	mLL;
		LinearLayout	mLLF1;
		LinearLayout	mLLF2;
	}
	
	public class	MRTFareInfo {
		public MRTFareInfo(int sequence, String stop, String f1, String f2, String f3, String travelTime) {
			this.stop = stop;
			this.f1 = f1;
			this.f2 = f2;
			this.f3 = f3;
			this.travelTime = travelTime;
			this.sequence = sequence;
		}
		
		public String	stop;
		public String	f1;
		public String	f2;
		public String	f3;
		public String	travelTime;
		public int	sequence;
	}

	int					nHeaderColumn;
	public ArrayList<MRTFareInfo>	itemInfo;
	public String			mRouteId;
	Activity			activity;
	Context				mContext;
	String				mLanguage;
	boolean				bHasTravelTime;

	public AdaptorFareInfoList(Activity a, Context c, String id, HashMap<String, ArrayList<String>> hashMap, String language) {
		activity = a;
		mContext = c;
		mLanguage = language;
		setData(id, hashMap);
	}
	
	/**
	 * Returns the first match. A null list returns null, and so does an absent id.
	 */
	public StopInfo	findStopInfoByStopId(ArrayList<StopInfo> siList, String stopId) {
		if (siList == null) {
			return null;
		}
		
		for (StopInfo si : siList) {
			if (si.stopId.equals(stopId)) {
				return si;
			}
		}
		
		return null;
	}
	
	/**
	 * Rebuilds itemInfo from the route's stops and the fare map. Intercity routes take the early
	 * branch and return before the hk logic.
	 */
	public void	setData(String id, HashMap<String, ArrayList<String>> hashMap) {
		try {
			bHasTravelTime = false;
			nHeaderColumn = 0;
			mRouteId = id;
			ArrayList<String> headerList = hashMap.get("header");
			if (headerList != null && headerList.size() > 0) {
				nHeaderColumn = headerList.size();
			}
			
			ArrayList<StopInfo> siList = ReadStopInfo.getStopInfoByRouteId(id);
			itemInfo = new ArrayList<MRTFareInfo>();
			
			// Intercity
			if (Config.isIntercityFareCity(mRouteId)) {
				try {
					// An empty map leaves only this placeholder row, because the loop below has
					// nothing to visit.
					if (hashMap.size() == 0) {
						itemInfo.add(new MRTFareInfo(1, Translation.translation(mLanguage, "尚無票價資料", "No Fare Info"), "", "", "", ""));
					}
					
					Object[] keys = hashMap.keySet().toArray();
					for (Object key : keys) {
						String	startKey = key.toString();
						ArrayList<String> fareInfo = hashMap.get(startKey);
						
						// For FARESEC, only the first field of the first entry is used, as a title
						// row. Names longer than 3 characters lose their first 3.
						if (startKey.equals("FARESEC")) {
							String	stopName = "";
							String fare = fareInfo.get(0);
							String[] fareInfoInSplit = fare.split("_");
							
							stopName = fareInfoInSplit[0];
							if (stopName.length() > 3) {
								stopName = stopName.substring(3);
							}
							itemInfo.add(new MRTFareInfo(1, stopName, "", "", "", ""));
						}
						else {
							StopInfo startStopInfo = findStopInfoByStopId(siList, startKey);
							if (startStopInfo != null || mRouteId.startsWith("tan")) {
								for (String fare : fareInfo) {
									String	f1 = "-";
									String	f2 = "-";
									String	f3 = "-";
									String	travelTime = "";
									
									if (fare != null) {
										String[] info = fare.split("_");
										// A fare must have exactly four "_"-separated fields.
										// Anything else shows "-" for all three fares and no
										// travel time. "@" in the fourth field means no travel
										// time.
										if (info.length == 4) {
											f1 = info[0];
											f2 = info[1];
											f3 = info[2];
											travelTime = info[3];
											if (travelTime.equals("@")) {
												travelTime = "";
											}
										}
									}
									
									if (mRouteId.startsWith("tan")) {
										itemInfo.add(new MRTFareInfo(1, startKey, f1, f2, f3, travelTime));
									} else {
										itemInfo.add(new MRTFareInfo(startStopInfo.sequenceNo, startStopInfo.name(), f1, f2, f3, travelTime));
									}
								}
							}
						}
					}
					
					// Every "tan" and FARESEC row has sequence 1. Those rows therefore keep
					// HashMap key order, which is unspecified.
					Collections.sort(itemInfo, new Comparator<MRTFareInfo>() {
						@Override
						public int compare(MRTFareInfo arg0, MRTFareInfo arg1) {
							int sequence2 = arg1.sequence;
							int sequence = arg0.sequence;
							if(sequence > sequence2) {
								return 1;
							} else if (sequence < sequence2) {
								return -1;
							}
							return 0;
						}
					});
				} catch (Exception e) {
				}
				return;
			}
			
			boolean	bHKR = mRouteId.startsWith("hk") && !mRouteId.startsWith("hkr") && !mRouteId.startsWith("hkl");
			// These are sentinels. If the route has no return stops, backMinSeq stays 10000 and no
			// return header is added.
			int backMinSeq = 10000;
			int backMaxSeq = -10000;
			
			for (StopInfo si : siList) {
				if (si.goBack.equals("1")) {
					if (si.sequenceNo < backMinSeq) {
						backMinSeq = si.sequenceNo;
					}
				}
				if (si.goBack.equals("0")) {
					if (si.sequenceNo > backMaxSeq) {
						backMaxSeq = si.sequenceNo;
					}
				}
			}
			
			for (StopInfo si : siList) {
				// Other routes list only the outbound direction
				if (bHKR || si.goBack.equals("0")) {
					String stopName = "";
					if (bHKR == false) {
						stopName = si.nameSrc();
						String result[] = stopName.split(" ");
						// A name with exactly one space keeps its second word. "smr" routes then
						// restore the full source name.
						if(result.length==2) {
							stopName = result[1];
						}
						if (mRouteId.startsWith("smr")) {
							stopName = si.nameSrc();
						}
					} else {
						stopName = si.name();
					}
					// Return-direction stops are numbered after the outbound ones
					int sortSeq = si.sequenceNo;
					if (si.goBack.equals("1")) {
						// A return stop is renumbered to follow the last outbound stop. With
						// outbound 1..10 (backMaxSeq 10) and return starting at 1, return stop 1
						// becomes 1 - 1 + 1 + 10 = 11, and return stop 2 becomes 12.
						sortSeq -= backMinSeq;
						sortSeq++;
						sortSeq += backMaxSeq;
					}
					// The "@@" header row gets the same sortSeq as the first return stop and is
					// added before it. Collections.sort is stable, so the header stays above that
					// stop after sorting.
					if (si.goBack.equals("1") && si.sequenceNo == backMinSeq && si.routeId.startsWith("hk") && si.routeId.startsWith("hkr") == false && si.routeId.startsWith("hkl") == false) {
						itemInfo.add(new MRTFareInfo(sortSeq, Translation.translation(mLanguage, "@@ 返程", "@@ Go Back"), "", "", "", ""));
					}
					
					ArrayList<String> fareInfo = hashMap.get(si.stopId);
					// A stop with no fare entry still gets a bare row on bHKR routes. Other routes
					// skip it.
					if (fareInfo == null) {
						if (bHKR == true) {
							itemInfo.add(new MRTFareInfo(sortSeq, stopName, "", "", "", ""));
						}
						continue;
					}
					
					for (String fare : fareInfo) {
						String	f1 = "-";
						String	f2 = "-";
						String	f3 = "-";
						String	travelTime = "";
						
						if (fare != null) {
							String[] info = fare.split("_");
							if (info.length == 4) {
								f1 = info[0];
								f2 = info[1];
								f3 = info[2];
								travelTime = info[3];
								if (travelTime.equals("@")) {
									travelTime = "";
								}
							}
							// This flag is set only on this path. It is reset at the start of
							// every setData call.
							if (!travelTime.isEmpty()) {
								bHasTravelTime = true;
							}
						}

						itemInfo.add(new MRTFareInfo(sortSeq, stopName, f1, f2, f3, travelTime));
					}
				}
			}
			
			// Only bHKR lists are sorted. Other routes keep the order of siList.
			if(bHKR == false) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			// This sorts by sequence only. Rows with equal sequence, such as a stop with several
			// fares, keep their insertion order.
			Collections.sort(itemInfo, new Comparator<MRTFareInfo>() {
				@Override
				public int compare(MRTFareInfo arg0, MRTFareInfo arg1) {
					int sequence2 = arg1.sequence;
					int sequence = arg0.sequence;
					if(sequence > sequence2) {
						return 1;
					} else if (sequence < sequence2) {
						return -1;
					}
					return 0;
				}
			});
		} catch (Exception e) {
		}
	}
	
	public boolean	hasTravelTime() {
		return bHasTravelTime;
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
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder = null;
		
		if (convertView == null) {
			if (nHeaderColumn == 4) {
				convertView = inflater.inflate(R.layout.adaptor_fareinfolistviewf1f2f3f4, null);
			} else if (nHeaderColumn == 3) {
				convertView = inflater.inflate(R.layout.adaptor_fareinfolistview, null);
			} else if (nHeaderColumn == 2) {
				convertView = inflater.inflate(R.layout.adaptor_fareinfolistviewf1f2, null);
			} else if (Config.isIntercityFareCity(mRouteId)) {
				convertView = inflater.inflate(R.layout.adaptor_fareinfolistviewf1f2, null);
			} else if (mRouteId.startsWith("hkl") || mRouteId.startsWith("hkr")) {
				convertView = inflater.inflate(R.layout.adaptor_fareinfolistview, null);
			} else if (mRouteId.startsWith("hk")) {
				convertView = inflater.inflate(R.layout.adaptor_fareinfolistviewsinglefare, null);
			} else {
				convertView = inflater.inflate(R.layout.adaptor_fareinfolistview, null);
			}
			
			holder = new ViewHolder();
			holder.mStation = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListStation);
			// the layout is one of four layout, directly apply on it
			if (nHeaderColumn == 4) {
				holder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
				holder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
				holder.mF3 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF3);
				holder.mF4 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF4);
				holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
			} else if (nHeaderColumn == 3) {
				holder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
				holder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
				holder.mF3 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF3);
				holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
			} else if (nHeaderColumn == 2) {
				holder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
				holder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
				holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
			} else if (Config.isIntercityFareCity(mRouteId)) {
				holder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
				holder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
				holder.mTravelTime = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListTravelTime);
				holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
				holder.mLLF1 = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListF1);
				holder.mLLF2 = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListF2);
			} else if (mRouteId.startsWith("hk") && !mRouteId.startsWith("hkr") && !mRouteId.startsWith("hkl")) {
				holder.mF3 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF3);
				holder.mTravelTime = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListTravelTime);
				holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
			} else {
				holder.mF1 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF1);
				holder.mF2 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF2);
				holder.mF3 = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListF3);
				holder.mTravelTime = (TextView) convertView.findViewById(R.id.tvAdaptorFareInfoListTravelTime);
				holder.mLL = (LinearLayout) convertView.findViewById(R.id.llAdaptorFareInfoListTravelTime);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			MRTFareInfo item = itemInfo.get(position);
			
			String stationName = item.stop;
			boolean isLine = false;
			// A leading "@@" marks a section header row. It is stripped and drawn white on blue.
			// "@@ Go Back" therefore displays with a leading space.
			if (stationName.startsWith("@@")) {
				isLine = true;
				stationName = stationName.substring(2);
			}
			
			holder.mStation.setText(stationName);
			
			if (isLine) {
				holder.mStation.setBackgroundColor(Color.parseColor("#0000ff"));
				holder.mStation.setTextColor(Color.parseColor("#ffffff"));
			} else {
				holder.mStation.setBackgroundColor(Color.parseColor("#ffffff"));
				holder.mStation.setTextColor(Color.parseColor("#000000"));
					
			}
			
			if (mRouteId.startsWith("hk") && !mRouteId.startsWith("hkr") && !mRouteId.startsWith("hkl")) {
				// hk single-fare routes show the f1 fare in the mF3 view and the row's sequence in
				// the travel-time view. Header rows blank both.
				if (item.f1.isEmpty()) {
					holder.mF3.setText("-");
				} else {
					holder.mF3.setText("$" + item.f1);
				}
				holder.mTravelTime.setText("" + item.sequence);
				if (isLine) {
					holder.mTravelTime.setText("");
					holder.mF3.setText("");
				}
			}
			else if (nHeaderColumn == 4) {
				// This drops the first 3 characters of f1. A shorter f1 throws, and the remaining
				// fields of that row are not set.
				holder.mF1.setText(item.f1.substring(3));
				holder.mF2.setText(item.f2);
				holder.mF3.setText(item.f3);
				holder.mF4.setText(item.travelTime);
				
				holder.mStation.setSingleLine(true);
				holder.mLL.setVisibility(View.GONE);
			} else if (nHeaderColumn == 3) {
				holder.mF1.setText(item.f1.substring(3));
				holder.mF2.setText(item.f2);
				holder.mF3.setText(item.f3);

				holder.mStation.setSingleLine(true);
				holder.mLL.setVisibility(View.GONE);
			} else if (nHeaderColumn == 2) {
				holder.mF1.setText(item.f1.substring(3));
				holder.mF2.setText(item.f2);

				holder.mStation.setSingleLine(true);
				holder.mLL.setVisibility(View.GONE);
			} else if (Config.isIntercityFareCity(mRouteId)) {
				// Fare columns show only when f1 is longer than 3 characters. Title rows and "-"
				// or empty fares hide them and let the station name wrap.
				if (item.f1 != null && item.f1.length() > 3) {
					holder.mF1.setText(item.f1.substring(3));
					holder.mF2.setText("$" + item.f2);
					holder.mLLF1.setVisibility(View.VISIBLE);
					holder.mLLF2.setVisibility(View.VISIBLE);
					holder.mStation.setSingleLine(true);
				} else {
					holder.mLLF1.setVisibility(View.GONE);
					holder.mLLF2.setVisibility(View.GONE);
					holder.mStation.setSingleLine(false);
				}

				holder.mLL.setVisibility(View.GONE);
			} else {
				holder.mF1.setText(item.f1);
				holder.mF2.setText(item.f2);
				holder.mF3.setText(item.f3);
				holder.mTravelTime.setText(item.travelTime + Translation.translation(mLanguage, "分", "m"));
				if (mRouteId.startsWith("smr")) {
					holder.mStation.setSingleLine(true);
				}

				holder.mLL.setVisibility(View.GONE);
				// The travel-time row is shown only if at least one fare in the list had a travel
				// time.
				if (bHasTravelTime) {
					holder.mLL.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
		}
		
		return convertView;
	}
}
