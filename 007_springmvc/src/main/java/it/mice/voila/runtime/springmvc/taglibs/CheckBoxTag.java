package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PageStatus;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.tags.form.CheckboxTag;
import org.springframework.web.servlet.tags.form.TagWriter;

/**
 * It renders a checkbox input to protect the data.
 * The main effect is {@link #protectField()}
 * 
 * 
 */
public class CheckBoxTag extends CheckboxTag {

	private static final long serialVersionUID = 3232323232L;
	private TagWriter tagWriter;
	private String required="false";
	private String disableDojo = null;
	private String forceEdit = null;
	private String protectIfPageStatusIs = null;
	private String protectIfPageStatusIsNot = null;

	/**
	 * Protegge il campo nel caso di pageStatus corrisponda con il valore.
	 * Il campo lo <b>rendiamo disabilitato</b> con classe 'protected'
	 * @return 
	 */
	public String getProtectIfPageStatusIs() {
		return protectIfPageStatusIs;
	}

	/**
	 * Protegge il campo nel caso di pageStatus corrisponda con il valore.
	 * Il campo lo <b>rendiamo disabilitato</b> con classe 'protected'<br>
	 * 
	 * @param protectIfPageStatusIs 
	 */
	public void setProtectIfPageStatusIs(String protectIfPageStatusIs) {
		this.protectIfPageStatusIs = protectIfPageStatusIs;
	}

	/**
	 * Protegge il campo nel caso di pageStatus <b>NON</b> corrisponda con il valore.
	 * 
	 * Il campo lo <b>rendiamo disabilitato</b> con classe 'protected'<br><br>
	 * <b>ATTENZIONE:</b> funziona <em>solo e soltanto il valore e' diverso da null</em>
	 * 
	 * @return
	 */
	public String getProtectIfPageStatusIsNot() {
		return protectIfPageStatusIsNot;
	}

	/**
	 * Protegge il campo nel caso di pageStatus <b>NON</b> corrisponda con il valore.
	 * 
	 * Il campo lo <b>rendiamo disabilitato</b> con classe 'protected'<br><br>
	 * <b>ATTENZIONE:</b> funziona <em>solo e soltanto il valore e' diverso da null</em>
	 * 
	 * @param protectIfPageStatusIsNot 
	 */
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
	/**
	 * Impostare questa property con true ci permetterà di 
	 * non utilizzare il javascript
	 * @param disableDojo
	 */
	public void setDisableDojo(String disableDojo) {
		this.disableDojo = disableDojo;
	}

	/**
	 * Force the rendering of this tag as editable, even if pageStatus is
	 * read only.
	 * 
	 * <pre>
	 * How it is used :
	 * 
	 * * &lt;fieldsetRow&gt;
	 * (...)
	 *    &lt;form:checkbox path="maybeDisabled" id="chkboxMaybeDisabled" cssErrorClass="error" cellErrorCss="cellError" /&gt;
	 *
	 *   &lt;form:checkbox path="stillAnotherItem" forceEdit="true" 
	 *          protectIfPageStatusIsNot="some_value" id="chkbox2" cssErrorClass="error" cellErrorCss="cellError" /&gt;
	 * &lt;/fieldsetRow&gt;
	 * </pre> 
	 * <br>
	 * and in example the property <i>stillAnotherItem</i> will 
	 * not be protected even if the pageStatus is read only
	 * @return
	 */
	public String getForceEdit() {
		return forceEdit;
	}
	/**
	 * set the value for "forceEdit" attribute. See #getForceEdit()
	 * @param forceEdit
	 */
	public void setForceEdit(String forceEdit) {
		this.forceEdit = forceEdit;
	}
	/**
	 * @throws JspException 
	 * 
	 */
	@Override
	protected int writeTagContent(TagWriter tagWriter) throws JspException {
		this.tagWriter = tagWriter;

		PageStatus pageStatus = TagUtils.getPageStatus(getNestedPath());

		// A read-only page status always protects the checkbox. The explicit protectIfPageStatusIs
		// and protectIfPageStatusIsNot checks can only add protection, never remove it.
		if (pageStatus.isReadOnly())
			this.protectField();

		if (protectIfPageStatusIs!=null && pageStatus.equals(protectIfPageStatusIs)) {
			this.protectField();
		} else if (protectIfPageStatusIsNot!=null && !pageStatus.equals(protectIfPageStatusIsNot)) {
			this.protectField();
		} 						

		return super.writeTagContent(tagWriter);
	}

	/**
	 * Makes the checkbox read only and disabled.
	 * This method do nothing if forceEdit = true
	 * @throws JspException 
	 * 
	 */
	private void protectField() throws JspException {
		// forceEdit overrides every protection reason, including a read-only page status.
		if (!evaluateBoolean("forceEdit", getForceEdit())) {
			this.setReadonly("true");
			this.setDisabled("true");
			this.setTabindex("-1");
			// The 'protected' class is added at most once. A null class becomes " protected", with
			// a leading space.
			if (getCssClass() == null || getCssClass().indexOf("protected") == -1)
				this.setCssClass(StringUtils.defaultString(getCssClass()) + " protected");
		}
	}


	@Override
	public int doEndTag() throws JspException {
		// The return value of the parent doEndTag is ignored, so the rest of the page is always
		// evaluated.
		super.doEndTag();

		// The dojo decoration is skipped when disableDojo is true or when the Bootstrap theme is
		// active.
		if (!evaluateBoolean("disableDojo", getDisableDojo()) && !TagUtils.isBootstrapTheme()) {
			writeDojoScript(tagWriter);
		}
		return EVAL_PAGE;
	}


	/**
	 * Scrive il code del javascript di dojo
	 * <pre>
	 * Spring.addDecoration(new Spring.ElementDecoration({
	 *   elementId : 'ts',
	 *   widgetType : 'dijit.form.CheckBox',
	 *   widgetAttrs : {
	 *    required : false
	 *   }
	 * }));	
	 * </pre>
	 */
	private void writeDojoScript(TagWriter tagWriter) throws JspException {
		StringBuffer script = new StringBuffer();
		script.append("Spring.addDecoration(new Spring.ElementDecoration({");
		// Relies on resolveId having stored the resolved id, so the script targets the rendered
		// element.
		script.append("elementId : '" + getId() + "',");
		script.append("widgetType : 'dijit.form.CheckBox',");
		script.append("widgetAttrs : {");
		script.append("required : " + evaluateBoolean("required", getRequired()));
		script.append("}}));");
		// The script is queued on the current form, whose doEndTag writes all queued scripts in a
		// single script block. Outside a form there is nowhere to queue it.
		TagUtils.getCurrentForm(pageContext).addScript(script);
	}

	@Override
	protected String resolveId() throws JspException {
		String result = super.resolveId();
		// Stored so that writeDojoScript in doEndTag can read the same id through getId().
		setId(result);
		return result;
	}

	@Override
	public void doFinally() {
        this.setReadonly("false");
        this.setRequired("false");
        this.setTabindex(null);
        this.setCssClass(null);
        this.setDisabled(null);
        this.setForceEdit(null);
        this.setDisableDojo(null);
        this.setProtectIfPageStatusIs(null);
        this.setProtectIfPageStatusIsNot(null);
        // Clearing the id forces a fresh id the next time this pooled handler is used.
        this.setId(null);
        super.doFinally();
	}
}
