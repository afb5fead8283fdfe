/*
 * Describes one mail template as a bean with no behaviour of its own: an enable flag, an id, the
 * server config it sends through, and the sender, recipient and reply-to strings. It also holds
 * the subject, the HTML and plain-text bodies, the attachment lines, a skipTitle flag, three
 * recipient-selector collections and an optional style. MimeMailSenderImpl.sendEmails hands a
 * template to MailUtils, which builds the message from these values. The three selector lists
 * start as empty ArrayLists, so they can be iterated without a null check unless a setter replaces
 * them with null.
 */
package it.mice.voila.runtime.mail.beans;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Template di una mail. Mittente, destinatari (liste separate da virgola), oggetto e corpi sono elaborati con
 * Velocity (sintassi @{...}); gli allegati sono righe nomefile=proprieta.annidata dei dati della mail.
 */
public class MailTemplate {

	/**
	 * Both boolean flags default to false until their setters are called.
	 */
	private boolean enabled;
	private String mailTemplateId;
	/**
	 * The config links the template to one SMTP server; the template keeps the object it was
	 * given, not a copy of its values.
	 */
	private MailConfig theMailConfig;
	private String mailFrom;
	private String mailTo;
	private String mailCc;
	private String mailBcc;
	private String mailReplyTo;
	private String mailSubject;
	private String mailBodyHtml;
	private String mailBodyText;
	private String attachments;
	private boolean skipTitle;
	/**
	 * The selector lists are created eagerly, so a template built without selectors holds empty
	 * lists rather than null.
	 */
	private Collection<MailSelector> mailToSelectors = new ArrayList<MailSelector>();
	private Collection<MailSelector> mailCcSelectors = new ArrayList<MailSelector>();
	private Collection<MailSelector> mailBccSelectors = new ArrayList<MailSelector>();
	private MailStyle theMailStyle;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getMailTemplateId() {
		return mailTemplateId;
	}

	public void setMailTemplateId(String mailTemplateId) {
		this.mailTemplateId = mailTemplateId;
	}

	public MailConfig getTheMailConfig() {
		return theMailConfig;
	}

	public void setTheMailConfig(MailConfig theMailConfig) {
		this.theMailConfig = theMailConfig;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	public String getMailCc() {
		return mailCc;
	}

	public void setMailCc(String mailCc) {
		this.mailCc = mailCc;
	}

	public String getMailBcc() {
		return mailBcc;
	}

	public void setMailBcc(String mailBcc) {
		this.mailBcc = mailBcc;
	}

	public String getMailReplyTo() {
		return mailReplyTo;
	}

	public void setMailReplyTo(String mailReplyTo) {
		this.mailReplyTo = mailReplyTo;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getMailBodyHtml() {
		return mailBodyHtml;
	}

	public void setMailBodyHtml(String mailBodyHtml) {
		this.mailBodyHtml = mailBodyHtml;
	}

	public String getMailBodyText() {
		return mailBodyText;
	}

	public void setMailBodyText(String mailBodyText) {
		this.mailBodyText = mailBodyText;
	}

	public String getAttachments() {
		return attachments;
	}

	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}

	public boolean isSkipTitle() {
		return skipTitle;
	}

	public void setSkipTitle(boolean skipTitle) {
		this.skipTitle = skipTitle;
	}

	/**
	 * The getter returns the live list, so callers that add or remove selectors change this
	 * template directly.
	 */
	public Collection<MailSelector> getMailToSelectors() {
		return mailToSelectors;
	}

	/**
	 * The given collection reference is stored as it is; passing null here brings back the null
	 * case that the field initialiser avoids.
	 */
	public void setMailToSelectors(Collection<MailSelector> mailToSelectors) {
		this.mailToSelectors = mailToSelectors;
	}

	public Collection<MailSelector> getMailCcSelectors() {
		return mailCcSelectors;
	}

	public void setMailCcSelectors(Collection<MailSelector> mailCcSelectors) {
		this.mailCcSelectors = mailCcSelectors;
	}

	public Collection<MailSelector> getMailBccSelectors() {
		return mailBccSelectors;
	}

	public void setMailBccSelectors(Collection<MailSelector> mailBccSelectors) {
		this.mailBccSelectors = mailBccSelectors;
	}

	public MailStyle getTheMailStyle() {
		return theMailStyle;
	}

	public void setTheMailStyle(MailStyle theMailStyle) {
		this.theMailStyle = theMailStyle;
	}

}
