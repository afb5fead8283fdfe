package it.mice.voila.runtime.security.encoders;

import org.springframework.security.authentication.encoding.PasswordEncoder;

/**
 * Extends password encoder interface, to provide a decode method.
 * 
 */
public interface PasswordDecoder extends PasswordEncoder{

	/**
	 * Counterpart of encodePassword: turns the stored repository value back into its plain form.
	 */
	String decodePassword(String pwdOnRepository, Object context);
	
}
