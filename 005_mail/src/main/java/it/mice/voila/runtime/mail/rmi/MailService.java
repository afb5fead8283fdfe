/*
 * Sends an already-serialized MIME message through a chosen mail config.
 */
package it.mice.voila.runtime.mail.rmi;

public interface MailService {
	void sendMail(MimeMessageBean mimeMessageBean, String mailConfigId);
}
