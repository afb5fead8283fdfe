/*
 * Unchecked exception that adds no state and passes each constructor's arguments straight to
 * RuntimeException. The four-argument form can switch off suppression or a writable stack trace.
 */
package it.mice.voila.runtime.exception;

public class RuntimeBusinessException extends RuntimeException {

	private static final long serialVersionUID = -8144362917621501092L;

	public RuntimeBusinessException() {
	}

	public RuntimeBusinessException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RuntimeBusinessException(String message, Throwable cause) {
		super(message, cause);
	}

	public RuntimeBusinessException(String message) {
		super(message);
	}

	public RuntimeBusinessException(Throwable cause) {
		super(cause);
	}	

}
