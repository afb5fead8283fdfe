/*
 * Runtime exception that carries a UserMessages collection alongside the usual message and cause.
 * Constructors that take a single UserMessage wrap it in a new UserMessages. The String-only
 * constructor turns its text into a UserMessage instead, so the inherited message stays null.
 * getMessage then falls back to toString, so it still returns readable text when no message was
 * passed.
 */
package it.mice.voila.runtime.exception;

import it.mice.voila.runtime.util.UserMessage;
import it.mice.voila.runtime.util.UserMessages;

/**
 * Exception which extends the standard RuntimeException to achieve the goal to handle
 * it in a better way. By this way it is possible to get bussines message taken fron 
 * properties files.
 */
public class BusinessException extends RuntimeException {

	private UserMessages userMessages;

	public BusinessException(UserMessages userMessages) {
		super();
		this.userMessages = userMessages;
	}

	public BusinessException(String message, UserMessages userMessages) {
		super(message);
		this.userMessages = userMessages;
	}

	public BusinessException(String message, Throwable cause, UserMessages userMessages) {
		super(message, cause);
		this.userMessages = userMessages;
	}
	
	public BusinessException(Throwable cause, UserMessage userMessage) {
		super(cause);
		this.userMessages = new UserMessages();
		this.userMessages.add(userMessage);
	}

	public BusinessException(UserMessage userMessage) {
		super();
		this.userMessages = new UserMessages();
		this.userMessages.add(userMessage);
	}

	public BusinessException(String message, UserMessage userMessage) {
		super(message);
		this.userMessages = new UserMessages();
		this.userMessages.add(userMessage);
	}

	public BusinessException(String message, Throwable cause, UserMessage userMessage) {
		super(message, cause);
		this.userMessages = new UserMessages();
		this.userMessages.add(userMessage);
	}
	
	public BusinessException(Throwable cause, UserMessages userMessages) {
		super(cause);
		this.userMessages = userMessages;		
	}

	/**
	 * The text goes only into userMessages; super.getMessage() stays null here, so getMessage()
	 * returns the toString() form.
	 */
	public BusinessException(String message) {
		this.userMessages = new UserMessages();
		this.userMessages.add(new UserMessage(message));
	}

	public UserMessages getUserMessages() {
		return userMessages;
	}

	public void setUserMessages(UserMessages userMessages) {
		this.userMessages = userMessages;
	}
	
	@Override
	public String getMessage() {
		// With no message, the result looks like "BusinessException{message=null, <userMessages>}"
		// instead of null.
		if(super.getMessage() == null) {
			return this.toString();
		}
		return super.getMessage();
	}
	
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("BusinessException");
		sb.append("{message="+super.getMessage());
		// userMessages is null only when a constructor or the setter received null; the section is
		// then omitted.
		if(userMessages != null)
			sb.append(", " + userMessages);
		sb.append('}');
		return sb.toString();
	}	

}
