/*
 * Keeps a per-session stack of beans, each holding a return path, a last forward name, a title and
 * a map of output parameters. newInstance pushes a fresh bean onto the stack stored in the HTTP
 * session under CHOOSE_INFO_BEAN_FORM, creating that stack on first use. getCurrent reads the top
 * bean and popCurrent removes it, so the bean seen is always the one pushed most recently and not
 * yet popped.
 */
package it.mice.voila.runtime.springmvc.bean;

import it.mice.voila.runtime.springmvc.csrf.SecuritySessionBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Stack;

public class ChooseInfoBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Session attribute key; prefixing the class name keeps it apart from other attributes in the
	 * same session.
	 */
	public static final String CHOOSE_INFO_BEAN_FORM = ChooseInfoBean.class.getName() + ".chooseInfoBeanForm";

	public static final String POPUP_INPUT_PARAMETER_PREFIX = "popup.i.parm";
	public static final String POPUP_OUTPUT_PARAMETER_PREFIX = "popup.o.parm";
	public static final String POPUP_URL_NAME = "popup.url";
	public static final String POPUP_TITLE_NAME = "popup.title";
	public static final String POPUP_JSCRIPT_NAME = "popup.jscript";

	private String chooseLastForwardName;
	private String chooseReturnPath;
	/**
	 * Starts empty, so a fresh bean yields a non-null map until setChooseOutputParmMap replaces
	 * it.
	 */
	private HashMap<String, String> chooseOutputParmMap = new HashMap<String, String>();
	private String chooseTitle;
	private SecuritySessionBean securitySessionBean;


	/**
	 * @return the securitySessionBean
	 */
	public SecuritySessionBean getSecuritySessionBean() {
		return securitySessionBean;
	}
	/**
	 * @param securitySessionBean the securitySessionBean to set
	 */
	public void setSecuritySessionBean(SecuritySessionBean securitySessionBean) {
		this.securitySessionBean = securitySessionBean;
	}
	/**
	 * @return the chooseLastForwardName
	 */
	public String getChooseLastForwardName() {
		return chooseLastForwardName;
	}
	/**
	 * @param chooseLastForwardName the chooseLastForwardName to set
	 */
	public void setChooseLastForwardName(String chooseLastForwardName) {
		this.chooseLastForwardName = chooseLastForwardName;
	}
	/**
	 * @return the chooseReturnPath
	 */
	public String getChooseReturnPath() {
		return chooseReturnPath;
	}
	/**
	 * @param chooseReturnPath the chooseReturnPath to set
	 */
	public void setChooseReturnPath(String chooseReturnPath) {
		this.chooseReturnPath = chooseReturnPath;
	}
	/**
	 * @return the chooseOutputParmMap
	 */
	public HashMap<String, String> getChooseOutputParmMap() {
		return chooseOutputParmMap;
	}
	/**
	 * @param chooseOutputParmMap the chooseOutputParmMap to set
	 */
	public void setChooseOutputParmMap(HashMap<String, String> chooseOutputParmMap) {
		this.chooseOutputParmMap = chooseOutputParmMap;
	}
	/**
	 * @return the chooseTitle
	 */
	public String getChooseTitle() {
		return chooseTitle;
	}
	/**
	 * @param chooseTitle the chooseTitle to set
	 */
	public void setChooseTitle(String chooseTitle) {
		this.chooseTitle = chooseTitle;
	}
	/**
	 * Needs a session from SpringMvcUtil.getSession(); the new bean becomes the top, e.g. pushing
	 * A then B makes getCurrent return B.
	 */
	public static ChooseInfoBean newInstance() {
		ChooseInfoBean chooseInfoBean = new ChooseInfoBean();
		Stack<ChooseInfoBean> stack = getStack(true);
		stack.push(chooseInfoBean);
		return chooseInfoBean;
	}
	@SuppressWarnings("unchecked")
	private static Stack<ChooseInfoBean> getStack(boolean createNew) {
		Stack<ChooseInfoBean> stack = (Stack<ChooseInfoBean>) SpringMvcUtil.getSession().getAttribute(ChooseInfoBean.CHOOSE_INFO_BEAN_FORM);
		if (stack == null && createNew) {
			stack = new Stack<ChooseInfoBean>();
			SpringMvcUtil.getSession().setAttribute(ChooseInfoBean.CHOOSE_INFO_BEAN_FORM, stack);
		}
		return stack;
	}
	/**
	 * Returns null both when no stack exists yet and when every bean has been popped.
	 */
	public static ChooseInfoBean getCurrent() {
		Stack<ChooseInfoBean> stack = getStack(false);
		if(stack!=null && !stack.empty()) {
			return stack.peek();
		}
		return null;
	}
	/**
	 * Unlike getCurrent this removes the top bean, so the next getCurrent sees the one pushed
	 * before it, or null.
	 */
	public static ChooseInfoBean popCurrent() {
		Stack<ChooseInfoBean> stack = getStack(false);
		if(stack!=null && !stack.empty()) {
			return stack.pop();
		}
		return null;
	}

}
