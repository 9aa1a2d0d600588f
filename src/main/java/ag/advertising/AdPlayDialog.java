package ag.advertising;

import ag.a24h.R;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.common.Events;
import ag.advertising.models.XMLVastModels;
import ag.common.tools.GlobalVar;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

/**
 * Full-screen dialog that plays the ads over the player. AdManager gives it the media file of
 * each ad (play), what to show about it (setInfo, setClickInfo) and whether the viewer may turn
 * ads off (setAllowDisable, setPackets). The video's start, end and failure go out on the event
 * bus for AdPlay. BACK skips the ad once its skip offset has passed ("ad_skip_coll"); OK opens
 * the advertiser's page; the "turn off ads" button asks for payment ("ad_payment").
 * getResult() is the ActivityResult index the run ended with.
 */
public class AdPlayDialog extends Dialog {
    private static final String TAG = AdPlayDialog.class.getSimpleName();

    private final Player player;
    private final Events events;
    private XMLVastModels.MediaFile mediaFile;
    private int result = ActivityResult.ad_return_empty.index();

    /**
     * The handler is the current EventsActivity, whose window the dialog shows over.
     */
    public AdPlayDialog(EventsHandler eventsActivity) {
        super((Context) eventsActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.dialog_ad_play);
        player = new Player(getWindow().getDecorView());
        events = new Events(eventsActivity) {
            @Override
            protected void onEvent(String action, long value, Intent data) {
                switch (action) {
                    case "ad_pause":
                        player.pause();
                        break;
                    case "ad_resume":
                        player.resume();
                        break;
                    case "ad_play_complete":
                        result = ActivityResult.ad_return.index();
                        break;
                    case "ad_pay_ok":
                        // Paid: the ads end here and the playback goes on.
                        result = ActivityResult.ad_start_payment.index();
                        action("adv_complete", 0L);
                        break;
                }
            }
        };
        setOnShowListener(di -> {
            if (mediaFile != null && !player.isPlaying(mediaFile))
                player.play(mediaFile);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    public void setMediaFile(XMLVastModels.MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }

    /**
     * Plays this file now, in place of the one playing.
     */
    public void play(XMLVastModels.MediaFile mediaFile) {
        this.mediaFile = mediaFile;
        player.play(mediaFile);
    }

    public void setInfo(AdPlay.Info info) {
        player.setInfo(info);
    }

    public void setClickInfo(String clickInfo) {
        player.setClickInfo(clickInfo);
    }

    public void setPackets(QuickPackets[] packets) {
        player.setPackets(packets);
    }

    public void setAllowDisable(boolean allowDisable) {
        player.setAllowDisable(allowDisable);
    }

    public int getResult() {
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (player.canSkip()) {
                result = ActivityResult.ad_return_skip.index();
                GlobalVar.GlobalVars().action("ad_skip_coll", 0L);
            }
            return true;
        }
        if (player.onKey(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        player.stop();
        events.destroy();
        super.dismiss();
    }

    /**
     * The ad player of dialog_ad_play, shared with AdPlayActivity: plays a media file in the
     * VideoView, reports its start, end and failure on the event bus, and shows the ad's number,
     * remaining time and skip hint.
     */
    static class Player {
        private final VideoView video;
        private final View loading;
        private final TextView infoView;
        private final TextView skipView;
        private final TextView clickView;
        private final Button disable;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                update();
                handler.postDelayed(this, 500);
            }
        };

        private XMLVastModels.MediaFile current;
        private AdPlay.Info info;
        private String clickInfo;

        Player(View root) {
            video = root.findViewById(R.id.adVideo);
            loading = root.findViewById(R.id.adLoading);
            infoView = root.findViewById(R.id.adInfo);
            skipView = root.findViewById(R.id.adSkip);
            clickView = root.findViewById(R.id.adClick);
            disable = root.findViewById(R.id.adDisable);
            disable.setOnClickListener(v -> GlobalVar.GlobalVars().action("ad_payment", 0L));
            video.setOnPreparedListener(mp -> {
                loading.setVisibility(View.GONE);
                video.start();
                GlobalVar.GlobalVars().action("ad_play_start", 0L, current);
            });
            video.setOnCompletionListener(mp -> {
                handler.removeCallbacks(tick);
                GlobalVar.GlobalVars().action("ad_play_complete", 0L, current);
            });
            video.setOnErrorListener((mp, what, extra) -> {
                Log.i(TAG, "error: " + what + " " + extra + " " + current);
                handler.removeCallbacks(tick);
                GlobalVar.GlobalVars().action("ad_play_error", what, current);
                return true;
            });
        }

        boolean isPlaying(XMLVastModels.MediaFile mediaFile) {
            return current == mediaFile;
        }

        void play(XMLVastModels.MediaFile mediaFile) {
            Log.i(TAG, "play: " + mediaFile);
            current = mediaFile;
            loading.setVisibility(View.VISIBLE);
            video.setVideoURI(Uri.parse(mediaFile.url));
            handler.removeCallbacks(tick);
            handler.post(tick);
        }

        void pause() {
            video.pause();
        }

        void resume() {
            video.start();
        }

        void stop() {
            handler.removeCallbacks(tick);
            video.stopPlayback();
        }

        void setInfo(AdPlay.Info info) {
            this.info = info;
            update();
        }

        void setClickInfo(String clickInfo) {
            this.clickInfo = clickInfo;
            clickView.setVisibility(clickInfo == null ? View.GONE : View.VISIBLE);
        }

        void setPackets(QuickPackets[] packets) {
            if (packets != null && packets.length > 0)
                disable.setText(disable.getContext().getString(R.string.ad_disable_packet, packets[0].getTitle()));
            else
                disable.setText(R.string.ad_disable);
        }

        void setAllowDisable(boolean allowDisable) {
            disable.setVisibility(allowDisable ? View.VISIBLE : View.GONE);
        }

        /**
         * True once the ad's skip offset has passed; never for an ad without one.
         */
        boolean canSkip() {
            return info != null && info.skipOffset >= 0 && video.getCurrentPosition() / 1000 >= info.skipOffset;
        }

        /**
         * OK opens the advertiser's page, unless the "turn off ads" button has the focus.
         */
        boolean onKey(KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            int key = event.getKeyCode();
            if ((key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) && !disable.hasFocus() && clickInfo != null) {
                GlobalVar.GlobalVars().action("ad_click", 0L, current);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickInfo));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    video.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.i(TAG, "no browser for " + clickInfo);
                }
                return true;
            }
            return false;
        }

        private void update() {
            if (info == null) {
                infoView.setVisibility(View.GONE);
                skipView.setVisibility(View.GONE);
                return;
            }
            long position = video.getCurrentPosition() / 1000;
            long left = Math.max(info.duration - position, 0);
            infoView.setVisibility(View.VISIBLE);
            infoView.setText(infoView.getContext().getString(R.string.ad_info, info.index,
                    String.format(Locale.US, "%d:%02d", left / 60, left % 60)));
            if (info.skipOffset < 0) {
                skipView.setVisibility(View.GONE);
            } else {
                skipView.setVisibility(View.VISIBLE);
                if (position >= info.skipOffset)
                    skipView.setText(R.string.ad_skip_now);
                else
                    skipView.setText(skipView.getContext().getString(R.string.ad_skip_wait, info.skipOffset - position));
            }
        }
    }
}
