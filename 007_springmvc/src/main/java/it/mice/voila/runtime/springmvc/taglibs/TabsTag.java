package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.TabInfoBean;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.util.StringUtils;
import it.mice.voila.runtime.web.menu.MenuFilterManager;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.tags.form.AbstractHtmlElementTag;
import org.springframework.web.servlet.tags.form.TagWriter;
import org.springframework.web.util.HtmlUtils;

/**
 * Tag to handle tabs.
 */
public class TabsTag extends AbstractHtmlElementTag {

    /**
     * Prefix under the context path where default tab icons and relative custom icons are looked
     * up.
     */
    private static final String RESOURCES_IMAGES = "/resources/images/";
    /**
     * Value of type that makes writeImage add dijit tooltips; it is compared with equals, so case
     * matters.
     */
    private static final String DOJO = "dojo";
    private String type = null;
    private static final long serialVersionUID = 1L;
    /**
     * Tabs in display order; must be non-null when a renderer runs, since both iterate it
     * directly.
     */
    private Collection<TabInfoBean> tabs;
    /**
     * Suffix added to element ids, to the Bootstrap list class and to the tabIndex parameter, so
     * several strips on one page stay apart; empty by default and after doFinally.
     */
    private String tabId = "";
    /**
     * Either a zero-based index in digits or a tab name, see isActiveTab; must be non-null while
     * rendering because it is compared with equals, and it can be rewritten during rendering when
     * the named tab is not authorized.
     */
    private String currentTab = null;
    /**
     * Link template with {currentUrl}, {contextPath} and {tabName} placeholders; null means
     * {currentUrl}.
     */
    private String urlTemplate = null;
    /**
     * Script for the onclick of enabled tabs; null falls back to handleSwapTab(this).
     */
    private String onClick = null;
    /**
     * When true, tabs render as steps, with no links.
     */
    private boolean wizard = false;
    
    
    /**
     * get tab Id.
     * 
     * @return tabId
     */
    public String getTabId() {
        return tabId;
    }
    
    /**
     * Method setTabId.
     * @param tabId String
     */
    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    /**
     * Method getType.
     * @return String
     */
    public String getType() {
        return type;
    }

    /**
     * Method setType.
     * @param type String
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Method getTabs.
     * @return Collection<TabInfoBean>
     */
    public Collection<TabInfoBean> getTabs() {
        return tabs;
    }

    /**
     * Method setTabs.
     * @param tabs Collection<TabInfoBean>
     */
    public void setTabs(Collection<TabInfoBean> tabs) {
        this.tabs = tabs;
    }

    /**
     * Method getCurrentTab.
     * @return String
     */
    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * Method setCurrentTab.
     * @param currentTab String
     */
    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }
    
    

    /**
     * Method getUrlTemplate.
     * @return String
     */
    public String getUrlTemplate() {
        return urlTemplate;
    }

    /**
     * Method setUrlTemplate.
     * @param urlTemplate String
     */
    public void setUrlTemplate(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }

    /**
     * Return onClick.
     * @return String
     */
    public String getOnClick() {
        return onClick;
    }

    /**
     * Set onClick.
     * @param onClick String
     */
    public void setOnClick(String onClick) {
        this.onClick = onClick;
    }

    /**
     * Method isWizard.
     * @return boolean
     */
    public boolean isWizard() {
        return wizard;
    }

    /**
     * Method setWizard.
     * @param wizard boolean
     */
    public void setWizard(boolean wizard) {
        this.wizard = wizard;
    }

    /** {@inheritDoc} **/
    @Override
    protected int writeTagContent(TagWriter tagWriter) throws JspException {
        // TagUtils reports Bootstrap also when no ThemeResolver is present, so the standard markup
        // is used only when a resolver names another theme.
        if (TagUtils.isBootstrapTheme()) {
            writeBootstrapOutput(tagWriter);
        } else {
            writeStandardOutput(tagWriter);
        }
        
        // EVAL_PAGE lets the rest of the JSP be processed after the tab strip.
        return EVAL_PAGE;
    }
    
    /**
     *
     * @param tagWriter TagWriter
    */
    private void writeStandardOutput(TagWriter tagWriter) throws JspException {
        // Wrapper div and list ids are fixed here, unlike the Bootstrap layout, so this container
        // carries no tabId.
        tagWriter.startTag("div");
        tagWriter.writeAttribute("id", "tabPaneDiv");

        tagWriter.startTag("ul");
        tagWriter.writeAttribute("id","tabPane");
        tagWriter.writeAttribute("class", "tabs");
        
        // ctr counts only rendered tabs, so skipped unauthorized tabs leave no gaps in the tab_N
        // ids or in the tabIndex sent with links.
        int ctr = 0;
        // Set once the active tab is written; in wizard mode every tab before that point is drawn
        // as done.
        boolean foundCurrentTab = false;

        //each menu item
        Iterator<TabInfoBean> i = getTabs().iterator();
        while (i.hasNext()) {
            TabInfoBean  tabInfoBean = i.next();

            //check authorization:
            if (!isAuthorized(tabInfoBean)) {
                // A numeric currentTab never equals a tab name here, so this only reacts when the
                // selection is by name. Example: tabs A, B, C with currentTab "B" and B
                // unauthorized: A renders at ctr 0, ctr becomes 1, currentTab becomes "1", and C,
                // rendered at ctr 1, is then active.
                if (getCurrentTab().equals(tabInfoBean.getTabName())) {
                    //choose next tab, otherwise nothing may be selected
                    setCurrentTab(ctr + "");
                }
                // Skipping before ctr++ keeps the index free for the next authorized tab.
                continue;
            }

            // Read on every pass because the unauthorized branch above may have replaced it.
            String currentTab = getCurrentTab();
            String className = "tab-active";
            // Title and content may be {code} message keys resolved through the request context,
            // or literal text returned unchanged.
            String title = TagUtils.getMessage(getRequestContext(), tabInfoBean.getTabTitle());
            // HTML-free copy for alt and title attributes; the raw title still feeds the dojo
            // tooltip in writeImage.
            String strippedTitle = title != null ? StringUtils.stripHtml(title) : null;
            String content = TagUtils.getMessage(getRequestContext(), tabInfoBean.getTabContent());
            
            tagWriter.startTag("li");

            if (isActiveTab(ctr, tabInfoBean, currentTab) || (isWizard() && !foundCurrentTab)) {
                //wizard behavior:
                if (isWizard()) {
                    if (isActiveTab(ctr, tabInfoBean, currentTab)) {
                        className = "tab-step-current";
                    } else {
                        className = "tab-step-done";
                    }
                } else {
                    className = "tab-active";
                }
                /* if required, add the separator header */
                className = addSepClassIfRequired(tabInfoBean, className);
                // Active and done tabs get the class on both the li and the inner span.
                tagWriter.writeAttribute("class", className);

                // Active tabs always get a plain img rather than an image input.
                writeImage(tagWriter, tabInfoBean, title, true, true,
                        className, ctr, strippedTitle);

                //disabled tabs have span:
                tagWriter.startTag("span");
                // This id has no tabId while the image id does; the dojo script in writeImage
                // addresses both forms.
                tagWriter.writeAttribute("id", "tab_" + ctr);
                tagWriter.writeAttribute("class", className);
                if (strippedTitle != null) {
                    tagWriter.writeAttribute("alt", strippedTitle);
                    tagWriter.writeAttribute("title", strippedTitle);
                }
                tagWriter.appendValue(content);
                tagWriter.endTag();

                // Only the real match stops the done marking; done tabs leave the flag false.
                if (isActiveTab(ctr, tabInfoBean, currentTab)) {
                    foundCurrentTab = true;
                }

            } else {
                // Enabled tabs outside wizard mode carry only the optional sep class on the li;
                // disabled tabs and all wizard steps get a full state class.
                if ((!tabInfoBean.isDisabled()) && (!isWizard())) {
                    if (tabInfoBean.isSep()) {
                        tagWriter.writeAttribute("class","sep");
                    }
                } else {
                    //wizard behavior:
                    if (isWizard()) {
                        className = "tab-step-todo";
                    } else {
                        className = "tab-disabled";
                    }
                    /* if required, add the separator header */
                    className = addSepClassIfRequired(tabInfoBean, className);
                    tagWriter.writeAttribute("class", className);
                }

                // Wizard steps get no anchor, so the id, title and onclick below are written on
                // the li itself.
                if (!isWizard()) {
                    tagWriter.startTag("a");
                }

                tagWriter.writeAttribute("id", "tab_" + ctr);
                if (strippedTitle != null) {
                    tagWriter.writeAttribute("title", strippedTitle);
                }

                // Only enabled non-wizard tabs get a real href; the others get a no-op onclick.
                if ((!tabInfoBean.isDisabled()) && (!isWizard())) {
                    tagWriter.writeAttribute("href", prepareTabLink(tabInfoBean, ctr));
                    // A custom onClick replaces the default handler entirely rather than being
                    // chained to it.
                    tagWriter.writeAttribute("onclick", getOnClick() == null ? "return handleSwapTab(this)" : getOnClick());
                } else {
                    tagWriter.writeAttribute("class", className);
                    tagWriter.writeAttribute("onclick", "void(0);");
                }

                // Enabled non-wizard tabs get an image input inside the anchor; wizard and
                // disabled tabs get a plain img.
                writeImage(tagWriter, tabInfoBean, title, false, isWizard() ? true : tabInfoBean.isDisabled(),
                        className, ctr, strippedTitle);

                tagWriter.startTag("span");
                tagWriter.appendValue(content);
                tagWriter.endTag();

                // Closes the anchor only when one was opened above, keeping the tag nesting
                // balanced.
                if (!isWizard()) {
                    tagWriter.endTag();
                }
            }

            tagWriter.endTag();
            ctr++;
        }

        // Closes the ul, then the wrapper div.
        tagWriter.endTag();

        tagWriter.endTag();
        
    }


    /**
     * Appends the separator css class when the tab requires it.
     * @param tabInfoBean the information bean
     * @param className  the css class
     * @return modified css class
     */
    private String addSepClassIfRequired(TabInfoBean tabInfoBean,
            String className) {
        
        // Appends rather than replaces, so the state class stays first; for example "tab-disabled"
        // becomes "tab-disabled sep".
        String result = className;
        if (tabInfoBean.isSep()) {
            result = result + " sep";
        }
        
        return result;
    }

    /**
     *
     * @param tagWriter TagWriter
     */
    private void writeBootstrapOutput(TagWriter tagWriter) throws JspException {
        // The tabId appears in both the list id and its class, so page scripts and styles can
        // target one strip when several share a page.
        tagWriter.startTag("ul");
        tagWriter.writeAttribute("id", "tabPane" + getTabId());
        tagWriter.writeAttribute("class", "nav nav-tabs " + getTabId());

        int ctr = 0;
        boolean foundCurrentTab = false;

        //each menu item
        Iterator<TabInfoBean> i = getTabs().iterator();
        while (i.hasNext()) {
            TabInfoBean tabInfoBean = i.next();

            //check authorization:
            if (!isAuthorized(tabInfoBean)) {
                // Same index substitution as in the standard layout, so the following authorized
                // tab becomes active.
                if (getCurrentTab().equals(tabInfoBean.getTabName())) {
                    //choose next tab, otherwise nothing may be selected
                    setCurrentTab(ctr + "");
                }
                
                continue;
            }

            String currentTab = getCurrentTab();
            String className = "active";
            String title = TagUtils.getMessage(getRequestContext(), tabInfoBean.getTabTitle());
            String strippedTitle = title != null ? StringUtils.stripHtml(title) : null;
            String content = TagUtils.getMessage(getRequestContext(), tabInfoBean.getTabContent());
            
            tagWriter.startTag("li");

            // Same active and wizard rules as the standard layout; only the markup differs.
            if (isActiveTab(ctr, tabInfoBean, currentTab) || (isWizard() && !foundCurrentTab)) {
                //wizard behavior:
                if (isWizard()) {
                    if (isActiveTab(ctr, tabInfoBean, currentTab)) {
                        className = "tab-step-current";
                    } else {
                        className = "tab-step-done";
                    }
                } else {
                    className = "active";
                }

                // In this layout the active item holds an anchor with href "#" and the content as
                // its text, with no images.
                tagWriter.writeAttribute("role", "presentation");
                /* if required, add the separator header */
                className = addSepClassIfRequired(tabInfoBean, className);
                tagWriter.writeAttribute("class", className);
                
                tagWriter.startTag("a");
                tagWriter.writeAttribute("id", "tab_" + getTabId() + ctr);
                tagWriter.writeAttribute("href", "#");
                
                if (strippedTitle != null) {
                    tagWriter.writeAttribute("alt", strippedTitle);
                    tagWriter.writeAttribute("title", strippedTitle);
                }
                
                tagWriter.appendValue(content);
                tagWriter.endTag();

                if (isActiveTab(ctr, tabInfoBean, currentTab)) {
                    foundCurrentTab = true;
                }

            } else {
                if ((!tabInfoBean.isDisabled()) && (!isWizard())) {
                    if (tabInfoBean.isSep()) {
                        tagWriter.writeAttribute("class","sep");
                    }
                } else {
                    //wizard behavior:
                    if (isWizard()) {
                        className = "tab-step-todo";
                    } else {
                        className = "tab-disabled";
                    }
                    /* if required, add the separator header */
                    className = addSepClassIfRequired(tabInfoBean, className);
                    tagWriter.writeAttribute("class", className);
                }

                if (!isWizard()) {
                    tagWriter.startTag("a");
                }

                // Ids here include tabId, matching the tabIndex and jumpTo values built by
                // prepareTabLink.
                tagWriter.writeAttribute("id", "tab_" + getTabId() + ctr);
                
                if (strippedTitle != null) {
                    tagWriter.writeAttribute("title", strippedTitle);
                }

                if ((!tabInfoBean.isDisabled()) && (!isWizard())) {
                    tagWriter.writeAttribute("href", prepareTabLink(tabInfoBean, ctr));
                    tagWriter.writeAttribute("onclick", getOnClick() == null ? "return handleSwapTab(this)" : getOnClick());
                } else {
                    tagWriter.writeAttribute("class", className);
                    tagWriter.writeAttribute("onclick", "void(0);");
                }

                // Content goes straight into the anchor, or into the li for wizard steps, with no
                // span or image.
                tagWriter.appendValue(content);

                if (!isWizard()) {
                    tagWriter.endTag();
                }
            }

            tagWriter.endTag();
            ctr++;
        }

        tagWriter.endTag();
    }

    

    /**
     * Method isActiveTab.
     * @param ctr int
     * @param tabInfoBean TabInfoBean
     * @param currentTab String
     * @return boolean
     */
    private boolean isActiveTab(int ctr, TabInfoBean tabInfoBean, String currentTab) {
        // isDigits is false for null or empty text, which then reaches equals and needs a non-null
        // currentTab. Example: "1" selects the tab at ctr 1, while "Details" selects the tab named
        // Details whatever its position.
        if (NumberUtils.isDigits(currentTab)) {
            return currentTab.equals(ctr + "");
        } else {
            return currentTab.equals(tabInfoBean.getTabName());
        }
    }

    /**
     * An helper method to check if the current user is authorized to see and use the current tab information bean,
     * asking the menu filter manager about the related menu url.
     * @param tabInfoBean the item to check
     * @return true/false
     */
    private boolean isAuthorized(TabInfoBean tabInfoBean) {
        //get the current page path relative to the context
        String contextPath = getRequestContext().getContextPath();
        // The page path relative to the context is split into segments; at least two are required,
        // as both are read below.
        String currentUri = getRequestContext().getRequestUri();
        // difference returns the part of the request URI after the shared context prefix, e.g.
        // "/demo" and "/demo/student/edit" give "/student/edit".
        String relativeUri = org.apache.commons.lang.StringUtils.difference(contextPath, currentUri);
        // Splitting "/student/edit" on '/' gives ["student", "edit"]; the leading slash yields no
        // empty segment.
        String[] urlParts = org.apache.commons.lang.StringUtils.split(relativeUri, '/');

        //simulate related menu call
        String baseUrl = "/" + urlParts[0] + "/" + urlParts[1] + "/component/list" + tabInfoBean.getTabName() + "For";
        // Continuing the example with tab name "Courses": baseUrl is
        // "/student/edit/component/listCoursesFor", and this suffix makes it
        // "/student/edit/component/listCoursesForEdit".
        String formName = org.apache.commons.lang.StringUtils.capitalize(urlParts[1]);
        baseUrl = baseUrl + formName;
        
		// Looked up from the root web application context on every call, so each rendered tab does
		// one lookup; a missing context or bean makes the lookup throw.
		MenuFilterManager menuFilterManager = (MenuFilterManager) WebApplicationContextUtils.
				getRequiredWebApplicationContext(SpringMvcUtil.getServletContext()).
				getBean("menuFilterManager");

		// The tab is shown when the filter does not disable the matching menu URL.
		return !menuFilterManager.disableMenuItem(baseUrl);
    }

    /**
     * Method writeImage.
     * @param tagWriter TagWriter
     * @param tabInfoBean TabInfoBean
     * @param title String
     * @param isActive boolean
     * @param isLinkDisabled boolean
     * @param className String
     * @param ctr int
     * @param strippedTitle String
     */
    private void writeImage(TagWriter tagWriter, TabInfoBean tabInfoBean, String title,
            boolean isActive, boolean isLinkDisabled, String className, int ctr, String strippedTitle) throws JspException {
        
        // Default icon path; for example, context "/demo" on an inactive non-wizard tab gives
        // "/demo/resources/images/off.gif".
        String imagePath = getRequestContext().getContextPath()
                + RESOURCES_IMAGES + getIconImageName(isActive, className, tabInfoBean) + ".gif";

        // A per-tab image, when set, replaces the default path completely, and no ".gif" is added
        // to it.
        String userImage = getUserImage(tabInfoBean, isActive, className);
        if (userImage != null) {
            // absolute paths are relative to the context, others to the images folder
            if (userImage.startsWith("/")) {
                // For example, "/img/x.png" becomes "/demo/img/x.png", while "x.png" becomes
                // "/demo/resources/images/x.png".
                imagePath = getRequestContext().getContextPath() + userImage;
            } else {
                imagePath = getRequestContext().getContextPath() + RESOURCES_IMAGES + userImage;
            }
        }
        
        // Both variants share src, class, alt, title and an id of "tab_image" plus tabId plus ctr;
        // only the element differs.
        if (isLinkDisabled) {
            tagWriter.startTag("img");
            tagWriter.writeAttribute("src", imagePath);
            tagWriter.writeAttribute("class", "noBorder");
            
            if (strippedTitle != null) {
                tagWriter.writeAttribute("alt", strippedTitle);
                tagWriter.writeAttribute("title", strippedTitle);
            }
            
            tagWriter.writeAttribute("id", "tab_image" + getTabId() + ctr);
            tagWriter.endTag();
            
        } else {
            // An image input is rendered only for enabled non-wizard tabs, inside their anchor.
            tagWriter.startTag("input");
            tagWriter.writeAttribute("type", "image");
            tagWriter.writeAttribute("src", imagePath);
            tagWriter.writeAttribute("class", "noBorder");
            
            if (strippedTitle != null) {
                tagWriter.writeAttribute("alt", strippedTitle);
                tagWriter.writeAttribute("title", strippedTitle);
            }
            
            tagWriter.writeAttribute("id", "tab_image" + getTabId() + ctr);
            
            tagWriter.endTag();
        }


        // Tooltips need a title; without one no script is emitted, even for dojo.
        if (title != null) {
            // Line breaks are removed and quotes escaped so the title can sit inside the
            // double-quoted JavaScript string literals below.
            String escapedTitle = StringEscapeUtils.escapeJavaScript(StringUtils.stripCrLf(title));
            if (DOJO.equals(getType())) {
                tagWriter.startTag("script");
                tagWriter.writeAttribute("type", "text/javascript");
                
                // The script runs after dojo loads, attaches a dijit tooltip to the image and to
                // the tab element, then blanks each native title so the browser does not show a
                // second tooltip.
                tagWriter.appendValue("dojo.addOnLoad(function() {");
                tagWriter.appendValue("new dijit.Tooltip({connectId: [\"tab_image" + getTabId() + ctr + "\"]," +
                        " label: \"" + escapedTitle + "\"});");
                tagWriter.appendValue("document.getElementById(\"tab_image" + getTabId() + ctr + "\").title = \"\";");
                tagWriter.appendValue("new dijit.Tooltip({connectId: [\"tab_" + ctr + "\"]," +
                        " label: \"" + escapedTitle + "\"});");
                tagWriter.appendValue("document.getElementById(\"tab_" + ctr + "\").title = \"\";");
                tagWriter.appendValue("});");
                
                tagWriter.endTag();
            }
        }
    }

    /**
     * Method getIconImageName.
     * @param isActive boolean
     * @param className String
     * @param tabInfoBean TabInfoBean
     * @return String
     */
    private String getIconImageName(boolean isActive, String className, TabInfoBean tabInfoBean) {
        
        // Wizard step classes map to the step-* icons; every other class uses on or off according
        // to isActive.
        if ("tab-step-current".equals(className)) {
            return "step-current";
        }
        
        if ("tab-step-done".equals(className)) {
            return "step-done";
        }
        
        if ("tab-step-todo".equals(className)) {
            return "step-todo";
        }
        
        return isActive ? "on" : "off";
    }

    /**
     * getUserImage.
     * @param tabInfoBean TabInfoBean
     * @param isActive boolean
     * @param className String
     * @return String
     */
    private String getUserImage(TabInfoBean tabInfoBean, boolean isActive, String className) {
        
        // Mirrors getIconImageName, so a custom image comes from the same state as the default
        // icon it replaces; a null getter result keeps the default.
        if ("tab-step-current".equals(className)) {
            return tabInfoBean.getImageCurrent();
        }
        
        if ("tab-step-done".equals(className)) {
            return tabInfoBean.getImageDone();
        }
        
        if ("tab-step-todo".equals(className)) {
            return tabInfoBean.getImageTodo();
        }
                
        return isActive ? tabInfoBean.getImageOn() : tabInfoBean.getImageOff();
    }

    /**
     * Method prepareTabLink.
     * @param tabInfoBean TabInfoBean
     * @param ctr int
     * @return String
     */
    private String prepareTabLink(TabInfoBean tabInfoBean, int ctr) {
        // Builds the href for an enabled tab from the template, then appends tabIndex, jumpTo and
        // any extra parameters.
        String contextPath = getRequestContext().getContextPath();
        // user should give a template url without "?" if another param must be inserted
        // e.g. {currentUrl} or {currentUrl}&studentOid={studentOid}
        
        String baseUri = HtmlUtils.htmlEscape(getRequestContext().getRequestUri());
        //append in case of parameter already in the URL
        if (baseUri.lastIndexOf("?") > -1) {
            // The base already has a query, so the extra separator is the HTML-escaped ampersand,
            // matching the escaped URI.
            baseUri += "&amp;";
        } else {
            // With no query yet, a trailing "?" is added, which formatUrl drops again if nothing
            // follows it.
            baseUri += "?";
        }
        
        String urlTemplate = (getUrlTemplate() != null ? getUrlTemplate() : "{currentUrl}");
        
        // Example with request URI "/demo/page", tabId "T" and ctr 2: the base is "/demo/page?",
        // the formatted result is "/demo/page", and then "?tabIndexT=2" and "&jumpTo=tab_T2" are
        // appended.
        String result = formatUrl(urlTemplate, baseUri, contextPath, tabInfoBean);
        
        //pass active tab:
        result += (result.indexOf("?") > -1 ? "&" : "?") + "tabIndex" + getTabId() + "=" + ctr;

        //scrolling issue:
        result += "&jumpTo=tab_" + getTabId() + ctr;
        
        // Extra parameters are appended verbatim after an ampersand.
        if (tabInfoBean.getOtherParams() != null) {
            result += "&" + tabInfoBean.getOtherParams();
        }

        // Registers the same jumpTo value as a hidden form field on the session's
        // SecuritySessionBean, which TagUtils creates when the session has none.
        TagUtils.getSecuritySessionBean().addFormField(
                "jumpTo", "tab_" + getTabId() + ctr, "hidden");
        
        return result;
    }


    /**
     * formats the given URL as partialUrl. Supports parameters:
     * {currentUrl} = the current URL parameters from the browser, e.g. /demo/studentStoPage?studentStoListOid=2
     * {contextPath} = the context path in Voila, e.g. /demo
     * {tabName} = the name of the tab
     *
     * @param urlTemplate the template to format
     * @param baseUri the base URI of the current page
     * @param contextPath the context path
     * @param tabInfoBean current tab
     * @return the formated url
     */
    private String formatUrl(String urlTemplate, String baseUri, String contextPath, TabInfoBean tabInfoBean) {
        // Each placeholder is replaced at every occurrence; a null tab name leaves {tabName} in
        // place.
        String result = urlTemplate;
        result = org.apache.commons.lang.StringUtils.replace(result, "{currentUrl}", baseUri);
        result = org.apache.commons.lang.StringUtils.replace(result, "{contextPath}", contextPath);
        result = org.apache.commons.lang.StringUtils.replace(result, "{tabName}",tabInfoBean.getTabName());
        // Drops the "?" that prepareTabLink added when nothing follows it; for example,
        // "{currentUrl}" expanded to "/demo/page?" ends as "/demo/page".
        if (result.endsWith("?")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Method doFinally.
     * @see org.springframework.web.servlet.tags.form.AbstractHtmlElementTag#doFinally()
     */
    @Override
    public void doFinally() {
        // Runs after each tag use; containers may pool and reuse tag handlers, so the string and
        // collection attributes are reset here to keep one page's values out of the next use.
        super.doFinally();
        setTabId("");
        setType(null);
        setTabs(null);
        setCurrentTab(null);
        setUrlTemplate(null);
        setOnClick(null);
    }
}
