/*
 * Copies a non-empty jumpTo value, taken from a request parameter or attribute, into a request
 * attribute before the handler runs, so views can read it with a single attribute lookup. The
 * request is never blocked.
 */
package it.mice.voila.runtime.springmvc.interceptors;

import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class ParametersExposingInterceptor extends HandlerInterceptorAdapter {

	Log log = LogFactory.getLog(ParametersExposingInterceptor.class);

	/**
	 * Holds the same string as ControllerBasePathExposingInterceptor.CONTROLLER_BASE_URL, as
	 * REQUEST_URL does for its REQUEST_URL.
	 */
	public static final String CONTROLLER_BASE_URL = "controllerBaseUrl";

	public static final String REQUEST_URL = "requestURL";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		exposeJumpToParameter(request, response, handler);
		
		return true;
	}

	protected void exposeJumpToParameter(HttpServletRequest request, HttpServletResponse response, Object handler) {
		
		// expose the 'jumpTo' parameter, if present
		String jumpTo = (String) SpringMvcUtil.getRequestParameterOrAttribute("jumpTo");
		// isEmpty treats both null and "" as absent, so no attribute is set for them.
		if (!StringUtils.isEmpty(jumpTo)) {
			request.setAttribute("jumpTo", jumpTo);
		}
		
	}

}
