// Stand-in for ijkplayer (tv.danmaku.ijk.media:ijkplayer-java, not served here). Only the members
// the app calls; the track types are the platform MediaPlayer.TrackInfo ones.
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaPlayer;

public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_AUDIO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;

    int getTrackType();

    String getLanguage();

    String getInfoInline();
}
