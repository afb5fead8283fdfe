package it.mice.voila.runtime.springmvc.security;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.util.AntPathRequestMatcher;
import org.springframework.security.web.util.RequestMatcher;

public class FilterChainProxyPostProcessor implements BeanPostProcessor {

	protected static Log logger = LogFactory.getLog(FilterChainProxyPostProcessor.class);

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	/*
	 * Esclude le risorse statiche dalla catena dei filtri di sicurezza, anteponendo catene vuote.
	 */
	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		if (bean instanceof FilterChainProxy) {
			if (logger.isDebugEnabled()) {
				logger.debug("Post-processing bean: " + beanName);
			}
			FilterChainProxy filterChainProxy = (FilterChainProxy) bean;
			Map<RequestMatcher, List<Filter>> filterChainMap = filterChainProxy.getFilterChainMap();

			// A LinkedHashMap keeps insertion order, which is what puts the static-resource
			// entries ahead of every configured chain.
			Map<RequestMatcher, List<Filter>> filterChainMapNew = new LinkedHashMap<RequestMatcher, List<Filter>>();

			// One empty list serves every static entry, so a request that matches one of them runs
			// through no security filter.
			ArrayList<Filter> emptyFilter = new ArrayList<Filter>();
			filterChainMapNew.put(new AntPathRequestMatcher("/resources/**"), emptyFilter);
			filterChainMapNew.put(staticFile("/**/*.gif"), emptyFilter);
			filterChainMapNew.put(staticFile("/**/*.png"), emptyFilter);
			filterChainMapNew.put(staticFile("/**/*.css"), emptyFilter);
			filterChainMapNew.put(staticFile("/**/*.js"), emptyFilter);
			filterChainMapNew.put(staticFile("/**/*.jpg"), emptyFilter);

			// The original chains follow in their own order, so a catch-all chain among them does
			// not hide the static entries.
			filterChainMapNew.putAll(filterChainMap);

			filterChainProxy.setFilterChainMap(filterChainMapNew);
		}
		return bean;
	}

	/**
	 * Matches the pattern only for a file the web application holds: a path that merely ends like a
	 * static file (a controller mapping answers to any suffix) keeps its security filters.
	 */
	private static RequestMatcher staticFile(String pattern) {
		final AntPathRequestMatcher matcher = new AntPathRequestMatcher(pattern);
		return new RequestMatcher() {
			@Override
			public boolean matches(HttpServletRequest request) {
				try {
					// Example: /img/logo.png maps to a file in the context and skips security;
					// /report.png served by a controller has no file, so getResource returns null
					// and the request reaches the original chains. A null path info counts as an
					// empty string.
					return matcher.matches(request) && request.getServletContext().getResource(
							request.getServletPath() + StringUtils.defaultString(request.getPathInfo())) != null;
				} catch (MalformedURLException e) {
					// A path that getResource rejects as malformed is treated as not static, so it
					// keeps the security filters.
					return false;
				}
			}
		};
	}

}
