package it.mice.voila.runtime.hibernatespatial.utils;

import com.vividsolutions.jts.geom.Point;

/**
 * Basic interface for a geocoder.
 */
public interface Geocoder {
	/**
	 * GoogleGeocoder returns null on any failure, so callers must handle null.
	 */
	Point geocode(String address);

	String getApiKey();
}
