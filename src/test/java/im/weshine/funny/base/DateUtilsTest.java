/*
 * Checks DateUtils.parseDate with three patterns that parse and one that returns null.
 */
package im.weshine.funny.base;

import im.weshine.funny.util.DateUtils;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DateUtilsTest {

    @Test
    public void parsesTheThreeKnownPatternsAndNoOther() throws Exception {
        // In this pattern "SS" after the plus sign is the milliseconds field, so "+08" becomes 8
        // ms and not an offset. The hour read back in UTC is 5, so this text is parsed as UTC.
        Date utc = DateUtils.parseDate("2018-03-04T05:06:07+08", "yyyy-MM-dd'T'HH:mm:ss+SS");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(utc);
        assertEquals(5, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(8, c.get(Calendar.MILLISECOND));

        // This pattern's result is read in the default time zone, so it is checked through a local
        // Calendar.
        Date local = DateUtils.parseDate("2018-03-04 05:06:07", "yyyy-MM-dd HH:mm:ss");
        c = Calendar.getInstance();
        c.setTime(local);
        assertEquals(2018, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(7, c.get(Calendar.SECOND));

        Date day = DateUtils.parseDate("2018-03-04", "yyyy-MM-dd");
        c.setTime(day);
        assertEquals(4, c.get(Calendar.DAY_OF_MONTH));
        // A date-only pattern gives midnight: hour 0.
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));

        // A pattern outside the three gives null instead of a date or an exception.
        assertNull(DateUtils.parseDate("2018/03/04", "yyyy/MM/dd"));
    }
}
