/*
 * Maps each form field name rendered for the user to a FormField holding its type, readonly flag
 * and the values it may be submitted with. Fields are added while forms render and adjusted by
 * setReadOnly; CSRFHandlerInterceptor reads the map to vet POST parameters.
 */
package it.mice.voila.runtime.springmvc.csrf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SecuritySessionBean implements Serializable{


	private static final long serialVersionUID = -6539168343340594151L;
	private Map<String, FormField> formFields = new HashMap<String, FormField>();


	public Map<String, FormField> getFormFields() {
		return formFields;
	}

	public void setFormFields(Map<String, FormField> formFields) {
		this.formFields = formFields;
	}


	/**
	 * Text after each '?' in the name is registered as hidden name=value pairs. For example
	 * "save?id=5" adds the submit "save?id=5" and the hidden field id with value "5". Every part
	 * after a '?' must contain '=', since subParts[1] is read.
	 */
	public FormField addSubmitFormField(String name, String value) {
		FormField ff = addFormField(name, value, "submit");
		String[] parts = name.split("\\?");
		for(int i=1; i< parts.length;i++){
			String [] subParts = parts[i].split("=");
			addFormField(subParts[0], subParts[1], "hidden");
		}
		return ff;
	}
	
	/**
	 * A field named "row" yields "rowDeleteFlag", accepting both "true" and "false".
	 */
	public FormField addDeleteFlagFormField(String name) {
		String fieldName = name+"DeleteFlag";
		FormField ff = addFormField(fieldName,"true","check");
		ff.getParameterValue().add("false");
		return ff;
	}



	/**
	 * The first call for a name fixes its type and readonly flag, which is true for any type
	 * except text, textarea and password; later calls only add a value.
	 */
	public FormField addFormField(String name, String value, String type) {
		FormField ff = formFields.get(name);
		if(ff==null){
			ff = new FormField(name, type, !isEditable(type));
			formFields.put(name, ff);
		}
		ff.getParameterValue().add(value);
		return ff;
	}


	

	private boolean isEditable(String type) {
		return "text".equals(type)
				|| "textarea".equals(type)
				|| "password".equals(type);
	}


	public FormField setReadOnly(String name, boolean readonly, String value) {
		return setReadOnly(name, readonly, value, null);
	}
	/**
	 * Making a field readonly narrows it to the one value and stores actualValue for numeric
	 * comparison. Making an editable field writable clears its values, so any input is accepted.
	 * An unknown name changes nothing and returns null.
	 */
	public FormField setReadOnly(String name, boolean readonly, String value, Object actualValue) {
		FormField ff = formFields.get(name);
		if(ff!=null){
			ff.setReadonly(readonly);
			if(readonly){
				ff.leaveOnlyThisValue(value);
				ff.setActualValue(actualValue);
			}
			else if(isEditable(ff.getParameterType()))
				ff.getParameterValue().clear();
		}
		return ff;
	}


	@Override
	public String toString() {
		return "SecuritySessionBean [formFields=" + formFields + "]";
	}

	
	
}
