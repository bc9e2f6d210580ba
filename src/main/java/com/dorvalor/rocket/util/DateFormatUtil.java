package com.dorvalor.rocket.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts of the lists: plain dates, and the "n minutes/hours/days ago" forms of comments and
 * posts.
 */
public class DateFormatUtil {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The day of a time in milliseconds, as yyyy-MM-dd.
	 */
	public static String format(long time) {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date(time));
	}

	/**
	 * The calendar's date and minute, as yyyy-MM-dd HH:mm.
	 */
	public static String formatToTime(Calendar calendar) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
				.format(calendar.getTime());
	}

	/**
	 * True when the time in milliseconds falls on today's date.
	 */
	public static boolean isWithInToday(long time) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		// Day of year repeats every year, so the year is compared too.
		return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * For a time of today, how long ago it was ("刚刚", "n分钟前", "n小时前"); null for a time of
	 * another day, which the callers then show as a date. inSeconds tells that the time is given
	 * in seconds instead of milliseconds.
	 */
	public static String timeInTodayInHour(long time, Context context, boolean inSeconds) {
		if (inSeconds) {
			// Seconds to milliseconds: 90 becomes 90000.
			time *= 1000;
		}
		if (!isWithInToday(time)) {
			return null;
		}
		// Whole units rounded down: 150 minutes ago gives "2小时前".
		return ago(System.currentTimeMillis() - time);
	}

	/**
	 * How long ago a time given as yyyy-MM-dd HH:mm:ss was: "刚刚", "n分钟前", "n小时前", "n天前"
	 * within a month, else its date; the text itself when it is no such time.
	 */
	public static String getBeforeDate(String time) {
		Date date;
		try {
			date = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault()).parse(time);
		} catch (ParseException e) {
			return time;
		}
		long diff = System.currentTimeMillis() - date.getTime();
		// Within 30 days: 45 hours gives "1天前"; a future time gives a negative diff and "刚刚".
		if (diff < 30 * DAY) {
			return ago(diff);
		}
		return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(date);
	}

	/**
	 * As getBeforeDate, for a time given in milliseconds as text.
	 */
	public static String getBeforeDateTwo(String time) {
		long millis;
		try {
			millis = Long.parseLong(time);
		} catch (NumberFormatException e) {
			return time;
		}
		// The millisecond remainder is lost in the text round trip, changing the result by under a
		// second.
		return getBeforeDate(new SimpleDateFormat(TIME_PATTERN, Locale.getDefault())
				.format(new Date(millis)));
	}

	private static String ago(long diff) {
		if (diff < MINUTE) {
			// Also taken by a negative diff, a time still to come.
			return "刚刚";
		} else if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		} else if (diff < DAY) {
			return diff / HOUR + "小时前";
		}
		return diff / DAY + "天前";
	}
}
