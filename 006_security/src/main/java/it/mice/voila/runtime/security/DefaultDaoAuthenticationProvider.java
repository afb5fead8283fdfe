package it.mice.voila.runtime.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.authentication.dao.SaltSource;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Encoder, salt source and user details service are injected by type. Only the salt source may be
 * absent.
 */
public class DefaultDaoAuthenticationProvider extends DaoAuthenticationProvider {
	
	@Override
	protected void doAfterPropertiesSet() throws Exception {
		super.doAfterPropertiesSet();
	}

	@Autowired
	public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
		super.setPasswordEncoder(passwordEncoder);
	}

	/**
	 * With no SaltSource bean the field stays unset and getSalt returns null.
	 */
	@Override
	@Autowired(required=false)
	public void setSaltSource(SaltSource saltSource) {
		super.setSaltSource(saltSource);
	}

	@Override
	@Autowired
	public void setUserDetailsService(UserDetailsService userDetailsService) {
		super.setUserDetailsService(userDetailsService);
	}

	/**
	 * Gets the password encoder.
	 *
	 * @return the password encoder
	 */
	@Override
	public PasswordEncoder getPasswordEncoder(){
		return super.getPasswordEncoder();
	}

	/**
	 * Gets the salt source.
	 *
	 * @return the salt source
	 */
	@Override
	public SaltSource getSaltSource(){
		return super.getSaltSource();
	}

	/**
	 * Gets the salt of the given user.
	 *
	 * @param userDetails the user
	 * @return the salt from the salt source, null without a salt source
	 */
	public Object getSalt(UserDetails userDetails){
		return getSaltSource() == null ? null : getSaltSource().getSalt(userDetails);
	}

	/**
	 * Gets the user details service.
	 *
	 * @return the user details service
	 */
	@Override
	public UserDetailsService getUserDetailsService(){
		return super.getUserDetailsService();
	}
	
}
