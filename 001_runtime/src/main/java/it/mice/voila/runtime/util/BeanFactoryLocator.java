package it.mice.voila.runtime.util;

import org.springframework.beans.BeansException;

/**
 * Simple facade for loading BeanFactories from any of a number of file locations.
 * Allows direct access to a bean factory, separate from the application context mechanism.
 * 
 */
public interface BeanFactoryLocator {

	/**
	 * Indicate that the BeanFactory is to be used.  BeanFactory implementations
	 * may have reference counting semantics for this purpose.  A release() is expected
	 * to be called on the BeanFactoryReference object when done with the specified
	 * BeanFactory
	 * @param factoryKey a pointer to a definition of the BeanFactory - this may be
	 * classpath based, an URL, or whatever other definition may be desired.
	 * @return a reference to the specified BeanFactory
	 */
	BeanFactoryReference useBeanFactory(String factoryKey) throws BeansException;

}
