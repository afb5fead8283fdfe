/*
 * Binds an uploaded CommonsMultipartFile to a JDBC Blob that Hibernate builds from the file's
 * input stream. A missing or zero-size upload yields null, and any failure is rethrown as
 * RuntimeException.
 */
package it.mice.voila.runtime.springmvc.editors;

import java.beans.PropertyEditorSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class BlobEditor extends PropertyEditorSupport {
	
	Log log  = LogFactory.getLog(BlobEditor.class);

	private CommonsMultipartFile file;
	
	
	public CommonsMultipartFile getFile() {
		return file;
	}

	public void setFile(CommonsMultipartFile file) {
		this.file = file;
	}

	public void setValue(Object value) {
		this.file = (CommonsMultipartFile)value;
	}
	
	public Object getValue() {
		try {
			if(file==null || file.getSize()==0)return null;
			// A fresh Blob over a new stream is created on each getValue call.
			return Hibernate.createBlob(file.getInputStream());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
