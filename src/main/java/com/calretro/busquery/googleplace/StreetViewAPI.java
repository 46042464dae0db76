package com.calretro.busquery.googleplace;

import com.calretro.busquery.prepareData.ApiEndpoints;
import com.calretro.busquery.prepareData.StringDecoder;

/**
 * Build Google Street View photo URLs
 * 
 *
 */
public class StreetViewAPI {
	
	/**
	 * These keys are stored encoded and only pass through NearbyAPI.dec when a URL is built.
	 */
	private static String[] apiKeys = {
		"AlIwzkawSkyzBhVzFpKkxzYfSzyfifVtfjXanm8mFpEoveGx-bLhcbvumnHwKs9iVyYtTcknEmBiMp",
		"AzIozoaxSgysBbbzseacexIehseucpbjSdjlbdlrdpIh4j1kcd5vIy7lAhLe_igy-elwbuvvhdxpMq",
		"AyIkzbalSjybCyWm1lko4qzx0swfaglvOfDtAlnzYfSqarmqCfowIystSlXl0pwu9ubjGmEyWgyz0a",
		"AqIlzlaxSxygBirfhexySmgiwuguYasr1fdd9qyw1p0wzmqjCjMdvg0zyi8trbnseebeZzAn0x4sAm"
	};
	
	public static boolean apiEnableFlag = true;
	
	public static void enableAPI (boolean enable) {
		apiEnableFlag = enable;
	}
	
	/**
     * Obtain photo URL based on given information
	 * @param width Width of the picture to be queried
	 * @param height Height of the picture to be queried
	 * @param lat Latitude of the position where the picture was taken to be queried 
	 * @param log Longitude of the position where the picture was taken to be queried
	 * @param heading Heading of the camera
	 * @param pitch Pitch of the camera
	 * @return Photo URL to obtain the picture from server
     */
	public static String getPhotoUrl (int width, int height, double lat,
									  double log, int heading, int pitch) {
		
		// Disabling through enableAPI makes every URL request return "".
		if (apiEnableFlag == false)
			return "";
		
		double indexTemp = apiKeys.length;
		// Uniform pick among the keys. For example, 4 keys and 0.3 give 1.2, which becomes index
		// 1.
		int index = (int) ((Math.random()) * indexTemp);
		
		String key = apiKeys[index];
		// Decrypt the google API key
    	key = NearbyAPI.dec(key);
    	
    	// The location is written as "lat,log" using Java's default double formatting.
    	String url = ApiEndpoints.schemePrefix(1) +
    			"maps.googleapis.com/maps/api/streetview?size=" + 
				width + "x" + height + "&location=" + lat + "," + log +
				"&heading=" + heading + "&pitch=" + pitch + "&key=" + key;
		return url;
	}

	// For test
	public static void main (String args[]) {
		
		String url = getPhotoUrl(300, 600, 46.414382, 10.013988, 0, 0);
		
		System.out.println(url);
	}

	/**
	 * Specify the API keys for the street view queries
	 * @param inputKeyString a comma-separated string of keys
	 * @param encrypted a flag indicating that the keys are encrypted or not
	 */
	public static void setAPI(String inputKeyString, boolean encrypted) {
		try {
			// A null string throws here, and the catch ignores it, so the current keys stay
			// unchanged.
			String[] splitString = inputKeyString.split(",");
	
			// An input of only commas splits to an empty array, which keeps the existing keys.
			if (splitString.length > 0) {
				apiKeys = new String[splitString.length];
				
				for (int i = 0;i < splitString.length;i++) {
					if (encrypted == false) {
						apiKeys[i] = splitString[i];
					}
					else {
						// Encrypted keys are stored after StringDecoder.decode, and plain keys are
						// stored as given.
						apiKeys[i] = StringDecoder.decode(splitString[i]);
					}
				}
			}
		} catch (Exception e) {
			return;
		}
	}
	
	
}
