package it.mice.voila.runtime.security;

import java.util.Map;

/**
 * The Class RenderSecurityBean.
 */
public class RenderSecurityBean extends AbstractSecurityBean {

	/**
	 * Instantiates a new render security bean.
	 *
	 * @param link the link
	 * @param context the context
	 */
	public RenderSecurityBean(String link, Map<String,Object> context) {
		// Adds no state; only the subclass type tells it apart from ProcessSecurityBean.
		super(link,context);
	}

}
