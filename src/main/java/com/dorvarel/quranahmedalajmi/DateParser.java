/*
 * Tries a fixed list of date patterns in turn and returns the first one that parses, with US
 * locale names for days and months.
 */
package com.dorvarel.quranahmedalajmi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds: RFC 822 as RSS gives them, and ISO 8601.
 */
final class DateParser {

    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm zzz",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    private DateParser() {
    }

    /**
     * Null when no format fits.
     */
    static Date parse(String text) {
        // Patterns are tried from the fullest RFC 822 form to the shortest, then ISO forms. A
        // fresh SimpleDateFormat is made for each try because that class is not thread-safe. A
        // null text throws from trim().
        for (String format : FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
