/*
 * Checks login through DefaultDaoAuthenticationProvider against an in-memory H2 database filled
 * from users.sql. The inner JdbcDao reads a user row and that user's profile rows with
 * JdbcTemplate, and builds a UserDetailImpl whose authorities carry the role prefix and profile
 * properties. login() wires a fresh provider with an MD5 encoder and that DAO for user anna. The
 * database is built with each test instance and shut down after each test, so every test starts
 * from the script's data.
 */
package it.mice.voila.runtime.security;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.encoding.Md5PasswordEncoder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class LoginTest {

	/**
	 * JUnit 4 creates a new instance for each test method, so this initializer runs the script
	 * once per test.
	 */
	private EmbeddedDatabase db = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).addScript("users.sql").build();

	/** Utenti e profili letti via JDBC, come li legge un'applicazione generata. */
	class JdbcDao extends UserDetailsJdbcDao {
		JdbcTemplate jdbc = new JdbcTemplate(db);

		/**
		 * Profiles are queried before the user row so the finished authority list can go into the
		 * UserDetailImpl constructor; a user with no profile rows gets an empty list.
		 */
		public UserDetails loadUserByUsername(final String username) {
			final List<GrantedAuthority> roles = jdbc.query("select profile, props from user_profile where username=?",
					new RowMapper<GrantedAuthority>() {
						public GrantedAuthority mapRow(ResultSet rs, int i) throws SQLException {
							// Each profile name gets getRolePrefix() in front: the test expects
							// the ADMIN and USER rows back as ROLE_ADMIN and ROLE_USER.
							return new UserProfileGrantedAuthorityImpl(getRolePrefix() + rs.getString(1), rs.getString(2), null, null, null);
						}
					}, username);
			List<UserDetails> users = jdbc.query("select password, enabled, props from users where username=?",
					new RowMapper<UserDetails>() {
						public UserDetails mapRow(ResultSet rs, int i) throws SQLException {
							return new UserDetailImpl(username, rs.getString(1), rs.getBoolean(2), true, true, true, roles, rs.getString(3));
						}
					}, username);
			// No user row means UsernameNotFoundException; with several rows only the first is
			// used.
			if (users.isEmpty()) {
				throw new UsernameNotFoundException(username);
			}
			return users.get(0);
		}

		public boolean updateNewPassword(String username, String password, DefaultDaoAuthenticationProvider provider) {
			// True only when exactly one row changed, so an unknown username gives false.
			return jdbc.update("update users set password=? where username=?", password, username) == 1;
		}
	}

	@After
	public void close() {
		db.shutdown();
	}

	private Authentication login(String password) throws Exception {
		DefaultDaoAuthenticationProvider provider = new DefaultDaoAuthenticationProvider();
		// Stored passwords must therefore be MD5 hashes of the clear text sent in the token.
		provider.setPasswordEncoder(new Md5PasswordEncoder());
		provider.setUserDetailsService(new JdbcDao());
		provider.afterPropertiesSet();
		return provider.authenticate(new UsernamePasswordAuthenticationToken("anna", password));
	}

	@Test
	public void rightPasswordGivesUserWithPrefixedProfiles() throws Exception {
		Authentication auth = login("secret");
		assertTrue(auth.isAuthenticated());
		UserDetailImpl user = (UserDetailImpl) auth.getPrincipal();
		assertEquals("#set($office = \"Roma\")\n", user.getUserProperties());
		assertEquals("[ROLE_ADMIN, ROLE_USER]", auth.getAuthorities().toString());
		UserProfileGrantedAuthorityImpl admin = (UserProfileGrantedAuthorityImpl) user.getAuthorities().iterator().next();
		assertEquals("#set($level = 9)\n", admin.getProfileProps());
		assertEquals("", admin.getProfilePerUserProps());
	}

	@Test(expected = BadCredentialsException.class)
	public void wrongPasswordIsRefused() throws Exception {
		// Differs from the right password only in case, so its hash does not match and
		// authenticate throws.
		login("Secret");
	}
}
