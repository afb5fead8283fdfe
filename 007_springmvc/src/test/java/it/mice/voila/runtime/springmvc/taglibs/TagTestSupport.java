/*
 * Builds, before each test, a mock request and page context backed by a static web application
 * context. It offers helpers that drive tags through their JSP lifecycle as a container would. A
 * test sets attributes with with(...), links the tag to the page and its parent with init, and
 * calls start and end, or run for both. It then reads the whole response with html(), which
 * flushes the page writer first. The request context and security context are static thread-bound
 * holders, so tearDownPage clears them to keep one test from leaking into the next.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import it.mice.voila.runtime.security.AbstractFilterSecurityInterceptorPostProcessor;
import it.mice.voila.runtime.springmvc.bean.PageStatus;
import it.mice.voila.runtime.springmvc.form.JfFormBean;
import it.mice.voila.runtime.web.bean.MenuDefinition;
import it.mice.voila.runtime.web.bean.MenuItemDefinition;
import it.mice.voila.runtime.web.menu.MenuDefinitionFactory;
import it.mice.voila.runtime.web.menu.StandardMenuFilterManager;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.util.RequestMatcher;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.theme.FixedThemeResolver;

/**
 * Page set-up shared by the tag tests: a root context with messages and the real menu filter manager
 * (user with ROLE_USER; /orders/save*, /admin/** and the "lines" tab need ROLE_ADMIN), the request bound
 * to RequestContextHolder and an "order" form bean.
 */
public abstract class TagTestSupport {

	protected MockHttpServletRequest request;
	/**
	 * The response is created with the test instance. The page context built in setUpPage writes
	 * into it.
	 */
	protected MockHttpServletResponse response = new MockHttpServletResponse();
	protected MockPageContext pageContext;
	/**
	 * Stored in the request as "order", the name that openForm uses as its model attribute.
	 */
	protected Order order = new Order();

	@Before
	public void setUpPage() throws Exception {
		MockServletContext servletContext = new MockServletContext();
		StaticWebApplicationContext wac = new StaticWebApplicationContext();
		wac.setServletContext(servletContext);
		// With this setting, unknown codes such as "msg.none" resolve to the code itself instead
		// of failing the lookup.
		wac.getStaticMessageSource().setUseCodeAsDefaultMessage(true);
		wac.getStaticMessageSource().addMessage("label.save", Locale.ENGLISH, "Save");
		// {0} is filled from the message arguments, so argument "A1" gives "Order A1 saved".
		wac.getStaticMessageSource().addMessage("msg.saved", Locale.ENGLISH, "Order {0} saved");
		wac.getStaticMessageSource().addMessage("menu.orders", Locale.ENGLISH, "Orders");
		// Registered before refresh, so the refreshed context holds it under the name
		// "menuFilterManager".
		wac.getBeanFactory().registerSingleton("menuFilterManager", menuFilterManager());
		wac.refresh();
		// Published as the root web application context attribute, where Spring's
		// WebApplicationContextUtils looks it up from the servlet context.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
		// "/app/order/edit" is the request URI from which the tests' tab and link hrefs are built.
		request = new MockHttpServletRequest(servletContext, "GET", "/app/order/edit");
		request.addPreferredLocale(Locale.ENGLISH);
		request.setAttribute("order", order);
		// Bound to the current thread so that code with no page context can reach the request.
		// tearDownPage resets it.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		pageContext = new MockPageContext(servletContext, request, response);
		// The only authority is ROLE_USER, which the ROLE_ADMIN rules below deny.
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("user", "pw", "ROLE_USER"));
	}

	@After
	public void tearDownPage() {
		RequestContextHolder.resetRequestAttributes();
		SecurityContextHolder.clearContext();
	}

	private StandardMenuFilterManager menuFilterManager() throws Exception {
		// Builds menu "main" with one item, Orders. Orders has no link and takes its text from key
		// menu.orders. Its submenu holds /orders/list, whose text is overridden to "Order list",
		// and /admin/users, whose text is its link.
		MenuItemDefinition list = item("/orders/list", null);
		MenuItemDefinition orders = item(null, new MenuDefinition());
		orders.getMenuToShow().setMenuItems(new MenuItemDefinition[] {list, item("/admin/users", null)});
		orders.setContentKey("menu.orders");
		list.setContent("Order list");
		MenuDefinition main = new MenuDefinition();
		main.setMenuItems(new MenuItemDefinition[] {orders});
		MenuDefinitionFactory factory = new MenuDefinitionFactory();
		factory.setMenus(Collections.singletonMap("main", main));
		// Called by hand because the factory is created with new rather than by a container.
		factory.afterPropertiesSet();

		// The empty override leaves the request map unfilled by this method, so the patterns given
		// through setUrlsBefore are the rules set here.
		AbstractFilterSecurityInterceptorPostProcessor processor = new AbstractFilterSecurityInterceptorPostProcessor() {
			protected void populateRequestMapFromSiteMap(Map<RequestMatcher, Collection<ConfigAttribute>> requestMap) {
			}
		};
		Map<String, String> urls = new HashMap<String, String>();
		urls.put("/orders/save*", "ROLE_ADMIN");
		urls.put("/admin/**", "ROLE_ADMIN");
		// This URL is the one the "lines" tab is restricted by.
		urls.put("/app/order/component/listLinesForOrder", "ROLE_ADMIN");
		processor.setUrlsBefore(urls);
		FilterSecurityInterceptor interceptor = new FilterSecurityInterceptor();
		interceptor.setSecurityMetadataSource(new DefaultFilterInvocationSecurityMetadataSource(
				new LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>>()));
		// AffirmativeBased grants access when any voter grants it. RoleVoter votes on attributes
		// that start with ROLE_ against the user's authorities.
		interceptor.setAccessDecisionManager(new AffirmativeBased(Arrays.<AccessDecisionVoter> asList(new RoleVoter())));
		// The processor is applied to the interceptor, which starts with an empty metadata map,
		// before the processor is given to the manager.
		processor.postProcessBeforeInitialization(interceptor, "filterSecurityInterceptor");
		StandardMenuFilterManager manager = new StandardMenuFilterManager();
		manager.setMenuDefinitionFactory(factory);
		manager.setFilterSecurityInterceptorPostProcessor(processor);
		return manager;
	}

	private static MenuItemDefinition item(String link, MenuDefinition menuToShow) {
		MenuItemDefinition item = new MenuItemDefinition();
		item.setLink(link);
		item.setMenuToShow(menuToShow);
		// Content defaults to the link, so an item without its own text shows its URL. trackMenuId
		// and resetSession keep their default of true.
		item.setContent(link);
		return item;
	}

	/** Renders the tags with the standard (dojo) theme instead of the default bootstrap one. */
	protected void standardTheme() {
		// A FixedThemeResolver returns the same theme name for every request. Spring's
		// RequestContextUtils finds it under THEME_RESOLVER_ATTRIBUTE.
		FixedThemeResolver resolver = new FixedThemeResolver();
		resolver.setDefaultThemeName(TagUtils.STANDARD_THEME);
		request.setAttribute(DispatcherServlet.THEME_RESOLVER_ATTRIBUTE, resolver);
	}

	/**
	 * Call before openForm so that the form starts in this status.
	 */
	protected void pageStatus(PageStatus status) {
		order.setPageStatus(status);
	}

	protected <T extends Tag> T init(T tag, Tag parent) {
		// Both links are set before doStartTag, as a container does, because tags read the page
		// and find their enclosing tag through them.
		tag.setPageContext(pageContext);
		tag.setParent(parent);
		return tag;
	}

	protected static int start(Tag tag) throws Exception {
		return tag.doStartTag();
	}

	/**
	 * doFinally runs after doEndTag for tags that implement TryCatchFinally, matching the
	 * container's order.
	 */
	protected static void end(Tag tag) throws Exception {
		tag.doEndTag();
		if (tag instanceof TryCatchFinally) {
			((TryCatchFinally) tag).doFinally();
		}
	}

	/** Sets the tag's attributes from name/value pairs through its bean setters, as a JSP page does. */
	protected static <T extends Tag> T with(T tag, Object... attributes) {
		// Values go through bean property conversion, so "true" fills a boolean property and 5
		// fills an int. Null values are passed as they are. An odd number of arguments throws
		// ArrayIndexOutOfBoundsException on the last name.
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(tag);
		for (int i = 0; i < attributes.length; i += 2) {
			wrapper.setPropertyValue((String) attributes[i], attributes[i + 1]);
		}
		return tag;
	}

	/** Runs a tag without body inside the parent. */
	protected void run(Tag tag, Tag parent) throws Exception {
		// The return value of doStartTag is ignored and no body is evaluated.
		start(init(tag, parent));
		end(tag);
	}

	/** Opens a voila form on the "order" bean posting to /orders/. */
	protected FormTag openForm() throws Exception {
		// The form has no parent. It is left open for the caller to add tags and then end.
		FormTag form = init(new FormTag(), null);
		form.setModelAttribute("order");
		form.setAction("/orders/");
		start(form);
		return form;
	}

	protected static void assertContains(String html, String... parts) {
		for (String part : parts) {
			// The failure message includes the whole output, so a mismatch shows what was actually
			// rendered.
			Assert.assertTrue("missing " + part + " in " + html, html.contains(part));
		}
	}

	protected String html() throws Exception {
		// Flushing moves anything still buffered in the page writer into the response before it is
		// read.
		pageContext.getOut().flush();
		return response.getContentAsString();
	}

	/** Form bean of the tests. */
	public static class Order extends JfFormBean {
		private static final long serialVersionUID = 1L;
		public String getName() { return "Acme"; }
		public BigDecimal getAmount() { return new BigDecimal("1234.5"); }
		public Date getDue() { return null; }
		public String getSecret() { return "s3cret"; }
		public boolean isUrgent() { return true; }
		public String getKind() { return "B"; }
		public String getNotes() { return "Call first"; }
	}
}
