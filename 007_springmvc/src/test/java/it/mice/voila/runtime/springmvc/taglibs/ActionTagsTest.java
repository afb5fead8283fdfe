/*
 * Checks the HTML written by the button, submit and popup tags. Each tag is rendered inside a form
 * opened on the shared order bean, and substrings of the flushed response are compared. The user
 * holds ROLE_USER, so the button.submit.save actions are expected to come out disabled or be left
 * out, depending on ifNotAuthorized. Each test ends the form before reading html(), so closing
 * markup such as "</form>" is part of what is matched.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.springframework.web.util.HtmlUtils;

/**
 * Buttons, submits and popups; /orders/save needs a role the user lacks.
 */
public class ActionTagsTest extends TagTestSupport {

	/**
	 * Sets the attributes that every action test shares. The label key {label.save} resolves to
	 * "Save" in the test message source. The tag is returned so that the call can be nested inside
	 * run(...).
	 */
	private static <T extends Tag> T action(T tag, String path, String ifNotAuthorized) {
		return with(tag, "path", path, "value", "{label.save}", "ifNotAuthorized", ifNotAuthorized);
	}

	/** Renders a list action, a save action the user may not run set to disable, and one set to hide. */
	private String renderActions(Class<? extends Tag> kind) throws Exception {
		FormTag form = openForm();
		// kind.newInstance() needs a public no-argument constructor on each tag class passed in.
		run(action(kind.newInstance(), "button.submit.list", "hide"), form);
		run(action(kind.newInstance(), "button.submit.save", "disable"), form);
		run(action(kind.newInstance(), "button.submit.save", "hide"), form);
		end(form);
		String html = html();
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
		// occurrences. Exactly one save name means the "disable" copy was written and the "hide"
		// copy was not.
		assertEquals(1, html.split("name=\"button.submit.save\"", -1).length - 1);
		return html;
	}

	@Test
	public void buttonIsShownDisabledOrHiddenAsTheMenuManagerAllows() throws Exception {
		// The save button carries disabled="disabled" and is followed directly by </form>, so the
		// hidden copy wrote nothing after it.
		assertContains(renderActions(ButtonTag.class),
				"<button id=\"button.submit.list\" name=\"button.submit.list\" class=\"button buttonSubmit \" type=\"submit\" value=\"Save\"></button>",
				"<button id=\"button.submit.save\" name=\"button.submit.save\" class=\"button buttonSubmit \" type=\"submit\" value=\"Save\" disabled=\"disabled\"></button></form>");
	}

	@Test
	public void submitIsShownDisabledOrHiddenAsTheMenuManagerAllows() throws Exception {
		// The standard theme wraps each submit in an li and adds a Spring.ValidateAllDecoration
		// script for the list submit. In this theme disabled is written before type.
		standardTheme();
		assertContains(renderActions(SubmitTag.class),
				"<li class=\"submit\"><input id=\"button.submit.list\" name=\"button.submit.list\" class=\"button buttonSubmit \" type=\"submit\" value=\"Save\"/></li>",
				"<li class=\"submit\"><input id=\"button.submit.save\" name=\"button.submit.save\" class=\"button buttonSubmit \" disabled=\"disabled\" type=\"submit\" value=\"Save\"/></li></form>",
				"Spring.addDecoration(new Spring.ValidateAllDecoration({elementId : 'button.submit.list',event: 'onclick'}));");
	}

	@Test
	public void bootstrapSubmitWritesItsIdOnce() throws Exception {
		FormTag form = openForm();
		run(with(action(new SubmitTag(), "button.submit.list", "hide"), "id", "s1"), form);
		end(form);
		// Without a limit, split drops only trailing empty pieces. "id=\"s1\"" is followed by more
		// markup, so two pieces means exactly one occurrence. html() is passed as the failure
		// message so the whole output is shown.
		assertEquals(html(), 2, html().split("id=\"s1\"").length);
	}

	@Test
	public void popupPassesItsParamsAndFillsItsReturnValuesAsButtonOrLink() throws Exception {
		FormTag form = openForm();
		// Renders one popup as a button ("submit") and one as a link ("a"). Each popup maps
		// request parameter code to property kind and fills property name from the returned name.
		for (String type : new String[] {"submit", "a"}) {
			PopupTag popup = init(with(new PopupTag(), "url", "customers/popup", "value", "{label.save}", "popupType", type), form);
			// The popup is started before its children run, because they take the open popup as
			// parent. Ending it writes the output.
			start(popup);
			run(with(new PopupParamTag(), "paramName", "code", "property", "kind"), popup);
			run(with(new PopupReturnTag(), "paramName", "name", "property", "name"), popup);
			end(popup);
		}
		end(form);
		String html = html();
		// The button and the link share this query string. The button puts it in its name after
		// "button.submit.popupOn?", and the link puts it in its href after "?jfmn=popupOn&amp;".
		String href = "popup.title=&amp;popup.url=/customers/popup&amp;popup.i.parm=code&amp;popup.i.parm.code=kind"
				+ "&amp;popupNoClearFilterParameters=&amp;popup.o.parm=name&amp;popup.o.parm.name=name";
		// In the button's script the quotes come out as &#39;, while the link's onclick keeps
		// plain quotes.
		assertContains(html, "<button type=\"submit\" name=\"button.submit.popupOn?" + href + "\" value=\"Save\" class=\"btn btn-primary btn-popup\"",
				"parameter: &#39;code=&#39;+ getFieldValue(&#39;kind&#39;, true)  + &#39;&amp;popupReturnParameters=name&#39;",
				"setFieldValue(&#39;name&#39;, chooseStruct.name);",
				"<a  href=\"?jfmn=popupOn&amp;" + href + "\"  onclick=\"",
				"url: '/customers/popup?popup.jscript=true',parameter: 'code='+ getFieldValue('kind', true)",
				"setFieldValue('name', chooseStruct.name);", "return false;\">Save</a></form>");
		// Checks that no attribute was rendered with the literal text null.
		assertFalse(html.contains("type=\"null\""));
	}

	@Test
	public void popupWithoutParamsPassesAStringParameter() throws Exception {
		PopupTag popup = init(with(new PopupTag(), "url", "customers/popup", "popupType", "a"), openForm());
		start(popup);
		// The return tag sets only property. The expected script passes name as the return
		// parameter and starts the parameter expression with the empty literal ''.
		run(with(new PopupReturnTag(), "property", "name"), popup);
		end(popup);
		assertContains(html(), "parameter: '' + '&amp;popupReturnParameters=name'");
	}

	@Test
	public void popupScriptGetsPlainAmpersandsWithOrWithoutHtmlEscape() throws Exception {
		FormTag form = openForm();
		// The same popup is rendered once with htmlEscape true and once with false. popupType is
		// left unset.
		for (String escape : new String[] {"true", "false"}) {
			PopupTag popup = with(init(new PopupTag(), form), "url", "customers/popup?x=1", "htmlEscape", escape);
			start(popup);
			// Only property is given, and the expected script uses it as the parameter name too,
			// as in 'kind='.
			run(with(new PopupParamTag(), "property", "kind"), popup);
			run(with(new PopupParamTag(), "property", "notes"), popup);
			run(with(new PopupReturnTag(), "property", "name"), popup);
			end(popup);
		}
		// The output is unescaped before counting. Each fragment must then appear exactly twice,
		// once per escape mode, with plain & joining "x=1&popup.jscript=true" and the parameters.
		String html = HtmlUtils.htmlUnescape(html());
		for (String js : new String[] {"?x=1&popup.jscript=true',parameter: 'kind='+ getFieldValue('kind', true) + '&' +'notes='",
				"true)  + '&popupReturnParameters=name' + '&popupNoClearFilterParameters='"}) {
			assertEquals(html, 2, StringUtils.countMatches(html, js));
		}
	}

	@Test
	public void linksOutsideAFormEscapeTheRequestPathInTheirHref() throws Exception {
		request.setRequestURI("/app/r&d/edit");
		// The parent is null, so both tags render outside any form, one as a link-type button and
		// one as a submit rendered as a link.
		run(with(new ButtonTag(), "path", "list", "type", "link", "value", "List"), null);
		run(with(new SubmitTag(), "path", "list", "renderAsLink", "true", "value", "List"), null);
		// The last segment of "/app/r&d/edit" is replaced by the path "list", and the & becomes
		// &amp;. The count of 2 is one link per tag.
		assertEquals(html(), 2, StringUtils.countMatches(html(), "<a href=\"/app/r&amp;d/list\" class=\"button buttonLink "));
	}
}
