/*
 * Tests the conversion helpers. DateTimeUtils handles the Italian, standard and American date
 * patterns, and FormatterUtil handles attribute text in Italian style. NumberUtil spells numbers
 * in Italian words. The dates are built with GregorianCalendar in the default time zone, so round
 * trips compare the same local midnight.
 */
package it.mice.voila.runtime.util;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class FormatTest {
	/**
	 * GregorianCalendar months are zero-based, so 2 is March: 7 March 2015 at midnight.
	 */
	private final Date day = new GregorianCalendar(2015, 2, 7).getTime();

	@Test
	public void italianDatesBothWays() {
		assertEquals("07/03/2015", DateTimeUtils.formatItalianDate(day));
		assertEquals(day, DateTimeUtils.parseItalianDate("07/03/2015"));
		assertEquals("07/03/2015", FormatterUtil.formatAttributeToString(day));
		// The timestamp is compared by millisecond value, and empty text gives null.
		assertEquals(day.getTime(), FormatterUtil.formatAttributeToTimestamp("07/03/2015").getTime());
		assertNull(FormatterUtil.formatAttributeToTimestamp(""));
	}

	@Test(expected = RuntimeException.class)
	public void unparsableItalianDateIsRefused() {
		// Year-first text does not match the day/month/year pattern, so parsing fails with a
		// runtime exception.
		DateTimeUtils.parseItalianDate("2015-03-07");
	}

	@Test
	public void standardDatesReadWithOrWithoutMilliseconds() {
		// Formatting adds ".0" for the fraction of a second, while parsing accepts the text
		// without it.
		assertEquals("2015-03-07 00:00:00.0", DateTimeUtils.formatStandardDate(day));
		assertEquals(day, DateTimeUtils.parseStandardDate("2015-03-07 00:00:00"));
		// The American pattern is month first, so "03/07/2015" is 7 March, formatted back with a
		// zero time.
		assertEquals("03/07/2015 00:00:00", DateTimeUtils.formatAmericanDate(DateTimeUtils.parseAmericanDate("03/07/2015")));
	}

	@Test
	public void italianNumbersBothWays() {
		// The comma is the decimal separator and the dot the thousands separator. Output drops
		// trailing zeros and grouping: 1234.50 prints as "1234,5".
		assertEquals("1234,5", FormatterUtil.formatAttributeToString(new BigDecimal("1234.50")));
		assertEquals(new BigDecimal("1234.5"), FormatterUtil.formatAttributeToBigDecimal("1.234,5"));
		assertEquals(Integer.valueOf(1234), FormatterUtil.formatAttributeToInteger("1.234"));
		assertEquals(Double.valueOf(0.5), FormatterUtil.formatAttributeToDouble("0,5"));
	}

	@Test
	public void unparsableNumbersGiveNull() {
		// Text that is not wholly a number of the target type gives null: letters, a decimal in a
		// long field, or blank input.
		assertNull(FormatterUtil.formatAttributeToInteger("12a"));
		assertNull(FormatterUtil.formatAttributeToLong("1,5"));
		assertNull(FormatterUtil.formatAttributeToBigDecimal(" "));
	}

	@Test
	public void numbersInItalianWords() {
		NumberUtil n = new NumberUtil();
		// Words are joined without spaces. One thousand and one million take their own forms,
		// "mille" and "unmilione", unlike "duemila" and "duemilioni".
		assertEquals("ventuno", n.numberToLetter(21));
		assertEquals("centoventitre", n.numberToLetter("123"));
		assertEquals("milleuno", n.numberToLetter(1001));
		assertEquals("duemiladiciotto", n.numberToLetter(2018));
		assertEquals("centoventitremilaquattrocentocinquantasei", n.numberToLetter(123456));
		assertEquals("unmilione", n.numberToLetter(1000000));
		assertEquals("duemilionitrecento", n.numberToLetter(2000300));
	}

	/**
	 * Zero has no word form here and raises a runtime exception.
	 */
	@Test(expected = RuntimeException.class)
	public void zeroHasNoWords() {
		new NumberUtil().numberToLetter(0);
	}
}
