/*
 * Formats and parses dates in the patterns yyyy-MM-dd HH:mm:ss and yyyy-MM-dd. It turns counts of
 * seconds and minutes into display text, and derives ages and elapsed-time labels. Every method
 * that needs the current time reads it through currentMillis. Each call builds its own
 * SimpleDateFormat in the device's default time zone.
 */
package cm.hetao.wopao.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具，格式 yyyy-MM-dd HH:mm:ss / yyyy-MM-dd，时长以秒计
 */
public class DateUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    /**
     * 当前时间戳（毫秒）
     */
    public static long currentMillis() {
        // This is the single source of "now" for currentDateTime, yearsSince and
        // relativeTimeOrDash.
        return System.currentTimeMillis();
    }

    /**
     * 当前日期时间 yyyy-MM-dd HH:mm:ss
     */
    public static String currentDateTime() {
        // A new formatter is built per call because SimpleDateFormat keeps mutable state and is
        // not thread-safe.
        return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(new Date(currentMillis()));
    }

    /**
     * 当前时间 yyyy-MM-dd HH:mm:ss（运动开始、结束时间）
     */
    public static String getCurrentTime() {
        return currentDateTime();
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss，失败返回 null
     */
    public static Date parseDate(String dateTime) {
        try {
            // parse reads from the start of the text and ignores anything after a full match.
            return new SimpleDateFormat(DATE_TIME, Locale.CHINA).parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 秒数转 HH:mm:ss，如 1 → 00:00:01
     */
    public static String formatSeconds(int seconds) {
        // Hours are not capped at 24; for example, 3725 gives 1, 125 / 60 = 2 and 5, so
        // "01:02:05", and 90000 gives "25:00:00".
        return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * 分钟数转文字，如 25 → 25分钟，65 → 1小时5分钟
     */
    public static String formatMinutes(int minutes) {
        if (minutes < 60) {
            return minutes + "分钟";
        }
        // Whole hours still show the minutes; for example, 120 gives "2小时0分钟".
        return minutes / 60 + "小时" + minutes % 60 + "分钟";
    }

    /**
     * 由生日 yyyy-MM-dd 计算周岁，无生日返回 0
     */
    public static int yearsSince(String birthday) {
        if (TextUtils.isEmpty(birthday)) {
            return 0;
        }
        Date date;
        try {
            date = new SimpleDateFormat(DATE, Locale.CHINA).parse(birthday);
        } catch (ParseException e) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(date);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(currentMillis());
        // The year difference is reduced by one below if this year's birthday has not come yet.
        int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // && binds tighter than ||, so the test is an earlier month, or the same month and an
        // earlier day. For example, born 2000-08-20 and now 2018-08-19 gives 18, then 17.
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            years--;
        }
        // A birthday in the future gives a negative count, which is clamped to 0.
        return years < 0 ? 0 : years;
    }

    /**
     * 距今多久（刚刚、N分钟前、N小时前、N天前），无时间显示 -
     */
    public static String relativeTimeOrDash(String dateTime) {
        if (TextUtils.isEmpty(dateTime)) {
            return "-";
        }
        Date date = parseDate(dateTime);
        if (date == null) {
            return "-";
        }
        // Integer division truncates, so 59 s gives 0 minutes and "刚刚". A time in the future also
        // gives under 1 minute and so "刚刚".
        long minutes = (currentMillis() - date.getTime()) / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            // For example, 150 minutes gives "2小时前", and 1440 minutes falls through to "1天前".
            return minutes / 60 + "小时前";
        }
        return minutes / (24 * 60) + "天前";
    }

    /**
     * yyyy-MM-dd 转 MM-dd
     */
    public static String shortMonthDay(String date) {
        try {
            return new SimpleDateFormat("MM-dd", Locale.CHINA).format(new SimpleDateFormat(DATE, Locale.CHINA).parse(date));
        } catch (ParseException e) {
            // Text that cannot be parsed is returned unchanged.
            return date;
        }
    }
}
