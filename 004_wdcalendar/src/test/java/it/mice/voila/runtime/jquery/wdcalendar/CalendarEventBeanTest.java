/*
 * Checks that CalendarEventBean writes its start and end dates as month/day/year with 24-hour
 * time, and that it builds the title from the event number.
 */
package it.mice.voila.runtime.jquery.wdcalendar;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;

import org.junit.Test;

public class CalendarEventBeanTest {

	@Test
	public void datesAreWrittenAsWdCalendarReadsThemAndTitleNamesTheEvent() {
		// GregorianCalendar months are zero-based, so 2 is March and 11 is December, which is why
		// the expected strings begin with 03 and 12.
		CalendarEventBean event = new CalendarEventBean(7, new GregorianCalendar(2015, 2, 7, 9, 30).getTime(),
				new GregorianCalendar(2015, 11, 31, 18, 5, 9).getTime(), false, true, false,
				CalendarEventBean.THEME_STYLE_RED, true, "Sala A", "Rossi");
		assertEquals("03/07/2015 09:30:00", event.getStartDate());
		assertEquals("12/31/2015 18:05:09", event.getEndDate());
		assertEquals("Event no. 7", event.getTitle());
	}
}
