package it.mice.voila.runtime.springmvc.form;

import it.mice.voila.runtime.springmvc.bean.PageStatus;
import it.mice.voila.runtime.springmvc.bean.TabInfoBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * Common superclass for the form beans.
 *
 */
public abstract class JfFormBean implements Serializable {


	//~ Static fields/initializers ---------------------------------------------

	private static final int EXPORT_DEFAULT_MAX_ROWS = 65535;
	/**
	 * Changing this value makes previously serialized instances of this form fail to deserialize.
	 */
	private static final long serialVersionUID = -123844818389396694L;

	/**
	 * log writer
	 */
	protected static Log log = LogFactory.getLog(JfFormBean.class);
	private static final int SEARCH_RESULT_PAGE_SIZE = 30;
	private static final int POPUP_PAGE_SIZE = 15;
	/**
	 * Row limit used outside list mode; the warning in getSearchResultPageSize reports it.
	 */
	private static final int SEARCH_RESULT_DEFAULT_PAGE_SIZE = 6000;

	//~ Instance fields --------------------------------------------------------

	private String expandSearchFrame = "no";
	private PageStatus pageStatus;
	private String listViewMode = "list";
	private String listViewModeFor = null;
	private String listViewModeForSuffix = "";
	private Map<String, Object> criteriaMap = new HashMap<String, Object>();
	/**
	 * Empty rather than null, so callers can iterate before the setter runs. A null argument to
	 * the setter keeps the current array.
	 */
	private String[] popupReturnParameters = new String[0];
	private String[] popupNoClearFilterParameters = new String[0];
	private boolean popupJscript = false;
	private int tabIndex = 0;
	private String fullTextSearchFilter = null;

	private MultipartFile iconImage;
	private boolean iconImageDeleteFlag;

	private MultipartFile bannerImage;
	private boolean bannerImageDeleteFlag;

	private MultipartFile attachment;



	public String getListViewMode() {
		return listViewMode;
	}


	public void setListViewMode(String pListViewMode) {
		listViewMode = pListViewMode;
	}

	public String getListViewModeFor() {
		return listViewModeFor;
	}
	
	public String getListViewModeForSuffix() {
		return listViewModeForSuffix;
	}
	
	public String getFullTextSearchFilter() {
		return this.fullTextSearchFilter;
	}
	
	public void setFullTextSearchFilter(final String pFullTextSearchFilter) {
		this.fullTextSearchFilter = pFullTextSearchFilter;
	}

	public void setListViewModeFor(String pListViewModeFor) {
		// Format is "name" or "name:suffix". Example: "order:Detail" gives "order" and "Detail",
		// hence "orderDetailObjectKey". Parts after a second colon are ignored, and a null
		// argument throws NullPointerException.
		String[] listViewModeForArgs = pListViewModeFor.split(":");
		listViewModeFor = listViewModeForArgs[0];
		if (listViewModeForArgs.length > 1) {
			listViewModeForSuffix = listViewModeForArgs[1];
		} else {
			listViewModeForSuffix = "";
		}
	}

	public String getListViewModeForList() {
		// Before setListViewModeFor is called the field is null, and concatenation yields
		// "nullList".
		return getListViewModeFor() + "List";
	}

	public String getListViewModeForObjectKey() {
		return getListViewModeFor() + getListViewModeForSuffix() + "ObjectKey";
	}

	public boolean isListMode() {
		return "list".equals(getListViewMode());
	}

	public boolean isCalendarMode() {
		return "calendar".equals(getListViewMode());
	}

	public boolean isMapMode() {
		return "map".equals(getListViewMode());
	}

	public boolean isKanbanMode() {
		return "kanban".equals(getListViewMode());
	}

	public boolean isChartMode() {
		return "chart".equals(getListViewMode());
	}



	public MultipartFile getIconImage() {
		return iconImage;
	}

	public void setIconImage(MultipartFile iconImage) {
		this.iconImage = iconImage;
	}

	public MultipartFile getBannerImage() {
		return bannerImage;
	}

	public void setBannerImage(MultipartFile bannerImage) {
		this.bannerImage = bannerImage;
	}

	public boolean isIconImageDeleteFlag() {

		return this.iconImageDeleteFlag;
	}

	/** setIconImageDeleteFlag.
	 * @param confirmedDeleted
	 */
	public void setIconImageDeleteFlag(final boolean confirmedDeleted) {

		this.iconImageDeleteFlag = confirmedDeleted;
	}

	public boolean isBannerImageDeleteFlag() {

		return this.bannerImageDeleteFlag;
	}

	/** setBannerImageDeleteFlag.
	 * @param confirmedDeleted
	 */
	public void setBannerImageDeleteFlag(final boolean confirmedDeleted) {

		this.bannerImageDeleteFlag = confirmedDeleted;
	}

	/**
	 * gets the attachment object within the transferred upload file.
	 *
	 * @return the attachment
	 */
	public MultipartFile getAttachment() {
		return attachment;
	}



	/**
	 * sets the attachment object within the transferred upload file.
	 *
	 * @param pAttachment
	 *            the attachment to set
	 */
	public void setAttachment(MultipartFile pAttachment) {
		attachment = pAttachment;
	}



	////////////////////////////////////////////////
	//  Search Frame
	////////////////////////////////////////////////
	
	public String getExpandSearchFrame() {
		return expandSearchFrame;
	}

	public void setExpandSearchFrame(String pFlag) {
		expandSearchFrame = pFlag;
	}

	public int getSearchResultPageSize() {

		int v_result = 0;

		if (isListMode()) {
			v_result = getSearchResultPageSizePaged();
		} else {
			// The warning is logged on every call outside list mode, even when a subclass
			// overrides only getSearchResultPageSizeNotPaged.
			log.warn("Default list row limit is "+SEARCH_RESULT_DEFAULT_PAGE_SIZE+". To change this please override the method getSearchResultPageSize() in your form.");
			// outside list mode the not paged size is used
			v_result = getSearchResultPageSizeNotPaged();
		}

		return v_result;
	}

	/** getSearchResultPageSizePaged.
	 * @return the searchResultPageSizePaged
	 */
	protected int getSearchResultPageSizePaged() {
		return SEARCH_RESULT_PAGE_SIZE;
	}
		/** getSearchResultPageSizeNotPaged.
		 * @return the searchResultPageSizeNotPaged
		 */
		protected int getSearchResultPageSizeNotPaged() {
			return SEARCH_RESULT_DEFAULT_PAGE_SIZE;
		}
	
	/** getPopupPageSize.
	 * @return the popupPageSize
	 */
	public int getPopupPageSize() {
		return POPUP_PAGE_SIZE;
	}

	////////////////////////////////////////////////
	//  Popup code
	////////////////////////////////////////////////
	public String[] getPopupReturnParametersArray() {
		return this.popupReturnParameters;
	}

	/**
	 * it allows to setup the output parameters to be return at the close of the select popup window
	 * which is a list of names separated by ,
	 * @param pPopupReturnParameters a list of names separated by ,
	 */
	public void setPopupReturnParameters(String pPopupReturnParameters) {
		if (pPopupReturnParameters != null) {
			// Names are not trimmed: "a, b" gives "a" and " b". Trailing empty entries are dropped
			// by split.
			this.popupReturnParameters = pPopupReturnParameters.split("\\,");
		}
	}

	public String[] getPopupNoClearFilterParametersArray() {
		return this.popupNoClearFilterParameters;
	}

	/**
	 * it allows to setup the parameters of the select popup window whose filter is not cleared,
	 * which is a list of names separated by ,
	 * @param pPopupNoClearFilterParameters a list of names separated by ,
	 */
	public void setPopupNoClearFilterParameters(String pPopupNoClearFilterParameters) {
		if (pPopupNoClearFilterParameters != null) {
			this.popupNoClearFilterParameters = pPopupNoClearFilterParameters.split("\\,");
		}
	}

	/** isPopupJscript.
	 * @return the popupJscript
	 */
	public boolean isPopupJscript() {
		return this.popupJscript;
	}

	/** setPopupJscript.
	 * @param pPopupJscript the popupJscript to set
	 */
	public void setPopupJscript(boolean pPopupJscript) {
		this.popupJscript = pPopupJscript;
	}




	/**
	 * returns the PageStatus instance associated to this Form instance
	 * @return the pageStatus
	 */
	public PageStatus getPageStatus() {
		return pageStatus;
	}


	/**
	 * sets the PageStatus instance associated to this Form instance.
	 * @param pPageStatus the pageStatus to set
	 */
	public void setPageStatus(PageStatus pPageStatus) {
		this.pageStatus = pPageStatus;
	}

	public Map<String, Object> getCriteriaMap() {
		return this.criteriaMap;
	}

	public void setCriteriaMap(Map<String, Object> pCriteriaMap) {
		// A null map makes every later criteria or order-by call throw NullPointerException.
		this.criteriaMap = pCriteriaMap;
	}


	public Byte getCriteriaValue(String pPropertyKey) {
		// Shares the map with the order-by accessors. A key holding a String here throws
		// ClassCastException, so one key must not mix the two.
		return (Byte) getCriteriaMap().get(pPropertyKey);
	}


	public void setCriteriaValue(String pPropertyKey, Byte pValue) {
		getCriteriaMap().put(pPropertyKey, pValue);
	}



	public String getOrderByValue(String pPropertyKey) {
		return (String) getCriteriaMap().get(pPropertyKey);
	}


	public void setOrderByValue(String pPropertyKey, String pValue) {
		getCriteriaMap().put(pPropertyKey, pValue);
	}

	/**
	 * returns the current index of the tab that is selected in this JfFormBean.
	 * @return the tabIndex
	 */
	public int getTabIndex() {
		return this.tabIndex;
	}


	/**
	 * sets the current index of the tab that is selected in this JfFormBean.
	 * @param pTabIndex the tabIndex to set
	 */
	public void setTabIndex(int pTabIndex) {
		this.tabIndex = pTabIndex;
	}


	/**
	 * returns a Collection of TabInfoBean instances to setup a tab layout structured form.
	 * by default return null, if you implement this in a subclass, then you will have
	 * the tabs showing in edit
	 * @return the tab list, null by default
	 */
	public Collection<TabInfoBean> getTabInfoBeanList() {
		return null;
	}

	/** getVisibleTabInfoBeanList.
	 * @return the visibleTabInfoBeanList
	 */
	public Collection<TabInfoBean> getVisibleTabInfoBeanList() {
		Collection<TabInfoBean> result = new ArrayList<TabInfoBean>();
		if (getTabInfoBeanList() == null) {
			return result;
		}
		// getTabInfoBeanList is called again here, so an override must return the same tabs on
		// each call.
		for (Iterator<TabInfoBean> i = getTabInfoBeanList().iterator(); i.hasNext();) {
			TabInfoBean tabInfoBean = i.next();
			if (!hideTab(tabInfoBean)) {
				result.add(tabInfoBean);
			}
		}
		return result;

	}

	/**
	 * subclasses can overwrite this method to decide whether or not to show one tab.
	 * By default is deferred to each tab its decision.
	 * @param pTabInfoBean
	 * @return true if the given tab is not visible in the list of tabs in this FormBean, false otherwise
	 */
	protected boolean hideTab(TabInfoBean pTabInfoBean) {
		return pTabInfoBean.hideFor(getPageStatus());
	}

	/**
	 * returns the name of the current tab.
	 * If the tab index is out of range it is reset to 0.
	 * @return the currentTabName, null if no tab is visible
	 */
	public String getCurrentTabName() {
		// The cast holds because the visible list is built as an ArrayList; an override returning
		// another Collection fails here.
		List<TabInfoBean> list = (List<TabInfoBean>) getVisibleTabInfoBeanList();
		// This getter has a side effect: an index at or beyond the visible size is stored back as
		// 0. Only that case is reset.
		if (getTabIndex() >= list.size()) {
			log.warn(String.format("Setting tabIndex from %s to 0 since it is greater than the tab list size of %s", getTabIndex(), list.size()));
			setTabIndex(0);
		}
		// With no visible tabs the index has just become 0, and null is returned.
		return list.isEmpty() ? null : list.get(getTabIndex()).getTabName();
	}


	/** toString.
	 * @return the reflective string representation
	 */
	@Override
	public String toString() {

		// Reflection reads every field, including the uploaded multipart files.
		return ToStringBuilder.reflectionToString(this);
	}


	/**
	 * returns true if the current wizard page is the last one or false otherwise.
	 * If no wizard components is defined will also return true.
	 * @return the isLastWizardPage
	 */
	public boolean isLastWizardPage() {
		List<TabInfoBean> list = (List<TabInfoBean>) getVisibleTabInfoBeanList();
		if (list.size() == 0) {
			return true;
		} else {
			// Indexes refer to visible tabs only. Example: with 3 visible tabs the last page is
			// index 2.
			return getTabIndex() == list.size() - 1;
		}
	}


	/**
	 * return true if the current wizard page is the first one or false otherwise.
	 * If no wizard components is defined will also return true.
	 * @return the isFirstWizardPage
	 */
	public boolean isFirstWizardPage() {
		List<TabInfoBean> list = (List<TabInfoBean>) getVisibleTabInfoBeanList();
		if (list.size() == 0) {
			return true;
		} else {
			return getTabIndex() == 0;
		}
	}


	/**
	 * returns true if the current wizard page has a next page.
	 *  If no wizard components is defined will also return false.
	 * @return the hasNextWizardPage
	 */
	public boolean getHasNextWizardPage() {
		return !isLastWizardPage();
	}


	/**
	 * return true if the current wizard page has a prev page.
	 * If no wizard components is defined will also return false.
	 * @return the hasPrevWizardPage
	 */
	public boolean getHasPrevWizardPage() {
		return !isFirstWizardPage();
	}


	/**
	 * sets the tab index to the next page.
	 * If the current page is the last one or there is no wizard-tabs defined will not have any effect.
	 */
	public void nextPage() {
		if (!isLastWizardPage()) {
			// The step counts positions in the visible list, so hidden tabs are skipped.
			setTabIndex(getTabIndex() + 1);
		}
	}


	/**
	 * sets the tab index to the previous page.
	 * If the current page is the first one or there is no wizard-tabs defined will not have any effect.
	 */
	public void prevPage() {
		if (!isFirstWizardPage()) {
			setTabIndex(getTabIndex() - 1);
		}
	}

	
	/**
	 *
	 * @return maximum number of rows for list export (default: EXPORT_DEFAULT_MAX_ROWS)
     */
	public int getListExportMaxRows() {
		return EXPORT_DEFAULT_MAX_ROWS;
	}
	
	public boolean isFullTextSearchRequested() {
		// Both null and "" mean not requested. Whitespace counts as a request because isEmpty does
		// not trim.
		return !StringUtils.isEmpty(getFullTextSearchFilter());
	}
	
	/** 
	 *	override this to enable free text searches for the current entity, default: false
	 */
	public boolean isSupportFullTextSearch() {
		return false;
	}


}
