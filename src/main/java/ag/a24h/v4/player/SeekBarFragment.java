/*
 * Drives a seek bar for TV playback. The bar is a focusable button labelled with the channel and
 * programme, and its position is kept as milliseconds from the start of the current guide entry.
 * Events through onEvent update the channel, guide entry and playback position. Left and right
 * keys on the focused button move the position in steps that grow while a key is held, and past
 * either end they look up the neighbouring programme. Seek state is shared through DataMain:
 * seekChange sets seek mode -2, and focus gain, Back or playNew set it back to 0, which lets
 * playback progress drive the bar again.
 */
package ag.a24h.v4.player;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class SeekBarFragment extends BaseFragment {
    public static final String TAG = "SeekBarFragment";
    protected Button mSeekBar;
    protected Channel mChannel;
    protected Schedule mGuide;
    protected Schedule mSeekGuide;
    /**
     * Set by the "previewTime" event and compared with wall-clock seconds in playNew, so it holds
     * seconds; 0 means no preview time.
     */
    protected long nProgressTime = 0;
    /**
     * Length of the current guide entry in milliseconds, the right-hand limit for seeking.
     */
    protected long nMaxVal = 0;
    /**
     * Seek position in milliseconds from the guide entry's start; it can go negative after a left
     * step past the start.
     */
    protected long nProgressVal = 0;
    /**
     * Latest playback position in epoch milliseconds, from the "progress" event or set directly
     * when stepping into another programme.
     */
    protected long currentTime;
    /**
     * Step size in seconds for one left/right press, recomputed by initDx.
     */
    protected int dx = 10;

    /**
     * Runs updateTimer whenever a message reaches this handler.
     */
    Handler monitorHandler = new Handler() {
        public void handleMessage(Message msg) {
            updateTimer();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup root, final Bundle savedInstance) {
        mMainView = layoutInflater.inflate(R.layout.fragment_v4_seek_bar, root, false);
        mSeekBar = mMainView.findViewById(R.id.seekBar);
        init();
        return mMainView;
    }

    protected long lastTime = 0;
    protected long lastStop = 0;
    protected int lastKey = 0;
    /**
     * Start time of the current run of repeated presses of one key; 0 means a new run starts on
     * the next press.
     */
    protected long intLastTime = 0;
    protected long lastTimeClick = 0;

    /**
     * Truncates to whole seconds: a time 95,400 ms after the programme start gives nProgressVal
     * 95,000.
     */
    protected void updateGuide(long time) {
        if (mGuide == null) return;
        long lenTime = mGuide.duration * 1000L;
        int pos = Math.round((time - mGuide.timestamp * 1000L) / 1000);
        nMaxVal = lenTime;
        nProgressVal = pos * 1000;
    }

    /**
     * Makes the programme on the playing channel at time (epoch milliseconds) the current one and sends
     * guideUpdate with that time.
     */
    protected void searchGuide(long time) {
        Channel channel = DataMain.instanse().getChannel();
        if (channel == null) return;
        channel.scheduleList(TimeFunc.sysDayFormat().format(time), new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] items) {
                for (Schedule item : items)
                    if (item.timestamp * 1000L <= time && time < item.etm() * 1000L) {
                        DataMain.instanse().setGuide(item);
                        action("guideUpdate", time);
                    }
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
            }
        });
    }

    protected void init() {
        super.init();
        mSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updateProgress();
                } else {
                    // Gaining focus discards any preview time and leaves seek mode, so progress
                    // events move the bar again.
                    nProgressTime = 0;
                    DataMain.instanse().setSeekMode(0);
                }
            }
        });

    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        super.onEvent(event, value, data);
        switch (event) {
            case "channel":
                // Clearing intLastTime restarts step acceleration for the new channel.
                mChannel = DataMain.instanse().get(value);
                intLastTime = 0;
                break;
            case "guideUpdate":
                mGuide = DataMain.instanse().getGuide();
                updateGuide(value);
                if (mGuide != null && mChannel != null)
                    mSeekBar.setText(mChannel.name + ": " + mGuide.program.name);
                break;
            case "search_guide":
                searchGuide(value);
                break;

            case "previewTime":
                nProgressTime = value;
                break;

            case "progress":
                currentTime = value;
                updateProgress();
                break;

            case "showPlayerControls":
            case "showPlayerControlsSeek":
                // A value of 20 is ignored. Otherwise focus is requested; on failure the same
                // event is re-sent every 500 ms until focus succeeds, and on success a follow-up
                // request is made 500 ms later.
                if (value != 20) {
                    Log.i(TAG, event);
                    if (!mSeekBar.requestFocus()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("showPlayerControlsSeek", 0);
                            }
                        }, 500);
                    } else new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            action("showPlayerControlsSeekTest", 0);
                        }
                    }, 500);
                }
                break;
            case "showPlayerControlsSeekTest":
                mSeekBar.requestFocus();
                break;
            case "hideCatalog":
                mSeekBar.requestFocus();
                break;
            case "focusVideo":
                // Retries every 50 ms until the bar takes focus.
                if (!mSeekBar.requestFocus()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            action("focusVideo", 0);
                        }
                    }, 50);
                }
                break;
        }
    }


    protected void playNew() {
        action("pause", 0);

        DataMain.instanse().setSeekMode(0);

        // Rounds the offset down to 10 seconds: a progress of 95,000 ms gives start + 90 seconds.
        long nTime = mGuide.timestamp + Math.round(nProgressVal / 10000) * 10;
        Log.i(TAG, "Play seek:" + nTime + " guide:" + TimeFunc.dateFormat().format(mGuide.timestamp * 1000L) + " progress:" + nProgressVal + " va:" + TimeFunc.dateFormat().format(nTime * 1000L));
        Channel mChannel = DataMain.instanse().get(mGuide.channel_id);
        if (nProgressTime == 0) {
            mChannel.playBack(nTime, false, true);

        } else if (System.currentTimeMillis() / 1000 - nProgressTime < 15) {
            //значит были в LIVE
            mChannel.playBack(0, Channel.bPlaybackGuideLive, true);
        } else {
            // These static flags are shared by every Channel.
            Channel.bPlaybackLive = false;
            Channel.bPlaybackGuideLive = true;
            mChannel.playBack(nProgressTime, true, false);
        }
    }

    protected void updateProgress() {

        if (mGuide == null) return;
        int pos = Math.round((currentTime - mGuide.timestamp * 1000L) / 1000);

        // Progress events only update the position outside seek mode, so a position the user
        // picked is not overwritten by playback.
        if (DataMain.instanse().getSeekMode() == 0) {
            nProgressVal = pos * 1000;
        }

    }


    /**
     * val is the proposed offset in milliseconds. Returns false to leave the key unhandled when
     * there is a channel but the target is unavailable (checked only when clear is true) or
     * TimeFunc.checkNow accepts it. Returns true when handled, including when there is no guide.
     */
    protected boolean seekChange(int val, boolean clear) {
        DataMain.instanse().setSeekMode(-2);
        if (mGuide == null) return true;
        Log.i(TAG, "seekChange:" + val);
        long ff = mGuide.timestamp + (val / 1000);
        if (mChannel == null) return false;
        if (clear && !mChannel.isAvailable(ff)) return false;

        if (TimeFunc.checkNow(ff)) {
            return false;
        }

        long diff = (mGuide.timestamp + (val / 1000)) * 1000L;
        Log.i(TAG, "diff:" + Math.round((currentTime - diff) / 1000));
        String date, date2;

        // This text is only logged. A target 75,000 ms ahead of playback gives +1'15".
        if (diff > currentTime) {
            long sec = ((diff - currentTime) / 1000) % 60;
            long min = (diff - currentTime) / 60000;
            date = "+" + min + "'" + (String.valueOf(sec).length() < 2 ? "0" + sec : sec) + "\"";
        } else {
            long sec = ((currentTime - diff) / 1000) % 60;
            long min = (currentTime - diff - sec) / 60000;
            date = "-" + min + "'" + (String.valueOf(sec).length() < 2 ? "0" + sec : sec) + "\"";
        }

        // seekChange set the mode to -2 above, so this branch runs on every successful call. It
        // sends "seekChanged" with the target rounded down to 10 seconds in epoch seconds.
        if (DataMain.instanse().getSeekMode() != 0) {

            Log.i(TAG, "SeekPos:" + date + " mGuide:" + mGuide.program.name);

            long nTime = nProgressVal / 1000;

            long nTimeStamp = mGuide.timestamp;
            nTime = mGuide.timestamp + Math.round(val / 10000) * 10;
            date2 = "seekChange:" + nTime;

            long ff2 = Math.round(ff / 10) * 10;
            date2 += " real:" + ff2;

            Log.i(TAG, date2);
            date2 = "ImageSeekPos:" + nTime + " mGuide:" + mGuide.program.name;
            date2 += " time" + TimeFunc.dateFormat().format(nTime * 1000L);

            Log.i(TAG, date2);
            action("seekChanged", nTime);

        }
        return true;
    }

    protected void updateTimer() {


        // Once more than 10 seconds have passed since the last key press, lastStop follows the bar
        // position in epoch milliseconds.
        if (System.currentTimeMillis() - lastTime > 10000) {

            if (mGuide == null) return;
            lastStop = mGuide.timestamp * 1000L + nProgressVal;
        }


    }


    /**
     * The same key pressed again within a second continues the current run. The step grows with
     * the run's length: 10 s at first, 20 s after 2 s, 30 s after 5 s, 40 s after 7 s and 60 s
     * after 10 s. For example, holding left for 6 s steps back 30 s per press.
     */
    protected void initDx(KeyEvent event) {
        long time = System.currentTimeMillis();

        if (lastKey != event.getKeyCode()) {
            lastKey = event.getKeyCode();
            dx = 10;
            intLastTime = 0;
        } else if (time - lastTimeClick > 1000) {
            dx = 10;
            intLastTime = 0;
        }
        lastTimeClick = time;
        if (intLastTime == 0) {
            intLastTime = time;
        }
        long ff = time - intLastTime;

        if (ff > 2000) {
            dx = 20;
        }
        if (ff > 5000) {
            dx = 30;
        }
        if (ff > 7000) {
            dx = 40;
        }
        if (ff > 7000) {
            dx = 40;
        }
        if (ff > 10000) {
            dx = 60;
        }
        Log.i(TAG, "diff time:" + ff + " seek dx:" + dx);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled, and initDx runs for every key even when the bar is not
        // focused.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            lastTime = System.currentTimeMillis();

            initDx(event);

            if (mSeekBar.isFocused()) {

                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_DPAD_UP:
                        intLastTime = 0;
                        action("hideCatalogProduct", 0);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                action("showCatalog", 2);
                            }
                        }, 100);
                        return true;


                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        intLastTime = 0;
                        action("mooreGuide", 1);
                        return true;

                    case KeyEvent.KEYCODE_ESCAPE:
                    case KeyEvent.KEYCODE_BACK:
                        intLastTime = 0;
                        // Back leaves seek mode and is consumed. Outside seek mode it falls
                        // through and is left unhandled.
                        if (DataMain.instanse().getSeekMode() != 0) {
                            DataMain.instanse().setSeekMode(0);
                            nProgressTime = 0;
                            action("endSeek", 0);
                            return true;

                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        intLastTime = 0;
                        if (mChannel!=null && mChannel.archived_days==0) {
                            Toasty.info(getContext(), getString(R.string.no_archive), Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // Outside seek mode Enter toggles pause. In seek mode it starts playback
                        // at the chosen position.
                        if (DataMain.instanse().getSeekMode() == 0) {
                            action("togglePlay", 0);
                        } else {
                            dx = 10;
                            playNew(); //для того, чтобы запустить плеер
                        }
                        return true;


                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (mGuide == null) {
                            return false;
                        }

                        if (mChannel!=null && mChannel.archived_days==0) {
                            Toasty.info(getContext(), getString(R.string.no_archive), Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        if (nProgressVal >= 0) {

                            // Rounds down to 10 seconds and then steps back: a progress of 95,000
                            // ms with dx 10 gives 80,000. A result below zero is kept, so the next
                            // press takes the else branch.
                            long nVal2 = Math.round((int) nProgressVal / 10000) * 10000 - dx * 1000;
                            if (!seekChange((int) nVal2, true)) return false;
                            if (lastStop == 0) lastStop = currentTime;

                            Log.i(TAG, "dx: " + dx + " progress:" + nVal2 + " time: " + TimeFunc.dataShort().format(mGuide.timestamp + nVal2) + " current: " + TimeFunc.dataShort().format(currentTime));
                            nProgressVal = nVal2;

                        } else {
                            if (mGuide == null) return false;

                            if (mSeekGuide == null) mSeekGuide = mGuide;

                            // Looks up the programme dx seconds before the current one's start.
                            // The resulting guideUpdate then reloads nMaxVal and nProgressVal.
                            long newVal = (mGuide.timestamp - dx) * 1000L;
                            action("search_guide", newVal);
                            currentTime = newVal;
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mGuide == null) return false;

                        if (mChannel!=null && mChannel.archived_days==0) {
                            Toasty.info(getContext(), getString(R.string.no_archive), Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        if (nProgressVal < nMaxVal) {

                            long nVal2 = Math.round((int) nProgressVal / 10000) * 10000 + dx * 1000;
                            // near the end of the programme, jump straight to its end
                            if (nVal2 >= nMaxVal - dx * 5000) nVal2 = nMaxVal;
                            if (!seekChange((int) nVal2, false)) return false;

                            nProgressVal = nVal2;
                        } else {
                            if (mSeekGuide == null) mSeekGuide = mGuide;
                            // Once at the end, it looks up the programme dx seconds after this one
                            // ends.
                            long newVal = ((mGuide.timestamp + mGuide.duration) + dx) * 1000L;
                            action("search_guide", newVal);
                            currentTime = newVal;

                        }
                        return true;

                }

                // Any other key on the focused bar ends the acceleration run.
                intLastTime = 0;

            }
        }
        return false;
    }

}
