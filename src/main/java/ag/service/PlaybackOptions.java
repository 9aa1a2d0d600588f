package ag.service;

import ag.a24h.api.models.system.Track;
import ag.common.tools.GlobalVar;

import android.util.Log;

import java.util.ArrayList;

/**
 * The audio, subtitle and video tracks of the stream that plays, and the audio and subtitle track
 * chosen. The player fills the lists; choosing a track asks the player to switch to it through the
 * "play_language" and "play_subtitle" events.
 */
public class PlaybackOptions {
    private static final String TAG = PlaybackOptions.class.getSimpleName();

    private static final ArrayList<Track> audioTracks = new ArrayList<>();
    private static final ArrayList<Track> subtitleTracks = new ArrayList<>();
    private static final ArrayList<Track> videoTracks = new ArrayList<>();
    private static Track audioTrack = null;
    private static Track subtitleTrack = null;

    public static ArrayList<Track> getAudioTracks() {
        return audioTracks;
    }

    public static ArrayList<Track> getSubtitleTracks() {
        return subtitleTracks;
    }

    public static ArrayList<Track> getVideoTracks() {
        return videoTracks;
    }

    public static Track getAudioTrack() {
        return audioTrack;
    }

    public static Track getSubtitleTrack() {
        return subtitleTrack;
    }

    /**
     * Chooses the audio track and asks the player to play it.
     */
    public static void setAudioTrack(Track track) {
        audioTrack = track;
        Log.i(TAG, "audio:" + track.getId());
        GlobalVar.GlobalVars().action("play_language", track.getId(), track);
    }

    public static void setSubtitleTrack(Track track) {
        setSubtitleTrack(track, true);
    }

    /**
     * Chooses the subtitle track. With play false the player has switched already and is not
     * asked again.
     */
    public static void setSubtitleTrack(Track track, boolean play) {
        subtitleTrack = track;
        Log.i(TAG, "subtitle:" + track.getId() + " play:" + play);
        if (play)
            GlobalVar.GlobalVars().action("play_subtitle", track.getId(), track);
    }

    /**
     * Empties the track lists before the player lists the tracks of a stream again. The chosen
     * tracks are kept until prepareAudioTracks and prepareTextTracks match them to the new lists.
     */
    public static void clear() {
        audioTracks.clear();
        subtitleTracks.clear();
        videoTracks.clear();
    }

    /**
     * Points the chosen audio track at the entry of the new list for the same track of the
     * stream, or drops the choice when the stream has no such track.
     */
    public static void prepareAudioTracks() {
        audioTrack = match(audioTrack, audioTracks);
    }

    /**
     * The same as prepareAudioTracks for the subtitles. The "off" entry (track -2) is not in the
     * list and stays chosen.
     */
    public static void prepareTextTracks() {
        if (subtitleTrack == null || subtitleTrack.track_id != -2)
            subtitleTrack = match(subtitleTrack, subtitleTracks);
    }

    private static Track match(Track chosen, ArrayList<Track> list) {
        if (chosen == null)
            return null;
        for (Track track : list) {
            if (track.render_index == chosen.render_index && track.group_id == chosen.group_id
                    && track.track_id == chosen.track_id)
                return track;
        }
        return null;
    }
}
