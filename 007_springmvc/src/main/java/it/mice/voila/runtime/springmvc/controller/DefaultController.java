package it.mice.voila.runtime.springmvc.controller;

import com.vividsolutions.jts.geom.Geometry;

import it.mice.voila.runtime.security.SecurityUtils;
import it.mice.voila.runtime.springmvc.bean.PageStatus;
import it.mice.voila.runtime.springmvc.editors.BlobEditor;
import it.mice.voila.runtime.springmvc.editors.ClobEditor;
import it.mice.voila.runtime.springmvc.editors.CustomBigDecimalEditor;
import it.mice.voila.runtime.springmvc.editors.CustomTimestampEditor;
import it.mice.voila.runtime.springmvc.editors.GeometryEditor;
import it.mice.voila.runtime.springmvc.editors.ObjectEditor;
import it.mice.voila.runtime.springmvc.editors.ObjectToStringConverter;
import it.mice.voila.runtime.springmvc.editors.PageStatusEditor;
import it.mice.voila.runtime.springmvc.flashmap.FlashMap;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.springmvc.validation.GroupAwareSpringValidatorAdapter;
import it.mice.voila.runtime.util.UserMessage;
import it.mice.voila.runtime.util.UserMessages;
import it.mice.voila.runtime.validator.BindingErrorProcessor;
import it.mice.voila.runtime.validator.RuntimeValidationProviderResolver;
import it.mice.voila.runtime.validator.ValidatorFactoryBean;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.validation.Validation;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.propertyeditors.CustomDateEditor;
import org.springframework.beans.propertyeditors.CustomNumberEditor;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.annotation.InitBinder;

/**
 * Base controller: registers binder editors, collects user messages in the flash map and builds
 * redirect view names.
 */
@SuppressWarnings("unchecked")
public class DefaultController {

	/**
	 * Used as result of special pages that stop recursive chain of get/post pages.
	 */
	public static final String REDIRECT_SPECIAL_REFRESH = "redirect:special.refresh";

	public static final String JUMP_TO = "jumpTo";
	public static final String OBJECT_ID = "objectId";
	public static final String FORM_ID = "formId";
	public static final String UNIQUE_OBJECT_ID = "uniqueObjectId";

    /**
     * These shared formats are only templates. initBinder clones them for each binder and never
     * uses them directly.
     */
    private static final SimpleDateFormat ITALY_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    private static final SimpleDateFormat ITALY_DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private static final SimpleDateFormat US_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat[] BIND_DATE_FORMATTERS = new SimpleDateFormat[] {
    	ITALY_DATE_TIME_FORMAT, US_DATE_FORMAT, ITALY_DATE_FORMAT
    };

    private static final ObjectToStringConverter OBJECT_TO_STRING_CONVERTER = new ObjectToStringConverter();
    
    @Autowired
	private ValidatorFactoryBean theValidatorFactoryBean;

    public ValidatorFactoryBean getTheValidatorFactoryBean() {
		return theValidatorFactoryBean;
	}

	public void setTheValidatorFactoryBean(
			ValidatorFactoryBean theValidatorFactoryBean) {
		this.theValidatorFactoryBean = theValidatorFactoryBean;
	}

	@Autowired
	private BindingErrorProcessor theBindingErrorProcessor;

	public BindingErrorProcessor getTheBindingErrorProcessor() {
		return theBindingErrorProcessor;
	}

	public void setTheBindingErrorProcessor(BindingErrorProcessor theBindingErrorProcessor) {
		this.theBindingErrorProcessor = theBindingErrorProcessor;
	}

	@InitBinder
	public void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		// The binder validates with the injected factory bean, not with the validator field below.
		binder.setValidator(theValidatorFactoryBean);
		binder.setBindingErrorProcessor(theBindingErrorProcessor);
		// Trims every bound String and turns an empty one into null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(true));

        // a SimpleDateFormat is not thread-safe: each binder gets its own copies
        SimpleDateFormat[] bindDateFormatters = new SimpleDateFormat[BIND_DATE_FORMATTERS.length];
        for (int i = 0; i < bindDateFormatters.length; i++) {
        	bindDateFormatters[i] = (SimpleDateFormat) BIND_DATE_FORMATTERS[i].clone();
        }
        binder.registerCustomEditor(Timestamp.class, new CustomTimestampEditor(bindDateFormatters, (SimpleDateFormat) ITALY_DATE_TIME_FORMAT.clone(), true));

        // Plain Date fields accept only dd/MM/yyyy, while Timestamp fields get the three
        // formatters above. With allowEmpty true, empty text binds as null.
        binder.registerCustomEditor(Date.class, new CustomDateEditor((SimpleDateFormat) ITALY_DATE_FORMAT.clone(), true));
        binder.registerCustomEditor(BigDecimal.class, new CustomBigDecimalEditor(true));
		binder.registerCustomEditor(PageStatus.class, new PageStatusEditor());
		binder.registerCustomEditor(Blob.class, new BlobEditor());
		binder.registerCustomEditor(Clob.class, new ClobEditor());
        binder.registerCustomEditor(Geometry.class, new GeometryEditor(true));

        binder.registerCustomEditor(Object.class, new ObjectEditor());

        // For the "criteriaMap" property, this path-specific editor takes precedence over the
        // type-wide Object editor above.
        binder.registerCustomEditor(Object.class, "criteriaMap", new ObjectEditor());

        // allowEmpty true: empty text becomes null. Text that is not a number of the target type,
        // such as 300 for Byte, becomes a binding error.
        binder.registerCustomEditor(BigInteger.class, new CustomNumberEditor(BigInteger.class, true));
        binder.registerCustomEditor(Long.class, new CustomNumberEditor(Long.class, true));
        binder.registerCustomEditor(Float.class, new CustomNumberEditor(Float.class, true));
        binder.registerCustomEditor(Integer.class, new CustomNumberEditor(Integer.class, true));
        binder.registerCustomEditor(Short.class, new CustomNumberEditor(Short.class, true));
        binder.registerCustomEditor(Byte.class, new CustomNumberEditor(Byte.class, true));
    }


	/**
	 * Built once per controller instance. Construction fails with a ValidationException if no Bean
	 * Validation provider can be resolved.
	 */
	private GroupAwareSpringValidatorAdapter validator = new GroupAwareSpringValidatorAdapter(Validation.byDefaultProvider()
        .providerResolver( new RuntimeValidationProviderResolver() )
		.configure().buildValidatorFactory().getValidator());

	public GroupAwareSpringValidatorAdapter getValidator()  {
		return this.validator;
	}

    /**
	 * Retrieves the last sorted column of a Displaytag table from the request parameters.
	 *
	 * @param displayTagTableName The displaytag table id
	 * @return the value of the displaytag sort parameter, or null if absent
	 */
	protected String getOrderByFromDisplaytag(String displayTagTableName) {
		// Example: table id "users" reads request parameter "d-users-s".
		String orderByToken = "d-" + displayTagTableName + "-s";
		return getRequest().getParameter(orderByToken);
    }

	protected HttpServletRequest getRequest() {
		return SpringMvcUtil.getRequest();
	}

	protected HttpSession getSession() {
		return SpringMvcUtil.getSession();
	}

	/**
	 * Gets the first result of the current page in displaytag context.
	 *
	 * @param pageSize
	 * @param displayTagTableName
	 */
	protected int getFirstResult(int pageSize, String displayTagTableName) {
		// Example: pageSize 20 and "d-users-p=3" give 40. Without the parameter the result is 0,
		// and a non-numeric value throws NumberFormatException.
		String pageNumberToken = "d-" + displayTagTableName + "-p";
		int firstResult = 0;
		if (getRequest().getParameter(pageNumberToken) != null) {
			int pageNumber = Integer.parseInt(getRequest().getParameter(pageNumberToken));
			firstResult =(pageNumber - 1) * pageSize;
		}
		return firstResult;
	}

	protected boolean isExportListRequested() {
		// Only the presence of the parameter counts, not its value.
		return getRequest().getParameter("6578706f7274") != null;
	}

	protected boolean isPostRequest() {
		return getRequest().getMethod().equalsIgnoreCase("POST");
	}

	protected UserDetails getUserDetails() {
		return SecurityUtils.getCurrentUserDetail();
	}

	protected String getUserId() {
		UserDetails userDetails = getUserDetails();
		// Null when no user details are available for the current request.
		if (userDetails != null) {
			return userDetails.getUsername();
		}
		return null;
	}

	protected String finalizeModelAndView(String viewName, Model model) {
		return finalizeModelAndView(viewName, model, null, null);
	}

	protected String finalizeModelAndView(String viewName, Model model, JfFormBean form) {
		return finalizeModelAndView(viewName, model, form, null);
	}

	protected String finalizeModelAndView(String viewName, Model model, Object id) {
		return finalizeModelAndView(viewName, model, null, id);
	}

	/**
	 * Puts the current entity id into the model and stores the view name
	 * in session as the last view name.
	 *
	 * @param viewName
	 * @param model
	 * @param form an optional form definition
	 * @param id
	 */
	protected String finalizeModelAndView(String viewName, Model model, JfFormBean form, Object id) {
		// The id is added even when null, so the view always finds the attribute. The form is not
		// used here; the DefaultFormController override puts it in the model.
		model.addAttribute(OBJECT_ID, id);
		// A null view name leaves the previous LAST_VIEW_NAME in session, which
		// buildAjaxResponseViewName reads back.
		if (viewName != null) {
			getSession().setAttribute(SpringMvcUtil.LAST_VIEW_NAME, viewName);
		}
		return viewName;
	}

	/**
	 * Adds a user message to the flash map messages.
	 *
	 * @param key Message key. Be aware: account for MessageSource/ResourceBundle
	 * @param severity Ex. "error"
	 * @param fieldPath the narrowed bean's representation (Ex. "carsNDP[2].doors")
     * @param params Optional params of i18n message template
	 */
	protected void addMessage(String key, String severity, String fieldPath, Object... params) {
        // Severity is one of "info", "warning" or "error"; hasErrors reads the same message list.
        UserMessage msg = new UserMessage(key, params);
        msg.setSeverity(severity);
		msg.setFieldPath(fieldPath);
		FlashMap.getMessages().add(msg);
	}

	protected void addUserMessages(UserMessages userMessages) {
        FlashMap.getMessages().addAll(userMessages);
    }

	protected void addUserMessage(UserMessage userMessage) {
        FlashMap.getMessages().add(userMessage);
    }

	/**
	 * @param key The (i18n) message key
    * @param params Optional params of message template
	 */
	protected void addInfoMessage(String key, Object... params) {
        addMessage(key, "info", null, params);
	}

	/**
	 * @param key
	 * @param params Optional params of message template
	 */
	protected void addWarningMessage(String key, Object... params) {
        addMessage(key, "warning", null, params);
	}
	/**
	 * @param key
	 * @param params Optional params of message template
	 */
	protected void addErrorMessage(String key, Object... params) {
        addMessage(key, "error", null, params);
	}

	/**
	 * 
	 * @param key
	 * @param fieldPath the fieldPath, that starts from model attribute name
	 * 	Ex. "carform.eventColumnName". Same as BindException fieldPath. 
     * @param params Optional params of i18n message template
	 */
	protected void addFieldError(String key, String fieldPath, Object... params) {
        addMessage(key, "error", fieldPath, params);
    }
	
	/**
	 * Counts only messages added through the helpers above, not BindingResult errors.
	 */
	protected boolean hasErrors() {
        return FlashMap.getMessages().hasErrors();
    }

	protected void doNotSaveCurrentTransactionIntoStack() {
		// A request attribute, so the flag is gone on the next request.
		SpringMvcUtil.getRequest().setAttribute("noStack", "true");
	}

	protected String getQueryString() {
		// Always starts with "?", and is just "?" when the request has no query string.
		return "?" + StringUtils.defaultString(getRequest().getQueryString());
	}

	/**
	 * Redirects to the given url
	 *
	 * @param url
	 * @param form
	 */
	protected String redirectTo(String url, JfFormBean form) {
		return redirectTo(url);
	}

	protected String redirectTo(String url) {
		String result = url;
		// Urls starting with "/" are used as given; only relative ones are resolved.
		if (!url.startsWith("/")) {
			// relative url
			String baseControllerUrl = (String)getRequest().getAttribute("controllerBaseUrl");
			if (baseControllerUrl != null) {
				// controllerBaseUrl is prepended with no separator, so it must end with "/".
				result = baseControllerUrl + url;
			} else {
				// resolve against the current request path
				result = StringUtils.defaultString(getRequest().getServletPath()) + StringUtils.defaultString(getRequest().getPathInfo());
				// Example: servlet path "/app", path info "/users/list" and url "edit" give
				// "/app/users/edit".
				result = result.substring(0, result.lastIndexOf("/") + 1) + url;
			}
		}
		result = appendJumpTo(result);
		return "redirect:" + result;
	}

	/**
	 * Appends the jumpTo request param
	 *
	 * @param result
	 */
	private String appendJumpTo(String result) {
		String jumpTo = getRequest().getParameter(JUMP_TO);
		if (!StringUtils.isEmpty(jumpTo)) {
			// Example: "/a/b?x=1" becomes "/a/b?x=1&jumpTo=v", and "/a/b" becomes "/a/b?jumpTo=v".
			String prefix = result.indexOf("?") > -1 ? "&" : "?";
			result += prefix + JUMP_TO + "=" + jumpTo;
		}
		return result;
	}

	/**
	 * @return a result that special refresh page (the "lazy way" to not do recursive get/posts with ajax
	 */
	protected String buildRedirectSpecialRefresh() {
		// Example: with jumpTo "v" the result is "redirect:special.refresh?jumpTo=v".
		return appendJumpTo(REDIRECT_SPECIAL_REFRESH);
	}

	/**
	 * Builds the ajax response view name from the last view name stored in session.
	 */
	protected String buildAjaxResponseViewName(Model model, JfFormBean form) {
		// If no view was stored yet, the name is null and nothing is written back to the session.
		String viewName = (String)getSession().getAttribute(SpringMvcUtil.LAST_VIEW_NAME);
		doNotSaveCurrentTransactionIntoStack();
		return finalizeModelAndView(viewName, model, form);
	}

	protected void addErrorIfHasInvalidValue(BindingResult errorResult, String value, String objectName) {
		// Rejects any non-empty value that XML escaping would change: &, <, >, quotes, and with
		// commons-lang 2 also non-ASCII characters such as accented letters.
		if (StringUtils.isNotEmpty(value) && !StringEscapeUtils.escapeXml(value).equals(value)) {
			// The error argument resolves "label." plus objectName from the message source, so the
			// message can name the field.
			errorResult.addError(new ObjectError(objectName, 
					new String[] { "typeMismatch" },
					new Object[] {
							new DefaultMessageSourceResolvable("label."+objectName)
					},
					"Valore non ammesso per il campo"));
		}
	}

}
