/*
 * Loads a user and their profiles with two queries and builds a UserDetailImpl from them. The
 * authorities are UserProfileGrantedAuthorityImpl objects, each named with the role prefix plus
 * the profile name. updateNewPassword reuses loadUserByUsername to get the salt, encodes the new
 * password with the provider's encoder and writes it back. setDataSource must be called before
 * either method.
 */
package it.mice.voila.example.security;

import it.mice.voila.runtime.security.DefaultDaoAuthenticationProvider;
import it.mice.voila.runtime.security.UserDetailImpl;
import it.mice.voila.runtime.security.UserDetailsJdbcDao;
import it.mice.voila.runtime.security.UserProfileGrantedAuthorityImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Utenti dell'esempio letti dal database: l'utente con le sue proprieta' e i suoi profili.
 */
public class ExampleUserDetailsDao extends UserDetailsJdbcDao {

	private JdbcTemplate jdbcTemplate;

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * An unknown username throws UsernameNotFoundException before the profile query runs; a user
	 * with no profile rows gets an empty authority list.
	 */
	public UserDetails loadUserByUsername(String username) {
		List<Map<String, Object>> users = jdbcTemplate.queryForList(
				"select password, properties from users where username = ?", username);
		if (users.isEmpty()) {
			throw new UsernameNotFoundException("User " + username + " not found");
		}
		// Each row joins a user_profiles entry to its profile, so properties and association rules
		// come from both the profile and the user's link to it.
		List<GrantedAuthority> profiles = jdbcTemplate.query("select p.name, p.properties, up.properties,"
				+ " p.association_rule, up.association_rule from user_profiles up join profiles p on p.name = up.profile"
				+ " where up.username = ?", new RowMapper<GrantedAuthority>() {
			public GrantedAuthority mapRow(ResultSet rs, int rowNum) throws SQLException {
				return new UserProfileGrantedAuthorityImpl(getRolePrefix() + rs.getString(1), rs.getString(2),
						rs.getString(3), rs.getString(4), rs.getString(5));
			}
		}, username);
		// Only the first row is used if several share the username. The upper-case keys still
		// match, because Spring's row maps ignore the case of column names.
		Map<String, Object> user = users.get(0);
		return new UserDetailImpl(username, (String) user.get("PASSWORD"), true, true, true, true, profiles,
				(String) user.get("PROPERTIES"));
	}

	/**
	 * Salva la nuova password codificata con l'encoder (e il salt) del provider.
	 */
	public boolean updateNewPassword(String username, String newPassword, DefaultDaoAuthenticationProvider provider) {
		// The user is loaded first, so an unknown username throws here and nothing is written; the
		// salt comes from that loaded user.
		String encoded = provider.getPasswordEncoder().encodePassword(newPassword, provider.getSalt(loadUserByUsername(username)));
		// Reports success only when exactly one row was changed.
		return jdbcTemplate.update("update users set password = ? where username = ?", encoded, username) == 1;
	}
}
