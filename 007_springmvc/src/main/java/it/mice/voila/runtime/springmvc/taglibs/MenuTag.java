/*
 * Renders a configured menu as HTML inside a JSP page in one of several layouts: nested CSS lists,
 * a sidebar tree with nested treeview lists, a breadcrumb trail, or a menu page with headings and
 * descriptions. writeTagContent looks up a MenuFilterManager bean, takes the filtered menu from a
 * per-session cache or builds it, then dispatches on menuType to a recursive draw method. The draw
 * methods share the TagWriter stored in a field and a selected path parsed from a dotted menu id,
 * which comes from the tag attribute, the request parameter jf.menuId or the session. Link, title,
 * target and onclick helpers decorate each rendered item the same way across layouts.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.springmvc.bean.PathStackElement;
import it.mice.voila.runtime.springmvc.util.SpringMvcUtil;
import it.mice.voila.runtime.web.bean.MenuDefinition;
import it.mice.voila.runtime.web.bean.MenuItemDefinition;
import it.mice.voila.runtime.web.menu.MenuFilterManager;

import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.tags.form.AbstractFormTag;
import org.springframework.web.servlet.tags.form.TagWriter;

/**
 * The JSP container sets the attributes through the setters: layout (menuType), depth window
 * (minLevel to maxLevel), caching and breadcrumb extras. hrefCurrentElement and
 * renderLastBreadcrumbSymbol are kept as strings, and the latter is evaluated at render time.
 */
public class MenuTag extends AbstractFormTag {

    private static final long serialVersionUID = 1365950626443575870L;

    private static final Log logger = LogFactory.getLog(MenuTag.class);

    /**
     * These are the accepted menuType values, and any other value makes writeTagContent throw a
     * JspException. The two css variants share one renderer and differ only in how a leaf is
     * marked selected.
     */
    private static final String MENU_TYPE_CSS_MAIN = "css_main";

    private static final String MENU_TYPE_EXTJS = "extjs";

    private static final String MENU_TYPE_CSS_LEFT = "css_left";

    private static final String MENU_TYPE_BS_LEFT = "bs_left";

    private static final String MENU_TYPE_BREADCRUMB = "breadCrumb";

    private static final String MENU_TYPE_BS_BREADCRUMB = "bs_breadCrumb";

    private static final String MENU_TYPE_MENUPAGE = "menuPage";

    /**
     * Prefix of the session attribute that caches a filtered menu. The full key is this prefix, an
     * underscore and the menu name, e.g. it.mice.voila.runtime.springmvc.taglibs.MenuTag._main for
     * menu main.
     */
    public static final String SAVED_MENU_DEFINITION = MenuTag.class.getName() + ".";

    /**
     * Explicit dotted id of the selected item. When it is null, getMenuId falls back to the
     * request parameter and then to the session.
     */
    private String menuId;

    private String menuName;

    private String menuType = MENU_TYPE_CSS_MAIN;

    private String menuFilterManagerBeanName = "menuFilterManager";

    /**
     * Levels shallower than minLevel show only items on the selected path.
     */
    private int minLevel = 0;

    /**
     * Levels deeper than this are not drawn. With the default 9, level indexes reach at most 9,
     * the last slot of the ten-entry arrays from convertToLevelTree.
     */
    private int maxLevel = 9;

    /**
     * When true, the filtered menu is read from and written to the session, so filtering runs once
     * per session and menu name.
     */
    private boolean cacheMenu = true;

    /**
     * Only the two breadcrumb layouts read this, appending entries from SpringMvcUtil's path stack
     * after the menu trail.
     */
    private boolean appendStack = false;

    /**
     * drawBsPathStack uses this to skip the matching stack entry. While it is null, that method
     * writes nothing.
     */
    private String currentHeaderKey = null;

    private String hrefCurrentElement = Boolean.toString(true);

    private String renderLastBreadcrumbSymbol = Boolean.toString(true);

    /**
     * Assigned at the start of each writeTagContent call. Every draw and add helper writes through
     * it, so they must run only after that assignment.
     */
    private TagWriter tagWriter;

    public boolean isCacheMenu() {
        return cacheMenu;
    }

    public boolean isAppendStack() {
        return appendStack;
    }

    public void setAppendStack(boolean appendStack) {
        this.appendStack = appendStack;
    }

    public String getCurrentHeaderKey() {
        return currentHeaderKey;
    }

    public void setCurrentHeaderKey(String currentHeaderKey) {
        this.currentHeaderKey = currentHeaderKey;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public void setCacheMenu(boolean cacheMenu) {
        this.cacheMenu = cacheMenu;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    public String getMenuFilterManagerBeanName() {
        return menuFilterManagerBeanName;
    }

    public void setMenuFilterManagerBeanName(String menuFilterManagerBeanName) {
        this.menuFilterManagerBeanName = menuFilterManagerBeanName;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public String getHrefCurrentElement() {
        return hrefCurrentElement;
    }

    public void setHrefCurrentElement(String hrefCurrentElement) {
        this.hrefCurrentElement = hrefCurrentElement;
    }

    public String getRenderLastBreadcrumbSymbol() {
        return renderLastBreadcrumbSymbol;
    }

    public void setRenderLastBreadcrumbSymbol(String renderLastBreadcrumbSymbol) {
        this.renderLastBreadcrumbSymbol = renderLastBreadcrumbSymbol;
    }

    /**
     * Stores the writer, resolves the filter manager bean by name from the root web application
     * context, and fetches both the unfiltered and the filtered menu. The breadcrumb layouts walk
     * the unfiltered menu, and every other layout uses the filtered one.
     */
    protected int writeTagContent(TagWriter tagWriter) throws JspException {

        this.tagWriter = tagWriter;
        if (logger.isDebugEnabled())
            logger.debug("Start building menu type: " + menuType + "...");

        MenuFilterManager menuFilterManager = (MenuFilterManager) WebApplicationContextUtils.getRequiredWebApplicationContext(pageContext
                .getServletContext()).getBean(getMenuFilterManagerBeanName());

        MenuDefinition menuDefinition = menuFilterManager.getMenu(getMenuName());

        // A cache hit skips getFilteredMenu entirely. With cacheMenu false this returns null, so
        // filtering runs on every request.
        MenuDefinition filteredMenuDefinition = getMenuDefinitionFromCache();

        if (filteredMenuDefinition == null) {
            filteredMenuDefinition = menuFilterManager.getFilteredMenu(getMenuName());
            setMenuDefinitionToCache(filteredMenuDefinition);
        }

        // Each branch computes the selected path from getMenuId. Nothing has been written yet, so
        // an unknown menuType throws before any markup is produced.
        if (menuType.equals(MENU_TYPE_CSS_MAIN))
            drawCssMenuDefinitionTree(filteredMenuDefinition, 0, getSelectedLevelTree(), true);
        else if (menuType.equals(MENU_TYPE_EXTJS))
            ;
        else if (menuType.equals(MENU_TYPE_CSS_LEFT))
            drawCssMenuDefinitionTree(filteredMenuDefinition, 0, getSelectedLevelTree(), true);
        else if (menuType.equals(MENU_TYPE_BS_LEFT))
            drawBsLeftMenuDefinitionTree(filteredMenuDefinition, 0, getSelectedLevelTree(), true);
        else if (menuType.equals(MENU_TYPE_BREADCRUMB)) {
            // The trail comes first and the optional stack entries after it, so stack links follow
            // the menu trail.
            drawBreadCrumb(menuDefinition, 0, getSelectedLevelTree(), true);
            if (appendStack)
                drawPathStack();
        } else if (menuType.equals(MENU_TYPE_BS_BREADCRUMB)) {
            drawBsBreadCrumb(menuDefinition, 0, getSelectedLevelTree(), true);
            if (appendStack)
                drawBsPathStack();
        } else if (menuType.equals(MENU_TYPE_MENUPAGE))
            drawMainMenuPage(filteredMenuDefinition);
        else {
            throw new JspException("Invalid menuType value: " + menuType
                    + ". Must be one of the following values: dhtml, css_main, css_left.");
        }

        // EVAL_BODY_INCLUDE lets the tag body be evaluated after the menu markup has been written.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Returns null both when caching is off and when the session holds no entry for this menu
     * name.
     */
    private MenuDefinition getMenuDefinitionFromCache() {
        MenuDefinition result = null;

        if (isCacheMenu())
            result = (MenuDefinition) pageContext.getSession().getAttribute(SAVED_MENU_DEFINITION + "_" + getMenuName());

        return result;
    }

    /**
     * Keying by menu name keeps different menus from overwriting each other within one session.
     */
    private void setMenuDefinitionToCache(MenuDefinition filteredMenuDefinition) {
        if (isCacheMenu())
            pageContext.getSession().setAttribute(SAVED_MENU_DEFINITION + "_" + getMenuName(), filteredMenuDefinition);
    }

    /**
     * Looks up the selected item anywhere in the filtered tree. When it is found, writes the
     * item's title as an h3 (or its caption when neither title nor title key is set), its
     * description in a menuLevel0 paragraph, and then its submenu from level 0. When no item
     * matches, including for a null menu id, the whole menu is drawn instead.
     */
    private void drawMainMenuPage(MenuDefinition filteredMenuDefinition) throws JspException {
        MenuItemDefinition foundMenuItemDefinition = getMenuItemDefinitionById(filteredMenuDefinition, getMenuId());
        if (foundMenuItemDefinition != null) {
            tagWriter.startTag("h3");
            if (foundMenuItemDefinition.getTitle() != null || foundMenuItemDefinition.getTitleKey() != null)
                tagWriter.appendValue(TagUtils.getMessage(getRequestContext(), foundMenuItemDefinition.getTitleKey(), foundMenuItemDefinition.getTitle()));
            else
                tagWriter.appendValue(TagUtils.getMessage(getRequestContext(), foundMenuItemDefinition.getContentKey(), foundMenuItemDefinition.getContent()));

            tagWriter.endTag();

            tagWriter.startTag("p");
            tagWriter.writeAttribute("class", "menuLevel0");
            addDescriptionToParagraph(foundMenuItemDefinition);
            tagWriter.endTag();

            // A selected leaf stops after its heading and description.
            if (foundMenuItemDefinition.getMenuToShow() != null)
                drawMenuPage(foundMenuItemDefinition.getMenuToShow(), 0);
        } else
            drawMenuPage(filteredMenuDefinition, 0);
    }

    /**
     * Writes one ul per menu level with one li per item, whose class is menuLevel plus
     * levelDeep+1, followed by any disabled or restricted flag. Recursion enters every submenu
     * whether or not it is selected, bounded only by maxLevel.
     */
    private void drawMenuPage(MenuDefinition menuDefinition, int levelDeep) throws JspException {
        if (levelDeep > maxLevel)
            return;

        tagWriter.startTag("ul");

        for (int i = 0; i < menuDefinition.getMenuItems().length; i++) {
            MenuItemDefinition menuItemDefinition = menuDefinition.getMenuItems()[i];

            String caption = TagUtils.getMessage(getRequestContext(), menuItemDefinition.getContentKey(), menuItemDefinition.getContent());

            tagWriter.startTag("li");

            StringBuffer classContent = new StringBuffer("menuLevel" + (levelDeep + 1));
            if (menuItemDefinition.isFlagDisabled())
                classContent.append(" disabled");

            if (menuItemDefinition.isFlagRestricted())
                classContent.append(" restricted");

            tagWriter.writeAttribute("class", classContent.toString());

            // Disabled items get a span with no href or target, but title and onclick are still
            // written on it.
            if (menuItemDefinition.isFlagDisabled())
                tagWriter.startTag("span");
            else {
                tagWriter.startTag("a");
                tagWriter.writeAttribute("href", prepareLink(menuItemDefinition));
                addTargetToAnchor(menuItemDefinition);
            }

            addTitleToAnchor(menuItemDefinition);
            addOnClickToAnchor(menuItemDefinition);
            tagWriter.appendValue(caption);
            tagWriter.endTag();

            // Descriptions are omitted at the deepest drawn level. With maxLevel 9, items at level
            // 9 get a caption but no paragraph.
            if (levelDeep < maxLevel) {
                tagWriter.startTag("p");
                tagWriter.writeAttribute("class", "menuLevel" + (levelDeep + 1));
                addDescriptionToParagraph(menuItemDefinition);
                tagWriter.endTag();
            }

            if (menuItemDefinition.getMenuToShow() != null)
                drawMenuPage(menuItemDefinition.getMenuToShow(), levelDeep + 1);

            // The li is closed after the nested ul, so each submenu sits inside its parent item.
            tagWriter.endTag();
        }

        tagWriter.endTag();
    }

    /**
     * Nothing is appended when TagUtils.getMessage returns null, so the paragraph stays empty.
     */
    private void addDescriptionToParagraph(MenuItemDefinition menuItemDefinition) throws JspException {
        String description = TagUtils.getMessage(getRequestContext(), menuItemDefinition.getDescriptionKey(), menuItemDefinition.getDescription());

        if (description != null)
            tagWriter.appendValue(description);
    }

    /**
     * Searches depth-first in preorder: each item is compared before its submenu is searched, and
     * the first match wins. A duplicate id deeper in an earlier branch therefore hides a later
     * one. Every item needs a non-null item id, since equals is called on it.
     */
    private MenuItemDefinition getMenuItemDefinitionById(MenuDefinition menuDefinition, String menuId) {
        MenuItemDefinition selectedMenuItemDefinition = null;

        for (int i = 0; i < menuDefinition.getMenuItems().length; i++) {
            if (menuDefinition.getMenuItems()[i].getItemId().equals(menuId))
                return menuDefinition.getMenuItems()[i];
            else if (menuDefinition.getMenuItems()[i].getMenuToShow() != null) {
                selectedMenuItemDefinition = getMenuItemDefinitionById(menuDefinition.getMenuItems()[i].getMenuToShow(), menuId);

                if (selectedMenuItemDefinition != null)
                    return selectedMenuItemDefinition;
            }
        }

        // Reached only when nothing matched, so the value is null here.
        return selectedMenuItemDefinition;
    }

    /**
     * Renders nested lists and marks the items on the selected path. An item is selected when its
     * position at this level equals the path's entry and its parent was selected; for css_left, a
     * leaf also needs its full id to equal the menu id. Example: menu id 2.1.3 gives path
     * [2,1,3,0,...], so item 2 and item 2.1 are selected, and under css_left leaf 2.1.3 is
     * selected only if its id string is exactly 2.1.3.
     */
    private void drawCssMenuDefinitionTree(MenuDefinition filteredMenuDefinition, int levelDeep, int[] selectedLevelTree, boolean isParentSelected)
            throws JspException {

        if (levelDeep > maxLevel)
            return;

        tagWriter.startTag("ul");

        // Only the outermost list carries an id, set to the menuType value such as css_main.
        if (levelDeep == 0)
            tagWriter.writeAttribute("id", menuType);

        for (int i = 0; i < filteredMenuDefinition.getMenuItems().length; i++) {
            boolean isElementSelected = false;
            MenuItemDefinition menuItemDefinition = filteredMenuDefinition.getMenuItems()[i];

            int[] currentMenuItemId = convertToLevelTree(menuItemDefinition.getItemId());

            // Positions are compared as numbers, so ids 2.01 and 2.1 both give position 1 at level
            // 1.
            if ((selectedLevelTree[levelDeep] == currentMenuItemId[levelDeep]) && isParentSelected) {
                if ((menuType.equals(MENU_TYPE_CSS_LEFT))) {
                    if (menuItemDefinition.getMenuToShow() == null) {
                        if (menuItemDefinition.getItemId().equals(getMenuId()))
                            isElementSelected = true;
                    } else
                        isElementSelected = true;
                } else
                    isElementSelected = true;
            }

            // Below minLevel only selected items are written, and an unselected item there is
            // skipped together with its whole subtree. The ul itself is still written, possibly
            // empty.
            if ((levelDeep >= minLevel) || (levelDeep < minLevel && isElementSelected)) {
                String caption = TagUtils.getMessage(getRequestContext(), menuItemDefinition.getContentKey(), menuItemDefinition.getContent());

                StringBuffer classContent = new StringBuffer();
                if (isElementSelected)
                    classContent.append(" selected");

                if (menuItemDefinition.isFlagDisabled())
                    classContent.append(" disabled");

                if (menuItemDefinition.isFlagRestricted())
                    classContent.append(" restricted");

                tagWriter.startTag("li");
                // The class attribute is written only when some flag applies, and trim removes the
                // leading space that each append adds.
                if (classContent.length() > 0)
                    tagWriter.writeAttribute("class", classContent.toString().trim());
                if (menuItemDefinition.isFlagDisabled())
                    tagWriter.startTag("span");
                else {
                    tagWriter.startTag("a");
                    tagWriter.writeAttribute("href", prepareLink(menuItemDefinition));
                    addTargetToAnchor(menuItemDefinition);
                }
                addTitleToAnchor(menuItemDefinition);
                addOnClickToAnchor(menuItemDefinition);
                tagWriter.appendValue(caption);
                tagWriter.endTag();

                // Children inherit this item's selection, so only descendants of a selected item
                // can be selected.
                if (menuItemDefinition.getMenuToShow() != null)
                    drawCssMenuDefinitionTree(menuItemDefinition.getMenuToShow(), levelDeep + 1, selectedLevelTree, isElementSelected);

                tagWriter.endTag();
            }
        }

        tagWriter.endTag();
    }
    
    /**
     * Writes li elements for a sidebar tree without an outer ul, so the caller's markup supplies
     * the enclosing list. Selection follows the css_left rule: a branch is active when its
     * position matches and its parent is active, and a leaf is active only when its full id equals
     * the menu id.
     */
    private void drawBsLeftMenuDefinitionTree(MenuDefinition filteredMenuDefinition, int levelDeep, int[] selectedLevelTree, boolean isParentSelected)
            throws JspException {

        if (levelDeep > maxLevel)
            return;

        for (int i = 0; i < filteredMenuDefinition.getMenuItems().length; i++) {
            boolean isElementSelected = false;
            MenuItemDefinition menuItemDefinition = filteredMenuDefinition.getMenuItems()[i];

            int[] currentMenuItemId = convertToLevelTree(menuItemDefinition.getItemId());

            if ((selectedLevelTree[levelDeep] == currentMenuItemId[levelDeep]) && isParentSelected) {
                if (menuItemDefinition.getMenuToShow() == null) {
                    if (menuItemDefinition.getItemId().equals(getMenuId()))
                        isElementSelected = true;
                } else
                    isElementSelected = true;
            }

            if ((levelDeep >= minLevel) || (levelDeep < minLevel && isElementSelected)) {
                String caption = TagUtils.getMessage(getRequestContext(), menuItemDefinition.getContentKey(), menuItemDefinition.getContent());

                StringBuffer classContent = new StringBuffer();
                // Branches are marked treeview, so a selected branch gets the class treeview
                // active.
                if (menuItemDefinition.getMenuToShow() != null)
                	classContent.append("treeview");
                if (isElementSelected)
                    classContent.append(" active");

                if (menuItemDefinition.isFlagDisabled())
                    classContent.append(" disabled");

                if (menuItemDefinition.isFlagRestricted())
                    classContent.append(" restricted");

                tagWriter.startTag("li");
                if (classContent.length() > 0)
                    tagWriter.writeAttribute("class", classContent.toString().trim());
                if (menuItemDefinition.isFlagDisabled())
                    tagWriter.startTag("span");
                else {
                    tagWriter.startTag("a");
                    tagWriter.writeAttribute("href", prepareLink(menuItemDefinition));
                    if(menuItemDefinition.getMenuToShow() != null)
                    	tagWriter.writeAttribute("class", "noWaitPopup");
                    addTargetToAnchor(menuItemDefinition);
                }
                addTitleToAnchor(menuItemDefinition);
                addOnClickToAnchor(menuItemDefinition);
                tagWriter.startTag("i");
                // Leaves show a double-angle icon and branches a circle icon. endTag(true) forces
                // an explicit closing tag for the empty i element.
                tagWriter.writeAttribute("class", "fa " + (menuItemDefinition.getMenuToShow() == null ? "fa-angle-double-right" : "fa-circle-o"));
                tagWriter.endTag(true);
                tagWriter.startTag("span");
                tagWriter.appendValue(caption);
                tagWriter.endTag();
                
                // A branch closes its anchor only after the trailing angle icon, then opens a
                // treeview-menu ul that holds the children. A leaf closes its anchor directly.
                // Either way the li is closed afterwards.
                if (menuItemDefinition.getMenuToShow() != null) {
                	  tagWriter.startTag("i");
                      tagWriter.writeAttribute("class", "fa fa-angle-left pull-right");
                      tagWriter.endTag(true);
                	tagWriter.endTag();
                	tagWriter.startTag("ul");
                	tagWriter.writeAttribute("class", "treeview-menu");
                    drawBsLeftMenuDefinitionTree(menuItemDefinition.getMenuToShow(), levelDeep + 1, selectedLevelTree, isElementSelected);
                    tagWriter.endTag();
                }else
                	tagWriter.endTag();

                tagWriter.endTag();
            }
        }
    }

    /**
     * Writes one link per level along the selected path, choosing items by list position (index
     * i+1) rather than by item id. A null menu id yields an all-zero path, which no position
     * matches, so nothing is written. Example: path [2,1,0,...] writes the second top item, a
     * separator, then the first item of its submenu.
     */
    private void drawBreadCrumb(MenuDefinition menuDefinition, int levelDeep, int[] selectedLevelTree, boolean isParentSelected) throws JspException {
        if (levelDeep > maxLevel)
            return;

        for (int i = 0; i < menuDefinition.getMenuItems().length; i++) {

            if ((selectedLevelTree[levelDeep] == i + 1) && isParentSelected) {

                MenuItemDefinition menuItemDefinition = menuDefinition.getMenuItems()[i];
                String caption = TagUtils.getMessage(getRequestContext(), menuItemDefinition.getContentKey(), menuItemDefinition.getContent());

                boolean isElementSelected = true;

                tagWriter.startTag("a");
                tagWriter.writeAttribute("href", prepareLink(menuItemDefinition));
                addTargetToAnchor(menuItemDefinition);
                addTitleToAnchor(menuItemDefinition);
                addOnClickToAnchor(menuItemDefinition);

                // Only a leaf link gets the selected class, so a path that ends on a branch marks
                // nothing.
                if (menuItemDefinition.getMenuToShow() == null)
                    tagWriter.writeAttribute("class", "selected");

                tagWriter.appendValue(caption);
                tagWriter.endTag();

                // A separator follows every branch, but after a leaf it is written only when
                // renderLastBreadcrumbSymbol evaluates to true. It goes through TagUtils.safeWrite
                // with pageContext, not through tagWriter.
                if (menuItemDefinition.getMenuToShow() != null || evaluateBoolean("renderLastBreadcrumbSymbol", getRenderLastBreadcrumbSymbol()))
                    TagUtils.safeWrite(pageContext, "&nbsp;&gt;&nbsp;");

                if (menuItemDefinition.getMenuToShow() != null)
                    drawBreadCrumb(menuItemDefinition.getMenuToShow(), levelDeep + 1, selectedLevelTree, isElementSelected);
            }
        }
    }

    /**
     * Appends one link per element of SpringMvcUtil's stack, each followed by a separator, in
     * enumeration order. The header key serves as both the message key and the fallback caption,
     * and the href is the server base URL plus the stored path.
     */
    private void drawPathStack() throws JspException {
        Enumeration<PathStackElement> ePathStack = SpringMvcUtil.getStack().elements();

        while (ePathStack.hasMoreElements()) {
            PathStackElement aPathStackElement = ePathStack.nextElement();

            String caption = TagUtils.getMessage(getRequestContext(), aPathStackElement.getHeaderKey(), aPathStackElement.getHeaderKey());

            tagWriter.startTag("a");
            tagWriter.writeAttribute("href", SpringMvcUtil.getServerBaseUrl() + aPathStackElement.getPath());

            tagWriter.appendValue(caption);
            tagWriter.endTag();

            TagUtils.safeWrite(pageContext, "&nbsp;&gt;&nbsp;");
        }
    }

    /**
     * Uses the same position-based walk as drawBreadCrumb, but each level is an li wrapping a
     * link, with no separators and no selected class. Children are always drawn as selected
     * because only the matching item recurses.
     */
    private void drawBsBreadCrumb(MenuDefinition menuDefinition, int levelDeep, int[] selectedLevelTree, boolean isParentSelected) throws JspException {
        if (levelDeep > maxLevel)
            return;

        for (int i = 0; i < menuDefinition.getMenuItems().length; i++) {

            if ((selectedLevelTree[levelDeep] == i + 1) && isParentSelected) {

                MenuItemDefinition menuItemDefinition = menuDefinition.getMenuItems()[i];
                String caption = TagUtils.getMessage(getRequestContext(), menuItemDefinition.getContentKey(), menuItemDefinition.getContent());

                tagWriter.startTag("li");
                tagWriter.startTag("a");
                tagWriter.writeAttribute("href", prepareLink(menuItemDefinition));
                addTargetToAnchor(menuItemDefinition);
                addTitleToAnchor(menuItemDefinition);
                addOnClickToAnchor(menuItemDefinition);
                tagWriter.appendValue(caption);
                tagWriter.endTag();
                tagWriter.endTag();

                if (menuItemDefinition.getMenuToShow() != null)
                    drawBsBreadCrumb(menuItemDefinition.getMenuToShow(), levelDeep + 1, selectedLevelTree, true);
            }
        }
    }

    /**
     * Writes li links for stack entries, skipping any entry whose header key equals
     * currentHeaderKey; while currentHeaderKey is null, every entry is skipped. Unlike
     * drawPathStack, it uses the stored path as the href without the server base URL.
     */
    private void drawBsPathStack() throws JspException {
        Enumeration<PathStackElement> ePathStack = SpringMvcUtil.getStack().elements();

        while (ePathStack.hasMoreElements()) {
            PathStackElement aPathStackElement = ePathStack.nextElement();

            if (getCurrentHeaderKey() != null && !getCurrentHeaderKey().equals(aPathStackElement.getHeaderKey())) {
                String caption = TagUtils.getMessage(getRequestContext(), aPathStackElement.getHeaderKey(), aPathStackElement.getHeaderKey());

                tagWriter.startTag("li");
                tagWriter.startTag("a");
                tagWriter.writeAttribute("href", aPathStackElement.getPath());
                tagWriter.appendValue(caption);
                tagWriter.endTag();
                tagWriter.endTag();
            }
        }
    }

    /**
     * Resolves an href in three steps. A non-empty base URL, taken from its message key or
     * literal, is prefixed to the link. Otherwise a link starting with http, which also covers
     * https, is used as is, and any other link is made relative to the web application through
     * RequestContext.getContextUrl. Example: link /orders/list in context /app gives
     * /app/orders/list.
     */
    private String prepareLink(MenuItemDefinition menuItemDefinition) {
        String baseUrl = TagUtils.getMessage(getRequestContext(), menuItemDefinition.getBaseUrlKey(), menuItemDefinition.getBaseUrl());
        String link = menuItemDefinition.getLink();

        if (!StringUtils.isEmpty(baseUrl))
            return baseUrl + link;

        if (!StringUtils.isEmpty(link) && link.startsWith("http"))
            return link;

        return super.getRequestContext().getContextUrl(link);
    }

    /**
     * Parses the current menu id into the ten-slot path that the draw methods compare against item
     * positions.
     */
    private int[] getSelectedLevelTree() {
        return convertToLevelTree(getMenuId());
    }

    /**
     * The tag attribute takes precedence, then the request parameter jf.menuId, then the session
     * copy. A parameter value is saved to the session, so later requests without it keep the same
     * selection; the tag attribute is never saved. Returns null when none of the three is set.
     */
    private String getMenuId() {
        if (this.menuId != null)
            return this.menuId;

        String menuId = pageContext.getRequest().getParameter("jf.menuId");
        if (menuId == null)
            menuId = (String) pageContext.getSession().getAttribute("jf.menuId");
        else
            pageContext.getSession().setAttribute("jf.menuId", menuId);

        return menuId;
    }

    // Splits a dotted menu id (e.g. "2.1.3") into its numeric position per level.
    private int[] convertToLevelTree(String menuId) {
        // Ten slots bound the supported depth. Unused levels stay 0, a non-numeric token becomes
        // 0, and tokens past the tenth are ignored. Example: 2..3 gives [2,3,0,...], because
        // StringTokenizer skips empty tokens.
        int[] returnLevelTree = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        if (menuId != null) {
            int counter = 0;
            StringTokenizer st = new StringTokenizer(menuId, ".");
            while (st.hasMoreTokens() && counter < returnLevelTree.length) {
                returnLevelTree[counter] = NumberUtils.toInt(st.nextToken(), 0);
                counter++;
            }
        }
        return returnLevelTree;
    }

    /**
     * target is written only for a non-empty value, so an empty string leaves the attribute out.
     */
    private void addTargetToAnchor(MenuItemDefinition menuItemDefinition) throws JspException {
        if (menuItemDefinition.getTarget() != null && menuItemDefinition.getTarget().length() > 0)
            tagWriter.writeAttribute("target", menuItemDefinition.getTarget());
    }

    /**
     * The title attribute is omitted when TagUtils.getMessage returns null.
     */
    private void addTitleToAnchor(MenuItemDefinition menuItemDefinition) throws JspException {
        String title = TagUtils.getMessage(getRequestContext(), menuItemDefinition.getTitleKey(), menuItemDefinition.getTitle());
        if (title != null)
            tagWriter.writeAttribute("title", title);
    }

    /**
     * Builds a call such as return openItem('bean', '2.1', 'Orders', '/orders', false, true); from
     * the item's onClick function name. The caption passes through escapeJavaScript so quotes in
     * it stay inside the string literal. A false result from the function cancels the browser's
     * default action for the click.
     */
    private void addOnClickToAnchor(MenuItemDefinition menuItemDefinition) throws JspException {
        if (menuItemDefinition.getOnClick() != null && menuItemDefinition.getOnClick().length() > 0) {
            StringBuffer onclickValue = new StringBuffer();

            onclickValue.append("return ");
            onclickValue.append(menuItemDefinition.getOnClick()).append("(");

            onclickValue.append("'").append(menuItemDefinition.getBeanName()).append("'");
            onclickValue.append(", '").append(menuItemDefinition.getItemId()).append("'");
            onclickValue.append(", '").append(StringEscapeUtils.escapeJavaScript(
                    TagUtils.getMessage(getRequestContext(), menuItemDefinition.getContentKey(), menuItemDefinition.getContent()))).append("'");
            onclickValue.append(", '").append(menuItemDefinition.getLink()).append("'");
            // The flags are appended as bare true or false literals, not quoted strings.
            onclickValue.append(", ").append(menuItemDefinition.isFlagDisabled());
            onclickValue.append(", ").append(menuItemDefinition.isFlagRestricted());
            onclickValue.append(");");

            tagWriter.writeAttribute("onclick", onclickValue.toString());
        }
    }

    /**
     * Clears menuId and currentHeaderKey when the container releases the instance, so a reused
     * instance falls back to the request or session menu id. The other attributes keep their
     * values.
     */
    @Override
    public void release() {
        menuId = null;
        currentHeaderKey = null;
        super.release();
    }
}
