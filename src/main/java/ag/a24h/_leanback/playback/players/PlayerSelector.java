package ag.a24h._leanback.playback.players;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.models.system.AgeTime;
import ag.common.tools.WinTools;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Puts the player fragment into the playback screen and asks the parental PIN for the player.
 * The one made last is reachable through getPlayerSelector().
 */
public class PlayerSelector {
    private static final String TAG = "PlayerSelector";
    private static final String PLAYER_TAG = "player";

    private static PlayerSelector playerSelector = null;

    public static PlayerSelector getPlayerSelector() {
        return playerSelector;
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private PlayerBase player;

    public PlayerSelector(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        playerSelector = this;
    }

    /**
     * The player in the container, made and added on first use. ExoPlayer is the only player of
     * this screen.
     */
    public PlayerBase getPlayer() {
        if (player == null) {
            Fragment fragment = fragmentManager.findFragmentByTag(PLAYER_TAG);
            if (fragment instanceof PlayerBase) {
                player = (PlayerBase) fragment;
            } else {
                Log.i(TAG, "create PlayerExo");
                player = new PlayerExo();
                fragmentManager.beginTransaction()
                        .replace(containerId, player, PLAYER_TAG)
                        .commitNowAllowingStateLoss();
            }
        }
        return player;
    }

    /**
     * The content PIN; success runs after the access time is recorded.
     */
    public void parentControl(Runnable success, Runnable cancel) {
        parentControl("content_password_dialog", success, cancel);
    }

    public void parentControl(String dialogKey, Runnable success, Runnable cancel) {
        Log.i(TAG, "parentControl: " + dialogKey);
        ParentControl.parentControlCheck(true, dialogKey, WinTools.getContext().getString(R.string.age_access),
                WinTools.getContext().getString(R.string.pincode_access_content_description), new ParentControlCallback() {
                    @Override
                    public void success() {
                        AgeTime.setAccessTime();
                        success.run();
                    }

                    @Override
                    public void cancel() {
                        cancel.run();
                    }
                });
    }
}
