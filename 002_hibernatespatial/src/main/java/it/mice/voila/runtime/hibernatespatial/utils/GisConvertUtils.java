/*
 * Converts between JTS geometries and WKT text, and builds point WKT from separate latitude and
 * longitude values. The coordinate overloads format a WKT POINT string and pass it through the
 * string parser, so each geometry they return gets the SRID constant.
 */
package it.mice.voila.runtime.hibernatespatial.utils;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import it.mice.voila.runtime.hibernatespatial.JsonPoint;

public class GisConvertUtils {

	public static final int SRID = 4326;

	public static String toString(Geometry geometry) {
		if (geometry == null) {
			return null;
		}

		WKTWriter writer = new WKTWriter();
		return writer.write(geometry);
	}

	public static Geometry toGeometry(String value) {
		// The literal text "null" is treated the same as a Java null.
		if (value == null || "null".equals(value)) {
			return null;
		}

		WKTReader reader = new WKTReader();
		Geometry result = null;

		try {
			result = reader.read(value);
			result.setSRID(SRID);
			return result;
		}
		catch (ParseException e) {
			// A parse failure surfaces as an unchecked exception carrying the rejected text.
			throw new RuntimeException("Not a WKT string:" + value);
		}
	}

	public static String toPointString(JsonPoint point) {
		if (point == null) {
			return null;
		}

		return toPointString(point.getLatitude(), point.getLongitude());
	}

	public static String toPointString(Object latitude, Object longitude) {
		// Latitude is written first, so (45.1, 9.2) gives POINT(45.1 9.2), with the values
		// converted by plain string concatenation.
		return "POINT(" + latitude + " " + longitude + ")";
	}

	public static Geometry toGeometry(Object latitude, Object longitude) {
		return toGeometry(toPointString(latitude, longitude));
	}

}
