package it.mice.voila.runtime.springmvc.controller;

import it.mice.voila.runtime.springmvc.bean.ChooseInfoBean;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller bound to a form bean class F, resolved from the generic superclass.
 * The form is kept in session under the name returned by getFormName().
 */
@SuppressWarnings("unchecked")
public class DefaultFormController<F> extends DefaultController {

	private Class<F> persistentFormClass;


	@SuppressWarnings("rawtypes")
	public DefaultFormController() {
		try {
			// Takes the first type argument of the direct superclass, e.g. LoginController gives
			// LoginForm. The fallback handles one more level of subclassing; anything deeper makes
			// the constructor throw.
			persistentFormClass = (Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		} catch (Exception e) { // type argument declared one level further up the hierarchy
			Class superclass = (Class) getClass().getGenericSuperclass();
			persistentFormClass = (Class) ((ParameterizedType) superclass.getGenericSuperclass()).getActualTypeArguments()[0];
		}
	}

	protected boolean canPrepareCrossEntityData(JfFormBean form) {
		// Cross-entity data is prepared only when there is no page status or the page is in
		// neither new nor edit mode.
		return form.getPageStatus() == null || (!form.getPageStatus().isNewMode() && !form.getPageStatus().isEditMode());
	}

	public Class<F> getPersistentFormClass() {
		return persistentFormClass;
	}


	@RequestMapping("*popupOn")
	public String popupOn(F form, BindingResult errorResult, Model model) {
		ChooseInfoBean chooseInfoBean = ChooseInfoBean.newInstance();
		chooseInfoBean.setChooseTitle(getRequest().getParameter("popup.title"));
		String[] outputParameters = getRequest().getParameterValues("popup.o.parm");
		if (outputParameters == null) {
			outputParameters = new String[] {};
		}
		for (int i = 0; i < outputParameters.length; i++) {
			// For each name N in popup.o.parm, "popup.o.parm.N" gives its destination; a missing
			// one maps to null.
			String destOutputParameter = getRequest().getParameter("popup.o.parm." + outputParameters[i]);
			chooseInfoBean.getChooseOutputParmMap().put(outputParameters[i], destOutputParameter);
		}

		// one leading slash: the redirect stays inside the application
		String targetUrl = "/" + StringUtils.stripStart(getRequest().getParameter("popup.url"), "/\\");
		if (targetUrl.indexOf("?") > -1) {
			targetUrl += "&";
		} else {
			targetUrl += "?";
		}

		String[] inputParameters = getRequest().getParameterValues("popup.i.parm");
		if (inputParameters == null) {
			inputParameters = new String[] {};
		}

		for (int i = 0; i < inputParameters.length; i++) {
			// Indirection: "popup.i.parm.N" names another request parameter whose value is sent as
			// N. Example: popup.i.parm.code=filter and filter="A B" append "code=A+B&"; a missing
			// value sends an empty string.
			String sourceInputParameter = getRequest().getParameter("popup.i.parm." + inputParameters[i]);
			try {
				targetUrl += inputParameters[i] + "=" + URLEncoder.encode(getRequest().getParameter(sourceInputParameter) == null ? "" :
						getRequest().getParameter(sourceInputParameter), "ISO-8859-15") + "&";
			} catch (UnsupportedEncodingException  e) {
				throw new RuntimeException(e);
			}
		}

		targetUrl += "&popupNoClearFilterParameters=" + StringUtils.defaultString(getRequest().getParameter("popupNoClearFilterParameters"));

		return "redirect:" + targetUrl;
	}

	protected F resetForm() {
		return getFormInternal(true);
	}

	protected F getForm() {
		return getFormInternal(false);
	}

	/**
	 * The form lives in session under getFormName(). When reset or absent, a new instance is made
	 * with the no-arg constructor and stored; instantiation failures are rethrown unchecked.
	 */
	protected F getFormInternal(boolean resetForm) {
		F form = null;
		if (!resetForm) {
			form = (F)getSession().getAttribute(getFormName());
		}
		if (form == null) {
			try {
				form = persistentFormClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			saveFormIntoScope(getFormName(), form);
		}
		return form;
	}

	/**
	 * This method handles automatically:
	 * <ol>
	 * 	<li>current entity id</li>
	 *  <li>current unique entity id link to seamless "stored" object in each page</li>
	 * 	<li>current entity form</li>
	 * </ol>
	 *
	 * @param viewName
	 * @param model
	 * @param form
	 * @param id
	 */
	@Override
	protected String finalizeModelAndView(String viewName, Model model, JfFormBean form, Object id) {
		model.addAttribute(OBJECT_ID, id);
		model.addAttribute(FORM_ID, getFormName());
		getSession().setAttribute(FORM_ID, getFormName());			
		model.addAttribute(UNIQUE_OBJECT_ID, getUniqueObjectId(id));		

		if (form != null) {
			model.addAttribute(getFormName(), form);
		} else {
			// With no form passed, the session form is used, and it is created if missing.
			model.addAttribute(getFormName(), getForm());
		}

		if (viewName != null) {
			getSession().setAttribute(SpringMvcUtil.LAST_VIEW_NAME, viewName);
		}

		return viewName;
	}

	
	/**
	 * Builds an object id unique across forms: form name, "@" and id.
	 *
	 * @param id
	 */
	public String getUniqueObjectId(Object id) {
		// Example: "loginForm@42"; a null id gives "loginForm@null".
		return getFormName() + "@" + id;
	}

	/**
	 * The form name: simple name of the form class, uncapitalized.
	 */
	public String getFormName() {
		// Example: LoginForm gives "loginForm".
		return StringUtils.uncapitalize(getPersistentFormClass().getSimpleName());
	}

	protected void saveFormIntoScope(String formName, F form) {
		getSession().setAttribute(formName, form);
	}


}
