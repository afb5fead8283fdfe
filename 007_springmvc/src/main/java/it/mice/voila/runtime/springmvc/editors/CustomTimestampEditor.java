/*
 * Binds text to a java.sql.Timestamp by trying several DateFormats in order, and renders it with
 * one display format. Blank text can bind to null, and an optional exact length is enforced before
 * any parsing.
 */
package it.mice.voila.runtime.springmvc.editors;

import java.beans.PropertyEditorSupport;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class CustomTimestampEditor extends PropertyEditorSupport {
	
	/**
	 * Tried in array order, and the first that parses wins. DateFormat.parse(String) need not
	 * consume the whole text, so an earlier shorter pattern can accept input meant for a later
	 * one.
	 */
	private final DateFormat[] bindDateFormats;
	private final DateFormat dateFormat;
	private final boolean allowEmpty;
	/**
	 * -1, set by the shorter constructor, turns the length check off.
	 */
	private final int exactDateLength;
	
	Log log  = LogFactory.getLog(CustomTimestampEditor.class);

	public CustomTimestampEditor(DateFormat[] bindDateFormats, DateFormat dateFormat,
			boolean allowEmpty) {
		super();
		this.bindDateFormats = bindDateFormats;
		this.dateFormat = dateFormat;
		this.allowEmpty = allowEmpty;
		this.exactDateLength = -1;
	}

	public CustomTimestampEditor(DateFormat[] bindDateFormats, DateFormat dateFormat,
			boolean allowEmpty, int exactDateLength) {
		super();
		this.bindDateFormats = bindDateFormats;
		this.dateFormat = dateFormat;
		this.allowEmpty = allowEmpty;
		this.exactDateLength = exactDateLength;
	}

	public void setAsText(String text) throws IllegalArgumentException {
		if (this.allowEmpty && !StringUtils.hasText(text)) {
			// Treat empty String as null value.
			setValue(null);
		}
		else if (text != null && this.exactDateLength >= 0 && text.length() != this.exactDateLength) {
			throw new IllegalArgumentException(
					"Could not parse date: it is not exactly" + this.exactDateLength + "characters long");
		}


		else {
			// With an empty format array the loop never runs, lastEx stays null, and the method
			// returns without changing the value.
			Exception lastEx = null;
            for(int i=0;i<bindDateFormats.length;i++){
                try {
                    Date valueAsDate = bindDateFormats[i].parse(text);
                    setValue(new Timestamp(valueAsDate.getTime()));
                    return;
                }
                catch (Exception ex) {
                	log.debug("Unable to parse input value: "+text+" to a valid Timestamp object by using format: "+bindDateFormats[i]+". Result was: "+ex);
                	lastEx = ex;
                }
            }
            // Only the last format's exception is reported.
            if (lastEx != null)
            	throw new IllegalArgumentException("Could not parse timestamp: "+lastEx.getMessage(),lastEx);
			
		}
	}

	public String getAsText() {
		Timestamp value =  (Timestamp) getValue();
		return (value != null ? dateFormat.format(value) : "");
	}

}
