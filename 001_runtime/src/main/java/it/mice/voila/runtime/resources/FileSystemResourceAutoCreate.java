package it.mice.voila.runtime.resources;

import java.io.File;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.FileSystemResource;

/**
 * Estensione della classe <i>FileSystemResource</i> che fornisce il supporto per 
 * la creazione "al volo" della directory.
 *  
 *
 */
public class FileSystemResourceAutoCreate extends FileSystemResource implements InitializingBean{

	public FileSystemResourceAutoCreate(File file) {
		super(file);
	}

	/**
	 * Runs at bean initialisation and creates the whole path as directories. An already existing
	 * directory is left as it is.
	 */
	public void afterPropertiesSet() throws Exception {
		getFile().mkdirs();			
	}

}
