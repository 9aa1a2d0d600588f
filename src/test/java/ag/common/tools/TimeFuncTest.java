package ag.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.api.models.Schedule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/** The time rules of the guide and the archive, in a zone away from UTC (Moscow, +3). */
@RunWith(RobolectricTestRunner.class)
public class TimeFuncTest {
    private TimeZone zone;

    @Before
    public void moscow() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    /** "timeError" is device minus server time: a device 10 minutes fast must not put a running programme in the future. */
    @Test
    public void checkNowJudgesByServerClock() {
        GlobalVar.GlobalVars().setPrefInt("timeError", 600);
        long device = System.currentTimeMillis() / 1000;
        assertTrue(TimeFunc.checkNow(device - 300));
        assertFalse(TimeFunc.checkNow(device - 900));
    }

    /** The guide shows a server timestamp on the device clock: a device an hour fast shows 13:00 for 12:00. */
    @Test
    public void guideTimeIsOnDeviceClock() {
        GlobalVar.GlobalVars().setPrefInt("timeError", 3600);
        Schedule schedule = new Schedule();
        schedule.timestamp = 1715936400L; // 2024-05-17 12:00 in Moscow
        schedule.duration = 1800;
        assertEquals("13:00", schedule.time());
        assertEquals("13:30", schedule.timeEnd());
    }

    /** Day names count calendar days, so a minute before midnight is yesterday. */
    @Test
    public void dayNamesFollowCalendarDays() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        int start = (int) (midnight.getTimeInMillis() / 1000);
        assertEquals("Вчера", TimeFunc.whatDayOfTime(start - 60));
        assertEquals("Сегодня", TimeFunc.whatDayOfTime(start + 60));
        assertEquals("Завтра", TimeFunc.whatDayOfTime(start + 86400 + 60));
        assertEquals(TimeFunc.dayHumanFormat().format((start - 2 * 86400L) * 1000), TimeFunc.whatDayOfTime(start - 2 * 86400));
    }

    /** An elapsed time is not shifted by the zone. */
    @Test
    public void elapsedTimeIgnoresZone() {
        assertEquals("01:05:09", TimeFunc.timeShort2().format(3909000L));
    }

    /** Subscription ends come as ISO dates with an offset, as the server writes them. */
    @Test
    public void apiDatesKeepTheirOffset() {
        assertEquals(1715969109000L, TimeFunc.parse("2024-05-17T21:05:09+03:00").getTime());
        assertEquals(1715969109000L, TimeFunc.parse("2024-05-17T18:05:09Z").getTime());
    }
}
