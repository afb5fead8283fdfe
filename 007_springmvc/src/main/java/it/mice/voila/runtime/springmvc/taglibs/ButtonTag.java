package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PageStatus;
import it.mice.voila.runtime.web.menu.MenuFilterManager;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.tags.form.TagWriter;
import org.springframework.web.util.HtmlUtils;

/**
 * This class is responsible to handle the button tag.
 * 
 * <p>
 * Il button avra anche l'attributo id nel nostro caso per gestire l'id del 
 * bottone in maniera piu' libera sia con forza o no.
 */
public class ButtonTag extends org.springframework.web.servlet.tags.form.ButtonTag {

	private static final long serialVersionUID = 3232323232L;
	private String value = null;     
	private String id = null;
	private String protectIfPageStatusIs = null;
	private String protectIfPageStatusIsNot = null;
	private String skipValidation = null;
	private String submitParameter = null;

	private String menuFilterManagerBeanName = "menuFilterManager";
	private String surroundWithTag = "";

	private boolean jumpHere=false;

	private String alt=null;

	private String type = null;

	private TagWriter tagWriter;
    	
	/**
	 * Accepted values: 'hide' omits the button, 'leave' skips the authorization check entirely,
	 * and any other value renders the button disabled when access is denied.
	 */
	private String ifNotAuthorized = "hide";

	/**
	 * Il tipo di rendering: se link viene visualizzato come un link, altrimenti come bottone-submit 
	 * @return
	 */
	public String getType() {
		return type != null ? type : super.getType();
	}
	/**
	 * Se il type=link viene renderizzato come link altrimenti come input.
	 * <br>
	 * <div><b>NOTA BENE :</b> quando il button viene renderizzato come un link l'azione che viene occultata da URL e' conservata all'interno dell'attributo NAME.
	 * </div>
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}
	public void setAlt(String alt) {
		this.alt = alt;
	}
	/**
	 * @return
	 */
	protected String getAlt() {
		return alt;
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

	/**
	 * valori separati da 'e-commerciale'
	 * <p>
	 * &lt;...&gt;aa&amp;bb&lt;&#47;...&gt;
	 * @return Valore opzionale 
	 */
	public String getSubmitParameter() {
		return submitParameter;
	}

	/**
	 * <p>Valore opzionali (valori separati dall' 'e-commerciale')</p>
	 * <p>
	 * &lt;...&gt;aa&amp;bb&lt;&#47;...&gt;
	 * 
	 * @param submitParameter
	 */
	public void setSubmitParameter(String submitParameter) {
		this.submitParameter = submitParameter;
	}

    /**
     * Il nome del bean che deve gestire il Security della VoilaWeb
     * @return
     */
    public String getMenuFilterManagerBeanName() {
        return menuFilterManagerBeanName;
    }

    /**
     * Il parametro e' opzionale. Viene specificato per permettere di usare piu' menu all'interno dell'applicazione web.
     * Corrisponde al bean che implementa l'interfaccia {@link MenuFilterManager}
     * di default e' il 'menuFilterManager'
     * @param menuFilterManagerBeanName
     */
    public void setMenuFilterManagerBeanName(String menuFilterManagerBeanName) {
        this.menuFilterManagerBeanName = menuFilterManagerBeanName;
    }
    
    /**
     * Property determining whether validation should be skipped of the form is submitted.
	 *
	 *<p>If not set, the default
	 *value shall be 'false', except when type='link', where default 'true'.</p>
	 * 
	 * @return
	 */
	public String getSkipValidation() {
		return skipValidation;
	}

	/**
	 * Property determining whether validation should be skipped of the form is submitted.
	 *
	 *<p>If not set, the default
	 *value shall be 'false', except when type='link', where default 'true'</p>.
	 * 
	 * @param skipValidation
	 */
	public void setSkipValidation(String skipValidation) {
		this.skipValidation = skipValidation;		
	}

	/**
	 * Validation is skipped if skipValidation is set to true </br>
	 * or renderAsLink is true and skipValidation is null (in this case default is 
	 * skip validation)
	 * 
	 * @return true if skipValidation is set to true 
	 */
	private boolean isSkipValidation()  throws JspException{
		// When skipValidation is unset, the default depends on the rendering: link buttons skip
		// validation and submit buttons do not.
		if (getSkipValidation() == null) {
			return isRenderAsLink();
		} else {		
			return evaluateBoolean("skipValidation", getSkipValidation());
		}
	}

	/**
	 * 
	 * @return true if link
	 * @throws JspException
	 */
	private boolean isRenderAsLink() throws JspException{
		return "link".equals(getType());
	}

	/**
	 * Il bottone lo circondiamo con un SPAN o DIV. In questo modo maneggiare lo stile e' piu' facile.
	 * 
 	 * Il valore di surroundWithTag DEVE essere un tag HTML valido! (es. "div"/"span")
	 * <br>
	 * 
   	 * Su qualsiasi ambiente devo solamente cercare la classe 'buttonLink' e 'buttonSubmit'.<br>
	 * Inoltre i button in caso di bottoni classici avranno tutti classe 'button'
	 * 
	 * @return tag
	 */
	public String getSurroundWithTag() {
		return surroundWithTag;
	}

	/**
	 * Il bottone lo circondiamo con un SPAN o DIV. In questo modo maneggiare lo stile e' piu' facile.
	 * 
	 * Il valore di surroundWithTag DEVE essere un tag HTML valido! (es. "div"/"span")
	 * <br>
	 * 
   	 * Su qualsiasi ambiente devo solamente cercare la classe 'buttonLink' e 'buttonSubmit'.<br>
	 * Inoltre i button in caso di bottoni classici avranno tutti classe 'button'
	 * 
	 * @param String span / div
	 */
	public void setSurroundWithTag(String surroundWithTag) {
		this.surroundWithTag = surroundWithTag;
	}

	/**
	 * Non permette di premere il tasto nel caso di pageStatus corrisponda con il valore.
	 * Il bottone lo <b>rendiamo disabilitato</b>
	 * @return 
	 */
	public String getProtectIfPageStatusIs() {
		return protectIfPageStatusIs;
	}

	/**
	 * Non permette di premere il tasto nel caso di pageStatus corrisponda con il valore.
	 * Il bottone lo <b>rendiamo disabilitato</b><br>
	 * 
	 * @param protectIfPageStatusIs 
	 */
	public void setProtectIfPageStatusIs(String protectIfPageStatusIs) {
		this.protectIfPageStatusIs = protectIfPageStatusIs;
	}

	/**
	 * Non permette di premere il tasto nel caso di pageStatus <b>NON</b> corrisponda con il valore.
	 * 
	 * Il bottone lo <b>rendiamo disabilitato</b><br><br>
	 * <b>ATTENZIONE:</b> funziona <em>solo e soltanto il valore e' diverso da null</em>
	 * 
	 * @return
	 */
	public String getProtectIfPageStatusIsNot() {
		return protectIfPageStatusIsNot;
	}

	/**
	 * Non permette di premere il tasto nel caso di pageStatus <b>NON</b> corrisponda con il valore.
	 * 
	 * Il bottone lo <b>rendiamo disabilitato</b><br><br>
	 * <b>ATTENZIONE:</b> funziona <em>solo e soltanto il valore e' diverso da null</em>
	 * 
	 * @param protectIfPageStatusIsNot 
	 */
	public void setProtectIfPageStatusIsNot(String protectIfPageStatusIsNot) {
		this.protectIfPageStatusIsNot = protectIfPageStatusIsNot;
	}

	 /**
     * Dopo aver "premuto" il submit il foglio jumpa automaticamente all'ancora presente sullo stesso
     * @return TRUE se attivo
     */
    public boolean isJumpHere() {
        return jumpHere;
    }

    /**
	 * Dopo aver "premuto" il submit il foglio jumpa automaticamente all'ancora presente sullo stesso
     * @param jumpHere TRUE if active
     */
    public void setJumpHere(boolean jumpHere) {
        this.jumpHere = jumpHere;
    }
    
	/**
	 * @throws JspException 
	 * 
	 */
	@Override
	protected int writeTagContent(TagWriter tagWriter) throws JspException {
		// This mutates submitParameter, and doFinally resets it. Example: id "saveBtn" with
		// submitParameter "a=1" becomes "a=1&amp;jumpTo=saveBtn".
		if (isJumpHere()) {
			String jumpHereParm = "jumpTo=" + resolveId();
			if (getSubmitParameter()==null) {
				setSubmitParameter(jumpHereParm);
			} else {
	            setSubmitParameter(getSubmitParameter() + "&amp;" + jumpHereParm);
			}
		}

        String finalUrl = null;
        // Any failure here leaves finalUrl null. That bypasses the authorization check below, and
        // the button is still rendered.
        try {
		    finalUrl = buildFinalUrl();
		} catch (Exception e) {
            logger.error("Error calculating SubmitTag final URI. Skipping authorization check...", e);
		}

		boolean isAuthorizationDenied = false;	
		// A null finalUrl also happens for a submit button outside any form, because buildFinalUrl
		// then computes nothing.
		if (!ifNotAuthorized.equals("leave") && finalUrl != null) {
			MenuFilterManager menuFilterManager = (MenuFilterManager)WebApplicationContextUtils.getRequiredWebApplicationContext(pageContext.getServletContext()).getBean(getMenuFilterManagerBeanName());
			isAuthorizationDenied = menuFilterManager.disableMenuItem(finalUrl);
		}

		if (isAuthorizationDenied) {
			if (ifNotAuthorized.equals("hide")) {
				// Exclude Tag
				return SKIP_BODY;
			} else {
				// the button is rendered disabled
				this.protectField();
			}
		} else {
			// else we check here for pageStatus and other parameter 
			PageStatus pageStatus = TagUtils.getPageStatus(getNestedPath());

			// protectIfPageStatusIs is checked first. protectIfPageStatusIsNot applies only when
			// the first attribute is null or does not match.
			if (protectIfPageStatusIs!=null && pageStatus.equals(protectIfPageStatusIs)) {
				this.protectField();
			} else if (protectIfPageStatusIsNot!=null && !pageStatus.equals(protectIfPageStatusIsNot)) {
				this.protectField();
			}     
		}

		// The wrapper tag is opened before the button, so doEndTag must close the button first and
		// the wrapper second.
		if (!StringUtils.isEmpty(getSurroundWithTag())) {
			// surround the button with a span or div (to smooth layout and decoration)
			tagWriter.startTag(getSurroundWithTag());

			// add a specific class property to this actionButtonWrapper
			tagWriter.writeAttribute("class", (isRenderAsLink() ? "link" : "submit"));
		}

		// now write the button itself
		if (isRenderAsLink()) {
			renderAsLink(tagWriter, finalUrl);
		} else {
			super.writeTagContent(tagWriter);
		}

		tagWriter.forceBlock();
		// Stored for doEndTag, which closes the tags opened here. A null value there means nothing
		// was opened.
		this.tagWriter = tagWriter;
		
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		// The two endTag calls pop in stack order: the first closes the button or anchor, the
		// second closes the surrounding wrapper.
		if (tagWriter == null) return EVAL_PAGE;
		if (!StringUtils.isEmpty(getSurroundWithTag())) {
			tagWriter.endTag();
		}
		tagWriter.endTag();
		return EVAL_PAGE;
	}

	private String buildFinalUrl() throws JspException {
        String finalUrl = null;
        String baseUri = buildRequestUri();
        URL baseURL = buildBaseURL();
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        FormTag formTag = (FormTag) pageContext.getAttribute(FormTag.FORM_BEAN_NAME, PageContext.REQUEST_SCOPE);

		if (isRenderAsLink()) {
            // An absolute path is used as it stands. A relative one is resolved against the form
            // action with the context path stripped, or else against the current request URI.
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
                    finalUrl = currentUrl.toExternalForm().substring(baseURL.toExternalForm().length() - 1);
                }
            }
		} else {
            String methodName = "";
            // The method name is whatever follows the last "button.submit." in path. Example:
            // "button.submit.save" gives "save". With no such prefix the name stays empty.
            int startMethodName = getPath().lastIndexOf("button.submit.");
            if (startMethodName > -1) {
                methodName = getPath().substring(startMethodName + "button.submit.".length());
            }
			if (formTag != null) {
				String formAction = formTag.getActionUrl();
                // An absolute form action is resolved from the server root. A relative one is
                // resolved from the current request URI first.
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
            // submitParameter is joined with the HTML-escaped "&amp;" when a query already exists,
            // matching the escaped form that renderAsLink unescapes.
            String prefix = (finalUrl.indexOf("?") > -1 ? "&amp;" : "?");
            finalUrl = finalUrl + prefix + getSubmitParameter();
        }
        return finalUrl;
    }

    /**
	 * @return
	 * @throws JspException 
	 */
	private URL buildBaseURL() throws JspException {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// The trailing slash makes relative paths resolve inside the context path instead of
		// replacing its last segment.
		String baseURL = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/";
		return buildURL(null, baseURL);
	}

	/**
	 * @return
	 * @throws JspException 
	 */
	private String buildRequestUri() throws JspException {
		return getRequestContext().getRequestUri();
	}

	/**
	 * @param base
	 * @param relativePath
	 * @return
	 * @throws JspException
	 */
	private URL buildURL(URL base, String relativePath) throws JspException {
		try {
			return new URL(base, relativePath);
		} catch (MalformedURLException e) {
			throw new JspException(e);
		}
	}	

	private void renderAsLink(TagWriter tagWriter, String finalUrl) throws JspException {
		tagWriter.startTag("a");

		// Write the hyperlink URL.
		if (isDisabled()) {
			// A disabled link gets "#" so that clicking it goes nowhere.
			tagWriter.writeAttribute("href", "#");
		} else {
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			// the submit parameters come already escaped (&amp;): unescape them to escape the whole url once
			tagWriter.writeAttribute("href", request.getContextPath() + HtmlUtils.htmlEscape(HtmlUtils.htmlUnescape(finalUrl)));
		}

		// Write out other optional attributes.
		writeOptionalAttributes(tagWriter);
		writeOptionalAttribute(tagWriter, "alt", getAlt());
		writeOptionalAttribute(tagWriter, "id", isJumpHere() ? resolveId() : getId());

		// A link renders its label as element content, which is why writeValue writes no value
		// attribute for links.
		tagWriter.appendValue(TagUtils.getMessage(getRequestContext(), evaluate("value", getValue())));
	}

	protected void writeValue(TagWriter tagWriter) throws JspException {
		if (isRenderAsLink())
			return;

		tagWriter.writeAttribute("value", TagUtils.getMessage(getRequestContext(),evaluate("value", getValue())));
	}

	
	@Override
	public String getTitle() {
		String title = super.getTitle();
		if (title != null)
			return TagUtils.getMessage(getRequestContext(), title);
		else
			return null;
	}

	protected String resolveCssClass() throws JspException {
		// Every button gets the classes 'button' and 'buttonLink' or 'buttonSubmit'. Example:
		// cssClass "big" gives "button buttonSubmit big".
		String cssAddOn = "button " + (isRenderAsLink() ? "buttonLink " : "buttonSubmit ");
		if (getCssClass() != null)
			return cssAddOn + getCssClass();
		else
			return cssAddOn;
	}

	public String getName() {
		try {
			if (!isRenderAsLink()) {
				// Submit buttons carry their extra parameters in the name attribute. Example: path
				// "button.submit.save" with "x=1" gives "button.submit.save?x=1".
				return appendSubmitParameters(getPath());
			} else {
				return getPath();
			} 
		} catch (Exception e) {
			// Wrapped because getName cannot declare JspException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The user is not allowed to perform the action.
	 * The button is in this case disabled.
	 * @throws JspException 
	 * 
	 */
	private void protectField() throws JspException {
		setDisabled("true");
	}
		
	@Override
	protected String resolveId() throws JspException {
		// The id is computed once and cached until doFinally, so the anchor id and the jumpTo
		// parameter always use the same value.
		if (id==null) {
			id = super.resolveId();
			id = TagUtils.normalizeId(id);
		}
		return id;
	}

	@Override
	protected String autogenerateId() throws JspException {	
		String result = super.autogenerateId();
		// The generated id would include the query string that getName appends. Example:
		// "button.submit.save?x=1" gives "button.submit.save".
		int i = result.indexOf("?");
		if (i>-1) {
			return result.substring(0, i);
		} else {
			return result;
		}
	}
	
	
	
	@Override
	public void doFinally() {
		// Every attribute set during rendering is reset here, because the container may reuse this
		// handler for another tag occurrence.
		setDisabled("false");
		setTabindex(null);
		setProtectIfPageStatusIs(null);
		setProtectIfPageStatusIsNot(null);
		setSkipValidation(null);
		setSubmitParameter(null);
		setMenuFilterManagerBeanName("menuFilterManager");
		setSurroundWithTag("");
        setOnclick(null);
        setAlt(null);
        id = null;
        tagWriter = null;
        jumpHere = false;
        super.doFinally();
	}
}
