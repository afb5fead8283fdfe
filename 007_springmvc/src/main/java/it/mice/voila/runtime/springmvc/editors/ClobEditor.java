/*
 * Binds text to a java.sql.Clob created by Hibernate.createClob and renders it by reading its
 * whole character stream. Null text gives a null Clob and a null Clob renders as "". Failures are
 * rethrown as RuntimeException.
 */
package it.mice.voila.runtime.springmvc.editors;

import java.beans.PropertyEditorSupport;
import java.sql.Clob;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;

public class ClobEditor extends PropertyEditorSupport {
	
	Log log  = LogFactory.getLog(ClobEditor.class);


	
	private Clob content;

	@Override
	public String getAsText() {
		try {
			if (content == null) return "";
			// Reads the entire content into one String in memory.
			return IOUtils.toString(content.getCharacterStream());
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setAsText(String text) throws IllegalArgumentException {
		try {
			if(text==null) content=null;
			else content = Hibernate.createClob(text);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void setValue(Object value) {
		this.content = (Clob)value;
	}
	
	public Object getValue() {
		return content;
	}

}
