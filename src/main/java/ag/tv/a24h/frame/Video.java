/*
 * Plays a channel stream in an Android VideoView and relays its state through app-local
 * broadcasts. play() starts a stream and is reached from either of two receivers registered in
 * onAttach: one listens for "play_url" intents and the other for "event" intents carrying an
 * "action" extra. A 200 ms scheduled task posts to monitorHandler. Its updateTimer turns the
 * player position into "progress" events and play/pause changes into "playState" events, all sent
 * by action(). startPlayback and positionPlayback hold absolute stream time in milliseconds,
 * shared by play, updateTimer and the restart command.
 */
package ag.tv.a24h.frame;

import ag.common.models.Channels;
import ag.common.models.Url;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.tv.a24h.R;
import ag.tv.a24h.amedia.frames.VodFragment;
import ag.tv.a24h.constant.PlayState;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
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
import android.widget.VideoView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Video extends VodFragment implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    public static final String TAG = Video.class.getSimpleName();
    public Boolean blive = true;
    protected ProgressBar pbLoading;
    protected VideoView mVideo;
    protected Channels mChannel;
    protected View mMain;

    /**
     * Handles "play_url" broadcasts by looking the channel up by its int id in DataMain. The
     * "live" long extra, 0 when absent, goes to play() as the start position in seconds, where 0
     * means live from now.
     */
    private BroadcastReceiver mPlayBack =new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            Url url = (Url) intent.getSerializableExtra("url");
            Log.i(TAG,"play_url:"+url.hls);
            long bLive=intent.getLongExtra("live",0);
           int chnl_id=intent.getIntExtra("channel",0);
            Channels channel=DataMain.instanse().get(chnl_id);
            play(url,bLive, channel);
        }
    };

    /**
     * Handles every "event" broadcast, including those this fragment sends itself through
     * action(). Only the five listed commands do anything; other actions such as "progress" fall
     * through the switch. Here play_url carries the Channels object itself rather than an id.
     */
    private BroadcastReceiver  mAction =new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            String action=intent.getStringExtra("action");
            switch (action){
                case "play_url":{
                    Url url = (Url) intent.getSerializableExtra("url");
                    long bLive=intent.getLongExtra("live",0);
                    Channels channel=(Channels) intent.getSerializableExtra("channel");
                    play(url,bLive, channel);
                }break;
                case "restart":{
                    Log.i(TAG,"progress:"+ (positionPlayback/1000)+ TimeFunc.dateFormat().format(positionPlayback));
                    // positionPlayback is absolute milliseconds. Within 30 s of the device clock
                    // it counts as live and becomes 0, so playBack reopens the live stream. For
                    // example, a position 10 000 ms behind now gives 0, while one 60 000 ms behind
                    // is kept.
                    if(Math.abs(positionPlayback-System.currentTimeMillis())<30*1000){
                        positionPlayback=0;
                    }
                    // playBack takes seconds, so the millisecond position is divided by 1000 and
                    // narrowed to int.
                    if(mChannel!=null)  mChannel.playBack((int) (positionPlayback/1000),getActivity());
                }break;
                case "togglePlay":{
                    // Pausing works at any time, but resuming is tried only once play() has set a
                    // channel.
                    if(mVideo.isPlaying()) mVideo.pause();else if(mChannel!=null) mVideo.start();
                }break;
                case "pause":{
                    Log.i(TAG,"Pause");
                    mVideo.pause();
                }break;
                case "stop":{
                    Log.i(TAG,"Stop");
                    mVideo.stopPlayback();
                }break;
            }
        }
    };

    private boolean bAddMessage=false;
    private ScheduledExecutorService myScheduledExecutorService;
    /**
     * A no-argument Handler binds to the Looper of the thread constructing the fragment.
     * updateTimer therefore runs there, not on the executor thread that sends the ticks.
     */
    Handler monitorHandler = new Handler()
    { @Override public void handleMessage(Message msg) { updateTimer(); } };


    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // RECEIVER_NOT_EXPORTED exists from API 33 onward. Earlier versions instead require
        // senders to hold the app's DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mPlayBack, new IntentFilter("play_url"), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(mAction, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mPlayBack, new IntentFilter("play_url"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
            context.registerReceiver(mAction, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    protected void initVideo(){
        // If the runtime lacks setOnInfoListener, the error is caught and playback goes on without
        // buffering callbacks.
        try{
            mVideo.setOnInfoListener(this);
        }catch (NoSuchMethodError err){
            err.printStackTrace();
        }

        // Shutting down any earlier executor keeps a rebuilt view from running two tick loops into
        // monitorHandler.
        if (myScheduledExecutorService != null) myScheduledExecutorService.shutdownNow();
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Ticks start at once and repeat 200 ms after each previous run ends. The executor thread
        // only posts a message.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 0, 200, TimeUnit.MILLISECONDS);

        mVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Log.i(TAG,"ClickVideo");
                // -1 keeps the "value" extra off the intent, since action() adds only values of 0
                // or more.
                action("ClickVideo",-1);
            }
        });
        mVideo.setOnErrorListener(this);
    }


    @Override
    public void onDetach(){
        super.onDetach();
        getActivity().unregisterReceiver(mPlayBack);
        getActivity().unregisterReceiver(mAction);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMain= inflater.inflate(R.layout.fragment_video, container, false);
        pbLoading=mMain.findViewById(R.id.pbLoading);
        mVideo= mMain.findViewById(R.id.Video);
        initVideo();
        return mMain;
    }

    @Override
    public void onDestroyView() {
        // Stopping the loop and dropping queued messages keeps updateTimer from touching mVideo
        // after the view is gone. Nulling the field lets initVideo start fresh.
        if (myScheduledExecutorService != null) {
            myScheduledExecutorService.shutdownNow();
            myScheduledExecutorService = null;
        }
        monitorHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onStop(){
        super.onStop();
        mVideo.stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped on both pause and stop; it comes back only through a new play() call
        // or a togglePlay start.
        mVideo.stopPlayback();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean bRes=true;
        switch (what){
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:pbLoading.setVisibility(View.VISIBLE);action("playState", PlayState.BUFFERING.getText());break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:pbLoading.setVisibility(View.GONE);action("playState", PlayState.PLAYING.getText());break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:pbLoading.setVisibility(View.GONE);action("playState", PlayState.PLAYING.getText());break;
            default:bRes=false;
        }


        return bRes;
    }

    @Override
    protected void action(String action, long newVal) {
        Intent intent = new Intent("event");
        intent.putExtra("action",action);
        if (newVal >= 0) intent.putExtra("value", newVal);
        if(getActivity()!=null) getActivity().getBaseContext().sendBroadcast(intent);
    }

    @Override
    public boolean onError(  MediaPlayer mp, int what, int extra) {
        Toast toast=  Toast.makeText(getActivity(),"не зарабюотало видео проверьте интернет", Toast.LENGTH_LONG);//Для отображения информационного сообщения на экране
        toast.show();//Выводим информационное сообщение на экране
        final Handler mHideHandler =new Handler();
        final Runnable mHideRunnable=new Runnable()
            {@Override
            public void run(){
                action("restart",0);
                mHideHandler.removeCallbacks(this);
           }
            };

          mHideHandler.postDelayed(mHideRunnable,1000);

        return true;
    }


    /**
     * Absolute time in milliseconds at which the current URI begins: the wall clock for live, or
     * position*1000 for archive.
     */
    protected long startPlayback=0;
    /**
     * Last reported absolute time, equal to startPlayback plus the player offset. For example, a
     * start of 1 000 000 with the player at 5 000 gives 1 005 000.
     */
    protected long positionPlayback=0;
    /**
     * Runs on each tick and sends "progress" only when the computed time changed, so a paused or
     * stalled player sends nothing.
     */
    protected void updateTimer()  {
            playState();
            if(mVideo.isPlaying()) {
                long prg=mVideo.getCurrentPosition()+startPlayback;
                if (prg!=positionPlayback) {
                    action("progress",prg);
                    positionPlayback=prg;
                }
            }
    }



    /**
     * Last reported playing state, so that playState broadcasts only on transitions.
     */
    protected boolean isPlaying=false;
    public void playState(){
            if(isPlaying!=mVideo.isPlaying())
            {
                if(mVideo.isPlaying()) {
                    action("playState", PlayState.PLAYING.getText());
                } else {
                    action("playState", PlayState.PAUSED.getText());
                }
                isPlaying = mVideo.isPlaying();
            }
    }

    /**
     * Opens a channel stream, where position is seconds into the archive or 0 for live.
     */
    public void play(Url url,long position,Channels channel) {
        pbLoading.setVisibility(View.VISIBLE);
        mChannel=channel;
        DataMain.instanse().setChannel(mChannel);
        Uri vidUri =Uri.parse(url.hls);


        // The HLS URL is the default; UDP uses url.local, COMPRESS uses url.compress, and any
        // other mode keeps HLS.
        VideoMods mVideoMode =GlobalVar.GlobalVars().videoMode();
            switch(mVideoMode){
                case UDP: {
                    vidUri = Uri.parse(url.local);
                }break;
                case COMPRESS: {
                    vidUri = Uri.parse(url.compress);
                }break;
            }


        // The previous stream is stopped before the new URI is set on the same view.
        mVideo.stopPlayback();
            Log.i(TAG,"play:"+vidUri);
            mVideo.setVideoURI(vidUri);
            mVideo.start();
            // For live playback the current wall clock becomes the start; timeError only feeds the
            // log line.
            if (position == 0) {
                int timeError=GlobalVar.GlobalVars().getPrefInt("timeError");
                long time=System.currentTimeMillis();
                startPlayback=time;
                Log.i(TAG,"!FixTime: server:"+ TimeFunc.dateFormat().format(time)+" second:"+String.valueOf(time)+" || device: "+TimeFunc.timeShort().format(timeError+time));
                action("search_guide",System.currentTimeMillis());
            } else {
                // Archive seconds become milliseconds, so position 1 700 000 000 gives
                // startPlayback 1 700 000 000 000. search_guide gets this same absolute time.
                startPlayback=position*1000;
                action("search_guide",startPlayback);
            }
            positionPlayback=startPlayback;
            // The chosen channel id is saved under the "channel" preference and then broadcast.
            GlobalVar.GlobalVars().setPrefInt("channel",channel.id);
            action("channel",channel.id);
        }

}
