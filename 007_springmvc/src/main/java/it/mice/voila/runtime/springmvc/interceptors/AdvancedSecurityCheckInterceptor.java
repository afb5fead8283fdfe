/*
 * Enforces an authorization rule check on requests handled by a DefaultController, but only when
 * an earlier step has placed the performAuthRuleSecurityCheck request attribute. preHandle binds
 * the request parameters onto the handler's form bean, clears the attribute, and asks the
 * MenuFilterManager whether the servlet path is disabled. A denial surfaces as a
 * BusinessException; otherwise the chain continues.
 */
package it.mice.voila.runtime.springmvc.interceptors;

import it.mice.voila.runtime.exception.BusinessException;
import it.mice.voila.runtime.security.ProcessSecurityBean;
import it.mice.voila.runtime.springmvc.controller.DefaultController;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.util.UserMessage;
import it.mice.voila.runtime.web.menu.MenuFilterManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.bind.support.WebRequestDataBinder;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AdvancedSecurityCheckInterceptor extends HandlerInterceptorAdapter {

	Log log = LogFactory.getLog(AdvancedSecurityCheckInterceptor.class);

	public static final String PERFORM_AUTH_RULE_SECURITY_CHECK = "performAuthRuleSecurityCheck";

	/**
	 * Injected through the setter. It must be set before any flagged request arrives, because
	 * preHandle calls it without a null test.
	 */
	private MenuFilterManager menuFilterManager;

	public MenuFilterManager getMenuFilterManager() {
		return menuFilterManager;
	}

	public void setMenuFilterManager(MenuFilterManager menuFilterManager) {
		this.menuFilterManager = menuFilterManager;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		Object handlerBean = SpringMvcUtil.getHandlerBean(handler);
		if (handlerBean instanceof DefaultController) {
			Boolean check = (Boolean) request.getAttribute(PERFORM_AUTH_RULE_SECURITY_CHECK);
			// Any non-null value triggers the check, Boolean.FALSE included; only a missing
			// attribute skips it.
			if (check != null) {
				JfFormBean form = SpringMvcUtil.getForm((HandlerMethod) handler);
				if(form != null) {
					ProcessSecurityBean bean = new ProcessSecurityBean(request.getServletPath(), null);
					WebRequest webRequest = new ServletWebRequest(request, response);
					WebRequestDataBinder binder = new WebRequestDataBinder(form);
					// Copies matching request parameters onto the form's properties, so the form
					// holds this request's values before the authorization decision.
					binder.bind(webRequest);
					// Removing the flag makes the check run once per request; a later pass through
					// this interceptor for the same request skips it.
					request.removeAttribute(PERFORM_AUTH_RULE_SECURITY_CHECK);
					// A true result means the path is denied for the current user context.
					boolean isAuthorizationDenied = menuFilterManager.disableMenuItem(bean);
					if (isAuthorizationDenied) {
						UserMessage userMessage = new UserMessage("message.notAuthorizedUser");
						throw new BusinessException(userMessage);
					}
				}
			}

		}
		// Also reached when the handler is not a DefaultController, the flag is absent, or the
		// handler has no form.
		return true;
	}

}
