package it.mice.voila.runtime.security;

import java.util.Map;

/**
 * The Class AbstractSecurityBean.
 */
public abstract class AbstractSecurityBean implements SecurityBean {

	/** The link. */
	public String link;
	
	/** The context. */
	public Map<String, Object> context;
	
	/**
	 * Instantiates a new abstract security bean.
	 *
	 * @param link the link
	 * @param context the context
	 */
	public AbstractSecurityBean(String link,Map<String, Object> context) {
		// Both are stored as given, with no copy or null check. The fields are public and stay
		// writable afterwards.
		this.link=link;
		this.context=context;
	}
	
	/* (non-Javadoc)
	 * @see it.mice.voila.runtime.security.SecurityBean#getLink()
	 */
	public String getLink() {
		return link;
	}

	/* (non-Javadoc)
	 * @see it.mice.voila.runtime.security.SecurityBean#getContext()
	 */
	public Map<String, Object> getContext() {
		return context;
	}


}
