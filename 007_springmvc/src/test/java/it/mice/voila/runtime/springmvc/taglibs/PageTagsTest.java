package it.mice.voila.runtime.springmvc.taglibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import it.mice.voila.runtime.springmvc.bean.PageStatus;
import it.mice.voila.runtime.springmvc.bean.TabInfoBean;
import it.mice.voila.runtime.util.UserMessages;

import java.util.Arrays;

import javax.servlet.jsp.tagext.Tag;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.springframework.mock.web.MockBodyContent;
import org.w3c.dom.Document;

/**
 * Page layout tags: frames, tabs, messages, page status regions, menus and authorization.
 */
public class PageTagsTest extends TagTestSupport {

	@Test
	public void internalFrameInBothThemes() throws Exception {
		// The first pass uses bootstrap and the second uses the standard theme. The frame ids f0
		// and f1 let the assertions tell the passes apart.
		for (int i = 0; i < 2; i++) {
			if (i == 1) {
				standardTheme();
			}
			FormTag form = openForm();
			InternalFrameTag frame = init(with(new InternalFrameTag(), "frameId", "f" + i, "legendLabel", "{label.save}", "useFieldset", false,
					"cssClass", "myBox", "cmdAction1", "doIt()", "cmdLabel1", "{label.save}", "collapsable", true), form);
			start(frame);
			// The body is supplied directly after start. Ending the frame writes "BODY" into its
			// body div, and the frame ends before the form so its markup comes before </form>.
			frame.setBodyContent(new MockBodyContent("BODY", response));
			end(frame);
			end(form);
		}
		// Bootstrap writes a box with a header, tools and a collapse button for collapsable. The
		// standard theme writes a fieldset-style div with a legend that calls switchFrameLayout.
		assertContains(html(), "<div id=\"IFf0\" class=\"myBox\"><div class=\"box-header\"><h3 class=\"box-title\">Save</h3><div class=\"box-tools pull-right\"><a href=\"doIt()\" title=\"\">Save</a>",
				"data-widget=\"collapse\" id=\"f0_collapse\"><i class=\"fa fa-minus\"></i></button></div></div><div id=\"IFBf0\" class=\"box-body\">BODY</div></div></form>",
				"<div id=\"IFf1\" class=\"fieldset myBox\"><h3 class=\"legend\" onclick=\"switchFrameLayout('f1', true)\">Save</h3><div class=\"fieldsetBanner\">|&nbsp;<a href=\"doIt()\" title=\"\">Save</a>",
				"<div id=\"IFBf1\" class=\"layerFrameBody\">BODY</div></div></form>");
	}

	@Test
	public void nestedFrameCommandShowsInTheBannerInBothThemes() throws Exception {
		for (int i = 0; i < 2; i++) {
			if (i == 1) {
				standardTheme();
			}
			// The frame has no parent. The FrameCommandTag, run with the frame as parent, adds a
			// second command after cmdAction1, separated by &nbsp;|&nbsp; in both themes.
			InternalFrameTag frame = init(with(new InternalFrameTag(), "frameId", "f" + i, "legendLabel", "L", "cmdAction1", "/x", "cmdLabel1", "X"), null);
			start(frame);
			run(with(new FrameCommandTag(), "action", "/y", "label", "Y"), frame);
			end(frame);
		}
		assertContains(html(), "<div class=\"box-tools pull-right\"><a href=\"/x\" title=\"\">X</a>&nbsp;|&nbsp;<a href=\"/y\"",
				"<div class=\"fieldsetBanner\">|&nbsp;<a href=\"/x\" title=\"\">X</a>&nbsp;|&nbsp;<a href=\"/y\"");
	}

	@Test
	public void tabsSkipTheTabTheUserMayNotOpen() throws Exception {
		for (int i = 0; i < 2; i++) {
			if (i == 1) {
				standardTheme();
			}
			// The final assertion expects the Lines tab to be left out. Tab ids are numbered over
			// the tabs written, so the current tab Notes gets tab_1. The Head label {label.save}
			// resolves to "Save", and Notes has a null title, so it gets no title attribute.
			TabsTag tabs = with(new TabsTag(), "currentTab", "Notes", "tabs", Arrays.asList(new TabInfoBean("Head", "{label.save}", "Head title"),
					new TabInfoBean("Lines", "Lines", "Lines"), new TabInfoBean("Notes", "Notes", null)));
			run(tabs, null);
		}
		String html = html();
		// Bootstrap gives the current tab an "active" li with href "#". The standard theme marks
		// it tab-active with the on.gif image. The other tab links to the request URI with
		// tabIndex and jumpTo.
		assertContains(html, "<ul id=\"tabPane\" class=\"nav nav-tabs \"><li><a id=\"tab_0\" title=\"Head title\" href=\"/app/order/edit?tabIndex=0&jumpTo=tab_0\" onclick=\"return handleSwapTab(this)\">Save</a></li>",
				"<li role=\"presentation\" class=\"active\"><a id=\"tab_1\" href=\"#\">Notes</a></li></ul>",
				"<div id=\"tabPaneDiv\"><ul id=\"tabPane\" class=\"tabs\"><li><a id=\"tab_0\"",
				"<li class=\"tab-active\"><img src=\"/resources/images/on.gif\" class=\"noBorder\" id=\"tab_image1\"/><span id=\"tab_1\" class=\"tab-active\">Notes</span></li></ul></div>");
		assertFalse(html.contains("Lines"));
	}

	@Test
	public void tabsLinkAfterAQueryAndDojoTooltipOfTheImage() throws Exception {
		standardTheme();
		// "{currentUrl}&oid=5" becomes "/app/order/edit?&oid=5". The tab parameters then get the
		// tabId suffix: tabIndexT=0, tab_T0 and tab_imageT0. In dojo type the Head title becomes a
		// tooltip on the image.
		run(with(new TabsTag(), "currentTab", "Notes", "type", "dojo", "tabId", "T", "urlTemplate", "{currentUrl}&oid=5",
				"tabs", Arrays.asList(new TabInfoBean("Head", "Head", "Head title"), new TabInfoBean("Notes", "Notes", null))), null);
		assertContains(html(), "href=\"/app/order/edit?&oid=5&tabIndexT=0&jumpTo=tab_T0\"", "id=\"tab_imageT0\"/>",
				"new dijit.Tooltip({connectId: [\"tab_imageT0\"], label: \"Head title\"});document.getElementById(\"tab_imageT0\")");
	}

	@Test
	public void tabLinkEscapesTheRequestPath() throws Exception {
		request.setRequestURI("/app/r&d/edit");
		// The & in the request path must come out as &amp; in the tab href, while the & before
		// jumpTo stays raw.
		run(with(new TabsTag(), "currentTab", "Notes", "tabs", Arrays.asList(new TabInfoBean("Head", "Head", null), new TabInfoBean("Notes", "Notes", null))), null);
		assertContains(html(), "href=\"/app/r&amp;d/edit?tabIndex=0&jumpTo=tab_0\"");
	}

	@Test
	public void descriptorRequiresWhatTheTagsCannotDoWithout() throws Exception {
		// Reads the descriptor from the classpath and checks, per tag and attribute, the text of
		// its required element.
		Document tld = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getClass().getResourceAsStream("/META-INF/voila.tld"));
		XPath xpath = XPathFactory.newInstance().newXPath();
		// XPath string evaluation of an empty node-set yields "", so an expected "" accepts an
		// absent or empty required element.
		String[][] required = {{"popupParam", "property", "true"}, {"popupParam", "paramName", ""}, {"popupReturn", "property", "true"},
				{"popupReturn", "paramName", ""}, {"tabs", "currentTab", "true"}};
		for (String[] attribute : required) {
			assertEquals(attribute[0] + "." + attribute[1], attribute[2], xpath.evaluate(
					"//tag[name='" + attribute[0] + "']/attribute[name='" + attribute[1] + "']/required", tld));
		}
	}

	@Test
	public void messageAlertAsHtmlAndAsAlert() throws Exception {
		UserMessages messages = new UserMessages();
		// "msg.saved" resolves to "Order {0} saved", so argument A1 gives "Order A1 saved".
		// "msg.none" has no message and comes back as its code.
		messages.addInfoMessage("msg.saved", "A1");
		messages.addWarningMessage("msg.none");
		request.setAttribute("message", messages);
		for (String type : new String[] {"html", "alert"}) {
			run(with(new MessageAlertTag(), "type", type), null);
		}
		// The "html" type writes one paragraph per message inside a div with class "message
		// warning". The "alert" type joins the texts with \r\n into one alert call. The match is
		// exact.
		assertEquals("<div class='message warning'><p class='message info'><i class=\"fa fa-check\"></i>&nbsp;&nbsp;Order A1 saved</p>"
				+ "<p class='message warning'><i class=\"fa fa-warning\"></i>&nbsp;&nbsp;msg.none</p></div>"
				+ "var errorAlertMsg = \"Order A1 saved\\r\\nmsg.none\\r\\n\"; alert(errorAlertMsg);", html());
	}

	@Test
	public void pageStatusAppliesToItsRegionOnly() throws Exception {
		// The form is in EDIT status. Only the input inside the "read" region is protected; the
		// input after the region renders normally. The bean's status is EDIT again afterwards.
		pageStatus(PageStatus.EDIT_PAGE_STATUS);
		FormTag form = openForm();
		PageStatusTag region = init(with(new PageStatusTag(), "pageStatus", "read", "test", true), form);
		start(region);
		run(with(new InputTag(), "path", "name"), region);
		end(region);
		run(with(new InputTag(), "path", "notes"), form);
		end(form);
		assertContains(html(), "<input id=\"name\" name=\"name\" class=\" protected text\" tabindex=\"-1\" readonly=\"readonly\" type=\"text\" value=\"Acme\"/>",
				"<input id=\"notes\" name=\"notes\" class=\" text\" type=\"text\" value=\"Call first\"/></form>");
		assertEquals(PageStatus.EDIT_PAGE_STATUS, order.getPageStatus());
	}

	@Test
	public void pageStatusRestoresAnAbsentStatus() throws Exception {
		// The bean has no status. After the region ends, the status is null again rather than
		// read.
		PageStatusTag region = init(with(new PageStatusTag(), "pageStatus", "read", "test", true), openForm());
		start(region);
		end(region);
		assertNull(order.getPageStatus());
	}

	@Test
	public void nestedPageStatusRestoresTheFormStatus() throws Exception {
		pageStatus(PageStatus.EDIT_PAGE_STATUS);
		// Regions nest. Ending the inner "new" region and then the outer "read" region leaves the
		// form's original EDIT status.
		PageStatusTag outer = init(with(new PageStatusTag(), "pageStatus", "read", "test", true), openForm());
		start(outer);
		PageStatusTag inner = init(with(new PageStatusTag(), "pageStatus", "new", "test", true), outer);
		start(inner);
		end(inner);
		end(outer);
		assertEquals(PageStatus.EDIT_PAGE_STATUS, order.getPageStatus());
	}

	@Test
	public void pageStatusOutsideAFormIsTheDefault() throws Exception {
		// With no form started, the page status found has the name "".
		assertEquals("", TagUtils.getPageStatus(pageContext).getName());
	}

	@Test
	public void menuAndBreadcrumbOfTheSelectedItem() throws Exception {
		// jf.menuId "1.1" selects the first item under the first top-level item, so both levels
		// carry class "selected". The expected submenu holds only Order list and not /admin/users,
		// which needs ROLE_ADMIN.
		request.setParameter("jf.menuId", "1.1");
		for (String type : new String[] {"css_main", "breadCrumb"}) {
			run(with(new MenuTag(), "menuName", "main", "menuType", type), null);
		}
		// Orders has no link, so it points to /menuPage with its own id "1". Its text comes from
		// key menu.orders. Each link carries resetSession=true. The breadcrumb separates levels
		// with &nbsp;&gt;&nbsp; and marks only the leaf as selected.
		assertEquals("<ul id=\"css_main\"><li class=\"selected\"><a href=\"/menuPage?jf.menuId=1&amp;resetSession=true\">Orders</a>"
				+ "<ul><li class=\"selected\"><a href=\"/orders/list?jf.menuId=1.1&amp;resetSession=true\">Order list</a></li></ul></li></ul>"
				+ "<a href=\"/menuPage?jf.menuId=1&amp;resetSession=true\">Orders</a>&nbsp;&gt;&nbsp;"
				+ "<a href=\"/orders/list?jf.menuId=1.1&amp;resetSession=true\" class=\"selected\">Order list</a>&nbsp;&gt;&nbsp;", html());
	}

	@Test
	public void authorizationByLinkAndByRole() throws Exception {
		// Each case gives either a link checked against the URL rules or a role checked against
		// the user's ROLE_USER, with the other value null.
		String[][] cases = {{"/orders/list", null}, {"/admin/users", null}, {null, "ROLE_USER"}, {null, "ROLE_ADMIN"}};
		int[] expected = {Tag.EVAL_BODY_INCLUDE, Tag.SKIP_BODY, Tag.EVAL_BODY_INCLUDE, Tag.SKIP_BODY};
		for (int i = 0; i < cases.length; i++) {
			AuthorizationTag tag = init(with(new AuthorizationTag(), "link", cases[i][0], "hasRole", cases[i][1]), null);
			// The failure message joins both values, for example "/orders/listnull".
			assertEquals(cases[i][0] + cases[i][1], expected[i], start(tag));
			end(tag);
		}
	}

	@Test
	public void menuPageAndBootstrapBreadcrumbOfASelectedLeaf() throws Exception {
		request.setParameter("jf.menuId", "1.1");
		// The menuPage type writes the selected leaf's text as a heading followed by a menuLevel0
		// paragraph. bs_breadCrumb writes one li per level with no separators and no selected
		// class.
		run(with(new MenuTag(), "menuName", "main", "menuType", "menuPage"), null);
		run(with(new MenuTag(), "menuName", "main", "menuType", "bs_breadCrumb"), null);
		assertEquals("<h3>Order list</h3><p class=\"menuLevel0\"/>"
				+ "<li><a href=\"/menuPage?jf.menuId=1&amp;resetSession=true\">Orders</a></li>"
				+ "<li><a href=\"/orders/list?jf.menuId=1.1&amp;resetSession=true\">Order list</a></li>", html());
	}
}
