package it.mice.voila.runtime.hibernatespatial.utils;

import com.vividsolutions.jts.geom.Point;

public class GeocoderUtils {

	/**
	 * Geocodes the given address; the geocoded point is returned as is,
	 * the actual point is not used.
	 */
	public static Point geocode(Geocoder geocoder, String address, Point actualPoint) {
		// actualPoint is ignored, so a null result replaces any existing point.
		return geocoder.geocode(address);
		
	}

}
