/*
 * Publishes an OperationSuccessEvent through the Spring ApplicationContext after a request
 * completes without errors. It reads the same operation descriptor key as
 * OperationAuditInterceptor. It publishes only when FlashMap holds no error messages, the
 * descriptor is present, the handler bean is a DefaultController and its form is non-null. The
 * event carries the operation name and that form.
 */
package it.mice.voila.runtime.springmvc.interceptors;

import it.mice.voila.runtime.events.OperationSuccessEvent;
import it.mice.voila.runtime.security.OperationConfigAttribute;
import it.mice.voila.runtime.springmvc.controller.DefaultController;
import it.mice.voila.runtime.springmvc.flashmap.FlashMap;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class PublishOperationSuccessEventInterceptor extends HandlerInterceptorAdapter implements ApplicationContextAware {

    private static final Log LOGGER = LogFactory.getLog(PublishOperationSuccessEventInterceptor.class);

    /**
     * Set by Spring through setApplicationContext when the interceptor is created as a bean;
     * publishing needs it.
     */
    private ApplicationContext applicationContext;

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        Object handlerBean = SpringMvcUtil.getHandlerBean(handler);
        // Errors are checked before the descriptor lookup; either condition on its own skips the
        // event and the super call.
        if (FlashMap.getMessages().hasErrors()) {
            return;
        }
        // retrieve the operation attributes
        OperationConfigAttribute operationConfigAttribute = (OperationConfigAttribute) SpringMvcUtil.getRequestParameterOrAttribute(OperationAuditInterceptor.OPERATION_CONFIG_ATTRIBUTE);
        if (operationConfigAttribute == null) {
            return;
        }
        if (handlerBean instanceof DefaultController) {
            // The cast assumes that a DefaultController bean reaches here wrapped in a
            // HandlerMethod.
            JfFormBean form = SpringMvcUtil.getForm((HandlerMethod) handler);
            if (form != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Publish new operation success event for " + operationConfigAttribute);
                }
                applicationContext.publishEvent(new OperationSuccessEvent(operationConfigAttribute.getOperationName(), form));
            }
        }
        // Also reached when the handler is not a DefaultController or has no form, in which case
        // no event is published.
        super.afterCompletion(request, response, handler, ex);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
