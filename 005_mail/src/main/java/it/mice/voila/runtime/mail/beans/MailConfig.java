/*
 * Plain JavaBean holding the connection settings of one SMTP server: host, port, credentials,
 * encryption mode, the SPA flag and the sender address. Each setting is a private field behind a
 * getter and setter pair, with no checks, defaults or derived values.
 */
package it.mice.voila.runtime.mail.beans;

/**
 * Configurazione di un server SMTP: mailConfigId e' la chiave con cui il MailManager registra il suo sender.
 */
public class MailConfig {

	/**
	 * Every field starts as null and the setters store values exactly as given, so blank or
	 * malformed settings pass through this class unchanged.
	 */
	private String mailConfigId;
	private String mailNomeHost;
	/**
	 * The port is an Integer rather than an int, so a port that was never set stays null instead
	 * of becoming 0.
	 */
	private Integer mailPort;
	private String mailUsername;
	private String mailPassword;
	/** SSL, TLS, TLS/SSL oppure nessuna cifratura. */
	private String mailCrypto;
	/** "S" per autenticare la sessione con un MailAuthenticator. */
	private String mailSPA;
	private String mailFromAddress;

	public String getMailConfigId() {
		return mailConfigId;
	}

	public void setMailConfigId(String mailConfigId) {
		this.mailConfigId = mailConfigId;
	}

	public String getMailNomeHost() {
		return mailNomeHost;
	}

	public void setMailNomeHost(String mailNomeHost) {
		this.mailNomeHost = mailNomeHost;
	}

	public Integer getMailPort() {
		return mailPort;
	}

	public void setMailPort(Integer mailPort) {
		this.mailPort = mailPort;
	}

	public String getMailUsername() {
		return mailUsername;
	}

	public void setMailUsername(String mailUsername) {
		this.mailUsername = mailUsername;
	}

	public String getMailPassword() {
		return mailPassword;
	}

	public void setMailPassword(String mailPassword) {
		this.mailPassword = mailPassword;
	}

	public String getMailCrypto() {
		return mailCrypto;
	}

	public void setMailCrypto(String mailCrypto) {
		this.mailCrypto = mailCrypto;
	}

	public String getMailSPA() {
		return mailSPA;
	}

	public void setMailSPA(String mailSPA) {
		this.mailSPA = mailSPA;
	}

	public String getMailFromAddress() {
		return mailFromAddress;
	}

	public void setMailFromAddress(String mailFromAddress) {
		this.mailFromAddress = mailFromAddress;
	}

}
