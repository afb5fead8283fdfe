package it.mice.voila.runtime.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Utility statiche sull'utente collegato (SecurityContextHolder).
 */
public class SecurityUtils {

	/**
	 * @return il principal corrente se e' uno UserDetails, altrimenti null
	 */
	public static UserDetails getCurrentUserDetail() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// No authentication, or a principal that is not a UserDetails (such as a plain string),
		// gives null.
		if (authentication != null && authentication.getPrincipal() instanceof UserDetails) {
			return (UserDetails) authentication.getPrincipal();
		}
		return null;
	}

	/**
	 * @return lo username dell'utente corrente, null se non autenticato
	 */
	public static String getCurrentUserId() {
		UserDetails userDetails = getCurrentUserDetail();
		return userDetails != null ? userDetails.getUsername() : null;
	}

	/**
	 * Verifica se l'utente corrente possiede almeno uno dei ruoli indicati; ogni elemento
	 * puo' contenere piu' ruoli separati da '|' (es. 'ROLE_A|ROLE_B').
	 */
	public static boolean isUserInRoles(String[] roles) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// A null roles array, like an empty one, never matches.
		if (authentication == null || roles == null) {
			return false;
		}
		for (GrantedAuthority authority : authentication.getAuthorities()) {
			for (String role : roles) {
				// The pipe is escaped because split takes a regex. Each name is trimmed and
				// compared case-sensitively, so "ROLE_A | ROLE_B" matches ROLE_B.
				for (String name : role.split("\\|")) {
					if (name.trim().equals(authority.getAuthority())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
