/*
 * Renders a form input whose behaviour follows a fieldType attribute, then attaches client-side
 * widget script. writeTagContent first protects the field according to page status and the protect
 * attributes. It then either writes a lone img for a read-only icon or banner image, or runs
 * fixParameters to derive maxlength, size, min, max and CSS classes before the inherited input
 * rendering. The script is an autoNumeric mask under the Bootstrap theme or a Spring/Dojo
 * decoration otherwise, plus a picEdit cropper for image types, and is handed to the enclosing
 * form rather than to the tag writer. doFinally restores each of this class's attributes to its
 * default.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PageStatus;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.web.servlet.tags.form.TagWriter;

public class InputTag extends org.springframework.web.servlet.tags.form.InputTag {

    private static final long serialVersionUID = 3232323232L;
    public static final String FIELD_TYPE_TEXT = "text";
    public static final String FIELD_TYPE_CODE = "code";
    public static final String FIELD_TYPE_VALUE = "value";
    public static final String FIELD_TYPE_CURRENCY = "currency";
    public static final String FIELD_TYPE_PERCENTAGE = "percentage";
    public static final String FIELD_TYPE_DATE = "date";
    public static final String FIELD_TYPE_TIME = "time";
    public static final String FIELD_TYPE_DATETIME = "datetime";
    public static final String FIELD_TYPE_PASSWORD = "password";
    public static final String FIELD_TYPE_FILE = "file";
    public static final String FIELD_TYPE_ICON_IMAGE = "iconImage";
    public static final String FIELD_TYPE_BANNER_IMAGE = "bannerImage";

    /**
     * Bounds are kept as raw strings that may be expressions, so read them through getMin and
     * getMax, which evaluate them; for numeric types left unset, computeMinMax fills them from the
     * digit counts.
     */
    private String min;
    private String max;

    /**
     * Used to count allowed integer digits in currency and value field types.
     */
    private Integer integerDigit;
    /**
     * Used to count allowed decimal digits in currency and value field types.
     */
    private Integer decimalDigit;
    /**
     * Used to set grouping attribute
     */
    private boolean grouping = true;
    /**
     * Used to set sign attribute in currency and value fields
     */
    private boolean signed = true;
    /**
     * Compared case-insensitively against the FIELD_TYPE_ constants in most places; it picks the
     * HTML type, the widget type, an extra CSS class and the derived limits.
     */
    private String fieldType = FIELD_TYPE_TEXT;
    /**
     * required, disableDojo and forceEdit are strings so they can hold expressions; each is read
     * through evaluateBoolean where it is used.
     */
    private String required = "false";
    private String regExp = null;
    private String disableDojo = null;
    private String forceEdit = null;
    private boolean showPassword = false;
    /**
     * Page status names that trigger protectField when the current PageStatus equals, or does not
     * equal, them.
     */
    private String protectIfPageStatusIs = null;
    private String protectIfPageStatusIsNot = null;
    /**
     * Optional replacement for the submitted field name; null means the inherited name is used.
     */
    private String name = null;
    private String defaultImagePath = null;

    /**
     * The name attribute may be an expression; JspException is wrapped in RuntimeException because
     * this override cannot declare the checked exception.
     */
    @Override
    public String getName() {
        try {
            if (name == null) {
                return super.getName();
            } else {
                return (String) evaluate("name", name);
            }
        } catch (JspException e) {
            throw new RuntimeException(e);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultImagePath() {
        return defaultImagePath;
    }

    public void setDefaultImagePath(String defaultImagePath) {
        this.defaultImagePath = defaultImagePath;
    }

    /**
     * Evaluates the stored min, which may be an expression, on each call; an unset min gives null
     * instead of being evaluated.
     */
    public String getMin() {
        try {
            if (min == null) {
                return min;
            } else {
                return evaluate("min", min).toString();
            }
        } catch (JspException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses getMin as a BigDecimal; a non-numeric bound such as abc is rethrown as a
     * RuntimeException wrapping the NumberFormatException.
     */
    public BigDecimal getMinAsNumber() {
        String result = getMin();
        try {
            if (result == null) {
                return null;
            } else {
                return new BigDecimal(result);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        try {
            if (max == null) {
                return max;
            } else {
                return evaluate("max", max).toString();
            }
        } catch (JspException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Upper-bound twin of getMinAsNumber; computeMinMax uses it to derive the signed minimum and
     * to add the decimal part.
     */
    public BigDecimal getMaxAsNumber() {
        String result = getMax();
        try {
            if (result == null) {
                return null;
            }
            else return new BigDecimal(result);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setMax(String max) {
        this.max = max;
    }

    public Integer getIntegerDigit() {
        return integerDigit;
    }

    public void setIntegerDigit(Integer integerDigit) {
        this.integerDigit = integerDigit;
    }

    public Integer getDecimalDigit() {
        return decimalDigit;
    }

    public void setDecimalDigit(Integer decimalDigit) {
        this.decimalDigit = decimalDigit;
    }

    public boolean isGrouping() {
        return grouping;
    }

    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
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

    public boolean isShowPassword() {
        return showPassword;
    }

    public void setShowPassword(boolean showPassword) {
        this.showPassword = showPassword;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public String getRegExp() {
        return regExp;
    }

    public void setRegExp(String regExp) {
        this.regExp = regExp;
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

    /**
     * Order matters: protection runs first because the readonly flag it sets chooses below between
     * the image-only branch and the full input, and fixParameters runs before
     * super.writeTagContent so the derived maxlength, size and classes reach the rendered input.
     */
    @Override
    protected int writeTagContent(TagWriter tagWriter) throws JspException {
        PageStatus pageStatus = TagUtils.getPageStatus(getNestedPath());
        // A read-only page protects every field; calling protectField a second time still adds the
        // protected class only once.
        if (pageStatus.isReadOnly()) {
            protectField();
        }
        // Both attributes are compared through PageStatus.equals against the plain string; the Is
        // attribute wins, so IsNot is checked only when Is is unset or does not match.
        if (protectIfPageStatusIs != null && pageStatus.equals(protectIfPageStatusIs)) {
            protectField();
        } else if (protectIfPageStatusIsNot != null && !pageStatus.equals(protectIfPageStatusIsNot)) {
            protectField();
        }

        // The full input is rendered for every non-image type, and for icon or banner images only
        // while they are editable; a protected image is shown as a plain img instead.
        if (
        // se il campo è di tipo icona e selezionabile allora visualizza un control direttamente nella pagina
        !(FIELD_TYPE_ICON_IMAGE.equalsIgnoreCase(getFieldType()) || FIELD_TYPE_BANNER_IMAGE.equalsIgnoreCase(getFieldType())) || !isReadonly()) {
            fixParameters();
            if (!StringUtils.isEmpty(getFieldType())) {
                // The field type becomes an extra class, so a currency field with class amount
                // renders with class amount currency.
                setCssClass(TagUtils.safeAppend(getCssClass(), " " + getFieldType()));
            }
            super.writeTagContent(tagWriter);
            // disableDojo true skips all client script, including the jQuery mask and the picEdit
            // setup, not just Dojo.
            if (evaluateBoolean("disableDojo", getDisableDojo())) {
                return SKIP_BODY;
            }
            if (TagUtils.isBootstrapTheme()) {
                writeJQueryScript(tagWriter);
            } else {
                writeDojoScript(tagWriter);
            }
            // Runs under both themes but writes nothing unless the type is an icon or banner
            // image.
            writePicEditScript(tagWriter);
            return SKIP_BODY;
        } else {
            // visualizza solo l'immagine
            tagWriter.startTag("img");
            // The onError handler name is built from the type, giving hideIconImageBroken(this) or
            // hideBannerImageBroken(this).
            tagWriter.writeAttribute("class", "img-responsive " + getFieldType());
            tagWriter.writeAttribute("src", buildFinalUrl());
            tagWriter.writeAttribute("onError", "hide"
                    + (FIELD_TYPE_ICON_IMAGE.equalsIgnoreCase(getFieldType()) ? "Icon" : "Banner")
                    + "ImageBroken(this);");
            tagWriter.endTag();
            return SKIP_BODY;
        }
    }

    /**
     * Changes the tag's own attributes in place, so it depends on doFinally to reset them before
     * the handler is reused.
     */
    private void fixParameters() throws JspException {
        if (FIELD_TYPE_DATE.equalsIgnoreCase(getFieldType())) {
            // 10 characters fit the dd/MM/yyyy pattern given to the date widget, and 16 fit
            // dd/MM/yyyy HH:mm for datetime.
            setMaxlength("10");
        }
        if (FIELD_TYPE_DATETIME.equalsIgnoreCase(getFieldType())) {
            setMaxlength("16");
        }
        // Currency always forces grouping on and defaults to two decimals when decimalDigit is
        // unset.
        if (FIELD_TYPE_CURRENCY.equalsIgnoreCase(getFieldType())) {
            setGrouping(true);
            if (getDecimalDigit() == null) {
                setDecimalDigit(2);
            }
        }
        // These numeric types need integerDigit because min, max and maxlength are all computed
        // from it; null or zero stops rendering with a JspException.
        if (FIELD_TYPE_CURRENCY.equalsIgnoreCase(getFieldType())
                || FIELD_TYPE_VALUE.equalsIgnoreCase(getFieldType())
                || FIELD_TYPE_CODE.equalsIgnoreCase(getFieldType())) {
            if (this.getIntegerDigit() == null || this.getIntegerDigit() == 0) {
                throw new JspException(
                        "integerDigit tag attribute must be specified and must be greater than zero for input fieldType equals to 'value' and 'currency'");
            }
            computeMinMax();
            computeMaxLength();
        }
        // Size falls back to maxlength, so a date field with no size gets size 10.
        if (this.getMaxlength() != null && this.getSize() == null) {
            this.setSize(this.getMaxlength());
        }
        // add the "required" css class
        if (this.isRequired()) {
            // Classes are split on single spaces and required is appended only when it is not
            // already present as a whole token.
            String[] classi = StringUtils.defaultString(this.getCssClass()).split("\\ ");
            if (!ArrayUtils.contains(classi, "required")) {
                this.setCssClass(StringUtils.defaultString(this.getCssClass()) + " required");
            }
        }
    }

    /**
     * Only fills bounds the page did not set, and max must come first because min is derived from
     * it. Example: integerDigit 3, decimalDigit 2, signed: 10^3 - 1 gives 999, adding 0.99 gives
     * 999.99, and min becomes -999.99; when unsigned, min is 0.
     */
    private void computeMinMax() {
        if (this.getMax() == null) {
            this.setMax(new BigDecimal(Math.pow(10, getIntegerDigit()) - 1).toString());
            if (this.getDecimalDigit() != null && this.getDecimalDigit() > 0) {
                String decimals = "0." + StringUtils.repeat("9", this.getDecimalDigit());
                this.setMax(this.getMaxAsNumber().add(new BigDecimal(decimals)).toString());
            }
        }
        if (this.getMin() == null) {
            if (this.isSigned()) {
                this.setMin(this.getMaxAsNumber().multiply(new BigDecimal(-1)).toString());
            } else {
                this.setMin(new BigDecimal(0).toString());
            }
        }
    }

    /**
     * Counts the characters of the widest value. Example: integerDigit 7, decimalDigit 2, signed,
     * grouping under Bootstrap: 7 digits + 2 decimals + 1 separator + 1 sign + (7 - 1) / 3 = 2
     * group separators = 13.
     */
    private void computeMaxLength() {
        int result = this.getIntegerDigit();
        if (this.getDecimalDigit() != null && this.getDecimalDigit() > 0) {
            result += this.getDecimalDigit() + 1;
        }
        if (this.isSigned()) {
            result++;
        }
        if (isGrouping() && TagUtils.isBootstrapTheme()) {
            // add also dots
            result += (this.getIntegerDigit() - 1) / 3;
        }
        this.setMaxlength(result + "");
    }

    /**
     * forceEdit true overrides every protection request. Otherwise the field turns readonly and
     * leaves the tab order through tabindex -1; the protected class is added unless the class
     * string already contains that text anywhere.
     */
    private void protectField() throws JspException {
        if (!evaluateBoolean("forceEdit", getForceEdit())) {
            this.setReadonly("true");
            this.setTabindex("-1");
            if (this.getCssClass() == null || this.getCssClass().indexOf("protected") == -1) {
                this.setCssClass(StringUtils.defaultString(this.getCssClass()) + " protected");
            }
        }
    }


    /**
     * tagWriter is not used here; the mask script goes to the current form instead.
     */
    private void writeJQueryScript(TagWriter tagWriter) throws JspException {
        // JQuery fields (value, currency, percetage and code fields)
        writeJQueryInputMask();
    }

    private void writePicEditScript(TagWriter tagWriter) throws JspException {
        // Crop fields (icon image and banner image)
        if (FIELD_TYPE_ICON_IMAGE.equalsIgnoreCase(getFieldType())
                || FIELD_TYPE_BANNER_IMAGE.equalsIgnoreCase(getFieldType())) {
            StringBuffer script = new StringBuffer();
            script.append("$(function() {");
            // maxWidth is 120 for icons and 600 for banners; the default image is the same URL the
            // read-only img uses, and readOnly mirrors the field's current state.
            script.append("$('#" + resolveId() + "').picEdit({");
            script.append("maxWidth : " + (FIELD_TYPE_ICON_IMAGE.equalsIgnoreCase(getFieldType()) ? 120 : 600) + ",");
            script.append("maxHeight : 'auto',");
            script.append("defaultImage : '" + buildFinalUrl() + "',");
            script.append("boxClass : '"
                    + (FIELD_TYPE_ICON_IMAGE.equalsIgnoreCase(getFieldType()) ? "picedit_box_icon"
                            : "picedit_box_banner") + "',");
            script.append("readOnly : " + isReadonly());
            script.append("});});");
            TagUtils.getCurrentForm(pageContext).addScript(script);
            // The field name is registered through addDeleteFlagFormField on the security session
            // bean each time an image input is rendered.
            TagUtils.getSecuritySessionBean().addDeleteFlagFormField(getName());
        }
    }

    /**
     * Joins the request context path, /images/ and defaultImagePath.
     */
    private String buildFinalUrl() throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        return request.getContextPath() + "/images/" + getDefaultImagePath();
    }

    private void writeJQueryInputMask() throws JspException {
        if (FIELD_TYPE_CODE.equalsIgnoreCase(getFieldType())
                || FIELD_TYPE_VALUE.equalsIgnoreCase(getFieldType())
                || FIELD_TYPE_CURRENCY.equalsIgnoreCase(getFieldType())
                || FIELD_TYPE_PERCENTAGE.equalsIgnoreCase(getFieldType())) {
            StringBuffer script = new StringBuffer();
            // Builds an autoNumeric init call on $n(id); vMin and vMax are added only when set and
            // are quoted, so -999.99 is passed as '-999.99'.
            script.append("$n(\"" + resolveId() + "\").autoNumeric('init', {");
            if (getMin() != null) {
                script.append("vMin: '" + getMin() + "', ");
            }
            if (getMax() != null) {
                script.append("vMax: '" + getMax() + "', ");
            }
            if (!isGrouping()) {
                // nullifica il separatore delle migliaia
                script.append("aSep: '', ");
            }
            script.append("});");
            TagUtils.getCurrentForm(pageContext).addScript(script);
        }
    }

    private void writeDojoScript(TagWriter tagWriter) throws JspException {
        // File and image types get no Dojo decoration; every other type, text and password
        // included, gets a Spring.ElementDecoration whose widget comes from getWidgetType.
        if (!FIELD_TYPE_FILE.equals(getFieldType())
                && !FIELD_TYPE_ICON_IMAGE.equals(getFieldType())
                && !FIELD_TYPE_BANNER_IMAGE.equals(getFieldType())) {
            StringBuffer script = new StringBuffer();
            script.append("Spring.addDecoration(new Spring.ElementDecoration({");
            script.append("elementId : '" + resolveId() + "',");
            script.append("widgetType : '" + getWidgetType() + "',");
            script.append("widgetAttrs : {");
            writeWidgetAttrs(script);
            script.append("}}));");
            TagUtils.getCurrentForm(pageContext).addScript(script);
        }
    }

    /**
     * Always starts with the required entry so that every later entry can begin with a comma.
     */
    private void writeWidgetAttrs(StringBuffer script) throws JspException {
        script.append("required : " + isRequired());
        Object regExp = evaluate("regExp", this.getRegExp());
        if (FIELD_TYPE_CODE.equalsIgnoreCase(getFieldType())) {
            if (regExp == null) {
                // The Java literal is the text \\d+, which inside the single-quoted script string
                // becomes the pattern \d+, digits only; it applies only when the page gave no
                // regExp.
                regExp = "\\\\d+";
            }
        } else if (FIELD_TYPE_CURRENCY.equalsIgnoreCase(getFieldType())) {
            script.append(",currency : 'EUR'");
            computeOtherConstraints(script);
        } else if (FIELD_TYPE_DATE.equalsIgnoreCase(getFieldType())) {
            script.append(",datePattern : 'dd/MM/yyyy'");
        } else if (FIELD_TYPE_DATETIME.equalsIgnoreCase(getFieldType())) {
            script.append(",datePattern : 'dd/MM/yyyy HH:mm'");
        } else if (FIELD_TYPE_PERCENTAGE.equalsIgnoreCase(getFieldType())) {
            // Percentage fields pass their bound value even when it is null, which renders as
            // value : null.
            script.append(",value : " + toScriptValue(this.getBindStatus().getActualValue()));
        } else if (FIELD_TYPE_TIME.equalsIgnoreCase(getFieldType())) {
            script.append(",datePattern : 'HH:mm'");
        } else if (FIELD_TYPE_VALUE.equalsIgnoreCase(getFieldType())) {
            computeOtherConstraints(script);
        }
        if (regExp != null) {
            script.append(",regExp : '" + regExp + "'");
        }
    }

    private boolean isRequired() throws JspException {
        return evaluateBoolean("required", getRequired());
    }

    /**
     * min and max are inserted unquoted as numbers and have already been filled by computeMinMax
     * for value and currency types. When decimalDigit is set, value fields get a format pattern
     * and currency fields a places count.
     */
    private void computeOtherConstraints(StringBuffer script) throws JspException {
        if (this.getBindStatus().getActualValue() != null) {
            script.append(",value : " + toScriptValue(this.getBindStatus().getActualValue()));
        }
        script.append(",constraints : {min : " + getMin() + ",max : " + getMax());
        if (getDecimalDigit() != null) {
            if (FIELD_TYPE_VALUE.equalsIgnoreCase(getFieldType())) {
                script.append(",pattern : '" + buildPattern() + "'");
            } else {
                // currency fields
                script.append(",places : " + getDecimalDigit());
            }
        }
        script.append("}");
    }

    /**
     * Numbers, booleans and null are emitted bare, for example 12.5 or null; anything else is
     * quoted and escaped, so O'Neil becomes 'O\'Neil'.
     */
    private static String toScriptValue(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + StringEscapeUtils.escapeJavaScript(value.toString()) + "'";
    }

    /**
     * Called only when decimalDigit is non-null. Example: integerDigit 3, decimalDigit 2 gives
     * ##0.##, while integerDigit 6 gives #,##0.## with grouping and #####0.## without.
     */
    private String buildPattern() {
        String pattern = StringUtils.repeat("#", this.getIntegerDigit() - 1) + "0";
        if (this.getIntegerDigit() < 4) {
            pattern = StringUtils.repeat("#", this.getIntegerDigit() - 1) + "0";
        } else if (isGrouping()) {
            pattern = "#,##0";
        } else {
            pattern = StringUtils.repeat("#", this.getIntegerDigit() - 1) + "0";
        }
        pattern += "." + StringUtils.repeat("#", this.getDecimalDigit());
        return pattern;
    }

    /**
     * Text, password and any unlisted type fall back to ValidationTextBox; datetime shares
     * DateTextBox with date and differs only in its datePattern.
     */
    private String getWidgetType() {
        String widgetType = "dijit.form.ValidationTextBox";
        if (FIELD_TYPE_CODE.equalsIgnoreCase(getFieldType())) {
            widgetType = "dijit.form.ValidationTextBox";
        } else if (FIELD_TYPE_CURRENCY.equalsIgnoreCase(getFieldType())) {
            widgetType = "dijit.form.CurrencyTextBox";
        } else if (FIELD_TYPE_DATE.equalsIgnoreCase(getFieldType())) {
            widgetType = "dijit.form.DateTextBox";
        } else if (FIELD_TYPE_DATETIME.equalsIgnoreCase(getFieldType())) {
            widgetType = "dijit.form.DateTextBox";
        } else if (FIELD_TYPE_PERCENTAGE.equalsIgnoreCase(getFieldType())) {
            widgetType = "dijit.form.PercentageTextBox";
        } else if (FIELD_TYPE_TIME.equalsIgnoreCase(getFieldType())) {
            widgetType = "dijit.form.TimeTextBox";
        } else if (FIELD_TYPE_VALUE.equalsIgnoreCase(getFieldType())) {
            widgetType = "dijit.form.NumberTextBox";
        }
        return widgetType;
    }

    /**
     * Image types render as file inputs, password stays password, and every other type is text.
     */
    @Override
    protected String getType() {
        if (FIELD_TYPE_PASSWORD.equalsIgnoreCase(getFieldType())) {
            return "password";
        } else if (FIELD_TYPE_FILE.equalsIgnoreCase(getFieldType())
                || FIELD_TYPE_ICON_IMAGE.equalsIgnoreCase(getFieldType())
                || FIELD_TYPE_BANNER_IMAGE.equalsIgnoreCase(getFieldType())) {
            return "file";
        } else {
            return "text";
        }
    }

    /**
     * A password is echoed only when showPassword is set; otherwise the value attribute is written
     * empty and passed through processFieldValue under the field name. In both branches the
     * security session bean then records, for that name, the readonly flag, the displayed string
     * (empty for a hidden password) and the actual bound value.
     */
    @Override
    protected void writeValue(TagWriter tagWriter) throws JspException {
        String value = getDisplayString(getBoundValue(), getPropertyEditor());
        if (FIELD_TYPE_PASSWORD.equalsIgnoreCase(getFieldType()) && !showPassword) {
            value = "";
            tagWriter.writeAttribute("value", value);
            processFieldValue(getName(), value, getFieldType());
        } else {
            super.writeValue(tagWriter);
        }
        TagUtils.getSecuritySessionBean().setReadOnly(getName(), isReadonly(), value,
                getBindStatus().getActualValue());
    }

    @Override
    protected String resolveCssClass() throws JspException {
        // Both class attributes are evaluated as expressions; on a binding error with a non-blank
        // cssErrorClass they are joined with a space, so amount currency and error give amount
        // currency error.
        if (this.getBindStatus().isError() && org.springframework.util.StringUtils.hasText(this.getCssErrorClass())) {
            return ObjectUtils.getDisplayString(evaluate("cssClass", getCssClass()) + " "
                    + evaluate("cssErrorClass", getCssErrorClass()));
        } else {
            return ObjectUtils.getDisplayString(evaluate("cssClass", getCssClass()));
        }
    }

    /**
     * Tag handlers can be reused, so every attribute that this class, fixParameters or
     * protectField may change is restored to its default before the inherited cleanup runs.
     */
    @Override
    public void doFinally() {
        setReadonly("false");
        setRequired("false");
        setTabindex(null);
        setCssClass(null);
        setFieldType("text");
        setSize(null);
        setForceEdit(null);
        setDisableDojo(null);
        setMaxlength(null);
        setTabindex(null);
        setRegExp(null);
        setShowPassword(false);
        setProtectIfPageStatusIs(null);
        setProtectIfPageStatusIsNot(null);
        setMin(null);
        setMax(null);
        setIntegerDigit(null);
        setDecimalDigit(null);
        setGrouping(true);
        setSigned(true);
        setName(null);
        setDefaultImagePath(null);
        super.doFinally();
    }
}
