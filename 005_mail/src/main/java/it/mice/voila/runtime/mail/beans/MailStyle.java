package it.mice.voila.runtime.mail.beans;

/**
 * Stile di una mail: HTML messo prima e dopo il corpo HTML del template, prima della sua elaborazione.
 */
public class MailStyle {

	/**
	 * Added before the Velocity pass, so header and footer may use the same @{...} expressions as
	 * the body.
	 */
	private String mailStyleHeader;
	private String mailStyleFooter;

	public String getMailStyleHeader() {
		return mailStyleHeader;
	}

	public void setMailStyleHeader(String mailStyleHeader) {
		this.mailStyleHeader = mailStyleHeader;
	}

	public String getMailStyleFooter() {
		return mailStyleFooter;
	}

	public void setMailStyleFooter(String mailStyleFooter) {
		this.mailStyleFooter = mailStyleFooter;
	}

}
