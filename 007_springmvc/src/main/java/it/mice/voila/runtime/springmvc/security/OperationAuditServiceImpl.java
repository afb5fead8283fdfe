/*
 * Writes an audit record for an operation when its config enables auditing and supplies audit
 * data. The audit data is a Velocity template rendered against the submitted form. The rendered
 * text, the operation identifiers, the caller's host and the user go into an OperationLogMessage
 * that is logged at info level. The two shorter audit overloads pass null for the missing form and
 * user name and end in the three-argument one.
 */
package it.mice.voila.runtime.springmvc.security;

import it.mice.voila.runtime.entity.OperationLogMessage;
import it.mice.voila.runtime.security.OperationAuditService;
import it.mice.voila.runtime.security.OperationConfigAttribute;
import it.mice.voila.runtime.security.SecurityUtils;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.util.VelocityContextUtils;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;

public class OperationAuditServiceImpl implements OperationAuditService{

	Log log = LogFactory.getLog(OperationAuditServiceImpl.class);
	
	/**
	 * Injected by Spring, and it must be set before any record with audit data is written.
	 */
	@Autowired
	private VelocityEngine velocityEngine;

    public OperationAuditServiceImpl() {
        super();
    }

    public void audit(OperationConfigAttribute operationConfigAttribute) {
        audit(operationConfigAttribute, null);
    }


    @Override
    public void audit(OperationConfigAttribute operationConfigAttribute, Object form) {
        audit(operationConfigAttribute, form, null);
    }
    
	/**
	 * Does nothing when the attribute is null, auditing is disabled, or there is no audit data.
	 */
	public void audit(OperationConfigAttribute operationConfigAttribute, Object form, String userName) {
        if (operationConfigAttribute == null) {
            return;
        }
		if (operationConfigAttribute.isAuditEnabled()){
            if (operationConfigAttribute.getAuditData() != null) {
                try {
                // The audit data is a Velocity template evaluated against the form
                Map<String, Object> ctx = new HashMap<String, java.lang.Object>();
                // The context starts from the shared tools map. The form is placed under the key
                // "form" of the map exposed as "ctx", and it is null when an overload without a
                // form was used.
                VelocityContext context = new VelocityContext(VelocityContextUtils.getVelocityContextToolsMap());
                ctx.put("form", form);
                context.put("ctx", ctx);
                String logString="AuditLog";
                StringWriter sw=new StringWriter();
                // evaluate writes the rendered text into sw and returns false when rendering
                // fails. In that case nothing is audited and only an error is logged.
                if (velocityEngine.evaluate(context, sw,logString, operationConfigAttribute.getAuditData())){
                    if (log.isDebugEnabled()) {
                	    log.debug("Template value:\n"+operationConfigAttribute.getAuditData()+"\nWas converted to:"+sw.toString());
                    }
                    // The logger name includes the operation name, so operation "saveOrder" logs
                    // to "voila.auditing.saveOrder". This lets logging configuration route or
                    // silence each operation separately.
                    Log auditLog = LogFactory.getLog("voila.auditing."+operationConfigAttribute.getOperationName());
                    OperationLogMessage operationLogMessage = new OperationLogMessage();
                    operationLogMessage.setApplicationId(operationConfigAttribute.getApplicationId());
                    operationLogMessage.setOperationId(operationConfigAttribute.getOperationId());
                    operationLogMessage.setOperationName(operationConfigAttribute.getOperationName());
                    // The caller's host comes from the current request, so this path expects to
                    // run while a request is being handled.
                    operationLogMessage.setIpAddress(SpringMvcUtil.getRequest().getRemoteHost());
                    operationLogMessage.setLogDescription(sw.toString());
                    // An explicit user name takes priority over the current user's id.
                    operationLogMessage.setCreateUser(userName!=null?userName:SecurityUtils.getCurrentUserId());
                    auditLog.info(operationLogMessage);
                }else {
                    log.error("Failed to parse Velocity content for Auditing Data field template:"+
                               operationConfigAttribute.getAuditData()+
                               ". Check content into column 'Audit Data' of the table " +
                              "'Adf Elementary Operation' for operation id "+
                               operationConfigAttribute.getOperationId()+
                              ". Probably the content is not a valid Velocity script language.");
                    log.error("Error description:"+logString);
                }
                }catch (Exception e) {
                        log.error("Failed to parse Velocity content for Authorization Rule field template:\n"+
                    		   operationConfigAttribute.getAuditData()+
                    		   "\n. Check content into column 'Authorization Rule' of the table " +
                    		   "'Adf Elementary Operation' for operation id "+
	               			   operationConfigAttribute.getOperationId()+
	             			  ". Probably the content is not a valid Velocity script language. "+
	             			  "Error:"+e.getLocalizedMessage());
	            
                }
            }
        }
	}
	
}
