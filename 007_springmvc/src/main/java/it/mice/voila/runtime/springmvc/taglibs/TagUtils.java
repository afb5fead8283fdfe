package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PageStatus;
import it.mice.voila.runtime.springmvc.csrf.SecuritySessionBean;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ThemeResolver;
import org.springframework.web.servlet.support.BindStatus;
import org.springframework.web.servlet.support.RequestContext;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Util class for the generic/utility tags.
 */
public class TagUtils {
    
    /** standard theme */
    public static final String STANDARD_THEME = "standard";
    /** bootstrap theme */
    public static final String BOOTSTRAP_THEME = "bootstrap";

    /** Constant <code>EMPTY_ARRAY</code> */
    public static final Object[] EMPTY_ARRAY = new Object[0];
    
    /** Base prefix for PageContext attributes relative to tag instances */
    private static final String PAGE_CONTEXT_ATTRIBUTE_PREFIX =
            "org.springframework.web.servlet.tags.form.TagIdGenerator.";
    
    
    /** Constant <code>SECURITY_SESSION_BEAN_NAME="SECURITY_SESSION_BEAN_NAME"</code> */
    public static final String SECURITY_SESSION_BEAN_NAME = "SECURITY_SESSION_BEAN_NAME";
    /**
     * Constant <code>SECURITY_SESSION_MODE="SECURITY_SESSION_MODE"</code>: request attribute holding the
     * current security session mode.
     * */
    public static final String SECURITY_SESSION_MODE = "SECURITY_SESSION_MODE";

    /** @return the theme to use for all the tags of the current web application. */
    public static String getCurrentTheme() {
        ThemeResolver themeResolver = RequestContextUtils.getThemeResolver(getCurrentRequest());
        // With no theme resolver, the Bootstrap theme is used.
        if (themeResolver == null) {
            //bootstrap by default
            return BOOTSTRAP_THEME;
        }

        return themeResolver.resolveThemeName(getCurrentRequest());
    }
    
    /**
     * @return true if the current theme is bootstrap based
     */
    public static boolean isBootstrapTheme() {
        return BOOTSTRAP_THEME.equals(getCurrentTheme());
    }
    
    /**
     * @return true if the current theme is html/javascript only
     */
    public static boolean isStandardTheme() {
        return STANDARD_THEME.equals(getCurrentTheme());
    }
    
    
    /**
     * @param text to be checked
     * @return true if the messages cited in the text have to be resolved by Voila
     * (any text between curly braces will be resolved. E.g. {example.code})
     */
    public static boolean isMessageCode(String text) {
        if (text == null) {
            return false;
        }
        // Both braces are required. "{}" counts as a code, and its extracted code is "".
        if (text.startsWith("{") && text.endsWith("}")) {
            return true;
        }
        return false;
    }
    
    /**
     * Extracts the message code enclosed between the curly braces.
     * @param code the resolvable message code
     * @return the message code
     */
    public static String getMessageCode(String code) {
        if (isMessageCode(code)) {
            int length = code.length() - 1;
            // The end index length - 1 excludes the closing brace.
            return code.substring(1, length);
        }
        
        throw new IllegalArgumentException("The supplied code doesn't seem to be a" 
                + " valid message code entry such as: {example.code}");
        
    }

    /**
    * Writes the text to the page context writer.
    * @param pageContext the page context
    * @param text String to be written
    * @throws JspException in case of write problems
    */
   public static void safeWrite(PageContext pageContext, String text) throws JspException {
       if (text == null) {
           return;
       }
       
       try {
           pageContext.getOut().append(text);
       } catch (IOException e) {
           throw new JspException("Unable to write to JspWriter", e);
       }
   }

    /**
     * Appends the text.
     * @param appendTo String to be appended to
     * @param text String
     * @return eventually modified string
     */
    public static String safeAppend(String appendTo, String text) {
        // A null text leaves the target untouched, even when the target is null itself.
        if (text == null) {
            return appendTo;
        }
        return StringUtils.isEmpty(appendTo) ? text : appendTo + text;
    }

    /**
     * Prepends the text.
     * @param prependTo String to be prepended to
     * @param text String
     * @return eventually modified string
     */
    public static String safePrepend(String prependTo, String text) {
        if (text == null) {
            return prependTo;
        }
        return StringUtils.isEmpty(prependTo) ? text : text + prependTo;
    }
    

    /**
     * Gets the current Voila form.
     * 
     * @param pageContext the page context
     * @return the current form
     */
    public static JfFormBean getFormBean(PageContext pageContext) throws JspException {
        // With an empty bean name the path is the nested path without its trailing dot.
        String beanName = "";
        RequestContext requestContext = (RequestContext) pageContext.getAttribute(
                "org.springframework.web.servlet.tags.REQUEST_CONTEXT");
        // get the rootTag's commandName value
        String nestedPath = (String) pageContext.getAttribute(
                "nestedPath", PageContext.REQUEST_SCOPE);
        
        JfFormBean result = (JfFormBean) getBindObject(nestedPath, beanName, requestContext);
        if (result == null) {
            // findAttribute searches page, request, session and application scope in that order.
            result = (JfFormBean) pageContext.findAttribute(normalizePath(nestedPath, beanName));
        }
        
        return result;
    }
    

    

    /**
     * Obtains the current status of the page.
     */
    public static PageStatus getPageStatus(PageContext pageContext) throws JspException {
        // get the rootTag's commandName value
        String nestedPath = (String) pageContext.getAttribute(
                "nestedPath", PageContext.REQUEST_SCOPE);
        
        return getPageStatus(getForm(nestedPath));
    }
    

    /**
     * Obtains the current status of the page.
     * 
     * @param nestedPath the path of the form
     * @return the current status for the page and form indicated
     */
    public static PageStatus getPageStatus(String nestedPath) throws JspException {
        return getPageStatus(getForm(nestedPath));
    }

    /**
     * Obtains the current status of the page.
     * @param form the form
     * @return the current status for the page and form indicated
     */
    public static PageStatus getPageStatus(JfFormBean form) throws JspException {
        PageStatus pageStatus = null;
        
        if (form != null) {
            pageStatus = form.getPageStatus();
        }
        
        //default value
        if (pageStatus == null) {
            // Callers never get null. A missing form or status gives an empty, false default.
            return new PageStatus("", false);
        }
        
        return pageStatus;
    }
    
    /**
     * Obtains the form object related to this path.
     * @param nestedPath the path of the form
     * @return the form, or null when no form tag has set the path
     */
    public static JfFormBean getForm(String nestedPath) {
        if (nestedPath == null) {
            return null;
        }
        // nestedPath ends with one separator character, such as "studentForm.", which is cut to
        // get the attribute name. An empty string would throw here.
        String formName = nestedPath.substring(0, nestedPath.length() - 1);
        
        // The request scope is searched before the session scope, so a request attribute with the
        // same name wins.
        Object form = SpringMvcUtil.getRequest().getAttribute(formName);
        if (form != null && (form instanceof JfFormBean)) {
            return (JfFormBean) form;
        }
        
        form = SpringMvcUtil.getSession().getAttribute(formName);
        if (form != null && (form instanceof JfFormBean)) {
            return (JfFormBean) form;
        }
        
        return null;
    }
    
    
    /**
     * Get the object representing the current bind status.
     * @param nestedPath variable used in JspTag
     * @param beanName the managed bean to retrieve
     * @param requestContext the request context
     * @return the obtained value
     */
    public static Object getBindObject(String nestedPath, String beanName, RequestContext requestContext)
        throws JspException {
        
        String pathToUse = normalizePath(nestedPath, beanName);
        Object result = null;

        try {
            BindStatus bindStatus = new BindStatus(requestContext, pathToUse, false);
            result = bindStatus.getValue();
        } catch (Exception e) {
            //silently ignore
        }
        
        return result;
    }
    
    /**
     * Prepends the nestedPath (if present) to the beanName and removes a trailing "." to normalize the search path.
     * @param nestedPath the nested path
     * @param beanName the current bean to search
     * @return the new search path
     */
    public static String normalizePath(String nestedPath, String beanName) {
        // Only one trailing dot is removed. Example: "studentForm." plus "" gives "studentForm".
        String pathToUse = (nestedPath != null ? nestedPath + beanName : beanName);
        if (pathToUse.endsWith(".")) {
            pathToUse = pathToUse.substring(0, pathToUse.length() - 1);
        }
        return pathToUse;
    }
    
    /**
     * Returns the message for the supplied <code>key</code> from the given
     * {@link RequestContext}, or <code>value</code> if the key is empty.
     * @param requestContext the request context
     * @param key the message code for which to lookup the corresponding message
     * @param value the message to return if the key is empty
     * @return the message
     */
    public static String getMessage(RequestContext requestContext, String key, String value) {
        if (StringUtils.isEmpty(key)) {
            return value;
        }
        
        // Spring's RequestContext.getMessage(code) throws NoSuchMessageException when the code is
        // not defined.
        return requestContext.getMessage(key);
    }
    
    /**
     * Returns the message for the supplied <code>key</code> from the given
     * {@link RequestContext}, or <code>value</code> if the key is empty.
     * @param requestContext the request context
     * @param key the message code for which to lookup the corresponding message
     * @param value the object to return if the key is empty
     * @return the message
     */
    public static String getMessage(RequestContext requestContext, Object key, Object value) {
        // A null key becomes "", so it returns the default value instead of doing a lookup.
        return getMessage(requestContext, ObjectUtils.toString(key), ObjectUtils.toString(value));
    }
    
    /**
     * Resolves the given input through the {@link RequestContext} if it is a message code
     * (e.g. {example.code}), otherwise returns it unchanged.
     * @param requestContext the request context
     * @param input the text or message code
     * @return the message
     * @see #isMessageCode(String)
     */
    public static String getMessage(RequestContext requestContext, String input) {
        if (isMessageCode(input)) {
            // Example: "{example.code}" is looked up as "example.code". Other text, including
            // null, is returned unchanged.
            return requestContext.getMessage(getMessageCode(input));
        }
        
        return input;
    }


    
    /**
     * Resolves the given input through the {@link RequestContext} if it is a message code
     * (e.g. {example.code}), otherwise returns its string value.
     * @param requestContext the request context
     * @param input the text or message code
     * @return the message
     * @see #getMessage(RequestContext, String)
     */
    public static String getMessage(RequestContext requestContext, Object input) {
        // A null input becomes "" and is returned as is.
        return getMessage(requestContext, ObjectUtils.toString(input));
    }

    /**
     * Returns the current id generated for the given tag name in the {@link PageContext}.
     * @param name Name of the tag (e.g., "checkbox")
     * @param pageContext Current JSP PageContext
     * @return the current id to be assigned to a tag
     */
    public static String currentId(String name, PageContext pageContext) {
        String attributeName = PAGE_CONTEXT_ATTRIBUTE_PREFIX + name;
        Integer currentCount = (Integer) pageContext.getAttribute(attributeName);
        // The counter is the one Spring's TagIdGenerator keeps in the page context. When no id has
        // been generated yet, the result ends in "null".
        return name + currentCount;
    }
    
    /**
     * Return an id without common xhtml problem characters (/, \, [, ], $, &, <, >).
     * 
     * @param id incoming String
     * @return outgoing String
     */
    public static String normalizeId(String id) {
        // Characters map one to one by position, so both strings must stay the same length.
        // Example: "a/b[0]" becomes "a_b_0_".
        return StringUtils.replaceChars(id, "/\\[]$&<>", "________");
    }

    /**
     * Return the enclosing Form tag instance.
     * @param pageContext the page context
     * @return the current form
     */
    public static FormTag getCurrentForm(PageContext pageContext) {
        return (FormTag) pageContext.getAttribute(FormTag.FORM_BEAN_NAME, PageContext.REQUEST_SCOPE);
    }
    
    

    /**
     * For example it returns "col-sm-5" given "30".
     * 
     * @param input the given size
     * @return the resulting computed style
     */
    public static String determineClassAttributeForSize(String input) {
        // Integer division, then clamped to 2..9. Examples: "30" gives 5, "6" gives 1 then 2,
        // "100" gives 16 then 9. Input that is not numeric throws NumberFormatException.
        int size = Integer.parseInt(input) / 6;
        int cells = Math.max(2, Math.min(9, size));
        return "col-sm-" + cells;
    }

    /** @return the current http servlet request (using Spring's OOTB internal details). */
    public static HttpServletRequest getCurrentRequest() {
        // Spring throws IllegalStateException when no request is bound to the current thread.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    /** @return the current http servlet session (using Spring's OOTB internal details). */
    public static HttpSession getCurrentSession() {
        // getSession() creates a session when none exists.
        return getCurrentRequest().getSession();
    }


    /** @return the session bean to manage forms' actions and related data (needed for voila tags). */
    public static SecuritySessionBean getSecuritySessionBean() {
        SecuritySessionBean result =
            (SecuritySessionBean) getCurrentSession().getAttribute(getSecuritySessionName());
        // The bean is created lazily and stored under the mode-specific name.
        if (result == null) {
            //first time here? Let's create it.
            result = new SecuritySessionBean();
            getCurrentSession().setAttribute(getSecuritySessionName(), result);
        }
        
        return result;
    }

    /** Removes the session variable holding the session bean instance (to be used only internally). */
    public static void removeSecuritySessionBean() {
        getCurrentSession().removeAttribute(getSecuritySessionName());
    }


    /**
     * Name of the current session variable, considering the current security session mode
     * stored in the request.
     * @return the variable name
     */
    private static String getSecuritySessionName() {
        // Each security session mode gets its own session attribute. With no mode attribute the
        // name ends in "null".
        return SECURITY_SESSION_BEAN_NAME + getCurrentRequest().getAttribute(SECURITY_SESSION_MODE);
    }
    
}
