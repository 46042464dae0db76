package com.calretro.busquerysystematl.maputil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Geometry helpers for LatLng paths. Distances are in meters on a sphere of radius EARTH_RADIUS.
 */
public class PolyUtil {

	private static final double EARTH_RADIUS = 6371009;

	/**
	 * Decodes a path in Google's encoded polyline format into a list of LatLng.
	 */
	public static List<LatLng> decode(final String encodedPath) {
		// A null path throws. A truncated path throws StringIndexOutOfBoundsException from charAt.
		int len = encodedPath.length();
		final List<LatLng> path = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;

		while (index < len) {
			// Each value is a zigzag-coded delta in 5-bit chunks. The starting 1 and the extra 1
			// taken off each chunk cancel out, so result matches plain decoding. For example, "?"
			// gives b = -1, result 0 and a delta of 0.
			int result = 1;
			int shift = 0;
			int b;
			do {
				b = encodedPath.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;
			} while (b >= 0x1f);
			// An odd result is negative: 1 becomes -1, 3 becomes -2, and 2 becomes 1.
			lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

			result = 1;
			shift = 0;
			do {
				b = encodedPath.charAt(index++) - 63 - 1;
				result += b << shift;
				shift += 5;
			} while (b >= 0x1f);
			lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

			// The running totals are in units of 1e-5 degree.
			path.add(new LatLng(lat * 1e-5, lng * 1e-5));
		}
		return path;
	}

	/**
	 * Douglas-Peucker simplification: keeps the points that lie farther than tolerance (meters)
	 * from the line through the points kept around them.
	 */
	public static List<LatLng> simplify(List<LatLng> poly, double tolerance) {
		final int n = poly.size();
		// In this case the same list instance is returned, not a copy.
		if (n < 3 || tolerance <= 0)
			return poly;

		boolean[] keep = new boolean[n];
		keep[0] = true;
		keep[n - 1] = true;

		// An explicit stack of index ranges replaces recursion. Neighbouring ranges share their
		// end index.
		Stack<int[]> stack = new Stack<int[]>();
		stack.push(new int[]{0, n - 1});
		while (!stack.isEmpty()) {
			int[] current = stack.pop();
			double maxDist = 0;
			int maxIdx = 0;
			for (int idx = current[0] + 1; idx < current[1]; ++idx) {
				double dist = distanceToLine(poly.get(idx), poly.get(current[0]), poly.get(current[1]));
				if (dist > maxDist) {
					maxDist = dist;
					maxIdx = idx;
				}
			}
			// Here maxDist > tolerance > 0, so maxIdx is always an interior point.
			if (maxDist > tolerance) {
				keep[maxIdx] = true;
				stack.push(new int[]{current[0], maxIdx});
				stack.push(new int[]{maxIdx, current[1]});
			}
		}

		List<LatLng> simplifiedLine = new ArrayList<LatLng>();
		for (int i = 0; i < n; i++) {
			if (keep[i])
				simplifiedLine.add(poly.get(i));
		}
		return simplifiedLine;
	}

	// distance in meters from p to the segment start-end, on a local flat projection around start
	static double distanceToLine(LatLng p, LatLng start, LatLng end) {
		// Longitude is shrunk by cos(latitude) at start. For example, 0.001 degree of latitude is
		// about 111.2 m.
		double cosLat = Math.cos(Math.toRadians(start.latitude));
		double px = Math.toRadians(p.longitude - start.longitude) * cosLat * EARTH_RADIUS;
		double py = Math.toRadians(p.latitude - start.latitude) * EARTH_RADIUS;
		double ex = Math.toRadians(end.longitude - start.longitude) * cosLat * EARTH_RADIUS;
		double ey = Math.toRadians(end.latitude - start.latitude) * EARTH_RADIUS;

		double len2 = ex * ex + ey * ey;
		// u is the position of p's projection along the segment, clamped to [0, 1] so the nearest
		// point stays on the segment. A zero-length segment gives the distance to start.
		double u = (len2 == 0) ? 0 : (px * ex + py * ey) / len2;
		if (u < 0)
			u = 0;
		else if (u > 1)
			u = 1;
		double dx = px - u * ex;
		double dy = py - u * ey;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
