/*
 * Supplies fixed credentials to a JavaMail session: each time the session asks for a password,
 * getPasswordAuthentication returns a new PasswordAuthentication built from the constructor's
 * username and password.
 */
package it.mice.voila.runtime.mail.senders;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Authenticator della sessione JavaMail con le credenziali del server configurato.
 */
public class MailAuthenticator extends Authenticator {

	private final String username;
	private final String password;

	public MailAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}

}
