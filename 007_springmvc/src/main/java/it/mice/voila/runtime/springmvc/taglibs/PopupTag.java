/*
 * Renders a popup opener as an anchor, or as an input or button, whose onclick script builds a
 * JavaScript chooseStruct object and calls openPopupDialog with it. The start phase
 * (writeTagContent) checks the page status, then clears the two lists that nested PopupParamTag
 * and PopupReturnTag instances fill through addParamValue and addRetValue while the body runs.
 * doEndTag turns those lists into two strings: the onclick script, and an href-style query of
 * popup.* parameters. The request attribute skipElement carries the skip decision from the start
 * phase to doEndTag, and doFinally resets every attribute so a reused instance starts clean.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PageStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import org.springframework.web.servlet.tags.form.AbstractHtmlElementTag;
import org.springframework.web.servlet.tags.form.TagWriter;

public class PopupTag extends AbstractHtmlElementTag {
	
	/**
	 * Kept because output is written in doEndTag, not in writeTagContent, which is the only method
	 * that receives the writer.
	 */
	private TagWriter tagWriter;
	/**
	 * Holds the PopupParamTag copies registered by nested tags, in body order; retValue holds the
	 * PopupReturnTag copies the same way.
	 */
	private List paramValue = new ArrayList(1); 
	private List retValue = new ArrayList(1); 

	private String url = null;
	private String title = null;
	private String width = null;
	private String height = null;
	/**
	 * "a" renders an anchor; any other value is written as the type attribute of the input or
	 * button.
	 */
	private String popupType = "submit";
	private String preCall = null;
	private String postCall = null;
	private String postFill = null;
	private String value=null;
	private boolean useDomName=false;
	
	private String renderIfPageStatusIs = null;
	private String renderIfPageStatusIsNot = null;
	private String forceEdit = null;
	
	protected int writeTagContent(TagWriter tagWriter) throws JspException {
		
		this.tagWriter = tagWriter;
		// Check page status
		PageStatus pageStatus= TagUtils.getPageStatus(getNestedPath());		
		if (pageStatus != null) {
			// If Read-Only page and not forced, don't render tag
			if (pageStatus.isReadOnly() && ! evaluateBoolean("forceEdit", getForceEdit())) {
				// Returning SKIP_BODY means no nested param or return tag registers, and doEndTag
				// sees this attribute and writes nothing.
				pageContext.getRequest().setAttribute("skipElement", Boolean.TRUE);
				return SKIP_BODY;
			}
			// If status is set, skip TAG if page status is not the one requestd or IS the one disallowed
			String requiredStatus = (String)evaluate("renderIfPageStatusIs", renderIfPageStatusIs);
			String disallowedStatus = (String)evaluate("renderIfPageStatusIsNot", renderIfPageStatusIsNot);
			if ((requiredStatus!=null && ! pageStatus.equals(requiredStatus)) || 
				(disallowedStatus!=null && pageStatus.equals(disallowedStatus))) {
				pageContext.getRequest().setAttribute("skipElement", Boolean.TRUE);
				return SKIP_BODY;
			}
		}
		// Fresh lists are required here because doFinally sets both to null; without this,
		// addParamValue on a reused instance would throw a NullPointerException.
		paramValue = new ArrayList(1);
		retValue = new ArrayList(1);
		return EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {		
		// check if have to skip
		if (pageContext.getRequest().getAttribute("skipElement")!=null) {
			// Removed so the flag does not make a later tag in the same request skip its output.
			pageContext.getRequest().removeAttribute("skipElement");
			return EVAL_PAGE;
		}
			
		HttpServletResponse response = (HttpServletResponse)this.pageContext.getResponse();
		HttpServletRequest request = (HttpServletRequest)this.pageContext.getRequest();

		// On click event
		Iterator i;
		// This JavaScript object literal is extended field by field below and closed by the "};"
		// appended later.
		StringBuffer internalOnClick = new StringBuffer("var chooseStruct = {caller: this, ");
		
		// href
		StringBuffer internalHref = new StringBuffer("popup.title=");
				
		// add title, if present
		setTitle(TagUtils.getMessage(getRequestContext(), evaluate("title", getTitle())));
		// The title is resolved through the message source and placed inside single quotes without
		// escaping.
		internalOnClick.append("title: '").append(getTitle()).append("',");
		internalHref.append(getTitle());
		

		// ampersand of the onclick script: the tag writer escapes the onclick once more when html escaping is on
		String amp = (!getPopupType().equals("a") && isHtmlEscape()) ? "&" : "&amp;";

		// add opened window url, at the moment this url is static
		String querySeparator = "?";
		// A URL that already has a query string gets amp instead of "?", e.g. "find.do?x=1"
		// becomes "find.do?x=1&popup.jscript=true" when amp is "&".
		if (getUrl().indexOf("?")>-1) {
			querySeparator = amp;
		}
		internalOnClick.append("url: '").append(request.getContextPath()).append("/").append(getUrl()).append(querySeparator).append("popup.jscript=true',");
		internalHref.append("&amp;popup.url=").append("/").append(getUrl());
		
		// add parameters from parent field to popup window
		internalOnClick.append("parameter: ");
		// Each variable parameter becomes 'name='+ getFieldValue('id', true), and each constant
		// becomes 'name=value'; they are joined with + '&' +. Only variable parameters go into the
		// href.
		i = getParamValue().iterator();
		String separator = "";
		while (i.hasNext()) {
			PopupParamTag param=(PopupParamTag)i.next();
			if (param.getConstant() == null) {			
				internalOnClick.append(separator).append("'").append(param.getParamName()).append("='+ getFieldValue('").append(param.getPropertyId()).append("', true) ");
				internalHref.append("&amp;popup.i.parm=").append(param.getParamName()).append("&amp;popup.i.parm.").append(param.getParamName()).append("=").append(param.getProperty());
			} else {
				internalOnClick.append(separator).append("'").append(param.getParamName()).append("=").append(param.getConstant()).append("'");
			}
			separator = "+ '" + amp + "' +";
		}
		// With no parameters, '' keeps the following + '...' concatenation valid JavaScript.
		if (getParamValue().isEmpty()) {
			internalOnClick.append("''");
		}
		
		// add return parameter names to popup window
		separator = "";
		// Return parameter names are listed comma-separated, e.g.
		// "popupReturnParameters=code,desc".
		internalOnClick.append(" + '").append(amp).append("popupReturnParameters=");
		i = getRetValue().iterator();
		while (i.hasNext()) {
			PopupReturnTag ret=(PopupReturnTag)i.next();
			internalOnClick.append(separator).append(ret.getParamName());
			separator=",";			
		}
		internalOnClick.append("'");
		
		// add no clear filter variable names to popup window
		separator = "";
		// Only parameters with clearFilter set to false are listed, in both the script and the
		// href.
		internalOnClick.append(" + '").append(amp).append("popupNoClearFilterParameters=");
		internalHref.append("&amp;popupNoClearFilterParameters=");
		i = getParamValue().iterator();
		while (i.hasNext()) {
			PopupParamTag param=(PopupParamTag)i.next();
			if (!param.isClearFilter()) {
				internalOnClick.append(separator).append(param.getParamName());
				internalHref.append(separator).append(param.getParamName());
				separator=",";			
			}
		}
		internalOnClick.append("'");
		
		// add parameters and assigns the values for internal popup
		i = getParamValue().iterator();
		while (i.hasNext()) {
			PopupParamTag parm = (PopupParamTag)i.next();
			// Each parameter also becomes a chooseStruct property. Dots and "[" turn into "_" and
			// "]" is dropped, so "x.y[0]" yields the key x_y_0, read from field id "x.y0".
			internalOnClick.append(", ").
							append(parm.getParamName().replaceAll("\\.","\\_").replaceAll("\\[","\\_").replaceAll("\\]","")).
							append(": getFieldValue('").append(parm.getPropertyId()).append("', true)");
		}
		
		i = getRetValue().iterator();
		while (i.hasNext()) {
			PopupReturnTag ret=(PopupReturnTag)i.next();
			internalHref.append("&amp;popup.o.parm=").append(ret.getParamName()).append("&amp;popup.o.parm.").append(ret.getParamName()).append("=").append(ret.getProperty());
		}
		
		// on click
		internalOnClick.append("};");
		// The opening "if (" brace added here is closed by the matching getPreCall check after the
		// callback; the postCall brace is balanced the same way inside the callback.
		if (getPreCall()!=null)
			internalOnClick.append("if (").append(getPreCall()).append("(chooseStruct)) {");
		internalOnClick.append("openPopupDialog(chooseStruct, ").append("'").append(getWidth()).append("', '").
						append(getHeight()).append("'").append(", function (chooseStruct) {");
		if (getPostCall()!=null)
			internalOnClick.append("if (").append(getPostCall()).append("(chooseStruct)) {");
		// The callback copies each returned value from chooseStruct into the field named by the
		// return tag's property without brackets.
		internalOnClick.append("if (chooseStruct != undefined) {");
		i = getRetValue().iterator();
		while (i.hasNext()) {
			PopupReturnTag ret=(PopupReturnTag)i.next();
			internalOnClick.append("setFieldValue('").append(ret.getPropertyId()).append("', chooseStruct.").append(ret.getParamName()).append(");");
		}
		
		internalOnClick.append("}");
		if (getPostFill()!=null)
			internalOnClick.append(getPostFill()).append("(chooseStruct);");
		if (getPostCall()!=null)
			internalOnClick.append("}");
		// Focus goes back to the calling element; any error from that call is swallowed.
		internalOnClick.append("try {currentPopupDialogArg.caller.focus();} catch(err){} });");
		
		if (getPreCall()!=null)
			internalOnClick.append("}");
		
		// Stops the click from bubbling and from running its default action, so the control does
		// not submit the form itself.
		internalOnClick.append(";event.cancelBubble=true;event.returnValue=false;return false;");
	
		StringBuffer results = new StringBuffer();
		
		// build an appropriate styleclass if default is in use
		if (this.getCssClass() != null && !this.getCssClass().equals("popup")) {
			this.setCssClass(getCssClass());
		} else {	
			this.setCssClass("popup");
		}
		
		// resolve the label through the message source
		String label = TagUtils.getMessage(getRequestContext(), evaluate("value",getValue()));
		// An unresolved label is rendered as empty text.
		if (label == null)
			label = "";
		
		//prepare fieldtag
		
		if (this.getPopupType().equals("a")) {
			// The anchor is assembled as a raw string and written with safeWrite, bypassing
			// tagWriter; any user onclick runs before the generated script.
			results.append("<a ");
			results. append(" href=\"").append(request.getContextPath()).
			append("?jfmn=popupOn&amp;")
			.append(response.encodeURL(internalHref.toString())).append("\" ");
			results.append(" onclick=\"");
			results.append(this.getOnclick()+ ";" + internalOnClick);
			results.append("\"");
			// Cleared so the user onclick, already merged into the anchor, is not reused later.
			this.setOnclick(null);
			results.append(">").append(label).append("</a>");
			TagUtils.safeWrite(pageContext, results.toString());
			
		} else {
			// Under the bootstrap theme a button with fixed btn classes and an ellipsis icon
			// replaces the plain input.
			if (TagUtils.isBootstrapTheme()) {
				tagWriter.startTag("button");	
				this.setCssClass("btn btn-primary btn-popup");			
			} else
				tagWriter.startTag("input");
			tagWriter.writeAttribute("type", this.getPopupType());
			// The name carries the popupOn marker plus the encoded href query, so the popup data
			// also reaches the server when the button is submitted.
			tagWriter.writeAttribute("name", "button.submit.popupOn?"+ response.encodeURL(internalHref.toString()));
			tagWriter.writeAttribute("value", label);
		
			this.setOnclick(TagUtils.safeAppend(getOnclick(), ";" + internalOnClick));
			
			// A default ";" is set only when no onkeypress was given.
			if(getOnkeypress() == null)
				this.setOnkeypress(";");
				
			writeDefaultAttributes(tagWriter);
			if (TagUtils.isBootstrapTheme()) {
				tagWriter.startTag("i");
				tagWriter.writeAttribute("class", "fa fa-ellipsis-h");
				tagWriter.endTag(true);
			}
			// Closes the button or input opened above, after the optional icon.
			tagWriter.endTag();
		}
		
		return EVAL_PAGE;
		
	}

	/**
	 * Width and height both default to "90%" and are passed to openPopupDialog as quoted strings.
	 */
	public String getHeight() {
		if (height == null)
			return "90%";		
		return height;
	}

	public List getParamValue() {
		return paramValue;
	}

	public List getRetValue() {
		return retValue;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getWidth() {
		if (width == null)
			return "90%";
		return width;
	}

	public void setHeight(String height) {
		this.height = height;
	}
	
	

	public String getForceEdit() {
		return forceEdit;
	}

	public void setForceEdit(String forceEdit) {
		this.forceEdit = forceEdit;
	}

	public void setParamValue(List paramValue) {
		this.paramValue = paramValue;
	}

	/**
	 * Called by nested PopupParamTag.doEndTag; it relies on writeTagContent having recreated the
	 * list first.
	 */
	public void addParamValue(Object paramValue) {
		this.paramValue.add(paramValue);
	}
	
	public void setRetValue(List retValue) {
		this.retValue = retValue;
	}

	public void addRetValue(Object retValue) {
		this.retValue.add(retValue);
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getPopupType() {
		return popupType;
	}

	public void setPopupType(String popupType) {
		this.popupType = popupType;
	}

	public String getPreCall() {
		return preCall;
	}

	public void setPreCall(String preCall) {
		this.preCall = preCall;
	}

	public String getPostCall() {
		return postCall;
	}

	public void setPostCall(String postCall) {
		this.postCall = postCall;
	}

	public String getPostFill() {
		return postFill;
	}

	public void setPostFill(String postFill) {
		this.postFill = postFill;
	}

	public boolean isUseDomName() {
		return useDomName;
	}

	public void setUseDomName(boolean useDomName) {
		this.useDomName = useDomName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getRenderIfPageStatusIs() {
		return renderIfPageStatusIs;
	}

	public void setRenderIfPageStatusIs(String renderIfPageStatusIs) {
		this.renderIfPageStatusIs = renderIfPageStatusIs;
	}

	public String getRenderIfPageStatusIsNot() {
		return renderIfPageStatusIsNot;
	}

	public void setRenderIfPageStatusIsNot(String renderIfPageStatusIsNot) {
		this.renderIfPageStatusIsNot = renderIfPageStatusIsNot;
	}

	/**
	 * Restores every attribute to its default and nulls both lists, so that writeTagContent must
	 * run again before the next registration.
	 */
	public void doFinally() {
		super.doFinally();
		paramValue = null; 
		retValue = null; 

		url = null;
		title = null;
		width = null;
		height = null;
		popupType = "submit";
		preCall = null;
		postCall = null;
		postFill = null;
		value=null;
		renderIfPageStatusIs = null;
		renderIfPageStatusIsNot = null;
		useDomName=false;
		forceEdit = null;
		value=null;
		setCssClass(null);
		setOnclick(null);
	}

}
