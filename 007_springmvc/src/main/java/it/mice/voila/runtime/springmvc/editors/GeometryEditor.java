/*
 * Binds JTS Geometry properties to and from text through GisConvertUtils, which defines the text
 * form. Blank text binds to null when allowEmpty is set.
 */
package it.mice.voila.runtime.springmvc.editors;

import com.vividsolutions.jts.geom.Geometry;

import it.mice.voila.runtime.hibernatespatial.utils.GisConvertUtils;

import java.beans.PropertyEditorSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class GeometryEditor extends PropertyEditorSupport {
	

	private final boolean allowEmpty;
	
	Log log  = LogFactory.getLog(GeometryEditor.class);

	public GeometryEditor(boolean allowEmpty) {
		super();
		this.allowEmpty = allowEmpty;
	}

	public void setAsText(String text) throws IllegalArgumentException {
		if (this.allowEmpty && !StringUtils.hasText(text)) {
			// Treat empty String as null value.
			setValue(null);
		}
		else {
			try {
				setValue(GisConvertUtils.toGeometry(text));
			}
			catch (Exception ex) {
				// Any exception from the conversion is wrapped in IllegalArgumentException.
				throw new IllegalArgumentException("Could not parse geometry text value to a valid Geometry: "+ex.getMessage(),ex);
			}
		}
	}

	public String getAsText() {
		if (getValue() == null)
			return "";
		// A non-null value must be a Geometry, or the cast throws ClassCastException.
		return GisConvertUtils.toString((Geometry) getValue());
	}

}
