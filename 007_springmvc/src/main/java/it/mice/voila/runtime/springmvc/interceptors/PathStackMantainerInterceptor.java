/*
 * Maintains a stack of visited page paths. On GET requests, preHandle trims the stack from the
 * first entry that matches the requested URI, or that repeats its predecessor's header key.
 * afterCompletion then pushes the current URI when the response is HTML and the request qualifies,
 * so revisiting a page drops the pages recorded after it. The request values newFlow, noStack,
 * forceStack and includeQueryString, read as parameters or attributes, steer that decision.
 */
package it.mice.voila.runtime.springmvc.interceptors;

import it.mice.voila.runtime.springmvc.bean.PathStack;
import it.mice.voila.runtime.springmvc.bean.PathStackElement;
import it.mice.voila.runtime.springmvc.controller.ManageController;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class PathStackMantainerInterceptor extends HandlerInterceptorAdapter {

	public static final String NEW_FLOW_PARAM_NAME = "newFlow";
	public static final String NO_STACK_PARAM_NAME = "noStack";
	public static final String FORCE_STACK_PARAM_NAME = "forceStack";
	public static final String INCLUDE_QUERY_STRING_PARAM_NAME = "includeQueryString";

	Log log = LogFactory.getLog(PathStackMantainerInterceptor.class);

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		/* Expire old path stack element(s) */

		if (request.getMethod().equals("GET")) {
			PathStack stack = SpringMvcUtil.getStack();
			String lastPath = request.getRequestURI();
			cleanupPathStack(stack, lastPath);
		}
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

		Object handlerBean = SpringMvcUtil.getHandlerBean(handler);
		String forceStack = (String) SpringMvcUtil.getRequestParameterOrAttribute(FORCE_STACK_PARAM_NAME);
		String noStack = (String) SpringMvcUtil.getRequestParameterOrAttribute(NO_STACK_PARAM_NAME);
		
		// noStack=true wins over every other flag, forceStack included.
		if("true".equals(noStack)) {
			if (log.isDebugEnabled()) {
				log.debug("No stack parameter found into request...skipping saving just executed operation in the stack...");
			}
			return;
		}
		
		/* Saves the stack path if the handler is a ManageController or the forceStack flag is true */

		if (!(handlerBean instanceof ManageController) && !"true".equals(forceStack)) {
			if (log.isDebugEnabled()) {
				log.debug("Handler is not a ManageController...skipping saving just executed operation in the stack...");
			}
			return;
		}

		if (!request.getMethod().equals("GET") && !"true".equals(forceStack)) {
			if (log.isDebugEnabled()) {
				log.debug("Handler is a ManageController but the request method is not GET...skipping saving just executed operation in the stack...");
			}
			return;
		}

		// Only HTML responses are recorded, so responses with another content type, or none at
		// all, never enter the stack.
		if (response.getContentType() != null && response.getContentType().startsWith("text/html")) {

			PathStack stack = SpringMvcUtil.getStack();

			String lastPath = request.getRequestURI();
			String queryString = null;
			String includeQueryString = (String) SpringMvcUtil.getRequestParameterOrAttribute(INCLUDE_QUERY_STRING_PARAM_NAME);
			// Without includeQueryString=true the element stores a null query string, so only the
			// bare URI is kept.
			if ("true".equals(includeQueryString)) {
				queryString = request.getQueryString();
			}

			// Read before any pop, so the comparison below uses the top as it was on entry.
			String lastStackPath = stack.empty() ? null : stack.lastElement().getUrl();

			if (lastPath != null) {
				if (log.isDebugEnabled()) {
					log.debug("Handler is a ManageController and everything is ok, saving path " + lastPath + " into the stack...");
				}
				// check if it's the start of a new flow (via request parameter)
				String newFlow = (String) SpringMvcUtil.getRequestParameterOrAttribute(NEW_FLOW_PARAM_NAME);
				// newFlow counts only on GET requests, even when forceStack allowed a different
				// method.
				boolean startNewFlow = "true".equals(newFlow) && request.getMethod().equals("GET");

				if (startNewFlow && !stack.isEmpty()) {
					// The flag goes on the element currently on top, the page recorded before this
					// one; the element pushed below always has newFlow false.
					stack.lastElement().setNewFlow(startNewFlow);
				}

				String headerKey = (String) request.getAttribute("headerTitle");
				
				// Re-recording the same page replaces its entry instead of stacking a duplicate; a
				// top of /app/list followed by another /app/list leaves one entry.
				if (lastPath.equals(lastStackPath)) {
					if (log.isDebugEnabled()) {
						log.debug("The last saved path is the same of the current operation...removing the old one and replace with the new one...");
					}
					stack.pop();
				}
				// The header key comes from the headerTitle request attribute and may be null;
				// cleanupPathStack compares these keys between neighbours.
				stack.push(new PathStackElement(lastPath, queryString, headerKey, false));
			}
			// Skipped on every early return and on non-HTML responses; the adapter method is
			// empty.
			super.afterCompletion(request, response, handler, ex);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Response content type is not text/html...skipping saving just executed operation in the stack...");
			}
		}
	}

	/**
	 * Removes the path stack control parameters from the given query string.
	 * @param queryString
	 * @return the remaining query string, or null if nothing is left
	 */
	private String cleanUpQueryString(String queryString) {
		if(queryString == null) {
			return null;
		}
		// Example: "newFlow=true&id=5&noStack" yields "id=5"; a pair with no equals sign is
		// matched on its whole text.
		Collection<String> result = new ArrayList<String>();
		String[] queryStrings = queryString.split("&");
		for (int i = 0; i < queryStrings.length; i++) {
			String[] paramParts = queryStrings[i].split("=");
			if(!NEW_FLOW_PARAM_NAME.equals(paramParts[0]) && 
					!NO_STACK_PARAM_NAME.equals(paramParts[0]) && 
					!FORCE_STACK_PARAM_NAME.equals(paramParts[0]) && 
					!INCLUDE_QUERY_STRING_PARAM_NAME.equals(paramParts[0])) {
				result.add(queryStrings[i]);
			}
		}
		if(result.size() == 0) {
			return null;
		}
		return StringUtils.join(result, "&");
	}

	/**
	 * Walks the stack from bottom to top and removes the first element whose URL equals lastPath,
	 * or whose header key equals the previous element's, together with every element above it.
	 * prevHeaderKey starts null, so a bottom element with a null header key also starts the
	 * removal. Example: [/a h1, /b h2, /c h3] with lastPath /b becomes [/a]; [/a h1, /b h1] with
	 * another path becomes [/a].
	 */
	private void cleanupPathStack(PathStack stack, String lastPath) {
		boolean removeNext = false;
		String prevHeaderKey = null;
		
		for (int c = 0; c < stack.size(); c++) {
			PathStackElement pathStackElement = stack.elementAt(c);
			if(!removeNext && (
					StringUtils.equals(pathStackElement.getUrl(), lastPath) || 
					StringUtils.equals(pathStackElement.getHeaderKey(), prevHeaderKey))) {
				removeNext = true;
			}
			if(removeNext) {
				// Decrementing c after the removal makes the next pass read the element that slid
				// into this index.
				stack.remove(c--);
			}
			prevHeaderKey = pathStackElement.getHeaderKey();
		}
	}

}
