package ag.counters;

import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.wrapper.FirebaseWrapper;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Statistics of the screens (pages), the user's actions (events), back navigation, playback and
 * adverts. The hits are sent by ag.a24h.api.Metrics (metrics_url, signed, one session per
 * process); this class keeps the page history for the way back and composes the values.
 *
 * A value that carries more than a number is "data:extra" (URL-encoded, since the sender does not
 * encode); an event aimed at a target (e.g. "offer") is named "event@target".
 */
public class Metrics {
    private static final String TAG = Metrics.class.getSimpleName();

    /**
     * Pages opened, newest first, so that backPage() can return to the one before.
     */
    private static final Deque<String> history = new ArrayDeque<>();
    private static String lastEvent = "";
    private static boolean exist = false;

    /**
     * The sender of ag.a24h.api.Metrics, installed as its instance so that both classes share one
     * session and one page counter.
     */
    private static final class Sender extends ag.a24h.api.Metrics {
        static Sender get() {
            if (!(self instanceof Sender))
                self = new Sender();
            return (Sender) self;
        }

        void page(String page, String event, String data) {
            nCounter++;
            call_event(page, event, data);
        }

        void event(String page, String event, String data) {
            call_event(page, event, data);
        }

        void play(long id, long timeStart, long timeStop) {
            ag.a24h.api.Metrics.playback(id, timeStart, timeStop);
        }

        String last() {
            return lastPage;
        }

        boolean use() {
            return useMetrics;
        }

        static String current() {
            return currentPage;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String value(long data, String extra) {
        return extra == null || extra.isEmpty() ? String.valueOf(data) : data + ":" + encode(extra);
    }

    // Pages

    public static void page(String name, String data) {
        if (history.isEmpty() || !history.peek().equals(name))
            history.push(name);
        Sender.get().page(name, "init", encode(data));
    }

    public static void page(String name, long data) {
        page(name, String.valueOf(data));
    }

    /**
     * Opens a page that has no value of its own.
     */
    public static void pageIndex(String name) {
        page(name, "0");
    }

    public static String getCurrentPage() {
        return Sender.current();
    }

    // Back navigation

    /**
     * Returns to page: the history drops the pages opened after it.
     */
    public static void back(String page, String data) {
        if (history.contains(page))
            while (!history.isEmpty() && !history.peek().equals(page))
                history.pop();
        else
            history.push(page);
        Sender.get().page(page, "back", encode(data));
    }

    public static void back(String page) {
        back(page, "0");
    }

    public static void back(String page, long data) {
        back(page, String.valueOf(data));
    }

    /**
     * Returns to the page opened before the current one ("start" when there is none).
     */
    public static void backPage(long data) {
        if (!history.isEmpty())
            history.pop();
        back(history.isEmpty() ? "start" : history.peek(), data);
    }

    public static void backPage() {
        backPage(0);
    }

    /**
     * Returns to the page the sender saw last before the current one.
     */
    public static void backLast() {
        back(Sender.get().last());
    }

    // Events

    public static void event(String name, long data, String extra, String target) {
        lastEvent = name;
        Sender.get().event(getCurrentPage(), target == null || target.isEmpty() ? name : name + "@" + target, value(data, extra));
    }

    public static void event(String name, long data, String extra) {
        event(name, data, extra, "");
    }

    public static void event(String name, long data) {
        event(name, data, "", "");
    }

    public static void event(String name) {
        event(name, 0);
    }

    public static void eventTarget(String name, long data, String target) {
        event(name, data, "", target);
    }

    /**
     * An event that repeats (e.g. each typed character) is sent once until another event comes.
     */
    public static void eventUnique(String name) {
        if (name.equals(lastEvent))
            return;
        event(name);
    }

    /**
     * An event that goes to Firebase Analytics too.
     */
    public static void eventGlobal(String name) {
        event(name);
        FirebaseWrapper.logEvent(name);
    }

    public static String getLastEvent() {
        return lastEvent;
    }

    /**
     * Whether the show (impression) events of the cards are wanted: only while metrics are sent.
     */
    public static boolean showEvents() {
        return Sender.get().use();
    }

    /**
     * The application is up: the "exist" event is sent once per process.
     */
    public static void exist() {
        if (exist)
            return;
        exist = true;
        event("exist");
    }

    // Playback

    /**
     * A playback milestone of MetricsPlayback (type 2, 3, 4 = 2, 5, 10 minutes): the playback hit
     * carries the channel (or the video), the start position and the type.
     */
    public static void playback(MetricsPlayback playback, int type) {
        long id = playback.getChannel() != 0 ? playback.getChannel() : playback.getVideo();
        Log.i(TAG, "playback: " + id + " type:" + type);
        Sender.get().play(id, playback.getPosition(), type);
    }

    /**
     * Starts the playback session of stream statistics statId: a channel (channelId, the
     * programme of schedule) or a library content. userStart is 1 when the user started it.
     */
    public static void playbackStart(String statId, long channelId, Content content, ScheduleContent schedule,
                                     long userStart, long position, long libraryId) {
        if (channelId != 0)
            MetricsPlayback.addPlayback(channelId, position, schedule == null ? 0 : schedule.getId(), (int) userStart, statId);
        else
            MetricsPlayback.addPlaybackVideo(content == null ? 0 : content.getId(), position, libraryId, (int) userStart, statId);
        event("playback_start", channelId != 0 ? channelId : (content == null ? 0 : content.getId()), statId);
    }

    public static void playbackError(int errorCode, String messageType, Object streamType, String url,
                                     long position, String message, long libraryId, long channelId) {
        event("playback_error", errorCode, messageType + ":" + streamType + ":" + position + ":"
                + (channelId != 0 ? "channel_" + channelId : "library_" + libraryId) + ":" + url + ":" + message);
    }

    // Adverts

    public static void advertisement(String adId, String event, String place, int index, long objectId) {
        event("ad_" + event, objectId, place + ":" + index + ":" + adId);
    }
}
