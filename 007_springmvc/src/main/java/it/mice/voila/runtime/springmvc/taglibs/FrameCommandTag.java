/*
 * Declares one command of an enclosing internalFrame tag and writes nothing itself. At start it
 * evaluates the action, label and title expressions. It turns a label or title written as a
 * message code into text through the request's MessageSource, using the raw value as the default.
 * A clone of the tag is then added to the ancestor frame's command list, so the frame keeps its
 * own copy even though this instance may be reused.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import org.springframework.context.MessageSource;
import org.springframework.web.servlet.tags.RequestContextAwareTag;
import org.springframework.web.util.ExpressionEvaluationUtils;

public class FrameCommandTag extends RequestContextAwareTag implements Cloneable {

	private static final long serialVersionUID = 1L;

	private String label;
	private String action;
	private String title;
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label){
		this.label = label;
	}
	
	public String getAction() {
		return action;
	}
	public void setAction(String action){
		this.action = action;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title){
		this.title = title;
	}
	
	protected int doStartTagInternal() throws Exception {
		// This is the nearest enclosing frame tag, and a command outside any frame fails with an
		// exception.
		InternalFrameTag tag = (InternalFrameTag) findAncestorWithClass(this, InternalFrameTag.class);
		if (tag == null) throw new IllegalArgumentException("Use of frameCommand tag can be used only inside an internalFrame tag");
		try {
			MessageSource messageSource = getRequestContext().getMessageSource();
			setAction(ExpressionEvaluationUtils.evaluateString("action", getAction(), pageContext));
			setLabel(ExpressionEvaluationUtils.evaluateString("label", getLabel(), pageContext));
			setTitle(ExpressionEvaluationUtils.evaluateString("title", getTitle(), pageContext));
			// When no message exists for the code, getMessage returns the current label unchanged.
			if (TagUtils.isMessageCode(label))
				setLabel(messageSource.getMessage(TagUtils.getMessageCode(getLabel()), TagUtils.EMPTY_ARRAY, getLabel(), getRequestContext().getLocale()));
			if (TagUtils.isMessageCode(title))
				setTitle(messageSource.getMessage(TagUtils.getMessageCode(getTitle()), TagUtils.EMPTY_ARRAY, getTitle(), getRequestContext().getLocale()));
			// register a copy of this command on the enclosing frame
			tag.getCommandList().add((FrameCommandTag)this.clone());
		} catch (CloneNotSupportedException e) {
			// A failed clone is only printed, and the command is then not registered on the frame.
			e.printStackTrace();
		}
		// Any body of this tag is never evaluated.
		return SKIP_BODY;
	}

}
