/*
 * Checks that the post-processor fills a FilterSecurityInterceptor's URL map in three layers: the
 * urlsBefore entries, then the site map from the subclass hook, then urlsAfter. It also checks
 * that reloadInformation rebuilds the map when the site map changes. access() asks the
 * interceptor's metadata source which attributes apply to a GET on a URL.
 */
package it.mice.voila.runtime.security;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.util.AntPathRequestMatcher;
import org.springframework.security.web.util.RequestMatcher;

public class SiteMapTest {

	/** La mappa del sito che un'applicazione legge dalla base dati. */
	private Map<String, String> siteMap = Collections.singletonMap("/report/**", "ROLE_USER");

	private AbstractFilterSecurityInterceptorPostProcessor processor = new AbstractFilterSecurityInterceptorPostProcessor() {
		// Reads the siteMap field on each call, so reassigning it in a test changes what the next
		// reload sees.
		protected void populateRequestMapFromSiteMap(Map<RequestMatcher, Collection<ConfigAttribute>> requestMap) {
			for (Map.Entry<String, String> url : siteMap.entrySet()) {
				requestMap.put(new AntPathRequestMatcher(url.getKey()), SecurityConfig.createList(url.getValue()));
			}
		}
	};

	private FilterSecurityInterceptor interceptor = new FilterSecurityInterceptor();

	private String access(String url) {
		// The metadata source returns the attributes of the first pattern that matches, in the
		// map's insertion order; the list prints as, for example, [ROLE_ADMIN].
		return String.valueOf(interceptor.obtainSecurityMetadataSource().getAttributes(new FilterInvocation(url, "GET")));
	}

	@Test
	public void urlsBeforeSiteMapThenUrlsAfterAndReload() throws Exception {
		interceptor.setSecurityMetadataSource(new DefaultFilterInvocationSecurityMetadataSource(
				new LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>>()));
		// Returns the token unchanged; these tests only look up attributes and never authenticate.
		interceptor.setAuthenticationManager(a -> a);
		interceptor.setAccessDecisionManager(new AffirmativeBased(Arrays.<AccessDecisionVoter>asList(new RoleVoter())));
		processor.setUrlsBefore(Collections.singletonMap("/report/secret", "ROLE_ADMIN"));
		processor.setUrlsAfter(Collections.singletonMap("/**", "ROLE_GUEST"));
		assertSame(interceptor, processor.postProcessBeforeInitialization(interceptor, "filterSecurityInterceptor"));
		assertSame(interceptor, processor.getFilterSecurityInterceptor());
		assertEquals("[ROLE_ADMIN]", access("/report/secret"));
		assertEquals("[ROLE_USER]", access("/report/list"));
		assertEquals("[ROLE_GUEST]", access("/home"));

		siteMap = Collections.singletonMap("/report/**", "ROLE_BOSS");
		// After the reload the site map entry is replaced, while the urlsBefore entry keeps its
		// place ahead of it.
		processor.reloadInformation();
		assertEquals("[ROLE_BOSS]", access("/report/list"));
		assertEquals("[ROLE_ADMIN]", access("/report/secret"));
	}

	@Test
	public void otherBeansPassUntouched() {
		Object bean = new Object();
		assertSame(bean, processor.postProcessBeforeInitialization(bean, "other"));
		// A bean that is not the interceptor comes back as is and is not remembered.
		assertNull(processor.getFilterSecurityInterceptor());
	}
}
