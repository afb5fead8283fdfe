package it.mice.voila.runtime.hibernatespatial.serializers;

import com.vividsolutions.jts.geom.Point;

import it.mice.voila.runtime.hibernatespatial.utils.GisConvertUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class GisPointDeserializer extends JsonDeserializer<Point> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Point deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

		// Reads by position: the first field value is taken as latitude and the second as
		// longitude. Field names are not checked, so the JSON must list them in that order.
		jp.getText();// skip the start object field
		jp.nextToken();// skip the start object field value
		jp.nextToken();// skip latitude

		String latitude = jp.getText();
		jp.nextToken();// skip the start object field value
		jp.nextToken();// skip longitude

		String longitude = jp.getText();
		jp.nextToken();// skip final end object

		return (Point) GisConvertUtils.toGeometry(latitude, longitude);
	}
}
