package it.mice.voila.runtime.springmvc.csrf;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Campo di un form mostrato all'utente, con i valori che una POST puo' rimandare.
 */
public class FormField implements Serializable {

	private static final long serialVersionUID = 2937183746284759201L;

	private String parameterName;
	private String parameterType;
	private boolean readonly;
	/**
	 * A LinkedHashSet drops duplicate values and keeps the order in which they were added, which
	 * toString shows.
	 */
	private Collection<String> parameterValue = new LinkedHashSet<String>();
	private Object actualValue;

	public FormField(String name, String type, boolean readonly) {
		this.parameterName = name;
		this.parameterType = type;
		this.readonly = readonly;
	}

	/**
	 * @return i valori ammessi (collezione modificabile)
	 */
	public Collection<String> getParameterValue() {
		// This returns the live set, so a caller that changes it changes the allowed values of
		// this field.
		return parameterValue;
	}

	public String getParameterType() {
		return parameterType;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	/**
	 * Lascia come unico valore ammesso quello indicato.
	 */
	public void leaveOnlyThisValue(String value) {
		// Clear comes before add, so afterwards exactly one value is allowed, even when that value
		// is null.
		parameterValue.clear();
		parameterValue.add(value);
	}

	public Object getActualValue() {
		return actualValue;
	}

	public void setActualValue(Object actualValue) {
		this.actualValue = actualValue;
	}

	@Override
	public String toString() {
		return "FormField [name=" + parameterName + ", type=" + parameterType + ", readonly=" + readonly
				+ ", values=" + parameterValue + "]";
	}
}
