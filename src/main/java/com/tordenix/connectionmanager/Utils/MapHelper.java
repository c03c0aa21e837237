/*
 * Finds the stored hotspot lines nearest to a position. It reads the coordinates file, measures
 * each parsable line's distance and sorts line indices by that distance. A missing file gives an
 * empty list rather than an error.
 */
package com.tordenix.connectionmanager.Utils;

import android.content.Context;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MapHelper {

	/**
	 * The count lines of the coordinates file ("lng;lat;address") nearest to the point, nearest
	 * first, each as stored. Lines whose numbers don't parse are left out.
	 */
	public static List<String> getNearestPoints(Context context, int count, float lat, float lng) {
		// lines and distances grow together, so index i in one matches index i in the other.
		final List<String> lines = new ArrayList<String>();
		final List<Double> distances = new ArrayList<Double>();
		String data;
		try {
			data = Utils.readFileAsString(Utils.getCoordinatesFileName(context));
		} catch (IOException e) {
			LogHelper.d(context, "MapHelper: no coordinates file. " + e, 1);
			return lines;
		}
		DecimalFormat form = getDecimalFormat();
		for (String line : data.split("\r?\n")) {
			String[] values = line.split(";");
			if (values.length < 3) {
				continue;
			}
			try {
				// Field 0 is the longitude and field 1 the latitude, the reverse of the method's
				// argument order.
				double pointLng = form.parse(values[0].trim()).doubleValue();
				double pointLat = form.parse(values[1].trim()).doubleValue();
				lines.add(line);
				distances.add(distance(lat, lng, pointLat, pointLng));
			} catch (ParseException e) {
				continue;
			}
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < lines.size(); i++) {
			order.add(i);
		}
		// Sorting indices keeps the two lists aligned; the sort is stable, so equal distances keep
		// the file's order.
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Double.compare(distances.get(a), distances.get(b));
			}
		});
		List<String> result = new ArrayList<String>();
		// A count of 0 or less gives an empty list; a count above the number of lines gives them
		// all.
		for (int i = 0; i < order.size() && i < count; i++) {
			result.add(lines.get(order.get(i)));
		}
		return result;
	}

	/** Great-circle distance in kilometres. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Haversine formula with an Earth radius of 6371 km; points 0.01 degree of latitude apart
		// come out about 1.11 km.
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Parses the coordinates file's numbers ("54.687") whatever the device's locale.
	 */
	public static DecimalFormat getDecimalFormat() {
		return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
	}
}
