/*
 * Formats and parses the library's UTC millisecond timestamps, building a new formatter on each
 * call.
 */
package ms.loop.loopsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 in UTC with milliseconds, such as 2026-12-12T08:13:33.365Z.
 */
public class LoopDate {
    /**
     * SimpleDateFormat is not thread-safe, so no instance is shared.
     */
    private static SimpleDateFormat iso8601Format() {
        // Z is quoted, so it is only matched as text and the UTC zone below fixes the time:
        // 1765526013365 formats as 2025-12-12T07:53:33.365Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getCurrentDateString() {
        return dateToString(System.currentTimeMillis());
    }

    public static String dateToString(long millis) {
        return iso8601Format().format(new Date(millis));
    }

    /**
     * Returns null for text in another format.
     */
    public static Date parseDateFrom8601(String date) {
        try {
            return iso8601Format().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
