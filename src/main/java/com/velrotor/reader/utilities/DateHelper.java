package com.velrotor.reader.utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateHelper {

    private static final String TAG = DateHelper.class.getSimpleName();

    public static String convertYYYYMMDD2Format(String date, String pattern) {
        return convertYYYYMMDD2Format(date, pattern, null);
    }

    /**
     * Formats a date given as YYYYMMDD (dashes, as in "2024-03-14", and a time after the date are
     * ignored) with the pattern.
     *
     * @param locale a locale as "en_GB"; null or empty for the device's
     * @return the formatted date, or the given text when it is no such date
     */
    public static String convertYYYYMMDD2Format(String date, String pattern, String locale) {
        if (date == null) {
            return "";
        }
        String digits = date.replace("-", "");
        if (digits.length() < 8) {
            return date;
        }
        Locale outLocale = Locale.getDefault();
        if (locale != null && locale.length() > 0) {
            String[] parts = locale.split("_");
            outLocale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
        SimpleDateFormat in = new SimpleDateFormat("yyyyMMdd", Locale.US);
        in.setLenient(false);
        try {
            return new SimpleDateFormat(pattern, outLocale).format(in.parse(digits.substring(0, 8)));
        } catch (ParseException ex) {
            L.w(TAG, "Not a YYYYMMDD date: " + date);
            return date;
        }
    }
}
