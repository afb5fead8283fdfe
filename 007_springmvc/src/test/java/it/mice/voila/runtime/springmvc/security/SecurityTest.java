/*
 * Tests the security layer around an operation "car.edit" bound to "ADMIN".
 * FilteredRoleAndOperationVoter votes on a page resource and on URL invocations. Velocity
 * authorization rules see property layers from the application, the profile, the user and the
 * operation. The URL security map is built from urls by an anonymous post-processor. Other tests
 * cover operation auditing and success events, static resources kept out of the filter chain, and
 * reloading the map through ReloadSecurityController. setUp binds the request and session to the
 * thread because the voter and FlashMap read them, and clear removes that binding and the security
 * context after each test.
 */
package it.mice.voila.runtime.springmvc.security;

import static it.mice.voila.runtime.springmvc.Web.*;
import static org.junit.Assert.*;
import static org.springframework.security.access.AccessDecisionVoter.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import it.mice.voila.runtime.events.OperationSuccessEvent;
import it.mice.voila.runtime.security.AbstractFilterSecurityInterceptorPostProcessor;
import it.mice.voila.runtime.security.ApplicationHolder;
import it.mice.voila.runtime.security.OperationConfigAttribute;
import it.mice.voila.runtime.security.OperationPerProfileConfigAttribute;
import it.mice.voila.runtime.security.ProcessSecurityBean;
import it.mice.voila.runtime.security.UserDetailImpl;
import it.mice.voila.runtime.security.UserProfileGrantedAuthorityImpl;
import it.mice.voila.runtime.springmvc.controller.ReloadSecurityController;
import it.mice.voila.runtime.springmvc.flashmap.FlashMap;
import it.mice.voila.runtime.springmvc.interceptors.AdvancedSecurityCheckInterceptor;
import it.mice.voila.runtime.springmvc.interceptors.OperationAuditInterceptor;
import it.mice.voila.runtime.springmvc.interceptors.PublishOperationSuccessEventInterceptor;
import it.mice.voila.runtime.springmvc.taglibs.MenuTag;
import it.mice.voila.runtime.web.menu.StandardMenuFilterManager;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.*;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.util.AntPathRequestMatcher;
import org.springframework.security.web.util.RequestMatcher;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.GenericFilterBean;

public class SecurityTest {

	private FilteredRoleAndOperationVoter voter = new FilteredRoleAndOperationVoter();
	private ApplicationHolder application = new ApplicationHolder();
	private MockHttpServletRequest request = new MockHttpServletRequest();
	private MockHttpSession session = new MockHttpSession();
	/**
	 * The page resource voted on by the voter-only tests.
	 */
	private ProcessSecurityBean page = new ProcessSecurityBean("/car/edit", null);
	/**
	 * The single operation attribute every vote() call passes; tests change its flags and rules
	 * before voting.
	 */
	private OperationConfigAttribute op = new OperationConfigAttribute("car.edit", "ADMIN");

	@Before
	public void setUp() throws Exception {
		voter.setVelocityEngine(velocity());
		voter.setApplicationHolder(application);
		request.setSession(session);
		// Binds the request to the thread so the voter can read session forms and queue FlashMap
		// messages during a vote.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	@After
	public void clear() {
		SecurityContextHolder.clearContext();
		RequestContextHolder.resetRequestAttributes();
	}

	/**
	 * Builds an authenticated token for "mario" carrying the given user properties. The same
	 * profiles serve as the user's authorities and the token's, and the credentials are null.
	 */
	private Authentication user(String props, GrantedAuthority... profiles) {
		return new UsernamePasswordAuthenticationToken(new UserDetailImpl("mario", "", true, true, true, true, Arrays.asList(profiles), props), null,
				Arrays.asList(profiles));
	}

	/**
	 * Builds a profile with a name, its own properties and an optional association rule; the
	 * remaining fields are left null.
	 */
	private static GrantedAuthority profile(String name, String props, String associationRule) {
		return new UserProfileGrantedAuthorityImpl(name, props, null, associationRule, null);
	}

	/**
	 * Every vote uses only op as the config attribute list.
	 */
	private int vote(Authentication user, Object object) {
		return voter.vote(user, object, Arrays.<ConfigAttribute> asList(op));
	}

	@Test
	public void votesByProfileAndAllowFlagAndAbstainsForAnonymous() {
		Authentication admin = user(null, profile("ROLE_ADMIN", null, null));
		Authentication guest = user(null, profile("ROLE_USER", null, null));
		assertEquals(ACCESS_GRANTED, vote(admin, page));
		assertEquals(ACCESS_DENIED, vote(guest, page));
		// Anonymous users get an abstain rather than a denial.
		assertEquals(ACCESS_ABSTAIN, vote(new AnonymousAuthenticationToken("k", "anonymous", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")), page));
		// "Y" grants even to ROLE_USER and "N" denies even to ROLE_ADMIN, so the allow flag takes
		// priority over the profile match.
		op.setAllowDeniedFlag("Y");
		assertEquals(ACCESS_GRANTED, vote(guest, page));
		op.setAllowDeniedFlag("N");
		assertEquals(ACCESS_DENIED, vote(admin, page));
	}

	@Test
	public void velocityRuleSeesThePropsLayersInPriorityOrder() {
		// Trace: the application sets limit=1 and max=9, the profile limit=2 and the user limit=3.
		// The rule passes only with limit 3, so user properties take priority over profile and
		// application properties, while max still comes from the application.
		application.setApplicationProps("limit=1\nmax=9");
		Authentication admin = user("limit=3", profile("ROLE_ADMIN", "limit=2", null));
		op.setAuthorizationRule("$limit == '3' && $max == '9'");
		op.setMsgKey("msg.limit");
		assertEquals(ACCESS_GRANTED, vote(admin, page));
		// A per-profile operation entry setting limit=4 for ROLE_ADMIN takes priority over the
		// user's 3. The rule fails, and its message key is queued in the flash map.
		op.setProfiles(new OperationPerProfileConfigAttribute[] { new OperationPerProfileConfigAttribute("ROLE_ADMIN", "limit=4", null, null, null) });
		assertEquals(ACCESS_DENIED, vote(admin, page));
		assertEquals("msg.limit,", keys(FlashMap.getMessages()));
	}

	@Test
	public void numbersAndBooleansReachTheRuleUnquoted() {
		application.setApplicationProps("maxAmount=100\noff=false");
		// The rule compares maxAmount as a number and negates off, so the values must reach
		// Velocity as a number and a boolean, not as strings.
		op.setAuthorizationRule("$maxAmount > 50 && !$off");
		assertEquals(ACCESS_GRANTED, vote(user(null, profile("ROLE_ADMIN", null, null)), page));
	}

	@Test
	public void associationRuleDropsAProfileForTheSessionForm() {
		CarForm form = new CarForm();
		// formId names the session attribute holding the form that association rules are checked
		// against.
		session.setAttribute("formId", "carForm");
		session.setAttribute("carForm", form);
		// The association rule applies only to ROLE_ADMIN and only for a CarForm. When the form
		// name is not "mine", the profile is dropped and only ROLE_USER remains, so access is
		// denied.
		Authentication user = user(null, profile("ROLE_ADMIN", null, "CarForm=$ctx.form.name == 'mine'"), profile("ROLE_USER", null, null));
		form.setName("other");
		assertEquals(ACCESS_DENIED, vote(user, page));
		form.setName("mine");
		assertEquals(ACCESS_GRANTED, vote(user, page));
	}

	/**
	 * Kept in insertion order, so URL patterns reach the request map in the order they were added.
	 */
	private Map<String, ConfigAttribute> urls = new LinkedHashMap<String, ConfigAttribute>();
	private FilterSecurityInterceptor securityInterceptor = new FilterSecurityInterceptor();
	/**
	 * Feeds the security map from urls at each population, so URLs added later show up after a
	 * reload.
	 */
	private AbstractFilterSecurityInterceptorPostProcessor securityMap = new AbstractFilterSecurityInterceptorPostProcessor() {
		@Override
		protected void populateRequestMapFromSiteMap(Map<RequestMatcher, Collection<ConfigAttribute>> requestMap) {
			for (Map.Entry<String, ConfigAttribute> url : urls.entrySet()) {
				requestMap.put(new AntPathRequestMatcher(url.getKey()), Arrays.asList(url.getValue()));
			}
		}
	};

	private void secure() {
		// Every /car/ URL is protected by op.
		urls.put("/car/**", op);
		// The interceptor starts with an empty metadata source, and the post-processor call fills
		// it from urls.
		securityInterceptor.setSecurityMetadataSource(new DefaultFilterInvocationSecurityMetadataSource(
				new LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>>()));
		// Returns every token unchanged, so the voter alone decides access.
		securityInterceptor.setAuthenticationManager(authentication -> authentication);
		securityInterceptor.setAccessDecisionManager(new AffirmativeBased(Arrays.<AccessDecisionVoter> asList(voter)));
		securityMap.postProcessBeforeInitialization(securityInterceptor, "filterSecurityInterceptor");
	}

	@Test
	public void urlRuleIsDeferredAndCheckedAgainstTheBoundForm() throws Exception {
		op.setAuthorizationRule("$ctx.form.name == 'ok'");
		op.setMsgKey("msg.rule");
		Authentication admin = user(null, profile("ROLE_ADMIN", null, null));
		// For a URL with an authorization rule, the voter grants access and defers the rule. It
		// marks the request to run the rule later and stores op for the audit interceptor.
		assertEquals(ACCESS_GRANTED, vote(admin, new FilterInvocation("/car/bind", "POST")));
		assertEquals(Boolean.TRUE, request.getAttribute(AdvancedSecurityCheckInterceptor.PERFORM_AUTH_RULE_SECURITY_CHECK));
		assertSame(op, request.getAttribute(OperationAuditInterceptor.OPERATION_CONFIG_ATTRIBUTE));
		secure();
		StandardMenuFilterManager menuFilterManager = new StandardMenuFilterManager();
		menuFilterManager.setFilterSecurityInterceptorPostProcessor(securityMap);
		AdvancedSecurityCheckInterceptor check = new AdvancedSecurityCheckInterceptor();
		check.setMenuFilterManager(menuFilterManager);
		MockMvc mvc = mvc(new CarController(), check);
		SecurityContextHolder.getContext().setAuthentication(admin);
		// Visiting edit/1 first gives a refused bind a page to redirect back to.
		mvc.perform(get("/car/edit/1").session(session));
		for (String name : new String[] { "bad", "ok" }) {
			// The posted name is bound to the form before the deferred rule runs. "bad" fails and
			// redirects to edit/1 with the rule's key plus notAuthorizedUser, while "ok" renders
			// carEdit with no messages.
			mvc.perform(post("/car/bind").servletPath("/car/bind").param("name", name).session(session)
					.requestAttr(AdvancedSecurityCheckInterceptor.PERFORM_AUTH_RULE_SECURITY_CHECK, true))
					.andExpect(name.equals("ok") ? view().name("carEdit") : redirectedUrl("/car/edit/1"));
			assertEquals(name.equals("ok") ? "" : "msg.rule,message.notAuthorizedUser,", flash(session));
		}
	}

	@Test
	public void successfulOperationIsAuditedAndPublished() throws Exception {
		// Replaces op with an operation that carries an application id, a numeric id and the audit
		// description template "saved $ctx.form.name".
		op = new OperationConfigAttribute("app", 7, "car.edit", null, null, "Y", null, null, "Y", "saved $ctx.form.name");
		OperationAuditInterceptor audit = new OperationAuditInterceptor();
		OperationAuditServiceImpl auditService = new OperationAuditServiceImpl();
		// The Velocity engine and the audit service are written straight into private fields of
		// the service and the interceptor.
		ReflectionTestUtils.setField(auditService, "velocityEngine", velocity());
		ReflectionTestUtils.setField(audit, "operationAuditService", auditService);
		final List<ApplicationEvent> events = new ArrayList<ApplicationEvent>();
		GenericApplicationContext context = new GenericApplicationContext();
		// The listener records every event the context publishes, including the context's own
		// refresh event, so the test reads the last one.
		context.addApplicationListener(event -> events.add(event));
		context.refresh();
		PublishOperationSuccessEventInterceptor publish = new PublishOperationSuccessEventInterceptor();
		publish.setApplicationContext(context);
		// The audit line is logged under a logger name that ends with the operation name.
		StringWriter line = log("voila.auditing.car.edit");
		SecurityContextHolder.getContext().setAuthentication(user(null));
		mvc(new CarController(), audit, publish).perform(get("/car/edit/1").param("name", "Punto").session(session)
				.requestAttr(OperationAuditInterceptor.OPERATION_CONFIG_ATTRIBUTE, op));
		// The description template is rendered with the bound form, so name=Punto becomes "saved
		// Punto".
		assertEquals("INFO - applicationId=app, operationId=7, operationName=car.edit, user=mario, ipAddress=localhost, description=saved Punto",
				line.toString().trim());
		OperationSuccessEvent event = (OperationSuccessEvent) events.get(events.size() - 1);
		assertEquals("car.edit", event.getSource());
		// The published event carries the same form instance the request left in the session.
		assertSame(session.getAttribute("carForm"), event.getForm());
	}

	@Test
	public void filterChainProxyLeavesStaticResourcesOutOfTheChain() throws Exception {
		// One chain matches every path and holds a filter that never calls the next element. A
		// request reaches the final MockFilterChain only if the proxy skips the filters.
		FilterChainProxy proxy = new FilterChainProxy(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/**"), new GenericFilterBean() {
			@Override
			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
			}
		}));
		// After post-processing, paths under /resources/ get no filters while controller paths
		// keep the one filter.
		new FilterChainProxyPostProcessor().postProcessBeforeInitialization(proxy, "springSecurityFilterChain");
		assertTrue(proxy.getFilters("/resources/site.txt").isEmpty());
		assertEquals(1, proxy.getFilters("/car/list").size());
		// The servlet context reports only /img/logo.png as an existing file.
		MockServletContext files = new MockServletContext() {
			@Override
			public URL getResource(String path) throws MalformedURLException {
				return path.equals("/img/logo.png") ? new URL("file:/img/logo.png") : null;
			}
		};
		for (String path : new String[] { "/img/logo.png", "/car/list.png" }) { // a file of the application; a controller path ending like one
			MockHttpServletRequest get = new MockHttpServletRequest(files, "GET", path);
			get.setServletPath(path);
			MockFilterChain chain = new MockFilterChain();
			proxy.doFilter(get, new MockHttpServletResponse(), chain);
			// The existing file bypasses the filter and reaches the chain. /car/list.png only
			// looks like a file, so it runs into the no-op filter and the chain never sees the
			// request.
			assertEquals(path, path.equals("/img/logo.png"), chain.getRequest() != null);
		}
	}

	@Test
	public void reloadSecurityPublishReloadsTheMapAndRedirectsWithTheMessage() throws Exception {
		secure();
		OperationConfigAttribute truck = new OperationConfigAttribute("truck.edit", "ADMIN");
		// The truck mapping is added after secure(), so it can reach the interceptor only through
		// the reload.
		urls.put("/truck/**", truck);
		ReloadSecurityController controller = new ReloadSecurityController();
		controller.setFilterSecurityInterceptorPostProcessor(securityMap);
		// A saved menu definition is put in the session so the reload can be seen clearing it.
		session.setAttribute(MenuTag.SAVED_MENU_DEFINITION + "main", "menu");
		mvc(controller).perform(post("/manage/security/publish").session(session)).andExpect(redirectedUrl("/manage/security/init"));
		assertEquals("message.securityReloadComplete,", flash(session));
		assertNull(session.getAttribute(MenuTag.SAVED_MENU_DEFINITION + "main"));
		// After publish, the interceptor's metadata source answers /truck/list with the newly
		// added truck operation.
		assertEquals(Arrays.asList(truck), securityInterceptor.getSecurityMetadataSource().getAttributes(new FilterInvocation("/truck/list", "GET")));
	}
}
