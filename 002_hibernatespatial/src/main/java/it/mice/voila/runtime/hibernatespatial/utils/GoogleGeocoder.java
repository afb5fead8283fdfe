/*
 * Geocodes a free-text address through the Google Maps Geocoding API and returns the first match
 * as a JTS Point built by the WKT parser in GisConvertUtils. Each call builds its own API context
 * from the configured key and shuts it down in the finally block, and any failure yields null.
 */
package it.mice.voila.runtime.hibernatespatial.utils;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.GeocodingResult;
import com.vividsolutions.jts.geom.Point;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleGeocoder implements Geocoder {

	private static Log logger = LogFactory.getLog(GoogleGeocoder.class);

	private String apiKey;

	@Override
	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	@Override
	public Point geocode(String address) {
		logger.info("Start geocoding address:"+address);
		
		GeoApiContext context = new GeoApiContext.Builder()
		    .apiKey(getApiKey())
		    .build();

		Point result = null;

		try {
			GeocodingResult[] results;
			results = GeocodingApi.geocode(context,
					address).await();
			
			double lat;
			double lng;

			// Only the first result is used, and an empty result array throws here, so the catch
			// returns null.
			lat = results[0].geometry.location.lat;
			lng = results[0].geometry.location.lng;
			
			// Latitude comes first, the same order that toPointString uses.
			String geometryAsString = "POINT(" + lat + " " + lng + ")";
			result = (Point) GisConvertUtils.toGeometry(geometryAsString);			
			
			logger.info("End geocoding address:"+address+", result:"+result);			
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("Problem geocoding address: " + address, e);
			}
			result = null;
		} finally {
			context.shutdown();
		}

		return result;
	}	

}
