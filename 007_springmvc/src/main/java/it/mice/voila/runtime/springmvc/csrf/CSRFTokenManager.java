package it.mice.voila.runtime.springmvc.csrf;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Gestisce il token anti CSRF: uno per sessione, scritto nei form come campo nascosto
 * 'CSRFToken' e confrontato ad ogni POST.
 */
public final class CSRFTokenManager {

	public static final String CSRF_PARAM_NAME = "CSRFToken";

	/**
	 * The class name prefix keeps this attribute from clashing with other session attributes.
	 */
	private static final String CSRF_TOKEN_FOR_SESSION_ATTR_NAME = CSRFTokenManager.class.getName() + ".tokenval";

	private CSRFTokenManager() {
	}

	/**
	 * @return il token della sessione, creato al primo utilizzo
	 */
	public static String getTokenForSession(HttpSession session) {
		// Locking the session stops two concurrent first requests from each storing a different
		// token, which would make one of the forms fail.
		synchronized (session) {
			String token = (String) session.getAttribute(CSRF_TOKEN_FOR_SESSION_ATTR_NAME);
			if (token == null) {
				token = UUID.randomUUID().toString();
				session.setAttribute(CSRF_TOKEN_FOR_SESSION_ATTR_NAME, token);
			}
			return token;
		}
	}

	/**
	 * @return il token inviato con la richiesta, null se assente
	 */
	public static String getTokenFromRequest(HttpServletRequest request) {
		// A missing field gives null, and null never equals the session token, because
		// getTokenForSession never returns null.
		return request.getParameter(CSRF_PARAM_NAME);
	}
}
