/*
 * Extends Spring's JavaMailSenderImpl with a Velocity engine, the server's MailConfig and two
 * flags. sendEmails passes the template, the sender itself, the data map and the attachment map to
 * MailUtils to build a MimeMessageHelper, then sends that helper's message. Sending goes through
 * doSend, which delegates to the parent transport unless testMode is set. In test mode, doSend
 * serialises each message and writes it to the log instead.
 */
package it.mice.voila.runtime.mail.senders;

import it.mice.voila.runtime.mail.beans.MailConfig;
import it.mice.voila.runtime.mail.beans.MailTemplate;
import it.mice.voila.runtime.mail.utils.MailUtils;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * Sender di un server SMTP (uno per MailConfig, bean prototype "mimeMailSenderImpl" configurato dal MailManager).
 * In test mode i messaggi sono costruiti e scritti nel log, senza inviarli.
 */
public class MimeMailSenderImpl extends JavaMailSenderImpl {

	private static Log log = LogFactory.getLog(MimeMailSenderImpl.class);

	private MailConfig mailConfig;
	private VelocityEngine velocityEngine;
	private boolean testMode = false;
	/**
	 * This class stores the flag but never reads it; MailManagerTest expects it to be true only
	 * for the server whose session authenticates.
	 */
	private boolean useSPA = false;

	public MailConfig getMailConfig() {
		return mailConfig;
	}

	public void setMailConfig(MailConfig mailConfig) {
		this.mailConfig = mailConfig;
	}

	public VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public boolean isUseSPA() {
		return useSPA;
	}

	public void setUseSPA(boolean useSPA) {
		this.useSPA = useSPA;
	}

	/**
	 * Costruisce la mail del template con i dati e gli allegati dati e la invia.
	 */
	@SuppressWarnings("rawtypes")
	public void sendEmails(MailTemplate template, Map objectMap, Map allegati) {
		send(MailUtils.createNewMimeMessageHelper(template, this, objectMap, allegati).getMimeMessage());
	}

	@Override
	protected void doSend(MimeMessage[] mimeMessages, Object[] originalMessages) {
		// Returning right after the real send keeps the logging loop for test mode only.
		if (!testMode) {
			super.doSend(mimeMessages, originalMessages);
			return;
		}
		for (MimeMessage mimeMessage : mimeMessages) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// writeTo serialises the whole MIME message, headers and encoded parts included,
				// and the bytes are read as UTF-8 for the log; the log line reads the config id,
				// so test mode needs mailConfig set.
				mimeMessage.writeTo(out);
				log.info("Test mode (" + mailConfig.getMailConfigId() + "), mail not sent:\n" + out.toString("UTF-8"));
			} catch (Exception e) {
				// A message that fails to serialise ends the loop with Spring's
				// MailPreparationException, so the messages after it in the same batch are not
				// logged.
				throw new MailPreparationException(e);
			}
		}
	}

}
