package it.mice.voila.runtime.security;

import java.io.StringWriter;

/**
 * The Interface AuditLoggerProvider.
 */
public interface AuditLoggerProvider {

	/**
	 * Write audit log.
	 * 
	 * @param auditApplication the audit application
	 * @param auditWriter the writer holding the audit content
	 */
	void writeAuditLog(final String auditApplication, final StringWriter auditWriter);

}
