/*
 * Decides whether a display table link may be shown. It turns the link URL into a path relative to
 * the web application, then asks the menuFilterManager bean whether that menu item is disabled.
 */
package it.mice.voila.runtime.springmvc.util;

import it.mice.voila.runtime.web.menu.MenuFilterManager;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.displaytag.util.AuthorizationHelper;
import org.displaytag.util.Href;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.support.RequestContext;

public class DisplayTagAuthorizationHelper extends AuthorizationHelper {

	@Override
	public boolean isAuthorizedFor(PageContext pageContext, Href colHref) {
		// check if the user is allowed to access the link url
		WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(SpringMvcUtil.getServletContext());
		MenuFilterManager menuFilterManager = (MenuFilterManager) wac.getBean("menuFilterManager");

		String url;
		// Absolute links lose the context path: context "/app" and "/app/orders/list" give
		// "/orders/list". Relative links resolve against the current request folder: request
		// "/app/orders/list" and link "detail" give "/orders/detail".
		if (colHref.getBaseUrl().startsWith("/")) {
			String contextPath = SpringMvcUtil.getServletContext().getContextPath();
			if (colHref.getBaseUrl().startsWith(contextPath)) {
				url = StringUtils.substringAfter(colHref.getBaseUrl(), contextPath);
			} else {
				url = colHref.getBaseUrl();
			}
		} else {
			RequestContext requestContext = getRequestContext(pageContext);
			String currentUri = requestContext.getRequestUri();
			// clear the current last part
			currentUri = currentUri.substring(0, currentUri.lastIndexOf('/'));
			currentUri = StringUtils.difference(requestContext.getContextPath(), currentUri);

			url = currentUri + "/" + colHref.getBaseUrl();
		}
		// disableMenuItem returns true for a denied URL, so its result is negated.
		boolean isAuthorizationDenied = menuFilterManager.disableMenuItem(url);
		return !isAuthorizationDenied;
	}

	private RequestContext getRequestContext(PageContext pageContext) {
		return (RequestContext) pageContext.getAttribute("org.springframework.web.servlet.tags.REQUEST_CONTEXT");
	}

}
