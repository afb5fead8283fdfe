package it.mice.voila.runtime.security;

/**
 * The Interface OperationAuditService.
 */
public interface OperationAuditService {
	
	/**
	 * Audit.
	 *
	 * @param operationConfigAttribute the operation config attribute
	 */
	public void audit(OperationConfigAttribute operationConfigAttribute);
	
	/**
	 * Audit.
	 *
	 * @param operationConfigAttribute the operation config attribute
	 * @param ctx the ctx
	 */
	public void audit(OperationConfigAttribute operationConfigAttribute, Object ctx);
	
	/**
	 * Audit.
	 *
	 * @param operationConfigAttribute the operation config attribute
	 * @param ctx the ctx
	 * @param auditKey the audit key
	 */
	public void audit(OperationConfigAttribute operationConfigAttribute, Object ctx, String auditKey);

}
