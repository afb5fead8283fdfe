/*
 * Hidden field tag whose explicit value attribute, when set, is displayed instead of the bound
 * property value; doFinally clears it so a reused handler goes back to the binding.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import java.beans.PropertyEditor;

public class HiddenInputTag extends org.springframework.web.servlet.tags.form.HiddenInputTag {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    protected String getDisplayString(Object value, PropertyEditor propertyEditor) {
        return super.getDisplayString(getValue() != null ? getValue() : value, propertyEditor);
    }

    @Override
    public void doFinally() {
        setValue(null);
        super.doFinally();

    }

}
