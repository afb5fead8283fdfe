package it.mice.voila.runtime.entity;

/**
 * Record di audit di una operazione eseguita: viene scritto sul log di auditing,
 * per cui il suo toString() costituisce la riga di audit.
 */
public class OperationLogMessage {
	private String applicationId;
	private int operationId;
	private String operationName;
	private String ipAddress;
	private String logDescription;
	private String createUser;

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setOperationId(int operationId) {
		this.operationId = operationId;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setLogDescription(String logDescription) {
		this.logDescription = logDescription;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	@Override
	public String toString() {
		// This string is the audit line, so renaming or reordering fields changes every written
		// record. Unset fields print as 'null', and operationId prints 0.
		return "applicationId=" + applicationId + ", operationId=" + operationId + ", operationName=" + operationName
				+ ", user=" + createUser + ", ipAddress=" + ipAddress + ", description=" + logDescription;
	}
}
