/*
 * Gives callers the BeanFactoryLocator returned by
 * ContextSingletonBeanFactoryLocator.getInstance() through one static accessor.
 */
package it.mice.voila.runtime.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlobalContext {

	private static Log logger = LogFactory.getLog(GlobalContext.class);

	
	public static BeanFactoryLocator getBeanFactoryLocator() {
		return ContextSingletonBeanFactoryLocator.getInstance();
	}
	
}
