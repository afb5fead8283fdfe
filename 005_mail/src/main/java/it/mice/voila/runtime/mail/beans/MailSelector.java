package it.mice.voila.runtime.mail.beans;

import it.mice.voila.runtime.mail.utils.MailUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.app.VelocityEngine;

/**
 * Selettore di destinatari: l'espressione (sintassi @{...} dei template) e' elaborata sui dati della mail e
 * il risultato, una lista di indirizzi separati da virgola, aggiunge destinatari al template.
 */
public class MailSelector {

	private String expression;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * Returns an empty set when rendering gives null. Addresses are trimmed, blanks between commas
	 * are dropped and duplicates collapse. Example: "a@x, ,b@x,a@x" gives {a@x, b@x}.
	 */
	public Set<String> getSelectedEmails(Object dataObject, VelocityEngine engine) {
		Set<String> emails = new HashSet<String>();
		String converted = MailUtils.convertTemplate(expression, dataObject, engine);
		if (converted != null) {
			for (String email : converted.split(",")) {
				if (!StringUtils.isBlank(email))
					emails.add(email.trim());
			}
		}
		return emails;
	}

}
