/*
 * Hands successful operations to an optional OperationAuditService after the request completes.
 * The operation descriptor is looked up by name as a request parameter or attribute. The audit is
 * skipped when the descriptor is absent, when FlashMap holds error messages, when the handler bean
 * is not a DefaultController, or when no audit service bean exists.
 */
package it.mice.voila.runtime.springmvc.interceptors;

import it.mice.voila.runtime.security.OperationAuditService;
import it.mice.voila.runtime.security.OperationConfigAttribute;
import it.mice.voila.runtime.springmvc.controller.DefaultController;
import it.mice.voila.runtime.springmvc.flashmap.FlashMap;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class OperationAuditInterceptor extends HandlerInterceptorAdapter {

	public static final String OPERATION_CONFIG_ATTRIBUTE = "OPERATION_CONFIG_ATTRIBUTE";

	Log log = LogFactory.getLog(OperationAuditInterceptor.class);

	@Autowired
	private VelocityEngine velocityEngine;

	/**
	 * required = false lets the context start without an audit service; afterCompletion then does
	 * nothing beyond its early checks.
	 */
	@Autowired(required = false)
	private OperationAuditService operationAuditService;

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
		// retrieve the operation name and description
		OperationConfigAttribute operationConfigAttribute = (OperationConfigAttribute) SpringMvcUtil.getRequestParameterOrAttribute(OPERATION_CONFIG_ATTRIBUTE);
		if (operationConfigAttribute == null) {
			return;
		}
		Object handlerBean = SpringMvcUtil.getHandlerBean(handler);
		// An operation that ended with error messages recorded in FlashMap is not audited.
		if (FlashMap.getMessages().hasErrors()) {
			return;
		}
		// Retrieve the JfFormBean and pass it to the audit service
		if (handlerBean instanceof DefaultController && operationAuditService != null) {
			// The cast assumes that a DefaultController bean reaches here wrapped in a
			// HandlerMethod. The form is passed on without a null check.
			JfFormBean form = SpringMvcUtil.getForm((HandlerMethod) handler);
			operationAuditService.audit(operationConfigAttribute, form);
		}
		// The early returns skip this call; the adapter's afterCompletion is empty, so no
		// behaviour is lost.
		super.afterCompletion(request, response, handler, ex);
	}

}
