package it.mice.voila.runtime.web.menu;

import it.mice.voila.runtime.security.SecurityBean;
import it.mice.voila.runtime.web.bean.MenuDefinition;

/**
 * Menu lookup and per-item access checks. A true result from disableMenuItem means the current
 * user is denied the item, which is then hidden, disabled or restricted.
 */
public interface MenuFilterManager{

	/**
	 * Returns the unfiltered menu definition for menuName.
	 * @param menuName
	 * @return the menu definition
	 */
    MenuDefinition getMenu(String menuName);


    /**
     * Return a menu definition for menuName filtered according to the
     * current user's access rights.
     * @param menuName
     * @return the filtered menu definition
     */
    MenuDefinition getFilteredMenu(String menuName);

    
    /**
     * Check if the given menu link should be disabled or not.
     * Simulates an access request to the given link.
     *
     * @param link
     * @return true if the disabling action should be fired, false otherwise.
     */
    public boolean disableMenuItem(String link);

    /**
     * Check if the menu item described by the given security bean should be disabled or not.
     * @param securityBean
     * @return true if the disabling action should be fired, false otherwise.
     */
    public boolean disableMenuItem(SecurityBean securityBean);

}
