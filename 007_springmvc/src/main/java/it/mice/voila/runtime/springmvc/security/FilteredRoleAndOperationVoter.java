/*
 * Decides whether the current user may run an operation described by OperationConfigAttribute
 * entries, both when filtering web requests and for other secured objects such as render checks.
 * vote first applies the attribute's always-enabled or disabled flag. It then drops the user
 * profiles whose association rule, a Velocity template over the session form, rejects them, and
 * pairs each remaining profile with the operation's matching profiles. For each pair it picks an
 * authorization rule by precedence and either evaluates it with the inherited Velocity helper or,
 * for web requests, defers it by flagging the request. Refusal messages gathered on the way go to
 * the flash map once the vote is final.
 */
package it.mice.voila.runtime.springmvc.security;

import it.mice.voila.runtime.security.AbstractVoter;
import it.mice.voila.runtime.security.OperationConfigAttribute;
import it.mice.voila.runtime.security.OperationPerProfileConfigAttribute;
import it.mice.voila.runtime.security.RenderSecurityBean;
import it.mice.voila.runtime.security.SecurityBean;
import it.mice.voila.runtime.security.UserProfileGrantedAuthorityImpl;
import it.mice.voila.runtime.springmvc.flashmap.FlashMap;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.util.UserMessage;
import it.mice.voila.runtime.util.UserMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.FilterInvocation;

/**
 * Voter on operation config attributes that only considers the user profiles left after filtering
 * them by their profile association rules.
 */
public class FilteredRoleAndOperationVoter extends AbstractVoter implements AccessDecisionVoter {

	private static final Log logger = LogFactory.getLog(FilteredRoleAndOperationVoter.class);

	/**
	 * Flag value that, when it equals the attribute's allow/denied flag, grants access with no
	 * profile checks. It defaults to "Y" and can be changed with the setter.
	 */
	private String alwaysEnabledOperationCode = "Y";

	/**
	 * Flag value that denies access outright before any profile is examined. It defaults to "N".
	 */
	private String disabledOperationCode = "N";

	public String getAlwaysEnabledOperationCode() {
		return alwaysEnabledOperationCode;
	}

	public void setAlwaysEnabledOperationCode(String alwaysEnabledOperationCode) {
		this.alwaysEnabledOperationCode = alwaysEnabledOperationCode;
	}

	public String getDisabledOperationCode() {
		return disabledOperationCode;
	}

	public void setDisabledOperationCode(String disabledOperationCode) {
		this.disabledOperationCode = disabledOperationCode;
	}

	/**
	 * Only OperationConfigAttribute instances are voted on, so vote skips every other attribute,
	 * null included.
	 */
	public boolean supports(ConfigAttribute attribute) {
		if (attribute != null && attribute instanceof OperationConfigAttribute) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts every secured object type, because vote branches on the concrete type itself.
	 */
	public boolean supports(Class clazz) {
		return true;
	}
	
    /**  
     * Determines the permission to execute an operation by the current user.
     * <ul>
     * 	<li>If the operation is flagged as always enabled, access is granted.</li>
     * 	<li>If the operation is flagged as disabled, access is denied.</li>
     * 	<li>Otherwise the filtered profiles of the user are matched against the profiles of the operation and
     * 	the authorization rule of each matching profile is evaluated; the first successful one grants access.</li>
     * </ul>
     *  
     * @param authentication
     * @param object
     * @param config
     */
	public int vote(Authentication authentication, Object object, Collection config) {
		// Anonymous users get an abstain vote
		int result = ACCESS_ABSTAIN;
		// An anonymous caller is not evaluated and gets ACCESS_ABSTAIN, whatever the attributes
		// say.
		if (getAuthenticationTrustResolver().isAnonymous(authentication)) {
            return result;
        }
        // Shared by every rule evaluation in this vote, so refusal messages from several profiles
        // are published together.
        UserMessages msgs = new UserMessages();
        // Attributes are checked in order. A grant on any of them ends the vote, while a denial on
        // one lets the next be tried.
        for (Iterator iter = config.iterator(); iter.hasNext();) {
            ConfigAttribute attribute = (ConfigAttribute) iter.next();
            if (supports(attribute)) {
            	OperationConfigAttribute operationConfigAttribute=(OperationConfigAttribute)attribute;
            	// Stored on the request before any decision, so the later check can find the
            	// attribute even when access is granted here.
            	if (object instanceof FilterInvocation) {
            		//needed by notification security check
    				SpringMvcUtil.getRequest().setAttribute("OPERATION_CONFIG_ATTRIBUTE",operationConfigAttribute);
                }
            	// equals is called on the configured code, so a null flag on the attribute falls
            	// through to the profile checks.
            	if (alwaysEnabledOperationCode.equals(operationConfigAttribute.getAllowDeniedFlag())){
            		return ACCESS_GRANTED;
            	}

            	// Denies at once, and messages gathered from earlier attributes in this vote are
            	// still published.
            	if (disabledOperationCode.equals(operationConfigAttribute.getAllowDeniedFlag())){
            		return finalizeMessageAndReturn(ACCESS_DENIED, msgs);
            	}
            	// Once a supported attribute reaches the profile checks, the final result is
            	// DENIED unless a grant returns early. If no attribute is supported, the vote
            	// stays ABSTAIN.
            	result=ACCESS_DENIED;
				UserProfileGrantedAuthorityImpl roleBaseAuthorities[]=null;
				// Any failure while filtering profiles, such as an authority that is not a
				// UserProfileGrantedAuthorityImpl, ends the vote with DENIED and publishes no
				// messages.
				try{
					roleBaseAuthorities = filterAuthenticationRoles(authentication);
				}catch(Exception e){
					return result;
				}
				// Every filtered user profile is tried against every operation profile. Example:
				// with user profiles [A, B] and operation profiles [B], A matches nothing and B
				// matches, so its rule is checked; a true result grants, otherwise the loops end
				// and the next attribute is tried.
				for (int authorityIndex=0;authorityIndex<roleBaseAuthorities.length;authorityIndex++){
					for (int i=0;i<operationConfigAttribute.getProfiles().length;i++){
							if (operationConfigAttribute.getProfiles()[i].
									isSameProfile(roleBaseAuthorities[authorityIndex].getJfAuthority()) && 
									checkForOperation(roleBaseAuthorities[authorityIndex],authentication,
											object,operationConfigAttribute,
											operationConfigAttribute.getProfiles()[i],msgs)) {
								return ACCESS_GRANTED;
							}
						}
					}
            }			
        }
        // Reached when no attribute granted or denied early.
        return finalizeMessageAndReturn(result, msgs);
	}
	/**
	 * Publishes the messages only when at least one was collected, then returns the vote value
	 * unchanged.
	 */
	private int finalizeMessageAndReturn(int result, UserMessages msgs) {
		//show messages to UI if applicable
		if (msgs.size() > 0) {
		    FlashMap.getMessages().addUserMessages(msgs);
		}
		return result;
	}

	
	/**
	 * Checks one matched profile pair, using the rule that determineAuthorizationRule picks. For a
	 * FilterInvocation with a rule string, the rule is not evaluated here: the request is flagged
	 * and the pair passes, leaving evaluation to a later step that reads the flag.
	 */
	private boolean checkForOperation(UserProfileGrantedAuthorityImpl jfAuthority,Authentication authentication,
			Object object,OperationConfigAttribute operationConfigAttribute,
			OperationPerProfileConfigAttribute operationPerProfileConfigAttribute, UserMessages msgs){
		boolean result=false;
		AuthorizationRule authorizationRule=determineAuthorizationRule(operationConfigAttribute,
							operationPerProfileConfigAttribute,object);
		if (authorizationRule!=null){
			if ((object instanceof FilterInvocation)&&(authorizationRule.authorizationRuleString!=null)){
    			/*
    			 * Web request invocation: flag the request so that the authorization rule is checked later.
    			 */
				SpringMvcUtil.getRequest().setAttribute("performAuthRuleSecurityCheck", Boolean.TRUE);
				result=true;
			} else{
				result=checkForAuthRule(authorizationRule, object, jfAuthority, 
													authentication, 
													operationConfigAttribute, 
													operationPerProfileConfigAttribute, msgs);
			}
		} else {
			if (logger.isDebugEnabled()){
		    	logger.debug("Access granted without authorization rule evaluation!");
		    }
			result=true;
		}
		return result;
    }
	
			
	/**
	 * Evaluates one authorization template with the inherited Velocity helper, using the context
	 * from extractContext and property setters that describe the profile, user and operation.
	 * Output "true" in any letter case grants. Any other non-blank output refuses and records the
	 * rule's message, unless the object is a RenderSecurityBean. Blank or null output passes. The
	 * output is trimmed only for the blank test, so " true" with a leading space counts as a
	 * refusal.
	 */
	public boolean checkForAuthRule(AuthorizationRule authorizationRule, Object object,
			UserProfileGrantedAuthorityImpl jfAuthority, Authentication authentication, 
			OperationConfigAttribute operationConfigAttribute, 
			OperationPerProfileConfigAttribute operationPerProfileConfigAttribute,
			UserMessages msgs){
		boolean result=false;
    	Object ctx=extractContext(object);
		// A rule that refers to "ctx." cannot be evaluated without a context, so it passes instead
		// of denying.
		if ((ctx==null)&&(authorizationRule.authorizationRuleString!=null) &&
				(authorizationRule.authorizationRuleString.indexOf("ctx.")>-1)){
			/*the authorization rule involves the context but no context is available*/
			result=true;
		}else{
	    	StringBuffer propertySetters=preparePropertySetters(jfAuthority,
	    			authentication, operationConfigAttribute,operationPerProfileConfigAttribute);
			if (logger.isDebugEnabled()){
			    logger.debug("Evaluating elementary operation execution using velocity engine");
			}
			String velocityResult=evaluateVelocityTemplate(ctx,
					authorizationRule.authorizationRuleString,
					propertySetters, authentication, jfAuthority, true);
			if ((velocityResult!=null) && (velocityResult.trim().length()!=0)){
				if (velocityResult.equalsIgnoreCase("true")){
					if (logger.isDebugEnabled()){
				    	logger.debug("Access granted after authorization rule evaluation!");
				    }
					result=true;
				}
				else{
					// We do not penalize security check for renderer
					if (!(object instanceof RenderSecurityBean)) {
					    msgs.add(new UserMessage(authorizationRule.msgKey, authorizationRule.msgText));
					}
					result=false;
				}
			}
			else{
				if (logger.isDebugEnabled()){
			    	logger.debug("Abstaining for "+object+". Velocity content for Authorization Rule field template:"+
			    			authorizationRule+" on profile "+jfAuthority);
			    }
				// Empty template output is treated as no objection, so the profile passes.
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * Get the list of profiles of the current authentication object, filtered by their
	 * profile association rules.
	 */
	public UserProfileGrantedAuthorityImpl[] filterAuthenticationRoles(Authentication authentication){
		// Authorities keep their original order. Each one is cast to
		// UserProfileGrantedAuthorityImpl, so any other authority type throws ClassCastException,
		// which vote turns into a denial.
		Collection filteredAuth=new ArrayList();
		Collection<? extends GrantedAuthority> grantedAuthorities = authentication.getAuthorities();
    	Iterator<? extends GrantedAuthority> iterator = grantedAuthorities.iterator();
    	while (iterator.hasNext()) {
    		GrantedAuthority grantedAuthority=iterator.next();       		
            if (checkProfileAssociation(authentication,
            		(UserProfileGrantedAuthorityImpl)grantedAuthority)){
            	filteredAuth.add(grantedAuthority);
            } else{
            	if (logger.isInfoEnabled()){
        	       	logger.info("User profile filtered! Details:"+grantedAuthority);
        	    }
            }	            	            
        }
	    // Both branches return an array and never null. An empty array means every profile was
	    // filtered out, and vote then denies.
	    if (filteredAuth.size()>0){
	    	return (UserProfileGrantedAuthorityImpl[])filteredAuth.toArray(new UserProfileGrantedAuthorityImpl[0]);
	    } else {
	    	return new UserProfileGrantedAuthorityImpl[0];
	    }				
	}
	
	/**
	 * Decides whether one profile stays active for the current session form. The rule text from
	 * getQualifiedProfileAssociationRule holds one entry per line, written as
	 * FormSimpleName=template, and only the entry for the form now in the session is evaluated. A
	 * missing rule, no matching entry, or blank output keeps the profile. Output "true" in any
	 * case keeps it, and any other output drops it.
	 */
	private boolean checkProfileAssociation(Authentication authentication,
			UserProfileGrantedAuthorityImpl userProfileGrantedAuthority){
		String profileAssociationRule=getQualifiedProfileAssociationRule(userProfileGrantedAuthority);
		if (profileAssociationRule==null){
			// no profile association rules found at all level; no check to perform
			if (logger.isTraceEnabled()){
		    	logger.trace("No profile association rules found at any level for: "+userProfileGrantedAuthority+", no check to perform.");
		    }
			return true;
		}
    	StringBuffer propertySetters=preparePropertySetters(userProfileGrantedAuthority,
    			authentication, null,null);
		if (logger.isDebugEnabled()){
		    logger.debug("Evaluating profile association using velocity engine for: "+userProfileGrantedAuthority);
		}
		JfFormBean form=SpringMvcUtil.getFormFromSession();
		// The "ctx.form" test runs on the whole rule text. So when there is no form, any line that
		// mentions it keeps the profile, even a line that belongs to another form.
		if ((form==null)&&(profileAssociationRule.indexOf("ctx.form")>-1)){
			//This is the case of ctx form expression but form is null
			if (logger.isDebugEnabled()){
				logger.debug("profileAssociationRule="+profileAssociationRule+" contain 'ctx.form' expression " +
						"but the current form is null. Evaluating always to 'true'!");
			}
			return true;
		}
		// With no form the prefix is just "=", so only lines that start with "=" apply.
		String prefixFormName="=";
		if (form!=null){
			prefixFormName=form.getClass().getSimpleName()+"=";
		}
		// Example: a form of class OrderForm gives the prefix "OrderForm=" (10 characters). In
		// "OtherForm=x\nOrderForm=y" the second line matches and substring(10) leaves "y". The
		// first matching line wins.
		String[] assocRuleParts=profileAssociationRule.split("\\n");
		String finalProfileAssociationRule=null;
		for (String part:assocRuleParts){
			if (part.startsWith(prefixFormName)){
				finalProfileAssociationRule=part.substring(prefixFormName.length());
				break;
			}
		}
		if (finalProfileAssociationRule==null){
			//if null means there is no association rule for the form instance and so no check to perform
			return true;
		} else {
			// The template sees the form under the key "form" of this map. The form may be null
			// when the prefix is "=".
			Map<String, Object> map=new HashMap<String, Object>();
			map.put("form", form);
			String velocityResult=evaluateVelocityTemplate(map,
					finalProfileAssociationRule,
					propertySetters, authentication, userProfileGrantedAuthority, false);			
			if ((velocityResult!=null) && (velocityResult.trim().length()!=0)){
				return velocityResult.equalsIgnoreCase("true");
			}
		}
		return true;
	}
	
	/**
	 * Precedence is the profile's per-user association rule, then the profile's own rule, then the
	 * application-level default. It returns null when none is set, and checkProfileAssociation
	 * then keeps the profile.
	 */
	private String getQualifiedProfileAssociationRule(UserProfileGrantedAuthorityImpl userProfileGrantedAuthority){
		if (userProfileGrantedAuthority.getProfilePerUserAssociationRule()!=null){
			if (logger.isDebugEnabled()){
				logger.debug("Check profile association using custom Profile Per User Association Rule:"+
							userProfileGrantedAuthority.getProfilePerUserAssociationRule());
		    }
			return userProfileGrantedAuthority.getProfilePerUserAssociationRule();
		}
		else{
			if (userProfileGrantedAuthority.getProfileAssociationRule()!=null){
				if (logger.isDebugEnabled()){
					logger.debug("Check profile association using custom Profile Association Rule:"+
			    			userProfileGrantedAuthority.getProfileAssociationRule());
				}
				return userProfileGrantedAuthority.getProfileAssociationRule();
			} else {
				if (getApplicationHolder()!=null &&
						getApplicationHolder().getProfileAssociationRule()!=null){
					if (logger.isDebugEnabled()){
						logger.debug("Check profile association using default Profile Association Rule at application level:"+
	    					getApplicationHolder().getProfileAssociationRule());
					}
					return getApplicationHolder().getProfileAssociationRule();
				}					
			}
		}
		return null;
	}
	
	/**
	 * Picks the template by precedence: the per-profile rule, then the operation rule, then the
	 * application default. RenderSecurityBean objects use the separate render variants at the same
	 * three levels. The application level can still give null, so the returned holder may carry a
	 * null rule string, but the holder itself is always created.
	 */
	private AuthorizationRule determineAuthorizationRule(
			OperationConfigAttribute operationConfigAttribute, 
			OperationPerProfileConfigAttribute operationPerProfileConfigAttribute, Object object) {
		String authorizationRule=null;
		String msgKey=null;
		String msgText=null;
		if (!(object instanceof RenderSecurityBean)){
			if (operationPerProfileConfigAttribute.getAuthorizationRule()!=null){
				authorizationRule=operationPerProfileConfigAttribute.getAuthorizationRule();
				if (logger.isDebugEnabled()){
				 	logger.debug("Vote using custom operation per profile authorization rule:"+
									authorizationRule+" on security config:"+
									operationConfigAttribute);
				}
		 	}
		 	else{
			 	if (operationConfigAttribute.getAuthorizationRule()!=null){
				 	authorizationRule=operationConfigAttribute.getAuthorizationRule();
					if (logger.isDebugEnabled()){
					    logger.debug("Vote using custom elementary operation authorization rule:"+
				    					authorizationRule+" on security config:"+
				    					operationConfigAttribute);
					}
				}
				else{
					if (getApplicationHolder()!=null){
						authorizationRule=getApplicationHolder().
						getAuthorizationRule();
						if (logger.isDebugEnabled()){
						   logger.debug("Vote using default application level authorization rule:"+
			    						authorizationRule+" on security config:"+
				    					operationConfigAttribute);
						}
					}
			 	}
		 	}
		} else {
			//for RenderSecurityBean we support specific rules
			if (operationPerProfileConfigAttribute.getAuthorizationRuleRender()!=null){
				authorizationRule=operationPerProfileConfigAttribute.getAuthorizationRuleRender();
				if (logger.isDebugEnabled()){
				 	logger.debug("Vote using custom operation per profile authorization rule:"+
									authorizationRule+" on security config:"+
									operationConfigAttribute);
				}
		 	}
		 	else{
		 		if (operationConfigAttribute.getAuthorizationRuleRender()!=null){
				 	authorizationRule=operationConfigAttribute.getAuthorizationRuleRender();
					if (logger.isDebugEnabled()){
					    logger.debug("Vote using custom elementary operation authorization rule:"+
				    					authorizationRule+" on security config:"+
				    					operationConfigAttribute);
					}
				}
				else{
					if (getApplicationHolder()!=null){
						authorizationRule=getApplicationHolder().
						getAuthorizationRuleRender();
						if (logger.isDebugEnabled()){
						   logger.debug("Vote using default application level authorization rule:"+
			    						authorizationRule+" on security config:"+
				    					operationConfigAttribute);
						}
					}
			 	}
		 	}
		}
		// Message key and text are taken as a pair. If the per-profile attribute sets either one,
		// both come from it, even if one of them is null. Otherwise both come from the operation
		// attribute, or both stay null.
		if ((operationPerProfileConfigAttribute.getMsgKey()==null) &&
				(operationPerProfileConfigAttribute.getMsgText()==null)){
			if ((operationConfigAttribute.getMsgKey()!=null) || (operationConfigAttribute.getMsgText()!=null)){
				msgKey=operationConfigAttribute.getMsgKey();
				msgText=operationConfigAttribute.getMsgText();
			}
		}else {
			msgKey=operationPerProfileConfigAttribute.getMsgKey();
			msgText=operationPerProfileConfigAttribute.getMsgText();
		}
		return new AuthorizationRule(authorizationRule, msgKey, msgText);
	}

	/**
	 * Holds the chosen template and the message to show when it refuses. checkForAuthRule and
	 * checkForOperation read its fields directly.
	 */
	private class AuthorizationRule {
		private String authorizationRuleString;
		private String msgKey;
		private String msgText;
		public AuthorizationRule(String authorizationRuleString, String msgKey,
				String msgText) {
			super();
			this.authorizationRuleString = authorizationRuleString;
			this.msgKey = msgKey;
			this.msgText = msgText;
		}			
	}

	/**
	 * Builds the object the authorization template sees as its context. A SkyGenSecurityContext is
	 * used as it is, and a SecurityBean's context map is wrapped so templates see that map rather
	 * than the bean. Anything else, a FilterInvocation or null included, gets an empty
	 * SkyGenSecurityContext that reads its form from the session on demand. The method is
	 * protected so subclasses can supply a different context.
	 */
	protected Object extractContext(Object object) {
		Object ctx=null;
		if (object instanceof SkyGenSecurityContext){
    		ctx=object;
    	}
		else{
    		if(object instanceof SecurityBean) {
    			/* the securityBean holds the context, so the velocity context gets
    			 * the original context instead of the securityBean
    			 */
				ctx=new SkyGenSecurityContext(((SecurityBean)object).getContext());
			} else {
	    		ctx=new SkyGenSecurityContext();
	    	}
    	}
		return ctx;
	}
	
}
