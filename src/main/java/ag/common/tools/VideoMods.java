package ag.common.tools;

/**
 * Kind of live stream the player is given: HLS from the CDN, the local multicast (UDP) stream or
 * its compressed variant. It follows the "stream_type" preference (1 hls, 2 local_low, 3 local),
 * see GlobalVar.videoMode().
 */
public enum VideoMods {
    HLS(1),
    COMPRESS(2),
    UDP(3);

    private final int streamType;

    VideoMods(int streamType) {
        this.streamType = streamType;
    }

    /**
     * Maps a "stream_type" id to its mode. Unknown ids fall back to HLS, the default stream type.
     */
    static VideoMods fromStreamType(int streamType) {
        for (VideoMods mode : values()) {
            if (mode.streamType == streamType)
                return mode;
        }
        return HLS;
    }
}
