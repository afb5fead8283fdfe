/*
 * Contract for producing a password string from an untyped credentials object.
 */
package it.mice.voila.runtime.security.encoders;

public interface PasswordGenerator {
	
	public String generate(Object credentials);

}
