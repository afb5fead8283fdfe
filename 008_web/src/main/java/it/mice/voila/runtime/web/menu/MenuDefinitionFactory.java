/*
 * Keeps the named menus configured in Spring and, once its properties are set, rewrites the items
 * of each menu in place. afterPropertiesSet first requires at least one menu. If
 * autoGenerateEmptyLink is on, it walks each menu tree depth first with a fresh ten-slot counter
 * array that records the current item's position at each depth. prepareLink turns that position
 * into a dotted id such as 2.1, stores it as the item's id, and rebuilds the item's link from its
 * own link or menuPageLink, adding optional jf.menuId and resetSession parameters.
 */
package it.mice.voila.runtime.web.menu;

import it.mice.voila.runtime.web.bean.MenuDefinition;
import it.mice.voila.runtime.web.bean.MenuItemDefinition;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Holds the configured menu definitions.
 * If the "autoGenerateEmptyLink" property is set to true, then every menu item
 * gets an id built from its position in the menu tree, in the format "a.b.c"
 * (each index starting from 1). Items without a link get the "menuPageLink"
 * (by default "/menuPage"); items tracking the menu id get the generated value
 * appended as the "jf.menuId" parameter of the link.
 */
public class MenuDefinitionFactory implements InitializingBean
{
    /**
     * Request parameter name that carries the dotted item id; it is appended to the links of items
     * that track the menu id.
     */
    public static final String SELECTED_MENU_ID = "jf.menuId";
    private Map<String, MenuDefinition> menus;
    /**
     * On by default, so links and ids are generated unless configuration turns this off.
     */
    private boolean autoGenerateEmptyLink = true;
    private String menuPageLink = "/menuPage";
    //reset session is enabled by default
    private boolean resetSession = true;

    public Map<String, MenuDefinition> getMenus()
    {
        return menus;
    }
    public void setMenus(Map<String, MenuDefinition> menus)
    {
        this.menus = menus;
    }
    public boolean isAutoGenerateEmptyLink()
    {
        return autoGenerateEmptyLink;
    }
    public void setAutoGenerateEmptyLink(boolean autoGenerateEmptyLink)
    {
        this.autoGenerateEmptyLink = autoGenerateEmptyLink;
    }
    public String getMenuPageLink()
    {
        return menuPageLink;
    }
    public void setMenuPageLink(String menuPageLink)
    {
        this.menuPageLink = menuPageLink;
    }
    public boolean isResetSession()
    {
        return this.resetSession;
    }
    public void setResetSession(boolean resetSession)
    {
        this.resetSession = resetSession;
    }
    /**
     * Looks the name up directly in the map and returns null for a name that was not configured.
     */
    public MenuDefinition getMenu(String menuName)
    {
        return menus.get(menuName);
    }
    /**
     * Runs after Spring has set all properties. The rewrite changes the MenuItemDefinition objects
     * held in the map, so callers of getMenu see the final links and ids.
     */
    public void afterPropertiesSet() throws Exception
    {
        Assert.notEmpty(menus, "At least one menu definition must be provided");
        if (isAutoGenerateEmptyLink())
        {
            Iterator<MenuDefinition> i = menus.values().iterator();
            while (i.hasNext())
            {
                MenuDefinition menuDefinition = i.next();
                // Each top-level menu restarts numbering at 1. The ten slots limit menu trees to
                // ten levels, depth indexes 0 to 9.
                int[] menuLevel={0,0,0,0,0,0,0,0,0,0};
                generateAutolinkForMenu(menuDefinition, menuLevel, 0);
            }
        }
    }
    /**
     * The counter array is shared down the recursion, so a submenu's items are numbered under the
     * id of the item that opens it. For example, the first child of item 2 becomes 2.1.
     */
    private void generateAutolinkForMenu(MenuDefinition menuDefinition, int[] menuLevel, int currentDepth)
    {
        for (int i=0;i<menuDefinition.getMenuItems().length;i++)
        {
            MenuItemDefinition menuItemDefinition = menuDefinition.getMenuItems()[i];
            updateMenuLevel(menuLevel, currentDepth);
            prepareLink(menuItemDefinition, menuLevel, currentDepth);
            if (menuItemDefinition.getMenuToShow()!=null)
                generateAutolinkForMenu(menuItemDefinition.getMenuToShow(), menuLevel, (currentDepth+1));
        }
    }
    /**
     * Advances the counter at this depth and zeroes every deeper one. After [1,2,3,0,...], a new
     * item at depth 1 gives [1,3,0,0,...], and its children then restart at 1.
     */
    private void updateMenuLevel(int[] menuLevel, int currentDepth)
    {
        menuLevel[currentDepth]++;
        for (int i=currentDepth+1; i<10; i++)
        {
            menuLevel[i]=0;
        }
    }
    private void prepareLink(MenuItemDefinition menuItemDefinition, int[] menuLevel, int currentDepth)
    {
        String baseLink=menuItemDefinition.getLink();
        String stringMenuLevel="";
        String levelDelimiter="";
        for (int i=0; i<=currentDepth; i++)
        {
            stringMenuLevel=stringMenuLevel+levelDelimiter+menuLevel[i];
            levelDelimiter=".";
        }
        String resultLink="";
        String paramSep="?";
        // A null or blank link falls back to menuPageLink. A link that already contains ? gets its
        // further parameters joined with &amp;.
        if (baseLink==null|| baseLink.trim().length()==0)
            resultLink=(getMenuPageLink());
        else
        {
            resultLink=baseLink;
            if (baseLink.indexOf("?")>-1)
                paramSep="&amp;";
        }
        // For example, the link /list?a=1 at position 2.1 becomes /list?a=1&amp;jf.menuId=2.1, and
        // a blank link becomes /menuPage?jf.menuId=2.1 with the default page.
        if (menuItemDefinition.isTrackMenuId())
        {
            resultLink+=paramSep+SELECTED_MENU_ID+"="+stringMenuLevel;
            paramSep="&amp;";
        }
        // The parameter is added only when both the factory and the item enable resetSession.
        if(this.isResetSession() && menuItemDefinition.isResetSession()){
            resultLink+=paramSep+"resetSession=true";
        }
        // Both values are overwritten. The new link is built from the current link, so processing
        // the same item object again would append the parameters a second time.
        menuItemDefinition.setLink(resultLink);
        menuItemDefinition.setItemId(stringMenuLevel);
    }
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
    }
}
