/*
 * Turns handler exceptions into flash messages and then sends the user back. Popup handlers
 * re-render the view name kept in the session, and every other handler is passed to
 * SpringMvcUtil.doLastPathRedirect.
 */
package it.mice.voila.runtime.springmvc.resolver;

import it.mice.voila.runtime.exception.BusinessException;
import it.mice.voila.runtime.springmvc.controller.PopupController;
import it.mice.voila.runtime.springmvc.flashmap.FlashMap;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.util.UserMessages;

import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * Exception handler finale. I messaggi di un'eccezione di tipo {@link BusinessException} vengono aggiunti ai
 * messaggi flash, le altre eccezioni producono un messaggio generico; si torna quindi all'ultimo path.
 */
public class LastPathExceptionResolver extends AbstractHandlerExceptionResolver {

	private static final Log log = LogFactory.getLog(LastPathExceptionResolver.class);

	protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {

		if (ex instanceof BusinessException) {
			UserMessages userMessages = ((BusinessException) ex).getUserMessages();
			FlashMap.getMessages().addUserMessages(userMessages);
		} else {
			// Socket errors are logged with their message only, without a stack trace; any other
			// non-business exception is logged in full.
			if (ex instanceof SocketException) {
				log.error("Generic error: " + ex.getMessage());
			} else {
				log.error("Generic error:", ex);
			}

			// Every non-business exception shows the user the same message, keyed by
			// error.generic.
			FlashMap.getMessages().addErrorMessage("error.generic", new Object[] { "Operazione interdetta, contattare l'assistenza tecnica." });

		}

		if (SpringMvcUtil.getHandlerBean(handler) instanceof PopupController) {
			// The view name is read from the session attribute LAST_VIEW_NAME, so a popup is
			// re-rendered in place instead of being redirected.
			return new ModelAndView((String) request.getSession().getAttribute(SpringMvcUtil.LAST_VIEW_NAME));
		}

		SpringMvcUtil.doLastPathRedirect(request, response, request.getRequestURI(), 0, request.getRequestURI());

		// An empty ModelAndView tells the DispatcherServlet that the exception is handled and that
		// no view is to be rendered, which leaves the response to the redirect call above.
		return new ModelAndView();
	}

}
