// Stand-in for IjkVideoView of ijkplayer's sample application (never published as a library).
// Only the members the app calls, on top of the platform VideoView: the platform player plays
// every stream, so setAndroidPlayer, setRender and stopBackgroundPlay have nothing to switch;
// the aspect ratio is kept but the view fills its layout.
package tv.danmaku.ijk.media.sample.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public class IjkVideoView extends VideoView {
    private static final String TAG = "IjkVideoView";
    private static final String[] ASPECT_RATIOS = {"0", "1", "2", "3", "4", "5"};

    /**
     * Each listener gets this IMediaPlayer, which has no player behind it, where ijkplayer passes
     * the player that plays the stream.
     */
    private final IMediaPlayer player = new IMediaPlayer() {
    };
    private MediaPlayer mediaPlayer;
    private String aspectRatio = "0";

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(mp -> mediaPlayer = mp);
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        setOnInfoListener((MediaPlayer.OnInfoListener) (mp, what, extra) -> listener.onInfo(player, what, extra));
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        setOnErrorListener((MediaPlayer.OnErrorListener) (mp, what, extra) -> listener.onError(player, what, extra));
    }

    public void setAndroidPlayer(boolean androidPlayer) {
        Log.i(TAG, "setAndroidPlayer: " + androidPlayer);
    }

    public void setRender(int render) {
        Log.i(TAG, "setRender: " + render);
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void toggleAspectRatio() {
        int i = 0;
        while (i < ASPECT_RATIOS.length && !ASPECT_RATIOS[i].equals(aspectRatio)) i++;
        aspectRatio = ASPECT_RATIOS[(i + 1) % ASPECT_RATIOS.length];
    }

    /**
     * clearTargetState is ignored in this stub: playback stops either way, while ijkplayer's
     * sample also returns its target state to idle only when the flag is true.
     */
    public void release(boolean clearTargetState) {
        stopPlayback();
        mediaPlayer = null;
    }

    public void stopBackgroundPlay() {
    }

    public ITrackInfo[] getTrackInfo() {
        if (mediaPlayer == null)
            return null;
        MediaPlayer.TrackInfo[] tracks;
        try {
            tracks = mediaPlayer.getTrackInfo();
        } catch (IllegalStateException e) {
            return null;
        }
        ITrackInfo[] result = new ITrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            final MediaPlayer.TrackInfo track = tracks[i];
            result[i] = new ITrackInfo() {
                @Override
                public int getTrackType() {
                    return track.getTrackType();
                }

                @Override
                public String getLanguage() {
                    return track.getLanguage();
                }

                @Override
                public String getInfoInline() {
                    return track.toString();
                }
            };
        }
        return result;
    }

    public int getSelectedTrack(int trackType) {
        if (mediaPlayer == null)
            return -1;
        try {
            return mediaPlayer.getSelectedTrack(trackType);
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    public void selectTrack(int stream) {
        if (mediaPlayer != null)
            mediaPlayer.selectTrack(stream);
    }
}
