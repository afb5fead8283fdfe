package it.mice.voila.runtime.log4jspi;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender che al momento scarta tutti gli eventi di log.
 *
 */
public class JDBCAppender extends AppenderSkeleton {
   
	
	public void append(LoggingEvent event) {
	}

	public void close() {
	}

	/**
	 * Events are never formatted, so no layout is needed.
	 */
	public boolean requiresLayout() {
		return false;
	}
}
