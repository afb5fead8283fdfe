package it.mice.voila.runtime.security;

import java.util.Map;

/**
 * The Interface SecurityBean.
 */
public interface SecurityBean {

	/**
	 * Gets the link.
	 *
	 * @return the link
	 */
	public String getLink();
	
	/**
	 * Gets the context.
	 *
	 * @return the context
	 */
	public Map<String, Object> getContext();

}
