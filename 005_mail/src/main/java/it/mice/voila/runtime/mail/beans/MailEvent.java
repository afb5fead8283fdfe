package it.mice.voila.runtime.mail.beans;

import java.util.Collection;

/**
 * Evento di mail: invia tutti i suoi template, dopo aver aggiunto ai dati le variabili dello script
 * (righe nome=proprieta.annidata).
 */
public class MailEvent {

	private boolean enabled;
	private String mailEventId;
	/**
	 * One name=nested.property per line. Each name becomes an extra variable in the mail data
	 * before the templates are rendered.
	 */
	private String script;
	/**
	 * Each template produces its own mail. In the tests the event user_save yields two mails,
	 * "Audit Bob" and "Saved Bob".
	 */
	private Collection<MailTemplate> theMailTemplate;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getMailEventId() {
		return mailEventId;
	}

	public void setMailEventId(String mailEventId) {
		this.mailEventId = mailEventId;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public Collection<MailTemplate> getTheMailTemplate() {
		return theMailTemplate;
	}

	public void setTheMailTemplate(Collection<MailTemplate> theMailTemplate) {
		this.theMailTemplate = theMailTemplate;
	}

}
