/*
 * Shows the transport buttons (play/pause, forward, rewind, next, previous) and turns each click
 * into a named event sent through action(). The play button's icon and the meaning of a click on
 * it both come from the last "playState" event seen in onEvent. Until such an event arrives,
 * playState is null, the icon stays as the layout defines it and a click sends "resume".
 */
package ag.tv.a24h.amedia.frames;

import ag.tv.a24h.R;
import ag.tv.a24h.constant.PlayState;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class ButtonFragment extends VodFragment {

    public ImageButton btPlay;
    /**
     * Last state decoded from a "playState" event; null before the first one, which the click
     * handler treats as not playing.
     */
    protected PlayState playState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.am_frg_button, container, false);
        // Initial focus goes to play, so the D-pad starts on it.
        mMainView.findViewById(R.id.play).requestFocus();
        btPlay = (ImageButton) mMainView.findViewById(R.id.play);
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends pause only while PLAYING; any other state, including BUFFERING or null,
                // sends resume.
                action( playState == PlayState.PLAYING ? "pause" : "resume",0);
            }
        });
        mMainView.findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action( "forward",0);
            }
        });

        mMainView.findViewById(R.id.rewind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action( "rewind",0);
            }
        });
        mMainView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action( "next",0);
            }
        });
        mMainView.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action( "prev",0);
            }
        });

        return mMainView;
    }

    @Override
    protected void onEvent(String sAction, long val, Intent intent) {
        super.onEvent(sAction, val, intent);
        switch (sAction){
            case "showPlayerControls":
                // When the controls open because of a left or right D-pad key, focus is left where
                // it is; any other value in val, including 0, moves focus to play.
                if( val != KeyEvent.KEYCODE_DPAD_LEFT && val != KeyEvent.KEYCODE_DPAD_RIGHT){
                    btPlay.requestFocus();
                }
                break;
            case "playState":
                // The state travels as a long code and is turned back into a PlayState here; only
                // PLAYING shows the pause icon, and every other state shows the play icon.
                playState = PlayState.fromString(val);
                if( playState == PlayState.PLAYING){
                    btPlay.setImageResource(R.drawable.ic_pause_white_48dp);
                } else {
                    btPlay.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                }
                break;
            default:
        }
    }

}
