/*
 * Drives MailManager, loaded from the shared test context, against the loopback Wiser server. The
 * tests cover template sending with rendered recipients, bodies, style and an attachment, and
 * event sending with script variables. They also cover base-URL substitution from a system
 * property, the per-config sender setup done at startup, and the refusal of an unknown template
 * id. Each test reads what Wiser received through the helpers in MailTestSupport.
 */
package it.mice.voila.runtime.mail;

import static org.junit.Assert.*;
import it.mice.voila.runtime.mail.senders.MimeMailSenderImpl;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.mail.PasswordAuthentication;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class MailManagerTest extends MailTestSupport {

	@Test
	public void sendByTemplateRendersRecipientsBodiesStyleAndAttachment() throws Exception {
		// The report entry is an InputStream inside the data map; the template's attachment lines
		// must turn it into a part named report.txt.
		manager.sendEmailByTemplate("welcome", map(
				"user", map("name", "Ann", "email", "ann@example.org", "team", "t1@example.org, t2@example.org"),
				"report", new ByteArrayInputStream("42 rows".getBytes("UTF-8"))));

		// These are envelope recipients, and they include addresses the headers do not show: the
		// To header holds only two of them and no Bcc header remains.
		assertEquals(set("ann@example.org", "boss@example.org", "t1@example.org", "t2@example.org"), recipients());
		MimeMessage mail = wiser.getMessages().get(0).getMimeMessage();
		assertEquals("Welcome Ann", mail.getSubject());
		assertEquals("noreply@example.org", mail.getFrom()[0].toString());
		assertEquals(2, mail.getRecipients(MimeMessage.RecipientType.TO).length);
		assertNull(mail.getRecipients(MimeMessage.RecipientType.BCC));
		String raw = new String(wiser.getMessages().get(0).getData(), "UTF-8");
		assertTrue(raw, raw.contains("Hello Ann"));
		// The HTML body must come out rendered and wrapped in the style markup as one contiguous
		// string.
		assertTrue(raw, raw.contains("<h1>Welcome Ann</h1><b>Ann</b><hr/>"));
		assertTrue(raw, raw.contains("filename=report.txt"));
		assertTrue(raw, raw.contains("42 rows"));
	}

	@Test
	public void sendByEventSendsEveryEnabledTemplateWithScriptVariables() throws Exception {
		manager.sendEmailByEvent("user_save", map("form", map("name", "Bob", "email", "bob@example.org")));
		assertEquals(set("audit@example.org", "bob@example.org"), recipients());
		// The user_save event sends two templates: an audit mail and one addressed to the saved
		// user.
		assertEquals(set("Audit Bob", "Saved Bob"), subjects());

		// The disabled template and the user_delete event must send nothing, so the count stays at
		// the two messages delivered above.
		manager.sendEmailByTemplate("off", map());
		manager.sendEmailByEvent("user_delete", map("form", map("name", "Bob", "email", "bob@example.org")));
		assertEquals(2, wiser.getMessages().size());
	}

	@Test
	public void templateKeepsTheDetectedBaseUrlWhenTheManagerHasNone() throws Exception {
		// The property is cleared in finally, so later tests do not see it even if the send
		// throws.
		System.setProperty("base.url", "http://shop.example.org/shop");
		try {
			manager.sendEmailByTemplate("signin", map());
		} finally {
			System.clearProperty("base.url");
		}
		assertEquals(set("Sign in at http://shop.example.org/shop/login"), subjects());
	}

	@Test
	public void startupConfiguresOneSenderPerMailConfig() throws Exception {
		// The map keys are the MailConfig ids, one sender for each config declared in the context.
		assertEquals(set("local", "secure", "tls"), manager.getMailServers().keySet());

		MimeMailSenderImpl local = manager.getMailServers().get("local");
		// The local sender takes the port that MailTestSupport stored in smtp.port before it
		// loaded the context.
		assertEquals(Integer.parseInt(System.getProperty("smtp.port")), local.getPort());
		assertEquals("smtp", local.getProtocol());
		assertEquals("false", local.getJavaMailProperties().get("mail.smtp.auth"));
		assertFalse(local.isUseSPA());

		MimeMailSenderImpl secure = manager.getMailServers().get("secure");
		Properties props = secure.getJavaMailProperties();
		assertEquals("smtps", secure.getProtocol());
		assertEquals("true", props.get("mail.smtps.auth"));
		assertEquals("true", props.get("mail.smtp.starttls.enable"));
		assertEquals("javax.net.ssl.SSLSocketFactory", props.get("mail.smtps.socketFactory.class"));
		assertEquals("joe", secure.getUsername());
		assertTrue(secure.isUseSPA());
		// requestPasswordAuthentication asks the session's Authenticator, so getting joe and pw
		// back shows that the session was built with MailAuthenticator and the config's
		// credentials.
		PasswordAuthentication auth = secure.getSession().requestPasswordAuthentication(null, 1, "smtps", null, null);
		assertEquals("joe", auth.getUserName());
		assertEquals("pw", auth.getPassword());

		MimeMailSenderImpl tls = manager.getMailServers().get("tls");
		// The tls sender uses STARTTLS over plain smtp on port 25, with authentication off.
		assertEquals(25, tls.getPort());
		assertEquals("smtp", tls.getProtocol());
		assertEquals("true", tls.getJavaMailProperties().get("mail.smtp.starttls.enable"));
		assertEquals("false", tls.getJavaMailProperties().get("mail.smtp.auth"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownTemplateIsRefused() {
		manager.sendEmailByTemplate("nope", map());
	}
}
