/*
 * Exposes two request attributes to views before the handler runs. The first is the directory part
 * of the controller class's first @RequestMapping path, set only for DefaultController handlers.
 * The second is the full request URL, set for every request.
 */
package it.mice.voila.runtime.springmvc.interceptors;

import it.mice.voila.runtime.springmvc.controller.DefaultController;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class ControllerBasePathExposingInterceptor extends HandlerInterceptorAdapter {

	Log log = LogFactory.getLog(ControllerBasePathExposingInterceptor.class);

	public static final String CONTROLLER_BASE_URL = "controllerBaseUrl";

	public static final String REQUEST_URL = "requestURL";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		/* Save in a request attribute the current controller request url */

		Object handlerBean = SpringMvcUtil.getHandlerBean(handler);
		if (handlerBean instanceof DefaultController) {
			// findAnnotation also searches superclasses and interfaces, so a mapping that the
			// controller class inherits is found as well.
			RequestMapping requestMapping = AnnotationUtils.findAnnotation(handlerBean.getClass(), RequestMapping.class);
			String[] requestMappingTokens = requestMapping == null ? new String[0] : requestMapping.value();
			// A class with no mapping, or one whose mapping has no path values, leaves
			// controllerBaseUrl unset.
			if (requestMappingTokens.length > 0) {
				String baseUrl = requestMappingTokens[0];
				// Keeps everything up to and including the last slash; for example
				// "/admin/users/list" becomes "/admin/users/".
				baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/") + 1);
				request.setAttribute(CONTROLLER_BASE_URL, baseUrl);
			}
		}

		// getRequestURL returns a StringBuffer, so the attribute holds that object rather than a
		// String.
		request.setAttribute(REQUEST_URL, request.getRequestURL());

		return true;
	}

}
