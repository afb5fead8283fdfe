/*
 * Shared fixture for the mail tests. Once per class it starts Wiser on a free loopback port,
 * publishes that port as the smtp.port system property, loads mail-context.xml and looks up the
 * MailManager. After the class it closes the context and stops Wiser. Before each test it empties
 * Wiser's message list. Helpers gather envelope recipients and subjects into sorted sets, and
 * build maps from key-value pairs.
 */
package it.mice.voila.runtime.mail;

import it.mice.voila.runtime.mail.manager.MailManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/** Loopback SMTP server (Wiser) and the mail context of src/test/resources/mail-context.xml. */
public abstract class MailTestSupport {

	protected static Wiser wiser;
	protected static ClassPathXmlApplicationContext ctx;
	protected static MailManager manager;

	@BeforeClass
	public static void start() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system choose a free port on the loopback address; the socket is closed
		// only to read that number, and the port is then handed to Wiser.
		ServerSocket socket = new ServerSocket(0, 1, loopback);
		int port = socket.getLocalPort();
		socket.close();
		wiser = new Wiser(port);
		wiser.getServer().setBindAddress(loopback);
		wiser.start();
		// The property must be set before the context loads, because the local sender's port comes
		// from smtp.port.
		System.setProperty("smtp.port", String.valueOf(port));
		ctx = new ClassPathXmlApplicationContext("mail-context.xml");
		manager = ctx.getBean(MailManager.class);
	}

	@AfterClass
	public static void stop() {
		ctx.close();
		wiser.stop();
	}

	@Before
	public void clear() {
		wiser.getMessages().clear();
	}

	/** Envelope recipients of the received mails. */
	protected static Set<String> recipients() {
		// A TreeSet removes duplicates and sorts the entries, so comparing against set(...)
		// ignores the delivery order and repeated addresses.
		Set<String> result = new TreeSet<String>();
		for (WiserMessage message : wiser.getMessages())
			result.add(message.getEnvelopeReceiver());
		return result;
	}

	/** Subjects of the received mails. */
	protected static Set<String> subjects() throws Exception {
		Set<String> result = new TreeSet<String>();
		for (WiserMessage message : wiser.getMessages())
			result.add(message.getMimeMessage().getSubject());
		return result;
	}

	protected static Set<String> set(String... values) {
		return new TreeSet<String>(Arrays.asList(values));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static Map map(Object... keyValues) {
		Map result = new HashMap();
		// Arguments are read as key, value pairs: map("a", 1, "b", 2) gives {a=1, b=2}; an odd
		// count throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keyValues.length; i += 2)
			result.put(keyValues[i], keyValues[i + 1]);
		return result;
	}
}
