/*
 * Tests the state tracking of EntityGeneric through the Person test entity, along with
 * BeanComparator and the Font Awesome indicators. A Person built with a code and a name starts
 * loaded. Its setters go through setIfValueChanged, so the state moves to changed only when a
 * value really differs.
 */
package it.mice.voila.runtime.entity;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EntityTest {

	@Test
	public void changedValueMarksLoadedEntityChanged() {
		// Setting the amount to null when it is already null leaves the entity loaded. So does
		// setting the name to "rossi", which the upper-case flag turns into the stored "ROSSI".
		// "verdi" differs, so it marks the entity changed.
		Person p = new Person("A", "ROSSI");
		p.setAmount(null);
		p.setName("rossi");
		assertTrue(p.isLoadedEntity());
		assertEquals("ROSSI", p.getName());
		p.setName("verdi");
		assertTrue(p.isChangedEntity());
		assertEquals("VERDI", p.getName());
	}

	@Test
	public void equalNumbersAndNewEntitiesKeepTheirState() {
		Person p = new Person("A", null);
		// 1.0 and 1.00 differ in scale but not in value, so the entity stays loaded.
		p.setAmount(new BigDecimal("1.0"));
		p.setInternalEntityStateToLoaded();
		p.setAmount(new BigDecimal("1.00"));
		assertTrue(p.isLoadedEntity());
		// The no-argument constructor leaves the entity new. Setting the key keeps it new and
		// makes it count as new with a filled key.
		Person n = new Person();
		n.setCode("B");
		assertTrue(n.isNewEntity());
		assertTrue(n.isNewPkFilledEntity());
	}

	@Test
	public void imageNamesUseTheKeyWithoutFileSeparators() {
		// In the image name, the key "a/b:c" has its '/' and ':' turned into '_'. With no key, the
		// banner name is "#".
		assertEquals("Person_a_b_c_icon.image", new Person("a/b:c", null).getIconImageName());
		assertEquals("#", new Person().getBannerImageName());
	}

	@Test
	public void comparatorSortsOnSeveralPropertiesWithNullsAndDescendingMarker() {
		Person b = new Person("1", "B"), a2 = new Person("2", "A"), a4 = new Person("4", "A");
		Person n3 = new Person("3", null), n5 = new Person("5", null);
		List<Person> list = new ArrayList<Person>(Arrays.asList(b, a2, n3, a4, n5));
		// Sorts ascending on name with nulls first, then descending on code ('>'): n5 comes before
		// n3, and a4 before a2. The second sort puts names descending with nulls last, and codes
		// ascending with '<'.
		Collections.sort(list, new BeanComparator(new String[] {"name", "code>"}));
		assertEquals(Arrays.asList(n5, n3, a4, a2, b), list);
		Collections.sort(list, new BeanComparator(new String[] {"name>", "code<"}));
		assertEquals(Arrays.asList(b, a2, a4, n3, n5), list);
	}

	@Test(expected = RuntimeException.class)
	public void comparatorRejectsUnknownProperty() {
		// A property the bean lacks fails only at compare time, with a runtime exception.
		new BeanComparator("nothing").compare(new Person(), new Person());
	}

	@Test
	public void indicatorsPickIconAndColourByThresholds() {
		// With thresholds 1 and 5, a value of 1 gives the error ban icon, 5 the warning icon and
		// 5.1 the info check. The alert indicator at 2 gives a warning bell.
		assertIndicator("fa-ban error", new ThreeLevelSeverityIndicator(1d, 1d, 5d, "t"));
		assertIndicator("fa-warning warning", new ThreeLevelSeverityIndicator(5d, 1d, 5d, "t"));
		assertIndicator("fa-check info", new ThreeLevelSeverityIndicator(5.1, 1d, 5d, "t"));
		assertIndicator("fa-bell-o warning", new ThreeLevelAlertIndicator(2d, 1d, 5d, "t"));
	}

	/**
	 * Compares icon and colour as one string, then checks that the text is passed through.
	 */
	private void assertIndicator(String expected, AwesomeIndicatorBean indicator) {
		assertEquals(expected, indicator.getFontName() + " " + indicator.getFontColor());
		assertEquals("t", indicator.getText());
	}
}
