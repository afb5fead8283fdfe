package it.mice.voila.runtime.springmvc.taglibs;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.util.StringUtils;

/**
 * A parameter of the enclosing PopupTag. It is sent to the popup either as a field value read at
 * click time or as a constant.
 */
public class PopupParamTag extends BodyTagSupport implements Cloneable {

	private static final long serialVersionUID = 13274397987L;

	private String property;
	private String name;
	/**
	 * Defaults to true. Only parameters set to false are listed in popupNoClearFilterParameters.
	 */
	private boolean clearFilter = true;
	private String constant;
	private String paramName;
	private String criteria;

	/**
	 * Registers a copy of this parameter with the enclosing PopupTag.
	 * 
	 * @return the result of the superclass doEndTag
	 * @throws JspException if the tag is not nested inside a PopupTag
	 */
	public int doEndTag() throws JspException {

		Object parent = getParent();
		boolean foundPopupTag = false;
		// Walks up through TagSupport ancestors. Reaching the top, or meeting an ancestor that is
		// not a TagSupport before a PopupTag, throws.
		while (!foundPopupTag)	{
			if (parent == null){
				throw new JspException(
						"Can not use column tag outside of a ChooseTag.");
			}
	
			if (!(parent instanceof PopupTag)) {
				if (parent instanceof TagSupport) {
					parent = ((TagSupport) parent).getParent();
					continue;
				} else {
					throw new JspException(
							"Can not use column tag outside of a ChooseTag.");
				}
			}
			else foundPopupTag = true;
		}
		
		PopupParamTag copy = this;
		
		try	{
			// A copy is registered so that reuse of this tag instance cannot change an entry
			// already handed to the PopupTag. If cloning fails, this instance itself is
			// registered.
			copy = (PopupParamTag) this.clone();
		}
		catch (CloneNotSupportedException ex) {
			// Do nothing, just use current bean
		}
		
		((PopupTag) parent).addParamValue(copy);
		
		return super.doEndTag();
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return Returns the property.
	 */
	public String getProperty() {
		return property;
	}
	/**
	 * @return Returns the property without square brackets.
	 */
	public String getPropertyId() {
		// Example: "items[0].code" becomes "items0.code".
		return StringUtils.deleteAny(getProperty(), "[]");
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param property The property to set.
	 */
	public void setProperty(String property) {
		this.property = property;
	}
	/**
	 * @return Returns the paramName.
	 */
	public String getParamName() {
		// A null or blank paramName falls back to the property name.
		if (paramName == null || paramName.trim().length() == 0) return getProperty();
		return paramName;
	}
	/**
	 * @param paramName The paramName to set.
	 */
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	/**
	 * @return Returns the constant.
	 */
	public String getConstant() {
		return constant;
	}
	/**
	 * @param constant The constant to set.
	 */
	public void setConstant(String constant) {
		this.constant = constant;
	}
	/**
	 * @return Returns the clearFilter.
	 */
	public boolean isClearFilter() {
		return clearFilter;
	}
	/**
	 * @param clearFilter The clearFilter to set.
	 */
	public void setClearFilter(boolean clearFilter) {
		this.clearFilter = clearFilter;
	}
	/**
	 * @return Returns the criteria.
	 */
	public String getCriteria() {
		return criteria;
	}
	/**
	 * @param criteria The criteria to set.
	 */
	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
}
