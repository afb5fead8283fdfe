/*
 * Before a FilterSecurityInterceptor bean is initialised, this post-processor replaces its
 * security metadata source with one built from an ordered map of URL patterns to access
 * attributes. The map holds the urlsBefore entries first, then the entries a subclass adds in
 * populateRequestMapFromSiteMap, then the urlsAfter entries. The processed interceptor is stored,
 * so reloadInformation can later rebuild the map and re-run the interceptor's afterPropertiesSet.
 * Beans of other types pass through unchanged.
 */
package it.mice.voila.runtime.security;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.util.AntPathRequestMatcher;
import org.springframework.security.web.util.RequestMatcher;

@SuppressWarnings("deprecation")
public abstract class AbstractFilterSecurityInterceptorPostProcessor implements
		BeanPostProcessor {
	private static Log logger = LogFactory
			.getLog(ReloadableMethodSecurityMetadataSource.class);

	private String applicationId;

	/**
	 * Both maps key an Ant-style URL pattern to one attribute string; a plain HashMap gives no set
	 * order among its own entries, so an ordered map must be passed to the setter where that order
	 * matters.
	 */
	private Map<String,String> urlsBefore = new HashMap<String,String>();
	private Map<String,String> urlsAfter = new HashMap<String,String>();
	private FilterSecurityInterceptor filterSecurityInterceptor;

	public String getApplicationId() {
		return applicationId;
	}
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
	public Map<String, String> getUrlsBefore() {
		return urlsBefore;
	}
	public void setUrlsBefore(Map<String, String> urlsBefore) {
		this.urlsBefore = urlsBefore;
	}
	public Map<String, String> getUrlsAfter() {
		return urlsAfter;
	}
	public void setUrlsAfter(Map<String, String> urlsAfter) {
		this.urlsAfter = urlsAfter;
	}

	/**
	 * Returns the bean as it is, since the metadata source must be swapped before the interceptor
	 * finishes initialising.
	 */
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		return bean;
	}
	
	
	/**
	 * Gets the filter security interceptor.
	 *
	 * @return the filter security interceptor
	 */
	public FilterSecurityInterceptor getFilterSecurityInterceptor() {
		return filterSecurityInterceptor;
	}

	/**
	 * Sets the filter security interceptor.
	 *
	 * @param filterSecurityInterceptor the new filter security interceptor
	 */
	public void setFilterSecurityInterceptor(
			FilterSecurityInterceptor filterSecurityInterceptor) {
		this.filterSecurityInterceptor = filterSecurityInterceptor;
	}

	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		if (bean instanceof FilterSecurityInterceptor) {
				if (logger.isDebugEnabled()) {
					logger.debug("Post-processing bean: "+beanName);
				}
				// The new map is built before the old source is read for logging, so a failing
				// subclass lookup leaves the interceptor unchanged.
				LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> requestMap = getRequestMapFromSiteMap();
				if (logger.isDebugEnabled()) {
					logger.debug("Found existing configuration, now iterating.");
					// Lists the attributes of the source about to be replaced, only when debug
					// logging is on.
					for(ConfigAttribute  attribute:((FilterSecurityInterceptor)bean).getSecurityMetadataSource().getAllConfigAttributes())
						logger.debug("*** Attribute: "+attribute.getAttribute());
				}
				((FilterSecurityInterceptor)bean).setSecurityMetadataSource(new DefaultFilterInvocationSecurityMetadataSource(requestMap));
				// Keeps the interceptor for reloadInformation; if more than one interceptor bean
				// is processed, the last one wins.
				setFilterSecurityInterceptor((FilterSecurityInterceptor)bean);
		}
		return bean;
	}
	

	/**
	 * Needs an earlier postProcessBeforeInitialization of an interceptor; without one the stored
	 * interceptor is null and the resulting exception is wrapped. Its toString serves only as the
	 * bean name in the debug log.
	 */
	public void reloadInformation() {
		try {
			postProcessBeforeInitialization(getFilterSecurityInterceptor(), getFilterSecurityInterceptor().toString());
			// Re-runs the interceptor's own initialisation checks against the newly set source.
			getFilterSecurityInterceptor().afterPropertiesSet();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Gets the request map from site map.
	 *
	 * @return the request map from site map
	 */
	protected LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> getRequestMapFromSiteMap() {
		LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> requestMap = new LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>>();
		// Insertion order of this LinkedHashMap is match order, since the Spring default source
		// returns the first matching pattern: a urlsBefore pattern takes precedence over site-map
		// entries, and those over urlsAfter. Each value becomes a one-element attribute list, so
		// "A,B" stays a single attribute rather than two.
		Iterator<Map.Entry<String, String>> i=urlsBefore.entrySet().iterator();
		Map.Entry<String, String> entry;
		while (i.hasNext()) {
			entry=i.next();
			requestMap.put(new AntPathRequestMatcher(entry.getKey()), SecurityConfig.createList(new String[]{entry.getValue()}));
		}

		if (logger.isInfoEnabled()) {
			logger.info("Reloading objectDefinitionSource from data base");
		}

		populateRequestMapFromSiteMap(requestMap);

		i=urlsAfter.entrySet().iterator();
		while (i.hasNext()) {
			entry=i.next();
			requestMap.put(new AntPathRequestMatcher(entry.getKey()), SecurityConfig.createList(new String[]{entry.getValue()}));
		}

		if (logger.isInfoEnabled()) {
			logger.info("Reloading objectDefinitionSource from Database completed");
		}
		return requestMap;
	}
	
	/**
	 * Populate request map from site map.
	 *
	 * @param requestMap the request map
	 */
	protected abstract void populateRequestMapFromSiteMap(Map<RequestMatcher, Collection<ConfigAttribute>> requestMap);

}
