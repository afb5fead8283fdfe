package it.mice.voila.runtime.security;

import java.util.Map;

/**
 * The Class ProcessSecurityBean.
 */
public class ProcessSecurityBean extends AbstractSecurityBean {

	/**
	 * Instantiates a new process security bean.
	 *
	 * @param link the link
	 * @param context the context
	 */
	public ProcessSecurityBean(String link, Map<String,Object> context) {
		// Adds no state; only the subclass type tells it apart from RenderSecurityBean.
		super(link,context);
	}

}
