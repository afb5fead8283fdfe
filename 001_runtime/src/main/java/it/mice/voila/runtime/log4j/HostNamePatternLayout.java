package it.mice.voila.runtime.log4j;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.PatternLayout;

/**
 * 
 * Questo layout aggiunge il nome dell'host all'intestazione del log
 */
public class HostNamePatternLayout extends PatternLayout {

	/**
	 * Override di getHeader aggiunge il nome host della macchina sulla quale gira
	 */
	public String getHeader() {
	   // The header is built on each call, so it reflects the host at the time the log is opened.
	   try {
           return "Ambiente: " + InetAddress.getLocalHost().getHostName() + "|Altre info: ";
       } catch (UnknownHostException e) {
           // If the host name cannot be resolved, the configured header is used unchanged.
           return super.getHeader();
       }
	}
	
	
	
	
}
