/*
 * Checks how SecurityUtils reads the Spring Security context with a UserDetailImpl principal, with
 * no authentication and with an anonymous token.
 */
package it.mice.voila.runtime.security;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityUtilsTest {

	@After
	public void clear() {
		// The context lives in a thread-local by default, so clearing it keeps one test's login
		// from reaching the next.
		SecurityContextHolder.clearContext();
	}

	@Test
	public void authenticatedUser() {
		UserDetailImpl user = new UserDetailImpl("anna", "x", true, true, true, true, AuthorityUtils.createAuthorityList("ROLE_B"), null);
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
		assertSame(user, SecurityUtils.getCurrentUserDetail());
		assertEquals("anna", SecurityUtils.getCurrentUserId());
		// Alternatives inside one entry are split on |, and a match on any of them is enough.
		assertTrue(SecurityUtils.isUserInRoles(new String[] { "ROLE_A|ROLE_B" }));
		assertFalse(SecurityUtils.isUserInRoles(new String[] { "ROLE_A|ROLE_C" }));
	}

	@Test
	public void anonymousOrNoUser() {
		assertFalse(SecurityUtils.isUserInRoles(new String[] { "ROLE_A" }));
		assertNull(SecurityUtils.getCurrentUserId());
		SecurityContextHolder.getContext().setAuthentication(
				new AnonymousAuthenticationToken("key", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
		// The anonymous principal is a plain string, so there is no user detail or id, yet its
		// authority still counts in the role check.
		assertNull(SecurityUtils.getCurrentUserDetail());
		assertNull(SecurityUtils.getCurrentUserId());
		assertTrue(SecurityUtils.isUserInRoles(new String[] { "ROLE_X|ROLE_ANONYMOUS" }));
	}
}
