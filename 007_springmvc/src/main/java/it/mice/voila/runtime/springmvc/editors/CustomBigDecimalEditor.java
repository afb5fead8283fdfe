/*
 * Parses and renders BigDecimal values with a comma as the decimal separator, optionally binding
 * blank text to null.
 */
package it.mice.voila.runtime.springmvc.editors;

import java.beans.PropertyEditorSupport;
import java.math.BigDecimal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class CustomBigDecimalEditor extends PropertyEditorSupport {
	
	
	/**
	 * When true, null, empty or whitespace-only text binds to null; otherwise such text reaches
	 * the parser and fails.
	 */
	private final boolean allowEmpty;
	
	Log log  = LogFactory.getLog(CustomBigDecimalEditor.class);

	public CustomBigDecimalEditor(boolean allowEmpty) {
		super();
		this.allowEmpty = allowEmpty;
	}


	public void setAsText(String text) throws IllegalArgumentException {
		if (this.allowEmpty && !StringUtils.hasText(text)) {
			// Treat empty String as null value.
			setValue(null);
		}
		else {
			try {
				// Every comma becomes a point, so "1,5" parses as 1.5 but "1.000,5" becomes
				// "1.000.5" and fails. A caught NullPointerException from null text also surfaces
				// as IllegalArgumentException.
				setValue(new BigDecimal(text.replace(",", ".")));
			}
			catch (Exception ex) {
				throw new IllegalArgumentException("Could not parse numeric value to a valid BigDecimal: "+ex.getMessage(),ex);
			}
		}
	}

	public String getAsText() {
		BigDecimal value =  (BigDecimal) getValue();
		// toString may use exponent form; for example a value parsed from "1E+3" renders as
		// "1E+3".
		return (value != null ? value.toString().replace(".", ",") : "");
	}

}
