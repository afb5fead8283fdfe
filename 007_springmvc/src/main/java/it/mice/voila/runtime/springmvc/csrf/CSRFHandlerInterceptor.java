/*
 * Checks Spring MVC requests before their handler runs and rejects failing ones by throwing
 * BusinessException. Unless the interceptor is disabled or the handler serves static resources, it
 * first screens excluded parameters for suspicious character sequences. It then marks the
 * request's session mode for popup or manage controllers and lets every other handler through.
 * POST requests to those controllers must carry the session's CSRF token. Every other parameter
 * must match a FormField that the SecuritySessionBean recorded while the form was rendered.
 */
package it.mice.voila.runtime.springmvc.csrf;

import it.mice.voila.runtime.exception.BusinessException;
import it.mice.voila.runtime.springmvc.controller.ManageController;
import it.mice.voila.runtime.springmvc.controller.PopupController;
import it.mice.voila.runtime.springmvc.taglibs.TagUtils;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.util.UserMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;
import org.springframework.web.util.HtmlUtils;

public class CSRFHandlerInterceptor extends HandlerInterceptorAdapter{

	private static final Log logger = LogFactory.getLog(CSRFHandlerInterceptor.class);

	public static final String SECURITY_CSRF_EXCLUDED_PARAMS = "SECURITY_CSRF_EXCLUDED_PARAMS";

	/**
	 * Static and shared by all instances; setExcludedParameters replaces it, so it holds the list
	 * from the most recent setter call.
	 */
	public static Collection<String> EXCLUDED_PARAMS = new ArrayList<String>();
	
	/**
	 * Name prefixes that skip the field whitelist in checkParameters and are the only parameters
	 * screened by checkInvalidCharacters; it is empty by default.
	 */
	private Collection<String> excludedParameters = new ArrayList<String>();
	

	/**
	 * When true, preHandle returns true at once and runs no check at all.
	 */
	private boolean disabled = false;
	
	public Collection<String> getExcludedParameters() {
		return excludedParameters;
	}

	public void setExcludedParameters(Collection<String> excludedParameters) {
		this.excludedParameters = excludedParameters;
		// Both fields now refer to the same collection object that was passed in.
		EXCLUDED_PARAMS = excludedParameters; 
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		if(disabled){
			return true;
		}
		// Static resource requests skip every check, including the character screen.
		if(handler instanceof ResourceHttpRequestHandler)
			return true;
		boolean result = false;
		// Runs before the controller type test, so the screen also applies to handlers that the
		// next branch lets through unchecked.
		checkXssContent(request);
		Object handlerBean = SpringMvcUtil.getHandlerBean(handler);
		// PopupController is tested first, so a bean that is both kinds gets "_POPUP"; any other
		// handler returns true here without token or field checks.
		if(handlerBean instanceof PopupController)
			request.setAttribute("SECURITY_SESSION_MODE", "_POPUP");
		else if(handlerBean instanceof ManageController)
			request.setAttribute("SECURITY_SESSION_MODE", "_CONTROLLER");
		else return true;

		// GET and every other non-POST method skip the token and whitelist checks.
		if(!request.getMethod().equalsIgnoreCase("POST")){
			result = true;
		}
		else {
			String sessionToken = CSRFTokenManager.getTokenForSession(request.getSession());
			String requestToken = CSRFTokenManager.getTokenFromRequest(request);
	
			// The session token is the receiver, so a request without a CSRFToken (null) fails the
			// comparison and is rejected.
			if(!sessionToken.equals(requestToken)){
				throw new BusinessException(new UserMessage("error.security.unauthorizedRequest"));
			}
			// checkParameters either returns true or throws, so a POST that gets here and passes
			// returns true.
			result = checkParameters(request, response, handler);
		}
		
		return result;
		
		
		
	}

	/**
	 * Screens only parameters whose name starts with a configured prefix or with any raw value of
	 * the SECURITY_CSRF_EXCLUDED_PARAMS request parameter. Those request values are used here
	 * without the registration filter that checkParameters applies.
	 */
	private void checkXssContent(HttpServletRequest request) {
		String[] params = request.getParameterValues(SECURITY_CSRF_EXCLUDED_PARAMS);
		
		@SuppressWarnings("unchecked")
		Enumeration<String> e = request.getParameterNames();
		while(e.hasMoreElements()){
			String paramName = e.nextElement();
			if(isExcludedParameter(paramName,params)){
				// getParameter yields only the first value of a multi-valued parameter.
				String paramValue = request.getParameter(paramName);
				checkInvalidCharacters(paramName, paramValue);
			}
		}		
	}

	/**
	 * Every request parameter other than CSRFToken and the registered exclusions must name a
	 * recorded FormField. Unless that field has no recorded values, the submitted value must match
	 * one of them by checkSameValue. Returns true when all pass and throws on the first failure.
	 */
	private boolean checkParameters(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// check on parameters..
		SecuritySessionBean ssb = TagUtils.getSecuritySessionBean();
		// Prefixes sent in the request count here only if they were themselves rendered as values
		// of a SECURITY_CSRF_EXCLUDED_PARAMS field.
		String[] params = registeredExcludedParams(request.getParameterValues(SECURITY_CSRF_EXCLUDED_PARAMS), ssb);
		@SuppressWarnings("unchecked")
		Enumeration<String> e = request.getParameterNames();
		while(e.hasMoreElements()){
			String paramName = e.nextElement();
			String paramValue = request.getParameter(paramName);
			if("CSRFToken".equals(paramName) || isExcludedParameter(paramName,params))
				continue;
			
			FormField ff = ssb.getFormFields().get(paramName);
			if(ff==null){
				logger.warn("POST request field "+paramName+" not allowed.");
				throw new BusinessException(new UserMessage("error.security.unauthorizedRequest"));
			}
			// An empty value set accepts any input; setReadOnly clears the set when it makes an
			// editable field writable.
			if(ff.getParameterValue().isEmpty())
				continue;
			boolean valueCheck = false;
			for(String value : ff.getParameterValue()){
				if(checkSameValue(paramValue, value, ff.getParameterType(),ff.getActualValue())){
					valueCheck = true;
					break;
				}
			}
			if(!valueCheck){
				// Logs only the first recorded value, even when several were allowed.
				logger.warn("POST request field "+paramName+" not allowed actual value=\n"+paramValue+"\nPrevious value=\n"+ff.getParameterValue().iterator().next());
				throw new BusinessException(new UserMessage("error.security.unauthorizedRequest"));
				
			}
			
			
		}
		
		return true;
	}
	
	private void checkInvalidCharacters(String paramName, String paramValue) {
		
		if((StringUtils.contains(paramValue,"//") || StringUtils.contains(paramValue,"/*")
				) && StringUtils.contains(paramValue,"';")){
			logger.warn("Request field "+paramName+" not allowed value="+paramValue);
			throw new BusinessException(new UserMessage("error.security.unauthorizedRequest"));
		}
		if("jumpTo".equals(paramName)){
			// Compiled on each call. The star lets an empty value pass; "page-1.x" passes and
			// "../x" fails on the slash.
			Pattern pattern = Pattern.compile("[a-zA-Z0-9\\-\\_\\@\\.]*");
			Matcher matcher = pattern.matcher(paramValue);
			if(!matcher.matches()){
				logger.warn("Request field "+paramName+" not allowed value="+paramValue);
				throw new BusinessException(new UserMessage("error.security.unauthorizedRequest"));
			}
		}
		
	}

	/**
	 * Keeps only the request's exclusion prefixes that match a value recorded for the
	 * SECURITY_CSRF_EXCLUDED_PARAMS field, and returns null when either side is absent. Example:
	 * the request sends ["grid_", "x"] and the field holds "grid_", so the result is ["grid_"].
	 */
	private String[] registeredExcludedParams(String[] params, SecuritySessionBean ssb) {
		if(params==null)
			return null;
		FormField ff = ssb.getFormFields().get(SECURITY_CSRF_EXCLUDED_PARAMS);
		if(ff==null)
			return null;
		List<String> registered = new ArrayList<String>();
		for(String param : params){
			for(String value : ff.getParameterValue()){
				if(checkSameValue(param, value, ff.getParameterType(), null)){
					registered.add(param);
					break;
				}
			}
		}
		return registered.toArray(new String[registered.size()]);
	}

	/**
	 * Matching is by prefix, so a configured "grid" excludes both "grid" and "gridRow1".
	 */
	private boolean isExcludedParameter(String paramName, String[] params) {
		// work on a copy so request values never leak into the configured list
		Collection<String> excludedPrefixes = new ArrayList<String>(getExcludedParameters());
		if(params!=null)
			excludedPrefixes.addAll(Arrays.asList(params));
		for(String excludedPrefix : excludedPrefixes)
			if(paramName.startsWith(excludedPrefix))
				return true;
		return false;
	}
	
	
	/**
	 * Both sides are trimmed, then compared three ways, returning on the first hit: plain
	 * equality; equality after HTML-escaping the submitted value (so "a&b" matches a saved
	 * "a&amp;b"); and, when actualValue is set, BigDecimal.compareTo, which ignores scale. So
	 * "1.50" matches an actual value of 1.5.
	 */
	protected boolean checkSameValue(String paramValue,String savedValue, String type, Object actualValue){
		paramValue = StringUtils.trimToEmpty(paramValue);
		savedValue = StringUtils.trimToEmpty(savedValue);
		if (paramValue.equals(savedValue))
			return true;
		
		final String escapedStringValue = HtmlUtils.htmlEscape(paramValue);
		if (escapedStringValue.equals(savedValue))
			return true;
		
		if (actualValue!=null){
			// A parse failure on either side, such as "1,5", gives false, and checkParameters then
			// rejects the field.
			try{
				return new BigDecimal(paramValue).compareTo(new BigDecimal(actualValue.toString()))==0;
			}catch (Exception e){
				return false;
			}
		}
		
		return false;
	}

	
}
