/*
 * Static helpers for calendar and time values: a weekday bit, the start of the service day, and
 * text forms of minute counts, instants and dates. Each call builds its own Calendar or
 * SimpleDateFormat, so no state is shared between calls.
 */
package info.nornevik.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtils {
    // Returns the day of week as a single bit: Monday is 0x40, Saturday 0x2, Sunday 0x1
    public static byte dayOfWeekBit(Calendar calendar) {
        // Each day gets a distinct bit, so days can be combined with OR into a seven-bit mask and
        // tested with AND; an unmatched value gives 0.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                return 0x40;
            case Calendar.TUESDAY:
                return 0x20;
            case Calendar.WEDNESDAY:
                return 0x10;
            case Calendar.THURSDAY:
                return 0x8;
            case Calendar.FRIDAY:
                return 0x4;
            case Calendar.SATURDAY:
                return 0x2;
            case Calendar.SUNDAY:
                return 0x1;
        }
        return 0x0;
    }

    // Returns millis of 4am of the current day in the given timezone, minus 4 hours
    public static long serviceDayStart(String timezone) {
        Calendar dayStart = GregorianCalendar.getInstance(TimeZone.getTimeZone(timezone));
        dayStart.set(Calendar.HOUR_OF_DAY, 4);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        // 14400000 ms is four hours; the calendar starts from the current moment in the zone, so
        // the result depends on when it is called.
        return dayStart.getTimeInMillis() - 14400000L;
    }

    // given minutes after 
    // midnight, returns time of day as a string
    public static String formatMinutes(int minutes, boolean is24hours) {
        // Times on the next day wrap around
        if (minutes >= 24*60) {
            minutes -= 24*60;
        }

        // Example: 1530 minutes wraps to 90, giving minute 30 and hour 1, so "1:30" or "1:30 am";
        // 750 gives "12:30 pm" and 0 gives "12:00 am". Hours are not zero-padded in either form.
        int minute = minutes%60;
        int hour = (minutes/60)%24;

        String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);
        if (is24hours) {
            return hour + ":" + minuteStr;
        } else {
            if (hour < 12) {
                return (hour == 0 ? 12 : hour) + ":" + minuteStr + " am";
            } else {
                return (hour > 12 ? hour-12 : hour) + ":" + minuteStr + " pm";
            }
        }
    }

    // given the time (in millis), returns the short weekday name in the given timezone
    public static String formatWeekday(long timeMs, String timezone) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE");
        sdf.setTimeZone(TimeZone.getTimeZone(timezone));
        return sdf.format(new Date(timeMs));
    }

    public static String formatTimeInZone(long timeMs, String timezone, boolean is24hours) {
        String dateTmpl = "hh:mm a";
        if (is24hours) {
            dateTmpl = "HH:mm";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateTmpl);
        sdf.setTimeZone(TimeZone.getTimeZone(timezone));
        // Lower-casing makes the marker read "am" or "pm", matching formatMinutes when the locale
        // prints an AM/PM marker.
        return sdf.format(new Date(timeMs)).toLowerCase();
    }

    public static String formatDateTime(long createdAtMs, boolean is24hours) {
        String dateTmpl = "dd MMM yyyy hh:mm:ss a";
        if (is24hours) {
            dateTmpl = "dd MMM yyyy HH:mm:ss";
        }
        // No timezone is set here, so the device's default zone is used.
        SimpleDateFormat sdf1 = new SimpleDateFormat(dateTmpl);
        return sdf1.format(new Date(createdAtMs));
    }

    /**
     * Builds the digits yyyyMMdd. One is added to the month because Calendar months start at 0,
     * and the month and day are padded to two digits so later dates give larger integers.
     */
    public static int toDateInt(Calendar calendar) {
        int date = calendar.get(Calendar.YEAR);
        String dateTmp = "" + date;
        int month = calendar.get(Calendar.MONTH) + 1;
        if(month < 10 ) {
            dateTmp += "0" + month;
        } else {
            dateTmp += "" + month;
        }
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if(day < 10 ) {
            dateTmp += "0" + day;
        } else {
            dateTmp += "" + day;
        }
        try {
            date = Integer.parseInt(dateTmp);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // A parse failure is logged and returns 0.
            date = 0;
        }
        return date;
    }
}
