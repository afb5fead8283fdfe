/*
 * Tests the spatial helpers: WKT conversion in GisConvertUtils and the Jackson serializer and
 * deserializer that write a Point as latitude and longitude. It also covers GeocoderUtils
 * delegating to a Geocoder, and GoogleGeocoder failing with an unusable key. The shared point has
 * x 45.5 and y 9.25.
 */
package it.mice.voila.runtime.hibernatespatial;

import static org.junit.Assert.*;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import it.mice.voila.runtime.hibernatespatial.serializers.GisPointDeserializer;
import it.mice.voila.runtime.hibernatespatial.serializers.GisPointSerializer;
import it.mice.voila.runtime.hibernatespatial.utils.Geocoder;
import it.mice.voila.runtime.hibernatespatial.utils.GeocoderUtils;
import it.mice.voila.runtime.hibernatespatial.utils.GisConvertUtils;
import it.mice.voila.runtime.hibernatespatial.utils.GoogleGeocoder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.junit.Test;

public class GisTest {
	/**
	 * toGeometry(45.5, 9.25) puts the first number in x, which JsonPoint reads as latitude.
	 */
	private final Point point = (Point) GisConvertUtils.toGeometry(45.5, 9.25);

	/**
	 * The fields are public so Jackson can write and read the class without accessors.
	 */
	public static class Place {
		public Point point;
		public String name;
	}

	@Test
	public void wktToGeometryAndBack() {
		// Parsed geometries get the SRID constant, which the point shows to be 4326. toString
		// prints WKT with a space after the type, while toPointString writes "POINT(x y)" without
		// one. The text "null" and a null geometry both give null.
		Geometry line = GisConvertUtils.toGeometry("LINESTRING (1 2, 3 4)");
		assertEquals(GisConvertUtils.SRID, line.getSRID());
		assertEquals("LINESTRING (1 2, 3 4)", GisConvertUtils.toString(line));
		assertEquals(45.5, point.getX(), 0);
		assertEquals(4326, point.getSRID());
		assertEquals("POINT(45.5 9.25)", GisConvertUtils.toPointString(new JsonPoint(point)));
		assertNull(GisConvertUtils.toGeometry("null"));
		assertNull(GisConvertUtils.toString(null));
	}

	@Test(expected = RuntimeException.class)
	public void notWktIsRefused() {
		GisConvertUtils.toGeometry("POINT(1)");
	}

	@Test
	public void pointJsonRoundTripLatitudeFirst() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// The serializer is registered for its own type and the deserializer is bound to Point.
		// The JSON keeps latitude before longitude, and equalsExact checks that the coordinates
		// survive the round trip.
		mapper.registerModule(new SimpleModule("gis", Version.unknownVersion()).addSerializer(new GisPointSerializer())
				.addDeserializer(Point.class, new GisPointDeserializer()));
		Place place = new Place();
		place.point = point;
		place.name = "Milano";
		String json = mapper.writeValueAsString(place);
		assertEquals("{\"point\":{\"latitude\":45.5,\"longitude\":9.25},\"name\":\"Milano\"}", json);
		Place back = mapper.readValue(json, Place.class);
		assertTrue(point.equalsExact(back.point));
		assertEquals("Milano", back.name);
	}

	@Test
	public void geocoderUtilsAsksTheGeocoder() {
		// The stub knows only "Milano". An unknown address gives null even when a point is passed
		// as the third argument.
		Geocoder geocoder = new Geocoder() {
			public Point geocode(String address) {
				return "Milano".equals(address) ? point : null;
			}

			public String getApiKey() {
				return null;
			}
		};
		assertSame(point, GeocoderUtils.geocode(geocoder, "Milano", null));
		assertNull(GeocoderUtils.geocode(geocoder, "Atlantide", point));
	}

	@Test
	public void googleGeocoderLogsAndGivesNullWhenTheServiceFails() throws InterruptedException {
		final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
		// Captures the events GoogleGeocoder logs. The appender is removed in finally so that
		// later tests do not collect into it.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				events.add(event);
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(GoogleGeocoder.class).addAppender(appender);
		try {
			GoogleGeocoder geocoder = new GoogleGeocoder();
			// An unusable key makes the lookup fail. geocode then logs an ERROR naming the address
			// and returns null instead of throwing.
			geocoder.setApiKey("no-key");
			assertNull(geocoder.geocode("Milano"));
		} finally {
			Logger.getLogger(GoogleGeocoder.class).removeAppender(appender);
		}
		LoggingEvent last = events.get(events.size() - 1);
		assertEquals(Level.ERROR, last.getLevel());
		assertEquals("Problem geocoding address: Milano", last.getMessage());
		// Waits up to 2 seconds for any thread named RateLimitExecutorDelayThread, which must then
		// have stopped, so the geocoding context does not outlive the call.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("RateLimitExecutorDelayThread".equals(thread.getName())) {
				thread.join(2000);
				assertFalse("the geocoding context is shut down", thread.isAlive());
			}
		}
	}
}
