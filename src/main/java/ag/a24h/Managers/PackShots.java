/*
 * Plays the pack shots of a stream one after another and then hands the film to the player. A
 * single shared instance is reused, and instance() rebinds its events handler on every call, so
 * instance() has to come before play(). play() resets the position, registers the object as a
 * frame under TAG so it receives player events, and starts the first clip through next(). Each
 * "playback_ended" or "pack_shot_error" that arrives while the playback type is pack_shot moves on
 * to the next clip. Once the list runs out, finish() removes the frame and sends "play_library"
 * with the film stream.
 */
package ag.a24h.Managers;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.common.Common;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.util.Log;
import android.view.KeyEvent;

/**
 * Plays the pack shots of a stream (the partner clips shown before a film) one after another,
 * then hands the film itself to the player ("play_library").
 */
public class PackShots extends Manager implements Common {
    private static final String TAG = PackShots.class.getSimpleName();
    /**
     * The one shared instance; its fields carry the current film from event to event, so a second
     * play() replaces the film of the first.
     */
    private static PackShots packShots;

    protected EventsHandler eventsHandler;
    protected Library library;
    protected Stream stream;
    protected Content content;
    /**
     * Position in stream.packShots of the next clip to play; next() advances it.
     */
    protected int index = 0;

    public static PackShots instance(EventsHandler eventsHandler) {
        if (packShots == null)
            packShots = new PackShots();
        packShots.eventsHandler = eventsHandler;
        return packShots;
    }

    public void play(Library library, Stream stream, Content content) {
        this.library = library;
        this.stream = stream;
        this.content = content;
        this.index = 0;
        eventsHandler.addFrame(TAG, this);
        next();
    }

    protected void next() {
        // A stream with no pack shots goes straight to the film. Example: with two pack shots,
        // next() plays index 0 and then 1, and the third call sees index 2 >= 2 and finishes.
        if (stream == null || stream.packShots == null || index >= stream.packShots.length) {
            finish();
            return;
        }
        Stream packShot = new Stream();
        // index is advanced here, so the log below shows a 1-based number: 1 for the first clip.
        packShot.hls = stream.packShots[index++];
        Log.i(TAG, "packShot: " + index);
        // Marks the playback as a pack shot, so that call() only advances on events that come from
        // these clips.
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.pack_shot);
        GlobalVar.GlobalVars().action("play_stream", 0, packShot);
    }

    protected void finish() {
        if (eventsHandler != null)
            eventsHandler.deleteFrame(TAG);
        // Without a film or content there is nothing to play, and only the frame is removed.
        if (stream == null || content == null) return;
        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.vod);
        Stream film = stream;
        // stream is cleared before the film is sent: call() then ignores the film's own
        // playback_ended, and a second finish() cannot send the film twice.
        stream = null;
        GlobalVar.GlobalVars().action("play_library", content.getId(), film);
    }

    @Override
    public void call(String name, long id, JObject data) {
        // After finish() stream is null, so events that come later do nothing.
        if (stream == null) return;
        switch (name) {
            case "playback_ended":
            case "pack_shot_error":
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot)
                    next();
                break;
        }
    }

    @Override
    public boolean focus() {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
