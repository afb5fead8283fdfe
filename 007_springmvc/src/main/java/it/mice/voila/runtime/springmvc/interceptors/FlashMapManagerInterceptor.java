/*
 * Carries flash data across a redirect through the HTTP session. preHandle moves a flash map saved
 * in the session into the request and exposes its entries as request attributes. postHandle first
 * turns field-level user messages held by FlashMap into Spring field errors on the form's
 * BindingResult for non-redirect views. Then, for redirect views, it calls
 * FlashMap.recycleIntoSession so the next request can pick the data up. The session entry is
 * removed when read, so each saved map reaches one request only.
 */
package it.mice.voila.runtime.springmvc.interceptors;

import it.mice.voila.runtime.springmvc.controller.DefaultFormController;
import it.mice.voila.runtime.springmvc.flashmap.FlashMap;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.util.UserMessage;
import it.mice.voila.runtime.util.UserMessages;
import it.mice.voila.runtime.validator.ValidatorUtils;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.validation.BindingResult;
import org.springframework.validation.BindingResultUtils;
import org.springframework.validation.FieldError;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class FlashMapManagerInterceptor extends HandlerInterceptorAdapter {

	Log log = LogFactory.getLog(FlashMapManagerInterceptor.class);

	@SuppressWarnings("unchecked")
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// Passing false avoids creating a session just to look for flash data.
		HttpSession session = request.getSession(false);
		Map<String, ?> flash = null;
		if (session != null) {
			flash = (Map<String, ?>) session.getAttribute(FlashMap.FLASH_MAP_ATTRIBUTE);
			if (flash != null) {
				request.setAttribute(FlashMap.FLASH_MAP_ATTRIBUTE, flash);
				// Removing it from the session after copying it to the request keeps a later
				// request from receiving the same flash data again.
				session.removeAttribute(FlashMap.FLASH_MAP_ATTRIBUTE);

				Iterator<? extends Map.Entry<String, ?>> iterator = flash.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, ?> entry = iterator.next();
					Object currentValue = request.getAttribute(entry.getKey());
					// Attributes already set on the request win over flash values with the same
					// key.
					if (currentValue == null) {// NO current value (i.e. request attribute) found into request
						request.setAttribute(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		return super.preHandle(request, response, handler);
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
		// Field errors are handled before the redirect check; handleFieldErrors itself ignores
		// redirect views.
		handleFieldErrors(handler, modelAndView);
		// redirect operation execution
		if(modelAndView != null && modelAndView.isReference() && modelAndView.getViewName().startsWith("redirect:")) {
			FlashMap.recycleIntoSession();
		}
		super.postHandle(request, response, handler, modelAndView);
	}

	/**
	 * Moves each field-error message from FlashMap's message list into the form's BindingResult as
	 * a FieldError on its field path. This happens only for DefaultFormController handlers that
	 * have a form name, a non-redirect view, and a BindingResult stored in the model under that
	 * form name.
	 */
	@SuppressWarnings("unchecked")
	private void handleFieldErrors(Object handler, ModelAndView modelAndView) {
		Object handlerBean = SpringMvcUtil.getHandlerBean(handler);
		if (handlerBean instanceof DefaultFormController) {
			String formName = ((DefaultFormController) handlerBean).getFormName();
			if (formName != null) {
				if (modelAndView != null && modelAndView.getViewName() != null && !modelAndView.getViewName().startsWith("redirect:")) {
					BindingResult bindingResult = BindingResultUtils.getBindingResult(modelAndView.getModel(), formName);
					if (bindingResult != null) {
						Iterator<UserMessage> i = FlashMap.getMessages().iterator();
						// Moved messages are gathered here and removed from FlashMap in one call
						// after the loop, so non-field messages stay in the list.
						UserMessages removedMsgs = new UserMessages();
						while (i.hasNext()) {
							UserMessage userMessage = i.next();
							if (userMessage.isFieldError()) {
								// Argument 0 resolves through the codes ValidatorUtils builds for
								// the field path, with the path itself as default text. The
								// message's own parameters follow it, so its first parameter
								// becomes argument 1.
								Object[] args = new Object[] { new DefaultMessageSourceResolvable(ValidatorUtils.getCodes(null, userMessage.getFieldPath()), userMessage.getFieldPath()) };
								// The false flag marks the error as a validation rejection rather
								// than a binding failure; the message key is the only code tried.
								bindingResult
								.addError(new FieldError(
										formName,
										userMessage.getFieldPath(),
										userMessage.getRejectedValue(),
										false,
										new String[] { userMessage.getMessageKey() },
										ArrayUtils.addAll(args, userMessage.getMessageParams()),
										userMessage.getMessageText()));
								removedMsgs.add(userMessage);
							}
						}
						FlashMap.getMessages().removeAll(removedMsgs);
					}
				}
			}
		}
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
		super.afterCompletion(request, response, handler, ex);
	}

}
