/*
 * Checks four small web helpers: resetting a session, forwarding through the runtime's dispatcher
 * wrapper, and two ways of building JSON text with JSONStringer. Each test builds its own mock
 * objects, so the tests share no state and can run in any order.
 */
package it.mice.voila.runtime.web;

import static org.junit.Assert.*;

import it.mice.voila.runtime.web.filter.MockRequestDispatcher;
import it.mice.voila.runtime.web.json.JSONString;
import it.mice.voila.runtime.web.json.JSONStringer;
import it.mice.voila.runtime.web.util.SessionUtil;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class WebHelpersTest {

	@Test
	public void resetSessionRemovesOnlyFormsAndFilters() {
		MockHttpSession session = new MockHttpSession();
		// The names are chosen so that the expected result separates them: userForm and
		// reportFilter end in Form and Filter, while formData only starts with form and must
		// survive.
		for (String name : new String[] { "userForm", "reportFilter", "user", "formData" }) {
			session.setAttribute(name, name);
		}
		SessionUtil.resetSession(session);
		// The expected list also fixes the order of the names that survive: user before formData,
		// as they were set.
		assertEquals(Arrays.asList("user", "formData"), Collections.list(session.getAttributeNames()));
	}

	@Test
	public void mockDispatcherForwardsTheWrappedRequest() throws Exception {
		// A one-element array gives the anonymous dispatcher below a slot it can write into, since
		// a captured local cannot be reassigned.
		final ServletRequest[] forwarded = new ServletRequest[1];
		MockHttpServletRequest request = new MockHttpServletRequest() {
			public RequestDispatcher getRequestDispatcher(String path) {
				// The Spring mock dispatcher is written with its full name because the simple name
				// MockRequestDispatcher is imported from the runtime's filter package.
				return new org.springframework.mock.web.MockRequestDispatcher(path) {
					public void forward(ServletRequest request, ServletResponse response) {
						forwarded[0] = request;
						// Calling super.forward records the path on the mock response, which is
						// what the assertion on getForwardedUrl reads.
						super.forward(request, response);
					}
				};
			}
		};
		MockHttpServletResponse response = new MockHttpServletResponse();
		HttpServletRequestWrapper wrapper = new HttpServletRequestWrapper(request);
		// A fresh request is passed to forward, so the check on the next line shows that the
		// request inside the wrapper reaches the dispatcher, not the argument.
		new MockRequestDispatcher(wrapper, "/report/list").forward(new MockHttpServletRequest(), response);
		assertSame(request, forwarded[0]);
		assertEquals("/report/list", response.getForwardedUrl());
	}

	@Test
	public void jsonStringerBuildsObject() throws Exception {
		JSONStringer json = new JSONStringer();
		// While the object is still open, toString is expected to return null; text only exists
		// after endObject.
		assertNull(json.object().key("a").value(1).toString());
		assertEquals("{\"a\":1}", json.endObject().toString());
	}

	@Test
	public void jsonStringerWritesTheValueOwnJsonText() throws Exception {
		// The lambda implements JSONString, and its text [2] must be written as is, not quoted as
		// a string.
		JSONString raw = () -> "[2]";
		assertEquals("{\"a\":[2]}", new JSONStringer().object().key("a").value(raw).endObject().toString());
	}
}
