/*
 * Pins the behaviour of DateFormatUtil, MD5Util and JsonAnalysisHelp to fixed inputs. The time
 * checks are built from the current clock and formatted with at(), which uses the default locale
 * and time zone, so parser and formatter agree on the zone.
 */
package com.dorvalor.rocket.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules of the utilities that the lists, the caches and the sign-in rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilRulesTest {

    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Formats in the default time zone as "yyyy-MM-dd HH:mm:ss", the text form that getBeforeDate
     * parses.
     */
    private static String at(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    @Test
    public void commentTimesAreRelativeTodayAndNullOnOtherDays() {
        long now = System.currentTimeMillis();
        assertEquals("刚刚", DateFormatUtil.timeInTodayInHour(now, null, false));
        // the lists then show the full date instead
        assertNull(DateFormatUtil.timeInTodayInHour(now - DAY, null, false));
        assertTrue(DateFormatUtil.isWithInToday(now));
        assertFalse(DateFormatUtil.isWithInToday(now - DAY));
    }

    @Test
    public void feedTimesCountHoursThenDaysThenGiveTheDate() {
        long now = System.currentTimeMillis();
        // The extra minute keeps the gap past 3 hours even though the clock moves between now and
        // the call; 3 h 1 min still reads as 3 hours.
        assertEquals("3小时前", DateFormatUtil.getBeforeDate(at(now - 3 * HOUR - 60000)));
        assertEquals("3天前", DateFormatUtil.getBeforeDate(at(now - 3 * DAY - 60000)));
        String old = at(now - 60 * DAY);
        // Sixty days back falls outside the relative range, so the result is the first 10
        // characters, the yyyy-MM-dd part.
        assertEquals(old.substring(0, 10), DateFormatUtil.getBeforeDate(old));
        // getBeforeDateTwo takes epoch milliseconds as a decimal string instead of formatted text.
        assertEquals("3天前", DateFormatUtil.getBeforeDateTwo(String.valueOf(now - 3 * DAY - 60000)));
    }

    @Test
    public void md5IsLowerCaseHexOfUtf8() {
        // These are the standard MD5 test values for "abc" and the empty string, in lower-case
        // hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.getMD5String("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.getMD5String(""));
    }

    @Test
    public void missingOrNullJsonValueIsTheTextNull() throws Exception {
        JSONObject o = new JSONObject("{\"name\":\"星河\",\"size\":12,\"childList\":null}");
        assertEquals("星河", JsonAnalysisHelp.getJsonValue(o, "name"));
        // Numbers come back as their text.
        assertEquals("12", JsonAnalysisHelp.getJsonValue(o, "size"));
        // callers test it with != "null"
        assertSame("null", JsonAnalysisHelp.getJsonValue(o, "childList"));
        // A missing key gives the very same String instance as a JSON null, so one identity test
        // covers both cases.
        assertSame("null", JsonAnalysisHelp.getJsonValue(o, "missing"));
    }
}
