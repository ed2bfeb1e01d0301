/*
 * Converts between the server's timestamp text, Date, Joda DateTime and display strings. Joda
 * parses the server's colon offset through the pattern's ZZ. The SimpleDateFormat paths write and
 * read the colon-less RFC 822 offset, adding or stripping the colon themselves. The Joda-based
 * parsers log bad input and fall back to now or an empty string, while toDate rethrows.
 */
package com.jalvotec.consumer.utils;

import android.content.Context;

import com.jalvotec.android.common.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class DateUtils {
    private static final Logger log = Logger.getLogger(DateUtils.class).setLogLevel(1);
    /**
     * Joda reads ZZ as an offset with a colon, such as +02:00, while SimpleDateFormat writes ZZ
     * without one, which is why fixTZToServerFormat exists.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

    public static LocalDateTime fromStringToLocalDateTime(Context context, String dateFromServer) {
        if (dateFromServer == null) {
            // Null and unparsable input both yield the current local time, so a caller cannot tell
            // a missing value from now.
            return LocalDateTime.now();
        }
        try {
            DateTime datetime = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").parseDateTime(dateFromServer);
            return new LocalDateTime(datetime);
        } catch (Exception e) {
            log.e("fromStringToLocalDateTime failed", e);
        }
        return LocalDateTime.now();
    }

    public static String fromServerDateToDisplay(Context context, String dateFromServer) {
        if (dateFromServer == null) {
            return "";
        }
        try {
            DateTime datetime = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").parseDateTime(dateFromServer);
            // mediumDate uses the device's default locale, so the wording and order of the output
            // vary per device.
            return DateTimeFormat.mediumDate().print(datetime);
        } catch (Exception e) {
            log.e("fromServerDateToDisplay failed", e);
        }
        return "";
    }

    public static String fromServerDatetimeToDisplay(Context context, String dateFromServer) {
        if (dateFromServer == null) {
            return "";
        }
        try {
            DateTime datetime = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").parseDateTime(dateFromServer);
            return DateTimeFormat.mediumDateTime().print(datetime);
        } catch (Exception e) {
            log.e("fromServerDatetimeToDisplay failed", e);
        }
        return "";
    }

    public static String formatDateForDisplay(Context context, DateTime datetime) {
        return DateTimeFormat.mediumDate().print(datetime);
    }

    public static String formateDateTimeForDisplay(Context context, DateTime datetime) {
        return DateTimeFormat.mediumDateTime().print(datetime);
    }

    public static String asISODate(Date d) {
        String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", Locale.US).format(d);
        // SimpleDateFormat produces an offset like +0200 here, so the colon is added to match the
        // server form.
        return fixTZToServerFormat(s);
    }

    // Inserts a colon into the trailing time zone offset (+0200 -> +02:00)
    private static String fixTZToServerFormat(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() < 3) {
            return s;
        }
        // For text ending in +0200 the third-last character is '0', so the text is cut before the
        // last two digits and rejoined as +02, colon, 00. Text already ending in +02:00 has ':'
        // there and is returned unchanged.
        if (s.charAt(s.length() - 3) != ':') {
            return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
        }
        return s;
    }

    public static String asISODate(Long milliseconds) {
        if (milliseconds == null) {
            return null;
        }
        return asISODate(new Date(milliseconds.longValue()));
    }

    public static String getFormatedDate(Context context, Date date, String format) {
        if (date == null) {
            // A null date gives four spaces rather than an empty string.
            return "    ";
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static String getNow() {
        return asISODate(new Date());
    }

    public static Date toDate(String input, SimpleDateFormat dateFormat) {
        if ((input == null) || (dateFormat == null)) {
            return null;
        }
        // The literal text "null" is treated the same as a missing value.
        if ("null".equals(input)) {
            return null;
        }
        try {
            return dateFormat.parse(input);
        } catch (ParseException e) {
            // Unlike the Joda parsers above, a parse failure becomes an unchecked exception that
            // carries the input text.
            throw new RuntimeException("failed to parse: " + input, e);
        }
    }

    public static Date toDate(String input) {
        if (input == null) {
            return null;
        }
        if ("null".equals(input)) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", Locale.US);
        try {
            // Z reads an RFC 822 offset (+0200): the colon that asISODate adds is taken out again.
            return dateFormat.parse(input.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
        } catch (ParseException e) {
            throw new RuntimeException("failed to parse: " + input, e);
        }
    }
}
