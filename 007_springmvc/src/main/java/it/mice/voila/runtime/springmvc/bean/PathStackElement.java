package it.mice.voila.runtime.springmvc.bean;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * One navigation step: the target URL, an optional query string and header key, and whether this
 * step started a new flow.
 */
public class PathStackElement implements Serializable {
	private static final long serialVersionUID = 7065727530410406622L;
	private String url;
	private String queryString;
	private String headerKey;
	private boolean newFlow = false;

	/**
	 * @param url
	 * @param newFlow
	 */
	public PathStackElement(String url, boolean newFlow) {
		super();
		this.url = url;
		this.newFlow = newFlow;
	}

	/**
	 * @param url
	 * @param queryString
	 * @param headerKey
	 * @param newFlow
	 */
	public PathStackElement(String url, String queryString, String headerKey, boolean newFlow) {
		super();
		this.url = url;
		this.queryString = queryString;
		this.headerKey = headerKey;
		this.newFlow = newFlow;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the headerKey
	 */
	public String getHeaderKey() {
		return this.headerKey;
	}

	/**
	 * @param headerKey
	 *            the headerKey to set
	 */
	public void setHeaderKey(String headerKey) {
		this.headerKey = headerKey;
	}

	/**
	 * @return the newFlow
	 */
	public boolean isNewFlow() {
		return this.newFlow;
	}

	/**
	 * @param newFlow
	 *            the newFlow to set
	 */
	public void setNewFlow(boolean newFlow) {
		this.newFlow = newFlow;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	@Override
	public String toString() {
		// Lists every field by reflection, so fields added later appear without changing this
		// method.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}
	
	/**
	 * Joins url and query string. For example, "/app/list" with "page=2" gives "/app/list?page=2".
	 * A null or empty query gives the url alone.
	 */
	public String getPath()
	{
		String result = getUrl();
		if (!StringUtils.isEmpty(getQueryString())) {
			result = result + "?" + getQueryString();
		}
		return result;
	}

}
