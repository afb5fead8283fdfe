/*
 * Supplies Spring method-security config attributes. The full attribute set comes from the
 * metadata source of the filter security interceptor held by the configured post-processor, so
 * method and URL security draw on the same attributes.
 */
package it.mice.voila.runtime.springmvc.security;

import it.mice.voila.runtime.security.AbstractFilterSecurityInterceptorPostProcessor;
import it.mice.voila.runtime.springmvc.controller.DefaultController;

import java.lang.reflect.Method;
import java.util.Collection;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.method.AbstractMethodSecurityMetadataSource;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Method security metadata source. All config attributes are taken from the metadata source
 * of the filter security interceptor.
 */
public class SkyGenMethodSecurityMetadataSource extends AbstractMethodSecurityMetadataSource {

	private AbstractFilterSecurityInterceptorPostProcessor abstractFilterSecurityInterceptorPostProcessor;
	
	@Override
	public Collection<ConfigAttribute> getAttributes(Method method,
			Class<?> targetClass) {
		// True when targetClass is DefaultController itself or one of its supertypes or
		// interfaces.
		if (targetClass.isAssignableFrom(DefaultController.class)){
    		RequestMapping mapping = AnnotationUtils.findAnnotation(targetClass,RequestMapping.class);      
    		String [] values = mapping.value();
    		String value;
    		if (values.length>0) {
    			value=values[0];
    			// Keeps the mapping path up to and including its last slash, so "/orders/list"
    			// becomes "/orders/".
    			value=value.substring(0,value.lastIndexOf("/")+1);
    		}
   	
		}
		return null;
	}

	@Override
	public Collection<ConfigAttribute> getAllConfigAttributes() {
        // The cast requires the interceptor's source to be a
        // DefaultFilterInvocationSecurityMetadataSource, and any other type fails with
        // ClassCastException.
        DefaultFilterInvocationSecurityMetadataSource metadataSource=(DefaultFilterInvocationSecurityMetadataSource)
        															getFilterSecurityInterceptor().obtainSecurityMetadataSource();
		return metadataSource.getAllConfigAttributes();
	}
	
	/**
	 * Requires setFilterSecurityInterceptorPostProcessor to have been called first. The
	 * interceptor is fetched through the post-processor on each call.
	 */
	public FilterSecurityInterceptor getFilterSecurityInterceptor() {
		return getFilterSecurityInterceptorPostProcessor().getFilterSecurityInterceptor();
	}

	public AbstractFilterSecurityInterceptorPostProcessor getFilterSecurityInterceptorPostProcessor() {
		return abstractFilterSecurityInterceptorPostProcessor;
	}

	public void setFilterSecurityInterceptorPostProcessor(
			AbstractFilterSecurityInterceptorPostProcessor abstractFilterSecurityInterceptorPostProcessor) {
		this.abstractFilterSecurityInterceptorPostProcessor = abstractFilterSecurityInterceptorPostProcessor;
	}
		
}
