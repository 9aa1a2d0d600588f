/*
 * Tracks the playback now being watched and reports elapsed-time milestones for it to Metrics. The
 * static addPlayback or addPlaybackVideo methods create a record and install it as the single
 * shared current one. After that, callers feed update with a stream id and an elapsed time. Each
 * milestone timer fires at most once per record, so a new record starts its milestones again.
 */
package ag.counters;

public class MetricsPlayback {
    /**
     * One milestone: the threshold to pass, the type passed to Metrics.playback, and whether it
     * has already fired.
     */
    class PlaybackTimer {
        long time;
        int type;
        boolean use;
        PlaybackTimer(long t, int i) {
            time = t;
            type = i;
            use = false;
        }
    }
    /**
     * Thresholds are 120, 300 and 600, in whatever unit update receives, with types 2, 3 and 4.
     * The array is per instance, so the fired flags reset with each new record.
     */
    private PlaybackTimer[] playbacks = new PlaybackTimer[]{
            new PlaybackTimer(2 * 60, 2),
            new PlaybackTimer(5 * 60, 3),
            new PlaybackTimer(10 * 60, 4),
    };
    /**
     * The only record update looks at. It is replaced wholesale by setCurrent.
     */
    private static MetricsPlayback current;
    private long channel = 0;
    private long position = 0;
    private long program = 0;
    private long video = 0;
    private long episode = 0;
    private int playbackStart = 0;
    private String streamStat;

    /**
     * Channel form. video and episode stay 0.
     */
    public MetricsPlayback(long channel, long position, long program, int playbackStart, String streamStat){
        this.channel = channel;
        this.position = position;
        this.program = program;
        this.streamStat = streamStat;
        this.playbackStart = playbackStart;

    }

    // The trailing int only tells this video constructor apart from the channel one.
    public MetricsPlayback(long video, long position, long episode,
                           int playbackStart, String streamStat, int videos){
        // Video form. channel and program stay 0.
        this.video = video;
        this.position = position;
        this.episode = episode;
        this.streamStat = streamStat;
        this.playbackStart = playbackStart;
    }

    /**
     * Does nothing unless a record is current and its streamStat equals id. The comparison is
     * strict, so time 120 fires nothing and 121 fires type 2. A call with 400 fires types 2 then 3
     * in array order, and a later call with 700 fires only 4.
     */
    public static void update(String id, long time){
        if(current!=null && current.streamStat.equals(id)){
            for(PlaybackTimer t:current.playbacks)
                if(!t.use && t.time<time){
                    t.use=true;
                    Metrics.playback(current, t.type);
                }
        }
    }

    public long getChannel() {
        return channel;
    }

    public long getPosition() {
        return position;
    }

    public long getProgram() {
        return program;
    }

    public long getVideo() {
        return video;
    }

    public long getEpisode() {
        return episode;
    }

    public int getPlaybackStart() {
        return playbackStart;
    }

    public static void addPlayback(long channel, long position, long program, int playbackStart, String streamStat){
        setCurrent(new MetricsPlayback(channel, position, program, playbackStart, streamStat));
    }

    public static void addPlaybackVideo(long video, long position, long episode,
                                        int playbackStart, String streamStat){
        setCurrent(new MetricsPlayback(video, position, episode, playbackStart, streamStat, 1));
    }

    public static void setCurrent(MetricsPlayback current) {
        MetricsPlayback.current = current;
    }
}
