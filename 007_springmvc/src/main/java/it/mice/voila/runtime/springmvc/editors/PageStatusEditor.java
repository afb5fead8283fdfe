/*
 * Converts text to and from PageStatus. Parsing is left wholly to PageStatus.forName and rendering
 * uses toString, so the two must agree for a value to round-trip; null renders as "".
 */
package it.mice.voila.runtime.springmvc.editors;

import it.mice.voila.runtime.springmvc.bean.PageStatus;

import java.beans.PropertyEditorSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageStatusEditor extends PropertyEditorSupport {
	
	Log log  = LogFactory.getLog(PageStatusEditor.class);

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		setValue(PageStatus.forName(text));
	}

	@Override
	public String getAsText() {
		PageStatus value =  (PageStatus) getValue();
		return (value != null ? value.toString() : "");
	}

}
