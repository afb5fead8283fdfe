/*
 * Tests CSRF protection from rendering to posting. The @Before method renders a Spring form tag
 * with one hidden field through CSRFRequestDataValueProcessor, using a static web context, and
 * keeps the HTML in page. The tests then send requests through MockMvc with
 * CSRFHandlerInterceptor. They check that only the token and fields rendered into the form are
 * accepted, and that refused requests redirect with an error message in the flash map. Rendering
 * and posting use the same session, so the token in the page is the one the interceptor expects.
 */
package it.mice.voila.runtime.springmvc.csrf;

import static it.mice.voila.runtime.springmvc.Web.*;
import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import it.mice.voila.runtime.springmvc.flashmap.FlashMap;
import it.mice.voila.runtime.springmvc.taglibs.TagUtils;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.tags.form.FormTag;
import org.springframework.web.servlet.tags.form.HiddenInputTag;

public class CsrfTest {

	private MockHttpSession session = new MockHttpSession();
	private MockMvc mvc;
	private String page;

	/** La pagina di modifica: il form Spring con un campo nascosto, sul RequestDataValueProcessor dell'applicazione. */
	@Before
	public void renderForm() throws Exception {
		CSRFHandlerInterceptor csrf = new CSRFHandlerInterceptor();
		// jumpTo may arrive without having been rendered into the form, yet the second test still
		// expects its value to be checked.
		csrf.setExcludedParameters(Arrays.asList("jumpTo"));
		mvc = mvc(new CarController(), csrf);
		MockServletContext servletContext = new MockServletContext();
		StaticWebApplicationContext context = new StaticWebApplicationContext();
		// Spring's form tags look up a bean named "requestDataValueProcessor" to add extra hidden
		// fields and process values, so the name must be exactly this.
		context.registerSingleton("requestDataValueProcessor", CSRFRequestDataValueProcessor.class);
		context.setServletContext(servletContext);
		context.refresh();
		// The tags reach the application context through the servlet context's root attribute, so
		// the context must be registered there before rendering.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		request.setSession(session);
		request.setAttribute(TagUtils.SECURITY_SESSION_MODE, "_CONTROLLER");
		CarForm form = new CarForm();
		form.setCode("C1");
		request.setAttribute("carForm", form);
		// Binds the request to the thread while the tags render; it is reset at the end so later
		// code does not see this request.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		MockPageContext pageContext = new MockPageContext(servletContext, request);
		FormTag formTag = new FormTag();
		formTag.setPageContext(pageContext);
		formTag.setModelAttribute("carForm");
		formTag.setAction("/car/bind");
		formTag.doStartTag();
		HiddenInputTag hidden = new HiddenInputTag();
		hidden.setPageContext(pageContext);
		hidden.setParent(formTag);
		hidden.setPath("code");
		hidden.doStartTag();
		// FormTag writes the processor's extra hidden fields, including the token, when the form
		// closes, so the token appears only after doEndTag.
		formTag.doEndTag();
		page = ((MockHttpServletResponse) pageContext.getResponse()).getContentAsString();
		RequestContextHolder.resetRequestAttributes();
	}

	/**
	 * A refused request must answer with a 302 and leave only the unauthorized-request key in the
	 * flash map. The flash map is then removed so the next call starts with no messages.
	 */
	private void refused(MockHttpServletRequestBuilder request) throws Exception {
		mvc.perform(request.session(session)).andExpect(status().isMovedTemporarily());
		assertEquals("error.security.unauthorizedRequest,", flash(session));
		session.removeAttribute(FlashMap.FLASH_MAP_ATTRIBUTE);
	}

	@Test
	public void formCarriesTheSessionTokenAndOnlyTheRenderedFieldsComeBack() throws Exception {
		String token = CSRFTokenManager.getTokenForSession(session);
		assertTrue(page, page.contains("name=\"CSRFToken\" value=\"" + token + "\""));
		assertTrue(page, page.contains("name=\"code\" type=\"hidden\" value=\"C1\""));
		// Accepted: the right token, the rendered hidden value C1, and the excluded jumpTo.
		mvc.perform(post("/car/bind").param("CSRFToken", token).param("code", "C1").param("jumpTo", "home").session(session))
				.andExpect(view().name("carEdit"));
		// Refused in turn: no token, a forged token, a changed hidden value, and an extra field
		// that was never rendered.
		refused(post("/car/bind").param("code", "C1"));
		refused(post("/car/bind").param("CSRFToken", "forged").param("code", "C1"));
		refused(post("/car/bind").param("CSRFToken", token).param("code", "C2"));
		refused(post("/car/bind").param("CSRFToken", token).param("code", "C1").param("price", "3"));
	}

	@Test
	public void excludedParametersAreCheckedForInjectionOnEveryRequest() throws Exception {
		// A GET without a token reaches the view when jumpTo holds letters, dots and a hyphen. The
		// absolute URL and the value with a quote and semicolon are expected to be refused.
		mvc.perform(get("/car/list").param("jumpTo", "home.page-1").session(session)).andExpect(view().name("carList"));
		refused(get("/car/list").param("jumpTo", "http://evil.example"));
		refused(get("/car/list").param("jumpToTab", "x';//"));
	}
}
