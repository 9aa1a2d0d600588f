/*
 * Hosts the video view and turns play requests into playback, reporting state to the rest of the
 * app as named actions. Requests arrive either as a "play_url" broadcast, with the channel looked
 * up by id, or as a "play_url" event, with the channel carried in the intent. play picks the
 * stream URL for the current video mode, configures and starts the player, and fixes startPlayback
 * as the absolute time of position zero. A single-thread scheduler posts to monitorHandler every
 * 200 ms, and updateTimer then emits "playState" changes and "progress" in absolute milliseconds.
 * The receiver is registered in onAttach and removed in onDetach, the player is released in
 * onPause and onStop, and the scheduler started in initVideo is shut down in onDestroyView.
 */
package ag.tv.a24h.v3.player;

import ag.common.models.Channels;
import ag.common.models.Url;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.tv.a24h.R;
import ag.tv.a24h.constant.PlayState;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.v3.Fragmets.BaseFragment;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.sample.widget.media.IjkVideoView;

public class VideoIJK extends BaseFragment implements IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener {

    public static final String TAG = VideoIJK.class.getSimpleName();

    public Boolean blive=true;
    protected IjkVideoView mVideo;
    protected Channels mChannel;
    /**
     * Restart point in seconds, rounded down to 10 s by the "startTime" event; restart, resume and
     * togglePlay replay the channel from here.
     */
    protected long StartTime;

    protected ProgressBar pbLoading;
    /**
     * The channel extra is an id resolved through DataMain, and the "live" extra is passed as the
     * start position, where 0 means live.
     */
    private BroadcastReceiver mPlayBack = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Url url =  (Url)intent.getSerializableExtra("url");
            Log.i(TAG,"play_url:" + url.hls);
            long bLive=intent.getLongExtra("live",0);
            int channelId=intent.getIntExtra("channel",0);
            Channels channel= DataMain.instanse().get(channelId);
            VideoIJK.this.play(url, bLive,channel);
        }
    };
    /**
     * Handler() binds to the looper of the thread constructing the fragment, so the scheduler's
     * posts make updateTimer run there rather than on the executor thread.
     */
    Handler monitorHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_video_ijk, container, false);
        pbLoading=(ProgressBar)mMainView.findViewById(R.id.pbLoading);
        mVideo = (IjkVideoView)mMainView. findViewById(R.id.Video);

        initVideo();
        return mMainView;
    }

    @Override
    protected void action(String action, long newVal) {
        // Each action goes both to GlobalVar's dispatcher under this fragment's actionName and
        // through actionOld.
        GlobalVar.GlobalVars().runAction(actionName, action, newVal);
        actionOld(action, newVal);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(mPlayBack);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // On API 33 and later the receiver is flagged not exported; older versions instead limit
        // senders to holders of the app-defined permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mPlayBack, new IntentFilter("play_url"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mPlayBack, new IntentFilter("play_url"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mVideo.stopPlayback();
        mVideo.release(true);
        mVideo.stopBackgroundPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVideo.stopPlayback();
        mVideo.release(true);
        mVideo.stopBackgroundPlay();
    }



    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // The message asks the user to check their internet connection; a "restart" action follows
        // one second later.
        Toast.makeText(getActivity(), "Не удается запустить воспроизведение, проверьте интернет", Toast.LENGTH_SHORT).show();

        final Handler mHideHandler = new Handler();
        final Runnable mHideRunnable = new Runnable() {
            @Override
            public void run() {
                action("restart",0);
                mHideHandler.removeCallbacks(this);
            }
        };
        mHideHandler.postDelayed(mHideRunnable, 1000);

        // Returning true reports the error as handled.
        return true;
    }


    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // Returns true only for buffering start and end; other codes, including audio rendering
        // start, report false.
        boolean result = true;
        Log.i(TAG, "what:" + what + " extra:" + extra);
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Reports the BUFFERING state to listeners.
                action("playState",PlayState.BUFFERING.getText());
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                pbLoading.setVisibility(View.GONE);
                action("pbLoading",0);
                break;
            case  IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                pbLoading.setVisibility(View.GONE);
                action("pbLoading",0);
                // falls through: reported as not handled

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Created in initVideo and shut down in onDestroyView, so its lifetime matches the inflated
     * view.
     */
    private ScheduledExecutorService myScheduledExecutorService;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myScheduledExecutorService.shutdownNow();
    }

    protected void initVideo(){
        // If the view class lacks setOnInfoListener, the error is logged and setup continues
        // without info callbacks.
        try {
            mVideo.setOnInfoListener(this);
        }catch (NoSuchMethodError err){
            err.printStackTrace();
        }

        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The task only posts a message, so the player and views are touched on the handler's
        // thread; polling starts at once and repeats 200 ms after each run.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                  monitorHandler.sendMessage(monitorHandler.obtainMessage());
                                                              }
                                                          }, 0, 200, TimeUnit.MILLISECONDS
        );

        mVideo.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          Log.i(TAG,"ClickVideo");
                                          action("ClickVideo", -1);
                                      }
                                  }
        );
        mVideo.setOnErrorListener(this);

        mVideo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    action("FocusVideo", -1);
            }
        });

    }
    protected void updateTimer(){

        playState();

        // Emits only when playing and changed, e.g. position 1000 s gives startPlayback 1,000,000,
        // and 5,000 ms played later gives progress 1,005,000.
        if(mVideo.isPlaying()) {
            long prg=mVideo.getCurrentPosition() + startPlayback;
            if(prg!=positionPlayback){
                action("progress",prg);
                positionPlayback=prg;
            }
        }
    }

    /**
     * Last state reported by playState, used to emit only on transitions.
     */
    protected boolean isPlaying = false;

    public void playState() {

        // Each switch to playing hides the spinner, announces PLAYING and reapplies the preferred
        // audio language.
        if(isPlaying!=mVideo.isPlaying()){
            if(mVideo.isPlaying()) {
                action("pbLoading",0);
                pbLoading.setVisibility(View.GONE);
                action("playState",PlayState.PLAYING.getText());
                initAudio();
            } else {
                action("playState",PlayState.PAUSED.getText());
            }

            isPlaying=mVideo.isPlaying();
        }
    }
    protected void initPlayerIJK() {

        // The "player_type" preference selects render 3 when the device file exists, and turns the
        // Android player off when true.
        boolean player_type = GlobalVar.GlobalVars().getPrefBoolean("player_type");
        // present on Amlogic devices
        File amlFile =  new File("/sys/class/video/screen_mode");
        if (amlFile.exists()) {
            if (player_type)
                mVideo.setRender(3);
            else
                mVideo.setRender(1);
        } else {
            mVideo.setRender(1);
        }

        mVideo.setAndroidPlayer(player_type ? false : true);

        String display_list = GlobalVar.GlobalVars().getPrefStr("display_list");
        mVideo.setAspectRatio(display_list);
    }

    /**
     * Chooses an audio track of type 2 whose language equals the "audio_list" preference.
     * trackIndex counts positions across all tracks, not only audio ones. A matching track that is
     * already selected ends the loop; otherwise the last match wins. selectTrack is called only
     * when that choice differs from the current track. Any exception, such as a track without a
     * language, is logged and leaves the current track unchanged.
     */
    protected void initAudio(){
        try {
            ITrackInfo[] tracks = mVideo.getTrackInfo();

            int trackIndex=-1;
            int selectTrack = -1;
            String language = GlobalVar.GlobalVars().getPrefStr("audio_list");
            for (ITrackInfo tr : tracks) {
                trackIndex++;
                if (2 == tr.getTrackType()) {
                    Log.i(TAG, "Track:" + tr.getLanguage() + " info " + tr.getInfoInline()
                            +"selectTrack:" + mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                            + " option:" + language
                            + " z:" +  trackIndex
                            + " playBack:" +  mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    );



                    if (tr.getLanguage().equals(language)) {
                        Log.i(TAG, "Select Track:" + tr.getLanguage() + " info " + tr.getInfoInline()
                                +"selectTrack:" + mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                                + " option:" + language
                                + " z:" +  trackIndex
                                + " playBack:" +  mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                        );

                        selectTrack = trackIndex;
                        if (mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) == trackIndex) {
                            selectTrack = trackIndex;
                            break;
                        }
                    }
                }
            }
            if (selectTrack != -1 && selectTrack != mVideo.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO)) {
                mVideo.selectTrack(selectTrack);
            }
        } catch (Exception err) {
            Log.e(TAG, err.getMessage());
        }
    }


    public void play(Url url, long position, Channels channel ) {
        // The spinner stays up until buffering ends or playState sees playback start.
        action("pbLoading",1);
        pbLoading.setVisibility(View.VISIBLE);
        mChannel=channel;
        DataMain.instanse().setChannel(channel);
        Uri vidUri = Uri.parse(url.hls);
        VideoMods mVideoMode=GlobalVar.GlobalVars().videoMode();
        // Modes other than UDP and COMPRESS keep the HLS URL.
        switch (mVideoMode){
            case UDP:
                vidUri = Uri.parse(url.local);
                break;
            case COMPRESS:
                vidUri = Uri.parse(url.compress);
                break;
        }

        Log.i(TAG,"PauseFragment set");
        action("loadTime", System.currentTimeMillis());
        // Stops the previous stream before the new URI and render settings are applied.
        mVideo.stopPlayback();

        Log.i(TAG, "play:" + vidUri);
        // HLS forces the Android player with render 1; the other modes take their settings from
        // preferences in initPlayerIJK.
        if(mVideoMode.equals(VideoMods.HLS)){
            mVideo.setAndroidPlayer(true);
            mVideo.setRender(1);
        } else
            initPlayerIJK();


        mVideo.setVideoURI(vidUri);

        mVideo.start();
        // Position 0 means live, so the current time in milliseconds becomes the progress base;
        // otherwise position is in seconds and is scaled to milliseconds.
        if(position==0) {
            int timeError=GlobalVar.GlobalVars().getPrefInt("timeError");
           long time =System.currentTimeMillis();
            startPlayback = time;
            Log.i(TAG,"!FixTime: server:"
                    + TimeFunc.dateFormat().format(time)
                    + " second:" + String.valueOf(time)
                    + " || device: " + TimeFunc.timeShort().format((long)1000*(timeError +time)));

            action("search_guide", System.currentTimeMillis());
        } else {
            startPlayback=position*1000;
            // The guide search uses the same millisecond base, so the guide matches the progress
            // values that updateTimer will send.
            action("search_guide", startPlayback);
        }
        // Resets the last emitted progress so the first differing position is reported.
        positionPlayback=startPlayback;
        GlobalVar.GlobalVars().setPrefInt("channel",channel.id);
        action("channel", channel.id);

    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action){
            case "play_url":
                Url url = (Url) intent.getSerializableExtra("url");
                long bLive = intent.getLongExtra("live", 0);
                // Unlike the broadcast receiver, this path takes the whole channel object from the
                // intent.
                Channels channel = (Channels) intent.getSerializableExtra("channel");
                play(url, bLive, channel);
            break;
            case "restart":
                Log.i(TAG,"progress:" + Math.round(StartTime/1000) + TimeFunc.dateFormat().format(StartTime));
                if(mChannel!=null)
                  mChannel.playBack(StartTime, getActivity());

                break;

            case "startTime":
                // Rounds milliseconds down to 10 s and stores seconds, e.g. 1,234,567 ms gives 123
                // and then 1230.
                StartTime=value/(long)10000;
                StartTime=StartTime*(long)10;
                break;

                // Resume restarts the stream from StartTime through the channel rather than
                // unpausing the player.
                case "resume": {
                action("pbLoading",1);
                pbLoading.setVisibility(View.VISIBLE);
                mChannel.playBack(StartTime, getActivity());
            }
            break;

            case "togglePlay":
                // Unpausing also replays from StartTime instead of calling start on the paused
                // view.
                if(mVideo.isPlaying())
                    mVideo.pause();
                else
                mChannel.playBack(StartTime, getActivity());
                break;

            case "pause":
                Log.i(TAG,"Pause");
                mVideo.pause();
                break;

            case "stop":
                Log.i(TAG,"Stop");
                mVideo.stopPlayback();
                break;

        }
    }
    /**
     * Absolute time in milliseconds of player position zero, set by play and added to the current
     * position in updateTimer.
     */
    protected long startPlayback =0;
    /**
     * Last progress value emitted, so repeated positions are not reported again.
     */
    protected long positionPlayback =0;
}
