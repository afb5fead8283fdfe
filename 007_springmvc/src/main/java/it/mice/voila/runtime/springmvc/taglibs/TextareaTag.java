/*
 * Renders a form textarea whose editability and client-side editor behaviour depend on the page
 * status and the tag attributes. writeTagContent first decides whether to protect the field: a
 * read-only page, or a matching or non-matching protect status, can each cause this. Only then
 * does it adjust CSS classes and editor hooks, because those read the read-only flag. It writes
 * the textarea and keeps the TagWriter in a field, and doEndTag reuses that writer for the
 * trailing markup and scripts. doFinally resets the attributes so that a pooled tag instance
 * starts from defaults.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PageStatus;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.tags.form.TagWriter;

/**
 * Specific Voila implementation of the {@link org.springframework.web.servlet.tags.form.TextareaTag} JSP tag.
 * <p>You can choose to have a WYSIWYG html editor.</p>
 */
public class TextareaTag extends org.springframework.web.servlet.tags.form.TextareaTag {

	/**
	 * Name of the attribute written on the textarea with the maxLength value; it is left out when
	 * maxLength is null.
	 */
	public static final String MAXLENGTH_ATTRIBUTE = "maxLength";

	private static final long serialVersionUID = 3232323232L;

	/**
	 * Writer received in writeTagContent and reused by doEndTag and writeLeftCharsPart, so those
	 * only work after writeTagContent has run for the same tag use.
	 */
	private TagWriter tagWriter;
	private String required = "false";
	private String disableDojo = null;
	private String forceEdit = null;
	private String protectIfPageStatusIs = null;
	private String protectIfPageStatusIsNot = null;
	private boolean fitContent = false;
	private boolean leftCharsIndicator = false;
	private Integer maxLength = null;
	/**
	 * "true" adds an editor CSS class. "onStartup" activates the editor by script. Values starting
	 * with "onDoubleClickSwitch" or "onButtonSwitch" activate it on double click or by a button,
	 * and a "Small" suffix selects the small edit mode.
	 */
	private String useWysiwyg = "false";
	private String useCodeMirror = "false";

	public Integer getMaxLength() {
		return maxLength;
	}

	/**
	 * Feeds writeOptionalAttribute, which writes nothing for a null value.
	 */
	public String getMaxLengthAsString() {
		if (getMaxLength() != null) {
			return getMaxLength().toString();
		}
		return null;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public boolean isLeftCharsIndicator() {
		return leftCharsIndicator;
	}

	public void setLeftCharsIndicator(boolean leftCharsIndicator) {
		this.leftCharsIndicator = leftCharsIndicator;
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

	public boolean isFitContent() {
		return fitContent;
	}

	public void setFitContent(boolean fitContent) {
		this.fitContent = fitContent;
	}

	public String getUseWysiwyg() {
		return useWysiwyg;
	}

	public void setUseWysiwyg(String useWysiwyg) {
		this.useWysiwyg = useWysiwyg;
	}

	public String getUseCodeMirror() {
		return useCodeMirror;
	}

	public void setUseCodeMirror(String useCodeMirror) {
		this.useCodeMirror = useCodeMirror;
	}

	@Override
	protected int writeTagContent(TagWriter tagWriter) throws JspException {
		this.tagWriter = tagWriter;

		// retrieving the pagestatus
		PageStatus pageStatus = TagUtils.getPageStatus(getNestedPath());

		// Any of the three checks can protect the field, and nothing in this method clears the
		// read-only flag once it is set.
		if (pageStatus.isReadOnly()) {
			protectField();
		}

		// The IsNot check is consulted only when protectIfPageStatusIs is null or does not match.
		// So with only protectIfPageStatusIsNot set, the field is protected whenever the status
		// differs from it.
		if ((protectIfPageStatusIs != null) && pageStatus.equals(protectIfPageStatusIs)) { // protecting field if we are in protection status
			protectField();
		} else if ((protectIfPageStatusIsNot != null) && !pageStatus.equals(protectIfPageStatusIsNot)) { // protecting field if we are not in desired status
			protectField();
		}

		// Must come after the protection checks, because both editor hooks and getEditorMode read
		// isReadonly: a protected field gets the read-only CSS class and the "read" mode.
		checkMceSupport();
		checkCodeMirrorSupport();

		tagWriter.startTag("textarea");

		writeDefaultAttributes(tagWriter);
		writeOptionalAttribute(tagWriter, "rows", getRows());
		writeOptionalAttribute(tagWriter, "cols", getCols());
		writeOptionalAttribute(tagWriter, "onselect", getOnselect());
		writeOptionalAttribute(tagWriter, MAXLENGTH_ATTRIBUTE, getMaxLengthAsString());

		// The bound value goes through the property editor and then processFieldValue before it
		// becomes the element body.
		String value = getDisplayString(getBoundValue(), getPropertyEditor());
		tagWriter.appendValue(processFieldValue(getName(), value, "textarea"));
		tagWriter.endTag();

		// register element as "already outputted" in readOnly mode
		TagUtils.getSecuritySessionBean().setReadOnly(getName(), isReadonly(), value);

		return SKIP_BODY;
	}

	/**
	 * Only adds CSS classes and a double-click handler here; the onStartup and onButtonSwitch
	 * activations are written later by doEndTag.
	 */
	private void checkMceSupport() throws JspException {
		if ("true".equals(getUseWysiwyg())) {
			if (isReadonly()) {
				setCssClass(StringUtils.defaultString(getCssClass()) + " " + "mceReadonly");
			} else {
				setCssClass(StringUtils.defaultString(getCssClass()) + " " + "mceEditor");
			}
		}
		if ("onStartup".equals(getUseWysiwyg())) {
			if (isReadonly()) {
				setCssClass(StringUtils.defaultString(getCssClass()) + " " + "mceReadonly");
			}
		}
		String editorMode = getEditorMode();

		// a double click on the textarea activates the editor in the current editor mode
		if (getUseWysiwyg().startsWith("onDoubleClickSwitch")) {
			String dblClick = "activateMce('" + this.resolveId() + "', '" + editorMode + "', undefined)";
			setOndblclick(dblClick);
		}
	}

	private void checkCodeMirrorSupport() throws JspException {
		if ("true".equals(getUseCodeMirror())) {
			// Setting disableDojo makes doEndTag skip writeDojoScript, so this widget gets the
			// CodeMirror hook instead of the Dojo decoration.
			this.setDisableDojo("true");// disabling the dojo script for this widget
			StringBuffer script = new StringBuffer();
			script.append("addCodeMirrorFor('" + this.resolveId() + "');");
			TagUtils.getCurrentForm(pageContext).addScript(script);
		}
	}

	/**
	 * Examples: a read-only field gives "read" whatever the mode, "onButtonSwitchSmall" gives
	 * "editSmall", and "onDoubleClickSwitch" gives "edit".
	 */
	private String getEditorMode() throws JspException {
		return isReadonly() ? "read" : getUseWysiwyg().endsWith("Small") ? "editSmall" : "edit";
	}

	private void protectField() throws JspException {
		// When forceEdit evaluates to true, nothing is changed, so forceEdit overrides the
		// read-only page status and both protect attributes.
		if (!evaluateBoolean("forceEdit", getForceEdit())) { // protecting field unless forceEdit is true
			// readonly
			this.setReadonly("true");

			// disabling tab indexing
			this.setTabindex("-1");

			// adding a "protected" css class
			if ((this.getCssClass() == null) || (this.getCssClass().indexOf("protected") == -1)) {
				this.setCssClass(StringUtils.defaultString(this.getCssClass()) + " protected");
			}
		}
	}

	@Override
	public int doEndTag() throws JspException {
		// Everything below is written after the textarea, using the writer stored by
		// writeTagContent.
		super.doEndTag();

		if (isLeftCharsIndicator()) {
			this.writeLeftCharsPart();
		}

		// The Dojo decoration is skipped when disableDojo is true, which CodeMirror support also
		// sets, or when the bootstrap theme is active.
		if (!evaluateBoolean("disableDojo", getDisableDojo()) && !TagUtils.isBootstrapTheme()) {
			writeDojoScript(tagWriter);
		}

		if (getUseWysiwyg().startsWith("onButtonSwitch")) {
			String editorMode = getEditorMode();
			tagWriter.startTag("button");
			tagWriter.writeAttribute("onclick", "return activateMce('" + this.resolveId() + "', '" + editorMode + "', this);");
			tagWriter.appendValue("Editor");
			tagWriter.endTag();
		}

		if (getUseWysiwyg().equals("onStartup")) {
			tagWriter.startTag("script");
			tagWriter.appendValue("activateMce('" + this.resolveId() + "', '" + getEditorMode() + "', undefined);");
			tagWriter.endTag();
		}

		return EVAL_PAGE;
	}

	private void writeLeftCharsPart() throws JspException {
		tagWriter.startTag("div");
		tagWriter.writeAttribute("class", "leftChars");

		tagWriter.appendValue("caratteri rimanenti: ");

		tagWriter.startTag("span");
		// The span id is the textarea id plus "_leftChars", so the span can be located from the
		// textarea id.
		tagWriter.writeAttribute("id", this.resolveId() + "_leftChars");
		tagWriter.endTag();

		tagWriter.endTag();
	}

	/**
	 * Builds a Spring.addDecoration call and registers it on the current form rather than writing
	 * it through the tag writer; fitContent picks which of the two widget types is used.
	 */
	private void writeDojoScript(TagWriter tagWriter) throws JspException {
		StringBuffer script = new StringBuffer();
		script.append("Spring.addDecoration(new Spring.ElementDecoration({");
		script.append("elementId : '" + resolveId() + "',");
		if (isFitContent()) {
			script.append("widgetType : 'voila.form.ValidationTextarea',");
		} else {
			script.append("widgetType : 'voila.form.ValidationSimpleTextarea',");
		}
		script.append("widgetAttrs : {");
		script.append("required : " + evaluateBoolean("required", getRequired()));
		// The Java literals emit \\s inside a double-quoted script string, which the script reads
		// as the pattern (.|\s)*: it matches any text, line breaks included.
		script.append(",regExp : \"(.|" + "\\" + "\\s)*\"");

		if (getMaxLength() != null) {
			script.append(",maxLength : " + getMaxLength());
		}
		script.append("}}));");
		TagUtils.getCurrentForm(pageContext).addScript(script);
	}

	@Override
	public void doFinally() {
		// Resets the values a tag use may have changed, including readonly, tabindex and cssClass
		// set by protectField and checkMceSupport, so the next use of the instance does not
		// inherit them.
		super.setReadonly("false");
		this.setRequired("false");
		super.setTabindex(null);
		super.setCssClass(null);
		super.setDisabled(null);
		this.setFitContent(false);
		this.setRequired(null);
		this.setForceEdit(null);
		this.setDisableDojo(null);
		this.setProtectIfPageStatusIs(null);
		this.setProtectIfPageStatusIsNot(null);
		this.setMaxLength(null);
		this.setLeftCharsIndicator(false);
		this.setUseWysiwyg("false");
		super.doFinally();
	}
}
