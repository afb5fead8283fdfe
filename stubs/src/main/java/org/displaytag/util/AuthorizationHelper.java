/*
 * Stand-in, not the real class: org.displaytag.util.AuthorizationHelper exists only in a displaytag fork
 * of this runtime's maker, which may not be used. It is the hook that DisplayTagAuthorizationHelper
 * extends to tell whether the user may open a column's link; this stand-in holds only that method.
 */
package org.displaytag.util;

import javax.servlet.jsp.PageContext;

/**
 * Hook deciding whether a table column link may be shown to the current user.
 */
public class AuthorizationHelper {

	/**
	 * @param pageContext the page rendering the table
	 * @param colHref the column link
	 * @return true when the link may be shown; the base hook allows every link
	 */
	public boolean isAuthorizedFor(PageContext pageContext, Href colHref) {
		return true;
	}
}
