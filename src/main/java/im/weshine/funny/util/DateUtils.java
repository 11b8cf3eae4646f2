/*
 * Parses date strings in one of three fixed patterns and formats millisecond timestamps with the
 * platform's date formatter.
 */
package im.weshine.funny.util;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    private static final long timezoneOffsetMs = TimeZone.getDefault().getRawOffset();
    /**
     * Raw offset ignores daylight saving, and integer division truncates toward zero: +8 h
     * (28,800,000 ms) gives 8 and -3.5 h gives -3.
     */
    private static final int timezoneOffsetHours = (int) (timezoneOffsetMs /3600000L);

    /**
     * Only these three exact pattern strings are recognized; any other pattern returns null
     * without parsing. A new formatter per call means no formatter instance is shared between
     * threads.
     */
    public static Date parseDate(String dateString, String pattern) throws ParseException {
        if ("yyyy-MM-dd'T'HH:mm:ss+SS".equals(pattern)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SS");
            // Only this pattern is read as UTC; the other two are read in the device's default
            // time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.parse(dateString);
        } else if ("yyyy-MM-dd".equals(pattern)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            return dateFormat.parse(dateString);
        } else if ("yyyy-MM-dd HH:mm:ss".equals(pattern)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return dateFormat.parse(dateString);
        }
        return null;
    }

    public static final CharSequence formatDate(long milliseconds, String format) {
        // Formats in the device's default time zone using the platform's pattern syntax.
        return DateFormat.format(format, new Date(milliseconds));
    }
}
