package it.mice.voila.runtime.security;

import it.mice.voila.runtime.util.StringUtils;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Utente autenticato: lo User di Spring con le proprieta' dell'utente (righe 'nome=valore')
 * usate dalle regole di autorizzazione.
 */
public class UserDetailImpl extends User {

	/**
	 * A fixed value keeps serialized instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 3502431564012394578L;

	private String userProperties;

	public UserDetailImpl(String username, String password, boolean enabled, boolean accountNonExpired,
			boolean credentialsNonExpired, boolean accountNonLocked,
			Collection<? extends GrantedAuthority> authorities, String userProperties) {
		super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
		// Converted once at construction; the getter returns the converted lines.
		this.userProperties = StringUtils.convertToProperties(userProperties);
	}

	/**
	 * @return le proprieta' dell'utente come righe Velocity '#set', "" se assenti
	 */
	public String getUserProperties() {
		return userProperties;
	}
}
