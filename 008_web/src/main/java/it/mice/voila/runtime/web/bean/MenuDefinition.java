/*
 * Holds the layout, colour, font, border, shadow and animation settings of one menu together with
 * its array of items, as a plain mutable bean filled through setters. Spring passes in the bean's
 * own name through setBeanName because the class is BeanNameAware. An item can open a nested
 * MenuDefinition, so a tree of these beans forms a whole menu. MenuDefinitionFactory walks that
 * tree to rewrite item links and ids, and StandardMenuFilterManager copies these beans property by
 * property when it builds a filtered menu for the current user.
 */
package it.mice.voila.runtime.web.bean;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.beans.factory.BeanNameAware;

public class MenuDefinition implements BeanNameAware, Serializable {

	private static final long serialVersionUID = 4775099891397990504L;

	/**
	 * Set by Spring through setBeanName. Because it also has a public getter, it is a readable and
	 * writable bean property, so PropertyUtils.copyProperties carries it over when a filtered copy
	 * of the menu is made.
	 */
	private String beanName;
	
	private int size;
	private String orientation;
	private int x;
	private int y;
	private int offsetX;
	private int offsetY;
	
	private String bgOut;
	private String bgOver;
	private String fontFace;
	private int fontSize;
		
	private String fontStyleOut;
	private String fontStyleOver;
	private String textColorOut;
	private String textColorOver;

	private int borderSize;
	private String borderColor;
	
	private int margin;
	private String showChar;

	private boolean showOnClick;
	private boolean sepItems;
	private boolean mainMenu;

	private boolean hasAnimations;
	private int animationType;
	
	private boolean hasShadow;
	private int sOffX;
	private int sOffY;
	private String shadowColor;

	/**
	 * Child items in display order. The factory and the filter manager read its length and index
	 * it without a null check, so a configured menu needs a non-null array, which may be empty.
	 */
	private MenuItemDefinition[] menuItems;

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public String getBgOut() {
		return bgOut;
	}

	public void setBgOut(String bgOut) {
		this.bgOut = bgOut;
	}

	public String getBgOver() {
		return bgOver;
	}

	public void setBgOver(String bgOver) {
		this.bgOver = bgOver;
	}

	public String getFontFace() {
		return fontFace;
	}

	public void setFontFace(String fontFace) {
		this.fontFace = fontFace;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontStyleOut() {
		return fontStyleOut;
	}

	public void setFontStyleOut(String fontStyleOut) {
		this.fontStyleOut = fontStyleOut;
	}

	public String getFontStyleOver() {
		return fontStyleOver;
	}

	public void setFontStyleOver(String fontStyleOver) {
		this.fontStyleOver = fontStyleOver;
	}

	public String getTextColorOut() {
		return textColorOut;
	}

	public void setTextColorOut(String textColorOut) {
		this.textColorOut = textColorOut;
	}

	public String getTextColorOver() {
		return textColorOver;
	}

	public void setTextColorOver(String textColorOver) {
		this.textColorOver = textColorOver;
	}

	public int getBorderSize() {
		return borderSize;
	}

	public void setBorderSize(int borderSize) {
		this.borderSize = borderSize;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public int getMargin() {
		return margin;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public String getShowChar() {
		return showChar;
	}

	public void setShowChar(String showChar) {
		this.showChar = showChar;
	}

	public boolean isShowOnClick() {
		return showOnClick;
	}

	public void setShowOnClick(boolean showOnClick) {
		this.showOnClick = showOnClick;
	}

	public boolean isSepItems() {
		return sepItems;
	}

	public void setSepItems(boolean sepItems) {
		this.sepItems = sepItems;
	}

	public boolean isMainMenu() {
		return mainMenu;
	}

	public void setMainMenu(boolean mainMenu) {
		this.mainMenu = mainMenu;
	}

	public boolean isHasAnimations() {
		return hasAnimations;
	}

	public void setHasAnimations(boolean hasAnimations) {
		this.hasAnimations = hasAnimations;
	}

	public int getAnimationType() {
		return animationType;
	}

	public void setAnimationType(int animationType) {
		this.animationType = animationType;
	}

	public boolean isHasShadow() {
		return hasShadow;
	}

	public void setHasShadow(boolean hasShadow) {
		this.hasShadow = hasShadow;
	}

	/**
	 * The accessor keeps a lower-case s after get, so bean introspection names this property
	 * sOffX, the same as the field. copyProperties therefore pairs it with setsOffX.
	 */
	public int getsOffX() {
		return sOffX;
	}

	public void setsOffX(int sOffX) {
		this.sOffX = sOffX;
	}

	/**
	 * Named the same way as getsOffX, giving the bean property sOffY.
	 */
	public int getsOffY() {
		return sOffY;
	}

	public void setsOffY(int sOffY) {
		this.sOffY = sOffY;
	}

	public String getShadowColor() {
		return shadowColor;
	}

	public void setShadowColor(String shadowColor) {
		this.shadowColor = shadowColor;
	}

	public MenuItemDefinition[] getMenuItems() {
		return menuItems;
	}

	public void setMenuItems(MenuItemDefinition[] menuItems) {
		this.menuItems = menuItems;
	}

	/**
	 * Called by Spring with the name this bean was declared under. The value is read back through
	 * getBeanName, which also exposes it to toString and to property copying.
	 */
	public void setBeanName(String name) {
		this.beanName= name;
		
	}
	
	public String getBeanName() {
		return beanName;
	}

	/**
	 * Builds the text by reflection from every instance field, including beanName and the whole
	 * menuItems array, so the output grows with the size of the menu.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
	}
	
}
