/*
 * Extends Spring's radio button tag so the field can be rendered protected, and so a Dojo
 * RadioButton decoration script is registered with the enclosing form. Protection makes the field
 * read-only and disabled, takes it out of the tab order and adds a "protected" CSS class; it is
 * decided by the page status. writeTagContent stores the writer, applies protection and then lets
 * Spring render the input. doEndTag later reuses that stored writer to add the script. doFinally
 * resets every custom attribute so a reused tag instance starts from defaults.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PageStatus;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.tags.form.TagWriter;

public class RadioButtonTag extends org.springframework.web.servlet.tags.form.RadioButtonTag {

	private static final long serialVersionUID = 3232323232L;

	/**
	 * Captured in writeTagContent because doEndTag receives no writer, so doEndTag depends on
	 * writeTagContent having run first.
	 */
	private TagWriter tagWriter;

	private String required = "false";
	private String disableDojo = null;
	private String forceEdit = null;

	private String protectIfPageStatusIs = null;
	private String protectIfPageStatusIsNot = null;

	/**
	 * When set, this value is evaluated as an expression and overrides the name Spring would
	 * derive from the path.
	 */
	private String name = null;

	@Override
	public String getName() {
		try {
			if (name == null) {
				return super.getName();
			}
			return (String) evaluate("name", name);
		} catch (JspException e) {
			// This override declares no checked exception, so a JspException from evaluation is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public void setName(String name) {
		this.name = name;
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

		// Runs even when the page is read-only. Applying protection twice is harmless because the
		// settings are identical and the CSS check below avoids a second "protected".
		// protectIfPageStatusIsNot is consulted only when protectIfPageStatusIs is null or does
		// not match.
		if (protectIfPageStatusIs != null && pageStatus.equals(protectIfPageStatusIs)) {
			protectField();
		} else if (protectIfPageStatusIsNot != null && !pageStatus.equals(protectIfPageStatusIsNot)) {
			protectField();
		}

		return super.writeTagContent(tagWriter);
	}

	private void protectField() throws JspException {
		// A true forceEdit cancels all protection, including the read-only page case.
		if (!evaluateBoolean("forceEdit", getForceEdit())) {
			setReadonly("true");
			setDisabled("true");
			setTabindex("-1");

			// Appends only when absent. For example, a null class becomes " protected" and "radio"
			// becomes "radio protected". Any class merely containing the substring counts as
			// present.
			if (getCssClass() == null || getCssClass().indexOf("protected") == -1) {
				setCssClass(StringUtils.defaultString(getCssClass()) + " protected");
			}
		}
	}

	@Override
	public int doEndTag() throws JspException {
		super.doEndTag();
		if (!evaluateBoolean("disableDojo", getDisableDojo()) && !TagUtils.isBootstrapTheme()) {
			writeDojoScript(tagWriter);
		}
		return Tag.EVAL_PAGE;
	}

	private void writeDojoScript(TagWriter tagWriter) throws JspException {
		StringBuffer script = new StringBuffer();
		script.append("Spring.addDecoration(new Spring.ElementDecoration({");
		// Relies on resolveId having stored the resolved id, since getId only returns the stored
		// attribute.
		script.append("elementId : '" + getId() + "',");
		script.append("widgetType : 'dijit.form.RadioButton',");
		script.append("widgetAttrs : {");
		script.append("required : " + evaluateBoolean("required", getRequired()));
		script.append("}}));");

		TagUtils.getCurrentForm(pageContext).addScript(script);
	}

	@Override
	protected String resolveId() throws JspException {
		String result = super.resolveId();
		setId(result);
		return result;
	}

	/**
	 * Restores required to its "false" default and clears the rest, including the name override.
	 */
	@Override
	public void doFinally() {
		setReadonly("false");
		setRequired("false");
		setTabindex(null);
		setCssClass(null);
		setDisabled(null);
		setForceEdit(null);
		setDisableDojo(null);
		setProtectIfPageStatusIs(null);
		setProtectIfPageStatusIsNot(null);
		setId(null);
		setName(null);
		super.doFinally();
	}
}
