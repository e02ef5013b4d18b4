/*
 * Wraps java.util.Calendar to build calendars in the default time zone or UTC, shift them by days,
 * hours or minutes, measure gaps in whole units, and format dotted date text. The long-based
 * builders create a fresh calendar, while the Calendar overloads change and return the one passed
 * in.
 */
package com.pelvavio.rainbow.topg.util;

import java.util.Calendar;
import java.util.TimeZone;

public class GTimeUtil {


    /**
     * Replaces the new calendar's time with millisTime, then adds whole days. The add carries into
     * month and year, so day 31 of a 31-day month plus 1 becomes day 1 of the next month, and a
     * negative addDate moves back.
     */
    public static Calendar getCalendarByAddDate(long millisTime, int addDate) {
        Calendar calendar = getCurCalendar();
        calendar.setTimeInMillis(millisTime);
        calendar.add(Calendar.DATE, addDate);
        return calendar;
    }

    /**
     * 넘어온 캘린더에 날짜 값을 더함.
     */
    public static Calendar getCalendarByAddDate(Calendar calendar, int addDate) {
        // Changes the caller's instance in place and returns that same object, so clone it first
        // if the original is still needed.
        calendar.add(Calendar.DATE, addDate);
        return calendar;

    }

    public static Calendar getCalendarByAddHours(long millisTime, int addHours) {
        Calendar calendar = getCurCalendar();
        calendar.setTimeInMillis(millisTime);
        calendar.add(Calendar.HOUR, addHours);

        return calendar;
    }

    /**
     * 넘어온 캘린더에 시간 값을 더함.
     */
    public static Calendar getCalendarByAddHours(Calendar calendar, int addHours) {
        calendar.add(Calendar.HOUR, addHours);
        return calendar;

    }

    public static Calendar getCalendarByAddMinutes(Calendar calendar, int minutes) {
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    public static long getCurTimeInMillis() {
        return getCurCalendar().getTimeInMillis();
    }


    public static Calendar getCurCalendar() {
        // Each call returns a new instance set to now in the default time zone and locale.
        return Calendar.getInstance();
    }

    public static Calendar getCurCalendarFromUTC() {
        return  Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    public static Calendar getCalendarByTimeInMillis(long millis) {
        Calendar calendar = getCurCalendar();
        calendar.setTimeInMillis(millis);
        return calendar;
    }


    /**
     * Compares only year, month and day of month, ignoring time of day. It returns true exactly
     * when calendarMore's date is earlier than calendarOne's. For example, in the same year and
     * month, day 10 against day 12 returns true, and day 12 against day 12 returns false.
     */
    public static boolean moreThanDay(Calendar calendarMore, Calendar calendarOne) {
        if(calendarMore.get(Calendar.YEAR) == calendarOne.get(Calendar.YEAR)) {
            if(calendarMore.get(Calendar.MONTH) == calendarOne.get(Calendar.MONTH)) {
                if(calendarMore.get(Calendar.DATE) >= calendarOne.get(Calendar.DATE)) {
                    return false;
                }
            } else if( calendarMore.get(Calendar.MONTH) >= calendarOne.get(Calendar.MONTH)) {
                return false;
            }
        } else if(calendarMore.get(Calendar.YEAR) >= calendarOne.get(Calendar.YEAR)) {
            return false;
        }

        return true;
    }


    /**
     * Integer division truncates toward zero, so a 36-hour gap gives 1 and a -36-hour gap gives
     * -1. Days are counted as 24-hour blocks, not as calendar-date changes.
     */
    public static long differenceDate(Calendar calendarMore, Calendar calendarOne) {
        //첫 번째 시간에서 두 번째 시간을 빼서 일 단위로 값을 구함.
        return (calendarMore.getTimeInMillis() - calendarOne.getTimeInMillis()) / 1000 / (24 * 60 * 60);
    }

    /**
     * Both Longs are unboxed, so a null argument throws NullPointerException.
     */
    public static long differenceDate(Long timeInMillis01, Long timeInMillis02) {
        //첫 번째 시간에서 두 번째 시간을 빼서 일 단위로 값을 구함.
        return (timeInMillis01 - timeInMillis02) / 1000 / (24 * 60 * 60);
    }

    /**
     * Truncated the same way, so a gap of 5 h 59 min gives 5.
     */
    public static long differenceHour(Calendar calendarMore, Calendar calendarOne) {
        //첫 번째 시간에서 두 번째 시간을 빼서 시간 단위로 값을 구함.
        return (calendarMore.getTimeInMillis() - calendarOne.getTimeInMillis()) / 1000 / (60 * 60);
    }

    public static long differenceHour(Long timeInMillis01, Long timeInMillis02) {
        //첫 번째 시간에서 두 번째 시간을 빼서 시간 단위로 값을 구함.
        return (timeInMillis01 - timeInMillis02) / 1000 / (60 * 60);
    }

    public static long differenceMinute(Calendar calendarMore, Calendar calendarOne) {
        //첫 번째 시간에서 두 번째 시간을 빼서 분 단위로 값을 구함.
        return (calendarMore.getTimeInMillis() - calendarOne.getTimeInMillis()) / 1000 / (60);
    }

    public static long differenceMinutes(Long timeInMillis01, Long timeInMillis02) {
        //첫 번째 시간에서 두 번째 시간을 빼서 분 단위로 값을 구함.
        return (timeInMillis01 - timeInMillis02) / 1000 / (60);
    }



    public static String AM_PM(Calendar calendar) {
        String amPm = "";
        // Calendar.AM_PM only yields AM or PM, so the empty default is returned only if the field
        // holds neither.
        switch (calendar.get(Calendar.AM_PM)) {
            case Calendar.AM:
                amPm = "AM";
                break;
            case Calendar.PM:
                amPm = "PM";
                break;
        }
        return amPm;
    }

    public  static String strDate(Calendar calendar) {
        // MONTH is zero-based, hence the +1. Fields are not zero-padded, so month index 2 and day
        // 5 print as "3.5" after the year.
        return calendar.get(Calendar.YEAR) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.DATE);
    }


    public static String strDateTime(Calendar calendar) {
       // Uses the 24-hour HOUR_OF_DAY, and minutes are unpadded, so 9:05 in the morning prints as
       // "9:5".
       return calendar.get(Calendar.YEAR) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.DATE) + " " +
                calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
    }



}
