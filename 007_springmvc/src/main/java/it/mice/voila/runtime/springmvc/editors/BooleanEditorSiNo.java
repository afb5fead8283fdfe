/*
 * Converts Boolean values to and from the text "Si" and "No". Null is rendered as the literal
 * "null", which setAsText reads back as null.
 */
package it.mice.voila.runtime.springmvc.editors;

import java.beans.PropertyEditorSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BooleanEditorSiNo extends PropertyEditorSupport {
	
	Log log  = LogFactory.getLog(BooleanEditorSiNo.class);


	
	private Boolean content;

	@Override
	public String getAsText() {
		try {
			if (content == null) return "null";
			return content.booleanValue()?"Si":"No";
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		try {
			// Null, "", or "null" in any case give null. Otherwise only "si", "S", "Y" or "on",
			// ignoring case, give true, so "No" and even "true" give false.
			if(text==null || text.equalsIgnoreCase("null") || text.equals("")) content=null;
			else
				content = text.equalsIgnoreCase("si") || text.equalsIgnoreCase("S") || text.equalsIgnoreCase("Y") || text.equalsIgnoreCase("on");
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void setValue(Object value) {
		this.content = (Boolean)value;
	}
	
	public Object getValue() {
		return content;
	}

}
