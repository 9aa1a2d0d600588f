package ag.a24h.api.v3.tools;

import ag.a24h.api.models.History;
import ag.a24h.api.models.contents.Content;

import android.util.Log;

import java.util.HashMap;

/**
 * Keeps, for the contents watched in this run, how far they were watched, so the episode cards
 * show the progress before the server's history is read again.
 */
public class ContentManger {
    private static final String TAG = ContentManger.class.getSimpleName();

    private static final HashMap<Long, History> histories = new HashMap<>();

    /**
     * The progress kept for the content, or null when it was not watched in this run.
     */
    public static History getHistory(long contentId) {
        return histories.get(contentId);
    }

    /**
     * Progress of the content playing now (Content.getCurrent()).
     */
    public static void savePlayBack(long position, long duration) {
        Content content = Content.getCurrent();
        if (content != null)
            savePlayBack(content.getId(), position, duration);
    }

    /**
     * position and duration in seconds. The percentage stays 0 while the duration is unknown.
     */
    public static void savePlayBack(long contentId, long position, long duration) {
        History history = histories.get(contentId);
        if (history == null) {
            history = new History();
            histories.put(contentId, history);
        }
        history.seconds = (int) position;
        history.watchPercentage = duration > 0 ? (int) Math.min(100, position * 100 / duration) : 0;
        Log.i(TAG, "savePlayBack: " + contentId + " position: " + position + " duration: " + duration);
    }
}
