/*
 * Extends Spring's form tag so that the form can be found by the tags nested inside it and can
 * collect their JavaScript. When it starts, it removes the security session bean unless the
 * request carries one named parameter. It then stores itself in request scope under
 * FORM_BEAN_NAME, which the button tag reads to build its URL, and nested tags append script
 * through addScript. After the form closes, all collected script is written once. doFinally clears
 * the stored reference, the buffer and the CSS class so that a reused instance starts clean.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.tags.form.TagWriter;

public class FormTag extends org.springframework.web.servlet.tags.form.FormTag {

	private static final long serialVersionUID = 18574878L;
	
	private static final Log logger = LogFactory.getLog(FormTag.class);
	
	/**
	 * The key is the class's toString ("class ...") plus a suffix, and it is used only as a
	 * request-scope attribute name.
	 */
	public static final String FORM_BEAN_NAME  = FormTag.class + ".FormBeanName"; 
	
	/**
	 * Holds the script fragments added by nested tags while this form renders. It is flushed in
	 * doEndTag and replaced in doFinally.
	 */
	private StringBuffer script = new StringBuffer();

	@Override
	protected int writeTagContent(TagWriter tagWriter) throws JspException {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		
		// The security session bean is kept only when the request contains this parameter.
		if (request.getParameter("6578706f7274") == null) {
			TagUtils.removeSecuritySessionBean();
		}
		
		// This is stored before the body is evaluated, so nested tags can see the enclosing form.
		pageContext.setAttribute(FORM_BEAN_NAME, this, PageContext.REQUEST_SCOPE);

		if (TagUtils.isBootstrapTheme()) {
			setCssClass(TagUtils.safePrepend(getCssClass(), "form-horizontal "));
		}
		
		return super.writeTagContent(tagWriter);
	}

	@Override
	public int doEndTag() throws JspException {
		super.doEndTag();
		// A form with no added script writes no script element.
		if (script.length() > 0) {
			TagUtils.safeWrite(pageContext, "<script type=\"text/javascript\">\n\r");
			TagUtils.safeWrite(pageContext, script.toString());
			TagUtils.safeWrite(pageContext, "</script>");
		}
		return EVAL_PAGE;
	}

	@Override
	public void doFinally() {
		pageContext.removeAttribute(FORM_BEAN_NAME, PageContext.REQUEST_SCOPE);
        script = new StringBuffer();
        setCssClass(null);
        super.doFinally();
	}

	public String getActionUrl() throws JspException {
		return resolveAction();
	}

	/**
	 * Resolves the action to use for the HTML '<code>form</code>' tag.
	 * @return
	 * @throws JspException
	 */
	@Override
	protected String resolveAction() throws JspException {
		String action = getAction();
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		String baseControllerUrl = (String) request.getAttribute("controllerBaseUrl");
		if (baseControllerUrl != null && baseControllerUrl.startsWith("**")) {
			// strip the leading '**' wildcard
			baseControllerUrl = baseControllerUrl.substring(2);
		}
		
		// An explicit action always wins, and a null or blank controller URL falls back to
		// Spring's own resolution.
		if (!StringUtils.hasText(action) && StringUtils.hasText(baseControllerUrl)) {
			return request.getContextPath() + baseControllerUrl;
		}
		return super.resolveAction();
	}

	/**
	 * Append script
	 * @param aScript
	 */
    public void addScript(String aScript) {
        this.script.append(aScript).append("\n\r");
    }

    /**
	 * Append script
	 * @param aScript
	 */
    public void addScript(StringBuffer aScript) {
        this.script.append(aScript).append("\n\r");
    }

}
