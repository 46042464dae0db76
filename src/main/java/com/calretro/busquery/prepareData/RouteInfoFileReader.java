package com.calretro.busquery.prepareData;

/**
 * Names the raw resource holding the route-info lines read at start-up.
 */
public class RouteInfoFileReader {
	/**
	 * Returns only the resource name; opening and reading it are left to callers.
	 */
	public static String readRouteInfoFile() {
		return "routeinfo";
	}
}
