/*
 * One webapp and one mail server are shared by all tests. They are started once in start, which
 * also records the base URL and a JdbcTemplate on the webapp's own DataSource. The tests drive the
 * site through request and login, and a shared CookieManager carries the session between calls.
 * Clearing its store starts a new anonymous session. Tests that change users or operations undo
 * the change in a finally block, and republish the map where needed, so the other tests still see
 * the original data whatever order they run in.
 */
package it.mice.voila.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * Starts the example webapp in an embedded Jetty on a free loopback port and walks it over HTTP;
 * its mail goes to a loopback SMTP server (Wiser) on another free port.
 */
public class ExampleApplicationTest {

	/**
	 * Admin-only link to the security map reload page, used to check whether the menu shows it and
	 * whether the URL is allowed.
	 */
	private static final String RELOAD_LINK = "/manage/security/init";

	private static Server server;
	private static String base;
	private static JdbcTemplate db;
	/**
	 * Installed as the JVM-wide cookie handler in start, so HttpURLConnection sends the session
	 * cookie back on every later request.
	 */
	private static CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/**
	 * Overwritten by each request, so it always holds the header of the most recent response.
	 */
	private static String csp;
	private static Wiser wiser;

	@BeforeClass
	public static void start() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick a free port; the socket is closed so Wiser can bind that
		// port itself.
		ServerSocket socket = new ServerSocket(0, 1, loopback);
		wiser = new Wiser(socket.getLocalPort());
		socket.close();
		wiser.getServer().setBindAddress(loopback);
		wiser.start();
		// The webapp starts only afterwards, so the property is already set when its configuration
		// loads.
		System.setProperty("mail.port", String.valueOf(wiser.getServer().getPort()));
		// Port 0 again; the real port is read back from the connector once the server has started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// Adds annotation scanning to the server's configuration classes, placed before
		// JettyWebXmlConfiguration.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// The webapp loads classes from the test classpath first rather than from its own folder.
		webapp.setParentLoaderPriority(true);
		// the runtime's views and tags (jar or classes folder) and JSTL, found on the test classpath
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/voila-springmvc-[^/]*\\.jar$|.*/007_springmvc/target/classes/?$|.*/jstl-[^/]*\\.jar$");
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// The DataSource bean comes from the running webapp, so the tests change the same database
		// the pages read.
		db = new JdbcTemplate(WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext())
				.getBean(DataSource.class));
		CookieHandler.setDefault(cookies);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Removes the JVM-wide handler before the servers stop, so it does not outlive this class.
		CookieHandler.setDefault(null);
		server.stop();
		wiser.stop();
	}

	@Test
	public void adminLogsInSeesTheReloadEntryAndReloadsTheSecurityMap() throws Exception {
		cookies.getCookieStore().removeAll();
		String page = request("/login", null, 200);
		assertTrue(page, page.contains("name=\"CSRFToken\""));
		assertTrue(page.contains("action=\"/login/confirm\""));
		// csp holds the header from the /login response fetched just above.
		assertNotNull(csp);
		assertTrue(csp, csp.startsWith("default-src 'none'"));

		assertTrue(login("admin", "admin").contains(RELOAD_LINK));
		assertTrue(request(RELOAD_LINK, null, 200).contains("action=\"/manage/security/publish\""));
		// Earlier tests may already have sent mail, so the count below only covers this publish.
		wiser.getMessages().clear();
		assertTrue(request("/manage/security/publish", "publish=publish", 200)
				.contains("The security configuration has been reloaded."));
		// the event securityPublish sends one mail (the page around it sends none)
		for (int i = 0; i < 50 && wiser.getMessages().isEmpty(); i++)
			Thread.sleep(100);
		// The loop above polls up to 50 times, 100 ms apart, which gives the mail about five
		// seconds to arrive.
		assertEquals(1, wiser.getMessages().size());
		WiserMessage mail = wiser.getMessages().get(0);
		assertEquals("admin@example.org", mail.getEnvelopeReceiver());
		assertEquals("Security map reloaded", mail.getMimeMessage().getSubject());
	}

	@Test
	public void userMenuLacksTheReloadEntryAndItsUrlIsRefused() throws Exception {
		String home = login("user", "user");
		assertTrue(home, home.contains("Welcome, user."));
		assertFalse(home.contains(RELOAD_LINK));
		// The 403 body comes from the error stream, which request reads for any status of 400 or
		// above.
		request(RELOAD_LINK, null, 403);
	}

	@Test
	public void anonymousRequestGoesToTheLoginPage() throws Exception {
		cookies.getCookieStore().removeAll();
		assertTrue(request("/home", null, 200).contains("action=\"/login/confirm\""));
	}

	@Test
	public void wrongPasswordOrEmptyUsernameIsDenied() throws Exception {
		assertTrue(login("admin", "wrong").contains("Access denied: Bad credentials"));
		// A failed login shows the form again, with the username filled in.
		assertTrue(login("admin", "nope").contains("value=\"admin\""));
		assertTrue(login("", "").contains("Access denied: Bad credentials"));
	}

	@Test
	public void reloadReadsTheMapAgainFromTheDatabase() throws Exception {
		// This changes only the database; the check a few lines below shows the user is still
		// refused until a publish reloads the map.
		db.update("update operations set profiles = 'ADMIN,USER' where name = 'securityReload'");
		try {
			login("user", "user");
			request(RELOAD_LINK, null, 403);
			login("admin", "admin");
			request("/manage/security/publish", "publish=publish", 200);
			login("user", "user");
			request(RELOAD_LINK, null, 200);
		} finally {
			// Restores the row and publishes again as admin, so later tests see the original map
			// even if an assertion above failed.
			db.update("update operations set profiles = 'ADMIN' where name = 'securityReload'");
			login("admin", "admin");
			request("/manage/security/publish", "publish=publish", 200);
		}
	}

	@Test
	public void changePasswordChecksTheNewOneAndStoresIt() throws Exception {
		cookies.getCookieStore().removeAll();
		// Cookies are cleared first, so the change-password page must be reachable without a
		// session.
		assertTrue(request("/login/changePassword", null, 200).contains("action=\"/login/doChangePassword\""));
		assertTrue(changePassword("admin", "admin", "a1", "a2").contains("do not match"));
		assertTrue(changePassword("admin", "admin", "admin", "admin").contains("must differ from the old one"));
		assertTrue(changePassword("admin", "bad", "a1", "a1").contains("Access denied: wrong username or password."));
		try {
			assertTrue(changePassword("admin", "admin", "secret", "secret").contains("The password has been changed."));
			assertTrue(login("admin", "admin").contains("Access denied"));
			assertTrue(login("admin", "secret").contains("Welcome, admin."));
		} finally {
			// Writes the stored password back to the value the other tests log in with, whether or
			// not the change above succeeded.
			db.update("update users set password = 'admin' where username = 'admin'");
		}
	}

	private static String changePassword(String user, String old, String new1, String new2) throws Exception {
		// The values are joined without URL encoding, so callers pass only plain letters and
		// digits.
		return request("/login/doChangePassword",
				"j_username=" + user + "&j_password=" + old + "&newPassword=" + new1 + "&newPassword2=" + new2, 200);
	}

	/** Logs in through the login form's action, with a new session, and returns the page it lands on. */
	private static String login(String user, String password) throws Exception {
		cookies.getCookieStore().removeAll();
		// Each login starts from an empty cookie store, so it gets a new session instead of
		// reusing the previous user's.
		return request("/login/confirm", "j_username=" + user + "&j_password=" + password, 200);
	}

	/** GET (or POST of the given form), following redirects; checks the final status and returns the body. */
	private static String request(String path, String form, int status) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if (form != null) {
			// Enabling output turns the request into a POST; writing the form sends it as the
			// body.
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// Reading the status code sends the request; the path is used as the assertion message.
		assertEquals(path, status, connection.getResponseCode());
		csp = connection.getHeaderField("Content-Security-Policy");
		// For status codes of 400 and above, getInputStream throws, so the body is read from the
		// error stream instead.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The \A delimiter matches only at the start of input, so one next() returns the whole
		// body; an empty body gives no token and the method returns "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return body;
	}
}
