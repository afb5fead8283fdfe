/*
 * Renders field tags inside a form on the shared order bean and checks the markup and scripts each
 * one writes. Expected values follow from the fixed Order getters, for example name "Acme" and
 * amount 1234.5. A page status is set on the bean before the form opens. Field errors are supplied
 * as a BindingResult stored in the request under the model key prefix plus "order", also before
 * the form opens.
 */
package it.mice.voila.runtime.springmvc.taglibs;

import static org.junit.Assert.assertFalse;

import it.mice.voila.runtime.springmvc.bean.PageStatus;

import java.util.Arrays;

import javax.servlet.jsp.JspException;

import org.junit.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;

/**
 * Form field tags rendered inside a voila form.
 */
public class FormFieldTagsTest extends TagTestSupport {

	/**
	 * Builds an unstarted InputTag for one bean property with the given fieldType.
	 */
	private static InputTag input(String path, String fieldType) {
		return with(new InputTag(), "path", path, "fieldType", fieldType);
	}

	private static InputTag amount() {
		// Five integer digits and two decimal digits give the limits -99999.99 and 99999.99 that
		// the scripts are expected to carry.
		return with(input("amount", "value"), "integerDigit", 5, "decimalDigit", 2);
	}

	@Test
	public void standardFormWritesTheScriptsOfItsInputsByFieldType() throws Exception {
		// The theme is chosen before the form opens, so every tag here renders in the dojo style.
		// The per-fieldType widget scripts are written after </form>.
		standardTheme();
		FormTag form = openForm();
		for (InputTag input : new InputTag[] {input("name", "text"), amount(), input("due", "date"), input("secret", "password")}) {
			run(input, form);
		}
		end(form);
		String html = html();
		assertContains(html, "<form id=\"order\" action=\"/orders/\" method=\"post\">",
				"<input id=\"name\" name=\"name\" class=\" text\" type=\"text\" value=\"Acme\"/>",
				"class=\" value\" type=\"text\" value=\"1234.5\" size=\"9\" maxlength=\"9\"/>",
				"class=\" date\" type=\"text\" value=\"\" size=\"10\" maxlength=\"10\"/>",
				"<input id=\"secret\" name=\"secret\" class=\" password\" type=\"password\" value=\"\"/></form><script",
				"{elementId : 'name',widgetType : 'dijit.form.ValidationTextBox',widgetAttrs : {required : false}}",
				"'dijit.form.NumberTextBox',widgetAttrs : {required : false,value : 1234.5,constraints : {min : -99999.99,max : 99999.99,pattern : '#,##0.##'}}",
				"'dijit.form.DateTextBox',widgetAttrs : {required : false,datePattern : 'dd/MM/yyyy'}");
		// getSecret returns "s3cret". The password input must show value "" and the raw value must
		// appear nowhere in the output.
		assertFalse(html.contains("s3cret"));
	}

	@Test
	public void readStatusProtectsEveryField() throws Exception {
		// READ status makes text fields protected, with tabindex -1 and readonly. Checkbox and
		// radio are also disabled, and the select is only disabled. The hidden input is unchanged.
		// In the bootstrap theme the form gets the form-horizontal class.
		pageStatus(PageStatus.READ_PAGE_STATUS);
		FormTag form = openForm();
		run(amount(), form);
		run(with(new HiddenInputTag(), "path", "kind", "value", "C"), form);
		run(with(new CheckBoxTag(), "path", "urgent"), form);
		run(with(new RadioButtonTag(), "path", "kind", "value", "B"), form);
		run(with(new SelectTag(), "path", "kind", "items", Arrays.asList("A", "B")), form);
		run(with(new TextareaTag(), "path", "notes"), form);
		end(form);
		assertContains(html(), "<form id=\"order\" class=\"form-horizontal \"",
				"class=\" protected value\" tabindex=\"-1\" readonly=\"readonly\" type=\"text\" value=\"1234.5\" size=\"10\" maxlength=\"10\"/>",
				"<input id=\"kind\" name=\"kind\" type=\"hidden\" value=\"C\"/>",
				"name=\"urgent\" class=\" protected\" tabindex=\"-1\" disabled=\"disabled\" readonly=\"readonly\" type=\"checkbox\" value=\"true\" checked=\"checked\"/>",
				"name=\"kind\" class=\" protected\" tabindex=\"-1\" disabled=\"disabled\" readonly=\"readonly\" type=\"radio\" value=\"B\" checked=\"checked\"/>",
				"<select id=\"kind\" name=\"kind\" disabled=\"disabled\"><option value=\"A\">A</option><option value=\"B\" selected=\"selected\">B</option></select>",
				"<textarea id=\"notes\" name=\"notes\" class=\" protected\" tabindex=\"-1\" readonly=\"readonly\">Call first</textarea></form>",
				"$n(\"amount\").autoNumeric('init', {vMin: '-99999.99', vMax: '99999.99', });");
	}

	@Test(expected = JspException.class)
	public void valueFieldWithoutIntegerDigitsIsRefused() throws Exception {
		// A value field needs integerDigit, so the JspException from the tag propagates out of run
		// and satisfies the expected exception.
		run(input("amount", "value"), openForm());
	}

	@Test
	public void labelShowsTheFieldErrorAndHelpItsMessage() throws Exception {
		BindingResult errors = new BeanPropertyBindingResult(order, "order");
		// The default message "Name is required" is the text expected inside the error span.
		errors.rejectValue("name", "required", "Name is required");
		request.setAttribute(BindingResult.MODEL_KEY_PREFIX + "order", errors);
		FormTag form = openForm();
		// In "side" mode the error span is written inside the label. The HelpTag's titleKey
		// resolves to "Save" and adds a dijit.Tooltip script.
		run(with(new LabelTag(), "path", "name", "renderFieldError", "side"), form);
		run(with(new HelpTag(), "titleKey", "label.save"), form);
		end(form);
		assertContains(html(), "<label for=\"name\" id=\"label.name\"><span id=\"name.errors\" class=\"fieldError\">Name is required</span></label>",
				"<span id=\"label.save\" class=\"help fa fa-question-circle\" title=\"Save\"></span>",
				"new dijit.Tooltip({connectId: [\"label.save\"], label: \"Save\"});");
	}

	@Test
	public void labelInErrorWithoutCssClassHasTheErrorClassOnly() throws Exception {
		BindingResult errors = new BeanPropertyBindingResult(order, "order");
		// No default message is given here; only the class attribute is checked.
		errors.rejectValue("name", "required");
		request.setAttribute(BindingResult.MODEL_KEY_PREFIX + "order", errors);
		FormTag form = openForm();
		// With cssErrorClass and no cssClass, the label's class is exactly "err".
		run(with(new LabelTag(), "path", "name", "cssErrorClass", "err"), form);
		end(form);
		assertContains(html(), "<label for=\"name\" id=\"label.name\" class=\"err\">");
	}

	@Test
	public void labelTooltipInTitleModeShowsTheFieldError() throws Exception {
		BindingResult errors = new BeanPropertyBindingResult(order, "order");
		errors.rejectValue("name", "required", "Name is required");
		request.setAttribute(BindingResult.MODEL_KEY_PREFIX + "order", errors);
		// In "title" mode the error text goes to a makeTooltip script bound to the label id
		// "label.name".
		run(with(new LabelTag(), "path", "name", "renderFieldError", "title", "title", "Name"), openForm());
		assertContains(html(), "makeTooltip(\"label.name\", \"Name is required\");");
	}

	@Test
	public void bootstrapPercentageWithoutLimitsLeavesThemToTheMask() throws Exception {
		FormTag form = openForm();
		// No digit limits are set. Unlike the value fieldType, a percentage field is accepted and
		// its autoNumeric options object stays empty.
		run(input("amount", "percentage"), form);
		end(form);
		assertContains(html(), "$n(\"amount\").autoNumeric('init', {});");
	}
}
