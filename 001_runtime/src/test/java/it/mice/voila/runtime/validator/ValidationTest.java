/*
 * Tests the validation support. ValidatorFactoryBean reports Bean Validation violations into a
 * Spring binding result. BindingErrorProcessor builds the label codes for a missing field, and
 * ValidatorUtils turns a Validated annotation into a group set.
 */
package it.mice.voila.runtime.validator;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.validation.groups.Default;

import org.junit.Test;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.validation.DirectFieldBindingResult;
import org.springframework.validation.annotation.Validated;

public class ValidationTest {

	/**
	 * name starts null and code starts as "abc", longer than the limit of 2, so a fresh Bean has
	 * exactly two violations.
	 */
	public static class Bean {
		@NotNull
		String name;
		@Size(max = 2)
		String code = "abc";
	}

	/**
	 * OnSave is a group marker. The two interfaces that follow only carry Validated annotations
	 * for the group-set test, one naming OnSave and one naming no group.
	 */
	interface OnSave {
	}

	@Validated(OnSave.class)
	interface Saved {
	}

	@Validated
	interface Plain {
	}

	@Test
	public void validatorReportsConstraintViolationsOnTheFields() {
		Bean bean = new Bean();
		DirectFieldBindingResult errors = new DirectFieldBindingResult(bean, "bean");
		// Violations are bound by field name, and the NotNull code and the rejected value are read
		// back from the result. The second pass needs a new result, since the first keeps its
		// errors.
		new ValidatorFactoryBean().validate(bean, errors);
		assertEquals(2, errors.getFieldErrorCount());
		assertEquals("NotNull", errors.getFieldError("name").getCode());
		assertEquals("abc", errors.getFieldError("code").getRejectedValue());
		bean.name = "x";
		bean.code = "ab";
		errors = new DirectFieldBindingResult(bean, "bean");
		new ValidatorFactoryBean().validate(bean, errors);
		assertFalse(errors.hasErrors());
	}

	@Test
	public void bindErrorsNameTheLabelCodesOfTheField() {
		DirectFieldBindingResult errors = new DirectFieldBindingResult(new Bean(), "bean");
		// The codes go from most to least specific: object name plus path, the path, the path
		// without the FilterFrom suffix, then the last segment alone. The default message is the
		// raw path.
		new BindingErrorProcessor().processMissingFieldError("persona.cognomeFilterFrom", errors);
		MessageSourceResolvable label = (MessageSourceResolvable) errors.getFieldError().getArguments()[0];
		assertEquals(Arrays.asList("label.bean.persona.cognomeFilterFrom", "label.persona.cognomeFilterFrom",
				"label.persona.cognome", "label.cognome"), Arrays.asList(label.getCodes()));
		assertEquals("persona.cognomeFilterFrom", label.getDefaultMessage());
	}

	@Test
	public void groupSetNamesTheAnnotationGroupsOrDefaultWithTheImplicitGroup() {
		// With groups named, only those are used. With none named, the set is Default plus the
		// validated class as its implicit group.
		assertEquals(new HashSet<Class<?>>(Arrays.asList(OnSave.class)), ValidatorUtils.buildGroupSet(Saved.class.getAnnotation(Validated.class), Bean.class));
		assertEquals(new HashSet<Class<?>>(Arrays.asList(Default.class, Bean.class)), ValidatorUtils.buildGroupSet(Plain.class.getAnnotation(Validated.class), Bean.class));
	}
}
