package com.calretro.busquerysystematl.nearby;

import com.calretro.busquery.googleplace.NearbyAPI;
import com.calretro.busquerysystematl.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A tab catalogue: three parallel arrays indexed alike, plus index constants into them.
 */
public class NearbyTypes {

	// tab names (Chinese keys of the nearby translation file) and the place type searched for each
	public static String[] AllTypeName = {
		"美食小吃", "咖啡店", "加油站", "捷運站", "特色景點", "自行車", "停車場", "行李寄放", "計程車",
		"公車位置", "計程車招呼站", "高速公路攝影機", "路況攝影機", "測速照相", "口罩",
		"附近景點", "觀光景點", "旅館民宿", "在地餐廳", "公共廁所", "超市"
	};
	/**
	 * AllType must keep the same length and order as AllTypeName and AllTypeIcon; each holds 21
	 * entries.
	 */
	public static String[] AllType = {
		"restaurant", "cafe", "gas_station", "subway_station", "tourist_attraction", "bike", "parkinglot", "luggage", "taxi_stand",
		"BusPosition", "TAXISTAND", "highwaycamera", "trafficcamera", "speedcamera", "MASK",
		NearbyAPI.NEARBYATTRACTION, NearbyAPI.NEARBYSCENICSPOT, NearbyAPI.NEARBYHOTEL, NearbyAPI.NEARBYRESTAURANT, "toilet", NearbyAPI.TWSUPERMARKET
	};
	/**
	 * Taxi and taxi stand share an icon, and so do the three camera types.
	 */
	static int[] AllTypeIcon = {
		R.drawable.restaurant32, R.drawable.coffee32, R.drawable.gas32, R.drawable.metro32, R.drawable.star32, R.drawable.bike32, R.drawable.car32, R.drawable.luggage32, R.drawable.taxistandicon48,
		R.drawable.bus32, R.drawable.taxistandicon48, R.drawable.camera32, R.drawable.camera32, R.drawable.camera32, R.drawable.maskallsmall,
		R.drawable.star32, R.drawable.flower32, R.drawable.hotel32, R.drawable.restaurant32, R.drawable.toilet32, R.drawable.supermarket32
	};

	public static int foodIndex = 0;
	public static int coffeeIndex = 1;
	public static int gasStationIndex = 2;
	public static int subwayIndex = 3;
	public static int poiIndex = 4;
	public static int bikeIndex = 5;
	public static int parkingLotIndex = 6;
	public static int luggageIndex = 7;
	public static int taxiIndex = 8;
	public static int buspositionIndex = 9;
	public static int taxiStandIndex = 10;
	public static int highwayIndex = 11;
	public static int trafficIndex = 12;
	public static int speedCameraIndex = 13;
	public static int maskIndex = 14;
	public static int nearbyAttractionIndex = 15;
	public static int nearbyScenicSpotIndex = 16;
	public static int nearbyHotelIndex = 17;
	/**
	 * Index 19 (toilet) and index 20 (supermarket) have no constant.
	 */
	public static int nearbyRestaurantIndex = 18;

	// tabs that are not searched by their place type alone
	public static ArrayList<Integer> specialNameIndex = new ArrayList<Integer>(Arrays.asList(
		bikeIndex, taxiIndex, taxiStandIndex, maskIndex, buspositionIndex));

	// the nearby sight that the shortcut buttons open, set from the server config ("keyword:onmap")
	public static String nearbySightKeyword = AllTypeName[nearbyAttractionIndex];
	public static boolean nearbySightShowOnMap = false;

	public static int getNameIndex(String name) {
		for (int i = 0; i < AllTypeName.length; i++) {
			if (AllTypeName[i].equals(name))
				return i;
		}
		// An unknown name gives -1, and getType then returns null.
		return -1;
	}

	public static String getType(String name) {
		int index = getNameIndex(name);
		if (index == -1)
			return null;
		return AllType[index];
	}

	public static String getName(String type) {
		for (int i = 0; i < AllType.length; i++) {
			if (AllType[i].equals(type))
				return AllTypeName[i];
		}
		return null;
	}

	/**
	 * An unknown type gives -1, not a resource id.
	 */
	public static int getTypeIcon(String type) {
		for (int i = 0; i < AllType.length; i++) {
			if (AllType[i].equals(type))
				return AllTypeIcon[i];
		}
		return -1;
	}

	// a spoken sentence that holds a tab name ("附近的加油站") is taken as that tab
	public static String matchConfusingName(String name) {
		if (name == null)
			return name;
		String best = null;
		for (int i = 0; i < AllTypeName.length; i++) {
			// The longest contained name wins: "附近的計程車招呼站" holds both "計程車" and "計程車招呼站" and
			// becomes the latter. Text that holds no tab name is returned unchanged.
			if (name.contains(AllTypeName[i]) && (best == null || AllTypeName[i].length() > best.length()))
				best = AllTypeName[i];
		}
		return best != null ? best : name;
	}
}
