package ag.a24h._leanback.playback.utils;

import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;

import android.util.Log;

/**
 * What the player is playing now: a live (or archive) channel, a VOD content, a trailer, a pack
 * shot before a content, or an advert. One value for the whole app.
 */
public enum PlaybackObjectType {
    live, vod, trailer, pack_shot, ad;

    private static final String TAG = "PlaybackObjectType";

    private static PlaybackObjectType current = live;

    public static PlaybackObjectType getPlaybackObjectType() {
        return current;
    }

    /**
     * A change of type is announced with "playback_object_type" (the ordinal as code), so the
     * controls drop what they showed for the previous kind of object.
     */
    public static void setPlaybackObjectType(PlaybackObjectType type) {
        if (type == null)
            return;
        boolean changed = current != type;
        current = type;
        Log.i(TAG, "setPlaybackObjectType: " + type + " changed: " + changed);
        if (changed)
            GlobalVar.GlobalVars().action("playback_object_type", type.ordinal());
    }

    /**
     * Adverts can't be paused, and neither can a live channel without archive, since there is
     * nothing to resume from.
     */
    public static boolean isPauseAvailable() {
        switch (current) {
            case ad:
                return false;
            case live: {
                ChannelList channel = ChannelList.getCurrent();
                return channel == null || channel.archivedDays != 0;
            }
            default:
                return true;
        }
    }
}
