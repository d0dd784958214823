/*
 * Builds readable date text from a year, 0-based month and day, any of which may be missing. It
 * also turns timestamp strings into time remaining and a short phrase. Validity checks decide
 * which parts are used: computeDate fills the gaps from the current year or with January and day
 * 1. format then picks a pattern from the valid parts, reading names from two tables that are
 * filled from __.get when the class initializes.
 */
package com.evdarix.api.date;

import com.evdarix.api.locale.__;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public class DateUtil {
	
	/**
	 * Filled with Monday at index 0, matching the 0 to 6 index that getDayOfWeek computes.
	 */
	protected static String[] sDaysOfWeek = {__.get("Monday"), __.get("Tuesday"), __.get("Wednesday"), __.get("Thursday"),
			__.get("Friday"), __.get("Saturday"), __.get("Sunday")};
	
	/**
	 * Indexed by Calendar.MONTH, so index 0 is January.
	 */
	protected static String[] sMonths = {__.get("January"), __.get("February"), __.get("March"), __.get("April"),
			__.get("May"), __.get("June"), __.get("July"), __.get("August"), __.get("September"),
			__.get("October"), __.get("November"), __.get("December")};
	
	public static Date computeDate(int year, int month, int day){
		
		boolean isValidYear = isValidYear(year);
		boolean isValidMonth = isValidMonth(month);
		boolean isValidDay = isValidDay(day);
		
		GregorianCalendar gc = null;
		if (isValidYear && isValidMonth && isValidDay) {
			// GregorianCalendar is lenient by default, so a day past the month's end, such as 31
			// with month 3, rolls into the next month.
			gc = new GregorianCalendar(year, month, day);
		}
		else if (isValidYear && isValidMonth) {
			gc = new GregorianCalendar(year, month, 1);
		}
		else if (isValidYear) {
			gc = new GregorianCalendar(year, 0, 1);
		}
		else if (!isValidYear) {
			// Starts from now, so only the current year is kept. For example, year -1, month 2,
			// day 5 gives day 5 of March in the current year, and with every part invalid the
			// result is 1 January.
			gc = new GregorianCalendar();
			
			if (isValidMonth)
				gc.set(Calendar.MONTH, month);
			else
				gc.set(Calendar.MONTH, 0);
			
			if (isValidDay)
				gc.set(Calendar.DAY_OF_MONTH, day);
			else
				gc.set(Calendar.DAY_OF_MONTH, 1);
		}
		
		return gc.getTime();
	}
	
	/**
	 * Format this date to natural text with day of week
	 * 
	 * @param year
	 * @param month
	 * @param day
	 * 
	 * @return  
	 */
	public static String format(int year, int month, int day) {
		return format(year, month, day, true);
	}
		
	/**
	 * Format this date to natural text with day of week
	 * 
	 * @param dateInfos
	 * 
	 * @return  
	 */
	public static String format(Map<String, Object> dateInfos) {
		return format(dateInfos, true); 
	}
	
	/**
	 * Format this date to natural text.
	 * 
	 * @param dateInfos
	 * @param showDayOfWeek
	 * 
	 * @return  
	 */
	public static String format(Map<String, Object> dateInfos, boolean showDayOfWeek) {
		int year = -1;
		int month = -1;
		int day = -1;
		
		if (dateInfos.containsKey("year") && dateInfos.get("year") != null) {
			// Values are read through their string form, so numbers and numeric strings both work;
			// anything else throws NumberFormatException.
			year = Integer.valueOf(dateInfos.get("year") + "");
		}
		if (dateInfos.containsKey("month") && dateInfos.get("month") != null) {
			// the map holds 1-based months, calendar months are 0-based
			month = Integer.valueOf(dateInfos.get("month") + "") - 1;
		}
		if (dateInfos.containsKey("day") && dateInfos.get("day") != null) {
			day = Integer.valueOf(dateInfos.get("day") + "");
		}
		
		// Absent or null keys stay -1 and fail validation. For example, a map holding only month 3
		// gives month 2, and the Month branch returns the third entry of sMonths.
		return format(year, month, day, showDayOfWeek);
	}
	
	
	/**
	 * Format this date to natural text.
	 * 
	 * @param year
	 * @param month
	 * @param day
	 * @param withDayOfWeek
	 * 
	 * @return
	 */
	public static String format(int year, int month, int day, boolean withDayOfWeek) {
		
		boolean isValidYear = isValidYear(year);
		boolean isValidMonth = isValidMonth(month);
		boolean isValidDay = isValidDay(day);
		
		Date moment = computeDate(year, month, day);
		
		
		/* Complete date */
		if (isValidYear && isValidMonth && isValidDay) {
			if (withDayOfWeek) {
				return getDayOfWeek(moment)+" "+getDay(moment)+" "+getMonth(moment)+" "+getYear(moment);
			} else {
				return getDay(moment)+" "+getMonth(moment)+" "+getYear(moment);
			}
		}
		
		/* Month and year */
		if (isValidYear && isValidMonth) {
			return getMonth(moment)+" "+getYear(moment);
		}
		
		
		/* Year */
		if (isValidYear) {
			return getYear(moment)+"";
		}
		
		
		/* Day and month */
		if (isValidMonth && isValidDay) {
			if (withDayOfWeek) {
				return getDayOfWeek(moment)+" "+getDay(moment)+" "+getMonth(moment);
			} else {
				return getDay(moment)+" "+getMonth(moment);
			}
		}
		
		
		/* Month */
		if (isValidMonth) {
			return getMonth(moment);
		}
		
		
		/* Day */
		if (isValidDay) {
			// With only a day, this returns the weekday of that day in January of the current
			// year, because computeDate set month 0.
			return getDayOfWeek(moment);
		}
		
		
		/* Complete date (if current date cannot be handled) */
		if (withDayOfWeek) {
			// With no valid part, moment is 1 January of the current year.
			return getDayOfWeek(moment)+" "+getDay(moment)+" "+getMonth(moment)+" "+getYear(moment);
		} else {
			return getDay(moment)+" "+getMonth(moment)+" "+getYear(moment);
		}
		
	}
	
	
	
	/* Year / Month / Day validation */
	public static boolean isValidYear(int year) {
		return year > 0;
	}
	public static boolean isValidMonth(int month) {
		return month >= 0 && month <= 11;
	}
	public static boolean isValidDay(int day) {
		// Checked against 31 only; shorter months rely on the calendar's rollover.
		return day > 0 && day <= 31;
	}
	
	/* Day of week */
	public static String getDayOfWeek(Date myDate) {
		int dayOfWeek = -1; // use french system (week starts on Monday)
		
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTime(myDate);
		// Remaps Calendar's Sunday-first constants to a Monday-first index into sDaysOfWeek.
		switch (gcal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				dayOfWeek = 0;
				break;
			case Calendar.TUESDAY:
				dayOfWeek = 1;
				break;
			case Calendar.WEDNESDAY:
				dayOfWeek = 2;
				break;
			case Calendar.THURSDAY:
				dayOfWeek = 3;
				break;
			case Calendar.FRIDAY:
				dayOfWeek = 4;
				break;
			case Calendar.SATURDAY:
				dayOfWeek = 5;
				break;
			case Calendar.SUNDAY:
				dayOfWeek = 6;
				break;
		}
		
		return sDaysOfWeek[dayOfWeek];
	}
	
	/* Month */
	public static String getMonth(Date myDate) {
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTime(myDate);
		return sMonths[gcal.get(Calendar.MONTH)];
	}
	
	/* Day of month */
	public static String getDay(Date myDate) {
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTime(myDate);
		
		int day = gcal.get(Calendar.DAY_OF_MONTH);
		String dayText = day+"";
		
		// Special case: first day of month
		if (day == 1) {
			dayText = __.get("1st");
		}
		
		return dayText;
	}
	
	/* Year */
	public static int getYear(Date myDate) {
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTime(myDate);
		return gcal.get(Calendar.YEAR);
	}
	
	
	public static Date getDate(String date_str) {
		Date date = null;
		try {
			// Only the first 19 characters are parsed, so fractional seconds or a zone suffix are
			// ignored and the time is read in the default time zone. A ParseException yields null,
			// while a string shorter than 19 characters throws from substring.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			date = new Date(dateFormat.parse(date_str.substring(0, 19)).getTime());
		} catch (ParseException e) {
		}
		return date;
	}
	
	public static long getTimeLeft(String date) {
		Date dateTarget = getDate(date);
		// A null from getDate makes getTimeLeft(Date) throw NullPointerException.
		return getTimeLeft(dateTarget);
	}
	
	public static long getTimeLeft(Date dateTarget) {
		return getTimeLeft(dateTarget.getTime());
	}
	
	public static long getTimeLeft(long timeInMilliseconds) {		
		long millisecondsNow = new Date().getTime();
		// Negative once the target time has passed.
		return timeInMilliseconds - millisecondsNow;
	}
	
	public static String getShortTextFromTime(long millisecondsLeft) {
		long secondsLeft = millisecondsLeft / 1000;
		
		String phrase = "";
		// Works in whole seconds, then floored days or hours. For example, 90,000,000 ms is 90,000
		// s, giving 1 day with no plural suffix, and 7,200,000 ms gives 2 hours with the suffix.
		// Anything under an hour, including negative values, gives a fixed phrase.
		if (secondsLeft >= 86400) {
			int daysEllapsed = (int) Math.floor(1.0f * secondsLeft / 86400);
			phrase = daysEllapsed + " jour" + (daysEllapsed > 1 ? "s" : "");
		} else if (secondsLeft >= 3600) {
			int hoursEllapsed = (int) Math.floor(1.0f * secondsLeft / 3600);
			phrase = hoursEllapsed + " heure" + (hoursEllapsed > 1 ? "s" : "");
		} else {
			phrase = "moins d'une heure";
		}
		return phrase;
	}
}
