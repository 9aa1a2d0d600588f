package ag.common.tools;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formats of the guide, the archive and the account screens, and the clock
 * correction between the device and the server.
 * <p>
 * Server timestamps are Unix seconds. The "timeError" preference holds device time minus server
 * time in seconds (see Access.serverTime): gmt() turns device time into server time
 * (now() = device seconds + gmt()), and a server timestamp minus gmt() is the same moment on the
 * device clock, which is what the formats below display.
 */
public class TimeFunc {
    public static final String TAG = TimeFunc.class.getSimpleName();

    /**
     * Server time minus device time, in seconds.
     */
    public static int gmt() {
        return -GlobalVar.GlobalVars().getPrefInt("timeError", 0);
    }

    /**
     * Device time minus server time, in seconds: the stored "timeError" itself, the opposite sign
     * of gmt().
     */
    public static int gmt2() {
        return GlobalVar.GlobalVars().getPrefInt("timeError", 0);
    }

    /**
     * The current server time in Unix seconds.
     */
    public static long now() {
        return System.currentTimeMillis() / 1000L + gmt();
    }

    /**
     * True when the time (Unix seconds, server clock) is now or later, that is not yet in the
     * archive; false for a moment that has already passed.
     */
    public static boolean checkNow(long time) {
        return time >= now();
    }

    /**
     * The current date and time, for messages.
     */
    public static String dayNow() {
        return fullDay().format(new Date());
    }

    /**
     * Date and time with seconds, "2024-05-17 21:05:09", for logs.
     */
    public static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /**
     * Date and time with milliseconds, "17.05.2024 21:05:09.120", for logs of stream positions.
     */
    public static SimpleDateFormat fullDate() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.US);
    }

    /**
     * ISO 8601 date and time with offset, as the API sends dates: "2024-05-17T21:05:09+03:00".
     */
    public static SimpleDateFormat fullDate2() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    }

    /**
     * Parses an API date (fullDate2). Returns null when the text is missing or not in that form.
     */
    public static Date parse(String date) {
        if (date == null)
            return null;
        try {
            return fullDate2().parse(date);
        } catch (ParseException e) {
            Log.i(TAG, "parse:" + date, e);
            return null;
        }
    }

    /**
     * Day key of the guide and archive requests, "2024-05-17" (the API's date parameter).
     */
    public static SimpleDateFormat sysDayFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /**
     * Day of a guide page to load, in the API's date form "2024-05-17".
     */
    public static SimpleDateFormat dayFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /**
     * Day of the month, "17", compared as a number to find where a new day starts in the guide.
     */
    public static SimpleDateFormat day() {
        return new SimpleDateFormat("d", Locale.US);
    }

    /**
     * Day shown to the user, "17 мая 2024".
     */
    public static SimpleDateFormat dayHumanFormat() {
        return new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
    }

    /**
     * Short numeric date shown to the user, "17.05.2024".
     */
    public static SimpleDateFormat dayFormatHuman2() {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    }

    /**
     * Date and time of an event shown to the user, such as a device's last login,
     * "17.05.2024 21:05".
     */
    public static SimpleDateFormat fullDay() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    }

    /**
     * Weekday and day of a guide entry, "пт, 17 мая".
     */
    public static SimpleDateFormat shortProductDay() {
        return new SimpleDateFormat("EE, d MMMM", Locale.getDefault());
    }

    /**
     * Start time of a guide entry and the on-screen clock, "21:05".
     */
    public static SimpleDateFormat dataShort() {
        return new SimpleDateFormat("HH:mm", Locale.US);
    }

    /**
     * Time of day with seconds, "21:05:09", for the playback position.
     */
    public static SimpleDateFormat timeShort() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US);
    }

    /**
     * Elapsed time "01:05:09". The value is a duration in milliseconds, so it is formatted in UTC
     * and 0 gives "00:00:00".
     */
    public static SimpleDateFormat timeShort2() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Video position "01:05:09" in the device time zone; callers take the zone offset off the
     * position themselves.
     */
    public static SimpleDateFormat timeShort3() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US);
    }

    /**
     * Names the day of a moment given in Unix seconds relative to today: "Сегодня", "Вчера",
     * "Завтра", or the date for any other day.
     */
    public static String whatDayOfTime(int time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time * 1000L);
        Calendar today = Calendar.getInstance();
        int diff = dayNumber(day) - dayNumber(today);
        switch (diff) {
            case 0:
                return "Сегодня";
            case -1:
                return "Вчера";
            case 1:
                return "Завтра";
            default:
                return dayHumanFormat().format(day.getTime());
        }
    }

    /**
     * Days since the epoch of the calendar's local date, so that two dates differ by whole days
     * whatever their time of day.
     */
    private static int dayNumber(Calendar calendar) {
        long local = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return (int) Math.floorDiv(local, 24L * 60 * 60 * 1000);
    }
}
