package com.tallenex.tarikkhooneh.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Turns a Persian (solar) date into a Gregorian one by the rules Utils.SolarCalendar uses the
 * other way, so a date the app shows comes back to the same day when it is saved again.
 */
public class PersianCalendar {

    /**
     * month runs 1-12. The year starts on 21 March of year + 621, or on 20 March when that is a
     * leap year from 1996 on; Farvardin to Shahrivar have 31 days, the later months 30.
     */
    public static Calendar getGregorianCalendar(int year, int month, int day) {
        int gregorianYear = year + 621;
        int newYearDay = gregorianYear % 4 == 0 && gregorianYear >= 1996 ? 20 : 21;
        Calendar calendar = new GregorianCalendar(gregorianYear, Calendar.MARCH, newYearDay);
        calendar.add(Calendar.DAY_OF_MONTH, (month <= 6 ? (month - 1) * 31 : 186 + (month - 7) * 30) + day - 1);
        return calendar;
    }
}
