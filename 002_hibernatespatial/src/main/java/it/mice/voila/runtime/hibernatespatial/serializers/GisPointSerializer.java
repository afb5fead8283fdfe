/*
 * Serializes a JTS Point to JSON by wrapping it in a JsonPoint and having the generator write that
 * object with whatever serializer the mapper uses for JsonPoint.
 */
package it.mice.voila.runtime.hibernatespatial.serializers;

import com.vividsolutions.jts.geom.Point;

import it.mice.voila.runtime.hibernatespatial.JsonPoint;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.ser.std.SerializerBase;

public class GisPointSerializer extends SerializerBase<Point> {

	public GisPointSerializer() {
		super(Point.class, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialize(Point value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
		// A null point makes this method write nothing at all.
		if (value != null) {
			JsonPoint jsonPoint = new JsonPoint(value);
			jgen.writeObject(jsonPoint);
		}
	}
}
