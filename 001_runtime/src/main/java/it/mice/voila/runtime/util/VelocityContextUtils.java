package it.mice.voila.runtime.util;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The Class VelocityContextUtils.
 */
public class VelocityContextUtils {

  /** The logger. */
  private static Log logger = LogFactory.getLog(VelocityContextUtils.class);

  /** The velocity context tools map. */
  private static Map<String, Object> velocityContextToolsMap = new HashMap<String, Object>();

  static {
    // Filled once at class load. The keys are the names under which each tool is handed out by
    // getVelocityContextToolsMap.
    velocityContextToolsMap.put("math", new MathTool());
    velocityContextToolsMap.put("number", new NumberTool());
    velocityContextToolsMap.put("date", new DateTool());
    velocityContextToolsMap.put("numberUtils", new NumberUtil());
    velocityContextToolsMap.put("formatterUtil", new FormatterUtil());
  }

  /** The instance. */
  private static VelocityContextUtils instance = null;

  /** The date formatter. */
  private DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy/MM/dd");

  /** The time formatter. */
  private DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");

  /** The date time formatter. */
  private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");

  /**
   * Gets the single instance of VelocityContextUtils.
   * 
   * @return single instance of VelocityContextUtils
   */
  public static VelocityContextUtils getInstance() {
    if (instance == null) {
      if (logger.isDebugEnabled())
        logger.debug("Creating new instance velocity context utility object");

      instance = new VelocityContextUtils();
    }
    return instance;
  }

  /**
   * Gets the current date.
   * 
   * @return the current date in "yyyy/MM/dd" format
   */
  public String getCurrentDate() {
    // Formats the current instant in the JVM default time zone with the "yyyy/MM/dd" pattern.
    return dateFormatter.print(System.currentTimeMillis());
  }

  /**
   * Gets the current time.
   * 
   * @return the current time in "HH:mm:ss" format
   */
  public String getCurrentTime() {
    return timeFormatter.print(System.currentTimeMillis());
  }

  /**
   * Gets the current date time.
   * 
   * @return the current datetime in "yyyy/MM/dd HH:mm:ss" format
   */
  public String getCurrentDateTime() {
    return dateTimeFormatter.print(System.currentTimeMillis());
  }

  /**
   * Gets the current day of week. <b>Monday is the first day of the week.</b>
   * 
   * @return the current day of week
   */
  public int getCurrentDayOfWeek() {
    // Joda ISO numbering: Monday is 1 and Sunday is 7.
    return new DateTime().getDayOfWeek();
  }

  /**
   * Gets the current day of month. <b>The 1st day is the first one.</b>
   * 
   * @return the current day of month
   */
  public int getCurrentDayOfMonth() {
    return new DateTime().getDayOfMonth();
  }

  /**
   * Gets the current day of year. <b>The 1st day is the first one.</b>
   * 
   * @return the current day of year
   */
  public int getCurrentDayOfYear() {
    return new DateTime().getDayOfYear();
  }

  /**
   * Gets the current month of year. <b>January is the first month.</b>
   * 
   * @return the current month of year
   */
  public int getCurrentMonthOfYear() {
    // Joda months run from 1 for January to 12 for December.
    return new DateTime().getMonthOfYear();
  }

  /**
   * Checks if is current date time between.
   * 
   * @param dateTimeFrom
   *          the lower datetime limit in "yyyy/MM/dd HH:mm:ss" format
   * @param dateTimeTo
   *          the upper datetime limit in "yyyy/MM/dd HH:mm:ss" format
   * 
   * @return true if current date time is include between them.
   */
  public boolean isCurrentDateTimeBetween(String dateTimeFrom, String dateTimeTo) {
    // The current moment is printed and then parsed back, so milliseconds are dropped. All
    // comparisons work at whole-second precision.
    return isDateTimeBetween(getCurrentDateTime(), dateTimeFrom, dateTimeTo);
  }

  /**
   * Checks if is current date between.
   * 
   * @param dateFrom
   *          the lower date limit in "yyyy/MM/dd" format
   * @param dateTo
   *          the upper date limit in "yyyy/MM/dd" format
   * 
   * @return true if current date is include between them.
   */
  public boolean isCurrentDateBetween(String dateFrom, String dateTo) {
    // Dates parse to midnight, so both bounds count as whole days. A current date equal to either
    // bound is between them.
    return isDateBetween(getCurrentDate(), dateFrom, dateTo);
  }

  /**
   * Checks if is current date between. using timestamp as date params
   * 
   * @param dateFrom
   *          the lower date limit
   * @param dateTo
   *          the upper date limit
   * 
   * @return true if current date is include between them.
   */
  public boolean isCurrentDateBetween(Timestamp dateFrom, Timestamp dateTo) {
    // Each Timestamp is cut to its calendar day in the default time zone before comparing. A null
    // Timestamp throws NullPointerException.
    return isDateBetween(getCurrentDate(), dateFormatter.print(dateFrom.getTime()),
        dateFormatter.print(dateTo.getTime()));
  }

  /**
   * Checks if is current time between.
   * 
   * @param timeFrom
   *          the lower time limit in "HH:mm:ss" format
   * @param timeTo
   *          the upper time limit in "HH:mm:ss" format
   * 
   * @return true if current time is include between them.
   */
  public boolean isCurrentTimeBetween(String timeFrom, String timeTo) {
    // Time-only values all parse onto the same date, so only clock times compare. The range does
    // not wrap past midnight: with from 22:00:00 and to 02:00:00 nothing is between.
    return isTimeBetween(getCurrentTime(), timeFrom, timeTo);
  }

  /**
   * Checks if is current date time before.
   * 
   * @param dateTimeReference
   *          the datetime reference in "yyyy/MM/dd HH:mm:ss" format
   * 
   * @return true if current date is before the dateReference.
   */
  public boolean isCurrentDateTimeBefore(String dateTimeReference) {
    // Strictly before: a reference equal to the current second gives false.
    return isDateTimeBefore(getCurrentDateTime(), dateTimeReference);
  }

  /**
   * Checks if is current date before.
   * 
   * @param dateReference
   *          the date reference in "yyyy/MM/dd" format
   * 
   * @return true if the current date is before the dateReference.
   */
  public boolean isCurrentDateBefore(String dateReference) {
    return isDateBefore(getCurrentDate(), dateReference);
  }

  /**
   * Checks if is current date before.
   * 
   * @param dateReference
   *          the date reference
   * 
   * @return true if the current date is before the dateReference.
   */
  public boolean isCurrentDateBefore(Timestamp dateReference) {
    return isDateBefore(getCurrentDate(), dateFormatter.print(dateReference.getTime()));
  }

  /**
   * Checks if is current time before.
   * 
   * @param timeReference
   *          the time reference in "HH:mm:ss" format
   * 
   * @return true if current time is before the referenceTime.
   */
  public boolean isCurrentTimeBefore(String timeReference) {
    return isTimeBefore(getCurrentTime(), timeReference);
  }

  /**
   * Checks if is current date time after.
   * 
   * @param dateTimeReference
   *          the date time reference in "yyyy/MM/dd HH:mm:ss" format
   * 
   * @return true if current date time is after the datetimeReference.
   */
  public boolean isCurrentDateTimeAfter(String dateTimeReference) {
    return isDateTimeAfter(getCurrentDateTime(), dateTimeReference);
  }

  /**
   * Checks if is current date after.
   * 
   * @param dateReference
   *          the date reference in "yyyy/MM/dd" format
   * 
   * @return true if current date is after the dateReference
   */
  public boolean isCurrentDateAfter(String dateReference) {
    return isDateAfter(getCurrentDate(), dateReference);
  }

  /**
   * Checks if is current date after.
   * 
   * @param dateReference
   *          the date reference
   * 
   * @return true if current date is after the dateReference
   */
  public boolean isCurrentDateAfter(Timestamp dateReference) {
    return isDateAfter(getCurrentDate(), dateFormatter.print(dateReference.getTime()));
  }

  /**
   * Checks if is current time after.
   * 
   * @param timeReference
   *          the time reference in "HH:mm:ss" format
   * 
   * @return true if current time is after the timeReference
   */
  public boolean isCurrentTimeAfter(String timeReference) {
    return isTimeAfter(getCurrentTime(), timeReference);
  }

  /**
   * Checks if is current day of week. <b>Suppose monday is the first day of week.</b>
   * 
   * @param dayOfWeek
   *          the number of week day
   * 
   * @return true if currentDate is the dayOfWeek-th day of week. false otherwise
   */
  public boolean isCurrentDayOfWeek(int dayOfWeek) {
    // The current date string is reparsed, so the check uses the default time zone's calendar day.
    return isDayOfWeek(getCurrentDate(), dayOfWeek);
  }

  /**
   * Checks if is current day of month. <b>Suppose the 1st day is the first one.</b>
   * 
   * @param dayOfMonth
   *          the number of month day
   * 
   * @return true if currentDate is the dayOfMonth-th day of month. false otherwise
   * 
   */
  public boolean isCurrentDayOfMonth(int dayOfMonth) {
    return isDayOfMonth(getCurrentDate(), dayOfMonth);
  }

  /**
   * Checks if is current day of year. <b>Suppose the 1st day is the first one.</b>
   * 
   * @param dayOfYear
   *          the number of year day
   * 
   * @return true if currentDate is the dayOfYear-th day of year. false otherwise
   */
  public boolean isCurrentDayOfYear(int dayOfYear) {
    return isDayOfYear(getCurrentDate(), dayOfYear);
  }

  /**
   * Checks if is current month of year. <b>Suppose January is the first month.</b>
   * 
   * @param monthOfYear
   *          the month of year
   * 
   * @return true if currentDate is the monthOfYear-th month of year. false otherwise
   */
  public boolean isCurrentMonthOfYear(int monthOfYear) {
    return isMonthOfYear(getCurrentDate(), monthOfYear);
  }

  /**
   * Checks if is date time between.
   * 
   * @param dateTime
   *          the date reference in "yyyy/MM/dd HH:mm:ss" format
   * @param dateTimeFrom
   *          the lower date reference in "yyyy/MM/dd HH:mm:ss" format
   * @param dateTimeTo
   *          the upper date reference in "yyyy/MM/dd HH:mm:ss" format
   * 
   * @return true if date is include between them.
   */
  public boolean isDateTimeBetween(String dateTime, String dateTimeFrom, String dateTimeTo) {
    // parseDateTime throws IllegalArgumentException when text does not match "yyyy/MM/dd HH:mm:ss"
    // exactly.
    DateTime aDateTime = dateTimeFormatter.parseDateTime(dateTime);
    DateTime aDateTimeFrom = dateTimeFormatter.parseDateTime(dateTimeFrom);
    DateTime aDateTimeTo = dateTimeFormatter.parseDateTime(dateTimeTo);
    return isDateTimeBetween(aDateTime, aDateTimeFrom, aDateTimeTo);
  }

  /**
   * Checks if is date between.
   * 
   * @param date
   *          the date reference in "yyyy/MM/dd" format
   * @param dateFrom
   *          the lower date reference in "yyyy/MM/dd" format
   * @param dateTo
   *          the upper date reference in "yyyy/MM/dd" format
   * 
   * @return true if date is include between them.
   */
  public boolean isDateBetween(String date, String dateFrom, String dateTo) {
    DateTime aDateTime = dateFormatter.parseDateTime(date);
    DateTime aDateTimeFrom = dateFormatter.parseDateTime(dateFrom);
    DateTime aDateTimeTo = dateFormatter.parseDateTime(dateTo);
    return isDateTimeBetween(aDateTime, aDateTimeFrom, aDateTimeTo);
  }

  /**
   * Checks if is time between.
   * 
   * @param time
   *          the time reference in "HH:mm:ss" format
   * @param timeFrom
   *          the lower time reference in "HH:mm:ss" format
   * @param timeTo
   *          the upper time reference in "HH:mm:ss" format
   * 
   * @return true if time is include between them.
   */
  public boolean isTimeBetween(String time, String timeFrom, String timeTo) {
    DateTime aTime = timeFormatter.parseDateTime(time);
    DateTime aTimeFrom = timeFormatter.parseDateTime(timeFrom);
    DateTime aTimeTo = timeFormatter.parseDateTime(timeTo);
    return isDateTimeBetween(aTime, aTimeFrom, aTimeTo);
  }

  /**
   * Checks if is date time before.
   * 
   * @param dateTime
   *          the date time reference in "yyyy/MM/dd HH:mm:ss" format
   * @param dateTimeReference
   *          the datetime reference in "yyyy/MM/dd HH:mm:ss" format
   * 
   * @return true if date is before the dateTimeReference.
   */
  public boolean isDateTimeBefore(String dateTime, String dateTimeReference) {
    DateTime aDateTime = dateTimeFormatter.parseDateTime(dateTime);
    DateTime aDateTimeReference = dateTimeFormatter.parseDateTime(dateTimeReference);
    return isDateTimeBefore(aDateTime, aDateTimeReference);
  }

  /**
   * Checks if is date before.
   * 
   * @param date
   *          the date reference in "yyyy/MM/dd" format
   * @param dateReference
   *          the date reference in "yyyy/MM/dd" format
   * 
   * @return true if date is before the dateReference.
   */
  public boolean isDateBefore(String date, String dateReference) {
    DateTime aDateTime = dateFormatter.parseDateTime(date);
    DateTime aDateTimeReference = dateFormatter.parseDateTime(dateReference);
    return isDateTimeBefore(aDateTime, aDateTimeReference);
  }

  /**
   * Checks if is time before.
   * 
   * @param time
   *          the time reference in "HH:mm:ss" format
   * @param timeReference
   *          the time reference in "HH:mm:ss" format
   * 
   * @return true if time is before the timeReference.
   */
  public boolean isTimeBefore(String time, String timeReference) {
    DateTime aTime = timeFormatter.parseDateTime(time);
    DateTime aTimeReference = timeFormatter.parseDateTime(timeReference);
    return isDateTimeBefore(aTime, aTimeReference);
  }

  /**
   * Checks if is date time after.
   * 
   * @param dateTime
   *          the date time reference in "yyyy/MM/dd HH:mm:ss" format
   * @param dateTimeReference
   *          the datetime reference in "yyyy/MM/dd HH:mm:ss" format
   * 
   * @return true if date is after the dateTimeReference.
   */
  public boolean isDateTimeAfter(String dateTime, String dateTimeReference) {
    DateTime aDateTime = dateTimeFormatter.parseDateTime(dateTime);
    DateTime aDateTimeReference = dateTimeFormatter.parseDateTime(dateTimeReference);
    return isDateTimeAfter(aDateTime, aDateTimeReference);
  }

  /**
   * Checks if is date after.
   * 
   * @param date
   *          the date reference in "yyyy/MM/dd" format
   * @param dateReference
   *          the date reference in "yyyy/MM/dd" format
   * 
   * @return true if date is after the dateReference.
   */
  public boolean isDateAfter(String date, String dateReference) {
    DateTime aDateTime = dateFormatter.parseDateTime(date);
    DateTime aDateTimeReference = dateFormatter.parseDateTime(dateReference);
    return isDateTimeAfter(aDateTime, aDateTimeReference);
  }

  /**
   * Checks if is time after.
   * 
   * @param time
   *          the time reference in "HH:mm:ss" format
   * @param timeReference
   *          the time reference in "HH:mm:ss" format
   * 
   * @return true if time is after the timeReference.
   */
  public boolean isTimeAfter(String time, String timeReference) {
    DateTime aTime = timeFormatter.parseDateTime(time);
    DateTime aTimeReference = timeFormatter.parseDateTime(timeReference);
    return isDateTimeAfter(aTime, aTimeReference);
  }

  /**
   * Checks if is day of week. <b>Suppose that first day of week is Monday</b>
   * 
   * @param date
   *          the date reference in "yyyy/MM/dd" format
   * @param dayOfWeek
   *          interger representing the day of week
   * 
   * @return true if the datetime is dayOfWeek-th day of week. false otherwise
   */
  public boolean isDayOfWeek(String date, int dayOfWeek) {
    // Only the date part is used, so the day is taken from the parsed calendar date.
    DateTime aDateTime = dateFormatter.parseDateTime(date);
    return isDayOfWeek(aDateTime, dayOfWeek);
  }

  /**
   * Checks if is day of month. <b>Suppose that the first day is the first one.</b>
   * 
   * @param date
   *          the date reference in "yyyy/MM/dd" format
   * @param dayOfMonth
   *          interger representing the day of month
   * 
   * @return true if the datetime is dayOfMonth-th day of month. false otherwise
   */
  public boolean isDayOfMonth(String date, int dayOfMonth) {
    DateTime aDateTime = dateFormatter.parseDateTime(date);
    return isDayOfMonth(aDateTime, dayOfMonth);
  }

  /**
   * Checks if is day of year. <b>Suppose the 1st day is the first one.</b>
   * 
   * @param date
   *          the date reference in "yyyy/MM/dd" format
   * @param dayOfYear
   *          interger representing the day of year
   * 
   * @return true if the datetime is dayOfYear-th day of year. false otherwise
   */
  public boolean isDayOfYear(String date, int dayOfYear) {
    DateTime aDateTime = dateFormatter.parseDateTime(date);
    return isDayOfYear(aDateTime, dayOfYear);
  }

  /**
   * Checks if is month of year. <b>Suppose January is the first month.</b>
   * 
   * @param date
   *          the date reference in "yyyy/MM/dd" format
   * @param monthOfYear
   *          interger representing the month of year
   * 
   * @return true if the datetime is monthOfYear-th month of year. false otherwise
   */
  public boolean isMonthOfYear(String date, int monthOfYear) {
    DateTime aDateTime = dateFormatter.parseDateTime(date);
    return isMonthOfYear(aDateTime, monthOfYear);
  }

  /**
   * Checks for the Object refValue
   * 
   * @param refValue
   *          the reference value to check in list
   * @param listValue
   *          the list where to search for refValue
   * @param defaultForEmptyList
   *          the result to return if listValue is empty
   * @param defaultForRefValueNull
   *          the result to return if refValue is null
   * 
   * @return always true
   */
  public boolean isIncludedInList(Object refValue, Object[] listValue,
      boolean defaultForEmptyList, boolean defaultForRefValueNull) {
    return true;
  }

  /**
   * Checks for the Comparable refValue
   * 
   * @param refValue
   *          the reference value to check in list
   * @param listValue
   *          the list where to search for refValue
   * @param defaultForEmptyList
   *          the result to return if listValue is empty
   * @param defaultForRefValueNull
   *          the result to return if refValue is null
   * 
   * @return true if refValue is in listValue
   */
  public boolean isIncludedInList(Comparable<Object> refValue,
      Collection<Comparable<Object>> listValue, boolean defaultForEmptyList,
      boolean defaultForRefValueNull) {
    boolean result = false;
    // An empty or null list is checked before refValue, so its default wins even when refValue is
    // also null.
    if (listValue == null || listValue.size() == 0) {
      result = defaultForEmptyList;
    } else {
      if (refValue == null) {
        result = defaultForRefValueNull;
      } else {
        // Membership is decided by compareTo returning 0, not by equals. A null element throws
        // NullPointerException, and the loop keeps going after a match.
        Iterator<Comparable<Object>> iter = listValue.iterator();
        while (iter.hasNext()) {
          Comparable<Object> element = iter.next();
          if (element.compareTo(refValue) == 0) {
            result = true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Checks if is date time between.
   * 
   * @param date
   *          the date reference in DateTime format
   * @param dateFrom
   *          the lower date reference in DateTime format
   * @param dateTo
   *          the upper date reference in DateTime format
   * 
   * @return true if date is include between them.
   */
  private boolean isDateTimeBetween(DateTime date, DateTime dateFrom, DateTime dateTo) {
    // Inclusive at both ends. For example, 10:00:00 is between 10:00:00 and 12:00:00, and if from
    // is after to nothing is between.
    return !date.isBefore(dateFrom) && !date.isAfter(dateTo);
  }

  /**
   * Checks if is date time before.
   * 
   * @param date
   *          the date reference in DateTime format
   * @param dateReference
   *          the datetime reference in DateTime format
   * 
   * @return true if date is before the dateReference.
   */
  private boolean isDateTimeBefore(DateTime date, DateTime dateReference) {
    // Strict: equal instants are neither before nor after each other.
    return date.isBefore(dateReference);
  }

  /**
   * Checks if is date time after.
   * 
   * @param date
   *          the date reference in DateTime format
   * @param dateReference
   *          the datetime reference in DateTime format
   * 
   * @return true if date is after the dateReference.
   */
  private boolean isDateTimeAfter(DateTime date, DateTime dateReference) {
    return date.isAfter(dateReference);
  }

  /**
   * Checks if is day of week.
   * 
   * @param dateTimeRef
   *          the datetime reference in DateTime format
   * @param dayOfWeek
   *          the day of week
   * 
   * @return true if dateTimeRef is dayOfWeek-th day of week. false otherwise
   */
  private boolean isDayOfWeek(DateTime dateTimeRef, int dayOfWeek) {
    // Valid values are 1 to 7. Any other number never matches and does not throw.
    return dateTimeRef.getDayOfWeek() == dayOfWeek;
  }

  /**
   * Checks if is day of month.
   * 
   * @param dateTimeRef
   *          the datetime reference in DateTime format
   * @param dayOfMonth
   *          the day of month
   * 
   * @return true if dateTimeRef is dayOfMonth-th day of month. false otherwise
   */
  private boolean isDayOfMonth(DateTime dateTimeRef, int dayOfMonth) {
    // A day number that does not exist in the month, such as 31 in a 30-day month, simply never
    // matches.
    return dateTimeRef.getDayOfMonth() == dayOfMonth;
  }

  /**
   * Checks if is day of year.
   * 
   * @param dateTimeRef
   *          the datetime reference in DateTime format
   * @param dayOfYear
   *          the day of year
   * 
   * @return true if dateTimeRef is dayOfYear-th day of year. false otherwise
   */
  private boolean isDayOfYear(DateTime dateTimeRef, int dayOfYear) {
    // Day of year runs from 1 to 365, or 366 in leap years.
    return dateTimeRef.getDayOfYear() == dayOfYear;
  }

  /**
   * Checks if is month of year.
   * 
   * @param dateTimeRef
   *          the datetime reference in DateTime format
   * @param monthOfYear
   *          the month of year
   * 
   * @return true if dateTimeRef is monthOfYear-th month of year. false otherwise
   */
  private boolean isMonthOfYear(DateTime dateTimeRef, int monthOfYear) {
    // Valid values are 1 to 12. Any other number never matches.
    return dateTimeRef.getMonthOfYear() == monthOfYear;
  }

  /**
   * Gets the velocity context tools map.
   * 
   * @return the velocity context tools map
   */
  public static Map<String, Object> getVelocityContextToolsMap() {
    // Returns a fresh map, so callers can add or remove entries without changing the shared one.
    // The tool objects themselves are the same instances for every caller.
    return new HashMap<String, Object>(velocityContextToolsMap);
  }

}
