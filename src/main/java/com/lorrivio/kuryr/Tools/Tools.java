/*
 * Converts between the API's timestamp text and the lists' display text, each call with a new
 * formatter in the default time zone and the US locale.
 */
package com.lorrivio.kuryr.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Tools {
    /** What the API sends, e.g. "2026-12-16 10:30:00". */
    private static final String API_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /** What the lists show, e.g. "16. 12. 2026 10:30". */
    private static final String DISPLAY_DATE_PATTERN = "d. M. yyyy HH:mm";

    static public Date parseDate(String date) throws ParseException {
        // Throws ParseException when the text does not match the pattern.
        return new SimpleDateFormat(API_DATE_PATTERN, Locale.US).parse(date);
    }

    static public String formatDate(Date date) {
        return new SimpleDateFormat(DISPLAY_DATE_PATTERN, Locale.US).format(date);
    }
}
