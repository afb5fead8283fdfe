/*
 * A Spring Security GrantedAuthority that carries a role string together with profile properties,
 * per-user properties and two association rules. Both property texts are converted with
 * StringUtils.convertToProperties in the constructor, so the getters return the converted form.
 * getAuthority, getJfAuthority and toString all return the same authority string. The value Spring
 * compares for roles is therefore the same one passed to
 * OperationPerProfileConfigAttribute.isSameProfile.
 */
package it.mice.voila.runtime.security;

import it.mice.voila.runtime.util.StringUtils;

import org.springframework.security.core.GrantedAuthority;

/**
 * Profilo dell'utente collegato: il ruolo (con prefisso, es. 'ROLE_ADMIN'), le proprieta' del
 * profilo e del profilo per l'utente, e le relative regole di associazione.
 */
public class UserProfileGrantedAuthorityImpl implements GrantedAuthority {

	/**
	 * GrantedAuthority extends Serializable, so the id is fixed to keep serialized instances
	 * readable while the fields stay the same.
	 */
	private static final long serialVersionUID = -2204934211553916413L;

	private String authority;
	private String profileProps;
	private String profilePerUserProps;
	private String profileAssociationRule;
	private String profilePerUserAssociationRule;

	public UserProfileGrantedAuthorityImpl(String authority, String profileProps, String profilePerUserProps,
			String profileAssociationRule, String profilePerUserAssociationRule) {
		this.authority = authority;
		// Conversion happens once at construction; later changes to the source text do not reach
		// these fields.
		this.profileProps = StringUtils.convertToProperties(profileProps);
		this.profilePerUserProps = StringUtils.convertToProperties(profilePerUserProps);
		this.profileAssociationRule = profileAssociationRule;
		this.profilePerUserAssociationRule = profilePerUserAssociationRule;
	}

	@Override
	public String getAuthority() {
		return authority;
	}

	/**
	 * @return il profilo, come lo confronta OperationPerProfileConfigAttribute.isSameProfile
	 */
	public String getJfAuthority() {
		return authority;
	}

	public String getProfileProps() {
		return profileProps;
	}

	public String getProfilePerUserProps() {
		return profilePerUserProps;
	}

	public String getProfileAssociationRule() {
		return profileAssociationRule;
	}

	public String getProfilePerUserAssociationRule() {
		return profilePerUserAssociationRule;
	}

	@Override
	public String toString() {
		return authority;
	}
}
