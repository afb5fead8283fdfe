/*
 * Hooks into Spring form tag rendering to record every rendered form field, trimmed, in the
 * session's SecuritySessionBean. It also adds a hidden CSRFToken field holding the session token
 * to each form. These records are what CSRFHandlerInterceptor checks POST requests against;
 * actions and URLs pass through unchanged.
 */
package it.mice.voila.runtime.springmvc.csrf;

import it.mice.voila.runtime.springmvc.taglibs.TagUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.support.RequestDataValueProcessor;

public class CSRFRequestDataValueProcessor implements RequestDataValueProcessor{

	private static final Log logger = LogFactory.getLog(CSRFRequestDataValueProcessor.class);
	

	public String processAction(HttpServletRequest request, String action) {
		logger.debug("processAction: "+action);
		return action;
	}

	public String processFormFieldValue(HttpServletRequest request,
			String name, String value, String type) {
		// Trimming matches the trimming in checkSameValue; a null value stays null and is recorded
		// as null.
		if(value!=null)
			value = StringUtils.trimToEmpty(value);
		logger.debug("processFormFieldValue: name="+name+", value="+value+", type="+type);
		// A name rendered twice keeps both values, so either is accepted on submit.
		TagUtils.getSecuritySessionBean().addFormField(name, value, type);
		return value;
	}

	public Map<String, String> getExtraHiddenFields(HttpServletRequest request) {
		Map<String, String> hiddenFields = new HashMap<String, String>();
		hiddenFields.put("CSRFToken", CSRFTokenManager.getTokenForSession(request.getSession()));
        return hiddenFields;
	}

	public String processUrl(HttpServletRequest request, String url) {
		logger.debug("processUrl: "+url);
		return url;
	}

	
	
}
