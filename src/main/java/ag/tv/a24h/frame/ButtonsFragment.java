/*
 * Shows a bar of playback and navigation buttons and turns each click into an "event" broadcast
 * carrying an "action" name and an optional long "value". The fragment also listens to the same
 * "event" broadcast: a "playState" action updates the cached PlayState and switches the play
 * button between the pause and play icons. That cached state then decides whether the next play
 * click asks to pause or to restart. The receiver is registered in onAttach and removed in
 * onDetach. A D-pad down press while any button has focus becomes a catalog request.
 */
package ag.tv.a24h.frame;

import ag.common.models.Guide;
import ag.tv.a24h.R;
import ag.tv.a24h.constant.PlayState;
import ag.tv.a24h.tools.Common;
import ag.tv.a24h.tools.DataMain;
import ag.tv.a24h.Manifest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class ButtonsFragment extends Fragment implements Common {
    public static final String TAG = ButtonsFragment.class.getSimpleName();
    protected View main;
    protected ImageButton btPlay;

    /**
     * A missing "value" extra reads as 0, the same as the 0 that action() leaves out, so 0 maps to
     * PlayState.NONE here.
     */
    private BroadcastReceiver mEvents = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            long value = intent.getLongExtra("value", 0);

            switch (action) {
                case "playState": {
                    // The play button's click listener reads this field, so the pause or restart
                    // choice follows the last reported state.
                    state = PlayState.fromString(value);
                    // Only PLAYING shows the pause icon; every other state shows play, including
                    // NONE for an unknown code.
                    if (PlayState.fromString(value) == PlayState.PLAYING)
                        btPlay.setImageResource(R.drawable.pause);
                    else
                        btPlay.setImageResource(R.drawable.play);
                    break;
                }
            }
        }
    };
    /**
     * Starts as NONE, so a click before any "playState" broadcast sends "restart".
     */
    protected PlayState state = PlayState.NONE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main = inflater.inflate(R.layout.fragment_buttons, container, false);
        btPlay = (ImageButton) main.findViewById(R.id.play);

        // A click does not change state itself; the icon and state change only when a later
        // "playState" broadcast arrives.
        btPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (state == PlayState.PLAYING)
                    action("pause", 0);
                else
                    action("restart", 0);
            }
        });


        main.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action("prevGuide", 0);
            }
        });

        main.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action("nextGuide", 0);
            }
        });

        main.findViewById(R.id.prv).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // prv and fast send the same "seek" action with opposite signs, -300 and 300.
                action("seek", -300);
            }
        });

        main.findViewById(R.id.fast).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action("seek", 300);
            }
        });

        main.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each button sends "showCatalog" with its own value: home 4, catalogMenu 1, more
                // 2, and the D-pad down key 6.
                action("showCatalog", 4);
            }
        });

        main.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action("showSettings", 0);
            }
        });

        main.findViewById(R.id.catalogMenu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action("showCatalog", 1);
            }
        });

        main.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Does nothing unless DataMain holds a current guide; otherwise it sends two
                // broadcasts in this order: showCatalog 2, then showCurrentProduct.
                Guide mGuide = DataMain.instanse().getGuide();
                if (mGuide != null) {
                    action("showCatalog", 2);
                    action("showCurrentProduct", 0);
                }
            }
        });
        return main;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // API 33 and later need an explicit not-exported flag; older versions instead pass the
        // app's own permission, so only senders holding it reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mEvents, new IntentFilter("event"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mEvents, new IntentFilter("event"), Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Matches the registration in onAttach; without it the receiver would keep running after
        // the fragment is gone and would still touch btPlay.
        getContext().unregisterReceiver(mEvents);
    }

    @Override
    public boolean focus() {
        return false;
    }

    /**
     * Sends through the activity's base context. A value of 0 is left out of the extras, so
     * receivers get their own default, 0 in the receivers shown here.
     */
    protected void action(String action, long newVal) {
        Intent intent = new Intent("event");
        intent.putExtra("action", action);
        if (newVal != 0)
            intent.putExtra("value", newVal);
        getActivity().getBaseContext().sendBroadcast(intent);
    }

    /**
     * True when any of the seven buttons holds focus; the views are looked up again on each call.
     */
    protected boolean isFocused() {
        return (main.findViewById(R.id.prev).isFocused() ||
                main.findViewById(R.id.next).isFocused() ||
                main.findViewById(R.id.home).isFocused() ||
                main.findViewById(R.id.settings).isFocused() ||
                main.findViewById(R.id.catalogMenu).isFocused() ||
                main.findViewById(R.id.more).isFocused() ||
                main.findViewById(R.id.play).isFocused());

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only D-pad down while a button is focused is handled here; returning false for every
        // other key leaves it to the caller.
        if (isFocused() && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            action("showCatalog", 6);
            return true;
        }
        return false;
    }
}
