/*
 * Produces, for the current user, a copy of a configured menu tree in which items the user may not
 * reach are hidden, disabled or flagged as restricted. getFilteredMenu takes a definition from
 * MenuDefinitionFactory, and getFilterMenuDefinition rebuilds it recursively without changing the
 * factory's objects. Each leaf link, prefixed with an application id when the item belongs to
 * another application, is wrapped together with a snapshot of the session attributes in a
 * RenderSecurityBean. disableMenuItem then tests it against the filter security interceptor: the
 * interceptor's metadata source supplies the link's config attributes, and its access decision
 * manager makes the decision. The interceptor is reached through the injected post-processor, and
 * ApplicationHolder supplies the local application id.
 */
package it.mice.voila.runtime.web.menu;

import it.mice.voila.runtime.security.AbstractFilterSecurityInterceptorPostProcessor;
import it.mice.voila.runtime.security.ApplicationHolder;
import it.mice.voila.runtime.security.RenderSecurityBean;
import it.mice.voila.runtime.security.SecurityBean;
import it.mice.voila.runtime.web.bean.MenuDefinition;
import it.mice.voila.runtime.web.bean.MenuItemDefinition;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Implementation of MenuFilterManager that filters menu definitions using the
 * security configuration of the filter security interceptor.
 */
public class StandardMenuFilterManager implements MenuFilterManager
{
    private static final Log logger = LogFactory.getLog(StandardMenuFilterManager.class);
    private MenuDefinitionFactory menuDefinitionFactory;
    private AbstractFilterSecurityInterceptorPostProcessor filterSecurityInterceptorPostProcessor;
    @Autowired
    ApplicationHolder applicationHolder;
    /**
     * Default policy for denied leaf items, which an item's own buildMenuMethod overrides. hide
     * drops the item, disable and restrict each set the matching flag, disableAndRestrict sets
     * both, and any other value keeps the item with no flag set.
     */
    private String buildMenuMethod = "hide";
    
    

    public String getBuildMenuMethod()
    {
    	return buildMenuMethod;
	}
	public void setBuildMenuMethod(String buildMenuMethod)
	{
		this.buildMenuMethod = buildMenuMethod;
	}
	public MenuDefinitionFactory getMenuDefinitionFactory()
    {
        return menuDefinitionFactory;
    }
    public void setMenuDefinitionFactory(MenuDefinitionFactory menuDefinitionFactory)
    {
        this.menuDefinitionFactory = menuDefinitionFactory;
    }
    public AbstractFilterSecurityInterceptorPostProcessor getFilterSecurityInterceptorPostProcessor() {
		return filterSecurityInterceptorPostProcessor;
	}
	public void setFilterSecurityInterceptorPostProcessor(
			AbstractFilterSecurityInterceptorPostProcessor filterSecurityInterceptorPostProcessor) {
		this.filterSecurityInterceptorPostProcessor = filterSecurityInterceptorPostProcessor;
	}
	/**
	 * Looked up through the post-processor on every call, so the post-processor must be set before
	 * any check runs.
	 */
	public FilterSecurityInterceptor getFilterSecurityInterceptor()
    {
    	return getFilterSecurityInterceptorPostProcessor().getFilterSecurityInterceptor();
    }
	/**
	 * Returns the factory's own definition, which filtering never modifies.
	 */
	public  MenuDefinition getMenu(String menuName) {
		return getMenuDefinitionFactory().getMenu(menuName);
	}
	
	/*
	 * @see it.mice.voila.runtime.web.menu.MenuFilterManager#getFilteredMenu(java.lang.String)
	 */
	public  MenuDefinition getFilteredMenu(String menuName)
    {

        MenuDefinition menuDefinition = getMenuDefinitionFactory().getMenu(menuName);
        try{
        	return getFilterMenuDefinition(menuDefinition);}
        catch(Exception e){
        	// Checked reflection failures from property copying are rethrown wrapped in a
        	// RuntimeException.
        	throw new RuntimeException (e);
        }
    }
    /**
     * Does not change the given menuDefinition but copies the non menu items properties and disable/hide the
     * menu items the user has not the right to access and recursively check the submenu.<br>
     * If every items in a submenu are denied then this items is not given.
     * @param menuDefinition
     * @return A new menuDefinition with the denied items menu disabled/hidden
     */
    private MenuDefinition getFilterMenuDefinition(MenuDefinition menuDefinition) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException
	{
	    // copyProperties also copies the menuItems reference. The array is therefore replaced at
	    // once, so that a menu with no allowed items does not point at the original items.
	    MenuDefinition filteredMenuDefinition = new MenuDefinition();
		PropertyUtils.copyProperties(filteredMenuDefinition,menuDefinition);
		filteredMenuDefinition.setMenuItems(new MenuItemDefinition[0]);
		ArrayList<MenuItemDefinition> filteredMenuItems = new ArrayList<MenuItemDefinition>();
		MenuItemDefinition[] menuItemDefinitions = menuDefinition.getMenuItems();
		for (int i=0; i<menuItemDefinitions.length; i++)
		{
		    // Check if the current item is a submenu
		    if (menuItemDefinitions[i].getMenuToShow() == null)
		    {
		        // Only leaf items are checked. An item that opens a submenu is judged only by
		        // whether any item of its submenu survives.
		        if (disableMenuItem(menuItemDefinitions[i]))
                {
		            // disable the menu item
                    if (!getBuildMenuMethod(menuItemDefinitions[i]).equals("hide")) {
                    	// if hide then do nothing, pass to the next item
                    	// if disable (alone or with restrict) then the item have to appear but disabled
                    	MenuItemDefinition newMenuItemDefinition = duplicateMenuItem(menuItemDefinitions[i]);
                    	// This point is reached only for a policy other than hide. The flags go on
                    	// a copy, so the shared original keeps its state. disableAndRestrict
                    	// matches both tests and sets both flags.
                    	if(getBuildMenuMethod(menuItemDefinitions[i]).equals("disable") || getBuildMenuMethod(menuItemDefinitions[i]).equals("disableAndRestrict"))
                    		newMenuItemDefinition.setFlagDisabled(true);
                    	// if restrict (alone or with disable) then the item is flagged as restricted
                    	if(getBuildMenuMethod(menuItemDefinitions[i]).equals("restrict") || getBuildMenuMethod(menuItemDefinitions[i]).equals("disableAndRestrict"))
                    		newMenuItemDefinition.setFlagRestricted(true);
    		            filteredMenuItems.add(newMenuItemDefinition);
                    }
                }
		        else {
		            // Allowed leaves are added as the same instance, not as a copy, so the
		            // filtered menu shares them with the factory's menu.
		            filteredMenuItems.add(menuItemDefinitions[i]);
                }
		    }
	        else
	        {
	            // check the sub menu
	            MenuDefinition subMenuDefinition = getFilterMenuDefinition(menuItemDefinitions[i].getMenuToShow());
	            // A submenu left with no items drops its parent item entirely. Otherwise a copy of
	            // the parent points to the filtered submenu instead of the original.
	            if (subMenuDefinition.getMenuItems().length > 0) {
		            MenuItemDefinition newMenuItemDefinition = duplicateMenuItem(menuItemDefinitions[i]);
		            newMenuItemDefinition.setMenuToShow(subMenuDefinition);
		            filteredMenuItems.add(newMenuItemDefinition);
                }
	        }
		}
		// When nothing survives, the array stays empty, which is the case the parent's length
		// check tests.
		if (filteredMenuItems.size() > 0) {
		    filteredMenuDefinition.setMenuItems(filteredMenuItems.toArray(new MenuItemDefinition[] {}));
        }
        return filteredMenuDefinition;
	}
    /**
     * Checks the link of the given menu item, prefixed with its application id
     * when it belongs to another application.
     *
     * @param menuItemDefinition
     * @return true if the menu item should be disabled, false otherwise.
     */
    public boolean disableMenuItem(MenuItemDefinition menuItemDefinition) {
    	String prefix = "";
    	// An item with no appId, or with the local application's id, is checked by its bare link.
    	// For another id, such as appId other and link /orders, the checked string is
    	// other:/orders.
    	if ( !(menuItemDefinition.getAppId() == null || menuItemDefinition.getAppId().equals(applicationHolder.getApplicationId())) )
    		 prefix = menuItemDefinition.getAppId()+":";
        return disableMenuItem(prefix, menuItemDefinition.getLink());
    }

    /**
     * Checks the link as belonging to the local application, with no prefix.
     */
    public boolean disableMenuItem(String link) {
    	 return disableMenuItem("", link);
    }

    /**
     * The alias is joined directly in front of the link, so any separator must already be part of
     * it, as with the colon added by disableMenuItem(MenuItemDefinition).
     */
    public boolean disableMenuItem(String alias, String link){
        return disableMenuItem(new RenderSecurityBean(alias+link, buildSessionContext()));
    }

    /**
     * Copies the session attributes present at this moment into a new map.
     * currentRequestAttributes throws IllegalStateException when no request is bound to the
     * thread, and getSession() creates a session if none exists yet.
     */
    private Map<String, Object> buildSessionContext() {
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        HttpSession session = attr.getRequest().getSession();
        Enumeration<String> en = session.getAttributeNames();
        Map<String, Object> ctx = new HashMap<String, Object>();
	while (en.hasMoreElements())
        {
            String key = en.nextElement();
            Object value = session.getAttribute(key);
            ctx.put(key, value);
        }
        return ctx;
    }

    /**
	 * We'll use a particular derived version of securityBean for the view
     *                                
     * @param bean
     * @return true if the menu item should be disabled, false otherwise.
     */
    public boolean disableMenuItem(SecurityBean bean)
    {
        // The cast requires the interceptor to use a
        // DefaultFilterInvocationSecurityMetadataSource. The FilterInvocation, built from the link
        // with no HTTP method, serves only to look up the link's attributes.
        DefaultFilterInvocationSecurityMetadataSource metadataSource =
            (DefaultFilterInvocationSecurityMetadataSource) getFilterSecurityInterceptor().obtainSecurityMetadataSource();
        Collection<ConfigAttribute> attr = metadataSource.getAttributes(new FilterInvocation(bean.getLink(), null));
        // A null attribute collection means no rule matches the link, so the item stays enabled
        // without any authentication being checked.
        if (attr != null)
        {
            if (logger.isDebugEnabled()) {
                logger.debug("Secure object: " + bean.getLink() + "; " + "ConfigAttributes: " + attr.toString());
            }

            // A secured link with no Authentication in the context is treated as denied.
            if (SecurityContextHolder.getContext().getAuthentication() == null)
            {
                logger.error("An Authentication object was not found in the SecurityContext. Menu item disabled.");
                return true;
            }

            Authentication authenticated;
            // An Authentication not yet marked as authenticated is passed to the interceptor's
            // AuthenticationManager, and the result replaces it in the SecurityContext. This check
            // can therefore change the security state of the current thread, and a failure
            // propagates as AuthenticationException.
            if( ! SecurityContextHolder.getContext().getAuthentication().isAuthenticated())
            {
                try
                {
                    authenticated = getFilterSecurityInterceptor().getAuthenticationManager().authenticate(
                            SecurityContextHolder.getContext().getAuthentication());
                }
                catch (AuthenticationException exception)
                {
                    throw exception;
                }
                if (logger.isDebugEnabled())
                   logger.debug("Successfully Authenticated: " + authenticated.toString());

               SecurityContextHolder.getContext().setAuthentication(authenticated);
            }
            else
            {
                authenticated = SecurityContextHolder.getContext().getAuthentication();
                if (logger.isDebugEnabled())
                   logger.debug("Previously Authenticated: " + authenticated.toString());
            }

            try
            {
                // The SecurityBean itself, not a FilterInvocation, is the secured object. An
                // AccessDeniedException from the decision manager means the item is disabled, and
                // a normal return means it stays enabled.
                getFilterSecurityInterceptor().getAccessDecisionManager().decide(authenticated, bean, attr);
            }
            catch (AccessDeniedException accessDeniedException){
                if (logger.isDebugEnabled())
                    logger.debug("Operation name: " + bean.getLink()+ " not allowed for current user: "+ authenticated.toString()+". Menu item disabled.");
                return true;
            }

            if (logger.isDebugEnabled())
              logger.debug("Authorization successful for operation name: " + bean.getLink()+". Menu item enabled.");

            return false;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Operation name: " + bean.getLink()+" refer to a public object - authentication not attempted. Menu item enabled.");
        }

        return false;
    }

    /**
     * A non-null value on the item wins over the manager-wide buildMenuMethod.
     */
    public String getBuildMenuMethod(MenuItemDefinition menuItemDefinition)
    {
   		if(menuItemDefinition.getBuildMenuMethod()!=null) {
   			return menuItemDefinition.getBuildMenuMethod();
   		}
    	return buildMenuMethod;
	}

	/**
	 * Shallow copy through bean properties: nested values such as menuToShow still point at the
	 * originals until they are replaced.
	 */
	private MenuItemDefinition duplicateMenuItem(MenuItemDefinition menuItemDefinition) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException
	{

		MenuItemDefinition filteredMenuItemDefinition = new MenuItemDefinition();
		PropertyUtils.copyProperties(filteredMenuItemDefinition,menuItemDefinition);
		return filteredMenuItemDefinition;
	}

}
