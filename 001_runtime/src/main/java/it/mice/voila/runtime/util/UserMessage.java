package it.mice.voila.runtime.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The Class UserMessage.
 */
public class UserMessage implements Serializable {

  private static final long serialVersionUID = -4769151668326993215L;

  /**
   * The three delimiters "|_|", "|__|" and "|___|" never occur inside one another, so each dump
   * level can be split on its own delimiter without cutting into the others.
   */
  private static final String FIELD_DELIMITER = "|_|";

  private static final String PARAM_DELIMITER = "|__|";

  private String messageKey = null;

  private String messageText = null;

  private String fieldPath = null;

  private Object rejectedValue = null;

  private Object[] messageParams = null;

  /**
   * New messages default to error severity unless a caller sets another one.
   */
  private String severity = SEVERITY_ERROR;

  public static final String SEVERITY_INFO = "info";

  public static final String SEVERITY_WARNING = "warning";

  public static final String SEVERITY_ERROR = "error";

  /**
   * Instantiates a new user message.
   */
  public UserMessage() {
  }

  /**
   * Instantiates a new user message.
   * 
   * @param msgKey
   *          the message key
   */
  public UserMessage(String msgKey) {
    messageKey = msgKey;
  }

  /**
   * Instantiates a new user message.
   * 
   * @param msgKey
   *          the message key
   * @param argument
   *          the argument
   */
  public UserMessage(String msgKey, Object argument) {
    messageKey = msgKey;
    messageParams = new Object[1];
    messageParams[0] = argument;
  }

  /**
   * Instantiates a new user message.
   * 
   * @param msgKey
   *          the message key
   * @param argument1
   *          the first argument
   * @param argument2
   *          the second argument
   */
  public UserMessage(String msgKey, Object argument1, Object argument2) {
    messageKey = msgKey;
    messageParams = new Object[2];
    messageParams[0] = argument1;
    messageParams[1] = argument2;
  }

  /**
   * Instantiates a new user message.
   * 
   * @param msgKey
   *          the message key
   * @param argument1
   *          the first argument
   * @param argument2
   *          the second argument
   * @param argument3
   *          the third argument
   */
  public UserMessage(String msgKey, Object argument1, Object argument2, Object argument3) {
    messageKey = msgKey;
    messageParams = new Object[3];
    messageParams[0] = argument1;
    messageParams[1] = argument2;
    messageParams[2] = argument3;
  }

  /**
   * Instantiates a new user message.
   * 
   * @param msgKey
   *          the message key
   * @param argument1
   *          the first argument
   * @param argument2
   *          the second argument
   * @param argument3
   *          the third argument
   * @param argument4
   *          the fourth argument
   */
  public UserMessage(String msgKey, Object argument1, Object argument2, Object argument3,
      Object argument4) {
    messageKey = msgKey;
    messageParams = new Object[4];
    messageParams[0] = argument1;
    messageParams[1] = argument2;
    messageParams[2] = argument3;
    messageParams[3] = argument4;
  }

  /**
   * Instantiates a new user message.
   * 
   * @param msgKey
   *          the message key
   * @param args
   *          the array of arguments
   */
  public UserMessage(String msgKey, Object[] args) {
    messageKey = msgKey;
    // Stores the caller's array itself, so later changes to that array show up in this message.
    messageParams = args;
  }

  /**
   * Gets the message key.
   * 
   * @return the message key
   */
  public String getMessageKey() {
    return messageKey;
  }

  /**
   * Gets the message params.
   * 
   * @return the message params
   */
  public Object[] getMessageParams() {
    return messageParams;
  }

  /**
   * Gets the message params, XML-escaping the String params when escape is true.
   * 
   * @param escape
   *          whether String params are to be escaped
   * @return the message params
   */
  public Object[] getMessageParams(boolean escape) {
    if(escape && messageParams!=null) {
      // The shallow copy lets escaping replace entries without touching the stored params.
      // Non-String params pass through unchanged.
      Object[] result = messageParams.clone();
      for(int i=0; i<result.length; i++) {
        if(result[i] instanceof String) {
          result[i] = StringEscapeUtils.escapeXml(result[i].toString());
        }
      }
      return result;
    } else {
      // With escape false or no params, the stored array itself is returned, not a copy.
      return messageParams;
    }
    
  }
  
  
  /**
   * Sets the message key.
   * 
   * @param key
   *          the new message key
   */
  public void setMessageKey(String key) {
    messageKey = key;
  }

  /**
   * Sets the message params.
   * 
   * @param params
   *          the new message params
   */
  public void setMessageParams(Object[] params) {
    messageParams = params;
  }

  /**
   * Gets the params as string.
   * 
   * @return the params as string
   */
  public String getParamsAsString() {
    // Params are joined with a single "|". This is display text only and is not the dump format.
    return org.apache.commons.lang.StringUtils.join(messageParams, "|");
  }

  /**
   * Gets the severity.
   * 
   * @return the severity
   */
  public String getSeverity() {
    return severity;
  }

  /**
   * Sets the severity.
   * 
   * @param severity
   *          the severity to set
   */
  public UserMessage setSeverity(String severity) {
    this.severity = severity;
    return this;
  }

  /**
   * Gets the field path.
   * 
   * @return the field path
   */
  public String getFieldPath() {
    return fieldPath;
  }

  /**
   * Sets the field path.
   * 
   * @param fieldPath
   *          the new field path
   */
  public void setFieldPath(String fieldPath) {
    this.fieldPath = fieldPath;
  }

  /**
   * Gets the rejected value.
   * 
   * @return the rejected value
   */
  public Object getRejectedValue() {
    return rejectedValue;
  }

  /**
   * Sets the rejected value.
   * 
   * @param rejectedValue
   *          the new rejected value
   */
  public void setRejectedValue(Object rejectedValue) {
    this.rejectedValue = rejectedValue;
  }

  /**
   * Gets the message text
   * 
   * @return the message text
   */

  public String getMessageText() {
    return messageText;
  }

  /**
   * Sets the message text
   * 
   * @param messageText
   */
  public void setMessageText(String messageText) {
    this.messageText = messageText;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("UserMessage");
    sb.append("{fieldPath='").append(fieldPath).append('\'');
    sb.append("{messageKey='").append(messageKey).append('\'');
    sb.append(", messageParams=").append(
        messageParams == null ? "null" : Arrays.asList(messageParams).toString());
    sb.append(", severity='").append(severity).append('\'');
    sb.append('}');
    return sb.toString();
  }

  /**
   * To object dump.
   * 
   * @return the string
   */
  public String toObjectDump() {
    // Layout is fieldPath|_|key|_|params|_|severity. A null field is written as the text "null".
    // Example: fieldPath "name", key "err.req", params {"a","b"} and severity error give
    // "name|_|err.req|_|a|__|b|_|error", assuming the params format as themselves.
    StringBuffer sb = new StringBuffer();
    sb.append(fieldPath).append(FIELD_DELIMITER);
    sb.append(messageKey).append(FIELD_DELIMITER);
    // With no params the params field is left empty, so the dump still has four fields.
    if (messageParams != null) {
      for (int i = 0; i < messageParams.length; i++) {
        sb.append(FormatterUtil.formatAttributeToString(messageParams[i]));
        if (i < messageParams.length - 1) {
          sb.append(PARAM_DELIMITER);
        }
      }
    }
    sb.append(FIELD_DELIMITER);
    sb.append(severity);
    return sb.toString();
  }

  /**
   * Sets the object dump.
   * 
   * @param objectDump
   *          the new object dump
   */
  public void setObjectDump(String objectDump) {
    // Preserving all tokens keeps an empty params field in its slot. Exactly four fields are
    // expected, and fewer throw ArrayIndexOutOfBoundsException.
    String[] array = org.apache.commons.lang.StringUtils.splitByWholeSeparatorPreserveAllTokens(objectDump, FIELD_DELIMITER);
    int ctr = 0;
    fieldPath = getStringCheckedAgainstNullContent(array[ctr++]);
    messageKey = getStringCheckedAgainstNullContent(array[ctr++]);
    // The params field is split without preserving tokens, so an empty field yields no params.
    String[] params = org.apache.commons.lang.StringUtils.splitByWholeSeparator(array[ctr++], PARAM_DELIMITER);
    List<String> parameters = new ArrayList<String>();
    for (String param : params) {
      // A param whose text is "null" is dropped rather than kept as null, so later params move
      // down one index.
      if (getStringCheckedAgainstNullContent(param) != null) {
        parameters.add(param);
      }
    }
    // Restored params are always Strings. When none remain, messageParams keeps its previous
    // value, which is null on a fresh instance.
    if (!parameters.isEmpty()) {
      messageParams = parameters.toArray();
    }
    severity = getStringCheckedAgainstNullContent(array[ctr++]);
  }

  /**
   * Only the exact text "null" maps to null. Anything else, including an empty string, is kept as
   * is.
   */
  private String getStringCheckedAgainstNullContent(String token) {
    return (token.equals("null") ? null : token);
  }

  /**
   * A message counts as a field error only when it has a field path, whatever its severity.
   */
  public boolean isFieldError() {
    return getFieldPath()!=null;
  }

}
