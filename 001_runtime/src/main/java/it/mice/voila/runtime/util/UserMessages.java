package it.mice.voila.runtime.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Class UserMessages.
 */
public class UserMessages extends ArrayList<UserMessage> {

  private static final long serialVersionUID = 7909113289540900419L;
  /**
   * Separates whole message dumps. It contains neither "|_|" nor "|__|", so it is split first.
   */
  private static final String MESSAGE_DELIMITER = "|___|";

  /**
   * Adds the message.
   * 
   * @param key
   *          the message key
   * @param severity
   *          the message severity
   * @param fieldPath
   *          the fieldPath to which the message referes
   * @param params
   *          the params of the message
   */
  public void addMessage(String key, String severity, String fieldPath, Object... params) {
    // With no varargs, params is an empty array rather than null. It dumps as an empty params
    // field.
    UserMessage msg = new UserMessage(key, params);
    msg.setSeverity(severity);
    msg.setFieldPath(fieldPath);
    add(msg);
  }

  /**
   * Adds the user messages
   * 
   * @param userMessages
   *          messages collection
   */
  public void addUserMessages(UserMessages userMessages) {
    addAll(userMessages);
  }

  /**
   * Adds the user message 
   * 
   * @param userMessage
   *          the user message object to add
   */
  
  public void addUserMessage(UserMessage userMessage) {
    add(userMessage);
  }

  
  /**
   * Adds the info message.
   * 
   * @param key
   *          the message key
   * @param params
   *          the params
   */
  public void addInfoMessage(String key, Object... params) {
    addMessage(key, UserMessage.SEVERITY_INFO, null, params);
  }

  /**
   * Adds the warning message
   * 
   * @param key
   *          the message key
   * @param params
   *          array of parameters
   */
  public void addWarningMessage(String key, Object... params) {
    addMessage(key, UserMessage.SEVERITY_WARNING, null, params);
  }

  /**
   * Adds the error message.
   * 
   * @param key
   *          the message key
   * @param params
   *          the array of parameters
   */
  public void addErrorMessage(String key, Object... params) {
    addMessage(key, UserMessage.SEVERITY_ERROR, null, params);
  }

  /**
   * Adds the field error
   * 
   * @param key
   *          the message key
   * @param fieldPath
   *          the field the erorr refers to
   * @param params
   *          the parameters
   */
  public void addFieldError(String key, String fieldPath, Object... params) {
    addMessage(key, UserMessage.SEVERITY_ERROR, fieldPath, params);
  }

  /**
   * Adds a field error with the rejected value
   * 
   * @param key
   *          the message key
   * @param fieldPath
   *          the field on which error occurred
   * @param rejectedValue
   *          the rejected value
   * @param params
   *          the message parameters
   */
  public void addFieldErrorWithRejectedValue(String key, String fieldPath, Object rejectedValue,
      Object... params) {
    UserMessage msg = new UserMessage(key, params);
    msg.setSeverity(UserMessage.SEVERITY_ERROR);
    msg.setFieldPath(fieldPath);
    msg.setRejectedValue(rejectedValue);
    add(msg);
  }

  /**
   * Check error level.
   * 
   * @param severity
   *          the severity
   * 
   * @return true, if successful
   */
  public boolean checkErrorLevel(String severity) {
    boolean trovato = false;
    Iterator<UserMessage> iter = iterator();
    // The search stops at the first match, and severities compare ignoring case. Every message
    // must have a non-null severity, or this throws NullPointerException.
    while (iter.hasNext() && trovato == false) {
      UserMessage elemUser = iter.next();
      trovato = (elemUser.getSeverity().compareToIgnoreCase(severity) == 0);
    }
    return trovato;
  }

  /**
   * Gets the highest level.
   * 
   * @return the highest level
   */
  public String getHighestLevel() {
    // Checks run from error down to info, so the worst level present wins. Severities outside
    // these three are ignored, and an empty list or no known severity gives "".
    if (checkErrorLevel(UserMessage.SEVERITY_ERROR)) {
      return UserMessage.SEVERITY_ERROR;
    } else if (checkErrorLevel(UserMessage.SEVERITY_WARNING)) {
      return UserMessage.SEVERITY_WARNING;
    } else if (checkErrorLevel(UserMessage.SEVERITY_INFO)) {
      return UserMessage.SEVERITY_INFO;
    } else {
      return "";
    }
  }

  /**
   * Checks for errors.
   * 
   * @return true, if successful
   */
  public boolean hasErrors() {
    return checkErrorLevel(UserMessage.SEVERITY_ERROR);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("UserMessages=");
    sb.append("{");
    Iterator<UserMessage> i = iterator();
    while (i.hasNext()) {
      UserMessage userMessage = i.next();
      sb.append(userMessage);
      if (i.hasNext()) {
        sb.append(", ");
      }
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * To object dump.
   * 
   * @return the string
   */
  public String toObjectDump() {
    // An empty list gives an empty string, with no delimiter.
    StringBuffer sb = new StringBuffer();
    Iterator<UserMessage> i = iterator();
    while (i.hasNext()) {
      UserMessage userMessage = i.next();
      sb.append(userMessage.toObjectDump());
      if (i.hasNext()) {
        sb.append(MESSAGE_DELIMITER);
      }
    }
    return sb.toString();
  }

  /**
   * Sets the object dump.
   * 
   * @param objectDump
   *          the new object dump
   */
  public void setObjectDump(String objectDump) {
    // Parsed messages are appended to what the list already holds; nothing is cleared. An empty
    // dump adds no messages.
    String[] array = org.apache.commons.lang.StringUtils.splitByWholeSeparator(objectDump, MESSAGE_DELIMITER);
    for (String userMessageStr : array) {
      UserMessage userMessage = new UserMessage();
      userMessage.setObjectDump(userMessageStr);
      addUserMessage(userMessage);
    }
  }
}
