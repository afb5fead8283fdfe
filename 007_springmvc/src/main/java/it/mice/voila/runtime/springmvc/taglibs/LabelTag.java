/*
 * Extends Spring's form label tag so that each label gets a default id, a title resolved from a
 * message key, optional display of field errors and a script-driven tooltip. writeTagContent
 * prepares the id and title and, when renderFieldError is set, reads the bind status. It then lets
 * the parent open the label and may add an error span. It keeps the TagWriter so that doEndTag can
 * close the label and then write the tooltip script. htmlTitle carries the title with markup kept
 * from the start phase to the end phase, while the title attribute itself gets HTML stripped.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.web.servlet.support.BindStatus;
import org.springframework.web.servlet.tags.form.TagWriter;
import org.springframework.web.util.JavaScriptUtils;

public class LabelTag extends org.springframework.web.servlet.tags.form.LabelTag {

	private static final String RENDER_FIELD_ERROR_SIDE = "side";

	private static final String RENDER_FIELD_ERROR_TITLE = "title";

	private static final String ERROR_DELIMITER_BR = "<br/>";

	private static final String ERROR_DELIMITER_PIPE = " | ";

	private static final long serialVersionUID = 24212777363059590L;

	private String renderFieldError = null;

	private String errorDelimiter = null;

	private String titleKey = null;

	private TagWriter tagWriter;

	private String htmlTitle = null;

	public String getTitleKey() {
		return this.titleKey;
	}

	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
	}

	public String getRenderFieldError() {
		return renderFieldError;
	}

	public void setRenderFieldError(String renderFieldError) {
		this.renderFieldError = renderFieldError;
	}

	public String getErrorDelimiter() {
		return errorDelimiter;
	}

	public void setErrorDelimiter(String errorDelimiter) {
		this.errorDelimiter = errorDelimiter;
	}

	@Override
	protected int writeTagContent(TagWriter tagWriter) throws JspException {
		// Reset on every use, otherwise doEndTag could write a tooltip left over from the previous
		// label.
		htmlTitle = null;
		if (getId() == null) {
			// For a field path "user.name" the id becomes "label.user.name"; the tooltip scripts
			// select the element by this id.
			this.setId("label." + super.resolveFor());
		}

		if (!StringUtils.isEmpty(this.getTitleKey())) {
			// The current title is the fallback text if the key has no message; the key is then
			// cleared so it is resolved only once.
			this.setTitle(TagUtils.getMessage(this.getRequestContext(), this.getTitleKey(),
			        getTitle()));
			this.setTitleKey(null);
		}

		if (getTitle() != null) {
			// The tooltip keeps the title's HTML markup, but the plain title attribute must not
			// show raw tags.
			htmlTitle = it.mice.voila.runtime.util.StringUtils.stripCrLf(getTitle());
			setTitle(it.mice.voila.runtime.util.StringUtils.stripHtml(getTitle()));
		}

		BindStatus bindStatus = null;
		if (!StringUtils.isEmpty(this.getRenderFieldError())) {
			// The delimiter has to be set before the error messages are joined, and the error
			// title has to be set before the parent writes the attributes.
			this.initErrorDelimiterIfBlank();
			bindStatus = getBindStatus();
			this.initTitleAttributeIfInError(bindStatus);
		}

		int result = super.writeTagContent(tagWriter);

		if (!StringUtils.isEmpty(this.getRenderFieldError())) {
			// bindStatus is non-null here because the same condition set it above; the label is
			// still open, so the span lands inside it.
			this.writeErrorSpanIfInError(tagWriter, bindStatus);
		}

		// Kept for doEndTag, which has no writer parameter.
		this.tagWriter = tagWriter;
		return result;
	}

	private void writeBootstrapTooltip(TagWriter tagWriter, String htmlTitle) throws JspException {
		tagWriter.startTag("script");
		tagWriter.writeAttribute("type", "text/javascript");

		tagWriter.appendValue("$(function() {");
		tagWriter.appendValue("makeTooltip(\"" + JavaScriptUtils.javaScriptEscape(this.getId())
		        + "\", \"" + JavaScriptUtils.javaScriptEscape(htmlTitle) + "\");");
		tagWriter.appendValue("});");

		tagWriter.endTag();
	}

	private void writeStandardTooltip(TagWriter tagWriter, String htmlTitle) throws JspException {
		tagWriter.startTag("script");
		tagWriter.writeAttribute("type", "text/javascript");

		tagWriter.appendValue("$(document).ready(function() {");
		tagWriter.appendValue(
		        "new dijit.Tooltip({connectId: [\"" + JavaScriptUtils.javaScriptEscape(this.getId())
		                + "\"], label: \"" + JavaScriptUtils.javaScriptEscape(htmlTitle)
		                + "\"});");
		// Removes the native title attribute so the browser's own tooltip does not show alongside
		// the dijit one.
		tagWriter.appendValue("$n(\"" + JavaScriptUtils.javaScriptEscape(this.getId())
		        + "\").removeAttr(\"title\");");
		tagWriter.appendValue("});");

		tagWriter.endTag();
	}

	public void writeErrorSpanIfInError(TagWriter tagWriter, BindStatus bindStatus)
	        throws JspException {

		String msg;
		if (bindStatus.isError()) {
			// Only "side" mode writes a span, with the messages joined by the delimiter ("<br/>"
			// by default).
			if (RENDER_FIELD_ERROR_SIDE.equals(this.getRenderFieldError())) {
				msg = bindStatus.getErrorMessagesAsString(this.getErrorDelimiter());

				tagWriter.startTag("span");
				tagWriter.writeAttribute("id", this.resolveFor() + ".errors");
				tagWriter.writeAttribute("class", "fieldError");
				tagWriter.appendValue(msg);
				tagWriter.endTag();
			}
		}

	}

	public void initTitleAttributeIfInError(BindStatus bindStatus) {

		String msg;
		if (bindStatus.isError()) {
			if (RENDER_FIELD_ERROR_TITLE.equals(this.getRenderFieldError())) {
				msg = bindStatus.getErrorMessagesAsString(this.getErrorDelimiter());
				setTitle(msg);
				// A label that had no title gets no tooltip, only the error text in its title
				// attribute.
				if (htmlTitle != null) {
					// the tooltip replaces the title attribute: it shows the errors in place of the title
					htmlTitle = msg;
				}
			}
		}

	}

	public void initErrorDelimiterIfBlank() {
		// An explicit delimiter wins; otherwise title mode uses " | " and every other mode uses
		// "<br/>".
		if (this.getErrorDelimiter() == null) {
			if (RENDER_FIELD_ERROR_TITLE.equals(this.getRenderFieldError())) {
				this.setErrorDelimiter(ERROR_DELIMITER_PIPE);
			} else {
				this.setErrorDelimiter(ERROR_DELIMITER_BR);
			}
		}
	}

	@Override
	public int doEndTag() throws JspException {
		// Closes the label opened in writeTagContent, so the script follows the label instead of
		// sitting inside it.
		this.tagWriter.endTag();
		if (!StringUtils.isEmpty(htmlTitle)) {
			if (TagUtils.isBootstrapTheme())
				writeBootstrapTooltip(this.tagWriter, htmlTitle);
			else
				writeStandardTooltip(this.tagWriter, htmlTitle);
		}
		return EVAL_PAGE;
	}

	@Override
	protected String resolveCssClass() throws JspException {
		if (getBindStatus().isError()
		        && org.springframework.util.StringUtils.hasText(getCssErrorClass())) {
			// With cssClass "field" and cssErrorClass "err" the result is "field err"; trim drops
			// the leading space when cssClass is empty.
			return (ObjectUtils.getDisplayString(evaluate("cssClass", getCssClass())) + " "
		                    + evaluate("cssErrorClass", getCssErrorClass())).trim();
		} else {
			return ObjectUtils.getDisplayString(evaluate("cssClass", getCssClass()));
		}
	}

	@Override
	public void doFinally() {
		super.doFinally();
		// Clears the per-use attributes, including the id, so the next use derives its own default
		// id.
		this.errorDelimiter = null;
		this.renderFieldError = null;
		this.setTitleKey(null);
		this.setTitle(null);
		this.setId(null);
	}
}
