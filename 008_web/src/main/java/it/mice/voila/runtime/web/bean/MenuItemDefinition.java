/*
 * Holds one menu entry as a plain bean. It stores a link, display texts each given literally or as
 * a message key, an optional submenu, and flags for the result of a security check. It implements
 * BeanNameAware, so a Spring container that declares an item passes in its bean name; items built
 * with new keep a null name. toString reflects over every field.
 */
package it.mice.voila.runtime.web.bean;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.beans.factory.BeanNameAware;

/**
 * Voce di un menu: link, testi (o chiavi dei messaggi), sottomenu da mostrare e stato
 * calcolato dal filtro di sicurezza (disabilitata, ristretta).
 */
public class MenuItemDefinition implements BeanNameAware, Serializable {

	private static final long serialVersionUID = -3127744096546012784L;

	private String beanName;
	/**
	 * The submenu opened by this item. It is null for a leaf.
	 */
	private MenuDefinition menuToShow;
	private String link;
	private String itemId;
	private String appId;
	/**
	 * True by default. In the tag tests, links of items left at the defaults carry jf.menuId.
	 */
	private boolean trackMenuId = true;
	/**
	 * True by default. Links of items left at the default carry resetSession=true in the tag
	 * tests.
	 */
	private boolean resetSession = true;
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean flagDisabled;
	private boolean flagRestricted;
	private String buildMenuMethod;
	/**
	 * The fields from here to baseUrlKey come in pairs, a literal value and a message key for the
	 * same text.
	 */
	private String title;
	private String titleKey;
	private String content;
	private String contentKey;
	private String description;
	private String descriptionKey;
	private String baseUrl;
	private String baseUrlKey;
	private String target;
	private String onClick;

	public MenuDefinition getMenuToShow() {
		return menuToShow;
	}

	public void setMenuToShow(MenuDefinition menuToShow) {
		this.menuToShow = menuToShow;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean isTrackMenuId() {
		return trackMenuId;
	}

	public void setTrackMenuId(boolean trackMenuId) {
		this.trackMenuId = trackMenuId;
	}

	public boolean isResetSession() {
		return resetSession;
	}

	public void setResetSession(boolean resetSession) {
		this.resetSession = resetSession;
	}

	public boolean isFlagDisabled() {
		return flagDisabled;
	}

	public void setFlagDisabled(boolean flagDisabled) {
		this.flagDisabled = flagDisabled;
	}

	public boolean isFlagRestricted() {
		return flagRestricted;
	}

	public void setFlagRestricted(boolean flagRestricted) {
		this.flagRestricted = flagRestricted;
	}

	public String getBuildMenuMethod() {
		return buildMenuMethod;
	}

	public void setBuildMenuMethod(String buildMenuMethod) {
		this.buildMenuMethod = buildMenuMethod;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleKey() {
		return titleKey;
	}

	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentKey() {
		return contentKey;
	}

	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionKey() {
		return descriptionKey;
	}

	public void setDescriptionKey(String descriptionKey) {
		this.descriptionKey = descriptionKey;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaseUrlKey() {
		return baseUrlKey;
	}

	public void setBaseUrlKey(String baseUrlKey) {
		this.baseUrlKey = baseUrlKey;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getOnClick() {
		return onClick;
	}

	public void setOnClick(String onClick) {
		this.onClick = onClick;
	}

	/**
	 * Called by a Spring container for items declared as beans. It is otherwise only set directly.
	 */
	public void setBeanName(String name) {
		this.beanName = name;
	}

	public String getBeanName() {
		return beanName;
	}

	/**
	 * reflectionToString includes every field, so the nested submenu appears through its own
	 * toString.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
	}
}
