package ag.a24h.api.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ag.a24h.api.ApiSession;
import ag.a24h.api.Message;
import ag.a24h.tools.DataMain;
import ag.common.tools.TimeFunc;

import org.junit.Test;

/** Which channels the demo user (Basic packet: channels 1-3) may watch, and how far back their archive goes. */
public class ChannelAccessTest extends ApiSession {
    private static final long DAY = 86400;

    @Test
    public void onlyChannelsOfSubscribedPacketsAreAccessible() {
        Channel[] movies = DataMain.instance().getCatalog(2).channels;
        assertEquals(2, movies.length);
        assertTrue(movies[0].access());
        assertEquals("Premiere HD", movies[1].name);
        assertFalse(movies[1].access());
    }

    /** First News keeps 3 days of archive; the future is never in it. */
    @Test
    public void archiveReachesBackArchivedDays() {
        Channel channel = DataMain.instance().get(1);
        long now = System.currentTimeMillis() / 1000;
        assertTrue(channel.isAvailable(now - 2 * DAY));
        assertFalse(channel.isAvailable(now - 4 * DAY));
        assertFalse(channel.isAvailable(now + 60));
    }

    /** A guide entry can be played from the archive once it has started. */
    @Test
    public void guideEntriesAreAvailableOnceStarted() throws Exception {
        // today's and tomorrow's guide: late in the day every entry of today has started
        Schedule[][] guide = new Schedule[2][];
        long today = System.currentTimeMillis();
        for (int day = 0; day < 2; day++) {
            int d = day;
            DataMain.instance().get(1).guideList(TimeFunc.sysDayFormat().format(today + day * 86400000L), new Schedule.Loader() {
                public void onLoad(Schedule[] schedules) { guide[d] = schedules; }
                public void onError(int code, Message message) { }
            });
        }
        await(() -> guide[0] != null && guide[1] != null);
        long now = System.currentTimeMillis() / 1000;
        int started = 0, future = 0;
        for (Schedule[] schedules : guide)
            for (Schedule schedule : schedules) {
                assertEquals(schedule.timestamp <= now, schedule.isAvailable());
                if (schedule.timestamp <= now) started++; else future++;
            }
        assertTrue(started > 0 && future > 0);
    }
}
