/*
 * Plays the current video in a VideoView and reports its state to the other fragments. A
 * "vodVideo" event triggers Payment.load. onLoad then starts playback only if some payment has a
 * non-zero amedia value; otherwise it shows a confirm dialog naming the tariffs that include it. A
 * single-thread scheduler posts a message to monitorHandler every 200 ms, and updateTimer sends
 * "playState", "duration" and "progress" events. Transport events act on the VideoView, media keys
 * are turned into those events, and player errors replay the same URL after one second.
 */
package ag.tv.a24h.amedia.frames;

import ag.common.models.JObject;
import ag.common.models.Payment;
import ag.common.models.Tariffs;
import ag.common.tools.WinTools;
import ag.tv.a24h.R;
import ag.tv.a24h.constant.PlayState;
import ag.tv.a24h.tools.Common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VodPlayerFragment extends VodFragment implements
        android.media.MediaPlayer.OnInfoListener, android.media.MediaPlayer.OnErrorListener,
        Common, JObject.Loader {

    public static final String TAG = VodPlayerFragment.class.getSimpleName();

    protected String sPlayUrl;
    protected VideoView mVideo;
    protected ProgressBar pbLoading;
    /**
     * Last duration reported, in ms; a new "duration" event is sent only when the VideoView
     * reports a different value.
     */
    protected long duration;
    /**
     * Created in init(); shut down on detach and before init() creates a new one.
     */
    ScheduledExecutorService myScheduledExecutorService;

    /**
     * Created on the thread that builds the fragment, so handleMessage runs updateTimer there and
     * not on the scheduler thread.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer(false);
        }
    };

    /**
     * positionPlayback is the last progress sent, in ms and including the startPlayback offset;
     * "restart" seeks back to it.
     */
    protected long startPlayback = 0, positionPlayback = 0;
    protected boolean isPlaying = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_vod_player, container, false);

        mVideo = (VideoView) mMainView.findViewById(R.id.Video);
        pbLoading = (ProgressBar) mMainView.findViewById(R.id.pbLoading);
        init();
        return mMainView;
    }


    public void play( String url ){
        // Reports paused at once; onInfo switches to PLAYING when rendering starts, and hides the
        // spinner shown next.
        action("playState", PlayState.PAUSED.getText() );
        Log.i(TAG, "play:"+url);
        pbLoading.setVisibility(View.VISIBLE);
        sPlayUrl = url;
        mVideo.stopPlayback();
        Uri vidUri = Uri.parse( url );
        mVideo.setVideoURI(vidUri);
        mVideo.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Runs every 200 ms and after each seek, and sends a playState event on every call whether or
     * not the state changed. Duration and progress are sent only while playing, or when bMust
     * forces it so a seek while paused still reports the new position. Each is sent only when it
     * differs from the last value.
     */
    protected void updateTimer( boolean bMust ){
        playState(bMust);
        if( mVideo.isPlaying() || bMust ) {
            if( duration !=  mVideo.getDuration()){
                duration = mVideo.getDuration();
                action("duration",duration);
            }
            // Example: a stream position of 60000 with startPlayback 0 reports progress 60000.
            long prg = mVideo.getCurrentPosition()+startPlayback;
            if( prg != positionPlayback){
                action("progress",prg);
                positionPlayback = prg;
            }
        }

    }

    public void playState(boolean bUpdate){

        if( mVideo.isPlaying() ){
            action("playState", PlayState.PLAYING.getText() );
        } else {
            action("playState", PlayState.PAUSED.getText() );
        }
        isPlaying = mVideo.isPlaying();
    }

    @Override
    protected void init(){
        // VideoView.setOnInfoListener exists only from API 17; catching NoSuchMethodError lets
        // init go on without buffering feedback on older platforms.
        try {
            mVideo.setOnInfoListener(this);
        } catch ( NoSuchMethodError err){
            err.printStackTrace();
        }
        mVideo.setOnErrorListener(this);
        // Stops any previous poller, so calling init() again does not leave two running.
        if( myScheduledExecutorService != null ) {
            myScheduledExecutorService.shutdown();
        }
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // poll the player state every 200 ms on the main thread
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
        mVideo.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( android.media.MediaPlayer mp) {
                // This fragment only sends "finish" at the end of a video; it starts nothing next
                // itself.
                action("finish",0);
            }
        });
    }

    @Override
    protected void onEvent(String sAction, long val, Intent intent) {
        // super.onEvent runs first, so mVodVideo already holds the new video when the Payment
        // callback plays it.
        super.onEvent(sAction, val, intent);
        switch (sAction){
            case "vodVideo":
                Payment.load( this);
                break;
            case "stop":
                mVideo.stopPlayback();
                break;
            case "pause":
                mVideo.pause();
                break;
            case "resume":
                mVideo.start();
                break;
            case "togglePlay":
                if (mVideo.isPlaying()) {
                    mVideo.pause();
                } else {
                    mVideo.start();
                }
                break;
            case "restart":
                // A positionPlayback of 0 means nothing has been reported yet, so playback resumes
                // wherever the player is.
                if( positionPlayback > 0) {
                    mVideo.seekTo( (int) positionPlayback);
                }
                mVideo.start();
                break;
            case "seek":
                seek((int) val);
                break;
            case "forward":
                forward();
                break;
            case "rewind":
                rewind();
                break;

        }
    }

    /**
     * Restarts playback after seekTo only if it was running before, then forces an immediate state
     * and progress report, even when paused.
     */
    protected void seek( int nPosition){
        boolean bPlay = mVideo.isPlaying();
        mVideo.seekTo( nPosition );
        if( bPlay ) {
            mVideo.start();
        }
        updateTimer(true);
    }

    // jumps go to 5-minute boundaries
    protected void rewind(){
        // Integer division snaps down: at 700000 ms, (700000 - 150000) / 300000 = 1, so the jump
        // lands at 300000; any position below 450000 lands at 0.
        int dif = 60*5*1000;
        int newPosition = Math.round((mVideo.getCurrentPosition()-dif/2)/dif) *dif;
        if( newPosition < 0) {
            newPosition = 0;
        }
        seek( newPosition );
    }

    protected void forward(){
        int dif = 60*5*1000;
        // Lands on the next 5-minute mark strictly ahead: 700000 ms gives (1000000 / 300000) *
        // 300000 = 900000. A mark past the end becomes one second before the duration.
        int newPosition = Math.round((mVideo.getCurrentPosition()+dif)/dif)*dif;
        if (newPosition > mVideo.getDuration()) {
            newPosition = mVideo.getDuration() - 1000;
        }
        seek(newPosition);
    }


    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        // Returns true only for the three handled codes; the spinner and a "playState" event
        // follow rendering and buffering.
        boolean bRes = true;
        switch (i){
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                pbLoading.setVisibility(View.GONE);
                action("playState", PlayState.PLAYING.getText() );
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                pbLoading.setVisibility(View.VISIBLE);
                action("playState", PlayState.BUFFERING.getText() );
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                pbLoading.setVisibility(View.GONE);
                action("playState", PlayState.PLAYING.getText() );
                break;
            default:
                bRes = false;
                break;
        }
        return bRes;
    }

    @Override
    public boolean onError(MediaPlayer mp, int i, int i1) {
        // Code 100 is MediaPlayer.MEDIA_ERROR_SERVER_DIED and gets no toast, while every other
        // code shows one; in both cases sPlayUrl is played again after one second.
        if( i != 100 ) {
            Toast.makeText(getContext(), "не удалось воспроизвести видео", Toast.LENGTH_SHORT).show();
        }
        // retry playback after a second
        final Handler mHideHandler = new Handler();
        final Runnable mHideRunnable = new Runnable() {
            @Override
            public void run() {
                play(sPlayUrl);
                mHideHandler.removeCallbacks(this);
            }
        };
        mHideHandler.postDelayed(mHideRunnable, 1000);

        // Returning true marks the error as handled, so the VideoView does not go on to call the
        // completion listener and "finish" is not sent.
        return true;
    }

    @Override
    public void onStop(){
        super.onStop();
        // onPause only pauses, while onStop stops the stream entirely.
        mVideo.stopPlayback();
    }

    @Override
    public void onPause(){
        super.onPause();
        mVideo.pause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the 200 ms poller; super.onDetach has already unregistered the event receiver.
        myScheduledExecutorService.shutdown();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Media keys are consumed on both key-down and key-up, but only key-down sends an action,
        // so each press acts once.
        boolean res = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Chooses from the live player state, not from the last broadcast state.
                    action(mVideo.isPlaying() ? "pause" : "resume", 0);
                }
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                System.exit(0);
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    action("prev", 0);
                }
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    action("next", 0);
                }
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    action("rewind", 0);
                }
                res = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    action("forward", 0);
                }
                res = true;
                break;
            default:

        }
        return res;
    }

    @Override
    public boolean focus(){
        return false;
    }


    @Override
    public void onLoad( JObject[] list ) {
        // This loader is passed to Payment.load, so the list is cast to Payment[].
        Payment[] lst = (Payment[]) list;
        boolean bUse = false;
        String sAmedia = "";
        // One payment with a non-zero amedia value is enough to allow playback.
        for( Payment pmt : lst ){
            if( pmt.amedia != 0){
                bUse = true;
                break;
            }
        }
        Tariffs[] all = Tariffs.all;
        // Builds a comma-separated list of every tariff with a non-zero amedia value for the
        // dialog text, such as "A, B".
        for (Tariffs trf: all){
            if( trf.amedia != 0){
                if( sAmedia.length() > 0){
                    sAmedia+= ", ";
                }
                sAmedia += trf.name;
            }
        }
        if( bUse ){
            // With no current video, nothing plays and no dialog appears.
            if( mVodVideo != null) {
                play( mVodVideo.url );
            }
        } else {
            WinTools.confirm( "Амедиатека", "Чтобы начать просматривать Амедиатеку необходимо подключить тариф: " + sAmedia , "подключить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A which of 0 only closes the activity; any other value sends "settings"
                    // first and then closes it.
                    if (which == 0) {
                        getActivity().finish();
                    } else {
                        action( "settings",0 );
                        getActivity().finish();
                    }
                }
            });
        }
    }

}
