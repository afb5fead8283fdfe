/*
 * Pairs one profile name with the operation properties, authorization rule and message for that
 * profile. The constructor converts the properties text with StringUtils.convertToProperties
 * before storing it. The application id and the render rule are set afterwards, and both stay null
 * if never set. isSameProfile matches by exact, case-sensitive equality. toString prints
 * profile@application, or just the profile when no application id is set.
 */
package it.mice.voila.runtime.security;

import it.mice.voila.runtime.util.StringUtils;

/**
 * Configurazione di una operazione per un profilo: proprieta', regola di autorizzazione
 * e messaggio specifici del profilo.
 */
public class OperationPerProfileConfigAttribute {

	private String applicationId;
	private String profileName;
	private String operationProps;
	private String authorizationRule;
	private String authorizationRuleRender;
	private String msgKey;
	private String msgText;

	public OperationPerProfileConfigAttribute(String profileName, String operationProps, String authorizationRule,
			String msgKey, String msgText) {
		this.profileName = profileName;
		this.operationProps = StringUtils.convertToProperties(operationProps);
		this.authorizationRule = authorizationRule;
		this.msgKey = msgKey;
		this.msgText = msgText;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * @param profile il profilo dell'utente (UserProfileGrantedAuthorityImpl.getJfAuthority())
	 * @return true se la configurazione riguarda il profilo indicato
	 */
	public boolean isSameProfile(String profile) {
		// profileName must not be null or this throws NullPointerException; a null argument simply
		// returns false.
		return profileName.equals(profile);
	}

	public String getOperationProps() {
		return operationProps;
	}

	public String getAuthorizationRule() {
		return authorizationRule;
	}

	public String getAuthorizationRuleRender() {
		return authorizationRuleRender;
	}

	public void setAuthorizationRuleRender(String authorizationRuleRender) {
		this.authorizationRuleRender = authorizationRuleRender;
	}

	public String getMsgKey() {
		return msgKey;
	}

	public String getMsgText() {
		return msgText;
	}

	@Override
	public String toString() {
		// For example, profile ADMIN with application id shop prints ADMIN@shop, and with no
		// application id it prints ADMIN.
		return profileName + (applicationId != null ? "@" + applicationId : "");
	}
}
