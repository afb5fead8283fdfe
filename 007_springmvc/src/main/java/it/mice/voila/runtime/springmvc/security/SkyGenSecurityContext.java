/*
 * Context object handed to authorization templates, carrying an optional map and a form. getForm
 * prefers a form set with setForm; otherwise it looks up the session attribute whose name is
 * stored under "formId", and gives null when no id is stored.
 */
package it.mice.voila.runtime.springmvc.security;

import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.util.Map;

import javax.servlet.http.HttpSession;

public class SkyGenSecurityContext {

	private JfFormBean form;
	private Map<String, Object> context;

	public SkyGenSecurityContext() {
		super();
	}
	public SkyGenSecurityContext(Map<String, Object> context) {
		super();
		this.context = context;
	}

	/**
	 * Returns the map passed to the constructor, or null when the no-argument constructor was
	 * used.
	 */
	public Object getSessionContext(){
		return context;
	}
	public Object getForm(){
		if (form!=null){
			return form;
		}
		Object result=null;
		HttpSession session = SpringMvcUtil.getSession();
		String formId=(String)session.getAttribute("formId");
		if (formId!=null) {
			result = session.getAttribute(formId);
		} 
		return result;
	}
	
	public void setForm(JfFormBean form){
		this.form=form;
	}
	
}
