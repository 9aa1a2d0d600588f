/*
 * Formats and parses dates and durations with SimpleDateFormat in the Russian locale. Each call
 * creates a new formatter, so no formatter is shared between threads. The UTC helpers set the zone
 * explicitly, while the others use the default zone. Parse errors are logged and returned as null.
 */
package ru.welsavia.channelone.tv1player.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtils {

    val LOCALE_RU = Locale("ru")

    const val UTC_DATE_TIME_WITHOUT_MS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    const val UTC_FULL_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    const val ONLY_TIME_PATTERN = "HH:mm:ss"
    const val ISO_8601_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

    private fun getUTCSimpleDateFormat(format: String): SimpleDateFormat {
        return SimpleDateFormat(format, LOCALE_RU).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    /**
     * Splits a duration by integer division. Minutes and seconds wrap at 60, but hours do not. For
     * example, 3725000 ms gives "01:02:05", and 125000 ms has no hours and gives "02:05".
     */
    fun getFormattedTime(milliseconds: Long): String {
        val seconds: Int = (milliseconds / 1000).toInt() % 60
        val minutes: Int = (milliseconds / (1000 * 60)).toInt() % 60
        val hours: Int = (milliseconds / (1000 * 60 * 60)).toInt()
        return if (hours > 0) {
            String.format(LOCALE_RU, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(LOCALE_RU, "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Reads the value as epoch milliseconds and prints only the UTC clock time, so 90000000 ms,
     * which is 25 hours, prints "01:00:00".
     */
    fun getFormattedDate(milliseconds: Long): String {
        val date = Date(milliseconds)
        return getUTCSimpleDateFormat(ONLY_TIME_PATTERN).format(date)

    }

    fun stringToDate(date: String?, format: String, isUtcTimeZone: Boolean): Date? {
        date ?: return null
        return try {
            // Only ParseException is caught, so an invalid pattern throws IllegalArgumentException
            // out of this method.
            SimpleDateFormat(format, LOCALE_RU).run {
                if (isUtcTimeZone) {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // Uppercasing lets a lowercase 't' or 'z' in the input match the quoted literals
                // in the UTC patterns.
                parse(date.uppercase())
            }
        } catch (e: ParseException) {
            Loggi.e("String to date parse error: ", e)
            null
        }
    }

    /**
     * Any exception is caught here, including one from an invalid pattern.
     */
    fun dateToString(date: Date, format: String, isUtcTimeZone: Boolean): String? {
        return try {
            SimpleDateFormat(format, LOCALE_RU).run {
                if (isUtcTimeZone) {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                format(date)
            }
        } catch (e: Exception) {
            Loggi.e("Date to string format error: ", e)
            null
        }
    }

    fun fullUtcDateToMills(date: String): String? {
        // Returns epoch milliseconds as a decimal string, or null when the input does not match
        // the millisecond UTC pattern.
        return stringToDate(date, UTC_FULL_DATE_PATTERN, true)?.run { String.format(LOCALE_RU, "%d", time) }
    }

    /**
     * Formats the current time as a UTC string and parses it back, so the result keeps millisecond
     * precision.
     */
    fun getUTCdatetimeAsDate(): Date? {
        return stringUTCDateToDate(getUTCdatetimeAsString())
    }

    fun getFormatedDatetimeAsString(date: Date): String {
        // No zone is set, so the time is printed in the default zone, unlike getFormattedDate.
        return SimpleDateFormat(ONLY_TIME_PATTERN, LOCALE_RU).format(date)
    }

    private fun stringUTCDateToDate(strDate: String): Date? {
        // The string is read in the UTC zone. A parse failure returns null.
        val dateFormat = getUTCSimpleDateFormat(UTC_FULL_DATE_PATTERN)
        var destDate: Date? = null
        try {
            destDate = dateFormat.parse(strDate)
        } catch (e: ParseException) {
            Loggi.e("DATE_PARSING", e)
        }
        return destDate
    }

    private fun getUTCdatetimeAsString(): String {
        val sdf = SimpleDateFormat(UTC_FULL_DATE_PATTERN, LOCALE_RU)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }


    /**
     * Integer division truncates, so 1999 becomes 1.
     */
    fun Long.msToSeconds(): Long {
        return this / 1000
    }

    fun Long.secondsToMs(): Long {
        return this * 1000
    }

    suspend fun measureTimeInSec(payload: suspend () -> Unit): Long {
        val start: Long = System.currentTimeMillis()
        payload.invoke()
        return System.currentTimeMillis() - start
    }
}
