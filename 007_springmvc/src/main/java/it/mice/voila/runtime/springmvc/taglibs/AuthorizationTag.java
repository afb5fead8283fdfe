package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.security.SecurityUtils;
import it.mice.voila.runtime.web.menu.MenuFilterManager;

import javax.servlet.jsp.JspException;

import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.util.ExpressionEvaluationUtils;

/**
 * Taglib che permette di mostrare o nascondere porzioni di codice in base ai
 * permessi assegnati all'utente. I permessi possono essere
 * specificati sia come role (stringa) che attraverso i link del menu.
 *
 */
public class AuthorizationTag extends PageStatusTag {

	private static final long serialVersionUID = 3407922243756477174L;
	private String notAuthorizedAction = "skip";
	private String link = null;
	private String hasRole = null;
	private String hasNotRole = null;
	private String menuFilterManagerBeanName = "menuFilterManager";
	private boolean pageStatusTagCalled = false;

	/**
	 * Il nome del bean che deve gestire il Security della VoilaWeb
	 * @return
	 */
	public String getMenuFilterManagerBeanName() {
		return menuFilterManagerBeanName;
	}

	/**
	 * Il parametro e' opzionale. Viene specificato per permettere di usare piu' menu all'interno dell'applicazione web.
	 * Corrisponde al bean che implementa l'interfaccia {@link MenuFilterManager}
	 * di default e' il 'menuFilterManager'
	 * @param menuFilterManagerBeanName
	 */
	public void setMenuFilterManagerBeanName(String menuFilterManagerBeanName) {
		this.menuFilterManagerBeanName = menuFilterManagerBeanName;
	}

	/**
	 * 
	 * Specifies how to behave if the user does NOT have authorization to
	 * access the given link/role. Can be one of:
	 * 
	 * <ul>
	 *  <li>'skip': skip the area between the tags and output nothing</li>
	 * <li>'status': the authorization tag behaves as a PageStatusTag, put the
	 * pageStatus to be 'readonly'. Use this option when you want to disable 
	 * the entire body (e.g. all the input fields).</li>
	 * </ul>
	 * 
	 * @return l'azione da eseguire da performare quando l'utente non ha i permessi.
	 */
	public String getNotAuthorizedAction() {
		return notAuthorizedAction;
	}

	/**
	 * l'azione da eseguire da performare quando l'utente non ha i permessi.
	 * @param notAuthorizedAction
	 */
	public void setNotAuthorizedAction(String notAuthorizedAction) {
		this.notAuthorizedAction = notAuthorizedAction;
	}

	/**
	 * <p>
	 * <strong>Properties link, hasRole, hasNotRole are mutually exclusive. One
	 * and only one of those must be provided. If you need to specify exactly one
	 * role/permission that the user must have, use the link attribute. If
	 * instead you need to specify that the user must have at least one
	 * role/permission from a group of possible roles/permissions, use the hasRole attribute, while
	 * if you need to specify that the user must have no specific
	 * roles/permission, use the hasNotRole attribute.</strong>
	 * </p>
	 * <p>
	 * 
	 * If null, use the <u>hasRole</u> or the <u>hasNotRole</u>.
	 * @return il link del menu
	 */
	public String getLink() {
		return link;
	}

	/**
	 * <p>
	 * <strong>Properties link, hasRole, hasNotRole are mutually exclusive. One
	 * and only one of those must be provided. If you need to specify exactly one
	 * role/permission that the user must have, use the link attribute. If
	 * instead you need to specify that the user must have at least one
	 * role/permission from a group of possible roles/permissions, use the hasRole attribute, while
	 * if you need to specify that the user must have no specific
	 * roles/permission, use the hasNotRole attribute.</strong>
	 * </p>
	 * <p>
	 * @param link
	 */
	public void setLink(String link) {
		this.link = link;
	}

	/**
	 * At least one of the listed roles/permissions must be provided by
	 * the user that is being validated. If this argument is provided, the link attribute must NOT
	 * be specified. Must be specified as a security key, for example:
	 * button.action.delete
	 *  
	 * <p>
	 * &lt;...&gt;aa|bb|cc&lt;&#47;...&gt;
	 * (valori separati da 'pipe' senza spazi)
	 * @return the ruolo a cui l'utente deve appartenere
	 */	
	public String getHasRole() {
		return hasRole;
	}

	/**
	 * Property hasRole and hasNotRole are mutually exclusive. One
	 * and only one of those must be provided. If you need to specify that the
	 * user must have at least one role/permission (multiple roles/permissions as separated by pipe), use
	 * the hasRole attribute, while if you need to specify that the user must
	 * have none of given roles/permissions, use the hasNotRole attribute.
	 * <p>
	 * @param hasRole
	 */	
	public void setHasRole(String hasRole) {
		this.hasRole = hasRole;
	}

	/**
	 * 	At least one of the listed roles/permissions must NOT be provided by
	 * the user that is being validated. If this argument is provided, the link
	 * attribute must NOT be specified. Must be specified as a security key, for example:
	 * button.action.delete
	 * (valori separati da 'pipe' senza spazi)
	 * <p>
	 * &lt;...&gt;aa|bb|cc&lt;&#47;...&gt;
	 * @return il ruolo a cui l'utente non deve appartenere.
	 */	
	public String getHasNotRole() {
		return hasNotRole;
	}

	/**
	 * Property hasRole and hasNotRole are mutually exclusive. One
	 * and only one of those must be provided. If you need to specify that the
	 * user must have at least one role/permission, use
	 * the hasRole attribute, while if you need to specify that the user must
	 * have none of given roles/permissions, use the hasNotRole attribute.
	 * 
	 * <p>
	 * &lt;...&gt;aa|bb|cc&lt;&#47;...&gt;
	 * (valori separati da 'pipe' senza spazi)
	 * @param hasNotRole
	 */	
	public void setHasNotRole(String hasNotRole) {
		this.hasNotRole = hasNotRole;
	}
	
	@Override
	public int doStartTag() throws JspException {
		// condition() returns true when access is denied, so the branches below run only for an
		// unauthorized user.
		boolean notAuthorized = condition();
		if (notAuthorized) {
			// Matching is case-insensitive. A value other than 'status' or 'skip' falls through
			// and renders the body as if the user were authorized.
			if (getNotAuthorizedAction().equalsIgnoreCase("status")) {
				// Set before delegating so that doEndTag calls the PageStatusTag end logic only
				// when its start logic actually ran.
				pageStatusTagCalled = true;
				return super.doStartTag();
			} else if (getNotAuthorizedAction().equalsIgnoreCase("skip")) {
				return SKIP_BODY;
			}
		}
		// Reached when the user is authorized, or when notAuthorizedAction matches neither known
		// value.
		return EVAL_BODY_INCLUDE;
	}

	/**
	 * Evalua se l'utente ha o no i permessi. Il metodo determina qual'e' la proprieta' utilizzata e chiama la funzione corretta.
	 * @return TRUE se l'utente NON ha i permessi, FALSE se l'utente dispone dei permessi.
	 */
	@Override
	protected boolean condition() {
		// Attributes are checked in a fixed order: link first, then hasRole, then hasNotRole. The
		// first non-null one decides and the others are ignored.
		try {
			// Only link is evaluated as an expression against the page context. hasRole and
			// hasNotRole are used exactly as written.
			String link = (String)ExpressionEvaluationUtils.evaluate("link",
					getLink(), pageContext);
			if (link != null) {
				return checkLink(link);
			}
			
			if (hasRole != null) {
				return checkHasRole();
			}
			
			if (hasNotRole != null) {
				return checkHasNotRole();
			}
			
		} 
		catch (JspException e) {
			// The original JspException is not attached, so its message and stack trace are lost
			// here.
			throw new RuntimeException("Error evaluating link/hasRole/hasNotRole attribute.");
		}
		// Reached when all three attributes are null. This is a configuration error in the page,
		// not a denial.
		throw new RuntimeException("One (and only one!) of: 'link', 'hasRole' or 'hasNotRole' must be specified.");
	}

	private boolean checkLink(String link) {
		// The bean is looked up on every call, by the configurable name, so pages can target
		// different menus. Spring throws if no web application context is bound to the servlet
		// context.
		MenuFilterManager menuFilterManager = (MenuFilterManager) WebApplicationContextUtils
		.getRequiredWebApplicationContext(pageContext.getServletContext())
		.getBean(getMenuFilterManagerBeanName());
		// The menu manager's disableMenuItem answer is used directly as the denial flag: true
		// means the link is not allowed.
		boolean isAuthorizationDenied = menuFilterManager.disableMenuItem(link);
		return isAuthorizationDenied;
	}

	private boolean checkHasRole() {
		return !SecurityUtils.isUserInRoles(new String[] {hasRole});
	}

	private boolean checkHasNotRole() {
		return SecurityUtils.isUserInRoles(new String[] {hasNotRole});
	}
	
	@Override
	public int doEndTag() throws JspException {
		// Clear the flag before delegating so that a pooled instance starts its next use in the
		// non-status state.
		if (pageStatusTagCalled) {
			pageStatusTagCalled = false;
			return super.doEndTag();
		} else {
			// In 'skip' mode, or when authorized, there is no page status to restore, so the page
			// simply continues.
			return EVAL_PAGE;
		}
	}

	@Override
	public void release() {
		// Restores every attribute to its declared default, because the container may reuse this
		// handler instance for another tag occurrence.
		super.release();
		pageStatusTagCalled = false;
		link = null;
		hasRole = null;
		hasNotRole = null;
		setMenuFilterManagerBeanName("menuFilterManager");		
		setNotAuthorizedAction("skip");
	}
}
