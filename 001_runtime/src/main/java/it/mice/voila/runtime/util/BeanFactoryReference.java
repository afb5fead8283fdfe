package it.mice.voila.runtime.util;

import org.springframework.beans.factory.BeanFactory;

/**
 * Simple interface for providing sharing access a BeanFactory instance
 */
public interface BeanFactoryReference
{
	/**
	 * Provide access to the underlying BeanFactory instance
	 * @return the underlying BeanFactory instance
	 */
	BeanFactory getFactory();
	
	/**
	 * Signal that the caller is done with usage of this reference
	 * and that it may be released.  No further operations are expected
	 * on the underlying BeanFactory
	 */
	void release();
}
