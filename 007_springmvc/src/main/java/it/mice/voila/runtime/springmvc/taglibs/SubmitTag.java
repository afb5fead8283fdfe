/*
 * Renders a submit control based on Spring's input tag in one of three forms: a plain input, a
 * Bootstrap button, or a link. Before rendering, it builds the context-relative URL the control
 * would hit and asks a MenuFilterManager bean whether that URL should be disabled. writeTagContent
 * runs these steps in order: it adds a jumpTo parameter, builds the URL, checks authorization and
 * page status, writes a wrapper element and CSS classes, renders the control, and finally queues
 * Dojo scripts on the current form. The resolved id is cached in a field and shared by the button,
 * the scripts and the jump target until doFinally clears it along with the other attributes.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PageStatus;
import it.mice.voila.runtime.web.menu.MenuFilterManager;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.tags.form.TagWriter;
import org.springframework.web.util.HtmlUtils;

public class SubmitTag extends org.springframework.web.servlet.tags.form.InputTag {

	private static final long serialVersionUID = 3232323232L;

	private String value = null;
	/**
	 * Holds the normalized id once resolveId computes it, so every later call returns the same
	 * value within one render.
	 */
	private String id = null;
	private String disableDojo = null;
	private String ajaxCall = null;

	private String protectIfPageStatusIs = null;
	private String protectIfPageStatusIsNot = null;
	private String skipValidation = null;
	private String submitParameter = null;
	private String menuFilterManagerBeanName = "menuFilterManager";
	private String renderAsLink = null;
	/**
	 * Cleared by the constructor under the Bootstrap theme. Wrapper writing also checks the theme,
	 * so the "li" restored by doFinally has no effect there.
	 */
	private String surroundWithTag = "li";
	private String jumpTo = null;
	private boolean jumpHere = false;
	private String iconName = null;
	private boolean defaultButton = false;
	/**
	 * "hide" renders nothing when authorization is denied, "leave" skips the check entirely, and
	 * any other value renders the control disabled.
	 */
	private String ifNotAuthorized = "hide";

	public SubmitTag() {
		if (TagUtils.isBootstrapTheme()) {
			surroundWithTag = "";
		}
	}

	public String getJumpTo() {
		return jumpTo;
	}

	public void setJumpTo(String jumpTo) {
		this.jumpTo = jumpTo;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public boolean isDefaultButton() {
		return defaultButton;
	}

	public void setDefaultButton(boolean defaultButton) {
		this.defaultButton = defaultButton;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getIfNotAuthorized() {
		return ifNotAuthorized;
	}

	public void setIfNotAuthorized(String ifNotAuthorized) {
		this.ifNotAuthorized = ifNotAuthorized;
	}

	public String getSubmitParameter() {
		return submitParameter;
	}

	public void setSubmitParameter(String submitParameter) {
		this.submitParameter = submitParameter;
	}

	public String getMenuFilterManagerBeanName() {
		return menuFilterManagerBeanName;
	}

	public void setMenuFilterManagerBeanName(String menuFilterManagerBeanName) {
		this.menuFilterManagerBeanName = menuFilterManagerBeanName;
	}

	public String getSkipValidation() {
		return skipValidation;
	}

	public void setSkipValidation(String skipValidation) {
		this.skipValidation = skipValidation;
	}

	public String getRenderAsLink() {
		return renderAsLink;
	}

	public void setRenderAsLink(String renderAsLink) {
		this.renderAsLink = renderAsLink;
	}

	/**
	 * When skipValidation is unset, it follows renderAsLink, so links skip validation by default
	 * and buttons validate.
	 */
	private boolean isSkipValidation() throws JspException {
		if (getSkipValidation() == null) {
			return evaluateBoolean("renderAsLink", getRenderAsLink());
		}
		return evaluateBoolean("skipValidation", getSkipValidation());
	}

	private boolean isRenderAsLink() throws JspException {
		return evaluateBoolean("renderAsLink", getRenderAsLink());
	}

	public String getSurroundWithTag() {
		return surroundWithTag;
	}

	public void setSurroundWithTag(String surroundWithTag) {
		this.surroundWithTag = surroundWithTag;
	}

	public String getProtectIfPageStatusIs() {
		return protectIfPageStatusIs;
	}

	public void setProtectIfPageStatusIs(String protectIfPageStatusIs) {
		this.protectIfPageStatusIs = protectIfPageStatusIs;
	}

	public String getProtectIfPageStatusIsNot() {
		return protectIfPageStatusIsNot;
	}

	public void setProtectIfPageStatusIsNot(String protectIfPageStatusIsNot) {
		this.protectIfPageStatusIsNot = protectIfPageStatusIsNot;
	}

	public String getDisableDojo() {
		return disableDojo;
	}

	public void setDisableDojo(String disableDojo) {
		this.disableDojo = disableDojo;
	}

	public String getAjaxCall() {
		return ajaxCall;
	}

	public void setAjaxCall(String ajaxCall) {
		this.ajaxCall = ajaxCall;
	}

	public boolean isJumpHere() {
		return jumpHere;
	}

	public void setJumpHere(boolean jumpHere) {
		this.jumpHere = jumpHere;
	}

	@Override
	protected int writeTagContent(TagWriter tagWriter) throws JspException {

		// Uses this control's own resolved id as the jump target. For example, id "save" gives
		// submitParameter "jumpTo=save", or "a=1&amp;jumpTo=save" if "a=1" was already set; the
		// ampersand is pre-escaped as renderAsLink expects.
		if (isJumpHere()) {
			setJumpTo(resolveId());
		}

		if (getJumpTo() != null) {
			String jumpHereParm = "jumpTo=" + getJumpTo();
			if (getSubmitParameter() == null) {
				setSubmitParameter(jumpHereParm);
			} else {
				setSubmitParameter(getSubmitParameter() + "&amp;" + jumpHereParm);
			}
		}

		// A failure while building the URL is logged and leaves finalUrl null, which skips the
		// authorization check below.
		String finalUrl = null;
		try {
			finalUrl = buildFinalUrl();
		} catch (Exception e) {
			logger.error("Error calculating SubmitTag final URI. Skipping authorization check...", e);
		}

		boolean isAuthorizationDenied = false;
		// The bean is looked up by its configurable name on every render, and a true result from
		// disableMenuItem means the URL is denied.
		if (!ifNotAuthorized.equals("leave") && finalUrl != null) {
			MenuFilterManager menuFilterManager = (MenuFilterManager) WebApplicationContextUtils.getRequiredWebApplicationContext(pageContext.getServletContext()).getBean(getMenuFilterManagerBeanName());
			isAuthorizationDenied = menuFilterManager.disableMenuItem(finalUrl);
		}

		if (isAuthorizationDenied) {
			if (ifNotAuthorized.equals("hide")) {
				// Writes nothing at all; the normal path also returns SKIP_BODY, so hiding shows
				// only as absent output.
				return Tag.SKIP_BODY;
			} else {
				protectField();
			}
		} else {
			// Page-status protection applies only when authorization was not denied. Unlike the
			// field tags, it does not check whether the page status is read-only.
			PageStatus pageStatus = TagUtils.getPageStatus(getNestedPath());
			if (protectIfPageStatusIs != null && pageStatus.equals(protectIfPageStatusIs)) {
				protectField();
			} else if (protectIfPageStatusIsNot != null && !pageStatus.equals(protectIfPageStatusIsNot)) {
				protectField();
			}
		}

		// Wraps the control in an element such as <li class="submit"> or <li class="link"> outside
		// the Bootstrap theme; the matching endTag below closes it.
		if (!StringUtils.isEmpty(getSurroundWithTag()) && !TagUtils.isBootstrapTheme()) {
			tagWriter.startTag(getSurroundWithTag());
			tagWriter.writeAttribute("class", isRenderAsLink() ? "link" : "submit");
		}

		if (TagUtils.isBootstrapTheme()) {
			// Classes are appended in order: " btn", then " btn-primary" or " btn-default", then "
			// cancel" when validation is skipped. Because these setters change cssClass, doFinally
			// must clear it before the instance is reused.
			setCssClass(TagUtils.safeAppend(getCssClass(), " btn"));
			if (isDefaultButton()) {
				setCssClass(TagUtils.safeAppend(getCssClass(), " btn-primary"));
			} else {
				setCssClass(TagUtils.safeAppend(getCssClass(), " btn-default"));
			}
			if (isSkipValidation()) {
				setCssClass(TagUtils.safeAppend(getCssClass(), " cancel"));
			}
		} else {
			if (isDefaultButton()) {
				setCssClass(TagUtils.safeAppend(getCssClass(), " default"));
			}
			if (getIconName() != null) {
				setCssClass(TagUtils.safeAppend(getCssClass(), " " + getIconName()));
			}
		}

		// Links use finalUrl for their href, Bootstrap buttons are written by hand, and otherwise
		// Spring writes the input, calling the overridden writeValue, getName and getType.
		if (isRenderAsLink()) {
			renderAsLink(tagWriter, finalUrl);
		} else {
			if (TagUtils.isBootstrapTheme()) {
				renderAsButton(tagWriter, finalUrl);
			} else {
				super.writeTagContent(tagWriter);
			}
		}

		if (!StringUtils.isEmpty(getSurroundWithTag()) && !TagUtils.isBootstrapTheme()) {
			tagWriter.endTag();
		}

		if (!evaluateBoolean("disableDojo", getDisableDojo()) && !TagUtils.isBootstrapTheme()) {
			writeDojoScript(tagWriter);
		}

		if (evaluateBoolean("ajaxCall", getAjaxCall())) {
			writeDojoAjaxCall(tagWriter);
		}

		return Tag.SKIP_BODY;
	}

	/**
	 * Returns a URL path relative to the context. For a link, a path starting with "/" is used as
	 * is; otherwise the path is appended to the form action with the context path stripped, or
	 * resolved against the request URI when there is no form. For a button, the method name is the
	 * text after the last "button.submit." in the path, and it is resolved against the form
	 * action; without a form the result stays null.
	 */
	private String buildFinalUrl() throws JspException {
		String finalUrl = null;
		String baseUri = buildRequestUri();
		URL baseURL = buildBaseURL();

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		FormTag formTag = (FormTag) pageContext.getAttribute(FormTag.FORM_BEAN_NAME, PageContext.REQUEST_SCOPE);

		if (isRenderAsLink()) {
			if (getPath().startsWith("/")) {
				finalUrl = getPath();
			} else {
				if (formTag != null) {
					finalUrl = formTag.getActionUrl() + getPath();
					if (finalUrl.startsWith(request.getContextPath())) {
						finalUrl = finalUrl.substring(request.getContextPath().length());
					}
				} else {
					URL currentUrl = buildURL(baseURL, baseUri);
					currentUrl = buildURL(currentUrl, getPath());
					// Cutting at the base length minus one keeps the slash ending the base, so the
					// result always starts with "/".
					finalUrl = currentUrl.toExternalForm().substring(baseURL.toExternalForm().length() - 1);
				}
			}
		} else {
			String methodName = "";

			int startMethodName = getPath().lastIndexOf("button.submit.");
			if (startMethodName > -1) {
				methodName = getPath().substring(startMethodName + "button.submit.".length());
			}

			if (formTag != null) {
				String formAction = formTag.getActionUrl();

				if (formAction.startsWith("/")) {
					URL currentUrl = buildURL(baseURL, formAction);
					currentUrl = buildURL(currentUrl, methodName);
					finalUrl = currentUrl.toExternalForm().substring(baseURL.toExternalForm().length() - 1);
				} else {
					URL currentUrl = buildURL(baseURL, baseUri);
					currentUrl = buildURL(currentUrl, formAction);
					currentUrl = buildURL(currentUrl, methodName);
					finalUrl = currentUrl.toExternalForm().substring(baseURL.toExternalForm().length() - 1);
				}
			}
		}

		finalUrl = appendSubmitParameters(finalUrl);

		if (logger.isDebugEnabled()) {
			logger.debug("SubmitTag calculated url associated to the button and to be checked about security autorization is: " + finalUrl);
		}

		return finalUrl;
	}

	private String appendSubmitParameters(String finalUrl) {
		if (finalUrl != null && !StringUtils.isEmpty(getSubmitParameter())) {
			// Example: "/orders/save" with "a=1" becomes "/orders/save?a=1", while "/x?a=1" with
			// "b=2" becomes "/x?a=1&amp;b=2". A null URL stays null.
			String prefix = finalUrl.indexOf("?") > -1 ? "&amp;" : "?";
			finalUrl += prefix + getSubmitParameter();
		}
		return finalUrl;
	}

	private URL buildBaseURL() throws JspException {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// The trailing slash matters: without it, relative paths resolved against this base would
		// replace the context segment instead of extending it.
		String baseURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/";
		return buildURL(null, baseURL);
	}

	private String buildRequestUri() throws JspException {
		return getRequestContext().getRequestUri();
	}

	private URL buildURL(URL base, String relativePath) throws JspException {
		try {
			return new URL(base, relativePath);
		} catch (MalformedURLException e) {
			throw new JspException(e);
		}
	}

	private void renderAsLink(TagWriter tagWriter, String finalUrl) throws JspException {
		String value = TagUtils.getMessage(getRequestContext(), evaluate("value", getValue()));

		tagWriter.startTag("a");
		// A disabled link keeps its anchor but points to "#", so it navigates nowhere.
		if (isDisabled()) {
			tagWriter.writeAttribute("href", "#");
		} else {
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			// the submit parameters come already escaped (&amp;): unescape them to escape the whole url once
			tagWriter.writeAttribute("href", request.getContextPath() + HtmlUtils.htmlEscape(HtmlUtils.htmlUnescape(finalUrl)));
		}
		writeOptionalAttributes(tagWriter);
		writeOptionalAttribute(tagWriter, "alt", getAlt());
		writeOptionalAttribute(tagWriter, "id", getId());

		if (TagUtils.isBootstrapTheme()) {
			writeSpanIcon(tagWriter);
			value = "&nbsp;" + value;
		}

		tagWriter.appendValue(value);
		tagWriter.endTag();
	}

	private void renderAsButton(TagWriter tagWriter, String finalUrl) throws JspException {
		String value = TagUtils.getMessage(getRequestContext(), evaluate("value", getValue()));

		String path = getPath();
		// Unlike appendSubmitParameters, this always uses "?". The resulting name and the raw path
		// are registered with the security session bean after the button is written.
		if (!StringUtils.isEmpty(getSubmitParameter())) {
			path += "?" + getSubmitParameter();
		}

		tagWriter.startTag("button");
		tagWriter.writeAttribute("id", resolveId());
		tagWriter.writeAttribute("name", path);
		tagWriter.writeAttribute("value", getPath());
		tagWriter.writeAttribute("type", "submit");

		writeOptionalAttributes(tagWriter);
		writeOptionalAttribute(tagWriter, "alt", getAlt());

		writeSpanIcon(tagWriter);

		tagWriter.appendValue("&nbsp;" + value);

		tagWriter.endTag();
		TagUtils.getSecuritySessionBean().addSubmitFormField(path, getPath());
	}

	private void writeSpanIcon(TagWriter tagWriter) throws JspException {
		if (getIconName() != null) {
			tagWriter.startTag("span");
			tagWriter.writeAttribute("class", getIconName());
			tagWriter.endTag(true);
		}
	}

	@Override
	protected void writeValue(TagWriter tagWriter) throws JspException {
		// Links carry their label as anchor text, so no value attribute is written for them.
		if (isRenderAsLink()) {
			return;
		}
		tagWriter.writeAttribute("value", TagUtils.getMessage(getRequestContext(), evaluate("value", getValue())));
	}

	@Override
	public String getTitle() {
		String title = super.getTitle();
		if (title != null) {
			return TagUtils.getMessage(getRequestContext(), title);
		}
		return null;
	}

	/**
	 * Prefixes "button buttonLink " or "button buttonSubmit ", so cssClass "x" on a button
	 * resolves to "button buttonSubmit x".
	 */
	protected String resolveCssClass() throws JspException {
		String cssAddOn = "button " + (isRenderAsLink() ? "buttonLink " : "buttonSubmit ");
		if (getCssClass() != null) {
			return cssAddOn + getCssClass();
		} else {
			return cssAddOn;
		}
	}

	@Override
	protected String getName() throws JspException {
		// For buttons, the submitted name carries the submit parameters. For example, path
		// "button.submit.save" with "a=1" gives "button.submit.save?a=1".
		if (!isRenderAsLink()) {
			return appendSubmitParameters(getPath());
		}
		return getPath();
	}

	private void protectField() throws JspException {
		setDisabled("true");
	}

	private void writeDojoScript(TagWriter tagWriter) throws JspException {
		// Skip-validation links get no script, skip-validation buttons get
		// SkipValidationDecoration, and everything else gets ValidateAllDecoration on click.
		String decorator = "ValidateAllDecoration";
		if (isSkipValidation()) {
			if (isRenderAsLink()) {
				return;
			} else {
				decorator = "SkipValidationDecoration";
			}
		}

		StringBuffer script = new StringBuffer();
		script.append("Spring.addDecoration(new Spring.").append(decorator).append("({");
		script.append("elementId : '" + resolveId() + "',");
		script.append("event: 'onclick'");
		script.append("}));");

		TagUtils.getCurrentForm(pageContext).addScript(script);
	}

	private void writeDojoAjaxCall(TagWriter tagWriter) throws JspException {
		StringBuffer script = new StringBuffer();
		script.append("Spring.addDecoration(new Spring.AjaxEventDecoration({");
		script.append("elementId : '" + resolveId() + "',");
		script.append("event: 'onclick',");
		// The AJAX decoration always targets the form element whose id is "form".
		script.append("formId: 'form'");
		script.append("}));");

		TagUtils.getCurrentForm(pageContext).addScript(script);
	}

	@Override
	protected String resolveId() throws JspException {
		// normalizeId is applied only on the first call; later calls return the cached value until
		// doFinally resets it.
		if (id == null) {
			id = super.resolveId();
			id = TagUtils.normalizeId(id);
		}
		return id;
	}

	@Override
	protected String autogenerateId() throws JspException {
		// Strip any query string carried over from the path
		String result = super.autogenerateId();
		int i = result.indexOf("?");
		if (i > -1) {
			return result.substring(0, i);
		}
		return result;
	}

	protected String getType() {
		return "submit";
	}

	@Override
	public void doFinally() {
		// Resets every field changed during rendering, including the cached id, the jump state and
		// the bean name, because the container may reuse this instance for another tag.
		setDisabled("false");
		setDisableDojo(null);
		setAjaxCall(null);
		setTabindex(null);
		setProtectIfPageStatusIs(null);
		setProtectIfPageStatusIsNot(null);
		setSkipValidation(null);
		setSubmitParameter(null);
		setMenuFilterManagerBeanName("menuFilterManager");
		setRenderAsLink(null);
		setSurroundWithTag("li");
		setOnclick(null);
		setDefaultButton(false);
		setIconName(null);
		setCssClass(null);
		id = null;
		jumpTo = null;
		jumpHere = false;

		super.doFinally();
	}
}
