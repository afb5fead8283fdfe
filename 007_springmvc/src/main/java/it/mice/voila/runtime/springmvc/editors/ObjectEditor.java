/*
 * Holds any object unchanged and stores bound text as the same String, including ""; null renders
 * as "".
 */
package it.mice.voila.runtime.springmvc.editors;

import java.beans.PropertyEditorSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjectEditor extends PropertyEditorSupport {
	
	Log log  = LogFactory.getLog(ObjectEditor.class);


	
	private Object content;

	@Override
	public String getAsText() {
			if (content == null) return "";
			return content.toString();
	}

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
			// Unlike NullIfEmptyObjectEditor, empty text stays "" rather than becoming null.
			content = text;
	}
	
	public void setValue(Object value) {
		this.content = value;
	}
	
	public Object getValue() {
		return content;
	}

}
