/*
 * Describes one tab for a view: name, content, title, optional images and extra parameters, a
 * disabled flag, a separator flag and an optional entity collection. The four constructors set
 * different subsets of these fields and leave the rest null or false for setters to fill later.
 * hideFor(PageStatus) tells whether the tab is hidden for a given page status, using the array
 * given to the varargs constructor or setHideFor.
 */
package it.mice.voila.runtime.springmvc.bean;

import java.io.Serializable;
import java.util.Collection;

public class TabInfoBean implements Serializable {
	private static final long serialVersionUID = 3337446545022432232L;
	private String tabName;
	private String tabContent;
	private String tabTitle;
	private String otherParams;
	private String imageOn;
	private String imageOff;
	private String imageCurrent;
	private String imageTodo;
	private String imageDone;
	/**
	 * Null means the tab is hidden for no status; an empty array has the same effect.
	 */
	private PageStatus[] hideFor;
	private boolean disabled;
	/**
	 * No constructor sets this; only setSep changes it from false.
	 */
	private boolean sep = false;

	/**
	 * Accepts any element type; this class only stores it and hands it back.
	 */
	private Collection<?> listEntityTabBase;

	public Collection<?> getListEntityTabBase() {
		return listEntityTabBase;
	}

	public void setListEntityTabBase(Collection<?> listEntityTabBase) {
		this.listEntityTabBase = listEntityTabBase;
	}

	public TabInfoBean(String tabName, String tabContent, String tabTitle) {
		this.tabName = tabName;
		this.tabContent = tabContent;
		this.tabTitle = tabTitle;
	}

	/**
	 * A call with just the first three arguments binds to the three-argument constructor, leaving
	 * hideFor null; passing statuses, e.g. NEW_PAGE_STATUS and EDIT_PAGE_STATUS, stores them as
	 * the array.
	 */
	public TabInfoBean(String tabName, String tabContent, String tabTitle, PageStatus... hideFor) {
		this.tabName = tabName;
		this.tabContent = tabContent;
		this.tabTitle = tabTitle;
		this.hideFor = hideFor;
	}

	/**
	 * imgOn and imgOff go to imageOn and imageOff; imageCurrent, imageTodo and imageDone are left
	 * null here and in every constructor.
	 */
	public TabInfoBean(String tabName, String tabContent, String tabTitle, String imgOn, String imgOff,
			boolean disabled) {
		this.tabName = tabName;
		this.tabContent = tabContent;
		this.tabTitle = tabTitle;
		this.imageOff = imgOff;
		this.imageOn = imgOn;
		this.disabled = disabled;
	}

	/**
	 * Same as the six-argument constructor, plus the entity collection.
	 */
	public TabInfoBean(String tabName, String tabContent, String tabTitle, String imgOn, String imgOff,
			boolean disabled, Collection<?> listEntityTabBase) {
		super();
		this.listEntityTabBase = listEntityTabBase;
		this.tabName = tabName;
		this.tabContent = tabContent;
		this.tabTitle = tabTitle;
		this.imageOff = imgOff;
		this.imageOn = imgOn;
		this.disabled = disabled;
	}

	/**
	 * @return the otherParams
	 */
	public String getOtherParams() {
		return this.otherParams;
	}

	/**
	 * @param otherParams
	 *            the otherParams to set
	 */
	public void setOtherParams(String otherParams) {
		this.otherParams = otherParams;
	}

	public String getTabContent() {
		return this.tabContent;
	}

	public void setTabContent(String tabContent) {
		this.tabContent = tabContent;
	}

	/**
	 * @return the tabName
	 */
	public String getTabName() {
		return this.tabName;
	}

	/**
	 * @param tabName
	 *            the tabName to set
	 */
	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	/**
	 * @return the tabTitle
	 */
	public String getTabTitle() {
		return this.tabTitle;
	}

	/**
	 * @param tabTitle
	 *            the tabTitle to set
	 */
	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
	}

	/**
	 * @return the imageOn
	 */
	public String getImageOn() {
		return this.imageOn;
	}

	/**
	 * @param imageOn
	 *            the imageOn to set
	 */
	public void setImageOn(String imageOn) {
		this.imageOn = imageOn;
	}

	/**
	 * @return the imageOff
	 */
	public String getImageOff() {
		return this.imageOff;
	}

	/**
	 * @param imageOff
	 *            the imageOff to set
	 */
	public void setImageOff(String imageOff) {
		this.imageOff = imageOff;
	}

	/**
	 * @return the imageCurrent
	 */
	public String getImageCurrent() {
		return this.imageCurrent;
	}

	/**
	 * @param imageCurrent
	 *            the imageCurrent to set
	 */
	public void setImageCurrent(String imageCurrent) {
		this.imageCurrent = imageCurrent;
	}

	/**
	 * @return the imageTodo
	 */
	public String getImageTodo() {
		return this.imageTodo;
	}

	/**
	 * @param imageTodo
	 *            the imageTodo to set
	 */
	public void setImageTodo(String imageTodo) {
		this.imageTodo = imageTodo;
	}

	/**
	 * @return the imageDone
	 */
	public String getImageDone() {
		return this.imageDone;
	}

	/**
	 * @param imageDone
	 *            the imageDone to set
	 */
	public void setImageDone(String imageDone) {
		this.imageDone = imageDone;
	}

	/**
	 * @return the disabled
	 */
	public boolean isDisabled() {
		return this.disabled;
	}

	public boolean isSep() {
		return this.sep;
	}

	public void setSep(boolean sep) {
		this.sep = sep;
	}

	/**
	 * @param disabled
	 *            the disabled to set
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public PageStatus[] getHideFor() {
		return hideFor;
	}

	public void setHideFor(PageStatus[] hideFor) {
		this.hideFor = hideFor;
	}

	/**
	 * Compares names with String.equals, not PageStatus.equals, so case matters; e.g. with hideFor
	 * {NEW, EDIT}, READ gives false and EDIT gives true. pageStatus must be non-null once the
	 * array is set, since its name is read in the loop.
	 */
	public boolean hideFor(PageStatus pageStatus) {
		if (getHideFor() == null) {
			return false;
		}
		for (PageStatus ps : getHideFor()) {
			if (ps.getName().equals(pageStatus.getName())) {
				return true;
			}
		}
		return false;
	}
}
