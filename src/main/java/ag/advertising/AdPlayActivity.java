package ag.advertising;

import ag.a24h.R;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.advertising.models.XMLVastModels;
import ag.common.models.JObject;

import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Full-screen ad player as an activity, the form of AdPlayDialog for screens that start the
 * ads in their own window: it plays the files AdManager sends ("play_file"), offers the quick
 * packet ("play_quick_packets") and closes when the run has ended ("ad_finish_play").
 */
public class AdPlayActivity extends EventsActivity {
    private static final String TAG = AdPlayActivity.class.getSimpleName();

    private AdPlayDialog.Player player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ad_play);
        player = new AdPlayDialog.Player(getWindow().getDecorView());
    }

    @Override
    public void call(String event, long code, JObject obj) {
        super.call(event, code, obj);
        switch (event) {
            case "play_file":
                if (obj instanceof XMLVastModels.MediaFile)
                    player.play((XMLVastModels.MediaFile) obj);
                break;
            case "play_quick_packets":
                if (obj instanceof QuickPackets)
                    player.setPackets(new QuickPackets[]{(QuickPackets) obj});
                break;
            case "ad_info":
                if (obj instanceof AdPlay.Info)
                    player.setInfo((AdPlay.Info) obj);
                break;
            case "allow_disable":
                player.setAllowDisable(code == 1);
                break;
            case "ad_pause":
                player.pause();
                break;
            case "ad_resume":
                player.resume();
                break;
            case "ad_finish_play":
                finish();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (player.canSkip()) {
                setResult(ActivityResult.ad_return_skip.index());
                action("ad_skip_coll", 0L);
            }
            return true;
        }
        if (player.onKey(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        player.stop();
        super.onDestroy();
    }
}
