package it.mice.voila.runtime.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;

/**
 * BeanFactoryLocator che condivide i contesti definiti nei file 'classpath*:beanRefContext.xml',
 * con conteggio dei riferimenti: il lavoro e' delegato al locator di Spring.
 */
public class ContextSingletonBeanFactoryLocator implements BeanFactoryLocator {

	/**
	 * One shared instance. Spring's locator holds the shared contexts and counts their references.
	 */
	private static final ContextSingletonBeanFactoryLocator INSTANCE = new ContextSingletonBeanFactoryLocator();

	public static BeanFactoryLocator getInstance() {
		return INSTANCE;
	}

	@Override
	public BeanFactoryReference useBeanFactory(String factoryKey) throws BeansException {
		// An unknown key throws BeansException here, before any wrapper is made.
		final org.springframework.beans.factory.access.BeanFactoryReference reference =
				org.springframework.context.access.ContextSingletonBeanFactoryLocator.getInstance().useBeanFactory(factoryKey);
		return new BeanFactoryReference() {
			@Override
			public BeanFactory getFactory() {
				return reference.getFactory();
			}

			@Override
			public void release() {
				// Each useBeanFactory call must be matched by one release. Spring closes the
				// shared context only when the last reference is released.
				reference.release();
			}
		};
	}
}
