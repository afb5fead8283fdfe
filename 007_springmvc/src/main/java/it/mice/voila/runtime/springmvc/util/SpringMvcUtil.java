/*
 * Static helpers bound through RequestContextHolder to the request of the current thread, so they
 * work only while a request is being processed. Several methods share a per-session PathStack of
 * visited paths: getStack creates it on first use, and the go-back methods pop it to pick a
 * redirect target. When the stack runs short they fall back to the context root or the home page.
 * doRedirection copies only CSRF-excluded query parameters onto the target before redirecting, and
 * other helpers build base URLs and find form beans in the session.
 */
package it.mice.voila.runtime.springmvc.util;

import it.mice.voila.runtime.springmvc.bean.PathStack;
import it.mice.voila.runtime.springmvc.bean.PathStackElement;
import it.mice.voila.runtime.springmvc.csrf.CSRFHandlerInterceptor;
import it.mice.voila.runtime.springmvc.flashmap.FlashMap;
import it.mice.voila.runtime.springmvc.form.JfFormBean;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;

public class SpringMvcUtil {

	private static final Log log = LogFactory.getLog(SpringMvcUtil.class);

	public static final String PATH_STACK = SpringMvcUtil.class.getName() + ".pathStackForm";

	public static final String LAST_VIEW_NAME = SpringMvcUtil.class.getName() + ".lastViewNameForm";

	/**
	 * currentRequestAttributes throws IllegalStateException when no request is bound to the
	 * thread, and the cast assumes a servlet request.
	 */
	public static HttpServletRequest getRequest() {
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		return ((ServletRequestAttributes) requestAttributes).getRequest();
	}

	/**
	 * getSession() creates a session if none exists, so any helper built on it may start one.
	 */
	public static HttpSession getSession() {
		return getRequest().getSession();
	}

	public static ServletContext getServletContext() {
		return getSession().getServletContext();
	}

	/**
	 * Lazily stores the stack under PATH_STACK, so callers get a non-null stack shared by every
	 * request of the session.
	 */
	public static PathStack getStack() {
		HttpSession session = getRequest().getSession();
		PathStack stack = (PathStack) session.getAttribute(PATH_STACK);
		if (stack == null) {
			stack = new PathStack();
			session.setAttribute(PATH_STACK, stack);
		}
		return stack;
	}

	/**
	 * An empty stack yields the home path under the context path plus a warning, and the stack is
	 * left unchanged.
	 */
	public static String popLastStackPath() {
		PathStack stack = getStack();
		if (stack.empty()) {
			log.warn("Stack is empty but a redirect:goBack was requested. Continue anyway...");
			return getRequest().getContextPath() + "/home";
		}
		return stack.pop().getPath();
	}

	public static void doLastPathRedirect(HttpServletRequest request, HttpServletResponse response, String requestURI,
			int popCounter) {
		doLastPathRedirect(request, response, requestURI, popCounter, null);
	}

	public static void doLastPathRedirect(HttpServletRequest request, HttpServletResponse response, String requestURI,
			int popCounter, String currentUri) {
		String lastStackPath;
		PathStack stack = getStack();

		// If the top element cannot be read, the path starts as null and is later replaced by a
		// popped path or, at the end, by the context root.
		try {
			lastStackPath = stack.lastElement().getPath();
		} catch (Exception e) {
			lastStackPath = null;
		}

		// Example: with three entries and popCounter 2, two are popped and the second popped path
		// is used. With one entry and popCounter 2, the stack is cleared and the context root is
		// used. popCounter 0 keeps the top path without popping.
		if (stack.size() < popCounter) {
			log.warn("Stack contains " + stack.size()
					+ " elements, so the go back cannot work properly. Redirecting to the home page...");
			lastStackPath = request.getContextPath() + "/";
			stack.clear();
		} else {

			for (int i = 0; i < popCounter; i++) {
				lastStackPath = stack.pop().getPath();
			}

			// On GET with currentUri given, entries containing currentUri are popped as well, so
			// going back does not land on the same page; if popping fails, the context root is
			// used.
			if (currentUri != null && request.getMethod().equals("GET")) {
				try {
					while (StringUtils.contains(lastStackPath, currentUri)) {
						lastStackPath = stack.pop().getPath();
					}
				} catch (Exception e) {
					lastStackPath = request.getContextPath() + "/";
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("GoBack is about to redirect navigation to " + lastStackPath);
		}
		doRedirection(response, requestURI, lastStackPath != null ? lastStackPath : request.getContextPath() + "/", request);
	}

	/**
	 * Pops until it finds an element marked as a new flow; that element is removed too and becomes
	 * the target, and entries popped on the way are discarded. With no such element, the stack is
	 * cleared and the home page is used.
	 */
	public static void doPrevFlowRedirect(HttpServletRequest request, HttpServletResponse response, String requestURI) {
		String lastStackPath;

		PathStack stack = getStack();
		PathStackElement element = null;

		if (!stack.isEmpty()) {
			element = stack.pop();
			while (!element.isNewFlow() && !stack.isEmpty()) {
				element = stack.pop();
			}
		}

		if ((element != null) && element.isNewFlow()) {
			lastStackPath = element.getPath();
			if (log.isDebugEnabled()) {
				log.debug("GoBack is about to redirect navigation to " + lastStackPath);
			}
		} else {
			log.warn(
					"No start flow found into path stack but a special.endFlow was requested, so the go back cannot work properly. Redirecting to the home page...");
			lastStackPath = request.getContextPath() + "/home";
			stack.clear();
		}

		doRedirection(response, requestURI, lastStackPath, request);
	}

	/**
	 * A request attribute takes precedence over a parameter of the same name.
	 */
	public static Object getRequestParameterOrAttribute(final String name) {
		Object result;
		result = getRequest().getAttribute(name);
		if (result == null) {
			result = getRequest().getParameter(name);
		}
		return result;
	}

	private static void doRedirection(HttpServletResponse response, String requestURI, String lastStackPath,
			HttpServletRequest request) {
		// A query in requestURI wins over the request's own query string, and in both cases only
		// the parameters kept by appendQueryString are carried over.
		int pos = requestURI.indexOf("?");

		if (pos > -1) {
			lastStackPath = appendQueryString(lastStackPath, requestURI.substring(pos + 1));
		} else if (!StringUtils.isEmpty(request.getQueryString())) {
			lastStackPath = appendQueryString(lastStackPath, request.getQueryString());
		}

		try {
			// FlashMap.recycleIntoSession runs only after the redirect was sent, and an
			// IOException is rethrown unchecked so callers need no throws clause.
			response.sendRedirect(response.encodeRedirectURL(lastStackPath));

			FlashMap.recycleIntoSession();

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Keeps only the parameters named in CSRFHandlerInterceptor.EXCLUDED_PARAMS and leaves a
	 * trailing separator. Example: target "/list" and chunk "a=1&b=2", with only "a" excluded,
	 * give "/list?a=1&".
	 */
	public static String appendQueryString(String target, String chunk) {
		String result = target;
		if (result.indexOf("?") > -1)
			result += "&";
		else
			result += "?";

		String[] parts = chunk.split("&");
		for (int i = 0; i < parts.length; i++) {
			String[] subParts = parts[i].split("=");
			if (CSRFHandlerInterceptor.EXCLUDED_PARAMS.contains(subParts[0])) {
				result += parts[i] + "&";
			}
		}
		return result;
	}

	/**
	 * Cuts the base URL prefix off the full request URL plus its query: path "/app/orders" with
	 * query "x=1" under context "/app" gives "/orders?x=1".
	 */
	public static String getRelativeUrl() {
		HttpServletRequest request = getRequest();
		String baseUrl = null;
		baseUrl = getBaseUrl();
		StringBuffer buf = request.getRequestURL();
		if (request.getQueryString() != null) {
			buf.append("?").append(request.getQueryString());
		}
		return buf.substring(baseUrl.length());
	}

	public static String getBaseUrl() {
		return getServerBaseUrl() + getRequest().getContextPath();
	}

	/**
	 * Leaves out the port whenever it is 80 or 443, whatever the scheme.
	 */
	public static String getServerBaseUrl() {
		HttpServletRequest request = getRequest();
		String baseUrl;
		if ((request.getServerPort() == 80) || (request.getServerPort() == 443)) {
			baseUrl = request.getScheme() + "://" + request.getServerName();
		} else {
			baseUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
		}
		return baseUrl;
	}

	public static Object getApplicationAttribute(final String name) {
		return getServletContext().getAttribute(name);
	}

	public static void cleanupSessionAttrsStartingWith(String prefix) {
		Enumeration<String> e = getSession().getAttributeNames();
		while (e.hasMoreElements()) {
			String sessionElementName = e.nextElement();
			if (sessionElementName.startsWith(prefix)) {
				getSession().removeAttribute(sessionElementName);
			}
		}
	}

	/**
	 * Unwraps a HandlerMethod to its controller bean; any other handler object is returned
	 * unchanged.
	 */
	public static Object getHandlerBean(Object handler) {
		if (handler instanceof HandlerMethod) {
			return ((HandlerMethod) handler).getBean();
		}
		return handler;
	}

	/**
	 * Returns the first JfFormBean in the session whose class fits a parameter type of the handler
	 * method, so with several matches the session's attribute order decides. If none fits, it
	 * falls back to the form named by formId.
	 */
	public static JfFormBean getForm(HandlerMethod handler) {
		Enumeration<String> e = getSession().getAttributeNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			Object value = getSession().getAttribute(name);
			if (value instanceof JfFormBean) {
				for (MethodParameter parameter : handler.getMethodParameters()) {
					if (parameter.getParameterType().isAssignableFrom(value.getClass())) {
						return (JfFormBean) value;
					}
				}
			}
		}
		return getFormFromSession();
	}

	/**
	 * The formId session attribute holds the name of another session attribute that contains the
	 * form; the result is null when either one is missing.
	 */
	public static JfFormBean getFormFromSession() {
		String formName = (String) getSession().getAttribute("formId");
		if (formName != null) {
			JfFormBean form = (JfFormBean) getSession().getAttribute(formName);
			if (form != null) {
				return form;
			}
		}
		return null;
	}
}
