/*
 * Tests the login controller through MockMvc against a stub user "mario" whose stored password is
 * "old". login() builds a DAO provider with an MD5 encoder. When salted is true, the stored hash
 * is salted with the username and a salt source is set to match. The stub records each password
 * update in the shared updated list. Tests share one session across requests and check view names,
 * the model, session attributes and the message keys the controller leaves in the request.
 */
package it.mice.voila.runtime.springmvc.controller;

import static it.mice.voila.runtime.springmvc.Web.*;
import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import it.mice.voila.runtime.security.DefaultDaoAuthenticationProvider;
import it.mice.voila.runtime.security.UserDetailsJdbcDao;
import it.mice.voila.runtime.springmvc.form.LoginForm;
import it.mice.voila.runtime.util.UserMessages;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.dao.ReflectionSaltSource;
import org.springframework.security.authentication.encoding.Md5PasswordEncoder;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

public class LoginControllerTest {

	/**
	 * JUnit 4 creates a new test instance per test method, so this session and the updated list
	 * start empty in every test.
	 */
	private MockHttpSession session = new MockHttpSession();
	/**
	 * Holds one "username=newPassword" entry per update call; ArrayList.add always returns true,
	 * so the stub always reports the update as successful.
	 */
	private List<String> updated = new ArrayList<String>();

	/** La pagina di login su un utente 'mario' con password 'old', codificata col sale dello username se salted. */
	private MockMvc login(final boolean salted) {
		final Md5PasswordEncoder encoder = new Md5PasswordEncoder();
		DefaultDaoAuthenticationProvider provider = new DefaultDaoAuthenticationProvider();
		provider.setPasswordEncoder(encoder);
		provider.setUserDetailsService(new UserDetailsJdbcDao() {
			@Override
			public UserDetails loadUserByUsername(String username) {
				// Each call encodes "old" with the username as salt or with no salt. The provider
				// can verify the password only if its salt source yields the same salt.
				return new User(username, encoder.encodePassword("old", salted ? username : null), AuthorityUtils.NO_AUTHORITIES);
			}

			@Override
			public boolean updateNewPassword(String username, String newPassword, DefaultDaoAuthenticationProvider provider) {
				return updated.add(username + "=" + newPassword);
			}
		});
		// The salt source reads the "username" property of the loaded user, matching the salt used
		// by the stub. Without it a salted hash would never match and every salted login would
		// fail.
		if (salted) {
			ReflectionSaltSource saltSource = new ReflectionSaltSource();
			saltSource.setUserPropertyToUse("username");
			provider.setSaltSource(saltSource);
		}
		LoginController controller = new LoginController();
		controller.setDaoAuthenticationProvider(provider);
		return mvc(controller);
	}

	@Test
	public void loginPageShowsTheLastUsernameAndErrorAfterAFailedLogin() throws Exception {
		// The last username is stored HTML-escaped, as confirm leaves it, and the page is expected
		// to show it unescaped as "m&rio".
		session.setAttribute("SPRING_SECURITY_LAST_USERNAME", "m&amp;rio");
		session.setAttribute("SPRING_SECURITY_LAST_EXCEPTION", new BadCredentialsException("Bad credentials"));
		MvcResult result = login(true).perform(get("/login").param("login_error", "1").session(session)).andExpect(view().name("loginPage")).andReturn();
		assertEquals("m&rio", ((LoginForm) result.getModelAndView().getModel().get("loginForm")).getJ_username());
		UserMessages messages = (UserMessages) result.getRequest().getAttribute("message");
		// Expected key strings list each message key followed by a comma, so
		// "message.accessDeniedParam," means exactly one message.
		assertEquals("message.accessDeniedParam,", keys(messages));
		assertEquals("Bad credentials", messages.get(0).getMessageParams()[0]);
	}

	@Test
	public void confirmForwardsThePostedCredentialsToTheSecurityCheck() throws Exception {
		// The username and password hold space, &, + and = characters. The controller must forward
		// rather than redirect so the posted parameters still reach the security check, and
		// redirectedUrl(null) asserts that no redirect happened.
		login(true).perform(post("/login/confirm").param("j_username", "mario rossi&x").param("j_password", "p+w=1").param("disableJavascript", "true")
				.session(session)).andExpect(view().name("forward:/j_spring_security_check")).andExpect(redirectedUrl(null));
		assertEquals("true", session.getAttribute(LoginController.DISABLE_JAVASCRIPT));
	}

	@Test
	public void confirmKeepsTheUsernameEscapedForTheLoginPageAfterAFailedLogin() throws Exception {
		// Only the session side effect is checked: the raw "m&rio" is expected back escaped as
		// "m&amp;rio".
		login(true).perform(post("/login/confirm").param("j_username", "m&rio").session(session));
		assertEquals("m&amp;rio", session.getAttribute("SPRING_SECURITY_LAST_USERNAME"));
	}

	@Test
	public void changePasswordChecksTheOldOneWithTheUserSaltAndTheConfirmation() throws Exception {
		// Each row is old password, new password, confirmation, expected key. For example, "bad"
		// fails authentication against "old" and gives accessDenied. Repeating "old" as the new
		// password gives newPasswordEqualToOldOne.
		String[][] cases = { { "old", "new", "new", "message.newPasswordUpdateOK," }, { "old", "new", "neu", "message.newPasswordConfirmMismatch," },
				{ "old", "old", "old", "message.newPasswordEqualToOldOne," }, { "bad", "new", "new", "message.accessDenied," } };
		// Every case runs both with and without salt, so the old-password check must work in both
		// encodings.
		for (boolean salted : new boolean[] { true, false }) {
			for (String[] c : cases) {
				MvcResult result = login(salted).perform(post("/login/doChangePassword").param("j_username", "mario").param("j_password", c[0])
						.param("newPassword", c[1]).param("newPassword2", c[2])).andExpect(view().name("loginPage")).andReturn();
				assertEquals(c[3], keys((UserMessages) result.getRequest().getAttribute("message")));
			}
		}
		// Only the first row reaches the update, once per salting mode, giving exactly two
		// identical entries.
		assertEquals("[mario=new, mario=new]", updated.toString());
	}
}
