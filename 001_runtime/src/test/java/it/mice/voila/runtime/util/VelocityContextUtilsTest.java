/*
 * Tests VelocityContextUtils in three areas. The first is the date and time predicates on
 * "yyyy/MM/dd" text, and the second is list inclusion with default answers. The third is the tools
 * map used to seed a VelocityContext.
 */
package it.mice.voila.runtime.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.MathTool;
import org.junit.Test;

public class VelocityContextUtilsTest {
	private final VelocityContextUtils utils = VelocityContextUtils.getInstance();

	@Test
	public void datePredicatesIncludeTheirLimits() {
		// Both limits count as inside the range, and isTimeAfter on equal times is false. 9 March
		// 2015 is a Monday, which is day 1 here, and falls in month 3.
		assertTrue(utils.isDateBetween("2015/03/07", "2015/03/01", "2015/03/07"));
		assertFalse(utils.isDateBetween("2015/03/08", "2015/03/01", "2015/03/07"));
		assertTrue(utils.isDateTimeBefore("2015/03/07 10:00:00", "2015/03/07 10:00:01"));
		assertFalse(utils.isTimeAfter("10:00:00", "10:00:00"));
		assertTrue(utils.isDayOfWeek("2015/03/09", 1));
		assertTrue(utils.isMonthOfYear("2015/03/09", 3));
		// The limits are wide enough for the current date to fall between them.
		assertTrue(utils.isCurrentDateBetween("2000/01/01", "2999/12/31"));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Test
	public void listPredicateUsesDefaultsForEmptyListAndNullValue() {
		assertTrue(utils.isIncludedInList((Comparable) 2, (java.util.Collection) Arrays.asList(1, 2), false, false));
		assertFalse(utils.isIncludedInList((Comparable) 3, (java.util.Collection) Arrays.asList(1, 2), true, true));
		assertTrue(utils.isIncludedInList((Comparable) 3, Collections.EMPTY_LIST, true, false));
		assertTrue(utils.isIncludedInList(null, (java.util.Collection) Arrays.asList(1), false, true));
	}

	@Test
	public void contextBuiltFromToolsMapLeavesItUnchanged() {
		// Putting "user" into a context wrapped around the map must not add it to the tools map.
		// The map holds 5 entries, with a MathTool under "math".
		Map<String, Object> tools = VelocityContextUtils.getVelocityContextToolsMap();
		VelocityContext context = new VelocityContext(tools);
		context.put("user", "rossi");
		assertTrue(context.get("math") instanceof MathTool);
		assertFalse(VelocityContextUtils.getVelocityContextToolsMap().containsKey("user"));
		assertEquals(5, VelocityContextUtils.getVelocityContextToolsMap().size());
	}
}
