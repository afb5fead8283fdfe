package it.mice.voila.runtime.security;

import it.mice.voila.runtime.util.StringUtils;

import org.springframework.security.access.ConfigAttribute;

/**
 * Representation of a SecurityConfig record.
 */
public class OperationConfigAttribute implements ConfigAttribute {

	/** The Constant AUTHORIZATION_RULE_TYPE_PROCESS. */
	public static final String AUTHORIZATION_RULE_TYPE_PROCESS="P";
	
	/** The Constant AUTHORIZATION_RULE_TYPE_RENDER. */
	public static final String AUTHORIZATION_RULE_TYPE_RENDER="R";
	
	/** The Constant AUTHORIZATION_RULE_TYPE_BOTH. */
	public static final String AUTHORIZATION_RULE_TYPE_BOTH="B";

	/** The application id. */
	private String applicationId;
	
	/** The operation id. */
	private int operationId;

	/** The operation name. */
	private String operationName;

	/** The operation props. */
	private String operationProps;
	
	/** The authorization rule. */
	private String authorizationRule;
	
	/** The authorization rule render. */
	private String authorizationRuleRender;

	/** The authorization rule type. */
	private String authorizationRuleType;

	/** The allow denied flag. */
	private String allowDeniedFlag;
	
	/** The msg key. */
	private String msgKey;
	
	/** The msg text. */
	private String msgText;
	
	/** The audit data. */
	private String auditData;
	
	/** The is audit enabled. */
	private boolean isAuditEnabled;
	
	/** The profiles. */
	private OperationPerProfileConfigAttribute[] profiles;

	/**
	 * Instantiates a new operation config attribute.
	 */
	public OperationConfigAttribute() {
		super();
	}

	/**
	 * profileList must not be null. See setProfileList for how it is parsed.
	 */
	public OperationConfigAttribute(String operationName, String profileList) {
		this.operationName=operationName;
		setProfileList(profileList);
	}

	public OperationConfigAttribute(String applicationId, int operationId, String operationName,
		String operationProps, String authorizationRule,
		String allowDeniedFlag,
		String msgKey, String msgText,
		String auditingFlag,String auditingData) {
		super();
		this.applicationId=applicationId;
		this.operationId=operationId;
		this.operationName = operationName;
		this.operationProps=StringUtils.convertToProperties(operationProps);
		this.authorizationRule=authorizationRule;
		this.allowDeniedFlag=allowDeniedFlag;
		this.msgKey = msgKey;
		this.msgText = msgText;
		// Auditing is enabled only for "Y" in either case. Otherwise auditingData is dropped and
		// auditData stays null.
		if(auditingFlag!=null && auditingFlag.equalsIgnoreCase("Y")) {
			this.auditData = auditingData;
			this.isAuditEnabled = true;
		} else {
			this.isAuditEnabled = false;
		}
		// Defaults to process, so isAuthorizationRuleTypeRender is false until the type is
		// changed.
		this.authorizationRuleType = AUTHORIZATION_RULE_TYPE_PROCESS;
	}

	/**
	 * Sets the profile list.
	 *
	 * @param profileList the new profile list
	 */
	public void setProfileList(String profileList) {
		// Commas only, with no trimming. "ADMIN, USER" gives "ROLE_ADMIN" and "ROLE_ USER", and
		// trailing empty items are dropped. Profiles built here get no applicationId, unlike those
		// passed to setProfiles.
		String[] profileArray = profileList.split("\\,");
		profiles=new OperationPerProfileConfigAttribute[profileArray.length];
		for(int i=0; i<profileArray.length;i++){
			profiles[i]=new OperationPerProfileConfigAttribute(fixProfileName(profileArray[i]),null,null,null,null);
		}
    }


	/**
	 * Fix profile name.
	 *
	 * @param profile the profile
	 * @return the string
	 */
	private String fixProfileName(String profile) {
    	// Case-sensitive prefix check. "ADMIN" becomes "ROLE_ADMIN", while "ROLE_ADMIN" and
    	// "role_x" are kept apart as "ROLE_ADMIN" and "ROLE_role_x".
    	return ((profile.startsWith("ROLE_"))?
    			profile
    			:
    			"ROLE_"+profile);
    }

	
	/**
	 * Gets the operation name.
	 *
	 * @return the operation name
	 */
	public String getOperationName() {
		return operationName;
	}
	
	/**
	 * Sets the operation name.
	 *
	 * @param operationName the new operation name
	 */
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}
	
	/**
	 * Gets the operation props.
	 *
	 * @return the operation props
	 */
	public String getOperationProps() {
		return operationProps;
	}
	
	/**
	 * Sets the operation props.
	 *
	 * @param operationProps the new operation props
	 */
	public void setOperationProps(String operationProps) {
		this.operationProps = operationProps;
	}
	
	/**
	 * Gets the authorization rule.
	 *
	 * @return the authorization rule
	 */
	public String getAuthorizationRule() {
		return authorizationRule;
	}

	
	/**
	 * Sets the authorization rule.
	 *
	 * @param authorizationRule the new authorization rule
	 */
	public void setAuthorizationRule(String authorizationRule) {
		this.authorizationRule = authorizationRule;
	}

	
	/**
	 * Gets the authorization rule render.
	 *
	 * @return the authorization rule render
	 */
	public String getAuthorizationRuleRender() {
		return authorizationRuleRender;
	}

	
	/**
	 * Sets the authorization rule render.
	 *
	 * @param authorizationRuleRender the new authorization rule render
	 */
	public void setAuthorizationRuleRender(String authorizationRuleRender) {
		this.authorizationRuleRender = authorizationRuleRender;
	}

	
	/**
	 * Gets the authorization rule type.
	 *
	 * @return the authorization rule type
	 */
	public String getAuthorizationRuleType() {
		return authorizationRuleType;
	}

	
	/**
	 * Sets the authorization rule type.
	 *
	 * @param authorizationRuleType the new authorization rule type
	 */
	public void setAuthorizationRuleType(String authorizationRuleType) {
		this.authorizationRuleType = authorizationRuleType;
	}


	/**
	 * Checks if is authorization rule type render.
	 *
	 * @return true, if is authorization rule type render
	 */
	public boolean isAuthorizationRuleTypeRender() {
		// BOTH counts as render and as process. A null type is neither.
		return (AUTHORIZATION_RULE_TYPE_RENDER.equals(getAuthorizationRuleType()) || AUTHORIZATION_RULE_TYPE_BOTH.equals(getAuthorizationRuleType()));
	}

	
	/**
	 * Checks if is authorization rule type process.
	 *
	 * @return true, if is authorization rule type process
	 */
	public boolean isAuthorizationRuleTypeProcess() {
		return (AUTHORIZATION_RULE_TYPE_PROCESS.equals(getAuthorizationRuleType()) || AUTHORIZATION_RULE_TYPE_BOTH.equals(getAuthorizationRuleType()));
	}
	
	
	/**
	 * Checks if is authorization rule type both.
	 *
	 * @return true, if is authorization rule type both
	 */
	public boolean isAuthorizationRuleTypeBoth() {
		return (AUTHORIZATION_RULE_TYPE_BOTH.equals(getAuthorizationRuleType()));
	}
	
	
	/**
	 * Gets the allow denied flag.
	 *
	 * @return the allow denied flag
	 */
	public String getAllowDeniedFlag() {
		return allowDeniedFlag;
	}

	
	/**
	 * Sets the allow denied flag.
	 *
	 * @param allowDeniedFlag the new allow denied flag
	 */
	public void setAllowDeniedFlag(String allowDeniedFlag) {
		this.allowDeniedFlag = allowDeniedFlag;
	}
	
	
	/**
	 * Gets the profiles.
	 *
	 * @return the profiles
	 */
	public OperationPerProfileConfigAttribute[] getProfiles() {
		return profiles;
	}

	
	/**
	 * Sets the profiles.
	 *
	 * @param profiles the new profiles
	 */
	public void setProfiles(OperationPerProfileConfigAttribute[] profiles) {
		// Copies this attribute's current applicationId into each profile. Set applicationId
		// first, because a later change is not propagated. A null array throws
		// NullPointerException.
		for (OperationPerProfileConfigAttribute operationPerProfileConfigAttribute : profiles) {
			operationPerProfileConfigAttribute.setApplicationId(getApplicationId());
		}
		this.profiles = profiles;
	}


	/**
	 * Gets the msg key.
	 *
	 * @return the msg key
	 */
	public String getMsgKey() {
		return msgKey;
	}

	
	/**
	 * Sets the msg key.
	 *
	 * @param msgKey the new msg key
	 */
	public void setMsgKey(String msgKey) {
		this.msgKey = msgKey;
	}

	
	/**
	 * Gets the msg text.
	 *
	 * @return the msg text
	 */
	public String getMsgText() {
		return msgText;
	}

	
	/**
	 * Sets the msg text.
	 *
	 * @param msgText the new msg text
	 */
	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}

	
	/**
	 * Gets the audit data.
	 *
	 * @return the audit data
	 */
	public String getAuditData() {
		return auditData;
	}


	/**
	 * Sets the audit data.
	 *
	 * @param auditData the new audit data
	 */
	public void setAuditData(String auditData) {
		this.auditData = auditData;
	}


	/**
	 * Checks if is audit enabled.
	 *
	 * @return true, if is audit enabled
	 */
	public boolean isAuditEnabled() {
		return isAuditEnabled;
	}

	
	/**
	 * Sets the audit enabled.
	 *
	 * @param isAuditEnabled the new audit enabled
	 */
	public void setAuditEnabled(boolean isAuditEnabled) {
		this.isAuditEnabled = isAuditEnabled;
	}

	
	/**
	 * Gets the application id.
	 *
	 * @return the application id
	 */
	public String getApplicationId() {
		return applicationId;
	}
	
	
	/**
	 * Sets the application id.
	 *
	 * @param applicationId the new application id
	 */
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
	
	/**
	 * Gets the operation id.
	 *
	 * @return the operation id
	 */
	public int getOperationId() {
		return operationId;
	}
	
	
	/**
	 * Sets the operation id.
	 *
	 * @param operationId the new operation id
	 */
	public void setOperationId(int operationId) {
		this.operationId = operationId;
	}
	
	
	/* (non-Javadoc)
	 * @see org.springframework.security.access.ConfigAttribute#getAttribute()
	 */
	@Override
	public String getAttribute() {
		// A null attribute means this cannot be expressed as a plain String. Voters have to
		// recognise this type and read its fields.
		return null;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// super.toString() adds the class name and identity hash, so two equal-looking attributes
		// still print differently.
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(": ");
		sb.append("applicationId: ").append(applicationId).append("; ");
		sb.append("operationId: ").append(operationId).append("; ");
		sb.append("operationName: ").append(operationName).append("; ");
		sb.append("operationProps: ").append(operationProps).append("; ");
		sb.append("authorizationRule: ").append(authorizationRule).append("; ");
		sb.append("authorizationRuleRender: ").append(authorizationRuleRender).append("; ");
		sb.append("allowDeniedFlag: ").append(allowDeniedFlag).append("; ");
		sb.append("msgKey: ").append(msgKey).append("; ");
		sb.append("msgText: ").append(msgText).append("; ");
		sb.append("isAuditEnabled: ").append(isAuditEnabled).append("; ");
		sb.append("auditData: ").append(auditData).append("; ");
		if (getProfiles() != null) {
			sb.append("Granted Authorities: ");

			for (int i = 0; i < getProfiles().length; i++) {
				if (i > 0) {
					sb.append(", ");
				}

				sb.append(getProfiles()[i].toString());
			}
		} else {
			sb.append("Not granted any authorities");
		}

		return sb.toString();
	}
	
}
