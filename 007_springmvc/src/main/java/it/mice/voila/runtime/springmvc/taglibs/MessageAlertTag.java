package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.util.UserMessage;
import it.mice.voila.runtime.util.UserMessages;

import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.servlet.support.BindStatus;
import org.springframework.web.servlet.tags.form.AbstractFormTag;
import org.springframework.web.servlet.tags.form.TagWriter;

/**
 * Renders the messages in the request attribute "message", plus binding errors, as a JavaScript
 * alert, a dojo dialog call or an HTML block, chosen by the "type" attribute.
 */
public class MessageAlertTag extends AbstractFormTag {
	
	/**
	 * Kept as a String so it can hold an expression, which evaluateBoolean resolves at render
	 * time.
	 */
	String includeValidationMessage = "true";
	// types available:  dojo, alert, html
	String type = "alert";
	// Default, escape html and params 
	boolean escapeHtml = true;
	boolean escapeHtmlParams = true;
	String genericValidationMessageKey;

	private static final long serialVersionUID = 1365950626443575870L;
	
	public MessageAlertTag() {
		super();
	}
	
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}


	
	/**
	 * @return Returns the includeValidationMessage.
	 */
	public String getIncludeValidationMessage() {
		return includeValidationMessage;
	}
	/**
	 * @param includeValidationMessage The includeValidationMessage to set.
	 */
	public void setIncludeValidationMessage(String includeValidationMessage) {
		this.includeValidationMessage = includeValidationMessage;
	}



	public String getGenericValidationMessageKey() {
		return genericValidationMessageKey;
	}



	public void setGenericValidationMessageKey(String genericValidationMessageKey) {
		this.genericValidationMessageKey = genericValidationMessageKey;
	}



	public boolean isEscapeHtml() {
		return escapeHtml;
	}



	public void setEscapeHtml(boolean escapeHtml) {
		this.escapeHtml = escapeHtml;
	}



	public boolean isEscapeHtmlParams() {
		return escapeHtmlParams;
	}



	public void setEscapeHtmlParams(boolean escapeHtmlParams) {
		this.escapeHtmlParams = escapeHtmlParams;
	}



	@Override
	protected int writeTagContent(TagWriter tagWriter) throws JspException {
		// Gather all messages and errors
		UserMessages storedList= (UserMessages)pageContext.getRequest().getAttribute("message");
		// The stored messages are copied into a new list so that adding validation messages never
		// changes the request attribute itself.
		UserMessages messageList = new UserMessages();
		if (storedList != null)
			messageList.addAll(storedList);
		// When validation messages are excluded, one generic message stands for all binding
		// errors. It is added only if a key is set and at least one error exists.
		if (evaluateBoolean("includeValidationMessage", getIncludeValidationMessage()))
			messageList.addUserMessages(collectValidationResult());
		else if (getGenericValidationMessageKey()!=null && ! collectValidationResult().isEmpty())
			messageList.add(new UserMessage(getGenericValidationMessageKey()));
		
		// With nothing to show, no output is written at all, not even the wrapper div or the alert
		// call.
		if (messageList==null || messageList.isEmpty())
			return EVAL_BODY_INCLUDE;
		
		StringBuffer results = new StringBuffer();
		String evType = (String)evaluate("type", getType());
		initializeOutput(results, evType, messageList);
		
		String message = null;
		if (messageList != null && ! messageList.isEmpty()) {
			for (Iterator<UserMessage> i=messageList.iterator();i.hasNext();) {
				UserMessage msg = i.next();
				message = msg.getMessageText();
				// Explicit text wins. Otherwise the key is resolved with its parameters, and the
				// key itself is the fallback, so an unknown key shows up as its raw key.
				if (message==null)
					message = getRequestContext().getMessage(msg.getMessageKey(), msg.getMessageParams(escapeHtmlParams), msg.getMessageKey());
				if (message!=null)
					appendMessage(results, message, msg.getSeverity(), evType);
			}
		}
		
		finalizeOutput (results, evType, messageList);				
		return EVAL_BODY_INCLUDE;
	}
	

	
	
	/**
	 * Scans every request attribute with the BindingResult prefix. The "name.*" path collects the
	 * errors of that bound object. Each error becomes an "error" message with resolved text, so no
	 * key lookup happens later.
	 */
	private UserMessages collectValidationResult() {
		UserMessages result = new UserMessages();
		
		Enumeration<String> e =  pageContext.getRequest().getAttributeNames();
		while (e.hasMoreElements()) {
			String attrName = e.nextElement();
			if (attrName.startsWith(BindingResult.MODEL_KEY_PREFIX)) {
				BindStatus bindStatus = new  BindStatus(getRequestContext(), attrName.substring(BindingResult.MODEL_KEY_PREFIX.length())
                        + ".*", false);
                String[] errorMessages = bindStatus.getErrorMessages();
                for (int i = 0; i < errorMessages.length; i++) {
                	UserMessage msg = new UserMessage();
                	msg.setMessageText(errorMessages[i]);
                	msg.setSeverity("error");
                	result.add(msg);				   				   				
                }
			}
		}
		return result;
	}
	/**
	 * Append a message to the results.
	 * @param results A results buffer.
	 * @param message The text of the message.
	 * @param severity The severity of the message.
	 * @param evType The type of the message (dojo, html or alert).
	 * @throws JspException If writing results fails.
	 */
	private void appendMessage(StringBuffer results, String message, String severity, String evType) throws JspException {
		// Empty texts are dropped so no blank line or empty paragraph appears.
		if (StringUtils.isEmpty(message))
			return;

		// Any type other than "dojo" or "html", including null, falls back to the alert format.
		if ("dojo".equalsIgnoreCase(evType))
			appendMessageDojo(results, message, severity);		
		else if ("html".equalsIgnoreCase(evType)) {
			appendMessageHtml(results , message, severity);
		} else
			appendMessageAlert(results, message);
	}
	/**
	 * Append a message using a standard alert.
	 * @param results A results buffer.
	 * @param message The text of the message.
	 * @throws JspException If writing results fails.
	 */
	private void appendMessageAlert(StringBuffer results, String message) throws JspException	{
		//	 Escape string
		results.append(StringEscapeUtils.escapeJavaScript(message));
		// These are literal backslash sequences inside the JavaScript string built in
		// finalizeOutput. They make the alert break lines, and the message is JS-escaped because
		// it sits inside that double-quoted literal.
		results.append("\\r\\n");
	}
	/**
	 * Append a message using dojoX dialogs.
	 * @param results A results buffer.
	 * @param severity The severity of the message.
	 * @param message The text of the message.
	 * @throws JspException If writing results fails.
	 */
	private void appendMessageDojo(StringBuffer results, String message, String severity) throws JspException {
		// The markup uses single quotes because in dojo mode the whole block is embedded in a
		// double-quoted JavaScript literal.
		results.append("<p class='message " + severity + "'>");
		if (TagUtils.isBootstrapTheme())
			results.append("<i class='fa fa-" + convertToFa(severity) + "'></i>&nbsp;&nbsp;");
		// It is JS-escaped first because the HTML travels as a JavaScript string argument; HTML
		// escaping then applies on top if enabled.
		results.append(escapeIfRequired(StringEscapeUtils.escapeJavaScript(message)));
		results.append("</p>");
	}
	
	/**
	 * Maps a severity to an icon name suffix. Unknown severities give an empty suffix.
	 */
	private String convertToFa(String severity) {
		if ("error".equals(severity))
			return "ban";
		else if ("warning".equals(severity))
			return "warning";
		else if ("info".equals(severity))
			return "check";
		else 
			return "";
	}
	/**
	 * Append a message using html.
	 * @param results A results buffer.
	 * @param message The text of the message.
	 * @throws JspException If writing results fails.
	 */
	private void appendMessageHtml(StringBuffer results, String message, String severity) throws JspException	{
		results.append("<p class='message " + severity + "'>");
		if (TagUtils.isBootstrapTheme())
			results.append("<i class=\"fa fa-" + convertToFa(severity) + "\"></i>&nbsp;&nbsp;");

		results.append(escapeIfRequired(message));
		results.append("</p>");
	}
	
	private String escapeIfRequired(String msg) {
		if (isEscapeHtml())
			return StringEscapeUtils.escapeHtml(msg);
		else
			return msg;
	}
	/**
	 * Initialize the results text with specific initial value.
	 * @param results A buffer for results.
	 * @param evType The type of results (dojo, html or alert).
	 * @param messageList The messages to output.
	 * @throws JspException
	 */
	private void initializeOutput(StringBuffer results, String evType, UserMessages messageList) throws JspException {
		
		// Only dojo and html get a wrapper div, classed by the highest severity in the list; alert
		// output is plain text.
		if ("dojo".equalsIgnoreCase(evType)) 
			results.append("<div class='message " + messageList.getHighestLevel() + "'>");
		else if ("html".equalsIgnoreCase(evType)) {
			results.append("<div class='message " + messageList.getHighestLevel() + "'>");
		}
	}
	/**
	 * Finalize the output adding code to output the message.
	 * @param results A buffer for results.
	 * @param evType The type of results (dojo, html or alert).
	 * @param messageList The messages to output.
	 * @throws JspException
	 */
	private void finalizeOutput (StringBuffer results, String evType, UserMessages messageList) throws JspException {
		if ("dojo".equalsIgnoreCase(evType)) {			
			results.append("</div>");
			// Dojo and alert modes emit bare JavaScript, so the tag must sit where script is
			// executed.
			TagUtils.safeWrite(pageContext,"showDojoAlertDialog(\"" + results.toString() + "\", \"" + messageList.getHighestLevel() + "\");");
		} else if ("html".equalsIgnoreCase(evType)) {
			results.append("</div>");
			TagUtils.safeWrite(pageContext, results.toString());
		} else
			TagUtils.safeWrite(pageContext,"var errorAlertMsg = \"" + results.toString() + "\"; alert(errorAlertMsg);");		
	}

    protected void finalize() throws Throwable {
		setType("alert");
		escapeHtml = true;
		escapeHtmlParams = true;
        super.finalize();    
    }
	

}
