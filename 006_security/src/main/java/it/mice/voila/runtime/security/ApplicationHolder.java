package it.mice.voila.runtime.security;

import it.mice.voila.runtime.util.StringUtils;

/**
 * Dati dell'applicazione in esecuzione, dichiarata una sola volta nel contesto: identificativo,
 * proprieta' di default (righe 'nome=valore', il livello di minore priorita') e regole di default.
 */
public class ApplicationHolder {

	private String applicationId;
	/**
	 * Starts as "", so the getter returns "" even when the setter is never called.
	 */
	private String applicationProps = "";
	private String authorizationRule;
	private String authorizationRuleRender;
	private String profileAssociationRule;

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * @return le proprieta' dell'applicazione come righe Velocity '#set', "" se assenti
	 */
	public String getApplicationProps() {
		return applicationProps;
	}

	public void setApplicationProps(String applicationProps) {
		// Stored already converted. The getter returns the '#set' lines, not the text that was
		// passed in.
		this.applicationProps = StringUtils.convertToProperties(applicationProps);
	}

	public String getAuthorizationRule() {
		return authorizationRule;
	}

	public void setAuthorizationRule(String authorizationRule) {
		this.authorizationRule = authorizationRule;
	}

	public String getAuthorizationRuleRender() {
		return authorizationRuleRender;
	}

	public void setAuthorizationRuleRender(String authorizationRuleRender) {
		this.authorizationRuleRender = authorizationRuleRender;
	}

	public String getProfileAssociationRule() {
		return profileAssociationRule;
	}

	public void setProfileAssociationRule(String profileAssociationRule) {
		this.profileAssociationRule = profileAssociationRule;
	}
}
