package com.bellalia.utility;

import com.bellalia.model.DateItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the app shows them and as the server sends them ("yyyy-MM-dd HH:mm:ss", local time).
 * Months are 0-based, as in Calendar.
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static DateUtils instance;

    public static synchronized DateUtils getInstance() {
        if (instance == null) {
            instance = new DateUtils();
        }
        return instance;
    }

    /**
     * @return now, as "yyyy-MM-dd HH:mm:ss"
     */
    public String getTodaysDate() {
        return getTodaysDate(SERVER_FORMAT);
    }

    public String getTodaysDate(String format) {
        return getFormattedDate(new Date(), format);
    }

    public String getFormattedDate(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * @return the "yyyy-MM-dd HH:mm:ss" date as a Date; null when it does not parse
     */
    public Date getDate(String date) {
        try {
            return date == null ? null : new SimpleDateFormat(SERVER_FORMAT, Locale.getDefault()).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Rewrites a "yyyy-MM-dd HH:mm:ss" date in outputFormat.
     */
    public String parseDateAs(String date, String outputFormat) {
        return parseDateAs(date, SERVER_FORMAT, outputFormat);
    }

    /**
     * @return the date rewritten from inputFormat to outputFormat; "" when it does not parse
     */
    public String parseDateAs(String date, String inputFormat, String outputFormat) {
        try {
            Date parsed = new SimpleDateFormat(inputFormat, Locale.getDefault()).parse(Utils.assign(date));
            return getFormattedDate(parsed, outputFormat);
        } catch (ParseException e) {
            Log.e("DateUtils", "parseDateAs: " + date + " is not " + inputFormat);
            return "";
        }
    }

    /**
     * @return the local "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" time given, as the same moment in UTC
     */
    public String convertToUTC(String localDate) {
        try {
            Date date = new SimpleDateFormat(UTC_FORMAT, Locale.US).parse(localDate);
            SimpleDateFormat utc = new SimpleDateFormat(UTC_FORMAT, Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(date);
        } catch (ParseException e) {
            return localDate;
        }
    }

    public int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public int get(Calendar calendar, int field) {
        return calendar.get(field);
    }

    public int getDaysCount(int month, int year) {
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return every day of the month, in order
     */
    public ArrayList<DateItem> getAllDatesInMonth(int month, int year) {
        ArrayList<DateItem> dates = new ArrayList<>();
        for (int day = 1, count = getDaysCount(month, year); day <= count; day++) {
            dates.add(DateItem.create(day, month, year));
        }
        return dates;
    }

    /**
     * @return the time as "hh:mm AM/PM", e.g. 13, 5 gives "01:05 PM"
     */
    public String getTimeIn12Hours(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return getFormattedDate(calendar.getTime(), "hh:mm aa");
    }
}
