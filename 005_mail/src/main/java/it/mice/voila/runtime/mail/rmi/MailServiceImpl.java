/*
 * Carries out MailService by finding the MIME sender for the given mail config id through
 * MailUtils, rebuilding the message from the bean's raw bytes and sending it with that sender.
 */
package it.mice.voila.runtime.mail.rmi;

import it.mice.voila.runtime.mail.manager.MailManager;
import it.mice.voila.runtime.mail.senders.MimeMailSenderImpl;
import it.mice.voila.runtime.mail.utils.MailUtils;

import java.io.ByteArrayInputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MailServiceImpl implements MailService {
	
	private static Log logger = LogFactory.getLog(MailServiceImpl.class);
	@Autowired
	private MailManager mailSenderManager;
	
	@Override
	public void sendMail(MimeMessageBean mimeMessageBean, String mailConfigId) {		
		MimeMailSenderImpl mailSender = MailUtils.fetchMailSender(mailSenderManager, mailConfigId);
		MimeMessage mimeMessage;
		try {
			// The bytes are parsed as a complete MIME message within the sender's session. Parse
			// failures are rethrown as an unchecked RuntimeException.
			mimeMessage = new MimeMessage(mailSender.getSession(), new ByteArrayInputStream(mimeMessageBean.getMimeMessage()));
		} catch (MessagingException e) {
			throw new RuntimeException(e);
		}
		mailSender.send(mimeMessage);
	}
	
}
