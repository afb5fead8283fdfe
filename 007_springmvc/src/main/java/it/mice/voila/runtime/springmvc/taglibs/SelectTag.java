/*
 * Extends Spring's select tag so the list is disabled according to the page status, a Dojo
 * FilteringSelect decoration is registered with the enclosing form, and the outcome is recorded in
 * a security session bean. writeTagContent stores the writer and applies protection before Spring
 * renders the options. doEndTag uses the stored writer for the script, then passes the field name,
 * its protected state and its displayed bound value to the session bean. doFinally clears the
 * custom attributes.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PageStatus;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.springframework.web.servlet.tags.form.TagWriter;

public class SelectTag extends org.springframework.web.servlet.tags.form.SelectTag {

	private static final long serialVersionUID = 3232323232L;

	/**
	 * Set in writeTagContent and read in doEndTag, which has no writer parameter of its own.
	 */
	private TagWriter tagWriter;

	private String required = "false";
	private String disableDojo = null;
	private String forceEdit = null;

	private String protectIfPageStatusIs = null;
	private String protectIfPageStatusIsNot = null;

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

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	public String getDisableDojo() {
		return disableDojo;
	}

	public void setDisableDojo(String disableDojo) {
		this.disableDojo = disableDojo;
	}

	public String getForceEdit() {
		return forceEdit;
	}

	public void setForceEdit(String forceEdit) {
		this.forceEdit = forceEdit;
	}

	@Override
	protected int writeTagContent(TagWriter tagWriter) throws JspException {
		this.tagWriter = tagWriter;

		PageStatus pageStatus = TagUtils.getPageStatus(getNestedPath());

		if (pageStatus.isReadOnly()) {
			protectField();
		}

		// The else-if means protectIfPageStatusIsNot is checked only when protectIfPageStatusIs is
		// null or does not match, as judged by PageStatus.equals.
		if (protectIfPageStatusIs != null && pageStatus.equals(protectIfPageStatusIs)) {
			protectField();
		} else if (protectIfPageStatusIsNot != null && !pageStatus.equals(protectIfPageStatusIsNot)) {
			protectField();
		}

		return super.writeTagContent(tagWriter);
	}

	private void protectField() throws JspException {
		// Unlike the radio button, protection here only disables the select, and a true forceEdit
		// skips even that.
		if (!evaluateBoolean("forceEdit", getForceEdit())) {
			setDisabled("true");
		}
	}

	@Override
	public int doEndTag() throws JspException {
		super.doEndTag();
		if (!evaluateBoolean("disableDojo", getDisableDojo()) && !TagUtils.isBootstrapTheme()) {
			writeDojoScript(tagWriter);
		}
		// The displayed value is computed with the bound property editor, so the session bean gets
		// the same text the user saw, together with whether the field was read-only or disabled.
		String value = getDisplayString(getBoundValue(), getPropertyEditor());
		TagUtils.getSecuritySessionBean().setReadOnly(getName(), isReadonly() || isDisabled(), value);

		return Tag.EVAL_PAGE;
	}

	private void writeDojoScript(TagWriter tagWriter) throws JspException {
		StringBuffer script = new StringBuffer();
		script.append("Spring.addDecoration(new Spring.ElementDecoration({");
		// Uses resolveId directly, so the script targets the same id Spring wrote on the select
		// element.
		script.append("elementId : '" + resolveId() + "',");
		script.append("widgetType : 'dijit.form.FilteringSelect',");
		script.append("widgetAttrs : {");
		script.append("required : " + evaluateBoolean("required", getRequired()));
		script.append("}}));");

		TagUtils.getCurrentForm(pageContext).addScript(script);
	}

	@Override
	public void doFinally() {
		setDisabled(null);
		setRequired(null);
		setForceEdit(null);
		setDisableDojo(null);
		setProtectIfPageStatusIs(null);
		setProtectIfPageStatusIsNot(null);
		super.doFinally();
	}
}
