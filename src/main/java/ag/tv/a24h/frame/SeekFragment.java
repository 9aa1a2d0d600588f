/*
 * Shows a seek bar over the current guide entry, where progress is milliseconds from the entry
 * start (guide times are in seconds), and starts playback at the chosen point. Broadcasts with
 * action "event" drive it: "progress" carries the playback time in milliseconds, and "guideUpdate"
 * reloads the entry from DataMain. D-pad keys go through dispatchKeyEvent and the view listeners
 * into seekChange, which draws the offset label, and into seekPosition, which moves the cards and
 * asks for preview frames. The seek mode in DataMain is shared state: 0 lets playback ticks move
 * the bar, -2 means the user is seeking, and playNew resets it. A 100 ms scheduled task feeds
 * updateTimer on the main thread.
 */
package ag.tv.a24h.frame;

import ag.common.models.Channels;
import ag.common.models.Guide;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.VideoMods;
import ag.tv.a24h.R;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SeekFragment extends Fragment implements Common {
    public final static String TAG = SeekFragment.class.getSimpleName();

    protected View mMain;
    protected SeekBar mSeekBar;
    protected TextView mTextView;
    protected LinearLayout mSeekCard;
    protected LinearLayout seekCardImage;
    protected ImageView previewImage;
    /**
     * mGuide is the entry the bar spans; mSeekGuide is set on the first jump past either end and
     * cleared when touch tracking stops.
     */
    protected Guide mSeekGuide, mGuide;
    /**
     * Playback position in epoch milliseconds, taken from "progress" broadcasts or set by jumps to
     * the next or previous entry.
     */
    protected long currentTime;
    /**
     * Preview download in flight, or null; imageLoad starts a new one only while this is null.
     */
    protected DownloadBitmapTask tasks;

    protected long nLastSeek=0;
    protected boolean bDrawAll = false;
    /**
     * Second (relative to epoch) of the newest preview wanted; a finished load compares against it
     * to decide whether to fetch again.
     */
    protected long nLastUpdate = 0;
    protected long nLastUpdateTime = 0;
    /**
     * Created on the fragment's constructing thread, so mSeekRunnable runs there.
     */
    private final Handler mSeekHandler = new Handler();
    private ScheduledExecutorService myScheduledExecutorService;
    protected long nImageLastLoad = 0;
    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both this fragment's own action() broadcasts and other senders' arrive here; actions
            // other than the two below are ignored.
            String action=intent.getStringExtra("action");
            long value=intent.getLongExtra("value", 0);
            if (action == null) return;
            switch (action){
                case "progress":{
                    currentTime=value;
                    updateProgress();
                }break;
                case "guideUpdate":{
                    // Dropping the task reference lets the next preview request start at once for
                    // the new entry.
                    tasks=null;
                    mGuide = DataMain.instanse().getGuide();
                    if (mGuide != null) {
                        updateGuide(value);
                        seekPosition();
                    }
                }break;
            }
        }
    };

    protected void updateGuide(long value){
        // Entry length in milliseconds; for example tm=1000 and etm=4600 give a max of 3,600,000.
        long nMax=(mGuide.etm-mGuide.tm) * 1000L;
        mSeekBar.setMax((int) (nMax));
        Log.i(TAG, "Max:" + nMax+" Seek:"+mSeekBar.getKeyProgressIncrement());
        mSeekBar.setKeyProgressIncrement(10 * 1000);
        Log.i(TAG, "Max:" + nMax+" Seek:"+mSeekBar.getKeyProgressIncrement());
        // Long division truncates to whole seconds before rounding, so value = tm*1000+12,345
        // gives 12 and progress 12,000.
        int nProgress=Math.round((value-mGuide.tm * 1000L)/1000L);
        mSeekBar.setProgress(nProgress*1000);
    }


    @Override
    public void onAttach(Context activity){
        super.onAttach(activity);
        // Android 13 and later take the not-exported flag; older versions restrict senders with a
        // permission instead. Either way the receiver must be unregistered in onDetach.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(mEvents);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks before the view goes away; onCreateView creates a fresh executor next
        // time.
        if (myScheduledExecutorService != null) myScheduledExecutorService.shutdownNow();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mMain = inflater.inflate(R.layout.fragment_seek, container, false);

        mSeekBar = (SeekBar) mMain.findViewById(R.id.seekBar);
        mTextView= (TextView) mMain.findViewById(R.id.seekText);
        mSeekCard= (LinearLayout) mMain.findViewById(R.id.seekCard);
        seekCardImage= (LinearLayout) mMain.findViewById(R.id.seekCardImage);
        previewImage= (ImageView) mMain.findViewById(R.id.previewImage);

        init();

        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Ticks run on a pool thread, so they only post a message and updateTimer runs on
        // monitorHandler's thread.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                Message message=monitorHandler.obtainMessage();
                monitorHandler.sendMessage(message);
            }
        }, 0, 100, TimeUnit.MILLISECONDS);


        return mMain;
    }

    protected void  init(){
        mSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Leaving the bar ends seeking, and updateProgress snaps the bar back to the
                // playback position.
                if (!b) {
                    DataMain.instanse().setSeekMode(0);
                    updateProgress();
                }
                seekCardImage.setVisibility((b) ? View.VISIBLE : View.GONE);
                Log.i(TAG, "FOCUS"+b);
                if(!b){
                    tasks=null;
                }
            }
        });
        mSeekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {

                // Without an entry there is no range to jump from, so the key goes on unhandled.
                if (mGuide == null) return false;
                boolean bHandled=false;
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    bDrawAll = false;
                    Log.i(TAG, "actionUP");
                }
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    bDrawAll = true;
                    Log.i(TAG, "actionUP");
                }
                switch (i) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:{
                        bDrawAll = true;
                        // Only at the right end does this jump to the entry after the current one,
                        // asking for the guide at etm+dx seconds; with etm=7200 and dx=10 that is
                        // 7,210,000 ms. dispatchKeyEvent moves the bar only while it is away from
                        // its ends.
                        if (mSeekBar.getMax() == mSeekBar.getProgress()) {
                            bHandled=true;
                            Log.i(TAG, "SEEK RIGHT");
                            if (mSeekGuide == null) mSeekGuide = mGuide;
                            long time = (mGuide.etm + dx) * 1000L;
                            Log.i(TAG, "Right: " + time + " date:" + TimeFunc.dateFormat().format(time));
                            action("search_guide", time);
                            currentTime=time;
                            seekPosition();
                        }
                    }
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:{
                        bDrawAll = true;
                        // Mirror of the right case: at progress 0 it searches at tm-dx seconds,
                        // inside the preceding entry.
                        if (mSeekBar.getProgress() == 0) {
                            bHandled=true;
                            Log.i(TAG, "SEEK LEFT");
                            if (mSeekGuide == null) mSeekGuide = mGuide;
                            long time = (mGuide.tm - dx) * 1000L;
                            Log.i(TAG, "LeFT: " + time + " date:" + TimeFunc.dateFormat().format(time));
                            action("search_guide", time);
                            currentTime=time;
                            seekPosition();
                        }
                    }
                        break;
                }
                return bHandled;
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (mGuide != null) {
                    // Only user-made changes go through seekChange; programmatic setProgress calls
                    // just move the cards.
                    if (b) {
                        seekChange(i);
                    }else {
                        seekPosition();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Mode -2 keeps updateProgress from pulling the bar back while the finger is down.
                DataMain.instanse().setSeekMode(-2);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                DataMain.instanse().setSeekMode(0);
                Log.i(TAG, "onStopTrackingTouch:");

                if(mGuide != null) {
                    mSeekGuide=null;
                    playNew();
                }
            }
        });

        mSeekBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click only plays when a seek is pending; in normal mode nothing happens.
                if(DataMain.instanse().getSeekMode()!= 0) {
                    playNew();
                }
            }
        });
    }
    /**
     * Expects mGuide to be non-null. Broadcasts "pause", ends seek mode, and converts the bar to a
     * start second: tm=5000 with progress 125,500 gives 5125, since integer division drops the
     * fraction. Playback starts on the channel of the entry, not necessarily the current channel.
     */
    protected void playNew(){
        action("pause",0);
        DataMain.instanse().setSeekMode(0);
        long nTime=mGuide.tm + mSeekBar.getProgress()/1000;
        Log.i(TAG, "Play seek:"+nTime+" guide:"+TimeFunc.dateFormat().format(mGuide.tm*1000L)+" progress:"+mSeekBar.getProgress()+" va:"+TimeFunc.dateFormat().format(nTime*1000));

        Channels cnl = DataMain.instanse().get(mGuide.channels_id);
        cnl.playBack(nTime, getActivity());
    }
    protected void action(String action, long newVal){
        Intent intent=new Intent("event");
        intent.putExtra("action", action);
        // A negative value omits the "value" extra, so receivers fall back to their default; 0 is
        // still sent.
        if(newVal>=0)intent.putExtra("value", newVal);
        GlobalVar.GlobalVars().content().sendBroadcast(intent);
    }


    protected void updateProgress(){
        if(mGuide != null){
            int nProgress=Math.round((currentTime-mGuide.tm * 1000L)/1000L);
            // Elapsed seconds, shifted by TimeFunc.gmt2() seconds, are passed to the short time
            // formatter as milliseconds.
            String date = TimeFunc.timeShort2().format((nProgress-TimeFunc.gmt2()) * 1000);
            // While a seek is pending, playback ticks update only currentTime and leave the bar
            // and label alone.
            if(DataMain.instanse().getSeekMode() == 0) {
                seekPosition();
                mTextView.setText(date);
                mSeekBar.setProgress(nProgress * 1000);
            }
        }
    }


    protected void imageLoad(final long nTime){
        long port=1931;
        VideoMods mVideoMode=GlobalVar.GlobalVars().videoMode();
        // The preview port depends on the video mode.
        if(mVideoMode == VideoMods.UDP)
            port = 1930;
        String sImgUrl="http://203.0.113.12:"+port+"/ch/"+DataMain.instanse().getChannel().id+"/1/"+nTime+".jpg";
        // Only one download runs at a time; calls made meanwhile are dropped, but nLastUpdate
        // keeps the newest wanted second, and onLoad fetches it afterwards. Rapid seeks therefore
        // collapse into one load for the latest position.
        if(tasks == null) {
            Log.i(TAG, "SeekImage:"+sImgUrl);
            tasks = (DownloadBitmapTask) new DownloadBitmapTask(null, new DownloadBitmapTask.Loader() {
                @Override
                public void onLoad(Bitmap bmImage) {
                                // A null bitmap retries only if the requested position moved.
                                if( bmImage == null) {
                                    Log.i(TAG, "SeekImage:" + "null");
                                    // Cleared before any retry so the recursive imageLoad call is
                                    // not dropped.
                                    tasks=null;
                                    if (nLastUpdate != nTime) {
                                        imageLoad(nLastUpdate);
                                    }
                                }else {
                                    previewImage.setImageBitmap(bmImage);
                                    tasks = null;
                                    // the seek position moved while loading: fetch the latest frame
                                    if (nLastUpdate != nTime) {
                                        imageLoad(nLastUpdate);
                                    }
                                }
                            }
                        }
            ).execute(sImgUrl);
        }
    }

    /**
     * Expects mGuide and a non-zero max. Places the label card at (width-30)*progress/max pixels:
     * width 1030, progress 1,800,000 and max 3,600,000 give 500 px. The image card sits 5 px
     * further left.
     */
    protected void seekPosition(){
        long nProgress=mSeekBar.getProgress();

        ViewGroup.LayoutParams lpoldSeek=mSeekCard.getLayoutParams();
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(lpoldSeek.width, lpoldSeek.height);

        int ps= Math.round(((mSeekBar.getWidth()-30) * nProgress)/mSeekBar.getMax());
        lp.setMargins(ps,0,0,0);
        mSeekCard.setPadding(0,0,0,0);
        mSeekCard.setLayoutParams(lp);
        mSeekCard.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams lpold=(LinearLayout.LayoutParams) seekCardImage.getLayoutParams();
        LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(lpold.width, lpold.height);
        int ps2= Math.round(((mSeekBar.getWidth()-30) * (nProgress))/mSeekBar.getMax())-5;
        lp2.setMargins(ps2,0,0,0);
        seekCardImage.setLayoutParams(lp2);

        nLastUpdateTime = System.currentTimeMillis();

        // Previews are only wanted while the image card is shown, that is while the bar has focus.
        if(seekCardImage.getVisibility()!=View.GONE && nLastSeek!=(((int)(nProgress )/1000)+mGuide.tm)) {
            nLastUpdate = ((int)(nProgress )/1000)+mGuide.tm;
            // Replaces any pending request so only the newest position is loaded.
            mSeekHandler.removeCallbacks(mSeekRunnable);
            mSeekHandler.postDelayed(mSeekRunnable, 0);
        }

    }

    private final Runnable mSeekRunnable = new Runnable() {
        public void run() {
            nLastUpdate=nLastUpdate;
            // Reads nLastUpdate when it runs, not when it was posted.
            imageLoad(nLastUpdate);
        }
    };

    /**
     * Returns false when the target was clamped, so callers don't apply their own progress.
     */
    protected boolean seekChange(int progress){
        boolean bHandled=false;
        DataMain.instanse().setSeekMode(-2);
        long nTime=mGuide.tm+progress/1000;
        // When TimeFunc.checkNow accepts the target second, the bar is pulled back to the present
        // if the target lies ahead of now. Example: tm=1000, now=1600, progress 700,000 gives
        // target 1700 and diff -100, so progress becomes 600,000.
        if(TimeFunc.checkNow(nTime)) {
            Log.i(TAG, "Override Progress Max:tm:" + nTime+" date:"+TimeFunc.dateFormat().format(1000*nTime));
            long diff =TimeFunc.now()-(mGuide.tm+progress/1000);
            int fixedMs=(int)(1000L*(TimeFunc.now()-mGuide.tm));
            Log.i(TAG, "Override Progress Progress Max:tm:" + nTime+"fixed:"+fixedMs+"  diff:"+diff);
            if(diff<0)mSeekBar.setProgress(fixedMs);
            seekPosition();
            return bHandled;
        }
        bHandled=true;
        int sOldProgress=(progress-TimeFunc.gmt2()*1000);
        String sDate = TimeFunc.timeShort().format(sOldProgress);

        String ch="+";
        long nSeekProgress=((mGuide.tm+progress/1000)*1000L);

        Log.i(TAG, "diff:"+Math.round((currentTime-nSeekProgress)/1000));
        long tmSec;
        long tmMin;

        // The label is the offset from playback. With playback 60 s into the entry and progress
        // 150,000 the gap is 90,000 ms, shown as +1'30".
        if(nSeekProgress>currentTime ) {
            tmSec = ((nSeekProgress - currentTime) / 1000) % 60;
            tmMin = (nSeekProgress - currentTime) / 60000;
        }else {
            ch="-";
            tmSec = ((currentTime - nSeekProgress) / 1000) % 60;
            tmMin= (currentTime - nSeekProgress-tmSec) / 60000;
        }

        String sSec=String.valueOf(tmSec);
        // Seconds are padded to two digits, so 5 becomes "05".
        if(sSec.length()<2) sSec="0"+sSec;
        if(DataMain.instanse().getSeekMode() != 0) {
            String nm=ch + tmMin + "'" + sSec + '"';
            mTextView.setText(nm);
            Log.i(TAG, "SeekPos:" + nm);
        }
        seekPosition();
        return bHandled;
    }

    protected long lastTime=0;
    protected long lastStop=0;

    Handler monitorHandler = new Handler(){
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };
    /**
     * Step in seconds for D-pad moves and for the jumps past either end.
     */
    protected int dx=10;

    protected void updateTimer(){
        long tm=System.currentTimeMillis();
        // After more than 10 s without a key, the current bar position is stored as lastStop
        // (absolute ms) and the step resets to 10 s.
        if (tm-lastTime> 10000 && mGuide != null) {
            lastStop=(mGuide.tm * 1000L + mSeekBar.getProgress());
            dx=10;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Every key, handled or not, counts as activity for updateTimer's idle check.
        lastTime=System.currentTimeMillis();
        if(mSeekBar.isFocused()){
            switch (keyEvent.getKeyCode()){
                case KeyEvent.KEYCODE_DPAD_LEFT:{
                    // The new progress may go below zero; the SeekBar clamps it to 0.
                    if(mSeekBar.isFocused() && mSeekBar.getProgress()>0) {
                        int nProg=mSeekBar.getProgress()-dx * 1000;
                        seekChange(nProg);
                        if(lastStop==0)lastStop=currentTime;
                        long l=(lastStop-(mGuide.tm * 1000L + mSeekBar.getProgress()))/1000;
                        dx = 10;
                        Log.i(TAG, "dx:"+dx+" progress:"+nProg);
                        mSeekBar.setProgress(nProg);
                        return true;
                    }
                }
                break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(mSeekBar.isFocused() && mSeekBar.getProgress()<mSeekBar.getMax()) {
                        int nProg=mSeekBar.getProgress()+dx * 1000;
                        // Within dx*5 seconds of the end the bar snaps to max. For max 3,600,000
                        // and progress 3,555,000, 3,565,000 ≥ 3,550,000 gives the max.
                        if(nProg >= mSeekBar.getMax()-(dx*5)*1000 ) nProg=mSeekBar.getMax();
                        if(seekChange(nProg))mSeekBar.setProgress(nProg);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Outside seek mode the centre key hides the catalogue; during a seek it
                    // starts playback at the bar position.
                    if(DataMain.instanse().getSeekMode() == 0){
                        action("hideCatalog",0);
                    }else {
                        dx = 10;
                        playNew();
                    }
                    return true;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // Back is consumed only to cancel a pending seek; otherwise it goes on to the
                    // host.
                    if(DataMain.instanse().getSeekMode() != 0){
                        DataMain.instanse().setSeekMode(0);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:{
                    action("showCatalog",1);
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    public boolean focus() {
        return false;
    }
}
