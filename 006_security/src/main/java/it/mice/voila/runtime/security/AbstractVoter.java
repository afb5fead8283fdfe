/*
 * Shared logic for voters that decide access by running a Velocity rule. preparePropertySetters
 * concatenates property-setting script fragments from application, profile, user,
 * profile-per-user, operation and operation-per-profile settings. Later fragments can overwrite
 * values set by earlier ones. evaluateVelocityTemplate appends the rule as an if/else producing
 * true or false, evaluates the whole script against a context holding the target object,
 * principal, authorities, current role and configured extras, and returns the rendered text.
 * extractContext supplies the target object as the first argument of an intercepted method call.
 */
package it.mice.voila.runtime.security;

import it.mice.voila.runtime.util.VelocityContextUtils;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;

/**
 * The Class AbstractVoter.
 */
public abstract class AbstractVoter {

	private static final Log logger = LogFactory.getLog(AbstractVoter.class);
    
	private VelocityEngine velocityEngine;
	private ApplicationHolder applicationHolder;
	/**
	 * Each entry is copied into every evaluation context under its key's toString.
	 */
	private Map velocityContextProperties;
	private AuthenticationTrustResolver authenticationTrustResolver = new AuthenticationTrustResolverImpl();


	/**
	 * @return the velocityEngine
	 */
	public VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}


	/**
	 * @param velocityEngine the velocityEngine to set
	 */
	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}


	/**
	 * @return the applicationHolder
	 */
	public ApplicationHolder getApplicationHolder() {
		return applicationHolder;
	}


	/**
	 * @param applicationHolder the applicationHolder to set
	 */
	public void setApplicationHolder(ApplicationHolder applicationHolder) {
		this.applicationHolder = applicationHolder;
	}
	
	/**
	 * @return the velocityContextProperties
	 */
	public Map getVelocityContextProperties() {
		return velocityContextProperties;
	}
	/**
	 * @param velocityContextProperties the velocityContextProperties to set
	 */
	public void setVelocityContextProperties(Map velocityContextProperties) {
		this.velocityContextProperties = velocityContextProperties;
	}


	/**
	 * Getter for the <code>authenticationTrustResolver</code> property.
	 * @return the AuthenticationTrustResolver used by this class
	 */
	public AuthenticationTrustResolver getAuthenticationTrustResolver() {
	    return this.authenticationTrustResolver;
	}

    /**
     * The condition is appended to the caller's buffer, so the buffer is changed and must not be
     * reused for a second rule. Example: setters "#set($x = 1)" and template "$x == 1" give
     * "#set($x = 1)#if( $x == 1 )\r\ntrue#else\r\nfalse#end", which renders "true". Returns null
     * for a null or empty template, for a failed evaluation, or on any exception, including a null
     * authentication.
     */
    protected String evaluateVelocityTemplate(Object object,String template,StringBuffer propertySetters,Authentication authentication,UserProfileGrantedAuthorityImpl currentRole, boolean authRule) {
        if(template!=null && !template.equals("")) {
        	propertySetters.append("#if( ").append(template).append(" )\r\ntrue#else\r\nfalse#end");			
            String desc = "Authorization";
            // The desc value appears only in error messages, to name the rule column being
            // checked.
            if (!authRule) {
				desc = "Association";
			}
            try {
                VelocityContext context = new VelocityContext(VelocityContextUtils.getVelocityContextToolsMap());
                // With no object, $ctx stays undefined in the template rather than bound to null.
                if(object!=null)
                	context.put("ctx",object);
                context.put("user",authentication.getPrincipal());
                context.put("roles",authentication.getAuthorities());
                context.put("currentRole",currentRole);
                // Runs after the fixed entries, so a configured property with the key "user",
                // "roles", "ctx" or "currentRole" replaces them.
                populateVelocityContext(context);
                
                String logString = "AuthRule";
                StringWriter sw = new StringWriter();
                // The engine reports success or failure through its return value; "AuthRule" is
                // only the log tag for this evaluation.
                if(getVelocityEngine().evaluate(context,sw,logString, propertySetters.toString())) {
					if (logger.isDebugEnabled()) {
						logger.debug("Template value:\n"
								+ propertySetters + "\nWas converted to:" + sw.toString());
					}
					return sw.toString();
				} else {
					logger.error("Failed to parse Velocity content for "+desc+" Rule field template:" 
							+ propertySetters
							+ ". Check content into column '"+desc+" Rule' of the table for  "
							+ object
							+ ". Probably the content is not a valid Velocity script language.");
					logger.error("Error description:" + logString);
				}
            } catch (Exception e) {
                logger.error("Failed to parse Velocity content for "+desc+" Rule field template:\n"
                		+ propertySetters
                		+ "\n. Check content into column '"+desc+" Rule' of the table for  "
            			+ object
                		+ ". Probably the content is not a valid Velocity script language. Error:"
                		+ e.getLocalizedMessage());
            }
        }
        return null;
    }


	private void populateVelocityContext(VelocityContext context) {
		if(getVelocityContextProperties()!=null) {
			Iterator e = getVelocityContextProperties().entrySet().iterator();
			Map.Entry entry;
			while (e.hasNext()) {
				entry=(Map.Entry) e.next();
				context.put(entry.getKey().toString(), entry.getValue());
			}
		}
	}


	/**
	 * Requires a non-null profile and a principal of type UserDetailImpl; otherwise the cast or
	 * call throws, and this method does not catch it. Only the application holder and the two
	 * operation attributes may be null.
	 */
	protected StringBuffer preparePropertySetters(
			UserProfileGrantedAuthorityImpl userProfile, Authentication authentication,
			OperationConfigAttribute operationConfigAttribute,
			OperationPerProfileConfigAttribute operationPerProfileConfigAttribute) {
		StringBuffer propertySetters=new StringBuffer("");
		//Application props as default  (Minimum priority)
		propertySetters.append((getApplicationHolder()!=null)?getApplicationHolder().getApplicationProps():"");
		//Profile & AAA default props
		propertySetters.append(userProfile.getProfileProps());
		//User props
		propertySetters.append(((UserDetailImpl)authentication.getPrincipal()).getUserProperties());
		//Profile per User default props
		propertySetters.append(userProfile.getProfilePerUserProps());
		//Operation default props
		if (operationConfigAttribute != null && operationConfigAttribute.getOperationProps() != null) {
			propertySetters.append(operationConfigAttribute.getOperationProps());
		}
		//Operation per profile default props (More priority)
		if (operationPerProfileConfigAttribute != null) {
			propertySetters.append(operationPerProfileConfigAttribute.getOperationProps());
		}
		return propertySetters;
	}
    

    /**
     * Any failure yields null rather than an exception: an object that is not a MethodInvocation,
     * a call with no arguments, or a null object.
     */
    protected Object extractContext(Object object) {
	    try {
	        return ((MethodInvocation) object).getArguments()[0];
	    } catch(Exception e) {
	        return null;
	    }
	}

}
