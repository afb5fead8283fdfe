/*
 * Carries one wdCalendar event as a serializable bean whose start and end are held as text rather
 * than as dates. The constructor is the only place that turns Date values into that text, through
 * DateTimeUtils.formatAmericanDate, while the string setters store whatever they receive. The
 * title is not stored but built from the id each time it is read. The theme colour is a plain int
 * taken from the THEME_STYLE constants.
 */
package it.mice.voila.runtime.jquery.wdcalendar;

import it.mice.voila.runtime.util.DateTimeUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Bean holding a calendar event for wdCalendar
 */
public class CalendarEventBean implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -7114857166713008599L;
	
	/**
	 * Gray takes 22, after the other colours numbered 1 to 21 in order. Nothing in this class
	 * checks themeStyle against these values, so any int is accepted.
	 */
	public static final int THEME_STYLE_GRAY = 22;
	public static final int THEME_STYLE_RED = 1;
	public static final int THEME_STYLE_PINK = 2;
	public static final int THEME_STYLE_MAGENTA = 3;
	public static final int THEME_STYLE_SLATE_BLUE = 4;
	public static final int THEME_STYLE_BLU = 5;
	public static final int THEME_STYLE_BLU2 = 6;
	public static final int THEME_STYLE_SEAGREEN = 7;
	public static final int THEME_STYLE_GREEN = 8;
	public static final int THEME_STYLE_DARK_GREEN = 9;
	public static final int THEME_STYLE_LAWN_GREEN = 10;
	public static final int THEME_STYLE_OLIVE = 11;
	public static final int THEME_STYLE_YELLOW = 12;
	public static final int THEME_STYLE_ORANGE = 13;
	public static final int THEME_STYLE_ORANGE_RED = 14;
	public static final int THEME_STYLE_ROSY_BROWN = 15;
	public static final int THEME_STYLE_MEDIUM_PURPLE = 16;
	public static final int THEME_STYLE_SLATE_GRAY = 17;
	public static final int THEME_STYLE_LIGHT_BLUE = 18;
	public static final int THEME_STYLE_MEDIUM_SEAGREEN = 19;
	public static final int THEME_STYLE_LIGHT_OLIVE = 20;
	public static final int THEME_STYLE_PERU = 21;

	/**
	 * Also the source of the text returned by getTitle.
	 */
	private int id;
	
	/**
	 * Event start is represented by start date
	 */
	private String startDate;
	
	/**
	 * Event end is represented by end date
	 */
	private String endDate;

	/**
	 * Event which occurs during all day 
	 */
	private boolean allDayEvent;
	
	/**
	 * Event with crossing day
	 */
	private boolean crossDayEvent;
	
	/**
	 * Recurring event 
	 */
	private boolean recurringEvent;
	
	/**
	 * Color code for event
	 */
	private int themeStyle;
	
	/**
	 * Updatable event
	 */
	private boolean updatableEvent;
	
	/**
	 * Location of event
	 */
	private String location;
	
	/**
	 * Partecipant to event
	 */
	private String partecipant;

	/**
	 * Both Date arguments are converted to strings here and the Date objects are not kept, so the
	 * original time values cannot be read back from the bean.
	 */
	public CalendarEventBean(int id, Date startDate, Date endDate, boolean allDayEvent, boolean crossDayEvent, 
			boolean recurringEvent, int themeStyle, boolean updatableEvent, String location, String partecipant) {
		super();
		this.id = id;
		
		// Formatting once here lets getStartDate and getEndDate return ready-made text without
		// converting on every read.
		this.startDate = DateTimeUtils.formatAmericanDate(startDate);
		this.endDate = DateTimeUtils.formatAmericanDate(endDate);
		this.allDayEvent = allDayEvent;
		this.crossDayEvent = crossDayEvent;
		this.recurringEvent = recurringEvent;
		this.themeStyle = themeStyle;
		this.updatableEvent= updatableEvent;
		this.location = location;
		this.partecipant = partecipant;
	}
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStartDate() {
		return startDate;
	}

	/**
	 * Stores the text as given, without formatAmericanDate, so callers must pass an already
	 * formatted string to keep the same format the constructor produces.
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	/**
	 * Same as setStartDate: the value is stored as is, with no formatting.
	 */
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	

	public boolean isAllDayEvent() {
		return allDayEvent;
	}


	public void setAllDayEvent(boolean allDayEvent) {
		this.allDayEvent = allDayEvent;
	}


	public boolean isCrossDayEvent() {
		return crossDayEvent;
	}


	public void setCrossDayEvent(boolean crossDayEvent) {
		this.crossDayEvent = crossDayEvent;
	}


	public boolean isRecurringEvent() {
		return recurringEvent;
	}


	public void setRecurringEvent(boolean recurringEvent) {
		this.recurringEvent = recurringEvent;
	}


	public int getThemeStyle() {
		return themeStyle;
	}


	/**
	 * Accepts any int, including values that match no THEME_STYLE constant.
	 */
	public void setThemeStyle(int themeStyle) {
		this.themeStyle = themeStyle;
	}


	public boolean isUpdatableEvent() {
		return updatableEvent;
	}


	public void setUpdatableEvent(boolean updatableEvent) {
		this.updatableEvent = updatableEvent;
	}


	public String getLocation() {
		return location;
	}


	public void setLocation(String location) {
		this.location = location;
	}


	public String getPartecipant() {
		return partecipant;
	}


	public void setPartecipant(String partecipant) {
		this.partecipant = partecipant;
	}


	/**
	 * Built on every call rather than stored, so it follows later setId calls; for example, id 7
	 * gives "Event no. 7".
	 */
	public String getTitle() {
		return "Event no. " + getId();
	}
}
