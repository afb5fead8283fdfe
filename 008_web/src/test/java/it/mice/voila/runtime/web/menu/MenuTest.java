/*
 * Builds a seven-item menu and registers it with MenuDefinitionFactory, which numbers the items
 * and rewrites their links. It also sets up a FilterSecurityInterceptor whose URL map is filled by
 * the post-processor from two Ant patterns, so StandardMenuFilterManager can test each link
 * against the logged-in user's role. The tests check link building, the hide, disable and restrict
 * outcomes of filtering, and disableMenuItem. Authentication and the request are bound to the
 * current thread, so tearDown must clear both after each test.
 */
package it.mice.voila.runtime.web.menu;

import static org.junit.Assert.*;

import it.mice.voila.runtime.security.AbstractFilterSecurityInterceptorPostProcessor;
import it.mice.voila.runtime.web.bean.MenuDefinition;
import it.mice.voila.runtime.web.bean.MenuItemDefinition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.util.RequestMatcher;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class MenuTest {

	private MenuDefinitionFactory factory = new MenuDefinitionFactory();
	private StandardMenuFilterManager manager = new StandardMenuFilterManager();
	private MenuDefinition main;

	/**
	 * Sub-items are wrapped in their own menu and set as menuToShow; with none, menuToShow stays
	 * unset and the item is a plain link.
	 */
	private static MenuItemDefinition item(String link, String buildMenuMethod, MenuItemDefinition... subItems) {
		MenuItemDefinition item = new MenuItemDefinition();
		item.setLink(link);
		item.setBuildMenuMethod(buildMenuMethod);
		if (subItems.length > 0) {
			item.setMenuToShow(menu(subItems));
		}
		return item;
	}

	private static MenuDefinition menu(MenuItemDefinition... items) {
		MenuDefinition menu = new MenuDefinition();
		menu.setMenuItems(items);
		return menu;
	}

	/**
	 * The three-argument token with one authority is created already authenticated, so the
	 * interceptor accepts it without calling the authentication manager.
	 */
	private static void login(String role) {
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken("anna", null, AuthorityUtils.createAuthorityList(role)));
	}

	@Before
	public void setUp() throws Exception {
		// Indexes 0 to 4 are links, each with a different build method. Index 5 is a submenu
		// holding only /admin/e. Index 6 is a submenu holding /report/f and /admin/g.
		main = menu(item("/report/list", null), item("/admin/a?x=1", null), item("/admin/b", "disable"),
				item("/admin/c", "restrict"), item("/admin/d", "disableAndRestrict"),
				item(null, null, item("/admin/e", null)), item(null, null, item("/report/f", null), item("/admin/g", null)));
		// With menu-id tracking off, this item's link gets no jf.menuId parameter (see /admin/b in
		// the first test).
		main.getMenuItems()[2].setTrackMenuId(false);
		// With resetSession off, this item's link gets only jf.menuId (see /admin/c).
		main.getMenuItems()[3].setResetSession(false);
		factory.setMenus(Collections.singletonMap("main", main));
		// The link and id assertions depend on this running after setMenus, since the links are
		// rewritten on the menus already registered.
		factory.afterPropertiesSet();

		FilterSecurityInterceptor interceptor = new FilterSecurityInterceptor();
		// The metadata source starts empty; the processor fills its map from urlsBefore when it
		// post-processes the interceptor.
		interceptor.setSecurityMetadataSource(new DefaultFilterInvocationSecurityMetadataSource(
				new LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>>()));
		interceptor.setAccessDecisionManager(new AffirmativeBased(Arrays.<AccessDecisionVoter>asList(new RoleVoter())));
		// Whatever it re-authenticates comes back with ROLE_ADMIN. This is why
		// disableMenuItem("/admin/a") returns false, and the context holds an authenticated token,
		// once an unauthenticated token is set in disableMenuItemByLink.
		interceptor.setAuthenticationManager(a -> new UsernamePasswordAuthenticationToken(a.getPrincipal(), null,
				AuthorityUtils.createAuthorityList("ROLE_ADMIN")));
		AbstractFilterSecurityInterceptorPostProcessor processor = new AbstractFilterSecurityInterceptorPostProcessor() {
			// Left empty so that the only rules are the two URL patterns below.
			protected void populateRequestMapFromSiteMap(Map<RequestMatcher, Collection<ConfigAttribute>> requestMap) {
			}
		};
		// A LinkedHashMap keeps the patterns in the order they were put.
		Map<String, String> urls = new LinkedHashMap<String, String>();
		urls.put("/report/**", "ROLE_USER");
		urls.put("/admin/**", "ROLE_ADMIN");
		processor.setUrlsBefore(urls);
		// The interceptor's URL map is filled at this call, before the manager is given the
		// processor.
		processor.postProcessBeforeInitialization(interceptor, "filterSecurityInterceptor");
		manager.setFilterSecurityInterceptorPostProcessor(processor);
		manager.setMenuDefinitionFactory(factory);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
	}

	@After
	public void tearDown() {
		// Both holders are bound to the thread, so clearing them keeps one test's login or request
		// from leaking into the next.
		RequestContextHolder.resetRequestAttributes();
		SecurityContextHolder.clearContext();
	}

	@Test
	public void factoryNumbersItemsAndBuildsLinks() {
		MenuItemDefinition[] items = main.getMenuItems();
		// Top-level ids run from 1 to 7. Parameters are joined with &amp;, and when the link
		// already has a query (?x=1) they are added after it.
		assertEquals("/report/list?jf.menuId=1&amp;resetSession=true", items[0].getLink());
		assertEquals("/admin/a?x=1&amp;jf.menuId=2&amp;resetSession=true", items[1].getLink());
		assertEquals("/admin/b?resetSession=true", items[2].getLink());
		assertEquals("/admin/c?jf.menuId=4", items[3].getLink());
		// An item with no link of its own points to /menuPage, carrying its id.
		assertEquals("/menuPage?jf.menuId=7&amp;resetSession=true", items[6].getLink());
		// A nested id is the parent id, a dot, then the 1-based position: the second child of item
		// 7 is 7.2.
		assertEquals("7.2", items[6].getMenuToShow().getMenuItems()[1].getItemId());
		assertEquals("/admin/g?jf.menuId=7.2&amp;resetSession=true", items[6].getMenuToShow().getMenuItems()[1].getLink());
	}

	@Test
	public void filteredMenuHidesDisablesRestrictsAndDropsEmptySubmenus() {
		login("ROLE_USER");
		// Traced for ROLE_USER. /report/list is allowed and kept. /admin/a has no method and is
		// dropped. Items b, c and d stay, flagged by their methods. The submenu at index 5 loses
		// /admin/e, is left empty and is dropped. The submenu at index 6 keeps only /report/f.
		// That gives 7 - 2 = 5.
		MenuItemDefinition[] items = manager.getFilteredMenu("main").getMenuItems();
		assertEquals(5, items.length);
		// An allowed item comes back as the same instance, while flagged items are separate
		// objects: the original item b stays unflagged and the original submenu keeps both
		// children.
		assertSame(main.getMenuItems()[0], items[0]);
		assertEquals("disable", items[1].getBuildMenuMethod());
		assertTrue(items[1].isFlagDisabled() && !items[1].isFlagRestricted());
		assertTrue(!items[2].isFlagDisabled() && items[2].isFlagRestricted());
		assertTrue(items[3].isFlagDisabled() && items[3].isFlagRestricted());
		assertEquals("7", items[4].getItemId());
		assertEquals(1, items[4].getMenuToShow().getMenuItems().length);
		assertFalse(main.getMenuItems()[2].isFlagDisabled());
		assertEquals(2, main.getMenuItems()[6].getMenuToShow().getMenuItems().length);

		// Makes disable the manager-wide method; the entry at index 1 must then still come out
		// disabled.
		manager.setBuildMenuMethod("disable");
		assertTrue(manager.getFilteredMenu("main").getMenuItems()[1].isFlagDisabled());
	}

	@Test
	public void disableMenuItemByLink() {
		// True means the current user may not open the link. With no one logged in, /report/list
		// is refused, while /home matches no pattern and gives false.
		assertTrue(manager.disableMenuItem("/report/list"));
		assertFalse(manager.disableMenuItem("/home"));
		login("ROLE_USER");
		assertFalse(manager.disableMenuItem("/report/list"));
		// The stored link carries ?x=1 and extra parameters, yet the bare path /admin/a still
		// finds it.
		assertTrue(manager.disableMenuItem("/admin/a"));
		// The two-argument token is not authenticated, so the interceptor has to pass it through
		// the authentication manager set in setUp.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("anna", "x"));
		assertFalse(manager.disableMenuItem("/admin/a"));
		assertTrue(SecurityContextHolder.getContext().getAuthentication().isAuthenticated());
	}
}
