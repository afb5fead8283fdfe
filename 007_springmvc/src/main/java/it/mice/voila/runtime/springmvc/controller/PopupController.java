/*
 * Base for popup selection controllers that send the chosen object's properties back to the opener
 * page. When a ChooseInfoBean is current, the values go out as query parameters on a redirect.
 * Otherwise the form's popup return parameters are read from the object into a nested map,
 * formatted through the binder's custom editors, and embedded as JSON in a script calling
 * parent.closePopupDialog. In that script case the popup form is removed from the session.
 */
package it.mice.voila.runtime.springmvc.controller;

import it.mice.voila.runtime.springmvc.bean.ChooseInfoBean;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;

import java.beans.PropertyEditor;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;
import org.json.JSONObject;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.annotation.RequestMapping;

public class PopupController<F extends JfFormBean> extends DefaultFormController<F> {

	/**
	 * Closes the popup with no selection, so every requested key gets an empty string.
	 */
	@RequestMapping("undoSelection")
	public ResponseEntity<String> undoSelection(Model model, HttpServletResponse response) {
		return returnEmptyJsonResult(model, response);
	}

	protected int getPopupFirstResult(JfFormBean form, String displayTagTableName) {
		int pageSize = getPopupPageSize(form, displayTagTableName);
		return getFirstResult(pageSize, displayTagTableName);
	}

	@SuppressWarnings("rawtypes")
	protected int getPopupPageSize(JfFormBean form, String displayTagTableName) {
		// Returns 0 when an export is requested, otherwise the form's popup page size, and
		// getPopupFirstResult passes this value on to getFirstResult.
		return isExportListRequested() ? 0 : form.getPopupPageSize();
	}
	
	@SuppressWarnings("unchecked")
	public String getFormName() {
		// Session attribute name of the popup form, e.g. popupCustomerForm for a form class
		// CustomerForm; returnJsonResult removes this attribute.
		return "popup" + getPersistentFormClass().getSimpleName();
	}
	
	@SuppressWarnings("resource")
	protected ResponseEntity<String> returnJsonResult(Model model, Object obj, HttpServletResponse response){
		if (ChooseInfoBean.getCurrent()!=null){ 
			return returnRedirectResult(model, obj, response);
		}else{
			// A binder with no target, used only so initBinder registers the custom editors that
			// populateMap uses to turn values into text.
			ServletRequestDataBinder binder = new ServletRequestDataBinder(null);
			try {
				initBinder(getRequest(), binder);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			HttpHeaders headers = new HttpHeaders();
		    headers.setContentType(MediaType.TEXT_HTML);
		    
			JSONObject result = prepareJsonResult(model, obj, binder);
			getSession().removeAttribute(getFormName());
			// Escaping < keeps a value containing </script> from ending the script block early,
			// and the JSON still parses to the same data.
			String jsonText = result.toString().replace("<", "\\u003c");
			return new ResponseEntity<String>("<script type=\"text/JavaScript\">var dialogArguments = eval(" + jsonText + ");parent.closePopupDialog(true, dialogArguments);</script>", headers, HttpStatus.OK);
		}
	}
	
	
	
	protected ResponseEntity<String> returnEmptyJsonResult(Model model, HttpServletResponse response) {
		return returnJsonResult(model, null, response);
	}
	
	
	/**
	 * Builds one entry per name in the form's popup return parameters, nesting dotted names as
	 * sub-maps; a null obj gives empty strings everywhere.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected JSONObject prepareJsonResult(Model model, Object obj, ServletRequestDataBinder binder) {
		BeanWrapper bw = null;
		if ( obj != null ) {
			bw = PropertyAccessorFactory.forBeanPropertyAccess(obj);
		}
		F form = getForm();
		Map result = new HashMap();
		String[] attrNames = form.getPopupReturnParametersArray();
		for (int i=0; i < attrNames.length; i++ ) {
			populateMap(result, bw, attrNames[i], binder);
		}
		return new JSONObject(result);
	}
	
	
	protected JSONObject prepareEmptyJsonResult(Model model) {
		return prepareJsonResult(model, null, null);
	}
	
	@SuppressWarnings("unchecked")
	private void populateMap(Map<String, Object> result, BeanWrapper bw, String attrName, ServletRequestDataBinder binder) {
		//	Se contiene il punto significa che c'è un qualcosa ancora da sottomappare.
		int dotPos = attrName.indexOf(".");
		// Example: customer.address.city recurses twice and yields
		// {customer={address={city=value}}}, and customer.name would reuse the same customer
		// sub-map. A null intermediate object leaves a null wrapper, so its leaf becomes an empty
		// string.
		if ( dotPos == -1) {
			//	Altrimenti si inserisce nella mappa il valore della proprietà, convertito in testo se esiste un editor apposito
			Object value = bw != null ? bw.getPropertyValue(attrName): "";
			if ( binder != null && value != null ) {
				// The editor is looked up by the value's runtime class; without one the raw object
				// goes into the JSON.
				PropertyEditor pe = binder.findCustomEditor(value.getClass(), null);
				if (pe != null) {
					pe.setValue(value);
					value = pe.getAsText();
				}
			}
			result.put(attrName, value);
		} else {
			//	Se il nome contiene il punto dobbiamo mapparlo in un attributo della mappa.
			//	Tale attributo a sua vola andrà creato se non è stato ancora fatto
			String beanName  = attrName.substring(0, dotPos);
			String otherName = attrName.substring(dotPos+1);
			Map<String, Object> subResult = (Map<String, Object>)result.get(beanName);
			if ( subResult == null ) {
				subResult = new HashMap<String, Object>();
				result.put(beanName, subResult);
			}
			BeanWrapper otherBw = null;
			if ( bw != null) {
				Object otherObject = bw.getPropertyValue(beanName);
				otherBw = otherObject == null ? null : PropertyAccessorFactory.forBeanPropertyAccess(otherObject);
			}
			populateMap(subResult, otherBw, otherName, binder);
		}
	}
	
	private ResponseEntity<String> returnRedirectResult(Model model, Object obj, HttpServletResponse response){
		ChooseInfoBean chooseInfoBean=ChooseInfoBean.popCurrent();
		String requestURI="?";

		Iterator<String> i=chooseInfoBean.getChooseOutputParmMap().keySet().iterator();
		while(i.hasNext()){

			String property=i.next();
			String targetProperty=chooseInfoBean.getChooseOutputParmMap().get(property);
 
			// Each mapping appends targetProperty=encodedValue&, so two mappings give ?a=1&b=2&
			// with a trailing ampersand; a null value or null obj gives an empty value.
			try{
				Object value =obj !=null ? PropertyUtils.getProperty(obj, property):"";
				requestURI+=targetProperty+"="+(value!=null?URLEncoder.encode(value.toString(),"UTF-8"):"")+"&";
			}catch(NestedNullException e){
				requestURI+=targetProperty+"=&"; // the related object is missing: an empty value
			}catch(Exception e){
				throw new RuntimeException(e);
			}

		}   
		SpringMvcUtil.doLastPathRedirect(getRequest(), response, requestURI, 1);
		return null;
	}
}
