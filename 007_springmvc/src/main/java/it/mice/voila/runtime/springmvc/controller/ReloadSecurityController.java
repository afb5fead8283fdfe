/*
 * Admin endpoints under /manage/security/ for reloading security configuration at runtime. GET
 * init shows the refresh page. POST publish asks the filter security interceptor post-processor to
 * reload its information, then redirects back to init.
 */
package it.mice.voila.runtime.springmvc.controller;

import it.mice.voila.runtime.security.AbstractFilterSecurityInterceptorPostProcessor;
import it.mice.voila.runtime.springmvc.form.LoginForm;
import it.mice.voila.runtime.springmvc.taglibs.MenuTag;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/manage/security/*")
public class ReloadSecurityController extends DefaultFormController<LoginForm> {
	private static final String INIT = "init";
	private static final String PUBLISH = "/publish";
	private static Log logger = LogFactory.getLog(ReloadSecurityController.class);

	/**
	 * Optional bean: publish needs one injected or set through the setter, or reloadSecurity fails
	 * on a null reference.
	 */
	@Autowired(required=false)
	private AbstractFilterSecurityInterceptorPostProcessor filterSecurityInterceptorPostProcessor;
	
	public AbstractFilterSecurityInterceptorPostProcessor getFilterSecurityInterceptorPostProcessor() {
		return filterSecurityInterceptorPostProcessor;
	}

	public void setFilterSecurityInterceptorPostProcessor(
			AbstractFilterSecurityInterceptorPostProcessor filterSecurityInterceptorPostProcessor) {
		this.filterSecurityInterceptorPostProcessor = filterSecurityInterceptorPostProcessor;
	}

	@RequestMapping(value=INIT, method=RequestMethod.GET)
	public String initAction(Model model) {
		return finalizeModelAndView("refreshSecurityPage", model);
	} 

	@RequestMapping(value=PUBLISH, method=RequestMethod.POST)
	public String reloadSecurity(Model model){
		if (logger.isInfoEnabled()) logger.info("Reloading security configuration files from data base");
		getFilterSecurityInterceptorPostProcessor().reloadInformation();
		if (logger.isInfoEnabled()) logger.info("Reloading complete !");
		// Session attributes whose names start with the saved menu definition key are removed, so
		// menu definitions saved before the reload are not reused.
		SpringMvcUtil.cleanupSessionAttrsStartingWith(MenuTag.SAVED_MENU_DEFINITION);
		addInfoMessage("message.securityReloadComplete");
		// Post/redirect/get: refreshing the browser repeats the init GET, not the reload.
		return redirectTo(INIT);
	}

}
