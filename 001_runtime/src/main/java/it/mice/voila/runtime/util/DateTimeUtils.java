/*
 * Converts between Date, Timestamp and text in several fixed patterns, and builds timestamps for
 * the current moment. The patterns are an ISO-like day, a slash date-time, day/month/year and
 * month/day/year. The static SimpleDateFormat fields serve only as pattern holders: every method
 * builds a fresh formatter from toPattern(). The shared instances are therefore never used to
 * parse or format, and calls share no mutable formatter state. Parse and format failures are
 * turned into unchecked RuntimeExceptions.
 */
package it.mice.voila.runtime.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {
	private static SimpleDateFormat italianDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private static SimpleDateFormat standardDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
	private static SimpleDateFormat standardDateTimeFormatNoMillisecond = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat americanDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	

	/**
	 * Formats the current moment as yyyy-MM-dd and parses it back, so the time of day is dropped
	 * and the result is midnight in the default time zone.
	 */
	public static Timestamp getCurrentDateAsTimestamp() {
		return getDateStringAsTimestamp(getCurrentDateAsString());
	}

	/**
	 * Makes the same round trip with the pattern that stops at seconds, so milliseconds come back
	 * as zero.
	 */
	public static Timestamp getCurrentDateTimeAsTimestamp() {
		return getDateTimeStringAsTimestamp(getCurrentDateTimeAsString());
	}

	public static Timestamp getDateStringAsTimestamp(String date) {
		Date theDate;
		try {
			// DateFormat.parse(String) need not consume the whole text, so characters after the
			// day are ignored; the ParseException is wrapped together with its cause.
			theDate = new SimpleDateFormat(dateFormat.toPattern()).parse(date);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		return getTimestampFromLong(theDate.getTime());
	}

	public static Timestamp getDateTimeStringAsTimestamp(String date) {
		Date theDate;
		try {
			theDate = new SimpleDateFormat(dateTimeFormat.toPattern()).parse(date);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		return getTimestampFromLong(theDate.getTime());
	}

	public static Timestamp getTimestampFromLong(long time) {
		return new Timestamp(time);
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	public static String getCurrentDateAsString() {
		return new SimpleDateFormat(dateFormat.toPattern()).format(getCurrentDate());
	}

	public static String getCurrentDateTimeAsString() {
		return new SimpleDateFormat(dateTimeFormat.toPattern()).format(getCurrentDate());
	}

	public static Date parseStandardDate(String date) {
		try {
			return new SimpleDateFormat(standardDateTimeFormat.toPattern()).parse(date);
		} catch (ParseException e) {
			// Fallback chain: text ending in 10:15:30 with no fraction fails the millisecond
			// pattern and is tried again without it. The call throws only if both patterns fail.
			return parseStandardDateWithoutMillisecond(date);
		}
	}

	public static Date parseStandardDateWithoutMillisecond(String date) {
		try {
			return new SimpleDateFormat(standardDateTimeFormatNoMillisecond.toPattern()).parse(date);
		} catch (ParseException e) {
			throw new RuntimeException("Unable to parse given date string: " + date);
		}
	}

	public static String formatStandardDate(Date date) {
		try {
			// A single S prints milliseconds without padding, so 5 ms appears as .5 and 123 ms as
			// .123.
			return new SimpleDateFormat(standardDateTimeFormat.toPattern()).format(date);
		} catch (Exception e) {
			throw new RuntimeException("Unable to format given date string: " + date);
		}
	}

	public static String formatStandardDateWithoutMillisecond(Date date) {
		try {
			return new SimpleDateFormat(standardDateTimeFormatNoMillisecond.toPattern()).format(date);
		} catch (Exception e) {
			throw new RuntimeException("Unable to format given date string: " + date);
		}
	}

	public static String formatItalianDate(Date date) {
		try {
			return new SimpleDateFormat(italianDateFormat.toPattern()).format(date);
		} catch (Exception e) {
			throw new RuntimeException("Unable to format given date string: " + date);
		}
	}

	public static Date parseItalianDate(String date) {
		try {
			return new SimpleDateFormat(italianDateFormat.toPattern()).parse(date);
		} catch (ParseException e) {
			throw new RuntimeException("Unable to parse given date string: " + date);
		}
	}
	
	public static Date parseAmericanDate(String date) {
		try {
			return new SimpleDateFormat(americanDateTimeFormat.toPattern()).parse(date);
		} catch (ParseException e) {
			// Input with no time, such as month/day/year alone, gets midnight appended and is
			// parsed again. The error message shows the padded text.
			date += " 00:00:00";
			try {
				return new SimpleDateFormat(americanDateTimeFormat.toPattern()).parse(date);
			} catch (ParseException e1) {
				throw new RuntimeException("Unable to parse given date string: " + date);
			}
		}
	}

	public static String formatAmericanDate(Date date) {
		try {
			return new SimpleDateFormat(americanDateTimeFormat.toPattern()).format(date);
		} catch (Exception e) {
			throw new RuntimeException("Unable to format given date string: " + date);
		}
	}

	public static Date buildDateTime(Date date, String time) {
		String workdate = new SimpleDateFormat(dateFormat.toPattern())
				.format(date);

		// The time is expected as HH:mm. For example, 14:30 becomes "<day> 14:30:00.0", which the
		// millisecond pattern then reads as 14:30 on the given day.
		workdate = workdate + " " + time + ":00.0";

		try {
			return new SimpleDateFormat(standardDateTimeFormat.toPattern())
					.parse(workdate);
		} catch (ParseException e) {
			throw new RuntimeException("Unable to parse given date string: "
					+ workdate);
		}
	}

}
