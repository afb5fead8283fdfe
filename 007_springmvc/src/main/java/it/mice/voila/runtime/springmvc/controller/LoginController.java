/*
 * Serves the login page and the password change flow. A GET clears session attributes whose names
 * start with the saved menu prefix and, when login_error is 1, refills the username and reports
 * the last authentication failure. The confirm POST stores the escaped username and the javascript
 * choice in session, drops the session copy of this form, and forwards to the security check. The
 * change-password actions keep the form in change mode, verify the current password through the
 * injected authentication provider, then store the new one through its JDBC user details service.
 */
package it.mice.voila.runtime.springmvc.controller;

import it.mice.voila.runtime.security.DefaultDaoAuthenticationProvider;
import it.mice.voila.runtime.security.UserDetailsJdbcDao;
import it.mice.voila.runtime.springmvc.form.LoginForm;
import it.mice.voila.runtime.springmvc.taglibs.MenuTag;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping("/login*")
public class LoginController extends DefaultFormController<LoginForm> {

	private static Log logger = LogFactory.getLog(LoginController.class);
	
	public static final String DISABLE_JAVASCRIPT = "disableJavascript";

	/**
	 * Optional injection: when no provider bean exists this stays null, while checkLoginParameter
	 * and updateNewPassword both read it, so the password change actions need it set.
	 */
	@Autowired(required=false)
	private DefaultDaoAuthenticationProvider daoAuthenticationProvider;

	public DefaultDaoAuthenticationProvider getDaoAuthenticationProvider() {
		return daoAuthenticationProvider;
	}

	public void setDaoAuthenticationProvider(
			DefaultDaoAuthenticationProvider daoAuthenticationProvider) {
		this.daoAuthenticationProvider = daoAuthenticationProvider;
	}
	
	@RequestMapping(method = RequestMethod.GET)
	public String initAction(LoginForm loginForm, Model model) {
		
        String loginError = getRequest().getParameter("login_error");
        SpringMvcUtil.cleanupSessionAttrsStartingWith(MenuTag.SAVED_MENU_DEFINITION);
        if ("1".equals(loginError)) {
        	// confirm stores the username HTML-escaped, so it is unescaped here before going back
        	// into the form field.
        	loginForm.setJ_username(HtmlUtils.htmlUnescape((String)getSession().getAttribute("SPRING_SECURITY_LAST_USERNAME")));
        	AuthenticationException lastException = (AuthenticationException) getSession().getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
        	// With no exception in session the message parameter is an empty string rather than
        	// null.
        	String message = lastException == null ? "" : lastException.getMessage(); 
        	logger.warn("Login error:" + message);
            addErrorMessage("message.accessDeniedParam", message);
        }
        
	    return finalizeModelAndView("loginPage", model, loginForm);
	}

	@RequestMapping(value="confirm", method = RequestMethod.POST)
	public String confirm(LoginForm loginForm, BindingResult errorResult, Model model) throws UnsupportedEncodingException {
		// Removing the form attribute (named "loginForm" from the form class) makes the next
		// getForm build a fresh instance instead of reusing old values.
		getSession().setAttribute("jf.menuId", null);
		getSession().removeAttribute(getFormName());
		getSession().setAttribute(LoginController.DISABLE_JAVASCRIPT, loginForm.getDisableJavascript());
		// Read back by initAction after a failed login, which unescapes it.
		getSession().setAttribute("SPRING_SECURITY_LAST_USERNAME", HtmlUtils.htmlEscape(loginForm.getJ_username()));
		// the posted j_username and j_password reach the security check by a forward (the security filter is
		// mapped for FORWARD too), so they go into no URL
		return "forward:/j_spring_security_check";
	}
	
	
	@RequestMapping("changePassword")
	public String changePassword(LoginForm loginForm, BindingResult errorResult, Model model) {		
		loginForm.setChangePassword(true);
		return finalizeModelAndView("loginPage", model, loginForm);
	}	

	@RequestMapping(value="doChangePassword", method = RequestMethod.POST)
	public String doChangePassword(LoginForm loginForm, BindingResult errorResult, Model model) {		
		
		loginForm.setChangePassword(true);
		
		// Null passwords become empty strings so the equals calls below cannot throw; a blank new
		// password is accepted and only triggers a warning after a successful update.
		if (loginForm.getNewPassword() == null) {
			loginForm.setNewPassword("");
		}
		if (loginForm.getNewPassword2() == null) {
			loginForm.setNewPassword2("");
		}
		
		// The current password is checked first, then the confirmation match, then that the new
		// password differs from the old; only after all three does the update run.
		if (!checkLoginParameter(loginForm))  { 
			addErrorMessage("message.accessDenied");	
		} else if (loginForm.getNewPassword().equals(loginForm.getNewPassword2())) {
			if (loginForm.getNewPassword().equals(loginForm.getJ_password())) {
				addErrorMessage("message.newPasswordEqualToOldOne");
			} else if (updateNewPassword(loginForm)) {
				addInfoMessage("message.newPasswordUpdateOK");
				if (loginForm.getNewPassword().equals("")) {
					addWarningMessage("message.newPasswordIsBlank");
				}				
				// After a successful update, change mode ends and every password field is cleared,
				// so none is rendered back into the page.
				loginForm.setChangePassword(false);
				loginForm.setJ_password(null);
				loginForm.setNewPassword(null);
				loginForm.setNewPassword2(null);
			} else {
				addErrorMessage("message.newPasswordUpdateFail");
			}			
		} else {
			addErrorMessage("message.newPasswordConfirmMismatch");
		}
		
		return finalizeModelAndView("loginPage", model, loginForm);
	}


	/**
	 * Checks the current password of the user against the stored one.
	 */
	private boolean checkLoginParameter(LoginForm loginForm) {		
		try {
			// An unknown user either throws UsernameNotFoundException or returns null; both end as
			// false.
			UserDetails userDetail = getDaoAuthenticationProvider().getUserDetailsService().loadUserByUsername(loginForm.getJ_username());			
			if (userDetail == null) {
				return false; 		
			}			
			// Null stored or typed passwords are compared as empty strings, using the salt the
			// provider derives for this user.
			String encPassword = userDetail.getPassword(); if (encPassword==null) {encPassword="";}
			String rawPassword = loginForm.getJ_password(); if (rawPassword==null) {rawPassword="";}			
			return getDaoAuthenticationProvider().getPasswordEncoder().isPasswordValid(encPassword, rawPassword, getDaoAuthenticationProvider().getSalt(userDetail));
		} catch (UsernameNotFoundException e) {
			return false;
		}
	}	

	private boolean updateNewPassword(LoginForm loginForm) {
		// The provider's user details service must be a UserDetailsJdbcDao, otherwise this cast
		// throws ClassCastException.
		UserDetailsJdbcDao userDetailsJdbcDao = (UserDetailsJdbcDao)getDaoAuthenticationProvider().getUserDetailsService();
		return userDetailsJdbcDao.updateNewPassword(loginForm.getJ_username(), loginForm.getNewPassword(), getDaoAuthenticationProvider());
	}	
	
}
