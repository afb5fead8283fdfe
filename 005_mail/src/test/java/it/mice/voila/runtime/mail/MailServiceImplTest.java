/*
 * Sends a prebuilt MIME message, carried as bytes in a MimeMessageBean, through MailService by
 * server id, and checks that test mode stops delivery. rawMail builds a minimal message in a fresh
 * JavaMail session and serialises it. One test expects delivery through the local server and a
 * MailSendException from the secure one. The other test switches the manager into test mode and
 * back again.
 */
package it.mice.voila.runtime.mail;

import static org.junit.Assert.*;
import it.mice.voila.runtime.mail.rmi.MailService;
import it.mice.voila.runtime.mail.rmi.MimeMessageBean;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.mail.MailSendException;

public class MailServiceImplTest extends MailTestSupport {

	private static MimeMessageBean rawMail() throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("app@example.org"));
		message.setRecipients(MimeMessage.RecipientType.TO, "raw@example.org");
		message.setSubject("Raw");
		message.setText("bytes");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return new MimeMessageBean(out.toByteArray());
	}

	@Test
	public void sendsRawBytesThroughTheNamedServer() throws Exception {
		MailService service = ctx.getBean(MailService.class);
		service.sendMail(rawMail(), "local");
		assertEquals(set("raw@example.org"), recipients());
		assertEquals(set("Raw"), subjects());
		try {
			service.sendMail(rawMail(), "secure");
			// Nothing listens for the secure config, so the send must fail with MailSendException,
			// and Wiser must still hold only the first message.
			fail("the secure server does not listen");
		} catch (MailSendException expected) {
			assertEquals(1, wiser.getMessages().size());
		}
	}

	@Test
	public void testModeSendsNothing() throws Exception {
		// afterPropertiesSet runs again after each change of the flag, so the new value takes
		// effect before sending; the finally block restores normal mode even if a send throws.
		manager.setTestMode(true);
		manager.afterPropertiesSet();
		try {
			ctx.getBean(MailService.class).sendMail(rawMail(), "local");
			manager.sendEmailByTemplate("saved", map("form", map("email", "x@example.org"), "who", "X"));
		} finally {
			manager.setTestMode(false);
			manager.afterPropertiesSet();
		}
		assertTrue(wiser.getMessages().isEmpty());
	}
}
