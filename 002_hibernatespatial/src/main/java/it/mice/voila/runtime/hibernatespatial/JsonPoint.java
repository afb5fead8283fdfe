package it.mice.voila.runtime.hibernatespatial;

import com.vividsolutions.jts.geom.Point;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Rappresentazione JSON di un punto: latitudine (x) seguita da longitudine (y).
 */
@JsonPropertyOrder({"latitude", "longitude"})
public class JsonPoint {
	private double latitude;
	private double longitude;

	public JsonPoint(Point point) {
		// x is taken as latitude and y as longitude, so toGeometry(45.5, 9.25) gives latitude
		// 45.5.
		this.latitude = point.getX();
		this.longitude = point.getY();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
