/*
 * Tests the interceptors on a MockMvc built around CarController and CarPopup, and the CSP filter
 * on its own through init and doFilter. Every page call shares one session, so each visit adds to
 * the path stack kept there. Later goBack, refresh and endFlow requests redirect based on that
 * history. Other tests cover business exceptions turned into messages, request attributes exposed
 * to views, session cleanup on resetSession, and the two logging interceptors.
 */
package it.mice.voila.runtime.springmvc.interceptors;

import static it.mice.voila.runtime.springmvc.Web.*;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import it.mice.voila.runtime.springmvc.controller.DefaultController;
import it.mice.voila.runtime.springmvc.csrf.CSRFHandlerInterceptor;
import it.mice.voila.runtime.springmvc.filters.CSPPoliciesApplierFilter;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.util.UserMessages;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

public class InterceptorsTest {

	private MockHttpSession session = new MockHttpSession();
	/**
	 * Built per test instance, so each test starts with a fresh MockMvc while the session carries
	 * state between its own requests.
	 */
	private MockMvc mvc = mvc(new CarController(), new CarPopup());

	/**
	 * Every page is requested with the shared session, so each call adds to the same navigation
	 * history.
	 */
	private ResultActions page(String url, String headerTitle) throws Exception {
		return mvc.perform(get(url).requestAttr("headerTitle", headerTitle).session(session));
	}

	@Test
	public void pathStackGoesBackRefreshesAndEndsTheFlow() throws Exception {
		// Trace: list, then edit/1 opening a new flow, then edit/2. goBack from special skips the
		// current page and lands on edit/1, the page before edit/2.
		page("/car/list", "list");
		page("/car/edit/1?newFlow=true", "edit1");
		page("/car/edit/2", "edit2");
		page("/car/special.goBack", "special").andExpect(redirectedUrl("/car/edit/1"));
		new CSRFHandlerInterceptor().setExcludedParameters(Arrays.asList("jumpTo"));
		page("/car/edit/2?includeQueryString=true", "edit2");
		// refresh redirects to the last stacked page, keeping its query string and appending the
		// new jumpTo parameter, with a trailing "&" in the expected URL.
		page("/car/special.refresh?jumpTo=home", "special").andExpect(redirectedUrl("/car/edit/2?includeQueryString=true&jumpTo=home&"));
		page("/car/edit/2", "edit2");
		// endFlow returns to /car/list, the page before the flow opened with newFlow=true, and
		// leaves the stack empty.
		page("/car/special.endFlow", "special").andExpect(redirectedUrl("/car/list"));
		assertTrue(((java.util.Stack<?>) session.getAttribute(SpringMvcUtil.PATH_STACK)).isEmpty());
	}

	@Controller
	public static class HomeController extends DefaultController {
		@RequestMapping("/home")
		public String home(Model model) { return finalizeModelAndView("home", model); }
	}

	@Test
	public void controllerMappedOnlyOnItsMethodsGetsNoBaseUrl() throws Exception {
		// HomeController has mappings only on its methods, so no controllerBaseUrl is exposed to
		// the request.
		mvc(new HomeController()).perform(get("/home")).andExpect(view().name("home")).andExpect(request().attribute("controllerBaseUrl", nullValue()));
	}

	@Test
	public void businessExceptionBecomesMessagesAndGoesBackToTheLastPageOrPopupView() throws Exception {
		page("/car/list", "list");
		// A business exception on a normal page redirects to the last visited page and carries its
		// message in the flash map.
		mvc.perform(post("/car/fail").session(session)).andExpect(redirectedUrl("/car/list"));
		assertEquals("err.business,", flash(session));
		page("/popup/car/list", "popup");
		// On a popup path no redirect happens: the popup list view is rendered directly and the
		// message stays in the request.
		MvcResult result = page("/popup/car/fail", "popup").andExpect(view().name("carPopupList")).andReturn();
		assertEquals("err.business,", keys((UserMessages) result.getRequest().getAttribute("message")));
	}

	@Test
	public void exposesParametersAndCleansTheSession() throws Exception {
		session.setAttribute("carFilter", "f");
		session.setAttribute("other", "o");
		Object form = new CarForm();
		session.setAttribute("carForm", form);
		// resetSession=true is expected to drop carFilter and replace the carForm instance while
		// keeping the unrelated "other" attribute. The mock request reports port 80, hence the
		// requestURL value.
		MvcResult result = mvc.perform(get("/car/list?jumpTo=home&resetSession=true").session(session))
				.andExpect(request().attribute("jumpTo", "home")).andExpect(request().attribute("controllerBaseUrl", "/car/")).andReturn();
		assertEquals("http://localhost:80/car/list", result.getRequest().getAttribute("requestURL").toString());
		assertNull(session.getAttribute("carFilter"));
		assertEquals("o", session.getAttribute("other"));
		assertNotSame(form, session.getAttribute("carForm"));
		session.setAttribute("carFilter", "f");
		// Without resetSession the same request leaves carFilter in the session.
		mvc.perform(get("/car/list").session(session));
		assertEquals("f", session.getAttribute("carFilter"));
	}

	@Test
	public void performanceAndRequestSessionLoggersReportControllerRequests() throws Exception {
		// Captures output of the loggers named after each interceptor class, so the assertions
		// read what the interceptors wrote.
		StringWriter perf = log(PerformanceLoggerInterceptor.class.getName());
		StringWriter content = log(RequestSessionLoggerInterceptor.class.getName());
		// The performance interceptor keeps its start time as a request attribute named after its
		// class and logs the elapsed time when the request ends.
		mvc.perform(get("/car/list").session(session)).andExpect(request().attribute(PerformanceLoggerInterceptor.class.getName() + ".startTime", notNullValue()));
		assertTrue(perf.toString(), perf.toString().contains("End Transaction. Elapsed: "));
		assertTrue(content.toString(), content.toString().contains("carForm") && content.toString().contains("TOTAL:"));
	}

	@Test
	public void cspFilterSetsHeadersAndAFreshNonce() throws Exception {
		CSPPoliciesApplierFilter filter = new CSPPoliciesApplierFilter();
		MockFilterConfig config = new MockFilterConfig();
		// Turns on XSS protection and the extra CSP headers and turns off X-Content-Type-Options,
		// which the no-parameter test shows is sent by default.
		config.addInitParameter("APPLY_XSS_PROTECTION", "true");
		config.addInitParameter("INCLUDE_MOZILLA_CSP_DIRECTIVES", "true");
		config.addInitParameter("APPLY_X_CONTENT_TYPE_OPTIONS_PROTECTION", "false");
		config.addInitParameter("ORIGIN_LOCATION_REF", "'self'");
		filter.init(config);
		String[] nonces = new String[2];
		// Two requests are filtered to show the nonce changes on every request.
		for (int i = 0; i < 2; i++) {
			MockHttpServletRequest request = new MockHttpServletRequest();
			MockHttpServletResponse response = new MockHttpServletResponse();
			MockFilterChain chain = new MockFilterChain();
			filter.doFilter(request, response, chain);
			// The chain must receive the same request object, so the filter only sets headers and
			// attributes without wrapping the request.
			assertSame(request, chain.getRequest());
			String policy = (String) response.getHeader("Content-Security-Policy");
			assertTrue(policy, policy.startsWith("default-src 'none'; script-src 'self' 'unsafe-inline' 'unsafe-eval'; options inline-script eval-script; xhr-src 'self'; object-src 'self';"));
			// With this configuration the policy is expected to leave out font-src and media-src.
			assertFalse(policy.contains("font-src") || policy.contains("media-src"));
			assertEquals(policy, response.getHeader("X-WebKit-CSP"));
			assertEquals(policy, response.getHeader("X-Content-Security-Policy"));
			assertEquals("1; mode=block", response.getHeader("X-XSS-Protection"));
			assertNull(response.getHeader("X-Content-Type-Options"));
			nonces[i] = (String) request.getAttribute("CSP_SCRIPT_NONCE");
			// Each nonce is stored as a request attribute and must be exactly 40 lowercase hex
			// characters.
			assertTrue(nonces[i].matches("[0-9a-f]{40}"));
		}
		assertNotEquals(nonces[0], nonces[1]);
	}

	@Test
	public void cspFilterKeepsItsDefaultsWithoutInitParameters() throws Exception {
		CSPPoliciesApplierFilter filter = new CSPPoliciesApplierFilter();
		// An empty config must still give XSS block mode, nosniff and the xhr-src directive.
		filter.init(new MockFilterConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(new MockHttpServletRequest(), response, new MockFilterChain());
		assertEquals("1; mode=block", response.getHeader("X-XSS-Protection"));
		assertEquals("nosniff", response.getHeader("X-Content-Type-Options"));
		assertTrue(((String) response.getHeader("Content-Security-Policy")).contains("; xhr-src 'self';"));
	}
}
