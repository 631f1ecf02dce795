package com.tallenex.tarikkhooneh.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Turns a Persian (solar) date into a Gregorian one. Utils.SolarCalendar goes the other way.
 */
public class PersianCalendar {

    /**
     * 1 Farvardin 1400 fell on 21 March 2021; other years are counted from it.
     */
    private static final int BASE_YEAR = 1400;

    /**
     * month runs 1-12. Farvardin to Shahrivar have 31 days, Mehr to Bahman 30, Esfand 29, or 30
     * in a leap year.
     */
    public static Calendar getGregorianCalendar(int year, int month, int day) {
        Calendar calendar = new GregorianCalendar(2021, Calendar.MARCH, 21);
        int days = 0;
        for (int y = year; y < BASE_YEAR; y++) {
            days -= daysOfYear(y);
        }
        for (int y = BASE_YEAR; y < year; y++) {
            days += daysOfYear(y);
        }
        days += (month <= 6 ? (month - 1) * 31 : 186 + (month - 7) * 30) + day - 1;
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar;
    }

    /**
     * Leap years follow the 33-year cycle, 8 leap years in each.
     */
    private static int daysOfYear(int year) {
        return (25 * year + 11) % 33 < 8 ? 366 : 365;
    }
}
