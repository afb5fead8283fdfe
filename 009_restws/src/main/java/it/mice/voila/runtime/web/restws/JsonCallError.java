/*
 * Error payload that GenericJsonController puts under the "error" key. Jackson serializes its
 * private fields directly because field visibility is ANY and the class has no getters, and it
 * skips the listed property names.
 */
package it.mice.voila.runtime.web.restws;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"cause", "throwables", "exception"})
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
public class JsonCallError {
	private Integer errorCode;
	private String errorKey;
	private String errorMessage;
	private String exceptionClass;
	
	// Leaves exceptionClass null.
	public JsonCallError(Integer errorCode, String errorKey, String errorMessage) {
		this.errorCode = errorCode;
		this.errorKey = errorKey;
		this.errorMessage = errorMessage;
	}
	
	public JsonCallError(Integer errorCode, String errorKey, String errorMessage, String exceptionClass) {
		this.errorCode = errorCode;
		this.errorKey = errorKey;
		this.errorMessage = errorMessage;
		this.exceptionClass = exceptionClass;
	}

	
}
