/*
 * Shows a numeric channel-entry panel over playback: digit keys typed on the remote build up to
 * four digits, each change looks the channel up and shows its name and logo, and the channel
 * starts playing after Enter or after three seconds without a key. A static instance is created or
 * reused by dispatch, and show starts a 100 ms timer whose ticks are passed to the main thread to
 * check the three-second deadline. The nStartTime deadline, the channelList match and the current
 * page name are shared between key handling, the timer and showControl, which fades the panel in
 * or out and dismisses the dialog.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChannelNumberDialog extends EventDialog {

    private static final String TAG = ChannelNumberDialog.class.getSimpleName();
    /**
     * Shared dialog reused by dispatch across digit presses; it is replaced when the current
     * activity changes.
     */
    private static ChannelNumberDialog instance;
    public View mMainView;
    /**
     * Runs on the main looper, so playTimer can touch views even though the ticks come from the
     * executor thread.
     */
    private final Handler monitorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            playTimer();
        }
    };

    /**
     * Created in show and shut down in dismiss, so each showing gets its own single-thread timer.
     */
    private ScheduledExecutorService myScheduledExecutorService;
    private TextView channelNumber;
    private TextView channelName;
    private ImageView channelImage;
    /**
     * Time of the last key press in milliseconds, or -1 when no automatic play is pending.
     */
    private long nStartTime = -1;
    /**
     * Channel matched by the digits typed so far; null when nothing is typed or no channel has
     * that number.
     */
    private ChannelList channelList = null;
    /**
     * Page name saved when the panel appears, so hiding it can report the return to that page
     * through Metrics.back.
     */
    protected String current = null;


    public ChannelNumberDialog(EventsHandler eventsHandler) {
        super(eventsHandler, R.style.MenuDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_channel_number);
        mMainView = findViewById(R.id.main);

        init();

        channelImage = findViewById(R.id.channel_image);
        channelNumber = findViewById(R.id.channel_number);
        channelName = findViewById(R.id.channel_name);

        // The panel starts fully transparent; alpha 0 is what isVisibleChannel and showControl
        // treat as hidden.
        findViewById(R.id.main).setAlpha(0);

    }

    /**
     * Any alpha above 0 counts as visible, including a panel that is part way through a fade.
     */
    protected boolean isVisibleChannel() {
        return mMainView.getAlpha() != 0;
    }

    /**
     * Clearing the deadline first keeps the timer from starting the same channel again; both
     * playback callbacks raise the hide_channel action.
     */
    protected void play() {
        if (channelList != null) {
            nStartTime = -1;
            PlaybackManager.getPlaybackManager().playbackChannel(channelList, () -> action("hide_channel", 0), () -> action("hide_channel", 0));
        }
    }

    private void playTimer() {
        // For example, a key pressed at 10000 ms plays the channel on the first tick after 13000
        // ms, so with 100 ms ticks the delay is at most about 3.1 s; if no channel matched, the
        // panel is hidden instead.
        if (nStartTime == -1) return;

        if ((System.currentTimeMillis() - nStartTime) > (1000 * 3)) {
            nStartTime = -1;

            if (channelList != null) {
                Log.i(TAG, "play: " + channelList.name);
                Metrics.event("play_channel", channelList.id, "", "offer");
                play();
            } else
                showControl(false);
        }
    }

    @Override
    public void dismiss() {
        // Stops the timer so no further ticks reach the handler after the dialog closes.
        myScheduledExecutorService.shutdown();
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        // Zero initial delay and a fixed 100 ms gap between ticks; each tick only posts a message
        // and does no work on the pool thread.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(() -> monitorHandler.sendMessage(monitorHandler.obtainMessage()), 0, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        // These events close the panel, which also clears the typed digits and any pending
        // automatic play.
        if ("hide_channel".equals(event) || "playback_object_type".equals(event) || "createPlayer".equals(event) || "resume_activity".equals(event))
            showControl(false);
    }

    public void showControl(boolean bShow) {

        Log.i(TAG, "showControl: " + bShow + " alpha: " + mMainView.getAlpha());

        if (bShow) {
            mMainView.setVisibility(View.VISIBLE);

            // Only a fully hidden panel fades in, so repeated calls during typing neither restart
            // the animation nor log the page again.
            if (mMainView.getAlpha() == 0) {
                if(!"channel_number".equals(current = Metrics.getCurrentPage()))
                    Metrics.pageIndex("channel_number");
                mMainView.animate().alpha(1).setDuration(500).start();
                mMainView.bringToFront();
            }
        } else {
            // The typed number and the deadline are reset even when the panel is not fully shown.
            nStartTime = -1;
            channelNumber.setText("");
            // Only a fully faded-in panel is dismissed, so a call made during the fade-in leaves
            // the dialog open.
            if (mMainView.getAlpha() == 1) {
                if(current!=null) {


                    if (!current.equals(Metrics.getCurrentPage()))
                        Metrics.back(current);

                    mMainView.animate().alpha(0).setDuration(500).start();
                    mMainView.setVisibility(View.GONE);

                    // Dismissal waits 500 ms, the same length as the fade-out animation.
                    new Handler().postDelayed(this::dismiss,  500);
                } else {
                    // With no saved page the panel is hidden and the dialog dismissed at once,
                    // with no animation.
                    mMainView.setAlpha(0);
                    mMainView.setVisibility(View.GONE);
                    dismiss();
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key releases skip all digit handling, so each press is acted on only once, on key down.
        if (event.getAction() == KeyEvent.ACTION_UP)
            return super.dispatchKeyEvent(event);
        else
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());

        boolean bCache = true;

        // While the panel is shown, any key press restarts the three-second countdown.
        if (isVisibleChannel())
            nStartTime = System.currentTimeMillis();

        String number = (String) channelNumber.getText();

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                nStartTime = System.currentTimeMillis();
                // Maps the key code to its digit character, for example KEYCODE_7 gives '7'.
                String key = "" + (char) (event.getKeyCode() + '0' - KeyEvent.KEYCODE_0);
                // A fifth digit is ignored but still consumed, and the countdown restarts anyway.
                if (number.length() < 4) {
                    number = number + key;
                    channelNumber.setText(number);
                    updateNameChannels();
                }
                return true;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Enter plays the matched channel at once instead of waiting for the timer, and
                // does nothing when the panel is hidden.
                if (isVisibleChannel()) {
                    Log.i(TAG, "Visible: " + mMainView.getAlpha());
                    nStartTime = System.currentTimeMillis();
                    if (channelNumber != null && channelList != null) {
                        Metrics.event("play_channel", channelList.id, "", "offer");
                        play();
                    }
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (!isVisibleChannel())
                    break;
                nStartTime = System.currentTimeMillis();

                // With no digits left, Back falls through to the final return, which consumes it
                // while the panel is visible.
                if (number.isEmpty())
                    break;

                channelNumber.setText(number.substring(0, number.length() - 1));
                updateNameChannels();
                return true;


            default:

                break;
        }
        // While the number panel is visible the key is consumed; otherwise it goes to the dialog
        return bCache && (isVisibleChannel() || super.dispatchKeyEvent(event));
    }


    /**
     * Does nothing when there is no current activity, because the activity is needed to load
     * colors.
     */
    private void updateNameChannels() {

        Activity activite = WinTools.CurrentActivity();
        if (activite != null) {
            channelList = null;
            channelImage.setImageBitmap(null);
            channelImage.setBackground(null);

            String number = (String) channelNumber.getText();
            if (number.length() == 0) {
                channelName.setText("");
            } else {

                // At most four digits are allowed, so the value always fits in an int; leading
                // zeros are dropped, so "007" looks up channel 7.
                ChannelList channelList = ChannelList.getNumber(Integer.parseInt(number));

                if (channelList != null && this.channelList != null && this.channelList.getId() == channelList.getId())
                    return;
                if (channelList == null) {
                    channelNumber.setTextColor(activite.getResources().getColor(R.color.live));
                    channelName.setTextColor(activite.getResources().getColor(R.color.live));
                    channelName.setText(WinTools.getString(R.string.not_found_channel));
                } else {
                    this.channelList = channelList;
                    this.channelList.image(channelImage, 160, 90);

                    channelName.setText(this.channelList.name);
                    channelNumber.setTextColor(activite.getResources().getColor(R.color.focusing_label_focus));
                    channelName.setTextColor(activite.getResources().getColor(R.color.textLabel));
                    channelName.setSelected(true);
                    channelName.requestFocus();
                }
            }
            // An empty number hides the panel, so deleting the last digit with Back closes the
            // dialog.
            showControl(number.length() == 0 ? false : true);
        }
    }

    /**
     * Drops the shared dialog so the next digit press builds a new one.
     */
    public static void clearInstance() {
        instance = null;
    }

    public static boolean dispatch(KeyEvent event) {
        if (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) {

            // A new dialog is built when none exists or when the stored one belongs to a different
            // activity than the current one.
            if (instance == null
                    || instance.getActivity() != WinTools.getActivity()
            )
                instance = new ChannelNumberDialog(WinTools.getActivity());

            if (instance.isShowing())
                return instance.dispatchKeyEvent(event);
            else {
                instance.show();
                return instance.dispatchKeyEvent(event);
            }
        }
        // Keys other than the digits 0 to 9 are not handled here and return false.
        return false;

    }
}
